/*
 * Shows one question with its answer and lets the user like or favorite the answer, share the
 * question, and read, like and post comments. onCreate builds the views and dialogs, fills the
 * header from the QuestionAck passed in the intent, loads the answer page into a WebView and loads
 * the first page of comments after a short delay. The page reports its size through a JavaScript
 * bridge, and the main-thread handler resizes the WebView from that value. Each server call is a
 * Volley JSON request that sends the stored accessToken header and reads resultStatus, resultData
 * and errorMessage from the reply. After a successful like, favorite or comment, the code updates
 * the shared questionAck and answer objects and posts message 1 to the static handler of the list
 * screen named by the isFrom extra.
 */
package com.veldavio.family.ui.discovery.question;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.BounceInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.widgets.refresh.view.SwipyRefreshLayout;
import com.veldavio.common.widgets.refresh.view.SwipyRefreshLayoutDirection;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.DateTimeUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.family.FamilyApplication;
import com.veldavio.family.R;
import com.veldavio.family.bean.Answer;
import com.veldavio.family.bean.Child;
import com.veldavio.family.bean.Comment;
import com.veldavio.family.bean.QuestionAck;
import com.veldavio.family.bean.UserProfile;
import com.veldavio.family.constant.RequestCode;
import com.veldavio.family.ui.BaseActivity;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the header, dialog and title-bar buttons, and its own
 * pull-to-refresh listener for loading further comment pages.
 */
public class AnswerActivity extends BaseActivity implements SwipyRefreshLayout.OnRefreshListener {

    private static final String TAG = AnswerActivity.class.getSimpleName();
    private TextView tvQuestion;
    private TextView tvQuestionDetail;
    private SystemBarTintManager tintManager;
    private LinearLayout lyContent;
    /**
     * Filled with the default display's metrics in initViews.
     */
    private DisplayMetrics metrics = new DisplayMetrics();
    /**
     * Holds the layout params of lyContent, read once in initViews.
     */
    private ViewGroup.LayoutParams lp;
    private View decorView;
    /**
     * Set by globalLayoutListener from the ratio of the visible frame to the decor view height.
     * The input dialog's dismiss listener reads it to decide whether the keyboard is still up.
     */
    private boolean keyboardHidden;
    private ImageView ivFamAvatar;
    /**
     * The question being shown. It comes from the "question" intent extra and is replaced by the
     * copy returned from AnswerDetailActivity. Its question id keys every request made here.
     */
    private QuestionAck questionAck;
    private TextView tvFamName;
    private ImageView ivLike;
    private TextView tvLikeNum;
    private TextView tvCollectNum;
    private TextView tvCommentNum;
    private Dialog shareDialog;
    private ImageView ivWeiXin;
    private ImageView ivFriend;
    private ImageView ivQQ;
    private ImageView ivQQZone;
    private ImageView ivSina;
    private ShareAction shareAction;
    private ImageView ivCollect;
    private InputMethodManager imm;
    private Button btnComment;
    private Dialog inputDialog;
    private TextView tvSend;
    private EditText etInput;
    private WebView webView;
    private TextView tvLookAll;
    private TextView tvTeaName;
    private TextView tvGrade;
    /**
     * The answer inside questionAck, or null when the question has no answer. The like and
     * favorite handlers change its counts and flags and then write it back into questionAck.
     */
    private Answer answer;
    private ImageView ivTeaAvatar;
    /**
     * Read from preferences with an empty-string default and sent as the accessToken header on
     * every request.
     */
    private String accessToken;
    /**
     * Display label of the share platform last chosen. The share callbacks and postShare use it in
     * their toasts.
     */
    private String shareChannel;
    private LinearLayout llLook;
    private LinearLayout llNodata;
    private LinearLayout llAnswer;
    private ListView lvComment;
    private UserProfile userProfile;
    private Child child;
    private CommonAdapter<Comment> adapterComment;
    private SwipyRefreshLayout mSwipyRefreshLayout;
    /**
     * Last comment page merged into listComment. A bottom pull asks for startIndex + 1, and the
     * value only advances when a later page actually returns data.
     */
    private int startIndex = 1;
    /**
     * Passed to dataOption as the refresh type. dataOption handles every type the same way.
     */
    private final int TOP_REFRESH = 1;
    private final int BOTTOM_REFRESH = 2;
    /**
     * Backing list of the comment adapter. Page 1 replaces its contents, and later pages are
     * appended to it.
     */
    private List<Comment> listComment = new ArrayList<>();
    /**
     * Parsed result of the most recent comment-list response, before it is merged into
     * listComment.
     */
    private List<Comment> tempComment = new ArrayList<>();
    /**
     * Name of the list screen that opened this one. It decides which static fragment handler gets
     * notified after an update.
     */
    private String isFrom;
    /**
     * Avatar inside the comment input dialog. ivMyAvatar is the one in the header, and both show
     * the same avatar string.
     */
    private ImageView ivAvatar;
    private ImageView ivMyAvatar;
    /**
     * Footer placed under the header when there are no comments. It is removed again once comments
     * arrive.
     */
    private View emptyView;

    /**
     * Created on the main thread, so its messages run on the UI thread. That matters because the
     * JavaScript bridge calls getContentWidth on a WebView background thread, and views may only
     * be touched from the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj carries a boxed Integer set in getContentWidth. The cast unboxes it to the
            // new WebView height in pixels.
            ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
            layoutParams.height = (int) msg.obj;
            webView.setLayoutParams(layoutParams);
            webView.requestLayout();
            // what 1 means the content was clamped, so the link to the full answer is shown. what
            // 2 means the content fit, so the link is hidden.
            switch (msg.what) {
                case 1:
                    tvLookAll.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    tvLookAll.setVisibility(View.GONE);
                    break;
                default:
            }
            Log.e(TAG, "height:" + msg.obj);
        }
    };
    /**
     * Avatar URL for the current user. It starts empty and initDatas fills it from the child or,
     * failing that, the user profile.
     */
    private String avatar = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer);
        // Used to show the keyboard for the comment dialog and to toggle it after the dialog
        // closes.
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        initViews();
        initDatas();
        initWebView();
        initAdapter();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initCommentDatas();
            }
        }, 300);
    }

    /**
     * Sets up the tinted system bars and builds the share and comment-input dialogs. It also
     * inflates the list header holding the question, the answer WebView and the
     * like/favorite/comment controls, and wires every clickable view to onClick.
     */
    private void initViews() {
        setHeadTitle("回答");
        showBack(true);
        tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setNavigationBarTintColor(getResources().getColor(R.color.black));
        tintManager.setStatusBarTintColor(getResources().getColor(R.color.blue));

        lyContent = findViewById(R.id.lyContent);
        // The metrics are read once here and are not refreshed on rotation.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        lp = lyContent.getLayoutParams();
        decorView = getWindow().getDecorView();

        // Tapping outside cannot close the share dialog. It closes through ivClose, a share error,
        // or the postShare response.
        shareDialog = new Dialog(this, R.style.customDialog);
        shareDialog.setContentView(R.layout.dialog_share_answer);
        shareDialog.setCanceledOnTouchOutside(false);
        Window window = shareDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.dialog_slide_top_in_out_right);

        inputDialog = new Dialog(this, R.style.customDialog);
        LayoutInflater inflater = LayoutInflater.from(this);
        View inputView = inflater.inflate(R.layout.dialog_comment_input, null);
        ivAvatar = inputView.findViewById(R.id.cvAvatar);
        inputDialog.setContentView(inputView);
        inputDialog.setCanceledOnTouchOutside(true);
        // 50 ms after the dialog closes, if globalLayoutListener has not flagged the keyboard as
        // hidden, toggleSoftInput is used to flip the still-visible keyboard closed.
        inputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (!keyboardHidden)
                            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                }, 50);
            }
        });
        // Pins the input dialog to the bottom of the screen so it sits above the keyboard.
        inputDialog.getWindow().setGravity(Gravity.BOTTOM);
        etInput = inputView.findViewById(R.id.etInput);
        tvSend = inputView.findViewById(R.id.tvSend);
        // Send is handled in onClick under R.id.tvSend.
        tvSend.setOnClickListener(this);

        LinearLayout llInput = inputView.findViewById(R.id.llInput);
        ViewGroup.LayoutParams layout = llInput.getLayoutParams();
        // Widens the input row to the application-wide width value. The same params object is then
        // set on the inflated root view.
        layout.width = (int) FamilyApplication.width;

        inputView.setLayoutParams(layout);

        View ivClose = shareDialog.findViewById(R.id.ivClose);
        ivWeiXin = shareDialog.findViewById(R.id.ivWeiXin);
        ivFriend = shareDialog.findViewById(R.id.ivFriend);
        ivQQ = shareDialog.findViewById(R.id.ivQQ);
        ivQQZone = shareDialog.findViewById(R.id.ivQQZone);
        ivSina = shareDialog.findViewById(R.id.ivSina);
        ivClose.setOnClickListener(this);
        ivWeiXin.setOnClickListener(this);
        ivFriend.setOnClickListener(this);
        ivQQ.setOnClickListener(this);
        ivQQZone.setOnClickListener(this);
        ivSina.setOnClickListener(this);

        mSwipyRefreshLayout = findViewById(R.id.main_SwipyRefreshLayout);
        mSwipyRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.blue));
        mSwipyRefreshLayout.setOnRefreshListener(this);

        // Inflated without a parent and added to the list as a header view, so it scrolls together
        // with the comments.
        View headerView = LayoutInflater.from(this).inflate(R.layout.header_answer, null);
        ivFamAvatar = headerView.findViewById(R.id.cvFamAvatar);
        ivTeaAvatar = headerView.findViewById(R.id.cvTeaAvatar);
        ivLike = headerView.findViewById(R.id.ivLike);
        ivCollect = headerView.findViewById(R.id.ivCollect);
        ivMyAvatar = headerView.findViewById(R.id.cvAvatar);
        tvFamName = headerView.findViewById(R.id.tvFamName);
        tvTeaName = headerView.findViewById(R.id.tvName);
        tvGrade = headerView.findViewById(R.id.tvGrade);
        tvQuestion = headerView.findViewById(R.id.tvQuestion);
        tvQuestionDetail = headerView.findViewById(R.id.tvQuestionDetail);
        tvLikeNum = headerView.findViewById(R.id.tvLikeNum);
        tvCollectNum = headerView.findViewById(R.id.tvCollectNum);
        tvCommentNum = headerView.findViewById(R.id.tvCommentNum);
        tvLookAll = headerView.findViewById(R.id.tvLookDetail);
        webView = headerView.findViewById(R.id.webView);
        btnComment = headerView.findViewById(R.id.btnComment);
        btnComment.setOnClickListener(this);
        llLook = headerView.findViewById(R.id.llLook);
        llNodata = headerView.findViewById(R.id.llNodata);
        llAnswer = headerView.findViewById(R.id.llAnswer);

        lvComment = findViewById(R.id.lvComment);
        emptyView = LayoutInflater.from(this).inflate(R.layout.listview_empty_view, null);
        // The header is added before any adapter is set. The adapter is first set to null and then
        // replaced in initAdapter and refreshUI.
        lvComment.addHeaderView(headerView);
        lvComment.setAdapter(null);
        ivFamAvatar.setOnClickListener(this);
        ivLike.setOnClickListener(this);
        tvLookAll.setOnClickListener(this);
        ivCollect.setOnClickListener(this);
    }

    /**
     * Configures the WebView that shows the answer page and gets the page's size back through the
     * JavaScript bridge. The view does not take any touch input.
     */
    private void initWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(true);
        // Uses a cached copy of the page when one exists, even if it has expired, and only goes to
        // the network otherwise.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // The name "HTMLOUT" must match the window.HTMLOUT object that the script in
        // onPageFinished calls.
        webView.addJavascriptInterface(new JavaScriptInterface(), "HTMLOUT");
        webView.setWebViewClient(new WebViewClient() {

            // Loads every navigation inside this WebView itself and returns true, so no other app
            // is asked to open the link.
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                Log.e(TAG, "load url:" + url);
                view.loadUrl(url);
                return true;
            }

            public void onPageFinished(WebView view, String url) {
                // Once the page has loaded, the script passes the root element's scrollWidth to
                // getContentWidth, which treats the number as the height to give the WebView.
                webView.loadUrl("javascript:window.HTMLOUT.getContentWidth(document.getElementsByTagName('html')[0].scrollWidth);");
                super.onPageFinished(view, url);
            }
        });
        // Returning true consumes every touch, so the WebView never scrolls, zooms or follows a
        // tap. Touches on it do not reach its own handling.
        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Bridge object exposed to page scripts as HTMLOUT. Its method runs off the UI thread and only
     * hands a message to handler.
     */
    class JavaScriptInterface {
        // Receives the page size from the loaded page; large content is clamped and the "look all" link shown
        @JavascriptInterface
        public void getContentWidth(String value) {
            // A null value is ignored, and a value that is not an integer is logged and dropped.
            // In both cases the WebView keeps its current height.
            if (value != null) {
                int height;
                try {
                    height = Integer.parseInt(value.trim());
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Invalid content width: " + value);
                    return;
                }
                Message msg = handler.obtainMessage();
                // The size is clamped. For example, a reported 500 exceeds 287, so the WebView
                // becomes 660 px tall and the full-answer link is shown (what 1). A reported 200
                // is used as is and the link is hidden (what 2).
                if (height > 287) {
                    msg.obj = 660;
                    msg.what = 1;
                } else {
                    msg.obj = height;
                    msg.what = 2;
                }
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Reads the intent extras and the stored token, profile and child, then fills the header. The
     * "question" extra is dereferenced without a null check, so callers must always supply it.
     */
    private void initDatas() {
        isFrom = getIntent().getStringExtra("isFrom");
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        questionAck = (QuestionAck) getIntent().getSerializableExtra("question");
        userProfile = (UserProfile) PreferenceManager.getInstance().get("userProfile", UserProfile.class);
        child = (Child) PreferenceManager.getInstance().get("child", Child.class);
        ImageLoader.getInstance().displayImage(questionAck.getAvatar(), ivFamAvatar);

        // The avatar comes from the child when one is stored, otherwise from the profile's default
        // avatar. If neither exists it stays the empty string.
        if (child != null) {
            avatar = child.getAvatar();
        } else if (userProfile != null) {
            avatar = userProfile.getDefaultAvatar();
            Log.e(TAG, "userProfile avatar---" + avatar);
        }
        ImageLoader.getInstance().displayImage(avatar, ivMyAvatar);
        ImageLoader.getInstance().displayImage(avatar, ivAvatar);

        tvFamName.setText(questionAck.getNickname());
        tvQuestion.setText(questionAck.getTitle());
        tvCommentNum.setText(questionAck.getCommentCount() + "讨论");
        if (StringUtils.isEmpty(questionAck.getDescription())) {
            tvQuestionDetail.setVisibility(View.GONE);
        } else {
            tvQuestionDetail.setVisibility(View.VISIBLE);
            tvQuestionDetail.setText(questionAck.getDescription());
        }

        // With an answer, this adds the title-bar share button, fills the teacher fields, loads
        // the answer page and shows the like/favorite state. Without one, only the no-data layout
        // is visible.
        answer = questionAck.getAnswer();
        if (answer != null) {
            showOperatorImage(true);
            setOperatorImage(R.drawable.icon_share_question);
            ((TextView) findViewById(R.id.tvOperatorWord)).setText("分享");
            setOperatorImageOnClickListener(this);
            ImageLoader.getInstance().displayImage(answer.getTeacherAvatar(), ivTeaAvatar);
            tvTeaName.setText(answer.getTeacherName());
            // The rank is only set when it is not empty, so the layout's default text stays
            // otherwise.
            if (!StringUtils.isEmpty(answer.getTeacherRank())) {
                tvGrade.setText(answer.getTeacherRank());
            }
            // Starts loading the answer page. Its finish triggers the size report handled by
            // JavaScriptInterface.
            webView.loadUrl(answer.getAnswerUrl());
            setStatus();
        } else {
            llNodata.setVisibility(View.VISIBLE);
            llLook.setVisibility(View.GONE);
            llAnswer.setVisibility(View.GONE);
        }
    }

    /**
     * Restarts paging from the first page. queryCommentList replaces the list when pageNo is 1.
     */
    private void initCommentDatas() {
        startIndex = 1;
        queryCommentList(startIndex);
    }

    private void addListData(int pageNo) {
        queryCommentList(pageNo);
    }

    /**
     * Every refreshType takes the default branch. The spinner is stopped right after the request
     * is queued, not when the response comes back.
     */
    private void dataOption(int refreshType, int pageNo) {
        switch (refreshType) {
            default:
                addListData(pageNo);
                mSwipyRefreshLayout.setRefreshing(false);
                break;
        }
    }

    /**
     * Copies answer's approval and favor counts into the header, and picks the selected or plain
     * icon and text color from the hasApproval and hasFavor flags. It needs answer to be non-null.
     */
    private void setStatus() {
        tvLikeNum.setText(answer.getApprovalCount() + "");
        tvCollectNum.setText(answer.getFavorCount() + "");
        if (answer.isHasApproval()) {
            ivLike.setImageResource(R.drawable.icon_smalllike_select_question);
            tvLikeNum.setTextColor(getResources().getColor(R.color.like_color));
        } else {
            ivLike.setImageResource(R.drawable.icon_smalllike_question);
            tvLikeNum.setTextColor(getResources().getColor(R.color.z5));
        }

        if (answer.isHasFavor()) {
            ivCollect.setImageResource(R.drawable.icon_smallcollect_select_question);
            tvCollectNum.setTextColor(getResources().getColor(R.color.collect_color));
        } else {
            ivCollect.setImageResource(R.drawable.icon_smallcollect_question);
            tvCollectNum.setTextColor(getResources().getColor(R.color.z5));
        }
    }

    /**
     * Central click dispatch by view id for the header controls, the input dialog's send button,
     * the share dialog icons and the title-bar share button.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.ivLike:
                playBounce(ivLike);
                playBounce(tvLikeNum);
                // Sends the opposite of the current like state. false marks it as an answer like,
                // and the position 0 is not used on that path.
                postApproval(!answer.isHasApproval(), false, 0);
                break;

            case R.id.ivCollect:
                playBounce(ivCollect);
                playBounce(tvCollectNum);
                postCollect(!answer.isHasFavor());
                break;

            case R.id.tvSend:
                // Blank input gets a toast and no request. Send stays disabled until postComment's
                // response or error re-enables it, so repeated taps cannot post the same text
                // twice.
                if (StringUtils.isEmpty(etInput.getText().toString())) {
                    CommonUtils.showToast(this, "评论内容不能为空");
                    return;
                }
                tvSend.setEnabled(false);
                postComment();
                break;

            case R.id.ivClose:
                shareDialog.dismiss();
                break;

            case R.id.ivWeiXin:
                // Each share icon sets the label used in later toasts and passes its platform plus
                // a channel key that selects how share() fills the content.
                shareChannel = "微信";
                share(SHARE_MEDIA.WEIXIN, "weixin");
                break;

            case R.id.ivFriend:
                shareChannel = "朋友圈";
                share(SHARE_MEDIA.WEIXIN_CIRCLE, "friends");
                break;

            case R.id.ivQQ:
                shareChannel = "QQ";
                share(SHARE_MEDIA.QQ, "qq");
                break;

            case R.id.ivQQZone:
                shareChannel = "QQ空间";
                share(SHARE_MEDIA.QZONE, "qzone");
                break;

            case R.id.ivSina:
                shareChannel = "新浪微博";
                share(SHARE_MEDIA.SINA, "weibo");
                break;

            case R.id.tvLookDetail:
                // Opens the full answer screen with the current question. The updated question it
                // returns is applied in onActivityResult.
                Intent intent = new Intent(this, AnswerDetailActivity.class);
                intent.putExtra("question", questionAck);
                intent.putExtra("isFrom", isFrom);
                startActivityForResult(intent, RequestCode.ANSWER_FOR_RESULT);
                break;

            case R.id.btnComment:
                // Refreshes the dialog avatar and shows the input dialog. The keyboard is forced
                // open 200 ms later, once the dialog's input field is on screen.
                ImageLoader.getInstance().displayImage(avatar, ivAvatar);
                inputDialog.show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imm.showSoftInput(etInput, InputMethodManager.SHOW_FORCED);
                    }
                }, 200);
                break;

            case R.id.ivOperator:
                // Title-bar share button, only present when initDatas found an answer.
                shareDialog.show();
                break;
        }
    }

    /**
     * Builds a new ShareAction for the chosen platform with the app logo as image and the
     * question's share link, then starts the share. The result arrives in umShareListener. For
     * "weibo", the fixed message and the link go into the text. For "friends", the question title
     * is both title and text. Every other channel gets a fixed title, the question title as text,
     * and the link as target URL.
     */
    private void share(SHARE_MEDIA shareMedia, String channel) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.logo);
        UMImage image = new UMImage(AnswerActivity.this, bitmap);
        // The share link carries only the question id.
        String shareUrl = String.format("http://share.app.example/family/share/qa_share.html?questionId=%s", questionAck.getQuestionId());
        String msg = "我刚刚发现一条挺好的问答，分享给大家";
        if (channel.equals("weibo")) {
            shareAction = new ShareAction(this);
            shareAction.setPlatform(shareMedia);
            shareAction.withMedia(image);
            shareAction.setCallback(umShareListener);
            shareAction.withText(msg + shareUrl);
        } else if (channel.equals("qq")) {
            shareAction = new ShareAction(this);
            shareAction.setPlatform(shareMedia);
            shareAction.withMedia(image);
            shareAction.withTitle("掌上家庭");
            shareAction.setCallback(umShareListener);
            shareAction.withText(questionAck.getTitle());
            shareAction.withTargetUrl(shareUrl);
        } else if (channel.equals("qzone")) {
            shareAction = new ShareAction(this);
            shareAction.setPlatform(shareMedia);
            shareAction.withMedia(image);
            shareAction.withTitle("掌上家庭");
            shareAction.setCallback(umShareListener);
            shareAction.withText(questionAck.getTitle());
            shareAction.withTargetUrl(shareUrl);
        } else if (channel.equals("friends")) {
            shareAction = new ShareAction(this);
            shareAction.setPlatform(shareMedia);
            shareAction.withMedia(image);
            shareAction.withTitle(questionAck.getTitle());
            shareAction.withText(questionAck.getTitle());
            shareAction.setCallback(umShareListener);
            shareAction.withTargetUrl(shareUrl);
        } else {
            shareAction = new ShareAction(this);
            shareAction.setPlatform(shareMedia);
            shareAction.withMedia(image);
            shareAction.withTitle("掌上家庭");
            shareAction.setCallback(umShareListener);
            shareAction.withText(questionAck.getTitle());
            shareAction.withTargetUrl(shareUrl);
        }
        shareAction.share();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code is accepted as long as data is present. The returned question replaces
        // the current one, and the header like/favorite state is redrawn from its answer.
        if (requestCode == RequestCode.ANSWER_FOR_RESULT && data != null) {
            questionAck = (QuestionAck) data.getSerializableExtra("question");
            if (questionAck != null) {
                answer = questionAck.getAnswer();
                setStatus();
            }
        }
    }

    /**
     * On success the share is reported to the server by postShare, whose response closes the
     * dialog. An error closes the dialog with a failure toast. A cancel only shows a toast and
     * leaves the dialog open.
     */
    UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            postShare();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            shareDialog.dismiss();
            CommonUtils.showToast(AnswerActivity.this, shareChannel + " 分享失败");
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            CommonUtils.showToast(AnswerActivity.this, shareChannel + " 分享取消");
        }
    };

    /**
     * Binds each Comment row: avatar, name, relative time, like state, comment text with
     * collapse/expand, and the teacher reply block. Rows are recycled, so every binding resets the
     * state it depends on.
     */
    private void initAdapter() {
        adapterComment = new CommonAdapter<Comment>(this, listComment, R.layout.listview_item_comment) {

            @Override
            public void convert(final ViewHolder holder, final Comment comment) {
                ImageLoader.getInstance().displayImage(comment.getAvatar(), (ImageView) holder.getView(R.id.cvAvatar));
                holder.setText(R.id.tvName, comment.getNickname());
                // The time shows as a string relative to now, built from the comment's time and
                // the current date.
                holder.setText(R.id.tvTime,
                        DateTimeUtils.getInstance().getUpdateDateString(
                                DateTimeUtils.toDate(comment.getCommentTime()), new Date()));
                final TextView tvLikeNum = holder.getView(R.id.tvLikeNum);
                tvLikeNum.setText(comment.getApprovalCount() + "");
                final ImageView ivLike = holder.getView(R.id.ivLike);

                if (comment.isHasApproval()) {
                    ivLike.setImageResource(R.drawable.icon_smalllike_select_question);
                    tvLikeNum.setTextColor(getResources().getColor(R.color.like_color));
                } else {
                    ivLike.setImageResource(R.drawable.icon_smalllike_question);
                    tvLikeNum.setTextColor(getResources().getColor(R.color.z5));
                }

                ivLike.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playBounce(ivLike);
                        playBounce(tvLikeNum);
                        // Likes this row's comment through postApproval in comment mode, passing
                        // the row position as the index into listComment.
                        postApproval(!comment.isHasApproval(), true, holder.getPosition());
                    }
                });
                final TextView tvComment = holder.getView(R.id.tvComment);
                tvComment.setText(comment.getComment());
                // A recycled row may have been collapsed to five lines before, so the limit is
                // lifted first so the line count below measures the full text.
                tvComment.setMaxLines(Integer.MAX_VALUE);

                final LinearLayout llLook = holder.getView(R.id.llLook);

                // Collapse long comments to five lines once they are laid out
                ViewTreeObserver vto = tvComment.getViewTreeObserver();
                // The listener removes itself, so it runs only once per binding, after layout and
                // before drawing. For example, a 7-line comment is cut to 5 lines and shows the
                // expand link, while a 3-line comment hides it. Returning true lets the frame
                // draw.
                vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        tvComment.getViewTreeObserver().removeOnPreDrawListener(this);
                        int lineCount = tvComment.getLineCount();
                        if (lineCount > 5) {
                            tvComment.setMaxLines(5);
                            llLook.setVisibility(View.VISIBLE);
                        } else {
                            llLook.setVisibility(View.GONE);
                        }
                        return true;
                    }
                });
                final TextView tvLook = holder.getView(R.id.tvLook);
                llLook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The link's own label stores the state. The expand label lifts the height
                        // limit and switches to the collapse label, and the other label clamps the
                        // text back to 5 lines.
                        if (tvLook.getText().toString().equals("查看全文")) {
                            tvComment.setMaxHeight(Integer.MAX_VALUE);
                            tvLook.setText("收起");
                        } else {
                            tvComment.setMaxLines(5);
                            tvLook.setText("查看全文");
                        }
                    }
                });

                //老师回复
                LinearLayout llReply = holder.getView(R.id.llReply);
                TextView tvReplyContent = holder.getView(R.id.tvReplyComment);
                TextView tvReplyTime = holder.getView(R.id.tvCommentTime);
                // The teacher reply block appears only when the comment has reply content. Its
                // time is then shown relative to now.
                if (StringUtils.isEmpty(comment.getReplyContent())) {
                    llReply.setVisibility(View.GONE);
                    tvReplyContent.setVisibility(View.GONE);
                } else {
                    llReply.setVisibility(View.VISIBLE);
                    tvReplyContent.setVisibility(View.VISIBLE);
                    tvReplyContent.setText(comment.getReplyContent());
                    tvReplyTime.setText(DateTimeUtils.getInstance().getUpdateDateString(
                            DateTimeUtils.toDate(comment.getReplyTime()), new Date()));
                }
            }
        };
        lvComment.setAdapter(adapterComment);
    }

    /**
     * Returns the height in pixels of the tight box around the glyphs of str drawn as one line
     * with textPaint. An empty string gives 0.
     */
    private int getTextViewHeight(String str, TextPaint textPaint) {
        Rect bounds = new Rect();
        textPaint.getTextBounds(str, 0, str.length(), bounds);
        return bounds.height();
    }


    /**
     * Sends a like or unlike for the answer, or for the comment at position when isCommentApproval
     * is true. On success it adjusts the local count and flag instead of reloading. The header
     * like button is disabled while the request is in flight, whichever target is liked.
     */
    private void postApproval(final boolean approvalStatus, final boolean isCommentApproval, final int position) {
        ivLike.setEnabled(false);
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("questionId", questionAck.getQuestionId());
        // Only comment likes send a commentId, taken from listComment at the given position.
        if (isCommentApproval)
            paramsMap.put("commentId", listComment.get(position).getCommentId());
        // The status is sent as the string "true" or "false", not as a JSON boolean, and type is
        // "ANSWER" or "COMMENT".
        paramsMap.put("status", approvalStatus ? "true" : "false");
        if (!isCommentApproval)
            paramsMap.put("type", "ANSWER");
        else
            paramsMap.put("type", "COMMENT");

        JSONObject jsonObj = new JSONObject(paramsMap);
        JsonObjectRequest request =
                new JsonObjectRequest(Request.Method.POST,
                        "https://api.app.example:21410/v1/qa/approve",
                        jsonObj,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject jsonObj) {
                                Log.e(TAG, "post like result:" + jsonObj.toString());
                                // The button is re-enabled before parsing, so every outcome,
                                // including a malformed reply, leaves it usable.
                                ivLike.setEnabled(true);
                                boolean resultStatus;
                                String errorMessage = "";
                                try {
                                    // All three keys must be present. If any is missing, the reply
                                    // is logged and dropped without a toast or a state change.
                                    resultStatus = jsonObj.getBoolean("resultStatus");
                                    jsonObj.getString("resultData");
                                    errorMessage = jsonObj.getString("errorMessage");
                                } catch (JSONException e) {
                                    Log.e(TAG, "Query class week task detail failed.", e);
                                    return;
                                }
                                if (!resultStatus) {
                                    CommonUtils.showToast(AnswerActivity.this, errorMessage);
                                } else {
                                    // Comment like: the count moves by one in the requested
                                    // direction and the flag is flipped. For example, liking a
                                    // comment with 3 likes makes it 4 with hasApproval true. The
                                    // adapter is then redrawn.
                                    if (isCommentApproval) {
                                        if (approvalStatus) {
                                            listComment.get(position).setApprovalCount(listComment.get(position).getApprovalCount() + 1);
                                        } else
                                            listComment.get(position).setApprovalCount(listComment.get(position).getApprovalCount() - 1);
                                        listComment.get(position).setHasApproval(!listComment.get(position).isHasApproval());
                                        adapterComment.setData(listComment);
                                        adapterComment.notifyDataSetChanged();
                                    } else {
                                        if (approvalStatus) {
                                            answer.setApprovalCount(answer.getApprovalCount() + 1);
                                        } else
                                            answer.setApprovalCount(answer.getApprovalCount() - 1);
                                        // Answer like: the changed answer is stored back into
                                        // questionAck so AnswerDetailActivity and the caller see
                                        // it. The header is redrawn, and the list screen named by
                                        // isFrom gets message 1 through its static handler.
                                        answer.setHasApproval(!answer.isHasApproval());
                                        questionAck.setAnswer(answer);
                                        setStatus();
                                        if (isFrom.equals("OtherQuestionFragment")) {
                                            OtherQuestionFragment.handler.sendEmptyMessage(1);
                                        } else if (isFrom.equals("MyQuestionFragment")) {
                                            MyQuestionFragment.handler.sendEmptyMessage(1);
                                        } else if (isFrom.equals("MyCollectFragment")) {
                                            MyCollectFragment.handler.sendEmptyMessage(1);
                                        }
                                    }
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError e) {
                                ivLike.setEnabled(true);
                                CommonUtils.showToast(AnswerActivity.this, "网络异常");
                            }
                        }
                ) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("accessToken", accessToken);
                        return headers;
                    }
                };
        requestQueue.add(request);
    }

    /**
     * Scales the view from 1 to 2 and back to 1 on both axes over 1000 ms with a bouncing curve,
     * as feedback for like and favorite taps.
     */
    public void playBounce(View v) {
        Log.e(TAG, "view:" + v.getId());
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(v, "scaleX", 1, 2, 1);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(v, "scaleY", 1, 2, 1);
        AnimatorSet animset = new AnimatorSet();
        animset.play(anim1).with(anim2);
        animset.setDuration(1000);
        animset.setInterpolator(new BounceInterpolator());
        animset.start();
    }

    /**
     * Sends a favorite or unfavorite for the answer. On success it adjusts the favor count and
     * flag locally and redraws the header. The favorite button stays disabled until a response or
     * error arrives.
     */
    private void postCollect(final boolean favorStatus) {
        ivCollect.setEnabled(false);
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("questionId", questionAck.getQuestionId());
        paramsMap.put("status", favorStatus ? "true" : "false");
        JSONObject jsonObj = new JSONObject(paramsMap);
        JsonObjectRequest request =
                new JsonObjectRequest(Request.Method.POST,
                        "https://api.app.example:21410/v1/qa/favor",
                        jsonObj,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject jsonObj) {
                                Log.e(TAG, "post collect result:" + jsonObj.toString());
                                ivCollect.setEnabled(true);
                                boolean resultStatus;
                                String errorMessage;
                                try {
                                    resultStatus = jsonObj.getBoolean("resultStatus");
                                    jsonObj.getString("resultData");
                                    errorMessage = jsonObj.getString("errorMessage");
                                } catch (JSONException e) {
                                    Log.e(TAG, "Query class week task detail failed.", e);
                                    return;
                                }
                                if (!resultStatus) {
                                    CommonUtils.showToast(AnswerActivity.this, errorMessage);
                                } else {
                                    // For example, favoriting an answer with 2 favorites makes it
                                    // 3 with hasFavor true. The updated answer goes back into
                                    // questionAck.
                                    if (favorStatus) {
                                        answer.setFavorCount(answer.getFavorCount() + 1);
                                    } else
                                        answer.setFavorCount(answer.getFavorCount() - 1);
                                    answer.setHasFavor(!answer.isHasFavor());
                                    questionAck.setAnswer(answer);
                                    setStatus();
                                    // The screen that opened this one is notified. When that was
                                    // not MyCollectFragment, MyCollectFragment is notified as
                                    // well, since its favorites list is affected by the change.
                                    if (isFrom.equals("OtherQuestionFragment")) {
                                        OtherQuestionFragment.handler.sendEmptyMessage(1);
                                        MyCollectFragment.handler.sendEmptyMessage(1);
                                    } else if (isFrom.equals("MyQuestionFragment")) {
                                        MyQuestionFragment.handler.sendEmptyMessage(1);
                                        MyCollectFragment.handler.sendEmptyMessage(1);
                                    } else if (isFrom.equals("MyCollectFragment")) {
                                        MyCollectFragment.handler.sendEmptyMessage(1);
                                    }
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError e) {
                                ivCollect.setEnabled(true);
                                CommonUtils.showToast(AnswerActivity.this, "网络异常");
                            }
                        }
                ) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("accessToken", accessToken);
                        return headers;
                    }
                };
        requestQueue.add(request);
    }

    /**
     * Reports a completed share of this question to the server. A studentId of 0 is sent when no
     * child is stored. The share dialog is dismissed as soon as any response or error arrives.
     */
    private void postShare() {
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("studentId", child == null ? 0 : child.getChildId());
        paramsMap.put("shareId", questionAck.getQuestionId());
        paramsMap.put("type", "QUESTION");

        JSONObject jsonObj = new JSONObject(paramsMap);
        JsonObjectRequest request =
                new JsonObjectRequest(Request.Method.POST,
                        "https://api.app.example:21410/v1/app/share/status",
                        jsonObj,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject jsonObj) {
                                shareDialog.dismiss();
                                Log.e(TAG, "post collect result:" + jsonObj.toString());
                                boolean resultStatus;
                                String errorMessage;
                                try {
                                    resultStatus = jsonObj.getBoolean("resultStatus");
                                    // resultData must be an integer here. If it or another key is
                                    // missing, the reply is only logged.
                                    int result = jsonObj.getInt("resultData");
                                    errorMessage = jsonObj.getString("errorMessage");
                                    if (!resultStatus) {
                                        CommonUtils.showToast(AnswerActivity.this, errorMessage);
                                    } else {
                                        // A positive result is put into the success toast as the
                                        // number of rewards earned. For example, 3 gives a toast
                                        // naming 3, while 0 gives the plain success toast.
                                        if (result > 0)
                                            CommonUtils.showToast(AnswerActivity.this, shareChannel + "分享成功，获得" + result + "朵小红花");
                                        else
                                            CommonUtils.showToast(AnswerActivity.this, shareChannel + "分享成功");
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, "Query class week task detail failed.", e);
                                    return;
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError e) {
                                shareDialog.dismiss();
                                CommonUtils.showToast(AnswerActivity.this, "网络异常");
                            }
                        }
                ) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("accessToken", accessToken);
                        return headers;
                    }
                };
        requestQueue.add(request);
    }

    /**
     * Posts the text from etInput as a comment on this question, with commentId and
     * parentCommentId both sent as 0 and the stored child's id, or 0 when there is none.
     */
    private void postComment() {
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("questionId", questionAck.getQuestionId());
        paramsMap.put("commentId", 0);
        paramsMap.put("parentCommentId", 0);
        paramsMap.put("content", etInput.getText().toString());
        paramsMap.put("childId", child == null ? 0 : child.getChildId());

        JSONObject jsonObj = new JSONObject(paramsMap);
        JsonObjectRequest request =
                new JsonObjectRequest(Request.Method.POST,
                        "https://api.app.example:21410/v1/qa/discuss",
                        jsonObj,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject jsonObj) {
                                // Send is re-enabled on every response, matching the disable in
                                // onClick.
                                tvSend.setEnabled(true);
                                Log.e(TAG, "post comment result:" + jsonObj.toString());
                                boolean resultStatus;
                                String errorMessage = "";
                                try {
                                    resultStatus = jsonObj.getBoolean("resultStatus");
                                    jsonObj.getString("resultData");
                                    errorMessage = jsonObj.getString("errorMessage");
                                } catch (JSONException e) {
                                    Log.e(TAG, "Query class week task detail failed.", e);
                                    return;
                                }
                                if (!resultStatus) {
                                    CommonUtils.showToast(AnswerActivity.this, errorMessage);
                                } else {
                                    // On success the dialog closes, the input is cleared, and the
                                    // comment list reloads from page 1. The comment count goes up
                                    // by one locally rather than being re-read, and the caller's
                                    // list screen is notified.
                                    inputDialog.dismiss();
                                    etInput.setText("");
                                    initCommentDatas();
                                    questionAck.setCommentCount(questionAck.getCommentCount() + 1);
                                    tvCommentNum.setText(questionAck.getCommentCount() + "讨论");
                                    if (isFrom.equals("OtherQuestionFragment")) {
                                        OtherQuestionFragment.handler.sendEmptyMessage(1);
                                    } else if (isFrom.equals("MyQuestionFragment")) {
                                        MyQuestionFragment.handler.sendEmptyMessage(1);
                                    } else if (isFrom.equals("MyCollectFragment")) {
                                        MyCollectFragment.handler.sendEmptyMessage(1);
                                    }
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError e) {
                                tvSend.setEnabled(true);
                                CommonUtils.showToast(AnswerActivity.this, "网络异常");
                            }
                        }
                ) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("accessToken", accessToken);
                        return headers;
                    }
                };
        requestQueue.add(request);
    }

    /**
     * Fetches one page of 20 comments and merges it into listComment. Page 1 replaces the list and
     * later pages are appended. The empty-view footer and the adapter are then updated through
     * refreshUI.
     */
    private void queryCommentList(final int pageNo) {
        String url = String.format("https://api.app.example:21410/v1/qa/discuss/list?questionId=%s&pageNo=%s&pageSize=%s", questionAck.getQuestionId(), pageNo, 20);
        Log.e(TAG, "url" + url);
        JsonObjectRequest request =
                new JsonObjectRequest(Request.Method.GET, url,
                        null,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject jsonObj) {
                                Log.e(TAG, "Query question list result:" + jsonObj.toString());
                                boolean resultStatus;
                                String result;
                                String errorMessage;
                                try {
                                    resultStatus = jsonObj.getBoolean("resultStatus");
                                    result = jsonObj.getString("resultData");
                                    errorMessage = jsonObj.getString("errorMessage");
                                } catch (JSONException e) {
                                    // A reply missing any of the three keys gets a generic
                                    // server-error toast and changes nothing.
                                    CommonUtils.showToast(AnswerActivity.this, "服务器异常");
                                    return;
                                }
                                if (!resultStatus) {
                                    CommonUtils.showToast(AnswerActivity.this, errorMessage);
                                } else {
                                    // An empty resultData skips parsing, but the
                                    // footer/empty-state check below still runs on the existing
                                    // list.
                                    if (!StringUtils.isEmpty(result)) {
                                        tempComment = JsonUtils.json2list(result, Comment.class);
                                        if (tempComment != null) {
                                            // startIndex only advances on a later page that
                                            // actually parsed. For example, with startIndex 1, a
                                            // bottom pull asks for page 2. If page 2 parses,
                                            // startIndex becomes 2. If it parses to null, a
                                            // no-more-comments toast is shown, the method returns,
                                            // and the next pull asks for page 2 again.
                                            if (pageNo == 1) {
                                                if (listComment != null) {
                                                    listComment.clear();
                                                } else {
                                                    listComment = new ArrayList<>();
                                                }
                                                listComment.addAll(tempComment);
                                            } else {
                                                if (listComment == null) {
                                                    listComment = new ArrayList<>();
                                                }
                                                listComment.addAll(tempComment);
                                                startIndex = pageNo;
                                            }
                                        } else {
                                            if (pageNo != 1) {
                                                CommonUtils.showToast(AnswerActivity.this, "没有更多评论了");
                                                return;
                                            }
                                        }
                                    }
                                  // Checking the footer count keeps emptyView from being added
                                  // twice. When comments exist, the footer is removed and the list
                                  // is rebound.
                                  if (CollectionUtils.isEmpty(listComment)) {
                                        if (lvComment.getFooterViewsCount() == 0)
                                            lvComment.addFooterView(emptyView);
                                    } else {
                                      lvComment.removeFooterView(emptyView);
                                      refreshUI(pageNo);
                                    }

                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError e) {
                                CommonUtils.showToast(AnswerActivity.this, "网络异常");
                            }
                        }
                ) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("accessToken", accessToken);
                        return headers;
                    }
                };
        requestQueue.add(request);
    }

    /**
     * Re-sets the adapter on the list, which jumps the ListView back to its top, and redraws it
     * with listComment. For pages after the first, a posted runnable then selects the last adapter
     * row once the list has been laid out.
     */
    private void refreshUI(int pageNo) {
        if (!CollectionUtils.isEmpty(listComment)) {
            lvComment.setAdapter(adapterComment);
            adapterComment.setData(listComment);
            adapterComment.notifyDataSetChanged();
            if (pageNo != 1) {
                lvComment.post(new Runnable() {
                    @Override
                    public void run() {
                        lvComment.setSelection(adapterComment.getCount() - 1);
                    }
                });
            }
        } else {
            lvComment.setAdapter(null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back press also closes the comment dialog if it is showing. The event is still passed
        // on to the superclass either way.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (inputDialog.isShowing())
                inputDialog.dismiss();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // Only a pull from the bottom loads the next page (startIndex + 1). A top pull takes no
        // action here.
        if (direction.equals(SwipyRefreshLayoutDirection.BOTTOM)) {
            dataOption(BOTTOM_REFRESH, startIndex + 1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The keyboard listener is attached while the activity is visible and removed in onStop,
        // so it only reacts to layouts while the activity is started.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    @Override
    protected void onStop() {
        Log.e(TAG, "onStop");
        super.onStop();
        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
    }

    // Closes the comment input dialog when the soft keyboard is hidden
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        // Starts at -1, which no computed difference can equal, so the first layout always
        // evaluates the keyboard state.
        private int previousKeyboardHeight = -1;

        @Override
        public void onGlobalLayout() {
            Rect rect = new Rect();
            decorView.getWindowVisibleDisplayFrame(rect);
            // The visible frame shrinks when the keyboard covers part of the window. The gap
            // between the decor view height and the visible height is taken as the keyboard
            // height.
            int displayHeight = rect.bottom - rect.top;
            int height = decorView.getHeight();
            int keyboardHeight = height - displayHeight;

            if (previousKeyboardHeight != keyboardHeight) {
                // The check only runs when that gap changes. For example, a 1920 px decor with
                // 1800 px visible gives 0.94, which is above 0.8, so the keyboard counts as hidden
                // and the input dialog is dismissed. With 1100 px visible the ratio is 0.57, so
                // the keyboard counts as shown.
                keyboardHidden = (double) displayHeight / height > 0.8;
                if (keyboardHidden)
                    inputDialog.dismiss();
            }

            previousKeyboardHeight = keyboardHeight;
        }
    };
}
