/*
 * Stand-in for the flyco tablayout SlidingTabLayout, built in code: a scrollable row of tabs
 * titled from a ViewPager's adapter (getPageTitle), the selected one coloured and underlined. It
 * follows the pager's page changes; a tap moves the pager to the tab and tells the listener.
 * Each tab can show an unread count or a dot.
 */
package com.flyco.tablayout;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.roundview.RoundTextView;
import com.flyco.tablayout.listener.OnTabSelectListener;

import java.util.ArrayList;
import java.util.List;

public class SlidingTabLayout extends HorizontalScrollView {

    private final LinearLayout tabsContainer;
    private final List<TabView> tabs = new ArrayList<>();
    private final List<TextView> titles = new ArrayList<>();
    private final List<View> indicators = new ArrayList<>();
    private ViewPager viewPager;
    private int currentTab;
    private OnTabSelectListener listener;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            select(position);
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Makes one tab per page of the pager's adapter and follows the pager from then on. */
    public void setViewPager(ViewPager pager) {
        if (pager == null || pager.getAdapter() == null) {
            throw new IllegalStateException("the ViewPager and its adapter must be set");
        }
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        pager.addOnPageChangeListener(pageListener);
        buildTabs(pager.getAdapter());
        select(pager.getCurrentItem());
    }

    private void buildTabs(PagerAdapter adapter) {
        tabsContainer.removeAllViews();
        tabs.clear();
        titles.clear();
        indicators.clear();
        Context context = getContext();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TabView tab = new TabView(context);
            FrameLayout content = new FrameLayout(context);
            TextView title = new TextView(context);
            CharSequence pageTitle = adapter.getPageTitle(i);
            title.setText(pageTitle != null ? pageTitle : "");
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            title.setSingleLine();
            content.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            View indicator = new View(context);
            indicator.setBackgroundColor(TabView.SELECTED_COLOR);
            content.addView(indicator, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    tab.dp(2), Gravity.BOTTOM));
            content.setPadding(tab.dp(16), 0, tab.dp(16), 0);
            tab.setContent(content, title);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabClick(position);
                }
            });
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1));
            tabs.add(tab);
            titles.add(title);
            indicators.add(indicator);
        }
    }

    private void onTabClick(int position) {
        if (viewPager.getCurrentItem() != position) {
            viewPager.setCurrentItem(position);
            select(position);
            if (listener != null) {
                listener.onTabSelect(position);
            }
        } else if (listener != null) {
            listener.onTabReselect(position);
        }
    }

    private void select(int position) {
        if (position < 0 || position >= tabs.size()) {
            return;
        }
        currentTab = position;
        for (int i = 0; i < tabs.size(); i++) {
            boolean selected = i == position;
            titles.get(i).setTextColor(selected ? TabView.SELECTED_COLOR : TabView.UNSELECTED_COLOR);
            indicators.get(i).setVisibility(selected ? VISIBLE : INVISIBLE);
            tabs.get(i).setSelected(selected);
        }
        final TabView tab = tabs.get(position);
        post(new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
            }
        });
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    /** Selects the tab at {@code position} and moves the pager there, without telling the listener. */
    public void setCurrentTab(int position) {
        if (viewPager != null && position >= 0 && position < tabs.size() && viewPager.getCurrentItem() != position) {
            viewPager.setCurrentItem(position);
        }
        select(position);
    }

    /** Shows {@code count} on the tab's badge; a count of 0 or less shows a dot. */
    public void showMsg(int position, int count) {
        if (position >= 0 && position < tabs.size()) {
            tabs.get(position).showMsg(count);
        }
    }

    public void showDot(int position) {
        showMsg(position, 0);
    }

    public void hideMsg(int position) {
        if (position >= 0 && position < tabs.size()) {
            tabs.get(position).hideMsg();
        }
    }

    /** Places the tab's badge {@code leftDp} right of its title and {@code bottomDp} above the title's top. */
    public void setMsgMargin(int position, float leftDp, float bottomDp) {
        if (position >= 0 && position < tabs.size()) {
            tabs.get(position).setMsgMargin(leftDp, bottomDp);
        }
    }

    /** The badge of the tab at {@code position}, or null when there is no such tab. */
    public RoundTextView getMsgView(int position) {
        return position >= 0 && position < tabs.size() ? tabs.get(position).badge : null;
    }
}
