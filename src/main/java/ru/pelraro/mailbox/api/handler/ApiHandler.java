/*
 * Callback contract for command results. Six callbacks carry the requestId of the request they
 * answer, so an implementation can match a result to its caller. onSyncComplete passes the
 * finished MailListCommand instead, and notifyRefresh, onFolderRefresh and onProfileChanged carry
 * no id.
 */
package ru.pelraro.mailbox.api.handler;

import android.content.Context;

import java.util.Vector;

import org.json.JSONObject;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.server.MailListCommand;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Receives the results that commands report directly (the legacy result path); MailBoxManager
 * fans them out to its UI listeners.
 */
public interface ApiHandler {

    void onError(int requestId, Exception e);

    void onSyncComplete(MailListCommand command);

    void onMessageContentLoaded(int requestId, MailMessageContent content, String url);

    void onJsonResult(int requestId, JSONObject result);

    void onStringResult(int requestId, String string, String url);

    void notifyRefresh();

    void onSearchResult(int requestId, Vector<MailMessage> messages, int offset, int lastRead, MailboxSearch search, int resultCode);

    void onFolderRefresh();

    /**
     * The only member that returns a value rather than receiving a result.
     */
    Context getContext();

    void onAuthError(int requestId, String message);

    void onProfileChanged(MailboxProfile profile);
}
