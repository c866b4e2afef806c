/*
 * Shows a child's tasks in three lists that do not scroll: in progress, new and finished.
 * onCreateView builds the adapters, reads the access token and the stored child from
 * PreferenceManager, and sets hasReviewed when the child's check status is PASS. lazyLoad,
 * onResume and the static handler then either fetch the server's grouped task list or fill the new
 * list with two built-in tasks. Tapping a new task posts a claim request, and tapping an
 * unfinished in-progress task posts a completion. Each successful request ends by calling
 * queryTaskList, so all three lists are rebuilt from the server after every change.
 */
package com.veldavio.family.ui.task;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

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
import com.veldavio.common.utils.UnitConvertUtils;
import com.veldavio.common.widgets.FullListView;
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
 * 亲子任务 Fragment
 *
 */
public class LoveTaskFragment extends LazyFragment {

    private static final String TAG = LoveTaskFragment.class.getSimpleName();
    /**
     * Each adapter is bound once in onCreateView. queryTaskList and queryDefaultTaskList pass new
     * data with setData, so the list fields below may point to different list objects over time.
     */
    private CommonAdapter<LoveTask> newTaskAdapter;
    private CommonAdapter<LoveTask> procTaskAdapter;
    private CommonAdapter<LoveTask> finishedTaskAdapter;
    private FullListView lvProgressTask;
    private FullListView lvNewTask;
    private FullListView lvFinishedTask;
    private View lyFinishedTask;
    /**
     * The finishTask method animates this view after each successful completion except the first.
     */
    private View ivFlower;
    /**
     * Set at the end of view setup. lazyLoad loads nothing until this is true.
     */
    private boolean hasInitedView = false;
    private boolean hasLoadedData = false;
    /**
     * These lists start empty. queryTaskList clears them and then replaces them with the server's
     * lists, and procTaskList may become an immutable Collections.emptyList().
     */
    private List<LoveTask> procTaskList = new ArrayList<>();
    private List<LoveTask> newTaskList = new ArrayList<>();
    private List<LoveTask> finishedTaskList = new ArrayList<>();

    /**
     * Sent as the accessToken header on every request. It is an empty string when no token is
     * stored.
     */
    private String accessToken;
    /**
     * True only while the stored child exists and its check status equals PASS, ignoring case.
     * getTask refuses to claim tasks while this is false, and it decides between loading from the
     * server and loading the built-in list.
     */
    private boolean hasReviewed = false;

    private Child child;
    private String taskProgressTmp = "(第%s/%s天)";
    /**
     * Mirrors the stored firstTimeFinishTask flag, which defaults to true. finishTask clears and
     * persists it after the first successful completion, so the tips screen opens only once.
     */
    private boolean isFirstTimeFinishTask = true;
    private boolean isFirstTimeViewTask = true;
    /**
     * Static, so other code can post a message to trigger a reload. Each run of onCreateView
     * replaces it.
     */
    public static Handler handler;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, TAG + " onCreateView : " + System.currentTimeMillis());
        long curTime = System.currentTimeMillis();
        View view = inflater.inflate(R.layout.fragment_love_task, container, false);
        lyFinishedTask = view.findViewById(R.id.lyFinishedTask);
        lvProgressTask = (FullListView) view.findViewById(R.id.lvProgressTask);
        lvProgressTask.setScrollEnable(false);
        lvNewTask = (FullListView) view.findViewById(R.id.lvNewTask);
        lvNewTask.setScrollEnable(false);
        lvFinishedTask = (FullListView) view.findViewById(R.id.lvFinishedTask);
        lvFinishedTask.setScrollEnable(false);
        ivFlower = view.findViewById(R.id.ivFlower);

        procTaskAdapter = new CommonAdapter<LoveTask>(getActivity(), procTaskList, R.layout.listview_item_love_proc_task) {
            // Binds one in-progress row. Both branches below set the same five properties, so a
            // reused row view is fully restyled whatever task it showed before.
            @Override
            public void convert(ViewHolder holder, final LoveTask loveTask) {
                holder.setText(R.id.tvTaskName, loveTask.getName());
                holder.setText(R.id.tvTaskDesc, loveTask.getDesc());
                holder.setText(R.id.tvTaskProgress, "(" + loveTask.getIndex() + ")");

                boolean isTodayFinish = loveTask.isTodayStatus();
                Log.e(TAG, "isTodayFinish:" + isTodayFinish);

                // A task finished today gets the finished style and a disabled button, so it
                // cannot be submitted again until the server reports isTodayStatus as false.
                if (isTodayFinish) {
                    holder.setBackgroundRes(R.id.lyOperatorTask, R.drawable.bg_finish_task);
                    holder.setImageResource(R.id.ivTaskStatus, R.drawable.icon_down);
                    holder.setTextColorRes(R.id.tvTaskStatus, R.color.z3);
                    holder.getView(R.id.lyOperatorTask).setEnabled(false);
                    holder.setText(R.id.tvTaskStatus, "已完成");

                } else {
                    holder.setBackgroundRes(R.id.lyOperatorTask, R.drawable.bg_not_finish_task);
                    holder.setImageResource(R.id.ivTaskStatus, R.drawable.icon_undone);
                    holder.setTextColorRes(R.id.tvTaskStatus, android.R.color.white);
                    holder.getView(R.id.lyOperatorTask).setEnabled(true);
                    holder.setText(R.id.tvTaskStatus, "未完成");

                }

                // The listener captures this row's task. A tap therefore sends that task's id
                // together with the tapped view, which finishTask uses as the animation's start
                // point.
                holder.setOnClickListener(R.id.lyOperatorTask, new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        finishTask(loveTask.getTaskId(), v);
                    }
                });

            }
        };

        newTaskAdapter = new CommonAdapter<LoveTask>(getActivity(), newTaskList, R.layout.listview_item_love_task) {
            @Override
            public void convert(ViewHolder holder, final LoveTask loveTask) {
                holder.setText(R.id.tvTaskName, loveTask.getName());
                holder.setText(R.id.tvTaskDesc, loveTask.getDesc());

                // Tapping claims the task through getTask, which checks hasReviewed before sending
                // anything.
                holder.setOnClickListener(R.id.lyOperatorTask, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getTask(loveTask.getTaskId());
                    }
                });
            }
        };

        finishedTaskAdapter = new CommonAdapter<LoveTask>(getActivity(), finishedTaskList, R.layout.listview_item_love_finish_task) {
            @Override
            public void convert(ViewHolder holder, LoveTask loveTask) {
                holder.setText(R.id.tvTaskName, loveTask.getName());
                holder.setText(R.id.tvTaskDesc, loveTask.getDesc());
                String finishTime = loveTask.getFinishDate();
                holder.setText(R.id.tvTaskFinishTime, finishTime + "(已完成)");
            }
        };

        lvProgressTask.setAdapter(procTaskAdapter);
        lvNewTask.setAdapter(newTaskAdapter);
        lvFinishedTask.setAdapter(finishedTaskAdapter);

        // Read once per view creation, so a token stored later is not seen until onCreateView runs
        // again.
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        child = PreferenceManager.getInstance().get("child", Child.class);
        // A missing child counts as not reviewed, so the getCheckStatus call is never made on
        // null.
        hasReviewed = null != child && "PASS".equalsIgnoreCase(child.getCheckStatus());

        // This must be set before lazyLoad below, which returns without loading while the flag is
        // false.
        hasInitedView = true;

        isFirstTimeFinishTask = PreferenceManager.getInstance().getBoolean("firstTimeFinishTask", true);
        isFirstTimeViewTask = PreferenceManager.getInstance().getBoolean("firstTimeViewTask", true);

        // Schedules the first load. onResume also loads, so on first display both requests can
        // run.
        lazyLoad();

        Log.e(TAG, TAG + " onCreateView cost:" + (System.currentTimeMillis() - curTime));

        // Reloads the task list after the stored child info has changed
        handler = new Handler(){
            // The message's contents are ignored. Every message re-reads the child and takes the
            // same branch that onResume uses.
            @Override
            public void handleMessage(Message msg) {
                child = PreferenceManager.getInstance().get("child", Child.class);
                if (null != child && "PASS".equalsIgnoreCase(child.getCheckStatus())) {
                    hasReviewed = true;
                    queryTaskList();
                } else {
                    hasReviewed = false;
                    queryDefaultTaskList();
                }
            }
        };

        return view;
    }

    /**
     * Fetches the grouped task list for the stored child and spreads it across the three adapters.
     * Every caller first checks that the child passed the PASS check, so child is non-null here.
     */
    private void queryTaskList() {
        Log.e(TAG, "Query task , Time:" + System.currentTimeMillis());

        String requestUrl = String.format("https://family.example:21410/v1/app/task/list?childId=%s"
                , child.getChildId());

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET, requestUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        Log.e(TAG, "Query love task result:" + jsonObj.toString());
                        String result = null;
                        // Both keys are required. A missing key or a false resultStatus returns
                        // early and leaves all three lists as they were.
                        try {
                            boolean resultStatus = jsonObj.getBoolean("resultStatus");
                            result = jsonObj.getString("resultData");

                            if (!resultStatus) {

                                return;

                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Query love task failed.", e);
                            return;
                        }

                        // The lists are cleared only after a usable response, so a failed or
                        // rejected request keeps the current rows visible.
                        newTaskList.clear();
                        procTaskList.clear();
                        finishedTaskList.clear();

                        // A null or empty parse becomes an empty list. The loop below then runs
                        // zero times and all three lists stay cleared.
                        List<LoveTaskList> loveTaskList = JsonUtils.json2list(result, LoveTaskList.class);
                        if (CollectionUtils.isEmpty(loveTaskList)) {
                            loveTaskList = Collections.emptyList();
                        }

                        hasLoadedData = true;

                        // Each group's status is matched case-insensitively, and its tasks replace
                        // the matching field. Unknown statuses are ignored, and if two groups
                        // share a status the later one wins. For example, groups new:[a,b] and
                        // FINISHED:[c] give newTaskList [a,b], an empty procTaskList and
                        // finishedTaskList [c].
                        for (LoveTaskList loveTask : loveTaskList) {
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
                                default:
                                    break;
                            }
                        }

                        // A null or empty list from the server is replaced with an empty one
                        // before it reaches the adapter.
                        if (CollectionUtils.isEmpty(procTaskList)) {
                            procTaskList = Collections.emptyList();
                        }
                        procTaskAdapter.setData(procTaskList);
                        procTaskAdapter.notifyDataSetChanged();

                        if (CollectionUtils.isEmpty(newTaskList)) {

                        }
                        newTaskAdapter.setData(newTaskList);
                        newTaskAdapter.notifyDataSetChanged();

                        // The whole finished section is hidden when nothing is finished. In the
                        // example above it would be shown with one row.
                        if (CollectionUtils.isEmpty(finishedTaskList)) {
                            lyFinishedTask.setVisibility(View.GONE);
                        } else {
                            lyFinishedTask.setVisibility(View.VISIBLE);
                        }
                        finishedTaskAdapter.setData(finishedTaskList);
                        finishedTaskAdapter.notifyDataSetChanged();

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        Log.e(TAG, "Query task count falied.", e);
                    }
                }
        ) {
            // Volley calls getHeaders when it sends the request, and the stored token goes in a
            // header named accessToken.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };

        // The request runs asynchronously. The listeners above run later, on the main thread,
        // after this method has returned.
        requestQueue.add(request);

    }

    /**
     * Claims a task for the stored child by posting its id and the child id. On success the lists
     * are reloaded to match the server's state.
     */
    private void getTask(final int taskId) {
        // hasReviewed is only true when the child is non-null, so child is non-null below.
        if (!hasReviewed) {
            CommonUtils.showToast(getActivity(), "您的资料正在审核, 无法领取任务");
            return;
        }

        Map<String, Object> paramsMap = new HashMap<>();

        paramsMap.put("taskId", taskId);
        paramsMap.put("childId", child.getChildId());

        JSONObject jsonObj = new JSONObject(paramsMap);
        Log.e(TAG, "get task request params:" + jsonObj.toString());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                "https://family.example:21410/v1/app/task", jsonObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        Log.d(TAG, "Get task failed:" + jsonObj.toString());
                        boolean resultStatus = false;
                        String errorMessage = "";
                        // Both resultStatus and errorMessage must be present. If either is
                        // missing, the catch block shows a generic failure toast and no reload
                        // happens.
                        try {
                            resultStatus = jsonObj.getBoolean("resultStatus");
                            errorMessage = jsonObj.getString("errorMessage");
                        } catch (JSONException e) {
                            Log.e(TAG, "Get task failed.", e);
                            CommonUtils.showToast(getActivity(), "领取任务失败");
                            return;
                        }

                        // A rejection shows the server's errorMessage as it is.
                        if (!resultStatus) {
                            CommonUtils.showToast(getActivity(), errorMessage);
                        } else {
                            CommonUtils.showToast(getActivity(), "领取任务成功");
                            queryTaskList();
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        Log.e(TAG, "Get task failed.", e);
                        CommonUtils.showToast(getActivity(), "网络异常");
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headMap = new HashMap<>();
                headMap.put("accessToken", accessToken);
                return headMap;
            }
        };
        requestQueue.add(request);
    }

    /**
     * Reloads on every resume, so returning from another screen, such as the tips activity, shows
     * fresh data. The child is re-read because the stored value may have changed meanwhile.
     */
    @Override
    public void onResume() {
        super.onResume();

        child = PreferenceManager.getInstance().get("child", Child.class);
        if (null != child && "PASS".equalsIgnoreCase(child.getCheckStatus())) {
            hasReviewed = true;
            queryTaskList();
        } else {
            hasReviewed = false;
            queryDefaultTaskList();
        }
    }

    /**
     * Marks a task done for today by posting taskId and childId. On success it shows either the
     * first-time tips or the flower animation, then reloads.
     */
    private void finishTask(final int taskId, final View view) {

        Map<String, Object> paramsMap = new HashMap<>();

        paramsMap.put("taskId", taskId);
        paramsMap.put("childId", child.getChildId());

        JSONObject jsonObj = new JSONObject(paramsMap);
        Log.e(TAG, "get task request params:" + jsonObj.toString());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                "https://family.example:21410/v1/app/task/status", jsonObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        Log.d(TAG, "Finish task failed:" + jsonObj.toString());
                        boolean resultStatus = false;
                        String errorMessage = "";
                        try {
                            // As in getTask, both keys must be present, or the catch block shows a
                            // failure toast and nothing reloads.
                            resultStatus = jsonObj.getBoolean("resultStatus");
                            errorMessage = jsonObj.getString("errorMessage");
                        } catch (JSONException e) {
                            Log.e(TAG, "Finish task failed.", e);
                            CommonUtils.showToast(getActivity(), "提交失败");
                            return;
                        }

                        if (!resultStatus) {
                            CommonUtils.showToast(getActivity(), errorMessage);
                        } else {
                            // The response can arrive after the fragment is detached. Returning
                            // here avoids startActivity and getActivity calls without a host, and
                            // also skips the reload.
                            if (!isAdded()) {
                                return;
                            }
                            // On the first completion, open the tips screen instead of the
                            // animation and persist the flag, so later completions take the else
                            // branch.
                            if (isFirstTimeFinishTask) {
                                Intent intent = new Intent(getActivity(), LoveTaskTipsActivity.class);
                                intent.putExtra("tipsType", LoveTaskTipsActivity.FIRST_FINISH_TASK);
                                startActivity(intent);
                                isFirstTimeFinishTask = false;
                                PreferenceManager.getInstance().putBoolean("firstTimeFinishTask",
                                        isFirstTimeFinishTask);
                            } else {
                                // The tapped view's window coordinates become the animation's
                                // start deltas, so the flower is offset from its own layout
                                // position by that amount and then rises by half of dip2px(90).
                                // For example, if dip2px returns 180, the flower moves up 90
                                // pixels while its alpha falls from 1.0 to 0.1 over 1500 ms.
                                int[] locations = new int[2];
                                view.getLocationInWindow(locations);

                                int height = UnitConvertUtils.dip2px(getActivity(), 90.0f);
                                TranslateAnimation translateAnimation = new TranslateAnimation(locations[0],
                                        locations[0], locations[1], locations[1] - height / 2);
                                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.1f);

                                // Passing true makes both animations share one interpolator, and
                                // setDuration on the set applies 1500 ms to each of them.
                                AnimationSet animationSet = new AnimationSet(true);
                                animationSet.addAnimation(translateAnimation);
                                animationSet.addAnimation(alphaAnimation);
                                animationSet.setDuration(1500);
                                ivFlower.startAnimation(animationSet);
                            }
                            // Runs after either branch, so the completed row is rebound from the
                            // server's data, and its button is disabled once the server reports
                            // the task done today.
                            queryTaskList();
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        Log.e(TAG, "Finish task failed.", e);
                        CommonUtils.showToast(getActivity(), "网络异常");
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headMap = new HashMap<>();
                headMap.put("accessToken", accessToken);
                return headMap;
            }
        };
        requestQueue.add(request);
    }

    /**
     * Fills only the new-task list with two built-in tasks for a child who is missing or not yet
     * reviewed. The other two lists and the finished section are left as they are, and claiming
     * one of these tasks is refused by getTask while hasReviewed is false.
     */
    private void queryDefaultTaskList() {
        // Clearing first keeps repeated calls from lazyLoad, onResume and the handler from
        // stacking duplicate rows.
        newTaskList.clear();
        LoveTask getUpTask = new LoveTask();
        getUpTask.setDesc("培养孩子的习惯，能够让孩子知道有规律作息");
        getUpTask.setName("是否听到闹铃自己起床");
        getUpTask.setTaskId(3);
        LoveTask packBagTask = new LoveTask();
        packBagTask.setDesc("培养孩子的意识，能够养成收拾打理的好习惯");
        packBagTask.setName("睡觉前是否整理书包");
        packBagTask.setTaskId(3);
        newTaskList.add(getUpTask);
        newTaskList.add(packBagTask);

        newTaskAdapter.setData(newTaskList);
        newTaskAdapter.notifyDataSetChanged();

        hasLoadedData = true;
    }

    @Override
    protected void lazyLoad() {
        if (hasInitedView) {
            if (hasReviewed) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        queryTaskList();
                    }
                }, 200);

            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        queryDefaultTaskList();
                    }
                }, 200);

            }
        }
    }

    /**
     * Only logs the change, so showing or hiding the fragment does not reload the lists.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        Log.e(TAG, "onHiddenChanged:" + hidden);
    }
}
