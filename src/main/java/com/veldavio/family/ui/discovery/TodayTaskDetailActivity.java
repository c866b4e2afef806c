/*
 * Shows one day's finished-task list for the child stored in preferences and lets the user pick
 * another day from a dialog with three wheels. onCreate builds the dialog, the wheels and the list
 * adapter, then seeds the wheels with today's date. onResume fires the first query after a short
 * delay. The wheel listeners keep chooseYear, chooseMonth and chooseDay current and rebuild the
 * day list when the year or month changes. Committing the dialog turns those picks into queryDate,
 * updates the title and queries again, and each successful response replaces the adapter's data.
 */
package com.veldavio.family.ui.discovery;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.veldavio.common.widgets.datewheelview.adapter.ArrayWheelAdapter;
import com.veldavio.common.widgets.datewheelview.widget.WheelView;
import com.veldavio.family.R;
import com.veldavio.family.bean.Child;
import com.veldavio.family.bean.LoveTask;
import com.veldavio.family.bean.TodayFinishTask;
import com.veldavio.family.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 宝宝今日的任务完成列表
 */
public class TodayTaskDetailActivity extends BaseActivity {
    private static final String TAG = TodayTaskDetailActivity.class.getSimpleName();

    /**
     * Read once in onCreate; its childId is sent with every query.
     */
    private Child child;
    private String accessToken;
    private ListView lvTask;
    private CommonAdapter<TodayFinishTask> taskAdapter;

    private TextView tvNoRecord;
    private ProgressDialog progressDialog;
    /**
     * Backing list for taskAdapter; each successful query replaces it rather than adding to it.
     */
    private List<TodayFinishTask> todayFinishTaskList = new ArrayList<>();

    private Dialog chooseDateDialog;
    private View dateTimePicker;

    private Dialog dateDialog;

    private WheelView wvYear;
    private WheelView wvMonth;
    private WheelView wvDay;

    /**
     * Both are taken once, when the activity is created. curDate is compared with the committed
     * pick to choose the title, and curTime seeds the wheels and the year range.
     */
    private DateTime curDate = DateTime.now();
    private DateTime curTime = DateTime.now();
    private List<String> yearList = new ArrayList<>();
    private List<String> monthList = new ArrayList<>();
    private List<String> dayList = new ArrayList<>();
    /**
     * The date currently picked on the wheels, as plain numbers with months and days starting at
     * 1. They change on every wheel selection, not only when the dialog is committed.
     */
    private int chooseYear;
    private int chooseMonth;
    private int chooseDay;
    /**
     * Last committed date as year-month-day with no zero padding, so month 3 and day 5 give Y-3-5.
     * It keeps its initial value until the first commit, and onResume queries with whatever it
     * holds.
     */
    private String queryDate = "";

    private DateTimeFormatter dateTimeFormat = DateTimeFormat.forPattern("yyyy-MM-dd");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_today_task_detail);

        child = PreferenceManager.getInstance().get("child", Child.class);
        if (child == null) {
            CommonUtils.showToast(this, "请重新登录");
            finish();
        }

        showBack(true);
        setHeadTitle("今日完成");
        showOperatorImage(true);
        setOperatorImageOnClickListener(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在查询");
        progressDialog.setCanceledOnTouchOutside(false);

        this.chooseDateDialog = new Dialog(this, R.style.customDialog);
        chooseDateDialog.setCanceledOnTouchOutside(false);
        dateTimePicker = LayoutInflater.from(this).inflate(R.layout.dialog_datetime_picker, null);
        chooseDateDialog.setContentView(dateTimePicker);

        tvNoRecord = (TextView) findViewById(R.id.tvNoRecord);

        dateDialog = new Dialog(this, R.style.customDialog);
        dateDialog.setContentView(R.layout.dialog_datetime_picker);
        dateDialog.setCanceledOnTouchOutside(false);

        // Both dialog buttons route to this activity's onClick, which tells them apart by view id.
        View ivClose = dateDialog.findViewById(R.id.ivClose);
        View lyCommit = dateDialog.findViewById(R.id.lyCommit);
        ivClose.setOnClickListener(this);
        lyCommit.setOnClickListener(this);

        // One style object is shared by all three wheels so they look the same.
        final WheelView.WheelViewStyle style = new WheelView.WheelViewStyle();
        style.selectedTextColor = Color.parseColor("#1cc5d8");
        style.selectedTextSize = 20;
        style.holoBorderColor = getResources().getColor(R.color.l);
        style.textColor = getResources().getColor(R.color.z2);

        wvYear = (WheelView) dateDialog.findViewById(R.id.wvYear);
        wvYear.setWheelAdapter(new ArrayWheelAdapter(this));
        wvYear.setSkin(WheelView.Skin.Holo);
        wvYear.setStyle(style);
        wvMonth = (WheelView) dateDialog.findViewById(R.id.wvMonth);
        wvMonth.setWheelAdapter(new ArrayWheelAdapter(this));
        wvMonth.setSkin(WheelView.Skin.Holo);
        wvMonth.setStyle(style);
        wvDay = (WheelView) dateDialog.findViewById(R.id.wvDay);
        wvDay.setWheelAdapter(new ArrayWheelAdapter(this));
        wvDay.setSkin(WheelView.Skin.Holo);
        wvDay.setStyle(style);

        Window dialogWindow = dateDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);

        lp.width = UnitConvertUtils.dip2px(this, 300);

        // Changing the year can change February's length, so the day list is rebuilt and reloaded.
        // If day 29 is picked and the new February has 28 days, 29 >= 28 and the day wheel moves
        // to its first entry.
        wvYear.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
            @Override
            public void onItemSelected(int position, Object o) {
                chooseYear = Integer.parseInt(yearList.get(position));
                initDays();
                wvDay.setWheelData(dayList);
                Log.e(TAG, "chooseDate:" + chooseDay+", dateList size:"+dayList.size());
                if(chooseDay >= dayList.size()) {
                    wvDay.setSelection(0);
                }
            }
        });
        // Same rebuild as for the year: moving to a 30-day month with chooseDay 31 gives 31 >= 30,
        // so the day wheel jumps to its first entry.
        wvMonth.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
            @Override
            public void onItemSelected(int position, Object o) {
                chooseMonth = Integer.parseInt(monthList.get(position));
                Log.e(TAG, "chooseDate:" + chooseDay+", dateList size:"+dayList.size());
                initDays();
                wvDay.setWheelData(dayList);
                if(chooseDay >= dayList.size()) {
                    wvDay.setSelection(0);
                }
            }
        });
        // Only this listener sets chooseDay; the year and month listeners read it but never change
        // it.
        wvDay.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
            @Override
            public void onItemSelected(int position, Object o) {
                chooseDay = Integer.parseInt(dayList.get(position));
            }
        });

        lvTask = (ListView) findViewById(R.id.lvTask);

        TextView emptyView = new TextView(this);
        emptyView.setTextColor(getResources().getColor(R.color.z2));
        emptyView.setText("暂无记录");
        lvTask.setEmptyView(emptyView);

        // Each row shows an avatar, a nickname and up to two tasks. ListView reuses row views, so
        // every visibility is set in both branches to clear what an earlier item left behind.
        taskAdapter = new CommonAdapter<TodayFinishTask>(this, todayFinishTaskList, R.layout.listview_item_today_task) {
            @Override
            public void convert(ViewHolder holder, TodayFinishTask todayFinishTask) {
                ImageLoader.getInstance().displayImage(todayFinishTask.getAvatar(), (ImageView) holder.getView(R.id.ivAvatar));
                holder.setText(R.id.tvNickname, todayFinishTask.getNickname());

                List<LoveTask> taskList = todayFinishTask.getFamilyTask();
                if (!CollectionUtils.isEmpty(taskList)) {
                    holder.getView(R.id.lyTask).setVisibility(View.VISIBLE);
                    holder.getView(R.id.tvNoTask).setVisibility(View.GONE);
                    // Only the first two tasks are shown, and each task's index text goes into its
                    // status field.
                    LoveTask loveTask = taskList.get(0);
                    holder.setText(R.id.tvTask1, loveTask.getName());
                    holder.setText(R.id.tvTaskStatus1, loveTask.getIndex());

                    if (taskList.size() > 1) {
                        LoveTask secondLoveTask = taskList.get(1);
                        holder.getView(R.id.tvTask2).setVisibility(View.VISIBLE);
                        holder.getView(R.id.tvTaskStatus2).setVisibility(View.VISIBLE);
                        holder.setText(R.id.tvTask2, secondLoveTask.getName());
                        holder.setText(R.id.tvTaskStatus2, secondLoveTask.getIndex());
                    } else {
                        holder.getView(R.id.tvTask2).setVisibility(View.GONE);
                        holder.getView(R.id.tvTaskStatus2).setVisibility(View.GONE);
                    }
                } else {
                    holder.getView(R.id.lyTask).setVisibility(View.GONE);
                    holder.getView(R.id.tvNoTask).setVisibility(View.VISIBLE);
                }
            }
        };
        lvTask.setAdapter(taskAdapter);

        // Sent as a request header by queryTaskList; it falls back to an empty string when nothing
        // is stored.
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");

        // Seeding the picks with today makes initDays build the current month and opens the wheels
        // on today. The indexOf lookups below work because every list holds unpadded decimal
        // strings.
        chooseYear = curTime.getYear();
        chooseMonth = curTime.getMonthOfYear();
        chooseDay = curTime.getDayOfMonth();
        initYears();
        initMonths();
        initDays();

        wvYear.setWheelData(yearList);
        wvMonth.setWheelData(monthList);
        wvDay.setWheelData(dayList);

        int yearIndex = yearList.indexOf("" + chooseYear);
        int monthIndex = monthList.indexOf("" + chooseMonth);
        int dayIndex = dayList.indexOf("" + chooseDay);
        wvYear.setSelection(yearIndex);
        wvMonth.setSelection(monthIndex);
        wvDay.setSelection(dayIndex);
    }

    //查询任务列表
    private void queryTaskList(final String date) {
        // The progress dialog stays up until one of the two listeners dismisses it. The request
        // carries the date and the child's id as query parameters and goes onto requestQueue.
        progressDialog.show();

        String requestUrl = String.format("https://family.example:21410/v1/app/discover/today/task?today=%s&childId=%s",
                date, child.getChildId());
        Log.e(TAG, "query today task param:" + requestUrl);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, requestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                progressDialog.dismiss();
                Log.e(TAG, "Query task list result:" + jsonObj.toString());

                // All three keys must be present, even on success. A missing key throws
                // JSONException, which ends here with a failure toast and leaves the list
                // unchanged.
                boolean resultStatus = false;
                String result;
                String errorMessage;
                try {
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    result = jsonObj.getString("resultData");
                    errorMessage = jsonObj.getString("errorMessage");
                } catch (JSONException e) {
                    Log.e(TAG, "Query task list falied.", e);
                    CommonUtils.showToast(TodayTaskDetailActivity.this, "查询失败");
                    return;
                }

                if (resultStatus) {
                    todayFinishTaskList = JsonUtils.json2list(result, TodayFinishTask.class);

                    // A null or empty parse becomes an empty list and makes tvNoRecord visible;
                    // otherwise tvNoRecord is hidden.
                    if (CollectionUtils.isEmpty(todayFinishTaskList)) {
                        todayFinishTaskList = Collections.emptyList();
                        tvNoRecord.setVisibility(View.VISIBLE);
                    } else {
                        tvNoRecord.setVisibility(View.INVISIBLE);
                    }

                    // The adapter is handed the new list object, because the assignment above
                    // replaced the field rather than refilling the old list.
                    taskAdapter.setData(todayFinishTaskList);
                    taskAdapter.notifyDataSetChanged();
                } else {
                    // When resultStatus is false, the server's errorMessage is shown as is and the
                    // current list stays on screen.
                    CommonUtils.showToast(TodayTaskDetailActivity.this, errorMessage);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                // Network and HTTP failures also dismiss the progress dialog so the screen does
                // not stay blocked.
                progressDialog.dismiss();
                Log.e(TAG, "Query task list falied.", e);
                CommonUtils.showToast(TodayTaskDetailActivity.this, "查询失败");
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Adds the stored access token as a header on every query.
                Map<String, String> headers = new HashMap<>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };

        requestQueue.add(request);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The query runs 200 ms after each resume, so returning to this screen refreshes the list
        // for the last committed date.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                queryTaskList(queryDate);
            }
        }, 200);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivClose:
                dateDialog.dismiss();
                break;
            case R.id.lyCommit:
                // Built from the wheel picks at commit time. If they equal curDate the title reads
                // as today, otherwise it shows the date string itself.
                queryDate = chooseYear + "-" + chooseMonth + "-" + chooseDay;
                if (curDate.getYear() == chooseYear
                        && curDate.getMonthOfYear() == chooseMonth
                        && curDate.getDayOfMonth() == chooseDay) {
                    setHeadTitle("今日完成");
                } else {
                    setHeadTitle(queryDate);
                }

                queryTaskList(queryDate);
                dateDialog.dismiss();

                break;
            case R.id.ivOperator:
                // The month and day lists start at "1", so value n sits at index n-1. The year is
                // looked up by value because its list starts two years back.
                wvYear.setSelection(yearList.indexOf(""+chooseYear));
                wvMonth.setSelection(chooseMonth - 1);
                wvDay.setSelection(chooseDay - 1);
                dateDialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * Builds 24 two-digit strings, "00" through "23", adding a leading zero to values below 10.
     */
    private ArrayList<String> createHours() {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            if (i < 10) {
                list.add("0" + i);
            } else {
                list.add("" + i);
            }
        }
        return list;
    }


    /**
     * Gives three entries, from two years before curTime's year up to that year, so later years
     * cannot be picked.
     */
    private void initYears() {
        yearList.clear();
        int year = curTime.getYear();

        //初始年份往前推两年
        for (int i = year - 2; i <= year; i++) {
            yearList.add("" + i);
        }
    }

    private void initMonths() {
        monthList.clear();

        for (int i = 1; i <= 12; i++) {
            monthList.add("" + i);
        }
    }

    /**
     * Parses the first day of the chosen month and takes its largest day-of-month, so month 4
     * gives 30 and dayList holds "1" to "30". chooseYear and chooseMonth must already be set,
     * because the parse uses them.
     */
    private void initDays() {
        dayList.clear();

        DateTime dateTime = DateTime.parse(chooseYear + "-" + chooseMonth + "-1", dateTimeFormat);
        int maxDay = dateTime.dayOfMonth().getMaximumValue();

        for (int i = 1; i <= maxDay; i++) {
            dayList.add("" + i);
        }
    }

}
