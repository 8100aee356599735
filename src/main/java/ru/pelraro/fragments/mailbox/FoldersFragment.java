/*
 * Builds the mailbox navigation list: one ListView with a sectioned adapter that stacks the mail
 * folders, an account section (settings, feedback, quit) and cross-promotion entries read from an
 * XML resource. The host activity must be a FolderSelectionListener and a BaseMailActivity,
 * because onAttach casts it to both; feedback also casts it to AccountActionListener, and the
 * folder adapter casts it to AccessibilityErrorDelegate. While the view exists, the fragment
 * listens for mailbox context changes and binds the mailbox, and each context change or connection
 * refreshes the shown login and the folders. A row click either runs a menu item's action or hands
 * a folder to the selection listener, while the folder adapter's own click callback opens a clean
 * dialog whose result returns through request codes.
 */
package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.DialogFragment;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.ctrl.dialogs.ExitDialog;
import ru.pelraro.ctrl.dialogs.MailboxCleanDialog;
import ru.pelraro.fragments.adapter.CompositeAdapter;
import ru.pelraro.fragments.adapter.CrossPromoDefaultOption;
import ru.pelraro.fragments.adapter.CrossPromoOption;
import ru.pelraro.fragments.adapter.FolderMenuAdapter;
import ru.pelraro.fragments.adapter.MailFoldersAdapter;
import ru.pelraro.fragments.adapter.SectionedFolderMenuAdapter;
import ru.pelraro.fragments.adapter.SectionedFolderMenuAdapter.MenuItem2;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailbox.FolderListener;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.AccountActionListener;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.FolderSelectionListener;
import ru.pelraro.ui.MailBoxBindingFragment;
import ru.pelraro.util.Flurry;

@Log.LogConfig(logTag = "FoldersFragment", logLevel = Log.Level.D)
public class FoldersFragment extends MailBoxBindingFragment implements AdapterView.OnItemClickListener, MailFoldersAdapter.FolderClickListener, FolderListener {
    /**
     * Request code for SettingsActivity; onActivityResult accepts an OK result for it but takes no
     * action.
     */
    public static final int REQUEST_CODE_SETTINGS = 55;
    private static final String EXIT_DIALOG_TAG = "ExitDialog";
    /**
     * Set as the target request code on the clean dialog, so onActivityResult can tell whether
     * spam or trash was cleaned.
     */
    private static final int REQUEST_CODE_CLEAN_SPAM = 102;
    private static final int REQUEST_CODE_CLEAN_TRASH = 103;
    private static final Log LOG = Log.getLog(FoldersFragment.class);
    private FolderSelectionListener folderListener;
    private MailApplication application;
    private TextView accountLoginView;
    protected MailFoldersAdapter folderAdapter;
    protected ListView folderList;
    /**
     * Taken from the host activity in onAttach; while it is null, runWithAccessor skips every
     * action, so folderAdapter is never built.
     */
    private SimpleAccessor accessor;
    private CommonDataManager dataManager;
    MailBoxFolder selectedFolder;
    /**
     * Registered in onViewCreated and removed in onDestroyView, so it updates the login view and
     * folder list only while they exist.
     */
    private final DataManager.ContextChangedListener contextChangedListener = new DataManager.ContextChangedListener() {
        @Override
        public void onContextChanged(MailboxContext newMailboxContext) {
            updateAccountLogin();
            refreshFolders();
        }
    };

    /**
     * The three runnables are the actions of the account-section rows and run from onItemClick
     * when their row is tapped.
     */
    private final Runnable exitRunnable = new Runnable() {
        @Override
        public void run() {
            ExitDialog.newInstance().show(getFragmentManager(), EXIT_DIALOG_TAG);
        }
    };

    private final Runnable settingsRunnable = new Runnable() {
        @Override
        public void run() {
            startActivityForResult(new Intent(getActivity(), SettingsActivity.class), REQUEST_CODE_SETTINGS);
        }
    };

    private final Runnable feedbackRunnable = new Runnable() {
        @Override
        public void run() {
            ((AccountActionListener) getActivity()).onFeedbackRequested();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts throw ClassCastException if the host does not implement the expected types.
        folderListener = (FolderSelectionListener) activity;
        accessor = ((BaseMailActivity) activity).getAccessor();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        folderListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The data manager has to be set here, because onViewCreated registers the context
        // listener on it and updateAccountLogin reads its context.
        application = (MailApplication) getActivity().getApplicationContext();
        dataManager = application.getDataManager();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Walks R.xml.crosspromo with a pull parser, turning each promo start tag into a MenuItem2;
     * openAppIcon from the crosspromo tag is kept in appIcon and given to the promos parsed after
     * it, while earlier promos get 0. A package attribute selects CrossPromoOption, otherwise
     * CrossPromoDefaultOption; both take the event built from the flurry attribute. On a parse or
     * IO error, the trace is printed and the items collected so far are returned.
     */
    private List<MenuItem2> loadCrossPromoItems() {
        List<MenuItem2> items = new ArrayList<MenuItem2>();
        XmlResourceParser parser = getResources().getXml(R.xml.crosspromo);
        int appIcon = 0;
        try {
            while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlResourceParser.START_TAG) {
                    String element = parser.getName();
                    if (element.equals("promo")) {
                        // Resource attributes that are missing default to 0.
                        int icon = parser.getAttributeResourceValue(null, "icon", 0);
                        int label = parser.getAttributeResourceValue(null, "label", 0);
                        Runnable action;
                        String pkg = parser.getAttributeValue(null, "package");
                        String flurryCode = parser.getAttributeValue(null, "flurry");
                        if (pkg != null) {
                            action = new CrossPromoOption(pkg, CrossPromoEvent.fromCode(flurryCode), getActivity());
                        } else {
                            action = new CrossPromoDefaultOption(CrossPromoEvent.fromCode(flurryCode), getActivity());
                        }
                        items.add(new MenuItem2(action, icon, getActivity().getString(label), appIcon));
                    } else if (element.equals("crosspromo")) {
                        appIcon = parser.getAttributeResourceValue(null, "openAppIcon", 0);
                    }
                }
                // Advancing on every pass, matched tag or not, is what moves the loop toward
                // END_DOCUMENT; without it the loop would never end.
                parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached both after a normal end and after a caught parse or IO error.
        parser.close();
        return items;
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_folders, container, false);

        accountLoginView = (TextView) rootView.findViewById(R.id.current_account_login);

        folderList = (ListView) rootView.findViewById(R.id.folder_list);
        // Over-scroll is disabled only on Honeycomb and later; the SuppressLint annotation
        // silences the API-level lint check for this guarded call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            folderList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        final SectionedFolderMenuAdapter menuAdapter = new SectionedFolderMenuAdapter(getActivity());

        // The folder section is created through the accessor; with no accessor, folderAdapter
        // stays null and the list has only the account and cross-promo sections.
        runWithAccessor(new AccessibilityAction() {
            @Override
            public void access(AccessCallBackHolder accessibilityDelegate) throws AccessibilityException {
                folderAdapter = new MailFoldersAdapter(getActivity(), FoldersFragment.this, (AccessibilityErrorDelegate)getActivity());
                menuAdapter.addSection(new CompositeAdapter.Section(folderAdapter));
            }
        });

        // Account section of three rows: settings, feedback and quit. ExitMarkingAdapter tags the
        // quit row's view.
        menuAdapter.addSection(new CompositeAdapter.Section(getString(R.string.mapp_mails_account), new ExitMarkingAdapter(getActivity(), Arrays.asList(new MenuItem2(settingsRunnable, R.drawable.ic_folder_settings, getString(R.string.settings_title)), new MenuItem2(feedbackRunnable, R.drawable.ic_folder_feedback, getString(R.string.mapp_mailedit_feedback)), new MenuItem2(exitRunnable, R.drawable.ic_folder_exit, getString(R.string.contactlistmenu_quit))))));

        menuAdapter.addSection(new CompositeAdapter.Section(getString(R.string.mapp_mails_crosspromo), new FolderMenuAdapter(getActivity(), loadCrossPromoItems())));
        folderList.setAdapter(menuAdapter);
        folderList.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Registration here and removal in onDestroyView keep the listener and the mailbox binding
        // in step with the view's lifetime.
        dataManager.addContextChangedListener(contextChangedListener);

        bindMailBox();

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // folderAdapter may be null when no accessor was available during onCreateView.
        if (folderAdapter != null) {
            folderAdapter.unregister();
        }
        dataManager.removeContextChangedListener(contextChangedListener);

        unbindMailBox();

        super.onDestroyView();
    }

    @Override
    protected void onMailBoxDisconnecting() {
        super.onMailBoxDisconnecting();
        // Removed on disconnect to match the addFolderListener call in onMailBoxConnected.
        getMailBoxManager().removeFolderListener(this);
    }

    @Override
    protected void onMailBoxConnected() {
        super.onMailBoxConnected();
        getMailBoxManager().addFolderListener(this);

        updateAccountLogin();
        refreshFolders();
    }

    private void updateAccountLogin() {
        // When the context has no profile, the login view keeps its previous text.
        MailboxProfile info = dataManager.getMailboxContext().getProfile();
        if (info != null) {
            accountLoginView.setText(info.getLogin());
        }
    }

    @Override
    public void onUpdate() {
    }

    @Override
    public void onSearchResult(int requestCode, MailboxProfile info, Vector<MailMessage> result, int scrollPos, int totalSize, MailboxSearch search, int restoredStart) {
    }

    @Override
    public void onJsonResult(int requestCode, JSONObject result) {
    }

    @Override
    public void onContactsUpdated(Vector<Contact> contacts) {
    }

    @Override
    public void onSyncDone() {
    }

    /**
     * Does nothing until folderAdapter exists; the refresh runs through the accessor, which
     * supplies the callback holder the adapter needs.
     */
    private void refreshFolders() {
        if (folderAdapter != null) {
            runWithAccessor(new AccessibilityAction() {
                @Override
                public void access(AccessCallBackHolder accessibilityDelegate) throws AccessibilityException {
                    folderAdapter.refreshFolders(accessibilityDelegate);
                }
            });
        }
    }

    @Override
    public void onMessagesLoaded(List<MailMessage> result) {
    }

    @Override
    public void onContactsLoaded(int accessId, Vector<Contact> result) {
    }

    @Override
    public void onStringResult(int requestCode, String error, String message) {
    }

    /**
     * Drops the action without notice when no accessor was obtained from the activity.
     */
    private void runWithAccessor(AccessibilityAction accessorAction) {
        if (accessor != null) {
            accessor.access(accessorAction);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Menu rows yield MenuItem2 and anything else is treated as a folder; tapping Settings,
        // for example, runs settingsRunnable, which starts SettingsActivity with request code 55.
        Object adapterItem = parent.getItemAtPosition(position);
        if (adapterItem instanceof MenuItem2) {
            MenuItem2 item = (MenuItem2) adapterItem;
            item.action.run();
            return;
        }
        // Folder rows are possible only when the folder section was built, so without
        // folderAdapter any row that is not a menu item is ignored.
        if (folderAdapter != null) {
            MailBoxFolder folder = (MailBoxFolder)parent.getAdapter().getItem(position);
            if (folder != null) {
                openFolder(folder);
            }
        }
    }

    public void openFolder(MailBoxFolder folder) {
        if (folder != null) {
            folderListener.onFolderSelected(folder);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, handled or not, is passed on to super afterwards.
        if ((requestCode == REQUEST_CODE_SETTINGS) && (resultCode == BaseMailActivity.RESULT_OK)) {
            // settings result needs no handling here
        } else if ((requestCode == REQUEST_CODE_CLEAN_TRASH) && (resultCode == BaseMailActivity.RESULT_OK)) {
            // Counted only when the clean dialog for trash returns RESULT_OK.
            Flurry.trashCleaned();
        } else if ((requestCode == REQUEST_CODE_CLEAN_SPAM) && (resultCode == BaseMailActivity.RESULT_OK)) {
            Flurry.spamCleaned();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onReset() {
    }

    @Override
    public boolean onErrorHandled(int requestCode, Exception e) {
        // Returning false reports that this fragment did not handle the error.
        return false;
    }

    /**
     * Called by MailFoldersAdapter. The dialog is shown for any folder, but only spam and trash
     * get a target; for example, the trash id yields request code 103, which onActivityResult maps
     * to Flurry.trashCleaned, while other folders return no result here.
     */
    @Override
    public void onFolderClicked(MailBoxFolder folder) {
        DialogFragment dlg = MailboxCleanDialog.newInstance(folder.getId());
        if (folder.getId() == MailBoxFolder.FOLDER_ID_SPAM) {
            dlg.setTargetFragment(this, REQUEST_CODE_CLEAN_SPAM);
        } else if (folder.getId() == MailBoxFolder.FOLDER_ID_TRASH){
            dlg.setTargetFragment(this, REQUEST_CODE_CLEAN_TRASH);
        }
        dlg.show(getFragmentManager());
    }

    @Override
    public void onRefresh() {
    }

    // Tags the view of the quit item so it can be told apart from the other menu rows.
    private class ExitMarkingAdapter extends FolderMenuAdapter {

        public ExitMarkingAdapter(Context ctx, List<MenuItem2> items) {
            super(ctx, items);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View v = super.getView(position, view, parent);

            Object item = getItemAt(position);
            if (item instanceof MenuItem2) {
                // The quit row is recognised by comparing its title with the localized quit
                // string, so any row with that same title would be tagged too.
                if (((MenuItem2)item).getTitle().equals(getString(R.string.contactlistmenu_quit))) {
                    // The tag is stored under the key R.id.folder_list, so reading it requires
                    // that same key.
                    v.setTag(R.id.folder_list, getString(R.string.tag_exit_button));
                }
            }
            return v;
        }
    }
}
