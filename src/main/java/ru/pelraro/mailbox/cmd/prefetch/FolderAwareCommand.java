/*
 * Authorized server request that carries a folder id. The id is copied from the mailbox context at
 * construction and can be replaced later through setFolderId without touching the context.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.server.AuthorizedServerRequest;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class FolderAwareCommand extends AuthorizedServerRequest {
    private long folderId;

    public long getFolderId() {
        return folderId;
    }

    protected FolderAwareCommand(Context aContext, ApiHandler aApiHandler, MailboxContext aMailboxContext) {
        super(aContext, aApiHandler, aMailboxContext);
        // The value is copied, so later changes to the context's folder are not seen here.
        folderId = aMailboxContext.getFolderId();
    }

    public FolderAwareCommand(CommonDataManager aManager, MailboxContext aMailboxContext) {
        this(aManager.getApplicationContext(), aManager.getApiHandler(), aMailboxContext);
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }
}
