/*
 * Empties one folder on the server by posting a form to cgi-bin/clearfolder, with ajax_call=1 in
 * both the query and the body. A Referer header taken from a string resource is added before the
 * base connection setup. The response is read as a JSON array whose third element holds an
 * optional Error. With no error the dispatch handler refreshes the folder; otherwise the error
 * text goes to onAuthError.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.my.mail.R;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.Log;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(level = Log.Level.I, tag = "CleanFolder")
public class CleanFolderCommand extends PostServerCommand {

    private final static Log logger = Log.getLog(CleanFolderCommand.class);
    /**
     * Sent as its decimal string, so folder 1 becomes "1".
     */
    private final long folderId;

    public CleanFolderCommand(Context aContext, ApiHandler aHandler, MailboxContext aMailboxContext, long aFolderId) {
        super(aContext, aHandler, aMailboxContext);
        folderId = aFolderId;
    }

    @Override
    public UrlEncodedFormEntity buildEntity() throws UnsupportedEncodingException {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("ajax_call", "1"));
        list.add(new BasicNameValuePair("func_name", "clear_folder"));
        list.add(new BasicNameValuePair("folder", String.valueOf(folderId)));
        // Form values are URL-encoded as UTF-8.
        return new UrlEncodedFormEntity(list, "UTF-8");
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        builder.appendPath("cgi-bin").appendPath("clearfolder");
        builder.appendQueryParameter("ajax_call", String.valueOf(1));
        return builder.build();
    }

    @Override
    protected void configureConnection(HttpURLConnection connection) throws BadSessionException {
        Context context = getContext();
        // The header is added before super.configureConnection, so the base setup runs with
        // Referer already set.
        connection.addRequestProperty("Referer", context.getString(R.string.request_header_referer_url));
        super.configureConnection(connection);
    }

    @Override
    protected void handleResponse(HttpResult result) {
        try {
            JSONArray array = new JSONArray(result.getBodyString());
            // The array must hold a JSON object at index 2. A shorter array or another type throws
            // JSONException, which is ignored, so neither callback fires.
            JSONObject obj = array.getJSONObject(2);
            String err = null;
            // isNull is true both for a missing key and for a JSON null, and either one counts as
            // success.
            if (!obj.isNull("Error")) {
                err = obj.getString("Error");
            }
            if (err == null) {
                getDispatchHandler().onFolderRefresh();
            } else {
                // The server's error text is passed on with code 0.
                getDispatchHandler().onAuthError(0, err);
            }
        } catch (JSONException ignored) {
        }
    }
}
