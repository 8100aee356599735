/*
 * Sends the signup request with restore details attached as a JSON form field, and reports the
 * outcome to a RegistrationCommand2 callback. Response handling mirrors the phone signup: the
 * status goes to the callback, and a successful body is stored in the account data's password
 * field. The command also accepts a visitor, identifying itself as step one.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.registration.AccountData;
import ru.pelraro.registration.ErrorValues;

public class RestoreSignupCommand extends RegistrationCommand implements CommandVisitable {
    private static final String signupPath = "api/v1/user/signup";
    private static final String restoreKey = "restore";
    private static final String secretKey = "secret";
    private static final String secretAnswerKey = "secret_answer";
    private static final String additionalEmailKey = "additional_email";
    /**
     * Package-private; receives the status and errors in place of this command.
     */
    RegistrationCommand2 callback;
    private AccountData accountData;

    public RestoreSignupCommand(RegistrationCommand2 callback, AccountData accountData, Context context, ApiHandler apiHandler, MailboxContext mailboxContext) {
        super(accountData, context, apiHandler, mailboxContext);
        this.callback = callback;
        this.accountData = accountData;
    }

    /**
     * Adds restore={"secret":<getDay>,"secret_answer":<getMonth>,"additional_email":<getYear>} to
     * the common signup parameters. On JSONException the field is dropped, but the form is still
     * built.
     */
    @Override
    public UrlEncodedFormEntity buildEntity() throws UnsupportedEncodingException {
        List<NameValuePair> params = buildSignupParams();
        JSONObject restore = new JSONObject();
        try {
            restore.put(secretKey, accountData.getDay());
            restore.put(secretAnswerKey, accountData.getMonth());
            restore.put(additionalEmailKey, accountData.getYear());
            params.add(new BasicNameValuePair(restoreKey, restore.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new UrlEncodedFormEntity(params, "UTF-8");
    }

    /**
     * 200 stores the body as the password, and 400 parses errors. Other codes set errors only when
     * buildErrorsForCode finds any. A malformed reply is swallowed without logging and leaves the
     * callback unchanged.
     */
    @Override
    protected void handleResponse(HttpResult result) {
        try {
            JSONObject res = new JSONObject(result.getBodyString());
            String bodyValue = res.getString("body");
            int status = res.getInt("status");
            if (status == 200) {
                callback.setStatus(ServerRequest.Status.OK);
                accountData.setPassword(bodyValue);
            } else if (status == 400) {
                callback.setStatus(ServerRequest.Status.ERROR);
                callback.setErrors(parseErrors(bodyValue));
            } else {
                List<ErrorValues> errors = buildErrorsForCode(status, bodyValue);
                if (errors.size() > 0) {
                    callback.setStatus(ServerRequest.Status.ERROR);
                    callback.setErrors(errors);
                }
            }

        } catch (JSONException e) {
        }
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        // appendEncodedPath adds the relative path after any path the builder already has, unlike
        // the absolute encodedPath used by the phone signup.
        builder.appendEncodedPath(signupPath);
        // Builds the URI once just for the debug log; the returned one is built again from the
        // same builder.
        Log.d("TAG", builder.build().toString());
        return builder.build();
    }

    @Override
    protected String extractBody(String bodyString) {
        return "OK";
    }

    /**
     * Left empty, so no Cookie header is sent.
     */
    @Override
    protected void applySessionCookie(URLConnection connection) throws BadSessionException {

    }

    /**
     * Dispatches to visitStepOne whatever the response was.
     */
    @Override
    public void accept(final CommandVisitor visitor) {
        visitor.visitStepOne(this);
    }
}
