/*
 * Checks the app's Blowfish routine against the Java platform's Blowfish in ECB mode without
 * padding. It also checks that decrypting restores the input in place.
 */
package ru.pelraro.mailbox.security.crypto;

import static org.junit.Assert.assertArrayEquals;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class BlowfishCipherTest {

    @Test
    public void encryptsAsStandardBlowfishAndDecryptsBack() throws Exception {
        byte[] key = "secret key".getBytes("UTF-8");
        // Sixteen bytes are two whole 8-byte blocks, which NoPadding requires.
        byte[] plain = "sixteen byte msg".getBytes("UTF-8");
        byte[] buf = plain.clone();
        Blowfish.encrypt(key, key.length, buf, buf.length);

        // Blowfish packs each 32-bit word little-endian, the standard cipher big-endian
        Cipher standard = Cipher.getInstance("Blowfish/ECB/NoPadding");
        standard.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "Blowfish"));
        assertArrayEquals(swapWords(standard.doFinal(swapWords(plain))), buf);

        Blowfish.decrypt(key, key.length, buf, buf.length);
        assertArrayEquals(plain, buf);
    }

    private static byte[] swapWords(byte[] in) {
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++) {
            // Reverses the bytes within each 4-byte group. For i = 5, (5 & ~3) = 4 and 3 - (5 & 3)
            // = 2, so out[5] takes in[6], and bytes 4..7 come out as 7, 6, 5, 4.
            out[i] = in[(i & ~3) + 3 - (i & 3)];
        }
        return out;
    }
}
