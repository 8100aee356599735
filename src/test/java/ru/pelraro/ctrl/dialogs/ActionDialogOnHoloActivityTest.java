/*
 * Shows a StringActionDialog from a holoeverywhere activity and checks that choosing a row reports
 * back to a target fragment. The target is a headless fragment added by tag, with request code 7.
 * The choice must arrive through onActivityResult as RESULT_OK, with the clicked position as an
 * extra. The dialog must then be gone from the fragment manager. Pending transactions and main
 * looper work are run explicitly after showing and after clicking, so the checks see their
 * effects.
 */
package ru.pelraro.ctrl.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import com.my.mail.R;

import org.holoeverywhere.app.Fragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionDialogOnHoloActivityTest {

    public static class HostActivity extends org.holoeverywhere.app.Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.select_dialog_item_holo);
        }
    }

    /**
     * Keeps the last result it received; the fields stay 0 and null until onActivityResult runs.
     */
    public static class TargetFragment extends Fragment {
        int resultCode;
        Intent data;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    @Test
    public void chosenActionReachesTargetFragmentAndClosesDialog() {
        HostActivity activity = Robolectric.setupActivity(HostActivity.class);
        TargetFragment target = new TargetFragment();
        activity.getSupportFragmentManager().beginTransaction().add(target, "target").commit();

        StringActionDialog dialog = StringActionDialog.newInstance(R.string.app_name, new String[] {"Reply", "Forward"});
        dialog.setTargetFragment(target, 7);
        dialog.showAllowingStateLoss(activity.getSupportFragmentManager(), "actions");
        // Runs the show transaction now, so getDialog() below returns the shown dialog.
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) dialog.getDialog().findViewById(android.R.id.list);
        assertEquals(2, list.getCount());
        // Clicks the second item, "Forward", at position 1 with id 1.
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, target.resultCode);
        assertEquals(1, target.data.getIntExtra(StringActionDialog.EXTRA_ITEM_CLICK_POSITION, -1));
        // A null lookup by the dialog's tag shows the dialog removed itself after the choice.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("actions"));
    }
}
