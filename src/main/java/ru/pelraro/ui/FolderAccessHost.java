/*
 * Implemented by activities that host the folder password and login dialogs.
 */
package ru.pelraro.ui;

import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.MailBoxFolder;

interface FolderAccessHost {
	AccessCallBack getAccessCallBack();
	void onFolderAccessRetry(MailBoxFolder folder);
	void onFolderPasswordFinished();
}
