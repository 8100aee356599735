/*
 * Declares the mail data operations the app works through: refreshing and reading message headers
 * per folder, fetching one message, moving, marking and spam-flagging messages, listing folders,
 * searching, sending and loading attachments. Fifteen of its methods declare
 * AccessibilityException, so callers must handle an access failure on each of those calls.
 * Listener hooks report initialization and mailbox context changes, and the nested exception
 * carries the id of a folder.
 */
package ru.pelraro.mailbox.content;

import android.os.Handler;

import java.util.List;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.command.callbacks.CommandCallbacks;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.cmd.AttachmentSendCommand;
import ru.pelraro.mailbox.content.sendmessage.SendMailParameters;

public interface DataManager {

    void refreshMailHeaders(AccessCallBackHolder callbackHolder, long folderId) throws AccessibilityException;

    List<MailMessage> getMailHeaders(AccessCallBackHolder callbackHolder, long folderId) throws AccessibilityException;

    /**
     * Besides the folder id, takes a list position and an observer whose onCacheBecameEmpty
     * callback is the only way this signature offers to learn that the header cache emptied.
     */
    MailMessage getMailHeader(AccessCallBackHolder callbackHolder, long folderId, int position, CacheEmptyObserver observer) throws AccessibilityException;

    /**
     * Returns nothing, so the loaded message can only come back through the completion listener.
     */
    void getMailMessage(AccessCallBackHolder callbackHolder, String id, boolean markAsRead, CommandCallbacks.CommandCompleteListener listener) throws AccessibilityException;

    /**
     * Message ids arrive as varargs strings, so one call can act on several messages, or on none.
     */
    void moveMail(AccessCallBackHolder callbackHolder, long folderId, String... message) throws AccessibilityException;

    void markAsSpam(AccessCallBackHolder callbackHolder, String... message) throws AccessibilityException;

    void markNoSpam(AccessCallBackHolder callbackHolder, String... message) throws AccessibilityException;

    boolean isInitialized();

    List<MailBoxFolder> getFolders(AccessCallBackHolder callbackHolder) throws AccessibilityException;

    /**
     * Unlike getFolders, this declares no AccessibilityException.
     */
    MailBoxFolder getFolder(AccessCallBackHolder holder, long folderId);

    void searchMailMessages(AccessCallBackHolder callbackHolder, int count, int page, String[] folderIds, MailboxSearch ms) throws AccessibilityException;

    void markMail(AccessCallBackHolder callbackHolder, int actionType, String... messages) throws AccessibilityException;

    long getCurrentFolderId();

    /**
     * Overload of the sender below with an explicit account string; the other form supplies no
     * account.
     */
    void startSendingMailMessage(String account, AccessCallBackHolder callbackHolder, SendMailParameters.Builder builder) throws AccessibilityException;

    void cancelMessageSending();

    void startSendingMailMessage(AccessCallBackHolder callbackHolder, SendMailParameters.Builder builder) throws AccessibilityException;

    MailboxContext getMailboxContext();

    void setAccount(MailboxProfile mailboxProfile);

    void setFolderId(long folderId);

    void cleanFolder(AccessCallBackHolder holder, long folderId, CommandCallbacks.CommandCompleteListener commandCompleteListener) throws AccessibilityException;

    /**
     * Hands the attachment command back to the caller along with the listener, so the caller holds
     * the running command.
     */
    AttachmentSendCommand loadAttach(AccessCallBackHolder callbackHolder, Handler commandsHandler, Attach attach, String accountName, String messageId, String partId, CommandCallbacks.CommandCompleteListener callbacks) throws AccessibilityException;

    void setInitializedListener(Runnable listener);

    void getSearchSuggestion(AccessCallBackHolder holder, CommandCallbacks.CommandCompleteListener listener) throws AccessibilityException;

    void addContextChangedListener(ContextChangedListener listener);

    void removeContextChangedListener(ContextChangedListener listener);

    List<MailboxProfile> getAccounts();

    static interface ContextChangedListener {
        void onContextChanged(MailboxContext newContext);
    }

    interface CacheEmptyObserver {
        void onCacheBecameEmpty();
    }

    /**
     * Checked exception outside the AccessibilityException tree, so none of the throws clauses
     * above cover it. It keeps no message, only the folder id given at construction.
     */
    static class FolderAuthException extends Exception {
        private static final long serialVersionUID = -8668578176118596940L;
        private final long folderId;

        public FolderAuthException(long folderId) {
            this.folderId = folderId;
        }

        public long getFolderId() {
            return folderId;
        }
    }
}
