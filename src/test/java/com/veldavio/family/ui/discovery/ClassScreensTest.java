/*
 * Tests the screens reached from the discovery tab of the home screen (position 3) against seeded
 * backend data. Before each test the backend is reset, a parent logs in and the tab is opened. The
 * open and weekTasks helpers click an entry, follow the started intent to the new screen and
 * settle so that its requests are answered before any assertion. Rows are read by child position,
 * and texts come from AppDriver.texts, which joins shown, non-empty texts each followed by '|', so
 * expected strings spell the rows out in layout order. Screens whose lifecycle a test drives later
 * are built through an ActivityController.
 */
package com.veldavio.family.ui.discovery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldavio.common.widgets.datewheelview.widget.WheelView;
import com.veldavio.family.AppDriver;
import com.veldavio.family.R;
import com.veldavio.family.ui.MainActivity;
import com.veldavio.family.ui.PreviewPictureActivity;
import com.veldavio.family.ui.me.GrowAlbumActivity;
import com.veldavio.family.ui.me.RedFlowerRankActivity;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J29 class circle, J30 class week tasks, J31 today's tasks, J32 rankings, J34 seats, J35 clubs, J36 preview. */
@RunWith(RobolectricTestRunner.class)
public class ClassScreensTest {

    /**
     * The logged-in home screen, already switched to the discovery tab; seed sets it again before
     * every test, and the helpers click their entries on it.
     */
    private MainActivity main;

    @Before
    public void seed() {
        AppDriver.backend().reset();
        main = AppDriver.loginHome("13800000001");
        AppDriver.tab(main, 3);
    }

    /**
     * Clicks an entry on the home screen, checks that the next started activity is of this class,
     * builds it and waits for its calls before returning it.
     */
    private <T extends Activity> T open(int entry, Class<T> screen) {
        AppDriver.click(main, entry);
        T opened = AppDriver.follow(main, screen);
        AppDriver.settle();
        return opened;
    }

    /**
     * Week tasks are reached only through the class circle, so each call opens a new circle screen
     * first and then follows its week-task part.
     */
    private ClassWeekTaskActivity weekTasks() {
        ClassCircleActivity circle = open(R.id.lyDiscoveryClassCircle, ClassCircleActivity.class);
        AppDriver.click(circle, R.id.lyWeekTask);
        ClassWeekTaskActivity weekTasks = AppDriver.follow(circle, ClassWeekTaskActivity.class);
        AppDriver.settle();
        return weekTasks;
    }

    /**
     * getChildAt counts only the row views the list or grid has created, so a row without a view
     * on screen cannot be reached this way.
     */
    private static View row(Activity screen, int list, int row) {
        return ((ViewGroup) screen.findViewById(list)).getChildAt(row);
    }

    private static String texts(Activity screen, int id) {
        return AppDriver.texts(screen.findViewById(id));
    }

    @Test
    public void classCircleShowsTheClassAndOpensItsScreens() {
        ClassCircleActivity circle = open(R.id.lyDiscoveryClassCircle, ClassCircleActivity.class);
        assertEquals("请家长督促孩子按时完成今日的数学口算练习。", AppDriver.text(circle, R.id.tvNotice));
        assertEquals("本周积分最高|小红|20|", texts(circle, R.id.lyIntegral));
        assertEquals("已完成(2/5)", AppDriver.text(circle, R.id.tvWeekTaskProgress));
        assertEquals("今日已完成(2/5)", AppDriver.text(circle, R.id.tvLoveTaskProgress));
        // getCount asks the adapter, so it counts items whether or not each has a view yet.
        assertEquals(2, ((GridView) circle.findViewById(R.id.gvWeekTask)).getCount());

        int[] parts = {R.id.lyIntegral, R.id.lyWeekTask, R.id.lyLoveTask};
        Class<?>[] screens = {RedFlowerRankActivity.class, ClassWeekTaskActivity.class, TodayTaskDetailActivity.class};
        // Each part is clicked in turn and its target checked by class only; nextIntent takes each
        // started intent off the queue, so the next check sees the following one.
        for (int i = 0; i < parts.length; i++) {
            AppDriver.click(circle, parts[i]);
            assertEquals(screens[i].getName(), AppDriver.nextIntent(circle).getComponent().getClassName());
        }
    }

    @Test
    public void weekTaskLikeUnlikeAndComment() {
        ClassWeekTaskActivity weekTasks = weekTasks();
        assertEquals("挑战自己吉尼斯", AppDriver.text(weekTasks, R.id.tvTitle));
        View first = row(weekTasks, R.id.lvTaskDetail, 0);
        assertTrue(AppDriver.texts(first).startsWith("小芳|小芳连续拍球200下。|"));

        first.findViewById(R.id.ivLike).performClick();
        AppDriver.awaitToast("点赞成功");
        assertTrue(AppDriver.texts(row(weekTasks, R.id.lvTaskDetail, 0)).endsWith("|1|  小明爸爸|"));
        assertTrue(AppDriver.backend().table("weekTaskFavors").toString().contains("{\"taskLogId\":4,\"childId\":1,"));
        // The row is fetched again instead of reusing first, since the list may have replaced its
        // views when it redrew after the like; the second click undoes the like.
        row(weekTasks, R.id.lvTaskDetail, 0).findViewById(R.id.ivLike).performClick();
        AppDriver.awaitToast("取消点赞成功");
        assertEquals(2, AppDriver.backend().table("weekTaskFavors").size());

        row(weekTasks, R.id.lvTaskDetail, 0).findViewById(R.id.ivComment).performClick();
        AppDriver.type(weekTasks, R.id.etComment, "真厉害");
        AppDriver.click(weekTasks, R.id.tvSend);
        AppDriver.settle();
        // Index 1 is the comment just sent, after the one seeded row that emptyCommentIsRefused
        // also counts.
        JsonNode comment = AppDriver.backend().table("weekTaskComments").get(1);
        assertEquals(4, comment.get("taskLogId").asInt());
        assertEquals("真厉害", comment.get("comment").asText());
        assertTrue(AppDriver.texts(row(weekTasks, R.id.lvTaskDetail, 0)).endsWith("|小明爸爸: 真厉害|"));
    }

    @Test
    public void emptyCommentIsRefused() {
        ClassWeekTaskActivity weekTasks = weekTasks();
        row(weekTasks, R.id.lvTaskDetail, 0).findViewById(R.id.ivComment).performClick();
        AppDriver.type(weekTasks, R.id.etComment, "");
        AppDriver.click(weekTasks, R.id.tvSend);
        // The refusal toast shows straight after the click, before any network wait; the settle
        // that follows lets the check confirm that no row reached the table.
        assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
        AppDriver.settle();
        assertEquals(1, AppDriver.backend().table("weekTaskComments").size());
    }

    /** Opens today's tasks from the class circle and waits for its list. */
    private ActivityController<TodayTaskDetailActivity> todayTasks() {
        ClassCircleActivity circle = open(R.id.lyDiscoveryClassCircle, ClassCircleActivity.class);
        AppDriver.click(circle, R.id.lyLoveTask);
        ActivityController<TodayTaskDetailActivity> today =
                Robolectric.buildActivity(TodayTaskDetailActivity.class, AppDriver.nextIntent(circle)).setup();
        // idleFor advances the looper clock by 200 ms and then settles, so delayed work the screen
        // posts runs along with its first list request.
        AppDriver.idleFor(200);
        return today;
    }

    /** Picks this day in the date dialog of today's tasks. */
    private static void pickDay(TodayTaskDetailActivity today, DateTime day) {
        AppDriver.click(today, R.id.ivOperator);
        // The dialog is found by its year wheel. The year wheel's index for the current year is 2,
        // so a day in year Y gets 2 - currentYear + Y (a day in the previous year gets 1), while
        // the month and day wheels take the value minus one.
        Dialog picker = AppDriver.shownDialogWith(R.id.wvYear);
        ((WheelView) picker.findViewById(R.id.wvYear)).setSelection(2 - DateTime.now().getYear() + day.getYear());
        ((WheelView) picker.findViewById(R.id.wvMonth)).setSelection(day.getMonthOfYear() - 1);
        ((WheelView) picker.findViewById(R.id.wvDay)).setSelection(day.getDayOfMonth() - 1);
        // Committing sets the header to the picked date and reloads the list, which settle waits
        // for.
        picker.findViewById(R.id.lyCommit).performClick();
        AppDriver.settle();
    }

    @Test
    public void todayTasksOfAPickedDate() {
        TodayTaskDetailActivity today = todayTasks().get();
        assertEquals("小红|整理书包|第4/21天|小军|早睡早起|第3/21天|", texts(today, R.id.lvTask));

        // Six days back is picked so that the seeded list for that date differs from today's; the
        // header writes the date as yyyy-M-d, without leading zeros.
        DateTime day = DateTime.now().minusDays(6);
        pickDay(today, day);
        assertEquals(day.toString("yyyy-M-d"), AppDriver.text(today, R.id.tvHeaderTitle));
        assertEquals("小芳|每天阅读|第1/30天|", texts(today, R.id.lvTask));
    }

    @Test
    public void pickedDayShowsBothTasksAndStaysOnReturn() {
        ActivityController<TodayTaskDetailActivity> screen = todayTasks();
        TodayTaskDetailActivity today = screen.get();
        pickDay(today, DateTime.now().minusDays(2)); // today's rows, one task each, are drawn again
        String rows = "小明|整理书包|第4/21天|每天阅读|第1/30天|小红|整理书包|第2/21天|";
        assertEquals(rows, texts(today, R.id.lvTask));

        // Replaying the lifecycle of leaving and returning must keep the rows of the picked day
        // instead of loading today's again.
        screen.pause().stop().restart().start().resume(); // the user leaves the screen and comes back
        AppDriver.idleFor(200);
        assertEquals(rows, texts(today, R.id.lvTask));
    }

    @Test
    public void flowerAndScoreRankings() {
        ClassCircleActivity circle = open(R.id.lyDiscoveryClassCircle, ClassCircleActivity.class);
        AppDriver.click(circle, R.id.lyIntegral);
        RedFlowerRankActivity flowers = AppDriver.follow(circle, RedFlowerRankActivity.class);
        AppDriver.settle();
        assertEquals("第3名", AppDriver.text(flowers, R.id.tvRank));
        assertEquals(" 获得小红花 12朵", AppDriver.text(flowers, R.id.tvFlowerNum));
        assertEquals("01|小红|20|02|小芳|15|03|小明|12|04|小军|8|05|小杰|3|", texts(flowers, R.id.lvRedFlower));

        ScoreDetailActivity scores = open(R.id.lyDiscoveryScore, ScoreDetailActivity.class);
        String ranking = "1|小红|20|2|小芳|15|3|小明|12|4|小军|8|5|小杰|3|";
        assertEquals(ranking, texts(scores, R.id.lvScore));
        // Telling the adapter that its data changed makes the list build every row again, and the
        // ranks and values must come out the same.
        ListView list = (ListView) scores.findViewById(R.id.lvScore);
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged(); // the rows are drawn again
        AppDriver.settle();
        assertEquals(ranking, texts(scores, R.id.lvScore));
    }

    @Test
    public void seatMapOpensSeatDetail() {
        SeatActivity seats = open(R.id.lyDiscoverySeat, SeatActivity.class);
        assertEquals("全班人数5人", AppDriver.text(seats, R.id.tvStudentNum));
        // texts reads only shown, non-empty text views, while getCount below counts every cell of
        // the grid, so the two need not match.
        assertEquals("我|空|空|空|", texts(seats, R.id.gvSeat));
        assertEquals(8, ((GridView) seats.findViewById(R.id.gvSeat)).getCount());

        row(seats, R.id.gvSeat, 2).performClick(); // an empty seat
        // An empty seat opens no detail dialog; the taken seat at index 0 opens one, which holds
        // the close button, the name and the flower count.
        assertNull(AppDriver.shownDialogWith(R.id.tvFlowerNum));
        row(seats, R.id.gvSeat, 0).performClick();
        Dialog detail = AppDriver.shownDialogWith(R.id.tvFlowerNum);
        assertEquals("关闭|小红| 20朵小红花|", AppDriver.texts(detail.getWindow().getDecorView()));
    }

    @Test
    public void clubsApplyAndPaging() {
        OrgActivity clubs = open(R.id.lyDiscoveryOrg, OrgActivity.class);
        assertTrue(texts(clubs, R.id.lvJoined).startsWith("足球社|"));
        assertFalse(AppDriver.texts(row(clubs, R.id.lvNoJoin, 0)).contains("加入|")); // 合唱团: not for grade one
        assertFalse(AppDriver.texts(row(clubs, R.id.lvNoJoin, 2)).contains("加入|")); // 围棋社: same time as 足球社
        row(clubs, R.id.lvNoJoin, 1).findViewById(R.id.tvJoinOrg).performClick(); // 书法社
        AppDriver.settle();
        // The confirmation dialog is found by its commit view; the new membership is stored with
        // status WAIT, and the joined list gains the club in its pending state.
        Dialog applied = AppDriver.shownDialogWith(R.id.lyCommit);
        assertEquals("申请已提交|请等待老师审核|确定|", AppDriver.texts(applied.getWindow().getDecorView()));
        assertTrue(AppDriver.backend().table("clubMembers").toString()
                .contains("{\"clubId\":3,\"childId\":1,\"joinStatus\":\"WAIT\"}"));
        assertTrue(texts(clubs, R.id.lvJoined).contains("书法社|待审核|"));

        // The scroll view is the refresh layout's second child; scrolling it to the bottom lets an
        // upward drag be taken as a pull for more rather than as scrolling of the content.
        View refresh = clubs.findViewById(R.id.main_SwipyRefreshLayout);
        ((ScrollView) ((ViewGroup) refresh).getChildAt(1)).fullScroll(View.FOCUS_DOWN);
        // One second on the looper clock lets the scroll finish before the gesture begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        float x = refresh.getWidth() / 2f;
        float y = refresh.getHeight() / 2f;
        // A made-up drag: down at the center, ten moves of 30 px upward spaced 10 ms apart, then
        // up 300 px above the start; with no further page to load, the screen answers with its
        // end-of-list toast.
        refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, MotionEvent.ACTION_MOVE, x, y - i * 30, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(0, 120, MotionEvent.ACTION_UP, x, y - 300, 0));
        AppDriver.awaitToast("没有更多社团了");
    }

    @Test
    public void clubDetailsCallAndMoments() {
        OrgActivity clubs = open(R.id.lyDiscoveryOrg, OrgActivity.class);
        ((ListView) clubs.findViewById(R.id.lvJoined)).performItemClick(row(clubs, R.id.lvJoined, 0), 0, 0);
        // performItemClick on the list runs its item listener for the first joined club, whose
        // details screen is then followed.
        OrgDetailsActivity club = AppDriver.follow(clubs, OrgDetailsActivity.class);
        AppDriver.settle();
        assertEquals("学校操场", AppDriver.text(club, R.id.tvOrgAddress));
        assertEquals("已加入", AppDriver.text(club, R.id.tvApply));
        assertEquals(3, ((GridView) club.findViewById(R.id.gvOrgPicture)).getCount());
        assertEquals("刘洋|13900000005|", texts(club, R.id.lvContact));
        row(club, R.id.lvContact, 0).findViewById(R.id.llOrgContact).performClick();
        // The contact row starts a dial intent carrying a tel: URI of the shown number rather than
        // placing the call.
        Intent dial = shadowOf(club).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900000005", dial.getDataString());

        AppDriver.click(club, R.id.lyOrgPicture);
        OrgActivityDetailActivity moments = AppDriver.follow(club, OrgActivityDetailActivity.class);
        AppDriver.settle();
        String day = LocalDate.now().minusDays(7).toString();
        // The first moment's header comes from the date seven days back: in the yyyy-MM-dd text,
        // characters 5 and 6 give the month and the characters from 8 on give the day, both
        // keeping their leading zeros.
        assertTrue(texts(moments, R.id.lvOrgActivity).startsWith(day.substring(5, 7) + "月" + day.substring(8) + "日|"));
        GridView photos = (GridView) row(moments, R.id.lvOrgActivity, 0).findViewById(R.id.gvPhoto);
        assertEquals(4, photos.getChildCount()); // the grid's second row has its view
        // Position 3 is the last of the four pictures, so the preview opens at 4/4.
        photos.performItemClick(photos.getChildAt(3), 3, 3);
        PreviewPictureActivity preview = AppDriver.follow(moments, PreviewPictureActivity.class);
        assertEquals("4/4", AppDriver.text(preview, R.id.tvPreviewIndex));
    }

    @Test
    public void previewPagesBothCallerShapes() {
        ClassWeekTaskActivity weekTasks = weekTasks();
        // The second week-task row holds two photos; clicking the second opens the preview at 2/2,
        // and paging to item 0 moves the index to 1/2.
        GridView photos = (GridView) row(weekTasks, R.id.lvTaskDetail, 1).findViewById(R.id.gvPhoto);
        photos.performItemClick(photos.getChildAt(1), 1, 1);
        PreviewPictureActivity preview = AppDriver.follow(weekTasks, PreviewPictureActivity.class);
        assertEquals("2/2", AppDriver.text(preview, R.id.tvPreviewIndex));
        ((ViewPager) preview.findViewById(R.id.vpPreviewPicture)).setCurrentItem(0);
        assertEquals("1/2", AppDriver.text(preview, R.id.tvPreviewIndex));
        // A preview opened from week tasks shows no date, while one from the grow album shows the
        // photo's date, which the second half checks.
        assertFalse(preview.findViewById(R.id.tvPreviewDate).isShown());

        // The same logged-in home is reused: its tab 4 leads to the grow album.
        AppDriver.tab(main, 4);
        AppDriver.click(main, R.id.lyAlbum);
        GrowAlbumActivity album = AppDriver.follow(main, GrowAlbumActivity.class);
        AppDriver.settle();
        GridView albumPhotos = (GridView) row(album, R.id.ivGrowAlbum, 0).findViewById(R.id.gvPhoto);
        assertEquals(4, albumPhotos.getChildCount());
        albumPhotos.performItemClick(albumPhotos.getChildAt(3), 3, 3);
        preview = AppDriver.follow(album, PreviewPictureActivity.class);
        assertEquals("4/4", AppDriver.text(preview, R.id.tvPreviewIndex));
        assertEquals(LocalDate.now().minusDays(3).toString(), AppDriver.text(preview, R.id.tvPreviewDate));
    }
}
