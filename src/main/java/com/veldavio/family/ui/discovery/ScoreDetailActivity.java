/*
 * Shows a ranked list of user scores from the server and queries it again each time the activity
 * resumes. onCreate sets up the progress dialog, header and a list adapter whose rank column is
 * the row position plus one, so the ranking shown is simply the order in which the server returns
 * the entries. queryUserIntegral sends a GET with the stored token and swaps the adapter's data on
 * success; any failure shows a toast.
 */
package com.veldavio.family.ui.discovery;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.family.R;
import com.veldavio.family.bean.UserIntegral;
import com.veldavio.family.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ScoreDetailActivity extends BaseActivity{
    private static final String TAG = ScoreDetailActivity.class.getSimpleName();
    private ListView lvScore;

    /**
     * Replaced as a whole by each successful query rather than edited in place; the adapter
     * receives the new list through setData.
     */
    private List<UserIntegral> integralList = new ArrayList<>();

    private CommonAdapter<UserIntegral> integralAdapter;
    private String accessToken;
    private int rank = 1;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score_detail);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在查询");
        progressDialog.setCanceledOnTouchOutside(false);

        setHeadTitle("总积分");
        showBack(true);
        lvScore = (ListView) findViewById(R.id.lvScore);
        // Unlike the club details screen, there is no check for an empty token here; the header is
        // sent with whatever value is stored.
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        integralAdapter = new CommonAdapter<UserIntegral>(this,integralList,R.layout.listview_item_discovery_score) {
            @Override
            public void convert(ViewHolder holder, UserIntegral userIntegral) {
                Log.e(TAG,"userintegal:"+ JsonUtils.obj2json(userIntegral));
                if(userIntegral != null) {
                    holder.setText(R.id.tvNickname, userIntegral.getNickname());
                    // The rank comes from the row position, so the first row shows 1 and the
                    // fourth shows 4, whatever score they hold.
                    holder.setText(R.id.tvRank, "" + (holder.getPosition() + 1));
                    holder.setText(R.id.tvIntegral, "" + userIntegral.getScore());

                    ImageLoader.getInstance().displayImage(userIntegral.getAvatar(), (ImageView) holder.getView(R.id.ivAvatar));
                }
            }
        };
        lvScore.setAdapter(integralAdapter);
    }

    /**
     * Loads the score ranking and replaces the list data; a rejected or failed request leaves the
     * current rows as they are.
     */
    private void queryUserIntegral(){
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "https://api.example:21410/v1/app/discover/score/rank", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                // Dismissed first on both the success and the error path, so the dialog never
                // stays up after a reply.
                progressDialog.dismiss();
                Log.e(TAG,"Query score list result:"+jsonObj.toString());
                boolean resultStatus = false;
                String result = "";
                String errorMessage = "";

                // All three keys are needed. If any is missing, the request fails with a toast
                // before resultStatus is checked.
                try {
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    result = jsonObj.getString("resultData");
                    errorMessage = jsonObj.getString("errorMessage");
                } catch (JSONException e1) {
                    Log.e(TAG,"Query score list falied.",e1);
                    CommonUtils.showToast(ScoreDetailActivity.this, "查询失败");
                    return;
                }
                if(!resultStatus){
                    CommonUtils.showToast(ScoreDetailActivity.this, errorMessage);
                }else{
                    rank = 1;
                    integralList = JsonUtils.json2list(result,UserIntegral.class);
                    // When CollectionUtils.isEmpty reports the parsed list as empty, it is
                    // replaced by an immutable empty list before it goes to the adapter.
                    if(CollectionUtils.isEmpty(integralList)){
                        integralList = Collections.emptyList();
                    }
                    integralAdapter.setData(integralList);
                    integralAdapter.notifyDataSetChanged();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                progressDialog.dismiss();
                Log.e(TAG,"Query score list falied.",e);
                CommonUtils.showToast(ScoreDetailActivity.this, "查询失败");
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                headers.put("accessToken",accessToken);
                return headers;
            }
        };

        requestQueue.add(request);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Querying here rather than in onCreate refreshes the ranking every time the screen comes
        // back to the foreground.
        queryUserIntegral();
    }
}
