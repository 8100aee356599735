package ru.pelraro.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes the RFC 2047 encoded words ("=?charset?B|Q?text?=") of a mail header. Text outside
 * encoded words is kept; blanks between two adjacent encoded words are dropped.
 */
public class HeaderDecoder {

    /**
     * Groups are the charset, the encoding letter and the text. The text may be empty but holds no
     * '?', so a word ends at the first "?=".
     */
    private static final Pattern ENCODED_WORD = Pattern.compile("=\\?([^?]+)\\?([bBqQ])\\?([^?]*)\\?=");
    /**
     * Also matches an empty string, so two words with nothing between them are joined directly.
     */
    private static final Pattern BLANK = Pattern.compile("[ \\t\\r\\n]*");

    /**
     * @return the decoded header, or null for null
     * @throws UnsupportedEncodingException when an encoded word names a charset this system lacks
     */
    public static String decode(String header) throws IOException {
        if (header == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        Matcher matcher = ENCODED_WORD.matcher(header);
        int end = 0;
        // Text before the first encoded word is always kept, even when it is only blanks.
        boolean afterWord = false;
        while (matcher.find()) {
            String between = header.substring(end, matcher.start());
            // A gap of blanks between two encoded words is dropped. For example, "=?UTF-8?Q?a?=
            // =?UTF-8?Q?b?=" decodes to "ab".
            if (!afterWord || !BLANK.matcher(between).matches()) {
                result.append(between);
            }
            result.append(decodeWord(matcher.group(1), matcher.group(2), matcher.group(3)));
            end = matcher.end();
            afterWord = true;
        }
        return result.append(header.substring(end)).toString();
    }

    private static String decodeWord(String charsetName, String encoding, String text) throws UnsupportedEncodingException {
        // RFC 2231 allows a language after '*' in the charset name
        int star = charsetName.indexOf('*');
        Charset charset;
        try {
            charset = Charset.forName(star < 0 ? charsetName : charsetName.substring(0, star));
        } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
            // An unknown or malformed charset name fails the whole header; the word is not left
            // undecoded.
            throw new UnsupportedEncodingException(charsetName);
        }
        // The pattern admits only b, B, q or Q, so anything that is not B is Q. DEFAULT also
        // accepts line breaks inside the Base64.
        byte[] bytes = "B".equalsIgnoreCase(encoding) ? Base64.decode(text, Base64.DEFAULT) : decodeQ(text);
        return new String(bytes, charset);
    }

    private static byte[] decodeQ(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '_') {
                // In Q encoding '_' always stands for a space, whatever the charset.
                out.write(' ');
            } else if (c == '=' && i + 2 < text.length()) {
                out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                // ByteArrayOutputStream.write keeps only the low 8 bits of the char.
                out.write(c);
            }
        }
        return out.toByteArray();
    }
}
