/*
 * Gets message content once loaded; MailBoxManager passes it to every registered listener.
 */
package ru.pelraro.mailbox;

import ru.pelraro.mailbox.content.MailMessageContent;

public interface MessageContentListener {
	public void onMessageContent(MailMessageContent body);
}
