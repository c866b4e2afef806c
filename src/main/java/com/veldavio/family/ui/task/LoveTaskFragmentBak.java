/*
 * Shows a child's tasks in three auto-resizing lists (in progress, new and finished), each backed
 * by its own CommonAdapter, with a section layout that is hidden when its list is empty.
 * onCreateView wires the adapters, reads the access token and the stored Child from
 * PreferenceManager, then calls lazyLoad. lazyLoad starts queryTaskList 200 ms later, but only
 * once the view exists, no data has loaded yet and the child's check status is PASS. queryTaskList
 * splits the server's grouped response by status into the three lists. Taking a new task (getTask)
 * or reporting today's progress (finishTask) posts to the server and, on success, queries again so
 * every section refreshes; each request carries the stored access token as a header.
 */
package com.veldavio.family.ui.task;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.widgets.AutoResizingListView;
import com.veldavio.family.R;
import com.veldavio.family.bean.Child;
import com.veldavio.family.bean.LoveTask;
import com.veldavio.family.bean.LoveTaskList;
import com.veldavio.family.ui.LazyFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 爱心任务
 */
public class LoveTaskFragmentBak extends LazyFragment {
    private static final String TAG = LoveTaskFragmentBak.class.getSimpleName();
    private View lyProgressTask;
    private View lyNewTask;
    private View lyFinishedTask;
    private AutoResizingListView lvProgressTask;
    private AutoResizingListView lvNewTask;
    private AutoResizingListView lvFinishedTask;
    private CommonAdapter<LoveTask> procTaskAdapter;
    private CommonAdapter<LoveTask> newTaskAdapter;
    private CommonAdapter<LoveTask> finishedTaskAdapter;
    /**
     * 是否已初始化Fragment的View
     */
    private boolean hasInitedView = false;
    /**
     * 是否已加载数据
     */
    private boolean hasLoadedData = false;

    /**
     * Read from preferences in onCreateView; its id goes into every request, so queryTaskList,
     * getTask and finishTask all need it to be non-null.
     */
    private Child child;

    /**
     * These start empty so each adapter has a list before the first query. queryTaskList replaces
     * these references with the server's lists, or with an immutable empty list when a group is
     * null or empty.
     */
    private List<LoveTask> procTaskList = new ArrayList<>();
    private List<LoveTask> newTaskList = new ArrayList<>();
    private List<LoveTask> finishedTaskList = new ArrayList<>();
    /**
     * Read once in onCreateView and sent as the accessToken header by every request's getHeaders.
     */
    private String accessToken;
    /**
     * True only when the stored child's check status equals PASS, ignoring case; until then
     * lazyLoad fetches nothing and the lists stay empty.
     */
    private boolean hasReviewed = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, TAG + " onCreateView : " + System.currentTimeMillis());
        long curTime = System.currentTimeMillis();
        final View view = inflater.inflate(R.layout.fragment_love_task, container, false);
        lyProgressTask = view.findViewById(R.id.lyProgressTask);
        lyNewTask = view.findViewById(R.id.lyNewTask);
        lyFinishedTask = view.findViewById(R.id.lyFinishedTask);
        lvProgressTask = (AutoResizingListView) view.findViewById(R.id.lvProgressTask);
        lvNewTask = (AutoResizingListView) view.findViewById(R.id.lvNewTask);
        lvFinishedTask = (AutoResizingListView) view.findViewById(R.id.lvFinishedTask);
        // In-progress rows show progress text and hide the take button. They offer the finish icon
        // only while today's status is not done, and tapping it reports completion for that task
        // id.
        procTaskAdapter = new CommonAdapter<LoveTask>(getActivity(), procTaskList, R.layout.listview_item_task) {
            @Override
            public void convert(ViewHolder holder, final LoveTask loveTask) {
                holder.setText(R.id.tvTaskName, loveTask.getName());
                holder.setText(R.id.tvTaskDesc, loveTask.getDesc());
                holder.setText(R.id.tvTaskProgress, loveTask.getIndex());
                holder.setVisible(R.id.tvGetTask, false);
                // When true, the finish icon is gone and the status label shows the finished-today
                // text instead of the question.
                boolean isTodayFinish = loveTask.isTodayStatus();
                holder.getView(R.id.ivFinishTask).setVisibility(isTodayFinish ? View.GONE :
                        View.VISIBLE);
                holder.setText(R.id.tvTaskStatus, isTodayFinish ? "今日已完成" : "今日是否完成");
                holder.setOnClickListener(R.id.ivFinishTask, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishTask(loveTask.getTaskId());
                    }
                });
            }
        };
        // New-task rows hide the progress block and let the user claim the task through the
        // tvGetTask button.
        newTaskAdapter = new CommonAdapter<LoveTask>(getActivity(), newTaskList, R.layout.listview_item_task) {
            @Override
            public void convert(ViewHolder holder, final LoveTask loveTask) {
                holder.setText(R.id.tvTaskName, loveTask.getName());
                holder.setText(R.id.tvTaskDesc, loveTask.getDesc());
                holder.getView(R.id.lyTaskProgress).setVisibility(View.GONE);
                holder.setOnClickListener(R.id.tvGetTask, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getTask(loveTask.getTaskId());
                    }
                });
            }
        };
        // Finished rows offer no buttons, and the status slot shows the finish date instead of
        // today's state.
        finishedTaskAdapter = new CommonAdapter<LoveTask>(getActivity(), procTaskList, R.layout.listview_item_task) {
            @Override
            public void convert(ViewHolder holder, final LoveTask loveTask) {
                holder.setText(R.id.tvTaskName, loveTask.getName());
                holder.setText(R.id.tvTaskDesc, loveTask.getDesc());
                holder.setText(R.id.tvTaskProgress, loveTask.getIndex());
                holder.setVisible(R.id.tvGetTask, false);
                holder.getView(R.id.ivFinishTask).setVisibility(View.GONE);
                holder.setText(R.id.tvTaskStatus, loveTask.getFinishDate());
            }
        };
        lvProgressTask.setAdapter(procTaskAdapter);
        lvNewTask.setAdapter(newTaskAdapter);
        lvFinishedTask.setAdapter(finishedTaskAdapter);
        // Stored once here, so a token changed later in preferences is not seen until the view is
        // created again.
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");

        child = PreferenceManager.getInstance().get("child", Child.class);
        // Without a stored child there is no id for requests, so the user is asked to log in again
        // and the host activity is closed. The method still runs on, and the null check below
        // keeps hasReviewed false, so lazyLoad will not query.
        if (child == null) {
            CommonUtils.showToast(getActivity(), "请重新登录");
            getActivity().finish();
        }
        if (child != null && "PASS".equalsIgnoreCase(child.getCheckStatus())) {
            hasReviewed = true;
        }
        // Set before lazyLoad so that call passes its view check.
        hasInitedView = true;

        lazyLoad();
        Log.e(TAG, TAG + " onCreateView cost:" +(System.currentTimeMillis() - curTime));
        return view;
    }

    /**
     * Fetches all of the child's tasks in one GET, grouped by status, and rebuilds the three
     * sections from the reply.
     */
    private void queryTaskList() {
        Log.e(TAG, "Query task , Time:" + System.currentTimeMillis());
        // The child id goes into the query string, so child must be set before this runs.
        String requestUrl = String.format("https://api.example:21410/v1/app/task/list?childId=%s", child.getChildId());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, requestUrl,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.e(TAG, "Query love task result:" + jsonObj.toString());
                try {
                    // getBoolean and getString throw JSONException when a key is missing; the
                    // catch below only logs, leaving lists and views as they were.
                    boolean resultStatus = jsonObj.getBoolean("resultStatus");
                    String result = jsonObj.getString("resultData");
                    if (resultStatus) {
                        // resultData is parsed as a list of status groups. If it is null or empty,
                        // hasLoadedData stays false and the screen is left unchanged.
                        List<LoveTaskList> loveTaskList = JsonUtils.json2list(result, LoveTaskList.class);
                        if (!CollectionUtils.isEmpty(loveTaskList)) {
                            // Once set, later lazyLoad calls skip the query; refreshes after
                            // taking or finishing a task call queryTaskList directly.
                            hasLoadedData = true;
                            for (LoveTaskList loveTask : loveTaskList) {

                                // The status is matched case-insensitively by upper-casing it, and
                                // other statuses are ignored. A group absent from this reply
                                // leaves that list as the previous query set it.
                                switch (loveTask.getTaskStatus().toUpperCase()) {
                                    case "PROCESSING":
                                        procTaskList = loveTask.getTasks();
                                        break;
                                    case "NEW":
                                        newTaskList = loveTask.getTasks();
                                        break;
                                    case "FINISHED":
                                        finishedTaskList = loveTask.getTasks();
                                        break;
                                }
                            }
                            // A null or empty group becomes an immutable empty list, so the
                            // adapter never holds null, and its section is hidden. For example, a
                            // first reply holding only a NEW group shows just the new-task
                            // section.
                            if (CollectionUtils.isEmpty(procTaskList)) {
                                procTaskList = Collections.emptyList();
                                lyProgressTask.setVisibility(View.GONE);
                            } else {
                                lyProgressTask.setVisibility(View.VISIBLE);
                            }
                            // The adapter is given the current reference, because the assignments
                            // above replaced the list it was built with; notifyDataSetChanged then
                            // redraws the rows.
                            procTaskAdapter.setData(procTaskList);
                            procTaskAdapter.notifyDataSetChanged();
                            if (CollectionUtils.isEmpty(newTaskList)) {
                                newTaskList = Collections.emptyList();
                                lyNewTask.setVisibility(View.GONE);
                            } else {
                                lyNewTask.setVisibility(View.VISIBLE);
                            }
                            newTaskAdapter.setData(newTaskList);
                            newTaskAdapter.notifyDataSetChanged();
                            if (CollectionUtils.isEmpty(finishedTaskList)) {
                                finishedTaskList = Collections.emptyList();
                                lyFinishedTask.setVisibility(View.GONE);
                            } else {
                                lyFinishedTask.setVisibility(View.VISIBLE);
                            }
                            finishedTaskAdapter.setData(finishedTaskList);
                            finishedTaskAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Query love task failed.", e);
                }
            }
        }, new Response.ErrorListener() {
            // Network or HTTP errors are only logged; the lists keep their previous contents.
            @Override
            public void onErrorResponse(VolleyError e) {
                Log.e(TAG, "Query task count falied.", e);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("accessToken", LoveTaskFragmentBak.this.accessToken);
                return headers;
            }
        };
        // Volley runs the request off the main thread and delivers the listener callbacks back on
        // it.
        requestQueue.add(request);
    }


    /**
     * Claims a new task by POSTing a JSON body of taskId and childId. On success it shows a toast
     * and queries again, so the task leaves the new list for whichever group the server now
     * reports.
     */
    private void getTask(int taskId) {
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("taskId", taskId);
        paramsMap.put("childId", child.getChildId());
        JSONObject jsonObj = new JSONObject(paramsMap);
        Log.e(TAG, "get task request params:" + jsonObj.toString());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://api.example:21410/v1/app/task",
                jsonObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.d(TAG, "Get task failed:" + jsonObj.toString());
                try {
                    boolean resultStatus = jsonObj.getBoolean("resultStatus");
                    jsonObj.getString("resultData");
                    // errorMessage must be present even on success; if it is missing, the
                    // JSONException path shows the failure toast instead of the success branch.
                    String errorMessage = jsonObj.getString("errorMessage");
                    // On a false resultStatus, the server's errorMessage is shown as is and no
                    // refresh happens.
                    if (!resultStatus) {
                        CommonUtils.showToast(getActivity(), errorMessage);
                    } else {
                        CommonUtils.showToast(getActivity(), "领取任务成功");
                        queryTaskList();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Get task failed.", e);
                    CommonUtils.showToast(getActivity(), "领取任务失败");
                }
            }
        }, new Response.ErrorListener() {
            // Transport failures show the same failure toast as a malformed reply.
            @Override
            public void onErrorResponse(VolleyError e) {
                Log.e(TAG, "Get task failed.", e);
                CommonUtils.showToast(getActivity(), "领取任务失败");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headMap = new HashMap<>();
                headMap.put("accessToken", LoveTaskFragmentBak.this.accessToken);
                return headMap;
            }
        };
        requestQueue.add(request);
    }

    /**
     * Reports today's completion of an in-progress task, with the same body, headers and reply
     * handling as getTask but a different endpoint. On success it queries again, so the row
     * switches to the finished-today state or moves to another group.
     */
    private void finishTask(int taskId) {
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("taskId", taskId);
        paramsMap.put("childId", child.getChildId());
        JSONObject jsonObj = new JSONObject(paramsMap);
        Log.e(TAG, "get task request params:" + jsonObj.toString());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://api.example:21410/v1/app/task/status",
                jsonObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.d(TAG, "Finish task failed:" + jsonObj.toString());
                try {
                    boolean resultStatus = jsonObj.getBoolean("resultStatus");
                    jsonObj.getString("resultData");
                    String errorMessage = jsonObj.getString("errorMessage");
                    if (!resultStatus) {
                        CommonUtils.showToast(getActivity(), errorMessage);
                    } else {
                        CommonUtils.showToast(getActivity(), "提交成功");
                        queryTaskList();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Finish task failed.", e);
                    CommonUtils.showToast(getActivity(), "提交失败");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                Log.e(TAG, "Finish task failed.", e);
                CommonUtils.showToast(getActivity(), "提交失败");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headMap = new HashMap<>();
                headMap.put("accessToken", LoveTaskFragmentBak.this.accessToken);
                return headMap;
            }
        };
        requestQueue.add(request);
    }

    /**
     * All three flags must hold: the view is built, nothing has loaded and the child is reviewed.
     * The query is posted through a Handler on the calling thread's looper 200 ms later, so from
     * onCreateView it runs after the view is returned.
     */
    @Override
    protected void lazyLoad() {
        if (hasInitedView && !hasLoadedData && hasReviewed) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    queryTaskList();
                }
            }, 200);
        }
    }
}
