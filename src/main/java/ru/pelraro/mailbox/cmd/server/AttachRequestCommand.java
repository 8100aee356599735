/*
 * Downloads one mail attachment over HTTP into a file in a per-account attachment directory. If a
 * target directory was given, it then copies that file there under a name not yet taken. The
 * constructor derives the file name from the last path segment of the attachment name and pulls
 * the bare address out of the email string. buildUri forms the request, and readResponse streams
 * the body into the file instead of returning it, posting progress to the handler. The output
 * stream is shared with cancel(), so every open, write and close of it is synchronized on the
 * command.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.Log;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.AttachFiles;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(logLevel = Log.Level.I, tag = "AttachRequestCommand")
public class AttachRequestCommand extends GzipServerCommand {
    private static final Log LOG = Log.getLog(AttachRequestCommand.class);
    /**
     * Non-null only while readResponse is writing the temporary file. It is guarded by this
     * command's monitor because cancel() may close it during a download.
     */
    public FileOutputStream outputStream;
    public String storageDir;
    private final Attach attach;
    private final Handler handler;
    private String email;
    /**
     * Null until readResponse creates the file. The file is deleted when writing throws and
     * whenever cancel() runs.
     */
    private File tempFile;
    private final String messageId;
    private final String fileName;
    private final String targetDir;

    public AttachRequestCommand(Context context, Handler handler, MailboxContext mailboxContext, Attach attach, String email, String storageDir, String targetDir) {
        super(context, null, mailboxContext);
        this.attach = attach;
        this.handler = handler;
        this.storageDir = storageDir;
        // Only the last path segment is kept, so "dir/report.pdf" becomes "report.pdf"; a null
        // name stays null.
        this.fileName = lastPathSegment(attach.getName());
        this.email = email;
        // "Name <user@host>" matches this first pattern and is reduced to "user@host". Otherwise
        // the second pattern must match the whole string. An input that matches neither pattern is
        // kept as given.
        Matcher matcher = Pattern.compile(".*\\s+<(.*)>").matcher(email);
        if (matcher.matches()) {
            this.email = matcher.group(1);
        } else {
            matcher = Pattern.compile("([^\\s+]*@[^\\s+]*)").matcher(email);
            if (matcher.matches()) {
                this.email = matcher.group(1);
            }
        }
        // Despite its name, this holds the attachment's part id, the same value buildUri sends as
        // the id parameter.
        this.messageId = attach.getPartId();
        this.targetDir = targetDir;
    }

    /**
     * A failed close is only printed. The field is nulled either way, so a second call does
     * nothing.
     */
    private void closeOutputStream() {
        synchronized (this) {
            if (this.outputStream != null) {
                try {
                    this.outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                this.outputStream = null;
            }
        }
    }

    @Override
    protected byte[] readResponse(InputStream is) throws IOException {
        // A command cancelled before the response is read writes nothing and still returns the
        // empty array.
        if (!isCancelled()) {
            // When no attachment directory can be had, nothing is written or copied.
            String attachmentDir = AttachFiles.ensureAttachmentDir(this.context, getRequestMailboxContext().getProfile().getLogin(), this.email, this.storageDir);
            if (attachmentDir != null) {
                this.tempFile = new File(attachmentDir, this.fileName);
                // createNewFile returns false for an existing file; the FileOutputStream below
                // then truncates that file.
                this.tempFile.createNewFile();
                try {
                    synchronized (this) {
                        this.outputStream = new FileOutputStream(this.tempFile);
                    }
                    writeToFile(is);
                } catch (Throwable th) {
                    closeOutputStream();
                    this.tempFile.delete();
                    throw th;
                }
                // The stream is closed before copying so every written byte is in the file that
                // copyToTargetDir reads.
                closeOutputStream();
                copyToTargetDir();
            }
        }
        // The body has gone into the file, so callers get an empty array rather than the data.
        return new byte[0];
    }

    // Copies the downloaded file into the target directory under a name that is not taken yet
    private void copyToTargetDir() throws IOException {
        if (hasTargetDir()) {
            File file = new File(this.targetDir, this.fileName);
            // Numbering starts at 1: if "photo.jpg" exists, "photo(1).jpg" is tried next, then
            // "photo(2).jpg", and so on.
            int i = 1;
            while (file.exists()) {
                file = new File(this.targetDir, appendIndex(this.fileName, i));
                i++;
            }
            // If createNewFile reports the chosen name as taken, the copy is skipped rather than
            // overwriting a file.
            boolean createNewFile = file.createNewFile();
            if (createNewFile) {
                AttachFiles.copyFile(this.tempFile, file);
            }
        }
    }

    private static String lastPathSegment(String name) {
        if (name == null) {
            return null;
        }
        return new File(name).getName();
    }

    /**
     * The index goes before the last dot, so "archive.tar.gz" with index 2 becomes
     * "archive.tar(2).gz". A name without a dot, such as "README", becomes "README(2)".
     */
    private static String appendIndex(String name, int index) {
        int lastIndexOf = name.lastIndexOf(".");
        if (lastIndexOf != -1) {
            return name.substring(0, lastIndexOf) + "(" + index + ")" + name.substring(lastIndexOf, name.length());
        }
        return name + "(" + index + ")";
    }

    private boolean hasTargetDir() {
        return this.targetDir != null;
    }

    private void writeToFile(InputStream is) throws IOException {
        // Without a positive Content-Length the stream is read until it ends.
        int contentLength = getConnection().getContentLength();
        if (contentLength > 0) {
            byte[] buffer = new byte[16384];
            int total = 0;
            // The loop ends at the declared length or on cancel. An early end of stream fails
            // the download.
            while (!isCancelled() && total < contentLength) {
                int length;
                // Each request is the smaller of the buffer size and the bytes still owed. With a
                // Content-Length of 40000 and full reads, the requests are 16384, 16384, then
                // 7232.
                int count = contentLength - total > buffer.length ? buffer.length : contentLength - total;
                int read = is.read(buffer, 0, count);
                if (read < 0) {
                    throw new IOException("Stream ended after " + total + " of " + contentLength + " bytes");
                } else {
                    length = total + read;
                    synchronized (this) {
                        this.outputStream.write(buffer, 0, read);
                    }
                    // The first argument is the running total written so far, so the handler sees
                    // absolute progress against the declared length.
                    reportProgress(length, contentLength);
                }
                total = length;
            }
        } else {
            byte[] buffer = new byte[16384];
            int read;
            // With no known length, reading goes on until read returns -1 or the command is
            // cancelled, and no progress messages are posted.
            while (!isCancelled() && (read = is.read(buffer)) >= 0) {
                synchronized (this) {
                    this.outputStream.write(buffer, 0, read);
                }
            }
        }
    }

    /**
     * Posts message code 1 carrying a DownloadProgress. Nothing is posted after cancellation or
     * when the command was built without a handler.
     */
    private void reportProgress(long bytesRead, long total) {
        if (!isCancelled() && this.handler != null) {
            this.handler.obtainMessage(1, new DownloadProgress(bytesRead, total, this.attach)).sendToTarget();
        }
    }

    @Override
    protected boolean checksResponse() {
        return false;
    }

    @Override
    protected String extractBody(String response) {
        // The response is binary and is written straight to a file, so there is no string body to
        // extract.
        throw new UnsupportedOperationException("Not string response");
    }

    @Override
    public void cancel() {
        synchronized (this) {
            super.cancel();
            if (this.outputStream != null) {
                try {
                    this.outputStream.close();
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
            if (this.tempFile != null) {
                this.tempFile.delete();
            }
        }
    }

    @Override
    protected void handleResponse(HttpResult result) {
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        try {
            // The authority is replaced by the attachment's host. The name is URL-encoded as one
            // path segment after cgi-bin/readmsg, and the part id goes in the id parameter.
            return builder.encodedAuthority(this.attach.getHost()).appendPath("cgi-bin").appendPath("readmsg").appendEncodedPath(URLEncoder.encode(this.attach.getName(), "utf-8")).appendQueryParameter("id", this.attach.getPartId()).appendQueryParameter("mode", "attachment").appendQueryParameter("notype", String.valueOf(1)).build();
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch only satisfies the checked
            // exception.
            throw new IllegalArgumentException("can't encode attach full name " + this.attach.getName(), e);
        }
    }

    public String getMessageId() {
        return this.messageId;
    }

    public File getTempFile() {
        return this.tempFile;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getTargetDir() {
        return this.targetDir;
    }

    /**
     * Snapshot posted to the handler: bytes written so far, the declared Content-Length and the
     * attachment being fetched. Its fields are final.
     */
    public class DownloadProgress {
        final long bytesRead;
        final long total;
        final Attach attach;

        private DownloadProgress(long bytesRead, long total, Attach attach) {
            this.bytesRead = bytesRead;
            this.total = total;
            this.attach = attach;
        }

        public long getBytesRead() {
            return bytesRead;
        }

        public Attach getAttach() {
            return attach;
        }

        public long getTotal() {
            return total;
        }
    }
}
