/*
 * Uploads attachments to the server one after another and reports running progress to a Handler.
 * The constructor queues the entries and adds a request for the first. Each request's onDone takes
 * the next entry from the shared queue, unless its status was a connection timeout or error, which
 * stops the chain. Every upload request reports its progress back to this object. This object
 * keeps a byte total across all entries and posts it to progressHandler.
 */
package ru.pelraro.mailbox.cmd.attachments;

import android.content.Context;
import android.os.Handler;

import java.util.LinkedList;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.server.AuthorizedServerRequest;
import ru.pelraro.mailbox.cmd.server.UploadAttachmentCommand;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(level = Log.Level.D, tag = "AttachmentsUploader")
public class AttachmentsUploader extends AuthorizedServerRequest implements UploadAttachmentCommand.ProgressListener {
    private final static Log log = Log.getLog(AttachmentsUploader.class);
    private final LinkedList<MailAttacheEntry> pending = new LinkedList<MailAttacheEntry>();
    private final String accountName;
    /**
     * Running total across every entry uploaded so far; it is never reset between entries.
     */
    private int uploadedBytes;
    private final Handler progressHandler;

    protected AttachmentsUploader(Context context, ApiHandler api, MailboxContext params, String accountName,
                                  List<MailAttacheEntry> entries, Handler progressHandler) {
        super(context, api, params);
        this.accountName = accountName;
        this.progressHandler = progressHandler;
        pending.addAll(entries);
        MailAttacheEntry head = pending.poll();
        addCommand(new AttachmentUploadRequest(mContext, mHandler, params, accountName, head, progressHandler));
    }


    /**
     * Adds each partial amount to the running total, ignoring total. It then posts message code 1
     * with an AttachmentProgress. For example, partials of 100 and 50 on the first entry, then 30
     * on the second, post progress values 100, 150 and 180.
     */
    @Override
    public void onProgress(MailAttacheEntry entry, int partial, int total) {
        uploadedBytes += partial;
        progressHandler.obtainMessage(1, new AttachmentProgress(uploadedBytes, entry)).sendToTarget();
    }

    /**
     * Progress payload sent to progressHandler: the cumulative byte count and the entry that
     * produced it.
     */
    public class AttachmentProgress {
        final int progress;
        final MailAttacheEntry entry;

        public AttachmentProgress(int progress, MailAttacheEntry entry) {
            this.progress = progress;
            this.entry = entry;
        }

        public MailAttacheEntry getEntry() {
            return entry;
        }

        public int getProgress() {
            return progress;
        }
    }

    private class AttachmentUploadRequest extends UploadAttachmentCommand {

        public AttachmentUploadRequest(Context context, ApiHandler api, MailboxContext params,
                                       String accountName, MailAttacheEntry entry, Handler progressHandler) {
            super(context, api, params, accountName, entry, progressHandler, AttachmentsUploader.this);
        }

        @Override
        protected void onDone() {
            // A timeout or error status ends the chain; any other status starts the next queued
            // entry with the same account and handler.
            if (getStatus() != ServerRequest.Status.ERROR_CONNECTION_TIMEOUT && getStatus() != ServerRequest.Status.ERROR) {
                if (getStatus() == ServerRequest.Status.OK) {
                }
                if (!AttachmentsUploader.this.pending.isEmpty()) {
                    AttachmentsUploader.this.addCommand(new AttachmentUploadRequest(context, AttachmentsUploader.this.mHandler,
                            getRequestMailboxContext(), AttachmentsUploader.this.accountName,
                            AttachmentsUploader.this.pending.poll(), AttachmentsUploader.this.progressHandler));
                }
            }
        }
    }

}
