/*
 * Holds the API handler, context and a mutable ServerRequest status for a request, leaving
 * validity, profile and command lookup to subclasses.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.BaseRequest;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxProfile;

public abstract class ServerRequestBase extends BaseRequest implements ServerRequest {
    
    private final ApiHandler apiHandler;
    private final Context context;
    /**
     * Starts as INVALID and changes only through setStatus, so a request that never sets one still
     * reports INVALID.
     */
    private Status status = Status.INVALID;

    public ServerRequestBase(ApiHandler apiHandler, Context context) {
        this.apiHandler = apiHandler;
        this.context = context;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public void setStatus(Status status) {
        this.status = status;
    }

    @Override
    public ApiHandler getApiHandler() {
        return apiHandler;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns the same handler as getApiHandler, for use by subclasses.
     */
    protected ApiHandler getApiHandlerInternal() {
        return apiHandler;
    }

    
    protected abstract boolean isValid();
    
    public abstract MailboxProfile getProfile();
    
    public abstract Command getCommand();
}
