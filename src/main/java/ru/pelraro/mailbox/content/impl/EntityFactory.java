/*
 * Builds fixed entities for tests: a mailbox profile that already has an active session and the
 * default authenticator type, and a message content object parsed from a canned JSON response held
 * in a string constant. createProfile needs no setup. createMessageContent parses the constant
 * again on each call and turns any parse or read failure into an unchecked exception, so callers
 * need no checked handling.
 */
package ru.pelraro.mailbox.content.impl;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Session;

public class EntityFactory {

    /**
     * The constant copies an AJAX response: a three-element array made of a response tag, a status
     * and a list whose first object holds the message fields. createMessageContent reads only
     * index 2, element 0, so the first two entries are never inspected. Every field value is a
     * string, numeric ones included, and the bodies carry escaped HTML and newlines. Changing the
     * outer array shape breaks the index path in createMessageContent.
     */
    private static String MAIL_MESSAGE_CONTENT_JSON =
            "[\n" +
            "    \"AjaxResponse\",\n" +
            "    \"OK\",\n" +
            "    [\n" +
            "        {\n" +
            "            \"AbjsHash\": \"LzIB6hdh\",\n" +
            "            \"DateFull\": \"1386248216\",\n" +
            "            \"MsglistExpanded\": \"\",\n" +
            "            \"StartMsglist\": \"1\",\n" +
            "            \"form_token_sentmsg\": \"6c777f467d537e661906010f0d04030c030c05070c000e0c030400020500080f01010601090b04030605010f010802164a545e42554155\",\n" +
            "            \"form_sign_movemsg\": \"360382783113390880916619180073665989511\",\n" +
            "            \"form_sign_bouncemsg\": \"2688072024177766892814150579643136632467\",\n" +
            "            \"form_token_bouncemsg\": \"6c777f467d537e661906040f0103060702060702020e0003030e0d030c0305080507040e000e050300040301060300010e1052594d5c515d544a56\",\n" +
            "            \"NextId\": \"13862466730000000806\",\n" +
            "            \"let_body\": \"\\n\\t\\n\\n\\n\\n    \\n\\n\\n\\n\\n\\n\\n\\t\\n\\n\\t\\n\\t\\n\\t\\n\\t\\n\\t\\n\\n\\t\\n\\n\\n\\n<div class=\\\"js-helper js-readmsg-msg\\\">\\n\\t<style type=\\\"text/css\\\"></style>\\n\\t \\n \\t<div id=\\\"style_13862482160000000491\\\" class=\\\"mr_read__body\\\">\\n\\t\\t<base target=\\\"_self\\\" href=\\\"http://e.pelraro.ru/\\\" />\\n\\t\\t\\n\\t\\t\\t<div id=\\\"style_13862482160000000491_BODY\\\"><br>\\n<br>\\n--<br>\\nОтправлено из мобильной Почты Mail.Ru</div>\\n\\t\\t\\t\\n\\t\\t\\n\\t\\t<base target=\\\"_self\\\" href=\\\"http://e.pelraro.ru/\\\" />\\n\\t</div>\\n\\n\\t\\n</div>\\n\\n\\n\",\n" +
            "            \"RealNamesStr\": \"Иван Петров:\",\n" +
            "            \"let_body_converted\": \"\\n\\n--\\nОтправлено из мобильной Почты Mail.Ru\",\n" +
            "            \"FolderId\": \"0\",\n" +
            "            \"SaveSent\": \"1\",\n" +
            "            \"form_token_movemsg\": \"6c777f467d537e66190704070a0b03020a070202060a0e050d0e04080504070809060909090f020607020c0f0c040506185c5f405d5f415f\",\n" +
            "            \"Subject\": \"\",\n" +
            "            \"AttachmentHost\": \"af.attachmail.ru\",\n" +
            "            \"let_body_re_plain\": \"\\n\\n\\nЧетверг,  5 декабря 2013, 16:56 +04:00 от Иван Петров <test.user@mail.example>:\\n__LET_BODY_QUOTE_PLAIN__\\n\\n-- \\nИван Петров\\n\",\n" +
            "            \"form_sign_api_v1\": \"3502315554331519849721945105573332820488\",\n" +
            "            \"Date\": \"1386248216\",\n" +
            "            \"crc_msg\": \"3389037404\",\n" +
            "            \"ReplyAllCC\": \"\",\n" +
            "            \"let_body_fw_plain\": \"\\n\\n\\n-------- Пересылаемое сообщение --------\\nОт кого: Иван Петров <test.user@mail.example>\\nКому: test.user@mail.example <test.user@mail.example>\\nДата: Четверг,  5 декабря 2013, 16:56 +04:00\\n\\n\\n__LET_BODY_PLAIN__\\n----------------\\n\\n-- \\nИван Петров\\n\",\n" +
            "            \"form_token_api_v1\": \"6c777f467d537e66190707070b00000007010700060802040c0e000803000000040200090c0d06030204070f0701000f01105146516d4409\",\n" +
            "            \"has_html_part\": \"0\",\n" +
            "            \"Priority\": \"3\",\n" +
            "            \"To\": \"test.user@mail.example &lt;test.user@mail.example&gt;\",\n" +
            "            \"messagesPerPage\": \"25\",\n" +
            "            \"msgListAfterDelete\": \"\",\n" +
            "            \"ReplyMessageId\": \"4tqDNEHy\",\n" +
            "            \"FromFull\": \"Иван Петров &lt;test.user@mail.example&gt;\",\n" +
            "            \"PrevId\": \"13862486350000000646\",\n" +
            "            \"ReplyAllTo\": \"\",\n" +
            "            \"ReplyTo\": \"Иван Петров &lt;test.user@mail.example&gt;\",\n" +
            "            \"SubjectRe\": \"Re: your mail\",\n" +
            "            \"ToList\": \"test.user@mail.example &lt;test.user@mail.example&gt;\",\n" +
            "            \"form_sign_sentmsg\": \"23847291864999962431296167803537248496\",\n" +
            "            \"SubjectFwd\": \"Fwd: your mail\",\n" +
            "            \"ReSentFrom\": \"\",\n" +
            "            \"FromName\": \"Иван Петров\",\n" +
            "            \"Cc\": \"\",\n" +
            "            \"Id\": \"13862482160000000491\",\n" +
            "            \"ReSentDate\": \"\",\n" +
            "            \"ReSendComment\": \"\",\n" +
            "            \"ReSentTo\": \"\",\n" +
            "            \"NewMessageId\": \"FZVq4DNX\",\n" +
            "            \"quote_string\": \"> \",\n" +
            "            \"From\": \"test.user@mail.example\"\n" +
            "        }\n" +
            "    ]\n" +
            "]";

    /**
     * The login and password go into the profile unchanged. Each call returns a new profile and a
     * new session, so callers share no state.
     */
    public static MailboxProfile createProfile(String login, String password) {
        MailboxProfile profile = new MailboxProfile(login, password);
        Session session = new Session();
        // The cookie is a fixed literal, so every profile built here carries the same session
        // cookie. Code that checks only for an active session with a cookie value set will accept
        // it.
        session.setCookieValue("fake_value");
        profile.setActiveSession(session);
        profile.setType(Authenticator.Type.DEFAULT);
        return profile;
    }

    /**
     * Package-private and parsed fresh each time, so every caller gets its own MailMessageContent
     * instance built from the same data.
     */
    static MailMessageContent createMessageContent() {
        try {

            // The path runs from the outer array to element 2 (the list) and then to element 0
            // (the message object). A different shape, or a missing element, throws JSONException.
            JSONObject jsonObject = new JSONArray(MAIL_MESSAGE_CONTENT_JSON).getJSONArray(2).getJSONObject(0);
            return new MailMessageContent(jsonObject);
        } catch (JSONException | IOException e) {
            throw new RuntimeException("Mail message json not valid, fix it", e);
        }
    }
}
