/*
 * Shows the red-flower ranking for the child stored in preferences. onCreate finishes at once with
 * a toast if the child or access token is missing. Otherwise it binds the views, sets up the list
 * adapter and sends one authorized GET. The reply's resultData holds a myself entry and a rankList
 * entry. These are parsed into the rank and rankList fields, and refreshUI shows the child's own
 * place, flower count and avatar in the header and passes the list to the adapter.
 */
package com.veldavio.family.ui.me;

import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.family.R;
import com.veldavio.family.bean.Child;
import com.veldavio.family.bean.Rank;
import com.veldavio.family.ui.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RedFlowerRankActivity extends BaseActivity {

    private static final String TAG = RedFlowerRankActivity.class.getSimpleName();

    private String accessToken;
    private Child child;
    /**
     * The child's own ranking entry; it stays null until a reply carries a non-empty myself value.
     */
    private Rank rank;

    private ListView lvRank;
    private TextView tvFlowerNum;
    private TextView tvRank;
    private ImageView ivAvatar;
    /**
     * Starts empty so the adapter has a list before the reply; the response replaces the whole
     * field rather than filling it.
     */
    private List<Rank> rankList = new ArrayList();
    private CommonAdapter<Rank> rankAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_flower_rank);
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        child = PreferenceManager.getInstance().get("child", Child.class);
        // The return after finish matters: queryRedFlowerRank dereferences child, so setup must
        // not continue without one.
        if (child == null || StringUtils.isEmpty(accessToken)) {
            CommonUtils.showToast(this, "请重新登录");
            finish();
            return;
        }
        setHeadTitle("小红花获得榜");
        showBack(true);
        initViews();
        initAdapter();
        queryRedFlowerRank();
    }

    private void initViews() {
        lvRank = (ListView) findViewById(R.id.lvRedFlower);
        tvFlowerNum = (TextView) findViewById(R.id.tvFlowerNum);
        tvRank = (TextView) findViewById(R.id.tvRank);
        ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
    }

    private void initAdapter() {
        rankAdapter = new CommonAdapter<Rank>(RedFlowerRankActivity.this, rankList, R.layout.listview_item_red_flower_rank) {
            @Override
            public void convert(ViewHolder holder, Rank rank) {
                // The avatar is loaded only for a non-empty URL; otherwise the row's image view is
                // left as it is.
                if (!StringUtils.isEmpty(rank.getAvatar())) {
                    ImageLoader.getInstance().displayImage(rank.getAvatar(), (ImageView) holder.getView(R.id.ivAvatar));
                }
                TextView tvRank = holder.getView(R.id.tvRank);
                holder.setText(R.id.tvName, rank.getNickname());
                holder.setText(R.id.tvFlowerNum, "" + rank.getScore());
                // Ranks 1, 2 and 3 get their own colours; every other value, including 0 or a
                // negative one, gets the shared colour.
                if(rank.getRank() == 1) {
                    tvRank.setTextColor(getResources().getColor(R.color.rank_first));
                } else if(rank.getRank() == 2){
                    tvRank.setTextColor(getResources().getColor(R.color.rank_second));
                } else if(rank.getRank() == 3){
                    tvRank.setTextColor(getResources().getColor(R.color.rank_three));
                } else {
                    tvRank.setTextColor(getResources().getColor(R.color.rank_other));
                }
                // Pads ranks to two digits: 7 shows as 07, while 12 shows as 12.
                if(rank.getRank() < 10) {
                    tvRank.setText("0" + rank.getRank());
                } else {
                    tvRank.setText(""+rank.getRank());
                }
            }
        };
        lvRank.setAdapter(rankAdapter);
    }

    private void queryRedFlowerRank() {
        String requestUrl = String.format("https://api.example:21410/v1/app/discover/score/rank?childId=%s", child.getChildId());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                requestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.d(TAG, "Query event list result:" + jsonObj.toString());
                boolean resultStatus;
                String result ;
                // Empty defaults mean that an empty resultData skips both parses below and leaves
                // the current data in place.
                String myself = "";
                String rankListStr = "";
                try {
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    result = jsonObj.getString("resultData");
                    // The nested object is parsed before the status is checked, so a malformed
                    // resultData ends in the catch even when the status is false. No path here
                    // shows a message to the user.
                    if(!StringUtils.isEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        myself = jsonObject.getString("myself");
                        rankListStr = jsonObject.getString("rankList");
                    }
                    if (!resultStatus) {
                        return;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Query event list failed.", e);
                    return;
                }
                // rank is replaced only when myself is non-empty; otherwise any earlier value
                // stays.
                if(!StringUtils.isEmpty(myself)) {
                    rank = JsonUtils.json2obj(myself, Rank.class);
                }
                if(!StringUtils.isEmpty(rankListStr)) {
                    // Replaces the field wholesale; refreshUI checks for null before handing it to
                    // the adapter.
                    rankList = JsonUtils.json2list(rankListStr, Rank.class);
                }
                refreshUI();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(TAG, "Query week task falied.", volleyError);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        requestQueue.add(request);
    }

    private void refreshUI() {
        if(rank != null) {
            // For example, rank 3 is shown as the number 3 between the prefix and suffix; the
            // header stays unchanged while rank is null.
            tvRank.setText("第"+rank.getRank()+"名");
            tvFlowerNum.setText(" 获得小红花 " + rank.getScore() + "朵");
            if (!StringUtils.isEmpty(rank.getAvatar())) {
                ImageLoader.getInstance().displayImage(rank.getAvatar(), ivAvatar);
            }
        }
        if(rankList != null) {
            rankAdapter.setData(rankList);
            rankAdapter.notifyDataSetChanged();
        }
    }

}
