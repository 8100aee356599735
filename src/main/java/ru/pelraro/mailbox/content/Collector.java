/*
 * Stores one collected mailbox as an ORMLite row, linked to its owning profile through the
 * account_id foreign key and to a target folder by id. getId and setId expose the collected
 * address, which merging matches by, while getGeneratedId exposes the database key that
 * CollectorCache uses. The message counts are written through setters, and only the unread count
 * is read back here.
 */
package ru.pelraro.mailbox.content;

import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A mailbox of another service whose mail the account collects into one of its folders. Its id
 * for merging is the collected address.
 */
@DatabaseTable(tableName = Collector.TABLE_NAME)
public class Collector implements Identifier<String>, RawId<Integer> {

    public static final String TABLE_NAME = "collector";
    public static final String COL_NAME_EMAIL = "collector_email";
    public static final String COL_NAME_ACCOUNT = "account_id";

    @DatabaseField(columnName = "id", generatedId = true)
    private int mGeneratedId;

    @DatabaseField(columnName = COL_NAME_EMAIL)
    private String mEmail;

    /**
     * foreignAutoRefresh makes ORMLite load the whole profile when a collector is read, so
     * getMailboxProfile().getLogin() works without a separate refresh; CollectorCache builds its
     * URIs from that login.
     */
    @DatabaseField(columnName = COL_NAME_ACCOUNT, foreign = true, foreignAutoRefresh = true)
    private MailboxProfile mProfile;

    /**
     * Boxed Long, so a NULL column reads back as null rather than 0, and callers of
     * getCollectorFolderId must allow for it.
     */
    @DatabaseField(columnName = "folder_id")
    private Long mFolderId;

    @DatabaseField(columnName = "msg_count")
    private int mMessagesCount;

    @DatabaseField(columnName = "unread_count")
    private int mUnreadMessagesCount;

    // for ORMLite
    public Collector() {
    }

    /**
     * The collectors of a login sit below the folder URI, e.g. login "a" gives
     * MailBoxFolder.CONTENT_URI + "/a/collector".
     */
    public static Uri getContentUri(String login) {
        return Uri.withAppendedPath(MailBoxFolder.CONTENT_URI, login + "/" + TABLE_NAME);
    }

    @Override
    public String getId() {
        return mEmail;
    }

    @Override
    public void setId(String email) {
        mEmail = email;
    }

    @Override
    public Integer getGeneratedId() {
        return mGeneratedId;
    }

    @Override
    public void setGeneratedId(Integer id) {
        mGeneratedId = id;
    }

    public String getCollectorEmail() {
        return mEmail;
    }

    /**
     * The folder of the account that the collected mail goes to.
     */
    public Long getCollectorFolderId() {
        return mFolderId;
    }

    public MailboxProfile getMailboxProfile() {
        return mProfile;
    }

    public int getUnreadMessagesCount() {
        return mUnreadMessagesCount;
    }

    public void setUnreadMessagesCount(int count) {
        mUnreadMessagesCount = count;
    }

    public void setMessagesCount(int count) {
        mMessagesCount = count;
    }
}
