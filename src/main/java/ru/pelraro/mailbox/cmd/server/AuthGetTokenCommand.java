/*
 * Requests an access token for the profile's login from the api/v1/tokens endpoint and stores it
 * on the profile's active session. processResult first checks the HTTP code, then maps the
 * "status" field of the JSON body to a request status. Only a status of "200" leads on to
 * handleResponse, which reads the token from the body object.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.my.mail.R;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.Log;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(logLevel = Log.Level.I, tag = "AuthGetTokenCommand")
public class AuthGetTokenCommand extends GzipServerCommand {
    private static final Log LOG = Log.getLog(AuthGetTokenCommand.class);

    public AuthGetTokenCommand(Context context, ApiHandler handler, MailboxContext mailboxContext) {
        super(context, handler, mailboxContext, new AuthUrlBuilder(context, "new_mail_api", R.string.new_mail_api_defualt_scheme, R.string.new_mail_api_default_host));
    }

    /**
     * Returns the top-level "status" value, or null when the text is not JSON or lacks that key;
     * the parse error is printed.
     */
    static String parseStatus(String response) {
        String str = null;
        try {
            str = new JSONObject(response).getString("status");
        } catch (JSONException e) {
            e.printStackTrace();
            str = null;
        }
        return str;
    }

    @Override
    protected void processResult(HttpResult result) {
        // A non-200 HTTP code goes to handleErrorCode. It is passed to the handler only when error
        // reporting is on and the command was not cancelled.
        if (result.getStatusCode() != 200) {
            handleErrorCode(result.getStatusCode());
            if (isReportErrors() && !isCancelled()) {
                getApiHandler().onError(0, result.getException());
            }
        } else {
            result.decodeBody();
            String status = parseStatus(result.getBodyString());
            if (status == null) {
                setStatus(ServerRequest.Status.ERROR);
            } else if (status.equals("200")) {
                setStatus(ServerRequest.Status.OK);
                handleResponse(result);
            } else if (status.equals("403")) {
                setStatus(ServerRequest.Status.NO_AUTH);
            } else if (isReportErrors()) {
                getApiHandler().onError(0, new IllegalArgumentException(status == null ? "unknown" : status));
            }
        }
    }

    @Override
    protected void handleResponse(HttpResult result) {
        String tokenNewApi = null;
        // A missing "body" object or "token" key leaves tokenNewApi null, so the session keeps
        // whatever token it had.
        try {
            tokenNewApi = new JSONObject(result.getBodyString()).getJSONObject("body").getString("token");
        } catch (JSONException e) {
        }
        // With no active session, the parsed token is dropped.
        if (tokenNewApi != null && getRequestMailboxContext().getProfile().getActiveSession() != null) {
            getRequestMailboxContext().getProfile().getActiveSession().setTokenNewApi(tokenNewApi);
        }
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        // The login becomes the email query parameter, giving a path of
        // api/v1/tokens?email=<login>.
        return builder.appendPath("api").appendPath("v1").appendPath("tokens").appendQueryParameter("email", getRequestMailboxContext().getProfile().getLogin()).build();
    }
}
