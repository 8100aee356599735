/*
 * Posts a registration candidate's name and birthday to /api/v1/user/exists. The reply yields
 * either suggested alternative addresses or per-field errors. buildEntity packs the name and the
 * birthday as JSON strings inside a UTF-8 form body and marks the request as sent. handleResponse
 * parses a JSON envelope with body, email and status fields, in which body is itself a JSON
 * string. Status 200 fills alternatives and 400 fills errors, and each getter returns null until
 * its branch has run. No session cookie is attached, and extractBody always returns OK, since the
 * envelope is read from the HttpResult instead.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.registration.AccountData;
import ru.pelraro.registration.ErrorStatus;
import ru.pelraro.registration.ErrorValues;

public class UserExistsCommand extends PostServerCommand {

    private static final String USER_EXISTS_PATH = "/api/v1/user/exists";


    public static final String KEY_EMAIL = "email";
    public static final String KEY_NAME = "name";
    public static final String KEY_FIRST_NAME = "first";
    public static final String KEY_LAST_NAME = "last";
    public static final String KEY_BIRTHDAY = "birthday";
    public static final String KEY_DAY = "day";
    public static final String KEY_MONTH = "month";
    public static final String KEY_YEAR = "year";
    /**
     * SimpleDateFormat pattern for the month number without a leading zero, 1 to 12.
     */
    public static final String MONTH_FORMAT = "M";

    protected AccountData accountData;
    protected List<String> alternatives;
    protected List<ErrorValues> errors;
    protected String email;
    /**
     * Set by buildEntity, so it shows that the body was built, not that a reply arrived.
     */
    protected boolean requestSent = false;

    public UserExistsCommand(AccountData accountData, Context context, ApiHandler apiHandler,
                             MailboxContext mailboxContext) {
        super(context, apiHandler, mailboxContext);
        this.accountData = accountData;
    }

    @Override
    public UrlEncodedFormEntity buildEntity() throws UnsupportedEncodingException {
        // Set before any JSON work, so it is true even if building the parameters fails.
        requestSent = true;

        List<NameValuePair> parameter = new ArrayList<NameValuePair>();
        try {
            JSONObject name = new JSONObject();
            accountData.getEmail();
            name.put(KEY_FIRST_NAME, accountData.getFirstName());
            name.put(KEY_LAST_NAME, accountData.getLastName());
            // The birthday must be non-null, because birthday.get would otherwise throw a
            // NullPointerException, which the JSONException catch does not cover.
            Calendar birthday = accountData.getBirthday();
            SimpleDateFormat monthFormat = new SimpleDateFormat(MONTH_FORMAT);

            JSONObject birthdayJson = new JSONObject();
            birthdayJson.put(KEY_DAY, birthday.get(Calendar.DAY_OF_MONTH));
            // Calendar.MONTH counts from 0, but formatting with M gives 1-based months. For
            // example, a January birthday is sent as "1", while day and year come straight from
            // the Calendar fields.
            birthdayJson.put(KEY_MONTH, monthFormat.format(birthday.getTime()));
            birthdayJson.put(KEY_YEAR, birthday.get(Calendar.YEAR));

            // Both parameters are added only after every put has succeeded, so a JSONException
            // leaves the form with no parameters at all.
            parameter.add(new BasicNameValuePair(KEY_NAME, name.toString()));
            parameter.add(new BasicNameValuePair(KEY_BIRTHDAY, birthdayJson.toString()));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new UrlEncodedFormEntity(parameter, HTTP.UTF_8);
    }

    @Override
    protected String extractBody(String body) {
        return "OK";
    }

    /**
     * Empty override, so the request is sent without the mailbox session cookie.
     */
    @Override
    protected void applySessionCookie(URLConnection connection) throws BadSessionException {
    }

    public List<ErrorValues> getErrors() {
        return errors;
    }

    @Override
    protected void handleResponse(HttpResult result) {
        Log.d("TAG", result.getBodyString());

        try {
            JSONObject jsonObject = new JSONObject(result.getBodyString());
            // getString throws when body or email is missing. A reply that lacks either one
            // therefore leaves the status, alternatives and errors unset.
            String body = jsonObject.getString("body");
            String email = jsonObject.getString(KEY_EMAIL);
            if (email != null) {
                this.email = email;
            }
            // Statuses other than 200 and 400 match no case and leave the request status as it
            // was.
            int status = jsonObject.getInt("status");
            switch (status) {
                case 200:
                    // The status is set before body is parsed, so a malformed body still ends with
                    // OK and alternatives left null.
                    setStatus(ServerRequest.Status.OK);
                    JSONObject bodyJson = new JSONObject(body);
                    List<String> alternatives = new ArrayList<String>();
                    JSONArray names = bodyJson.getJSONArray("alternatives");
                    for (int i = 0; i < names.length(); i++) {
                        alternatives.add(names.getString(i));
                    }
                    this.alternatives = alternatives;
                    break;
                case 400:
                    setStatus(ServerRequest.Status.ERROR);
                    // If parseErrors throws, the status is already ERROR and errors keeps its
                    // previous value.
                    errors = parseErrors(body);
                    break;
            }
        } catch (JSONException e) {
            Log.d("TAG", e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Walks the top-level keys of body and creates entries only for values that are objects whose
     * error is "required" or "invalid". Example: {"first":{"error":"required"}} gives a REQUIRED
     * entry for "first". For "invalid", the value of ErrorStatus.INVALID_END is appended to the
     * field name. Non-object values and other error strings are skipped. A field object without an
     * error key throws JSONException out to handleResponse.
     */
    protected List<ErrorValues> parseErrors(String body) throws JSONException {
        List<ErrorValues> myErrors = new ArrayList<ErrorValues>();
        JSONObject errorsJson = new JSONObject(body);
        Iterator<String> it = errorsJson.keys();
        while (it.hasNext()) {
            String fieldName = it.next();
            if (errorsJson.get(fieldName) instanceof JSONObject) {
                JSONObject field = (JSONObject) errorsJson.get(fieldName);
                if (field.getString("error").equals("required")) {
                    myErrors.add(new ErrorValues(ErrorStatus.REQUIRED, fieldName));
                } else if (field.getString("error").equals("invalid")) {
                    myErrors.add(new ErrorValues(ErrorStatus.INVALID, fieldName + ErrorStatus.INVALID_END.getValue()));
                }
            }
        }
        return myErrors;
    }

    public List<String> getAlternatives() {
        return this.alternatives;
    }

    public String getEmail() {
        return this.email;
    }

    public boolean isRequestSent() {
        return requestSent;
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        // encodedPath replaces any path already held by the builder with the fixed API path.
        builder.encodedPath(USER_EXISTS_PATH);
        return builder.build();
    }
}
