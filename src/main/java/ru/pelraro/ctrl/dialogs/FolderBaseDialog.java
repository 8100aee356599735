/*
 * Gives dialog subclasses two mail operations, each wrapped in an AccessibilityAction and handed
 * to the host activity's SimpleAccessor, which runs it with a holder. Both helpers need onAttach
 * to have run first, because that is where the accessor and the data manager are taken from the
 * activity and the application; called earlier, they would use null fields.
 */
package ru.pelraro.ctrl.dialogs;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.DialogFragment;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.BaseMailActivity;

/**
 * A dialog that moves mails: to Spam, or to another folder, through the host's access checks.
 */
public abstract class FolderBaseDialog extends DialogFragment {

    protected SimpleAccessor accessor;
    private CommonDataManager dataManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast means every host activity must be a BaseMailActivity; any other host fails here
        // with a ClassCastException.
        accessor = ((BaseMailActivity) activity).getAccessor();
        dataManager = ((MailApplication) activity.getApplication()).getDataManager();
    }

    protected void moveToSpam(final String[] mailIds) {
        accessor.access(new AccessibilityAction() {
            @Override
            public void access(AccessCallBackHolder holder) throws AccessibilityException {
                dataManager.markAsSpam(holder, mailIds);
            }
        });
    }

    protected void moveToFolder(final long folderId, final String[] mailIds) {
        accessor.access(new AccessibilityAction() {
            @Override
            public void access(AccessCallBackHolder holder) throws AccessibilityException {
                dataManager.moveMail(holder, folderId, mailIds);
            }
        });
    }
}
