/*
 * Lists the mail folders other than the current one and moves the given messages into the folder
 * the user taps. The arguments carry the title, the message ids and the current folder id, and the
 * adapter is built inside an accessor action with that folder excluded. A tap moves the messages,
 * with the spam folder taking a separate move-to-spam path. It then reports the folder id to the
 * target fragment and, when an analytics event was supplied, sends that event with its source and
 * destination folders.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.my.mail.R;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;

import ru.pelraro.fragments.adapter.ExcludedFolderAdapter;
import ru.pelraro.fragments.adapter.MailFoldersAdapter;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.util.Flurry;

public class FolderSelectionDialog extends FolderBaseDialog {

    public static final String TAG = "FOLDER_SELECTION_DIALOG";
    /**
     * Result extra that holds the chosen folder id as a long.
     */
    public static String EXTRA_FOLDER_ID = "extra_folder_id";

    MailFoldersAdapter folderAdapter;

    public static FolderSelectionDialog newInstance(int title, long currentFolderId, String... mailIds) {
        FolderSelectionDialog dialog = new FolderSelectionDialog();
        dialog.setArguments(createArguments(title, currentFolderId, mailIds));
        return dialog;
    }

    /**
     * The event gets its source folder here and its destination on click; a null event is stored
     * as null, and then nothing is sent.
     */
    public static FolderSelectionDialog newInstance(Flurry.QuickActionMoveEvent flurryEvent, int title, long currentFolderId,
                                                    String... mailIds) {
        FolderSelectionDialog dialog = FolderSelectionDialog.newInstance(title, currentFolderId, mailIds);
        Bundle args = dialog.getArguments();
        if (flurryEvent != null) {
            flurryEvent.setFromFolder(currentFolderId);
        }
        args.putSerializable("flurry", flurryEvent);
        args.putLong("currentFolderId", currentFolderId);
        dialog.setArguments(args);

        return dialog;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AccessibilityAction action = new AccessibilityAction() {
            @Override
            public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
                // Excludes the current folder from the list by its id; the activity must implement
                // AccessibilityErrorDelegate.
                folderAdapter = new ExcludedFolderAdapter(getActivity(), null, (AccessibilityErrorDelegate) getActivity(),
                        getArguments().getLong("currentFolderId"));
            }
        };
        accessor.access(action);
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getSupportActivity(), R.style.FoldersAlertDialogStyle));
        builder.setTitle(getArguments().getInt("title")).setAdapter(folderAdapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The tapped position is turned into a folder id through the adapter, so
                        // list order does not need to match folder ids.
                        long folderId = folderAdapter.getFolder(which).getId();
                        // 950 is the spam folder id
                        if (folderId == MailBoxFolder.FOLDER_ID_SPAM) {
                            moveToSpam(getArguments().getStringArray("mailIds"));
                        } else {
                            moveToFolder(folderAdapter.getFolder(which).getId(), getArguments()
                                    .getStringArray("mailIds"));
                        }
                        // The target is notified after the move has been started, with the same id
                        // for spam and for other folders.
                        notifyTarget(folderId);
                        applyFlurryEvent(folderId);
                    }
                });

        return builder.create();
    }

    private void notifyTarget(long id) {
        // Sends only when a target fragment is set and the fragment is shown as a dialog.
        if (getTargetFragment() != null && getShowsDialog()) {
            Intent data = new Intent();
            data.putExtra(EXTRA_FOLDER_ID, id);
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        }
    }

    private void applyFlurryEvent(long folderId) {
        // Present only when the dialog was built with the analytics overload and a non-null event.
        Flurry.QuickActionMoveEvent flurryEvent = (Flurry.QuickActionMoveEvent) getArguments().getSerializable("flurry");
        if (flurryEvent != null) {
            flurryEvent.setToFolder(folderId);
            flurryEvent.send();
        }
    }

    /**
     * currentFolderId is the folder the adapter leaves out; mailIds are the messages the tap will
     * move.
     */
    protected static Bundle createArguments(int title, long currentFolderId, String... mailIds) {
        Bundle bundle = new Bundle();
        bundle.putInt("title", title);
        bundle.putStringArray("mailIds", mailIds);
        bundle.putLong("currentFolderId", currentFolderId);
        return bundle;
    }


}
