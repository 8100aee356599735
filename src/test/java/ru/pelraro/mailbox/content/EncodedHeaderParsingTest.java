/*
 * Builds MailMessage objects from a JSON array shaped like one server list row. It checks that the
 * author and subject come out with RFC 2047 encoded words decoded. An encoded word whose charset
 * is unknown is returned unchanged.
 */
package ru.pelraro.mailbox.content;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Header fields of a server mail list arrive as RFC 2047 encoded words.
 */
@RunWith(RobolectricTestRunner.class)
public class EncodedHeaderParsingTest {

    private static MailMessage header(String author, String subject) throws Exception {
        // The row is positional, and only index 7 (the author) and index 9 (the subject) vary
        // between calls.
        return new MailMessage(new JSONArray(new Object[] {"1", 1, 0, 0, 0, 0, 0, author, 0, subject}));
    }

    @Test
    public void encodedWordsAreDecodedAndUnknownCharsetsKeptRaw() throws Exception {
        // Two adjacent encoded words separated only by whitespace are expected to join with that
        // whitespace dropped, while the plain text after them keeps its leading space.
        MailMessage message = header("=?utf-8?Q?Ivan_=D0=9F=2E?= <ivan@pelraro.ru>", "=?koi8-r?B?8NLJ18XU?=  =?UTF-8?b?0LzQuNGA?= !");
        assertEquals("Ivan П. <ivan@pelraro.ru>", message.getAuthor());
        assertEquals("Приветмир !", message.getSubject());

        assertEquals("=?unknown-charset?B?eA==?=", header("a", "=?unknown-charset?B?eA==?=").getSubject());
    }
}
