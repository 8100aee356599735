/*
 * Runs a mail search for one page of results and hands the parsed messages to the dispatch
 * handler's onSearchResult. The mailbox profile's login is read once in the constructor and set on
 * every message as its account name.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.Log;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(logLevel = Log.Level.I, logTag = "SearchMailsRequestCommand")
public class SearchMailsCommand extends GzipServerCommand {

    private static final Log LOG = Log.getLog(SearchMailsCommand.class);
    private final String login;
    private final int page;
    protected MailboxSearch search;
    private final int count;

    public SearchMailsCommand(Context context, ApiHandler dispatchHandler, MailboxContext mailContext, int count, int page,
                              MailboxSearch search) {
        super(context, dispatchHandler, mailContext);
        this.count = count;
        this.page = page;
        this.search = search;
        this.login = mailContext.getProfile().getLogin();
    }

    @Override
    protected void handleResponse(HttpResult result) {
        try {
            // Expects the third element of the top-level array to be [_, total, [message, ...]];
            // for [x, y, [z, 57, [m1, m2]]] the total is 57 and two messages are built.
            JSONArray bodyArray = new JSONArray(result.getBodyString()).getJSONArray(2);
            int totalMessages = bodyArray.getInt(1);
            JSONArray messageList = bodyArray.getJSONArray(2);
            int length = messageList.length();
            Vector<MailMessage> messages = new Vector<MailMessage>();
            for (int i = 0; i < length; i++) {
                JSONArray message = messageList.getJSONArray(i);
                final MailMessage mailMessage = new MailMessage(message);
                mailMessage.setAccountName(login);
                messages.addElement(mailMessage);
            }
            // Reached only when the whole body parsed; on any JSONException the handler gets no
            // callback at all.
            getDispatchHandler().onSearchResult(0, messages, count, page, search, totalMessages);
        } catch (JSONException e) {
        }
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        // encodedQuery inserts the search text as is, so it must already be URL-encoded; the later
        // parameters follow it, e.g. page 2 and count 20 end the query with
        // page=2&count=20&mobile=1&json=Y.
        return builder.appendPath("cgi-bin").appendPath("gosearch").encodedQuery(search.toString())
                .appendQueryParameter("page", String.valueOf(page)).appendQueryParameter("count", String.valueOf(count))
                .appendQueryParameter("mobile", String.valueOf(1)).appendQueryParameter("json", "Y").build();
    }
}
