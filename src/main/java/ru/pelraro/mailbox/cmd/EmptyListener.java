/*
 * No-op ApiHandler: every callback ignores its arguments, for callers that must pass a handler but
 * need none of its events.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.Vector;

import org.json.JSONObject;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.server.MailListCommand;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxProfile;

public class EmptyListener implements ApiHandler {
    @Override
    public void onError(int cmdId, Exception e) {
    }

    @Override
    public void onSyncComplete(MailListCommand sourceCmd) {
    }

    @Override
    public void onMessageContentLoaded(int cmdId, MailMessageContent content, String msgID) {
    }

    @Override
    public void onJsonResult(int cmdId, JSONObject user) {
    }

    @Override
    public void onStringResult(int cmdId, String res, String folderID) {
    }

    @Override
    public void onSearchResult(int cmdId, Vector<MailMessage> list, int newMessages, int removed, MailboxSearch searchValue, int unreaded) {
    }

    @Override
    public void notifyRefresh() {
    }

    @Override
    public Context getContext() {
        // Returns null, so any code that asks this listener for a Context must cope with a null
        // value.
        return null;
    }

    @Override
    public void onAuthError(int cmdId, String domains) {
    }

    @Override
    public void onProfileChanged(MailboxProfile profile) {
    }

    public void onStringEvent(String event) {
    }

    @Override
    public void onFolderRefresh() {
    }
}
