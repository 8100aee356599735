/*
 * Turns an incoming Android intent into NewMailParameters. It offers the intent to a list of share
 * handlers that all write into one shared MailParametersBuilder, then builds the result from that
 * builder. Every registered handler sees the intent, in registration order. The default handler
 * runs only when none reported success, and a Flurry event is recorded whenever some handler
 * succeeded. The builder is not reset here, so it keeps whatever earlier calls set.
 */
package ru.pelraro.share;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.share.NewMailParameters.MailParametersBuilder;
import ru.pelraro.util.Flurry;

@Log.LogConfig(tag = "MailIntentProcessor", level = Log.Level.V)
public class MailIntentProcessor implements IntentProcessor {
    private static final Log log = Log.getLog(MailIntentProcessor.class);

    private final ShareHandler defaultHandler;
    /**
     * Order matters: later handlers can overwrite fields that earlier ones already put into the
     * shared builder.
     */
    private final List<ShareHandler> handlers;
    private final MailParametersBuilder builder;

    public MailIntentProcessor(MailParametersBuilder builder, ShareHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
        handlers = new ArrayList<ShareHandler>();
        this.builder = builder;
    }

    @Override
    public NewMailParameters process(Intent intent) {
        logExtras(intent.getExtras());
        boolean handled = false;
        // every handler gets the intent, not only the first that accepts it
        for (ShareHandler handler : handlers) {
            // Uses |= rather than ||, because || would short-circuit and skip the remaining
            // handlers once one returned true.
            handled |= handler.handle(intent);
        }
        if (!handled) {
            // Its answer replaces false, so if the fallback also declines, no analytics event is
            // sent.
            handled = defaultHandler.handle(intent);
        }
        if (handled) {
            Flurry.shareIntentHandled();
        }
        // Built even when nothing handled the intent. Fields then keep the builder's defaults:
        // empty strings, an empty attachment list, and null content and recipients.
        return builder.build();
    }

    public void addHandler(ShareHandler handler) {
        handlers.add(handler);
    }

    public void removeHandler(ShareHandler handler) {
        handlers.remove(handler);
    }

    public void clearHandlers() {
        handlers.clear();
    }

    private static void logExtras(Bundle extras) {
        if (extras != null) {
            StringBuilder builder = new StringBuilder();
            builder.append("extras is: \n");
            for (String key : extras.keySet()) {
                builder.append("key: " + key + " = " + "\"" + extras.get(key) + "\"" + "\n");
            }
        }
    }

}
