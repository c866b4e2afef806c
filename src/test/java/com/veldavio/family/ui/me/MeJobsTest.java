/*
 * Drives the app under Robolectric through the me tab and the screens its rows open. Each test
 * starts from reset backend data, logs in through AppDriver, clicks a row, and then either checks
 * the next started intent or follows it to the screen and reads its views and the backend's
 * tables. openMeTab is shared with SettingsJobsTest, so any change to its login or its wait
 * affects both classes. The album tests write a JPEG to the cache dir and hand it back as a
 * gallery result. One of them holds the backend's state object from a second thread to see whether
 * the screen stays free while the upload waits.
 */
package com.veldavio.family.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.family.AppDriver;
import com.veldavio.family.R;
import com.veldavio.family.backend.Backend;
import com.veldavio.family.bean.Announce;
import com.veldavio.family.bean.Photo;
import com.veldavio.family.ui.MainActivity;
import com.veldavio.family.ui.PreviewPictureActivity;
import com.veldavio.family.ui.user.ReviewingActivity;
import com.veldavio.family.ui.user.UserProfileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.veldavio.family.AppDriver.idleFor;
import static com.veldavio.family.AppDriver.mainTab;

/** J12-J17: the me tab of a reviewed child and the screens its rows open; the gated rows of a child under review. */
@RunWith(RobolectricTestRunner.class)
public class MeJobsTest {

    /**
     * Toast text every gated row must show for an account still under review; it is compared
     * whole, so the app's wording and this constant must change together.
     */
    private static final String REVIEWING = "账号审核中，当前功能仅供浏览，请联系班主任尽快审核";

    @Before
    public void seed() {
        // Runs before each test, so rows added by uploads, deletes or feedback in one test cannot
        // shift the indexes and counts another test expects, such as the album row index in j17.
        AppDriver.backend().reset();
    }

    /** Logs in as 小明's parent and opens the me tab once the profile has been fetched again. */
    static MainActivity openMeTab() {
        final MainActivity main = AppDriver.loginHome("13800000001");
        // Index 4 is the me tab, as every test in these classes uses it.
        mainTab(main, 4).performClick();
        // Waits for the seeded score of 12, so callers never read text left from before the fetch;
        // a seed with another score would keep this wait from passing.
        AppDriver.idleUntil(() -> "12".equals(AppDriver.text(main, R.id.tvScore)));
        return main;
    }

    private static <T extends Activity> T row(MainActivity main, int rowId, Class<T> screen) {
        // The click's result is handed to AppDriver.follow typed as the given screen class, so
        // callers can assert on its views without a cast.
        main.findViewById(rowId).performClick();
        return AppDriver.follow(main, screen);
    }

    @Test
    public void j12MeTabShowsChildAndRowsOpenScreens() {
        MainActivity main = openMeTab();
        assertEquals("小明 爸爸", AppDriver.text(main, R.id.tvNickname));
        assertEquals("陪孩子一起成长", AppDriver.text(main, R.id.tvSign));
        // The avatar arrives asynchronously, so the test waits for a drawable instead of checking
        // at once.
        AppDriver.idleUntil(() -> ((ImageView) main.findViewById(R.id.ivAvatar)).getDrawable() != null);

        // rows and screens are parallel arrays: the row at index i must start the screen at index
        // i, so both lists must change together.
        int[] rows = {R.id.lyUserProfile, R.id.lySchool, R.id.lyNotice, R.id.lyScore, R.id.lyAlbum, R.id.lyCard,
                R.id.lyActivity, R.id.lySettings};
        Class<?>[] screens = {UserProfileActivity.class, MySchoolActivity.class, AnnounceActivity.class,
                GetRedFlowerActivity.class, GrowAlbumActivity.class, CheckInActivity.class,
                ActivityRangeActivity.class, SettingsActivity.class};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            // Each click is checked only by the class name of the next started intent, not by a
            // running screen.
            assertEquals(screens[i].getName(), AppDriver.nextIntent(main).getComponent().getClassName());
        }
    }

    @Test
    public void j13SchoolShowsInfoTeachersAndGallery() {
        MySchoolActivity school = row(openMeTab(), R.id.lySchool, MySchoolActivity.class);
        // A short fixed idle lets the screen start its load before polling; the count text 3张 then
        // marks that the three gallery images have arrived.
        idleFor(200);
        AppDriver.idleUntil(() -> "3张".equals(AppDriver.text(school, R.id.tvImageCount)));
        assertEquals("太原市实验小学", AppDriver.text(school, R.id.tvSchoolName));
        assertTrue(school.findViewById(R.id.tvSchoolLevel).isShown());
        assertEquals("山西省示范小学", AppDriver.text(school, R.id.tvSchoolLevel));
        assertEquals("太原市迎泽区迎泽大街1号", AppDriver.text(school, R.id.tvSchoolLocation));
        ListView teachers = (ListView) school.findViewById(R.id.lvTeacher);
        assertEquals(3, teachers.getAdapter().getCount());

        // Tapping the front image opens the full-screen gallery overlay in lyParent on the first
        // of three pictures.
        AppDriver.click(school, R.id.ivFrontImage);
        assertEquals(View.VISIBLE, school.findViewById(R.id.lyParent).getVisibility());
        assertEquals("1/3", AppDriver.text(school, R.id.tvIndicator));
        ((ViewPager) school.findViewById(R.id.vpPhoto)).setCurrentItem(1);
        // Moving the pager to index 1 must update the indicator to 2/3, that is, index plus one
        // over the count.
        assertEquals("2/3", AppDriver.text(school, R.id.tvIndicator));
        // Back first closes the overlay instead of the screen, which the GONE check confirms.
        school.onBackPressed();
        assertEquals(View.GONE, school.findViewById(R.id.lyParent).getVisibility());
    }

    @Test
    public void j14AnnouncementsShowTheStoredListAndMarkItRead() {
        // Logs in directly and idles a second instead of using openMeTab, so the unread badge is
        // read before the announce screen marks anything; it shows 3 unread announcements.
        MainActivity main = AppDriver.loginHome("13800000001");
        idleFor(1000);
        mainTab(main, 4).performClick();
        assertEquals("3", AppDriver.text(main, R.id.rtvAnnounceTips));

        AnnounceActivity announce = row(main, R.id.lyNotice, AnnounceActivity.class);
        ListView list = (ListView) announce.findViewById(R.id.lvAnnounce);
        assertEquals(3 + 2, list.getAdapter().getCount()); // with the header and footer views
        // Position 1 holds the first announcement, because position 0 is the header view.
        assertEquals("请家长督促孩子按时完成今日的数学口算练习。", ((Announce) list.getAdapter().getItem(1)).getMessage());
        // Opening the list must write the read flag back to the stored list under 1announceList;
        // every stored item is checked, not only those on screen.
        for (Announce a : PreferenceManager.getInstance().getList("1announceList", Announce.class)) {
            assertTrue(a.isReaded());
        }
        // The badge and the unread count of the main screen behind must drop to zero as well.
        assertEquals(View.GONE, main.findViewById(R.id.rtvAnnounceTips).getVisibility());
        assertEquals(0, main.getUnReadAnnounceCount());
    }

    @Test
    public void j15RedFlowersAndActivityRange() {
        MainActivity main = openMeTab();
        GetRedFlowerActivity flowers = row(main, R.id.lyScore, GetRedFlowerActivity.class);
        // The flower count matches the score that openMeTab waited for.
        assertEquals("12", AppDriver.text(flowers, R.id.tvFlowerNum));
        AppDriver.click(flowers, R.id.lyBack);
        // isFinishing is enough to show that the back row called finish.
        assertTrue(flowers.isFinishing());

        ActivityRangeActivity range = row(main, R.id.lyActivity, ActivityRangeActivity.class);
        assertEquals("活动范围", AppDriver.text(range, R.id.tvHeaderTitle));
    }

    @Test
    public void j16CheckInPageOpensFromTheMeTab() {
        CheckInActivity checkIn = row(openMeTab(), R.id.lyCard, CheckInActivity.class);
        assertEquals("签到", AppDriver.text(checkIn, R.id.tvHeaderTitle));
    }

    private static GridView termPhotos(GrowAlbumActivity album, int term) {
        // Each child of the album list is one term as laid out, so only visible terms can be
        // reached; an index past the laid-out children gives null and then a NullPointerException.
        ListView terms = (ListView) album.findViewById(R.id.ivGrowAlbum);
        return (GridView) terms.getChildAt(term).findViewById(R.id.gvPhoto);
    }

    private static List<Integer> photoIds(int childId) {
        List<Integer> ids = new ArrayList<>();
        // Reads the backend's album table directly, so deletions are checked at the source and not
        // on screen.
        for (JsonNode photo : AppDriver.backend().table("album")) {
            if (photo.get("childId").asInt() == childId) {
                ids.add(photo.get("photoId").asInt());
            }
        }
        return ids;
    }

    @Test
    public void j17AlbumPreviewUploadAndDelete() throws Exception {
        GrowAlbumActivity album = row(openMeTab(), R.id.lyAlbum, GrowAlbumActivity.class);
        // termPhotos reads laid-out list children, so at least one term row must exist first.
        AppDriver.idleUntil(() -> ((ListView) album.findViewById(R.id.ivGrowAlbum)).getChildCount() > 0);
        Photo newest = (Photo) termPhotos(album, 0).getAdapter().getItem(0);
        // The first photo of the first term is the newest, expected three days before today in the
        // yyyy-MM-dd form LocalDate.toString gives.
        assertEquals(LocalDate.now().minusDays(3).toString(), newest.getUploadDate());

        GridView photos = termPhotos(album, 0);
        photos.performItemClick(photos.getChildAt(0), 0, 0);
        Intent preview = AppDriver.nextIntent(album);
        assertEquals(PreviewPictureActivity.class.getName(), preview.getComponent().getClassName());
        // The preview intent carries the term's photos as a serializable list under imagePaths,
        // and its first element must be the clicked photo.
        assertEquals(newest.getPhotoId(), ((Photo) ((List<?>) preview.getSerializableExtra("imagePaths")).get(0)).getPhotoId());

        // Upload a picture picked from the gallery: saved, put to OSS, its URL posted, the list fetched again.
        AppDriver.click(album, R.id.ivPlusPicture);
        // The chooser is found as the shown AlertDialog that has a list view, which a plain
        // message dialog lacks; item 1 is the gallery choice.
        shadowOf((AlertDialog) AppDriver.shownDialog(d -> d instanceof AlertDialog && ((AlertDialog) d).getListView() != null)).clickOnItem(1);
        Intent pick = AppDriver.nextIntent(album);
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        // A real 600 by 900 JPEG gives the app's decode and upload path a valid file to read.
        Bitmap bitmap = Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivers the picked file's URI back to the screen as the picker's result.
        shadowOf(album).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AppDriver.awaitToast("上传图片成功");
        // Index 6 is the first row after the seeded ones, so this assumes six album rows before
        // the upload.
        JsonNode added = AppDriver.backend().table("album").get(6);
        assertEquals(1, added.get("childId").asInt());
        String url = added.get("photo").asText();
        // The stored URL must be a 32-hex-digit .jpg name on the album host; the URL is also the
        // failure message.
        assertTrue(url, url.matches("http://album-img\\.example/[0-9a-f]{32}\\.jpg"));
        // Loading the URL through the image loader shows the uploaded picture can be fetched back.
        assertNotNull(ImageLoader.getInstance().loadImageSync(url));
        // Passes only once the list is fetched again and the new photo heads the first term.
        AppDriver.idleUntil(() -> termPhotos(album, 0).getAdapter().getCount() > 0
                && ((Photo) termPhotos(album, 0).getAdapter().getItem(0)).getPhotoId() == added.get("photoId").asInt());

        // Delete mode: mark two photos, then 完成.
        AppDriver.click(album, R.id.tvOperator);
        // In delete mode the operator text switches to 完成 and returns to 编辑 when deletion ends.
        assertEquals("完成", AppDriver.text(album, R.id.tvOperator));
        int first = ((Photo) termPhotos(album, 0).getAdapter().getItem(0)).getPhotoId();
        termPhotos(album, 0).getChildAt(0).findViewById(R.id.ivClose).performClick();
        AppDriver.settle();
        // Each close tap takes the photo out of the grid at once, so after settle the next photo
        // sits at position 0 and becomes the second one marked.
        int second = ((Photo) termPhotos(album, 0).getAdapter().getItem(0)).getPhotoId();
        termPhotos(album, 0).getChildAt(0).findViewById(R.id.ivClose).performClick();
        // The second tap on tvOperator sends both deletions.
        AppDriver.click(album, R.id.tvOperator);
        AppDriver.awaitToast("删除图片成功");
        List<Integer> left = photoIds(1);
        // Four left means child 1 held six photos before the two deletes, the upload among them.
        assertEquals(4, left.size());
        assertFalse(left.contains(first) || left.contains(second));
        assertEquals("编辑", AppDriver.text(album, R.id.tvOperator));
    }

    @Test
    public void albumUploadLeavesTheScreenFreeWhileThePhotoGoesUp() throws Exception {
        GrowAlbumActivity album = row(openMeTab(), R.id.lyAlbum, GrowAlbumActivity.class);
        AppDriver.idleUntil(() -> ((ListView) album.findViewById(R.id.ivGrowAlbum)).getChildCount() > 0);
        AppDriver.click(album, R.id.ivPlusPicture);
        shadowOf((AlertDialog) AppDriver.shownDialog(d -> d instanceof AlertDialog && ((AlertDialog) d).getListView() != null)).clickOnItem(1);
        Intent pick = AppDriver.nextIntent(album);
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (OutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // The stand-in answers the photo's put only once the screen is seen free again (or after 5 s).
        Field stateField = Backend.class.getDeclaredField("state");
        // Reflection on the private field named state returns the object whose monitor the backend
        // needs; renaming that field makes getDeclaredField throw NoSuchFieldException.
        stateField.setAccessible(true);
        Object state = stateField.get(AppDriver.backend());
        // holding signals that the monitor is held, seen releases it once the progress dialog
        // shows, and ranOut records a five-second timeout.
        CountDownLatch holding = new CountDownLatch(1);
        CountDownLatch seen = new CountDownLatch(1);
        AtomicBoolean ranOut = new AtomicBoolean();
        // A separate thread holds the monitor, so the test thread stays free to run the main
        // looper while the upload waits.
        new Thread(() -> {
            synchronized (state) {
                holding.countDown();
                try {
                    ranOut.set(!seen.await(5, TimeUnit.SECONDS));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }).start();
        // The pick is delivered only once the monitor is really held, or the upload could finish
        // first.
        holding.await();
        shadowOf(album).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Ends when a progress dialog shows while the upload is held; if the screen blocks on the
        // upload instead, the five-second timeout sets ranOut and ends the wait.
        AppDriver.idleUntil(() -> AppDriver.shownDialog(d -> d instanceof ProgressDialog) != null || ranOut.get());
        // Releases the monitor so the upload can finish and its success toast can follow.
        seen.countDown();
        assertFalse("the screen waited for the upload", ranOut.get());
        AppDriver.awaitToast("上传图片成功");
    }

    @Test
    public void unreviewedChildGetsTheReviewToastOnGatedRows() {
        // An account that has not been reviewed lands on ReviewingActivity, and tvLook goes on to
        // the main screen for browsing only.
        ReviewingActivity reviewing = AppDriver.login("13800000002", ReviewingActivity.class);
        AppDriver.click(reviewing, R.id.tvLook);
        MainActivity main = AppDriver.follow(reviewing, MainActivity.class);
        mainTab(main, 4).performClick();
        for (int row : new int[]{R.id.lyUserProfile, R.id.lyNotice, R.id.lyScore, R.id.lyAlbum, R.id.lyCard,
                R.id.lyActivity}) {
            // Cleared each time, so every row's toast is checked on its own and not left over from
            // the row before.
            ShadowToast.reset();
            main.findViewById(row).performClick();
            assertEquals(REVIEWING, ShadowToast.getTextOfLatestToast());
            // No intent may be started, so a gated row must only toast.
            assertNull(shadowOf(main).getNextStartedActivity());
        }
        // Settings opens even under review, but its feedback row is gated the same way.
        SettingsActivity settings = row(main, R.id.lySettings, SettingsActivity.class);
        AppDriver.click(settings, R.id.lyFeedback);
        assertEquals(REVIEWING, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(settings).getNextStartedActivity());
    }
}
