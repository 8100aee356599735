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
    public void onMailListCommand(MailListCommand sourceCmd) {
    }

    @Override
    public void onMessageContentLoaded(int cmdId, MailMessageContent content, String msgID) {
    }

    @Override
    public void onUserLoaded(int cmdId, JSONObject user) {
    }

    @Override
    public void onFolderResult(int cmdId, String res, String folderID) {
    }

    @Override
    public void onMessagesLoaded(int cmdId, Vector<MailMessage> list, int newMessages, int removed, MailboxSearch searchValue, int unreaded) {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public Context getContext() {
        return null;
    }

    @Override
    public void onDomainsLoaded(int cmdId, String domains) {
    }

    @Override
    public void onProfileLoaded(MailboxProfile profile) {
    }

    public void onStringEvent(String event) {
    }

    @Override
    public void onUpdate() {
    }
}
