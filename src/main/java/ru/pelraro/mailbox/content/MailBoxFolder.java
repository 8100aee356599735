/*
 * Folder record of one mail account, persisted by ORMLite in the folder table and also built from
 * server JSON (an object or a positional array) or read from a binary stream. Fixed ids mark the
 * inbox, spam, sent, drafts and trash folders, and getName(Context) replaces their stored names
 * with localized strings. The generated row key is separate from the server folder id; that folder
 * id together with the account name is unique. Sorting looks at the index alone, while equality
 * and hashing compare most fields.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.my.mail.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pelraro.util.HeaderDecoder;
import ru.pelraro.util.ViewUtils;

@DatabaseTable(tableName = MailBoxFolder.TABLE_NAME)
public class MailBoxFolder implements BaseColumns, Serializable, Comparable<MailBoxFolder>, Identifier<Long> {

    /**
     * The base URI ends at "account"; the provider routes add the account segment and then
     * CONTENT_URI_PATH.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + MailContentProvider.AUTHORITY + "/account");

    public static final String CONTENT_URI_PATH = "folder";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + MailContentProvider.AUTHORITY + "." + MailBoxFolder.CONTENT_URI_PATH;
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + MailContentProvider.AUTHORITY + "." + MailBoxFolder.CONTENT_URI_PATH;

    public static final String TABLE_NAME = "folder";

    public static final String COL_NAME_INDEX = "index";

    public static final String COL_NAME_ACCOUNT = "account";
    public static final String COL_NAME_IS_ROOT = "is_root";
    public static final String COL_NAME_ACCESS_TYPE = "access_type";
    public static final String COL_NAME_PARENT_ID = "parent_id";
    public static final String COL_NAME_NAME = "name";
    public static final String COL_NAME_MSG_COUNT = "msg_count";
    public static final String COL_NAME_UNREAD_COUNT = "unread_count";
    public static final String COL_NAME_HAS_SUB_FOLDERS = "has_sub_folders";
    public static final String COL_NAME_ORDER = "order_n";

    public static final int ROOT_TYPE_ROOT = 1;
    public static final int ROOT_TYPE_NOT_ROOT = 0;

    public static final int ACCESS_TYPE_ORDINARY = 0;
    public static final int ACCESS_TYPE_LOCK = 1;

    public static final int SUBFOLDERS_HAS = 1;
    public static final int SUBFOLDERS_DOES_NOT_HAVE = 0;

    public static final int FOLDER_ID_INCOMING = 0;

    public static final int FOLDER_ID_SPAM = 950;
    public static final int FOLDER_ID_SENT = 500000;
    /**
     * Derived from the sent id: drafts is 500001 and trash is 500002.
     */
    public static final int FOLDER_ID_DRAFTS = FOLDER_ID_SENT + 1;
    public static final int FOLDER_ID_TRASH = FOLDER_ID_SENT + 2;

    public static final int FOLDER_NULL = -1;

    public static final String FOLDER_NAME_INCOMING = "Входящие";
    private static final long serialVersionUID = -5688875723383147126L;
    /**
     * Database row key, generated on insert and unrelated to mId, which holds the server folder id
     * in the _ID column.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    int _id;
    @DatabaseField(columnName = _ID, uniqueCombo = true)
    private long mId;
    @DatabaseField(columnName = COL_NAME_INDEX)
    private int index;
    @DatabaseField(columnName = COL_NAME_NAME)
    private String mName;
    /**
     * Forms a unique combo with the folder id, so the same folder id can appear once per account.
     */
    @DatabaseField(columnName = COL_NAME_ACCOUNT, uniqueCombo = true)
    private String mAccountName;
    @DatabaseField(columnName = COL_NAME_MSG_COUNT)
    private int mMessagesCount;
    /**
     * The MAX_VALUE start only survives the no-argument constructor; every other constructor sets
     * the count, and ORMLite overwrites it from the column when it loads a row.
     */
    @DatabaseField(columnName = COL_NAME_UNREAD_COUNT)
    private int mUnreadMessagesCount = Integer.MAX_VALUE;
    @DatabaseField(columnName = COL_NAME_ACCESS_TYPE)
    public int mAccessType;
    @DatabaseField(columnName = COL_NAME_IS_ROOT)
    private boolean mIsRoot;
    @DatabaseField(columnName = COL_NAME_HAS_SUB_FOLDERS)
    private boolean mIsSubfolder;
    @DatabaseField(columnName = COL_NAME_PARENT_ID)
    private long mParentId;
    @DatabaseField(columnName = COL_NAME_ORDER)
    private int mOrderNumber;
    /**
     * Not annotated, so it is neither stored in the table nor written by serialize, but equals and
     * hashCode still compare it.
     */
    private long mCollector;

    public MailBoxFolder() {
    }

    /**
     * Sets no account name, leaves the index at 0 and mIsRoot at false.
     */
    public MailBoxFolder(String folderName, long id) {
        mId = id;
        mName = folderName;
        mUnreadMessagesCount = 0;
        mMessagesCount = 0;
        mAccessType = 0;
        mParentId = 0;
        mIsSubfolder = false;
        mCollector = 0;
    }

    /**
     * Missing keys fall back to 0, or "unknown" for the name. The id is read as an int and widened
     * to long, and IsSubfolder counts only when its value is exactly 1.
     */
    public MailBoxFolder(JSONObject object) {
        mId = ViewUtils.getInt(object, "Id", 0);
        mName = ViewUtils.getString(object, "Name", "unknown");
        mUnreadMessagesCount = ViewUtils.getInt(object, "Unread", 0);
        mMessagesCount = ViewUtils.getInt(object, "Messages", 0);
        mAccessType = ViewUtils.getInt(object, "Secure", 0);
        mParentId = ViewUtils.getInt(object, "ParentId", 0);
        mIsSubfolder = ViewUtils.getInt(object, "IsSubfolder", 0) == 1;
    }

    /**
     * Reads by position: 0 id, 1 name, 2 unread, 3 total, 4 access type, 6 subfolder flag, 7
     * parent id. Slot 5 is not read. The name is passed through HeaderDecoder, and if that throws
     * IOException the undecoded name is kept.
     */
    public MailBoxFolder(JSONArray data) {
        mId = ViewUtils.getInt(data, 0, 0);
        mName = ViewUtils.getString(data, 1, "unknown");
        if (mName != null) {
            try {
                mName = HeaderDecoder.decode(mName);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mUnreadMessagesCount = ViewUtils.getInt(data, 2, 0);
        mMessagesCount = ViewUtils.getInt(data, 3, 0);
        mAccessType = ViewUtils.getInt(data, 4, 0);
        mParentId = ViewUtils.getInt(data, 7, 0);
        mIsSubfolder = ViewUtils.getInt(data, 6, 0) == 1;

    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public Long getId() {
        return mId;
    }

    /**
     * Tests the fixed ids in order and returns the first localized match. For example, id 500001
     * returns the drafts string, and any other id returns the stored name.
     */
    public String getName(Context context) {
        String name;
        if (isIncoming(this)) {
            name = context.getString(R.string.inbox_folder);
        } else if (isSpam(this)) {
            name = context.getString(R.string.spam_folder);
        } else if (isSent(this)) {
            name = context.getString(R.string.sent_folder);
        } else if (isDraft(this)) {
            name = context.getString(R.string.drafts_folder);
        } else if (isTrash(this)) {
            name = context.getString(R.string.trash_folder);
        } else {
            name = mName;
        }
        return name;
    }

    public String getName() {
        return mName;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public void setAccountName(String mAccountName) {
        this.mAccountName = mAccountName;
    }

    public int getUnreadMessagesCount() {
        return mUnreadMessagesCount;
    }

    public int getMessagesCount() {
        return mMessagesCount;
    }

    public int getAccessType() {
        return mAccessType;
    }

    public void setAccessType(int accessType) {
        mAccessType = accessType;
    }

    public long getParentId() {
        return mParentId;
    }

    public void setParentId(long parentId) {
        mParentId = parentId;
    }

    public void setUnreadCount(int unreadCount) {
        mUnreadMessagesCount = unreadCount;
    }

    public void setCollectorId(long collectorId) {
        this.mCollector = collectorId;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * Field order here must match deserialize exactly. A null name is written as "", so it comes
     * back empty rather than null. Account, index, order number, collector and row key are not
     * written.
     */
    public void serialize(DataOutputStream stream) throws IOException {
        stream.writeLong(mId);
        stream.writeUTF(mName != null ? mName : "");
        stream.writeInt(mUnreadMessagesCount);
        stream.writeInt(mMessagesCount);
        stream.writeInt(mAccessType);
        stream.writeBoolean(mIsRoot);
        stream.writeBoolean(mIsSubfolder);
        stream.writeLong(mParentId);
    }

    /**
     * Overwrites only the eight fields that serialize wrote and keeps every other field as it was.
     */
    public void deserialize(DataInputStream stream) throws IOException {
        mId = stream.readLong();
        mName = stream.readUTF();
        mUnreadMessagesCount = stream.readInt();
        mMessagesCount = stream.readInt();
        mAccessType = stream.readInt();
        mIsRoot = stream.readBoolean();
        mIsSubfolder = stream.readBoolean();
        mParentId = stream.readLong();
    }

    /**
     * Covers every field equals compares except index, so two folders that are equal still always
     * hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mAccessType;
        result = prime * result + ((mAccountName == null) ? 0 : mAccountName.hashCode());
        result = prime * result + (mIsSubfolder?1231:1237);
        result = prime * result + (int) (mId ^ (mId >>> 32));
        result = prime * result + (mIsRoot ? 1231 : 1237);
        result = prime * result + mMessagesCount;
        result = prime * result + ((mName == null) ? 0 : mName.hashCode());
        result = prime * result + (int) (mParentId ^ (mParentId >>> 32));
        result = prime * result + mUnreadMessagesCount;
        result = prime * result + mUnreadMessagesCount;
        result = prime * result + (int) (mCollector ^ (mCollector >>> 32));
        return result;
    }

    /**
     * Compares the collector and the index but not the generated row key or the order number, so
     * the same stored row loaded twice with different collector ids is unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof MailBoxFolder))
            return false;
        MailBoxFolder other = (MailBoxFolder) obj;
        if (mAccessType != other.mAccessType) {
            return false;
        }
        if (mAccountName == null) {
            if (other.mAccountName != null)
                return false;
        } else if (!mAccountName.equals(other.mAccountName))
            return false;
        if (mIsSubfolder != other.mIsSubfolder) {
            return false;
        }
        if (mId != other.mId) {
            return false;
        }
        if (mCollector != other.mCollector) {
            return false;
        }
        if (mIsRoot != other.mIsRoot) {
            return false;
        }
        if (mMessagesCount != other.mMessagesCount) {
            return false;
        }
        if (mName == null) {
            if (other.mName != null)
                return false;
        } else if (!mName.equals(other.mName))
            return false;
        if (mParentId != other.mParentId) {
            return false;
        }
        if (mUnreadMessagesCount != other.mUnreadMessagesCount) {
            return false;
        }
        if (index != other.index) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {

        return "folder [ name = " + mName + ", id = " + mId + ", index " + index + ", account = " + mAccountName + " collector =" + mCollector + "]";
    }

    @Override
    public void setId(Long id) {

    }

    /**
     * Orders by index alone and compares values instead of subtracting them, so it cannot
     * overflow: index 2 against 5 gives -1. Two folders with the same index give 0 even when
     * equals is false.
     */
    @Override
    public int compareTo(MailBoxFolder o) {
        return index > o.index ? 1 : o.index > index ? -1 : 0;
    }

    public int getGeneratedId() {
        return _id;
    }

    public void setGeneratedId(int generatedId) {
        this._id = generatedId;
    }

    public long getCollectorId() {
        return mCollector;
    }

    /**
     * Gives the same result as isPasswordFolder, because ACCESS_TYPE_ORDINARY is 0.
     * FolderAccess.checkAccess relies on this test.
     */
    public boolean isAccessRestricted() {
        return mAccessType != 0;
    }

    /**
     * getId returns a boxed Long, so == against the int constant unboxes it and compares values,
     * not references.
     */
    public static boolean isIncoming(MailBoxFolder folder) {
        return folder.getId() == FOLDER_ID_INCOMING;
    }

    public static boolean isDraft(MailBoxFolder folder) {
        return isDraft(folder.getId());
    }

    public static boolean isDraft(long folderId) {
        return folderId == MailBoxFolder.FOLDER_ID_DRAFTS;
    }

    public static boolean isSent(MailBoxFolder folder) {
        return isSent(folder.getId());
    }

    public static boolean isSent(long folderId) {
        return folderId == MailBoxFolder.FOLDER_ID_SENT;
    }

    public static boolean isSpam(MailBoxFolder folder) {
        return folder.getId() == FOLDER_ID_SPAM;
    }

    public static boolean isTrash(MailBoxFolder folder) {
        return folder.getId() == FOLDER_ID_TRASH;
    }

    public boolean isSubFolder() {
        return mIsSubfolder;
    }

    public boolean isPasswordFolder() {
        return mAccessType != ACCESS_TYPE_ORDINARY;
    }
}
