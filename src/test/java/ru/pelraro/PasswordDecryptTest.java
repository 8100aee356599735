/*
 * Encrypts two sample passwords 0 to 21 times with ViewUtils.encrypt and the key "password". Each
 * result is then decrypted repeatedly until it no longer looks like Base64 or 20 passes are used,
 * and every step is printed. The test passes unless a call throws; results go only to standard
 * output.
 */
package ru.pelraro;

import android.test.AndroidTestCase;

import java.util.regex.Pattern;

import ru.pelraro.util.ViewUtils;

public class PasswordDecryptTest extends AndroidTestCase {

    /**
     * Pass budget per input; the loop decrements it, and it is reset to 20 after each input.
     */
    private int maxAttempts = 20;


    public void testDecryptChain() throws Exception {
        String[] inputValues = new String[]{

                "as#df4^",
                "asd=",
                encryptTimes("as#df4^", 1),
                encryptTimes("asd=", 1),
                encryptTimes("as#df4^", 2),
                encryptTimes("asd=", 2),
                encryptTimes("as#df4^", 3),
                encryptTimes("asd=", 3),
                encryptTimes("as#df4^", 20),
                encryptTimes("as#df4^", 21),
                encryptTimes("asd=", 20),
                encryptTimes("asd=", 20)

        };
        for (String input : inputValues) {
            String value = input;
            System.out.println("password in DB: " + value);
            String decryptedValue = "";
            // "as#df4^" fails isBase64 because of '#' and '^', so it is printed with no decrypt,
            // while the plain "asd=" matches the pattern and is passed to decrypt.
            while (value != null && isBase64(value) && maxAttempts > 0) {
                decryptedValue = ViewUtils.decrypt(value, "password");
                System.out.println(maxAttempts + " decrypt: " + value + ";" +
                        " decrypted: " + decryptedValue);
                value = decryptedValue;
                maxAttempts--;
            }
            maxAttempts = 20;
            System.out.println("\n\npassword: " + value);
        }

    }

    /**
     * Accepts only non-empty strings whose length is a multiple of four, in the standard Base64
     * alphabet with up to two '=' padding characters at the end; "asd=" matches and "asd" does
     * not.
     */
    private boolean isBase64(String value) {
        Pattern pattern =
                Pattern.compile("^(?:[A-Za-z0-9+/]{4})*"
                        + "(?:[A-Za-z0-9+/]{2}=="
                        + "|[A-Za-z0-9+/]{3}="
                        + "|[A-Za-z0-9+/]{4})$");

        return pattern.matcher(value).matches();
    }

    /**
     * A count of zero returns the value unchanged.
     */
    private String encryptTimes(String value, int count) {
        String expectedValue = value;
        for (int i = 0; i < count; i++) {
            expectedValue = ViewUtils.encrypt(expectedValue, "password");
        }
        return expectedValue;
    }
}
