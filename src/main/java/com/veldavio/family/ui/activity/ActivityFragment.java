/*
 * Shows a list of activities fetched from the server, each row a title over a poster image, and
 * tapping a row opens a details screen with that row's link. Both onResume and setUserVisibleHint
 * lead to initData, and the isInit flag lets only the first of them send the request. The GET
 * request carries the stored access token as a header. Its response listener reads a resultStatus,
 * resultData and errorMessage envelope, parses the data into Activity beans and passes them to
 * refreshUI, which swaps them into the adapter.
 */
package com.veldavio.family.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.family.R;
import com.veldavio.family.bean.Activity;
import com.veldavio.family.ui.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动模块
 */
public class ActivityFragment extends BaseFragment {

    private static final String TAG = ActivityFragment.class.getSimpleName();
    private List<Activity> activityList = new ArrayList<>();
    private CommonAdapter<Activity> activityCommonAdapter;
    private ListView lvActivity;
    private ProgressDialog progressDialog;
    private String accessToken;
    /**
     * Starts true and is cleared by the first initData call. The shown code never sets it back, so
     * the list is requested at most once for each fragment instance.
     */
    private boolean isInit = true;     // 是否第一次load data

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, R.layout.fragment_activity, container, false);
        progressDialog = new ProgressDialog(getActivity());
        // Read once when the view is created, with an empty string when no token is stored.
        // getHeaders sends whatever value is held here.
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        progressDialog.setMessage("正在加载数据");
        setHeadTitle("活动");
        initView();
        initAdapter();
        // 设置顶部状态栏颜色
        setStatusBarTintColor(getResources().getColor(R.color.blue));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume and setUserVisibleHint can each be the first sign that the fragment is on
        // screen. Both check visibility and rely on isInit, so neither sends a second request.
        if (getUserVisibleHint()) {
            initData();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            initData();
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The flag is cleared before the request is sent, so a failed or empty response is not
        // retried by later visibility changes.
        if (isInit) {
            isInit = false;
            queryActivityList();
        }
    }

    /**
     * 初始化控件
     */
    private void initView() {
        lvActivity = (ListView) findViewById(R.id.lvActivity);
    }

    /**
     * 初始化Adapter
     */
    private void initAdapter() {
        // The adapter starts bound to the initial empty list, and convert is called for each
        // visible row.
        activityCommonAdapter = new CommonAdapter<Activity>(getActivity(),
                activityList, R.layout.listview_item_activity) {
            @Override
            public void convert(ViewHolder holder, final Activity activity) {
                holder.setText(R.id.tvActivityTitle, activity.getActivity());
                ImageLoader.getInstance().displayImage(activity.getPoster(), (ImageView) holder.getView(R.id.ivActivityBg));
                // The listener is set again on every bind because row views are reused. Each bind
                // must capture the Activity now shown in that row.
                holder.getView(R.id.llActivity).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ActivityDetailsActivity.class);
                        intent.putExtra("contentUrl", activity.getLinkUrl());
                        ActivityFragment.this.startActivity(intent);
                    }
                });
            }
        };
        lvActivity.setAdapter(activityCommonAdapter);
    }

    /**
     * 查询活动列表
     */
    private void queryActivityList() {
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                // Dismissed before parsing, so it closes whether the result is a success, an error
                // or a parse failure.
                progressDialog.dismiss();
                boolean resultStatus;
                String result, errorMessage;
                try {
                    // All three keys are required. If any one is missing, getBoolean or getString
                    // throws JSONException, so even a successful response without an errorMessage
                    // key ends in the failure toast.
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    result = jsonObj.getString("resultData");
                    errorMessage = jsonObj.getString("errorMessage");
                } catch (JSONException e) {
                    Log.e(TAG, "Query student behavior falied.", e);
                    CommonUtils.showToast(getActivity(), "查询失败");
                    return;
                }
                if (resultStatus) {
                    // json2list returning null is reported to the user as a network error.
                    activityList = JsonUtils.json2list(result, Activity.class);
                    if (null == activityList) {
                        CommonUtils.showToast(getActivity(), "网络异常");
                    } else {
                        refreshUI(activityList);
                    }
                } else {
                    CommonUtils.showToast(getActivity(), errorMessage);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                progressDialog.dismiss();
                Log.e(TAG, "Query student behavior falied.", e);
                CommonUtils.showToast(getActivity(), "网络异常");
            }
        };
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                "https://api.example:21410/debug/v2/app/activity/list", null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The access token is the only header this request supplies.
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("accessToken", accessToken);
                return map;
            }
        };
        // Volley runs the request off the main thread and delivers both listeners on the main
        // thread, so they can touch views directly.
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * 刷新UI
     *
     * @param activityList 列表数据
     */
    private void refreshUI(List<Activity> activityList) {
        // Guards against a null list before it is handed to the adapter.
        if (activityList != null) {
            activityCommonAdapter.setData(activityList);
            activityCommonAdapter.notifyDataSetChanged();
        }
    }
}
