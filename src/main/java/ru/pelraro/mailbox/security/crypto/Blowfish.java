/*
 * Blowfish block cipher over 8-byte blocks, with words read and written little-endian. encrypt and
 * decrypt each expand the key into a fresh table of 1042 ints: four 256-entry S-boxes followed by
 * an 18-entry P-array. They then process the whole blocks of buf in place. encryptString zero-pads
 * the text, encrypts it and returns the buffer passed through ViewUtils.getHex.
 */
package ru.pelraro.mailbox.security.crypto;

import ru.pelraro.util.BlowfishConstants;
import ru.pelraro.util.ViewUtils;

public class Blowfish {

    public static final String encryptString(String key, String text) {
        // Both the key and the text use the platform default charset through getBytes().
        final byte[] byteKey = key.getBytes();
        byte[] byteBuf = text.getBytes();
        byte[] buf;

        // pad the text with zeros up to a multiple of the 8-byte block size
        final int EXTRA_BYTES = byteBuf.length % 8;
        // A 13-byte text has 5 extra bytes and grows to 13 + 8 - 5 = 16 bytes; a 16-byte text is
        // used as is.
        if (EXTRA_BYTES != 0) {
            final byte[] result = new byte[byteBuf.length + 8 - EXTRA_BYTES];
            System.arraycopy(byteBuf, 0, result, 0, byteBuf.length);
            buf = result;
        } else {
            buf = byteBuf;
        }

        encrypt(byteKey, byteKey.length, buf, buf.length);
        return ViewUtils.getHex(buf);
    }

    public static final void encrypt(byte[] key, int keyLen, byte[] buf,
            int len) {
        encryptBlocks(expandKey(key, keyLen), buf, len);
    }

    public static final void decrypt(byte[] key, int keyLen, byte[] buf, int len) {
        decryptBlocks(expandKey(key, keyLen), buf, len);
    }

    private static final int[] expandKey(byte[] key, int keyLen) {
        // 0..1023 hold the four S-boxes, 1024..1041 the P-array
        final int[] expPS = new int[18 + 4 * 256];
        System.arraycopy(BlowfishConstants.INITIAL_BOXES, 0, expPS, 0, 18 + 4 * 256);

        int keyInd = 0;
        // Cycles through the key bytes: the 18 words take 72 bytes, so with a 5-byte key keyInd %
        // 5 repeats the key. keyLen must be above zero, since it is the modulus.
        for (int i = 0; i < 18; ++i) {
            int data = 0;
            for (int j = 0; j < 4; ++j, ++keyInd) {
                data <<= 8;
                data |= key[keyInd % keyLen] & 0xFF;
            }
            expPS[1024 + i] ^= data;
        }
        final byte[] zeroBlocks = new byte[8];
        // Each call encrypts the output of the previous one, because zeroBlocks is changed in
        // place, and the new P-entries are used at once by the next call.
        for (int i = 0; i < 18; i += 2) {
            encryptBlocks(expPS, zeroBlocks, 8);
            expPS[1024 + i] = readWordLE(zeroBlocks, 0);
            expPS[1024 + i + 1] = readWordLE(zeroBlocks, 4);
        }
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 256; j += 2) {
                encryptBlocks(expPS, zeroBlocks, 8);
                expPS[(i << 8) + j] = readWordLE(zeroBlocks, 0);
                expPS[(i << 8) + j + 1] = readWordLE(zeroBlocks, 4);
            }
        }
        return expPS;
    }

    private static final int feistelRound(int[] expandedKey, int x) {
        // x >>> 24 keeps the top byte unsigned. The additions wrap modulo 2^32, as Java int
        // arithmetic does.
        return ((((expandedKey[x >>> 24] + expandedKey[0x100 + ((x >> 16) & 0xFF)]) ^ expandedKey[0x200 + ((x >> 8) & 0xFF)]) + expandedKey[0x300 + (x & 0xFF)]));
    }

    private static final int readWordLE(byte[] buf, int off) {
        // The top byte needs no mask, because the shift by 24 pushes its sign-extension bits out.
        return (buf[off + 3] << 24) | ((buf[off + 2] & 0xFF) << 16)
                | ((buf[off + 1] & 0xFF) << 8) | ((buf[off]) & 0xFF);
    }

    private static final void writeWordLE(int x, byte[] buf, int off) {
        buf[off] = (byte) x;
        buf[off + 1] = (byte) (x >> 8);
        buf[off + 2] = (byte) (x >> 16);
        buf[off + 3] = (byte) (x >> 24);
    }

    private static final void encryptBlocks(int[] expandedKey, byte[] buf,
            int len) {
        // Only len / 8 whole blocks are processed; any trailing bytes stay unchanged.
        for (int i = 0; i < (len >> 3); ++i) {
            final int off = (i << 3);
            int venc = readWordLE(buf, off);
            int ienc = readWordLE(buf, off + 4);
            for (int i2 = 0; i2 < 16; ++i2) {
                final int round = venc ^ expandedKey[1024 + i2];
                venc = ienc ^ feistelRound(expandedKey, round);
                ienc = round;
            }
            venc ^= expandedKey[1040];
            ienc ^= expandedKey[1041];

            // The halves are written back swapped, ienc first.
            writeWordLE(ienc, buf, off);
            writeWordLE(venc, buf, off + 4);
        }
    }

    private static final void decryptBlocks(int[] expandedKey, byte[] buf,
            int len) {
        for (int i = 0; i < (len >> 3); ++i) {
            final int off = (i << 3);
            int venc = readWordLE(buf, off);
            int ienc = readWordLE(buf, off + 4);

            // i2 runs from 16 down to 1, applying P-entries 17 down to 2, which are the encryption
            // rounds in reverse.
            for (int i2 = 0xF + 2; --i2 > 0;) {
                final int round = venc ^ expandedKey[1024 + 1 + i2];
                venc = ienc ^ feistelRound(expandedKey, round);
                ienc = round;
            }
            venc ^= expandedKey[1024 + 1];
            ienc ^= expandedKey[1024];

            writeWordLE(ienc, buf, off);
            writeWordLE(venc, buf, off + 4);
        }
    }
}
