/*
 * Receives denied-access reports for a login or folder, each with a callback.
 */
package ru.pelraro.mailbox.content;

public interface AccessibilityErrorDelegate {
    void onAuthAccessDenied(String login, AccessCallBack accessCallBack);

    void onFolderAccessDenied(MailBoxFolder folderWithAccess, AccessCallBack accessCallBack);
}
