package ru.pelraro.util;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers. The JSON getters never throw: a missing, null or unconvertible value gives the
 * default.
 */
public class ViewUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static int getInt(JSONObject object, String key, int def) {
        return object.optInt(key, def);
    }

    public static long getLong(JSONObject object, String key, long def) {
        return object.optLong(key, def);
    }

    public static String getString(JSONObject object, String key, String def) {
        return asString(object.opt(key), def);
    }

    public static JSONArray getJsonArray(JSONObject object, String key) {
        return object.optJSONArray(key);
    }

    public static int getInt(JSONArray array, int index, int def) {
        return array.optInt(index, def);
    }

    public static String getString(JSONArray array, int index, String def) {
        return asString(array.opt(index), def);
    }

    public static int optInt(JSONArray array, int index, int def) {
        return getInt(array, index, def);
    }

    public static long optLong(JSONArray array, int index, long def) {
        return array.optLong(index, def);
    }

    public static String optString(JSONArray array, int index, String def) {
        return getString(array, index, def);
    }

    private static String asString(Object value, String def) {
        return value == null || value == JSONObject.NULL ? def : value.toString();
    }

    /**
     * Two lower-case hex digits per byte.
     */
    public static String getHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            chars[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(chars);
    }

    private static final java.nio.charset.Charset UTF_8 = java.nio.charset.Charset.forName("UTF-8");

    /**
     * Sets the view's right margin; its layout parameters must be margin parameters (those of a
     * LinearLayout or RadioGroup child are).
     */
    /**
     * Blowfish-encrypts the UTF-8 bytes of value under key, zero-padded to whole 8-byte blocks,
     * and returns them as Base64.
     */
    public static String encrypt(String value, String key) {
        byte[] text = value.getBytes(UTF_8);
        byte[] buf = java.util.Arrays.copyOf(text, (text.length + 7) & ~7);
        byte[] keyBytes = key.getBytes(UTF_8);
        ru.pelraro.mailbox.security.crypto.Blowfish.encrypt(keyBytes, keyBytes.length, buf, buf.length);
        return android.util.Base64.encodeToString(buf, android.util.Base64.NO_WRAP);
    }

    /**
     * Reverses encrypt: decodes the Base64, decrypts the whole blocks and drops the zero padding.
     */
    public static String decrypt(String value, String key) {
        byte[] buf = android.util.Base64.decode(value, android.util.Base64.NO_WRAP);
        byte[] keyBytes = key.getBytes(UTF_8);
        ru.pelraro.mailbox.security.crypto.Blowfish.decrypt(keyBytes, keyBytes.length, buf, buf.length);
        int len = buf.length;
        while (len > 0 && buf[len - 1] == 0) {
            len--;
        }
        return new String(buf, 0, len, UTF_8);
    }

    /**
     * Lets the view's parent pass touches up to the given distances around the view (left, top,
     * right, bottom) on to it, once the parent is laid out.
     */
    public static void expandTouchArea(final View view, final int left, final int top, final int right, final int bottom) {
        final View parent = (View) view.getParent();
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect area = new Rect();
                view.getHitRect(area);
                area.set(area.left - left, area.top - top, area.right + right, area.bottom + bottom);
                parent.setTouchDelegate(new TouchDelegate(area, view));
            }
        });
    }
}
