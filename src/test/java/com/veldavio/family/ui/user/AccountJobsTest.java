/*
 * Exercises login, registration, password reset and the signed-in-elsewhere notice against the
 * fake backend, which is reset before each test. Tests type into the real screens, click, and then
 * check toasts, started activities, what PreferenceManager stored (accessToken, phone,
 * userProfile, child), the chat client's session, and the backend's accounts and sent codes.
 * Toasts from local input checks are read at once with assertToast, while those that need a
 * backend reply are waited for with awaitToast. A helper collects the offline notices shown, and
 * another checks that a logout cleared the session.
 */
package com.veldavio.family.ui.user;

import static com.veldavio.family.AppDriver.PASSWORD;
import static com.veldavio.family.AppDriver.awaitToast;
import static com.veldavio.family.AppDriver.backend;
import static com.veldavio.family.AppDriver.click;
import static com.veldavio.family.AppDriver.follow;
import static com.veldavio.family.AppDriver.settle;
import static com.veldavio.family.AppDriver.start;
import static com.veldavio.family.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.family.AppDriver;
import com.veldavio.family.R;
import com.veldavio.family.bean.Child;
import com.veldavio.family.bean.UserProfile;
import com.veldavio.family.ui.MainActivity;
import com.veldavio.family.ui.discovery.ChatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** J2 log in, J3 register, J4 reset password, J8 logged in elsewhere; their error paths. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * A seeded account whose child has passed review.
     */
    private static final String OWNER = "13800000001";
    /**
     * A number with no account in the seeded backend.
     */
    private static final String NEW_PHONE = "13900000009";

    @Before
    public void resetBackend() {
        backend().reset();
    }

    private static PreferenceManager prefs() {
        return PreferenceManager.getInstance();
    }

    private static void idle() {
        // Runs the main looper's queued tasks, used after dialog clicks that start activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertToast(String text) {
        // Reads only the latest toast right away, so it suits messages raised synchronously by
        // input checks.
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginStoresSessionAndOpensHome() {
        MainActivity home = AppDriver.loginHome(OWNER);

        assertFalse(home.isFinishing());
        String token = prefs().getString("accessToken", "");
        // The stored session token has 32 characters; the same length is checked after
        // registering.
        assertEquals(32, token.length());
        assertEquals(OWNER, prefs().getString("phone", ""));
        assertEquals(OWNER, prefs().get("userProfile", UserProfile.class).getPhoneNumber());
        Child child = prefs().get("child", Child.class);
        assertEquals("小明", child.getChildName());
        assertEquals("PASS", child.getCheckStatus());
        // Login also signs into the chat client with the phone number as user and connects it.
        assertEquals(OWNER, EMClient.getInstance().getCurrentUser());
        assertTrue(EMClient.getInstance().isConnected());
    }

    @Test
    public void loginOpensReviewScreensForUnreviewedChildren() {
        // The child's review status picks the screen: WAIT opens the reviewing screen, FAILED the
        // failure screen, and an account with no child also the failure screen with no child
        // stored.
        AppDriver.login("13800000002", ReviewingActivity.class);
        assertEquals("WAIT", prefs().get("child", Child.class).getCheckStatus());

        // The stored child is removed between logins so each check reads what the new login
        // stored.
        prefs().remove("child");
        AppDriver.login("13800000003", ReviewFailureActivity.class);
        assertEquals("FAILED", prefs().get("child", Child.class).getCheckStatus());

        prefs().remove("child");
        AppDriver.login("13800000004", ReviewFailureActivity.class);
        assertNull(prefs().get("child", Child.class));
    }

    @Test
    public void loginAsAnotherAccountDropsTheChildOfTheOneBefore() {
        // Without clearing anything, each login replaces the stored child, and a login with no
        // child clears it.
        AppDriver.loginHome(OWNER);
        AppDriver.login("13800000002", ReviewingActivity.class);
        assertEquals("WAIT", prefs().get("child", Child.class).getCheckStatus());
        AppDriver.login("13800000004", ReviewFailureActivity.class);
        assertNull(prefs().get("child", Child.class));
    }

    @Test
    public void loginRefusesMissingOrWrongInput() {
        LoginActivity login = start(LoginActivity.class);
        // Checks run in order: empty phone, invalid phone (5 digits), empty password, then a wrong
        // password refused by the backend.
        click(login, R.id.tvLogin);
        assertToast("请输入手机号码");
        type(login, R.id.tvPhoneNumber, "12345");
        click(login, R.id.tvLogin);
        assertToast("请输入有效手机号码");
        type(login, R.id.tvPhoneNumber, OWNER);
        click(login, R.id.tvLogin);
        assertToast("请输入密码");
        type(login, R.id.tvPassword, "654321");
        click(login, R.id.tvLogin);
        awaitToast("密码错误");

        // After the refusal nothing is started and no token is stored.
        settle();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", prefs().getString("accessToken", ""));
    }

    @Test
    public void registerOpensFillInfoWithNewAccount() {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.tvRegister);
        RegisterActivity register = follow(login, RegisterActivity.class);
        type(register, R.id.tvPhoneNumber, NEW_PHONE);
        click(register, R.id.tvSendValidateCode);
        final TextView send = (TextView) register.findViewById(R.id.tvSendValidateCode);
        // Sending a code disables the button and starts a countdown; 2.5 seconds later the label
        // reads 58 seconds.
        AppDriver.idleUntil(() -> !send.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2500));
        assertEquals("58秒", send.getText().toString());

        // The code is read from what the backend recorded for this phone with purpose "register".
        type(register, R.id.tvValidateCode, backend().lastCode(NEW_PHONE, "register"));
        type(register, R.id.tvPassword, PASSWORD);
        click(register, R.id.tvRegister);
        follow(register, FillInfoActivity.class);

        // The backend stores the MD5 of the password, not the password itself.
        assertEquals(CommonUtils.getMD5(PASSWORD), backend().account(NEW_PHONE).get("password").asText());
        assertEquals(32, prefs().getString("accessToken", "").length());
        assertEquals(NEW_PHONE, prefs().getString("phone", ""));
        assertEquals(NEW_PHONE, prefs().get("userProfile", UserProfile.class).getPhoneNumber());
        // The isFromRegister flag marks that the session came from registering.
        assertTrue(prefs().getBoolean("isFromRegister", false));
    }

    @Test
    public void registerRefusesBadInputAndOffersLoginForRegisteredNumber() {
        RegisterActivity register = start(RegisterActivity.class);
        click(register, R.id.tvRegister);
        assertToast("请输入手机号码");
        // A ten-digit number is refused as invalid.
        type(register, R.id.tvPhoneNumber, "2380000000");
        click(register, R.id.tvRegister);
        assertToast("请输入有效手机号码");

        // leaving the phone field checks the number
        View phone = register.findViewById(R.id.tvPhoneNumber);
        type(register, R.id.tvPhoneNumber, OWNER);
        // Moving focus onto the phone field and away triggers the check; a registered number gets
        // a dialog whose positive button starts the login screen.
        phone.requestFocus();
        register.findViewById(R.id.tvPassword).requestFocus();
        AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("该手机号码已经注册,是否直接登录?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(register).getNextStartedActivity().getComponent().getClassName());

        // With a new number the checks run as: missing code, a 5-character password outside the
        // 6-14 range, then a wrong code refused by the backend, after which no account exists.
        type(register, R.id.tvPhoneNumber, NEW_PHONE);
        click(register, R.id.tvRegister);
        assertToast("请输入验证码");
        type(register, R.id.tvValidateCode, "000000");
        type(register, R.id.tvPassword, "12345");
        click(register, R.id.tvRegister);
        assertToast("请输入6-14位密码");
        type(register, R.id.tvPassword, PASSWORD);
        click(register, R.id.tvRegister);
        awaitToast("验证码错误");
        assertNull(backend().account(NEW_PHONE));
    }

    @Test
    public void resetPasswordThenLoginWithIt() {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.tvForgetPwd);
        ForgetPwdActivity reset = follow(login, ForgetPwdActivity.class);
        type(reset, R.id.tvPhoneNumber, OWNER);
        click(reset, R.id.tvSendValidateCode);
        // The code is sent asynchronously, so the test waits until the backend records a resetpwd
        // code before typing it.
        AppDriver.idleUntil(() -> backend().lastCode(OWNER, "resetpwd") != null);
        type(reset, R.id.tvValidateCode, backend().lastCode(OWNER, "resetpwd"));
        type(reset, R.id.tvPassword, "654321");
        // On this screen the submit button has the id tvRegister.
        click(reset, R.id.tvRegister);
        awaitToast("重置密码成功");
        assertTrue(reset.isFinishing());
        // The stored hash becomes the MD5 of the new password, and logging in with it then reaches
        // the home screen.
        assertEquals(CommonUtils.getMD5("654321"), backend().account(OWNER).get("password").asText());

        type(login, R.id.tvPhoneNumber, OWNER);
        type(login, R.id.tvPassword, "654321");
        click(login, R.id.tvLogin);
        follow(login, MainActivity.class);
    }

    @Test
    public void resetPasswordRefusesWrongCodeAndOffersRegisterForNewNumber() {
        ForgetPwdActivity reset = start(ForgetPwdActivity.class);
        type(reset, R.id.tvPhoneNumber, NEW_PHONE);
        click(reset, R.id.tvSendValidateCode);
        // For a number without an account a dialog offers to register, its positive button starts
        // the register screen, and no reset code is recorded.
        AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("该手机号码还未注册,是否立即注册?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
        assertNull(backend().lastCode(NEW_PHONE, "resetpwd"));

        type(reset, R.id.tvPhoneNumber, OWNER);
        // A wrong code leaves the stored password hash at its old value.
        type(reset, R.id.tvValidateCode, "000000");
        type(reset, R.id.tvPassword, "654321");
        click(reset, R.id.tvRegister);
        awaitToast("验证码错误");
        assertEquals(CommonUtils.getMD5(PASSWORD), backend().account(OWNER).get("password").asText());
    }

    @Test
    public void signInElsewhereOffersReloginOnHome() {
        MainActivity home = AppDriver.loginHome(OWNER);
        // Simulates the same account signing in on another device; the home screen shows one
        // notice.
        EMClient.signInOnAnotherDevice(OWNER);
        Dialog dialog = awaitOfflineDialog(1);

        // The notice's confirm button starts the login screen, closes the home screen and clears
        // the session.
        dialog.findViewById(R.id.ll_org_apply_save).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertLoggedOut();
    }

    @Test
    public void signInElsewhereInChatOffersExit() {
        MainActivity home = AppDriver.loginHome(OWNER);
        EMClient.receiveTextMessage("13800000005", OWNER, "明天见", "小红妈妈", "");
        AppDriver.tab(home, 3);
        ListView conversations = (ListView) home.findViewById(R.id.lvDiscoveryConversation);
        // Waits until the conversation list holds two entries, then opens the second as a chat
        // screen.
        AppDriver.idleUntil(() -> conversations.getAdapter().getCount() == 2);
        conversations.performItemClick(null, 1, 0);
        ChatActivity chat = follow(home, ChatActivity.class);

        EMClient.signInOnAnotherDevice(OWNER);
        // the home screen behind and the chat screen each show the notice; the chat's comes last
        Dialog dialog = awaitOfflineDialog(2);
        // The notice's cancel button closes both screens without starting the login screen.
        dialog.findViewById(R.id.ll_org_apply_cancle).performClick();
        assertTrue(chat.isFinishing());
        assertTrue(home.isFinishing());
        assertNull(shadowOf(chat).getNextStartedActivity());
        assertLoggedOut();

        AppDriver.login("13800000002", ReviewingActivity.class); // not the stored child of the account before
        assertEquals("WAIT", prefs().get("child", Child.class).getCheckStatus());
    }

    /** Waits until this many offline notices show; returns the last one shown. */
    private static Dialog awaitOfflineDialog(int count) {
        List<Dialog> notices = new ArrayList<>();
        // Each poll rebuilds the list from every dialog shown so far, keeping only those still
        // showing with the offline title, and stops once exactly count of them are found.
        AppDriver.idleUntil(() -> {
            notices.clear();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                View title = dialog.findViewById(R.id.tvTitle);
                if (dialog.isShowing() && title != null && "下线通知".equals(((TextView) title).getText().toString())) {
                    notices.add(dialog);
                }
            }
            return notices.size() == count;
        });
        // The last notice in shown order is returned, and both of its button labels are checked.
        Dialog dialog = notices.get(count - 1);
        assertEquals("重新登录", ((TextView) dialog.findViewById(R.id.tv_org_apply)).getText().toString());
        assertEquals("退出", ((TextView) dialog.findViewById(R.id.tv_org_protocol)).getText().toString());
        return dialog;
    }

    private static void assertLoggedOut() {
        // A logout means no chat user, an empty token and no stored profile.
        assertNull(EMClient.getInstance().getCurrentUser());
        assertEquals("", prefs().getString("accessToken", ""));
        assertNull(prefs().get("userProfile", UserProfile.class));
    }
}
