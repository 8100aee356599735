package ru.pelraro.ctrl.bottombar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Bottom row of equal icon buttons. A button is known by its icon resource, so screens add,
 * swap and remove buttons by icon.
 */
public class BottomBar extends LinearLayout {

    public BottomBar(Context context) {
        this(context, null);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Adds a button for the icon at the end of the row.
     */
    public void addButton(int icon, OnClickListener listener) {
        ImageButton button = new ImageButton(getContext());
        button.setBackgroundColor(Color.TRANSPARENT);
        // A button added while the bar is disabled starts disabled too.
        button.setEnabled(isEnabled());
        // Width 0 with weight 1 makes all buttons share the row equally.
        addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        setButton(button, icon, listener);
    }

    /**
     * The button of {@code oldIcon} turns into a button of {@code newIcon} in the same place. When
     * there is none, an existing {@code newIcon} button takes the listener, or else a new button is
     * added at the end.
     */
    public void replaceButton(int oldIcon, int newIcon, OnClickListener listener) {
        View button = findButton(oldIcon);
        if (button == null) {
            button = findButton(newIcon);
        }
        if (button == null) {
            addButton(newIcon, listener);
        } else {
            setButton((ImageButton) button, newIcon, listener);
        }
    }

    public void removeButton(int icon) {
        View button = findButton(icon);
        if (button != null) {
            // An icon with no button is ignored.
            removeView(button);
        }
    }

    public boolean hasButton(int icon) {
        return findButton(icon) != null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Existing children follow the bar; addButton covers buttons added later.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
        }
    }

    /**
     * The icon id, boxed as an Integer, is the tag, and findViewWithTag matches with equals. With
     * two buttons of one icon, the first found wins.
     */
    private View findButton(int icon) {
        return findViewWithTag(icon);
    }

    /**
     * Tag, image and listener are set together, so a button's tag always names the icon it shows.
     */
    private static void setButton(ImageButton button, int icon, OnClickListener listener) {
        button.setTag(icon);
        button.setImageResource(icon);
        button.setOnClickListener(listener);
    }
}
