/*
 * Runs the main screen: five tab fragments sit in a non-swipeable pager kept in step with a bottom
 * tab bar, and the tab badges are driven by server counts. onCreate loads the stored user profile
 * and child and builds the pager and tabs. When an access token is present it also starts a
 * version check, queries the task count if the child passed review, and installs a static Handler
 * that other code can message. The version, task-count and announcement requests all send the
 * token as a header through the inherited request queue. Their responses update badges, save
 * announcements per child, or show an update dialog that can lead to an app-market picker.
 */
package com.veldavio.family.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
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
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.domain.ChatMessage;
import com.hyphenate.easeui.utils.StringUtils;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.widgets.ScrollViewPager;
import com.veldavio.family.FamilyApplication;
import com.veldavio.family.R;
import com.veldavio.family.bean.Announce;
import com.veldavio.family.bean.AppInfo;
import com.veldavio.family.bean.Child;
import com.veldavio.family.bean.TabEntity;
import com.veldavio.family.bean.UserProfile;
import com.veldavio.family.bean.VersionInfo;
import com.veldavio.family.ui.activity.ActivityFragment;
import com.veldavio.family.ui.discovery.ChatActivity;
import com.veldavio.family.ui.discovery.DiscoveryFragment;
import com.veldavio.family.ui.me.MeFragment;
import com.veldavio.family.ui.performance.PerformanceFragment;
import com.veldavio.family.ui.task.LoveTaskTipsActivity;
import com.veldavio.family.ui.task.TaskFragment;
import com.veldavio.family.utils.GetAppInfo;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own pager so that page changes are mirrored onto the tab bar in onPageSelected.
 */
public class MainActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    private Context mContext = this;

    private ScrollViewPager viewPager;
    /**
     * Static, so it is shared by every instance and reassigned on each onCreate; the Handler
     * callbacks and the network responses reach the tabs through it.
     */
    private static CommonTabLayout tabLayout;

    /**
     * The icon and title arrays are parallel and indexed by tab position 0 to 4; the loop in
     * onCreate walks titles.length, so each icon array must be at least that long.
     */
    private int[] unSelectIconIds = {R.drawable.icon_expression, R.drawable.icon_task, R.drawable.icon_activity, R.drawable.icon_discovery, R.drawable.icon_myself};
    private int[] selectedIconIds = {R.drawable.icon_expression_select, R.drawable.icon_task_select, R.drawable.icon_activity_select, R.drawable.icon_discovery_select, R.drawable.icon_myself_select};
    private String[] titles = {"表现", "行为", "活动", "发现", "我的"};
    private List<Fragment> fragments = new ArrayList<>();
    private ArrayList<CustomTabEntity> tabEntities = new ArrayList<>();

    public static int unReadNum = 0;

    /**
     * Time of the last back press that showed the exit toast; 0 means there has been no such press
     * yet.
     */
    private long lastExitTime = 0;

    /**
     * Task and event counts come from queryTaskCount, and tab 1's badge shows their sum.
     */
    private int taskCount = 0;
    private int eventCount = 0;
    /**
     * Replaced by the stored "firstTimeViewTask" flag in onCreate; it becomes false the first time
     * tab 1 is selected.
     */
    private boolean isFirstTimeViewTask = true;

    private DiscoveryFragment discoveryFragment;
    private String accessToken;
    /**
     * Static and created only in the token-present branch of onCreate, so it stays null until an
     * instance gets that far; it handles what codes 1 and 2.
     */
    public static Handler handler;
    private Child child;
    private UserProfile userProfile;
    private List<Announce> announceList;
    /**
     * Recomputed from scratch in each announcement response and reset by clearUnReadAnnounceCount.
     */
    private int unReadAnnounceCount = 0;
    /**
     * Set only when the child's check status is "PASS"; it gates the task-count query in onCreate
     * and the announcement query in onResume.
     */
    private boolean hasReviewed = false;
    /**
     * Last page reported by onPageSelected; the Handler reads it so it does not put a dot on the
     * discovery tab while that tab is open.
     */
    private int selectPosition = 0;
    private SystemBarTintManager tintManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Both objects are read from preferences under the keys "userProfile" and "child"; the
        // chat listener and the queries below read these fields.
        userProfile = (UserProfile) PreferenceManager.getInstance().get("userProfile", UserProfile.class);
        child = (Child) PreferenceManager.getInstance().get("child", Child.class);

        if (null == child || null == userProfile) {
            CommonUtils.showToast(this, "请重新登录");
            finish();
        }

        viewPager = (ScrollViewPager) findViewById(R.id.viewPager);
        tabLayout = (CommonTabLayout) findViewById(R.id.tabs);

        // Tints both system bars; the status bar colour is changed again in onTabSelect to match
        // each tab's background.
        tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setNavigationBarTintColor(getResources().getColor(R.color.black));
        tintManager.setStatusBarTintColor(getResources().getColor(R.color.status_bar_white_color));

        // Start time used only to log how long the fragments took to build.
        long curTime = System.currentTimeMillis();

        discoveryFragment = new DiscoveryFragment();
        // When a conversation is tapped, this opens ChatActivity with display names and avatars;
        // if the chat client is disconnected, it logs in first and opens the chat from the login
        // callback.
        discoveryFragment.setConversationListItemClickListener(new DiscoveryFragment.EaseConversationListItemClickListener() {
            @Override
            public void onListItemClicked(final EMConversation conversation, final List<ChatMessage> chatMessageList) {
                EMMessage message = conversation.getLastMessage();

                String nickName = null;
                String avatar = null;

                // The direction of the last message decides which attributes hold the other
                // party's details: received messages carry them under "nickname"/"avatar", sent
                // ones under "receiveNickname"/"receiveAvatar". Any other direction leaves both
                // null.
                if (message.direct() == EMMessage.Direct.RECEIVE) {
                    nickName = message.getStringAttribute("nickname", "");
                    avatar = message.getStringAttribute("avatar", "");
                } else if (message.direct() == EMMessage.Direct.SEND) {
                    nickName = message.getStringAttribute("receiveNickname", "");
                    avatar = message.getStringAttribute("receiveAvatar", "");
                }

                // Passed as the "chatType" extra: 2 for a group conversation, 1 for a one-to-one
                // chat.
                int chatType = 0;
                if (conversation.isGroup()) {
                    chatType = 2;
                } else {
                    chatType = 1;
                }

                String senderAvatar = "";
                String senderNickName = "";

                // The child's identity is preferred for the sender. For example, name "Lily" with
                // kinship "Mother" gives "Lily Mother"; the profile's default avatar and nickname
                // are used only when child is null.
                if (child != null) {
                    senderAvatar = child.getAvatar();
                    senderNickName = child.getChildName() + " " + child.getKinship();
                } else if (userProfile != null) {
                    senderAvatar = userProfile.getDefaultAvatar();
                    senderNickName = userProfile.getNickname();
                }

                // The stored phone number serves as the login user name; when it is empty the user
                // only gets a toast and no chat opens.
                if (!EMClient.getInstance().isConnected()) {
                    final String phone = PreferenceManager.getInstance().getString("phone", "");

                    if (StringUtils.isEmpty(phone)) {
                        CommonUtils.showToast(mContext, "请重新登录");
                    } else {
                        // Final copies are needed because the anonymous callback can capture only
                        // final locals.
                        final String finalSenderAvatar = senderAvatar;
                        final String finalNickName = nickName;
                        final String finalAvatar = avatar;
                        final String finalSenderNickName = senderNickName;
                        final int finalChatType = chatType;
                        EMClient.getInstance().login(phone, "CHAT_PASSWORD_PLACEHOLDER", new EMCallBack() {
                            @Override
                            public void onSuccess() {

                                // The login callback can arrive off the main thread, so loading
                                // data and starting the activity are posted to the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Groups and conversations are loaded into memory right
                                        // after login, before the chat screen opens.
                                        EMClient.getInstance().groupManager().loadAllGroups();
                                        EMClient.getInstance().chatManager().loadAllConversations();

                                        Intent chatIntent = new Intent(MainActivity.this, ChatActivity.class);
                                        chatIntent.putExtra("userHead", finalSenderAvatar);
                                        chatIntent.putExtra("nickName", finalNickName);
                                        chatIntent.putExtra("avatar", finalAvatar);
                                        chatIntent.putExtra("senderNickName", finalSenderNickName);
                                        chatIntent.putExtra("phoneNumber", userProfile.getPhoneNumber());
                                        // The conversation id is lowercased and passed as
                                        // "userId".
                                        chatIntent.putExtra("userId", conversation.conversationId().toLowerCase());
                                        chatIntent.putExtra("chatType", finalChatType);
                                        startActivity(chatIntent);
                                    }
                                });
                            }

                            @Override
                            public void onProgress(int progress, String status) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            }

                            @Override
                            public void onError(int code, String message) {
                                CommonUtils.showToast(MainActivity.this, "聊天初始化失败，请稍后重试");
                            }
                        });
                    }
                } else {

                    // Already connected: the same extras are built directly from the locals, with
                    // no login round trip.
                    Intent chatIntent = new Intent(MainActivity.this, ChatActivity.class);
                    chatIntent.putExtra("userHead", senderAvatar);
                    chatIntent.putExtra("nickName", nickName);
                    chatIntent.putExtra("avatar", avatar);
                    chatIntent.putExtra("senderNickName", senderNickName);
                    chatIntent.putExtra("phoneNumber", userProfile.getPhoneNumber());
                    chatIntent.putExtra("userId", conversation.conversationId().toLowerCase());
                    chatIntent.putExtra("chatType", chatType);
                    startActivity(chatIntent);
                }

            }
        });

        // The order of this list defines tab positions: 0 performance, 1 task, 2 activity, 3
        // discovery, 4 me. The hard-coded indices in onTabSelect, the Handler, onPageSelected and
        // the badge code all depend on it.
        fragments.add(new PerformanceFragment());
        fragments.add(new TaskFragment());
        fragments.add(new ActivityFragment());
        fragments.add(discoveryFragment);
        fragments.add(new MeFragment());

        Log.e(TAG, "cost init fragment time:" + (System.currentTimeMillis() - curTime));

        // One tab entity per title, pairing the selected and unselected icons at the same index.
        for (int i = 0; i < titles.length; i++) {
            tabEntities.add(new TabEntity(titles[i], selectedIconIds[i], unSelectIconIds[i]));
        }

        // PageAdapter reads the fragments list directly, so the list must be filled before the
        // adapter is set.
        viewPager.setAdapter(new PageAdapter(getSupportFragmentManager()));
        tabLayout.setTabData(tabEntities);

        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // Passing false switches pages without the scroll animation.
                viewPager.setCurrentItem(position, false);

                // Tabs 0 and 1 get a white root background and status-bar colour; every other
                // position falls to default and gets blue.
                switch (position) {
                    case 0:
                        findViewById(R.id.vRoot).setBackgroundResource(android.R.color.white);
                        tintManager.setStatusBarTintColor(getResources().getColor(R.color.status_bar_white_color));
                        break;
                    case 1:
                        findViewById(R.id.vRoot).setBackgroundResource(android.R.color.white);
                        tintManager.setStatusBarTintColor(getResources().getColor(R.color.status_bar_white_color));

                        // The tips screen opens only on the first selection of tab 1. The false
                        // flag is saved so that the read at the end of onCreate suppresses it on
                        // later launches.
                        if (isFirstTimeViewTask) {
                            Intent intent = new Intent(MainActivity.this, LoveTaskTipsActivity.class);
                            intent.putExtra("tipsType", 1);
                            isFirstTimeViewTask = false;
                            PreferenceManager.getInstance().putBoolean("firstTimeViewTask", isFirstTimeViewTask);
                            startActivity(intent);
                        }

                        break;
                    default:
                        findViewById(R.id.vRoot).setBackgroundResource(R.color.blue);
                        tintManager.setStatusBarTintColor(getResources().getColor(R.color.blue));
                        break;
                }
            }

            @Override
            public void onTabReselect(int position) {

            }
        });

        // With swiping off, pages change only through the tab bar. An offscreen limit of 4 with
        // five pages keeps every fragment alive.
        viewPager.setCanScroll(false);
        viewPager.setOnPageChangeListener(this);
        viewPager.setOffscreenPageLimit(4);
        tabLayout.setMsgMargin(1, -7, 5);

        Log.e(TAG, "FamilyApplication.unReadNum" + FamilyApplication.unReadNum);

        // Every request below sends this token. When it is empty, the activity finishes and none
        // of the following setup runs, including the Handler creation.
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        if (TextUtils.isEmpty(accessToken)) {
            CommonUtils.showToast(this, "请先登录后再进行操作");
            finish();
        } else {

            viewPager.setCurrentItem(0, false);

            // The status comparison ignores case, so "pass" also counts; a null child leaves
            // hasReviewed false.
            if (child != null && "PASS".equalsIgnoreCase(child.getCheckStatus())) {
                hasReviewed = true;
            }

            if (hasReviewed) {
                // Posting defers the query until after onCreate returns to the main looper.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        queryTaskCount();
                    }
                });
            }

            // Push is on by default when the preference has never been written.
            boolean isReceiveNotifition = PreferenceManager.getInstance().getBoolean("notifitionFlag", true);
            PushAgent mPushAgent = PushAgent.getInstance(this);
            if (isReceiveNotifition) {
                mPushAgent.enable();
            } else {
                mPushAgent.disable();
            }

            isFirstTimeViewTask = PreferenceManager.getInstance().getBoolean("firstTimeViewTask", true);

            // The nickname update runs on a worker thread, so onCreate does not wait on the chat
            // client.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (userProfile != null) {
                        Log.e(TAG, "userProfile.getNickname()" + userProfile.getNickname());
                        EMClient.getInstance().updateCurrentUserNick(userProfile.getNickname());
                        Log.e(TAG, "updateCurrentUserNick(userProfile.getNickname());" + EMClient.getInstance().updateCurrentUserNick(userProfile.getNickname()));
                    }
                }
            }).start();

            // initViews must run before initAdapter, which uses the grid view it creates. Both
            // must run before checkNewVersion, whose response fills the adapter and shows the
            // dialogs.
            initViews();
            initAdapter();

            checkNewVersion();

            // what 1 puts a dot on the discovery tab unless that tab is current. what 2 reloads
            // the child, token and cached announcements from preferences and then reruns both
            // queries.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {

                    switch (msg.what) {
                        // new task arrived: mark the discovery tab
                        case 1:
                            if (selectPosition != 3) {
                                tabLayout.showDot(3);
                                tabLayout.setMsgMargin(3, -7, 3);
                            }
                            break;

                        // reload the child and refresh counters and announcements
                        case 2:
                            // The child is re-read first because the announcement key and both
                            // queries use its id.
                            child = (Child) PreferenceManager.getInstance().get("child", Child.class);
                            accessToken = PreferenceManager.getInstance().getString("accessToken", "");
                            announceList = (List<Announce>) PreferenceManager.getInstance().getList(child.getChildId() + "announceList", Announce.class);

                            queryTaskCount();
                            queryAnnounceList();
                            break;

                        default:
                            break;
                    }
                }
            };
        }

    }

    private CommonAdapter<AppInfo> adapterAppInfo;
    private Dialog updateDialog;
    private TextView tvUpdateLog;
    private ScrollView svUpdateLog;
    private LinearLayout llCancel;
    private TextView tvUpdate;
    private LinearLayout llUpdate;
    private ProgressDialog progressDialog;
    private Dialog marketDialog;
    private GridView gvMarket;
    /**
     * 24 × 3600 × 1000 = 86,400,000 ms, one day: the shortest gap between two non-forced displays
     * of the update dialog.
     */
    private static long SHOW_UPDATE_INTERVAL = 24 * 3600 * 1000;
    private VersionInfo versionInfo;
    private boolean isShowUpdate = true;
    private boolean isForceUpdate = false;
    /**
     * Starts as the adapter's backing list; processNewVersion replaces it with the list built from
     * the server's market names.
     */
    private List<AppInfo> listAppInfo = new ArrayList<>();
    /**
     * Stays null until a version response carries a non-empty market field.
     */
    private String[] marketStrList = null;

    /**
     * Builds both dialogs once per activity. The cancel and update buttons use the activity as
     * their click listener, so their clicks arrive in onClick.
     */
    private void initViews() {
        updateDialog = new Dialog(this, R.style.customDialog);
        updateDialog.setContentView(R.layout.dialog_update_version);
        updateDialog.setCanceledOnTouchOutside(false);
        Window window = updateDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.dialog_style);
        tvUpdateLog = (TextView) updateDialog.findViewById(R.id.tvUpdateLog);
        svUpdateLog = (ScrollView) updateDialog.findViewById(R.id.svUpdateLog);
        llCancel = (LinearLayout) updateDialog.findViewById(R.id.llCancle);
        tvUpdate = (TextView) updateDialog.findViewById(R.id.tvUpdate);
        llUpdate = (LinearLayout) updateDialog.findViewById(R.id.llSave);
        llCancel.setOnClickListener(this);
        llUpdate.setOnClickListener(this);

        // Holds the grid of market apps offered when the user chooses to update.
        marketDialog = new Dialog(this, R.style.customDialog);
        marketDialog.setContentView(R.layout.dialog_update_market);
        marketDialog.setCanceledOnTouchOutside(false);
        gvMarket = (GridView) marketDialog.findViewById(R.id.gvAppMarket);
    }

    private void initAdapter() {
        // Each grid cell shows a market's icon and name from its AppInfo.
        adapterAppInfo = new CommonAdapter<AppInfo>(this, listAppInfo, R.layout.gridview_item_app_market) {
            @Override
            public void convert(ViewHolder holder, AppInfo appInfo) {
                holder.getView(R.id.ivAppIcon).setBackground(appInfo.getAppIcon());
                holder.setText(R.id.tvMarkName, appInfo.getAppName());
            }
        };
        gvMarket.setAdapter(adapterAppInfo);

        gvMarket.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The market URI names this app's package, and setPackage sends the intent only to
                // the tapped market; the dialog closes after launch.
                Uri uri = Uri.parse("market://details?id=" + "com.veldavio.family");//包名为指定APP的包
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setPackage(listAppInfo.get(position).getPackageName());//指定APP市场包名，如安智市场：com.hiapk，豌豆荚：com.wandoujia.phoenix2，百度手机助手：com.baidu.appsearch
                startActivity(intent); //启动市场
                marketDialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Cancel only closes the dialog. Update opens a web page in the browser when no market
        // apps are listed, or the market picker otherwise, whatever isForceUpdate holds.
        switch (v.getId()) {
            case R.id.llCancle:
                updateDialog.dismiss();
                break;
            case R.id.llSave:
                if (isForceUpdate) {
                    if (CollectionUtils.isEmpty(listAppInfo)) {
                        Uri uri = Uri.parse("http://a.app.qq.com/o/simple.jsp?pkgname=com.veldavio.family");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } else {
                        marketDialog.show();
                    }
                } else {
                    if (CollectionUtils.isEmpty(listAppInfo)) {
                        Uri uri = Uri.parse("http://a.app.qq.com/o/simple.jsp?pkgname=com.veldavio.family");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } else {
                        marketDialog.show();
                    }
                }

                break;
        }
    }

    /**
     * Posts the installed versionName (sent under the key "versionCode") and the package name. If
     * the package lookup fails, an empty version string is sent.
     */
    private void checkNewVersion() {
        Map<String, Object> paramsMap = new HashMap<>();

        String versionCode = "";
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Get versionName or versionCode failed.", e);
        }

        paramsMap.put("versionCode", versionCode);
        paramsMap.put("packageName", getPackageName());
        JSONObject jsonObject = new JSONObject(paramsMap);

        Log.e(TAG, "request params:" + jsonObject.toString());

        // The reply envelope must hold resultStatus, errorMessage and resultData; if any is
        // missing, the reply is logged and dropped. A false status shows errorMessage, and a true
        // one parses resultData into a VersionInfo.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://api.example:21410/v1/common/versions/update", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.e(TAG, "Check new result:" + jsonObj.toString());

                boolean isSuccess;
                String errorMessage;
                String result;
                try {
                    isSuccess = jsonObj.getBoolean("resultStatus");
                    errorMessage = jsonObj.getString("errorMessage");
                    result = jsonObj.getString("resultData");
                } catch (JSONException e) {
                    Log.e("TAG", "Parse response failed.", e);
                    return;
                }

                if (!isSuccess) {
                    CommonUtils.showToast(MainActivity.this, errorMessage);
                } else {
                    versionInfo = JsonUtils.json2obj(result, VersionInfo.class);
                    if (null != versionInfo)
                        processNewVersion(versionInfo);
                }
            }
        }, new Response.ErrorListener() {
            // Network failures are only logged; no dialog or toast appears.
            @Override
            public void onErrorResponse(VolleyError e) {
                Log.e(TAG, "Query class info failed.", e);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };

        // requestQueue comes from BaseActivity; the request is only queued here and completes
        // asynchronously.
        requestQueue.add(request);

    }

    /**
     * The market field is a semicolon-separated list; for example "a;b" becomes ["a","b"] before
     * GetAppInfo builds the AppInfo list. The adapter is refreshed only when that list is
     * non-empty.
     */
    private void processNewVersion(VersionInfo versionInfo) {
        if (!StringUtils.isEmpty(versionInfo.getMarket())) {
            marketStrList = versionInfo.getMarket().split(";");
        }

        listAppInfo = GetAppInfo.getAppInfoList(this, marketStrList);
        if (!CollectionUtils.isEmpty(listAppInfo)) {
            adapterAppInfo.setData(listAppInfo);
            adapterAppInfo.notifyDataSetChanged();
        }

        // The dialog shows when the update is forced, when it has never been shown, or when more
        // than a day has passed. For example, 90,000,000 ms since the last display is more than
        // 86,400,000 and shows it. The time is saved only on display, so the one-day gap counts
        // from the last time it appeared.
        long lastUpdateTime = PreferenceManager.getInstance().getLong("last_check_version_time", 0L);
        long curTime = DateTime.now().getMillis();
        isShowUpdate = lastUpdateTime == 0 || (curTime - lastUpdateTime) > SHOW_UPDATE_INTERVAL;
        isForceUpdate = versionInfo.isForceUpdate();

        if (isForceUpdate || isShowUpdate) {
            // Literal backslash-n pairs in the update log become real line breaks.
            tvUpdateLog.setText(versionInfo.getUpdateLog().replace("\\n", "\n"));
            // A forced update hides cancel and ignores the back key. Otherwise back can close the
            // dialog, but a touch outside still cannot.
            if (isForceUpdate) {
                llCancel.setVisibility(View.GONE);
                updateDialog.setCancelable(false);
                updateDialog.setCanceledOnTouchOutside(false);
            } else {
                llCancel.setVisibility(View.VISIBLE);
                updateDialog.setCancelable(true);
                updateDialog.setCanceledOnTouchOutside(false);
            }

            PreferenceManager.getInstance().putLong("last_check_version_time", DateTime.now().getMillis());
            updateDialog.show();
        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Keeps the tab bar in step with the pager. Entering tab 4 clears its announcement badge, and
     * entering tab 3 clears its dot; the Handler uses the recorded position.
     */
    @Override
    public void onPageSelected(int position) {
        tabLayout.setCurrentTab(position);

        if (position == 4) {
            tabLayout.hideMsg(4);
        }

        selectPosition = position;
        if (position == 3) {
            tabLayout.hideMsg(3);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Hands out the prebuilt fragment instances by position; getCount follows the fragments list,
     * and titles come from the parallel titles array.
     */
    private class PageAdapter extends FragmentPagerAdapter {

        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }

    /**
     * Fetches the counts for the current child. Both counts are stored in the fields before
     * resultStatus is checked, and a false status then returns before the badge changes. The badge
     * shows the sum: for example, 2 tasks plus 3 events shows 5, and a sum of 0 hides it.
     */
    private void queryTaskCount() {
        String requestUrl = String.format("https://api.example:21410/v1/task/count?childId=%s", child.getChildId());

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, requestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.e(TAG, "Query task failed." + jsonObj.toString());
                boolean resultStatus;
                try {
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    JSONObject resultData = jsonObj.getJSONObject("resultData");
                    taskCount = resultData.getInt("taskCount");
                    eventCount = resultData.getInt("eventCount");
                    if (!resultStatus) {
                        return;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Query task failed.", e);
                    return;
                }

                int count = taskCount + eventCount;

                if (count > 0) {
                    tabLayout.showMsg(1, count);
                    tabLayout.setMsgMargin(1, -7, 5);
                } else {
                    tabLayout.hideMsg(1);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                Log.e(TAG, "Query task count falied.", e);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };

        requestQueue.add(request);
    }

    /**
     * Lets the fragments read the task part of tab 1's badge.
     */
    public int getWeekTaskCount() {
        return taskCount;
    }

    /**
     * Clears the task part and redraws the badge from the event count alone. For example, with 2
     * tasks and 3 events the badge goes from 5 to 3; with no events it is hidden.
     */
    public void clearWeekTask() {
        taskCount = 0;
        if (eventCount > 0) {
            tabLayout.showMsg(1, eventCount);
            tabLayout.setMsgMargin(1, -7, 5);
        } else {
            tabLayout.hideMsg(1);
        }
    }

    /**
     * Lets the fragments read the event part of tab 1's badge.
     */
    public int getEventCount() {
        return eventCount;
    }

    /**
     * The event counterpart of clearWeekTask: the badge falls back to the task count, or hides
     * when that is 0.
     */
    public void clearEventTask() {
        eventCount = 0;
        if (taskCount > 0) {
            tabLayout.showMsg(1, taskCount);
            tabLayout.setMsgMargin(1, -7, 5);
        } else {
            tabLayout.hideMsg(1);
        }
    }

    /**
     * A String overload that forwards to setHeadTitle in BaseActivity.
     */
    public void setTitle(String title) {
        setHeadTitle(title);
    }

    /**
     * Exit takes two presses within 2,000 ms. For example, presses at 10,000 and 11,500 are 1,500
     * apart, so the second one closes every activity through ActivityController. A later press
     * only restarts the window and shows the toast again.
     */
    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();

        if (lastExitTime == 0 || currentTime - lastExitTime > 2 * 1000) {
            lastExitTime = currentTime;
            CommonUtils.showToast(this, "再按一次退出掌上家庭");
        } else {
            ActivityController.finishAll();
            finish();
        }
    }

    /**
     * Reloads the child, the profile and that child's cached announcements on every resume, so
     * changes saved elsewhere are picked up. Reviewed children then query announcements after a
     * one-second delay.
     */
    @Override
    protected void onResume() {
        super.onResume();
        child = (Child) PreferenceManager.getInstance().get("child", Child.class);
        userProfile = (UserProfile) PreferenceManager.getInstance().get("userProfile", UserProfile.class);
        announceList = (List<Announce>) PreferenceManager.getInstance().getList(child.getChildId() + "announceList", Announce.class);

        if (hasReviewed) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    queryAnnounceList();
                }
            }, 1000);
        }
    }

    /**
     * Merges the server's announcements into the child's cache, recounts unread items, updates tab
     * 4's badge, and saves the list under childId + "announceList".
     */
    private void queryAnnounceList() {
        String requestUrl = String.format("https://api.example:21410/v1/account/announcement?childId=%s", child.getChildId());

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, requestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.e(TAG, "Query announce list result:" + jsonObj.toString());

                boolean resultStatus;
                String errorMessage;
                String result;
                try {
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    result = jsonObj.getString("resultData");
                    errorMessage = jsonObj.getString("errorMessage");
                    if (!resultStatus) {
                        return;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Query announce list falied.", e);
                    return;
                }

                // The count is rebuilt over the whole merged list, so stored unread items still
                // count.
                unReadAnnounceCount = 0;

                List<Announce> newAnnounceList = (List<Announce>) JsonUtils.json2list(result, Announce.class);
                Log.e(TAG, "queryed notice:" + JsonUtils.obj2json(newAnnounceList));

                if (!CollectionUtils.isEmpty(newAnnounceList)) {
                    List<Announce> unreadAnnounceList = new ArrayList<>();

                    // The cache is kept sorted by id, highest first, so element 0 holds the newest
                    // known id and only higher ids are added. For example, cache [7,5] and server
                    // [8,7,6] give lastAnnounceId 7, and only 8 is added; 6 is skipped.
                    if (!CollectionUtils.isEmpty(announceList)) {
                        int lastAnnounceId = announceList.get(0).getAnnounceId();
                        Log.e(TAG, "lastAnnounceId:" + lastAnnounceId);

                        for (Announce a : newAnnounceList) {
                            if (a.getAnnounceId() > lastAnnounceId) {
                                unreadAnnounceList.add(a);
                            }
                        }
                    } else {
                        // With an empty cache, every fetched announcement is marked unread and
                        // added.
                        for (Announce a : newAnnounceList) {
                            a.setReaded(false);
                            unreadAnnounceList.add(a);
                        }
                    }

                    List<Announce> allAnnounce = new ArrayList<>();
                    allAnnounce.addAll(announceList);
                    allAnnounce.addAll(unreadAnnounceList);

                    announceList.clear();
                    announceList = allAnnounce;

                    // Sorts the merged list by id in descending order, keeping the newest
                    // announcement first for the next comparison.
                    Collections.sort(announceList, new Comparator<Announce>() {
                        @Override
                        public int compare(Announce lhs, Announce rhs) {
                            return lhs.getAnnounceId() < rhs.getAnnounceId() ? 1 : -1;
                        }
                    });
                }

                for (Announce a : announceList) {
                    if (!a.isReaded()) {
                        unReadAnnounceCount++;
                    }
                }

                Log.e(TAG, "unReadAnnounceCount:" + unReadAnnounceCount);

                // The badge is not shown while tab 4 is current, because onPageSelected clears it
                // there.
                if (unReadAnnounceCount > 0 && tabLayout.getCurrentTab() != 4) {
                    tabLayout.showMsg(4, unReadAnnounceCount);
                    tabLayout.setMsgMargin(4, -10f, 5f);
                } else {
                    tabLayout.hideMsg(4);
                }

                Log.e(TAG, "saved notice:" + JsonUtils.obj2json(announceList));

                // Saved as JSON under the same per-child key that onResume and the Handler read
                // back.
                PreferenceManager.getInstance().putString(child.getChildId() + "announceList", JsonUtils.obj2json(announceList));

                Log.e(TAG, "new announce count:" + announceList.size());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                Log.e(TAG, "Query announce list falied.", e);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };

        requestQueue.add(request);
    }

    /**
     * Lets the fragments read the latest unread announcement count.
     */
    public int getUnReadAnnounceCount() {
        return unReadAnnounceCount;
    }

    /**
     * Resets only the counter; tab 4's badge keeps its value until the next query or a visit to
     * that tab.
     */
    public void clearUnReadAnnounceCount() {
        unReadAnnounceCount = 0;
    }

}
