/*
 * Stand-in for the flyco tablayout CommonTabLayout, built in code: a row of equal tabs, each with
 * the icon and title of its CustomTabEntity (the selected or unselected icon; the title coloured
 * when selected). A tap selects the tab and tells the listener; setCurrentTab selects without
 * telling it. Each tab can show an unread count or a dot.
 */
package com.flyco.tablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;

import java.util.ArrayList;
import java.util.List;

public class CommonTabLayout extends FrameLayout {

    private final LinearLayout tabsContainer;
    private final List<CustomTabEntity> entities = new ArrayList<>();
    private final List<TabView> tabs = new ArrayList<>();
    private final List<ImageView> icons = new ArrayList<>();
    private final List<TextView> titles = new ArrayList<>();
    private int currentTab;
    private OnTabSelectListener listener;

    public CommonTabLayout(Context context) {
        this(context, null);
    }

    public CommonTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Makes one tab per entity, in order, and selects the first. */
    public void setTabData(ArrayList<CustomTabEntity> tabEntities) {
        tabsContainer.removeAllViews();
        entities.clear();
        tabs.clear();
        icons.clear();
        titles.clear();
        for (int i = 0; i < tabEntities.size(); i++) {
            addTab(i, tabEntities.get(i));
        }
        currentTab = 0;
        updateTabs();
    }

    private void addTab(final int position, CustomTabEntity entity) {
        Context context = getContext();
        TabView tab = new TabView(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        ImageView icon = new ImageView(context);
        content.addView(icon, new LinearLayout.LayoutParams(tab.dp(24), tab.dp(24)));
        TextView title = new TextView(context);
        title.setText(entity.getTabTitle());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = tab.dp(2);
        content.addView(title, titleParams);
        tab.setContent(content, icon);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabClick(position);
            }
        });
        tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        entities.add(entity);
        tabs.add(tab);
        icons.add(icon);
        titles.add(title);
    }

    private void onTabClick(int position) {
        if (position != currentTab) {
            setCurrentTab(position);
            if (listener != null) {
                listener.onTabSelect(position);
            }
        } else if (listener != null) {
            listener.onTabReselect(position);
        }
    }

    private void updateTabs() {
        for (int i = 0; i < tabs.size(); i++) {
            boolean selected = i == currentTab;
            CustomTabEntity entity = entities.get(i);
            icons.get(i).setImageResource(selected ? entity.getTabSelectedIcon() : entity.getTabUnselectedIcon());
            titles.get(i).setTextColor(selected ? TabView.SELECTED_COLOR : TabView.UNSELECTED_COLOR);
            tabs.get(i).setSelected(selected);
        }
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    /** Selects the tab at {@code position} without telling the listener. */
    public void setCurrentTab(int position) {
        if (position < 0 || position >= tabs.size()) {
            return;
        }
        currentTab = position;
        updateTabs();
    }

    public int getCurrentTab() {
        return currentTab;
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

    /** Places the tab's badge {@code leftDp} right of its icon and {@code bottomDp} above the icon's top. */
    public void setMsgMargin(int position, float leftDp, float bottomDp) {
        if (position >= 0 && position < tabs.size()) {
            tabs.get(position).setMsgMargin(leftDp, bottomDp);
        }
    }
}
