/*
 * Holds one mail message for display and stores it through ORMLite in the mail_message_content
 * table. The JSON constructor fills every header, flag and body field from a server response. It
 * decodes most address and subject headers with HeaderDecoder, trims the plain-text body in two
 * passes and builds the attachment collection, which receives this object as its owner. The
 * no-argument constructor leaves the fields for ORMLite to fill. Getters expose the values, and
 * canReplyAll works out whether a reply-all target exists. The subject is capped at 1000
 * characters when it is parsed and again each time it is read.
 */
package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pelraro.Log;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.AttachFiles;
import ru.pelraro.util.HeaderDecoder;
import ru.pelraro.util.ViewUtils;

/*

 -- Message structure  ---
 - plain text for view
 - html part
 - attachments list
 */
@Log.LogConfig(tag = "MailMessageContent", level = Log.Level.I)
@DatabaseTable(tableName = "mail_message_content")
public class MailMessageContent implements BaseColumns, Serializable, Identifier<String> {
    /**
     * Fixed so serialized instances stay readable after the class changes.
     */
    private static final long serialVersionUID = -3517098419334547274L;

    private static final Log LOG = Log.forClass(MailMessageContent.class);
    public static final String TABLE_NAME = "mail_message_content";

    static final String CONTENT_URI_PATH = "body";

    /**
     * MIME types a content provider reports for a set of messages and for a single message,
     * following the Android cursor dir/item convention.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message_content";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.my.mailbox.content.mail_message_content";

    /**
     * Column names; the annotations below use either these constants or literal strings with the
     * same text, so renaming a column means changing both.
     */
    private static final String COL_NAME_TO_LIST = "to_list";
    private static final String COL_NAME_RESENT_FROM = "resent_from";
    private static final String COL_NAME_RESENT_COMMENT = "resent_comment";
    private static final String COL_NAME_SUBJECT_FWD = "subject_fwd";
    private static final String COL_NAME_NEXT_ID = "next_id";
    private static final String COL_NAME_ATTACHMENTS_LIST = "attachments";
    private static final String COL_NAME_HAS_HTML = "hasHtml";
    private static final String COL_NAME_COPY = "copy";
    private static final String COL_NAME_DATE_FULL = "date_full";
    private static final String COL_NAME_FROM = "from";
    private static final String COL_NAME_FROM_FULL = "from_full";
    private static final String COL_NAME_IS_FLAGGED = "is_flagged";
    private static final String COL_NAME_IS_FORWARDED = "is_forwarded";
    private static final String COL_NAME_IS_REPLIED = "is_replied";
    private static final String COL_NAME_IS_UNREADED = "is_unreaded";
    private static final String COL_NAME_LET_BODY_HTML = "let_body_html";
    private static final String COL_NAME_LET_BODY_PLAIN = "let_body_plain";
    private static final String COL_NAME_PREV_ID = "prev_id";
    private static final String COL_NAME_QUOTE_STRING = "quote_string";
    private static final String COL_NAME_REPLAY_ALL_CC = "reply_all_cc";
    private static final String COL_NAME_REPLAY_ALL_TO = "reply_all_to";
    private static final String COL_NAME_REPLY_TO = "reply_to";
    private static final String COL_NAME_RESENT_DATE = "resent_date";
    private static final String COL_NAME_RESENT_TO = "resent_to";
    private static final String COL_NAME_SUBJECT = "subject";
    private static final String COL_NAME_SUBJECT_RE = "subject_re";
    private static final String COL_NAME_TO = "to";


    /**
     * Integer primary key of the table, read and written through getGeneratedId and
     * setGeneratedId; the server's message id is kept separately in mMailId.
     */
    @DatabaseField(columnName = "id", id = true)
    int _id;

    /**
     * 1 when the message has an HTML part; it starts at 1 for objects built by the no-argument
     * constructor, while the JSON constructor uses 0 when has_html_part is absent.
     */
    @DatabaseField(columnName = "hasHtml")
    public int m_HasHtmlPart = 1;

    @DatabaseField(columnName = "reply_all_to")
    public String mReplyAllTo;

    @DatabaseField(columnName = "reply_all_cc")
    public String mReplyAllCC;

    /**
     * Server message id, stored in the column _id to match BaseColumns._ID; it is unique but is
     * not the table key, and getId and setId read and write this value.
     */
    @DatabaseField(columnName = "_id", id = false, unique = true, dataType = DataType.STRING)
    private String mMailId;

    /**
     * Folder id from the JSON; it has no DatabaseField, so objects read back from the table report
     * 0.
     */
    private long mFolderId;

    @DatabaseField(columnName = "next_id", canBeNull = true)
    public String mNextMessageId;

    @DatabaseField(columnName = "prev_id", canBeNull = true)
    public String mPrevMessageId;

    @DatabaseField(columnName="is_unreaded")
    public boolean mIsUnreaded;

    @DatabaseField(columnName="is_flagged")
    private boolean mIsFlagged;

    @DatabaseField(columnName="is_replied")
    private boolean mIsReplied;

    @DatabaseField(columnName="is_forwarded")
    private boolean mIsForwarded;

    /**
     * Message date in milliseconds; the JSON carries seconds, which the constructor multiplies by
     * 1000.
     */
    @DatabaseField(columnName = "date_full")
    public long mMillis;

    @DatabaseField(columnName = "to")
    private String mTo;

    @DatabaseField(columnName = "from")
    private String mFrom;

    @DatabaseField(columnName = "copy")
    public String mCC;

    @DatabaseField(columnName = COL_NAME_TO_LIST)
    private String mToList;    

    @DatabaseField(columnName = "from_full")
    private String mFromFull;

    @DatabaseField(columnName = "subject")
    private String mSubject;

    @DatabaseField(columnName = "resent_to")
    private String mReSentTo;

    @DatabaseField(columnName = COL_NAME_RESENT_FROM)
    private String mReSentFrom;

    @DatabaseField(columnName = "resent_date")
    private String mReSentDate;

    @DatabaseField(columnName = COL_NAME_RESENT_COMMENT)
    private String mReSendComment;

    @DatabaseField(columnName = "reply_to")
    private String mReplyTo;

    @DatabaseField(columnName = "subject_re")
    private String mSubjectRe;

    @DatabaseField(columnName = COL_NAME_SUBJECT_FWD)
    private String mSubjectFwd;

    @DatabaseField(columnName = "let_body_html")
    private String mLetBodyHtml;

    @DatabaseField(columnName = "let_body_plain")
    private String mLetBodyPlain;

    @DatabaseField(columnName = "quote_string")
    private String mQuoteString;

    /**
     * Loaded eagerly with the row; it starts as an empty list so getAttachCount works before
     * anything is assigned, and the JSON constructor replaces it.
     */
    @ForeignCollectionField(columnName = COL_NAME_ATTACHMENTS_LIST, eager = true)
    private Collection<Attach> mAttachments = new ArrayList<Attach>();

    /**
     * Neither this nor mAttachmentHtml is a DatabaseField, so both hold values only on objects
     * built from JSON or deserialized from Java serialization.
     */
    private String mStyleForMessage;

    private String mAttachmentHtml;

    /**
     * Used by ORMLite, which needs a no-argument constructor; the reply-all fields start empty
     * rather than null, so canReplyAll finds no recipients.
     */
    public MailMessageContent(){
        mReplyAllTo = "";
        mReplyAllCC = "";
    }

	/**
	 * Missing string keys fall back to null and missing numeric keys to 0, so HeaderDecoder.decode
	 * is called with null for absent headers.
	 */
	public MailMessageContent(final JSONObject data) throws IOException {
        //json parsing
        mReplyAllTo = HeaderDecoder.decode(ViewUtils.getString(data, "ReplyAllTo", null));
        mReplyAllCC = HeaderDecoder.decode(ViewUtils.getString(data, "ReplyAllCC", null));
        mMailId = ViewUtils.getString(data, "Id", null);
        mFolderId = ViewUtils.getLong(data, "FolderId", 0L);
        mNextMessageId = ViewUtils.getString(data, "NextId", null);
        mPrevMessageId = ViewUtils.getString(data, "PrevId", null);
        mIsUnreaded = ViewUtils.getInt(data, "Unread", 0) == 1;      
        mIsFlagged = ViewUtils.getInt(data, "Flagged", 0) ==1;
        mIsReplied = ViewUtils.getInt(data, "Reply", 0) ==1;
        mIsForwarded = ViewUtils.getInt(data, "Forward", 0) == 1;
        
        // Read as an int, then multiplied inside the long field so the product cannot overflow:
        // 1500000000 seconds becomes 1500000000000 ms.
        mMillis = ViewUtils.getInt(data, "DateFull", 0);
        mMillis *= 1000;
        
        mTo = HeaderDecoder.decode(ViewUtils.getString(data, "To", null));
        mFrom = HeaderDecoder.decode(ViewUtils.getString(data, "From", null));
        mCC = HeaderDecoder.decode(ViewUtils.getString(data, "Cc", null));
        mToList = HeaderDecoder.decode(ViewUtils.getString(data, "ToList", null));
        
        mFromFull = HeaderDecoder.decode(ViewUtils.getString(data, "FromFull", null));

        mSubject = HeaderDecoder.decode(ViewUtils.getString(data, "Subject", null));
        // Runs right after decoding so an over-long subject is cut before it is stored.
        checkSubjectMaxLength();
                
        // The resent headers are kept as received, without HeaderDecoder.
        mReSentTo = ViewUtils.getString(data, "ReSentTo", null);
        mReSentFrom = ViewUtils.getString(data, "ReSentFrom", null);
        mReSentDate = ViewUtils.getString(data, "ReSentDate", null);
        mReSendComment = ViewUtils.getString(data, "ReSendComment", null);
        
        mReplyTo = HeaderDecoder.decode(ViewUtils.getString(data, "ReplyTo", null));
        // Turns escaped angle brackets back into literal ones, so a bracketed address shows with
        // its brackets.
        if (mReplyTo != null)
            mReplyTo = mReplyTo.replace("&lt;", "<").replace("&gt;", ">");
        mSubjectRe = HeaderDecoder.decode(ViewUtils.getString(data, "SubjectRe", null));
        mSubjectFwd = HeaderDecoder.decode(ViewUtils.getString(data, "SubjectFwd", null));
        mLetBodyHtml = ViewUtils.getString(data, "let_body", null);                
        mLetBodyPlain = ViewUtils.getString(data, "let_body_converted", null);

        // First pass: trims newlines and tabs at both ends, see deleteOffsetsIfNeedIt.
        if (mLetBodyPlain != null)
            mLetBodyPlain = deleteOffsetsIfNeedIt();
        
        // Prefix for quoted lines in replies; it is "> " when the key is absent.
        mQuoteString = ViewUtils.getString(data, "quote_string", "> ");

        // Second pass: removes leading newlines and spaces left after the first pass. For example
        // "\n  Hi\t" becomes "  Hi" in the first pass and "Hi" here. A body made only of these
        // characters is left unchanged, because substring runs only when i < N.
        if (mLetBodyPlain != null && mLetBodyPlain.length() > 0 && (mLetBodyPlain.charAt(0) == '\n' || mLetBodyPlain.charAt(0) == ' ')) {
            final int N = mLetBodyPlain.length();
            int i = 0;
            while (i < N && (mLetBodyPlain.charAt(i) == '\n' || mLetBodyPlain.charAt(i) == ' ')) i++;

            if (i < N)
                mLetBodyPlain = mLetBodyPlain.substring(i);
        }

        mStyleForMessage = ViewUtils.getString(data, "style_for_message", null);

        mAttachmentHtml = ViewUtils.getString(data, "Attachment_html", null);

        m_HasHtmlPart = ViewUtils.getInt(data, "has_html_part", 0);

        JSONArray jAttachList = ViewUtils.getJsonArray(data, "Attachments");
        // The attachment parser gets the array, the AttachmentHost value and this message as
        // owner.
        mAttachments = AttachFiles.parseAttachments(jAttachList, ViewUtils.getString(data, "AttachmentHost", null), this);
	}
	
	public String getNextMessageId() {
        return mNextMessageId;
    }

    public String getPrevMessageId() {
        return mPrevMessageId;
    }

    public String getReplyTo() {
        return mReplyTo;
    }

	/**
	 * Returns mLetBodyPlain without leading and trailing '\n' and '\t' characters; spaces are
	 * kept. If nothing else remains, it returns the untrimmed body instead of an empty string. On
	 * any exception it also returns the original body.
	 */
	private String deleteOffsetsIfNeedIt() {
		String body = mLetBodyPlain;
		try {

			int i = 0;
			while (i < mLetBodyPlain.length() && (mLetBodyPlain.charAt(i) == '\n' || mLetBodyPlain.charAt(i) == '\t'))
				i++;

			String newbody = mLetBodyPlain.substring(i);

			if (!newbody.equals("")) {
				i = newbody.length() - 1;

				while (i >= 0 && (newbody.charAt(i) == '\n' || newbody.charAt(i) == '\t'))
					--i;

				// i now points at the last kept character, so i + 1 is the exclusive end; for
				// "Hi\n\t", i stops at 1 and the result is "Hi".
				newbody = newbody.substring(0, i + 1);

				body = newbody;
			}

		} catch (Throwable e) {
		}

		return body;
	}

    public String getSubject() {
        // Re-applies the cap because ORMLite fills mSubject directly when it loads a row, without
        // the constructor's check.
        checkSubjectMaxLength();
        return mSubject;
    }

    public String getSubjectFwd() {
        return mSubjectFwd;
    }

    public String getSubjectRe() {
        return mSubjectRe;
    }
	
	public String getQuoteString() {
		return mQuoteString;
	}
	
	public String getFromFull() {
		return mFromFull;
	}
	
	public String getFrom() {
		return mFrom;
	}
	
	public String getReplyAll() {
		return mReplyAllTo;
	}
	
	public String getTo() {
		return mTo;
	}
	
	public String getCC() {
		return mCC;
	}
	
	public boolean getFlagged() {
		return mIsFlagged;
	}
	
	public String getBodyHTML() {
		return mLetBodyHtml;
	}
	
	public String getBodyPlain() {
		return mLetBodyPlain;
	}

    public String getMailMessageId(){
        return mMailId;
    }

    public long getMailMessageFolderId(){
        return mFolderId;
    }
    
    public int getAttachCount(){
        return mAttachments.size();
    }

    public Collection<Attach> getAttachList() {
        return mAttachments;
    }

    public void setAttachments(Collection<Attach> attachments) {
        mAttachments = attachments;
    }

	/**
	 * True when any reply-all CC is present. Otherwise the reply-all To value must contain a
	 * comma, and its first '@' must come before the first comma. For example, '@' at index 1 and a
	 * comma at index 6 give true. A single entry with no comma gives false.
	 */
	public boolean canReplyAll() {
        boolean result = false;
        if(mReplyAllCC != null && mReplyAllCC.length() > 0){
            result = true;
        } else {
            if (mReplyAllTo != null && mReplyAllTo.length() != 0) {
                int index = mReplyAllTo.indexOf(',');
                result = index > -1 && mReplyAllTo.indexOf('@') < index;
            }
        }
        return result;
	}

    /**
     * The Identifier id is the server message id, not the generated integer key.
     */
    @Override
    public String getId() {
        return mMailId;
    }

    @Override
    public void setId(String id) {
        mMailId = id;
    }

    @Override
    public String toString() {
        return "[ id = " + mMailId + ", folder = " + mFolderId + " ]";
    }

    public int getGeneratedId() {
        return _id;
    }

    public void setGeneratedId(int id) {
        _id = id;
    }

    /**
     * Keeps the first 1000 characters and appends "...", giving 1003 characters. Running it again
     * on that result yields the same string, so repeating it in getSubject changes nothing.
     */
    private void checkSubjectMaxLength() {
        if (mSubject != null && mSubject.length() > 1000) {
            mSubject = mSubject.substring(0, 1000) + "...";
        }
    }

    public long getFullDate() {
        return mMillis;
    }
}
