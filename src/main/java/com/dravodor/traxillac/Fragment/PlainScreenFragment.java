/*
 * Base for screens that show only a toolbar: onCreateView inflates fragment_plain and keeps its
 * toolbar, and onActivityCreated hands that toolbar with getTitle's text to
 * MainActivity.setToolbar. getTitle looks up the subclass's label key in the labels PrefManager
 * saved; a subclass passing null overrides getTitle instead.
 */
package com.dravodor.traxillac.Fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dravodor.traxillac.Activity.MainActivity;
import com.dravodor.traxillac.R;
import com.dravodor.traxillac.utill.PrefManager;

/**
 * A screen that shows only its toolbar, titled by its drawer label.
 */
public abstract class PlainScreenFragment extends Fragment {
    private final String labelKey;
    private Toolbar toolbar;

    /**
     * Package-private, so only subclasses in this package can extend it.
     */
    PlainScreenFragment(String labelKey) {
        this.labelKey = labelKey;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_plain, container, false);
        // Kept because it is handed to MainActivity only later, in onActivityCreated.
        toolbar = v.findViewById(R.id.toolbar);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The host is cast to MainActivity, so any other host throws ClassCastException here.
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).setToolbar(toolbar, getTitle(), getActivity());
    }

    String getTitle() {
        // Builds a PrefManager on the current activity at each call and reads the labels under the
        // subclass's key.
        return new PrefManager(getActivity()).getLabels().get(labelKey);
    }
}
