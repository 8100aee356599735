/*
 * Requests the captcha image from cgi-bin/get_save_image and handles the body as raw bytes, never
 * as text.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import ru.pelraro.Log;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(level = Log.Level.D, tag = "CaptchaRequestCommand")
public class CaptchaRequestCommand extends GzipServerCommand {
    private static final Log LOG = Log.getLog(CaptchaRequestCommand.class);

    public CaptchaRequestCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext) {
        super(context, apiHandler, mailboxContext);
    }

    @Override
    protected void handleResponse(HttpResult result) {
        try {
            // The decoded bitmap is discarded. An undecodable body returns null without error, so
            // only an exception, such as one from a null body, reaches onError with code 0.
            BitmapFactory.decodeByteArray(result.getBody(), 0, result.getBody().length);
        } catch (Exception e) {
            getDispatchHandler().onError(0, e);
        }
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        builder.appendPath("cgi-bin");
        builder.appendPath("get_save_image");
        return builder.build();
    }

    @Override
    protected String extractBody(String response) {
        // The body is binary, so the string path throws if it is ever called.
        throw new UnsupportedOperationException("Not string response");
    }

    @Override
    protected boolean checksResponse() {
        return false;
    }
}
