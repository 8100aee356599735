/*
 * Posts a signup confirmation that carries a captcha to /api/v1/user/signup/confirm and reports
 * the outcome to a RegistrationCommand2 callback, not to itself. configureConnection sets
 * timeouts, a cookie from the account data and POST, and then writes the form body. The JSON
 * reply's status selects OK, ERROR with parsed errors for 400, or errors built for any other code.
 * accept sends visitors to visitStepTwo, so one visitor can handle each registration step.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLConnection;
import java.util.ArrayList;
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

public class SignupConfirmCaptchaRequest extends RegistrationCommand implements CommandVisitable {

    public static final String METHOD_POST = "POST";
    public static final String HEADER_COOKIE = "Cookie";
    public static final String HEADER_USER_AGENT = "User-Agent";
    /**
     * Passed to encodedPath, which replaces any path already on the builder.
     */
    private static final String PATH_SIGNUP_CONFIRM = "/api/v1/user/signup/confirm";
    private static final String KEY_REG_ANKETA = "reg_anketa";
    private static final String KEY_CAPCHA = "capcha";
    private static final String KEY_ID = "id";
    private static final String KEY_SECRET = "secret";
    /**
     * 20 seconds to connect and 30 seconds to read.
     */
    private static final int CONNECT_TIMEOUT_MS = 20 * 1000;
    private static final int READ_TIMEOUT_MS = 30 * 1000;
    private AccountData accountData;

    /**
     * handleResponse sets status and errors only on this callback.
     */
    private RegistrationCommand2 callback;

    public SignupConfirmCaptchaRequest(AccountData accountData, Context context, RegistrationCommand2 callback, ApiHandler apiHandler, MailboxContext mailboxContext) {
        super(accountData, context, apiHandler, mailboxContext);
        this.accountData = accountData;
        this.callback = callback;
    }

    @Override
    public UrlEncodedFormEntity buildEntity() throws UnsupportedEncodingException {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        try {
            // reg_anketa is one JSON object serialized into a single form field. Its keys capcha,
            // id and secret take the account data's secret answer, password and month, in that
            // order.
            JSONObject regAnketa = new JSONObject();
            regAnketa.put(KEY_CAPCHA, accountData.getSecretAnswer());
            regAnketa.put(KEY_ID, accountData.getPassword());
            regAnketa.put(KEY_SECRET, accountData.getMonth());
            pairs.add(new BasicNameValuePair(KEY_REG_ANKETA, regAnketa.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Email is added outside the try, so it is sent even when the JSON field could not be
        // built.
        pairs.add(new BasicNameValuePair("email", accountData.getEmail()));
        return new UrlEncodedFormEntity(pairs, "UTF-8");
    }

    @Override
    protected void handleResponse(HttpResult result) {
        // The raw response body is logged at debug level.
        Log.d("TAG", result.getBodyString());
        try {
            JSONObject obj = new JSONObject(result.getBodyString());
            // Body is read before status, so a reply without body throws and nothing reaches the
            // callback.
            String body = obj.getString("body");
            int status = obj.getInt("status");
            if (status == 200) {
                callback.setStatus(ServerRequest.Status.OK);
            } else if (status == 400) {
                callback.setStatus(ServerRequest.Status.ERROR);
                callback.setErrors(parseErrors(body));
            } else {
                // For other codes the callback changes only when buildErrorsForCode returns at
                // least one error.
                List<ErrorValues> errors = buildErrorsForCode(status, body);
                if (errors.size() > 0) {
                    callback.setStatus(ServerRequest.Status.ERROR);
                    callback.setErrors(errors);
                }
            }
        } catch (JSONException e) {
            Log.d("TAG", "JSONExcepition:" + e.getMessage(), e);
        }
    }

    @Override
    protected Uri buildUri(Uri.Builder aSchemeBuilder) throws BadSessionException {
        aSchemeBuilder.encodedPath(PATH_SIGNUP_CONFIRM);
        return aSchemeBuilder.build();
    }

    /**
     * The body is written inside configureConnection, so the method, doOutput and the cookie must
     * all be set before writeBody.
     */
    @Override
    public void configureConnection(HttpURLConnection urlConnection) throws BadSessionException {
        urlConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        urlConnection.setReadTimeout(READ_TIMEOUT_MS);
        urlConnection.setDoInput(true);
        applySessionCookie(urlConnection);
        try {
            // A ProtocolException here skips writeBody, and it is only printed.
            urlConnection.setRequestMethod(METHOD_POST);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            writeBody(urlConnection);
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String extractBody(String result) {
        // Returns "OK" whatever the input; handleResponse reads the full body from the HttpResult
        // instead.
        return "OK";
    }

    @Override
    public void applySessionCookie(URLConnection conn) throws BadSessionException {
        // The Cookie header takes the account data's secret question value and replaces any Cookie
        // set earlier on this connection.
        conn.setRequestProperty(HEADER_COOKIE, accountData.getSecretQuestion());
    }

    @Override
    public void accept(CommandVisitor commandVisitor) {
        // Double dispatch: the visitor's step-two method receives this command.
        commandVisitor.visitStepTwo(this);
    }
}
