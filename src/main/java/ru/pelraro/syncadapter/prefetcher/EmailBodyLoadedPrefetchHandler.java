/*
 * Handles the prefetcher event for a loaded message body by passing the message content carried in
 * the sync extras to Prefetcher.onEmailBodyLoaded. The sender stores the content with
 * putMailContent, and the handler reads it back under the same key.
 */
package ru.pelraro.syncadapter.prefetcher;

import android.accounts.Account;
import android.os.Bundle;

import java.io.IOException;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.impl.Prefetcher;

@Log.LogConfig(level = Log.Level.I, tag = "EmailBodyLoadedPushPrefetcherEventHandler")
public class EmailBodyLoadedPrefetchHandler extends PrefetcherEventHandler {
    private static final Log LOG = Log.getLog(EmailBodyLoadedPrefetchHandler.class);
    private static final String MAIL_CONTENT_KEY = "EXTRA_KEY_MAIL_CONTENT";

    public EmailBodyLoadedPrefetchHandler(Account account, Prefetcher prefetcher, Bundle extras) {
        super(account, prefetcher, extras);
    }

    @Override
    void handleEvent() {
        // If decoding fails, the prefetcher receives null.
        getPrefetcher().onEmailBodyLoaded(getMailContent());
    }

    /**
     * Either exception is printed and null is returned.
     */
    private MailMessageContent getMailContent() {
        String serializedMailContent = getExtras().getString(MAIL_CONTENT_KEY);
        try {
            return (MailMessageContent) deserialize(serializedMailContent);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * When serialization throws, the key is left unset and the bundle is otherwise unchanged.
     */
    public static void putMailContent(Bundle extras, MailMessageContent mailMessageContent) {
        String mailMessageContentString = null;
        try {
            mailMessageContentString = serialize(mailMessageContent);
            extras.putString(MAIL_CONTENT_KEY, mailMessageContentString);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
