/*
 * Drives a phone-number sign-up screen. Clicking either button, or moving focus off the phone
 * field, runs checkUserAndSendCode, which asks the server whether the number may register and,
 * when the send button triggered it, goes on to sendValidateCode. A successful send disables the
 * send button and starts validateCodeHandler, which counts the shared time field down once a
 * second until it reaches zero and the button comes back. Pressing register checks the inputs on
 * the device and calls registUser; its success stores the returned token and phone number in
 * PreferenceManager and then calls queryUserProfile. That last request stores the profile, sets a
 * flag, opens FillInfoActivity and finishes this screen, and every request here goes through the
 * inherited requestQueue.
 */
package com.veldavio.family.ui.user;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.family.R;
import com.veldavio.family.bean.UserProfile;
import com.veldavio.family.ui.BaseActivity;
import com.umeng.message.UmengRegistrar;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册界面
 */
public class RegisterActivity extends BaseActivity {
    private static final String TAG = RegisterActivity.class.getSimpleName();
    /**
     * Covers the whole sign-up chain: registUser shows it, and it is dismissed only when
     * registration fails or when the profile request gets any answer.
     */
    private ProgressDialog progressDialog;

    private TextView tvPhoneNumber;
    private TextView tvPassword;
    private TextView tvValidateCode;
    private TextView tvSendValidateCode;
    private TextView tvRegister;
    private String accessToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_register);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在注册");
        // Touching outside the dialog does not close it, so the user cannot act while a request is
        // still pending.
        progressDialog.setCanceledOnTouchOutside(false);
        setHeadBackgroundColor(getResources().getColor(android.R.color.white));
        showBack(true);
        setHeadTitle("注册");
        setHeadTitleColor(getResources().getColor(R.color.z1));
        setBackImageResource(R.drawable.icon_left_arrow);
        tvPhoneNumber = (TextView) findViewById(R.id.tvPhoneNumber);
        tvPassword = (TextView) findViewById(R.id.tvPassword);
        tvValidateCode = (TextView) findViewById(R.id.tvValidateCode);
        tvSendValidateCode = (TextView) findViewById(R.id.tvSendValidateCode);
        tvRegister = (TextView) findViewById(R.id.tvRegister);
        // The activity itself listens for both clicks, and onClick tells them apart by view id;
        // only the phone field gets the focus listener.
        tvSendValidateCode.setOnClickListener(this);
        tvRegister.setOnClickListener(this);
        tvPhoneNumber.setOnFocusChangeListener(focusChangeListener);
        SystemBarTintManager tintManager = new SystemBarTintManager(this);    // 创建状态栏的管理实例
        tintManager.setStatusBarTintEnabled(true);    // 激活状态栏设置
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setStatusBarTintColor(getResources().getColor(R.color.status_bar_white_color));
    }

    @Override
    public void onClick(View v) {
        // The phone check runs before the switch, so neither button gets past an empty or invalid
        // number, and no other field is read until the number passes.
        String phoneNumber = tvPhoneNumber.getText().toString();
        if (StringUtils.isEmpty(phoneNumber)) {
            CommonUtils.showToast(this, "请输入手机号码");
        } else {
            if (!CommonUtils.isPhoneNumber(phoneNumber)) {
                CommonUtils.showToast(this, "请输入有效手机号码");
            } else {
                switch (v.getId()) {
                    case R.id.tvRegister:
                        // 注册
                        String validatecode = tvValidateCode.getText().toString();
                        if (TextUtils.isEmpty(validatecode)) {
                            CommonUtils.showToast(this, "请输入验证码");
                        } else {
                            String password = tvPassword.getText().toString();
                            if (StringUtils.isEmpty(password)) {
                                CommonUtils.showToast(this, "请输入6-14位密码");
                            } else {
                                // Length is counted in chars: 6 and 14 pass, while 5 or 15 get the
                                // same toast as an empty password.
                                if (password.length() < 6 || password.length() > 14) {
                                    CommonUtils.showToast(this, "请输入6-14位密码");
                                } else {
                                    registUser(phoneNumber, password, validatecode);
                                }
                            }
                        }
                        break;
                    case R.id.tvSendValidateCode:
                        // 发送验证码
                        checkUserAndSendCode(phoneNumber, true, true);
                        break;
                }
            }
        }
    }

    /**
     * 手机号码输入框焦点变更事件
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Acts only when focus leaves the field and the text is non-empty. Unlike onClick, it
            // skips isPhoneNumber, and it passes sendValidateCode as false, so it can show the
            // dialog or a toast but never sends a code.
            if (!hasFocus) {
                String phoneNumber = tvPhoneNumber.getText().toString();
                if (!TextUtils.isEmpty(phoneNumber)) {
                    checkUserAndSendCode(phoneNumber, true, false);
                }
            }
        }
    };

    /**
     * 发送验证码倒数时间
     */
    private int time = 60;

    /**
     * 发送验证码
     *
     * @param phoneNumber
     */
    private void sendValidateCode(String phoneNumber) {
        // The counter is reset before the request is made, so each resend counts down from 60
        // again; the first tick shows 59秒.
        time = 60;
        // The phone number goes into the query string as typed, and validateType is always
        // register.
        String requestUrl = String.format("https://api.service.example:21410/v1/common/validatecode"
                + "?phoneNumber=%s&validateType=%s", phoneNumber, "register");
        Log.e(TAG, "SendValidate requestUrl:" + requestUrl);
        JsonObjectRequest request = new JsonObjectRequest(requestUrl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        Log.e(TAG, "SendValidate result:" + jsonObj.toString());
                        boolean resultStatus;
                        String errorMessage;
                        // Both fields must be present; if either is missing, the response is only
                        // logged and the button stays as it was.
                        try {
                            resultStatus = jsonObj.getBoolean("resultStatus");
                            errorMessage = jsonObj.getString("errorMessage");
                        } catch (JSONException e) {
                            Log.e(TAG, "Can not validate user.", e);
                            return;
                        }
                        if (!resultStatus) {
                            // 发送失败
                            CommonUtils.showToast(
                                    RegisterActivity.this,
                                    errorMessage);
                        } else {
                            // 发送成功
                            // 按钮倒计时
                            tvSendValidateCode.setEnabled(false);
                            tvSendValidateCode.setTextColor(getResources()
                                    .getColor(R.color.z2));
                            validateCodeHandler
                                    .sendEmptyMessageDelayed(1, 1000L);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError e) {
                        Log.e(TAG, "Send validate code failed.", e);
                        CommonUtils.showToast(
                                RegisterActivity.this,
                                "发送验证码失败");
                        time = 0;
                    }
                });
        requestQueue.add(request);
    }

    /**
     * 注册
     *
     * @param phoneNumber
     * @param password
     * @param validateCode
     */
    private void registUser(String phoneNumber, String password,
                            String validateCode) {
        progressDialog.show();
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("phoneNumber", phoneNumber);
        // The password goes through CommonUtils.getMD5 before it is put in the body, so its plain
        // text is never sent.
        paramsMap.put("password", CommonUtils.getMD5(password));
        paramsMap.put("validateCode", validateCode);

        String pkName = getPackageName();
        String versionName = "";
        // If the package lookup fails, versionName stays an empty string and registration still
        // goes ahead.
        try {
            versionName = getPackageManager().getPackageInfo(pkName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Get versionName or versionCode failed.", e);
        }
        // The versionCode key carries the version name string, not a numeric version code.
        paramsMap.put("versionCode", versionName);
        paramsMap.put("channel", "");
        paramsMap.put("clientType", "ANDROID");
        paramsMap.put("osVersion", android.os.Build.VERSION.RELEASE);
        paramsMap.put("deviceType", android.os.Build.MODEL);
        // A new random UUID is made on every registration attempt, so it differs between calls.
        paramsMap.put("uuid", UUID.randomUUID().toString());
        // Both coordinates are always sent as 0.0.
        paramsMap.put("gpsLatitude", 0.0);
        paramsMap.put("gpsLangitude", 0.0);
        paramsMap.put("pushId", UmengRegistrar.getRegistrationId(this));
        paramsMap.put("pushChannel", "");
        // The map becomes the JSON body of the POST request below.
        JSONObject jsonObj = new JSONObject(paramsMap);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                "https://api.service.example:21410/v1/account/register", jsonObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        boolean resultStatus;
                        String resultData;
                        String errorMessage;
                        try {
                            // errorCode is read only so that a response without it counts as
                            // malformed: any missing field shows the server-error toast and closes
                            // the dialog.
                            jsonObj.getString("errorCode");
                            resultStatus = jsonObj.getBoolean("resultStatus");
                            resultData = jsonObj.getString("resultData");
                            errorMessage = jsonObj.getString("errorMessage");
                        } catch (JSONException e) {
                            Log.e(TAG, "Regist user failed.", e);
                            CommonUtils.showToast(RegisterActivity.this,
                                    "服务器异常");
                            progressDialog.dismiss();
                            return;
                        }
                        // A refused registration closes the dialog and shows the server's own
                        // errorMessage.
                        if (!resultStatus) {
                            progressDialog.dismiss();
                            CommonUtils.showToast(RegisterActivity.this,
                                    errorMessage);
                        } else {
                            // On success resultData is taken as the access token. It is saved with
                            // the phone number before queryUserProfile uses it, and the dialog
                            // stays open during that call.
                            PreferenceManager preferenceManager = PreferenceManager.getInstance();
                            preferenceManager.putString("accessToken", resultData);
                            preferenceManager.putString("phone", phoneNumber);
                            Log.d(TAG, "Regist accessToken received");
                            queryUserProfile(resultData);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError e) {
                // A network failure closes the dialog and shows a generic failure toast.
                progressDialog.dismiss();
                Log.e(TAG, "Regist user failed.", e);
                CommonUtils.showToast(RegisterActivity.this,
                        "注册失败");
            }
        });
        requestQueue.add(request);
    }

    /**
     * 检查手机号码是否已注册，需要时发送验证码
     *
     * @param phoneNumber
     * @param showDialog
     * @param sendValidateCode
     */
    private void checkUserAndSendCode(final String phoneNumber,
                                      final boolean showDialog, final boolean sendValidateCode) {
        String requestUrl = String.format("https://api.service.example:21410/v1/account/check"
                + "?phoneNumber=%s", phoneNumber);
        JsonObjectRequest request = new JsonObjectRequest(requestUrl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        boolean resultStatus;
                        String errorCode;
                        String errorMessage;
                        // A response that lacks any of the three fields is logged and dropped,
                        // with no toast and no code sent.
                        try {
                            resultStatus = jsonObj.getBoolean("resultStatus");
                            errorCode = jsonObj.getString("errorCode");
                            errorMessage = jsonObj.getString("errorMessage");
                        } catch (JSONException e) {
                            Log.e(TAG, "Can not validate user.", e);
                            return;
                        }
                        Log.e(TAG, "Send validatecode result:" + jsonObj.toString());
                        // When resultStatus is false, only error code 010020 (compared ignoring
                        // case) leads to the login dialog, and only if showDialog is true; any
                        // other code shows the server message as a toast.
                        if (!resultStatus) {
                            // 验证失败
                            if ("010020"
                                    .equalsIgnoreCase(errorCode)) {
                                if (showDialog) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            RegisterActivity.this);
                                    builder.setMessage("该手机号码已经注册,是否直接登录?");
                                    builder.setTitle("提示");
                                    builder.setPositiveButton(
                                            "登录",
                                            new android.content.DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    // Opens LoginActivity without finishing this screen,
                                                    // so this screen stays in the back stack.
                                                    dialog.dismiss();
                                                    Intent intent = new Intent(
                                                            RegisterActivity.this,
                                                            LoginActivity.class);
                                                    startActivity(intent);
                                                }
                                            });

                                    builder.setNegativeButton(
                                            "取消",
                                            new android.content.DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    builder.show();
                                }
                            } else {
                                CommonUtils.showToast(
                                        RegisterActivity.this,
                                        errorMessage);
                            }
                        } else {
                            // 验证成功
                            if (sendValidateCode) {
                                // 需要发送验证码的情况
                                sendValidateCode(phoneNumber);
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError e) {
                // Network failures are only logged: the user sees nothing and no code is sent.
                Log.e(TAG, "Validate user failed.", e);
            }
        });
        requestQueue.add(request);
    }

    /**
     * Runs the resend countdown on the looper of the thread that creates the activity. Each
     * message whose what is 1 takes one from time, shows the seconds left and posts itself again
     * one second later, until time reaches 0 and the button is re-enabled with resend text.
     */
    private Handler validateCodeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    time--;
                    // Example: starting at 60, the first 59 ticks show 59秒 down to 1秒, and the
                    // 60th tick, about a minute after the send, brings time to 0 and restores the
                    // button.
                    if (time <= 0) {
                        tvSendValidateCode.setText("重新获取");
                        tvSendValidateCode.setTextColor(getResources().getColor(
                                R.color.blue));
                        tvSendValidateCode.setEnabled(true);
                    } else {
                        tvSendValidateCode.setText(time + "秒");
                        // 继续发送延迟1秒钟的空消息
                        validateCodeHandler.sendEmptyMessageDelayed(1, 1000);
                    }
                    break;
            }
        }
    };

    /**
     * 获取用户信息
     */
    private void queryUserProfile(final String accessToken) {
        // The token does not travel in the URL; getHeaders below sends it in the accessToken
        // header.
        String requestUrl = String.format("https://api.service.example:21410/v2/account/profile",
                accessToken);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                requestUrl, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonObj) {
                // The dialog closes as soon as any response arrives, before the body is parsed.
                progressDialog.dismiss();
                Log.e(TAG, "Query user profile result:" + jsonObj.toString());
                // resultStatus starts as false, so if that field is missing the profile is not
                // stored, yet the screen still moves on below.
                boolean resultStatus = false;
                String resultData = null;
                try {
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    resultData = jsonObj.getString("resultData");
                    jsonObj.getString("errorMessage");
                } catch (JSONException e) {
                    Log.e(TAG, "Query user profile failed.", e);
                }
                if (resultStatus) {
                    UserProfile userProfile = JsonUtils.json2obj(resultData, UserProfile.class);
                    PreferenceManager preferenceManager = PreferenceManager.getInstance();
                    preferenceManager.put("userProfile", userProfile);
                }
                // The isFromRegister flag and the jump to FillInfoActivity happen whether or not
                // the profile was stored, and finish keeps back navigation from returning to this
                // screen.
                PreferenceManager.getInstance().putBoolean("isFromRegister", true);
                Intent intent = new Intent(RegisterActivity.this,
                        FillInfoActivity.class);
                startActivity(intent);
                finish();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError e) {
                // On a network failure only the dialog closes: the user stays on this screen, and
                // the token saved in registUser is kept.
                progressDialog.dismiss();
                Log.e(TAG, "query user profile failed.", e);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        requestQueue.add(request);
    }
}
