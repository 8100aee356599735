/*
 * Runs a message send as a chain of queued sub-commands and reports the outcome to the progress
 * handler held in the send parameters. The default path uploads new attachments and then sends.
 * The sending-mode path first fetches the server copy's parameters and attachments, then removes
 * and uploads attachments, then sends. A sub-command that ends with a failed status cancels this
 * command, which stops the chain. The final send stores its reply text in resultMessage, which
 * onDone forwards.
 */
package ru.pelraro.mailbox.cmd.send;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.SettingsHelper;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.attachments.MailAttacheEntryVirtual;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.attachments.AttachmentsRemover;
import ru.pelraro.mailbox.cmd.attachments.AttachmentsUploader;
import ru.pelraro.mailbox.cmd.server.AuthorizedServerRequest;
import ru.pelraro.mailbox.cmd.server.MailParamsRequestCommand;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.sendmessage.SendMailParameters;
import ru.pelraro.util.AnalyticsManager;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "ComplexSendMessage")
public class SendMessageCommand extends AuthorizedServerRequest {

    protected static final Log LOG = Log.getLog(SendMessageCommand.class);

    /**
     * Shared with the nested commands, which read the attachment editor, progress handler and
     * message ids from it. SendModeCommand writes the bundle id and the server attachment list
     * back into it.
     */
    protected SendMailParameters sendParameters;

    protected String resultMessage;

    protected Dao<MailMessage, Integer> messagesDao;

    public SendMessageCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext, SendMailParameters sendMailParameters) {
        super(context, apiHandler, mailboxContext);
        // sendParameters must be assigned before startSending, because the overrides read it.
        // Those overrides run before any subclass constructor body, so they must not rely on
        // subclass fields.
        sendParameters = sendMailParameters;
        messagesDao = MailContentProvider.getMailsDao(mContext);
        startSending();
    }

    protected void startSending() {
        addAttachmentCommands();
    }

    protected void addSendCommand() {
        addCommand(new SendModeCommand(mContext, mHandler, getMailboxContext()));
    }

    protected void addNoAttachmentSend() {
        addCommand(new RetrySendCommand(mContext, mHandler, getMailboxContext(), sendParameters));
    }

    @Override
    protected void onDone() {
        super.onDone();
        // abortSend cancels this command, so a failed sub-command lands in this branch, and the
        // handler gets what code 3 instead of the result text.
        if(isCancelled()) {
            // notify the progress handler about cancellation
            sendParameters.getProgressHandler().obtainMessage(3).sendToTarget();
        } else {
            sendParameters.getProgressHandler().obtainMessage(sendParameters.getProgressHandlerAction(), resultMessage).sendToTarget();
            // Analytics events fire only for an OK status. The second event depends on the
            // preference that AttachmentsSendCommand sets after an OK upload.
            if(getStatus() == ServerRequest.Status.OK) {
                AnalyticsManager.logEvent(mContext, "sent_message");

                final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(mContext);
                if (SettingsHelper.isAttachmentUploaded(shared)) {
                    AnalyticsManager.logEvent(mContext, "sent_message_with_attach");
                }
            }
        }
    }

    private void addAttachmentCommands() {
        // With no new attachments, the send is queued straight away. Otherwise it is queued from
        // the upload's onDone, so it only starts after a non-failed upload.
        if (sendParameters.getAttachmentsEditor().getNewAttachments().isEmpty()) {
            addNoAttachmentSend();
        } else {
            addCommand(new AttachmentsSendCommand(mContext, mHandler, getMailboxContext(), sendParameters.getBundleMessageId(),
                    sendParameters.getAttachmentsEditor().getNewAttachments(), sendParameters.getProgressHandler()) {

                        @Override
                        protected void onDone() {
                            super.onDone();
                            // super.onDone already aborts on a failed status or records the upload
                            // on OK. This override adds the send for every non-failed status.
                            if (isFailedStatus(getStatus())) {
                                abortSend();
                            } else {
                                addNoAttachmentSend();
                            }
                        }
                    });
        }
    }

    protected void onSendComplete() {
        // Default implementation
    }

    /**
     * Stops the chain by cancelling this command, which onDone then reports as code 3. The nested
     * attachment, send and sending-mode commands call it on a failed status.
     */
    final void abortSend() {
        this.cancel();
    }

    /**
     * Only a timeout or a generic error counts as a failure. NO_AUTH, BAD_SESSION and
     * FOLDER_ACCESS_DENIED do not abort. For example, a NO_AUTH send still stores resultMessage
     * but skips onSendComplete.
     */
    private boolean isFailedStatus(ServerRequest.Status status) {
        return status == ServerRequest.Status.ERROR_CONNECTION_TIMEOUT || status == ServerRequest.Status.ERROR;
    }


    /**
     * Groups the server-side removal of attachments taken off the draft and the upload of new
     * ones, both against the bundle message id set by SendModeCommand. Each child is queued only
     * when its list is non-empty.
     */
    private class AttachmentsGroupCommand extends AuthorizedServerRequest {

        protected AttachmentsGroupCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext) {
            super(context, apiHandler, mailboxContext);
            addAttachmentCopies();
            addAttachmentUploads();
        }

        private void addAttachmentCopies() {
            if (!sendParameters.getAttachmentsEditor().getRemovedAttachments().isEmpty()) {
                addCommand(new AttachmentsListCommand(mContext, mHandler, getMailboxContext(), sendParameters.getBundleMessageId(),
                        sendParameters.getAttachmentsEditor().getRemovedAttachments()));
            }
        }

        private void addAttachmentUploads() {
            if (!sendParameters.getAttachmentsEditor().getNewAttachments().isEmpty()) {
                addCommand(new AttachmentsSendCommand(mContext, mHandler, getMailboxContext(), sendParameters.getBundleMessageId(),
                        sendParameters.getAttachmentsEditor().getNewAttachments(), sendParameters.getProgressHandler()));
            }
        }

        @Override
        protected void onDone() {
            // Aborts on a group-level failure. The group created in SendModeCommand overrides this
            // method without calling it.
            if (isFailedStatus(getStatus())) {
                abortSend();
            }
        }
    }

    private class AttachmentsListCommand extends AttachmentsRemover {

        protected AttachmentsListCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext, String actdUID, List<String> attachmentsUIDs) {
            super(context, apiHandler, mailboxContext, actdUID, attachmentsUIDs);
        }

        @Override
        protected void onDone() {
            if (isFailedStatus(getStatus())) {
                abortSend();
            } else if (getStatus() == ServerRequest.Status.OK) {

            }
        }
    }

    /**
     * Uploads new attachments with progress reports. It aborts on failure, and on OK it records
     * the upload in the shared preferences used for the analytics event in onDone.
     */
    private class AttachmentsSendCommand extends AttachmentsUploader {

        protected AttachmentsSendCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext, String bundleMessageId, List<MailAttacheEntry> attacheEntries, Handler progressHandler) {
            super(context, apiHandler, mailboxContext, bundleMessageId, attacheEntries, progressHandler);
        }

        @Override
        protected void onDone() {
            if (isFailedStatus(getStatus())) {
                abortSend();
            } else if (getStatus() == ServerRequest.Status.OK) {
                SettingsHelper.setAttachmentUploaded(PreferenceManager.getDefaultSharedPreferences(mContext), true);
            }
        }
    }

    private class RetrySendCommand extends ru.pelraro.mailbox.cmd.server.SendMessageCommand {
        public RetrySendCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext, SendMailParameters sendMailParameters) {
            super(context, apiHandler, mailboxContext, sendMailParameters);
        }

        @Override
        protected void onDone() {
            if (isFailedStatus(getStatus())) {
                abortSend();
            } else {
                // The reply's error text is taken for every non-failed status, so resultMessage is
                // also set for NO_AUTH and similar.
                resultMessage = getError();
                if (getStatus() == ServerRequest.Status.OK) {
                    onSendComplete();
                }
            }
        }
    }

    /**
     * Requests the parameters of the message named by getSendingModeMessageId. On OK it rewrites
     * the editor's attachment list from the server reply and queues the attachment group on the
     * outer command.
     */
    protected class SendModeCommand extends MailParamsRequestCommand {

        public SendModeCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext) {
            super(context, apiHandler, mailboxContext, sendParameters.getSendingModeMessageId());
        }


        @Override
        protected void onExecute() {
            super.onExecute();
        }

        @Override
        protected void onDone() {
            if (isFailedStatus(getStatus())) {
                abortSend();
            } else if (getStatus() == ServerRequest.Status.OK) {
                // Parameters received, so schedule attachment removal and upload
                sendParameters.setBundleMessageId(serverMessageId);
                // Each server attachment becomes a virtual entry built from its size, name, part
                // id and thumbnail flag. Together they replace the editor's attachment list.
                List<MailAttacheEntry> serverAttachments = new ArrayList<MailAttacheEntry>();
                // A message without attachments (or a new one) comes back with no list at all.
                for (Attach attach : attachments == null ? new ArrayList<Attach>() : attachments) {
                    serverAttachments.add(new MailAttacheEntryVirtual(context, attach.getSizeInBytes(), attach.getName(),
                            attach.getPartId(), attach.isShowThumbnail()));
                }
                sendParameters.getAttachmentsEditor().setAttachments(serverAttachments);
                // The group is queued on SendMessageCommand.this, so it runs in the outer chain.
                // Its onDone queues the send whatever the group's status, while the child commands
                // still abort on their own failures.
                SendMessageCommand.this.addCommand(new AttachmentsGroupCommand(context, SendMessageCommand.this.mHandler, getRequestMailboxContext()) {

                    @Override
                    protected void onExecute() {
                        super.onExecute();
                    }

                    @Override
                    protected void onDone() {
                        addNoAttachmentSend();
                    }
                });
            }
        }
    }
}
