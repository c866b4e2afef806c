/*
 * Checks the screens an account reaches when its child is under review or was refused, and the
 * user profile opened from the me tab, reusing the backend reset and photo helpers of
 * FillInfoJobsTest. Each test logs in as a seeded account whose state picks the first screen. The
 * profile test then switches children, starts the add-child wizard, saves new details, and reads
 * the results back from the backend account and the stored child preference.
 */
package com.veldavio.family.ui.user;

import static com.veldavio.family.AppDriver.mediaScanner;
import static com.veldavio.family.AppDriver.awaitToast;
import static com.veldavio.family.AppDriver.backend;
import static com.veldavio.family.AppDriver.click;
import static com.veldavio.family.AppDriver.follow;
import static com.veldavio.family.AppDriver.login;
import static com.veldavio.family.AppDriver.loginHome;
import static com.veldavio.family.AppDriver.nextIntent;
import static com.veldavio.family.AppDriver.tab;
import static com.veldavio.family.AppDriver.text;
import static com.veldavio.family.AppDriver.type;
import static com.veldavio.family.ui.user.FillInfoJobsTest.later;
import static com.veldavio.family.ui.user.FillInfoJobsTest.takePhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.family.R;
import com.veldavio.family.bean.Child;
import com.veldavio.family.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;


/** J6: the review screens after login; J7: the user profile opened from the me tab. */
@RunWith(RobolectricTestRunner.class)
public class ReviewProfileJobsTest {

    /**
     * The same per-test reset as the wizard tests, so the account states asserted here match the
     * seed.
     */
    @Before
    public void seed() {
        backend().reset();
        mediaScanner();
    }

    @Test
    public void underReviewGoesHome() {
        // For this account, login lands on ReviewingActivity; tvLook opens the home screen and
        // finishes the reviewing screen.
        ReviewingActivity reviewing = login("13800000002", ReviewingActivity.class);
        click(reviewing, R.id.tvLook);
        follow(reviewing, MainActivity.class);
        assertTrue(reviewing.isFinishing());
    }

    @Test
    public void reviewFailedReopensWizard() {
        ReviewFailureActivity failure = login("13800000003", ReviewFailureActivity.class);
        click(failure, R.id.tvReCommitInfo);
        FillInfoActivity wizard = follow(failure, FillInfoActivity.class);
        // A reopened wizard starts on page 0, the school list.
        assertEquals(0, wizard.vpStep.getCurrentItem());
    }

    /** The change button of the child row with this name. */
    private static View changeButton(UserProfileActivity profile, String name) {
        // ivChild holds one row per child. Each row's tvName is compared with name and the first
        // match's tvChange is returned; when no row matches, the test fails with an AssertionError
        // rather than getting null.
        ViewGroup list = (ViewGroup) profile.findViewById(R.id.ivChild);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tvName)).getText().toString())) {
                return row.findViewById(R.id.tvChange);
            }
        }
        throw new AssertionError("no row for " + name);
    }

    /**
     * Runs on a screen 640 dp tall. Reads the seeded profile, tries to switch first to a child
     * under review and then to a reviewed one, checks that add-child starts the wizard flagged as
     * opened from the profile, and then saves a camera avatar, signature and address.
     */
    @Test
    @Config(qualifiers = "h640dp")
    public void profileShowsSwitchesAndSaves() throws Exception {
        MainActivity main = loginHome("13800000001");
        tab(main, 4);
        click(main, R.id.lyUserProfile);
        UserProfileActivity profile = follow(main, UserProfileActivity.class);
        // Runs main-looper posts due within 100 ms before the profile's fields are read.
        later(100);
        assertEquals("13800000001", text(profile, R.id.tvPhoneNumber));
        assertEquals("陪孩子一起成长", text(profile, R.id.tvSign));
        assertEquals("太原市迎泽区", text(profile, R.id.tvAddress));
        assertEquals("小明", text(profile, R.id.tvName));
        // A child still under review shows 审核中 on its button, where a reviewed child shows 切换.
        assertEquals("审核中", ((TextView) changeButton(profile, "小刚")).getText().toString());

        // only a reviewed child can be switched to
        changeButton(profile, "小刚").performClick();
        awaitToast("正在审核中");
        changeButton(profile, "小丽").performClick();
        // Switching updates the shown name and stores the chosen child, childId 2, in
        // PreferenceManager under the key child; the child shown before then offers 切换.
        later(100);
        assertEquals("小丽", text(profile, R.id.tvName));
        assertEquals(2, PreferenceManager.getInstance().get("child", Child.class).getChildId());
        assertEquals("切换", ((TextView) changeButton(profile, "小明")).getText().toString());

        // add a child opens the wizard
        click(profile, R.id.llAddChild);
        // The started intent is only inspected, so the profile stays the screen under test.
        Intent add = nextIntent(profile);
        assertEquals(FillInfoActivity.class.getName(), add.getComponent().getClassName());
        assertTrue(add.getBooleanExtra("isFromUserProfileActivity", false));

        // new avatar from the camera, signature and address
        click(profile, R.id.ivAvatar);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // takePhoto answers both the camera and the crop request, as in the wizard.
        takePhoto(profile, Color.GREEN);
        type(profile, R.id.tvSign, "每天进步一点");
        type(profile, R.id.tvAddress, "太原市小店区");
        // Here tvOperator saves the profile; on success it shows a toast and finishes the screen.
        click(profile, R.id.tvOperator);
        awaitToast("信息提交成功");
        assertTrue(profile.isFinishing());

        JsonNode account = backend().account("13800000001");
        assertEquals("每天进步一点", account.get("signature").asText());
        assertEquals("太原市小店区", account.get("address").asText());
        // The new default avatar must be an uploaded path, and entry 1 of childList must carry the
        // same URL.
        String avatar = account.get("defaultAvatar").asText();
        assertTrue(avatar, avatar.contains("/upload/"));
        assertEquals(avatar, account.get("childList").get(1).get("avatar").asText());
    }
}
