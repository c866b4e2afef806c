/*
 * Drives the task tab end to end under Robolectric against the fake backend that AppDriver
 * exposes, which is reset before each test so every test starts from the same seeded tables. Each
 * test logs in, reaches the task tab through the home screen's second main tab, acts through taps
 * and typed text, then checks both what the screens show and what the backend recorded: the
 * children table's score and the loveTaskLogs and weekTaskLogs tables. Screens the app starts are
 * read with nextIntent, and the week-task detail screen is built by hand from that intent, so
 * results between the finish and detail screens are handed over with receiveResult. The private
 * helpers find views by their text, climb to list rows or tappable parents, and pick dialogs and
 * photo sources.
 */
package com.veldavio.family.ui.task;

import static com.veldavio.family.AppDriver.awaitToast;
import static com.veldavio.family.AppDriver.badge;
import static com.veldavio.family.AppDriver.backend;
import static com.veldavio.family.AppDriver.click;
import static com.veldavio.family.AppDriver.idleUntil;
import static com.veldavio.family.AppDriver.mainTab;
import static com.veldavio.family.AppDriver.nextIntent;
import static com.veldavio.family.AppDriver.settle;
import static com.veldavio.family.AppDriver.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.flyco.roundview.RoundTextView;
import com.veldavio.family.AppDriver;
import com.veldavio.family.R;
import com.veldavio.family.backend.Backend;
import com.veldavio.family.ui.MainActivity;
import com.veldavio.family.ui.user.LoginActivity;
import com.veldavio.family.ui.user.ReviewingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;

/** J22-J24, the task tab: counts, habit tasks, week tasks with photos and sharing, and the checks on the way. */
@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest {

    @Before
    public void setUp() {
        // Each test relies on the same seeded data; the score checks below all start from a seeded
        // score of 12.
        backend().reset();
        AppDriver.mediaScanner();
    }

    @Test
    public void taskTabShowsCountsAndClearsThemWhenViewed() {
        MainActivity main = AppDriver.loginHome("13800000001");
        final View taskTab = mainTab(main, 1);
        // The counts load asynchronously, so the test waits for the badge to appear instead of
        // reading it at once.
        idleUntil(() -> badge(taskTab) != null);
        tap(taskTab);
        // The first visit to the tab starts the tips screen with FIRST_VIEW_TASK; the last check
        // of this test relies on no second start.
        Intent tips = nextIntent(main);
        assertEquals(LoveTaskTipsActivity.class.getName(), tips.getComponent().getClassName());
        assertEquals(LoveTaskTipsActivity.FIRST_VIEW_TASK, tips.getIntExtra("tipsType", 0));

        RoundTextView weekBadge = subTabBadge(main, 1);
        RoundTextView eventBadge = subTabBadge(main, 2);
        assertEquals("1", weekBadge.getText().toString());
        // A hidden event badge counts as 0. The main badge must equal the week count plus this,
        // e.g. 1 week and 2 events give "3".
        int events = eventBadge.getVisibility() == View.VISIBLE ? Integer.parseInt(eventBadge.getText().toString()) : 0;
        assertEquals(String.valueOf(1 + events), badge(taskTab));

        // Opening the week sub-tab hides its badge and removes its share from the main badge; with
        // no events left the main badge is expected to be null.
        tap(byText(main, "每周挑战"));
        assertEquals(View.GONE, weekBadge.getVisibility());
        assertEquals(events > 0 ? String.valueOf(events) : null, badge(taskTab));
        tap(byText(main, "校内表现"));
        assertEquals(View.GONE, eventBadge.getVisibility());
        assertNull(badge(taskTab));

        // Leaving for the first main tab and coming back must not start the tips screen again.
        tap(mainTab(main, 0));
        tap(taskTab);
        assertNull("the tips show only the first time", shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void habitTasksAreTakenAndFinishedWithTipsTheFirstTime() {
        MainActivity main = openTaskTab("13800000001");
        idleUntil(() -> byText(main, "早睡早起") != null);
        // Progress of a taken habit task is shown as current day over total days, here seeded at
        // day 5 of 21.
        assertEquals("(第5/21天)", text(row(main, "整理书包"), R.id.tvTaskProgress));
        // A finished task shows its finish date, seeded 14 days back, followed by the finished
        // label.
        assertEquals(LocalDate.now().minusDays(14) + "(已完成)", text(row(main, "帮忙做家务"), R.id.tvTaskFinishTime));

        // Tapping the operate area of a task not yet taken takes it; the status view appears only
        // after the list reloads, hence the wait.
        tap(row(main, "早睡早起").findViewById(R.id.lyOperatorTask));
        awaitToast("领取任务成功");
        idleUntil(() -> row(main, "早睡早起").findViewById(R.id.tvTaskStatus) != null);
        assertEquals("未完成", text(row(main, "早睡早起"), R.id.tvTaskStatus));
        // Taking the task must leave a log for child 1 and task 2 in the backend.
        assertTrue(hasLog(1, 2));

        // The first finish starts the tips screen with FIRST_FINISH_TASK; the row then shows
        // finished, its operate area is disabled and the progress moves from 5 to 6 of 21.
        tap(row(main, "整理书包").findViewById(R.id.lyOperatorTask));
        Intent tips = nextIntent(main);
        assertEquals(LoveTaskTipsActivity.class.getName(), tips.getComponent().getClassName());
        assertEquals(LoveTaskTipsActivity.FIRST_FINISH_TASK, tips.getIntExtra("tipsType", 0));
        idleUntil(() -> "已完成".equals(text(row(main, "整理书包"), R.id.tvTaskStatus)));
        assertFalse(row(main, "整理书包").findViewById(R.id.lyOperatorTask).isEnabled());
        assertEquals("(第6/21天)", text(row(main, "整理书包"), R.id.tvTaskProgress));

        // A second finish shows no tips; each finish adds 1 to the score, so two finishes give 12
        // + 2.
        tap(row(main, "每天阅读").findViewById(R.id.lyOperatorTask));
        idleUntil(() -> "已完成".equals(text(row(main, "每天阅读"), R.id.tvTaskStatus)));
        assertNull("the tips show only the first time", shadowOf(main).getNextStartedActivity());
        assertEquals(12 + 2, backend().table("children").get(0).get("score").asInt());
    }

    /**
     * Logs in by hand instead of through loginHome so the test holds the ActivityController and
     * can tear the home screen down right after the click.
     */
    @Test
    public void habitTaskFinishedJustBeforeTheHomeScreenClosesIsKept() {
        LoginActivity login = AppDriver.start(LoginActivity.class);
        AppDriver.type(login, R.id.tvPhoneNumber, "13800000001");
        AppDriver.type(login, R.id.tvPassword, AppDriver.PASSWORD);
        click(login, R.id.tvLogin);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, nextIntent(login)).setup();
        MainActivity main = home.get();
        tap(mainTab(main, 1));
        idleUntil(() -> byText(main, "整理书包") != null);
        settle();
        // The click is not followed by settle, so its request is still pending while the screen is
        // paused, stopped and destroyed; the score must still rise by 1, showing the finish
        // survives the screen closing.
        row(main, "整理书包").findViewById(R.id.lyOperatorTask).performClick();
        home.pause().stop().destroy();
        settle();
        assertEquals(12 + 1, backend().table("children").get(0).get("score").asInt());
    }

    @Test
    public void childUnderReviewCannotTakeTask() {
        // A child still waiting for review reaches the home screen only through the reviewing
        // screen's look button.
        ReviewingActivity reviewing = AppDriver.login("13800000002", ReviewingActivity.class);
        click(reviewing, R.id.tvLook);
        MainActivity main = AppDriver.follow(reviewing, MainActivity.class);
        tap(mainTab(main, 1));
        idleUntil(() -> byText(main, "是否听到闹铃自己起床") != null);
        tap(row(main, "是否听到闹铃自己起床").findViewById(R.id.lyOperatorTask));
        awaitToast("您的资料正在审核, 无法领取任务");
        settle();
        // The refusal must leave no log for child 4 and task 3.
        assertFalse(hasLog(4, 3));
    }

    @Test
    public void weekTaskIsFinishedWithCameraPhotoSharedAndEditedWithGalleryPhoto() throws Exception {
        MainActivity main = openTaskTab("13800000001");
        WeekTaskDetailActivity detail = openCurrentWeekTask(main);
        // Both week-task titles must be visible on the home screen's week sub-tab while the detail
        // screen is open.
        assertTrue(byText(main, "描绘未来的一天").isShown() && byText(main, "我对自己最了解").isShown());
        click(detail, R.id.ivTakePhoto);
        FinishWeekTaskActivity finish = AppDriver.follow(detail, FinishWeekTaskActivity.class);
        AppDriver.type(finish, R.id.tvTaskDesc, "跳绳跳了100下");
        // Item 0 of the photo menu is the camera; its EXTRA_OUTPUT names the file the app expects,
        // so the test writes a real JPEG there before returning RESULT_OK with no data.
        Intent camera = pickPhotoSource(finish, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        writeImage(shot);
        shadowOf(finish).receiveResult(camera, Activity.RESULT_OK, null);
        submit(finish, detail);

        // After submitting, the week log holds the text, and splendid holds the upload URL named
        // after the shot file; reading that URL must return the very bytes written.
        JsonNode log = weekLog();
        assertEquals("跳绳跳了100下", log.get("detail").asText());
        String url = log.get("splendid").asText();
        assertEquals("http://example-bucket.oss.example/" + shot.getName(), url);
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(shot.toPath()), Backend.readAll(in));
        }
        assertTrue(AppDriver.text(detail, R.id.tvTaskTime).endsWith("(已完成)"));
        assertEquals("跳绳跳了100下", AppDriver.text(detail, R.id.tvTaskFinishDesc));

        // The detail screen offers a share dialog; its ivWeiXin icon leads to a second dialog
        // whose positive button reads the share label.
        AppDriver.shownDialogWith(R.id.ivWeiXin).findViewById(R.id.ivWeiXin).performClick();
        settle();
        positiveButton(AppDriver.shownDialog(d -> positiveButton(d) != null && "分享".contentEquals(positiveButton(d).getText())))
                .performClick();
        awaitToast("分享成功，获得1朵小红花"); // as the share dialog promises
        // Sharing adds 1 to the seeded score of 12.
        assertEquals(12 + 1, backend().table("children").get(0).get("score").asInt());

        // The operate button reopens the finish screen with the saved text already filled in for
        // editing.
        click(detail, R.id.tvOperator);
        finish = AppDriver.follow(detail, FinishWeekTaskActivity.class);
        assertEquals("跳绳跳了100下", AppDriver.text(finish, R.id.tvTaskDesc));
        // Item 1 of the menu is the gallery; its result carries the picked file's Uri as data.
        Intent gallery = pickPhotoSource(finish, 1);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picked = new File(finish.getCacheDir(), "picked.jpg");
        writeImage(picked);
        shadowOf(finish).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AppDriver.type(finish, R.id.tvTaskDesc, "跳绳跳了120下");
        submit(finish, detail);
        log = weekLog();
        assertEquals("跳绳跳了120下", log.get("detail").asText());
        // splendid joins URLs with ";": the first photo's URL is kept unchanged and the new one is
        // uploaded under a week_task_ name with digits, not as picked.jpg.
        String[] urls = log.get("splendid").asText().split(";");
        assertEquals(url, urls[0]);
        assertTrue("the screen's scaled copy is sent, not the picked file", urls[1].matches("http://example-bucket\\.oss\\.example/week_task_\\d+\\.jpg"));
    }

    @Test
    public void weekTaskRefusedOnceIsSentAgainWithItsPhotoOnce() throws Exception {
        MainActivity main = openTaskTab("13800000001");
        WeekTaskDetailActivity detail = openCurrentWeekTask(main);
        click(detail, R.id.ivTakePhoto);
        FinishWeekTaskActivity finish = AppDriver.follow(detail, FinishWeekTaskActivity.class);
        // Text made only of spaces is refused with a toast, and the screen stays open for another
        // try.
        AppDriver.type(finish, R.id.tvTaskDesc, "  ");
        Intent camera = pickPhotoSource(finish, 0);
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        writeImage(shot);
        shadowOf(finish).receiveResult(camera, Activity.RESULT_OK, null);
        click(finish, R.id.tvOperator);
        awaitToast("请填写任务完成情况");
        AppDriver.type(finish, R.id.tvTaskDesc, "跳绳跳了100下");
        submit(finish, detail);
        assertEquals("http://example-bucket.oss.example/" + shot.getName(), weekLog().get("splendid").asText());
    }

    @Test
    public void weekTaskIsNotSentWithoutTextOrPhoto() {
        MainActivity main = openTaskTab("13800000001");
        WeekTaskDetailActivity detail = openCurrentWeekTask(main);
        click(detail, R.id.ivTakePhoto);
        FinishWeekTaskActivity finish = AppDriver.follow(detail, FinishWeekTaskActivity.class);
        click(finish, R.id.tvOperator);
        awaitToast("请填写表现详情");
        AppDriver.type(finish, R.id.tvTaskDesc, "跳绳跳了100下");
        click(finish, R.id.tvOperator);
        awaitToast("请至少上传一张图片");
        settle();
        assertFalse(finish.isFinishing());
        assertNull(weekLog());
    }

    // ---- helpers

    private static MainActivity openTaskTab(String phone) {
        // Logs in and opens the task tab, then drops the next started activity (the tips screen on
        // a first visit) so later checks see only what the test itself starts.
        MainActivity main = AppDriver.loginHome(phone);
        tap(mainTab(main, 1));
        shadowOf(main).getNextStartedActivity();
        return main;
    }

    /** Opens the week-task sub-tab and the current week's task on it. */
    private static WeekTaskDetailActivity openCurrentWeekTask(MainActivity main) {
        tap(byText(main, "每周挑战"));
        // Waits for the week task list to load before tapping the current task's area.
        idleUntil(() -> byText(main, "挑战自己吉尼斯") != null);
        click(main, R.id.lyCurTask);
        Intent intent = nextIntent(main);
        // The started intent is built into a real detail screen by hand, since Robolectric does
        // not start activities on its own.
        return Robolectric.buildActivity(WeekTaskDetailActivity.class, intent).setup().get();
    }

    /** Taps the add-photo button and the item of the menu that it opens; returns the intent asked for. */
    private static Intent pickPhotoSource(FinishWeekTaskActivity finish, int item) {
        click(finish, R.id.ivUpload);
        // The photo menu is the shown AlertDialog that has a list view; clickOnItem picks the
        // source and the app then starts the matching intent.
        shadowOf((AlertDialog) AppDriver.shownDialog(d -> d instanceof AlertDialog && ((AlertDialog) d).getListView() != null)).clickOnItem(item);
        return nextIntent(finish);
    }

    /** The newest dialog that shows and passes the test (the home screen's tabs may show progress dialogs meanwhile). */
    private static Button positiveButton(Dialog dialog) {
        // Returns null for dialogs that are not AlertDialogs, so it can be used as a filter over
        // every shown dialog, as in the share step.
        return dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE) : null;
    }

    /** Taps "完成", waits for the screen to close and hands its result to the detail screen. */
    private static void submit(FinishWeekTaskActivity finish, WeekTaskDetailActivity detail) {
        click(finish, R.id.tvOperator);
        // Waits until the finish screen closes itself, then requires RESULT_OK before replaying
        // its result intent into the detail screen as if it had been started for a result.
        idleUntil(finish::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(finish).getResultCode());
        shadowOf(detail).receiveResult(new Intent(detail, FinishWeekTaskActivity.class), Activity.RESULT_OK,
                shadowOf(finish).getResultIntent());
        settle();
    }

    /** 小明's log of this week's task (taskId 4), or null. */
    private static JsonNode weekLog() {
        // Scans every week log and returns the first for child 1 and task 4; a null result means
        // nothing was sent.
        for (JsonNode log : backend().table("weekTaskLogs")) {
            if (log.get("childId").asInt() == 1 && log.get("taskId").asInt() == 4) {
                return log;
            }
        }
        return null;
    }

    private static boolean hasLog(int childId, int taskId) {
        // True as soon as any habit-task log matches both ids; false when none does.
        for (JsonNode log : backend().table("loveTaskLogs")) {
            if (log.get("childId").asInt() == childId && log.get("taskId").asInt() == taskId) {
                return true;
            }
        }
        return false;
    }

    private static void writeImage(File file) throws Exception {
        // A solid 40x30 bitmap saved as JPEG at quality 90 gives a small but decodable image.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        // The parent directories are created so the camera's output path can be written.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static View byText(Activity screen, String text) {
        // Searches the whole window, including views outside the activity's content.
        return AppDriver.find(screen.getWindow().getDecorView(), text);
    }

    /** The list row that shows this text. */
    private static View row(Activity screen, String text) {
        View view = byText(screen, text);
        // The row is the ancestor whose direct parent is the ListView.
        while (!(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Taps the view, or the nearest tappable view around it, as a finger would. */
    private static void tap(View view) {
        // Climbs to the first ancestor with a click listener, then settles so the click's work
        // runs before the test goes on.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    private static RoundTextView subTabBadge(MainActivity main, int position) {
        // Position 1 is the week sub-tab and 2 the event sub-tab, as used in the badge test.
        return ((com.flyco.tablayout.SlidingTabLayout) main.findViewById(R.id.tabLayout)).getMsgView(position);
    }
}
