package com.veldavio.family.ui.me;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.family.R;
import com.veldavio.family.ui.BaseActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity {
	private static final String TAG = FeedbackActivity.class.getSimpleName();
	private ProgressDialog progressDialog;
	private EditText tvFeedback;
	private InputMethodManager inputManager;
	private String accessToken;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
        setHeadTitle("意见反馈");
        setOperatorText("发送");
        setOperatorOnClickListener(this);
        showBack(true);
        showOperatorText(true);
        setTvOperatorTextColor(getResources().getColor(android.R.color.white));
        // Touching outside does not close the dialog, so it stays up until a Volley callback
        // dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在提交");
        progressDialog.setCanceledOnTouchOutside(false);
        tvFeedback = (EditText) findViewById(R.id.tvFeedback);
        // The token is read once at creation; if none is stored, an empty string is sent as the
        // header.
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	@Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tvOperator:
                // Whitespace-only text passes this check, because TextUtils.isEmpty tests only for
                // null or zero length.
                String feedback = tvFeedback.getText().toString();
                if(TextUtils.isEmpty(feedback)) {
                	CommonUtils.showToast(this, "请填写您想说的");
                	return;
                }
                // The focused view supplies the window token needed to hide the keyboard; with no
                // focused view the step is skipped.
                View v = getCurrentFocus();
                if (v != null)
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(),  0);
                }
                commitFeedback(feedback);
                break;
            default:
                break;
        }
    }

	private void commitFeedback(String feedback) {
		progressDialog.show();
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		try {
			// The text is URL-encoded before it goes into the JSON body, so spaces become + and
			// non-ASCII characters become percent escapes. Java always supports UTF-8, so the
			// empty catch is not reached in practice.
			paramsMap.put("suggestion", URLEncoder.encode(feedback, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {}
		JSONObject jsonObj = new JSONObject(paramsMap);
		Log.e(TAG, "request params:" + jsonObj.toString());
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://family.example:21410/v1/account/feedback",
				jsonObj, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObj) {
				progressDialog.dismiss();
				Log.d(TAG, "Commit feedback :" + jsonObj.toString());
				boolean resultStatus; String errorMessage;
				// Both keys must be present. A reply missing either one is treated as a server
				// error, even when resultStatus is true.
				try {
					resultStatus = jsonObj.getBoolean("resultStatus");
					errorMessage = jsonObj.getString("errorMessage");
				} catch (JSONException e) {
					Log.e(TAG, "Commit feedback failed.", e);
					CommonUtils.showToast(FeedbackActivity.this, "服务器异常");
					return;
				}
				// A false status shows the server's errorMessage text as the toast.
				if(!resultStatus) {
					CommonUtils.showToast(FeedbackActivity.this, errorMessage);
				}else {
					CommonUtils.showToast(FeedbackActivity.this, "提交成功");
					// The Handler is created on the main thread, so finish runs there 800 ms after
					// the success toast.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					}, 800);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError e) {
				progressDialog.dismiss();
				Log.e(TAG, "Commit feedback failed.", e);
				CommonUtils.showToast(FeedbackActivity.this, "提交信息失败");
			}
		}) {
			@Override
			public Map<String, String> getHeaders()
					throws AuthFailureError {
				Map<String, String> headMap =  new HashMap<String, String>();
		        headMap.put("accessToken", accessToken);
				return headMap;
			}
		};
		requestQueue.add(request);
	}

}
