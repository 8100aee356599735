/*
 * Stores one address book entry as an ORMLite row, indexed by account name so that an account's
 * contacts can be looked up. CONTENT_URI addresses the table through the mail content provider,
 * and getDisplayName picks the best available label.
 */
package ru.pelraro.mailbox.content.contact;

import android.net.Uri;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ru.pelraro.mailbox.content.MailContentProvider;

/**
 * An address book entry of an account, stored in the mail database.
 */
@DatabaseTable(tableName = Contact.TABLE_NAME)
public class Contact {

    public static final String TABLE_NAME = "contact";
    public static final Uri CONTENT_URI = Uri.parse("content://" + MailContentProvider.AUTHORITY + "/" + TABLE_NAME);

    @DatabaseField(columnName = "id", generatedId = true)
    private int mGeneratedId;

    @DatabaseField(columnName = "email")
    private String mEmail;

    @DatabaseField(columnName = "first_name")
    private String mFirstName;

    @DatabaseField(columnName = "last_name")
    private String mLastName;

    @DatabaseField(columnName = "nick")
    private String mNick;

    @DatabaseField(columnName = "priority")
    private int mPriority;

    @DatabaseField(columnName = "account", index = true)
    private String mAccount;

    // for ORMLite
    Contact() {
    }

    public Contact(String email, String firstName, String lastName, String nick, int priority, String account) {
        mEmail = email;
        mFirstName = firstName;
        mLastName = lastName;
        mNick = nick;
        mPriority = priority;
        mAccount = account;
    }

    public String getEmail() {
        return mEmail;
    }

    /**
     * First and last name, else the nick, else the address.
     */
    public String getDisplayName() {
        // The space is added only when both names are non-empty: first "Ann" with an empty last
        // name gives "Ann", and "Ann" with "Lee" gives "Ann Lee".
        String name = (TextUtils.isEmpty(mFirstName) ? "" : mFirstName)
                + (TextUtils.isEmpty(mFirstName) || TextUtils.isEmpty(mLastName) ? "" : " ")
                + (TextUtils.isEmpty(mLastName) ? "" : mLastName);
        // With no first or last name the string is empty, so the nick is used instead, and if that
        // is also empty the address is used, which may itself be null.
        if (name.isEmpty()) {
            name = TextUtils.isEmpty(mNick) ? mEmail : mNick;
        }
        return name;
    }
}
