/*
 * Shows a class overview screen for the stored child: an announcement, a class photo, the
 * top-ranked user and score, and two grids of avatars for users who finished the weekly task and
 * the family task. onCreate reads the child and access token from PreferenceManager and sizes the
 * header and both task sections from the screen width. Each onResume sends a Volley GET whose JSON
 * reply is parsed into a ClassCircle and passed to refreshUI. refreshUI fills the text views and
 * hands the user lists to two AvatarAdapter instances, which show at most five cells, the fifth
 * grouping further avatars. Clicks on the sections open the rank, weekly-task and today-task
 * screens.
 */
package com.veldavio.family.ui.discovery;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.DisplayUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.UnitConvertUtils;
import com.veldavio.family.R;
import com.veldavio.family.bean.Child;
import com.veldavio.family.bean.ClassCircle;
import com.veldavio.family.bean.UserProfile;
import com.veldavio.family.ui.BaseActivity;
import com.veldavio.family.ui.me.RedFlowerRankActivity;
import com.veldavio.family.widgets.ParallaxScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassCircleActivity extends BaseActivity {
    private static final String TAG = ClassCircleActivity.class.getSimpleName();

    private GridView gvWeekTask, gvLoveTask;
    private RelativeLayout lyHeader;
    private ParallaxScrollView scrollView;
    private TextView tvNoWeekTask, tvNoLoveTask, tvNotice, tvNickname, tvIntegral, tvWeekTaskDetailMark, tvLoveTaskDetailMark,
            tvWeekTaskProgress, tvLoveTaskProgress;
    private ImageView ivWeekTaskDetailMark, ivLoveTaskDetailMark, ivClassPhoto;
    private View lyLoveTask, lyWeekTask, lyIntegral;
    private AvatarAdapter weekTaskAdapter, loveTaskAdapter;
    private RelativeLayout lyRootView;
    /**
     * Seed lists for the adapters. AvatarAdapter copies them into its own list, so reassigning
     * these fields in refreshUI changes nothing on screen until setUserList is called.
     */
    private List<UserProfile> weekTaskUserList = new ArrayList<UserProfile>(),
            loveTaskUserList = new ArrayList<UserProfile>();
    /**
     * Side length of one avatar cell, computed once in onCreate; the dp value feeds the section
     * height and the px value sizes each grid cell.
     */
    private int imageViewDP = 0, imageViewPx = 0;
    /**
     * Base height in dp of each task section, before onCreate adds one avatar cell height to it.
     */
    private int weekTaskHeightDP = 68;
    private ClassCircle classCircle;
    private String accessToken;
    private Child child;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在查询");
        progressDialog.setCanceledOnTouchOutside(false);

        setContentView(R.layout.activity_class_circle);

        // The stored child supplies the childId used in the query URL; without it the screen shows
        // a toast and finishes.
        child = PreferenceManager.getInstance().get("child", Child.class);
        if (child == null) {
            CommonUtils.showToast(this, "请重新登录");
            finish();
        }

        lyHeader = (RelativeLayout) findViewById(R.id.lyHeader);
        lyRootView = (RelativeLayout) findViewById(R.id.lyRootView);
        scrollView = (ParallaxScrollView) findViewById(R.id.scrollView);
        ivClassPhoto = (ImageView) findViewById(R.id.ivClassPhoto);
        tvNotice = (TextView) findViewById(R.id.tvNotice);
        gvWeekTask = (GridView) findViewById(R.id.gvWeekTask);
        gvLoveTask = (GridView) findViewById(R.id.gvLoveTask);
        tvNickname = (TextView) findViewById(R.id.tvNickname);
        tvIntegral = (TextView) findViewById(R.id.tvIntegral);
        tvWeekTaskProgress = (TextView) findViewById(R.id.tvWeekTaskProgress);
        tvLoveTaskProgress = (TextView) findViewById(R.id.tvLoveTaskProgress);
        lyIntegral = findViewById(R.id.lyIntegral);
        lyLoveTask = findViewById(R.id.lyLoveTask);
        lyWeekTask = findViewById(R.id.lyWeekTask);
        tvNoWeekTask = (TextView) findViewById(R.id.tvNoWeekTask);
        tvNoLoveTask = (TextView) findViewById(R.id.tvNoLoveTask);
        tvWeekTaskDetailMark = (TextView) findViewById(R.id.tvTaskDetailMark);
        tvLoveTaskDetailMark = (TextView) findViewById(R.id.tvTaskDetailMark1);
        ivWeekTaskDetailMark = (ImageView) findViewById(R.id.ivTaskDetail);
        ivLoveTaskDetailMark = (ImageView) findViewById(R.id.ivTaskDetail1);

        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setVerticalFadingEdgeEnabled(false);
        // Disables the scroll bar, fading edge and overscroll glow on the parallax scroll view.
        scrollView.setOverScrollMode(ParallaxScrollView.OVER_SCROLL_NEVER);
        // get the parallax view from resource
        View view = findViewById(R.id.lyClassPhoto);
        // set the parallax
        scrollView.setParallaxView(view);
        // Passing null for both arguments clears the child focus request on the scroll view.
        scrollView.requestChildFocus(null, null);

        lyIntegral.setOnClickListener(this);
        lyLoveTask.setOnClickListener(this);
        lyWeekTask.setOnClickListener(this);
        tvNoWeekTask.setOnClickListener(this);
        tvNoLoveTask.setOnClickListener(this);

        // Top padding equal to the status-bar height keeps the title row below the status bar,
        // which is tinted transparent at the end of onCreate.
        findViewById(R.id.lyTitle).setPadding(0, DisplayUtils.getStatusBarHeight(this), 0, 0);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The parallax header is 0.67 of the screen width tall, e.g. a 1080 px wide screen gives
        // (int) 723.6 = 723 px.
        layoutParams.height = (int) (metrics.widthPixels * 0.67); // 修改视差View高度

        weekTaskAdapter = new AvatarAdapter(this, weekTaskUserList);
        loveTaskAdapter = new AvatarAdapter(this, loveTaskUserList);

        tvNotice.setFocusable(true);
        tvNotice.setFocusableInTouchMode(true);
        tvNotice.requestFocusFromTouch();
        tvNotice.requestFocus();

        // Token later sent as the accessToken request header; an empty string is used when none is
        // stored.
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Five cells share the width left after 4 × 20 dp. Example: 1080 px at density 3 gives
        // (1080 - 240) / 5 = 168 px, so imageViewDP is 56 and weekTaskHeightDP becomes 68 + 56 =
        // 124.
        int allWidth = (width - UnitConvertUtils.dip2px(this, 20 * 4)) / 5;
        imageViewDP = UnitConvertUtils.px2dip(this, allWidth);
        imageViewPx = allWidth;
        weekTaskHeightDP += imageViewDP;

        // Both task sections get the same height, so the two grids line up.
        ViewGroup.LayoutParams lp = lyWeekTask.getLayoutParams();
        if (lp != null) {
            Log.e(TAG, "weekTaskHeightDP:" + weekTaskHeightDP);
            lp.height = UnitConvertUtils.dip2px(this, weekTaskHeightDP);
        }
        lp = lyLoveTask.getLayoutParams();
        if (lp != null) {
            Log.e(TAG, "weekTaskHeightDP:" + weekTaskHeightDP);
            lp.height = UnitConvertUtils.dip2px(this, weekTaskHeightDP);
        }
        Log.e(TAG, "imageViewDP:" + imageViewDP);
        Log.e(TAG, "width:" + width);
        Log.e(TAG, "height:" + height);

        // Both adapters start from the empty seed lists; data only arrives through refreshUI after
        // the query in onResume.
        gvWeekTask.setAdapter(weekTaskAdapter);
        weekTaskAdapter.notifyDataSetChanged();

        gvLoveTask.setAdapter(loveTaskAdapter);

        setStatusBarTintColor(getResources().getColor(android.R.color.transparent));
    }

    /**
     * 查询班级圈数据
     */
    private void queryClassCircle() {
        // The child id goes into the query string; the access token is sent separately in
        // getHeaders.
        String requestUrl = String.format("https://app-server.example:21410/v1/app/discover?childId=%s",
                child.getChildId());

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, requestUrl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        // Both listeners dismiss the dialog first, so it closes whether the call
                        // succeeds, fails or returns malformed JSON.
                        progressDialog.dismiss();

                        Log.e(TAG, "Query student behavior result:" + jsonObj.toString());

                        boolean resultStatus;
                        String result, errorMessage;

                        // All three keys must be present. If any is missing, a JSONException ends
                        // the call with a failure toast and refreshUI is not reached.
                        try {
                            resultStatus = jsonObj.getBoolean("resultStatus");
                            result = jsonObj.getString("resultData");
                            errorMessage = jsonObj.getString("errorMessage");
                        } catch (JSONException e) {
                            Log.e(TAG, "Query student behavior falied.", e);
                            CommonUtils.showToast(ClassCircleActivity.this, "查询失败");
                            return;
                        }

                        // A false status shows the server's own errorMessage and leaves the
                        // current UI untouched.
                        if (!resultStatus) {
                            CommonUtils.showToast(ClassCircleActivity.this, errorMessage);
                        } else {
                            // An unparseable resultData closes the screen. A network error only
                            // shows a toast and keeps the screen open.
                            classCircle = JsonUtils.json2obj(result, ClassCircle.class);
                            if (classCircle == null) {
                                CommonUtils.showToast(ClassCircleActivity.this, "查询失败");
                                finish();
                            } else {
                                refreshUI(classCircle);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                progressDialog.dismiss();
                Log.e(TAG, "Query student behavior falied.", e);

                CommonUtils.showToast(ClassCircleActivity.this, "查询失败");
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

        // Queued on the requestQueue inherited from BaseActivity. Volley delivers both listeners
        // on the main thread, so they can touch views directly.
        requestQueue.add(request);
    }

    private void refreshUI(ClassCircle classCircle) {
        // 公告
        if (classCircle.getAnnouncement() == null) {
            tvNotice.setText("暂无公告");
        } else {
            tvNotice.setText(classCircle.getAnnouncement().getName());
        }
        // 班级图片
        ImageLoader.getInstance().displayImage(classCircle.getClassPhoto(), ivClassPhoto);
        // 红花排行
        if (classCircle.getTop() != null) {
            tvNickname.setText(classCircle.getTop().getNickname());
            // Appending "" turns the numeric score into a String for setText.
            tvIntegral.setText(classCircle.getTop().getScore() + "");
        }
        // 周任务和爱心任务
        tvWeekTaskProgress.setText(String.format("已完成(%s)", classCircle.getWeekTask().getFinishCount()));
        tvLoveTaskProgress.setText(String.format("今日已完成(%s)", classCircle.getFamilyTask().getFinishCount()));

        // These user lists come straight from the parsed response and may be null;
        // CollectionUtils.isEmpty below covers both null and empty.
        weekTaskUserList = classCircle.getWeekTask().getUserInfo();
        loveTaskUserList = classCircle.getFamilyTask().getUserInfo();

        // With no weekly completions, the grid becomes INVISIBLE rather than GONE, so the section
        // keeps its height. Both the section and the placeholder are disabled so their clicks do
        // nothing, and the detail markers are hidden.
        if (CollectionUtils.isEmpty(weekTaskUserList)) {
            weekTaskUserList = Collections.emptyList();
            gvWeekTask.setVisibility(View.INVISIBLE);
            tvNoWeekTask.setText("本周暂无人完成任务");
            lyWeekTask.setEnabled(false);
            tvNoWeekTask.setEnabled(false);
            tvWeekTaskDetailMark.setVisibility(View.GONE);
            ivWeekTaskDetailMark.setVisibility(View.GONE);
        } else {
            gvWeekTask.setVisibility(View.VISIBLE);
            tvNoWeekTask.setText("");
            lyWeekTask.setEnabled(true);
            tvNoWeekTask.setEnabled(true);
            tvWeekTaskDetailMark.setVisibility(View.VISIBLE);
            ivWeekTaskDetailMark.setVisibility(View.VISIBLE);
        }

        // The family-task branch mirrors the weekly one, except that lyLoveTask and tvNoLoveTask
        // keep their enabled state.
        if (CollectionUtils.isEmpty(loveTaskUserList)) {
            loveTaskUserList = Collections.emptyList();
            gvLoveTask.setVisibility(View.INVISIBLE);
            tvNoLoveTask.setText("今日暂无人完成任务");
            tvLoveTaskDetailMark.setVisibility(View.GONE);
            ivLoveTaskDetailMark.setVisibility(View.GONE);
        } else {
            gvLoveTask.setVisibility(View.VISIBLE);
            tvNoLoveTask.setText("");
            tvLoveTaskDetailMark.setVisibility(View.VISIBLE);
            ivLoveTaskDetailMark.setVisibility(View.VISIBLE);
        }

        // setUserList copies the new data into the adapter and recomputes needDisplayMore, and
        // notifyDataSetChanged redraws the grid.
        this.weekTaskAdapter.setUserList(weekTaskUserList);
        this.weekTaskAdapter.notifyDataSetChanged();
        this.loveTaskAdapter.setUserList(loveTaskUserList);
        this.loveTaskAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        // The activity itself is the listener for the five views registered in onCreate; any other
        // id falls through without action.
        switch (v.getId()) {
            case R.id.lyIntegral:
                intent = new Intent(this, RedFlowerRankActivity.class);
                startActivity(intent);
                break;
            case R.id.lyWeekTask:
            case R.id.tvNoWeekTask:
                intent = new Intent(this, ClassWeekTaskActivity.class);
                startActivity(intent);
                break;
            case R.id.lyLoveTask:
            case R.id.tvNoLoveTask:
                intent = new Intent(this, TodayTaskDetailActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The query runs on every resume, so the data reloads each time the user returns from the
        // rank or task screens opened in onClick.
        queryClassCircle();
    }

    /**
     * 采用ViewHolder提高性能
     */
    private class AvatarAdapter extends BaseAdapter {

        /**
         * The adapter's own copy of the users, filled by the constructor and setUserList, never by
         * sharing the caller's list.
         */
        private List<UserProfile> userList = new ArrayList<>();
        private LayoutInflater layoutInflater;
        /**
         * True when there are more than five users, in which case the fifth cell becomes a grouped
         * cell of extra avatars.
         */
        private boolean needDisplayMore;


        public AvatarAdapter(Context context, List<UserProfile> userList) {
            if (!CollectionUtils.isEmpty(userList)) {
                this.userList.addAll(userList);
            }
            // Example: 9 users set this true; 5 users set it false, and all five get single avatar
            // cells.
            this.needDisplayMore = this.userList.size() > 5;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Caps the grid at five cells, e.g. 9 users give 5 and 3 users give 3.
            return userList.size() <= 5 ? userList.size() : 5;
        }

        @Override
        public Object getItem(int position) {
            return userList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.e(TAG, "getView :" + position);
            ViewHolder viewHolder;
            // Fetched before the branch because both the single cell and the first slot of the
            // grouped cell use this user.
            UserProfile userProfile = userList.get(position);
            // 显示更多
            if (needDisplayMore && position > 3) {
                // The grouped cell is built fresh each time without reusing convertView, and is
                // sized to one avatar cell.
                viewHolder = new ViewHolder();
                convertView = layoutInflater.inflate(R.layout.gv_class_circle_more_task, null);
                viewHolder.rtvAvatar1 = (RoundedImageView) convertView.findViewById(R.id.ivImage1);
                viewHolder.rtvAvatar2 = (RoundedImageView) convertView.findViewById(R.id.ivImage2);
                viewHolder.rtvAvatar3 = (RoundedImageView) convertView.findViewById(R.id.ivImage3);
                viewHolder.rtvAvatar4 = (RoundedImageView) convertView.findViewById(R.id.ivImage4);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(imageViewPx, imageViewPx);
                convertView.setLayoutParams(params);
                convertView.setTag(viewHolder);
            } else {
                // A recycled view is reused only if it holds a single-avatar holder. A grouped
                // cell's holder has a null rtvAvatar, so that view is discarded and a new one is
                // inflated.
                if (convertView == null || ((ViewHolder) convertView.getTag()).rtvAvatar == null) {
                    viewHolder = new ViewHolder();
                    convertView = layoutInflater.inflate(R.layout.gv_class_circle_item_for_corner,
                            null);
                    viewHolder.rtvAvatar = (RoundedImageView) convertView
                            .findViewById(R.id.ivAvatar);
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(imageViewPx, imageViewPx);
                    viewHolder.rtvAvatar.setLayoutParams(params);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
            }
            // Position 4 is the only grouped cell, because getCount stops at five. It shows users
            // 4 and 5, plus 6 and 7 when there are enough users.
            if (position >= 4 && needDisplayMore) {
                ImageLoader.getInstance().displayImage(userProfile.getAvatar(), viewHolder.rtvAvatar1);
                ImageLoader.getInstance().displayImage(userList.get(position + 1).getAvatar(), viewHolder.rtvAvatar2);
                // Example: 8 or more users fill all four slots from indexes 4 to 7. Exactly 7
                // fills three slots and hides the fourth. Exactly 6 fills two slots and hides the
                // last two.
                if (userList.size() >= 8) {
                    ImageLoader.getInstance().displayImage(userList.get(position + 2).getAvatar(), viewHolder.rtvAvatar3);
                    ImageLoader.getInstance().displayImage(userList.get(position + 3).getAvatar(), viewHolder.rtvAvatar4);
                } else if (userList.size() == 7) {
                    ImageLoader.getInstance().displayImage(userList.get(position + 2).getAvatar(), viewHolder.rtvAvatar3);
                    viewHolder.rtvAvatar4.setVisibility(View.INVISIBLE );
                } else {
                    viewHolder.rtvAvatar3.setVisibility(View.INVISIBLE );
                    viewHolder.rtvAvatar4.setVisibility(View.INVISIBLE);
                }
            } else {
                ImageLoader.getInstance().displayImage(userProfile.getAvatar(), viewHolder.rtvAvatar);
            }
            return convertView;

        }

        /**
         * Clears the old copy before adding the new list, so a null or empty argument leaves the
         * adapter empty.
         */
        public void setUserList(List<UserProfile> userList) {
            this.userList.clear();
            if (!CollectionUtils.isEmpty(userList)) {
                this.userList.addAll(userList);
            }

            this.needDisplayMore = this.userList.size() > 5;
        }

        /**
         * Holds either the single rtvAvatar for a normal cell or the four rtvAvatar1 to rtvAvatar4
         * slots for the grouped cell; the unused fields stay null.
         */
        public final class ViewHolder {
            private RoundedImageView rtvAvatar;
            private RoundedImageView rtvAvatar1;
            private RoundedImageView rtvAvatar2;
            private RoundedImageView rtvAvatar3;
            private RoundedImageView rtvAvatar4;
        }
    }
}
