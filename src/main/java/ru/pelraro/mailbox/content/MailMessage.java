/*
 * Represents one mail message as an ORMLite row of the mail_message table. It is built either from
 * a positional JSON array row or by reading back its own binary stream. The JSON constructor
 * decodes encoded headers, shortens long subjects and turns seconds into milliseconds. serialize
 * and deserialize must keep the same field order. The address helpers take the recipient header in
 * sent and drafts folders and the sender header elsewhere, and getAvatarUrl passes their results
 * to the avatar builder, while the static helpers build content provider URIs for an account, a
 * folder or a single message.
 */
package ru.pelraro.mailbox.content;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.my.mail.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

import ru.pelraro.common.DataViewBinder;
import ru.pelraro.common.img.ImageDownloadInterface;
import ru.pelraro.mailbox.content.impl.UriMapper;
import ru.pelraro.util.HeaderDecoder;
import ru.pelraro.util.ViewUtils;
import ru.pelraro.util.address.Address;
import ru.pelraro.util.address.AddressParser;
import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;

@DatabaseTable(tableName = MailMessage.TABLE_NAME)
public class MailMessage implements BaseColumns, Serializable, Comparable<MailMessage>, Identifier<String>, RawId<Integer> {

	private static final long serialVersionUID = -5452403382760463214L;

	/**
	 * Priority starts at zero and mMillis at -1, which marks that no timestamp has been set until
	 * the JSON constructor or deserialize assigns one.
	 */
	public MailMessage(){
		mPriority = 0; // default priority should be zero;
		mMillis = -1;
	}

	/**
	 * The server message id is stored in the column named _id, while the generated integer below
	 * lives in the column named id; field and column names are swapped, so queries must use the
	 * column names.
	 */
	@DatabaseField(columnName = "_id", dataType = DataType.STRING, uniqueCombo = true)
	private String mId;

	/**
	 * Assigned by ORMLite on insert and exposed through getGeneratedId and setGeneratedId.
	 */
	@DatabaseField(columnName = "id", generatedId = true)
	int _id;

	public void setHasContent(boolean has) {
		mHasContent = has;
	}

	public boolean hasContent() {
		return mHasContent;
	}

	@Override
	public Integer getGeneratedId() {
		return _id;
	}

	@Override
	public void setGeneratedId(Integer id) {
		this._id = id;
	}

	@DatabaseField(columnName = "has_content")
	private boolean mHasContent;

	/**
	 * Selection state only: it has no database column, but serialize and deserialize carry it.
	 */
	private boolean mIsChecked;

	public static final int MAX_SUBJECT_LENGTH = 1000;

	@DatabaseField(columnName = "is_flagged")
	private boolean mIsFlagged;

	@DatabaseField(columnName = "is_new")
	private boolean mIsNew;

	@DatabaseField(columnName = "is_forwarded")
	private boolean mIsForwarded;

	@DatabaseField(columnName = "is_replied")
	private boolean mIsReplied;

	@DatabaseField(columnName = "letter_date")
	private String mLetterDate;

	@DatabaseField(columnName = "has_attach")
	private boolean mHasAttaches;

	@DatabaseField(columnName = "author")
	private String mAuthor;

	@DatabaseField(columnName = "from_full")
	public String mFromFull;

	@DatabaseField(columnName = "to_full")
	private String mToFull;

	/**
	 * Holds the same instant as mMillis when built from JSON; setmDate changes only this field,
	 * not mMillis.
	 */
	@DatabaseField(columnName = "date", dataType = DataType.DATE)
	private Date mDate;

	/**
	 * Milliseconds since the epoch, not persisted as a column; -1 until set.
	 */
	public long mMillis;

	@DatabaseField(columnName = "theme")
	private String mSubject;

	@Deprecated
	public static final String COL_NAME_CONTENT = "content";

	public static final String COL_NAME_HAS_ATTACH = "has_attach";

	@DatabaseField(columnName = "account", uniqueCombo = true)
	private String accountName;

	@DatabaseField(columnName = "priority")
	public int mPriority;

	/**
	 * Compared against the sent and drafts folder constants to decide which address header
	 * describes the other party.
	 */
	@DatabaseField(columnName = "mFolder")
	private long mFolder;

	public static final String COL_NAME_AUTHOR = "author";

	public static final String COL_NAME_DATE = "letter_date";

	public static final String COL_NAME_FROM_FULL = "from_full";

	public static final String COL_NAME_TO_FULL = "to_full";

	public static final String COL_NAME_HAS_CONTENT = "has_content";

	public static final String COL_NAME_IS_FLAGGED = "is_flagged";

	public static final String COL_NAME_IS_NEW = "is_new";

	public static final String COL_NAME_IS_FORWARDED = "is_forwarded";

	public static final String COL_NAME_IS_REPLIED = "is_replied";

	public static final String COL_NAME_PRIORITY = "priority";

	public static final String COL_NAME_THEME = "theme";

	/**
	 * Column for the Date field, as opposed to COL_NAME_DATE, which names the letter_date string
	 * column.
	 */
	public static final String COL_NAME_DATE_SERV = "date";

	public static final String COL_NAME_ACCOUNT = "account";

	public static final String COL_NAME_IS_CHECKED = "is_checked";

	public static final String COL_NAME_FOLDER_ID = "mFolder";

	public static final String COL_NAME_FOLDER_ID_RAW = "mFolderId_id";

	/**
	 * Reads a message-list row by position: 0 id, 1 new, 2 priority, 3 replied, 4 forwarded, 6
	 * attachment, 7 author, 9 subject, 10 time in seconds, 15 flagged, 16 folder, 19 and 21
	 * fallback author sources, 20 full sender, 22 full recipients. New, attachment and flagged are
	 * true only for exactly 1, replied and forwarded for any nonzero value.
	 */
	public MailMessage(JSONArray array) {
		mPriority = 0;
		mMillis = -1;
		mId = ViewUtils.optString(array, 0, null);
		mIsNew = ViewUtils.optInt(array, 1, 0) == 1;
		mPriority = ViewUtils.optInt(array, 2, 0);
		mIsReplied = ViewUtils.optInt(array, 3, 0) == 0 ? false : true;
		mIsForwarded = ViewUtils.optInt(array, 4, 0) == 0 ? false : true;
		mHasAttaches = ViewUtils.optInt(array, 6, 0) == 1;
		mAuthor = ViewUtils.optString(array, 7, null);
		// Falls back to the raw, still encoded author value; it is decoded just below, like the
		// author.
		mFromFull = ViewUtils.optString(array, 20, mAuthor);
		mFolder = ViewUtils.optInt(array, 16, 0);
		if (mAuthor != null) {
			try {
				mAuthor = HeaderDecoder.decode(mAuthor);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (mFromFull != null) {
			try {
				mFromFull = HeaderDecoder.decode(mFromFull);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		mToFull = ViewUtils.optString(array, 22, "");
		if (mToFull != null) {
			try {
				mToFull = HeaderDecoder.decode(mToFull);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mSubject = ViewUtils.optString(array, 9, null);
		if (mSubject != null) {
			try {
				mSubject = HeaderDecoder.decode(mSubject);
				// Truncation runs after decoding, so the limit counts decoded characters.
				checkSubjectMaxLength();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// seconds from the array, current time by default
		mMillis = ViewUtils.optLong(array, 10, System.currentTimeMillis() / 1000) * 1000L;
		mDate = new Date(mMillis);
		mIsFlagged = ViewUtils.optInt(array, 15, 0) == 1;
		// When the author is missing or empty, it is taken from index 21 for sent and drafts
		// folders and from index 19 otherwise, then decoded.
		if (mAuthor == null || mAuthor.length() == 0) {
			// The folder is read again here as a long, while mFolder was read as an int.
			final long folderId = ViewUtils.optLong(array, 16, 0L);
			if (folderId == MailBoxFolder.FOLDER_ID_SENT || folderId == MailBoxFolder.FOLDER_ID_DRAFTS) {
				mAuthor = ViewUtils.optString(array, 21, null);
			} else {
				mAuthor = ViewUtils.optString(array, 19, null);
			}

			if (mAuthor != null && mAuthor.length() > 0) {
				try {
					mAuthor = HeaderDecoder.decode(mAuthor);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Example: a 1200-character subject becomes its first 1000 characters plus "...", 1003 in
	 * total; a subject of exactly 1000 is kept.
	 */
	private void checkSubjectMaxLength() {
		if (mSubject != null && mSubject.length() > MAX_SUBJECT_LENGTH) {
			mSubject = mSubject.substring(0, MAX_SUBJECT_LENGTH) + "...";
		}
	}

	public boolean hasAttaches() {
		return mHasAttaches;
	}

	public String getAuthor() {
		return mAuthor;
	}

	public Date getmDate() {
		return mDate;
	}

	public void setmDate(Date mDate) {
		this.mDate = mDate;
	}

	public long getMillis() {
		return mMillis;
	}

	@Override
	public String getId() {
		return mId;
	}

	public String getSubject() {
		// Truncates on read as well, because deserialize assigns mSubject without the check.
		checkSubjectMaxLength();
		return mSubject;
	}

	public boolean isChecked() {
		return mIsChecked;
	}

	public boolean isFlagged() {
		return mIsFlagged;
	}

	public boolean isForwarded() {
		return mIsForwarded;
	}

	public boolean isNew() {
		return mIsNew;
	}

	public boolean isReplied() {
		return mIsReplied;
	}

	public void setChecked(boolean isChecked) {
		mIsChecked = isChecked;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, which leaves out mIsChecked, mMillis and mToFull, so
		// selection state and recipients never affect equality; each boolean adds 1231 or 1237.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((accountName == null) ? 0 : accountName.hashCode());
		result = prime * result + ((mAuthor == null) ? 0 : mAuthor.hashCode());
		result = prime * result + ((mDate == null) ? 0 : mDate.hashCode());
		result = prime * result + (mHasAttaches ? 1231 : 1237);
		result = prime * result + ((mFromFull == null) ? 0 : mFromFull.hashCode());
		result = prime * result + ((mId == null) ? 0 : mId.hashCode());
		result = prime * result + (mIsFlagged ? 1231 : 1237);
		result = prime * result + (mIsForwarded ? 1231 : 1237);
		result = prime * result + (mIsNew ? 1231 : 1237);
		result = prime * result + (mIsReplied ? 1231 : 1237);
		result = prime * result + ((mLetterDate == null) ? 0 : mLetterDate.hashCode());
		// Folds the 64-bit folder id into an int by xoring its upper and lower halves.
		result = prime * result + (int) (mFolder ^ (mFolder >>> 32));
		result = prime * result + mPriority;
		// Hashes the possibly truncated subject.
		result = prime * result + ((getSubject() == null) ? 0 : getSubject().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof MailMessage))
			return false;
		MailMessage other = (MailMessage) obj;
		if (accountName == null) {
			if (other.accountName != null)
				return false;
		} else if (!accountName.equals(other.accountName))
			return false;
		if (mAuthor == null) {
			if (other.mAuthor != null)
				return false;
		} else if (!mAuthor.equals(other.mAuthor))
			return false;
		if (mDate == null) {
			if (other.mDate != null)
				return false;
		} else if (!mDate.equals(other.mDate))
			return false;
		if (mHasAttaches != other.mHasAttaches)
			return false;
		if (mFolder != other.mFolder)
			return false;
		if (mFromFull == null) {
			if (other.mFromFull != null)
				return false;
		} else if (!mFromFull.equals(other.mFromFull))
			return false;
		if (mId == null) {
			if (other.mId != null)
				return false;
		} else if (!mId.equals(other.mId)) {
			return false;
		}
		if (mIsFlagged != other.mIsFlagged) {
			return false;
		}
		if (mIsForwarded != other.mIsForwarded) {
			return false;
		}
		if (mIsNew != other.mIsNew) {
			return false;
		}
		if (mIsReplied != other.mIsReplied) {
			return false;
		}
		if (mLetterDate == null) {
			if (other.mLetterDate != null) {
				return false;
			}
		} else if (!mLetterDate.equals(other.mLetterDate)) {
			return false;
		}
		if (mPriority != other.mPriority) {
			return false;
		}
		// Subjects are compared after truncation through getSubject, so two subjects longer than
		// 1000 characters that share their first 1000 compare as equal.
		if (mSubject == null) {
			if (other.getSubject() != null) {
				return false;
			}
		} else if (!getSubject().equals(other.getSubject())) {
			return false;
		}
		return true;
	}

	public void setFlagged(boolean isFlagged) {
		mIsFlagged = isFlagged;

	}

	public void setIsNew(boolean isNew) {
		mIsNew = isNew;

	}

	public void setForwarded(boolean isForwarded) {
		mIsForwarded = isForwarded;
	}

	public void setReplied(boolean isReplied) {
		mIsReplied = isReplied;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	/** only fields */
	public void serialize(DataOutputStream out) throws IOException {
		out.writeUTF(mId != null ? mId : "");
		out.writeBoolean(mIsChecked);
		out.writeBoolean(mIsFlagged);
		out.writeBoolean(mHasAttaches);
		out.writeBoolean(mIsNew);
		out.writeBoolean(mIsForwarded);
		out.writeBoolean(mIsReplied);
		out.writeUTF(mAuthor != null ? mAuthor : "");
		out.writeUTF(mFromFull != null ? mFromFull : "");
		out.writeUTF(getSubject() != null ? getSubject() : "");
		out.writeLong(mMillis);
	}

	/** only fields */
	public void deserialize(DataInputStream in) throws IOException {
		mId = in.readUTF();
		mIsChecked = in.readBoolean();
		mIsFlagged = in.readBoolean();
		mHasAttaches = in.readBoolean();
		mIsNew = in.readBoolean();
		mIsForwarded = in.readBoolean();
		mIsReplied = in.readBoolean();
		mAuthor = in.readUTF();
		mFromFull = in.readUTF();
		mSubject = in.readUTF();
		mMillis = in.readLong();
	}

	private static final Uri CONTENT_URI = Uri.parse("content://com.my.mailbox.content/account");
	static final String CONTENT_URI_PATH = "mail";

	/**
	 * Uses the literal account segment "any" for a URI not bound to one account.
	 */
	public static Uri getContentUri() {
		return MailMessage.getContentUri("any");
	}

	/**
	 * Example: account a yields the base URI followed by /a/mail.
	 */
	public static Uri getContentUri(String account) {
		return Uri.withAppendedPath(CONTENT_URI, account + "/" + CONTENT_URI_PATH);
	}

	/**
	 * Takes the folder URI from UriMapper and appends the folder id as a numeric path segment.
	 */
	public static Uri getContentUri(final String account, final long folderId) {
		return ContentUris.withAppendedId(UriMapper.getFolderContentUri(account), folderId);
	}

	/**
	 * Appends the message id as one more path segment after the account's mail URI.
	 */
	public static Uri getContentUri(String account, String withId) {
		return Uri.withAppendedPath(getContentUri(account), withId);
	}

	@Override
	public void setId(String id) {
		mId = id;
	}

	public static final String TABLE_NAME = "mail_message";

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message";

	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.my.mailbox.content.mail_message";

	@Override
	public String toString() {
		return "MailMessage [mId=" + mId + ", mAcc=" + accountName + "]";
	}

	@Override
	public int compareTo(MailMessage another) {
		return another.getId().compareTo(getId());
	}

	/**
	 * For sent and drafts, returns the first parsed recipient address. Otherwise, or when the
	 * recipients parse to nothing, it returns the first sender address. If neither yields an
	 * address, the raw sender string is returned, which may be null.
	 */
	public String getEmail() {
		if ((mFolder == MailBoxFolder.FOLDER_ID_SENT || mFolder == MailBoxFolder.FOLDER_ID_DRAFTS) && mToFull != null) {
			Address[] addresses = AddressParser.parse(mToFull);
			if (addresses.length > 0) {
				return addresses[0].getAddress();
			}
		}

		if (mFromFull != null) {
			Address[] addresses = AddressParser.parse(mFromFull);
			if (addresses.length > 0) {
				return addresses[0].getAddress();
			}
		}
		return mFromFull;
	}

	/**
	 * Unlike getEmail there is no fallback: sent and drafts with a non-null recipient header use
	 * only recipients, even when they parse to nothing, and all other cases use only the sender;
	 * the list is empty when the chosen header is null.
	 */
	public List<String> getEmails() {
		List<String> emails = new ArrayList<String>();
		if ((mFolder == MailBoxFolder.FOLDER_ID_SENT || mFolder == MailBoxFolder.FOLDER_ID_DRAFTS) && mToFull != null) {
			Address[] addresses = AddressParser.parse(mToFull);
			for (Address address : addresses) {
				emails.add(address.getAddress());
			}
		} else {
			if (mFromFull != null) {
				Address[] addresses = AddressParser.parse(mFromFull);
				for (Address address : addresses) {
					emails.add(address.getAddress());
				}
			}
		}
		return emails;
	}

	/**
	 * Follows the same header choice as getEmail but returns the display name of the first
	 * address, and an empty string when no address is found.
	 */
	public String getName() {
		if ((mFolder == MailBoxFolder.FOLDER_ID_SENT || mFolder == MailBoxFolder.FOLDER_ID_DRAFTS) && mToFull != null) {
			Address[] addresses = AddressParser.parse(mToFull);
			if (addresses.length > 0) {
				return addresses[0].getPersonal();
			}
		}

		if (mFromFull != null) {
			Address[] addresses = AddressParser.parse(mFromFull);
			if (addresses.length > 0) {
				return addresses[0].getPersonal();
			}
		}
		return "";
	}

	/**
	 * The annotation marks this as an image for the list adapter, loaded from the network with the
	 * list avatar drawable as its resource id; the URL is built from getEmail and getName.
	 */
	@DataViewBinder.AdapterData(type = DataViewBinder.AdapterData.AdapterDataType.IMAGE, resourceType = ImageDownloadInterface.ResourceType.INTERNET_CONTENT, resourceId = R.drawable.list_avatar)
	public String getAvatarUrl(Context context, int size) {
		return AvatarUrlCreator.createAvatarUrl(context, getEmail(), getName(), size);
	}

	public long getFolder() {
		return mFolder;
	}

	public void setmFolder(long mFolder) {
		this.mFolder = mFolder;
	}


}
