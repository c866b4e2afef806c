/*
 * Drives a settings screen with notification control, cache size and clearing, an update check,
 * feedback, about and logout. onCreate reads the stored access token and child record and builds
 * the dialogs and rows through initViews. It then wires the notification switch and binds the
 * market grid in initAdapter, which must run after initViews because it uses gvMarket from the
 * market dialog. Every row and dialog button click goes to onClick. A version check sends a JSON
 * request on the inherited requestQueue, and a new version is passed to processNewVersion, which
 * fills listAppInfo and the update dialog for the confirm button to act on.
 */
package com.veldavio.family.ui.me;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.hyphenate.chat.EMClient;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.FileUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.family.FamilyApplication;
import com.veldavio.family.R;
import com.veldavio.family.bean.AppInfo;
import com.veldavio.family.bean.Child;
import com.veldavio.family.bean.VersionInfo;
import com.veldavio.family.ui.ActivityController;
import com.veldavio.family.ui.BaseActivity;
import com.veldavio.family.ui.user.LoginActivity;
import com.veldavio.family.utils.GetAppInfo;
import com.umeng.message.PushAgent;
import com.zcw.togglebutton.ToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends BaseActivity {
    private static final String TAG = SettingsActivity.class.getSimpleName();

    private LinearLayout llCancel;

    private LinearLayout llUpdate;

    private TextView tvUpdate;

    private TextView tvUpdateLog;

    private ScrollView svUpdateLog;

    private GridView gvMarket;

    private View lyClearCache;

    private View lyCheckNewVersion;

    private View lyFeedback;

    private View lyAbout;

    private View lyMsgNotifition;

    private View lyLogout;

    private Dialog updateDialog;

    private Dialog marketDialog;

    private TextView tvVersionName;

    private TextView tvSDSize;

    private ToggleButton toggleNotifiction;

    /**
     * Set by the latest successful version check and read by the update button to find the
     * download address; it stays null until a check returns a version.
     */
    private VersionInfo versionInfo;

    private Child child;

    /**
     * 记录审核状态
     */
    private boolean hasReviewed = false;

    /**
     * Preference key for the notification switch; a missing entry reads as true, so notifications
     * start enabled.
     */
    public static final String NOTIFITION_FLAG = "notifitionFlag";

    private PushAgent mPushAgent;

    /**
     * Copied from the latest version info in processNewVersion and decides whether the update
     * dialog can be cancelled.
     */
    private boolean isForceUpdate = false;

    /**
     * Read once in onCreate and sent as the accessToken header on version checks; it is an empty
     * string when no token is stored.
     */
    private String accessToken;

    /**
     * Installed markets that match the market list of the latest version; processNewVersion
     * replaces this reference, and the grid click handler reads the current one by position.
     */
    private List<AppInfo> listAppInfo = new ArrayList<AppInfo>();

    private CommonAdapter<AppInfo> adapterAppInfo;

    private ProgressDialog progressDialog;

    /**
     * 用于存储应用市场信息
     */
    private String[] marketStrList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The token must be read before any version check, because the request header uses this
        // field and does not re-read preferences.
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        progressDialog = new ProgressDialog(SettingsActivity.this);
        // initViews must come before the lines below that use toggleNotifiction, tvVersionName and
        // tvSDSize, or they would be null.
        initViews();
        child = PreferenceManager.getInstance().get("child", Child.class);

        if (child != null && "PASS".equalsIgnoreCase(child.getCheckStatus())) {
            hasReviewed = true;
        } else {
            // Accounts not yet approved get no arrow on the feedback row, matching the toast
            // onClick shows instead of opening feedback.
            findViewById(R.id.ivRightArrow).setVisibility(View.INVISIBLE);
        }

        toggleNotifiction.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(final boolean on) {
                // Turning off needs confirmation; turning on is applied at once.
                if (!on) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setMessage("关闭消息通知将无法接收班级通知和公告信息,确定关闭?");
                    builder.setTitle("提示");
                    builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            toggleNotifiction(on);
                        }
                    });
                    builder.setNegativeButton("不关闭", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Cancelling puts the switch back on without calling
                            // toggleNotifiction, so the push state and the stored flag stay
                            // enabled.
                            toggleNotifiction.setToggleOn();
                        }
                    });
                    builder.show();
                } else {
                    toggleNotifiction(on);
                }
            }
        });

        // The cache size is measured on the main thread 200 ms later instead of inside onCreate,
        // which lets the screen appear before the folder walk runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                calcCache();
            }
        }, 200);

        // 获取版本名称
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            tvVersionName.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the version label keeps whatever text the layout gives it.
            Log.e(TAG, "Get versionName or versionCode failed.", e);
        }

        boolean isReceiveNotifition = PreferenceManager.getInstance().getBoolean(NOTIFITION_FLAG, true);
        mPushAgent = PushAgent.getInstance(getApplicationContext());

        if (isReceiveNotifition) {
            mPushAgent.enable();
            toggleNotifiction.setToggleOn();
            // Zero start and end times are applied whenever notifications are on at startup, while
            // the off branch sets a 23:00 to 12:00 quiet period; toggleNotifiction changes
            // neither.
            mPushAgent.setNoDisturbMode(0, 0, 0, 0);
        } else {
            toggleNotifiction.setToggleOff();
            mPushAgent.disable();
            // 免打扰时段：23:00 - 12:00
            mPushAgent.setNoDisturbMode(23, 0, 12, 0);
        }

        initAdapter();
    }

    /**
     * 初始化数据源适配器
     */
    private void initAdapter() {
        // The adapter is built on the initial list reference; processNewVersion later hands it a
        // new list through setData.
        adapterAppInfo = new CommonAdapter<AppInfo>(SettingsActivity.this, listAppInfo, R.layout.gridview_item_app_market) {
            @Override
            public void convert(ViewHolder holder, final AppInfo appInfo) {
                holder.getView(R.id.ivAppIcon).setBackground(appInfo.getAppIcon());
                holder.setText(R.id.tvMarkName, appInfo.getAppName());
            }
        };

        gvMarket.setAdapter(adapterAppInfo);

        gvMarket.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every market opens the same details page for this app; only the target package
                // changes, so the tapped market app handles the view intent.
                Uri uri = Uri.parse("market://details?id=com.veldavio.family");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setPackage(listAppInfo.get(position).getPackageName());
                startActivity(intent);
                // Dismissing the picker leaves the update dialog under it still showing.
                marketDialog.dismiss();
            }
        });

    }

    /**
     * 初始化UI组件
     */
    private void initViews() {
        setHeadTitle("设置");

        showBack(true);

        // Both dialogs are created once here and reused by each version check, so their views can
        // be looked up and kept in fields.
        updateDialog = new Dialog(this, R.style.customDialog);
        updateDialog.setContentView(R.layout.dialog_update_version);
        updateDialog.setCanceledOnTouchOutside(false);
        Window window = updateDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.dialog_style);
        // These views live in the dialog layout, so they are looked up through updateDialog, not
        // the activity.
        tvUpdateLog = (TextView) updateDialog.findViewById(R.id.tvUpdateLog);
        svUpdateLog = (ScrollView) updateDialog.findViewById(R.id.svUpdateLog);
        llCancel = (LinearLayout) updateDialog.findViewById(R.id.llCancle);
        tvUpdate = (TextView) updateDialog.findViewById(R.id.tvUpdate);
        llUpdate = (LinearLayout) updateDialog.findViewById(R.id.llSave);
        // Both buttons use the activity's onClick, which tells them apart by view id.
        llCancel.setOnClickListener(this);
        llUpdate.setOnClickListener(this);

        marketDialog = new Dialog(SettingsActivity.this, R.style.customDialog);
        marketDialog.setContentView(R.layout.dialog_update_market);
        marketDialog.setCanceledOnTouchOutside(false);

        gvMarket = (GridView) marketDialog.findViewById(R.id.gvAppMarket);

        lyClearCache = findViewById(R.id.lyClearCache);
        lyCheckNewVersion = findViewById(R.id.lyCheckNewVersion);
        lyMsgNotifition = findViewById(R.id.lyMsgNotifition);
        lyFeedback = findViewById(R.id.lyFeedback);
        lyAbout = findViewById(R.id.lyAbout);
        lyLogout = findViewById(R.id.lyLogout);
        tvSDSize = (TextView) lyClearCache.findViewById(R.id.tvSDSize);
        tvVersionName = (TextView) lyCheckNewVersion.findViewById(R.id.tvVersionName);
        toggleNotifiction = (ToggleButton) lyMsgNotifition.findViewById(R.id.toggleNotifiction);
        lyFeedback.setOnClickListener(this);
        lyClearCache.setOnClickListener(this);
        lyCheckNewVersion.setOnClickListener(this);
        lyMsgNotifition.setOnClickListener(this);
        lyAbout.setOnClickListener(this);
        lyLogout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llCancle:
                updateDialog.dismiss();
                break;
            case R.id.llSave:
                // Both branches act the same: with no matching installed market the download
                // address is opened in a browser if one exists, otherwise the market picker is
                // shown.
                if (isForceUpdate) {
                    if (CollectionUtils.isEmpty(listAppInfo)) {
                        if (versionInfo != null && !StringUtils.isEmpty(versionInfo.getDownloadUrl())) {
                            Uri uri = Uri.parse(versionInfo.getDownloadUrl());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    } else {
                        marketDialog.show();
                    }
                } else {
                    if (CollectionUtils.isEmpty(listAppInfo)) {
                        if (versionInfo != null && !StringUtils.isEmpty(versionInfo.getDownloadUrl())) {
                            Uri uri = Uri.parse(versionInfo.getDownloadUrl());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    } else {
                        marketDialog.show();
                    }
                }
                break;
            case R.id.lyClearCache:
                AlertDialog.Builder clearCacheAlert = new AlertDialog.Builder(this);
                clearCacheAlert.setMessage("确定清除所有缓存?");
                clearCacheAlert.setTitle("提示");
                clearCacheAlert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Deletion is posted to the main thread's queue, so it runs after this
                        // handler returns, while the size label and toast below already report
                        // success.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                FileUtils.deleteFolderFile(FamilyApplication.PKG_PATH, true);
                            }
                        });
                        // The label is set by hand instead of calling calcCache, which would still
                        // measure the folder before the posted delete runs.
                        tvSDSize.setText("0KB");
                        CommonUtils.showToast(SettingsActivity.this, "清除缓存成功");
                    }
                });
                clearCacheAlert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                clearCacheAlert.show();
                break;
            case R.id.lyCheckNewVersion:
                checkNewVersion();
                break;
            case R.id.lyFeedback:
                // Unapproved accounts can browse but not send feedback.
                if (!hasReviewed) {
                    CommonUtils.showToast(this, "账号审核中，当前功能仅供浏览，请联系班主任尽快审核");
                } else {
                    // 跳转到意见反馈
                    Intent intent = new Intent(SettingsActivity.this, FeedbackActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.lyAbout:
                // 跳转到关于我们
                Intent intent = new Intent(SettingsActivity.this, AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.lyLogout:
                AlertDialog.Builder logoutAlert = new AlertDialog.Builder(SettingsActivity.this);
                logoutAlert.setMessage("确定退出登录?");
                logoutAlert.setTitle("提示");
                logoutAlert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // 清除登录信息
                        PreferenceManager.getInstance().remove("userProfile");
                        PreferenceManager.getInstance().remove("accessToken");
                        PreferenceManager.getInstance().remove("child");

                        EMClient.getInstance().logout(true);
                        // All tracked activities are closed first and the login screen is then
                        // opened from this finishing activity, leaving login as the only screen.
                        ActivityController.finishAll();

                        Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                });

                logoutAlert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                logoutAlert.show();
                break;
            default:
                break;
        }
    }

    /**
     * 计算缓存的大小
     */
    private void calcCache() {
        File dir = new File(FamilyApplication.PKG_PATH);
        // Folder size in bytes, turned into a readable text by getFormatSize for the cache row.
        long dirSize = FileUtils.getFolderSize(dir);

        String fileSize = FileUtils.getFormatSize(dirSize);

        tvSDSize.setText(fileSize);
    }

    /**
     * 消息通知开关
     */
    private void toggleNotifiction(boolean isOn) {
        Log.e(TAG, "toogle notifition...");
        if (isOn) {
            // Only the push agent and the stored flag change; the quiet period chosen in onCreate
            // stays until the next start.
            mPushAgent.enable();
        } else {
            mPushAgent.disable();
        }

        // 持久化
        PreferenceManager.getInstance().putBoolean(NOTIFITION_FLAG, isOn);
    }

    /**
     * Shows a progress dialog and posts the app's version name and package name to the update
     * service; each reply path that reaches the success flag or the error listener dismisses the
     * dialog before showing a toast or the update dialog.
     */
    private void checkNewVersion() {
        progressDialog.setMessage("正在检查新版本");
        progressDialog.show();

        Map<String, Object> paramsMap = new HashMap<>();

        // Stays an empty string when the package lookup fails, and is then sent as is.
        String versionName = "";

        // 获取版本名称
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Get versionName or versionCode failed.", e);
        }

        // The version name, such as 2.1.0, is sent under the versionCode key.
        paramsMap.put("versionCode", versionName);
        paramsMap.put("packageName", getPackageName());
        // 请求参数
        JSONObject jsonObject = new JSONObject(paramsMap);

        Log.e(TAG,"request params:" + jsonObject.toString());

        JsonObjectRequest request = new JsonObjectRequest(com.android.volley.Request.Method.POST, "https://updates.example:21410/v1/common/versions/update", jsonObject, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.e(TAG, "Check new result:" + jsonObj.toString());

                boolean isSuccess;
                String errorMessage;
                String result;
                try {
                    // The reply must carry resultStatus, errorMessage and resultData; if any is
                    // missing or of the wrong type, the method logs and returns at this point.
                    isSuccess = jsonObj.getBoolean("resultStatus");
                    errorMessage = jsonObj.getString("errorMessage");
                    result = jsonObj.getString("resultData");
                } catch (JSONException e) {
                    Log.e("TAG", "Parse response failed.", e);
                    return;
                }

                if (!isSuccess) {
                    progressDialog.dismiss();
                    CommonUtils.showToast(SettingsActivity.this, errorMessage);
                } else {
                    versionInfo = JsonUtils.json2obj(result, VersionInfo.class);

                    // A success reply whose data yields no VersionInfo is read as already up to
                    // date.
                    if (versionInfo == null) {
                        progressDialog.dismiss();
                        CommonUtils.showToast(SettingsActivity.this, "当前已经是最新版本");
                    } else {
                        // 存在新版本
                        processNewVersion(versionInfo);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                CommonUtils.showToast(SettingsActivity.this, "网络异常");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                // Sent on every check, with an empty value when no token was stored at startup.
                headers.put("accessToken", accessToken);
                return headers;
            }
        };

        requestQueue.add(request);
    }

    /**
     * 处理检查回来的新版本
     */
    private void processNewVersion(VersionInfo versionInfo) {
        // 解析应用市场信息
        if (!StringUtils.isEmpty(versionInfo.getMarket())) {
            marketStrList = versionInfo.getMarket().split(";");
        }

        // 获取安装的应用商店信息
        listAppInfo = GetAppInfo.getAppInfoList(this, marketStrList);

        if (!CollectionUtils.isEmpty(listAppInfo)) {
            // The adapter is updated only when some market matched; otherwise it keeps its earlier
            // data while listAppInfo is empty, so the confirm button takes the download path.
            adapterAppInfo.setData(listAppInfo);
            adapterAppInfo.notifyDataSetChanged();
        }

        progressDialog.dismiss();

        // 是否强制更新
        isForceUpdate = versionInfo.isForceUpdate();

        // 更新日志
        if (!StringUtils.isEmpty(versionInfo.getUpdateLog())) {
            // Converts the two-character sequence backslash n from the server text into real line
            // breaks, so "a\nb" shows on two lines.
            tvUpdateLog.setText(versionInfo.getUpdateLog().replace("\\n", "\n"));
        }

        // 更新url
        if (StringUtils.isEmpty(versionInfo.getDownloadUrl())) {
            tvUpdate.setTag(versionInfo.getDownloadUrl());
        }

        if (isForceUpdate) {
            // A forced update hides the cancel button and ignores the back key, so the dialog can
            // only lead to the download or the market picker.
            llCancel.setVisibility(View.GONE);
            updateDialog.setCancelable(false);
            updateDialog.setCanceledOnTouchOutside(false);
        } else {
            llCancel.setVisibility(View.VISIBLE);
            // An optional update can be closed with the back key or the cancel button, but
            // touching outside still does nothing.
            updateDialog.setCancelable(true);
            updateDialog.setCanceledOnTouchOutside(false);
        }

        updateDialog.show();
    }
}
