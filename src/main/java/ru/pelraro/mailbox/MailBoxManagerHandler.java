/*
 * Moves ApiHandler callbacks onto one thread: every method except getContext posts a Runnable to
 * this Handler's own queue, and the Runnable calls the same method with the same arguments on the
 * target (MailBoxManager passes itself). The caller returns at once; the target runs later on the
 * looper thread, in the order the posts were made. Arguments are handed over by reference, so
 * objects such as the message Vector or the command are read by the target as they stand when the
 * Runnable runs.
 */
package ru.pelraro.mailbox;

import android.content.Context;
import android.os.Handler;

import java.util.Vector;

import org.json.JSONObject;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.server.MailListCommand;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxProfile;

public class MailBoxManagerHandler extends Handler implements ApiHandler {

    private final Handler selfHandler = this;
    private final ApiHandler target;

    /**
     * Uses Handler's no-argument constructor, so it binds to the looper of the constructing
     * thread; MailBoxManager builds it in onCreate, and a thread without a looper would make
     * construction throw.
     */
    public MailBoxManagerHandler(ApiHandler target) {
        this.target = target;
    }

    @Override
    public synchronized void onError(final int requestId, final Exception e) {
        selfHandler.post(new Runnable() {
            @Override
            public void run() {
                target.onError(requestId, e);
            }
        });
    }

    @Override
    public synchronized void onSyncComplete(final MailListCommand command) {
        selfHandler.post(new Runnable() {
            @Override
            public void run() {
                target.onSyncComplete(command);
            }
        });
    }

    @Override
    public synchronized void onMessageContentLoaded(final int requestId, final MailMessageContent content, final String url) {
        selfHandler.post(new Runnable() {
            @Override
            public void run() {
                target.onMessageContentLoaded(requestId, content, url);
            }
        });
    }

    @Override
    public synchronized void onJsonResult(final int requestId, final JSONObject result) {
        selfHandler.post(new Runnable() {
            @Override
            public void run() {
                target.onJsonResult(requestId, result);
            }
        });
    }

    @Override
    public synchronized void onStringResult(final int requestId, final String string, final String url) {
        selfHandler.post(new Runnable() {
            @Override
            public void run() {
                target.onStringResult(requestId, string, url);
            }
        });
    }

    @Override
    public synchronized void notifyRefresh() {
        selfHandler.post(new Runnable() {
            @Override
            public void run() {
                target.notifyRefresh();
            }
        });
    }

    @Override
    public synchronized void onSearchResult(final int requestId, final Vector<MailMessage> messages, final int offset, final int lastRead, final MailboxSearch search, final int resultCode) {
        selfHandler.post(new Runnable() {
            @Override
            public void run() {
                target.onSearchResult(requestId, messages, offset, lastRead, search, resultCode);
            }
        });
    }

    @Override
    public synchronized void onFolderRefresh() {
        selfHandler.post(new Runnable() {
            @Override
            public void run() {
                target.onFolderRefresh();
            }
        });
    }

    @Override
    public synchronized Context getContext() {
        return target.getContext();
    }

    @Override
    public synchronized void onAuthError(final int requestId, final String message) {
        selfHandler.post(new Runnable() {
            @Override
            public void run() {
                target.onAuthError(requestId, message);
            }
        });
    }

    @Override
    public void onProfileChanged(final MailboxProfile profile) {
        selfHandler.post(new Runnable() {
            @Override
            public void run() {
                target.onProfileChanged(profile);
            }
        });
    }

}
