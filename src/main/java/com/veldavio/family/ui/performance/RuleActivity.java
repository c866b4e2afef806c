/*
 * Shows the behaviour-rule evaluation standards as four swipeable pages under a sliding tab strip.
 * onCreate builds one RuleFragment per layout in viewIds, gives those fragments and the titles to
 * RuleAdapter, and binds the tab strip to the pager. Two listeners keep the selected tab and the
 * current page in step in both directions.
 */
package com.veldavio.family.ui.performance;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.flyco.tablayout.SlidingTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.family.R;
import com.veldavio.family.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RuleActivity extends BaseActivity {
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    /**
     * titles and viewIds are parallel arrays, so index i gives tab i both its title and the layout
     * its page inflates.
     */
    private final String[] titles = {"遵循自然", "遵循做人", "遵循做事", "遵循学习"};
    private final int[] viewIds = {R.layout.fragment_performance_ziran, R.layout.fragment_performance_zuoren, R.layout.fragment_performance_zuoshi, R.layout.fragment_performance_xuexi};
    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rule);
        super.initHeader();
        setHeadTitle("行为规范评测标准");
        showBack(true);
        tabLayout = (SlidingTabLayout) findViewById(R.id.tabLayout);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // Fragments are created in viewIds order, which keeps page order matched to titles.
        for (int viewId : viewIds) {
            RuleFragment ruleFragment = RuleFragment.newInstance(viewId);
            fragments.add(ruleFragment);
        }

        RuleAdapter ruleAdapter = new RuleAdapter(getSupportFragmentManager(), titles, fragments);
        viewPager.setAdapter(ruleAdapter);
        tabLayout.setViewPager(viewPager);
        // A tab tap moves the pager, and the page listener below moves the tab on a swipe, so each
        // follows the other.
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                viewPager.setCurrentItem(position);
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
                tabLayout.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private class RuleAdapter extends FragmentPagerAdapter {
        private String[] titles;
        private List<Fragment> fragmentList;

        public RuleAdapter(FragmentManager fm, String[] titles, List<Fragment> fragmentList) {
            super(fm);
            this.fragmentList = fragmentList;
            this.titles = titles;
            // Null or empty input becomes an empty list or array, so getCount returns 0 instead of
            // failing.
            if (CollectionUtils.isEmpty(this.fragmentList)) {
                this.fragmentList = Collections.emptyList();
            }
            if (this.titles == null) {
                this.titles = new String[0];
            }
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // titles must have at least as many entries as the fragment list. Here both have four.
            return titles[position];
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        /**
         * The setters apply the same null guards but do not notify the pager, so a change shows
         * only after the caller notifies it.
         */
        public void setTitles(String[] titles) {
            this.titles = titles;
            if (this.titles == null) {
                this.titles = new String[0];
            }
        }

        public void setFragments(List<Fragment> fragmentList) {
            this.fragmentList = fragmentList;
            if (CollectionUtils.isEmpty(this.fragmentList)) {
                this.fragmentList = Collections.emptyList();
            }
        }
    }
}
