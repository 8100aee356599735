package ru.pelraro.fragments.view.quickactions;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.my.mail.R;

/**
 * The row of action buttons behind a list row's content, one button per quick action.
 */
public class QuickActionLayout extends LinearLayout {

    public QuickActionLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.color.quick_action_background);
    }

    /**
     * Shows as many buttons as there are actions, each bound to its action and reporting its
     * click to the listener.
     */
    void setActions(QuickActions actions, View.OnClickListener listener) {
        int count = actions.getCount();
        // Existing buttons are reused. Only missing ones are added and extras are removed from the
        // end, so a recycled row keeps its buttons.
        while (getChildCount() < count) {
            ImageButton button = new ImageButton(getContext());
            button.setBackgroundResource(R.drawable.quick_action_button);
            button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            int padding = getResources().getDimensionPixelSize(R.dimen.quick_action_padding);
            button.setPadding(padding, 0, padding, 0);
            // buttons keep their size, and share the row's width alike when they would not fit
            addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
        }
        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
        }
        // Every button is bound again, because a kept button may still carry another item's
        // action.
        for (int i = 0; i < count; i++) {
            View button = getChildAt(i);
            actions.bindAction(button, i);
            // All buttons share one listener; the clicked button is passed on, and its tag tells
            // the action.
            button.setOnClickListener(listener);
        }
    }
}
