/*
 * Fetches the folder list from cgi-bin/checknew with force=1 and mobile=1. Each entry of the
 * response's folder array becomes a MailBoxFolder, tagged with the profile login and its position.
 * Parsed folders are added to a synchronized list that getFolders hands out after the command
 * runs.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.Log;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(level = Log.Level.I, tag = "DirectoriesListRequest")
public class DirectoriesListRequest extends GzipServerCommand {
    private final static Log logger = Log.getLog(DirectoriesListRequest.class);
    /**
     * The synchronized wrapper itself is returned, so callers see later additions. Iterating over
     * it still needs the caller to synchronize on the list.
     */
    private final List<MailBoxFolder> folders = Collections.synchronizedList(new ArrayList<MailBoxFolder>());
    private final String login;

    public DirectoriesListRequest(Context aContext, ApiHandler aHandler, MailboxContext aMailboxContext) {
        super(aContext, aHandler, aMailboxContext);
        // The login is read once at construction and copied onto every parsed folder.
        login = aMailboxContext.getProfile().getLogin();
    }

    public List<MailBoxFolder> getFolders() {
        return folders;
    }

    @Override
    protected void handleResponse(HttpResult result) {
        String response = result.getBodyString();
        JSONArray responseArray;
        try {
            responseArray = new JSONArray(response);
            // the folder list is the ninth element of the response array
            JSONArray folders = responseArray.getJSONArray(8);
            int count = folders.length();
            // Folders are gathered locally first. A JSONException partway through therefore leaves
            // the shared list unchanged, and on success all folders arrive in a single addAll.
            Vector<MailBoxFolder> vectorFolders = new Vector<MailBoxFolder>();
            for (int i = 0; i < count; i++) {
                JSONArray subArray = folders.getJSONArray(i);
                MailBoxFolder folder = new MailBoxFolder(subArray);
                folder.setAccountName(login);
                // The index is the position in the server array, counting skipped entries too. If
                // entry 2 is dropped, the kept folders have indexes 0, 1, 3.
                folder.setIndex(i);
                // Any folder whose id equals 500003 is left out.
                if (folder.getId() != 500003L) {
                    vectorFolders.addElement(folder);
                }
            }
            this.folders.addAll(vectorFolders);

        } catch (JSONException ignored) {
        }
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        builder.appendPath("cgi-bin").appendPath("checknew").appendQueryParameter("force", String.valueOf(1)).appendQueryParameter("mobile", String.valueOf(1));
        return builder.build();
    }
}
