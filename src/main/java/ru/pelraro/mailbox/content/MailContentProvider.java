/*
 * Content provider for the mailbox database. It maps account-scoped URIs for folders, mails,
 * bodies, attachments and collectors to MIME types, and gives out ORMLite DAOs. The base class
 * gets its helper from initHelper, and the static getters look up the shared helper by this
 * provider's authority.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.Log;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.content.impl.UriMapper;

@Log.LogConfig(tag = "MailContentProvider", level = Log.Level.I)
public class MailContentProvider extends OrmContentProvider {

    public static final String AUTHORITY = "com.my.mailbox.content";

    private static final Log LOG = Log.getLog(MailContentProvider.class);

    private static final int FOLDERS = 1;
    private static final int MAILS_ALL = 2;
    private static final int MAILS = 3;
    private static final int MAIL_ID = 4;
    private static final int MAIL_BODY_ID = 5;
    private static final int MAIL_ATTACHES = 6;
    private static final int MAIL_ATTACHE_ID = 7;
    private static final int COLLECTORS = 8;

    /**
     * Match code 0 means "no route", and no route constant is 0, so an unmatched URI reaches the
     * default branch of getType.
     */
    private static UriMatcher sUriMatcher = new UriMatcher(0);

    static {
        // The segment after "account" is a wildcard for the account login; # matches only numeric
        // folder, mail or attachment ids.
        sUriMatcher.addURI(AUTHORITY, "account/*/" + MailBoxFolder.CONTENT_URI_PATH, FOLDERS);
        // A numeric id after the folder segment selects that folder's mail list, for example
        // ".../account/<login>/folder/950" matches MAILS.
        sUriMatcher.addURI(AUTHORITY, "account/*/" + MailBoxFolder.CONTENT_URI_PATH + "/#", MAILS);
        sUriMatcher.addURI(AUTHORITY, "account/*/mail", MAILS_ALL);
        sUriMatcher.addURI(AUTHORITY, "account/*/mail/#", MAIL_ID);
        sUriMatcher.addURI(AUTHORITY, "account/*/mail/#/body", MAIL_BODY_ID);
        sUriMatcher.addURI(AUTHORITY, "account/*/mail/#/attachments", MAIL_ATTACHES);
        sUriMatcher.addURI(AUTHORITY, "account/*/mail/#/attachment/#", MAIL_ATTACHE_ID);
        sUriMatcher.addURI(AUTHORITY, "account/*/collector", COLLECTORS);

    }



    @Override
    public boolean onCreate() {
        return super.onCreate();
    }

    /**
     * Gives the base provider a SqliteHelper bound to the provider's context; the static DAO
     * getters below reach the database through getDataBaseHelper by authority.
     */
    @Override
    protected OrmLiteSqliteOpenHelper initHelper() {
        return new SqliteHelper(getContext());
    }

    /**
     * The list and single-mail routes map to fixed types, with MAILS and MAILS_ALL sharing one.
     * Every other match code, including 0, builds a fresh UriMapper for each call.
     */
    @Override
    public String getType(Uri uri) {

        String contentType;
        switch (sUriMatcher.match(uri)) {
        // Attachment, collector, account and session routes get their MIME type from UriMapper.
        case FOLDERS:
            contentType = MailBoxFolder.CONTENT_TYPE;
            break;
        case MAILS:
        case MAILS_ALL:
            contentType = "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message";
            break;
        case MAIL_ID:
            contentType = "vnd.android.cursor.item/vnd.com.my.mailbox.content.mail_message";
            break;
        case MAIL_BODY_ID:
            contentType = "vnd.android.cursor.item/vnd.com.my.mailbox.content.mail_message_content";
            break;
        default:
            contentType = new UriMapper().getContentType(uri);
        }

        return contentType;
    }


    /**
     * On SQLException it prints the stack trace and returns null, so callers must check for null.
     * Every getter below follows the same pattern.
     */
    public static Dao<MailBoxFolder, Integer> getFoldersDao(Context context) {

        Dao<MailBoxFolder, Integer> foldersDao = null;
        try {
            foldersDao = getDataBaseHelper(context, MailContentProvider.AUTHORITY).getDao(MailBoxFolder.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return foldersDao;
    }

    public static Dao<MailMessage, Integer> getMailsDao(Context context) {
        Dao<MailMessage, Integer> mailsDao = null;
        try {
            mailsDao = getDataBaseHelper(context, MailContentProvider.AUTHORITY).getDao(MailMessage.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return mailsDao;
    }

    public static Dao<MailMessageContent, Integer> getMailsContentDao(Context context) {
        Dao<MailMessageContent, Integer> mailsDao = null;
        try {
            mailsDao = getDataBaseHelper(context, MailContentProvider.AUTHORITY).getDao(MailMessageContent.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return mailsDao;
    }

    /**
     * Attachment, profile and session DAOs are keyed by String, while folder, mail, content and
     * collector DAOs use Integer.
     */
    public static Dao<Attach, String> getAttachDao(Context context) {
        Dao<Attach, String> attachDao = null;
        try {
            attachDao = getDataBaseHelper(context, MailContentProvider.AUTHORITY).getDao(Attach.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return attachDao;
    }

    public static Dao<MailboxProfile, String> getAccountDao(Context context) {
        Dao<MailboxProfile, String> profileDao = null;
        try {
            profileDao = getDataBaseHelper(context, MailContentProvider.AUTHORITY).getDao(MailboxProfile.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return profileDao;
    }

    public static Dao<Session, String> getSessionDao(Context context) {
        Dao<Session, String> sessionDao = null;
        try {
            sessionDao = getDataBaseHelper(context, MailContentProvider.AUTHORITY).getDao(Session.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return sessionDao;
    }

    public static Dao<Collector, Integer> getCollectorDao(Context context) {
        Dao<Collector, Integer> dao = null;
        try {
            dao = getDataBaseHelper(context, MailContentProvider.AUTHORITY).getDao(Collector.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dao;
    }

}
