/*
 * Sends the registration signup request with one hidden mobile phone entry added to the common
 * signup fields, and reports the outcome to a separate chain command rather than to itself. The
 * request goes to a fixed absolute path without a session cookie. handleResponse maps the JSON
 * status to that callback's status and errors. On success it stores the response body in the
 * account data's password field, where SignupConfirmCommand later reads it as the registration
 * token id.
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.registration.AccountData;
import ru.pelraro.registration.ErrorValues;

public class PhoneSignupCommand extends RegistrationCommand implements ResultCallback {
    private static final String phonesKey = "phones";
    private static final String phoneKey = "phone";
    private static final String visibilityKey = "visibility";
    private static final String countryKey = "country";
    private static final String mobileKey = "mobile";
    private static final String hiddenValue = "hidden";
    private static final String countryCode = "ru";
    private static final String signupPath = "/api/v1/user/signup";
    private static final boolean mobileFlag = true;
    /**
     * Receives the status and errors; handleResponse does not set this command's own status.
     */
    private RegistrationChainCommand callback;
    private AccountData accountData;
    private List<ErrorValues> errors;

    public PhoneSignupCommand(RegistrationChainCommand callback, AccountData accountData, Context context, ApiHandler apiHandler, MailboxContext mailboxContext) {
        super(accountData, context, apiHandler, mailboxContext);
        this.callback = callback;
        this.accountData = accountData;
    }

    public List<ErrorValues> getErrors() {
        return errors;
    }

    /**
     * Adds a "phones" form field to the base signup parameters, e.g. phones=[{"phone":<getCity
     * value>,"visibility":"hidden","country":"ru","mobile":true}]. If building the JSON throws,
     * the field is left out and the form is still returned.
     */
    @Override
    public UrlEncodedFormEntity buildEntity() throws UnsupportedEncodingException {
        List<NameValuePair> params = buildSignupParams();
        JSONObject phone = new JSONObject();
        try {

            phone.put(phoneKey, accountData.getCity());
            phone.put(visibilityKey, hiddenValue);
            phone.put(countryKey, countryCode);
            phone.put(mobileKey, mobileFlag);
            JSONArray phones = new JSONArray().put(phone);
            params.add(new BasicNameValuePair(phonesKey, phones.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new UrlEncodedFormEntity(params, "UTF-8");
    }

    /**
     * Reads "body" before "status", so a reply missing either throws and leaves the callback
     * untouched. 200 stores the body as the password, and 400 parses the body into errors. Any
     * other code becomes an error only if buildErrorsForCode returns entries; otherwise nothing
     * changes.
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
            e.printStackTrace();
        }
    }

    private void logMessage(String message) {
        Log.d("TAG", message);
    }

    /**
     * Ignores the body text and always yields "OK".
     */
    @Override
    protected String extractBody(String bodyString) {
        return "OK";
    }

    /**
     * Left empty, so the request carries no Cookie header.
     */
    @Override
    protected void applySessionCookie(URLConnection connection) throws BadSessionException {

    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        // encodedPath replaces any path already on the builder with the absolute signup path.
        builder.encodedPath(signupPath);
        return builder.build();
    }

    /**
     * Calls onSuccess whatever status handleResponse set.
     */
    @Override
    public void onResult(RegistrationCommandVisitor handler) {
        handler.onSuccess(this);
    }
}
