/*
 * Shows one answer to a question passed in the launching Intent. The answer page loads in a
 * WebView, and the answering teacher's avatar, name and rank fill the header together with like
 * and collect counters. onCreate must call initViews before initWebView and initDatas, because
 * both use the views it looks up and the question read from the Intent. Tapping like or collect
 * animates the control and posts the opposite of the current state; only a successful reply
 * changes the local Answer, redraws the counters and notifies the list fragment named by isFrom.
 * Leaving by the back area or by the back key returns the possibly updated question as the
 * activity result.
 */
package com.veldavio.family.ui.discovery.question;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.family.R;
import com.veldavio.family.bean.Answer;
import com.veldavio.family.bean.QuestionAck;
import com.veldavio.family.constant.RequestCode;
import com.veldavio.family.ui.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswerDetailActivity extends BaseActivity {

    private static final String TAG = AnswerDetailActivity.class.getSimpleName();

    private String accessToken;

    private SystemBarTintManager tintManager;

    private ImageView ivAvatar;
    private ImageView ivLike;
    private ImageView ivCollect;
    private TextView tvName;
    private TextView tvGrade;
    private TextView tvLikeNum;
    private TextView tvCollectNum;
    private WebView webView;

    private LinearLayout llLike;
    private LinearLayout llCollect;

    /**
     * Deserialized from the question extra. Every method here assumes it is present, and it is
     * sent back to the caller on exit so the list can pick up changed counts.
     */
    private QuestionAck questionAck;
    /**
     * Taken from questionAck. It is null when the question has no answer yet, which hides the
     * WebView, leaves the header unfilled and makes like and collect taps do nothing.
     */
    private Answer answer;

    /**
     * Name of the fragment that opened this screen. After a successful like or collect it is
     * compared with three fragment names to decide whose handler to notify.
     */
    private String isFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_detail);

        questionAck = (QuestionAck) getIntent().getSerializableExtra("question");

        accessToken = PreferenceManager.getInstance().getString(
                "accessToken", "");

        isFrom = getIntent().getStringExtra("isFrom");

        initViews();

        initWebView();

        initDatas();
    }

    private void initViews() {

        setHeadTitle("回答");
        showBack(true);

        tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        // 使用颜色资源
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setNavigationBarTintColor(getResources().getColor(R.color.black));

        tintManager.setStatusBarTintColor(getResources().getColor(R.color.blue));

        webView = findViewById(R.id.webView);

        tvName = findViewById(R.id.tvName);
        tvGrade = findViewById(R.id.tvGrade);
        ivAvatar = findViewById(R.id.cvAvatar);
        ivLike = findViewById(R.id.ivLike);
        ivCollect = findViewById(R.id.ivCollect);
        tvLikeNum = findViewById(R.id.tvLikeNum);
        tvCollectNum = findViewById(R.id.tvCollectNum);

        llLike = findViewById(R.id.llLike);
        llCollect = findViewById(R.id.llCollect);
        llLike.setOnClickListener(this);
        llCollect.setOnClickListener(this);

        setBackListener(this);

    }

    private void initWebView() {
        //启用支持Javascript
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(true);
        // Serves cached copies of the answer page even when they have expired, and goes to the
        // network only when nothing is cached.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // Without an answer there is no URL to load, so the WebView is hidden instead of being
        // left blank.
        if(questionAck.getAnswer() != null){
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(questionAck.getAnswer().getAnswerUrl());
        }else{
            webView.setVisibility(View.GONE);
        }

        //链接在当前WebView中打开
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }

    private void initDatas() {
        answer = questionAck.getAnswer();
        if(answer != null){
            // The shared ImageLoader fetches the avatar asynchronously, so the image may appear
            // after the text fields are filled.
            ImageLoader.getInstance().displayImage(answer.getTeacherAvatar(), ivAvatar);
            tvName.setText(answer.getTeacherName());
            tvGrade.setText(answer.getTeacherRank());
            setStatus();
        }
    }

    /**
     * Redraws both counters from answer. Each label is a fixed prefix followed by the count, and
     * the icon and text colour switch to their selected variants when the current user has liked
     * or collected. Callers must ensure answer is non-null.
     */
    private void setStatus() {
        tvLikeNum.setText("赞赏"+answer.getApprovalCount());
        tvCollectNum.setText("收藏"+answer.getFavorCount());

        if(answer.isHasApproval()){
            ivLike.setImageResource(R.drawable.icon_smalllike_select_question);
            tvLikeNum.setTextColor(getResources().getColor(R.color.like_color));
        }else{
            ivLike.setImageResource(R.drawable.icon_smalllike_question);
            tvLikeNum.setTextColor(getResources().getColor(R.color.z5));
        }

        if(answer.isHasFavor()){
            ivCollect.setImageResource(R.drawable.icon_smallcollect_select_question);
            tvCollectNum.setTextColor(getResources().getColor(R.color.collect_color));
        }else{
            ivCollect.setImageResource(R.drawable.icon_smallcollect_question);
            tvCollectNum.setTextColor(getResources().getColor(R.color.z5));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.lyBack:
                // Passing questionAck back lets the caller replace its copy with the one that
                // carries any like or collect changes made here.
                Intent intent = new Intent();
                intent.putExtra("question",questionAck);
                setResult(RequestCode.ANSWER_FOR_RESULT, intent);
                finish();
                break;
            case R.id.llLike:
                if(answer == null){
                    break;
                }
                // The animation starts before the request is sent, so the tap gets feedback
                // whether or not the server accepts it.
                playBounce(ivLike);
                playBounce(tvLikeNum);
                // Sends the target state, not the current one: with hasApproval false the request
                // carries status true.
                postApproval(!answer.isHasApproval());
                break;

            case R.id.llCollect:
                if(answer == null){
                    break;
                }
                playBounce(ivCollect);
                playBounce(tvCollectNum);
                postCollect(!answer.isHasFavor());
                break;
            default:
                break;
        }
    }

    /**
     * Scales the view up to double size and back on both axes at once over one second; the bounce
     * interpolator makes it settle with small rebounds.
     */
    public void playBounce(View view){
        Log.e(TAG,"view:"+view.getId());
        ObjectAnimator   anim1 = ObjectAnimator.ofFloat(view, "scaleX", 1, 2, 1);
        ObjectAnimator   anim2 = ObjectAnimator.ofFloat(view, "scaleY", 1, 2, 1);
        AnimatorSet animSet = new AnimatorSet();
        animSet.play(anim1).with(anim2);
        animSet.setDuration(1000);
        animSet.setInterpolator(new BounceInterpolator());
        animSet.start();

    }

    /**
     * approvalStatus is the state wanted after the tap. The body identifies the target by question
     * id, sends the status as the string true or false and sets type to ANSWER.
     */
    private void postApproval(final boolean approvalStatus) {
        ivLike.setEnabled(false);
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("questionId", questionAck.getQuestionId());
        paramsMap.put("status", approvalStatus?"true":"false");
        paramsMap.put("type", "ANSWER");

        JSONObject jsonObj = new JSONObject(paramsMap);
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                "https://api.example:21410/v1/qa/approve",
                jsonObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        Log.e(TAG, "post like result:"+jsonObj.toString());
                        ivLike.setEnabled(true);
                        boolean resultStatus = false;
                        String errorMessage = "";
                        try {
                            resultStatus = jsonObj.getBoolean("resultStatus");
                            // The value is discarded, but getString throws on a missing key, so a
                            // reply lacking resultData or errorMessage is only logged and the
                            // counters stay unchanged.
                            jsonObj.getString("resultData");
                            errorMessage = jsonObj.getString("errorMessage");
                        } catch (JSONException e) {
                            Log.e(TAG, "Query class week task detail failed.", e);
                            return;
                        }

                        // 请求失败
                        if (!resultStatus) {
                            CommonUtils.showToast(AnswerDetailActivity.this, errorMessage);
                        } else {

                            // 请求成功
                            if(approvalStatus){
                                answer.setApprovalCount(answer.getApprovalCount()+1);
                            }else{
                                answer.setApprovalCount(answer.getApprovalCount()-1);
                            }
                            answer.setHasApproval(!answer.isHasApproval());
                            // Stored back on questionAck so the result Intent built on exit
                            // carries the new count and flag.
                            questionAck.setAnswer(answer);
                            setStatus();
                            // Message 1 goes to the static handler of the fragment that opened
                            // this screen; any other isFrom value notifies nobody.
                            if(isFrom.equals("OtherQuestionFragment")){
                                OtherQuestionFragment.handler.sendEmptyMessage(1);
                            }else if(isFrom.equals("MyQuestionFragment")){
                                MyQuestionFragment.handler.sendEmptyMessage(1);
                            }else if(isFrom.equals("MyCollectFragment")){
                                MyCollectFragment.handler.sendEmptyMessage(1);
                            }

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        ivLike.setEnabled(true);
                        CommonUtils.showToast(AnswerDetailActivity.this, "网络异常");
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
     * Mirrors postApproval for favourites: the same body without the type field, and the local
     * Answer changes only after a successful reply.
     */
    private void postCollect(final boolean favorStatus) {
        ivCollect.setEnabled(false);
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("questionId", questionAck.getQuestionId());
        paramsMap.put("status", favorStatus?"true":"false");
        JSONObject jsonObj = new JSONObject(paramsMap);
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                "https://api.example:21410/v1/qa/favor",
                jsonObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        Log.e(TAG, "post collect result:"+jsonObj.toString());
                        ivCollect.setEnabled(true);
                        boolean resultStatus = false;
                        String errorMessage = "";
                        try {
                            resultStatus = jsonObj.getBoolean("resultStatus");
                            jsonObj.getString("resultData");
                            errorMessage = jsonObj.getString("errorMessage");
                        } catch (JSONException e) {
                            Log.e(TAG, "Query class week task detail failed.", e);
                            return;
                        }

                        // 请求失败
                        if (!resultStatus) {
                            CommonUtils.showToast(AnswerDetailActivity.this, errorMessage);
                        } else {

                            // 请求成功
                            if(favorStatus){
                                answer.setFavorCount(answer.getFavorCount()+1);
                            }else{
                                answer.setFavorCount(answer.getFavorCount()-1);
                            }
                            answer.setHasFavor(!answer.isHasFavor());

                            questionAck.setAnswer(answer);
                            setStatus();
                            // Unlike a like, a favourite change also notifies MyCollectFragment
                            // when the screen was opened from either question list.
                            if(isFrom.equals("OtherQuestionFragment")){
                                OtherQuestionFragment.handler.sendEmptyMessage(1);
                                MyCollectFragment.handler.sendEmptyMessage(1);
                            }else if(isFrom.equals("MyQuestionFragment")){
                                MyQuestionFragment.handler.sendEmptyMessage(1);
                                MyCollectFragment.handler.sendEmptyMessage(1);
                            }else if(isFrom.equals("MyCollectFragment")){
                                MyCollectFragment.handler.sendEmptyMessage(1);
                            }

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        ivCollect.setEnabled(true);
                        CommonUtils.showToast(AnswerDetailActivity.this, "网络异常");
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


    @Override
    public void onBackPressed() {
        // 先设置结果再关闭，否则结果不会回传
        Intent intent = new Intent();
        intent.putExtra("question",questionAck);
        setResult(RequestCode.ANSWER_FOR_RESULT, intent);
        finish();
    }
}
