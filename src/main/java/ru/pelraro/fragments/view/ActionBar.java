package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.my.mail.R;

import org.holoeverywhere.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's own top bar: items at the start (back, menu), a title or an account chooser, and
 * items at the end. An item shows its icon, or its title text when it has no icon; a tap runs its
 * {@link Action#onAction()}.
 */
public class ActionBar extends LinearLayout {
    /** The title place shows the account chooser (under the title text, if there is one). */
    public static final int TITLE_MODE_ACCOUNTS = 0;
    /** The title place shows the title text only. */
    public static final int TITLE_MODE_TEXT = 1;

    /**
     * Something the bar can show and run.
     */
    public abstract static class Action {
        /**
         * 0 means no icon: the item shows the text of getTitleRes() instead. setAttachmentsEmpty
         * finds the attach item by this id.
         */
        private final int icon;

        protected Action(int icon) {
            this.icon = icon;
        }

        /** Runs when the item is tapped. */
        protected abstract void onAction();

        /** The text of an item without an icon. */
        protected int getTitleRes() {
            // 0 is no string id, so an item built without an icon has to override this.
            return 0;
        }
    }

    /**
     * The constructor without an icon makes a text item.
     */
    public abstract static class ActionBarItem extends Action {

        public ActionBarItem() {
            super(0);
        }

        public ActionBarItem(int icon) {
            super(icon);
        }
    }

    private final LinearLayout startItems;
    private final TextView titleView;
    private final Spinner accountsView;
    private final LinearLayout endItems;
    /**
     * The view of every item shown in either group, keyed by the item. setItems drops a group's
     * entries before it clears the group.
     */
    private final Map<Action, View> itemViews = new HashMap<Action, View>();
    /**
     * The spinner has a single listener slot, which the constructor takes; outside code subscribes
     * here instead. Listeners run in the order they were added.
     */
    private final List<org.holoeverywhere.widget.AdapterView.OnItemSelectedListener> accountListeners =
            new ArrayList<org.holoeverywhere.widget.AdapterView.OnItemSelectedListener>();
    private int titleMode = TITLE_MODE_TEXT;

    public ActionBar(Context context) {
        this(context, null);
    }

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        startItems = new LinearLayout(context);
        addView(startItems, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        LinearLayout titleArea = new LinearLayout(context);
        titleArea.setOrientation(VERTICAL);
        titleArea.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        titleArea.setPadding(pad, 0, pad, 0);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleArea.addView(titleView);
        accountsView = new Spinner(context);
        // Under the title the bar has room for the login only without the spinner's own top and
        // bottom padding, which cut it to half its height.
        accountsView.setPadding(accountsView.getPaddingLeft(), 0, accountsView.getPaddingRight(), 0);
        accountsView.setVisibility(GONE);
        accountsView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                for (org.holoeverywhere.widget.AdapterView.OnItemSelectedListener l : accountListeners) {
                    // Listeners take the library's AdapterView type, so the spinner field is
                    // passed rather than parent.
                    l.onItemSelected(accountsView, view, position, id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                for (org.holoeverywhere.widget.AdapterView.OnItemSelectedListener l : accountListeners) {
                    l.onNothingSelected(accountsView);
                }
            }
        });
        titleArea.addView(accountsView);
        // Width 0 with weight 1 gives the title area whatever the two item groups leave. A long
        // title is cut with an ellipsis.
        addView(titleArea, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));

        endItems = new LinearLayout(context);
        addView(endItems, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setTitle(int title) {
        setTitle(getContext().getString(title));
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
        updateTitle();
    }

    /**
     * A title that may carry simple HTML markup.
     */
    public void setStyledTitle(String title) {
        setTitle(Html.fromHtml(title));
    }

    /**
     * {@link #TITLE_MODE_ACCOUNTS} or {@link #TITLE_MODE_TEXT}.
     */
    public void setTitleMode(int mode) {
        titleMode = mode;
        updateTitle();
    }

    private void updateTitle() {
        // Accounts mode shows the chooser only once an adapter is set. Until then it looks the
        // same as text mode.
        boolean accounts = titleMode == TITLE_MODE_ACCOUNTS && accountsView.getAdapter() != null;
        accountsView.setVisibility(accounts ? VISIBLE : GONE);
        // Only in accounts mode is an empty title hidden. In text mode the title stays visible
        // even when empty.
        titleView.setVisibility(accounts && TextUtils.isEmpty(titleView.getText()) ? GONE : VISIBLE);
    }

    public void setAccountsAdapter(SpinnerAdapter adapter, int selected) {
        accountsView.setAdapter(adapter);
        // The adapter must be set first, and selected must be a position within it.
        accountsView.setSelection(selected);
        updateTitle();
    }

    public void addOnItemSelectedListener(org.holoeverywhere.widget.AdapterView.OnItemSelectedListener listener) {
        accountListeners.add(listener);
    }

    public Object getSelectedItem() {
        return accountsView.getSelectedItem();
    }

    /** The start of the bar shows only this item. */
    public void setLeftItem(Action item) {
        // Replaces everything at the start, including items added through addItem.
        setItems(startItems, new Action[]{item});
    }

    public void setBackAction(Action item) {
        setLeftItem(item);
    }

    /** Adds an item after those at the start of the bar. */
    public void addItem(Action item) {
        addItem(startItems, item);
    }

    /**
     * Same as addItem: the item goes after the start items, not to the end of the bar.
     */
    public void addAction(Action item) {
        addItem(item);
    }

    /** The end of the bar shows these items, in order. */
    public void setRightItems(Action[] items) {
        setItems(endItems, items);
    }

    public void setItems(Action[] items) {
        setRightItems(items);
    }

    public void setActions(Action[] items) {
        setRightItems(items);
    }

    /**
     * Items not shown are ignored. A rebuilt group makes new views, so visibility set here does
     * not carry over.
     */
    public void setItemVisible(boolean visible, Action item) {
        View view = itemViews.get(item);
        if (view != null) {
            view.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    /**
     * Marks the attach item of a compose screen: its background lights up while the mail has
     * attachments.
     */
    public void setAttachmentsEmpty(boolean empty) {
        // Every shown item with the attach icon is marked, in either group. Text items have icon 0
        // and never match.
        for (Map.Entry<Action, View> entry : itemViews.entrySet()) {
            if (entry.getKey().icon == R.drawable.ic_top_bar_attach) {
                // A fresh state list keeps the pressed colour on top of the new normal colour.
                entry.getValue().setBackgroundDrawable(itemBackground(empty ? Color.TRANSPARENT
                        : getResources().getColor(R.color.highlight)));
            }
        }
    }

    private void setItems(LinearLayout group, Action[] items) {
        // Without this step, setItemVisible and setAttachmentsEmpty would still reach views that
        // are gone. Each pass removes one entry whose value is that view.
        for (int i = 0; i < group.getChildCount(); i++) {
            itemViews.values().remove(group.getChildAt(i));
        }
        group.removeAllViews();
        for (Action item : items) {
            addItem(group, item);
        }
    }

    private void addItem(LinearLayout group, final Action item) {
        View view;
        if (item.icon != 0) {
            ImageButton button = new ImageButton(getContext());
            button.setImageResource(item.icon);
            view = button;
        } else {
            TextView text = new TextView(getContext());
            text.setText(item.getTitleRes());
            text.setTextColor(Color.WHITE);
            text.setGravity(Gravity.CENTER);
            text.setClickable(true);
            view = text;
        }
        // 8 dp in pixels; at density 2 this gives 16 px.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        view.setPadding(pad, 0, pad, 0);
        view.setBackgroundDrawable(itemBackground(Color.TRANSPARENT));
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                item.onAction();
            }
        });
        group.addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        // Adding the same item twice keeps only its last view here. The earlier view stays in the
        // bar, but setItemVisible no longer reaches it.
        itemViews.put(item, view);
    }

    private StateListDrawable itemBackground(int normalColor) {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(getResources().getColor(R.color.pressed)));
        // The empty state set matches every state. A state list uses its first match, so this
        // entry must come after the pressed one.
        background.addState(new int[0], new ColorDrawable(normalColor));
        return background;
    }
}
