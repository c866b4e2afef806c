/*
 * Lets the user write a question with a required title and an optional description, then submit it
 * as a JSON POST that carries the stored access token. onCreate reads the token and builds the
 * header bar and the input fields. A tap on the operator text checks the title and calls
 * postQuestion, which keeps that text disabled until Volley answers. On success the keyboard is
 * hidden and the screen closes. On a server-reported or network failure a toast is shown and the
 * form stays open for another try.
 */
package com.veldavio.family.ui.discovery.question;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.family.R;
import com.veldavio.family.ui.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddQuestionActivity extends BaseActivity {
    private static final String TAG = AddQuestionActivity.class.getSimpleName();
    private TextView tvOperator;
    private EditText etTitle;
    private EditText etDes;

    /**
     * Read once in onCreate, with an empty string when nothing is stored, and sent as the
     * accessToken header on every request this screen makes.
     */
    private String accessToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_question);

        accessToken = PreferenceManager.getInstance().getString(
                "accessToken", "");

        initViews();
    }

    private void initViews() {
        setHeadTitle("我要提问");
        showBack(true);
        setBackImageResource(R.drawable.icon_left_arrow);
        // The activity itself handles both back and operator taps in onClick, which tells them
        // apart by the view ids lyBack and tvOperator.
        setBackListener(this);

        setHeadBackgroundColor(getResources().getColor(R.color.add_question));
        setHeadTitleColor(getResources().getColor(R.color.z1));

        showOperatorText(true);
        setOperatorOnClickListener(this);

        // Kept as a field so the Volley callbacks in postQuestion can enable it again.
        tvOperator = findViewById(R.id.tvOperator);
        setOperatorText("完成");

        etTitle = findViewById(R.id.etTitle);
        etDes = findViewById(R.id.etDes);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.lyBack:
                //隐藏键盘
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Any view's window token identifies this window, so the title field's token is
                // enough to dismiss the keyboard before the screen closes.
                inputMethodManager.hideSoftInputFromWindow(etTitle.getWindowToken(), 0);
                finish();
                break;

            case R.id.tvOperator:
                // A title that StringUtils.isEmpty rejects only produces a toast, and no request
                // is sent.
                if(StringUtils.isEmpty(etTitle.getText().toString())){
                    CommonUtils.showToast(this,"问题标题不能为空");
                }else{
                    // Disabled before sending so repeated taps cannot queue duplicate questions;
                    // both Volley callbacks turn it back on.
                    tvOperator.setEnabled(false);
                    postQuestion();
                }

            default:
                break;
        }
    }

    /**
     * The body is built from the two fields at the moment of the call, so edits made while the
     * request is pending are not sent.
     */
    private void postQuestion() {
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("questionId", 0);
        paramsMap.put("title", etTitle.getText().toString());
        paramsMap.put("description", etDes.getText().toString());
        JSONObject jsonObj = new JSONObject(paramsMap);
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                "https://api.example:21410/v1/qa/question/post",
                jsonObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        // Re-enabled before parsing so the form is usable again even when parsing
                        // fails and the method returns early.
                        tvOperator.setEnabled(true);
                        boolean resultStatus = false;
                        String errorMessage = "";
                        try {
                            resultStatus = jsonObj.getBoolean("resultStatus");
                            // The value is discarded, but getString throws when a key is absent,
                            // so a reply lacking resultData or errorMessage is only logged and the
                            // user sees no message.
                            jsonObj.getString("resultData");
                            errorMessage = jsonObj.getString("errorMessage");
                        } catch (JSONException e) {
                            Log.e(TAG, "Query class week task detail failed.", e);
                            return;
                        }

                        // 请求失败
                        if (!resultStatus) {
                            CommonUtils.showToast(AddQuestionActivity.this, errorMessage);
                        } else {

                            //隐藏键盘
                            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(etTitle.getWindowToken(), 0);

                            // 请求成功
                            CommonUtils.showToast(AddQuestionActivity.this,"成功发起提问,请等候回复");
                            finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        tvOperator.setEnabled(true);
                        CommonUtils.showToast(AddQuestionActivity.this, "网络异常");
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
        // Volley delivers both callbacks on the main thread, so they can touch views directly.
        requestQueue.add(request);
    }
}
