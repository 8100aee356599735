/*
 * Drives a BottomBar built on the test application, and reads the button order from each child's
 * tag, which holds its drawable id. replaceButton adds a button when the old icon is missing. When
 * the icon is present, it swaps the button in place and takes the new listener. removeButton drops
 * a button, and the later buttons move down one position.
 */
package ru.pelraro.ctrl.bottombar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.my.mail.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The selection bar of the message list swaps its flag/read/spam buttons in place by icon. */
@RunWith(RobolectricTestRunner.class)
public class BottomBarButtonsTest {
    /**
     * A one-slot array lets the anonymous listeners record which of them ran last.
     */
    private final int[] clicked = new int[1];

    private View.OnClickListener mark(final int value) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked[0] = value;
            }
        };
    }

    @Test
    public void replaceSwapsInPlaceAddsWhenMissingAndRemoveDrops() {
        BottomBar bar = new BottomBar(RuntimeEnvironment.getApplication());
        // No flag button exists yet, so this adds the unflag button at index 0, ahead of trash.
        bar.replaceButton(R.drawable.bottom_button_flag, R.drawable.bottom_button_unflag, mark(1));
        bar.addButton(R.drawable.bottom_button_trash, mark(2));
        assertEquals(R.drawable.bottom_button_unflag, bar.getChildAt(0).getTag());

        bar.replaceButton(R.drawable.bottom_button_unflag, R.drawable.bottom_button_flag, mark(3));
        assertEquals(2, bar.getChildCount());
        assertEquals(R.drawable.bottom_button_flag, bar.getChildAt(0).getTag());
        // The click runs the listener from the latest replace (3), not the one from the first call
        // (1).
        bar.getChildAt(0).performClick();
        assertEquals(3, clicked[0]);

        bar.removeButton(R.drawable.bottom_button_flag);
        assertFalse(bar.hasButton(R.drawable.bottom_button_flag));
        assertEquals(R.drawable.bottom_button_trash, bar.getChildAt(0).getTag());
    }
}
