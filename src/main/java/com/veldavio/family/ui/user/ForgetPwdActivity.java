/*
 * Resets an account password in three steps: check the phone number, send a verification code,
 * then post the new password. When the phone field loses focus, the number is checked, and the
 * user is offered registration if the number is unknown. Tapping the send button checks the number
 * again and, if it is registered, requests a code. A success reply starts a 60-second countdown
 * that runs through a Handler re-posting itself once per second, sharing the time field. The reset
 * request hashes the password with CommonUtils.getMD5, shows a progress dialog until either
 * listener fires, and closes the activity on success.
 */
package com.veldavio.family.ui.user;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.family.R;
import com.veldavio.family.ui.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwdActivity extends BaseActivity {

	private static final String TAG = ForgetPwdActivity.class.getSimpleName();
	
	private TextView tvPhoneNumber;
	private TextView tvPassword;
	private TextView tvValidateCode;
	private TextView tvSendValidateCode;
	private TextView tvRegister;
	
	private ProgressDialog progressDialog;
	
	private String accessToken;
	
	/**
	 * Losing focus runs only the registration check, with its prompt, and never sends a code.
	 * Empty input is skipped.
	 */
	private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				String phoneNumber = tvPhoneNumber.getText().toString();
				if (!TextUtils.isEmpty(phoneNumber)) {
					checkUserAndSendCode(phoneNumber, true, false);
				}
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_user_register);
		
		setHeadTitle("重置密码");
		setHeadBackgroundColor(getResources().getColor(android.R.color.white));
		setHeadTitleColor(getResources().getColor(R.color.z1));
		showBack(true);
		setBackImageResource(R.drawable.icon_left_arrow);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在处理");
		progressDialog.setCanceledOnTouchOutside(false);
		
		tvPhoneNumber = (TextView) findViewById(R.id.tvPhoneNumber);
		tvPassword = (TextView) findViewById(R.id.tvPassword);
		tvValidateCode = (TextView) findViewById(R.id.tvValidateCode);
		tvSendValidateCode = (TextView) findViewById(R.id.tvSendValidateCode);
		tvRegister = (TextView) findViewById(R.id.tvRegister);
		tvSendValidateCode.setOnClickListener(this);
		tvRegister.setOnClickListener(this);
		tvPhoneNumber.setOnFocusChangeListener(focusChangeListener);
		
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setNavigationBarTintEnabled(true);
		tintManager.setStatusBarTintColor(getResources().getColor(R.color.status_bar_white_color));
	}

	@Override
	public void onClick(View v) {
		// Both buttons need a non-empty, valid phone number, so these checks come before the
		// switch.
		String phoneNumber = tvPhoneNumber.getText().toString();
		if (StringUtils.isEmpty(phoneNumber)) {
			CommonUtils.showToast(this, "请输入手机号码");
			return;
		}
		if (!CommonUtils.isPhoneNumber(phoneNumber)) {
			CommonUtils.showToast(this, "请输入有效手机号码");
			return;
		}
		switch (v.getId()) {
		case R.id.tvSendValidateCode:
			checkUserAndSendCode(phoneNumber, true, true);
			break;
		case R.id.tvRegister:
			String validatecode  = tvValidateCode.getText().toString();
			if (TextUtils.isEmpty(validatecode)) {
				CommonUtils.showToast(this, "请输入验证码");
				return;
			}
			String password = tvPassword.getText().toString();
			// The bounds are inclusive: 6 and 14 characters pass, 5 and 15 are rejected.
			if (StringUtils.isEmpty(password) || password.length() < 6 || password.length() > 14) {
				CommonUtils.showToast(this, "请输入6-14位密码");
				return;
			}
			resetPwd(phoneNumber, password, validatecode);
			break;
		default:
			break;
		}
	}
	
	/**
	 * The seconds left before another code can be requested. sendValidateCode, the handler and the
	 * error listener all share it.
	 */
	private int time = 60;
	
	/**
	 * Each message 1 lowers time and re-posts itself after 1000 ms. Starting from 60, the label
	 * reads 59秒 after the first second. The 60th tick brings time to 0, which stops the re-posting
	 * and enables the button again.
	 */
	private Handler validateCodeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
	            case 1:
	            	time--;
	            	if (time <= 0) {
		            	tvSendValidateCode.setText("重新获取");
		            	tvSendValidateCode.setTextColor(getResources().getColor(R.color.blue));
		            	tvSendValidateCode.setEnabled(true);
	            	} else {
	            		tvSendValidateCode.setText(time + "秒");
	            		validateCodeHandler.sendEmptyMessageDelayed(1, 1000);
	            	}
	            	break;
            }
        }
    };
    
    private void sendValidateCode(String phoneNumber) {
    	// The counter is reset before the request, but the button is disabled and the countdown
    	// started only when the server reports success.
    	time = 60;
    	String requestUrl = String.format("https://app-server.example:21410/v1/common/validatecode?phoneNumber=%s&validateType=%s", phoneNumber, "resetpwd");
    	Log.e(TAG, "SendValidate requestUrl:" + requestUrl);
    	JsonObjectRequest request = new JsonObjectRequest(requestUrl, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject jsonObj) {
				Log.e(TAG, "SendValidate result:" + jsonObj.toString());
				boolean resultStatus;
				String errorMessage;
				try {
					resultStatus = jsonObj.getBoolean("resultStatus");
					errorMessage = jsonObj.getString("errorMessage");
				} catch (JSONException e) {
					Log.e(TAG, "Send validate code failed.", e);
					return;
				}
				// A false status shows the server's errorMessage, and the button stays enabled for
				// another try.
				if (!resultStatus) {
					CommonUtils.showToast(ForgetPwdActivity.this, errorMessage);
				} else {
					tvSendValidateCode.setEnabled(false);
			    	tvSendValidateCode.setTextColor(getResources().getColor(R.color.z2));
			    	validateCodeHandler.sendEmptyMessageDelayed(1, 1000);
				}
			}
    		
    	}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError e) {
				Log.e(TAG, "Send validate code failed.", e);
				CommonUtils.showToast(ForgetPwdActivity.this, "发送验证码失败");
				// On a network error the counter is set to 0.
				time = 0;
			}
    		
    	});
    	requestQueue.add(request);
    }
    
    private void resetPwd(final String phoneNumber, String password, String validateCode) {
    	// The dialog is dismissed in both the success and the error listener, so every finished
    	// request closes it.
    	progressDialog.show();
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("phoneNumber", phoneNumber);
		paramsMap.put("password", CommonUtils.getMD5(password));
		paramsMap.put("validateCode", validateCode);
		JSONObject jsonObj = new JSONObject(paramsMap);
		JsonObjectRequest request = new JsonObjectRequest(com.android.volley.Request.Method.POST, "https://app-server.example:21410/v1/account/resetpwd", 
				jsonObj, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject jsonObj) {
						progressDialog.dismiss();
						boolean resultStatus;
						String errorMessage;
						try {
							// Fields are read so that a malformed response is reported as a server error
							jsonObj.getString("errorCode");
							resultStatus = jsonObj.getBoolean("resultStatus");
							jsonObj.getString("resultData");
							errorMessage = jsonObj.getString("errorMessage");
						} catch (JSONException e) {
							Log.e(TAG, "Regist user failed.", e);
							CommonUtils.showToast(ForgetPwdActivity.this, "服务器异常");
							return;
						}
						if (!resultStatus) {
							CommonUtils.showToast(ForgetPwdActivity.this, errorMessage);
						} else {
							CommonUtils.showToast(ForgetPwdActivity.this, "重置密码成功");
							// The activity closes only when the server reports success. A false
							// status shows the server's message and keeps the form open.
							finish();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError e) {
						progressDialog.dismiss();
						Log.e(TAG, "Regist user failed.", e);
						CommonUtils.showToast(ForgetPwdActivity.this, "重置密码失败");
					}
				});
		requestQueue.add(request);
    }
    
    /**
     * showDialog controls the registration prompt for an unknown number, and sendValidateCode
     * controls whether a known number gets a code. Focus loss passes true and false; the send
     * button passes true and true.
     */
    private void checkUserAndSendCode(final String phoneNumber, final boolean showDialog, final boolean sendValidateCode) {
    	String requestUrl = String.format("https://app-server.example:21410/v1/account/check?phoneNumber=%s", phoneNumber);
    	JsonObjectRequest request = new JsonObjectRequest(requestUrl, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject jsonObj) {
				boolean resultStatus;
				try {
					resultStatus = jsonObj.getBoolean("resultStatus");
				} catch (JSONException e) {
					Log.e(TAG, "Can not validate user.", e);
					return;
				}
				if (resultStatus) {
					// 未注册
					if (showDialog) {
						AlertDialog.Builder builder = new AlertDialog.Builder(ForgetPwdActivity.this);
						builder.setMessage("该手机号码还未注册,是否立即注册?");
						builder.setTitle("提示");
						builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								Intent intent = new Intent(ForgetPwdActivity.this, RegisterActivity.class);
								ForgetPwdActivity.this.startActivity(intent);
							}
						});

						builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

						builder.show();
					}
				} else {
					// A false status, meaning the number is already registered, is the only path
					// that sends a code.
					if (sendValidateCode) {
						sendValidateCode(phoneNumber);
					}
				}
			}
    		
    	}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError e) {
				// Failures are only logged: no toast is shown and no code is sent.
				Log.e(TAG, "Validate user failed.", e);
			}
    		
    	});
    	requestQueue.add(request);
    }
}
