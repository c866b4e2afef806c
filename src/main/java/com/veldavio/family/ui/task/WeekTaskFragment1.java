/*
 * Shows a child's weekly tasks as one highlighted current-task card above a list of the remaining
 * tasks, all inside a ScrollView. Nothing loads until the fragment is visible and its view exists.
 * A child whose check status is PASS gets the list from a Volley GET that carries the stored
 * access token. Any other child gets a fixed built-in list of four tasks. In both paths the first
 * task fills the card and is dropped from the list, and the ListView height is fixed so it does
 * not scroll inside the ScrollView. Tapping a row or the card opens WeekTaskDetailActivity with
 * the task serialized to JSON, and an OK result from the card reloads the data.
 */
package com.veldavio.family.ui.task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.veldavio.family.bean.UserProfile;
import com.veldavio.family.bean.WeekTask;
import com.veldavio.family.constant.RequestCode;
import com.veldavio.family.ui.BaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Weeks;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 周任务列表一
 *   审核后才能调此接口
 */
public class WeekTaskFragment1 extends BaseFragment {

    private static final String TAG = WeekTaskFragment1.class.getSimpleName();
    /**
     * Read from preferences in onCreateView, with an empty string when absent, and sent as the
     * accessToken header on every list query.
     */
    private String accessToken;
    private UserProfile userProfile;
    private Child child;

    private ImageView ivTaskIcon;
    private TextView tvTaskName;
    private TextView tvTaskDesc;
    private TextView tvTaskProcMark;
    private TextView tvTaskTime;
    private View lyCurTask;
    /**
     * The task bound to the card. It stays null until a load finishes, which is why onClick checks
     * it before opening details.
     */
    private WeekTask curWeekTask;

    private ScrollView scrollView;
    private ListView lvTask;
    /**
     * Backs the adapter. queryTaskList replaces the reference, while the built-in path appends to
     * it, so the adapter is always handed its data again through setData.
     */
    private List<WeekTask> taskList = new ArrayList<>();
    private CommonAdapter<WeekTask> taskAdapter;
    /**
     * Set only at the end of onCreateView, so a visibility hint that arrives before the views
     * exist loads nothing.
     */
    private boolean hasInitedView = false;
    /**
     * Once true, later visibility hints skip loading. Failed or empty server replies leave it
     * false, so the next time the fragment becomes visible the load is tried again.
     */
    private boolean hasLoadedData = false;
    private boolean hasReviewed = false;  // 是否已审核通过；是：可显示任务进度和时间等信息
    /**
     * Parses the yyyy-MM-dd dates used for finish and end dates; parsing throws on any other
     * shape.
     */
    private DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_week_task, container, false);
        scrollView = (ScrollView)view.findViewById(R.id.scrollView);
        lvTask = (ListView)view.findViewById(R.id.lvTask);

        ivTaskIcon = (ImageView)view.findViewById(R.id.ivTaskIcon);
        tvTaskName = (TextView)view.findViewById(R.id.tvTaskName);
        tvTaskDesc = (TextView)view.findViewById(R.id.tvTaskDesc);
        tvTaskTime = (TextView)view.findViewById(R.id.tvTaskTime);

        lyCurTask = view.findViewById(R.id.lyCurTask);
        tvTaskProcMark = (TextView)lyCurTask.findViewById(R.id.tvTaskProcMark);


        taskAdapter = new CommonAdapter<WeekTask>(getActivity(), taskList,
                R.layout.listview_item_week_task) {
            @Override
            public void convert(ViewHolder holder, final WeekTask weekTask) {
                holder.setText(R.id.tvTaskName, weekTask.getName());
                ImageView ivTaskIcon = holder.getView(R.id.ivTaskIcon);
                ImageLoader.getInstance().displayImage(weekTask.getIcon(), ivTaskIcon);

                // 设置任务结束时间
                if(hasReviewed){
                    // The status is compared ignoring case. Any other status, including null,
                    // shows the formatted finish date, and getTimeDesc turns an empty or
                    // unparseable date into an empty string.
                    if("UNFINISHED".equalsIgnoreCase(weekTask.getStatus())){
                        holder.setText(R.id.tvTaskFinishTime, "未完成");
                        holder.setTextColorRes(R.id.tvTaskFinishTime, R.color.red);
                    }else {
                        holder.setText(R.id.tvTaskFinishTime, getTimeDesc(weekTask.getFinishDate()));
                    }
                }

                // The listener is set again on every bind because row views are recycled; each one
                // captures that row's final weekTask. Unlike the card, it sends no isCurWeek extra
                // and does not wait for a result, so coming back from a row never reloads.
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
        // Card taps go to this fragment's onClick below.
        lyCurTask.setOnClickListener(this);
        lvTask.setAdapter(taskAdapter);

        // 获取用户资料
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        userProfile = PreferenceManager.getInstance().get("userProfile", UserProfile.class);
        child = PreferenceManager.getInstance().get("child", Child.class);
        // A missing child counts as not reviewed. Only a PASS check status, in any case, turns on
        // progress marks, finish times and the network query.
        hasReviewed = child != null && "PASS".equalsIgnoreCase(child.getCheckStatus());

        hasInitedView = true;

        // 滚动，使当前任务在屏幕中可见
        lyCurTask.setFocusable(true);
        lyCurTask.setFocusableInTouchMode(true);
        lyCurTask.requestFocus();
        lyCurTask.requestFocusFromTouch();
        scrollView.fullScroll(ScrollView.FOCUS_UP);

        return view;
    }


    /**
     * 查询任务列表
     */
    private void queryTaskList() {
        // Reads child.getChildId(), so child must be non-null. The visibility path only calls this
        // when hasReviewed is true, which already requires a child.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                String.format("https://api.example:21410/v1/app/week/task/list?childId=%s", child.getChildId()), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        Log.e(TAG, "Query week task result:" + jsonObj.toString());
                        boolean resultStatus;
                        String result;
                        try {
                            // A missing key throws JSONException, which is logged. That return,
                            // and the false-status return below, leave the card, the list and
                            // hasLoadedData unchanged.
                            resultStatus = jsonObj.getBoolean("resultStatus");
                            result = jsonObj.getString("resultData");
                        } catch (JSONException e) {
                            Log.e(TAG, "Query week task failed.", e);
                            return;
                        }
                        if (!resultStatus) {
                            return;
                        }

                        // The parsed list replaces the field reference, and the adapter gets it
                        // through setData further down.
                        taskList = JsonUtils.json2list(result, WeekTask.class);
                        // An empty reply shows a toast and returns before hasLoadedData is set.
                        if (CollectionUtils.isEmpty(taskList)) {
                            taskList = Collections.emptyList();
                            CommonUtils.showToast(getActivity(), "暂无任务");
                            return;
                        }

                        // 获取当前进行的任务
                        int procTaskIndex = -1;
                        // Records the index and task of the first entry whose status is
                        // PROCESSING, if there is one.
                        for(int i = 0; i < taskList.size(); i++){
                            if("PROCESSING".equalsIgnoreCase(taskList.get(i).getStatus())){
                                procTaskIndex = i;
                                curWeekTask = taskList.get(i);
                                break;
                            }
                        }
                        // 始终以第一个任务作为当前任务
                        curWeekTask = taskList.get(0);
                        procTaskIndex = 0;

                        // Since the index is 0 at this point, the first task is removed and shown
                        // in the card. For example, a reply with four tasks gives one card and
                        // three list rows.
                        if(-1 != procTaskIndex){
                            taskList.remove(procTaskIndex);
                            lyCurTask.setVisibility(View.VISIBLE);
                            refreshCurTask(curWeekTask);
                        }else {
                            lyCurTask.setVisibility(View.GONE);
                        }
                        taskAdapter.setData(taskList);
                        taskAdapter.notifyDataSetChanged();

                        // Set only after a non-empty list has been shown.
                        hasLoadedData = true;

                        // 动态设置listview的高度，解决listview与scrollview的滑动冲突问题
                        int count = taskList.size();
                        // Each row is taken as 77dp tall, so three rows give 231dp, turned into
                        // pixels for this screen. A count of 0 leaves the previous height in
                        // place.
                        if(count > 0) {
                            int height = UnitConvertUtils.dip2px(getActivity(), count * 77);
                            lvTask.getLayoutParams().height = height;
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Query week task falied.", error);
            }
        }
        ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley calls this for each request, so the token is read when the request is
                // sent.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        requestQueue.add(jsonObjectRequest);

    }

    /**
     * 从周任务列表中刷新获取当前进行的任务
     */
    private void refreshCurTask(WeekTask curWeekTask) {
        // Binds the card. Each date has its dashes swapped for dots and then loses its first five
        // characters, so yyyy-MM-dd turns into MM.dd. A date shorter than five characters throws.
        ImageLoader.getInstance().displayImage(curWeekTask.getIcon(), ivTaskIcon);
        tvTaskName.setText(curWeekTask.getName());
        tvTaskDesc.setText(curWeekTask.getSignificance());
        tvTaskTime.setText("( " + curWeekTask.getBeginDate().replace("-", ".").substring(5)
                + "~" + curWeekTask.getEndDate().replace("-", ".").substring(5) + " )");

        // 根据任务描述文字的高度设置当前任务布局的高度
        lyCurTask.getLayoutParams().height = UnitConvertUtils.dip2px(getActivity(), 135f) + getTextViewHeight(tvTaskDesc);
        lyCurTask.setVisibility(View.VISIBLE);

        // The progress mark is only written for reviewed children; otherwise it keeps the text
        // from the layout.
        if(hasReviewed){
            tvTaskProcMark.setText(getStatusDesc(curWeekTask.getStatus()));
        }
    }

    /**
     * 时间格式化
     * @param finishTimeStr 任务完成时间
     */
    private String getTimeDesc(String finishTimeStr) {
        // Returns an empty string for an empty or unparseable date. Otherwise it returns the
        // finish day as MM.dd, the same way the card dates are trimmed, followed by a completion
        // suffix.
        if (TextUtils.isEmpty(finishTimeStr)) {
            return "";
        }
        DateTime finishTime;
        try {
            finishTime = DateTime.parse(finishTimeStr, dateTimeFormatter);
        } catch (Exception e) {
            Log.e(TAG, "Convert time failed. time:" + finishTimeStr);
            return "";
        }
        DateTime cur = DateTime.now();

        // 是第几周；
        int week = finishTime.weekOfWeekyear().get();
        int curWeek = cur.weekOfWeekyear().get();
        // The week gap is only logged here and does not change the returned text.
        Weeks weeks = Weeks.weeksBetween(finishTime, cur);  // 相隔几周
        Log.d(TAG, "between week:" + weeks.getWeeks());

        String finishDay = finishTimeStr.replace("-", ".").substring(5);

        String result = "";
        if (curWeek == week) {
            result = finishDay + "完成";
        } else {
            result = finishDay + "完成";
        }
        return result;
    }

    /**
     * 任务状态说明
     * 任务状态 PROCESSING-进行中 UNFINISHED-未完成 FINISHED-已完成
     */
    private String getStatusDesc(String status) {
        // The in-progress text is also the result for an empty or unrecognized status. The switch
        // matches case exactly, unlike the ignore-case checks elsewhere in this class.
        String desc = "进行中...";
        if(TextUtils.isEmpty(status)){
            return desc;
        }
        switch (status){
            case "PROCESSING":
                desc = "进行中...";
                break;
            case "FINISHED":
                desc = "已完成";
                break;
            case "UNFINISHED":
                desc = "未完成";
                break;
            default:
                break;
        }
        return desc;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.e(TAG, TAG + " setUserVisibleHint: isVisibleToUser:" + isVisibleToUser
                + ", hasInitedView:" + hasInitedView
                + ", hasLoadedData:" + hasLoadedData
                + ", hasReviewed:" + hasReviewed);
        // Loads at most once, the first time the fragment is visible after its view is built.
        if (isVisibleToUser && hasInitedView && !hasLoadedData) {
            if(hasReviewed){
                //延时任务
                Handler handler = new Handler();
                Runnable queryRunnable = new Runnable() {
                    @Override
                    public void run() {
                        queryTaskList();
                    }
                };
                handler.postDelayed(queryRunnable,400); //延时400ms再去执行第一次网络请求
            }else {
                queryDefaultTaskList();
            }
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.lyCurTask:

                if(curWeekTask == null){
                    CommonUtils.showToast(getActivity(), "没有任务信息");
                    return;
                }

                Intent intent = new Intent(getActivity(), WeekTaskDetailActivity.class);
                intent.putExtra("taskDetail", JsonUtils.obj2json(curWeekTask));
                // The end date must be yyyy-MM-dd. It parses to the start of that day in the
                // default time zone, so isCurWeek is true only before the end day starts.
                DateTime endTime = DateTime.parse(curWeekTask.getEndDate(), dateTimeFormatter);
                boolean isCurWeek = endTime.isAfter(DateTime.now());// 这周才能检测;
                intent.putExtra("isCurWeek", isCurWeek);
                // Using the request code lets onActivityResult tell this screen's result apart and
                // reload.
                startActivityForResult(intent, RequestCode.VIEW_WEEK_TASK_DETAIL);

                break;
            default:
                break;
        }
    }

    /**
     * Estimates the rendered height as text size times line count, plus top and bottom compound
     * padding, plus 2dp and the extra line spacing for each gap between lines. For example, 3
     * lines of 42px text with no padding and no extra spacing at density 3 give 126 + 0 + 12 + 0 =
     * 138px.
     */
    private int getTextViewHeight(TextView pTextView) {
        int height = (int) (pTextView.getTextSize() * pTextView.getLineCount());
        int padding = pTextView.getCompoundPaddingTop() + pTextView.getCompoundPaddingBottom();
        int styleHeight = UnitConvertUtils.dip2px(getActivity(), (pTextView.getLineCount() - 1) * 2);

        // The spacing is cast to int before it is multiplied, so any fraction is dropped for each
        // gap.
        int extraHeight = (int) pTextView.getLineSpacingExtra() * (pTextView.getLineCount() - 1);
        return height + padding + styleHeight + extraHeight;
    }

    /**
     * 查询默认的任务列表
     */
    private void queryDefaultTaskList() {
        // Parallel arrays read at the same index i. Each must hold the four entries the loop below
        // expects.
        int[] taskId = {1, 2, 3, 4};
        String[] name = {"我对自己最了解", "描绘未来的一天", "我是家庭小主人", "挑战自己吉尼斯"};
        String[] icon = {"http://static.example:21440/images/20160228/know_me.png",
                "http://static.example:21440/images/20160228/future_day.png",
                "http://static.example:21440/images/20160228/little_host.png",
                "http://static.example:21440/images/20160228/challenge_genius.png"};
        String[] suggest = {"让孩子在家人面前逐个分析性格特征以及自己的优缺点," +
                "说说对身边事物的认识和对成长中遇到的一些事情的想法。",
                "音乐和美术活动是发展孩子想象力的有效途径，让孩子根据音乐编动作，通过语言表现对音乐的理解。" +
                "让孩子画意愿画、主题画、填充画、涂物画，鼓励孩子自己想，自己画，大胆想象，大胆去试，别出心裁。",
                "给你的孩子提供一份所有他能够做的家务的清单，让他/她自己选择其中的一两项工作，" +
                "这会让他/她感到，自己拥有选择和控制的权力。从而心甘情愿去做自己选择的工作。",
                "当孩子对某种事物非常害怕时，家长首先要做的，就是平复孩子的心情，以及让孩子的注意力从恐惧的事物上转移开。" +
                        "当孩子的情绪平静下来后，家长说的话才能让孩子听到心里去，让孩子真正明白道理。"};
        String[] sign = {"家长在周末的时间里,和孩谈谈心,引导孩子认识自己优缺点,能够在今后扬长避短,发挥自己的有点," +
                "弥补自己的缺点.同时低年级的家长要引导孩子认识自己的身体,让孩子了解一定的性教育相关知识",
                "儿童的想象力是儿童探索活动和创新活动的基础，一切创新的活动都是从创新性的想象开始的。要经常鼓励孩子去想象并且大胆的说出来，" +
                        "不要让沉重的书本作业压抑孩子的想象力和创造力。",
                "哈佛大学学者曾经做过一项调查研究，得出一个惊 人的结论：爱干家务的孩子和不爱干家务的孩子，成年 之后的就业率为15∶1，犯罪率是1∶10。另有专家指出，在孩子的成长过程中，家务劳动与孩子的动作技能、认 知能力的发展以及责任感的培养有着密不可分的关系。",
                "当孩子对某种事物非常害怕时，家长首先要做的，就是平复孩子的心情，以及让孩子的注意力从恐惧的事物上转移开。" +
                        "人之成长的意义，就在于要通过认识自我，不断地挑战自我，超越自我。常听的“谦受益，满招损”，“谦虚使人进步，骄傲使人落后”，" +
                        "其实都是在告诫人们不要满足现状，要追求新的人生奋斗目标，使自己不断成长。"};
        String[] beginDate = {"2016-03-07", "2016-02-29", "2016-02-29", "2016-02-22"};
        String[] endDate = {"2016-03-13", "2016-03-06", "2016-03-06", "2016-02-28"};
        String[] status = {"PROCESSING", "UNFINISHED", "FINISHED", "FINISHED"};
        String[] finishDate = {"", "", "2016-03-06", "2015-02-28"};

        List<WeekTask> defaultTaskList = new ArrayList<WeekTask>();
        for (int i = 0; i < 4; i++) {
            WeekTask task = new WeekTask();
            task.setStatus(status[i]);
            task.setTaskId(taskId[i]);
            task.setName(name[i]);
            task.setIcon(icon[i]);
            task.setSuggest(suggest[i]);
            task.setSignificance(sign[i]);
            task.setBeginDate(beginDate[i]);
            task.setEndDate(endDate[i]);
            task.setFinishDate(finishDate[i]);

            defaultTaskList.add(task);
        }

        // The first built-in task fills the card, and the other three become list rows.
        curWeekTask = defaultTaskList.get(0);
        defaultTaskList.remove(0);

        // After this the field list holds the same three tasks that the adapter is given next.
        taskList.addAll(defaultTaskList);

        refreshCurTask(curWeekTask);
        taskAdapter.setData(defaultTaskList);
        taskAdapter.notifyDataSetChanged();
        hasLoadedData = true;

        // 动态设置listview的高度，解决listview与scrollview的滑动冲突问题
        int count = defaultTaskList.size();
        if(count > 0){
            int height = UnitConvertUtils.dip2px(getActivity(), count*77);
            lvTask.getLayoutParams().height = height;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from the card's detail screen reloads. queryTaskList then replaces
        // both the card and the list.
        if(requestCode == RequestCode.VIEW_WEEK_TASK_DETAIL){
            if(resultCode == Activity.RESULT_OK){
                queryTaskList();
            }
        }
    }
}
