/*
 * Drives a mail compose screen: three recipient fields with address-book autocomplete, a subject,
 * a body prefilled with the signature, and an attachment gallery fed by an AttachmentsEditor whose
 * change listener redraws the counts, sizes and list. Attachments arrive through onActivityResult
 * from a file browser, a media browser or any app answering GET_CONTENT. Sending validates first;
 * sending and saving a draft both open a cancellable progress dialog, pass through the activity's
 * SimpleAccessor and hand a parameters builder to CommonDataManager, which reports back through
 * ProgressHandler messages. Recipients and the editor state go into the saved-instance bundle and
 * are rebuilt in onCreateView.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import com.my.mail.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.AdapterView;

import ru.pelraro.ConnectivityUtils;
import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.ctrl.HorizontalListView;
import ru.pelraro.ctrl.ProgressDialogImpl;
import ru.pelraro.ctrl.dialogs.ActionListDialog;
import ru.pelraro.ctrl.dialogs.MailProgressDialog;
import ru.pelraro.ctrl.dialogs.SendErrorDialog;
import ru.pelraro.fragments.adapter.AccountsAdapter;
import ru.pelraro.fragments.adapter.AttachmentsAdapter;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.view.ActionBar;
import ru.pelraro.mailbox.MailBoxManager;
import ru.pelraro.mailbox.addressbook.AddressbookAutoCompleteAdapter;
import ru.pelraro.mailbox.attachments.AttachInfo;
import ru.pelraro.mailbox.attachments.AttachmentsEditor;
import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.attachments.MailAttacheEntryLocalFile;
import ru.pelraro.mailbox.attachments.MailAttacheEntryRemote;
import ru.pelraro.mailbox.cmd.attachments.AttachmentsUploader;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.sendmessage.DraftEditSendMailParameters;
import ru.pelraro.mailbox.content.sendmessage.SendMailParameters;
import ru.pelraro.mediabrowser.MediaBrowserActivity;
import ru.pelraro.ui.AddressBookActivity;
import ru.pelraro.ui.BackPressHandler;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.ClearTaskActivity;
import ru.pelraro.ui.FileBrowserActivity;
import ru.pelraro.ui.MailBoxBindingFragment;
import ru.pelraro.util.AlertDialogs;
import ru.pelraro.util.FileUtils;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.address.Address;
import ru.pelraro.util.address.AddressParser;

@Log.LogConfig(level = Log.Level.D, tag = "NewMailFragment")
public class NewMailFragment extends MailBoxBindingFragment implements BackPressHandler {
    /**
     * Request codes for the attach-source dialog result and the media browser; they differ from
     * the public codes below, so onActivityResult can tell every result source apart.
     */
    private static final int REQUEST_CODE_ATTACH_ACTION = 102;
    private static final int REQUEST_CODE_MEDIA = 103;
    private static final String ATTACHMENTS_EDITOR_STATE = "attachemnts_editor_state";
    private static final String REMOVED_ATTACHES_IDS = "removed_attaches_ids";
    private static final String ADDED_ATTACHES = "added_attaches";
    private static final String INITIAL_ATTACH_SET = "initial_attach_set";
    private static final Log LOG = Log.getLog(NewMailFragment.class);
    /**
     * Dialog ids switched on in createDialog; DIALOG_CANCEL_CONFIRM below is the third one it
     * handles.
     */
    private static final int DIALOG_CAPTCHA = 2;
    private static final int DIALOG_ERROR = 4;
    public static final String ADDR_TYPE = "addr_type";
    public static final int ADDR_TYPE_TO = 1;
    public static final int ADDR_TYPE_CC = 2;
    public static final int ADDR_TYPE_BCC = 3;
    public static final int ADDR_TYPE_FROM = 4;
    public static final int ADDR_TYPE_REPLY_TO = 5;
    protected static final int DIALOG_CANCEL_CONFIRM = 5;
    /**
     * Each contact request code names the field that receives the picked address: 1 goes to To, 4
     * to Cc and 8 to Bcc, as dispatched in onActivityResult.
     */
    public static final int REQUEST_CONTACT_TO = 1;
    public static final int REQUEST_CAPTCHA = 2;
    public static final int REQUEST_FILE = 3;
    public static final int REQUEST_CONTACT_CC = 4;
    public static final int REQUEST_CONFIRM = 5;
    public static final int REQUEST_IMAGE = 6;
    public static final int REQUEST_GET_CONTENT = 7;
    public static final int REQUEST_CONTACT_BCC = 8;
    /**
     * The check in sendOrConfirm is strictly greater than, so 50 attachments send directly while
     * 51 first show the too-many-attachments dialog.
     */
    public static final int MAX_ATTACHMENTS_COUNT = 50;
    public static final String SEND_ERROR_DIALOG_TAG = "SendErrorDialog";
    protected EditText bodyView;
    protected CompoundLetterView toView;
    protected CompoundLetterView copyView;
    protected CompoundLetterView blindCopyView;
    protected AttachmentsEditor attachmentsEditor;
    protected AddressbookAutoCompleteAdapter addressbookAdapter;
    protected MailProgressDialog progressDialog;
    protected AlertDialog confirmDialog;
    /**
     * Filled only by the OK button of the captcha dialog and passed with the next send or draft
     * through setCaptcha; it stays null until then.
     */
    protected String captchaText;
    protected SimpleAccessor accessor;
    protected ActionBar actionBar;
    protected CommonDataManager dataManager;
    protected int progressValue;
    private boolean attachTracked;
    private MailApplication application;
    private HorizontalListView attachmentsGallery;
    private TextView attachCountLabel;
    private TextView attachSizeLabel;
    private ViewGroup rootView;
    private Bitmap captchaBitmap;
    private AttachmentsAdapter attachmentsAdapter;
    private boolean firstRun = true;
    protected EditText subjectView;
    /**
     * Shared by all three recipient fields: after a bubble is added, focus moves to the view named
     * by the field's next-focus-down id. The request is posted, so it runs after the current event
     * finishes rather than inside the field's own callback.
     */
    private CompoundLetterView.RecipientAddedListener toFocusListener = new CompoundLetterView.RecipientAddedListener() {
        @Override
        public void onRecipientAdded(final View v) {
            int id = v.getNextFocusDownId();
            if (id != View.NO_ID) {
                final View focusView = NewMailFragment.this.getView().findViewById(id);
                if (focusView != null) {
                    focusView.post(new Runnable() {
                        @Override
                        public void run() {
                            focusView.requestFocus();
                        }
                    });
                }
            }
        }
    };
    /**
     * Each listener opens the address book with its own request code, which is how
     * onActivityResult knows which field the chosen contact belongs in.
     */
    DataChangeListener addToListener = new DataChangeListener() {
        @Override
        public void onAddContactClicked() {
            Intent addressbookIntent = new Intent(NewMailFragment.this.getActivity(), AddressBookActivity.class);
            NewMailFragment.this.startActivityForResult(addressbookIntent, REQUEST_CONTACT_TO);
        }
    };
    DataChangeListener addCcListener = new DataChangeListener() {
        @Override
        public void onAddContactClicked() {
            Intent addressbookIntent = new Intent(NewMailFragment.this.getActivity(), AddressBookActivity.class);
            NewMailFragment.this.startActivityForResult(addressbookIntent, REQUEST_CONTACT_CC);
        }
    };
    DataChangeListener addBccListener = new DataChangeListener() {
        @Override
        public void onAddContactClicked() {
            Intent addressbookIntent = new Intent(NewMailFragment.this.getActivity(), AddressBookActivity.class);
            NewMailFragment.this.startActivityForResult(addressbookIntent, REQUEST_CONTACT_BCC);
        }
    };
    /**
     * Removal goes through the editor rather than the adapter; the editor's change listener then
     * calls refreshAttachments, which rebuilds the adapter list and labels.
     */
    AttachmentsAdapter.AttachmentsAdapterListener attachRemoveListener = new AttachmentsAdapter.AttachmentsAdapterListener() {
        @Override
        public void onRemove(MailAttacheEntry entry) {
            NewMailFragment.this.attachmentsEditor.removeAttachment(entry);
        }
    };
    /**
     * Registered in onCreateView only after the editor may have been replaced by restored state,
     * so it is attached to the editor that is actually used.
     */
    private final AttachmentsEditor.ChangeListener attachmentsEditorListener = new AttachmentsEditor.ChangeListener() {
        @Override
        public void onChanged() {
            NewMailFragment.this.refreshAttachments();
        }
    };
    private String errorMessage;
    private TextView progressMessageView;
    /**
     * Dismissing the progress dialog by back or cancel stops sending just like its Cancel button
     * does.
     */
    protected DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            NewMailFragment.this.dataManager.cancelMessageSending();
        }
    };
    /**
     * Stats are logged before sendOrConfirm, so a send that validation later rejects is still
     * counted.
     */
    protected final ActionBar.ActionBarItem sendAction = new ActionBar.ActionBarItem(R.drawable.ic_top_bar_send) {
        @Override
        protected void onAction() {
            NewMailFragment.this.logSendStats();
            NewMailFragment.this.sendOrConfirm();
        }
    };
    /**
     * Leaves at once when isDraftEmpty reports nothing worth keeping; otherwise asks through
     * SaveDraftDialog whether to save the draft.
     */
    private final ActionBar.ActionBarItem backAction = new ActionBar.ActionBarItem(R.drawable.ic_top_bar_back) {
        @Override
        protected void onAction() {
            if (NewMailFragment.this.isDraftEmpty()) {
                NewMailFragment.this.getActivity().finish();
            } else {
                NewMailFragment.this.showSaveDraftDialog();
            }
        }
    };
    protected final ActionBar.ActionBarItem attachAction = new ActionBar.ActionBarItem(R.drawable.ic_top_bar_attach) {
        @Override
        protected void onAction() {
            NewMailFragment.this.onAttachClicked();
        }
    };
    /**
     * Replaced with a new handler on every send or draft save, and its fragment reference is
     * cleared in onDetach so late messages are dropped.
     */
    protected ProgressHandler progressHandler;

    /**
     * Attach sources offered by showAttachDialog; each carries a title and a tag string resource.
     * The chosen item comes back as a serializable extra and handleAttachAction compares it by
     * identity against these constants.
     */
    public enum SelectAttachActions implements ActionListDialog.ActionItem {
        SELECT_FILE(R.string.mapp_attach_select_file, R.string.tag_attach_file),
        SELECT_IMAGE(R.string.mapp_attach_select_image, R.string.tag_attach_image_or_video),
        SELECT_FROM_OTHER_APP(R.string.mapp_attach_select_from_another_app, R.string.tag_attach_by_external_app);

        int titleRes;
        int tagRes;

        private SelectAttachActions(int titleRes, int tagRes) {
            this.titleRes = titleRes;
            this.tagRes = tagRes;
        }

        @Override
        public String getLabel(Context context) {
            return context.getResources().getString(this.titleRes);
        }

        @Override
        public String getTag(Context context) {
            return context.getResources().getString(this.tagRes);
        }
    }

    /**
     * Keeps the login of the account selected last so that, when the sender account changes, the
     * copy-to-self Bcc bubble can be swapped from the old login to the new one.
     */
    class AccountSelectListener implements AdapterView.OnItemSelectedListener {
        private String accountLogin;

        public AccountSelectListener(String accountLogin) {
            this.accountLogin = accountLogin;
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            String newAccountLogin = ((MailboxProfile) adapterView.getItemAtPosition(position)).getLogin();
            NewMailFragment.this.blindCopyView.updateBubble(this.accountLogin, newAccountLogin);
            this.accountLogin = newAccountLogin;
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

    /**
     * The gallery, its label and its divider are shown or hidden together, depending only on
     * whether the editor holds any attachment.
     */
    private void updateAttachmentViews() {
        boolean attachListIsEmpty = this.attachmentsEditor.getAttachments().size() == 0;
        this.attachmentsGallery.setVisibility(attachListIsEmpty ? View.GONE : View.VISIBLE);
        this.rootView.findViewById(R.id.attachments_label).setVisibility(attachListIsEmpty ? View.GONE : View.VISIBLE);
        this.rootView.findViewById(R.id.gray_line_divider3).setVisibility(attachListIsEmpty ? View.GONE : View.VISIBLE);
    }

    /**
     * The data manager must be set before checkAuth, whose action calls it; the accessor it uses
     * was already taken from the activity in onAttach.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.application = (MailApplication) getActivity().getApplicationContext();
        this.dataManager = this.application.getDataManager();
        checkAuth();
        requestAccountSync();
    }

    /**
     * Asks for a forced, expedited sync of the contacts authority on the account matching the
     * current profile's login; nothing happens when there is no profile.
     */
    private void requestAccountSync() {
        MailboxProfile profile = this.dataManager.getMailboxContext().getProfile();
        if (profile != null) {
            Account account = new Account(profile.getLogin(), "com.my.mail");
            Bundle extras = new Bundle();
            extras.putBoolean("force", true);
            extras.putBoolean("expedited", true);
            ContentResolver.requestSync(account, "com.android.contacts", extras);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logScreenOpen();
        adjustSoftInputMode();
        // Views are looked up in the order later code needs them: recipient fields and the action
        // bar first, then subject and body, then the attachment labels used by refreshAttachments.
        this.rootView = (ViewGroup) inflater.inflate(R.layout.mailedit, container, false);
        this.toView = (CompoundLetterView) this.rootView.findViewById(R.id.to);
        this.toView.setAddContactListener(this.addToListener);
        this.toView.setRecipientAddedListener(this.toFocusListener);
        // One autocomplete adapter is shared by the three recipient fields; refreshAddressAdapters
        // later replaces it per field.
        this.addressbookAdapter = new AddressbookAutoCompleteAdapter(getActivity());
        this.toView.setAddressbookAdapter(this.addressbookAdapter);
        this.copyView = (CompoundLetterView) this.rootView.findViewById(R.id.copy);
        this.copyView.setAddContactListener(this.addCcListener);
        this.copyView.setRecipientAddedListener(this.toFocusListener);
        this.copyView.setAddressbookAdapter(this.addressbookAdapter);
        this.blindCopyView = (CompoundLetterView) this.rootView.findViewById(R.id.blind_copy);
        this.blindCopyView.setAddContactListener(this.addBccListener);
        this.blindCopyView.setRecipientAddedListener(this.toFocusListener);
        this.blindCopyView.setAddressbookAdapter(this.addressbookAdapter);
        this.actionBar = (ActionBar) this.rootView.findViewById(R.id.top_bar);
        this.actionBar.setBackAction(this.backAction);
        this.actionBar.setTitleMode(ActionBar.TITLE_MODE_ACCOUNTS);
        this.actionBar.setActions(new ActionBar.ActionBarItem[]{this.attachAction, this.sendAction});
        this.attachmentsGallery = (HorizontalListView) this.rootView.findViewById(R.id.attachments_gallery);
        this.subjectView = (EditText) this.rootView.findViewById(R.id.subject);
        this.bodyView = (EditText) this.rootView.findViewById(R.id.mailbox_create_new_body);
        // The body starts as exactly the signature text, which isDraftEmpty compares against to
        // decide whether the body was edited.
        String signature = getSignature();
        this.bodyView.setText(signature);
        // An empty editor is created first so the field is never null; it is replaced below when
        // saved state holds an editor state.
        this.attachmentsEditor = new AttachmentsEditor(new ArrayList<MailAttacheEntry>());
        // Returning false leaves every touch to the scroll view's normal handling.
        this.rootView.findViewById(R.id.scrollview).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        // With saved state, recipients are rebuilt from the strings written in
        // onSaveInstanceState, and the copy-to-self Bcc is not added again, since it would already
        // be in the restored Bcc string.
        if (savedInstanceState != null) {
            String to = savedInstanceState.getString("to");
            if (to != null) {
                addRecipients(AddressParser.parse(to), this.toView);
            }
            String cc = savedInstanceState.getString("cc");
            if (cc != null) {
                addRecipients(AddressParser.parse(cc), this.copyView);
            }
            String bcc = savedInstanceState.getString("bcc");
            if (bcc != null) {
                addRecipients(AddressParser.parse(bcc), this.blindCopyView);
            }
            AttachmentsEditor.State state = (AttachmentsEditor.State) savedInstanceState.getSerializable("attachemnts_editor_state");
            if (state != null) {
                this.attachmentsEditor = new AttachmentsEditor(state);
                // Added entries rebuilt from the serialized state get the application context set
                // again before they are used.
                for (MailAttacheEntry entry : this.attachmentsEditor.getAddedAttachments()) {
                    entry.setContext(this.application);
                }
            }
        } else if (this.dataManager.getMailboxContext().getProfile() != null) {
            addBlindCopyRecipient(this.dataManager.getMailboxContext().getProfile().getLogin());
        }
        setupAccountSpinner();
        this.attachCountLabel = (TextView) this.rootView.findViewById(R.id.mailbox_attach_count_label);
        this.attachSizeLabel = (TextView) this.rootView.findViewById(R.id.mailbox_attach_size_label);
        // The adapter starts empty; refreshAttachments below fills it from the editor, after the
        // labels it writes to have been looked up.
        this.attachmentsAdapter = new AttachmentsAdapter(getActivity(), new ArrayList(), this.attachRemoveListener);
        this.attachmentsEditor.setChangeListener(this.attachmentsEditorListener);
        updateAttachmentViews();
        this.attachmentsGallery.setAdapter(this.attachmentsAdapter);
        refreshAttachments();
        return this.rootView;
    }

    /**
     * Runs once per created view, so each action bar gets one pair of selection listeners; the
     * copy-to-self Bcc bubble is added in onCreateView only when no state is restored.
     */
    private void setupAccountSpinner() {
        AccountsAdapter adapter = new AccountsAdapter(getActivity());
        MailboxProfile profile = this.dataManager.getMailboxContext().getProfile();
        if (profile != null) {
            int current = adapter.getPosition(profile);
            this.actionBar.setAccountsAdapter(adapter, current);
            this.actionBar.addOnItemSelectedListener(new AccountSelectListener(profile.getLogin()));
            this.actionBar.addOnItemSelectedListener((AdapterView.OnItemSelectedListener) adapter);
        }
    }

    /**
     * Adds one bubble per parsed address that has an email, trimming the email and keeping the
     * display name; nothing is added when the array is null or there is no current profile.
     */
    protected void addRecipients(Address[] recipients, CompoundLetterView field) {
        MailboxProfile profile = this.dataManager.getMailboxContext().getProfile();
        if (recipients != null && profile != null) {
            for (Address address : recipients) {
                if (address.getEmail() != null) {
                    field.addBubble(address.getName(), address.getEmail().trim());
                }
            }
        }
    }

    /**
     * Adds the login as a nameless Bcc bubble only when the copy-to-self setting is on.
     */
    private void addBlindCopyRecipient(String login) {
        if (BaseSettingsActivity.isCopyToSelfEnabled(getActivity())) {
            this.blindCopyView.addBubble("", login);
        }
    }

    /**
     * Called on every editor change: rewrites the count and size labels, gives the adapter a fresh
     * copy of the list, toggles the gallery views and turns both labels red when the total exceeds
     * the size limit.
     */
    protected void refreshAttachments() {
        List<AttachInfo> entries = new ArrayList<AttachInfo>(this.attachmentsEditor.getAttachments());
        this.attachCountLabel.setText(MailViewFragment.attachCountText(getActivity(), entries));
        this.attachSizeLabel.setText(MailViewFragment.attachSizeText(getActivity(), entries));
        this.attachmentsAdapter.setAttachments(new ArrayList(this.attachmentsEditor.getAttachments()));
        updateAttachmentViews();
        // Example: two files of 15 MB and 6 MB total 22020096 bytes, above 20971520, so both
        // labels turn red and validateBeforeSend will refuse to send.
        boolean attachmentsTooBig = isAttachmentsTooBig();
        this.attachSizeLabel.setTextColor(attachmentsTooBig ? Color.RED : getResources().getColor(R.color.from_label));
        this.attachCountLabel.setTextColor(attachmentsTooBig ? Color.RED : getResources().getColor(R.color.from_label));
    }

    /**
     * More than MAX_ATTACHMENTS_COUNT attachments shows a confirmation whose Send button calls
     * sendMessage; otherwise sendMessage runs at once. Any earlier confirmation is dismissed first
     * so only one is kept in confirmDialog.
     */
    private void sendOrConfirm() {
        if (this.attachmentsEditor.getAttachments().size() > MAX_ATTACHMENTS_COUNT) {
            dismissConfirmDialog();
            this.confirmDialog = createTooManyAttachmentsDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    NewMailFragment.this.sendMessage();
                }
            });
            this.confirmDialog.show();
            dismissProgressDialog();
            return;
        }
        sendMessage();
    }

    /**
     * The positive button runs the given action; the negative button cancels the dialog, so
     * nothing is sent.
     */
    private AlertDialog createTooManyAttachmentsDialog(DialogInterface.OnClickListener okAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.error).setMessage(getString(R.string.new_letter_too_many_attachments, MAX_ATTACHMENTS_COUNT)).setCancelable(true).setPositiveButton(R.string.new_letter_send, okAction).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        return builder.create();
    }

    /**
     * Clears the field after dismissing, so repeated calls do nothing.
     */
    private void dismissConfirmDialog() {
        if (this.confirmDialog != null) {
            this.confirmDialog.dismiss();
            this.confirmDialog = null;
        }
    }

    // Attachments larger than 20 MB in total cannot be sent.
    private boolean isAttachmentsTooBig() {
        return this.attachmentsEditor.getTotalSize() > 20971520L;
    }

    /**
     * Checks run in a fixed order and stop at the first failure: network, total attachment size,
     * empty To field, then an address check of To, Cc and Bcc. Each failure shows its own message
     * and closes any progress dialog.
     */
    protected boolean validateBeforeSend() {
        if (!ConnectivityUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), R.string.mapp_restore_inet, Toast.LENGTH_SHORT).show();
            dismissProgressDialog();
            return false;
        } else if (isAttachmentsTooBig()) {
            AlertDialogs.showAlert(getActivity(), R.string.mapp_too_big_attach);
            dismissProgressDialog();
            return false;
        } else if (isToEmpty()) {
            AlertDialogs.showAlert(getActivity(), R.string.mapp_err_no_sender);
            dismissProgressDialog();
            return false;
        } else {
            // The message id is set before each field is checked, so it names the field where the
            // first invalid address was found. Example: To valid and Cc holding "bob" gives the
            // mapp_err_bad_cc message with "bob" filled in.
            int errorMessageResId = R.string.mapp_err_bad_sender;
            String invalidMail = findFirstInvalidAddress(this.toView.getRecipients());
            if (invalidMail == null) {
                invalidMail = findFirstInvalidAddress(this.copyView.getRecipients());
                errorMessageResId = R.string.mapp_err_bad_cc;
                if (invalidMail == null) {
                    invalidMail = findFirstInvalidAddress(this.blindCopyView.getRecipients());
                    errorMessageResId = R.string.mapp_err_bad_bcc;
                }
            }
            if (!hasInvalidAddress(invalidMail)) {
                return true;
            }
            AlertDialogs.showAlertMessage(getActivity(), getActivity().getString(errorMessageResId, new Object[]{invalidMail}));
            dismissProgressDialog();
            return false;
        }
    }

    /**
     * A null address means every address passed; kept as an overridable hook.
     */
    protected boolean hasInvalidAddress(String invalidEmailAddress) {
        return invalidEmailAddress != null;
    }

    protected boolean isToEmpty() {
        return this.toView.isInputEmpty();
    }

    /**
     * Called from both sendMessage and saveDraft, so a draft save is recorded the same way as a
     * send start.
     */
    protected void trackSendStart() {
        Flurry.sendMailStarted();
    }

    /**
     * Nothing is shown or started when validation fails; otherwise the progress dialog opens
     * before the send is queued behind the accessor.
     */
    protected void sendMessage() {
        if (validateBeforeSend()) {
            showProgressDialog(getResources().getText(R.string.mailbox_sending_message));
            trackSendStart();
            accessAndRun(new AccessibilityAction() {
                @Override
                public void access(AccessCallBackHolder callbackAccessor) throws AccessibilityException {
                    NewMailFragment.this.sendMailMessage(callbackAccessor, NewMailFragment.this.createSendParameters(callbackAccessor));
                }
            });
        }
    }

    /**
     * Unlike sendMessage there is no validation here; the network check is done only by
     * saveDraftIfOnline.
     */
    protected void saveDraft() {
        showProgressDialog(getResources().getText(R.string.mapp_save_draft_progress));
        trackSendStart();
        accessAndRun(new AccessibilityAction() {
            @Override
            public void access(AccessCallBackHolder callbackAccessor) throws AccessibilityException {
                NewMailFragment.this.sendMailMessage(callbackAccessor, NewMailFragment.this.createDraftParameters(callbackAccessor));
            }
        });
    }

    /**
     * Runs the action through the accessor; when access is granted later, the same action is
     * passed again with this callback. Cancelling restarts the app in ClearTaskActivity and
     * finishes this activity, and a denial does nothing.
     */
    private void accessAndRun(final AccessibilityAction action) {
        this.accessor.access(action, new AccessCallBack() {
            @Override
            public void onAccessed() {
                NewMailFragment.this.accessor.access(action, this);
            }

            @Override
            public void onAccessDenied() {
            }

            @Override
            public boolean onCancelled() {
                Intent intent = new Intent(NewMailFragment.this.getActivity(), ClearTaskActivity.class);
                // Together they start the activity in a fresh task, removing the old back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                NewMailFragment.this.getActivity().startActivity(intent);
                NewMailFragment.this.getActivity().finish();
                return true;
            }
        });
    }

    /**
     * Converts the plain body to HTML. When the default signature is present, the span is placed
     * at the signature's position in the body plus the replace string's offset inside the
     * signature.
     */
    protected String buildMessageBody() {
        String html;
        String textBody = this.bodyView.getText().toString();
        if (textBody.indexOf(getString(R.string.default_subscript)) == -1) {
            html = Html.toHtml(new SpannableString(textBody));
        } else {
            // Turn the replaceable part of the default signature into a link.
            int subscriptReplacePos = getString(R.string.default_subscript).indexOf(getString(R.string.subscript_replace_string));
            // Example: signature found at index 40 in the body, replace string at offset 5 inside
            // it and 8 chars long, so the link covers body indices 45 to 53.
            SpannableString spannable = new SpannableString(textBody);
            // SPAN_EXCLUSIVE_EXCLUSIVE: text typed at either edge does not extend the link.
            spannable.setSpan(new URLSpan(getString(R.string.play_link)), textBody.indexOf(getString(R.string.default_subscript)) + subscriptReplacePos, textBody.indexOf(getString(R.string.default_subscript)) + subscriptReplacePos + getString(R.string.subscript_replace_string).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            html = Html.toHtml(spannable);
        }
        return html;
    }

    /**
     * Overridable hook for the send parameters; the base version returns an empty builder that
     * sendMailMessage fills.
     */
    protected SendMailParameters.Builder createSendParameters(AccessCallBackHolder callbackAccessor) {
        return new SendMailParameters.Builder();
    }

    /**
     * Draft saves use the draft builder type; it is filled with the same fields as a send.
     */
    protected SendMailParameters.Builder createDraftParameters(AccessCallBackHolder callbackAccessor) {
        return new DraftEditSendMailParameters.Builder();
    }

    /**
     * The sender is the login of the account selected in the action bar, not necessarily the
     * current profile. The body is HTML from buildMessageBody, which is why setHtml(true) is set.
     */
    private void sendMailMessage(AccessCallBackHolder callbackAccessor, SendMailParameters.Builder builder) throws AccessibilityException {
        this.progressHandler = new ProgressHandler(this);
        String from = ((MailboxProfile) this.actionBar.getSelectedItem()).getLogin();
        builder.setAttachmentsEditor(this.attachmentsEditor).setProgressHandler(this.progressHandler).setTo(this.toView.getRecipients()).setSubject(this.subjectView.getText().toString()).setMessageBody(buildMessageBody()).setCaptcha(this.captchaText).setCc(this.copyView.getRecipients()).setBcc(this.blindCopyView.getRecipients()).setHtml(true);
        this.dataManager.startSendingMailMessage(from, callbackAccessor, builder);
    }

    /**
     * The accessor must come from a BaseMailActivity; onCreate relies on it already being set.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.accessor = ((BaseMailActivity) activity).getAccessor();
    }

    /**
     * Checks authorisation through the same accessor pattern as accessAndRun, except that
     * cancelling only finishes this activity.
     */
    private void checkAuth() {
        final AccessibilityAction action = new AccessibilityAction() {
            @Override
            public void access(AccessCallBackHolder callbackAccessor) throws AccessibilityException {
                NewMailFragment.this.dataManager.checkAuthAccessOrThrow();
            }
        };
        this.accessor.access(action, new AccessCallBack() {
            @Override
            public void onAccessed() {
                NewMailFragment.this.accessor.access(action, this);
            }

            @Override
            public void onAccessDenied() {
            }

            @Override
            public boolean onCancelled() {
                NewMailFragment.this.getActivity().finish();
                return true;
            }
        });
    }

    /**
     * A name without an extension is reported as no_ext, so the stats list keeps one entry per
     * attachment.
     */
    private static String getFileExtension(MailAttacheEntry entry) {
        String ext = FileUtils.getExtension(entry.getName());
        return !TextUtils.isEmpty(ext) ? ext : "no_ext";
    }

    /**
     * This instance is always a NewMailFragment, so the resize branch always runs.
     */
    private void adjustSoftInputMode() {
        if (!(this instanceof NewMailFragment)) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } else {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Dispatches on request code: contact picks, file browser, GET_CONTENT, the attach-source
     * dialog and the media browser. Results that are not RESULT_OK are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CONTACT_TO || requestCode == REQUEST_CONTACT_CC || requestCode == REQUEST_CONTACT_BCC) {
            if (resultCode == Activity.RESULT_OK) {
                // The addressbook adapter is recreated if missing before the picked email is
                // recorded as recent; the bubble is only added when the email is non-empty.
                String email = data.getStringExtra("contact_email");
                String displayName = data.getStringExtra("contact_display_name");
                if (this.addressbookAdapter == null) {
                    refreshAddressAdapters();
                }
                this.addressbookAdapter.addRecentEmail(email);
                if (email != null && !TextUtils.isEmpty(email)) {
                    if (requestCode == REQUEST_CONTACT_TO) {
                        this.toView.addBubble(displayName, email);
                        this.toView.requestFocus();
                    } else if (requestCode == REQUEST_CONTACT_CC) {
                        this.copyView.addBubble(displayName, email);
                        this.copyView.requestFocus();
                    } else if (requestCode == REQUEST_CONTACT_BCC) {
                        this.blindCopyView.addBubble(displayName, email);
                        this.blindCopyView.requestFocus();
                    }
                }
            }
        } else if (requestCode == REQUEST_FILE) {
            if (resultCode == Activity.RESULT_OK) {
                addAttachmentsFromPaths(data.getStringArrayListExtra("EXT_FILE_SET"));
                scrollAttachmentsToEnd();
            }
        } else if (requestCode == REQUEST_GET_CONTENT) {
            if (resultCode == Activity.RESULT_OK) {
                // Asks the returned content for its file path, display name and size, then picks
                // one of three outcomes for the first row: a remote entry, text appended to the
                // body, or a local file entry.
                String datapath = null;
                Uri image = data.getData();
                long size = 0;
                String displayName = null;
                String[] filePathColumn = {"_data", "_display_name", "_size"};
                Cursor cursor = null;
                try {
                    cursor = getActivity().getContentResolver().query(image, filePathColumn, null, null, null);
                    if (cursor != null) {
                        List<MailAttacheEntry> entries = new ArrayList<>();
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            if (columnIndex >= 0) {
                                datapath = cursor.getString(columnIndex);
                            }
                            // No usable file path: the content is attached as a remote entry that
                            // keeps the content URI, with size and name read from the provider's
                            // columns.
                            if (datapath == null || datapath.trim().length() == 0) {
                                size = cursor.getLong(cursor.getColumnIndex("_size"));
                                displayName = cursor.getString(cursor.getColumnIndex("_display_name"));
                                MailAttacheEntryRemote entry = new MailAttacheEntryRemote(getActivity(), size, displayName);
                                entry.setUri(image == null ? "" : image.toString());
                                entries.add(entry);
                            } else if (datapath.contains("http")) {
                                this.bodyView.append(datapath);
                            } else {
                                // A real file path is attached as a local file unless it resolves
                                // inside the app's own data directory.
                                File file = new File(datapath);
                                if (!isInsideAppDataDir(file)) {
                                    MailAttacheEntryLocalFile entry = new MailAttacheEntryLocalFile(getActivity(), file.length(), file.getName(), file.getAbsolutePath());
                                    Uri fileUri = Uri.fromFile(file);
                                    entry.setUri(fileUri == null ? "" : fileUri.toString());
                                    entries.add(entry);
                                }
                            }
                        }
                        if (entries.size() > 0) {
                            // Whether attachments existed before the add is read first; the
                            // gallery scrolls to the end only in that case.
                            boolean needScroll = this.attachmentsEditor.hasAttachments();
                            this.attachmentsEditor.addAttachments(entries);
                            if (needScroll) {
                                scrollAttachmentsToEnd();
                            }
                        }
                    } else if (new File(image.getPath()).exists()) {
                        if (!isInsideAppDataDir(new File(image.getPath()))) {
                            addAttachmentsFromPathArray(image.getPath());
                        }
                    } else {
                        addAttachmentsFromPathArray(image.toString());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        } else if (requestCode != REQUEST_CODE_ATTACH_ACTION || resultCode != Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_MEDIA && resultCode == Activity.RESULT_OK) {
                addAttachmentsFromSet((HashSet) data.getSerializableExtra("EXT_FILE_SET"));
                scrollAttachmentsToEnd();
            }
        } else {
            // The action chosen in the attach-source dialog comes back as a serializable extra and
            // opens the matching picker.
            handleAttachAction((ActionListDialog.ActionItem) data.getSerializableExtra("extra_item_click_action"));
        }
    }

    /**
     * Integer.MAX_VALUE asks the gallery to scroll as far as it can, which shows the last
     * attachment.
     */
    private void scrollAttachmentsToEnd() {
        this.attachmentsGallery.scrollToOffset(Integer.MAX_VALUE);
    }

    /**
     * Compares canonical paths, so links and ".." segments cannot hide a path inside the data
     * directory. Appending the separator keeps a sibling such as ".../app2" from matching
     * ".../app". If either path cannot be resolved, the file counts as inside and is skipped.
     */
    private boolean isInsideAppDataDir(File file) {
        try {
            String dataDir = new File(getActivity().getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Each path becomes a local attachment, and they are added in one call so the editor fires a
     * single change.
     */
    private void addAttachmentsFromPaths(List<String> files) {
        List<MailAttacheEntry> newAttachments = new ArrayList<>();
        for (String path : files) {
            newAttachments.add(createLocalAttachment(path));
        }
        this.attachmentsEditor.addAttachments(newAttachments);
    }

    /**
     * Same as addAttachmentsFromPaths, but scrolls to the end when attachments already existed
     * before the add.
     */
    private void addAttachmentsFromPathArray(String... paths) {
        boolean needScroll = this.attachmentsEditor.hasAttachments();
        ArrayList<MailAttacheEntry> attaches = new ArrayList<>();
        for (String path : paths) {
            attaches.add(createLocalAttachment(path));
        }
        this.attachmentsEditor.addAttachments(attaches);
        if (needScroll) {
            scrollAttachmentsToEnd();
        }
    }

    /**
     * The set comes from the media browser; its iteration order sets the order of the new
     * attachments.
     */
    private void addAttachmentsFromSet(HashSet<String> set) {
        ArrayList<MailAttacheEntry> newAttachments = new ArrayList<>();
        Iterator<String> iterator = set.iterator();
        while (iterator.hasNext()) {
            newAttachments.add(createLocalAttachment(iterator.next()));
        }
        this.attachmentsEditor.addAttachments(newAttachments);
    }

    private MailAttacheEntry createLocalAttachment(String path) {
        File file = new File(path);
        MailAttacheEntryLocalFile attach = new MailAttacheEntryLocalFile(getActivity(), file.length(), file.getName(), file.getAbsolutePath());
        Uri fileuri = Uri.fromFile(file);
        attach.setUri(fileuri == null ? "" : fileuri.toString());
        return attach;
    }

    protected void logScreenOpen() {
        Flurry.newMailOpened();
    }

    /**
     * While attachTracked is false, records the click and opens the attach-source dialog;
     * otherwise it only resets the flag.
     */
    private void onAttachClicked() {
        if (!this.attachTracked) {
            Flurry.attachClicked();
            showAttachDialog();
            return;
        }
        this.attachTracked = false;
    }

    /**
     * Both dialogs are closed before the view goes, so none stays attached to a finished window.
     */
    @Override
    public void onDestroyView() {
        dismissProgressDialog();
        dismissConfirmDialog();
        super.onDestroyView();
    }

    /**
     * This screen has no mailbox manager, so any caller asking for one gets
     * UnsupportedOperationException.
     */
    @Override
    public MailBoxManager getMailBoxManager() {
        throw new UnsupportedOperationException("NewLetterFragment don't support MailBoxManager");
    }

    // Loose check: an '@' and a '.' that is not before it.
    public static final boolean isValidEmail(String email) {
        int at;
        int dot;
        return email != null && (at = email.indexOf(64)) >= 0 && (dot = email.lastIndexOf(46)) >= 0 && dot >= at;
    }

    public String findFirstInvalidAddress(String addressString) {
        for (Address address : AddressParser.parse(addressString)) {
            String emailAddress = address.getEmail();
            if (!isValidEmail(emailAddress)) {
                return emailAddress;
            }
        }
        return null;
    }

    /**
     * Replaces any open progress dialog with a new horizontal one on a 0 to 100 scale. Both its
     * Cancel button and dismissal cancel sending. The message view is found after show() and
     * limited to two ellipsized lines for the file label that updateProgress writes.
     */
    @SuppressLint({"NewApi"})
    protected void showProgressDialog(CharSequence text) {
        if (this.progressDialog != null) {
            dismissProgressDialog();
        }
        MailProgressDialog mailProgressDialog = new ProgressDialogImpl(getActivity());
        mailProgressDialog.setStyle(MailProgressDialog.STYLE_HORIZONTAL);
        mailProgressDialog.setTitle(text);
        mailProgressDialog.setMessage(" \n  ");
        mailProgressDialog.setIcon(null);
        mailProgressDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewMailFragment.this.dataManager.cancelMessageSending();
            }
        });
        mailProgressDialog.setCancelable(true);
        mailProgressDialog.setCanceledOnTouchOutside(false);
        mailProgressDialog.setOnCancelListener(this.cancelListener);
        mailProgressDialog.setMaxProgress(100);
        this.progressValue = 0;
        this.progressDialog = mailProgressDialog;
        this.progressDialog.show();
        this.progressMessageView = (TextView) mailProgressDialog.findViewById(R.id.message);
        this.progressMessageView.setMaxLines(2);
        this.progressMessageView.setEllipsize(TextUtils.TruncateAt.END);
    }

    protected void configureProgressDialog(MailProgressDialog dialog) {
        dialog.setTitle(getResources().getText(R.string.mailbox_sending_message));
    }

    /**
     * Clears the field after dismissing, so the many callers can call it without checking first.
     */
    protected void dismissProgressDialog() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    /**
     * An empty or null error means success: a toast with the given message id appears and the
     * activity finishes. Otherwise the text is stored and shown in SendErrorDialog, allowing state
     * loss since this can run after state is saved.
     */
    private void showSendError(String error, int i2) {
        dismissProgressDialog();
        if (error == null || error.length() <= 0) {
            final Toast toast = Toast.makeText(getActivity(), i2, 1000);
            toast.show();
            getActivity().finish();
            return;
        }
        this.errorMessage = error;
        SendErrorDialog.newInstance(this.errorMessage).showAllowingStateLoss(getFragmentManager(), SEND_ERROR_DIALOG_TAG);
    }

    /**
     * Builds and immediately shows one of three dialogs and returns it; an unknown id shows
     * nothing and returns null. The captcha OK button stores the typed text in captchaText for the
     * next send, and confirming cancel finishes the activity.
     */
    protected Dialog createDialog(int dialogId) {
        Dialog dialog = null;
        android.view.LayoutInflater inflaterHolo = getActivity().getLayoutInflater();
        AlertDialog.Builder builderHolo = new AlertDialog.Builder(getSupportActivity());
        switch (dialogId) {
            case DIALOG_CAPTCHA:
                final View view = inflaterHolo.inflate(R.layout.mailbox_captcha_request_dialog, null);
                builderHolo.setView(view);
                builderHolo.setTitle(R.string.mailbox_captcha_request_dialog_title);
                ((ImageView) view.findViewById(R.id.mailbox_captcha_request_imageview)).setImageBitmap(this.captchaBitmap);
                builderHolo.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NewMailFragment.this.captchaText = ((EditText) view.findViewById(R.id.mailbox_captcha_request_edittext)).getText().toString();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog = builderHolo.create();
                break;
            case DIALOG_ERROR:
                builderHolo.setMessage(this.errorMessage);
                builderHolo.setTitle(R.string.app_name);
                builderHolo.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                dialog = builderHolo.create();
                break;
            case DIALOG_CANCEL_CONFIRM:
                builderHolo.setMessage(R.string.mailbox_create_new_cancel_confirm);
                builderHolo.setTitle(R.string.app_name);
                builderHolo.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        NewMailFragment.this.getActivity().finish();
                    }
                });
                builderHolo.setNegativeButton(R.string.no, null);
                dialog = builderHolo.create();
                break;
        }
        if (dialog != null) {
            dialog.show();
        }
        return dialog;
    }

    /**
     * Each field that exists gets its own new adapter; the field keeps the last one created, so
     * later recent-email updates go to that adapter. Dropdowns are then reopened for fields being
     * typed in.
     */
    private void refreshAddressAdapters() {
        if (this.toView != null) {
            this.addressbookAdapter = new AddressbookAutoCompleteAdapter(getActivity());
            this.toView.setAddressbookAdapter(this.addressbookAdapter);
        }
        if (this.copyView != null) {
            this.addressbookAdapter = new AddressbookAutoCompleteAdapter(getActivity());
            this.copyView.setAddressbookAdapter(this.addressbookAdapter);
        }
        if (this.blindCopyView != null) {
            this.addressbookAdapter = new AddressbookAutoCompleteAdapter(getActivity());
            this.blindCopyView.setAddressbookAdapter(this.addressbookAdapter);
        }
        showAutoCompleteDropDowns();
        if (this.firstRun) {
            this.firstRun = false;
        }
    }

    /**
     * Reopens a field's dropdown only if that field has focus and non-empty text, and only while
     * the fragment still has an activity and is not detached.
     */
    private void showAutoCompleteDropDowns() {
        if (getActivity() != null && !isDetached()) {
            AutoCompleteTextView toText = this.toView.getAutoCompleteView();
            if (toText.getText().toString().length() != 0 && toText.isFocused()) {
                toText.showDropDown();
            }
            AutoCompleteTextView ccText = this.copyView.getAutoCompleteView();
            if (ccText.getText().toString().length() != 0 && ccText.isFocused()) {
                ccText.showDropDown();
            }
            AutoCompleteTextView blindText = this.blindCopyView.getAutoCompleteView();
            if (blindText.getText().toString().length() != 0 && blindText.isFocused()) {
                blindText.showDropDown();
            }
        }
    }

    /**
     * Clears focus from the focused child before opening the chosen picker; an action that matches
     * none of the three constants does nothing.
     */
    private void handleAttachAction(ActionListDialog.ActionItem action) {
        View selectedView = this.rootView.getFocusedChild();
        if (selectedView != null) {
            selectedView.clearFocus();
        }
        if (action == SelectAttachActions.SELECT_FILE) {
            openFilePicker();
        } else if (action == SelectAttachActions.SELECT_IMAGE) {
            openMediaPicker();
        } else if (action == SelectAttachActions.SELECT_FROM_OTHER_APP) {
            openGetContent();
        }
    }

    /**
     * The file browser is told it is not limited to folders; its selection comes back as the
     * EXT_FILE_SET string list.
     */
    private void openFilePicker() {
        startActivityForResult(new Intent(getActivity(), FileBrowserActivity.class).putExtra("extra_only_folder", false), REQUEST_FILE);
    }

    private void openMediaPicker() {
        startActivityForResult(new Intent(getActivity(), MediaBrowserActivity.class), REQUEST_CODE_MEDIA);
    }

    /**
     * Any app handling GET_CONTENT for any MIME type may answer; the result is parsed in the
     * REQUEST_GET_CONTENT branch.
     */
    private void openGetContent() {
        Intent chooseFile = new Intent("android.intent.action.GET_CONTENT", null);
        chooseFile.setType("*/*");
        startActivityForResult(chooseFile, REQUEST_GET_CONTENT);
    }

    /**
     * Setting this fragment as target with REQUEST_CODE_ATTACH_ACTION makes the dialog's choice
     * arrive in onActivityResult.
     */
    void showAttachDialog() {
        ActionListDialog actionDlg = ActionListDialog.newInstance(R.string.mapp_attach_select_dialog_title, SelectAttachActions.values());
        actionDlg.setTargetFragment(this, REQUEST_CODE_ATTACH_ACTION);
        actionDlg.show(getFragmentManager());
    }

    /**
     * Shows the current file name, ellipsized to the message view's width, under the loading
     * label. The scale is reset to the total size of added attachments, so progress is measured in
     * the same units as entry sizes.
     */
    private void updateProgress(MailAttacheEntry attach, int progress, int total) {
        if (this.progressDialog != null) {
            String label = getActivity().getString(R.string.laoding_attachments_label) + "\n" + TextUtils.ellipsize(attach.getName(), this.progressMessageView.getPaint(), this.progressMessageView.getWidth(), TextUtils.TruncateAt.END);
            this.progressDialog.setMessage(label);
            this.progressDialog.setMaxProgress((int) totalAttachSize());
            this.progressDialog.setCurrentProgress(progress);
        }
    }

    /**
     * Sums only attachments added in this session, not the initial ones.
     */
    private long totalAttachSize() {
        long total = 0;
        for (MailAttacheEntry entry : this.attachmentsEditor.getAddedAttachments()) {
            total += entry.getSize();
        }
        return total;
    }

    /**
     * Empty means no attachment changes, empty To and Cc, a default Bcc, a body equal to the
     * signature and an empty subject. Example: copy-to-self on and Bcc holding only the selected
     * account's login still counts as empty.
     */
    public boolean isDraftEmpty() {
        boolean result;
        boolean bccIsEmpty = this.blindCopyView.getRecipients().isEmpty();
        boolean withoutBCC = BaseSettingsActivity.isCopyToSelfEnabled(getActivity());
        // With copy-to-self on, a bcc holding only the own address still counts as empty.
        boolean bccIsDefault = bccIsEmpty || (withoutBCC && !this.blindCopyView.hasOtherRecipients(((MailboxProfile) this.actionBar.getSelectedItem()).getLogin()));
        if (!this.attachmentsEditor.isChanged() && this.toView.getRecipients().isEmpty() && this.copyView.getRecipients().isEmpty() && bccIsDefault && this.bodyView.getText().toString().equals(getSignature()) && this.subjectView.getText().length() == 0) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * The body prefill and the isDraftEmpty check both use this string, so any body edit, even
     * inside the signature, makes the draft non-empty.
     */
    protected String getSignature() {
        return "\n\n--\n" + AlertDialogs.formatSignature(BaseSettingsActivity.getSignature(getActivity()));
    }

    /**
     * Without a network only a toast appears and the screen stays open; saveDraft's progress
     * dialog starts only when online.
     */
    public void saveDraftIfOnline() {
        Flurry.saveDraftClicked();
        if (!ConnectivityUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), R.string.mapp_restore_inet, Toast.LENGTH_SHORT).show();
        } else {
            saveDraft();
        }
    }

    /**
     * The dialog's Yes saves the draft and its No discards it and finishes.
     */
    public void showSaveDraftDialog() {
        new SaveDraftDialog().show(getFragmentManager());
    }

    /**
     * Recipients are stored as strings and re-parsed with AddressParser in onCreateView; the
     * editor state is stored as a Serializable under the key onCreateView reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("to", this.toView.getRecipients());
        outState.putString("cc", this.copyView.getRecipients());
        outState.putString("bcc", this.blindCopyView.getRecipients());
        outState.putSerializable("attachemnts_editor_state", this.attachmentsEditor.getState());
        super.onSaveInstanceState(outState);
    }

    /**
     * Never takes the system back press; the save-draft prompt is tied to the action bar's back
     * item here.
     */
    @Override
    public boolean consumesBackPress() {
        return false;
    }

    /**
     * Clearing the reference makes any later progress message a no-op instead of touching a
     * detached fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (this.progressHandler != null) {
            this.progressHandler.clearFragment();
        }
    }

    /**
     * Builds a comma-terminated list of extensions, initial attachments first, for example
     * "pdf,jpg,no_ext,", and reports it with the count of added attachments and the network type.
     * Nothing is reported when there are no attachments.
     */
    private void logSendStats() {
        if (this.attachmentsEditor != null && this.attachmentsEditor.hasAttachments()) {
            StringBuilder attachmentTypeList = new StringBuilder();
            Iterator<MailAttacheEntry> initial = this.attachmentsEditor.getInitialAttachments().iterator();
            while (initial.hasNext()) {
                attachmentTypeList.append(getFileExtension(initial.next())).append(",");
            }
            Iterator<MailAttacheEntry> added = this.attachmentsEditor.getAddedAttachments().iterator();
            while (added.hasNext()) {
                attachmentTypeList.append(getFileExtension(added.next())).append(",");
            }
            Flurry.attachmentsSent(this.attachmentsEditor.getAddedAttachments().size(), attachmentTypeList.toString(), FeedbackFragment.getNetworkType(getSupportActivity().getApplicationContext()));
        }
    }

    /**
     * Holds the fragment weakly, so queued messages don't keep it alive; each message is ignored
     * once the fragment is gone or has no activity.
     */
    protected static class ProgressHandler extends Handler {
        private WeakReference<NewMailFragment> fragmentRef;

        protected void clearFragment() {
            this.fragmentRef.clear();
        }

        public ProgressHandler(NewMailFragment f) {
            this.fragmentRef = new WeakReference<>(f);
        }

        @Override
        public void handleMessage(Message msg) {
            NewMailFragment uiThreadFragment;
            if (this.fragmentRef != null && (uiThreadFragment = this.fragmentRef.get()) != null && uiThreadFragment.getActivity() != null) {
                // what 1 carries an AttachmentProgress and updates the dialog; 2 and 3 show a
                // failure toast; 4 and 5 go to showSendError with the send or draft success
                // message; other values are ignored.
                switch (msg.what) {
                    case 1:
                        AttachmentsUploader.AttachmentProgress progress = (AttachmentsUploader.AttachmentProgress) msg.obj;
                        uiThreadFragment.updateProgress(progress.getEntry(), progress.getProgress(), 0);
                        return;
                    case 2:
                    case 3:
                        Toast.makeText(uiThreadFragment.getActivity(), R.string.operation_unsuccess, Toast.LENGTH_SHORT).show();
                        return;
                    case 4:
                        uiThreadFragment.showSendError((String) msg.obj, R.string.mapp_send_success);
                        return;
                    case 5:
                        uiThreadFragment.showSendError((String) msg.obj, R.string.mapp_save_drafts_success);
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Cancelable prompt from the back action: Yes calls saveDraftIfOnline, No records the discard
     * and finishes the activity.
     */
    @SuppressLint({"ValidFragment"})
    private class SaveDraftDialog extends DialogFragment {
        public SaveDraftDialog() {
            setCancelable(true);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
            builder.setTitle(getString(R.string.mapp_save_draft_progress));
            builder.setMessage(getString(R.string.mapp_save_draft));
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    NewMailFragment.this.saveDraftIfOnline();
                }
            });
            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Flurry.draftDiscarded();
                    SaveDraftDialog.this.getSupportActivity().finish();
                }
            });
            return builder.create();
        }
    }
}
