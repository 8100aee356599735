/*
 * Models one mail attachment, built from a server JSON object and persisted by ORMLite into the
 * attachments table, with the part ID as its string primary key. The JSON constructor decodes the
 * file and display names through HeaderDecoder and links the attachment to its message content,
 * which must be set before getMessageContentId is called. Size is kept as the server's string and
 * turned into bytes on demand. A static helper builds the thumbnail preview URL for a message.
 */
package ru.pelraro.mailbox.attachments;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.my.mail.R;

import java.io.IOException;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.BaseUrlBuilder;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.util.AlertDialogs;
import ru.pelraro.util.HeaderDecoder;

@DatabaseTable(tableName = Attach.TABLE_NAME)
public class Attach implements BaseColumns, Serializable, AttachInfo, Identifier {

    public static final String TABLE_NAME = "mais_attachments";

    public final static String NAME_COLUMN = "name";
    public final static String SHOW_NAME_COLUMN = "show_name";
    public final static String SIZE_COLUMN = "size";
    public final static String URL_NAME_COLUMN = "url_name";
    public final static String CONTENT_TYPE_COLUMN = "content_type";
    public final static String HOST_COLUMN = "host";
    public final static String SHOW_THUMBNAIL_COLUMN = "show_thumbnail";
    public final static String MESSAGE_CONTENT_ID_COLUMN = "mMessageContent_id";

    private static final long serialVersionUID = -8257340104825525754L;

    @DatabaseField(columnName = SHOW_NAME_COLUMN)
    private String showName;

    @DatabaseField(columnName = NAME_COLUMN)
    private String name;

    @DatabaseField(columnName = SIZE_COLUMN)
    private String size;

    @DatabaseField(columnName = URL_NAME_COLUMN)
    private String urlName;

    @DatabaseField(columnName = CONTENT_TYPE_COLUMN)
    private String contentType;

    @DatabaseField(columnName = "_id", id = true, dataType = DataType.STRING)
    private String partId;

    /**
     * Has no DatabaseField annotation, so ORMLite does not store it; attachments loaded from the
     * table through the no-arg constructor have a null file ID.
     */
    private String fileId;

    @DatabaseField(columnName = HOST_COLUMN)
    private String host;

    @DatabaseField(columnName = SHOW_THUMBNAIL_COLUMN)
    private boolean showThumbnail;

    //empty for ormlite use
    public Attach() {

    }

    /**
     * org.json getString throws when a key is missing, so a missing required field aborts the
     * constructor with JSONException; AttachFiles.parseAttachments catches that and drops the
     * entry.
     */
    public Attach(JSONObject jsonObject, String host, MailMessageContent content) throws JSONException {
        this.messageContent = content;
        this.host = host;
        partId = jsonObject.getString("PartID");
        fileId = null;
        try {
            // FileId is optional: a missing key is logged and the field stays null.
            fileId = jsonObject.getString("FileId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        name = jsonObject.getString("FileName");
        if (name.equals("")) {
            // An empty file name falls back to the Subject field.
            name = jsonObject.getString("Subject");
        }
        if (name != null) {
            try {
                name = HeaderDecoder.decode(name);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        showName = jsonObject.getString("FileNameShow");
        if (showName != null) {
            try {
                showName = HeaderDecoder.decode(showName);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        size = jsonObject.getString("FileSize");
        urlName = jsonObject.getString("URLFileName");
        contentType = jsonObject.getString("ContentType");
        // Only an explicit value of 1 turns thumbnails on; an absent key, JSON null or any other
        // number leaves the default false.
        if (!jsonObject.isNull("ShowThumbnail")) {
            if (jsonObject.getInt("ShowThumbnail") == 1) {
                showThumbnail = true;
            }
        }
    }

    /**
     * Foreign reference stored as the content's ID in the mMessageContent_id column.
     */
    @DatabaseField(columnName = MESSAGE_CONTENT_ID_COLUMN, foreign = true)
    private MailMessageContent messageContent;

    public MailMessageContent getMessageContent() {
        return messageContent;
    }

    /**
     * Needs messageContent to be set; with a null reference this throws NullPointerException.
     */
    public String getMessageContentId() {
        return this.messageContent.getId();
    }

    public String getPartId() {
        return partId;
    }

    public String getFileId() {
        return fileId;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * AttachFiles uses this name as the cache file name inside the message's attachment directory.
     */
    public String getDisplayName() {
        return getName();
    }

    public String getSize() {
        return size;
    }

    public String getUrlName() {
        return urlName;
    }

    public String getContentType() {
        return contentType;
    }

    public String getFormattedSize(Context context) {
        final int bytesCount = (int) getSizeInBytes();
        return formatSize(bytesCount, context);
    }

    public static String formatSize(long size, Context context) {
        return AlertDialogs.formatFileSize(context, size);
    }

    /**
     * The stored size is read as kilobytes: "12" gives 12 * 1024 = 12288. A null or non-numeric
     * size returns 0, because parseInt throws before the assignment and the local stays at its
     * initial value.
     */
    @Override
    public long getSizeInBytes() {
        int size = 0;
        if (this.size != null) {
            try {
                size = Integer.parseInt(this.size);
                size *= 1024;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return size;
    }

    public String getIdValue() {
        return partId;
    }

    @Override
    public Object getId() {
        return getIdValue();
    }

    @Override
    public void setId(Object id) {
        // The ID must be a String; any other type throws ClassCastException.
        setPartId((String) id);
    }

    public void setPartId(String partId) {
        this.partId = partId;
    }

    public String getHost() {
        return host;
    }

    public boolean isShowThumbnail() {
        return showThumbnail;
    }

    /**
     * px carries the larger of the two dimensions, so a 120 by 200 request sends px=200. The id
     * parameter is the message ID passed in, not a part ID. Scheme and host come from
     * BaseUrlBuilder under the attach_preview key together with the default scheme and host
     * resources.
     */
    public static String buildThumbnailUrl(Context context, String messageId, int height, int width) {
        final Uri.Builder builder = new BaseUrlBuilder(context, "attach_preview",
                R.string.attach_preview_default_scheme,
                R.string.attach_preview_default_host).getUriBuilder()
                .appendPath("cgi-bin").appendPath("readmsg").appendEncodedPath("thumbnail.jpg")
                .appendQueryParameter("id", messageId)
                .appendQueryParameter("mode", "attachment")
                .appendQueryParameter("channel", "")
                .appendQueryParameter("preview", String.valueOf(1))
                .appendQueryParameter("full", String.valueOf(1))
                .appendQueryParameter("px", String.valueOf(Math.max(height, width)))
                .appendQueryParameter("exif", String.valueOf(1));
        return builder.build().toString();
    }

    public void setMessageContent(MailMessageContent messageContent) {
        this.messageContent = messageContent;
    }

}
