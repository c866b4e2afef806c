/*
 * Shows a child's weekly tasks as one highlighted current task in a header card, with the other
 * tasks in a list below it. When the child stored in preferences has a check status of PASS, the
 * tasks come from a GET request; otherwise a built-in sample list of four tasks is used. A load
 * can be started by onResume, by setUserVisibleHint, by any message sent to the static handler, or
 * by an OK result from the detail screen. Each load sets curWeekTask, removes that task from the
 * list and rebinds the adapter. Tapping the header or a row opens WeekTaskDetailActivity with that
 * task serialized to JSON.
 */
package com.veldavio.family.ui.task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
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
import com.veldavio.common.utils.UnitConvertUtils;
import com.veldavio.family.R;
import com.veldavio.family.bean.Child;
import com.veldavio.family.bean.WeekTask;
import com.veldavio.family.constant.RequestCode;
import com.veldavio.family.ui.BaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Weeks;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class WeekTaskFragment extends BaseFragment {

    private static final String TAG = WeekTaskFragment.class.getSimpleName();

    /**
     * Created in onCreateView and replaced each time the view is rebuilt, so it is null before the
     * first view exists. Any message re-reads the stored child and reloads: after 300 ms from the
     * server if reviewed, or at once from the sample list otherwise.
     */
    public static Handler handler;

    private ScrollView scrollView;
    private View lyCurTask;
    private ListView lvTask;
    private TextView tvTaskName;
    private TextView tvTaskTime;
    private ImageView ivTaskIcon;

    /**
     * Tasks shown in the ListView, never including curWeekTask; queryTaskList replaces this
     * reference with the parsed response list before handing it to the adapter.
     */
    private List<WeekTask> taskList = new ArrayList<WeekTask>();
    private String accessToken;
    private CommonAdapter<WeekTask> taskAdapter;

    /**
     * Gates setUserVisibleHint so that no load starts before the views and the adapter exist.
     */
    private boolean hasInitedView = false;
    private boolean hasLoadedData = false;
    /**
     * True only when a stored child exists and its check status equals PASS, ignoring case; it
     * decides between the server load and the sample list.
     */
    private boolean hasReviewed = false;
    private Child child;

    /**
     * Task dates are expected as yyyy-MM-dd. The display code replaces dashes with dots and takes
     * substring(5) to drop the year, so "2016-02-29" becomes "02.29".
     */
    private DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");
    /**
     * Task shown in the header card; while it is null, refreshCurTask hides the card and a tap on
     * it only shows a toast.
     */
    private WeekTask curWeekTask;
    /**
     * Side in pixels of the square task icons; it stays 0 until onCreateView measures the screen,
     * and rows read it each time they are bound.
     */
    private int imageSize = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_week_task, container, false);
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        lyCurTask = view.findViewById(R.id.lyCurTask);
        lvTask = (ListView) view.findViewById(R.id.lvTask);

        ivTaskIcon = (ImageView) lyCurTask.findViewById(R.id.ivTaskIcon);
        tvTaskName = (TextView) lyCurTask.findViewById(R.id.tvTaskName);
        tvTaskTime = (TextView) lyCurTask.findViewById(R.id.tvTaskTime);

        // Each row forces its icon to an imageSize square, loads the icon URL and shows the date
        // range, for example "( 02.29~03.06 )".
        taskAdapter = new CommonAdapter<WeekTask>(getActivity(), taskList, R.layout.listview_item_week_task) {
            @Override
            public void convert(ViewHolder holder, final WeekTask weekTask) {
                holder.setText(R.id.tvTaskName, weekTask.getName());
                ImageView ivTaskIcon = holder.getView(R.id.ivTaskIcon);
                ViewGroup.LayoutParams layoutParams = ivTaskIcon.getLayoutParams();
                // A newly inflated row icon may have no layout params yet, so new ones are made;
                // otherwise the existing ones are resized in place.
                if (layoutParams == null) {
                    layoutParams = new ViewGroup.LayoutParams(imageSize, imageSize);
                    ivTaskIcon.setLayoutParams(layoutParams);
                } else {
                    layoutParams.height = imageSize;
                    layoutParams.width = imageSize;
                }
                ImageLoader.getInstance().displayImage(weekTask.getIcon(), ivTaskIcon);
                holder.setText(R.id.tvTaskTime, "( " + weekTask.getBeginDate().replace("-", ".").substring(5) + "~" + weekTask.getEndDate().replace("-", ".").substring(5) + " )");

                // The listener is set again on every bind, so a recycled row always opens the task
                // it currently shows.
                holder.getConvertView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), WeekTaskDetailActivity.class);
                        intent.putExtra("taskDetail", JsonUtils.obj2json(weekTask));
                        startActivity(intent);
                    }
                });
            }
        };

        // Stays hidden until a load finds a current task.
        lyCurTask.setVisibility(View.GONE);


        // The fragment handles this tap in onClick by matching the view id.
        lyCurTask.setOnClickListener(this);

        lvTask.setAdapter(taskAdapter);

        accessToken = PreferenceManager.getInstance().getString("accessToken", "");

        child = PreferenceManager.getInstance().get("child", Child.class);

        // With no stored child, the host activity is finished, but setup still runs to the end
        // with hasReviewed false.
        if (child == null) {
            CommonUtils.showToast(getActivity(), "请重新登录");
            getActivity().finish();
        }
        hasReviewed = child != null && "PASS".equalsIgnoreCase(child.getCheckStatus());

        hasInitedView = true;


        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Icon side is the screen width minus a 34 dp margin; on a 1080-pixel-wide screen where 34
        // dp is 102 px, that gives 978 px.
        imageSize = metrics.widthPixels - UnitConvertUtils.dip2px(getActivity(), 34);
        ivTaskIcon.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                child = PreferenceManager.getInstance().get("child", Child.class);

                if (child == null) {
                    CommonUtils.showToast(getActivity(), "请重新登录");
                }
                hasReviewed = child != null && "PASS".equalsIgnoreCase(child.getCheckStatus());

                if (hasReviewed) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            queryTaskList();
                        }
                    }, 300);
                } else {
                    queryDefaultTaskList();
                }
            }
        };

        return view;
    }

    /**
     * Requests this child's tasks with the access token sent as a header. The response must hold a
     * true resultStatus and a resultData string with a JSON array of tasks.
     */
    private void queryTaskList() {
        String requestUrl = String.format("https://app.example:21410/v1/app/week/task/list?childId=%s", child.getChildId());

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, requestUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        Log.e(TAG, "Query week task result:" + jsonObj.toString());
                        boolean resultStatus = false;
                        String result = "";
                        try {
                            // A missing key throws JSONException, which is logged, and a false
                            // status returns silently; both leave the current view as it was.
                            resultStatus = jsonObj.getBoolean("resultStatus");
                            result = jsonObj.getString("resultData");
                            if (!resultStatus) {
                                return;
                            }

                        } catch (JSONException e1) {
                            Log.e(TAG, "Query week task failed.", e1);
                            return;
                        }

                        taskList = JsonUtils.json2list(result, WeekTask.class);

                        // With no tasks, the header is hidden and the method returns before the
                        // adapter is touched.
                        if (CollectionUtils.isEmpty(taskList) || taskList.size() == 0) {
                            taskList = Collections.emptyList();
                            lyCurTask.setVisibility(View.GONE);
                            return;
                        }

                        lyCurTask.setVisibility(View.VISIBLE);

                        // The first task with PROCESSING status, in any letter case, becomes the
                        // current task.
                        int procTaskIndex = -1;
                        for (int i = 0; i < taskList.size(); i++) {
                            if ("PROCESSING".equalsIgnoreCase(taskList.get(i).getStatus())) {
                                curWeekTask = taskList.get(i);
                                procTaskIndex = i;
                                break;
                            }
                        }

                        // The first task overrides that choice when today falls between its begin
                        // and end dates. Both dates parse to midnight, so any time on the end day
                        // gives 0 days and still counts, while a full day later gives 1 and does
                        // not.
                        boolean isCurrentWeeks = true;
                        DateTime weekEndDate = DateTime.parse(taskList.get(0).getEndDate(), dateTimeFormatter);
                        DateTime weekBeginDate = DateTime.parse(taskList.get(0).getBeginDate(), dateTimeFormatter);
                        if (Days.daysBetween(weekEndDate, DateTime.now()).getDays() > 0 || Days.daysBetween(weekBeginDate, DateTime.now()).getDays() < 0)
                            isCurrentWeeks = false;

                        if (isCurrentWeeks) {
                            curWeekTask = taskList.get(0);
                            procTaskIndex = 0;
                        }

                        // The current task is removed from the list so that it is not shown twice.
                        if (-1 != procTaskIndex)
                            taskList.remove(procTaskIndex);

                        if (taskList == null && curWeekTask == null) {
                            lyCurTask.setVisibility(View.GONE);
                        } else {
                            lyCurTask.setVisibility(View.VISIBLE);
                            // refreshCurTask hides the header again when curWeekTask is null.
                            refreshCurTask(curWeekTask);
                        }
                        taskAdapter.setData(taskList);
                        taskAdapter.notifyDataSetChanged();
                        hasLoadedData = true;

                        taskList.size();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        Log.e(TAG, "Query week task falied.", e);
                    }
                }
        ) {

            // The token read from preferences in onCreateView is sent as an accessToken header
            // with every request.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };

        // The request goes onto the requestQueue inherited from BaseFragment, and its callbacks
        // update the views.
        requestQueue.add(req);
    }

    /**
     * Fills the header card with the task's icon, name and year-less date range, or hides the card
     * when no task is given.
     */
    private void refreshCurTask(WeekTask curWeekTask) {
        if (curWeekTask == null) {
            lyCurTask.setVisibility(View.GONE);
            return;
        }

        ImageLoader.getInstance().displayImage(curWeekTask.getIcon(), ivTaskIcon);
        tvTaskName.setText(curWeekTask.getName());
        tvTaskTime.setText("( " + curWeekTask.getBeginDate().replace("-", ".").substring(5) + "~" + curWeekTask.getEndDate().replace("-", ".").substring(5) + " )");

        lyCurTask.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the finish date as MM.dd followed by a suffix, for example "03.06" plus the suffix
     * for "2016-03-06". An empty or unparseable string gives "", and the returned text depends
     * only on the input string.
     */
    private String getTimeDesc(String finishTimeStr) {
        if (TextUtils.isEmpty(finishTimeStr))
            return "";

        DateTime finishTime;
        try {
            finishTime = DateTime.parse(finishTimeStr, dateTimeFormatter);
        } catch (Exception e) {
            Log.e(TAG, "Convert time failed. time:" + finishTimeStr);
            return "";
        }

        DateTime now = DateTime.now();

        int lastWeeks = finishTime.weekOfWeekyear().get();
        int nowWeeks = now.weekOfWeekyear().get();
        int between = Weeks.weeksBetween(finishTime, now).getWeeks();
        Log.d(TAG, "between week:" + between);

        String timeDesc = finishTimeStr.replace("-", ".").substring(5) + "完成";
        return timeDesc;
    }

    /**
     * Maps UNFINISHED and FINISHED, matched case-sensitively, to their labels; an empty status or
     * any other value gets the in-progress label.
     */
    private String getStatusDesc(String status) {
        if (TextUtils.isEmpty(status))
            return "进行中...";

        String statusDesc;
        switch (status) {
            case "UNFINISHED":
                statusDesc = "未完成";
                break;
            case "FINISHED":
                statusDesc = "已完成";
                break;
            default:
                statusDesc = "进行中...";
        }
        return statusDesc;
    }

    //当fragment可见的时候，加载数据。
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.e(TAG, TAG + " setUserVisibleHint: isVisibleToUser:" + isVisibleToUser + ", hasInitedView:" + hasInitedView + ", hasLoadedData:" + hasLoadedData + ", hasReviewed:" + hasReviewed);
        // Each time the page becomes visible after the view exists, data reloads: after 400 ms
        // from the server, or at once from the sample list.
        if (isVisibleToUser && hasInitedView) {
            if (hasReviewed) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        queryTaskList();
                    }
                }, 400);
            } else {
                queryDefaultTaskList();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lyCurTask:
                if (curWeekTask == null) {
                    CommonUtils.showToast(getActivity(), "没有任务信息");
                    return;
                }
                Intent intent = new Intent(getActivity(), WeekTaskDetailActivity.class);
                intent.putExtra("taskDetail", JsonUtils.obj2json(curWeekTask));
                // The isCurWeek extra marks the header's task, and only this tap waits for a
                // result that onActivityResult uses to trigger a reload.
                intent.putExtra("isCurWeek", true);
                startActivityForResult(intent, RequestCode.VIEW_WEEK_TASK_DETAIL);
                break;
        }
    }

    /**
     * Estimates a TextView's height as text size times line count, plus compound padding, plus 2
     * dp and the extra line spacing for each gap between lines. The spacing is cast to int before
     * it is multiplied, so with 3 lines an extra of 2.5 px adds 4, not 5.
     */
    private int getTextViewHeight(TextView pTextView) {
        int desired = (int) (pTextView.getTextSize() * (pTextView.getLineCount()));
        int paddings = pTextView.getCompoundPaddingTop() + pTextView.getCompoundPaddingBottom();
        int space = UnitConvertUtils.dip2px(getActivity(), 2 * (pTextView.getLineCount() - 1));
        return desired + paddings + space + (int) pTextView.getLineSpacingExtra() * (pTextView.getLineCount() - 1);
    }

    /**
     * Builds four sample tasks from parallel arrays that share one index, so every array must have
     * the same length as names. Index 0 becomes the current task, and the other three fill the
     * list.
     */
    private void queryDefaultTaskList() {
        int[] taskId = {1, 2, 3, 4};
        String[] names = {"我对自己最了解", "描绘未来的一天", "我是家庭小主人", "挑战自己吉尼斯"};
        String[] icons = {"http://static.example:21440/images/20160228/know_me.png",
                "http://static.example:21440/images/20160228/future_day.png",
                "http://static.example:21440/images/20160228/little_host.png",
                "http://static.example:21440/images/20160228/challenge_genius.png"};
        String[] suggests = {"让孩子在家人面前逐个分析性格特征以及自己的优缺点,说说对身边事物的认识和对成长中遇到的一些事情的想法。",
                "音乐和美术活动是发展孩子想象力的有效途径，让孩子根据音乐编动作，通过语言表现对音乐的理解。让孩子画意愿画、主题画、填充画、涂物画，鼓励孩子自己想，自己画，大胆想象，大胆去试，别出心裁。",
                "给你的孩子提供一份所有他能够做的家务的清单，让他/她自己选择其中的一两项工作，这会让他/她感到，自己拥有选择和控制的权力。从而心甘情愿去做自己选择的工作。",
                "当孩子对某种事物非常害怕时，家长首先要做的，就是平复孩子的心情，以及让孩子的注意力从恐惧的事物上转移开。当孩子的情绪平静下来后，家长说的话才能让孩子听到心里去，让孩子真正明白道理。"};

        String[] signs = {"家长在周末的时间里,和孩谈谈心,引导孩子认识自己优缺点,能够在今后扬长避短,发挥自己的有点,弥补自己的缺点.同时低年级的家长要引导孩子认识自己的身体,让孩子了解一定的性教育相关知识",
                "儿童的想象力是儿童探索活动和创新活动的基础，一切创新的活动都是从创新性的想象开始的。要经常鼓励孩子去想象并且大胆的说出来，不要让沉重的书本作业压抑孩子的想象力和创造力。",
                "哈佛大学学者曾经做过一项调查研究，得出一个惊 人的结论：爱干家务的孩子和不爱干家务的孩子，成年 之后的就业率为15∶1，犯罪率是1∶10。另有专家指出，在孩子的成长过程中，家务劳动与孩子的动作技能、认 知能力的发展以及责任感的培养有着密不可分的关系。",
                "当孩子对某种事物非常害怕时，家长首先要做的，就是平复孩子的心情，以及让孩子的注意力从恐惧的事物上转移开。人之成长的意义，就在于要通过认识自我，不断地挑战自我，超越自我。常听的“谦受益，满招损”，“谦虚使人进步，骄傲使人落后”，其实都是在告诫人们不要满足现状，要追求新的人生奋斗目标，使自己不断成长。"};

        String[] beginDates = {"2016-03-07", "2016-02-29", "2016-02-29", "2016-02-22"};
        String[] endDates = {"2016-03-13", "2016-03-06", "2016-03-06", "2016-02-28"};
        String[] statuses = {"PROCESSING", "UNFINISHED", "FINISHED", "FINISHED"};
        String[] finishDates = {"", "", "2016-03-06", "2015-02-28"};

        // This local list shadows the field, and the adapter is bound to it.
        List<WeekTask> taskList = new ArrayList<>();

        for (int i = 0; i < names.length; i++) {
            WeekTask task = new WeekTask();
            task.setStatus(statuses[i]);
            task.setTaskId(taskId[i]);
            task.setName(names[i]);
            task.setIcon(icons[i]);
            task.setSuggest(suggests[i]);
            task.setSignificance(signs[i]);
            task.setBeginDate(beginDates[i]);
            task.setEndDate(endDates[i]);
            task.setFinishDate(finishDates[i]);

            taskList.add(task);
        }
        curWeekTask = taskList.get(0);
        taskList.remove(0);

        // The same three tasks are also appended to the field list, which grows on each call.
        this.taskList.addAll(taskList);

        refreshCurTask(curWeekTask);

        taskAdapter.setData(taskList);
        taskAdapter.notifyDataSetChanged();

        hasLoadedData = true;

        // Fixes the ListView height so that every row is laid out inside the ScrollView, counting
        // 79 dp plus one icon side per row. For example, 3 rows with a 978 px icon and 79 dp equal
        // to 237 px give 711 + 2934 = 3645 px.
        int count = taskList.size();
        if (count > 0) {
            int height;
            if (getActivity() != null) {
                height = UnitConvertUtils.dip2px(getActivity(), count * 79) + imageSize * count;
            } else {
                // Without an activity there is no density to use, so 79 is used as raw pixels.
                height = imageSize * count + 79 * count;
            }
            lvTask.getLayoutParams().height = height;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A reload happens only after the detail screen was opened from the header and returned
        // RESULT_OK.
        if (RequestCode.VIEW_WEEK_TASK_DETAIL == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                queryTaskList();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-reads the stored child on every resume, so a change in check status switches the data
        // source, and then loads at once with no delay.
        child = PreferenceManager.getInstance().get("child", Child.class);

        hasReviewed = child != null && "PASS".equalsIgnoreCase(child.getCheckStatus());

        hasInitedView = true;

        if (hasReviewed)
            queryTaskList();
        else
            queryDefaultTaskList();
    }
}
