/*
 * Base for server commands applied to many ids. addChunkedCommands queues one subcommand from
 * createCommand for all the ids, or, above 100 ids, one subcommand per chunk of at most 100.
 * Subclasses must call addChunkedCommands themselves before any work is queued.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.server.AuthorizedServerRequest;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(level = Log.Level.V, tag = "MassOperationCmd")
public abstract class MassOperationCmd extends AuthorizedServerRequest {
    private static final Log LOG = Log.getLog(MassOperationCmd.class);
    private static final int MAX_CHUNK_SIZE = 100;
    protected final String[] ids;

    protected MassOperationCmd(Context context, ApiHandler apiHandler, MailboxContext mailboxContext, String... ids) {
        super(context, apiHandler, mailboxContext);
        this.ids = ids;
    }

    protected abstract Command createCommand(String... strings);

    protected void addChunkedCommands() {
        // Exactly 100 ids still go as a single command; 101 or more are split.
        if (isChunked()) {
            for (String[] chunk : splitIntoChunks()) {
                addCommand(createCommand(chunk));
            }
        } else {
            addCommand(createCommand(ids));
        }
    }

    private boolean isChunked() {
        return ids.length > MAX_CHUNK_SIZE;
    }

    private List<String[]> splitIntoChunks() {
        List<String[]> chunks = new ArrayList<>();
        // For 250 ids the bound is 250 / 100 + 1 = 3, so from takes the values 0, 100 and 200,
        // giving chunks of 100, 100 and 50 ids.
        for (int what = 0, from = 0; what < ids.length / MAX_CHUNK_SIZE + 1 && from <= ids.length; from += MAX_CHUNK_SIZE, what++) {
            chunks.add(copyRange(ids, from, from + MAX_CHUNK_SIZE));
        }
        return chunks;
    }

    private static String[] copyRange(String[] strings, int from, int to) {
        // Clamps the end to the array length, so the last chunk takes only the ids that are left.
        to = to > strings.length ? strings.length : to;
        String[] copied = new String[to - from];
        for (int i = 0; from < to; i++, from++) {
            copied[i] = strings[from];
        }
        return copied;
    }
}
