/*
 * Wraps a mail list adapter so each message row sits inside a swipeable QuickActionView with a row
 * of action buttons; the footer row of an EndlessAdapter is the exception. getView either builds a
 * new wrapper or reuses a recycled one. It keeps one QuickActionState per adapter position in a
 * SparseArray, so a row's swipe state follows its position when views are recycled. createActions
 * builds each message's button list: every button gets an icon and, as its tag, a filter object
 * from the MailsFilterFactory for that message id.
 */
package ru.pelraro.fragments.view.quickactions;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;

import com.my.mail.R;

import ru.pelraro.Log;
import ru.pelraro.fragments.adapter.AdapterWrapper;
import ru.pelraro.fragments.adapter.EndlessAdapter;
import ru.pelraro.fragments.mailbox.MailsFilterFactory;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "QuickActionsAdapter")
public class QuickActionsAdapter extends AdapterWrapper implements QuickActionsProvider
{

	private final Context context;
	private MailsFilterFactory mailboxActions;
	private final QuickActionView.ActionSelectionListener actionListener;
	private QAListView.ListScrollCallback listCallback;
	/**
	 * Keyed by adapter position, not by view. Entries are only ever added, so a position keeps the
	 * first state stored for it.
	 */
	private SparseArray<QuickActionState> states = new SparseArray<QuickActionState>();

	private static final Log LOG = Log.getLog(QuickActionsAdapter.class);

	public QuickActionsAdapter(ListAdapter wrappedAdapter, Context context,
			QuickActionView.ActionSelectionListener actionListener, QAListView.ListScrollCallback callback,
			MailsFilterFactory filter)
	{
		super(wrappedAdapter);
		this.context = context;
		this.actionListener = actionListener;
		this.listCallback = callback;
		mailboxActions = filter;
	}

	private boolean needsQuickAction(int position)
	{
        // True for every position unless the wrapped adapter is an EndlessAdapter and the position
        // has that adapter's footer view type.
        return (getWrappedAdapter() instanceof EndlessAdapter) ? getItemViewType(position) != ((EndlessAdapter) getWrappedAdapter()).footerViewType : true;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// On the fresh path the wrapped adapter builds the row, which becomes child 0 of a new
		// QuickActionView, and a QuickActionLayout is added after it.
		if (convertView == null)
		{
			convertView = super.getView(position, convertView, parent);
			if (needsQuickAction(position))
			{
				final QuickActionView quickAction = wrapInQuickAction(convertView);
				convertView = quickAction;
				final QuickActionState deleteState = quickAction.getState();
				states.append(position, deleteState);
				quickAction.setActionSelectionListener(actionListener);
				// Only the first wrapper created hands its actions layout to the list callback.
				if (!listCallback.hasActionsLayout())
					listCallback.setActionsLayout(quickAction.getActionsLayout());
				quickAction.setPosition(position);
				quickAction.setQuickActions(createActions(position, super.getItem(position)));
			}
		}
        else if (needsQuickAction(position))
		{
            // The cast expects a recycled view that an earlier call to this method wrapped.
            QuickActionView quickAction = (QuickActionView) convertView;
			convertView = quickAction;
			QuickActionState state;
			// A stored state is swapped in only when the view last showed a different position. A
			// position seen for the first time on a recycled view gets a new state, built from the
			// Context, and that state is stored.
			if (states.indexOfKey(position) >= 0)
			{
				if (position != quickAction.getPosition())
				{
					// We restore previous state of the QuickAction view
					state = states.get(position);
					quickAction.setState(state);
				}
			}
			else
			{
				state = new QuickActionState(context);
				quickAction.setState(state);
				states.append(position, state);
			}
			// We store the position in the view to implement stateful quick
			// actions
			quickAction.setPosition(position);
			// FIXME: This may be called very frequently
			quickAction.setQuickActions(createActions(position, super.getItem(position)));
			// FIXME: Hardcoded index
			super.getView(position, quickAction.getChildAt(0), parent);
		}
        else
		{
			convertView = super.getView(position, convertView, parent);
		}
		return convertView;
	}

	private QuickActionView wrapInQuickAction(View convertView)
	{
		QuickActionView quickAction = (QuickActionView) LayoutInflater.from(context).inflate(
				R.layout.quick_action_viewgroup, null, false);
		quickAction.addView(convertView);
		quickAction.addView(new QuickActionLayout(context));
		android.util.Log.e("QuickActionView", "createQuickActionView");
		return quickAction;
	}

	@Override
	public QuickActions createActions(int position, Object item)
	{
		final MailMessage message = (MailMessage) item;
		return new QuickActions()
		{

			@Override
			public QAListView.ListScrollCallback getScrollCallback()
			{
				return listCallback;
			}

			@Override
			public int getCount()
			{
				// Zero when there is no message, otherwise 5 buttons, or 4 when the message is in
				// the sent or drafts folder.
				return message == null ? 0 : showsAllActions() ? 5 : 4;
			}

			@Override
			public void bindAction(View v, int position)
			{
				ImageButton button = (ImageButton) v;
				// Slot 0 is trash, 1 is spam or unspam depending on the folder, 2 is move, 3
				// toggles the flag and 4 toggles read state. Each tag is the filter built for this
				// message's id.
				switch (toActionSlot(position))
				{
				case 0:
					button.setImageResource(R.drawable.ic_quick_action_trash);
					button.setTag(mailboxActions.createFilter(new String[] { message.getId() }));
					break;
				case 1:
					if (message.getFolder() == MailBoxFolder.FOLDER_ID_SPAM)
					{
						button.setImageResource(R.drawable.ic_quick_action_unspam);
						button.setTag(mailboxActions.createSortFilter(message.getId()));
					}
                    else
					{
						button.setImageResource(R.drawable.ic_quick_action_spam);
						button.setTag(mailboxActions.createExcludeFilter(new String[] { message.getId() }));
					}
					break;
				case 2:
					button.setImageResource(R.drawable.ic_quick_action_move);
					button.setTag(mailboxActions.createGroupFilter(message.getId()));
					break;
				case 3:
					if (message.isFlagged())
					{
						button.setImageResource(R.drawable.ic_quick_action_flag);
						button.setTag(mailboxActions.createFilterForId(7, new String[] { message.getId() }));
					}
                    else
					{
						button.setImageResource(R.drawable.ic_quick_action_unflag);
						button.setTag(mailboxActions.createFilterForId(6, new String[] { message.getId() }));
					}
					break;
				case 4:
					if (message.isNew())
					{
						button.setImageResource(R.drawable.ic_quick_action_unread);
						button.setTag(mailboxActions.createExcludeFilterForId(2, new String[] { message.getId() }));
					}
                    else
					{
						button.setImageResource(R.drawable.ic_quick_action_read);
						button.setTag(mailboxActions.createExcludeFilterForId(1, new String[] { message.getId() }));
					}
					break;
				default:
					break;
				}
			}

			// WARNING: Trashcan must be the left-most button and always present
			private int toActionSlot(int position)
			{
				// When all actions are shown, position equals slot. Otherwise slot 1 is skipped,
				// so positions 0, 1, 2 and 3 map to slots 0, 2, 3 and 4; for example, position 1
				// shows the move button.
				return showsAllActions() ? position : position == 0 ? 0 : position + 1;
			}

			private boolean showsAllActions()
			{
				// Messages in folders 500000 and 500001 get no move slot
				return message.getFolder() != MailBoxFolder.FOLDER_ID_SENT
						&& message.getFolder() != MailBoxFolder.FOLDER_ID_DRAFTS;
			}
			
		};
	}

}
