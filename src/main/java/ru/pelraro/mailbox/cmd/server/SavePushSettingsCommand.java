/*
 * Requests the push host's mail_filter path and saves the JSON object it returns in the default
 * shared preferences. The URL comes from AuthUrlBuilder with the push scheme and host resources.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.my.mail.R;

import java.net.URLConnection;

import org.holoeverywhere.preference.PreferenceManager;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.content.MailboxContext;

public class SavePushSettingsCommand extends GzipServerCommand {

    public SavePushSettingsCommand(Context context, ApiHandler dispatchHandler, MailboxContext accessor) {
        super(context, dispatchHandler, accessor, new AuthUrlBuilder(context, "push", R.string.push_default_scheme,
                R.string.push_default_host));
    }

    @Override
    protected void applySessionCookie(URLConnection connection) throws BadSessionException {
    }

    @Override
    protected void handleResponse(HttpResult result) {
        try {
            JSONObject jsonObject = new JSONObject(result.getBodyString());
            // commit writes synchronously; a body that is not a JSON object is only logged, and
            // the stored value is left as it was.
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                    .putJSONObject("push_social_networks_and_services_id", jsonObject).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String extractBody(String body) {
        return "OK";
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        return builder.appendPath("mail_filter").build();
    }
}
