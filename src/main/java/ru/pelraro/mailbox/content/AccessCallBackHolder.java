/*
 * Forwards access-denied events for a login or a mail folder to an error delegate, along with an
 * access callback; both are held through weak references, so the holder does not keep them alive.
 */
package ru.pelraro.mailbox.content;

import java.lang.ref.WeakReference;

public class AccessCallBackHolder {

    private WeakReference<AccessibilityErrorDelegate> mErrorListener;
    private WeakReference<AccessCallBack> mAccessCallBack;

    public AccessCallBackHolder(AccessibilityErrorDelegate errorListener, AccessCallBack accessCallBack) {
        mErrorListener = new WeakReference<AccessibilityErrorDelegate>(errorListener);
        mAccessCallBack = new WeakReference<AccessCallBack>(accessCallBack);
    }

    public void onAuthAccessDenied(String login) {
        if (mErrorListener.get() != null) {
            // The callback is passed even if it has already been cleared, so the delegate may
            // receive null.
            mErrorListener.get().onAuthAccessDenied(login, mAccessCallBack.get());
        }
    }

    public void onFolderAccessDenied(MailBoxFolder mailBoxFolder){
        if (mErrorListener.get() != null && mailBoxFolder != null){
            mErrorListener.get().onFolderAccessDenied(mailBoxFolder, mAccessCallBack.get());
        }
    }
}
