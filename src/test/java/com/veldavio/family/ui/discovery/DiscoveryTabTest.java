/*
 * Robolectric tests that drive the discovery tab of MainActivity through AppDriver. Each test
 * resets the backend, logs in by phone number and opens tab 3. From there it follows started
 * intents into the contacts, chat, review-tips and contact-search screens. The tests assert on the
 * '|'-joined texts AppDriver collects from view trees, on started intents and on toasts. The main
 * field is set by discovery(), and contacts() and the chat test rely on it, so one of them must
 * run before main is read. The find helpers search a view tree depth first for the chat screen's
 * input widgets.
 */
package com.veldavio.family.ui.discovery;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.hyphenate.chat.EMClient;
import com.veldavio.family.AppDriver;
import com.veldavio.family.R;
import com.veldavio.family.bean.ParentContact;
import com.veldavio.family.bean.TeacherContact;
import com.veldavio.family.ui.MainActivity;
import com.veldavio.family.ui.discovery.question.QuestionMainActivity;
import com.veldavio.family.ui.user.ReviewingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J27 discovery tab, J28 chat, J33 contacts (call, chat, letter bar, search). */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTabTest {

    /**
     * Set only by discovery(). contacts() follows from it, and
     * messageToTeacherShowsInConversationList switches its tabs again after leaving the contacts
     * screen.
     */
    private MainActivity main;

    @Before
    public void seed() {
        // Each test starts from the same seeded data, so the fixed counts below hold and no
        // earlier test's messages reach them: 4 teachers, 5 parents, and the conversation row at
        // position 1.
        AppDriver.backend().reset();
    }

    /**
     * Index 3 is the tab holding the discovery entries that the tests click.
     */
    private MainActivity discovery(String phone) {
        main = AppDriver.loginHome(phone);
        AppDriver.tab(main, 3);
        return main;
    }

    private ClassContactsActivity contacts() {
        // Always logs in the same first account, whose class data the teacher and parent
        // assertions expect.
        AppDriver.click(discovery("13800000001"), R.id.lyDiscoveryContacts);
        return AppDriver.follow(main, ClassContactsActivity.class);
    }

    private static View teacherRow(ClassContactsActivity contacts, int row, int id) {
        // getChildAt counts only rows that are laid out, so row is a child index rather than an
        // adapter position. This matches the position only because the teacher list starts at its
        // top.
        return ((ListView) contacts.findViewById(R.id.lvTeacher)).getChildAt(row).findViewById(id);
    }

    @Test
    public void entriesOpenTheirScreens() {
        discovery("13800000001");
        int[] entries = {R.id.lyDiscoveryClassCircle, R.id.lyDiscoverySeat, R.id.lyDiscoveryOrg,
                R.id.lyDiscoveryQuestion, R.id.lyDiscoveryScore, R.id.lyDiscoveryContacts};
        Class<?>[] screens = {ClassCircleActivity.class, SeatActivity.class, OrgActivity.class,
                QuestionMainActivity.class, ScoreDetailActivity.class, ClassContactsActivity.class};
        // After the loop, next holds the intent of the last entry, the contacts one, whose extras
        // carry the contact lists checked below.
        Intent next = null;
        for (int i = 0; i < entries.length; i++) {
            AppDriver.click(main, entries[i]);
            next = AppDriver.nextIntent(main);
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
        // The contact lists travel as serializable extras, so the contacts screen receives them
        // from the discovery tab and does not fetch them itself.
        List<TeacherContact> teachers = (List<TeacherContact>) next.getSerializableExtra("teacherContact");
        List<ParentContact> parents = (List<ParentContact>) next.getSerializableExtra("parentContact");
        assertEquals("王芳", teachers.get(0).getNickname());
        assertEquals(4, teachers.size());
        assertEquals(5, parents.size());
    }

    @Test
    public void unreviewedChildGetsTheReviewTips() {
        // This account is not yet reviewed, so login lands on ReviewingActivity; tvLook lets it
        // reach the main screen anyway.
        ReviewingActivity reviewing = AppDriver.login("13800000002", ReviewingActivity.class);
        AppDriver.click(reviewing, R.id.tvLook);
        main = AppDriver.follow(reviewing, MainActivity.class);
        AppDriver.tab(main, 3);
        AppDriver.click(main, R.id.lyDiscoveryContacts);
        NoReviewActivity tips = AppDriver.follow(main, NoReviewActivity.class);
        assertEquals("返回|通讯录|账号审核中，审核通过后才能查看通讯录，请联系班主任尽快审核|",
                AppDriver.texts(tips.getWindow().getDecorView()));
    }

    @Test
    public void messageToTeacherShowsInConversationList() {
        ClassContactsActivity contacts = contacts();
        teacherRow(contacts, 0, R.id.ivChat).performClick();
        ChatActivity chat = AppDriver.follow(contacts, ChatActivity.class);
        View chatScreen = chat.getWindow().getDecorView();
        find(chatScreen, EditText.class).setText("王老师您好");
        find(chatScreen, Button.class, "发送").performClick();
        AppDriver.settle();
        // settle lets the send finish before the chat texts are read; the sender's label and the
        // message are joined by a newline within one text.
        assertTrue(AppDriver.texts(chatScreen).contains("小明 爸爸\n王老师您好|"));

        // Leaving the discovery tab and coming back makes it rebuild its conversation list, which
        // then includes the new chat.
        AppDriver.tab(main, 4);
        AppDriver.tab(main, 3);
        ListView conversations = (ListView) main.findViewById(R.id.lvDiscoveryConversation);
        // Scrolling to position 1 ensures that row is laid out. Its child index is 1 minus the
        // first visible position: if position 1 is first on screen, it is child 0.
        conversations.setSelection(1);
        AppDriver.settle();
        View row = conversations.getChildAt(1 - conversations.getFirstVisiblePosition());
        assertEquals("王芳|王老师您好|", AppDriver.texts(row));
        conversations.performItemClick(row, 1, 1);
        ChatActivity reopened = AppDriver.follow(main, ChatActivity.class);
        // The reopened chat targets the teacher's phone number, the same number the dial test
        // expects for the first teacher.
        assertEquals("13900000001", reopened.getToChatUsername());
        assertTrue(AppDriver.texts(reopened.getWindow().getDecorView()).contains("王老师您好"));
    }

    @Test
    public void turnedChatScreenShowsOneOfflineNotice() {
        ClassContactsActivity contacts = contacts();
        teacherRow(contacts, 0, R.id.ivChat).performClick();
        // A second ChatActivity is built from the same started intent and recreated, as on
        // rotation. The instance from before recreate() is destroyed, and the assertion below
        // requires that only the new one reacts.
        Robolectric.buildActivity(ChatActivity.class, AppDriver.nextIntent(contacts)).setup().recreate(); // turned
        EMClient.signInOnAnotherDevice("13800000001");
        // Runs the work posted by the sign-in on another device, which is what shows the offline
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        int notices = 0;
        for (Dialog shown : ShadowDialog.getShownDialogs()) { // the turned screen's notice, none of the one before
            // A dialog's context wraps the activity, so one level is unwrapped to tell
            // ChatActivity dialogs apart from others.
            notices += ((ContextWrapper) shown.getContext()).getBaseContext() instanceof ChatActivity ? 1 : 0;
        }
        assertEquals(1, notices);
    }

    @Test
    @Config(qualifiers = "h640dp") // the teachers and the first parent rows in one screen
    public void contactsCallChatLetterBarAndSearch() {
        // The 640dp height qualifier lets the teacher rows and the first parent rows be laid out
        // together, so getChildAt(1) on the parent list is not null.
        ClassContactsActivity contacts = contacts();
        assertTrue(AppDriver.texts(contacts.findViewById(R.id.lvTeacher)).startsWith(
                "王芳(班主任 语文老师)|电话|聊天|李强(数学老师)|电话|聊天|张丽(英语书法老师)|电话|聊天|刘洋(体育老师)|电话|聊天|"));
        ListView parents = (ListView) contacts.findViewById(R.id.lvParent);
        assertEquals(5, parents.getCount()); // the teachers' header and the four other parents
        assertEquals("X|小红妈妈|聊天|", AppDriver.texts(parents.getChildAt(1)));
        // A positive width shows the name view is really measured and not collapsed beside the
        // other views in the row.
        assertTrue(parents.getChildAt(1).findViewById(R.id.tvContactsName).getWidth() > 0);

        // The first teacher has a number, so the phone icon starts a dial intent rather than
        // showing a toast.
        teacherRow(contacts, 0, R.id.ivTelephone).performClick();
        Intent dial = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900000001", dial.getDataString());

        parents.getChildAt(1).findViewById(R.id.llChat).performClick();
        ChatActivity chat = AppDriver.follow(contacts, ChatActivity.class);
        assertEquals("13800000005", chat.getToChatUsername());

        // The sidebar is split into 27 equal slots. 23.5/27 of its height is the middle of the
        // 24th slot, so the touch never sits on a slot border.
        View letters = contacts.findViewById(R.id.sidebar);
        float y = letters.getHeight() * 23.5f / 27; // X, 24th of A-Z and #
        // A single ACTION_DOWN already picks the letter: the letter shows in the dialog view, and
        // the parent list jumps to position 1, the first row after the teachers' header.
        letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        assertEquals("X", AppDriver.text(contacts, R.id.dialog));
        assertEquals(1, parents.getSelectedItemPosition());

        SearchContactActivity search = search(contacts, "李");
        ListView found = (ListView) search.findViewById(R.id.lvOrg);
        found.performItemClick(found.getChildAt(0), 0, 0);
        // Tapping a search result dials directly, here the second teacher's number.
        assertEquals("tel:13900000002", shadowOf(search).getNextStartedActivity().getDataString());
    }

    @Test
    public void teacherWithoutPhoneNumberIsNotDialled() {
        ClassContactsActivity contacts = contacts();
        // The third teacher row has no phone number, so a toast shows and no activity starts.
        teacherRow(contacts, 2, R.id.ivTelephone).performClick();
        assertEquals("该老师没有对应的电话号码", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(contacts).getNextStartedActivity());

        // Clearing the toast keeps the second check from passing on the first toast.
        ShadowToast.reset();
        SearchContactActivity search = search(contacts, "张");
        ListView found = (ListView) search.findViewById(R.id.lvOrg);
        assertEquals("张丽|电话|聊天|", AppDriver.texts(found));
        found.performItemClick(found.getChildAt(0), 0, 0);
        assertEquals("该老师没有对应的电话号码", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    /** Taps the search box (the list slides up, then the search screen opens) and types a key. */
    private static SearchContactActivity search(ClassContactsActivity contacts, String key) {
        // Focusing the search box starts the slide, and the search screen is opened from it.
        // idleFor then lets delayed work posted after typing run before the results are read.
        contacts.findViewById(R.id.etSearchKey).requestFocus();
        SearchContactActivity search = AppDriver.follow(contacts, SearchContactActivity.class);
        AppDriver.type(search, R.id.tvKeyword, key);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return search;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // With a null text, the first view of the type found depth first is returned.
        return find(view, type, null);
    }

    /** The first view of this type, or the first whose texts are exactly this text followed by '|'. */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        // The view itself is checked before its children, so an outer match wins over any inner
        // one.
        if (type.isInstance(view) && (text == null || AppDriver.texts(view).equals(text + "|"))) {
            return type.cast(view);
        }
        // Testing instanceof in the loop condition ends the loop at once for leaf views, and makes
        // the casts inside it valid.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
