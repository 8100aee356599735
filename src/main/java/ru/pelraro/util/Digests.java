package ru.pelraro.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hex digests of strings (the device id the push settings carry).
 */
public final class Digests {

    private Digests() {
    }

    /**
     * The MD5 of the UTF-8 bytes of the value, as 32 lowercase hex digits.
     */
    public static String digest(String value) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try {
            // Fixing UTF-8 keeps the digest independent of the platform default charset.
            return ViewUtils.getHex(md.digest(value.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this only satisfies the checked exception.
            throw new NoSuchAlgorithmException(e.getMessage());
        }
    }
}
