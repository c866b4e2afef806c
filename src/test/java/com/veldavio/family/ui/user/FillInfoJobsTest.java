/*
 * Drives the fill-info wizard end to end under Robolectric against the test backend, which is
 * reset before every test. Static helpers step through the wizard's pages: openWizard logs in and
 * waits for the school list, toClassPage moves on once the class grid has loaded, and
 * commitFirstClass runs all three pages with a camera photo. answerPhoto and takePhoto reply to
 * the picture intents the screen starts, writing a small one-colour PNG where the screen expects
 * it. The tests then check toasts, page indices and the account records the backend holds, and
 * ReviewProfileJobsTest reuses later and takePhoto.
 */
package com.veldavio.family.ui.user;

import static com.veldavio.family.AppDriver.awaitToast;
import static com.veldavio.family.AppDriver.backend;
import static com.veldavio.family.AppDriver.click;
import static com.veldavio.family.AppDriver.shownDialogWith;
import static com.veldavio.family.AppDriver.follow;
import static com.veldavio.family.AppDriver.idleUntil;
import static com.veldavio.family.AppDriver.mediaScanner;
import static com.veldavio.family.AppDriver.login;
import static com.veldavio.family.AppDriver.text;
import static com.veldavio.family.AppDriver.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.family.AppDriver;
import com.veldavio.family.R;
import com.veldavio.family.bean.Child;
import com.veldavio.family.backend.Backend;
import com.veldavio.family.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/** J5: the fill-info wizard (school, class, child) and the checks it makes before it submits. */
@RunWith(RobolectricTestRunner.class)
public class FillInfoJobsTest {

    /**
     * Resets the backend before every test, so the counts and account records asserted below
     * always start from the same seed data.
     */
    @Before
    public void seed() {
        backend().reset();
        mediaScanner();
    }

    /** Lets the main looper's clock run on (delayed posts, animations). */
    static void later(long ms) {
        // idleFor moves the shadow looper's clock forward and runs any main-looper work that falls
        // due in that span, so the screen's delayed posts run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Answers the camera or gallery (or crop) intent that the screen started with a picture of this colour. */
    static File answerPhoto(Activity screen, int color, boolean gallery) throws Exception {
        // Pops the request started for a result, then also pops the same start from the plain
        // started-activity queue, so later reads of either queue begin after this request.
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).getNextStartedActivity();
        // A 40 by 40 bitmap filled with one colour gives a small, known image whose bytes can
        // later be compared with what the backend serves.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // Camera and crop requests name their output file in EXTRA_OUTPUT, and the picture is
        // written there; for a gallery pick a cache file is written and returned as the result's
        // data URI instead, so out is never read on that path.
        Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = gallery ? new File(screen.getCacheDir(), "picked.png") : new File(out.getPath());
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        // The camera and crop results carry no data because the file already sits at the path the
        // request named; only the gallery result carries a URI.
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK,
                gallery ? new Intent().setData(Uri.fromFile(file)) : null);
        return file;
    }

    /** Takes a photo with the camera, crops it, and returns the cropped file the screen will upload. */
    static File takePhoto(Activity screen, int color) throws Exception {
        // The first answer replies to the camera request, and the screen then starts a crop
        // request; the second answer writes the cropped file at that request's output path and
        // returns it.
        answerPhoto(screen, color, false);
        return answerPhoto(screen, color, false);
    }

    static int count(Activity screen, int listId) {
        return ((AdapterView<?>) screen.findViewById(listId)).getAdapter().getCount();
    }

    /**
     * Idles through AppDriver.idleUntil until the adapter reports exactly count rows, so a test
     * waits out a backend load instead of sleeping for a fixed time.
     */
    static void awaitCount(final Activity screen, final int listId, final int count) {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count(screen, listId) == count;
            }
        });
    }

    /**
     * performItemClick fires the AdapterView's item-click listener for that position, as a tap on
     * the row would.
     */
    static void clickRow(Activity screen, int listId, int position) {
        shadowOf((AdapterView<?>) screen.findViewById(listId)).performItemClick(position);
    }

    /** Logs in as the parent without a child and opens the wizard from the review-failure screen. */
    static FillInfoActivity openWizard() {
        // For this seeded account, login lands on ReviewFailureActivity; tvReCommitInfo starts the
        // wizard, and follow returns the activity that was started.
        ReviewFailureActivity failure = login("13800000004", ReviewFailureActivity.class);
        click(failure, R.id.tvReCommitInfo);
        FillInfoActivity wizard = follow(failure, FillInfoActivity.class);
        // Runs the posts the wizard delays at start, then waits for the three schools the default
        // city lists.
        later(300);
        awaitCount(wizard, R.id.lvCity, 3);
        return wizard;
    }

    /** Page 2, once the grades of the school have come. */
    static void toClassPage(FillInfoActivity wizard) {
        // tvOperator is the wizard's next button; with a school chosen it moves to page 1, whose
        // grid is awaited at two classes.
        click(wizard, R.id.tvOperator);
        later(300);
        awaitCount(wizard, R.id.gvClass, 2);
        assertEquals("选择班级", text(wizard, R.id.tvHeaderTitle));
    }

    /** Picks the first school and class, takes a photo, and commits the child under this name. */
    static void commitFirstClass(FillInfoActivity wizard, String name) throws Exception {
        clickRow(wizard, R.id.lvCity, 0);
        toClassPage(wizard);
        clickRow(wizard, R.id.gvClass, 0);
        click(wizard, R.id.tvOperator);
        click(wizard, R.id.ivUploadImage);
        // Item 0 of the picture chooser is the camera, which takePhoto then answers; the first
        // test uses item 1 for the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        takePhoto(wizard, Color.BLUE);
        type(wizard, R.id.tvName, name);
        click(wizard, R.id.btnCommit);
    }

    /** Turns the grade wheel by this many items with a drag slow enough not to fling. */
    static void turnGradeWheel(FillInfoActivity wizard, int items) {
        // The wheel is found by its tag inside the grade layout. Each item is taken as 2 × 16
        // scaled pixels, so with scaledDensity 1 and items 2 the drag moves up 64 px, reaching 32
        // px halfway.
        View wheel = wizard.findViewById(R.id.lyChooseGrade).findViewWithTag("LoopView");
        float step = 2 * 16 * wizard.getResources().getDisplayMetrics().scaledDensity;
        float x = wheel.getWidth() / 2f;
        float y = wheel.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Down at the centre, a move to halfway, a move to the full distance, then an up at the
        // same point. The moves are a second apart and the up follows 100 ms after the last one,
        // so the release speed is near zero and the wheel settles rather than flings.
        float[] ys = {y, y - step * items / 2, y - step * items, y - step * items};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        long[] times = {0, 1000, 2000, 2100};
        for (int i = 0; i < ys.length; i++) {
            MotionEvent event = MotionEvent.obtain(down, down + times[i], actions[i], x, ys[i], 0);
            wheel.dispatchTouchEvent(event);
            event.recycle();
        }
        // Lets the wheel's settling run on the main looper before the next click reads its grade.
        later(400);
    }

    /**
     * Walks every page of the wizard (search, city switch, grade wheel, going back, gallery photo
     * with crop, kinship) and then checks the stored child, including that its avatar URL serves
     * the exact cropped bytes.
     */
    @Test
    public void wizardAddsTheChildForReview() throws Exception {
        FillInfoActivity wizard = openWizard();
        assertEquals("太原市", text(wizard, R.id.tvCity));

        // keyword search within the city, then the whole list again
        type(wizard, R.id.tvSearch, "杏花");
        // Runs the posts that typing triggers, then waits for the single school matching the
        // keyword.
        later(600);
        awaitCount(wizard, R.id.lvCity, 1);
        type(wizard, R.id.tvSearch, "");
        later(600);
        assertEquals(3, count(wizard, R.id.lvCity));

        // city switch
        click(wizard, R.id.tvToggleCity);
        // Item 1 of the city dialog switches to a city with one school; item 0 later switches back
        // before the first school is picked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("北京市", text(wizard, R.id.tvCity));
        assertEquals(1, count(wizard, R.id.lvCity));
        click(wizard, R.id.tvToggleCity);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        clickRow(wizard, R.id.lvCity, 0);

        // grade wheel to 三年级, class 二班
        toClassPage(wizard);
        turnGradeWheel(wizard, 2);
        // The stored clazzId of 132 checked below shows that both the wheel turn and this grid
        // choice took effect.
        clickRow(wizard, R.id.gvClass, 1);
        click(wizard, R.id.tvOperator);
        // vpStep is the wizard's pager: pages 0, 1 and 2 are school, class and child details.
        assertEquals(2, wizard.vpStep.getCurrentItem());

        // back steps to the class page, which keeps the choice
        wizard.onBackPressed();
        // Back steps to page 1 rather than closing the wizard; tvOperator moves on again without a
        // new grid click, so the class choice was kept.
        assertEquals(1, wizard.vpStep.getCurrentItem());
        click(wizard, R.id.tvOperator);
        assertEquals("完善信息", text(wizard, R.id.tvHeaderTitle));

        // photo from the gallery, cropped
        click(wizard, R.id.ivUploadImage);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The gallery answer returns a picked file, and the screen then starts a crop request; the
        // crop's output file is the one uploaded, so it is kept for the byte check.
        answerPhoto(wizard, Color.RED, true);
        File cropped = answerPhoto(wizard, Color.RED, false);
        assertTrue(wizard.findViewById(R.id.ivImage).isShown());
        type(wizard, R.id.tvName, "小兰");
        // tvMum sets the kinship that is stored as 妈妈.
        click(wizard, R.id.tvMum);
        click(wizard, R.id.btnCommit);
        ReviewingActivity reviewing = follow(wizard, ReviewingActivity.class);
        awaitToast("信息提交成功");
        assertTrue(wizard.isFinishing());
        assertEquals("进入主页", text(reviewing, R.id.tvLook));

        // The new child is the account's first childList entry and stays WAIT until it is
        // reviewed.
        JsonNode child = backend().account("13800000004").get("childList").get(0);
        assertEquals("小兰", child.get("childName").asText());
        assertEquals("妈妈", child.get("kinship").asText());
        assertEquals("WAIT", child.get("checkStatus").asText());
        assertEquals(132, child.get("clazzId").asInt());
        // The avatar URL is fetched from the test backend and must match the cropped PNG byte for
        // byte, which shows that the crop result, not the gallery pick, was uploaded.
        try (InputStream served = new URL(child.get("avatar").asText()).openStream()) {
            assertArrayEquals(Files.readAllBytes(cropped.toPath()), Backend.readAll(served));
        }
    }

    /**
     * Logs in as one account and then registers another in the same app; after the commit, the
     * child stored in preferences must be the new account's child.
     */
    @Test
    public void wizardOfANewAccountStoresItsOwnChildAfterAnotherAccount() throws Exception {
        login("13800000001", MainActivity.class);
        RegisterActivity register = AppDriver.start(RegisterActivity.class);
        type(register, R.id.tvPhoneNumber, "13900000009");
        click(register, R.id.tvSendValidateCode);
        // The code is sent asynchronously, so the test waits until the backend has recorded one
        // for this number and purpose before typing it.
        idleUntil(() -> backend().lastCode("13900000009", "register") != null);
        type(register, R.id.tvValidateCode, backend().lastCode("13900000009", "register"));
        type(register, R.id.tvPassword, AppDriver.PASSWORD);
        click(register, R.id.tvRegister);
        FillInfoActivity wizard = follow(register, FillInfoActivity.class);
        later(300);
        awaitCount(wizard, R.id.lvCity, 3);
        commitFirstClass(wizard, "小兰");
        follow(wizard, ReviewingActivity.class);
        assertEquals("小兰", PreferenceManager.getInstance().get("child", Child.class).getChildName());
    }

    /**
     * Each page refuses to move on until its choice is made: no school keeps page 0, no class
     * keeps page 1, and commit needs a photo and then a name. The final check shows that no child
     * reached the backend.
     */
    @Test
    public void wizardAsksForSchoolClassPhotoAndName() throws Exception {
        FillInfoActivity wizard = openWizard();
        click(wizard, R.id.tvOperator);
        awaitToast("请选择学校");
        assertEquals(0, wizard.vpStep.getCurrentItem());

        clickRow(wizard, R.id.lvCity, 0);
        toClassPage(wizard);
        click(wizard, R.id.tvOperator);
        awaitToast("请选择班级");
        assertEquals(1, wizard.vpStep.getCurrentItem());

        clickRow(wizard, R.id.gvClass, 0);
        click(wizard, R.id.tvOperator);
        type(wizard, R.id.tvName, "小兰");
        click(wizard, R.id.btnCommit);
        // The photo is checked before the name: a name is typed here, yet the photo toast still
        // appears.
        awaitToast("请选择上传图片");

        click(wizard, R.id.ivUploadImage);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        takePhoto(wizard, Color.BLUE);
        // With a photo in place, clearing the name gives the name toast and leaves the wizard on
        // page 2.
        type(wizard, R.id.tvName, "");
        click(wizard, R.id.btnCommit);
        awaitToast("请输入小孩姓名");
        assertEquals(2, wizard.vpStep.getCurrentItem());
        assertEquals(0, backend().account("13800000004").get("childList").size());
    }

    /**
     * Committing a name already in the chosen class shows a dialog of matching children. Picking
     * the one match links that existing record (childId 6) to the account, so the children table
     * keeps its size.
     */
    @Test
    public void sameNameDialogLinksTheChildAlreadyInClass() throws Exception {
        // Taken before any change, so the last check proves the dialog linked a record rather than
        // inserted one.
        int children = backend().table("children").size();
        final FillInfoActivity wizard = openWizard();
        commitFirstClass(wizard, "小红");

        // The dialog appears only after the commit's backend reply; shownDialogWith finds the
        // shown dialog that contains gvChild.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownDialogWith(R.id.gvChild) != null;
            }
        });
        Dialog same = shownDialogWith(R.id.gvChild);
        AdapterView<?> grid = (AdapterView<?>) same.findViewById(R.id.gvChild);
        assertEquals(1, grid.getAdapter().getCount());
        shadowOf(grid).performItemClick(0);
        same.findViewById(R.id.llSave).performClick();
        follow(wizard, ReviewingActivity.class);

        JsonNode child = backend().account("13800000004").get("childList").get(0);
        assertEquals(6, child.get("childId").asInt());
        assertEquals("WAIT", child.get("checkStatus").asText());
        assertEquals(children, backend().table("children").size());
    }
}
