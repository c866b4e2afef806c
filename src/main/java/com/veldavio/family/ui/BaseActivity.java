/*
 * Serves as the base for the app's screens, giving each one a Volley request queue, a tinted
 * translucent status bar, an optional shared header and handling for being signed out by another
 * device. onCreate builds the queue, registers the screen with ActivityController and adds a chat
 * connection listener; onDestroy undoes those three steps. The setContentView override runs
 * initHeader after each layout is set, and every header setter checks hasHead, so on screens whose
 * layout has no lyHeader those calls do nothing. When the chat connection drops because the
 * account logged in elsewhere, a dialog forces a logout that clears cached user data and closes
 * every registered screen.
 */
package com.veldavio.family.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMError;
import com.hyphenate.chat.EMClient;
import com.hyphenate.util.NetUtils;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.receiver.NetworkReceiver;
import com.veldavio.family.R;
import com.veldavio.family.constant.CacheKey;
import com.veldavio.family.ui.user.LoginActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class BaseActivity extends AppCompatActivity implements View.OnClickListener{
    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Public so subclasses can add requests; it is stopped in onDestroy, after which queued
     * requests are no longer dispatched.
     */
    public RequestQueue requestQueue;//请求的队列
    private View lyBack;
    private View lyHeader;
    private TextView tvTitle;
    private TextView tvTips;
    private TextView tvOperator;
    private ImageView ivOperator;
    private ImageView ivBack;

    /**
     * Set only by initHeader, and only when the layout contains lyHeader; until then every header
     * setter is a no-op.
     */
    private boolean hasHead = false;

    private SystemBarTintManager tintManager;

    /**
     * Read once, in onCreate, so a subclass must call setIsShowStateTint(false) before
     * super.onCreate for it to take effect.
     */
    private boolean isShowStateTint = true;

    /**
     * Kept as a field so onDestroy can remove the same instance it registered.
     */
    private MyConnectionListener myConnectionListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 先建请求队列：super.onCreate 恢复的 Fragment 在它们的 onCreate 里就取这个队列
        requestQueue = Volley.newRequestQueue(this);
        super.onCreate(savedInstanceState);
        PushAgent.getInstance(this).onAppStart();
        ActivityController.addActivity(this);
        // 沉浸式状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // FLAG_TRANSLUCENT_STATUS exists only from API 19, hence the version check; the
            // content then extends under the status bar, where the tint manager paints its colour.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // Created even when tint is disabled, so setStatusBarTintColor never finds it null.
        tintManager = new SystemBarTintManager(this);

        if(isShowStateTint){
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(getResources().getColor(R.color.blue));
        }

        //注册环信连接监听
        myConnectionListener = new MyConnectionListener();
        // Each BaseActivity adds its own listener, so a disconnect can reach every live screen,
        // and each one that is not finishing may show its own dialog.
        EMClient.getInstance().addConnectionListener(myConnectionListener);

    }


    @Override
    public void onClick(View v) {
    }

    private class MyConnectionListener implements EMConnectionListener{

        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnected(final int error) {
            Log.e(TAG, "onDisconnected");
            // Views may only be touched on the UI thread, so the dialog is built inside a posted
            // Runnable.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if(error == EMError.USER_REMOVED){
                    }else if (error == EMError.USER_LOGIN_ANOTHER_DEVICE){
                        //异地登录提示框
                        View dialogView = LayoutInflater.from(BaseActivity.this).inflate(R.layout.dialog_tips, null);
                        TextView tvTitle = (TextView) dialogView.findViewById(R.id.tvTitle);
                        TextView tvRelogin = (TextView) dialogView.findViewById(R.id.tv_org_apply);
                        TextView tvQuit = (TextView) dialogView.findViewById(R.id.tv_org_protocol);
                        TextView tvTips = (TextView) dialogView.findViewById(R.id.tvTips);
                        final AlertDialog quitDialog = new AlertDialog.Builder(BaseActivity.this).create();
                        // Neither back nor an outside touch dismisses the dialog, so the user must
                        // pick one of the two options, and both of them log out.
                        quitDialog.setCancelable(false);
                        quitDialog.setCanceledOnTouchOutside(false);
                        quitDialog.setView(dialogView);
                        // 重置标题和内容
                        tvTitle.setText("下线通知");
                        tvTips.setText("你的账号在其他设备登录。如非本人操作，则密码可能泄露，请修改密码");
                        tvRelogin.setText("重新登录");
                        tvQuit.setText("退出");


                        // The clickable areas are these enclosing layouts, not the TextViews whose
                        // labels were reset above.
                        LinearLayout llRelogin = (LinearLayout) dialogView.findViewById(R.id.ll_org_apply_save);
                        LinearLayout llQuit = (LinearLayout) dialogView.findViewById(R.id.ll_org_apply_cancle);

                        //清除用户的缓存数据；
                        llRelogin.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Only the profile, token and child keys are removed; other cached
                                // entries such as PHONE and the first-time flags are kept.
                                EMClient.getInstance().logout(true);
                                PreferenceManager.getInstance().remove(CacheKey.USER_PROFILE);
                                PreferenceManager.getInstance().remove(CacheKey.ACCESS_TOKEN);
                                PreferenceManager.getInstance().remove(CacheKey.CHILD);
                                Intent loginIntent = new Intent(BaseActivity.this, LoginActivity.class);
                                // startActivity is asynchronous, so the login screen does not yet
                                // exist when finishAll runs next and is not closed by it.
                                startActivity(loginIntent);
                                ActivityController.finishAll();
                            }
                        });
                        llQuit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                EMClient.getInstance().logout(true);
                                PreferenceManager.getInstance().remove(CacheKey.USER_PROFILE);
                                PreferenceManager.getInstance().remove(CacheKey.ACCESS_TOKEN);
                                PreferenceManager.getInstance().remove(CacheKey.CHILD);
                                // Unlike the relogin branch, this one starts no new screen, so
                                // closing every registered activity leaves none open.
                                ActivityController.finishAll();
                            }
                        });
                        // A dialog can only be shown while this activity's window is still in use,
                        // so nothing is shown once it is finishing.
                        if (!BaseActivity.this.isFinishing()){
                            quitDialog.show();
                        }


                    }else{
                        if(NetUtils.hasNetwork(BaseActivity.this)){
                        }
                    }
                }
            });
        }

    }

    @Override
    public void setContentView(int layoutResID) {
        // Only this int overload is overridden, so a layout set through setContentView(View) never
        // gets its header wired.
        super.setContentView(layoutResID);
        // 初始化Header视图
        initHeader();
    }

    protected void initHeader(){
        lyHeader = findViewById(R.id.lyHeader);
        if (lyHeader != null) {
            lyBack = lyHeader.findViewById(R.id.lyBack);
            // This default back action is replaced by any listener passed to setBackListener.
            lyBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // 标题
            tvTitle = (TextView) lyHeader.findViewById(R.id.tvHeaderTitle);
            // 提示语
            tvTips = (TextView) lyHeader.findViewById(R.id.tvTips);
            // 右侧操作
            tvOperator = (TextView) lyHeader.findViewById(R.id.tvOperator);
            //操作图片
            ivOperator = (ImageView) lyHeader.findViewById(R.id.ivOperator);
            //左侧Back
            ivBack = (ImageView) lyHeader.findViewById(R.id.ivBack);
            hasHead = true;
        }
    }

    /**
     * @param context
     * @param state
     */
    protected void onNetworkStatChanged(Context context, NetworkReceiver.NetState state) {

    }
    /**
     * @param listener
     */
    protected void setBackListener(View.OnClickListener listener) {
        if (hasHead) {
            lyBack.setOnClickListener(listener);
        }
    }

    /**
     * @param isShow
     */
    protected void showBack(boolean isShow) {
        if (hasHead) {
            lyBack.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * @param title
     */
    protected void setHeadTitle(String title) {
        // A null or empty title is ignored and the previous text stays, so passing "" cannot clear
        // the title.
        if (hasHead && !TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }
    }

    /**
     * @param color
     */
    protected void setHeadTitleColor(int color) {
        if (hasHead) {
            tvTitle.setTextColor(color);
        }
    }

    /**
     * @param tips
     */
    protected void setTipsText(String tips) {
        if (hasHead && !TextUtils.isEmpty(tips)) {
            tvTips.setText(tips);
        }
    }

    /**
     * @param color
     */
    protected void setTipsTextColor(int color) {
        if (hasHead) {
            tvTips.setTextColor(color);
        }
    }

    /**
     * @param isShow
     */
    protected void showTips(boolean isShow) {
        if (hasHead) {
            tvTips.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * @param operator
     */
    protected void setOperatorText(String operator) {
        if (hasHead && !TextUtils.isEmpty(operator)) {
            tvOperator.setText(operator);
        }
    }


    protected void setTvOperatorTextColor(int color) {
        if (hasHead) {
            tvOperator.setTextColor(color);
        }
    }

    /**
     * @param isUnderLine
     */
    protected void setTvOperatorUnderLine(boolean isUnderLine) {
        if (hasHead) {
            if (isUnderLine){
                tvOperator.getPaint().setUnderlineText(true);
            }else {
                tvOperator.getPaint().setUnderlineText(false);
            }

        }
    }

    /**
     * @param isShow
     */
    protected void showOperatorText(boolean isShow) {
        if (hasHead) {
            tvOperator.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * @param listener
     */
    protected void setOperatorOnClickListener(View.OnClickListener listener) {
        if (hasHead) {
            tvOperator.setOnClickListener(listener);
        }
    }

    protected void setOperatorImage(int imgId) {
        if (hasHead) {
            ivOperator.setImageResource(imgId);
        }
    }

    /**
     * @param isShow
     */
    protected void showOperatorImage(boolean isShow) {
        if (hasHead) {
            ivOperator.setVisibility(isShow ? View.VISIBLE : View.GONE);
            // The view with id tvOperatorWord copies the image's visibility, so both are shown or
            // both are gone.
            lyHeader.findViewById(R.id.tvOperatorWord).setVisibility(ivOperator.getVisibility());
        }
    }


    /**
     * @param listener
     */
    protected void setOperatorImageOnClickListener(View.OnClickListener listener) {
        if (hasHead) {
            ivOperator.setOnClickListener(listener);
        }
    }

    /**
     * 设置头部背景色
     * @param color
     */
    protected void setHeadBackgroundColor(int color){
        if (hasHead){
            lyHeader.setBackgroundColor(color);
        }
    }
    protected void setBackImageResource(int resid){
        if(hasHead){
            ivBack.setImageResource(resid);
        }


    }

    /**
     * 状态栏是否颜色填充
     */
    public boolean isShowStateTint() {
        return isShowStateTint;
    }

    /**
     * 状态栏 是否颜色填充
     */
    public void setIsShowStateTint(boolean isShowStateTint) {
        this.isShowStateTint = isShowStateTint;
    }
    protected void setStatusBarTintColor(int color){

        // Changes only the colour of the tint view; it is visible only if tint was enabled in
        // onCreate.
        tintManager.setStatusBarTintColor(color);

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause so the analytics library can time each screen while it is in the
        // foreground.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityController.removeActivity(this);
        // Stopping the queue here keeps requests from being sent on behalf of a destroyed screen.
        requestQueue.stop();

        // Removing the listener stops later disconnects from trying to show a dialog on this
        // destroyed activity.
        EMClient.getInstance().removeConnectionListener(myConnectionListener);
    }
}
