/*
 * Uploads one attachment to a draft message as a multipart/form-data POST. buildUri adds the
 * upload query and security tokens. configureConnection then does all the writing before the
 * response is read: it sets the method, headers and a fixed streaming length, writes the part
 * headers, and copies exactly the declared file size in chunks. Each chunk is reported to the
 * ProgressListener, and the closing boundary is written last. Under fixed-length streaming, the
 * length from computeContentLength must equal the number of body bytes actually written.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.my.mail.R;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

import ru.pelraro.Log;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(logLevel = Log.Level.V, tag = "UploadAttachmentCmd")
public class UploadAttachmentCommand extends ServerCommandBase {
    private static final String CRLF = "\r\n";
    private static final String DASHES = "--";
    private static final String BOUNDARY = "Ij5ae0ae0cH2KM7ei4Ef1ei4KM7ae0";
    private static final Log LOG = Log.getLog(UploadAttachmentCommand.class);
    private final String messageId;
    private final Handler handler;
    protected final MailAttacheEntry attachment;
    /**
     * "file" followed by the creation time in milliseconds. It is also the filename written when
     * the full name cannot be encoded.
     */
    private final String partName = "file" + Long.toString(System.currentTimeMillis());
    private final ProgressListener progressListener;
    /**
     * Set from the attachment size when writeBody starts, and passed as the total in every
     * progress call.
     */
    private int totalSize;

    protected UploadAttachmentCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext, String messageId, MailAttacheEntry attachment, Handler handler, ProgressListener progressListener) {
        super(context, apiHandler, mailboxContext, new AuthUrlBuilder(context, "attach", R.string.auth_default_scheme, R.string.auth_default_host));
        this.messageId = messageId;
        this.attachment = attachment;
        this.handler = handler;
        this.progressListener = progressListener;
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        SecurityTokens tokens = new SentSecurityTokens();
        // The draft's id goes in the message parameter. The security tokens are appended after
        // these fixed parameters.
        builder.appendPath("cgi-bin").appendPath("sentmsg").appendQueryParameter("ajax_upload", String.valueOf(1)).appendQueryParameter("dataType", "script").appendQueryParameter("ajax_call", String.valueOf(1)).appendQueryParameter("func_name", "upload").appendQueryParameter("message", this.messageId);
        tokens.appendTo(builder);
        return builder.build();
    }

    @Override
    protected void handleResponse(HttpResult result) {
    }

    @Override
    protected void configureConnection(HttpURLConnection connection) throws BadSessionException {
        try {
            // Order matters: the input stream is opened first, the connection is configured before
            // its output stream is requested, and finishUpload runs only after the whole body is
            // written.
            InputStream is = this.attachment.getInputStream();
            prepareRequest(connection);
            writeBody(connection, is);
            this.attachment.finishUpload();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void prepareRequest(HttpURLConnection connection) throws BadSessionException {
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            connection.setRequestProperty("User-Agent", "mobmail android " + this.context.getString(R.string.app_version));
            // The same value is sent as the Content-Length header and as the fixed streaming
            // length.
            long contentLength = computeContentLength(this.attachment.getFullName(), this.partName);
            connection.setRequestProperty("Content-Length", String.valueOf(contentLength));
            connection.setFixedLengthStreamingMode((int) contentLength);
            applySessionCookie(connection);
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
    }

    private void writeBody(HttpURLConnection cn, InputStream is) throws IOException {
        // A null stream means nothing is written. If the command is already cancelled, the handler
        // gets message code 2 instead of a body.
        this.totalSize = (int) this.attachment.getFileSize();
        if (is != null) {
            if (isCancelled()) {
                this.handler.obtainMessage(2).sendToTarget();
            } else {
                DataOutputStream os = writePartHeaders(cn);
                copyFileData(is, os);
                os.flush();
                os.close();
                is.close();
            }
        }
    }

    private void copyFileData(InputStream is, DataOutputStream os) throws IOException {
        int fileSize = (int) this.attachment.getFileSize();
        byte[] buffer = new byte[20480];
        // For a 50000-byte file with full reads, the requests are 20480, 20480, then 9040, after
        // which remainingSize reaches 0.
        int remainingSize = fileSize;
        while (remainingSize > 0 && !isCancelled()) {
            // Each read asks for at most 20480 bytes, or whatever remains if less. A read that
            // returns -1 at end of stream ends the copy with an IOException.
            int length = is.read(buffer, 0, remainingSize < buffer.length ? remainingSize : buffer.length);
            if (length < 0) {
                throw new IOException("Attachment stream ended before the declared file size");
            }
            os.write(buffer, 0, length);
            remainingSize -= length;
            // Each report carries this chunk's length, not a running total, together with
            // totalSize.
            reportProgress(length);
        }
        // After the data, a CRLF and the boundary with trailing dashes close the multipart body.
        os.writeBytes(CRLF);
        os.writeBytes("--Ij5ae0ae0cH2KM7ei4Ef1ei4KM7ae0--" + CRLF);
    }

    private DataOutputStream writePartHeaders(HttpURLConnection cn) throws IOException {
        // Opens the request body and writes the opening boundary and part headers. The filename
        // goes out as UTF-8 bytes, or as the part name if that fails. A blank line then separates
        // the headers from the data.
        DataOutputStream os = new DataOutputStream(cn.getOutputStream());
        os.writeBytes("--Ij5ae0ae0cH2KM7ei4Ef1ei4KM7ae0" + CRLF);
        os.write(("Content-Disposition: form-data; name=\"" + this.partName + "\" ;filename=\"").getBytes());
        try {
            os.write(this.attachment.getFullName().getBytes("UTF-8"));
        } catch (Throwable e) {
            os.write(this.partName.getBytes());
        }
        os.write(("\"" + CRLF).getBytes());
        os.writeBytes("Content-Type: application/octet-stream" + CRLF);
        os.writeBytes(CRLF);
        return os;
    }

    private void reportProgress(int length) {
        this.progressListener.onProgress(this.attachment, length, this.totalSize);
    }

    // Size of the multipart envelope around the file plus the file data itself
    private long computeContentLength(String fullName, String partName) {
        // The envelope is counted as the bytes of this string in the platform default charset, and
        // the file size is added to that.
        StringBuilder builder = new StringBuilder();
        builder.append(DASHES).append(BOUNDARY).append(CRLF);
        builder.append("Content-Disposition: form-data; name=\"").append(partName).append("\" ;filename=\"").append("\"").append(fullName).append(CRLF);
        builder.append("Content-Type: application/octet-stream").append(CRLF);
        builder.append(CRLF);
        builder.append(DASHES).append(BOUNDARY).append("--").append(CRLF);
        builder.append(CRLF);
        return builder.toString().getBytes().length + this.attachment.getFileSize();
    }

    /**
     * Called once per copied chunk with that chunk's length and the whole file size.
     */
    public interface ProgressListener {
        void onProgress(MailAttacheEntry mailAttacheEntry, int length, int totalSize);
    }
}
