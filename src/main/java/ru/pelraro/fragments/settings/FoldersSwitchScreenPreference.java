/*
 * Extends the switch screen to the folders of every mail account. It shows one list section per
 * account login, filled by an asynchronous query that excludes the drafts, sent, spam and trash
 * folders. Each account has its own stored-set and backup keys. The stored set holds the folder
 * ids not selected in the adapter, so loading, saving and restoring all compute "all folder ids
 * minus the other side". The per-account maps are created while the superclass constructor reads
 * attributes, and the query starts afterwards. FolderQueryHandler fills the maps and refreshes the
 * list, visibility and summary when the results arrive.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.my.mail.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.adapter.CompositeAdapter;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;

public class FoldersSwitchScreenPreference extends CustomSwitchScreenPreference {

    /**
     * Matched in onQueryComplete to route the folder results.
     */
    private static final int FOLDERS_QUERY_TOKEN = 1;

    /**
     * Keyed by login. The LinkedHashMap keeps the account order from getAccounts, which fixes
     * section order and the index i used with getAdapter(i). Inner maps go from folder name to id
     * in query order.
     */
    private Map<String, Map<String, Integer>> folderIdsByAccount;
    private Map<String, AccountPrefKeys> prefKeysByAccount;
    /**
     * Per account, the folder ids shown as selected; these list objects, not copies, are handed to
     * the section adapters.
     */
    private Map<String, List<Integer>> selectedFolderIdsByAccount;

    public FoldersSwitchScreenPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        startFoldersQuery();
    }

    /**
     * initAccounts runs here because the superclass constructor calls readAttributes and then
     * restorePendingState, which may reach restoreFromBackup and use these maps. The fields have
     * no initializers, so values set here are not reset when super() returns.
     */
    @Override
    protected void readAttributes(Context context, AttributeSet attrs) {
        super.readAttributes(context, attrs);
        initAccounts();
    }

    private void initAccounts() {
        DataManager dataManager = ((MailApplication) getContext().getApplicationContext()).getDataManager();
        folderIdsByAccount = new LinkedHashMap<String, Map<String, Integer>>();
        prefKeysByAccount = new HashMap<String, AccountPrefKeys>();
        selectedFolderIdsByAccount = new HashMap<String, List<Integer>>();

        // Each account starts with an empty folder map and selection; folders are added when the
        // query completes.
        for (MailboxProfile profile : dataManager.getAccounts()) {
            folderIdsByAccount.put(profile.getLogin(), new LinkedHashMap<String, Integer>());
            selectedFolderIdsByAccount.put(profile.getLogin(), new ArrayList<Integer>());
            prefKeysByAccount.put(profile.getLogin(), new AccountPrefKeys(profile.getLogin()));
        }
    }

    /**
     * Orders folders by the index column, ascending. If building the filter throws SQLException,
     * the trace is printed and the query is still started.
     */
    private void startFoldersQuery() {
        Dao dao = MailContentProvider.getFoldersDao(getContext());
        QueryBuilder queryBuilder = dao.queryBuilder();
        AsyncDbHandler asyncDbHandler = new FolderQueryHandler();

        Where where = queryBuilder.where();
        try {
            // Exclude special folder ids
            where.and(where.ne("_id", Integer.valueOf(MailBoxFolder.FOLDER_ID_DRAFTS)), where.ne("_id", Integer.valueOf(MailBoxFolder.FOLDER_ID_SENT)),
                    where.ne("_id", Integer.valueOf(MailBoxFolder.FOLDER_ID_SPAM)), where.ne("_id", Integer.valueOf(MailBoxFolder.FOLDER_ID_TRASH)));
        } catch (SQLException e) {
            e.printStackTrace();
        }

        queryBuilder.orderBy("index", true);
        asyncDbHandler.startQuery(dao, queryBuilder, FOLDERS_QUERY_TOKEN, null);
    }

    /**
     * Adds one section per account in insertion order. Each FilterAdapter gets that account's own
     * map and selection list objects, which the query handler and restoreFromBackup later change
     * in place.
     */
    @Override
    protected ListAdapter onCreateRootAdapter() {
        FolderListAdapter headerAdapter = new FolderListAdapter(getContext());
        for (String accountName : folderIdsByAccount.keySet()) {
            Map<String, Integer> folderIds = folderIdsByAccount.get(accountName);
            List<Integer> selectedFolders = selectedFolderIdsByAccount.get(accountName);
            FilterAdapter folderAdapter = new FilterAdapter<>(getContext(), folderIds, selectedFolders);
            headerAdapter.addSection(new CompositeAdapter.Section(accountName, folderAdapter, true));
        }
        return headerAdapter;
    }

    /**
     * True when any account's stored set is non-empty. Since saveSelection stores the unselected
     * folders, this means some account has a folder outside its selection.
     */
    @Override
    boolean hasSelectedIds() {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        for (String accountName : prefKeysByAccount.keySet()) {
            final Set<Integer> selectedIds = sharedPreferences.getIntSet(prefKeysByAccount.get(accountName).getSelectedKey(), Collections.<Integer>emptySet());
            if (!selectedIds.isEmpty()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Stores, per account, all of its folder ids minus the selected ones. E.g. folders {1,2,3}
     * with selection [1,3] store {2}; an account with every folder selected stores an empty set.
     */
    @Override
    protected void saveSelection() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        for (String accountName : selectedFolderIdsByAccount.keySet()) {
            List<Integer> selectedItems = selectedFolderIdsByAccount.get(accountName);
            String selectedKey = prefKeysByAccount.get(accountName).getSelectedKey();
            Set<Integer> set = new HashSet<Integer>(folderIdsByAccount.get(accountName).values());
            set.removeAll(selectedItems);
            sp.edit().putIntSet(selectedKey, set).commit();
        }
    }

    /**
     * Copies each account's stored set to its _reserved key; the adapter is not read.
     */
    @Override
    protected void backupSelection() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        for (String accountName : prefKeysByAccount.keySet()) {
            String selectedKey = prefKeysByAccount.get(accountName).getSelectedKey();
            String backupKey = prefKeysByAccount.get(accountName).getReservedKey();
            Set<Integer> selectedSet = sp.getIntSet(selectedKey, Collections.<Integer>emptySet());
            sp.edit().putIntSet(backupKey, selectedSet).commit();
        }
    }

    /**
     * Copies each backup into the live key and rebuilds the selection as all folder ids minus the
     * backup; e.g. folders {1,2,3} with backup {2} give [1,3]. It then sets and persists the
     * switch from hasSelectedIds.
     */
    @Override
    protected void restoreFromBackup() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());

        for (String accountName : prefKeysByAccount.keySet()) {
            String selectedKey = prefKeysByAccount.get(accountName).getSelectedKey();
            String backupKey = prefKeysByAccount.get(accountName).getReservedKey();
            Set<Integer> backupSet = sp.getIntSet(backupKey, Collections.<Integer>emptySet());

            // Restore selection for preferences
            sp.edit().putIntSet(selectedKey, backupSet).commit();

            // Restore selection for adapters
            selectedFolderIdsByAccount.get(accountName).clear();
            selectedFolderIdsByAccount.get(accountName).addAll(folderIdsByAccount.get(accountName).values());
            selectedFolderIdsByAccount.get(accountName).removeAll(backupSet);
        }

        // Restore checked state for preference
        boolean checked = hasSelectedIds();
        sp.edit().putBoolean(getKey(), checked).commit();
        setChecked(checked);
    }

    @Override
    protected boolean hasCheckedItems() {
        // Walks the sections by index in account order and stops at the first one whose modified
        // flag is set.
        boolean hasItems = false;
        FolderListAdapter folder = (FolderListAdapter) getRootAdapter();
        for (int i = 0; i < folderIdsByAccount.keySet().size(); i++) {
            if (((FilterAdapter) folder.getAdapter(i)).isModified()) {
                hasItems = true;
                break;
            }
        }
        return hasItems;
    }

    @Override
    protected void setAllChecked(boolean checked) {
        // Sets the modified flag on every section.
        FolderListAdapter folder = (FolderListAdapter) getRootAdapter();
        for (int i = 0; i < folderIdsByAccount.keySet().size(); i++) {
            ((FilterAdapter) folder.getAdapter(i)).setModified(checked);
        }
    }

    @Override
    protected void resetAdapterState(BaseAdapter adapter) {
        // Calls selectOnly with 0 on every section instead of the base selectAll, and does not
        // notify the adapter.
        FolderListAdapter folderListAdapter = (FolderListAdapter) adapter;
        for (int i = 0; i < folderIdsByAccount.keySet().size(); i++) {
            ((FilterAdapter) folderListAdapter.getAdapter(i)).selectOnly(Integer.valueOf(0));
        }
    }

    @Override
    protected void clearAdapterItems(BaseAdapter adapter) {
        // Empties each section adapter's selection list.
        FolderListAdapter folderListAdapter = (FolderListAdapter) adapter;
        for (int i = 0; i < folderIdsByAccount.keySet().size(); i++) {
            ((FilterAdapter) folderListAdapter.getAdapter(i)).getSelected().clear();
        }
    }

    @Override
    protected void applyCheckedState(boolean enabled) {
        // Passes the enabled flag on to each section adapter.
        FolderListAdapter folder = (FolderListAdapter) getRootAdapter();
        for (int i = 0; i < folderIdsByAccount.keySet().size(); i++) {
            ((FilterAdapter) folder.getAdapter(i)).setEnabled(enabled);
        }
    }

    /**
     * Reads an account's stored set without creating the preference, returning an empty set when
     * nothing was saved. Following saveSelection, it holds the folder ids that were not selected.
     */
    public static Set<Integer> getSelectedFolderIds(Context context, String accountName) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getIntSet(new AccountPrefKeys(accountName).getSelectedKey(), Collections.<Integer>emptySet());
    }

    private class FolderQueryHandler extends AsyncDbHandler {
        @Override
        protected void onQueryComplete(int queryToken, Object cookie, List<?> result) {
            switch (queryToken) {
                case FOLDERS_QUERY_TOKEN:
                    List<MailBoxFolder> list = (List<MailBoxFolder>) result;
                    // Folders whose account login is not in folderIdsByAccount are skipped; two
                    // folders with the same display name in one account keep the later id.
                    for (MailBoxFolder item : list) {
                        Map<String, Integer> folderIds = folderIdsByAccount.get(item.getAccountName());
                        if (folderIds != null) {
                            int id = item.getId().intValue();
                            String name = item.getName(FoldersSwitchScreenPreference.this.getContext());
                            folderIds.put(name, id);
                        }
                    }
                    // Order matters: selections need the filled maps, and the visibility, refresh
                    // and summary need the selections.
                    updateSelectedFolders();
                    setContentVisible(FoldersSwitchScreenPreference.this.isChecked());
                    ((BaseAdapter) FoldersSwitchScreenPreference.this.getRootAdapter()).notifyDataSetChanged();
                    FoldersSwitchScreenPreference.this.setSummary(SettingsActivity.getEnabledSummary(hasSelectedIds(),
                            FoldersSwitchScreenPreference.this.getContext()));
                    break;
                default:
                    break;
            }
        }

        /**
         * For each current account, it appends every folder id to the selection list and then
         * removes the stored ids; the list is not cleared first.
         */
        private void updateSelectedFolders() {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FoldersSwitchScreenPreference.this.getContext());
            DataManager dataManager = ((MailApplication) FoldersSwitchScreenPreference.this.getContext().getApplicationContext()).getDataManager();
            for (MailboxProfile profile : dataManager.getAccounts()) {
                List<Integer> selectedFolders = selectedFolderIdsByAccount.get(profile.getLogin());
                Set<Integer> savedSelectedFolders = sp.getIntSet(prefKeysByAccount.get(profile.getLogin()).getSelectedKey(), Collections.<Integer>emptySet());
                selectedFolders.addAll(folderIdsByAccount.get(profile.getLogin()).values());
                selectedFolders.removeAll(savedSelectedFolders);
            }
        }
    }

    /**
     * Builds an account's two preference keys; e.g. account x gives push_filtration_folder_set_x
     * and push_filtration_folder_set_x_reserved.
     */
    private static class AccountPrefKeys {

        private static final String RESERVED_SUFFIX = "_reserved";

        private final String selectedKey;

        private final String reservedKey;

        public AccountPrefKeys(String accountName) {
            selectedKey = "push_filtration_folder_set_" + accountName;
            reservedKey = "push_filtration_folder_set_" + accountName + RESERVED_SUFFIX;
        }

        public String getSelectedKey() {
            return selectedKey;
        }

        public String getReservedKey() {
            return reservedKey;
        }

    }

    /**
     * Section headers show the account login; notifying this adapter first notifies each account's
     * section adapter.
     */
    private class FolderListAdapter extends CompositeAdapter {

        public FolderListAdapter(Context context) {
            super(context);
        }

        @Override
        protected View getHeaderView(String section, int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // A recycled header view is reused, and only its title is reset.
            if (view == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(getContext());
                view = layoutInflater.inflate(R.layout.preference_header, parent, false);
            }

            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(section);

            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            refreshAccountAdapters();
            super.notifyDataSetChanged();
        }

        /**
         * Loops over the current account count from DataManager, using the same section index as
         * the rest of the class.
         */
        private void refreshAccountAdapters() {
            DataManager dataManager = ((MailApplication) getContext().getApplicationContext()).getDataManager();
            for (int position = 0; position < dataManager.getAccounts().size(); position++) {
                ((BaseAdapter) getAdapter(position)).notifyDataSetChanged();
            }
        }

    }

}
