/*
 * Lets a logged-in user search questions by keyword and lists the first 20 matches. onCreate
 * closes the screen with a toast when no access token is stored; otherwise it wires the views and
 * an adapter over questionList. The keyboard's search action with non-empty text calls
 * queryQuestionList. Its response hides the keyboard, replaces questionList with the parsed
 * results, and lets refreshUI switch between the list and the no-result view. Cancel hides the
 * keyboard and closes the screen.
 */
package com.veldavio.family.ui.discovery.question;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.family.R;
import com.veldavio.family.bean.QuestionAck;
import com.veldavio.family.ui.BaseActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchQuestionActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = SearchQuestionActivity.class.getSimpleName();
    private String accessToken;

    private ListView lvOrg;
    private EditText tvKeyword;
    private ImageView ivBack;
    private TextView tvCancle;
    private LinearLayout lySearch;

    /**
     * Current results. It starts as the list given to the adapter; each successful response then
     * puts a parsed list or an immutable empty list in its place.
     */
    private List<QuestionAck> questionList = new ArrayList<>();
    private RelativeLayout ryNoResult;
    private CommonAdapter<QuestionAck> questionAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_question);
        setStatusBarTintColor(getResources().getColor(R.color.status_bar_white_color));

        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        // Without a stored token, no views or adapter are set up, and the screen closes after the
        // login prompt.
        if (StringUtils.isEmpty(accessToken)) {
            CommonUtils.showToast(this, "请先登录后再进行操作");
            finish();
        } else {
            initView();
            // Same row layout and binding as the shared question list, except that the isFrom tag
            // names this activity.
            questionAdapter= new CommonAdapter<QuestionAck>(this,questionList,R.layout.listview_item_question) {
                 @Override
                    public void convert(ViewHolder holder, final QuestionAck questionAck) {
                        ImageLoader.getInstance().displayImage(questionAck.getAvatar(),(ImageView)holder.getView(R.id.cvAvatar));
                        holder.setText(R.id.tvQuestion,questionAck.getTitle());
                        LinearLayout llLike= holder.getView(R.id.llLike);
                        if(questionAck.getAnswer()!=null){
                            if(!StringUtils.isEmpty(questionAck.getAnswer().getContent())){
                                holder.setText(R.id.tvAnswer,"答:"+questionAck.getAnswer().getContent());
                            }
                            llLike.setVisibility(View.VISIBLE);
                            holder.setText(R.id.tvLikeNum,""+questionAck.getAnswer().getApprovalCount());
                            holder.setText(R.id.tvCollectNum,""+questionAck.getAnswer().getFavorCount());
                        }else{
                            holder.setText(R.id.tvAnswer,"等待回答");
                            llLike.setVisibility(View.GONE);
                        }
                        holder.setText(R.id.tvCommentNum,""+questionAck.getCommentCount());
                        holder.getView(R.id.llAll).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent=new Intent(SearchQuestionActivity.this,AnswerActivity.class);
                                intent.putExtra("question",questionAck);
                                intent.putExtra("isFrom","SearchQuestionActivity");
                                startActivity(intent);
                            }
                        });
                    }
                };
            lvOrg.setAdapter(questionAdapter);
        }
    }

    private void initView(){
        lvOrg= findViewById(R.id.lvOrg);
        tvKeyword= findViewById(R.id.tvKeyword);
        ivBack= findViewById(R.id.ivBack);
        ryNoResult= findViewById(R.id.lyNoResult);
        tvCancle= findViewById(R.id.tvCancle);
        tvCancle.setOnClickListener(this);
        lySearch= findViewById(R.id.lySearch);

        // Only the search action is handled, and returning false leaves the editor's default
        // handling in place. Empty text gets a prompt instead of a request.
        tvKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        if (StringUtils.isEmpty(tvKeyword.getText().toString())) {
                            CommonUtils.showToast(SearchQuestionActivity.this, "请输入搜索内容");
                        } else {
                            queryQuestionList( tvKeyword.getText().toString());
                        }
                        break;
                }
                return false;
            }
        });
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tvCancle:
                // Hides the keyboard tied to the keyword field before the screen closes.
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(tvKeyword.getWindowToken(), 0);
                finish();
                break;
        }
    }
    private void queryQuestionList( String keyword) {
        // The keyword is user input and must be encoded before it goes into the query string
        String encodedKeyword;
        try {
            // URLEncoder applies form encoding, so e.g. the keyword "a b&c" becomes a+b%26c and
            // cannot add query parameters. UTF-8 is a charset every Java platform must support, so
            // the raw-keyword fallback is not expected to run.
            encodedKeyword = URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedKeyword = keyword;
        }
        // Always page 1 with 20 rows; search results are not paged.
        String url = String.format("https://api.example:21410/v1/qa/question/list?pageNo=%s&pageSize=%s&keyword=%s", 1, 20, encodedKeyword);

        Log.e(TAG, "url" + url);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                // On every response the keyboard is hidden and focus moves to lySearch, which is
                // made focusable for this, so the keyword field loses focus even when parsing
                // fails.
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(tvKeyword.getWindowToken(), 0);
                lySearch.setEnabled(true);
                lySearch.setFocusable(true);
                lySearch.setFocusableInTouchMode(true);
                lySearch.requestFocus();
                Log.e(TAG, "Query question list result:" + jsonObj.toString());
                boolean resultStatus;
                String result, errorMessage;
                // A missing key throws and shows a server-error toast, leaving the previous
                // results on screen.
                try {
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    result = jsonObj.getString("resultData");
                    errorMessage = jsonObj.getString("errorMessage");
                } catch (JSONException e) {
                    CommonUtils.showToast(SearchQuestionActivity.this, "服务器异常");
                    return;
                }
                // A false resultStatus shows the server's message and keeps the previous results.
                if (!resultStatus) {
                    CommonUtils.showToast(SearchQuestionActivity.this, errorMessage);
                } else {
                    // Empties the current list first, so an empty resultData leaves no earlier
                    // rows behind. The isEmpty check skips clearing a list that is already empty,
                    // such as the immutable one set below.
                    if (!CollectionUtils.isEmpty(questionList)) {
                        questionList.clear();
                    }

                    if (!StringUtils.isEmpty(result)) {
                        questionList = JsonUtils.json2list(result, QuestionAck.class);
                    }
                    // A null or empty parse becomes Collections.emptyList(), so refreshUI shows
                    // the no-result view; nothing is ever added to that immutable list here.
                    if(CollectionUtils.isEmpty(questionList)){
                        questionList= Collections.emptyList();
                    }
                    refreshUI();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                CommonUtils.showToast(SearchQuestionActivity.this, "网络异常");
            }
        }) {
            // Sends the token checked in onCreate as the accessToken header.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        requestQueue.add(request);
    }
    private void refreshUI(){
        // No results hide the list and show the no-result view without touching the adapter;
        // otherwise the adapter gets the new list and redraws.
        if(CollectionUtils.isEmpty(questionList)){
            lvOrg.setVisibility(View.GONE);
            ryNoResult.setVisibility(View.VISIBLE);
         }else{
            lvOrg.setVisibility(View.VISIBLE);
            ryNoResult.setVisibility(View.GONE);
            questionAdapter.setData(questionList);
            questionAdapter.notifyDataSetChanged();
        }
    }
}
