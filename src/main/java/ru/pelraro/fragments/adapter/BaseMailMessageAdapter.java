/*
 * Turns a list of mail messages into list rows, choosing a row layout with or without a sender
 * avatar from a shared preference, and tracks which messages are checked. A ViewType delegate is
 * resolved when an observer registers and again when the avatar preference changes; it inflates
 * rows, fills a holder kept in each row's tag and binds the message fields. Every check or uncheck
 * goes through setMessageChecked, which keeps each message's checked flag and the selection list
 * in step. Count changes go to the ProgressListener as (previous count, new count). getView is
 * left to subclasses, which call getMessageView.
 */
package ru.pelraro.fragments.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.HashSet;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.view.CheckedViewWrapper;
import ru.pelraro.fragments.view.MailItemTextView;
import ru.pelraro.mailbox.MailMessagesSelectedList;
import ru.pelraro.mailbox.ProgressListener;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.DateFormatHelper;
import ru.pelraro.util.ViewUtils;
import ru.pelraro.util.bitmapfun.upgrade.AvatarImageLoader;

@Log.LogConfig(level = Log.Level.V, tag = "BaseMailMessagesAdapter")
@SuppressLint("FieldGetter")
public abstract class BaseMailMessageAdapter extends BaseAdapter {

    protected final Context context;
    /**
     * Backing list read by getCount, getItem, findMessageById and every selection loop, so it must
     * be non-null before any of them runs.
     */
    protected List<MailMessage> messages;
    private final LayoutInflater inflater;
    private final int avatarSize;
    /**
     * Set by enterSelectionMode and selectAll, and cleared by deselectAll and by unchecking a
     * message through its checkbox; while it is true, bindSelection checks each unchecked message
     * it binds.
     */
    private boolean selectionMode;
    /**
     * Ids of checked messages; setMessageChecked adds or removes an id only when membership
     * actually changes, so the size equals the number of distinct checked ids.
     */
    private final MailMessagesSelectedList selection = new MailMessagesSelectedList();
    /**
     * Receives (previous selected count, new selected count) after each selection change.
     */
    protected final ProgressListener selectionListener;
    /**
     * When the avatar preference changes, the delegate is rebuilt and the data set is invalidated,
     * so rows are inflated again with the other layout.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (APPEARANCE_AVATAR_KEY.equals(key)) {
                viewTypeDelegate = resolveViewType();
                notifyDataSetInvalidated();
            }
        }
    };
    /**
     * Stays null until registerDataSetObserver first runs, so getItemViewType, inflateItemView and
     * getMessageView need the adapter to be attached to a list first.
     */
    private ViewType<? extends ViewHolder> viewTypeDelegate;
    private static final Log log = Log.getLog(BaseMailMessageAdapter.class);

    public BaseMailMessageAdapter(Context context, ProgressListener selectionListener) {
        this.context = context;
        this.selectionListener = selectionListener;
        inflater = LayoutInflater.from(this.context);
        // The float dimension is truncated to whole pixels and later passed to the avatar loader
        // as the requested size.
        avatarSize = (int) this.context.getResources().getDimension(
                R.dimen.mail_list_item_avatar_size);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
    }

    /**
     * Each registered observer also registers the preference listener and resolves the view type
     * again; registering the same listener object twice with SharedPreferences has no extra
     * effect.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(prefsListener);
        viewTypeDelegate = resolveViewType();
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(prefsListener);
    }

    /**
     * Reads the avatar setting at call time; subclasses can supply other delegates by overriding
     * the two factory methods below.
     */
    private ViewType<?> resolveViewType() {
        return BaseSettingsActivity.isAvatarsEnabled(context) ? createAvatarViewType(): createNoAvatarViewType();
    }

    protected ViewType<?> createAvatarViewType() {
        return new AvatarViewType();
    }

    protected ViewType<?> createNoAvatarViewType() {
        return new NoAvatarViewType();
    }

    /**
     * Binds with whatever delegate is current at call time.
     */
    protected View getMessageView(int position, View convertView, MailMessage message) {
        return bindMessageView(viewTypeDelegate, convertView, position, message);
    }

    /**
     * A new row is inflated from the delegate's layout and gets a fresh holder stored in its tag.
     * A recycled row reuses its tag holder through an unchecked cast to T, so the convertView must
     * come from the same view type. The description is refreshed after every bind, and the
     * holder's toString returns it.
     */
    protected <T extends ViewHolder> View bindMessageView(ViewType<T> viewType, View convertView, int position, MailMessage message) {
        View result;
        T viewHolder;
        if (convertView == null) {
            convertView = result = inflateItemView();
            viewHolder = createViewHolder(convertView, viewType);
            result.setTag(viewHolder);
        } else {
            viewHolder = (T) convertView.getTag();
            result = convertView;
        }
        bindViewHolder(result, viewHolder, message, position, viewType);
        viewHolder.description = describeMessage(message);
        return result;
    }

    /**
     * Rebinds an existing row in place with the updating flag raised, so bindChecked receives
     * updating as true.
     */
    public void refreshMessageView(View view, int position, MailMessage message) {
        refreshMessageViewChecked(view, position, message, true);
    }

    public void refreshMessageViewChecked(View view, int position, MailMessage message, boolean isChecking) {
        applyViewType(viewTypeDelegate, view, position, message, isChecking);
    }

    /**
     * The holder's updating flag is raised only for this single bind and reset afterwards, so
     * ordinary getView binds start with it false.
     */
    private <T extends ViewHolder> void applyViewType(ViewType<T> viewType, View view, int position, MailMessage message, boolean isChecking) {
        final T viewHolder = (T) view.getTag();
        viewHolder.updating = isChecking;
        viewType.bindMessage(view, viewHolder, message, position);
        viewHolder.updating = false;
    }

    protected <T extends ViewHolder> void bindViewHolder(View itemView, T holder, MailMessage message, int position, ViewType<T> viewType) {
        viewType.bindMessage(itemView, holder, message, position);
    }

    /**
     * Holder creation and view lookup are separate steps so that AvatarViewType can look up its
     * avatar view after the shared lookups.
     */
    private <T extends ViewHolder> T createViewHolder(View view, ViewType<T> viewType) {
        T holder = viewType.createHolder(view);
        viewType.findViews(holder, view);
        return holder;
    }

    /**
     * Builds a flag summary such as
     * important=1,flag=1,attach=0,unread=1,forward=0,reply=0,checkBox=0,date=<millis>,id=<id>
     * followed by the joined addresses; getmDate must not return null.
     */
    private static String describeMessage(MailMessage message) {
        StringBuilder sb = new StringBuilder();
        sb.append("important=").append(message.mPriority).append(",");
        sb.append("flag=").append(message.isFlagged()? 1: 0).append(",");
        sb.append("attach=").append(message.hasAttaches()? 1: 0).append(",");
        sb.append("unread=").append(message.isNew()? 1: 0).append(",");
        sb.append("forward=").append(message.isForwarded()? 1: 0).append(",");
        sb.append("reply=").append(message.isReplied()? 1: 0).append(",");
        sb.append("checkBox=").append(message.isChecked()? 1: 0).append(",");
        sb.append("date=").append(message.getmDate().getTime()).append(",");
        sb.append("id=").append(message.getId());
        sb.append("email=").append(joinEmails(message));
        return sb.toString();
    }

    /**
     * Returns an empty string when there are no addresses; otherwise every address is followed by
     * a semicolon, so two addresses a and b give "a;b;".
     */
    private static String joinEmails(MailMessage message) {
        StringBuilder sb = new StringBuilder();
        for (String email : message.getEmails()) {
            sb.append(email).append(";");
        }
        return sb.toString();
    }

    /**
     * Every row reports the same type, that of the current delegate (0 with avatars, 1 without),
     * so the list recycles only views of the active layout.
     */
    @Override
    public int getItemViewType(int position) {
        return viewTypeDelegate.getViewType();
    }

    /**
     * Fixed at two to cover both delegate type ids 0 and 1, which must lie in the range
     * 0..count-1.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Inflates with no parent, so the root's layout_ attributes are not resolved against a parent.
     */
    private View inflateItemView() {
        return inflater.inflate(viewTypeDelegate.getLayoutRes(), null);
    }

    private boolean isIdSelected(String id) {
        return selection.getSelectedIds().contains(id);
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Linear scan comparing each message id with the argument, which is an id; returns null when
     * nothing matches.
     */
    public MailMessage findMessageById(String message) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getId().equals(message)) {
                return messages.get(i);
            }
        }
        return null;
    }

    /**
     * Clears the list object in place, so any other reference to the same list also sees it empty.
     */
    public void clearMessages() {
        messages.clear();
        notifyDataSetChanged();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    private void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    /**
     * Turns the mode on, then rebuilds the selection from the messages' own checked flags.
     */
    public void enterSelectionMode() {
        setSelectionMode(true);
        refreshSelection();
    }

    /**
     * Drops the current selection and rebuilds it from the isChecked flags of the loaded messages;
     * the previous count reported is always 0, so three checked messages report (0, 3).
     */
    public void refreshSelection() {
        selection.clear();
        for (MailMessage message: messages) {
            if (message.isChecked()) {
                selection.addItem(message);
            }
        }
        selectionListener.onProgress(0, selection.size());
    }

    /**
     * In selection mode only, removes selected ids whose message is no longer loaded; if the list
     * now holds A and C but the selection held A, B and C, then B is removed.
     */
    protected void pruneSelection() {
        if (isSelectionMode()) {
            final HashSet<String> loadedIds = new HashSet<String>();
            for (MailMessage message: messages) {
                loadedIds.add(message.getId());
            }
            for (String id: selection.getItemIds()) {
                if (!loadedIds.contains(id)) {
                    selection.removeItem(id);
                }
            }
        }
    }

    /**
     * With selection mode on, unchecks everything; otherwise checks every loaded message and turns
     * the mode on.
     */
    public void toggleSelectionMode() {
        if (isSelectionMode()) {
            deselectAll();
        } else {
            selectAll();
        }
    }

    public void selectAll() {
        setAllChecked(true);
    }

    public void deselectAll() {
        setAllChecked(false);
    }

    /**
     * Sets the mode to the target state, updates each message without a per-item notification,
     * then notifies once. On deselect the whole selection is cleared as well, including ids of
     * messages that are no longer loaded. With 2 of 5 loaded messages selected, selectAll reports
     * (2, 5).
     */
    private void setAllChecked(boolean checked) {
        int selected = selection.size();
        setSelectionMode(checked);
        for (MailMessage message: messages) {
            setMessageChecked(message, checked, false);
        }
        if (!checked) {
            getSelection().clear();
        }
        notifyDataSetChanged();
        selectionListener.onProgress(selected, selection.size());
    }

    /**
     * The message flag is always set, but the selection changes only when membership changes, so
     * checking an already selected message leaves the count as it was. With notify false the
     * caller must refresh the list and report progress itself.
     */
    public void setMessageChecked(MailMessage message, boolean checked, boolean notify) {
        int selected = selection.size();
        message.setChecked(checked);
        int updated = selected;
        if (checked && !selection.contains(message.getId())) {
            selection.addItem(message);
            updated = selected + 1;
        } else if (!checked && selection.contains(message.getId())) {
            selection.removeItem(message.getId());
            updated = selected - 1;
        }
        if (notify) {
            notifyDataSetChanged();
            selectionListener.onProgress(selected, updated);
        }
    }

    public MailMessagesSelectedList getSelection() {
        return selection;
    }

    private static final String APPEARANCE_AVATAR_KEY = "prefs_key_appearance_avatar";

    /**
     * Type ids returned by the delegates from getViewType; both must stay below
     * getViewTypeCount().
     */
    final  public static int TYPE_AVATAR = 0;
    final  public static int TYPE_NO_AVATAR = 1;

    /**
     * Cached child views of one row, stored in the row's tag; description feeds toString, and
     * updating is raised by applyViewType for the length of one bind.
     */
    static class ViewHolder {
        View checkboxContainer;
        TextView folder;
        TextView date;
        MailItemTextView subject;
        MailItemTextView sender;
        ImageView important;
        ImageView flag;
        ImageView attach;
        ImageView unread;
        ImageView forward;
        ImageView reply;
        Checkable checkBox;
        String description;
        boolean updating;

        @Override
        public String toString() {
            return description;
        }
    }

    static class AvatarHolder extends ViewHolder {
        ImageView avatar;
    }

    /**
     * Row strategy: it looks up child views, binds a message into a holder, and names its layout
     * and type id. As an inner class it reads the adapter's context, selection and listener.
     */
    abstract class ViewType<T extends ViewHolder> {
        /**
         * checkBox and checkboxContainer are looked up by the same id, so that view must implement
         * Checkable.
         */
        void findViews(T holder, View view) {
            holder.folder = (TextView) view.findViewById(R.id.folder);
            holder.date = (TextView) view.findViewById(R.id.date);
            holder.sender = (MailItemTextView) view.findViewById(R.id.sender);
            holder.subject = (MailItemTextView) view.findViewById(R.id.subject);
            holder.important = (ImageView) view.findViewById(R.id.important);
            holder.flag = (ImageView) view.findViewById(R.id.flag);
            holder.attach = (ImageView) view.findViewById(R.id.attach);
            holder.unread = (ImageView) view.findViewById(R.id.unread);
            holder.forward = (ImageView) view.findViewById(R.id.forward);
            holder.reply = (ImageView) view.findViewById(R.id.reply);
            holder.checkBox = (Checkable) view.findViewById(R.id.checkbox);
            holder.checkboxContainer = view.findViewById(R.id.checkbox);
        }

        /**
         * Stores the position in the row's tag under R.id.mail_list so that the checkbox click
         * handler can rebind this row later.
         */
        void bindMessage(View view, T holder, MailMessage message, int position) {
            view.setTag(R.id.mail_list, position);
            holder.sender.setText(message.getAuthor());
            holder.date.setText(DateFormatHelper.getInstance().formatDate(
                    message.getmDate().getTime(), context));
            bindSelection(view, holder, message, position);
            bindSubject(holder, message);
            setVisible(holder.attach, message.hasAttaches());
            setVisible(holder.flag, message.isFlagged());
            setVisible(holder.forward, message.isForwarded());
            setVisible(holder.reply, message.isReplied());
            bindImportance(holder, message);
            bindUnread(holder, message);
            bindExtra(holder, message);
        }

        /**
         * The unread marker is made INVISIBLE rather than GONE, so it keeps its space in the
         * layout; the avatar type overrides this.
         */
        void bindUnread(ViewHolder holder, MailMessage message) {
            holder.subject.updateHighlight(message.isNew());
            holder.sender.updateHighlight(message.isNew());
            holder.unread.setVisibility(message.isNew() ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * GONE removes the icon from layout, so hidden icons free their space.
         */
        void setVisible(View view, boolean visible) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        /**
         * Empty hook, run last in bindMessage, for delegates that bind extra fields.
         */
        void bindExtra(T holder, MailMessage message) {
        }

        /**
         * A positive priority shows the important icon, a negative one shows the not-important
         * icon, and zero hides the icon; for example, mPriority -1 gives ic_list_no_important.
         */
        void bindImportance(ViewHolder holder, MailMessage message) {
            holder.important.setVisibility(View.VISIBLE);
            if (message.mPriority > 0) {
                holder.important.setImageResource(R.drawable.ic_list_important);
            } else if (message.mPriority < 0) {
                holder.important.setImageResource(R.drawable.ic_list_no_important);
            } else {
                holder.important.setVisibility(View.GONE);
            }
        }

        /**
         * The auto-check passes notify false, so it reports (n, n+1) to the listener itself and
         * forces updating so the checkbox is bound as a live change. The checkbox carries the
         * message and the row view in its tags for the click handler. Its touch area is widened by
         * the same dimension on all four sides, and the background is set last from the final
         * checked state.
         */
        void bindSelection(View view, T holder, MailMessage message, int position) {
            boolean updating = holder.updating;
            // in selection mode, messages that are not yet selected get checked when shown
            if (isSelectionMode() && !message.isChecked()
                    && !isIdSelected(message.getId())) {
                int selected = selection.size();
                setMessageChecked(message, true, false);
                updating = true;
                selectionListener.onProgress(selected, selected + 1);
            }
            holder.checkboxContainer.setTag(message);
            holder.checkboxContainer.setOnClickListener(clickListener);
            holder.checkboxContainer.setTag(R.id.mail_list, view);
            final int ext = context.getResources().
                    getDimensionPixelSize(R.dimen.avatar_click_extention);
            ViewUtils.expandTouchArea(holder.checkboxContainer, ext, ext, ext, ext);
            bindChecked(view, holder, message, updating);
            if (message.isChecked()) {
                view.setBackgroundColor(context.getResources().getColor(
                        R.color.mail_list_item_background_checked));
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        /**
         * The updating argument is ignored here; the avatar type passes it on to its wrapper.
         */
        void bindChecked(View view, T holder, MailMessage message, boolean updating) {
            holder.checkBox.setChecked(message.isChecked());
        }

        /**
         * A null or empty subject shows a placeholder string instead.
         */
        void bindSubject(ViewHolder holder, MailMessage message) {
            if (TextUtils.isEmpty(message.getSubject())) {
                holder.subject.setText(context
                        .getString(R.string.mailbox_mailmessage_empty_subject));
            } else {
                final String subject = message.getSubject();
                holder.subject.setText(subject);
            }
        }

        /**
         * Must return a new holder on each call, because it is stored in the tag of a newly
         * inflated row.
         */
        abstract T createHolder(View itemView);

        abstract int getViewType();

        abstract int getLayoutRes();
    }

    /**
     * Rows with a sender avatar; each override routes to a named method that first runs the shared
     * ViewType logic, so subclasses can override just the named step.
     */
    class AvatarViewType extends ViewType<AvatarHolder> {
        @Override
        void bindMessage(View view, AvatarHolder holder, MailMessage message, int position) {
            bindAvatar(view, holder, message, position);
        }

        @Override
        void bindChecked(View view, AvatarHolder holder, MailMessage message, boolean updating) {
            bindAvatarChecked(view, holder, message, updating);
        }

        @Override
        void findViews(AvatarHolder holder, View view) {
            findAvatarViews(holder, view);
        }

        @Override
        AvatarHolder createHolder(View itemView) {
            return createAvatarHolder(itemView);
        }

        @Override
        int getViewType() {
            return TYPE_AVATAR;
        }

        @Override
        int getLayoutRes() {
            return R.layout.mail_list_item;
        }

        AvatarHolder createAvatarHolder(View view) {
            return new AvatarHolder();
        }

        void findAvatarViews(AvatarHolder holder, View view) {
            super.findViews(holder, view);
            holder.avatar = (ImageView) view.findViewById(R.id.avatar);
        }

        /**
         * Messages with more than one address get a fixed group avatar; otherwise the loader
         * fetches one for the single address and name at avatarSize. The application context must
         * be a MailApplication.
         */
        void bindAvatar(View view, AvatarHolder holder, MailMessage message, int position) {
            super.bindMessage(view, holder, message, position);
            AvatarImageLoader imageLoader = ((MailApplication) context.getApplicationContext())
                    .getImageLoader();
            if (message.getEmails().size() > 1) {
                holder.avatar.setImageResource(R.drawable.list_avatar);
            } else {
                imageLoader.loadAvatar(holder.avatar, message.getEmail(), message.getName(),
                        avatarSize, context);
            }
        }

        /**
         * Runs the shared binding and then replaces INVISIBLE with GONE, so the unread marker
         * takes no space in this layout.
         */
        @Override
        void bindUnread(ViewHolder holder, MailMessage message) {
            super.bindUnread(holder, message);
            holder.unread.setVisibility(message.isNew() ? View.VISIBLE : View.GONE);
        }

        /**
         * In this layout the checkbox container must be a CheckedViewWrapper; the updating flag is
         * passed straight through to it.
         */
        void bindAvatarChecked(View view, AvatarHolder holder, MailMessage message, boolean updating) {
            final CheckedViewWrapper wrapper = (CheckedViewWrapper) holder.checkboxContainer;
            wrapper.setChecked(message.isChecked(), updating);
        }
    }

    /**
     * Rows without an avatar; uses the shared lookups and binding unchanged.
     */
    class NoAvatarViewType extends ViewType<ViewHolder> {
        @Override
        int getViewType() {
            return TYPE_NO_AVATAR;
        }

        @Override
        int getLayoutRes() {
            return R.layout.mail_list_item_no_avatar;
        }

        @Override
        ViewHolder createHolder(View itemView) {
            return new ViewHolder();
        }
    }

    /**
     * Toggles the tapped message. The new count is worked out before toggling: with 3 selected and
     * this message checked, it reports (3, 2). Unchecking also leaves selection mode, so later
     * binds stop auto-checking. The row is rebound in place from the row view and position kept in
     * the tags, with updating false, rather than notifying the whole list.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final MailMessage message = (MailMessage) v.getTag();
            final int selected = selection.size();
            final int updated = selected + (message.isChecked() ? -1 : 1);
            if (message.isChecked()) {
                setSelectionMode(false);
            }
            setMessageChecked(message, !message.isChecked(), false);
            selectionListener.onProgress(selected, updated);
            final View content = (View) v.getTag(R.id.mail_list);
            final int position = (Integer) content.getTag(R.id.mail_list);
            refreshMessageViewChecked(content, position, message, false);
        }
    };
}
