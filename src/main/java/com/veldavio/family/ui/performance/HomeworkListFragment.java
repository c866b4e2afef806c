/*
 * Shows homework strings in a plain ListView, one row per string. The strings are taken from the
 * fragment arguments that newInstance stores.
 */
package com.veldavio.family.ui.performance;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.veldavio.family.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 作业列表页，显示参数中传入的作业
 */
public class HomeworkListFragment extends Fragment {
    /**
     * newInstance stores the list under this key, and onCreate reads it back.
     */
    public static final String HOMEWORK_LIST = "homeworkList";
    private ArrayList<String> homeworkList;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created through newInstance; without arguments, getArguments
        // returns null here. Arguments survive recreation by the fragment manager, so reading them
        // in onCreate also works after a restore.
        homeworkList = getArguments().getStringArrayList(HOMEWORK_LIST);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_homework_list, container, false);
        ListView lvHomework = (ListView) view.findViewById(R.id.lvHomeworkList);
        lvHomework.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.listview_item_homework_list, homeworkList));
        return view;
    }

    public static HomeworkListFragment newInstance(List<String> homeworkList) {
        HomeworkListFragment fragment = new HomeworkListFragment();
        Bundle args = new Bundle();
        // Copied into an ArrayList because the Bundle stores that type; the passed list must not
        // be null.
        args.putStringArrayList(HOMEWORK_LIST, new ArrayList<>(homeworkList));
        fragment.setArguments(args);
        return fragment;
    }
}
