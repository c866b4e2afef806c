/*
 * Shows one weekly challenge task that arrives as JSON in the launching intent. Once the stored
 * child's check status is PASS, it also shows the task's status, completion text and photos, and
 * offers editing and sharing. onCreate parses the task, builds the share dialog and binds views,
 * then refreshUI picks the visible sections from taskLogId, hasReviewed, hasFinish and the status.
 * Results from the completion editor come back through onActivityResult, which updates taskDetail
 * and runs refreshUI again; finish passes the edited fields back when hasEdit is set. The photo
 * URLs fill both the grid adapter and the full-screen pager list. A successful share is reported
 * to the server by postShare.
 */
package com.veldavio.family.ui.task;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.UnitConvertUtils;
import com.veldavio.common.widgets.photoview.Info;
import com.veldavio.common.widgets.photoview.PhotoView;
import com.veldavio.family.R;
import com.veldavio.family.bean.Child;
import com.veldavio.family.bean.WeekTask;
import com.veldavio.family.constant.RequestCode;
import com.veldavio.family.ui.BaseActivity;
import com.veldavio.family.ui.PreviewPictureActivity;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WeekTaskDetailActivity extends BaseActivity {

    /**
     * Intent extra key whose value must be the task as a JSON string. If it is missing or cannot
     * be parsed, onCreate shows a toast and stops setup before any view is looked up.
     */
    public static final String TASK_DETAIL = "taskDetail";
    /**
     * Boolean extra key, defaulting to false. Only when it is true does a finished task get the
     * edit operator in refreshUI.
     */
    public static final String IS_CUR_WEEK = "isCurWeek";
    private static final String TAG = WeekTaskDetailActivity.class.getSimpleName();
    private String accessToken;
    private WeekTask taskDetail;
    private GridView gvPhoto;
    private ImageView ivSplit, ivWeiXin, ivFriend, ivQQ, ivQQZone, ivSina, ivTakePhoto, ivTaskIcon;
    private ScrollView scrollView;
    private View lyContent, lyParent;
    private ImageView ivBackground;
    private TextView tvIndicator, tvTaskName, tvTaskTime, tvTaskSuggest, tvTaskSense, tvTaskFinishDesc;
    private ViewPager vpPhoto;
    /**
     * Pages of the full-screen pager, one per image URL, rebuilt by refreshUI. PhotoPagerAdapter
     * reads its size and items directly, so the pager must be notified after each rebuild.
     */
    private List<PhotoView> photoViewList = new ArrayList<>();
    /**
     * Grid cells' PhotoViews keyed by adapter position and filled lazily in convert.
     * onPageSelected reads it for the selected page's Info and uses its size as the indicator
     * total.
     */
    private Map<Integer, PhotoView> gvPhotoViewMap = new HashMap<>();

    /**
     * Filled with begin date, end date and status label. Each date shaped yyyy-MM-dd loses its
     * first five characters and has its dashes turned into dots, which leaves MM.dd.
     */
    private String taskTimeFormat = "时间 : %s~%s(%s)";

    private String taskStatusFormat = "(%s)";
    /**
     * Info of the grid PhotoView matching the selected page. onBackPressed animates the
     * full-screen view back to it.
     */
    private Info curInfo;
    private boolean isCurWeek = false;
    /**
     * Set when the status equals FINISHED (ignoring case), in onCreate and after an editor result;
     * nothing in this class sets it back to false.
     */
    private boolean hasFinish = false;
    private AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
    private AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
    private String indicatorText = "%s/%s";
    /**
     * Side length of a grid cell in pixels, set at the end of onCreate. Grid cells are bound
     * during layout after onCreate returns, so convert sees the computed value.
     */
    private int imageSizePx = 0;
    /**
     * True only when the stored child's check status equals "PASS" exactly; this comparison is
     * case-sensitive, unlike the task status checks.
     */
    private boolean hasReviewed = false;
    private Child child;
    private List<String> imageList = new ArrayList<>();
    private CommonAdapter<String> photoAdapter;
    /**
     * Set once an editor result arrives, so that finish hands the edited fields back to the
     * caller.
     */
    private boolean hasEdit = false;

    private TextView tvFlowerNum;
    private static Dialog shareDialog;
    private ShareAction shareAction;
    /**
     * Shows the share dialog for any message it receives, provided a dialog has been created; the
     * message content is ignored. Being public and static, it can be reached without a reference
     * to this activity.
     */
    public static Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (shareDialog != null) {
                shareDialog.show();
            }

        }
    };
    private DisplayImageOptions displayImageOptions;
    private View lyFinishTask, lyFinishDetail;
    /**
     * Numeric form of the task's log id, 0 when it cannot be parsed. A value of 0 or less makes
     * refreshUI show the flower count in the share dialog.
     */
    private int taskLogId;
    /**
     * A completed share is reported to the server through postShare. Errors and cancellations only
     * show a toast naming the platform.
     */
    UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            postShare();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            CommonUtils.showToast(WeekTaskDetailActivity.this, platform + " 分享失败");
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            CommonUtils.showToast(WeekTaskDetailActivity.this, platform + " 分享取消");

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_week_task_detail);

        // Read once here and sent later as the accessToken header in postShare.
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        setHeadTitle("每周挑战");

        showBack(true);
        setTvOperatorTextColor(getResources().getColor(android.R.color.white));
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            CommonUtils.showToast(this, "暂无任务详情信息");
            return;
        }
        taskDetail = JsonUtils.json2obj(bundle.getString(TASK_DETAIL, ""), WeekTask.class);
        if (taskDetail == null) {
            CommonUtils.showToast(this, "暂无任务详情信息");
            return;
        }
        try {
            // Integer's String constructor throws NumberFormatException on null or non-numeric
            // text; the catch turns any such failure into 0.
            taskLogId = new Integer(taskDetail.getTaskLogId());
        } catch (Exception e) {
            taskLogId = 0;
        }
        Log.e(TAG, "WeekTask detail:" + bundle.getString(TASK_DETAIL));
        // The dialog's close and platform buttons all use this activity as their listener, so
        // onClick tells them apart by view id.
        shareDialog = new Dialog(this, R.style.customDialog);
        shareDialog.setContentView(R.layout.dialog_share);
        shareDialog.setCanceledOnTouchOutside(false);
        tvFlowerNum = (TextView) shareDialog.findViewById(R.id.tvFlowerNum);
        View ivCloseDialog = shareDialog.findViewById(R.id.ivClose);
        ivWeiXin = (ImageView) shareDialog.findViewById(R.id.ivWeiXin);
        ivFriend = (ImageView) shareDialog.findViewById(R.id.ivFriend);
        ivQQ = (ImageView) shareDialog.findViewById(R.id.ivQQ);
        ivQQZone = (ImageView) shareDialog.findViewById(R.id.ivQQZone);
        ivSina = (ImageView) shareDialog.findViewById(R.id.ivSina);
        ivCloseDialog.setOnClickListener(this);
        ivWeiXin.setOnClickListener(this);
        ivFriend.setOnClickListener(this);
        ivQQ.setOnClickListener(this);
        ivQQZone.setOnClickListener(this);
        ivSina.setOnClickListener(this);
        //设置透明度渐变
        fadeIn.setDuration(300);
        fadeOut.setDuration(500);
        isCurWeek = bundle.getBoolean(IS_CUR_WEEK, false);
        lyFinishTask = findViewById(R.id.lyFinishTask);
        lyFinishDetail = findViewById(R.id.lyFinishDetail);
        ivTakePhoto = (ImageView) findViewById(R.id.ivTakePhoto);
        ivTaskIcon = (ImageView) findViewById(R.id.ivTaskIcon);
        tvTaskName = (TextView) findViewById(R.id.tvTaskName);
        tvTaskTime = (TextView) findViewById(R.id.tvTaskTime);
        tvTaskSuggest = (TextView) findViewById(R.id.tvTaskSuggest);
        tvTaskSense = (TextView) findViewById(R.id.tvTaskSense);
        tvTaskFinishDesc = (TextView) findViewById(R.id.tvTaskFinishDesc);
        gvPhoto = (GridView) findViewById(R.id.gvPhoto);
        ivSplit = (ImageView) findViewById(R.id.ivSplit);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        lyContent = findViewById(R.id.lyContent);
        lyParent = findViewById(R.id.lyParent);
        ivBackground = (ImageView) findViewById(R.id.ivBackground);
        tvIndicator = (TextView) findViewById(R.id.tvIndicator);
        vpPhoto = (ViewPager) findViewById(R.id.vpPhoto);
        vpPhoto.setAdapter(new PhotoPagerAdapter());
        child = PreferenceManager.getInstance().get("child", Child.class);
        if (child != null && "PASS".equals(child.getCheckStatus())) {
            hasReviewed = true;
        }
        // Status check ignores case, so "finished" counts as done as well.
        if ("FINISHED".equalsIgnoreCase(taskDetail.getStatus())) {
            hasFinish = true;
        }
        // Each grid cell is sized to imageSizePx, has its gestures disabled and gets its bitmap
        // asynchronously through displayImageOptions. That field is assigned later in onCreate,
        // but before any cell is bound.
        photoAdapter = new CommonAdapter<String>(this, imageList, R.layout.gv_item_week_task_photo) {
            @Override
            public void convert(ViewHolder holder, String imageUrl) {
                final PhotoView photoView = holder.getView(R.id.ivPhoto);
                photoView.setLayoutParams(new AbsListView.LayoutParams(imageSizePx, imageSizePx));
                photoView.disenable();
                ImageLoader.getInstance().loadImage(imageUrl, displayImageOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        Drawable drawable = new BitmapDrawable(loadedImage);
                        photoView.setImageDrawable(drawable);
                        super.onLoadingComplete(imageUri, view, loadedImage);
                    }
                });
                // Only the first PhotoView bound at a position is stored; later binds at the same
                // position do not replace it.
                if (gvPhotoViewMap.get(holder.getPosition()) == null) {
                    gvPhotoViewMap.put(holder.getPosition(), photoView);
                }
                Log.e(TAG, "current position:" + holder.getPosition() + ",  obj:" + photoView.toString());
            }
        };
        gvPhoto.setAdapter(photoAdapter);
        gvPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(WeekTaskDetailActivity.this, PreviewPictureActivity.class);
                // The preview gets the whole current URL list plus the tapped index. After
                // refreshUI, imageList is the list from Arrays.asList, which is Serializable.
                intent.putExtra("imagePaths", (Serializable) imageList);
                intent.putExtra("isFromGrowAlbum", false);
                intent.putExtra("position", position);
                startActivity(intent);
            }
        });
        photoAdapter.notifyDataSetChanged();
        refreshUI(taskDetail);
        ivTakePhoto.setOnClickListener(this);
        displayImageOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(false).
                cacheInMemory(false).cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY).
                bitmapConfig(Bitmap.Config.ARGB_8888).build();
        vpPhoto.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.e(TAG, "onPageScrolled:" + position);
            }

            @Override
            public void onPageSelected(int position) {
                // Page index and grid position share numbering, so the grid cell at the same index
                // supplies the return Info. For example, page 1 of three stored cells shows "2/3".
                curInfo = gvPhotoViewMap.get(position).getInfo();
                tvIndicator.setText(String.format(indicatorText, position + 1, (gvPhotoViewMap.size())));
                Log.e(TAG, "onPageSelected:" + position);
                photoViewList.get(position).invalidate();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Keeps two pages on each side of the current one attached, so nearby PhotoViews are not
        // removed while swiping.
        vpPhoto.setOffscreenPageLimit(2);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // For example, on a screen 1080 px wide where 59 dp converts to 177 px, each cell is (1080
        // − 177) / 3 = 301 px.
        imageSizePx = (metrics.widthPixels - UnitConvertUtils.dip2px(this, 59)) / 3;
        // Giving focus to the content container and scrolling to 0,0 makes the screen open at the
        // top rather than at a focusable child further down.
        lyContent.setFocusable(true);
        lyContent.setFocusableInTouchMode(true);
        lyContent.requestFocus();
        lyContent.requestFocusFromTouch();
        scrollView.smoothScrollTo(0, 0);
    }

    /**
     * Sets every section from the task and the flags. Unreviewed children see only the date range.
     * Reviewed children see the status, and then either the photos for a finished task, the
     * take-photo block while processing, or red dates for any other status.
     */
    private void refreshUI(final WeekTask task) {
        // The flower count in the share dialog shows only while there is no positive task log id.
        if (taskLogId <= 0) {
            tvFlowerNum.setVisibility(View.VISIBLE);
        } else {
            tvFlowerNum.setVisibility(View.GONE);
        }
        tvTaskName.setText(task.getName());
        ImageLoader.getInstance().displayImage(task.getIcon(), ivTaskIcon);
        tvTaskSuggest.setText(task.getSuggest());
        tvTaskSense.setText(task.getSignificance());

        // Without review, the time line has no status label and the split line is hidden.
        if (!hasReviewed) {
            tvTaskTime.setText(task.getBeginDate().substring(5).
                    replace("-", ".") + "~" + task.getEndDate().substring(5).replace("-", "."));
            ivSplit.setVisibility(View.GONE);
        } else {
            tvTaskTime.setText(String.format(taskTimeFormat, task.getBeginDate().substring(5).
                    replace("-", "."), task.getEndDate().substring(5).replace("-", "."), getStateStr(task.getStatus())));
            if (hasFinish) {
                lyFinishTask.setVisibility(View.GONE);
                tvTaskFinishDesc.setText(task.getDetail());
                // Splitting on ";" turns "a;b" into two URLs. An empty splendid string yields a
                // single empty element, so one cell and one page are still built.
                String[] images = task.getSplendid().split(";");
                photoViewList.clear();
                gvPhotoViewMap.clear();
                // The field is reassigned, not filled in place, so the grid adapter and the
                // preview intent both use this new fixed-size list.
                imageList = Arrays.asList(images);
                photoAdapter.setData(imageList);
                tvIndicator.setText(String.format(indicatorText, 1, images.length));
                // Pager views fill the page, fit the image to the centre and keep gestures
                // enabled, unlike the disabled grid cells.
                for (int i = 0; i < images.length; i++) {
                    PhotoView photoView = new PhotoView(WeekTaskDetailActivity.this);
                    photoView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    ImageLoader.getInstance().displayImage(images[i], photoView);
                    photoView.enable();
                    photoViewList.add(photoView);
                }
                // Notified after photoViewList is rebuilt, so the pager's count matches the list
                // it reads.
                vpPhoto.getAdapter().notifyDataSetChanged();
                lyFinishDetail.setVisibility(View.VISIBLE);
                photoAdapter.notifyDataSetChanged();
                // Only a finished task from the current week gets the edit operator, which onClick
                // routes to the editor.
                if (isCurWeek) {
                    showOperatorText(true);
                    setOperatorText("编辑");
                    setOperatorOnClickListener(this);
                }
            } else if ("PROCESSING".equalsIgnoreCase(task.getStatus())) {
                lyFinishTask.setVisibility(View.VISIBLE);
            } else {
                ivSplit.setVisibility(View.GONE);
                tvTaskTime.setTextColor(getResources().getColor(R.color.red));
            }
        }
    }

    /**
     * Maps the three known statuses, after upper-casing, to their labels. Any other value gives an
     * empty string, which leaves empty brackets in the time text.
     */
    private String getStateStr(String state) {
        String stateStr = "";
        switch (state.toUpperCase()) {
            case "PROCESSING":
                stateStr = "进行中";
                break;
            case "FINISHED":
                stateStr = "已完成";
                break;
            case "UNFINISHED":
                stateStr = "未完成";
                break;
        }
        return stateStr;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // FINISH_WEEK_TASK is the request code every launch of FinishWeekTaskActivity here uses.
        // Missing extras fall back to empty strings and a taskLogId of "0".
        if (requestCode == RequestCode.FINISH_WEEK_TASK && resultCode == RESULT_OK) {
            // Marks that finish must return the edited fields.
            hasEdit = true;
            Bundle bundle = data.getExtras();
            taskDetail.setDetail(bundle.getString("detail", ""));
            taskDetail.setSplendid(bundle.getString("splendid", ""));
            taskDetail.setTaskLogId(bundle.getString("taskLogId", "0"));
            taskDetail.setStatus(bundle.getString("status", ""));
            taskDetail.setFinishDate(bundle.getString("finishDate", ""));
            setOperatorText("编辑");
            showOperatorText(true);
            // This listener replaces any earlier operator listener. It opens the editor with the
            // task's current fields, as the tvOperator case in onClick does.
            setOperatorOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(WeekTaskDetailActivity.this, FinishWeekTaskActivity.class);
                    intent.putExtra("taskId", taskDetail.getTaskId());
                    intent.putExtra("taskLogId", taskDetail.getTaskLogId());
                    intent.putExtra("splendid", taskDetail.getSplendid());
                    intent.putExtra("detail", taskDetail.getDetail());
                    startActivityForResult(intent, RequestCode.FINISH_WEEK_TASK);
                }
            });
            if ("FINISHED".equalsIgnoreCase(taskDetail.getStatus())) {
                hasFinish = true;
            }
            // refreshUI reads the taskLogId field, which this method leaves as it was; only
            // onCreate and the tvOperator click parse it again.
            refreshUI(taskDetail);
        }
    }

    @Override
    public void onClick(View v) {
        // Built from the task's log id. It stays empty when taskDetail is null.
        String shareUrl = "";
        if (taskDetail != null) {
            shareUrl = String.format("http://service.example:21430/share/weekTask.html?id=%s", taskDetail.getTaskLogId());
        }
        switch (v.getId()) {
            case R.id.ivClose:
                shareDialog.dismiss();
                break;
            // Opens the editor with the current task fields. Its result arrives in
            // onActivityResult.
            case R.id.ivTakePhoto:
                Intent intent = new Intent(this, FinishWeekTaskActivity.class);
                intent.putExtra("taskId", taskDetail.getTaskId());
                intent.putExtra("taskLogId", taskDetail.getTaskLogId());
                intent.putExtra("splendid", taskDetail.getSplendid());
                intent.putExtra("detail", taskDetail.getDetail());
                startActivityForResult(intent, RequestCode.FINISH_WEEK_TASK);
                break;
            case R.id.ivWeiXin:
                Log.e(TAG, "ivWeiXin");
                share(SHARE_MEDIA.WEIXIN, "weixin", shareUrl);
                break;
            case R.id.ivFriend:
                Log.e(TAG, "ivFriend");
                share(SHARE_MEDIA.WEIXIN_CIRCLE, "friends", shareUrl);
                break;
            case R.id.ivQQ:
                Log.e(TAG, "ivQQ");
                share(SHARE_MEDIA.QQ, "qq", shareUrl);
                break;
            case R.id.ivQQZone:
                Log.e(TAG, "ivQQZone");
                share(SHARE_MEDIA.QZONE, "qzone", shareUrl);
                break;
            case R.id.ivSina:
                Log.e(TAG, "ivSina");
                share(SHARE_MEDIA.SINA, "weibo", shareUrl);
                break;
            // Parses the log id again before opening the editor, so the field matches the current
            // taskDetail.
            case R.id.tvOperator:
                try {
                    taskLogId = new Integer(taskDetail.getTaskLogId());
                } catch (Exception e) {
                    taskLogId = 0;
                }
                intent = new Intent(this, FinishWeekTaskActivity.class);
                intent.putExtra("taskId", taskDetail.getTaskId());
                intent.putExtra("taskLogId", taskDetail.getTaskLogId());
                intent.putExtra("splendid", taskDetail.getSplendid());
                intent.putExtra("detail", taskDetail.getDetail());
                startActivityForResult(intent, RequestCode.FINISH_WEEK_TASK);
                break;
        }
    }

    /**
     * Closes the dialog and attaches the app logo as the image. For "weibo" the link is appended
     * to the message text; the "qq" branch and the default branch both send title, text and a
     * separate target URL. The result reaches umShareListener.
     */
    private void share(SHARE_MEDIA platform, String channel, String shareLink) {
        shareDialog.dismiss();
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.logo);
        UMImage image = new UMImage(this, bitmap);
        String msg = "我刚刚完成了每周挑战";
        if (channel.equals("weibo")) {
            shareAction = new ShareAction(this);
            shareAction.setPlatform(platform);
            shareAction.withMedia(image);
            shareAction.setCallback(umShareListener);
            shareAction.withText(msg + shareLink);
        } else if (channel.equals("qq")) {
            shareAction = new ShareAction(this);
            shareAction.setPlatform(platform);
            shareAction.withMedia(image);
            shareAction.withTitle("掌上家庭");
            shareAction.setCallback(umShareListener);
            shareAction.withText(msg);
            shareAction.withTargetUrl(shareLink);
        } else {
            shareAction = new ShareAction(this);
            shareAction.setPlatform(platform);
            shareAction.withMedia(image);
            shareAction.withTitle("掌上家庭");
            shareAction.setCallback(umShareListener);
            shareAction.withText(msg);
            shareAction.withTargetUrl(shareLink);
        }

        shareAction.share();
    }

    /**
     * Reports a share with the child id, the task id (not the log id) and type TASK. The reply
     * must hold resultStatus, resultData as an int and errorMessage. If any of them is missing,
     * the reply is only logged. On success, a positive resultData is shown as the number of
     * flowers earned.
     */
    private void postShare() {
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("studentId", child.getChildId());
        paramsMap.put("shareId", taskDetail.getTaskId());
        paramsMap.put("type", "TASK");
        JSONObject jsonObj = new JSONObject(paramsMap);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://service.example:21410/v1/app/share/status", jsonObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.e(TAG, "post collect result:" + jsonObj.toString());
                boolean resultStatus;
                int result;
                String errorMessage;
                try {
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    result = jsonObj.getInt("resultData");
                    errorMessage = jsonObj.getString("errorMessage");
                } catch (JSONException e) {
                    Log.e(TAG, "Query class week task detail failed.", e);
                    return;
                }
                // On failure the server's errorMessage is shown as a toast.
                if (!resultStatus) {
                    CommonUtils.showToast(WeekTaskDetailActivity.this, errorMessage);
                } else {
                    if (result > 0) {
                        CommonUtils.showToast(WeekTaskDetailActivity.this, "分享成功，获得" + result + "朵小红花");
                    } else {
                        CommonUtils.showToast(WeekTaskDetailActivity.this, "分享成功");
                    }
                }

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CommonUtils.showToast(WeekTaskDetailActivity.this, "网络异常");
            }
        }) {

            // Every request carries the token read in onCreate as the accessToken header.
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
     * While the full-screen viewer is visible, back fades the background and animates the current
     * page to curInfo. Once that finishes, it hides the viewer and resets all pages. Otherwise
     * back behaves as usual.
     */
    @Override
    public void onBackPressed() {
        if (lyParent.getVisibility() == View.VISIBLE) {
            PhotoView view = photoViewList.get(vpPhoto.getCurrentItem());
            ivBackground.startAnimation(fadeOut);
            photoViewList.get(vpPhoto.getCurrentItem()).animaTo(curInfo, new Runnable() {
                @Override
                public void run() {
                    lyParent.setVisibility(View.GONE);
                    for (PhotoView pv : photoViewList) {
                        pv.reset();
                        pv.invalidate();
                    }
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        if (hasEdit) {
            Intent intent = new Intent();
            //把返回数据存入Intent
            intent.putExtra("taskId", taskDetail.getTaskId());
            intent.putExtra("taskLogId", taskDetail.getTaskLogId());
            intent.putExtra("splendid", taskDetail.getSplendid());
            intent.putExtra("detail", taskDetail.getDetail());
            //设置返回数据
            setResult(RESULT_OK, intent);
            super.finish();
        } else {
            super.finish();
        }
    }


    /**
     * Pages are the views prepared in photoViewList, and each page's key object is the view
     * itself, so isViewFromObject is a plain identity check.
     */
    private class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return photoViewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // With no photos there is nothing to add, so no page is created.
            if (photoViewList.size() == 0) return null;
            container.addView(photoViewList.get(position));
            return photoViewList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is only detached; it stays in photoViewList and is added again when its
            // page comes back.
            container.removeView((View) object);

        }
    }

}
