/*
 * Builds two pagers from placeholder data. The top pager shows eleven grid views that
 * initPagerViews inflates into viewList, served by an anonymous PagerAdapter. The lower pager
 * holds one HomeworkListFragment per title, served by MyPagerAdapter and tied to a
 * SlidingTabLayout that shows a dot, a message count and a recoloured badge on chosen tabs.
 */
package com.veldavio.family;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flyco.roundview.RoundTextView;
import com.flyco.tablayout.SlidingTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.utils.UnitConvertUtils;
import com.veldavio.common.widgets.FullGridView;
import com.veldavio.family.ui.performance.HomeworkListFragment;
import com.veldavio.family.widgets.WrapContentViewPager;

import java.util.ArrayList;
import java.util.List;

public class MainActivityBak extends AppCompatActivity implements OnTabSelectListener {
    private WrapContentViewPager viewPager;
    /**
     * Pages of the top pager, filled once by initPagerViews; the anonymous adapter reads them by
     * position.
     */
    private List<View> viewList = new ArrayList<>();
    private List<FullGridView> gridViews = new ArrayList<>();
    private ViewPager vpHomework;
    /**
     * One fragment per entry in mTitles, in the same order, so a position picks a matching
     * fragment and title.
     */
    private ArrayList<Fragment> mFragments = new ArrayList<>();

    /**
     * Tab titles for the lower pager; getPageTitle indexes this array with fragment positions, so
     * its length must match mFragments.
     */
    private final String[] mTitles = {
            "语文", "数学", "Android"
            , "前端", "后端", "设计", "工具资源"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_performance);
        viewPager = (WrapContentViewPager) findViewById(R.id.view_pager);
        // Keeps up to two pages on each side of the current one attached instead of destroying
        // them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setPageMargin(UnitConvertUtils.dip2px(this, 20));
        // Runs before setAdapter so getCount already sees all eleven views when the pager first
        // lays out.
        initPagerViews();
        viewPager.setAdapter(pagerAdapter);
        vpHomework = (ViewPager) findViewById(R.id.vpHomework);

        // Each title gets a fragment with two dummy entries, e.g. "Android" gives "Android1" and
        // "Android2".
        for (String title : mTitles) {
            List<String> homeworkList = new ArrayList<>();
            homeworkList.add(title + "1");
            homeworkList.add(title + "2");
            mFragments.add(HomeworkListFragment.newInstance(homeworkList));
        }
        MyPagerAdapter homeworkAdapter = new MyPagerAdapter(getSupportFragmentManager());
        vpHomework.setAdapter(homeworkAdapter);
        homeworkAdapter.notifyDataSetChanged();
        vpHomework.setCurrentItem(0);
        SlidingTabLayout tabLayout = (SlidingTabLayout) findViewById(R.id.tl_2);
        tabLayout.setViewPager(vpHomework);

        // Badges on tabs by index: a dot on tab 1, a count of 5 on tab 2, then a margin for tab
        // 3's message view.
        tabLayout.showDot(1);

        tabLayout.showMsg(2, 5);
        tabLayout.setMsgMargin(3, 0, 10);

        RoundTextView msgView = tabLayout.getMsgView(3);
        // getMsgView can return null, so the background is only recoloured when a view comes back.
        if (msgView != null) {
            msgView.getDelegate().setBackgroundColor(Color.parseColor("#6D8FB0"));
        }

        tabLayout.setOnTabSelectListener(this);
    }

    private PagerAdapter pagerAdapter = new PagerAdapter() {

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public void destroyItem(ViewGroup viewgroup, int position, Object object) {
            // Skips removal when the position lies past the end of viewList.
            if (position <= viewList.size() - 1) {
                viewgroup.removeView(viewList.get(position));
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // With no views there is nothing to add, so null is returned as the page key.
            if (viewList.size() == 0) {
                return null;
            }
            container.addView(viewList.get(position));
            // The view itself is the page key, which isViewFromObject matches by identity.
            return viewList.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and re-create every page on each
            // notifyDataSetChanged.
            return PagerAdapter.POSITION_NONE;
        }

    };

    //初始化要显示的数据
    private void initPagerViews() {
        //可选的数据源

        List<String> tests = new ArrayList<>();
        tests.add("1");
        tests.add("2");
        tests.add("3");
        tests.add("4");
        tests.add("5");
        tests.add("6");
        tests.add("7");
        long curTime = System.currentTimeMillis();
        // Eleven grid pages share the same seven-item list, each with its own adapter whose
        // convert leaves item views unbound.
        for (int i = 0; i < 11; i++) {

            FullGridView gvCalendar = ((FullGridView) LayoutInflater.from(this).inflate(R.layout.gv_calendar, null));
            gridViews.add(gvCalendar);
            CommonAdapter<String> calendarAdapter = new CommonAdapter<String>(this, tests, R.layout.gv_item_ly_calendar) {
                @Override
                public void convert(ViewHolder holder, String item) {

                }
            };
            gvCalendar.setAdapter(calendarAdapter);
            viewList.add(gvCalendar);

        }
        // Logs, at error level, the milliseconds spent building the pages.
        Log.e("Test", "cost time :" + (System.currentTimeMillis() - curTime));
    }


    /**
     * Tab selection is received but ignored.
     */
    @Override
    public void onTabSelect(int position) {

    }

    @Override
    public void onTabReselect(int position) {

    }

    /**
     * Serves mFragments as pages and mTitles as their titles, both indexed by the same position.
     */
    private class MyPagerAdapter extends FragmentPagerAdapter {
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

    }
}
