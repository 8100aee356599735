/*
 * Base fragment for a mail message list. It inflates a layout from a subclass holding a
 * pull-to-refresh list, wires click, long-click, scroll and pull listeners, and binds to the
 * mailbox once the view exists. Tapping a row opens the message, but once anything is selected,
 * taps and long taps toggle rows instead. The selection count, reported through onProgress,
 * switches the action bar and bottom bar between normal and selection mode. Bottom-bar and
 * quick-action buttons are ActionItem objects that either apply a read or flag mark through
 * applyMarkAction, which updates adapter rows and then calls the data manager, or open a dialog
 * whose result comes back to onActivityResult. Nothing here assigns adapter, bottomBar or
 * emptyView, so subclasses must set them.
 */
package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.my.mail.R;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.ListView;
import org.json.JSONObject;

import ru.pelraro.ConnectivityUtils;
import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.ctrl.bottombar.BottomBar;
import ru.pelraro.ctrl.dialogs.ActionListDialog;
import ru.pelraro.ctrl.dialogs.ConfirmDialog;
import ru.pelraro.ctrl.dialogs.FolderSelectionDialog;
import ru.pelraro.ctrl.dialogs.MarkNoSpamDialog;
import ru.pelraro.ctrl.dialogs.MarkSpamDialog;
import ru.pelraro.ctrl.dialogs.MoveFromTrashDialog;
import ru.pelraro.ctrl.dialogs.MoveToTrashDialog;
import ru.pelraro.fragments.adapter.BaseMailMessageAdapter;
import ru.pelraro.fragments.view.ActionBar;
import ru.pelraro.fragments.view.quickactions.QAListView;
import ru.pelraro.fragments.view.quickactions.QuickActionView;
import ru.pelraro.mailbox.FolderListener;
import ru.pelraro.mailbox.MailMessagesSelectedList;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.ProgressListener;
import ru.pelraro.mailbox.cmd.server.MarkMessageCommand;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.pulltorefresh.PullToRefreshBase;
import ru.pelraro.pulltorefresh.PullToRefreshListView;
import ru.pelraro.ui.BackPressHandler;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.MailBoxBindingFragment;
import ru.pelraro.ui.MailMessageListener;
import ru.pelraro.ui.SearchActivity;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.FlurryEvent;
import ru.pelraro.util.gcm.ShowNotificationTask;

/**
 * Serves as the quick-action factory for its own list (MailsFilterFactory), listens for folder
 * updates and selection progress, and can consume the back press.
 */
abstract public class MailsAbstractFragment extends MailBoxBindingFragment implements MailsFilterFactory, FolderListener, ProgressListener, BackPressHandler
{
    /**
     * Installed as the list's empty view by showEmptyView. showEmptyState and clearEmptyText cast
     * the list's empty view to TextView, so whatever a subclass assigns here must be a TextView.
     */
    protected View emptyView;

    protected BottomBar bottomBar;

    protected static final int STATE_NONE = 0;
    protected static final int STATE_ALL = 1;
    protected static final int STATE_MIXED = 2;

    /**
     * Request codes given to setTargetFragment for each dialog. onActivityResult dispatches on
     * them, so each value must stay distinct.
     */
    private static final int REQUEST_FLAG_CHOICE = 142;
    private static final int REQUEST_READ_CHOICE = 143;
    private static final int REQUEST_FOLDER_SELECTION = 144;
    private static final int REQUEST_MOVE_TRASH = 145;

    private static final int REQUEST_MOVE_FROM_TRASH = 146;

    private static final int REQUEST_MARK_SPAM = 147;

    private static final int REQUEST_MARK_NO_SPAM = 148;

    private static final Log LOG = Log.getLog(MailsAbstractFragment.class);

    /**
     * Fetched from the application in onCreate. It supplies the current folder id and performs
     * markMail.
     */
    private CommonDataManager dataManager;

    protected PullToRefreshListView listView;

    private ViewGroup container;

    protected BaseMailMessageAdapter adapter;

    /**
     * The host activity seen as a MailMessageListener. It is set in onAttach and cleared in
     * onDetach, so openMessage and openDrawer only work while the fragment is attached.
     */
    protected MailMessageListener activity;

    protected ActionBar actionBar;
    /**
     * True once the first visible row index reaches 10. A tap on the top bar scrolls to the top
     * only then.
     */
    protected boolean scrolled = false;

    /**
     * Taken from the host BaseMailActivity in onAttach. applyMarkAction runs the server-side mark
     * through it.
     */
    protected SimpleAccessor accessor;

    /**
     * Left action-bar item in selection mode. It toggles the adapter's selection mode, then logs
     * the selection size as it stands after the toggle.
     */
    private final ActionBar.ActionBarItem selectAllAction = new ActionBar.ActionBarItem()
    {
        @Override
        protected void onAction()
        {
            if (adapter != null)
            {
                adapter.toggleSelectionMode();
                Flurry.logSelectAll(adapter.getSelection().size());
            }
        }

        @Override
        protected int getTitleRes()
        {
            return R.string.action_bar_select_all;
        }
    };

    /**
     * Opens the compose screen through an implicit intent. The action string comes from resources,
     * and the default category is added so activities declaring that category can receive it.
     */
    private final ActionBar.ActionBarItem newMailAction = new ActionBar.ActionBarItem(R.drawable.ic_top_bar_new_mail)
    {
        @Override
        protected void onAction()
        {
            Flurry.logNewMailClick();
            startActivity(new Intent(getString(R.string.action_new_mail)).addCategory(Intent.CATEGORY_DEFAULT));
        }
    };

    /**
     * Opens SearchActivity with an empty MailboxSearch passed under the extra key
     * extra_search_query.
     */
    private final ActionBar.ActionBarItem searchAction = new ActionBar.ActionBarItem(R.drawable.ic_top_bar_search)
    {
        @Override
        protected void onAction()
        {
            Flurry.logSearchClick();

            Intent intent = new Intent(getActivity(), SearchActivity.class);
            MailboxSearch search = new MailboxSearch("");
            intent.putExtra("extra_search_query", search);
            startActivity(intent);

        }
    };

    /**
     * Left item in normal mode. openDrawer forwards to the host only when nothing is selected.
     */
    private final ActionBar.ActionBarItem menuAction = new ActionBar.ActionBarItem(R.drawable.ic_top_bar_menu)
    {
        @Override
        protected void onAction()
        {
            openDrawer();
        }
    };

    /**
     * Right item in selection mode. It clears the whole selection.
     */
    private final ActionBar.ActionBarItem cancelAction = new ActionBar.ActionBarItem()
    {
        @Override
        protected void onAction()
        {
            adapter.deselectAll();
        }

        @Override
        protected int getTitleRes()
        {
            return R.string.action_bar_cancel;
        }
    };

    protected ActionBar getActionBar()
    {
        return actionBar;
    }

    /**
     * Both casts throw ClassCastException unless the host activity implements MailMessageListener
     * and is also a BaseMailActivity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MailMessageListener) activity;
        accessor = ((BaseMailActivity)getActivity()).getAccessor();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The application context must be a MailApplication. The data manager is looked up once
        // per fragment instance.
        dataManager = ((MailApplication) getActivity().getApplicationContext()).getDataManager();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        // The subclass layout must contain the ids container, mail_list and top_bar, or the calls
        // below fail. mail_list must be a PullToRefreshListView whose inner list is a QAListView.
        View layout = createLayout(inflater, container);
        this.container = (ViewGroup) layout.findViewById(R.id.container);
        listView = (PullToRefreshListView) layout.findViewById(R.id.mail_list);
        listView.getRefreshableView().setDivider(getResources().getDrawable(R.drawable.list_divider));
        listView.getRefreshableView().setDividerHeight(getResources().getDimensionPixelSize(R.dimen.mail_list_divider_height));
        // Only pulling down triggers a refresh.
        listView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        listView.getRefreshableView().setOnItemClickListener(itemClickListener);
        listView.getRefreshableView().setOnItemLongClickListener(itemLongClickListener);
        listView.setOnScrollListener(scrollListener);
        // RefreshListener closes any opened quick-action row when a pull starts.
        // setupPullToRefresh later sets another listener that does the same.
        listView.setOnPullStartListener(new RefreshListener());
        ((QAListView) listView.getRefreshableView()).setFilterFactory(MailsAbstractFragment.this);
        registerForContextMenu(listView);

        // Tapping the top bar jumps to the top only after the list has been scrolled to row 10 or
        // beyond, as tracked by scrolled.
        layout.findViewById(R.id.top_bar).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (scrolled)
                {
                    scrollToTop();
                }
            }
        });
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Binding waits until the view exists, because onMailBoxConnected calls onContentReady and
        // subclasses may touch views there.
        bindMailBox();
    }

    protected CommonDataManager getDataManager()
    {
        return dataManager;
    }

    /**
     * Every scroll event updates scrolled from the first visible position. Any change of scroll
     * state closes an opened quick-action row; -1 as the opened position means none is open.
     */
    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
    {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            onScrolled(firstVisibleItem);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            if (((QAListView) listView.getRefreshableView()).getOpenedPosition() != -1)
            {
                ((QAListView) listView.getRefreshableView()).closeQuickActions();
            }
        }
    };
    /**
     * Rows whose item is null are ignored. With no selection the message opens; otherwise the tap
     * toggles that row. The view is cast to QuickActionView, so every message row must be one.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            MailMessage message = (MailMessage) parent.getAdapter().getItem(position);
            if (message != null)
            {
                if (!hasSelection())
                {
                    openMessage(message);
                } else
                {
                    toggleItem(parent, (QuickActionView) view, position);
                }
            }
        }
    };
    /**
     * For a null item it returns false, so the event is not consumed. Otherwise it closes open
     * quick actions, toggles the row and returns true, which consumes the long press.
     */
    private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener()
    {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
        {
            if (parent.getItemAtPosition(position) == null)
            {
                return false;
            }
            ((QAListView) listView.getRefreshableView()).closeQuickActions();
            toggleItem(parent, (QuickActionView) view, position);
            return true;
        }
    };

    /**
     * Computes the new selection count before flipping the check mark, redraws only the row's
     * first child, then reports old and new counts to onProgress. Example: with two rows selected,
     * tapping an unchecked row gives onProgress(2, 3), which only retitles. Unchecking the last
     * selected row gives onProgress(1, 0), which leaves selection mode.
     */
    private void toggleItem(AdapterView<?> parent, QuickActionView view, int position)
    {
        MailMessage message = (MailMessage) parent.getItemAtPosition(position);
        int oldSelected = adapter.getSelection().size();
        int newSelected = oldSelected + (message.isChecked() ? -1 : 1);
        adapter.setMessageChecked(message, !message.isChecked(), false);
        adapter.refreshMessageView(view.getChildAt(0), position, message);
        onProgress(oldSelected, newSelected);
    }

    /**
     * Closes quick actions and calls ShowNotificationTask.clearNotifications before handing the
     * message to the host activity.
     */
    void openMessage(MailMessage email)
    {
        ((QAListView) listView.getRefreshableView()).closeQuickActions();
        ShowNotificationTask.clearNotifications(getSupportActivity());
        activity.onMessageSelected(email);
    }

    /**
     * The bottom bar is refreshed on every change. Going from zero to nonzero enters selection
     * mode, going from nonzero to zero leaves it, and any other change only updates the title.
     */
    @Override
    public void onProgress(int oldProgress, int newProgress)
    {
        updateBottomBar();
        if (oldProgress == 0 && newProgress != 0)
        {
            setSelectionMode(true);
        } else
        {
            if (oldProgress != 0 && newProgress == 0)
            {
                setSelectionMode(false);
            } else
            {
                updateTitle();
            }
        }
    }

    /**
     * With a selection, the title shows selected out of the folder's total, for example 3 of 120.
     * Otherwise it shows the folder name, styled with the unread count only when that count is
     * positive. Nothing changes if the current folder resolves to null.
     */
    protected void updateTitle()
    {
        MailBoxFolder folder = getCurrentFolder();
        if (folder != null)
        {
            if (hasSelection())
            {
                int total = folder.getMessagesCount();
                int selected = adapter.getSelection().size();
                actionBar.setStyledTitle(getString(R.string.select_messages_from_amount, selected, total));
            } else
            {
                String folderTitle = folder.getName(getActivity());
                int amount = folder.getUnreadMessagesCount();
                if (amount > 0)
                    actionBar.setStyledTitle(getString(R.string.folder_title, folderTitle, amount));
                else
                    actionBar.setTitle(folderTitle);
            }
        }
    }

    /**
     * Returns 1 if every selected message is unread, 0 if every one is read, and -1 if they differ
     * or nothing is selected. Scanning from the end, the first item fixes the status and any later
     * item of the other kind returns -1 at once. For example, read, unread, unread read from the
     * end gives 1, 1, then -1.
     */
    private int getReadStatus()
    {
        MailMessagesSelectedList selection = adapter.getSelection();
        int status = -1;
        for (int i = selection.size() - 1; i >= 0; i--)
        {
            boolean unread = selection.isNew(i);
            if (status < 0)
            {
                status = (unread ? 1 : 0);
            } else if (status == 0 && unread || status == 1 && !unread)
            {
                return -1;
            }
        }
        return status;
    }

    /**
     * A null selection counts as empty.
     */
    int getSelectedCount()
    {
        MailMessagesSelectedList selection = adapter.getSelection();
        return (null == selection) ? 0 : selection.size();
    }

    /**
     * Mirrors getReadStatus for flags: 1 means all selected messages are unflagged, 0 means all
     * are flagged, and -1 means mixed or empty. So 1 tells the caller the next action should flag.
     */
    int getFlagStatus()
    {
        MailMessagesSelectedList selection = adapter.getSelection();
        int status = -1;
        for (int i = selection.size() - 1; i >= 0; i--)
        {
            boolean unflagged = !selection.isFlagged(i);
            if (status < 0)
            {
                status = (unflagged ? 1 : 0);
            } else if (status == 0 && unflagged || status == 1 && !unflagged)
            {
                return -1;
            }
        }
        return status;
    }

    /**
     * Inside the trash folder the confirmation offers moving messages out of trash instead of into
     * it. Each dialog reports back under its own request code.
     */
    private void showTrashDialog(FlurryEvent event, String... ids)
    {
        if (dataManager.getCurrentFolderId() != MailBoxFolder.FOLDER_ID_TRASH)
        {
            ConfirmDialog dialog = MoveToTrashDialog.newInstance(event, ids);
            dialog.setTargetFragment(this, REQUEST_MOVE_TRASH);
            dialog.showAllowingStateLoss(getFragmentManager(), "MoveTrash");
        } else
        {
            ConfirmDialog dialog = MoveFromTrashDialog.newInstance(event, ids);
            dialog.setTargetFragment(this, REQUEST_MOVE_FROM_TRASH);
            dialog.showAllowingStateLoss(getFragmentManager(), "MoveFromTrash");
        }
    }

    /**
     * Deselects only when an adapter exists and something is selected.
     */
    private void clearSelectionIfActive()
    {
        if (adapter != null)
        {
            if (hasSelection())
            {
                adapter.deselectAll();
            }
        }
    }

    /**
     * Passes the current folder id along with the message ids. A null current folder would throw
     * here.
     */
    void showFolderDialog(Flurry.QuickActionMoveEvent event, String... ids)
    {
        DialogFragment dialogFragment = FolderSelectionDialog.newInstance(event, R.string.mailbox_mailmessage_action_move_to_folder, getCurrentFolder().getId().longValue(), ids);
        dialogFragment.setTargetFragment(MailsAbstractFragment.this, REQUEST_FOLDER_SELECTION);
        dialogFragment.showAllowingStateLoss(getFragmentManager(), "FOLDER_SELECTION_DIALOG");

    }

    /**
     * Copies the selected ids into an array sized by the selection count. The id collection must
     * hold exactly that many ids.
     */
    public String[] getSelectedIds()
    {
        String[] ids = new String[adapter.getSelection().size()];
        int i = 0;
        for (String id : adapter.getSelection().getItemIds()) ids[i++] = id;
        return ids;
    }

    protected boolean hasSelection()
    {
        return adapter != null && adapter.getSelection().size() > 0;
    }

    /**
     * A synthetic ACTION_CANCEL ends any touch in progress before the jump. On API 8 and later,
     * when the last visible row is below 120, the list scrolls smoothly. Otherwise setSelection(0)
     * is posted to the list's queue. scrolled is reset here at once rather than waiting for scroll
     * callbacks.
     */
    public void scrollToTop()
    {
        // в этой запарке броить фокус ListView
        listView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0));
        adapter.notifyDataSetChanged();
        listView.clearFocus();
        if (Build.VERSION.SDK_INT >= 8 && listView.getRefreshableView().getLastVisiblePosition() < 120)
        {
            smoothScrollToTop();
        }
        else
        {
            listView.post(new Runnable() {

                @Override
                public void run()
                {
                    listView.getRefreshableView().setSelection(0);
                }
            });
        }
        onScrolled(0);
    }

    /**
     * Scrolls up by the first child's height times the item count over 1000 ms. For example, 80 px
     * rows and 50 items give 4000 px. After 500 ms setSelection(0) lands on the top even if the
     * animation is still running. With no child views it jumps at once.
     */
    @SuppressLint("NewApi")
    private void smoothScrollToTop()
    {
        View view = null;
        if (listView.getRefreshableView().getChildCount() > 0)
            view = listView.getRefreshableView().getChildAt(0);
        if (view != null)
        {
            listView.getRefreshableView().smoothScrollBy(-view.getHeight() * adapter.getCount(), 1000);
            listView.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    listView.getRefreshableView().setSelection(0);
                }
            }, 500l);
        } else
        {
            listView.getRefreshableView().setSelection(0);
        }
    }

    /**
     * Positions 10 and above mark the list as scrolled; anything lower clears the flag.
     */
    void onScrolled(int position)
    {
        if (position >= 10)
        {
            scrolled = true;
        } else
        {
            scrolled = false;
        }
    }

    /**
     * Registers for folder updates, which onMailBoxDisconnecting removes, then lets subclasses
     * load content.
     */
    @Override
    protected void onMailBoxConnected()
    {
        getMailBoxManager().addFolderListener(this);
        onContentReady();
    }

    protected void onContentReady()
    {
    }

    protected String getFolderName()
    {
        MailBoxFolder folder = getCurrentFolder();
        return folder != null ? folder.getName(getActivity()) : null;
    }

    /**
     * Does nothing until both the mailbox manager and the adapter exist.
     */
    void applyMarkAction(final int action, final String... ids)
    {
        if (null == getMailBoxManager()
                || adapter == null)
        {
            return;
        }

        // The local models are updated first so the list reflects the change at once. Any other
        // code changes no visible row but is still sent to markMail.
        List<String> listIds = Arrays.asList(ids);
        // Walks all adapter rows backwards and changes only messages whose id is in ids.
        // List.contains is linear, so the cost grows with rows times ids.
        for (int index = adapter.getCount() - 1; index >= 0; index--)
        {
            MailMessage message = (MailMessage) adapter.getItem(index);
            if (null == message || !listIds.contains(message.getId()))
            {
                continue;
            }

            switch (action)
            {
                case MarkMessageCommand.FLAG_UNREAD:
                    message.setIsNew(true);
                    break;
                case MarkMessageCommand.FLAG_READ:
                    message.setIsNew(false);
                    break;
                case MarkMessageCommand.FLAG_FLAGGED:
                    message.setFlagged(true);
                    break;
                case MarkMessageCommand.FLAG_UNFLAGGED:
                    message.setFlagged(false);
                    break;
            }
        }

        // A single notify redraws every row changed above.
        adapter.notifyDataSetChanged();
        // markMail runs inside an AccessibilityAction so the accessor can supply the callback
        // holder. It may throw AccessibilityException, which is left to the accessor. A denial
        // does nothing and a cancel returns false.
        final AccessibilityAction markAction = new AccessibilityAction(){
            @Override
            public void access(AccessCallBackHolder holder) throws AccessibilityException {
                dataManager.markMail(holder, action, ids);
            }
        };
        accessor.access(markAction, new AccessCallBack(){
            @Override
            public void onAccessed() {
                accessor.access(markAction, this);
            }

            @Override
            public void onAccessDenied() {
            }

            @Override
            public boolean onCancelled() {
                return false;
            }
        });
    }

    /**
     * Entering selection mode closes quick actions, shows the bottom bar and swaps the action bar
     * to select-all and cancel. Leaving it hides the bar and restores menu, search and new mail.
     * The subclass hooks run after either switch.
     */
    protected void setSelectionMode(boolean select)
    {
        if (select)
        {
            hideQuickActions();
            showBottomBar();
            actionBar.setLeftItem(selectAllAction);
            actionBar.setRightItems(new ActionBar.ActionBarItem[]{cancelAction});
        } else
        {
            hideBottomBar();
            actionBar.setLeftItem(menuAction);
            actionBar.setRightItems(new ActionBar.ActionBarItem[]{searchAction, newMailAction});
        }
        onContentChanged();
        onStateChanged();
    }

    private void showBottomBar()
    {
        bottomBar.setVisibility(View.VISIBLE);
    }

    private void hideBottomBar()
    {
        bottomBar.setVisibility(View.GONE);
    }

    /**
     * Rebuilt from the current selection on every progress change.
     */
    private void updateBottomBar()
    {
        updateFlagButton();
        updateReadButton();
        updateSpamButton();
    }

    /**
     * When every selected message is unflagged, the flag icon replaces the unflag icon; otherwise
     * the reverse happens, including for mixed or empty selections. The new FlagAction gets
     * position -1 and no ids, so a tap chooses flag, unflag or a choice dialog from the selection
     * at tap time.
     */
    private void updateFlagButton()
    {
        if (getFlagStatus() > 0)
        {
            bottomBar.replaceButton(R.drawable.bottom_button_flag, R.drawable.bottom_button_unflag, new FlagAction(-1));
        } else
        {
            bottomBar.replaceButton(R.drawable.bottom_button_unflag, R.drawable.bottom_button_flag, new FlagAction(-1));
        }
    }

    /**
     * All unread, or nothing selected, shows the mark-read icon; all read or mixed shows
     * mark-unread. The inner nonzero check always holds, because a zero count already took the
     * first branch.
     */
    private void updateReadButton()
    {
        if (getReadStatus() > 0 || getSelectedCount() == 0)
        {
            bottomBar.replaceButton(R.drawable.bottom_button_mail_read, R.drawable.bottom_button_mail_unread, new ReadAction(-1));
        } else
        {
            if (getSelectedCount() != 0)
            {
                bottomBar.replaceButton(R.drawable.bottom_button_mail_unread, R.drawable.bottom_button_mail_read, new ReadAction(-1));
            }
        }
    }

    /**
     * Drafts and Sent get no spam button. Elsewhere, an existing spam button is swapped to match
     * the folder: not-spam inside the Spam folder, spam otherwise. If neither button exists yet,
     * trash is removed and added again after the spam button.
     */
    private void updateSpamButton()
    {
        long currentFolderId = getCurrentFolderId();
        if (currentFolderId == MailBoxFolder.FOLDER_ID_DRAFTS || currentFolderId == MailBoxFolder.FOLDER_ID_SENT)
        {
            bottomBar.removeButton(R.drawable.bottom_button_spam_no);
            bottomBar.removeButton(R.drawable.bottom_button_spam);
        } else
            if (bottomBar.hasButton(R.drawable.bottom_button_spam)
                    || bottomBar.hasButton(R.drawable.bottom_button_spam_no))
            {
                if (currentFolderId != MailBoxFolder.FOLDER_ID_SPAM)
                {
                    bottomBar.replaceButton(R.drawable.bottom_button_spam_no, R.drawable.bottom_button_spam, new MarkSpamAction());
                } else
                {
                    bottomBar.replaceButton(R.drawable.bottom_button_spam, R.drawable.bottom_button_spam_no, new MarkNotSpamAction());
                }
            } else
            {
                bottomBar.removeButton(R.drawable.bottom_button_trash);
                if (currentFolderId != MailBoxFolder.FOLDER_ID_SPAM)
                {
                    bottomBar.addButton(R.drawable.bottom_button_spam, new MarkSpamAction());
                } else
                {
                    bottomBar.addButton(R.drawable.bottom_button_spam_no, new MarkNotSpamAction());
                }
                bottomBar.addButton(R.drawable.bottom_button_trash, new DeleteAction());
            }
    }

    /**
     * Reports its result under REQUEST_MARK_NO_SPAM.
     */
    private void showMarkNoSpamDialog(FlurryEvent event, String... ids)
    {
        ConfirmDialog dialog = MarkNoSpamDialog.newInstance(event, ids);
        dialog.setTargetFragment(this, REQUEST_MARK_NO_SPAM);
        dialog.showAllowingStateLoss(getFragmentManager(), "MarkNoSpam");
    }

    /**
     * Reports its result under REQUEST_MARK_SPAM.
     */
    private void showMarkSpamDialog(FlurryEvent event, String... ids)
    {
        MarkSpamDialog dialog = MarkSpamDialog.newInstance(event, ids);
        dialog.setTargetFragment(this, REQUEST_MARK_SPAM);
        dialog.showAllowingStateLoss(getFragmentManager(), "MarkSpam");
    }

    /**
     * Results are handled only while a selection exists; without one every result is ignored. Each
     * branch logs the selection size before anything deselects, so the count is still valid. After
     * that, any OK result, whatever its request code, clears the selection. Read and flag choices
     * apply the chosen mark to the selected ids.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (hasSelection())
        {
            if (requestCode == REQUEST_READ_CHOICE)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    handleReadChoice((ActionListDialog.ActionItem) data.getSerializableExtra("extra_item_click_action"));
                }
            } else
            if (requestCode == REQUEST_FLAG_CHOICE)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    handleFlagChoice((ActionListDialog.ActionItem) data.getSerializableExtra("extra_item_click_action"));
                }
            } else if (requestCode == REQUEST_FOLDER_SELECTION)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    // A missing folder id reads as 0.
                    long folderId = data.getLongExtra(FolderSelectionDialog.EXTRA_FOLDER_ID, 0);
                    logFolderMove(folderId);
                }
            } else if (requestCode == REQUEST_MOVE_TRASH)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    Flurry.logMoveToTrash(adapter.getSelection().size());
                }
            } else if (requestCode == REQUEST_MOVE_FROM_TRASH)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    Flurry.logMoveFromTrash(adapter.getSelection().size());
                }
            } else if (requestCode == REQUEST_MARK_NO_SPAM)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    Flurry.logMarkNoSpam(adapter.getSelection().size());
                }
            } else if (requestCode == REQUEST_MARK_SPAM)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    Flurry.logMarkSpam(adapter.getSelection().size());
                }
            }
            if (resultCode == Activity.RESULT_OK)
            {
                adapter.deselectAll();
            }
        }
    }

    /**
     * Runs before the deselection in onActivityResult, so the count is the size of the move.
     */
    private void logFolderMove(long toFolderId) {
        int messageCount = adapter.getSelection().size();
        Flurry.logMoveToFolder(getCurrentFolder().getId().longValue(), toFolderId, messageCount);
    }

    /**
     * getSelectedIds is read again for logging after the mark is applied. The selection is still
     * intact here, because onActivityResult deselects only after this returns.
     */
    private void handleFlagChoice(ActionListDialog.ActionItem itemClickAction)
    {
        if (itemClickAction == MarkFlagActions.MARK_ALL_FLAGGED)
        {
            applyMarkAction(MarkMessageCommand.FLAG_FLAGGED, getSelectedIds());
            Flurry.logFlag(getSelectedIds().length);
        } else if (itemClickAction == MarkFlagActions.MARK_ALL_UNFLAGGED)
        {
            applyMarkAction(MarkMessageCommand.FLAG_UNFLAGGED, getSelectedIds());
            Flurry.logUnflag(getSelectedIds().length);
        }
    }

    /**
     * Same pattern as handleFlagChoice for read and unread.
     */
    private void handleReadChoice(ActionListDialog.ActionItem itemClickAction)
    {
        if (itemClickAction == MarkReadActions.MARK_ALL_READ)
        {
            applyMarkAction(MarkMessageCommand.FLAG_READ, getSelectedIds());
            Flurry.logMarkRead(getSelectedIds().length);
        } else if (itemClickAction == MarkReadActions.MARK_ALL_UNREAD)
        {
            applyMarkAction(MarkMessageCommand.FLAG_UNREAD, getSelectedIds());
            Flurry.logMarkUnread(getSelectedIds().length);
        }
    }

    /**
     * initViews is called from setupPullToRefresh, createLayout from onCreateView, and
     * onContentChanged after each selection-mode switch.
     */
    protected abstract void initViews();
    protected abstract View createLayout(LayoutInflater inflater, ViewGroup container);
    protected abstract void onContentChanged();

    /**
     * Subclasses call this once views exist. It runs initViews, installs the refresh listener and
     * replaces the pull-start listener set in onCreateView with one that does the same.
     */
    protected void setupPullToRefresh()
    {
        initViews();
        setupRefreshListener();
        listView.setOnPullStartListener(new PullToRefreshBase.OnPullStartListener() {
            @Override
            public void onPullStart() {
                ((QAListView) listView.getRefreshableView()).closeQuickActions();
            }
        });
    }

    /**
     * A pull refresh reloads from offset 0 and then logs the event.
     */
    protected void setupRefreshListener()
    {
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onPullToRefresh() {
                reloadData();
                Flurry.logPullToRefresh();
            }
        });
    }

    protected void reloadData()
    {
        loadFolder(0);
    }

    /**
     * Offline, it shows the no-network subtext and completes the refresh. Online, it calls
     * fetchMessages and clears the empty text.
     */
    private void loadFolder(int offset)
    {
        if (!ConnectivityUtils.isNetworkAvailable(getActivity()))
        {
            showNoNetworkText();
        } else
        {
            fetchMessages(offset);
            clearEmptyText();
        }
    }

    protected abstract void fetchMessages(int offset);

    protected abstract String getEmptyText();

    protected abstract String getNoNetworkText();

    protected void showNoNetworkText()
    {
        if (listView instanceof PullToRefreshListView)
        {
            listView.setSubText((CharSequence) getNoNetworkText());
            listView.onRefreshComplete();
        }
    }

    /**
     * The list's empty view must be a TextView. If none is set, nothing happens.
     */
    protected void clearEmptyText()
    {
        TextView emptyView = (TextView) listView.getRefreshableView().getEmptyView();
        if (emptyView != null)
        {
            emptyView.setText("");
        }
    }

    /**
     * Same cast rule as clearEmptyText; it fills the empty view with the subclass's empty text.
     */
    protected void showEmptyState()
    {
        TextView emptyView = (TextView) listView.getRefreshableView().getEmptyView();
        if (emptyView != null)
        {
            emptyView.setText(getEmptyText());
        }
    }

    /**
     * Only an adapter that exists and is empty installs the empty view and its text. A nonempty
     * adapter leaves the empty view as it is.
     */
    protected void checkEmptyState()
    {
        if (adapter != null)
        {
            if (adapter.getCount() == 0)
            {
                showEmptyView();
            }
        }
    }

    protected void showEmptyView()
    {
        // The view is attached before showEmptyState reads it back through getEmptyView.
        listView.setEmptyView(emptyView);
        showEmptyState();
    }

    @Override
    protected void onMailBoxDisconnecting()
    {
        super.onMailBoxDisconnecting();
        // Balances the addFolderListener call in onMailBoxConnected.
        getMailBoxManager().removeFolderListener(this);
    }

    @Override
    public void onDestroyView()
    {
        // Unbinds before super so mailbox callbacks stop before the view hierarchy is torn down.
        unbindMailBox();
        super.onDestroyView();
    }

    /**
     * These callbacks ignore their results here; subclasses override the ones they need.
     */
    @Override
    public void onSyncDone()
    {
    }

    @Override
    public void onMessagesLoaded(List<MailMessage> messages)
    {

    }

    @Override
    public void onContactsLoaded(int offset, Vector<Contact> contacts)
    {

    }

    @Override
    public void onJsonResult(int resultCode, JSONObject result)
    {

    }

    @Override
    public void onContactsUpdated(Vector<Contact> updatedContacts)
    {

    }

    @Override
    public void onStringResult(int returnCode, String key, String value)
    {

    }

    @Override
    public void onSearchResult(int returnCode, MailboxProfile profile,
            Vector<MailMessage> emeils, int total, int quota,
            MailboxSearch search, int quotaUsed)
    {

    }

    @Override
    public void onReset()
    {

    }

    /**
     * Any update clears an active selection and reloads from offset 0.
     */
    @Override
    public void onUpdate()
    {
        refresh(true);
    }

    protected void onStateChanged() {

    }

    /**
     * Clears an active selection first; it reloads only when an adapter exists.
     */
    protected void refresh(boolean clearFilters)
    {
        clearSelectionIfActive();
        if (adapter != null)
        {
            reloadData();
        }
    }

    /**
     * Shows a restore-connection toast when offline and a generic failure toast otherwise. It
     * always returns true, reporting the error as handled.
     */
    @Override
    public boolean onErrorHandled(int errorCode, Exception throwable)
    {
        if (!ConnectivityUtils.isNetworkAvailable(getActivity()))
        {
            Toast.makeText(getActivity(), R.string.mapp_restore_inet, Toast.LENGTH_SHORT).show();
        } else
        {
            Toast.makeText(getActivity(), R.string.operation_unsuccess, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    public BottomBar getBottomBar()
    {
        return bottomBar;
    }

    /**
     * Looks up the folder for the current id with a callback holder whose error delegate is the
     * host activity, which must implement AccessibilityErrorDelegate. The result may be null,
     * which updateTitle and getFolderName check.
     */
    protected MailBoxFolder getCurrentFolder() {
        return getDataManager().getFolder(new AccessCallBackHolder((AccessibilityErrorDelegate)getActivity(), null), getDataManager().getCurrentFolderId());
    }

    /**
     * Back first clears a selection. Only when nothing is selected is the press left to the host.
     */
    @Override
    public boolean consumesBackPress()
    {
        if (hasSelection())
        {
            adapter.deselectAll();
            return true;
        } else
        {
            return false;
        }
    }

    public long getCurrentFolderId() {
        return getDataManager().getCurrentFolderId();
    }

    private void openDrawer()
    {
        if (!hasSelection())
        {
            activity.onMenuPressed();
        }

    }

    /**
     * Bottom-bar flag button. Status 1 (all unflagged) flags the ids and status 0 unflags them,
     * each then deselecting. A mixed status opens a choice dialog whose answer returns under
     * REQUEST_FLAG_CHOICE. Example: three selected with one flagged gives -1 and the dialog.
     */
    public class FlagAction extends MarkAction
    {
        private static final String TAG = "Flag/Unflag";

        public FlagAction(int action, String... ids)
        {
            super(action, ids);
        }

        @Override
        public void performAction(String... ids)
        {
            int count = adapter.getSelection().size();
            int status = getFlagStatus();
            if (status == 1)
            {
                Flurry.logFlag(count);
                applyMarkAction(MarkMessageCommand.FLAG_FLAGGED, ids);
                adapter.deselectAll();
            } else if (status == 0)
            {
                Flurry.logUnflag(count);
                applyMarkAction(MarkMessageCommand.FLAG_UNFLAGGED, ids);
                adapter.deselectAll();
            } else
            {
                ActionListDialog dialog = ActionListDialog.newInstance(R.string.mapp_mark_sel, MarkFlagActions.values());
                dialog.setTargetFragment(MailsAbstractFragment.this, REQUEST_FLAG_CHOICE);
                dialog.showAllowingStateLoss(getFragmentManager(), TAG);

            }
        }

    }

    /**
     * Bottom-bar read button. Status 1 (all unread) marks the ids read and status 0 marks them
     * unread, each then deselecting. A mixed status opens a choice dialog answered under
     * REQUEST_READ_CHOICE.
     */
    public class ReadAction extends MarkAction
    {
        private static final String TAG = "Read/Unread";

        public ReadAction(int action, String... ids)
        {
            super(action, ids);
        }

        @Override
        public void performAction(String... ids)
        {
            int count = adapter.getSelection().size();
            int status = getReadStatus();
            if (status == 1)
            {
                Flurry.logMarkRead(count);
                applyMarkAction(MarkMessageCommand.FLAG_READ, ids);
                adapter.deselectAll();
            } else if (status == 0)
            {
                Flurry.logMarkUnread(count);
                applyMarkAction(MarkMessageCommand.FLAG_UNREAD, ids);
                adapter.deselectAll();
            } else
            {
                ActionListDialog dialog = ActionListDialog.newInstance(R.string.mapp_mark_sel, MarkReadActions.values());
                dialog.setTargetFragment(MailsAbstractFragment.this, REQUEST_READ_CHOICE);
                dialog.show(getFragmentManager(), TAG);
            }
        }
    }

    /**
     * Opens the trash confirmation for the ids. The event is null when the action is built without
     * one.
     */
    public final class DeleteAction extends ActionItem
    {

        public DeleteAction(String... items)
        {
            super(items);
        }

        public DeleteAction(FlurryEvent event, String... items)
        {
            super(event, items);
        }

        @Override
        public void execute(String... items)
        {
            showTrashDialog(getEvent(), items);
        }

    }

    /**
     * Opens the spam confirmation for the given ids.
     */
    public class MarkSpamAction extends ActionItem
    {
        public MarkSpamAction(String... itemIds)
        {
            super(itemIds);
        }

        public MarkSpamAction(FlurryEvent event, String... itemIds) {
            super(event, itemIds);
        }

        @Override
        public void execute(String... itemIds)
        {
            showMarkSpamDialog(getEvent(), itemIds);

        }

    }

    /**
     * Opens the not-spam confirmation for the given ids.
     */
    public class MarkNotSpamAction extends ActionItem
    {
        public MarkNotSpamAction(String... itemIds)
        {
            super(itemIds);
        }

        private MarkNotSpamAction(FlurryEvent event, String... itemIds) {
            super(event, itemIds);
        }

        @Override
        public void execute(String... itemIds)
        {
            showMarkNoSpamDialog(getEvent(), itemIds);

        }

    }

    /**
     * execute casts the event to QuickActionMoveEvent, so this action must be built with that
     * event type or with none.
     */
    public final class MoveAction extends ActionItem
    {

        public MoveAction(String... items)
        {
            super(items);
        }

        public MoveAction(FlurryEvent event, String... items)
        {
            super(event, items);
        }

        @Override
        public void execute(String... itemsIds)
        {
            showFolderDialog((Flurry.QuickActionMoveEvent) getEvent(), itemsIds);

        }
    }

    /**
     * Closes any opened quick-action row when a pull starts.
     */
    private final class RefreshListener implements PullToRefreshBase.OnPullStartListener
    {

        @Override
        public void onPullStart()
        {
            ((QAListView) listView.getRefreshableView()).closeQuickActions();
        }

    }

    /**
     * Choices shown by ActionListDialog for a mixed flag selection. The chosen item comes back
     * serialized in the result intent; handleFlagChoice compares it by identity, which works
     * because enum constants deserialize to the same instance.
     */
    public enum MarkFlagActions implements ActionListDialog.ActionItem
    {
        MARK_ALL_FLAGGED(R.string.mapp_mark_all_flagged),
        MARK_ALL_UNFLAGGED(R.string.mapp_mark_all_unflagged);

        int labelRes;

        private MarkFlagActions(int labelRes)
        {
            this.labelRes = labelRes;
        }

        @Override
        public String getLabel(Context context)
        {
            return context.getResources().getString(labelRes);
        }

        @Override
        public String getTag(Context context)
        {
            return null;
        }

    }

    /**
     * Read and unread choices for a mixed read selection, returned and compared the same way as
     * MarkFlagActions.
     */
    public enum MarkReadActions implements ActionListDialog.ActionItem
    {
        MARK_ALL_READ(R.string.mapp_mark_all_read),
        MARK_ALL_UNREAD(R.string.mapp_mark_all_unread);

        int labelRes;

        private MarkReadActions(int labelRes)
        {
            this.labelRes = labelRes;
        }

        @Override
        public String getLabel(Context context)
        {
            return context.getResources().getString(labelRes);
        }

        @Override
        public String getTag(Context context)
        {
            return null;
        }
    }

    /**
     * position holds a mark code for quick actions built by createFilterForId, or -1 for the
     * bottom-bar buttons.
     */
    public abstract class MarkAction extends ActionItem{
        private final int position;

        public MarkAction(int position, String... items)
        {
            super(items);
            this.position = position;
        }

        /**
         * Any other value is passed to applyMark as the mark code.
         */
        @Override
        public void execute(String... items)
        {
            // -1 means the concrete mark is chosen from the current selection
            if (position != -1)
            {
                applyMark(position, items);
            } else
            {
                performAction(items);
            }
        }

        public void applyMark(int action, String... ids)
        {
            applyMarkAction(action, ids);
        }

        public abstract void performAction(String... items);
    }

    /**
     * Click handler that carries fixed ids and an optional event. An empty ids array stands for
     * the current selection, resolved at click time. Example: a FlagAction(-1) built with no ids
     * acts on whatever is selected when it is tapped.
     */
    public abstract class ActionItem implements View.OnClickListener
    {
        private String[] items;

        private FlurryEvent event;

        public ActionItem(String... items)
        {
            this.items = items;
        }

        public ActionItem(FlurryEvent event, String... items)
        {
            this.items = items;
            this.event = event;
        }

        protected FlurryEvent getEvent()
        {
            return event;
        }

        protected String[] getItems()
        {
            return items;
        }

        protected void setItems(String[] items)
        {
            this.items = items;
        }

        public abstract void execute(String... items);

        @Override
        public void onClick(View v)
        {
            // Variadic construction with no arguments gives an empty array, which is what switches
            // to getSelectedIds.
            execute(items.length == 0 ? getSelectedIds() : items);
            onExecuted();
        }

        protected void onExecuted()
        {
        }
    }

    /**
     * Here id is a mark code. execute applies it directly unless id is -1, in which case
     * performAction applies the same code.
     */
    @Override
    public ActionItem createFilterForId(final int id, String... ids) {
        return new MarkAction(id, ids)
        {
            @Override
            public void performAction(String... items)
            {
                applyMarkAction(id, items);
            }
        };
    }

    /**
     * Builds the same action as createFilterForId.
     */
    @Override
    public ActionItem createExcludeFilterForId(final int id, String... ids) {
        return new MarkAction(id, ids)
        {
            @Override
            public void performAction(String... items)
            {
                applyMarkAction(id, items);
            }
        };
    }

    /**
     * The remaining factories map onto quick actions: createFilter deletes with the current folder
     * id in its event, createExcludeFilter marks spam, createSortFilter marks not spam and
     * createGroupFilter moves.
     */
    @Override
    public ActionItem createFilter(String... ids) {
        return new DeleteAction(new Flurry.QuickActionDeleteEvent(getCurrentFolder().getId().longValue()), ids);
    }

    @Override
    public ActionItem createExcludeFilter(String... ids) {
        return new MarkSpamAction(new Flurry.QuickActionMarkSpamEvent(), ids);
    }

    @Override
    public ActionItem createSortFilter(String... ids) {
        return new MarkNotSpamAction(new Flurry.QuickActionMarkNotSpamEvent(), ids);
    }

    @Override
    public ActionItem createGroupFilter(String... ids) {
        return new MoveAction(new Flurry.QuickActionMoveEvent(), ids);
    }

    /**
     * Closes any opened quick-action row. setSelectionMode calls it when entering selection mode.
     */
    public void hideQuickActions() {
        ((QAListView) listView.getRefreshableView()).closeQuickActions();
    }

}
