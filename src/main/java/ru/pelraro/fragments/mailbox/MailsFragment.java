package ru.pelraro.fragments.mailbox;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.AdapterView;

import ru.pelraro.Log;
import ru.pelraro.ctrl.bottombar.BottomBar;
import ru.pelraro.fragments.adapter.AccountsAdapter;
import ru.pelraro.fragments.adapter.EndlessRegularAdapter;
import ru.pelraro.fragments.adapter.RegularMailMessagesAdapter;
import ru.pelraro.fragments.view.ActionBar;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.command.callbacks.CommandCallbacks;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.VirtualAccountMailboxProfile;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.ui.AccountActionListener;

/**
 * Page 0 of the main screen: the messages of the current folder, newest first, with the signed-in
 * accounts to choose from in the top bar. Pulling the list asks the server for new messages;
 * scrolling near its end loads the next page.
 */
@Log.LogConfig(level = Log.Level.D, tag = "MailsFragment")
public class MailsFragment extends MailsAbstractFragment implements EndlessRegularAdapter.FolderIdListener {

    private EndlessRegularAdapter endlessAdapter;
    private AccountsAdapter accounts;

    /** Choosing another account in the top bar switches the screen to it. */
    private final AdapterView.OnItemSelectedListener accountSelection = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The adapter sees every selection first. Only an account other than the current one
            // then triggers a switch.
            accounts.onItemSelected(parent, view, position, id);
            // The switch gets a VirtualAccountMailboxProfile that wraps the chosen profile, not
            // the profile itself.
            MailboxProfile chosen = (MailboxProfile) parent.getItemAtPosition(position);
            if (!chosen.equals(getDataManager().getMailboxContext().getProfile())) {
                ((AccountActionListener) getActivity()).onAccountSelected(new VirtualAccountMailboxProfile(chosen));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /** A new folder or account: show its cached messages at once, then ask the server. */
    private final DataManager.ContextChangedListener contextChangedListener = new DataManager.ContextChangedListener() {
        @Override
        public void onContextChanged(MailboxContext newContext) {
            // Cached messages first, then the account list, then the server request. This way the
            // new folder shows before the network answers.
            onFolderChanged(newContext.getFolderId());
            setupAccounts();
            reloadData();
        }
    };

    /** An account added or removed (a sign-out ends after the switch to another one) rebuilds the list. */
    private final ResourceObserver accountsObserver = new ResourceObserver(MailboxProfile.CONTENT_TYPE) {
        @Override
        public void onChanged() {
            setupAccounts();
        }

        @Override
        public void onInvalidated() {
            setupAccounts();
        }
    };

    @Override
    protected View createLayout(LayoutInflater inflater, ViewGroup container) {
        View layout = inflater.inflate(R.layout.fragment_mails, container, false);
        actionBar = (ActionBar) layout.findViewById(R.id.top_bar);
        bottomBar = (BottomBar) layout.findViewById(R.id.bottom_bar);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupPullToRefresh();
        setSelectionMode(false);
        // Every listener and observer added here is removed in onDestroyView. Keep the two lists
        // in step.
        actionBar.addOnItemSelectedListener(accountSelection);
        setupAccounts();
        getDataManager().addContextChangedListener(contextChangedListener);
        getDataManager().registerObserver(accountsObserver);
    }

    @Override
    public void onDestroyView() {
        getDataManager().removeContextChangedListener(contextChangedListener);
        getDataManager().unregisterObserver(accountsObserver);
        // Null when the access in initViews never ran, so there is no registration to undo.
        if (endlessAdapter != null) {
            endlessAdapter.unregister();
        }
        // The listeners are detached before super so that none of them fires on a view that is
        // being torn down.
        super.onDestroyView();
    }

    @Override
    protected void initViews() {
        TextView empty = new TextView(getActivity());
        empty.setGravity(Gravity.CENTER);
        emptyView = empty;
        accessor.access(new AccessibilityAction() {
            @Override
            public void access(AccessCallBackHolder holder) throws AccessibilityException {
                // Both adapters are made inside the access action, so they stay null until access
                // is granted.
                adapter = new RegularMailMessagesAdapter(getActivity(), MailsFragment.this, holder);
                endlessAdapter = new EndlessRegularAdapter(getActivity(), adapter, getDataManager(),
                        MailsFragment.this, holder, accessor);
                // Paired with unregister in onDestroyView.
                endlessAdapter.register();
                listView.getRefreshableView().setAdapter(endlessAdapter);
            }
        });
    }

    @Override
    protected void onMailBoxConnected() {
        super.onMailBoxConnected();
        reloadData();
    }

    /** The accounts show in the top bar once there is more than one to choose from. */
    private void setupAccounts() {
        MailboxProfile current = getDataManager().getMailboxContext().getProfile();
        // A new adapter on each call, so an added or removed account shows up in the list.
        accounts = new AccountsAdapter(getActivity());
        // With no current profile, or fewer than two accounts, the title stays plain text.
        if (current == null || accounts.getCount() < 2) {
            actionBar.setTitleMode(ActionBar.TITLE_MODE_TEXT);
        } else {
            actionBar.setAccountsAdapter(accounts, accounts.getPosition(current));
            actionBar.setTitleMode(ActionBar.TITLE_MODE_ACCOUNTS);
        }
    }

    /**
     * A locked folder whose password the server took is shown and fetched; a cancelled password
     * dialog goes back to the inbox (onFolderAccessRetry).
     */
    private final AccessCallBack reloadOnAccess = new AccessCallBack() {
        @Override
        public void onAccessDenied() {
        }

        @Override
        public void onAccessed() {
            onFolderChanged(getCurrentFolderId());
            reloadData();
        }

        @Override
        public boolean onCancelled() {
            return false;
        }
    };

    /** Shows the cached messages of the current folder and its title. */
    @Override
    public void onFolderChanged(long folderId) {
        // Adapter is null before initViews has set it; the title is still updated.
        if (adapter != null) {
            accessor.access(new AccessibilityAction() {
                @Override
                public void access(AccessCallBackHolder holder) throws AccessibilityException {
                    ((RegularMailMessagesAdapter) adapter).loadMailHeaders(holder);
                    adapter.notifyDataSetChanged();
                }
            }, reloadOnAccess);
        }
        updateTitle();
    }

    /** Asks the server for the first page; the adapter picks the messages up when they are stored. */
    @Override
    protected void fetchMessages(int offset) {
        accessor.access(new AccessibilityAction() {
            @Override
            public void access(AccessCallBackHolder holder) throws AccessibilityException {
                getDataManager().refreshMailHeaders(holder, getCurrentFolderId(), new CommandCallbacks.CommandCompleteListener() {
                    @Override
                    public void onCommandComplete(Command command) {
                        // The callback can arrive after the view is gone, so nothing is touched
                        // then.
                        if (listView != null) {
                            listView.onRefreshComplete();
                            updateTitle();
                            checkEmptyState();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onRefresh() {
        // Pulling the list asks the server again (refresh with true).
        refresh(true);
    }

    @Override
    protected void onContentChanged() {
        updateTitle();
    }

    @Override
    protected String getEmptyText() {
        return getString(R.string.mails_empty_folder);
    }

    @Override
    protected String getNoNetworkText() {
        return getString(R.string.mapp_restore_inet);
    }
}
