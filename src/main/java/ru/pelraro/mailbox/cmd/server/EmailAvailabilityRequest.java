/*
 * Checks whether an email can be registered by posting the email plus name and birthday JSON
 * objects built from the account data. The reply is JSON with status, email and body, where body
 * is itself a JSON string. Status 200 sets OK and stores the exists flag and the alternative
 * addresses. Status 400 sets ERROR and stores the parsed errors. Results go into inherited fields
 * (email, requestSent, alternatives, errors).
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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

public class EmailAvailabilityRequest extends UserExistsCommand {

    public EmailAvailabilityRequest(AccountData accountData, Context context, ApiHandler apiHandler, MailboxContext mailboxContext) {
        super(accountData, context, apiHandler, mailboxContext);
    }

    @Override
    public UrlEncodedFormEntity buildEntity() throws UnsupportedEncodingException {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        try {
            JSONObject nameObj = new JSONObject();
            String email = accountData.getEmail();
            nameObj.put("first", accountData.getFirstName());
            nameObj.put("last", accountData.getLastName());
            // The birthday must be non-null; a null one throws NullPointerException, which is not
            // caught here.
            Calendar birthday = accountData.getBirthday();
            // Pattern "M" gives the one-based month without padding, so March gives "3", whereas
            // Calendar.MONTH would give 2.
            SimpleDateFormat numberMonthFormat = new SimpleDateFormat("M");
            JSONObject birthdayObj = new JSONObject();
            birthdayObj.put("day", birthday.get(Calendar.DAY_OF_MONTH));
            birthdayObj.put("month", numberMonthFormat.format(birthday.getTime()));
            birthdayObj.put("year", birthday.get(Calendar.YEAR));
            // Pairs are added only after all JSON puts succeed, so a JSONException leaves the list
            // empty and an empty form is posted.
            pairs.add(new BasicNameValuePair("email", email));
            pairs.add(new BasicNameValuePair("name", nameObj.toString()));
            pairs.add(new BasicNameValuePair("birthday", birthdayObj.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new UrlEncodedFormEntity(pairs, "UTF-8");
    }

    @Override
    protected void handleResponse(HttpResult result) {
        try {
            JSONObject obj = new JSONObject(result.getBodyString());
            // Both body and email are required. If either is missing, a JSONException is thrown
            // and printed, and the status is not changed.
            String body = obj.getString("body");
            String fetchedEmail = obj.getString("email");
            // A non-empty email from the server replaces the one held by the command.
            if (!TextUtils.isEmpty(fetchedEmail)) {
                email = fetchedEmail;
            }
            int status = obj.getInt("status");
            // Statuses other than 200 and 400 leave the status and results untouched.
            switch (status) {
                case 200:
                    setStatus(ServerRequest.Status.OK);
                    // The body string is parsed as a second JSON object holding alternatives and
                    // exists.
                    obj = new JSONObject(body);
                    final List<String> fetchedAlternatives = new ArrayList<String>();
                    JSONArray jsonArray = obj.getJSONArray("alternatives");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        fetchedAlternatives.add(jsonArray.getString(i));
                    }
                    requestSent = obj.getBoolean("exists");
                    // Alternatives are assigned only after the loop. A failure midway keeps the
                    // old list, although the status is already OK.
                    alternatives = fetchedAlternatives;
                    break;
                case 400:
                    setStatus(ServerRequest.Status.ERROR);
                    errors = parseErrors(body);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
