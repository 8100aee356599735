/*
 * Posts a message's fields from SendMailParameters, UTF-8 form-encoded, to cgi-bin/sentmsg in ajax
 * mode. buildUri adds the ajax flags and then the parameters of a fresh SentSecurityTokens.
 * handleResponse reads the third element of the JSON array reply, keeps its Error text for
 * getError and sets NO_AUTH when the server asks for a security image.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.Log;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.sendmessage.SendMailParameters;

@Log.LogConfig(logLevel = Log.Level.I, logTag = "SendMessage")
public class SendMessageCommand extends PostServerCommand {

    public static final String FUNC_NAME_PARAM = "func_name";
    public static final String DRAFT_ACTION = "draft";
    public static final String SEND_ACTION = "send";
    public static final String FWD_MESSAGE_ACTION = "fwd_msg";
    public static final String DRAFT_MESSAGE_ACTION = "draft_msg";
    public static final String REPLY_MESSAGE_ACTION = "re_msg";
    public static final String HTML_MESSAGE_PARAM = "HTMLMessage";
    public static final String MESSAGE_PARAM = "message";
    public static final String BODY_PARAM = "Body";
    public static final String SUBJECT_PARAM = "Subject";
    public static final String TO_PARAM = "To";
    public static final String CC_PARAM = "CC";
    public static final String BCC_PARAM = "BCC";
    public static final String SECURITY_IMAGE_WORD_PARAM = "security_image_word";
    public static final String MESSAGE_TO_DRAFT_PARAM = "message_to_draft";
    public static final String SEND_ACTION_VALUE = "send";
    public static final String ONE_VALUE = "1";
    public static final String CGI_BIN_PATH = "cgi-bin";
    public static final String SENT_MESSAGE_PATH = "sentmsg";
    public static final String AJAX_MODE_PARAM = "ajaxmode";
    public static final String AJAX_CALL_PARAM = "ajax_call";
    public static final String ERROR_PARAM = "Error";
    public static final String SHOW_SECURITY_IMAGE_PARAM = "ShowSecurityImage";
    public static final int ZERO_VALUE = 0;

    @SuppressWarnings("unused")
    private static final Log LOG = Log.getLog(SendMessageCommand.class);
    private SendMailParameters parameters;
    /**
     * Error text from the last parsed response; null before any response and after one whose Error
     * is JSON null.
     */
    private String error;

    /**
     * Protected, so only subclasses and classes in this package can create it.
     */
    protected SendMessageCommand(Context context, ApiHandler dispatchHandler,
                                 MailboxContext accessor, SendMailParameters parameters) {
        super(context, dispatchHandler, accessor);
        this.parameters = parameters;
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        // A new token set is made on each call, and its parameters go after ajaxmode and
        // ajax_call.
        SecurityTokens tokens = new SentSecurityTokens();
        builder.appendPath(CGI_BIN_PATH).appendPath(SENT_MESSAGE_PATH)
                .appendQueryParameter(AJAX_MODE_PARAM, SendMessageCommand.ONE_VALUE)
                .appendQueryParameter(AJAX_CALL_PARAM, SendMessageCommand.ONE_VALUE);
        tokens.appendTo(builder);
        return builder.build();
    }

    @Override
    public UrlEncodedFormEntity buildEntity() throws UnsupportedEncodingException {
        // Names and values come from parameters.toNameValuePairList() and are form-encoded as
        // UTF-8.
        return new UrlEncodedFormEntity(parameters.toNameValuePairList(), "UTF-8");
    }

    @Override
    protected void handleResponse(HttpResult result) {
        try {
            final JSONArray nameValuePairs = new JSONArray(result.getBodyString());
            // The reply is a JSON array whose element at index 2 is the result object; a shorter
            // array or a non-object there throws and leaves error and status unchanged.
            JSONObject jsonObject = nameValuePairs.getJSONObject(2);
            // If "Error" is absent, getString throws. The security image check below is then
            // skipped and error keeps its earlier value, which is null if never set. A JSON null
            // is no error, as an empty text is.
            error = jsonObject.get(ERROR_PARAM) == JSONObject.NULL ? null : jsonObject.getString(ERROR_PARAM);
            // For {"Error":"", "ShowSecurityImage":1} the error becomes "" and the status NO_AUTH;
            // with 0 or the key absent this method sets no status. A non-numeric value makes
            // getInt throw, which the catch swallows.
            if (jsonObject.has(SHOW_SECURITY_IMAGE_PARAM)) {
                boolean showSecureImage = jsonObject.getInt(SHOW_SECURITY_IMAGE_PARAM) != 0;
                if (showSecureImage) {
                    setStatus(ServerRequest.Status.NO_AUTH);
                }
            }
        } catch (JSONException e) {
        }
    }

    protected String getError() {
        return error;
    }
}
