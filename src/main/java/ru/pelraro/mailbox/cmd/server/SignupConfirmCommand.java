/*
 * Confirms a pending signup by posting the registration token id and the confirmation value
 * together with the email. The token id is read from the account data's password field, which the
 * signup commands fill with the server's response body on success. Unlike those commands, this one
 * sets its own status and keeps the parsed errors for getErrorValues. It also handles a captcha
 * status.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;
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

public class SignupConfirmCommand extends RegistrationCommand {
    private static final String confirmPath = "/api/v1/user/signup/confirm";
    private static final String regTokenKey = "reg_token";
    private static final String emailKey = "email";
    private static final String idKey = "id";
    private static final String valueKey = "value";
    /**
     * Sent as the "value" of the registration token.
     */
    private String confirmationValue;
    /**
     * Null until a non-success reply sets it.
     */
    private List<ErrorValues> errorValues;
    private AccountData accountData;

    public SignupConfirmCommand(AccountData accountData, String confirmationValue, Context context, ApiHandler apiHandler, MailboxContext mailboxContext) {
        super(accountData, context, apiHandler, mailboxContext);
        this.confirmationValue = confirmationValue;
        this.accountData = accountData;
    }

    /**
     * Sends only two fields, not the common signup parameters: reg_token={"id":<password
     * field>,"value":<confirmationValue>} and email. If building the JSON throws, neither field is
     * added and an empty form is sent.
     */
    @Override
    public UrlEncodedFormEntity buildEntity() throws UnsupportedEncodingException {
        List<NameValuePair> params = new ArrayList<>();
        try {
            JSONObject reg_token = new JSONObject();
            reg_token.put(idKey, accountData.getPassword());
            reg_token.put(valueKey, confirmationValue);
            params.add(new BasicNameValuePair(regTokenKey, reg_token.toString()));
            params.add(new BasicNameValuePair(emailKey, accountData.getEmail()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new UrlEncodedFormEntity(params, "UTF-8");
    }

    public List<ErrorValues> getErrorValues() {
        return errorValues;
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        // Replaces the builder's path with the absolute confirm path.
        builder.encodedPath(confirmPath);
        return builder.build();
    }

    @Override
    protected String extractBody(String bodyString) {
        return "OK";
    }

    /**
     * 200 gives OK. 400 gives ERROR and 449 gives CAPCHA, both with errors parsed from the body.
     * Other codes become ERROR only when buildErrorsForCode returns entries. A reply missing body
     * or status changes nothing after the body is logged.
     */
    @Override
    protected void handleResponse(HttpResult result) {
        Log.d("TAG", "onPostExecuteRequest: " + result.getBodyString());
        try {
            JSONObject res = new JSONObject(result.getBodyString());
            String bodyValue = res.getString("body");
            int status = res.getInt("status");
            if (status == 200) {
                setStatus(ServerRequest.Status.OK);
            } else if (status == 400) {
                setStatus(ServerRequest.Status.ERROR);
                errorValues = parseErrors(bodyValue);
            } else if (status == 449) {
                setStatus(ServerRequest.Status.CAPCHA);
                errorValues = parseErrors(bodyValue);
            } else {
                List<ErrorValues> errors = buildErrorsForCode(status, bodyValue);
                if (errors.size() > 0) {
                    setStatus(ServerRequest.Status.ERROR);
                    errorValues = errors;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
