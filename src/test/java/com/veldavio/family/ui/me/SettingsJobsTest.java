/*
 * Walks the settings screen that the me tab's settings row opens, logging in through
 * MeJobsTest.openMeTab. Each test resets the backend, opens settings through openSettings, and
 * answers confirm dialogs through answer, which clicks a button on the latest AlertDialog and then
 * settles. The checks cover the cache size and its removal, feedback stored in the backend's
 * feedback table, the about text, logout clearing the stored login, the push toggle's confirm
 * step, and the version check with its forced update dialog.
 */
package com.veldavio.family.ui.me;

import static com.veldavio.family.AppDriver.idleFor;
import static com.veldavio.family.AppDriver.setVersionName;
import static com.veldavio.family.AppDriver.shownDialogWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.fasterxml.jackson.databind.JsonNode;
import com.hyphenate.chat.EMClient;
import com.umeng.message.PushAgent;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.family.AppDriver;
import com.veldavio.family.FamilyApplication;
import com.veldavio.family.R;
import com.veldavio.family.ui.MainActivity;
import com.veldavio.family.ui.user.LoginActivity;
import com.zcw.togglebutton.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** J18 and the version check from settings (J10): the settings screen that the me tab opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Before
    public void seed() {
        // Resets the data so the feedback table starts empty and row 0 in j18 is that test's own
        // feedback.
        AppDriver.backend().reset();
    }

    private static SettingsActivity openSettings(MainActivity main) {
        main.findViewById(R.id.lySettings).performClick();
        SettingsActivity settings = AppDriver.follow(main, SettingsActivity.class);
        // The 200 ms idle lets the screen fill its texts, such as the cache size, before callers
        // read them.
        idleFor(200);
        return settings;
    }

    private static void answer(int button) {
        // Takes the last AlertDialog Robolectric recorded, so it must be called right after the
        // click that shows it; the showing check catches a dialog left over from earlier.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // Settles so the work the button starts has finished before the caller asserts.
        AppDriver.settle();
    }

    @Test
    public void j18CacheFeedbackAboutAndLogout() throws Exception {
        MainActivity main = MeJobsTest.openMeTab();
        // At least 2 KB in the image loader's disk cache (its singleton may keep an earlier test's folder).
        try (FileOutputStream cached = new FileOutputStream(new File(FamilyApplication.PKG_PATH, "cached"))) {
            // 2048 zero bytes keep the size text from reading 0KB.
            cached.write(new byte[2048]);
        }
        SettingsActivity settings = openSettings(main);
        assertNotEquals("0KB", AppDriver.text(settings, R.id.tvSDSize));
        AppDriver.click(settings, R.id.lyClearCache);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Clearing must bring the shown size back to 0KB and remove the whole PKG_PATH folder, not
        // only its files.
        assertEquals("0KB", AppDriver.text(settings, R.id.tvSDSize));
        assertEquals("清除缓存成功", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(FamilyApplication.PKG_PATH).exists());

        AppDriver.click(settings, R.id.lyFeedback);
        FeedbackActivity feedback = AppDriver.follow(settings, FeedbackActivity.class);
        // The ampersand lets the check below show that the text reaches the backend unchanged.
        AppDriver.type(feedback, R.id.tvFeedback, "希望增加作业提醒 & 成绩查询");
        AppDriver.click(feedback, R.id.tvOperator);
        AppDriver.awaitToast("提交成功");
        JsonNode stored = AppDriver.backend().table("feedback").get(0);
        assertEquals("希望增加作业提醒 & 成绩查询", stored.get("suggestion").asText());
        // accountId 1 is the account that openMeTab logs in with.
        assertEquals(1, stored.get("accountId").asInt());
        // The screen is expected to close only after a delay, so the test idles before checking
        // isFinishing.
        idleFor(800);
        assertTrue(feedback.isFinishing());

        AppDriver.click(settings, R.id.lyAbout);
        AboutActivity about = AppDriver.follow(settings, AboutActivity.class);
        // The label is 版本 followed by the version name, 1.0 here.
        assertEquals("版本 1.0", AppDriver.text(about, R.id.tvAboutVersion));

        AppDriver.click(settings, R.id.lyLogout);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming logout must start LoginActivity, clear the token and the stored child, sign
        // out of the chat client, and finish both the settings and the main screen.
        assertEquals(LoginActivity.class.getName(), AppDriver.nextIntent(settings).getComponent().getClassName());
        assertNull(PreferenceManager.getInstance().getString("accessToken", null));
        assertNull(PreferenceManager.getInstance().get("child", com.veldavio.family.bean.Child.class));
        assertNull(EMClient.getInstance().getCurrentUser());
        assertTrue(settings.isFinishing());
        assertTrue(main.isFinishing());
    }

    @Test
    public void emptyFeedbackIsRefused() {
        SettingsActivity settings = openSettings(MeJobsTest.openMeTab());
        AppDriver.click(settings, R.id.lyFeedback);
        FeedbackActivity feedback = AppDriver.follow(settings, FeedbackActivity.class);
        AppDriver.click(feedback, R.id.tvOperator);
        assertEquals("请填写您想说的", ShadowToast.getTextOfLatestToast());
        AppDriver.settle();
        // The empty text is refused before any request, so the table stays empty even after
        // settling.
        assertEquals(0, AppDriver.backend().table("feedback").size());
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void turningNotificationsOffAsksFirst() {
        SettingsActivity settings = openSettings(MeJobsTest.openMeTab());
        ToggleButton toggle = (ToggleButton) settings.findViewById(R.id.toggleNotifiction);
        PushAgent push = PushAgent.getInstance(settings);
        // Push starts enabled, and turning it off must pass through a confirm dialog.
        assertTrue(push.isEnabled());

        toggle.performClick();
        // Cancelling leaves both push and the stored flag on.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(push.isEnabled());
        assertTrue(PreferenceManager.getInstance().getBoolean(SettingsActivity.NOTIFITION_FLAG, true));

        toggle.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(push.isEnabled());
        assertFalse(PreferenceManager.getInstance().getBoolean(SettingsActivity.NOTIFITION_FLAG, true));

        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        // Turning it back on shows no new dialog, since the latest one is still the earlier
        // dialog; the default false in the read below shows the flag was written true and not
        // defaulted.
        toggle.performClick();
        assertEquals(asked, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(push.isEnabled());
        assertTrue(PreferenceManager.getInstance().getBoolean(SettingsActivity.NOTIFITION_FLAG, false));
    }

    @Test
    public void versionCheckFromSettings() {
        SettingsActivity settings = openSettings(MeJobsTest.openMeTab());
        assertEquals("1.0", AppDriver.text(settings, R.id.tvVersionName));
        AppDriver.click(settings, R.id.lyCheckNewVersion);
        // With version name 1.0 the server's release is not newer, so only a toast shows.
        AppDriver.awaitToast("当前已经是最新版本");

        // A lower version name makes the server's release newer, which brings up the update
        // dialog.
        setVersionName("0.8");
        AppDriver.click(settings, R.id.lyCheckNewVersion);
        AppDriver.idleUntil(() -> shownDialogWith(R.id.tvUpdateLog) != null);
        Dialog update = shownDialogWith(R.id.tvUpdateLog);
        assertEquals(View.GONE, update.findViewById(R.id.llCancle).getVisibility());
        // The cancel row is hidden and the dialog cannot be cancelled, so the update cannot be
        // skipped.
        assertFalse(shadowOf(update).isCancelable());
        update.findViewById(R.id.llSave).performClick();
        Intent download = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The save button starts a view intent on the download URL the version check returned.
        assertEquals("http://static.example:21440/download/family-1.0.0.apk", download.getDataString());
    }
}
