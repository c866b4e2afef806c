/*
 * A fragment that only inflates the layout resource chosen in newInstance, so one class serves
 * every page of RuleActivity.
 */
package com.veldavio.family.ui.performance;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class RuleFragment extends Fragment {
    public static final String VIEW_RES_ID = "viewResId";
    private int viewResId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // The arguments come from newInstance and are kept by the framework across recreation, so
        // a fragment built any other way has no arguments to read.
        viewResId = arguments.getInt(VIEW_RES_ID);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        View view = inflater.inflate(viewResId, container, false);
        return view;
    }

    public static RuleFragment newInstance(int viewResId) {
        RuleFragment fragment = new RuleFragment();
        Bundle args = new Bundle();
        args.putInt(VIEW_RES_ID, viewResId);
        fragment.setArguments(args);
        return fragment;
    }
}
