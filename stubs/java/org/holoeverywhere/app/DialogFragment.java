// Stand-in for HoloEverywhere 2.x org.holoeverywhere.app.DialogFragment: a support DialogFragment built on the holo Activity and Dialog.
package org.holoeverywhere.app;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

public class DialogFragment extends android.support.v4.app.DialogFragment {

    @Override
    public final void onAttach(android.app.Activity activity) {
        onAttach((Activity) activity);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public Activity getSupportActivity() {
        return (Activity) getActivity();
    }

    @Override
    public Dialog getDialog() {
        return (Dialog) super.getDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme());
    }

    public void show(FragmentManager manager) {
        show(manager, null);
    }

    /** Like show, for callers that may run after the activity saved its state. */
    public void showAllowingStateLoss(FragmentManager manager, String tag) {
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }
}
