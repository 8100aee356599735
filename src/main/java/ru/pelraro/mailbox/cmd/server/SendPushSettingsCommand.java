/*
 * Posts one account's push settings to the push host's set_settings path and maps the reply to a
 * status. The body is the PushProfiles text as UTF-8 form data, sent with the profile's active
 * session cookie, and onExecute stops early without a token. processResult gives OK only for HTTP
 * 200 with error.code 0, NO_AUTH for 401 and ERROR for anything else, and reports each outcome as
 * a Flurry success or failure.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.my.mail.R;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.Log;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Session;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.gcm.PushProfiles;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "SendPushSettingsCommand")
public class SendPushSettingsCommand extends ServerCommandBase {
    private static final Log LOG = Log.getLog(SendPushSettingsCommand.class);
    private final MailboxProfile profile;
    private final PushProfiles settings;

    public SendPushSettingsCommand(Context context, MailboxProfile profile, PushProfiles settings) {
        super(context, null, null, new AuthUrlBuilder(context, "push", R.string.push_default_scheme,
                R.string.push_default_host));
        this.profile = profile;
        this.settings = settings;
    }

    @Override
    public void onExecute() {
        // Without a token the status becomes ERROR and super.onExecute is never called.
        if (!settings.isTokenPresent()) {
            setStatus(ServerRequest.Status.ERROR);
            return;
        }
        super.onExecute();
    }

    /**
     * Does not touch the connection itself: it replaces the command's session with one holding the
     * profile's active cookie value, and keeps the current session when the profile has none.
     */
    @Override
    protected void applySessionCookie(URLConnection connection) {
        Session activeSession = profile.getActiveSession();
        if (activeSession != null) {
            setSession(new Session(null, activeSession.getCookieValue()));
        }
    }

    @Override
    protected void configureConnection(HttpURLConnection connection) {
        // A ProtocolException from setRequestMethod or an UnsupportedEncodingException from
        // createBody is only logged, and every step after the failing one is skipped.
        try {
            connection.setConnectTimeout(4000); // 4 seconds
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            applySessionCookie(connection);
            // The body is built before the headers so Content-Length can give its byte count,
            // which for UTF-8 text can exceed the character count; for example "é" is one
            // character but two bytes.
            byte[] body = createBody();
            connection.setRequestProperty("User-Agent", "mobmail android " + getContext().getString(R.string.app_version));
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", Integer.toString(body.length));
            // Written last, because request headers can no longer be set once the output stream
            // has been opened.
            writeBody(connection, body);
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void writeBody(HttpURLConnection connection, byte[] body) {
        OutputStream out = null;
        try {
            out = connection.getOutputStream();
            out.write(body);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private byte[] createBody() throws UnsupportedEncodingException {
        return (settings.toString() + "").getBytes("UTF-8");
    }

    @Override
    protected void handleResponse(HttpResult result) {
    }

    @Override
    protected void processResult(HttpResult result) {
        // The body is decoded before it is read; for {"error":{"code":0}} the status is OK, and
        // for {"error":{"code":5}} or a reply without "error" it is ERROR.
        result.decodeBody();
        if (result.getStatusCode() == 200) {
            try {
                JSONObject jsonObject = new JSONObject(result.getBodyString());
                jsonObject = jsonObject.getJSONObject("error");
                int errorCode = jsonObject.getInt("code");
                switch (errorCode) {
                    case 0:
                        Flurry.sendPushSettingsSuccess();
                        setStatus(ServerRequest.Status.OK);
                        break;
                    default:
                        Flurry.sendPushSettingsFailure();
                        setStatus(ServerRequest.Status.ERROR);
                }
            } catch (JSONException e) {
                Flurry.sendPushSettingsFailure();
                setStatus(ServerRequest.Status.ERROR);
                e.printStackTrace();
            }
        } else if (result.getStatusCode() == 401) {
            Flurry.sendPushSettingsFailure();
            setStatus(ServerRequest.Status.NO_AUTH);
        } else {
            Flurry.sendPushSettingsFailure();
            setStatus(ServerRequest.Status.ERROR);
        }
        // handleResponse runs last, after the status is set; here it does nothing.
        handleResponse(result);
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        return builder.appendPath("set_settings").build();
    }

    @Override
    protected boolean shouldAppendSecurityParams() {
        return false;
    }
}
