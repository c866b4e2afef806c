package com.veldavio.family.ui.performance;

import static com.veldavio.family.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldavio.family.AppDriver;
import com.veldavio.family.R;
import com.veldavio.family.backend.Backend;
import com.veldavio.family.bean.Standard;
import com.veldavio.family.ui.MainActivity;
import com.veldavio.family.ui.task.EventDetailActivity;
import com.veldavio.family.ui.task.EventViewTextActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;

/** J19 performance tab, J20 performance detail, J21 rules, J25 events, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class PerformanceJobsTest {

    private static final String CLIP = "http://static.example:21440/voice/";

    @Before
    public void seed() {
        AppDriver.backend().reset();
    }

    /** J19: cards of the child's weeks (the pager opens on this week), today's homework, marking one done. */
    @Test
    public void performanceTabShowsWeekCardsAndTodaysHomeworkAndMarksHomeworkDone() {
        MainActivity main = AppDriver.loginHome("13800000001");
        View root = waitFor(main, "背诵古诗《静夜思》");
        idle(300);
        byText(root, "2周前");
        byText(root, "上周");
        ViewPager cards = (ViewPager) pageOf(byText(root, "本周")).getParent();
        assertEquals(3, cards.getAdapter().getCount());
        assertEquals(2, cards.getCurrentItem());
        byText(root, "今日作业");

        ImageView done = finishIcon(root, "背诵古诗《静夜思》");
        assertEquals(R.drawable.icon_doing, drawable(done));
        done.performClick();
        AppDriver.awaitToast("完成作业");
        assertTrue(isDone(1, 101));
        assertEquals(R.drawable.icon_finished, drawable(finishIcon(root, "背诵古诗《静夜思》")));
    }

    /** Homework the backend holds as done shows done, and a tap marks it undone there and on the screen. */
    @Test
    public void doneHomeworkIsMarkedUndone() {
        MainActivity main = AppDriver.loginHome("13800000005");
        View root = waitFor(main, "背诵古诗《静夜思》");
        ImageView icon = finishIcon(root, "背诵古诗《静夜思》");
        assertEquals(R.drawable.icon_finished, drawable(icon));
        icon.performClick();
        AppDriver.awaitToast("取消完成作业");
        assertFalse(isDone(6, 101));
        assertEquals(R.drawable.icon_doing, drawable(finishIcon(root, "背诵古诗《静夜思》")));
    }

    /** Pulling up loads the week before the oldest shown, as history (done state kept, no tapping), until none is left. */
    @Test
    public void pullingUpLoadsHomeworkOfEarlierWeeksAsHistory() {
        MainActivity main = AppDriver.loginHome("13800000001");
        View root = waitFor(main, "背诵古诗《静夜思》");
        pullUp(main);
        waitFor(main, "写一篇日记");
        assertNotNull(byText(root, "上周作业"));
        ImageView diary = finishIcon(root, "写一篇日记");
        assertEquals(R.drawable.icon_finished, drawable(diary));
        assertFalse(diary.hasOnClickListeners());
        assertEquals(R.drawable.icon_finished, drawable(finishIcon(root, "朗读第三单元课文")));

        pullUp(main);
        waitFor(main, "练习册第8页");
        ImageView workbook = finishIcon(root, "练习册第8页");
        assertEquals(R.drawable.icon_unfinished, drawable(workbook));
        assertFalse(workbook.hasOnClickListeners());

        pullUp(main);
        AppDriver.awaitToast("没有更多历史作业");
    }

    /** J20: a card's details list its standards; a failed one plays its clip to the end, which resets its row, and opens its text. */
    @Test
    public void performanceDetailPlaysAClipToItsEndAndShowsTheFullText() throws Exception {
        clip("standard_2.wav");
        MainActivity main = AppDriver.loginHome("13800000001");
        View root = waitFor(main, "背诵古诗《静夜思》");
        click(byText(pageOf(byText(root, "上周")), "查看详情"));
        PerformanceDetailActivity detail = AppDriver.follow(main, PerformanceDetailActivity.class);
        idle(100);
        View list = detail.findViewById(R.id.lvPerformance);
        assertNotNull(byText(list, "评测1 : 按时完成作业"));
        assertNotNull(byText(list, "评测3 : 保持课桌整洁"));
        View row = rowOf(byText(list, "评测2 : 与同学友好相处"));
        assertEquals("不能", text(row, R.id.tvEvaluation));
        assertEquals("专家建议 : 学会分享与合作", text(row, R.id.tvSuggest));

        playToEnd(row);
        assertEquals("00:01", text(row, R.id.tvCurTime));

        click(row.findViewById(R.id.tvText));
        EventViewTextActivity text = AppDriver.follow(detail, EventViewTextActivity.class);
        assertEquals("学会分享与合作", text(text.getWindow().getDecorView(), R.id.tvSuggestTitle));
        assertTrue(text(text.getWindow().getDecorView(), R.id.tvSuggestContent).startsWith("本周与同学发生了一次争执"));
    }

    /** A failed standard with a clip shows its player, also in a row view that showed a failed standard's text before. */
    @Test
    public void failedStandardsShowTheirClipOrTheirText() throws Exception {
        clip("standard_2.wav");
        ArrayList<Standard> standards = new ArrayList<>();
        standards.add(standard("与同学友好相处", CLIP + "standard_2.wav"));
        standards.add(standard("保持课桌整洁", ""));
        Intent intent = new Intent().putExtra(PerformanceDetailActivity.STANDARDS, standards);
        PerformanceDetailActivity detail = AppDriver.start(PerformanceDetailActivity.class, intent);
        idle(100);
        View list = detail.findViewById(R.id.lvPerformance);
        View clipRow = rowOf(byText(list, "评测1 : 与同学友好相处"));
        assertEquals(View.VISIBLE, clipRow.findViewById(R.id.lyAudio).getVisibility());
        assertEquals(View.GONE, clipRow.findViewById(R.id.tvSuggestContent).getVisibility());
        View textRow = rowOf(byText(list, "评测2 : 保持课桌整洁"));
        assertEquals(View.GONE, textRow.findViewById(R.id.lyAudio).getVisibility());
        playToEnd(clipRow);
    }

    /** In rows that a layout binds again, a second tap on the playing clip pauses it where it is, and a third plays it on. */
    @Test
    public void aSecondTapPausesThePlayingClipAndAThirdPlaysItOn() throws Exception {
        clip("standard_2.wav");
        ArrayList<Standard> standards = new ArrayList<>();
        standards.add(standard("按时完成作业", ""));
        standards.get(0).setEvaluation(true);
        standards.add(standard("与同学友好相处", CLIP + "standard_2.wav"));
        standards.add(standard("保持课桌整洁", ""));
        Intent intent = new Intent().putExtra(PerformanceDetailActivity.STANDARDS, standards);
        ListView list = (ListView) AppDriver.start(PerformanceDetailActivity.class, intent).findViewById(R.id.lvPerformance);
        idle(100);
        ImageView play = (ImageView) rowOf(byText(list, "评测2 : 与同学友好相处")).findViewById(R.id.ivPlay);
        play.performClick();
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged(); // a layout that binds every row view again
        idle(100);
        play.performClick();
        idle(1000);
        assertEquals(R.drawable.button_play, drawable(play));
        assertEquals("00:00", text(rowOf(play), R.id.tvCurTime));
        play.performClick();
        idle(10);
        assertEquals(R.drawable.button_pause, drawable(play));
    }

    /** J21: the rules screen, opened by intent, shows four tabs; a tab shows its page and a swiped page selects its tab. */
    @Test
    public void rulesShowFourTabsThatFollowThePages() {
        RuleActivity rules = AppDriver.start(RuleActivity.class);
        View root = rules.getWindow().getDecorView();
        ViewPager pager = (ViewPager) rules.findViewById(R.id.viewPager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("行为规范评测标准", text(root, R.id.tvHeaderTitle));

        click(byText(root, "遵循学习"));
        assertEquals(3, pager.getCurrentItem());
        assertEquals(3 * pager.getWidth(), pageOf(byText(pager, "学习评测标准")).getLeft());

        pager.setCurrentItem(1);
        idle(100);
        assertTrue(((View) byText(root, "遵循做人").getParent().getParent()).isSelected());
        assertEquals(pager.getWidth(), pageOf(byText(pager, "做人评测标准")).getLeft());
    }

    /** J25: the events sub-tab lists the child's events, newest first; an event's suggestions play a clip and show full text. */
    @Test
    public void eventsListOpensSuggestionsWithClipsAndFullText() throws Exception {
        clip("event_1_1.wav");
        MainActivity main = AppDriver.loginHome("13800000001");
        View root = main.getWindow().getDecorView();
        AppDriver.tab(main, 1);
        AppDriver.nextIntent(main); // the first visit's tips
        click(byText(root, "校内表现"));
        idle(600);
        ListView events = (ListView) rowOf(byText(waitFor(main, "课堂上主动帮助同学"), "课堂上主动帮助同学")).getParent();
        assertEquals("课堂上主动帮助同学", text(events.getChildAt(0), R.id.tvTaskName));
        assertEquals("课间与同学发生争执", text(events.getChildAt(1), R.id.tvTaskName));
        assertEquals("王芳老师", text(events.getChildAt(0), R.id.tvPeople));

        click(events.getChildAt(0));
        EventDetailActivity detail = AppDriver.follow(main, EventDetailActivity.class);
        idle(300);
        View list = detail.findViewById(R.id.lvSuggest);
        View textRow = rowOf(byText(list, "鼓励分享"));
        assertEquals("鼓励孩子在家里也多和家人分享学到的知识。", text(textRow, R.id.tvSuggestContent));
        View clipRow = rowOf(byText(list, "及时表扬"));
        playToEnd(clipRow);

        click(clipRow.findViewById(R.id.lyViewText));
        EventViewTextActivity text = AppDriver.follow(detail, EventViewTextActivity.class);
        assertEquals("家长可以及时表扬孩子乐于助人的行为,强化良好习惯。",
                text(text.getWindow().getDecorView(), R.id.tvSuggestContent));
        click(textRow);
        text = AppDriver.follow(detail, EventViewTextActivity.class);
        assertEquals("鼓励分享", text(text.getWindow().getDecorView(), R.id.tvSuggestTitle));
    }

    /** Taps the row's play button: it plays (pause icon, whole time), and once a second has played it ends and resets. */
    private static void playToEnd(View row) {
        ImageView play = (ImageView) row.findViewById(R.id.ivPlay);
        play.performClick();
        assertEquals(R.drawable.button_pause, drawable(play));
        idle(10);
        assertEquals(R.drawable.button_pause, drawable(play));
        assertEquals("00:01", text(row, R.id.tvWholeTime));
        idle(1000);
        assertEquals(R.drawable.button_play, drawable(play));
    }

    /** Lets the player know the clip the stand-in serves: its length from the WAV header. */
    private static void clip(String name) throws Exception {
        AppDriver.backend();
        byte[] wav;
        try (InputStream in = new URL(CLIP + name).openStream()) {
            wav = Backend.readAll(in);
        }
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int millis = (int) (header.getInt(40) * 1000L / header.getInt(28));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP + name), new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    private static Standard standard(String requirement, String voiceUrl) {
        Standard standard = new Standard();
        standard.setRequirement(requirement);
        standard.setSuggest(requirement);
        standard.setContent(requirement + "的建议");
        standard.setVoiceUrl(voiceUrl);
        return standard;
    }

    private static boolean isDone(int childId, int homeworkId) {
        for (JsonNode row : AppDriver.backend().table("homeworkDone")) {
            if (row.get("childId").asInt() == childId && row.get("homeworkId").asInt() == homeworkId) {
                return true;
            }
        }
        return false;
    }

    /** Drags the homework list up from its end, past the refresh distance. */
    private static void pullUp(Activity main) {
        ListView list = (ListView) main.findViewById(R.id.lvHomework);
        list.setSelection(list.getCount() - 1);
        idle(100);
        View layout = main.findViewById(R.id.main_SwipyRefreshLayout);
        long t = SystemClock.uptimeMillis();
        float y = layout.getHeight() - 20;
        float[] moves = {y, y - 50, y - 200, y - 400, y - 400};
        for (int i = 0; i < moves.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == moves.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(t, t + i * 20, action, 100, moves[i], 0);
            layout.dispatchTouchEvent(event);
            event.recycle();
        }
        idle(100);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets timed posts run and the network answer until a view with this text is in the window. */
    private static View waitFor(final Activity screen, final String text) {
        final View root = screen.getWindow().getDecorView();
        AppDriver.idleUntil(() -> {
            idle(50);
            return AppDriver.find(root, text) != null;
        });
        return root;
    }

    private static void click(View view) {
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle(50);
    }

    private static ImageView finishIcon(View root, String question) {
        return (ImageView) ((View) byText(root, question).getParent()).findViewById(R.id.ivFinishStatus);
    }

    /** The page of a pager that holds the view. */
    private static View pageOf(View view) {
        while (!(view.getParent() instanceof ViewPager)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The row of a list that holds the view. */
    private static View rowOf(View view) {
        while (!(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static int drawable(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static View byText(View root, String text) {
        View view = AppDriver.find(root, text);
        assertNotNull("no view shows " + text, view);
        return view;
    }
}
