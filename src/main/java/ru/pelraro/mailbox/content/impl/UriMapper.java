/*
 * Maps content URIs under the "com.my.mailbox.content" authority to MIME type strings and builds
 * folder URIs. The static block fills one shared UriMatcher once per class load. getContentType
 * turns each match code into a collection (dir) or single-item prefix plus a table suffix, and
 * getGeneralContentType builds on it to collapse item types into their collection form.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.UriMatcher;
import android.net.Uri;

import ru.pelraro.mailbox.content.MailBoxFolder;

public class UriMapper {

	public static final String	CONTENT_ITEM_TYPE	= "vnd.android.cursor.item/vnd.com.my.mailbox.content.";
	/**
	 * Unlike CONTENT_ITEM_TYPE this field is not static, so isCollection and getGeneralContentType
	 * need a UriMapper instance.
	 */
	public final String			CONTENT_TYPE		= "vnd.android.cursor.dir/vnd.com.my.mailbox.content.";

	/**
	 * Shared by every instance; filled only in the static block below and only read afterwards.
	 */
	private static UriMatcher	sUriMatcher			= new UriMatcher(UriMatcher.NO_MATCH);

	private static final int	FOLDERS				= 1;
	private static final int	MAILS_ALL			= 2;
	private static final int	MAILS				= 3;
	private static final int	MAIL_ID				= 4;
	private static final int	MAIL_BODY_ID		= 5;
	private static final int	MAIL_ATTACHES		= 6;
	private static final int	MAIL_ATTACHE_ID		= 7;
	private static final int	ACCOUNTS			= 8;
	private static final int	ACCOUNT_ID			= 9;
	private static final int	SESSIONS			= 10;
	private static final int	SESSION_ID			= 11;
	private static final int	COLLECTORS			= 12;
	private static final int	COLLECTOR_ID		= 13;

	private static final String	FOLDER_TABLE_NAME	= "folder";
	private static final String	HEADER_TABLE_NAME	= "mail_message";
	private static final String	MESSAGE_TABLE_NAME	= "mail_message_content";
	private static final String	ACCOUNT_TABLE_NAME	= "accounts";
	private static final String	SESSION_TABLE_NAME	= "sessions";
	private static final String	COLLECTOR_TABLE_NAME	= "collector";

	static {
		// In these patterns "*" matches any one path segment and "#" only a numeric one, so
		// account and session keys can be any text but mail and attachment ids must be digits,
		// e.g. "account/bob/mail/42/body" matches MAIL_BODY_ID.
		sUriMatcher.addURI("com.my.mailbox.content", "account", ACCOUNTS);
		sUriMatcher.addURI("com.my.mailbox.content", "account/*", ACCOUNT_ID);
		sUriMatcher.addURI("com.my.mailbox.content", "account/*/session", SESSIONS);
		sUriMatcher.addURI("com.my.mailbox.content", "account/*/session/*", SESSION_ID);
		sUriMatcher.addURI("com.my.mailbox.content", "account/*/folder", FOLDERS);
		// A numeric folder id selects the mails of that folder, which is why MAILS is typed with
		// the header table below.
		sUriMatcher.addURI("com.my.mailbox.content", "account/*/folder/#", MAILS);
		sUriMatcher.addURI("com.my.mailbox.content", "account/*/mail", MAILS_ALL);
		sUriMatcher.addURI("com.my.mailbox.content", "account/*/mail/#", MAIL_ID);
		sUriMatcher.addURI("com.my.mailbox.content", "account/*/mail/#/body", MAIL_BODY_ID);
		sUriMatcher.addURI("com.my.mailbox.content", "account/*/mail/#/attachments", MAIL_ATTACHES);
		sUriMatcher.addURI("com.my.mailbox.content", "account/*/mail/#/attachment/#", MAIL_ATTACHE_ID);
		sUriMatcher.addURI("com.my.mailbox.content", "account/*/collector", COLLECTORS);
		sUriMatcher.addURI("com.my.mailbox.content", "account/*/collector/*", COLLECTOR_ID);
	}

	/**
	 * Example: "account/bob/session" matches SESSIONS and yields CONTENT_TYPE + "sessions"; an
	 * unregistered path throws instead of returning null.
	 */
	public String getContentType(Uri url) throws IllegalArgumentException {
		int type = sUriMatcher.match(url);

		final String ret;
		switch (type) {
		case UriMapper.FOLDERS:
			ret = (CONTENT_TYPE + FOLDER_TABLE_NAME);
			break;
		case UriMapper.MAILS_ALL:
			ret = (CONTENT_TYPE + HEADER_TABLE_NAME);
			break;
		case UriMapper.MAILS:
			ret = (CONTENT_TYPE + HEADER_TABLE_NAME);
			break;
		case UriMapper.MAIL_ID:
			ret = (CONTENT_ITEM_TYPE + HEADER_TABLE_NAME);
			break;
		case UriMapper.MAIL_BODY_ID:
			ret = (CONTENT_ITEM_TYPE + MESSAGE_TABLE_NAME);
			break;
		// Attachment codes return the bare prefix with no table suffix.
		case UriMapper.MAIL_ATTACHES:
			ret = (CONTENT_TYPE);
			break;
		case UriMapper.MAIL_ATTACHE_ID:
			ret = (CONTENT_ITEM_TYPE);
			break;
		case UriMapper.ACCOUNTS:
			ret = (CONTENT_TYPE + ACCOUNT_TABLE_NAME);
			break;
		case UriMapper.ACCOUNT_ID:
			ret = (CONTENT_ITEM_TYPE + ACCOUNT_TABLE_NAME);
			break;
		case UriMapper.SESSIONS:
			ret = (CONTENT_TYPE + SESSION_TABLE_NAME);
			break;
		case UriMapper.SESSION_ID:
			ret = (CONTENT_ITEM_TYPE + SESSION_TABLE_NAME);
			break;
		case UriMapper.COLLECTORS:
			ret = (CONTENT_TYPE + COLLECTOR_TABLE_NAME);
			break;
		case UriMapper.COLLECTOR_ID:
			ret = (CONTENT_ITEM_TYPE + COLLECTOR_TABLE_NAME);
			break;
		// UriMatcher reports a miss as NO_MATCH (-1), which lands here and appears in the message
		// as the matched value.
		default:
			throw new IllegalArgumentException("Unsupported uri " + url + ", matched value = " + type);
		}
		return ret;
	}

	/**
	 * The dir prefix is not a substring of the item prefix, so this works as a substring test on
	 * any value returned by getContentType.
	 */
	boolean isCollection(String contentType) {
		return contentType.contains(CONTENT_TYPE);
	}

	public String getGeneralContentType(Uri uri) {
		String contentType = getContentType(uri);
		// Example: "account/bob/mail/42" gives CONTENT_ITEM_TYPE + "mail_message", which becomes
		// CONTENT_TYPE + "mail_message"; collection types pass through unchanged, and unmatched
		// URIs throw from getContentType.
		return !isCollection(contentType) ? contentType.replace(CONTENT_ITEM_TYPE, CONTENT_TYPE) : contentType;
	}

	public static Uri getFolderContentUri(String accountLogin) {
		// Appends the path "<accountLogin>/folder" to the folder base URI.
		return Uri.withAppendedPath(MailBoxFolder.CONTENT_URI, accountLogin + "/" + FOLDER_TABLE_NAME);
	}

	public static Uri getFolderContentUri() {
		// Uses the literal login "any" as the account segment.
		return getFolderContentUri("any");
	}
}
