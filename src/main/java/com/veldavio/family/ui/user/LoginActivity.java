/*
 * Runs the login screen: it checks the phone number and password the user typed, then posts them
 * with device details to the account login service. On success it saves the returned access token
 * and the phone number, signs in to the Hyphenate chat client, and fetches the user profile using
 * that token. The profile is cached, a current child is chosen, and checkUserProfile opens the
 * next screen based on that child's check status. A single progress dialog is shared by all these
 * network callbacks, and the steps communicate through PreferenceManager keys "accessToken",
 * "phone", "userProfile" and "child".
 */
package com.veldavio.family.ui.user;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.family.R;
import com.veldavio.family.bean.Child;
import com.veldavio.family.bean.UserProfile;
import com.veldavio.family.ui.BaseActivity;
import com.veldavio.family.ui.MainActivity;
import com.umeng.message.UmengRegistrar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 * 
 */
public class LoginActivity extends BaseActivity {
	
	private final static String TAG = LoginActivity.class.getSimpleName();
	
	/**
	 * Created once in onCreate and shown by login. Each callback in the login, profile and chat
	 * flows dismisses it on its own path, so every ending path closes it.
	 */
	private ProgressDialog progressDialog;
	
	private TextView tvRegister;
	private TextView tvPhoneNumber;
	private TextView tvPassword;
	private TextView tvForgetPwd;
	private TextView btnLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		progressDialog = new ProgressDialog(this) ;
    	progressDialog.setMessage("正在登录");
    	progressDialog.setCanceledOnTouchOutside(false);
    	
		tvRegister = (TextView)findViewById(R.id.tvRegister);
		tvPhoneNumber = (TextView)findViewById(R.id.tvPhoneNumber);
		tvPassword = (TextView)findViewById(R.id.tvPassword);
		tvForgetPwd = (TextView)findViewById(R.id.tvForgetPwd);
		btnLogin = (TextView)findViewById(R.id.tvLogin);
		
		// Prefills the number that the last successful login saved under "phone". On first launch
		// the empty default leaves the field blank.
		String phone = PreferenceManager.getInstance().getString("phone", "");
		if(!StringUtils.isEmpty(phone)){
			tvPhoneNumber.setText(phone);
			// Places the cursor after the prefilled number so typing continues at its end.
			Selection.setSelection((Spannable)tvPhoneNumber.getText(), tvPhoneNumber.getText().length());
		}
		
		// The activity itself handles clicks for all three views, and onClick tells them apart by
		// view id.
		tvRegister.setOnClickListener(this);
		tvForgetPwd.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		
		// 更改状态栏颜色
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
	    // enable status bar tint
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setNavigationBarTintEnabled(true);
	    tintManager.setStatusBarTintColor(getResources().getColor(R.color.status_bar_white_color));
	}
	
	/**
	 * Builds the JSON login body with the password as an MD5 hash rather than plain text. It posts
	 * the body through the inherited requestQueue. Volley calls one of the two listeners below
	 * when the request finishes.
	 */
	private void login(final String phoneNumber, String password){
		progressDialog.show();
		
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("phoneNumber", phoneNumber);
		paramsMap.put("password", CommonUtils.getMD5(password));
		String pkName = getPackageName();
		String versionName = "";
		try {
			// If the package lookup fails, versionCode is sent as an empty string and login still
			// goes ahead.
			versionName = getPackageManager().getPackageInfo(pkName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Get versionName or versionCode failed.", e);
		}
		paramsMap.put("versionCode", versionName);
		paramsMap.put("channel", "");
		paramsMap.put("clientType", "ANDROID");
		paramsMap.put("osVersion", Build.VERSION.RELEASE);
		paramsMap.put("deviceType", Build.MODEL);
		paramsMap.put("uuid", "");
		paramsMap.put("gpsLatitude", 0.0);
		paramsMap.put("gpsLangitude", 0.0);
		Log.e(TAG, "pushId" + UmengRegistrar.getRegistrationId(this));
		// Sends the Umeng push registration id for this device, and pushChannel names Umeng as the
		// push provider.
		paramsMap.put("pushId", UmengRegistrar.getRegistrationId(this));
		paramsMap.put("pushChannel", "UMENG");
		final JSONObject jsonObj = new JSONObject(paramsMap);
		Log.e(TAG, "login params, phoneNumber:" + phoneNumber);
		
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, 
				"https://family.example:21410/v1/account/login", jsonObj,
				new Response.Listener<JSONObject>() {
				    @Override
				    public void onResponse(JSONObject jsonObj) {
				       Log.d(TAG, "login user result received.");
				       boolean resultStatus = false;
				       String resultData = "";
				       String errorMessage = "";
				       try {
				   		// Each getter throws if its key is missing, so a reply without any one of
				   		// the three fields counts as a server error.
				   		resultStatus = jsonObj.getBoolean("resultStatus");
				   		resultData = jsonObj.getString("resultData");
				   		errorMessage = jsonObj.getString("errorMessage");
			       	 } catch (JSONException e) {
		       			Log.e(TAG, "User login failed.", e);
		       			CommonUtils.showToast(LoginActivity.this, "服务器异常");
						progressDialog.dismiss();
		       			return ;
		       		}
		       		if(!resultStatus){
		       			progressDialog.dismiss();
						CommonUtils.showToast(LoginActivity.this,  errorMessage);
					}else{
						// On success resultData holds the access token. It is passed straight to
						// the profile query and also stored, and the phone is stored so the next
						// launch prefills it.
						queryUserProfile(resultData);
						PreferenceManager.getInstance().putString("accessToken", resultData);
						PreferenceManager.getInstance().putString("phone", phoneNumber);
						
						// The phone number doubles as the chat user name. Only success loads local
						// chat data, and a chat failure is logged without blocking the app login.
						EMClient.getInstance().login(phoneNumber, "CHAT_PASSWORD_PLACEHOLDER", new EMCallBack() {//回调
							@Override
							public void onSuccess() {
								progressDialog.dismiss();
								// Group and conversation loading is posted to the UI thread so the
								// local chat lists are in memory after a first login or a login
								// after logout.
								runOnUiThread(new Runnable() {
									public void run() {
										 // ** 第一次登录或者之前logout后再登录，加载所有本地群和回话
										EMClient.getInstance().groupManager().loadAllGroups();
										EMClient.getInstance().chatManager().loadAllConversations();
										Log.d("main", "登录聊天服务器成功！");
									}
								});
							}
					
							@Override
							public void onProgress(int progress, String status) {
								progressDialog.dismiss();
							}
					
							@Override
							public void onError(int code, String message) {
								progressDialog.dismiss();
								Log.d("main", "登录聊天服务器失败！");
							}
						});
					}
				    }
				}, new Response.ErrorListener() {
				    @Override
				    public void onErrorResponse(VolleyError e) {
				       progressDialog.dismiss();
				       Log.e(TAG, "user login failed." + e.toString(), e);
				       CommonUtils.showToast(LoginActivity.this,  "网络异常");
				    }
				});
		requestQueue.add(request);
	}
	
	/**
	 * Fetches the profile with a GET that carries the token in an "accessToken" header, added by
	 * the getHeaders override below. On success it caches the profile, settles the "child" entry,
	 * then calls checkUserProfile.
	 */
	private void queryUserProfile(final String accessToken){
		String requestUrl = String.format("https://family.example:21410/v2/account/profile", accessToken);
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, 
				requestUrl, null,
				new Response.Listener<JSONObject>() {
				    @Override
				    public void onResponse(JSONObject jsonObj) {
				        progressDialog.dismiss();
				        boolean resultStatus;
	        	        String resultData;
	        	        String errorMessage;
				        Log.e(TAG, "Query user profile result:" + jsonObj.toString());
				        try {
				    		resultStatus = jsonObj.getBoolean("resultStatus");
				    		resultData = jsonObj.getString("resultData");
				    		errorMessage = jsonObj.getString("errorMessage");
				    	} catch (JSONException e) {
				    		Log.e(TAG, "Query user profile failed.", e);
				    		CommonUtils.showToast(LoginActivity.this,  "服务器异常");
				    		return;
				    	}
				    	if(!resultStatus){
				    		CommonUtils.showToast(LoginActivity.this,  "查询个人信息失败");
				    	}else{
				    		// A null result from json2obj is treated as no user found.
				    		UserProfile userProfile = JsonUtils.json2obj(resultData, UserProfile.class);
							if(userProfile == null){
								CommonUtils.showToast(LoginActivity.this, "查询不到用户信息");
							}else{
								PreferenceManager.getInstance().put("userProfile", userProfile);
								// Example: the old child has id 7 and the list has ids 3 and 7.
								// The first child, 3, is stored, then the loop overwrites it with
								// 7. If the old id were 9, child 3 would remain.
								if(!CollectionUtils.isEmpty(userProfile.getChildList())){
									// 缓存当前的学生
									Child oldChild = PreferenceManager.getInstance().get("child", Child.class);
									if(oldChild == null){
										PreferenceManager.getInstance().put("child", userProfile.getChildList().get(0));
									}else{
										// 以前选过的孩子不在这个账号下时（换了账号登录），选第一个孩子
										PreferenceManager.getInstance().put("child", userProfile.getChildList().get(0));
										for(Child child : userProfile.getChildList()) {
											if(child.getChildId() == oldChild.getChildId()) {
												PreferenceManager.getInstance().put("child", child);
											}
										}
									}
								}else{
									// 这个账号还没有孩子，不留上一个账号的孩子
									PreferenceManager.getInstance().remove("child");
								}
								// Runs only after "child" has been written or removed above, so
								// routing reads the up-to-date selection.
								checkUserProfile();
							}
				    	}
				    }
				}, new Response.ErrorListener() {
				    @Override
				    public void onErrorResponse(VolleyError e) {
				       progressDialog.dismiss();
				       Log.e(TAG, "user login failed.", e);
				       CommonUtils.showToast(LoginActivity.this,  "网络异常");
				    }
				}){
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
	 * Routes on the cached child's check status, ignoring case. "PASS" opens MainActivity and
	 * finishes this screen. "WAIT" opens ReviewingActivity. Any other value opens
	 * ReviewFailureActivity, including the empty status used when no child is cached.
	 */
	private void checkUserProfile(){
		Child child = PreferenceManager.getInstance().get("child", Child.class);
		String checkStatus = "";
		if(child != null ){
			checkStatus = child.getCheckStatus();
		}
		if("PASS".equalsIgnoreCase(checkStatus)){
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}else if("WAIT".equalsIgnoreCase(checkStatus)){
			Intent intent = new Intent(this, ReviewingActivity.class);
			startActivity(intent);
		}else{
			Intent intent = new Intent(this, ReviewFailureActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id. Ids not listed are ignored.
		switch (v.getId()){
			case R.id.tvRegister:
				Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
				startActivity(intent);
				break;
			case R.id.tvLogin:
				// Checks run in order: empty phone, phone format, then empty password. The first
				// failure shows a toast and returns without any request.
				String phoneNumber = tvPhoneNumber.getText().toString();
				if (TextUtils.isEmpty(phoneNumber)) {
					CommonUtils.showToast(this,"请输入手机号码");
					return;
				}else if(!CommonUtils.isPhoneNumber(phoneNumber)){
					CommonUtils.showToast(this,"请输入有效手机号码");
					return;
				}
				String password = tvPassword.getText().toString();
				if (TextUtils.isEmpty(password)) {
					CommonUtils.showToast(this,"请输入密码");
					return;
				}
				login(phoneNumber, password);
				break;
			case R.id.tvForgetPwd:
				// Reuses the intent variable declared in the tvRegister case. Switch cases share
				// one scope in Java, but that declaration's initializer never ran on this path, so
				// it is assigned here.
				intent = new Intent(LoginActivity.this, ForgetPwdActivity.class);
				startActivity(intent);
				break;
		}
	}
	
}
