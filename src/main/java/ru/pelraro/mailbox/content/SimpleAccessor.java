package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Runs an action and turns a failed access check into a request to the delegate: a folder
 * password for a locked folder, a login otherwise. The callback is handed on so the delegate can
 * run the action again once access is granted.
 */
public class SimpleAccessor {
    private final AccessibilityErrorDelegate mDelegate;
    private final CommonDataManager mDataManager;

    public SimpleAccessor(AccessibilityErrorDelegate delegate, CommonDataManager dataManager) {
        mDelegate = delegate;
        mDataManager = dataManager;
    }

    public void access(AccessibilityAction action) {
        access(action, null);
    }

    public void access(AccessibilityAction action, AccessCallBack callBack) {
        // The callback may be null. The holder carries it to the delegate either way.
        AccessCallBackHolder holder = new AccessCallBackHolder(mDelegate, callBack);
        try {
            action.access(holder);
        } catch (FolderAccess.FolderAccessException e) {
            holder.onFolderAccessDenied(e.getInaccessibleFolder());
        } catch (AccessibilityException e) {
            MailboxProfile profile = mDataManager.getMailboxContext().getProfile();
            // The login is null when no account is set.
            holder.onAuthAccessDenied(profile == null ? null : profile.getLogin());
        }
    }
}
