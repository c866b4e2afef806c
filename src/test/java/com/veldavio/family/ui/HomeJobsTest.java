/*
 * Tests the home screen that a seeded parent reaches by logging in: tab switching and the tips
 * screen that only the first visit shows, the two-press back exit, the update dialog that a low
 * installed version brings up, request worker threads released when a screen closes, a recreated
 * home reloading its tabs, and the unread badges. Screens are driven through AppDriver, which
 * waits on the main looper and on the backend going quiet. Assertions that read network results
 * therefore come only after idleUntil, settle or idleFor.
 */
package com.veldavio.family.ui;

import static com.veldavio.family.AppDriver.badge;
import static com.veldavio.family.AppDriver.idleFor;
import static com.veldavio.family.AppDriver.mainTab;
import static com.veldavio.family.AppDriver.setVersionName;
import static com.veldavio.family.AppDriver.shownDialogWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.family.AppDriver;
import com.veldavio.family.R;
import com.veldavio.family.bean.Announce;
import com.veldavio.family.ui.discovery.ScoreDetailActivity;
import com.veldavio.family.ui.task.LoveTaskTipsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** J9-J11: the home screen's tabs, the version check on start and the tab badges. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    @Before
    public void seed() {
        // Resets the backend's data before each test so that writes made by one test are not seen
        // by the next.
        AppDriver.backend().reset();
    }

    @Test
    public void j9TabsSwitchPagesTipsShowOnceBackTwiceExits() {
        MainActivity main = AppDriver.loginHome("13800000001");
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        // A tab click moves the pager at once, with no network wait, so the current item can be
        // checked right away.
        mainTab(main, 3).performClick();
        assertEquals(3, pager.getCurrentItem());

        mainTab(main, 1).performClick();
        assertEquals(1, pager.getCurrentItem());
        // Only the first visit to tab 1 starts the tips screen, with tipsType 1; the later visit
        // below starts nothing and leaves firstTimeViewTask false in preferences.
        Intent tips = shadowOf(main).getNextStartedActivity();
        assertEquals(LoveTaskTipsActivity.class.getName(), tips.getComponent().getClassName());
        assertEquals(1, tips.getIntExtra("tipsType", 0));
        mainTab(main, 0).performClick();
        mainTab(main, 1).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(PreferenceManager.getInstance().getBoolean("firstTimeViewTask", true));

        // The first back press only shows the exit toast and keeps the screen; only the second one
        // finishes it.
        main.onBackPressed();
        assertEquals("再按一次退出掌上家庭", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void j10UpdateOnStartShowsLogAndStorePicker() {
        // A version name of 0.9 is expected to be lower than the version the backend reports, so
        // the home screen offers an update after login.
        setVersionName("0.9");
        PackageInfo store = new PackageInfo();
        store.packageName = "com.qihoo.appstore";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        // With exactly one store package installed, the market picker lists a single entry, and
        // clicking it aims the market link at that package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);

        MainActivity main = AppDriver.loginHome("13800000001");
        AppDriver.idleUntil(() -> shownDialogWith(R.id.tvUpdateLog) != null);
        Dialog update = shownDialogWith(R.id.tvUpdateLog);
        assertEquals("1.新增成长相册\n2.优化作业列表",
                ((TextView) update.findViewById(R.id.tvUpdateLog)).getText().toString());
        assertEquals(View.VISIBLE, update.findViewById(R.id.llCancle).getVisibility());

        // The save button of the update dialog opens the market picker dialog, which is then found
        // by its grid.
        update.findViewById(R.id.llSave).performClick();
        Dialog market = shownDialogWith(R.id.gvAppMarket);
        GridView stores = (GridView) market.findViewById(R.id.gvAppMarket);
        assertEquals(1, stores.getAdapter().getCount());
        stores.performItemClick(stores.getChildAt(0), 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=com.veldavio.family", open.getDataString());
        assertEquals("com.qihoo.appstore", open.getPackage());
    }

    @Test
    public void forcedUpdateShowsWithinADayAndCannotBeCancelled() {
        // Version 0.8 with the last check time set to now: the dialog still appears even though a
        // check ran less than a day ago, and it has no cancel row and cannot be dismissed.
        setVersionName("0.8");
        PreferenceManager.getInstance().putLong("last_check_version_time", System.currentTimeMillis());
        AppDriver.loginHome("13800000001");
        AppDriver.idleUntil(() -> shownDialogWith(R.id.tvUpdateLog) != null);
        Dialog update = shownDialogWith(R.id.tvUpdateLog);
        assertEquals(View.GONE, update.findViewById(R.id.llCancle).getVisibility());
        assertFalse(shadowOf(update).isCancelable());
    }

    @Test
    public void closedScreenStopsItsRequestThreads() {
        MainActivity main = AppDriver.loginHome("13800000001");
        AppDriver.tab(main, 3);
        // Counted after the discovery tab has loaded, so the final wait compares against the
        // worker threads that the home screen itself keeps.
        int running = requestThreads();
        AppDriver.click(main, R.id.lyDiscoveryScore);
        ActivityController<ScoreDetailActivity> scores =
                Robolectric.buildActivity(ScoreDetailActivity.class, AppDriver.nextIntent(main)).setup();
        AppDriver.settle();
        AppDriver.click(scores.get(), R.id.lyBack);
        // Driving the controller through pause, stop and destroy closes the detail screen;
        // idleUntil then times out with an AssertionError unless the live worker count drops back
        // to its earlier value.
        scores.pause().stop().destroy();
        AppDriver.idleUntil(() -> requestThreads() == running);
    }

    /** A recreated home (a turned phone) restores its tabs' fragments, which take the screen's request queue. */
    @Test
    public void recreatedHomeLoadsItsTabsAgain() {
        MainActivity main = AppDriver.loginHome("13800000001");
        // A second home activity is built from the same intent so that a controller exists to
        // recreate; after recreate, a visit to each of the five tabs fails the test if any
        // restored fragment throws.
        ActivityController<MainActivity> home =
                Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
        AppDriver.settle();
        home.recreate();
        for (int i = 0; i < 5; i++) {
            AppDriver.tab(home.get(), i);
            AppDriver.settle();
        }
    }

    /** The request queues' worker threads that are alive. */
    private static int requestThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Volley's cache and network dispatchers are Thread subclasses, so instanceof picks
            // out the request queues' workers among every thread the JVM reports.
            boolean worker = thread instanceof NetworkDispatcher || thread instanceof CacheDispatcher;
            count += worker && thread.isAlive() ? 1 : 0;
        }
        return count;
    }

    @Test
    public void j11BadgesCountTasksAndNewAnnouncements() {
        // Announcement 2 was stored and read before: only newer ones (4) count as unread.
        PreferenceManager.getInstance().putString("1announceList",
                "[{\"announceId\":2,\"announceTime\":\"2020-01-01 08:00:00\",\"message\":\"m\",\"status\":\"READED\"}]");
        MainActivity main = AppDriver.loginHome("13800000001");
        // Tab 1's badge reading 2 shows that the task counts have arrived; idleFor then advances
        // the looper clock one second so that work the screen posts with a delay also runs before
        // tab 4's badge is read.
        AppDriver.idleUntil(() -> "2".equals(badge(mainTab(main, 1))));
        idleFor(1000);
        assertEquals("1", badge(mainTab(main, 4)));
        // The stored list now holds two entries with the newer announcement 4 first, so the new
        // one was put in front of the one stored before.
        List<Announce> stored = PreferenceManager.getInstance().getList("1announceList", Announce.class);
        assertEquals(2, stored.size());
        assertEquals(4, stored.get(0).getAnnounceId());

        // Opening tab 4 clears its badge, and the unread count of 1 shows in the tips view inside
        // that page.
        mainTab(main, 4).performClick();
        assertNull(badge(mainTab(main, 4)));
        assertEquals("1", AppDriver.text(main, R.id.rtvAnnounceTips));
    }
}
