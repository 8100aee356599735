/*
 * Sends a folder password to cgi-bin/folderlogin and, on success, stores that folder's password in
 * the request's mailbox context. The AuthResult passed in carries state between steps. buildUri
 * reads the folder id and password from it, and extractBody sets or clears its error from the
 * server body. handleResponse then reads that error to choose OK or ERROR, so it relies on
 * extractBody having run first.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.my.mail.R;

import java.net.URLEncoder;

import ru.pelraro.Log;
import ru.pelraro.mailbox.AuthResult;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(level = Log.Level.D, tag = "FolderLoginCommand")
public class FolderLoginCommand extends GzipServerCommand {

    private static final Log LOG = Log.getLog(FolderLoginCommand.class);

    private final AuthResult loginData;

    public FolderLoginCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext, AuthResult loginData) {
        super(context, apiHandler, mailboxContext);
        this.loginData = loginData;
    }

    @Override
    protected void handleResponse(HttpResult result) {
        // A null error means extractBody saw an OK body, so the folder id and password are
        // registered as a folder login in the mailbox context.
        if (loginData.getError() == null) {
            getRequestMailboxContext().addFolderLogin(loginData.getFolderId(), loginData.getPassword());
            setStatus(ServerRequest.Status.OK);
        } else {
            setStatus(ServerRequest.Status.ERROR);
        }
    }

    @Override
    protected String extractBody(String body) {
        String savedBody = super.extractBody(body);

        // A non-OK body marks a wrong folder password; session failures are passed on unchanged
        if ("OK".compareToIgnoreCase(savedBody) != 0) {
            // The comparison ignores case, so "ok" also counts as success. Example: a body
            // containing NoAuth sets the error and is returned unchanged, while any other non-OK
            // body sets the error but is replaced by OK below.
            loginData.setError(getContext().getString( R.string.mailbox_folder_password_error ));

            if ( savedBody.contains("NoAuth") || savedBody.contains("Redirect") || savedBody.contains("InvalidPassword") ) {
                return savedBody;
            }
        } else {
            loginData.setError(null);
        }
        // Reached for OK bodies and for non-OK bodies without the three markers; in the second
        // case the failure is visible only through loginData's error.
        return "OK";
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        // encodedQuery sets the builder's query to the password, which is encoded here with
        // URLEncoder. The remaining parameters are then appended after it with
        // appendQueryParameter.
        builder.appendPath("cgi-bin")
                .appendPath("folderlogin")
                        .encodedQuery("password=" + URLEncoder.encode(loginData.getPassword()))
                        .appendQueryParameter("ajax_call", String.valueOf(1))
                        .appendQueryParameter("noredir", String.valueOf(1))
                        .appendQueryParameter("ajax", String.valueOf(1))
                        .appendQueryParameter("folder", String.valueOf(loginData.getFolderId()));

        return builder.build();
    }

    public AuthResult getLoginData() {
        return loginData;
    }
}
