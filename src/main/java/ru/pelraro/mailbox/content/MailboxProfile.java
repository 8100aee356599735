/*
 * Represents one mailbox account stored by ORMLite in the accounts table. Each row is keyed by
 * login and holds the password, authenticator type, unread count, display order and a foreign
 * reference to the active session. Sessions that became invalid are collected in an eagerly loaded
 * foreign collection. The in-memory state and refreshed flag are not persisted and reset on each
 * construction. setActiveSessionGlobally stores a session and copies its cookie into the WebView
 * cookie store. Equality uses login and password, while sorting uses the order number.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.my.mail.R;

import java.io.Serializable;

import ru.pelraro.Log;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.common.DataViewBinder;
import ru.pelraro.common.img.ImageDownloadInterface;
import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;

/**
 * Mailbox account stored in the accounts table.
 */
@Log.LogConfig(tag = "MailboxProfile", level = Log.Level.D)
@DatabaseTable(tableName = "accounts")
public class MailboxProfile implements BaseColumns, Serializable, Comparable<MailboxProfile>{

	private static final long serialVersionUID = -1047220546219729049L;

    private static final Log LOG = Log.forClass(MailboxProfile.class);
	public static final String TABLE_NAME = "accounts";
	
	private static final String CONTENT_URI_PATH = "account";
	public static final String KEY = "password";
	
    /**
     * Base authority URI; getContentUri appends "account" and, optionally, "/" plus a key.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://com.my.mailbox.content");
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.my.mailbox.content.accounts";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.my.mailbox.content.accounts";

    
	public static final String PASSWORD_FAKE = "SUPER_PUPER_PASSWORD";
	
	public static final String COL_NAME_PASSWORD = "password";

	public static final String COL_NAME_ACCOUNT_TYPE = "type";
	
	public static final String COL_NAME_ACTIVE_COOKIE = "active_session";
    public static final String COL_NAME_ORDER_NUMBER = "order_number";
	
	public static final String COL_NAME_UNREAD_COUNT = "unread_count";

    /**
     * The login doubles as the primary key in column _id, so there is one row per login.
     */
    @DatabaseField(columnName = "_id", id = true)
	private String mLogin;

    @DatabaseField(columnName = COL_NAME_PASSWORD)
    private String mPassword;
    
    @DatabaseField(columnName = COL_NAME_ACCOUNT_TYPE, dataType = DataType.ENUM_STRING)
    private Authenticator.Type mType;
    
    @DatabaseField(columnName = COL_NAME_UNREAD_COUNT)
    private int mUnreadCount;

    /**
     * Stored as the session's id; foreignAutoRefresh makes ORMLite load the full Session whenever
     * the profile is read.
     */
    @DatabaseField(columnName = COL_NAME_ACTIVE_COOKIE, foreign = true, foreignAutoRefresh = true)
    private Session mActiveSession;
    
    @DatabaseField(columnName = COL_NAME_ORDER_NUMBER)
    private int mOrderNumber;
    
    /**
     * Kept only in memory; both constructors start it at VALID, and isValid treats FAILED as
     * invalid.
     */
    private State mState;
    
    private boolean mRefreshed = false;
    
    /**
     * Filled by ORMLite when the profile is loaded; the constructors never assign it, so
     * storeInvalidSession and getInvalidSessions need a loaded instance. Being transient, it is
     * left out of Java serialization.
     */
    @ForeignCollectionField(eager = true)
    transient ForeignCollection<Session> mInvalidSessions;
    
    public  MailboxProfile() {
        mState = State.VALID;
    }

    public MailboxProfile(final String email, final String password) {
    	this();
        mLogin = email;
        mPassword = password;
    }
	
	public String getLogin(){
		return mLogin;
	}

    public void setPassword(String password) {
	    this.mPassword = password;
    }
    
    /**
     * Delegates to the validator of the account type, so mType must be set first.
     */
    public boolean isEmptyPassword() {
        return mType.getValidator().isLoginBlank(mPassword);
    }
	
	public String getPassword(){
		return mPassword;
	}
	
	/**
	 * Session access locks on the profile, the same lock used by the refreshed flag and by
	 * isValid's state check.
	 */
	public synchronized Session getActiveSession(){
		return mActiveSession;
	}
	
	public synchronized void setActiveSession(final Session session){
		mActiveSession = session;
	}
	 
	/**
	 * Holds the lock for both steps, so no other synchronized session change can come between
	 * storing the session and pushing its cookie to the browser.
	 */
	public synchronized void setActiveSessionGlobally(Context context, Session session){
		setActiveSession(session);
		setUpSessionInBrowser(context);
	}
	
	/**
	 * The contains check keeps a session from being added twice; adding to an ORMLite
	 * ForeignCollection also writes the session to the database.
	 */
	public void storeInvalidSession(final Session session) {
		if (!mInvalidSessions.contains(session)) {
			mInvalidSessions.add(session);
		}
	}
	
	public ForeignCollection<Session> getInvalidSessions(){
		return mInvalidSessions;
	}
	
	public static Uri getContentUri() {
        return Uri.withAppendedPath(CONTENT_URI, CONTENT_URI_PATH);
    }
	
	public static Uri getContentUri(String key) {
        return Uri.withAppendedPath(CONTENT_URI, CONTENT_URI_PATH + "/" + key);
    }

	public int getUnreadCount() {
		return mUnreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		mUnreadCount = unreadCount;
	}

	/**
	 * Hash and equals both use login and password, so two profiles with the same login but
	 * different passwords are distinct.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mLogin == null) ? 0 : mLogin.hashCode());
		result = prime * result + ((mPassword == null) ? 0 : mPassword.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof MailboxProfile))
			return false;
		MailboxProfile other = (MailboxProfile) obj;
		if (mLogin == null) {
			if (other.mLogin != null)
				return false;
		} else if (!mLogin.equals(other.mLogin))
			return false;
		if (mPassword == null) {
			if (other.mPassword != null)
				return false;
		} else if (!mPassword.equals(other.mPassword))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "MailboxProfile [mLogin=" + mLogin + "]";
	}
	
	/**
	 * Does nothing without an active session. Otherwise it clears every cookie in the WebView
	 * store, sets the session cookie under the host and under the dot-prefixed domain so
	 * subdomains receive it too, then syncs so the change is persisted.
	 */
	public void setUpSessionInBrowser(Context ctx) {
	    if (mActiveSession != null) {
	        CookieSyncManager.createInstance(ctx);
	        CookieManager.getInstance().removeAllCookie();
	        CookieManager.getInstance().setAcceptCookie(true);
	        CookieManager.getInstance().setCookie("mail.example", "Mpop=" + mActiveSession.getCookieValue());
	        CookieManager.getInstance().setCookie("." + "mail.example", "Mpop=" + mActiveSession.getCookieValue());
	        CookieSyncManager.getInstance().sync();
	    }
	}
	
	/**
	 * Sorts ascending by order number; profiles sharing an order number compare as 0 whatever
	 * their logins.
	 */
	@Override
	public int compareTo(final MailboxProfile lhs) {
		return ((Integer) mOrderNumber).compareTo(Integer.valueOf(lhs.mOrderNumber));
	}

	/**
	 * The annotation lets DataViewBinder load this URL as a list image from internet content, with
	 * list_avatar as the drawable resource.
	 */
	@DataViewBinder.AdapterData(type = DataViewBinder.AdapterData.AdapterDataType.IMAGE, resourceType = ImageDownloadInterface.ResourceType.INTERNET_CONTENT, resourceId = R.drawable.list_avatar)
	public String getAvatarUrl(Context ctx, final int size) {
        return AvatarUrlCreator.createAvatarUrl(ctx, mLogin, null, size);
	}

    /**
     * A null password matches any stored password, so the login alone is checked; mLogin must not
     * be null.
     */
    public boolean equals(final String email, final String password) {
        return mLogin.equals(email) && (password == null || password.equals(mPassword));
    }

    public int getOrderNumber() {
        return mOrderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        mOrderNumber = orderNumber;
    }
    
    State getState() {
        return mState;
    }
    
    void setState(State state) {
        mState = state;
    }
    
    public synchronized boolean isRefreshed() {
        return mRefreshed;
    }
    
    public Authenticator.Type getType() {
        return mType;
    }

    public void setType(Authenticator.Type type) {
        mType = type;
    }
    
    public synchronized void setRefreshed() {
        mRefreshed = true;
    }
    
    /**
     * The login and password checks run without the lock; only the state read is synchronized. For
     * example, a profile with a login and a password but state FAILED returns false.
     */
    public boolean isValid() {
        boolean result = !TextUtils.isEmpty(mLogin) && !isEmptyPassword();
        if (result) {
            synchronized (this) {
                result = mState != State.FAILED;
            }
        }
        return result;
    }
    
    public enum State {
        VALID, INVALID, FAILED;
    }
    
}
