/*
 * Hosts three task pages in a ViewPager beneath a sliding tab strip that uses the titles array.
 * onCreateView builds the LoveTaskFragment, WeekTaskFragment and EventTaskFragment pages and binds
 * them through the inner PagerAdapter. Tab selection and page changes keep each other in sync.
 * Badges on tabs 1 and 2 come from MainActivity's counts when this fragment becomes visible, and
 * they are cleared, along with the activity's counts, when the user opens those pages.
 * setUserVisibleHint relies on hasViewInited, so it does nothing until the view exists.
 */
package com.veldavio.family.ui.task;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flyco.tablayout.SlidingTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.veldavio.family.R;
import com.veldavio.family.ui.BaseFragment;
import com.veldavio.family.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务Fragment
 */

public class TaskFragment extends BaseFragment {

    private static final String TAG = TaskFragment.class.getSimpleName();
    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;
    private ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * The order must match initFragments: index 0 is the habit page, 1 the weekly page and 2 the
     * school page.
     */
    private final String[] titles = {"习惯培养", "每周挑战", "校内表现"};
    /**
     * The cast in onCreateView requires the host to be MainActivity; it supplies and clears the
     * badge counts.
     */
    private MainActivity parentActivity;

    /**
     * Set at the end of onCreateView so setUserVisibleHint only touches views and the activity
     * once both exist.
     */
    private boolean hasViewInited = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setIsNeedChangeStateColor(true);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, R.layout.fragment_task, container, false);
        long curTime = System.currentTimeMillis();
        View view = contentView;
        parentActivity = (MainActivity) getActivity();
        tabLayout = (SlidingTabLayout) view.findViewById(R.id.tabLayout);
        viewPager = (ViewPager) view.findViewById(R.id.vpTask);
        // initFragments clears the list first, so a recreated view does not append a second set of
        // pages.
        initFragments();
        PagerAdapter adapter = new PagerAdapter(getChildFragmentManager(), fragments, titles);
        viewPager.setAdapter(adapter);
        tabLayout.setViewPager(viewPager);
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // Passing false jumps straight to the page without a smooth scroll.
                viewPager.setCurrentItem(position, false);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Log.e(TAG, "select time:" + System.currentTimeMillis());
                tabLayout.setCurrentTab(position);
                // Opening page 1 (weekly) or page 2 (school) marks those counts as seen in the
                // activity and hides that tab's badge; page 0 has no badge.
                if (position == 1) {
                    parentActivity.clearWeekTask();
                    tabLayout.hideMsg(1);
                } else if (position == 2) {
                    parentActivity.clearEventTask();
                    tabLayout.hideMsg(2);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // With three pages, a limit of 2 keeps every page alive, so switching tabs never destroys
        // and rebuilds a page's view.
        viewPager.setOffscreenPageLimit(2);
        hasViewInited = true;
        tabLayout.setMsgMargin(1, 12, 10);
        tabLayout.setMsgMargin(2, 12, 10);
        Log.e(TAG, TAG + " onCreateView cost:" + (System.currentTimeMillis() - curTime));
        return view;
    }

    private void initFragments() {
        fragments.clear();
        fragments.add(new LoveTaskFragment());
        fragments.add(new WeekTaskFragment());
        fragments.add(new EventTaskFragment());
    }

    /**
     * Serves fragments and titles by the same index; FragmentPagerAdapter keeps each created
     * fragment in the child fragment manager and reuses it afterwards.
     */
    private class PagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragmentList = new ArrayList<>();
        private String[] titles;

        public PagerAdapter(FragmentManager fm, List<Fragment> fragmentList, String[] titles) {
            super(fm);
            this.fragmentList = fragmentList;
            this.titles = titles;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt instance, so each position always maps to the same fragment
            // object.
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Log.e("Test:", "select position:" + position);
            return titles[position];
        }
    }

    /**
     * Only acts once the view exists; before that, only the superclass state is updated.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Log.e(TAG, "TaskFragment set user visible: " + isVisibleToUser +", hasViewInited:" + hasViewInited);
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && hasViewInited) {
            setHeadTitle("任务");
            Log.e(TAG, "TaskFragment setUserVisibleHint");
            // Both counts are read from the activity each time the fragment becomes visible, so
            // the badges reflect the latest values.
            int taskCount = parentActivity.getWeekTaskCount();
            int eventCount = parentActivity.getEventCount();
            // A count of zero leaves the badge as it is rather than hiding it; hiding happens in
            // onPageSelected.
            if (taskCount != 0) {
                tabLayout.showMsg(1, taskCount);
                tabLayout.setMsgMargin(1, 14, 1);
            }
            if (eventCount != 0) {
                tabLayout.showMsg(2, eventCount);
                tabLayout.setMsgMargin(2, 14, 1);
            }
        }
    }

}
