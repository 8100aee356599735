/*
 * Looks up contacts for a given id at cgi-bin/abjs and turns the returned JSON array of strings
 * into FolderLabel items, with the display name as key and the address as label. The items collect
 * in one list created in the constructor and read through getItems.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.fragments.mailbox.FolderLabel;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.content.MailboxContext;

public class SearchContactsCommand extends ServerCommandBase {

    private final String id;
    /**
     * handleResponse only appends, so a second parse adds to the same list.
     */
    private List<FolderLabel> items;

    public SearchContactsCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext, String id) {
        super(context, apiHandler, mailboxContext);
        this.id = id;
        items = new ArrayList<FolderLabel>();
    }

    @Override
    protected void handleResponse(HttpResult result) {
        try {
            // If the body is not a JSON array, this constructor throws, the catch logs it and no
            // item is added.
            final JSONArray jsonArray = new JSONArray(result.getBodyString());
            for (int i = 0; i < jsonArray.length(); i++) {
                final String contact = jsonArray.get(i).toString();
                final FolderLabel item = new FolderLabel();
                // an entry is either a bare address or "name <address>"
                if (contact.contains("<") || contact.contains(">")) {
                    item.setKey(contact.substring(0, contact.indexOf("<")).trim());
                    item.setLabel(contact.substring(contact.indexOf("<") + 1, contact.length() - 1).trim());
                } else {
                    item.setLabel(contact);
                    item.setKey("");
                }
                if (item.getKey().equals("null")) {
                    item.setKey("");
                }
                items.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        return builder.appendPath("cgi-bin").appendPath("abjs").appendQueryParameter("nojs", String.valueOf(1))
                .appendQueryParameter("show_version", String.valueOf(0)).appendQueryParameter("id", id).build();
    }

    public List<FolderLabel> getItems() {
        return items;
    }

    @Override
    protected String extractBody(String body) {
        return "OK";
    }
}
