/*
 * ORMLite entity for the sessions table, keyed by the session cookie value and linked to its
 * owning MailboxProfile. It holds a sign/token pair for each of three message actions: sent, move
 * and bounce. handleSignsAndTokens passes a server response to the inner TokenParser, which finds
 * fields named with the form_sign_ or form_token_ prefixes and writes their values into those six
 * fields. The class also builds per-login content URIs and the cookie header. Equality and hashing
 * depend only on the cookie value.
 */
package ru.pelraro.mailbox.content;

import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import ru.pelraro.Log;

/**
 * Describes table sessions
 */
@DatabaseTable(tableName = Session.TABLE_NAME)
@Log.LogConfig(level = Log.Level.W, logTag = "Cookie")
public class Session implements Serializable, Comparable<Session> {

    /**
     * The parser is an inner class, not static, so setSecureFields writes straight into the fields
     * of the Session that owns it.
     */
    private class TokenParser {
        private static final String FORM_SIGN = "form_sign_";
        private static final String FORM = "form_";
        private static final String FORM_TOKEN = "form_token_";

        /**
         * Example: for the input "form_sign_sentmsg": "abc", the field name runs up to the closing
         * quote; from the first ':' after it, characters are collected until ',' or '}', with
         * quotes and colons dropped. That gives " abc", trimmed to "abc" and stored as
         * signSentMsg.
         */
        public void handleSignsAndTokens(String pServerResponse) {
            if (pServerResponse == null || pServerResponse.length() <= 0) {
                return;
            }
            try {
                StringBuffer buffer = new StringBuffer();
                int i = 0;
                while (true) {
                    // Searching resumes from i, which is left either on the quote after a skipped
                    // name or on the character that ended the last value. Every match therefore
                    // moves the scan forward.
                    int start = pServerResponse.indexOf(FORM, i);
                    if (start < 0) {
                        break;
                    }
                    // If no quote follows, i becomes -1 and substring throws; the catch below then
                    // ends parsing, and values already stored are kept.
                    i = pServerResponse.indexOf('"', start);
                    String fieldName = pServerResponse.substring(start, i).trim();
                    if (fieldName.contains(FORM_SIGN) || fieldName.contains(FORM_TOKEN)) {
                        // The colon is searched from the start of the field name, so the first ':'
                        // after the name marks where the value begins.
                        int correctColumnIndex = pServerResponse.indexOf(':', start);
                        if (correctColumnIndex > 0) {
                            buffer.setLength(0);
                            // Reusing i as the cursor moves the outer search past the value. If
                            // the value runs to the end of the input, the next indexOf fails and
                            // the loop ends.
                            for (i = correctColumnIndex; i < pServerResponse.length(); ++i) {
                                char c = pServerResponse.charAt(i);
                                // A value can contain neither ',' nor '}', and any quote or colon
                                // inside it is removed.
                                if (c == ',' || c == '}') {
                                    break;
                                } else if (c != '"' && c != ':') {
                                    buffer.append(c);
                                }
                            }
                            setSecureFields(fieldName, buffer.toString().trim());
                        }
                    }
                }
            } catch (Throwable throwable) {
                // malformed input is ignored
            }
        }

        /**
         * Only exact matches with the six known names are stored; other names that merely contain
         * a prefix are ignored.
         */
        private void setSecureFields(String fieldName, String fieldValue) {
            if (fieldName.equals(SIGN_BOUNCEMSG)) {
                signBounceMsg = fieldValue;
            } else if (fieldName.equals(SIGN_MOVEMSG)) {
                signMoveMsg = fieldValue;
            } else if (fieldName.equals(SIGN_SENTMSG)) {
                signSentMsg = fieldValue;
            } else if (fieldName.equals(TOKEN_BOUNCEMSG)) {
                tokenBounceMsg = fieldValue;
            } else if (fieldName.equals(TOKEN_MOVEMSG)) {
                tokenMoveMsg = fieldValue;
            } else if (fieldName.equals(TOKEN_SENTMSG)) {
                tokenSentMsg = fieldValue;
            }
        }

    }

    private static final String CONTENT_URI_PATH = "session";
    public static final String COOKIE_DOMAIN = ".portal.example";
    public static final String ACCOUNT_ID = "account_id";
    public static final String TABLE_NAME = "sessions";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.my.mailbox.content." + TABLE_NAME;
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.my.mailbox.content." + TABLE_NAME;
    private static final Uri CONTENT_URI = Uri.parse("content://com.my.mailbox.content/account");

    public static final Log LOG = Log.getLog(Session.class);

    public static Uri getContentUri(String login) {
        // For login x this yields the base account URI followed by x/session.
        return Uri.withAppendedPath(CONTENT_URI, login + "/" + CONTENT_URI_PATH);
    }

    public static Uri getContentUri(String login, String folderName) {
        return Uri.withAppendedPath(CONTENT_URI, login + "/" + CONTENT_URI_PATH + "/" + folderName);
    }

    /**
     * The cookie value is the primary key, so setCookieValue changes the row identity as well as
     * equals and hashCode.
     */
    @DatabaseField(columnName = "_id", id = true)
    private String cookieValue;

    /**
     * With foreignAutoRefresh, ORMLite loads the owning profile whenever a session is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = ACCOUNT_ID)
    private MailboxProfile profile;

    @DatabaseField
    private String signSentMsg;
    @DatabaseField
    private String tokenSentMsg;

    @DatabaseField
    private String signMoveMsg;
    @DatabaseField
    private String tokenMoveMsg;

    @DatabaseField
    private String signBounceMsg;
    @DatabaseField
    private String tokenBounceMsg;

    /**
     * Has no DatabaseField annotation, so it lives only in memory and is not stored with the row.
     */
    private String mTokenNewApi;

    /**
     * Marked transient, so it is left out of Java serialization; both constructors create it.
     */
    private transient final TokenParser parser;
    public static final String SIGN_SENTMSG = "form_sign_sentmsg";
    public static final String TOKEN_SENTMSG = "form_token_sentmsg";
    public static final String SIGN_BOUNCEMSG = "form_sign_bouncemsg";
    public static final String TOKEN_BOUNCEMSG = "form_token_bouncemsg";
    public static final String SIGN_MOVEMSG = "form_sign_movemsg";
    public static final String TOKEN_MOVEMSG = "form_token_movemsg";

    public void setProfile(MailboxProfile p) {
        this.profile = p;
    }

    // for ORMLite
    public Session() {
        parser = new TokenParser();
    }

    /**
     * @param profile the owner account
     */
    public Session(MailboxProfile profile, String cookieValue) {
        this.profile = profile;
        this.cookieValue = cookieValue;
        parser = new TokenParser();
    }

    public String getTokenNewApi() {
        return mTokenNewApi;
    }

    public void setTokenNewApi(String newApi) {
        this.mTokenNewApi = newApi;
    }

    public String getCookieValue() {
        return cookieValue;
    }

    public void setCookieValue(String cookieValue) {
        this.cookieValue = cookieValue;
    }

    public String getSignSentMsg() {
        return signSentMsg;
    }

    public String getTokenSentMsg() {
        return tokenSentMsg;
    }

    public String getSignMoveMsg() {
        return signMoveMsg;
    }

    public String getTokenMoveMsg() {
        return tokenMoveMsg;
    }

    public String getSignBounceMsg() {
        return signBounceMsg;
    }

    public String getTokenBounceMsg() {
        return tokenBounceMsg;
    }

    public String getCookieHeader() {
        // Builds a cookie header string from the cookie name, the current cookie value and
        // COOKIE_DOMAIN.
        return "Mpop=" + getCookieValue() + ";domain=" + COOKIE_DOMAIN;
    }

    public void handleSignsAndTokens(String html) {
        parser.handleSignsAndTokens(html);
    }

    @Override
    public String toString() {
        return "Session [cookieValue=" + cookieValue + ", signSentMsg=" + signSentMsg + ", tokenSentMsg="
                + tokenSentMsg + ", signMoveMsg=" + signMoveMsg + ", tokenMoveMsg=" + tokenMoveMsg
                + ", signBounceMsg=" + signBounceMsg + ", tokenBounceMsg=" + tokenBounceMsg + "]";
    }

    /**
     * Copies the cookie, all six sign/token values and the new-API token, but leaves profile unset
     * in the copy.
     */
    public Session getCopy() {
        Session copy = new Session();
        copy.cookieValue = cookieValue;
        copy.signSentMsg = signSentMsg;
        copy.signBounceMsg = signBounceMsg;
        copy.signMoveMsg = signMoveMsg;
        copy.tokenSentMsg = tokenSentMsg;
        copy.tokenBounceMsg = tokenBounceMsg;
        copy.tokenMoveMsg = tokenMoveMsg;
        copy.mTokenNewApi = mTokenNewApi;
        return copy;
    }

    @Override
    public int compareTo(Session another) {
        return 0;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only cookieValue feeds the hash, matching equals. A null cookie gives 31 * 1 + 0 = 31.
        result = prime * result + ((cookieValue == null) ? 0 : cookieValue.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Session))
            return false;
        Session other = (Session) obj;
        // Two sessions whose cookie values are both null count as equal.
        if (cookieValue == null) {
            if (other.cookieValue != null)
                return false;
        } else if (!cookieValue.equals(other.cookieValue))
            return false;
        return true;
    }
}
