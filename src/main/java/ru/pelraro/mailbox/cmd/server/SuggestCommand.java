/*
 * Asks the server's cgi-bin/gosearch_ajax endpoint for search suggestions for one query and
 * collects them as SearchSuggestion objects. The constructor URL-encodes the query once as UTF-8,
 * and buildUri places it inside a data parameter. handleResponse reads the third element of the
 * reply array and copies each word and freq pair into the list that getSuggestions returns. The
 * list starts empty and stays empty when the body contains FAIL.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.fragments.mailbox.SearchSuggestion;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.content.MailboxContext;

public class SuggestCommand extends GzipServerCommand {
    private List<SearchSuggestion> suggestions;
    private String encodedQuery;
    private static final String KEY_WORD = "word";
    private static final String KEY_FREQ = "freq";
    private static final String KEY_RESPONSE = "response";
    private static final String FAIL_MARKER = "FAIL";
    private static final String ENCODING = "UTF-8";
    /**
     * Position, in the top-level reply array, of the object that holds the response array.
     */
    private static final int RESPONSE_INDEX = 2;

    public SuggestCommand(Context context, ApiHandler dispatchHandler, MailboxContext mailboxContext, String query) {
        super(context, dispatchHandler, mailboxContext);
        try {
            // Form encoding turns spaces into + and writes non-ASCII characters as UTF-8 percent
            // sequences, so Cyrillic text survives in the query string.
            encodedQuery = URLEncoder.encode(query, ENCODING);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        suggestions = new ArrayList<SearchSuggestion>();
    }

    @Override
    protected void handleResponse(HttpResult result) {
        // This is a substring match over the whole body, so FAIL anywhere in it skips parsing
        // entirely.
        if (result.getBodyString().contains(FAIL_MARKER)) {
            return;
        }
        try {
            // The element at RESPONSE_INDEX is cast to JSONObject. A JSONException part way
            // through the loop leaves the items already added in the list.
            JSONObject root = (JSONObject) new JSONArray(result.getBodyString()).get(RESPONSE_INDEX);
            JSONArray resultCollection = root.getJSONArray(KEY_RESPONSE);
            SearchSuggestion item;
            JSONObject obj;
            for (int i = 0; i < resultCollection.length(); i++) {
                obj = resultCollection.getJSONObject(i);
                item = new SearchSuggestion();
                item.setText(obj.getString(KEY_WORD));
                // The server's freq value is stored as the suggestion's position.
                item.setPosition(obj.getInt(KEY_FREQ));
                suggestions.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        // encodedQuery sets the raw query, and each later appendQueryParameter adds to it with &.
        // For the query a b the result is
        // data=["a+b"]&ajax_call=1&func_name=ajax_suggest&x-emial=mail.
        return builder.
        		appendPath("cgi-bin").
                appendPath("gosearch_ajax").
                encodedQuery("data=[\"" + encodedQuery + "\"]").
                appendQueryParameter("ajax_call", String.valueOf(1)).
                appendQueryParameter("func_name", "ajax_suggest").
                appendQueryParameter("x-emial", "mail").
                build();
    }

    public List<SearchSuggestion> getSuggestions() {
        return this.suggestions;
    }
}
