/*
 * AttachmentHandler variant whose addFile records a provider-reported path as a local file entry.
 * It accepts the same intents as AttachmentHandler and is registered after it. When it adds
 * entries, its setAttachments call therefore replaces the list the earlier handler set.
 */
package ru.pelraro.share.intent;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.attachments.MailAttacheEntryLocalFile;
import ru.pelraro.share.NewMailParameters.MailParametersBuilder;

class FileAttachmentHandler extends AttachmentHandler {

    protected FileAttachmentHandler(MailParametersBuilder builder, Context context) {
        super(builder, context);
    }
    
    private boolean isHttpEntry(MailAttacheEntry entry) {
        return entry.getUri() != null && entry.getUri().contains("http");
    }
    
    // adds the file without checking that it exists
    @Override
    protected void addFile(ArrayList<MailAttacheEntry> attacheEntries, String filePath) {
        File file = new File(filePath);
        // File.length returns 0 for a missing file, so such an entry carries size 0.
        MailAttacheEntryLocalFile localFileEntry = new MailAttacheEntryLocalFile(context, file.length(), file.getName(),
                filePath);
        Uri uri = Uri.fromFile(file);
        localFileEntry.setUri(uri == null ? "" : uri.toString());

        attacheEntries.add(localFileEntry);
    }
}
