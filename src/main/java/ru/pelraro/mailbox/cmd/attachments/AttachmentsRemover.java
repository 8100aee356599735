/*
 * Removes a list of attachment files from the server, one request at a time. The constructor
 * queues the ids and adds a request for the first one. Each request's onDone polls the next id
 * from the shared pending queue and adds the following request, so the ids go out in list order. A
 * connection timeout or error ends the chain, and the remaining ids are never sent.
 */
package ru.pelraro.mailbox.cmd.attachments;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.server.AuthorizedServerRequest;
import ru.pelraro.mailbox.cmd.server.RemoveAttachmentCommand;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(level = Log.Level.D, tag = "AttachmentsRemover")
public class AttachmentsRemover extends AuthorizedServerRequest {
    protected final static Log log = Log.getLog(AttachmentsRemover.class);
    /**
     * Ids still waiting, shared by the constructor and every AttachmentRemoveRequest; each request
     * takes one from the head.
     */
    private final LinkedList<String> pending = new LinkedList<String>();
    private final String owner;


    protected AttachmentsRemover(Context context, ApiHandler api, MailboxContext params, String owner, List<String> fileIds) {
        super(context, api, params);
        this.owner = owner;
        pending.addAll(fileIds);
        String id = pending.poll();
        addCommand(new AttachmentRemoveRequest(mContext, mHandler, getMailboxContext(), this.owner, id));
    }

    private class AttachmentRemoveRequest extends RemoveAttachmentCommand {

        public AttachmentRemoveRequest(Context context, ApiHandler api, MailboxContext params, String owner, String fileId) {
            super(context, api, params, owner, fileId);
        }

        @Override
        protected void onDone() {
            // Only a status other than timeout or error lets the next removal start.
            if (getStatus() != ServerRequest.Status.ERROR_CONNECTION_TIMEOUT && getStatus() != ServerRequest.Status.ERROR) {
                if (getStatus() == ServerRequest.Status.OK) {
                }
                if (!AttachmentsRemover.this.pending.isEmpty()) {
                    AttachmentsRemover.this.addCommand(new AttachmentRemoveRequest(context, AttachmentsRemover.this.mHandler,
                            getRequestMailboxContext(), AttachmentsRemover.this.owner, AttachmentsRemover.this.pending.poll()));
                }
            }
        }
    }
}
