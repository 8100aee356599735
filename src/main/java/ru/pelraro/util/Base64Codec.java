package ru.pelraro.util;

import android.util.Base64;

/**
 * Base64 for values that travel as strings (sync extras): one line, no wrapping.
 */
public final class Base64Codec {

    private Base64Codec() {
    }

    public static byte[] encode(byte[] data) {
        // NO_WRAP keeps the output on one line; decode expects that same unwrapped form.
        return Base64.encode(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }
}
