/*
 * Shows the stored child's class seating chart as a grid, with a detail dialog for a tapped seat.
 * onCreate builds the dialog and its views first, then the adapter, then sends the seat query, so
 * the dialog fields exist before any seat can be tapped. A successful response sets the column
 * count, the student count and a new seatList, and refreshUI pushes these to the grid. Tapping an
 * occupied seat records its position in selectPosition, redraws the grid to highlight it and fills
 * the dialog. Without a stored token or child, the screen shows a toast and stops its setup.
 */
package com.veldavio.family.ui.discovery;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.veldavio.family.FamilyApplication;
import com.veldavio.family.R;
import com.veldavio.family.bean.Child;
import com.veldavio.family.bean.Seat;
import com.veldavio.family.ui.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SeatActivity extends BaseActivity {
    private static final String TAG = SeatActivity.class.getSimpleName();
    private GridView gvSeat;
    private TextView tvStudentNum;
    private CommonAdapter<Seat> seatCommonAdapter;
    private List<Seat> seatList = new ArrayList<>();
    private String accessToken;
    private Child child;
    private Dialog dialog;
    private TextView tvName;
    private TextView tvFlowerNum;
    private ImageView ivAvatar;
    /**
     * -1 means no seat is selected; convert compares this with each row's position to choose the
     * highlight.
     */
    private int selectPosition = -1;
    /**
     * The column count and class size come from the last successful response; both stay 0 until
     * then.
     */
    private int colNum;
    private int studentNum;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seat);
        showBack(true);
        setHeadTitle("座位表");
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");

        child = PreferenceManager.getInstance().get("child", Child.class);

        // Returning here skips the dialog, adapter and query setup, and the activity stays open
        // with its bare layout.
        if(StringUtils.isEmpty(accessToken) || child == null){
            CommonUtils.showToast(this, "请重新登录");
            return;
        }

        // One dialog is built here and reused for every tapped seat.
        dialog = new Dialog(this, R.style.customDialog);
        dialog.setContentView(R.layout.dialog_seat_detail);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.dialog_slide_bottom);
        View ivClose = dialog.findViewById(R.id.ivClose);
        tvName = (TextView)dialog.findViewById(R.id.tvName);
        tvFlowerNum = (TextView)dialog.findViewById(R.id.tvFlowerNum);
        ivAvatar = (ImageView)dialog.findViewById(R.id.ivAvatar);
        tvStudentNum = (TextView)findViewById(R.id.tvStudentNum);
        ivClose.setOnClickListener(this);

        initViews();
        initAdapter();
        querySeats();


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivClose:
                dialog.dismiss();
                break;
        }
    }

    private void initViews() {
        gvSeat = (GridView) findViewById(R.id.gvSeat);
    }

    private void initAdapter() {
        seatCommonAdapter = new CommonAdapter<Seat>(this, seatList, R.layout.gridview_item_seat) {
            @Override
            public void convert(final ViewHolder holder, final Seat seat) {
                TextView tvTop = holder.getView(R.id.tvSeatTop);
                TextView tvBottom = holder.getView(R.id.tvSeatBottom);
                LinearLayout llSeat = holder.getView(R.id.llSeat);
                ViewGroup.LayoutParams layout = llSeat.getLayoutParams();
                // Each cell is a ninth of FamilyApplication.width, whatever colNum is; a width of
                // 1080 gives cells 120 wide.
                layout.width = (int) FamilyApplication.width /9;
                llSeat.setLayoutParams(layout);
                // The child's own seat always shows "我" with its own background and is never drawn
                // as selected.
                if (seat.isMyself()) {
                    tvTop.setText("我");
                    tvTop.setBackgroundResource(R.drawable.bg_my_seat_detail);
                    tvBottom.setBackgroundResource(R.drawable.bg_my_seat_detail);

                } else {
                    // "NONE" marks an empty seat, labelled "空"; occupied seats show no name on the
                    // grid.
                    if("NONE".equals(seat.getStudentName())){
                        tvTop.setText("空");
                    }else {
                        tvTop.setText("");
                    }

                    // The highlight depends on selectPosition, so every rebind after
                    // notifyDataSetChanged moves it to the newly tapped seat.
                    if(selectPosition == holder.getPosition()){
                        tvTop.setBackgroundResource(R.drawable.bg_select_seat_detail);
                        tvBottom.setBackgroundResource(R.drawable.bg_select_seat_detail);
                    }else {
                        tvTop.setBackgroundResource(R.drawable.bg_seat_detail);
                        tvBottom.setBackgroundResource(R.drawable.bg_seat_detail);
                    }
                }
                // A new listener is set on each bind so that it captures this row's seat and
                // holder; taps on empty seats do nothing.
                llSeat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!"NONE".equals(seat.getStudentName())) {
                            // Storing the position and then redrawing every cell clears the old
                            // highlight and draws the new one.
                            selectPosition = holder.getPosition();
                            seatCommonAdapter.notifyDataSetChanged();
                            tvName.setText(seat.getStudentName());
                            tvFlowerNum.setText(" " + seat.getScore() + "朵小红花");
                            Log.e(TAG, "getAvatar" + seat.getAvatar());
                            ImageLoader.getInstance().displayImage(seat.getAvatar(), ivAvatar);
                            dialog.show();
                        }

                    }
                });
            }
        };
        gvSeat.setAdapter(seatCommonAdapter);
    }

    private void querySeats() {
        String requestUrl = String.format("https://app-server.example:21410/v1/app/discover/seat?childId=%s", child.getChildId());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, requestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.d(TAG, "Query event list result:" + jsonObj.toString());
                String seatStr="";
                try {
                    // getBoolean and getString throw JSONException when a key is missing, which
                    // ends in the catch and the server-error toast.
                    boolean resultStatus = jsonObj.getBoolean("resultStatus");
                    String result = jsonObj.getString("resultData");
                    String errorMessage = jsonObj.getString("errorMessage");
                    // resultData holds a JSON string that is parsed separately. Its fields are
                    // read before resultStatus is checked, so a failed status with malformed
                    // resultData still ends in the catch.
                    if (!StringUtils.isEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        if(jsonObject != null){
                            colNum = jsonObject.getInt("columnNum");
                            studentNum = jsonObject.getInt("studentNum");
                            seatStr = jsonObject.getString("seats");
                        }
                    }
                    if (!resultStatus) {
                        CommonUtils.showToast(SeatActivity.this, errorMessage);
                    } else {
                        // When the seats string is empty, the previous seatList is kept, but
                        // refreshUI still applies the new column count and class size.
                        if(!StringUtils.isEmpty(seatStr)){
                            seatList = JsonUtils.json2list(seatStr, Seat.class);
                        }
                        refreshUI();
                    }

                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                    CommonUtils.showToast(SeatActivity.this, "服务器异常");
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError e) {
                Log.e(TAG, e.toString());
                CommonUtils.showToast(SeatActivity.this, "网络s异常");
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

    private void refreshUI() {
        // A null seatList skips the update entirely, leaving the grid and the count text
        // unchanged.
        if (seatList != null) {
            gvSeat.setNumColumns(colNum);
            tvStudentNum.setText("全班人数"+studentNum+"人");
            seatCommonAdapter.setData(seatList);
            seatCommonAdapter.notifyDataSetChanged();
        }
    }


}
