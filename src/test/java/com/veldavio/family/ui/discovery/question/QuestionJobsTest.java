/*
 * Robolectric tests for the question-and-answer screens reached from the discovery tab, all driven
 * through AppDriver against a backend reset before each test. Private helpers act as user
 * gestures. openQa logs in and opens QuestionMainActivity, tab switches its tabs, and row and
 * shown scroll or read ListViews. pull drags a list's refresh layout, and until moves the main
 * looper's clock forward 100 ms at a time until a condition holds. post and ask send HTTP requests
 * carrying the logged-in account's token to seed more questions and comments, so they must run
 * after openQa. Assertions read list titles, view texts, toasts and rows of backend tables.
 */
package com.veldavio.family.ui.discovery.question;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.family.AppDriver;
import com.veldavio.family.R;
import com.veldavio.family.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J37-J39: questions and answers, from the discovery tab, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QuestionJobsTest {

    /**
     * The title of the question at position 4 of the all-questions list, the one openAnswer(qa, 4)
     * opens.
     */
    private static final String Q1 = "孩子写作业拖拉怎么办?";

    @Before
    public void resetBackend() {
        // Resetting keeps the seeded counts fixed: 5 questions, 3 comments, 1 own question for the
        // first account.
        AppDriver.backend().reset();
    }

    /** J37: the three tabs, the end of the list, and a search whose result opens its answer. */
    @Test
    public void tabsListQuestionsAndSearchFindsByKeyword() {
        QuestionMainActivity qa = openQa("13800000001");
        // shown waits until exactly five rows are present, so this compares the whole first list,
        // newest first.
        assertEquals(Arrays.asList("孩子晚上不肯按时睡觉", "一年级的孩子需要报辅导班吗?", "孩子不爱吃蔬菜怎么办?",
                "如何培养孩子的阅读习惯?", Q1), shown(qa, R.id.lvOtherQuestion, 5));
        tab(qa, 1);
        assertEquals(Arrays.asList("孩子不爱吃蔬菜怎么办?"), shown(qa, R.id.lvMyQuestion, 1));
        tab(qa, 2);
        assertEquals(Arrays.asList("如何培养孩子的阅读习惯?"), shown(qa, R.id.lvMyCollect, 1));

        AppDriver.click(qa, R.id.etSearchKey);
        SearchQuestionActivity search = AppDriver.follow(qa, SearchQuestionActivity.class);
        search(search, "阅读");
        assertEquals(Arrays.asList("如何培养孩子的阅读习惯?"), shown(search, R.id.lvOrg, 1));
        row(search, R.id.lvOrg, 0).findViewById(R.id.llAll).performClick();
        AnswerActivity answer = AppDriver.follow(search, AnswerActivity.class);
        AppDriver.click(answer, R.id.ivCollect);
        // This question is already in this account's favourites (tab 2 above), so tapping the star
        // removes it and the count drops to 0.
        until(() -> "0".equals(AppDriver.text(answer, R.id.tvCollectNum)));
        search(search, "游泳");
        // A keyword with no match shows the no-result layout instead of rows.
        until(() -> search.findViewById(R.id.lyNoResult).isShown());
    }

    /** J38: a question asked shows in "mine" and, after a pull down, at the top of all questions. */
    @Test
    public void askedQuestionShowsInMineAndAfterRefresh() {
        QuestionMainActivity qa = openQa("13800000001");
        AppDriver.click(qa, R.id.ivAdd);
        AddQuestionActivity add = AppDriver.follow(qa, AddQuestionActivity.class);
        AppDriver.type(add, R.id.etTitle, "   "); // passes the screen's own check, the backend refuses it
        AppDriver.type(add, R.id.etDes, "书包里的东西经常忘带。");
        AppDriver.click(add, R.id.tvOperator);
        AppDriver.awaitToast("请填写问题的标题");
        assertFalse(add.isFinishing());
        AppDriver.type(add, R.id.etTitle, "孩子总是丢三落四怎么办?");
        AppDriver.click(add, R.id.tvOperator);
        AppDriver.awaitToast("成功发起提问,请等候回复");
        assertTrue(add.isFinishing());
        // Index 5 is the sixth row, the question just asked after the five seeded ones; accountId
        // 1 is the logged-in account.
        JsonNode asked = AppDriver.backend().table("questions").get(5);
        assertEquals(1, asked.get("accountId").asInt());
        assertEquals("书包里的东西经常忘带。", asked.get("description").asText());

        tab(qa, 1);
        assertEquals("孩子总是丢三落四怎么办?", shown(qa, R.id.lvMyQuestion, 2).get(0));
        tab(qa, 0);
        // The all-questions tab does not reload on a tab switch; the pull down refreshes it so the
        // new question comes first among 6.
        pull(qa, R.id.lvOtherQuestion, false);
        assertEquals("孩子总是丢三落四怎么办?", shown(qa, R.id.lvOtherQuestion, 6).get(0));
    }

    @Test
    public void emptyTitleIsRefused() {
        QuestionMainActivity qa = openQa("13800000001");
        AppDriver.click(qa, R.id.ivAdd);
        AddQuestionActivity add = AppDriver.follow(qa, AddQuestionActivity.class);
        AppDriver.type(add, R.id.etDes, "只有描述");
        AppDriver.click(add, R.id.tvOperator);
        AppDriver.settle();
        assertEquals("问题标题不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        // The table still holds the five seeded questions, so the empty title is refused before
        // anything is stored.
        assertEquals(5, AppDriver.backend().table("questions").size());
    }

    /** J39: the answer view: page, likes, favourite, comment, share; then the answer detail screen. */
    @Test
    public void answerViewLikesFavoursCommentsSharesAndOpensDetail() throws Exception {
        // Another account is used here, whose like and favourite state lets the counts below rise
        // from 2 to 3 and from 1 to 2.
        QuestionMainActivity qa = openQa("13800000008");
        shown(qa, R.id.lvOtherQuestion, 5);
        AnswerActivity answer = openAnswer(qa, 4);
        assertEquals(Q1, AppDriver.text(answer, R.id.tvQuestion));
        assertEquals("王芳", AppDriver.text(answer, R.id.tvName));
        // The web view loads the answer page for question id 1.
        assertEquals("http://api.example:21410/qa/answer.html?questionId=1",
                shadowOf((WebView) answer.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(Arrays.asList("学到了。", "我家孩子也是这样,谢谢老师的建议。"), shown(answer, R.id.lvComment, 2, R.id.tvComment));

        AppDriver.click(answer, R.id.ivLike);
        until(() -> "3".equals(AppDriver.text(answer, R.id.tvLikeNum)));
        AppDriver.click(answer, R.id.ivCollect);
        until(() -> "2".equals(AppDriver.text(answer, R.id.tvCollectNum)));
        tab(qa, 2);
        assertEquals(Arrays.asList(Q1), shown(qa, R.id.lvMyCollect, 1));
        row(answer, R.id.lvComment, 0).findViewById(R.id.ivLike).performClick();
        until(() -> "1".equals(((TextView) row(answer, R.id.lvComment, 0).findViewById(R.id.tvLikeNum)).getText().toString()));
        // Index 2 is the third approval, since two are seeded; it must point at the comment that
        // was liked.
        assertEquals(2, AppDriver.backend().table("commentApprovals").get(2).get("commentId").asInt());

        AppDriver.click(answer, R.id.btnComment);
        Dialog input = AppDriver.shownDialogWith(R.id.etInput);
        ((TextView) input.findViewById(R.id.etInput)).setText("谢谢老师,试试看。");
        input.findViewById(R.id.tvSend).performClick();
        // The new comment is shown at the top among 3 rows, and the heading count follows.
        until(() -> shown(answer, R.id.lvComment, 3, R.id.tvComment).get(0).equals("谢谢老师,试试看。"));
        assertEquals("3讨论", AppDriver.text(answer, R.id.tvCommentNum));

        AppDriver.click(answer, R.id.ivOperator);
        // The share dialog's option leads to a confirmation alert; confirming it gives the success
        // toast.
        AppDriver.shownDialogWith(R.id.ivWeiXin).findViewById(R.id.ivWeiXin).performClick();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.awaitToast("微信分享成功，获得1朵小红花");

        JsonNode share = AppDriver.backend().table("shares").get(0);
        assertEquals("QUESTION", share.get("type").asText());
        // The share is recorded with type QUESTION and the question's id.
        assertEquals(1, share.get("shareId").asInt());
        // the page reports a tall content: the link to the whole answer shows
        Object page = shadowOf((WebView) answer.findViewById(R.id.webView)).getJavascriptInterface("HTMLOUT");
        // getContentWidth is private to the page bridge registered as HTMLOUT, so it is called by
        // reflection, as the page's script would call it. The value 900 counts as tall content and
        // shows the link to the full answer.
        Method report = page.getClass().getDeclaredMethod("getContentWidth", String.class);
        report.setAccessible(true);
        report.invoke(page, "900");
        until(() -> answer.findViewById(R.id.tvLookDetail).getVisibility() == View.VISIBLE);
        AppDriver.click(answer, R.id.tvLookDetail);
        Intent opened = AppDriver.nextIntent(answer);
        // The detail screen is built from the captured intent rather than followed, so its result
        // intent can be read after back.
        AnswerDetailActivity detail = Robolectric.buildActivity(AnswerDetailActivity.class, opened).setup().get();
        assertEquals("赞赏3", AppDriver.text(detail, R.id.tvLikeNum));
        AppDriver.click(detail, R.id.llLike);
        // The detail screen toggles the like and the favourite off again: 3 drops to 2, and 2
        // drops to 1.
        until(() -> "赞赏2".equals(AppDriver.text(detail, R.id.tvLikeNum)));
        AppDriver.click(detail, R.id.llCollect);
        until(() -> "收藏1".equals(AppDriver.text(detail, R.id.tvCollectNum)));
        detail.onBackPressed();
        // Feeding the detail's result back with request code 10005 lets the answer screen take
        // over the detail's counts.
        shadowOf(answer).receiveResult(opened, 10005, shadowOf(detail).getResultIntent());
        assertEquals("2", AppDriver.text(answer, R.id.tvLikeNum));
        assertEquals("1", AppDriver.text(answer, R.id.tvCollectNum));
    }

    @Test
    public void emptyCommentIsRefused() {
        QuestionMainActivity qa = openQa("13800000008");
        shown(qa, R.id.lvOtherQuestion, 5);
        AnswerActivity answer = openAnswer(qa, 4);
        AppDriver.click(answer, R.id.btnComment);
        AppDriver.shownDialogWith(R.id.tvSend).findViewById(R.id.tvSend).performClick();
        AppDriver.settle();
        assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
        // Still the three seeded comments, so the empty comment never reached the backend.
        assertEquals(3, AppDriver.backend().table("comments").size());
    }

    /** Pulling up past the last page of questions, then of comments, says there is no more. */
    @Test
    public void lastPageSaysNoMore() {
        QuestionMainActivity qa = openQa("13800000001");
        shown(qa, R.id.lvOtherQuestion, 5);
        // With only five questions there is no second page, so the pull up gets the toast and the
        // list stays at 5.
        pull(qa, R.id.lvOtherQuestion, true);
        AppDriver.awaitToast("没有更多提问了");
        assertEquals(5, shown(qa, R.id.lvOtherQuestion, 5).size());
        AnswerActivity answer = openAnswer(qa, 4);
        shown(answer, R.id.lvComment, 2, R.id.tvComment);
        pull(answer, R.id.lvComment, true);
        AppDriver.awaitToast("没有更多评论了");
    }

    /** J37: after paging "mine", leaving the tab and coming back, a pull up reaches the last page again. */
    @Test
    public void myQuestionsPageAgainAfterComingBack() throws Exception {
        QuestionMainActivity qa = openQa("13800000001");
        // 21 new questions plus the account's one seeded question make 22. The first page shows
        // 20, and one pull up brings the remaining 2.
        for (int i = 1; i <= 21; i++) {
            post("/v1/qa/question/post", "{\"title\":\"问题" + i + "\",\"description\":\"\"}");
        }
        tab(qa, 1);
        shown(qa, R.id.lvMyQuestion, 20);
        pull(qa, R.id.lvMyQuestion, true);
        shown(qa, R.id.lvMyQuestion, 22);
        tab(qa, 0);
        tab(qa, 1);
        // Coming back reloads mine from the first page, 20 rows, so paging starts over.
        shown(qa, R.id.lvMyQuestion, 20);
        pull(qa, R.id.lvMyQuestion, true);
        // Mine is newest first, so the last row, index 21, is the seeded question.
        assertEquals("孩子不爱吃蔬菜怎么办?", shown(qa, R.id.lvMyQuestion, 22).get(21));
    }

    /** J39: a comment posted after a pull up shows at the top of the list, reloaded from its first page. */
    @Test
    public void commentAfterPullUpShowsAtTheTop() throws Exception {
        QuestionMainActivity qa = openQa("13800000001");
        // 20 new comments plus the 2 seeded ones make 22 on question 1, more than one 20-row page.
        for (int i = 1; i <= 20; i++) {
            post("/v1/qa/discuss", "{\"questionId\":1,\"childId\":1,\"content\":\"评论" + i + "\"}");
        }
        shown(qa, R.id.lvOtherQuestion, 5);
        pull(qa, R.id.lvOtherQuestion, false); // the list shows the new count
        AppDriver.settle();
        AnswerActivity answer = openAnswer(qa, 4);
        shown(answer, R.id.lvComment, 20, R.id.tvComment);
        pull(answer, R.id.lvComment, true);
        shown(answer, R.id.lvComment, 22, R.id.tvComment);

        AppDriver.click(answer, R.id.btnComment);
        Dialog input = AppDriver.shownDialogWith(R.id.etInput);
        ((TextView) input.findViewById(R.id.etInput)).setText("新评论");
        input.findViewById(R.id.tvSend).performClick();
        // 22 plus the new comment gives 23 in the heading.
        until(() -> "23讨论".equals(AppDriver.text(answer, R.id.tvCommentNum)));
        // After sending, the comments reload from their first page: 20 rows, with the new one
        // first.
        assertEquals("新评论", shown(answer, R.id.lvComment, 20, R.id.tvComment).get(0));
    }

    /** J37: after a pull up past the last page, a question asked since comes with the next pull up, in all and in mine. */
    @Test
    public void pullUpAfterTheLastPageBringsLaterQuestions() throws Exception {
        QuestionMainActivity qa = openQa("13800000001");
        // 15 asked plus 5 seeded make 20, exactly one page, so the pull up after it finds nothing
        // more. One more question makes 21, which the next pull up brings.
        ask(15);
        pull(qa, R.id.lvOtherQuestion, false);
        shown(qa, R.id.lvOtherQuestion, 20);
        pull(qa, R.id.lvOtherQuestion, true);
        AppDriver.awaitToast("没有更多提问了");
        ask(1);
        pull(qa, R.id.lvOtherQuestion, true);
        shown(qa, R.id.lvOtherQuestion, 21);

        // Mine now has 1 seeded, 15 and 1 asked, plus these 3, making 20, one full page.
        ask(3);
        tab(qa, 1);
        shown(qa, R.id.lvMyQuestion, 20);
        // Clearing the earlier toast makes awaitToast wait for the new one.
        ShadowToast.reset();
        pull(qa, R.id.lvMyQuestion, true);
        AppDriver.awaitToast("没有更多提问了");
        ask(1);
        pull(qa, R.id.lvMyQuestion, true);
        shown(qa, R.id.lvMyQuestion, 21);
    }

    /** Leaving the questions while a pull up at the end of "mine" is on its way closes them quietly. */
    @Test
    public void leavingWhileMoreOfMineLoadsDoesNotCrash() {
        MainActivity main = AppDriver.loginHome("13800000001");
        AppDriver.mainTab(main, 3).performClick();
        until(() -> main.findViewById(R.id.lyDiscoveryQuestion) != null);
        AppDriver.click(main, R.id.lyDiscoveryQuestion);
        // A controller lets the test drive the screen's lifecycle down to destroy while the
        // pull-up request is still pending.
        ActivityController<QuestionMainActivity> screen =
                Robolectric.buildActivity(QuestionMainActivity.class, AppDriver.nextIntent(main)).setup();
        tab(screen.get(), 1);
        shown(screen.get(), R.id.lvMyQuestion, 1);
        pull(screen.get(), R.id.lvMyQuestion, true);
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        // settle delivers the pending response after destroy; the test passes if that raises
        // nothing.
        AppDriver.settle();
        assertTrue(screen.get().isDestroyed());
    }

    /** Sends what the app sends for the account that is logged in: a JSON body and its accessToken. */
    private static void post(String path, String json) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("https://api.example:21410" + path).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        // The token is read from preferences that login writes, so post only acts as the logged-in
        // account after openQa.
        http.setRequestProperty("accessToken", PreferenceManager.getInstance().getString("accessToken", ""));
        // The body is sent as UTF-8 so the Chinese titles reach the backend intact.
        http.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        // getResponseCode sends the request and waits, so the data exists once post returns.
        assertEquals(200, http.getResponseCode());
        http.disconnect();
    }

    /**
     * Each call adds one question with the same title and an empty description to the logged-in
     * account.
     */
    private static void ask(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            post("/v1/qa/question/post", "{\"title\":\"问题\",\"description\":\"\"}");
        }
    }

    // ---- the user's gestures

    private static QuestionMainActivity openQa(String phone) {
        MainActivity main = AppDriver.loginHome(phone);
        // The discovery tab's views are inflated after the tab click, so the entry is awaited
        // before it is clicked.
        AppDriver.mainTab(main, 3).performClick();
        until(() -> main.findViewById(R.id.lyDiscoveryQuestion) != null);
        AppDriver.click(main, R.id.lyDiscoveryQuestion);
        return AppDriver.follow(main, QuestionMainActivity.class);
    }

    /**
     * The tab layout's first child holds the tab views, so position picks one tab; idle runs the
     * work the switch posts.
     */
    private static void tab(QuestionMainActivity qa, int position) {
        ((ViewGroup) ((ViewGroup) qa.findViewById(R.id.tabLayout)).getChildAt(0)).getChildAt(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AnswerActivity openAnswer(QuestionMainActivity qa, int position) {
        row(qa, R.id.lvOtherQuestion, position).findViewById(R.id.llAll).performClick();
        return AppDriver.follow(qa, AnswerActivity.class);
    }

    /**
     * Fires the keyboard's search action on the keyword box, as pressing search on the keyboard
     * would.
     */
    private static void search(SearchQuestionActivity search, String keyword) {
        AppDriver.type(search, R.id.tvKeyword, keyword);
        ((TextView) search.findViewById(R.id.tvKeyword)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Scrolls the list to the row (headers not counted) and returns its view. */
    private static View row(Activity screen, int listId, int position) {
        ListView list = (ListView) screen.findViewById(listId);
        // ListView positions count header views, so with one header, row 4 is position 5.
        int at = position + list.getHeaderViewsCount();
        list.setSelection(at);
        until(() -> list.getFirstVisiblePosition() <= at && at <= list.getLastVisiblePosition());
        // getChildAt takes an index among the laid-out rows, hence the offset from the first
        // visible position.
        return list.getChildAt(at - list.getFirstVisiblePosition());
    }

    /** Waits for the list to show this many rows and returns the question titles it shows. */
    private static List<String> shown(Activity screen, int listId, int count) {
        return shown(screen, listId, count, R.id.tvQuestion);
    }

    /**
     * Each row is rebuilt from the adapter with no convertView, so all rows are read, not just the
     * visible ones. Rows without the text view, such as headers, are skipped. The list is refilled
     * each round, and only the list of the final round is returned.
     */
    private static List<String> shown(Activity screen, int listId, int count, int textId) {
        ListView list = (ListView) screen.findViewById(listId);
        List<String> texts = new ArrayList<>();
        until(() -> {
            texts.clear();
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                View view = list.getAdapter().getView(i, null, list).findViewById(textId);
                if (view != null) {
                    texts.add(((TextView) view).getText().toString());
                }
            }
            return list.isShown() && texts.size() == count;
        });
        return texts;
    }

    /** Drags a finger across the list's refresh layout: up at its end (more), or down at its top (refresh). */
    private static void pull(Activity screen, int listId, boolean up) {
        ListView list = (ListView) screen.findViewById(listId);
        // The list is first scrolled fully to its end or top, so the drag reaches the refresh
        // layout instead of scrolling the list.
        list.setSelection(up ? list.getCount() - 1 : 0);
        until(() -> !list.canScrollVertically(up ? 1 : -1));
        // The list's parent is taken to be the refresh layout that the gesture goes to.
        View layout = (View) list.getParent();
        float x = layout.getWidth() / 2f;
        // The drag starts 5 px inside the edge and makes 10 moves of 40 px, 400 px in all, toward
        // the other edge, 10 ms apart, ending at 110 ms.
        float from = up ? layout.getHeight() - 5 : 5;
        float step = (up ? -1 : 1) * 40;
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, from + i * step, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, from + 10 * step, 0));
    }

    /** Like AppDriver.idleUntil, but lets the clock run so that delayed work (layout, timers) happens too. */
    private static void until(Callable<Boolean> condition) {
        // Each round moves the clock 100 ms before checking, so posted delays and animations run
        // out while waiting.
        AppDriver.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }
}
