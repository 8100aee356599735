/*
 * Wires a MailIntentProcessor with one builder shared by every handler and a DefaultErrorHandler
 * as fallback. Registration order sets run order. Because each handler writes into the same
 * builder, a later handler that sets a field overwrites an earlier handler's value.
 */
package ru.pelraro.share.intent;

import android.content.Context;

import ru.pelraro.share.IntentProcessor;
import ru.pelraro.share.MailIntentProcessor;
import ru.pelraro.share.NewMailParameters.MailParametersBuilder;

public class ShareHandlerFactory {
    /**
     * Each call creates a fresh builder. Reusing one processor for several intents keeps fields
     * from earlier intents that later ones do not set.
     */
    public static IntentProcessor create(Context context) {
        // all handlers fill the same builder
        MailParametersBuilder builder = new MailParametersBuilder();
        MailIntentProcessor processor = new MailIntentProcessor(builder, new DefaultErrorHandler(builder, context));
        processor.addHandler(new TextExtrasHandler(builder, context));
        processor.addHandler(new SendTextHandler(builder, context));
        processor.addHandler(new AttachmentHandler(builder, context));
        processor.addHandler(new FileAttachmentHandler(builder, context));
        processor.addHandler(new ImageTextHandler(builder, context));
        processor.addHandler(new TextlessAttachmentHandler(builder, context));
        processor.addHandler(new MailToHandler(builder, context));
        return processor;
    }
}
