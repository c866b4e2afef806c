/*
 * Shows the shared question list in pages of 20, fetched from the question-list endpoint with the
 * stored access token as a header. onCreateView wires the views and adapter, then loads page 1. A
 * pull-down reloads page 1, and a pull-up asks for the page after startIndex; both go through
 * dataOption into queryQuestionList. The Volley response either replaces listQuestionAck (page 1)
 * or appends to it (later pages), then hands the list to the adapter. A static Handler lets other
 * code force a reload of page 1 by sending any message.
 */
package com.veldavio.family.ui.discovery.question;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.widgets.refresh.view.SwipyRefreshLayout;
import com.veldavio.common.widgets.refresh.view.SwipyRefreshLayoutDirection;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.family.R;
import com.veldavio.family.bean.QuestionAck;
import com.veldavio.family.ui.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherQuestionFragment extends BaseFragment implements SwipyRefreshLayout.OnRefreshListener {

    private static final String TAG=OtherQuestionFragment.class.getSimpleName();

    private SwipyRefreshLayout mSwipyRefreshLayout;
    private ListView lvOtherQuestion;

    private String accessToken;
    /**
     * Last page merged into listQuestionAck, starting at 1. A pull-up requests startIndex + 1, and
     * the response sets startIndex to that page only when the page parses to a non-null list, so a
     * later page that fails or parses to null is asked for again on the next pull.
     */
    private int startIndex = 1;
    /**
     * Refresh kinds passed to dataOption; both lead to the same request, and only the page number
     * differs.
     */
    private final int TOP_REFRESH=0x01;
    private final int BOTTOM_REFRESH=0x02;

    /**
     * Rows on screen: page 1 replaces its contents and later pages are appended to it.
     */
    private List<QuestionAck>  listQuestionAck =new ArrayList<>();
    /**
     * Holds the list parsed from the latest response until it is merged into listQuestionAck.
     */
    private List<QuestionAck> temp_listQuestionAck=new ArrayList<>();

    private CommonAdapter<QuestionAck> adapterQuestion;

    /**
     * Static so code outside this fragment can reach it. Each onCreateView replaces it with a
     * Handler tied to the newest view, and handleMessage ignores the message contents and reloads
     * page 1.
     */
    public static Handler handler;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_other_question, null);
        // Read once per view creation with an empty default; this value goes into the accessToken
        // header of every request from this fragment, even when it is empty.
        accessToken = PreferenceManager.getInstance().getString("accessToken","");
        // initViews must come first because initAdapter sets the adapter on lvOtherQuestion, and
        // initData's response shows or hides that same list view.
        initViews(view);
        initAdapter();
        initData();

        // The no-argument Handler binds to the looper of the calling thread, here the main thread,
        // so the reload runs where views may be changed.
        handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
               initData();
            }
        };
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initViews(View view){
        lvOtherQuestion= view.findViewById(R.id.lvOtherQuestion);
        mSwipyRefreshLayout= view.findViewById(R.id.main_SwipyRefreshLayout);
        mSwipyRefreshLayout.setOnRefreshListener(this);
        mSwipyRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.blue));
    }


    /**
     * Resets paging before loading, so a reload through the handler drops the appended pages once
     * page 1 arrives.
     */
    private void initData(){
        startIndex=1;
        createListData();
    }
    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // Pull-down restarts at page 1. Pull-up asks for the page after the last merged one, e.g.
        // startIndex 2 requests page 3; startIndex itself is only moved by the response.
        if (direction.equals(SwipyRefreshLayoutDirection.TOP)) {
            startIndex = 1;
            dataOption(TOP_REFRESH, startIndex);
        } else {
            dataOption(BOTTOM_REFRESH, startIndex + 1);
        }
    }

    private void createListData() {
        queryQuestionList(startIndex);
    }

    private void addListData( int pageNo) {
        queryQuestionList(pageNo);
    }

    /**
     * Both refresh kinds fall into the same branch. The spinner is switched off right after the
     * request is queued, not when the response comes back.
     */
    private void dataOption(int refreshType, int pageNo) {
        switch (refreshType) {
            case TOP_REFRESH:
            default:
                addListData(pageNo);
                mSwipyRefreshLayout.setRefreshing(false);
                break;
        }
    }

    private void initAdapter(){
        // The adapter starts with its own empty list, so rows appear only once refreshUI hands it
        // listQuestionAck.
        adapterQuestion =new CommonAdapter<QuestionAck>(getActivity(),new ArrayList<QuestionAck>(),R.layout.listview_item_question) {
           @Override
            public void convert(ViewHolder holder, final QuestionAck questionAck) {
                ImageLoader.getInstance().displayImage(questionAck.getAvatar(),(ImageView)holder.getView(R.id.cvAvatar));
                holder.setText(R.id.tvQuestion,questionAck.getTitle());
                LinearLayout llLike= holder.getView(R.id.llLike);
                // With an answer, the row shows its text behind the answer prefix plus its
                // approval and favour counts, and the like row is visible. Without one, it shows
                // the waiting-for-answer text and hides that row.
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
                // Tapping a row opens AnswerActivity with the whole question and an isFrom tag
                // naming this fragment as the caller.
                holder.getView(R.id.llAll).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent=new Intent(getActivity(),AnswerActivity.class);
                        intent.putExtra("isFrom","OtherQuestionFragment");
                        intent.putExtra("question",questionAck);
                        startActivity(intent);
                    }
                });
            }
        };
        lvOtherQuestion.setAdapter(adapterQuestion);
    }

    private void queryQuestionList( final int pageNo) {
        // pageSize is fixed at 20; e.g. pageNo 3 gives ...?pageNo=3&pageSize=20.
        String url = String.format("https://api.example:21410/v1/qa/question/list?pageNo=%s&pageSize=%s", pageNo, 20);

        Log.e(TAG,"url" +url);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url,null,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.e(TAG, "Query question list result:" + jsonObj.toString());
                boolean resultStatus;
                String result, errorMessage;
                // All three keys must be present. If one is missing, getBoolean or getString
                // throws, a server-error toast is shown and the list stays as it was.
                try {
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    result = jsonObj.getString("resultData");
                    errorMessage = jsonObj.getString("errorMessage");
                } catch (JSONException e) {
                    CommonUtils.showToast(getActivity(), "服务器异常");
                    return;
                }
                // A false resultStatus shows the server's errorMessage and leaves both the list
                // and the paging unchanged.
                if (!resultStatus) {
                    CommonUtils.showToast(getActivity(), errorMessage);
                } else {
                    // An empty resultData skips merging and goes straight to the visibility check
                    // with the list as it was.
                    if (!StringUtils.isEmpty(result)) {
                        temp_listQuestionAck = JsonUtils.json2list(result, QuestionAck.class);
                        if (temp_listQuestionAck != null) {
                            // 如果第一次加载
                            if (pageNo == 1) {
                                if (listQuestionAck != null) {
                                    listQuestionAck.clear();
                                } else {
                                    listQuestionAck = new ArrayList<>();
                                }
                                listQuestionAck.addAll(temp_listQuestionAck);
                            } else {
                                if (listQuestionAck == null) {
                                    listQuestionAck = new ArrayList<>();
                                }
                                listQuestionAck.addAll(temp_listQuestionAck);
                                // Paging advances only here, after a later page has been appended.
                                startIndex = pageNo;
                            }
                        } else {
                            // 加载更多时没有数据
                            if (pageNo != 1) {
                                // A null parse of a later page shows a no-more-questions toast and
                                // returns before the visibility check. startIndex is kept, so the
                                // same page is requested next time.
                                CommonUtils.showToast(getActivity(), "没有更多提问了");
                                return;
                            }else{
                                // 第一页没有数据
                                if (listQuestionAck != null){
                                    // A null parse of page 1 empties the list, so the check below
                                    // hides the view.
                                    listQuestionAck.clear();
                                }
                            }
                        }
                    }
                    // An empty list hides the ListView without updating the adapter; otherwise the
                    // list is shown and pushed to the adapter.
                    if (CollectionUtils.isEmpty(listQuestionAck)) {
                        lvOtherQuestion.setVisibility(View.GONE);
                    } else {
                        lvOtherQuestion.setVisibility(View.VISIBLE);
                        refreshUI();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                CommonUtils.showToast(getActivity(), "网络异常");
            }
        }){
            // Volley asks for headers when it sends the request; the token read in onCreateView
            // goes in the accessToken header.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        requestQueue.add(request);
    }

    private void refreshUI() {
        if (!CollectionUtils.isEmpty(listQuestionAck)) {
            // Hands listQuestionAck to the adapter and redraws. An empty list is skipped here
            // because the caller hides the view in that case.
            adapterQuestion.setData(listQuestionAck);
            adapterQuestion.notifyDataSetChanged();
        }
    }
}
