/*
 * Fetches the mailbox's address book from the new-API server and turns it into Contact objects. A
 * request carries the session in two places: buildUri puts the login and the active session's
 * new-API token in the query, and applySessionCookie sends the session cookie. Both throw
 * BadSessionException when there is no active session. processResult checks the HTTP code first,
 * then the JSON "status" field. Only on "200" does it pass the body to handleResponse, which
 * appends the parsed contacts to the list that getContacts returns.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.my.mail.R;

import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.Log;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Session;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.util.HeaderDecoder;

@Log.LogConfig(level = Log.Level.D, tag = "AddressBookFetchV2")
public class AddressBookFetchCommand extends GzipServerCommand {

    private final Log log = Log.getLog(AddressBookFetchCommand.class);

    /**
     * Only ever appended to, so a second response adds its contacts after those already here.
     */
    private final List<Contact> contacts;

    /**
     * The URL builder gets the "new_mail_api" key and two string resources for scheme and host.
     */
    protected AddressBookFetchCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext) {
        super(context, apiHandler, mailboxContext, new AuthUrlBuilder(context, "new_mail_api",
                R.string.new_mail_api_defualt_scheme, R.string.new_mail_api_default_host));
        contacts = new ArrayList<Contact>();
    }

    public List<Contact> getContacts() {
        return contacts;
    }

    /**
     * Needs a mailbox context whose active session has a new-API token; otherwise
     * BadSessionException stops the request before it is sent. The command's own session becomes a
     * new Session built from just the cookie value, while the Cookie header is taken from the
     * profile's active session.
     */
    @Override
    protected void applySessionCookie(URLConnection connection) throws BadSessionException {
        Session session = null;
        MailboxContext mailboxContext = getRequestMailboxContext();
        if (mailboxContext != null) {
            MailboxProfile profile = mailboxContext.getProfile();
            session = profile.getActiveSession();
        }
        if (session == null || session.getTokenNewApi() == null) {
            throw new BadSessionException("session is empty");
        } else {
            setSession(new Session(null, session.getCookieValue()));
        }
        connection.setRequestProperty("Cookie", session.getCookieHeader());
    }

    /**
     * Returns the top-level "status" value as a string, or null when the body is not a JSON object
     * or has no such key. Android's org.json turns a numeric 200 into "200", which is what
     * processResult compares against.
     */
    static String parseStatus(final String response) {
        JSONObject jsonObject;
        String status = null;
        try {
            jsonObject = new JSONObject(response);
            status = jsonObject.getString("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Example: HTTP 200 with {"status":403} gives NO_AUTH and no contacts are parsed. A non-200
     * HTTP code goes to handleErrorCode without reading the body. A JSON status other than null,
     * "200" or "403" sets nothing here.
     */
    @Override
    protected void processResult(final HttpResult result) {
        if (result.getStatusCode() != 200) {
            handleErrorCode(result.getStatusCode());
        } else {
            result.decodeBody();
            final String status = parseStatus(result.getBodyString());
            if (status == null) {
                setStatus(ServerRequest.Status.ERROR);
            } else if (status.equals("200")) {
                setStatus(ServerRequest.Status.OK);
                handleResponse(result);
            } else if (status.equals("403")) {
                setStatus(ServerRequest.Status.NO_AUTH);
            }
        }
    }


    /**
     * Maps the literal text "null" to a real null; every other value, including "", passes
     * unchanged.
     */
    private static String nullIfLiteralNull(final String string) {
        return "null".equals(string) ? null : string;
    }

    /**
     * Expects {"body":{"contacts":[...]}}. A missing body or contacts, or a contact without an
     * integer priority, throws JSONException and ends the loop. Contacts added before the failing
     * entry stay in the list; later ones are lost.
     */
    @Override
    protected void handleResponse(HttpResult result) {
        JSONArray contacts;
        try {
            JSONObject json = new JSONObject(result.getBodyString());
            json = json.getJSONObject("body");
            contacts = json.getJSONArray("contacts");
            final int contactSize = contacts.length();
            for (int i = 0; i < contactSize; i++) {
                final JSONObject contactJson = contacts.getJSONObject(i);
                final int priority = contactJson.getInt("priority");
                String firstName = null;
                String lastName = null;
                final JSONObject nameJson = contactJson.optJSONObject("name");
                if (nameJson != null) {
                    // A missing "first" or "last" leaves that part of the name null.
                    firstName = nameJson.has("first") ? HeaderDecoder.decode(nameJson.getString("first")) : null;
                    lastName = nameJson.has("last") ? HeaderDecoder.decode(nameJson.getString("last")) : null;
                }
                // optString yields "" when "nick" is absent, whereas a missing first or last name
                // stays null.
                final String name = HeaderDecoder.decode(contactJson.optString("nick"));
                final JSONArray emails = contactJson.optJSONArray("emails");
                String email = null;
                // Only the first address is kept, and a contact with no emails array or an empty
                // one is skipped below.
                if (emails != null && emails.length() > 0) {
                    email = emails.getString(0);
                }

                if (email != null) {
                    this.contacts.add(new Contact(email, nullIfLiteralNull(firstName), nullIfLiteralNull(lastName), nullIfLiteralNull(name), priority, getRequestMailboxContext().getProfile().getLogin()));
                }
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds e.g. <base>/api/v1/ab?email=user%40host&token=<new-API token>. The null check runs
     * first, so getActiveSession() below is not null.
     */
    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        final MailboxProfile profile = getRequestMailboxContext().getProfile();
        if (profile.getActiveSession() == null) {
            throw new BadSessionException("Active session is null");
        }
        final String login = profile.getLogin();
        return builder.appendPath("api").appendPath("v1").appendPath("ab")
                .appendQueryParameter("email", login)
                .appendQueryParameter("token", profile.getActiveSession().getTokenNewApi())
                .build();
    }
}
