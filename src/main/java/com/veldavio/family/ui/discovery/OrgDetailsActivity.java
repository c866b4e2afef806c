/*
 * Shows the details of one club that is passed in through the intent. The user can dial the club's
 * contacts, see up to three pictures from its first moment entry and send a join request for the
 * stored child. onCreate checks the token, club and child first, then binds views and adapters and
 * starts the moment query, whose callback fills the picture grid. The background image is loaded
 * on a worker thread and handed back to the UI through procHandler in two steps. The look of the
 * join button follows the club's join status, which is set locally to WAIT after a successful
 * apply.
 */
package com.veldavio.family.ui.discovery;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.veldavio.common.helper.BitmapHelper;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.family.R;
import com.veldavio.family.bean.Child;
import com.veldavio.family.bean.OrgPicture;
import com.veldavio.family.bean.Organization;
import com.veldavio.family.bean.Teacher;
import com.veldavio.family.ui.BaseActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class OrgDetailsActivity extends BaseActivity{
    private static final String TAG = OrgDetailsActivity.class.getSimpleName();
    private TextView tvOrgName;
    private TextView tvOrgDes;
    private TextView tvGrade;
    private TextView tvTime;
    private TextView tvNum;
    private TextView tvAddress;
    private TextView tvAttention;
    private GridView gvPicture;
    private ListView lvContact;
    private ImageView ivOrgIcon;
    private LinearLayout llBack,llBg,llActivity;
    private TextView tvApply;
    private TextView tvMiddle;

    /**
     * Club read from the "organization" intent extra; postApplyRequest changes its join status in
     * place, and setJoinStatus reads it again.
     */
    private Organization organization;
    /**
     * Replaced by the parsed moment list when the query returns non-empty data; the whole list is
     * passed to OrgActivityDetailActivity, whichever entry was tapped.
     */
    private List<OrgPicture> orgPictureList = new ArrayList<>();
    /**
     * Backing list of pictureAdapter; each refreshUI call adds at most three picture URLs to it.
     */
    private List<String> pictureStrList = new ArrayList<>();

    private CommonAdapter<Teacher> teacherCommonAdapter;
    private CommonAdapter<String> pictureAdapter;

    private Child child;
    /**
     * Read once in onCreate and sent as the "accessToken" header on both requests.
     */
    private String accessToken;

    /**
     * Shown after a successful apply; its lyCommit view is routed to onClick, which dismisses it.
     */
    private Dialog applySuccessDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_details);

        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        organization = (Organization) getIntent().getSerializableExtra("organization");
        child = PreferenceManager.getInstance().get("child", Child.class);

        // If the token, club or child is missing, only a toast is shown. The layout stays blank,
        // with no views bound, no back listener and no request sent, because every later step
        // dereferences these three values.
        if(StringUtils.isEmpty(accessToken) || organization == null || child == null){
            CommonUtils.showToast(this, "请重新登录");
            return;
        }

        initViews();
        initAdapter();
        queryOrgMoments();
    }

    /**
     * 初始化各个控件视图
     */
    private void initViews(){
        tvOrgName = (TextView) findViewById(R.id.tvOrgName);
        tvGrade = (TextView) findViewById(R.id.tvGrade);
        tvTime = (TextView) findViewById(R.id.tvOrgTime);
        tvNum = (TextView) findViewById(R.id.tvOrgNum);
        tvAddress = (TextView) findViewById(R.id.tvOrgAddress);
        tvOrgDes = (TextView) findViewById(R.id.tvOrgDes);
        tvAttention = (TextView) findViewById(R.id.tvAttention);

        lvContact = (ListView) findViewById(R.id.lvContact);
        gvPicture = (GridView) findViewById(R.id.gvOrgPicture);
        ivOrgIcon = (ImageView) findViewById(R.id.ivOrgIcon);
        llBack = (LinearLayout) findViewById(R.id.lyBack);
        tvApply = (TextView) findViewById(R.id.tvApply);
        llBg = (LinearLayout) findViewById(R.id.llBg);
        llActivity = (LinearLayout) findViewById(R.id.lyOrgPicture);
        tvMiddle = (TextView) findViewById(R.id.tvMiddle);

        // These views, and lyCommit below, send their clicks to onClick, which tells them apart by
        // view id.
        llActivity.setOnClickListener(this);
        tvApply.setOnClickListener(this);
        llBack.setOnClickListener(this);


        applySuccessDialog = new Dialog(this, R.style.customDialog);
        applySuccessDialog.setContentView(R.layout.dialog_org_apply_success);
        applySuccessDialog.setCanceledOnTouchOutside(false);

        View lyCommit = applySuccessDialog.findViewById(R.id.lyCommit);
        lyCommit.setOnClickListener(this);

        // loadImageSync blocks until the image is fetched, so it runs off the main thread, and the
        // bitmap reaches the UI through procHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadBgImage(organization.getClubIcon());
            }
        }).start();
        tvOrgName.setText(""+organization.getClubName());
        tvGrade.setText(""+organization.getGrades());
        tvTime.setText(organization.getWeekdays()+" "+organization.getBeginTime()
                +"~"+organization.getEndTime());
        tvNum.setText(organization.getMemberCount()+"人");
        tvAddress.setText(""+organization.getPlace());
        tvOrgDes.setText(organization.getDesc());

        tvAttention.setText(organization.getAttention());

        // The icon is only requested when its URL is non-empty; the same size suffix is appended
        // here and in the picture grid.
        if(!StringUtils.isEmpty(organization.getClubIcon())) {
            ImageLoader.getInstance().displayImage(organization.getClubIcon()+"@300w_300h", ivOrgIcon);
        }

        setJoinStatus();
    }

    /**
     * Maps the join status to the apply button: an empty status leaves the button as laid out,
     * "NONE" disables it only when joining is not allowed, "WAIT" shows under review, and any
     * other value shows joined. This method only ever disables the button and never enables it
     * again.
     */
    private void setJoinStatus(){
        if(!StringUtils.isEmpty(organization.getJoinStatus())) {
            if (organization.getJoinStatus().equals("NONE")) {
                // When joining is allowed, the button keeps its default enabled look; otherwise it
                // shows the server's conflict text, and the grade and time turn red.
                if(!organization.isAllowStatus()){
                    tvApply.setText(organization.getConflict());
                    tvApply.setEnabled(false);
                    tvApply.setBackground(getResources().getDrawable(R.drawable.bg_corner_for_nocan_apply_org));
                    tvGrade.setBackground(getResources().getDrawable(R.drawable.bg_red_corner_for_nocan_join));
                    tvGrade.setTextColor(getResources().getColor(R.color.red));
                    tvTime.setTextColor(getResources().getColor(R.color.red));
                }
            } else if (organization.getJoinStatus().equals("WAIT")) {//审核中
                tvApply.setText("审核中");
                tvApply.setEnabled(false);
                tvApply.setBackground(getResources().getDrawable(R.drawable.bg_corner_for_nocan_apply_org));
            } else {//审核成功
                tvApply.setText("已加入");
                tvApply.setEnabled(false);
                tvApply.setBackground(getResources().getDrawable(R.drawable.bg_corner_for_nocan_apply_org));
            }
        }
    }

    private void initAdapter(){
        // The contact list gets an adapter only when the club has a contact list; otherwise
        // lvContact is left without one.
        if(organization != null && organization.getContact() != null) {
            teacherCommonAdapter = new CommonAdapter<Teacher>(this, organization.getContact(), R.layout.listview_item_org_contacts) {
                @Override
                public void convert(ViewHolder holder, final Teacher teacher) {
                    holder.setText(R.id.tvContactsName, teacher.getTeacher());
                    holder.setText(R.id.tvTelephone, teacher.getPhoneNumber());
                    holder.getView(R.id.llOrgContact).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(StringUtils.isEmpty(teacher.getPhoneNumber())){
                                CommonUtils.showToast(OrgDetailsActivity.this, "该老师没有对应的电话号码");
                            }else{
                                // With matches() the whole string must be digits, with at least
                                // one. For example "01234" dials, while "012-34" or "+01234" show
                                // the invalid-number toast.
                                Pattern p = Pattern.compile("\\d+?");
                                Matcher match = p.matcher(teacher.getPhoneNumber());
                                if(match.matches()){
                                    // ACTION_DIAL only opens the dialer with the number filled in;
                                    // it does not place the call.
                                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+teacher.getPhoneNumber()));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    OrgDetailsActivity.this.startActivity(intent);
                                }else{
                                    CommonUtils.showToast(OrgDetailsActivity.this, "号码不正确");
                                }
                            }
                        }
                    });
                }
            };
        }
        if(teacherCommonAdapter != null){
            lvContact.setAdapter(teacherCommonAdapter);
        }

        // The adapter starts on the same list instance that refreshUI fills, and refreshUI also
        // calls setData before notifying.
        pictureAdapter = new CommonAdapter<String>(this, pictureStrList, R.layout.gridview_item_org_details) {
            @Override
            public void convert(ViewHolder holder, String s) {
                if(!StringUtils.isEmpty(s)) {
                    ImageLoader.getInstance().displayImage(s+"@300w_300h", (ImageView) holder.getView(R.id.ivOrgDetail));
                }
            }
        };
        if(pictureAdapter != null){
            gvPicture.setAdapter(pictureAdapter);
        }

        // The tapped position is ignored: every tile opens the same detail screen with the full
        // moment list, the same as tapping lyOrgPicture.
        gvPicture.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(OrgDetailsActivity.this,OrgActivityDetailActivity.class);
                intent.putExtra("orgPictureList", (Serializable) orgPictureList);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.lyBack:
                finish();
                break;
            case R.id.tvApply:
                postApplyRequest();
                break;
            case R.id.lyOrgPicture:
                Intent intent = new Intent(this,OrgActivityDetailActivity.class);
                intent.putExtra("orgPictureList",(Serializable)orgPictureList);
                startActivity(intent);
                break;
            case R.id.lyCommit:
                applySuccessDialog.dismiss();
                break;
        }
    }

    /**
     * Created during activity construction, so its messages run on that thread's looper. Code 2
     * carries the loaded Bitmap, and code 3 carries a Drawable to use as the background.
     */
    private Handler procHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                // Blurring is also moved off the UI thread; BitmapHelper.blurBitmap gets this
                // handler and the target layout.
                case 2:
                    final Bitmap bitmap = (Bitmap) msg.obj;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            BitmapHelper.blurBitmap(bitmap, llBg, procHandler);
                        }
                    }).start();
                    break;
                // This file never sends code 3 itself; the handler is handed to
                // BitmapHelper.blurBitmap above.
                case 3:
                    Drawable drawable = (Drawable) msg.obj;
                    llBg.setBackground(drawable);
                    break;
            }
        }
    };

    /**
     * Runs on a worker thread. An empty URL sends no message, so the background keeps its layout
     * default.
     */
    private void loadBgImage(String bgUrl){
        if(!StringUtils.isEmpty(bgUrl)) {
            Bitmap bgBitmap = ImageLoader.getInstance().loadImageSync(bgUrl);
            Message msg = procHandler.obtainMessage();
            msg.what = 2;
            msg.obj = bgBitmap;
            msg.sendToTarget();
        }
    }

    /**
     * Fetches the club's moments by clubId, parses them into orgPictureList and refreshes the
     * picture section. Any error shows a toast and leaves the section as laid out.
     */
    private void queryOrgMoments(){
        String requestUrl = String.format("https://api.example:21410/v1/app/discover/club/moment?clubId=%s",organization.getClubId());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, requestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.e(TAG,"Query org list result:"+jsonObj.toString());
                boolean resultStatus = false;
                String result = "";
                String errorMessage = "";

                // All three keys must be present. If any is missing, the response counts as a
                // server error, even when resultStatus is true.
                try {
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    result = jsonObj.getString("resultData");
                    errorMessage = jsonObj.getString("errorMessage");
                } catch (JSONException e1) {
                    CommonUtils.showToast(OrgDetailsActivity.this, "服务器异常");
                    return;
                }
                if(!resultStatus){
                    CommonUtils.showToast(OrgDetailsActivity.this, errorMessage);
                }else{
                    // Empty resultData keeps the previous list, which starts out empty; refreshUI
                    // then hides the picture section.
                    if(!StringUtils.isEmpty(result)) {
                        orgPictureList = JsonUtils.json2list(result, OrgPicture.class);
                    }
                    refreshUI();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                Log.e(TAG,"Query org list falied.",e);
                CommonUtils.showToast(OrgDetailsActivity.this, "网络异常");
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

    /**
     * Only the first moment entry's pictures string is used. Its ';'-separated URLs are appended
     * to pictureStrList, capped at three per call, and the grid, its header and tvMiddle are shown
     * only when the list is non-empty.
     */
    private void refreshUI(){
        if(orgPictureList != null && orgPictureList.size() >0){
            if(orgPictureList.get(0) != null && !StringUtils.isEmpty(orgPictureList.get(0).getPictures())){
                // split drops trailing empty strings, so "a;b;" gives [a, b]. A leading ';' gives
                // an empty first element, which the adapter's convert skips.
                String[] pictureStr = orgPictureList.get(0).getPictures().split(";");
                if(pictureStr != null) {
                    if (pictureStrList == null) {
                        pictureStrList = new ArrayList<String>();
                    }
                    // For example, "a;b;c;d" adds a, b and c, while "a;b" adds a and b.
                    if (pictureStr.length > 3) {
                        for (int i = 0; i <3; i++) {
                            pictureStrList.add(pictureStr[i]);
                        }
                    }else {
                        for(int i=0;i< pictureStr.length;i++){
                            pictureStrList.add(pictureStr[i]);
                        }
                    }
                }
            }
        }
        if(pictureStrList != null && pictureStrList.size() >0){
            tvMiddle.setVisibility(View.VISIBLE);
            gvPicture.setVisibility(View.VISIBLE);
            llActivity.setVisibility(View.VISIBLE);

            pictureAdapter.setData(pictureStrList);
            pictureAdapter.notifyDataSetChanged();
        }else{
            gvPicture.setVisibility(View.GONE);
            llActivity.setVisibility(View.GONE);
            tvMiddle.setVisibility(View.GONE);
        }
    }

    /**
     * Posts clubId and childId as a JSON body with the token header. On success it marks the club
     * as WAIT, redraws the button through setJoinStatus and shows the success dialog.
     */
    private void postApplyRequest(){
        Map<String,Object> paramsMap = new HashMap<>();
        paramsMap.put("clubId",organization.getClubId());
        paramsMap.put("childId",child.getChildId());

        // The map is turned into a JSON object that Volley sends as the request body.
        JSONObject jsonObj = new JSONObject(paramsMap);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://api.example:21410/v1/app/discover/club/apply", jsonObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.e(TAG,"post org apply result:"+jsonObj.toString());
                boolean resultStatus = false;
                String result = "";
                String errorMessage = "";

                try {
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    result = jsonObj.getString("resultData");
                    errorMessage = jsonObj.getString("errorMessage");
                } catch (JSONException e1) {
                    CommonUtils.showToast(OrgDetailsActivity.this, "服务器异常");
                    return;
                }
                if(!resultStatus){
                    CommonUtils.showToast(OrgDetailsActivity.this, errorMessage);
                }else{
                    // The status changes only locally, so the button shows under review without
                    // fetching the club again.
                    organization.setJoinStatus("WAIT");
                    setJoinStatus();
                    applySuccessDialog.show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                Log.e(TAG,"Query org list falied.",e);
                CommonUtils.showToast(OrgDetailsActivity.this, "网络异常");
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

}
