// Stand-in for HoloEverywhere 2.x org.holoeverywhere.app.Fragment: a support Fragment whose hooks take the holo Activity and LayoutInflater.
package org.holoeverywhere.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.holoeverywhere.LayoutInflater;

public class Fragment extends android.support.v4.app.Fragment {

    @Override
    public final void onAttach(android.app.Activity activity) {
        onAttach((Activity) activity);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public final View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater instanceof LayoutInflater ? (LayoutInflater) inflater
                : LayoutInflater.from(inflater.getContext()), container, savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public Activity getSupportActivity() {
        return (Activity) getActivity();
    }

    public LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(getActivity());
    }
}
