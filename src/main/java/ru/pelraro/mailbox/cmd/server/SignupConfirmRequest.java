/*
 * Posts a signup confirmation to /api/v1/user/signup/confirm. The form holds a reg_token JSON
 * field with the captcha id and the entered value, plus the email. configureConnection sets
 * timeouts, a cookie from the account data and POST, then writes the body. The reply's status sets
 * OK for 200 or CAPCHA with parsed errors for 449. Any other code sets ERROR with errors built for
 * that code. Results stay on this command, and the errors are read through getErrors.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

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

public class SignupConfirmRequest extends RegistrationCommand {

    private static final String PATH_SIGNUP_CONFIRM = "/api/v1/user/signup/confirm";
    private static final String KEY_ID = "id";
    private static final String KEY_VALUE = "value";
    private static final String KEY_CAPCHA = "capcha";
    private static final String KEY_REG_TOKEN = "reg_token";
    private static final String KEY_EMAIL = "email";
    /**
     * 20 seconds to connect and 30 seconds to read.
     */
    private static final int CONNECT_TIMEOUT_MS = 20 * 1000;
    private static final int READ_TIMEOUT_MS = 30 * 1000;

    private String captcha;
    private String captchaValue;
    private AccountData accountData;
    /**
     * Null until a 449 reply, or another code that yields errors; a 200 reply leaves it unchanged.
     */
    private List<ErrorValues> errors;

    public SignupConfirmRequest(AccountData accountData, String id, String captchaValue, Context context, ApiHandler apiHandler, MailboxContext mailboxContext) {
        super(accountData, context, apiHandler, mailboxContext);
        // The id argument is the captcha id sent under capcha.
        captcha = id;
        this.captchaValue = captchaValue;
        this.accountData = accountData;
    }

    @Override
    public UrlEncodedFormEntity buildEntity() throws UnsupportedEncodingException {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        try {
            // The keys id, capcha and value take the account data's password, the captcha id and
            // the entered value.
            JSONObject regToken = new JSONObject();
            regToken.put(KEY_ID, accountData.getPassword());
            regToken.put(KEY_CAPCHA, captcha);
            regToken.put(KEY_VALUE, captchaValue);
            pairs.add(new BasicNameValuePair(KEY_REG_TOKEN, regToken.toString()));
            // Email is inside the try, so a JSONException posts an empty form.
            pairs.add(new BasicNameValuePair("email", accountData.getEmail()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new UrlEncodedFormEntity(pairs, "UTF-8");
    }

    /**
     * The order matters: timeouts, cookie and method must all be set before writeBody sends
     * the body.
     */
    @Override
    public void configureConnection(HttpURLConnection urlConnection) throws BadSessionException {
        urlConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        urlConnection.setReadTimeout(READ_TIMEOUT_MS);
        urlConnection.setDoInput(true);
        applySessionCookie(urlConnection);
        try {
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            // A ProtocolException from setRequestMethod skips writeBody, and it is only printed.
            writeBody(urlConnection);
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void handleResponse(HttpResult result) {
        try {
            JSONObject obj = new JSONObject(result.getBodyString());
            // Body is read before status, so a reply without body throws and leaves the status
            // unchanged.
            String body = obj.getString("body");
            int status = obj.getInt("status");
            if (status == 200) {
                setStatus(ServerRequest.Status.OK);
            } else if (status == 449) {
                setStatus(ServerRequest.Status.CAPCHA);
                errors = parseErrors(body);
            } else {
                // This local hides the field; the field is set only when at least one error was
                // built.
                List<ErrorValues> errors = buildErrorsForCode(status, body);
                if (errors.size() > 0) {
                    setStatus(ServerRequest.Status.ERROR);
                    this.errors = errors;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String extractBody(String result) {
        // Returns "OK" whatever the input; handleResponse parses the raw body itself.
        return "OK";
    }

    @Override
    protected void applySessionCookie(URLConnection conn) throws BadSessionException {
        // The Cookie header takes the account data's secret question value.
        conn.setRequestProperty("Cookie", accountData.getSecretQuestion());
    }

    @Override
    protected Uri buildUri(Uri.Builder aSchemeBuilder) throws BadSessionException {
        // encodedPath replaces any path already on the builder.
        aSchemeBuilder.encodedPath(PATH_SIGNUP_CONFIRM);
        return aSchemeBuilder.build();
    }

    public List<ErrorValues> getErrors() {
        return errors;
    }

}
