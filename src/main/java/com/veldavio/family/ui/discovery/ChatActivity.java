/*
 * Hosts a single chat conversation. It reads the peer id and chat type from the launching intent,
 * subtracts that conversation's unread count from the app-wide counter, and adds a chat fragment
 * that receives the same extras. While the screen exists it registers a connection listener with
 * the chat client. On disconnect code 206 the listener shows a dialog whose two buttons both log
 * out and remove the stored profile, token and child, and one of them also opens the login screen.
 * onNewIntent keeps only one chat screen open by restarting when a different peer is requested.
 */
package com.veldavio.family.ui.discovery;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMError;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.easeui.ui.EaseBaseActivity;
import com.hyphenate.easeui.ui.EaseChatFragment;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.util.NetUtils;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.family.FamilyApplication;
import com.veldavio.family.R;
import com.veldavio.family.ui.ActivityController;
import com.veldavio.family.ui.user.LoginActivity;

public class ChatActivity extends EaseBaseActivity {
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no chat screen is alive.
     */
    public static ChatActivity activityInstance;
    private EaseChatFragment chatFragment;
    String toChatUsername;
    private SystemBarTintManager tintManager;
    private MyConnectionListener myConnectionListener;
    private class MyConnectionListener implements EMConnectionListener {
        @Override
        public void onConnected() {
        }
        @Override
        public void onDisconnected(final int error) {
            Log.e("BaseActivity", "onDisconnected");
            // Connection callbacks may arrive off the main thread, so all dialog work is posted to
            // the UI thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Only the 206 branch does anything. The user-removed branch and the
                    // has-network branch are empty.
                    if(error == EMError.USER_REMOVED){
                        //帐号已经被移除
                    }else if (error == 206) {
                        //帐号在其他设备登录
                        final View dialogView = LayoutInflater.from(ChatActivity.this).inflate(R.layout.dialog_tips,null);

                        TextView tvTitle = (TextView) dialogView.findViewById(R.id.tvTitle);
                        final TextView tvRelogin = (TextView) dialogView.findViewById(R.id.tv_org_apply);
                        final TextView tvExit = (TextView) dialogView.findViewById(R.id.tv_org_protocol);
                        TextView tvTips = (TextView) dialogView.findViewById(R.id.tvTips);

                        final AlertDialog quitDialog = new AlertDialog.Builder(ChatActivity.this).create();
                        // With neither back nor an outside touch able to close it, the user must
                        // choose one of the two buttons.
                        quitDialog.setCancelable(false);
                        quitDialog.setCanceledOnTouchOutside(false);
                        quitDialog.setView(dialogView);

                        tvTitle.setText("下线通知");
                        tvTips.setText("你的账号在其他设备登录。如非本人操作，则密码可能泄露，请修改密码");
                        tvRelogin.setText("重新登录");
                        tvExit.setText("退出");

                        LinearLayout lyRelogin = (LinearLayout) dialogView.findViewById(R.id.ll_org_apply_save);
                        LinearLayout lyExit = (LinearLayout)dialogView. findViewById(R.id.ll_org_apply_cancle);

                        lyRelogin.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Both buttons clear the same three preference keys after logging
                                // out. This one also starts LoginActivity before finishing.
                                EMClient.getInstance().logout(true);
                                PreferenceManager.getInstance().remove("userProfile");
                                PreferenceManager.getInstance().remove("accessToken");
                                PreferenceManager.getInstance().remove("child");
                                Intent intent = new Intent(ChatActivity.this
                                        , LoginActivity.class);
                                startActivity(intent);
                                finish();
                                ActivityController.finishAll();
                            }
                        });

                        lyExit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                EMClient.getInstance().logout(true);
                                PreferenceManager.getInstance().remove("userProfile");
                                PreferenceManager.getInstance().remove("accessToken");
                                PreferenceManager.getInstance().remove("child");
                                finish();
                                ActivityController.finishAll();
                            }
                        });


                        // Showing a dialog on a screen that is already closing can fail because
                        // its window may be gone, so the dialog is shown only while the activity
                        // is live.
                        if (!isFinishing()) {
                            quitDialog.show();
                        }


                    } else if (NetUtils.hasNetwork(ChatActivity.this)) {
                    }
                }

            });
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // Makes the system bars translucent on API 19 and later. The tint manager below then
        // paints the status bar blue and the navigation bar black behind them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setNavigationBarTintColor(getResources().getColor(R.color.black));
        tintManager.setStatusBarTintColor(getResources().getColor(R.color.blue));

        activityInstance = this;
        //get userId or group id
        toChatUsername = getIntent().getExtras().getString("userId");

        chatFragment = new EaseChatFragment();
        EMConversation conversation=EMClient.getInstance().chatManager().getConversation(toChatUsername,EaseCommonUtils.getConversationType(getIntent().getExtras().getInt("chatType")), true);
        if(conversation!=null){
            // The counter is reduced once, when the screen opens. For example, a counter of 7 and
            // 3 unread in this conversation gives 4. Nothing keeps the result from going below
            // zero.
            int unreadMsgCount = conversation.getUnreadMsgCount();
            FamilyApplication.unReadNum-=unreadMsgCount;
        }
        // The fragment receives the full extras, including userId and chatType.
        chatFragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().add(R.id.container, chatFragment).commit();
        myConnectionListener = new MyConnectionListener();
        // This registration is paired with the removal in onDestroy, so the listener does not
        // outlive the screen.
        EMClient.getInstance().addConnectionListener(myConnectionListener);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityInstance = null;
        EMClient.getInstance().removeConnectionListener(myConnectionListener);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // 保证只有一个聊天页面
        String username = intent.getStringExtra("userId");
        // For the same peer the screen stays and default handling runs. For a different peer, for
        // example "a" open and "b" requested, this screen finishes and a new one starts. An intent
        // without userId gives null, which also takes the restart path.
        if (toChatUsername.equals(username))
            super.onNewIntent(intent);
        else {
            finish();
            startActivity(intent);
        }

    }

    @Override
    public void onBackPressed() {
        // super is not called, so the fragment alone decides whether back closes the screen.
        chatFragment.onBackPressed();
    }

    public String getToChatUsername(){
        return toChatUsername;
    }

}
