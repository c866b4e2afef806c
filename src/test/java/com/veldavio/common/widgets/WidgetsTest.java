package com.veldavio.common.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.veldavio.common.widgets.datewheelview.adapter.ArrayWheelAdapter;
import com.veldavio.common.widgets.datewheelview.widget.WheelView;
import com.veldavio.common.widgets.refresh.view.SwipyRefreshLayout;
import com.veldavio.common.widgets.refresh.view.SwipyRefreshLayoutDirection;
import com.veldavio.common.widgets.wheelview.LoopView;
import com.veldavio.family.R;
import com.veldavio.family.widgets.SideBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private Activity activity;
    private long time;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void touch(View v, int action, float y) {
        time += 500; // slow moves: a drag, not a fling
        MotionEvent e = MotionEvent.obtain(0, time, action, 20, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private void drag(View v, float fromY, float toY) {
        touch(v, MotionEvent.ACTION_DOWN, fromY);
        for (int i = 1; i <= 4; i++) {
            touch(v, MotionEvent.ACTION_MOVE, fromY + (toY - fromY) * i / 4);
        }
        touch(v, MotionEvent.ACTION_UP, toY);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void loopViewReportsDraggedItemAndWrapsAround() {
        LoopView loop = new LoopView(activity);
        List<Integer> picked = new ArrayList<>();
        loop.setListener(picked::add);
        loop.setItems(Arrays.asList("一年级", "二年级", "三年级"));
        loop.setInitPosition(2);
        loop.setTextSize(16);
        loop.measure(0, 0);
        loop.layout(0, 0, loop.getMeasuredWidth(), loop.getMeasuredHeight());
        assertEquals("setInitPosition is not reported", 0, picked.size());

        // Up by 1.4 rows from the last item: the wheel rests on the first one.
        float row = loop.getHeight() / 7f;
        drag(loop, 100, 100 - row * 1.4f);
        assertEquals(Arrays.asList(0), picked);
    }

    @Test
    public void wheelViewClampsSelectionAndReportsDraggedItem() {
        WheelView<String> wheel = new WheelView<>(activity, Robolectric.buildAttributeSet().build());
        wheel.setWheelAdapter(new ArrayWheelAdapter<String>(activity));
        wheel.setSkin(WheelView.Skin.Holo);
        wheel.setWheelData(Arrays.asList("2023", "2024", "2025"));
        List<String> picked = new ArrayList<>();
        wheel.setOnWheelItemSelectedListener((position, year) -> picked.add(position + ":" + year));
        activity.setContentView(wheel, new ViewGroup.LayoutParams(-1, -2));
        shadowOf(Looper.getMainLooper()).idle();

        // TodayTaskDetailActivity selects indexOf(year) + 1, one past the end for this year.
        wheel.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("2:2025"), picked);

        // Pulling down 1.3 rows brings the previous year to the middle.
        int row = wheel.getHeight() / 3;
        int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        drag(wheel, 10, 10 + slop + row * 1.3f);
        assertEquals(Arrays.asList("2:2025", "1:2024"), picked);
    }

    @Test
    public void fullListViewMeasuresEveryRow() {
        FullListView list = new FullListView(activity, Robolectric.buildAttributeSet().build());
        list.setDivider(null);
        list.setAdapter(new ArrayAdapter<String>(activity, 0, Arrays.asList(new String[20])) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = new View(getContext());
                row.setLayoutParams(new AbsListView.LayoutParams(-1, 30));
                return row;
            }
        });
        // Inside a ScrollView the height comes unspecified; a plain ListView shows one row then.
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), 0);
        assertEquals(600, list.getMeasuredHeight());
    }

    @Test
    public void sideBarMapsTouchToLetter() {
        SideBar bar = new SideBar(activity, Robolectric.buildAttributeSet().build());
        TextView bubble = new TextView(activity);
        bar.setTextView(bubble);
        List<String> letters = new ArrayList<>();
        bar.setOnTouchingLetterChangedListener(letters::add);
        bar.layout(0, 0, 30, 270); // 27 rows of 10 px: A to Z, then #

        touch(bar, MotionEvent.ACTION_DOWN, 5);
        touch(bar, MotionEvent.ACTION_MOVE, 8);
        touch(bar, MotionEvent.ACTION_MOVE, 255);
        touch(bar, MotionEvent.ACTION_MOVE, 265);
        assertEquals("#", bubble.getText().toString());
        touch(bar, MotionEvent.ACTION_UP, 265);
        assertEquals(Arrays.asList("A", "Z", "#"), letters);
        assertEquals(View.INVISIBLE, bubble.getVisibility());
    }

    private SwipyRefreshLayout refreshLayout(String direction, List<SwipyRefreshLayoutDirection> pulled) {
        SwipyRefreshLayout layout = new SwipyRefreshLayout(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.direction, direction).build());
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Arrays.asList("a", "b")));
        layout.addView(list);
        layout.setOnRefreshListener(pulled::add);
        activity.setContentView(layout);
        shadowOf(Looper.getMainLooper()).idle();
        return layout;
    }

    @Test
    public void refreshLayoutCallsBackWithDirectionPulled() {
        List<SwipyRefreshLayoutDirection> pulled = new ArrayList<>();
        SwipyRefreshLayout both = refreshLayout("both", pulled);
        drag(both, 50, 350);
        both.setRefreshing(false);
        drag(both, 350, 50);
        // A short pull does not refresh.
        both.setRefreshing(false);
        drag(both, 50, 80);
        assertEquals(Arrays.asList(SwipyRefreshLayoutDirection.TOP, SwipyRefreshLayoutDirection.BOTTOM), pulled);

        // A layout for loading more only ignores pulls from the top.
        pulled.clear();
        SwipyRefreshLayout bottom = refreshLayout("bottom", pulled);
        drag(bottom, 50, 350);
        drag(bottom, 350, 50);
        assertEquals(Arrays.asList(SwipyRefreshLayoutDirection.BOTTOM), pulled);
    }
}
