/*
 * Tests the activity tab, which is position 2 of the home screen's tabs. Its poster list shows the
 * seeded titles in order, a click on a poster opens the details screen whose web view loads that
 * poster's page, and that screen tints the status bar with the app's blue. Each test resets the
 * backend data and logs in before driving the tab.
 */
package com.veldavio.family.ui.activity;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.veldavio.family.AppDriver;
import com.veldavio.family.R;
import com.veldavio.family.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J26: the activity tab's posters, each opening its page. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTabTest {

    @Before
    public void seed() {
        // Gives each test the same seeded posters, so that the row order and the page id below
        // hold.
        AppDriver.backend().reset();
    }

    @Test
    public void posterOpensItsPage() {
        MainActivity main = AppDriver.loginHome("13800000001");
        AppDriver.tab(main, 2);
        ListView posters = (ListView) main.findViewById(R.id.lvActivity);
        // The list's joined texts also serve as the failure message, so a failing run prints what
        // the list actually showed.
        assertTrue(AppDriver.texts(posters), AppDriver.texts(posters).startsWith("亲子运动会报名开始啦|周末亲子阅读会|"));

        // The row at index 1 holds the poster whose page has id 2, which is what the loaded URL is
        // checked against.
        posters.getChildAt(1).findViewById(R.id.llActivity).performClick();
        ActivityDetailsActivity page = AppDriver.follow(main, ActivityDetailsActivity.class);
        assertEquals("http://api.example:21410/activity.html?id=2",
                shadowOf((WebView) page.findViewById(R.id.wvActivityContent)).getLastLoadedUrl());
        assertEquals("返回|活动详情|", AppDriver.texts(page.findViewById(R.id.lyHeader)));
    }

    @Test
    public void pageDrawsItsStatusBarBlue() {
        MainActivity main = AppDriver.loginHome("13800000001");
        AppDriver.tab(main, 2);
        ((ListView) main.findViewById(R.id.lvActivity)).getChildAt(0).findViewById(R.id.llActivity).performClick();
        ViewGroup screen = (ViewGroup) AppDriver.follow(main, ActivityDetailsActivity.class).getWindow().getDecorView();
        // Resolved through the resources so that the comparison uses the same ARGB int that a
        // ColorDrawable reports from getColor.
        int blue = main.getResources().getColor(R.color.blue);
        boolean tinted = false;
        for (int i = 0; i < screen.getChildCount(); i++) { // the status bar's tint view sits on the window's root
            View child = screen.getChildAt(i);
            // The |= keeps tinted true once any child matches; a hidden view, or one whose
            // background is not a plain color, does not count.
            tinted |= child.isShown() && child.getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) child.getBackground()).getColor() == blue;
        }
        assertTrue(tinted);
    }
}
