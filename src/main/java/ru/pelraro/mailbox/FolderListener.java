/*
 * Callback contract for screens that show folders and search results. MailBoxManager calls its
 * registered listeners from last added to first; for errors it stops at the first one whose
 * onErrorHandled returns true.
 */
package ru.pelraro.mailbox;

import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.contact.Contact;

public interface FolderListener {

    public void onMessagesLoaded(List<MailMessage> messages);
	public void onContactsLoaded(int requestId, Vector<Contact> contacts);

    public void onStringResult(int requestId, String url, String result);
	public void onContactsUpdated(Vector<Contact> contacts);
	public void onJsonResult(int requestId, JSONObject result);
	
	/**
	 * profile is filled in by MailBoxManager from the current mailbox context, not supplied by the
	 * request.
	 */
	public void onSearchResult(int requestId, MailboxProfile profile, Vector<MailMessage> messages, int offset, int lastRead, MailboxSearch search, int resultCode);

    // returns true when the error was handled and no further listener should be notified
    public boolean onErrorHandled(int requestId, Exception e);

    public void onRefresh();
	public void onSyncDone();

    public void onUpdate();

    public void onReset();
}
