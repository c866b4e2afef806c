/*
 * Shows a child's clubs in two lists, joined and not joined, loaded page by page from a club list
 * endpoint using the access token saved in preferences. onCreate reads the child and the token,
 * and builds the views and adapters only when both are present; onResume then reloads page 1.
 * Every load goes through dataOption to queryOrgList. The response merges the page into allList,
 * and refreshUI splits allList into joinList and noJoinList for the two adapters. Applying to a
 * club posts a request; on success procHandler reloads page 1 and shows a confirmation dialog.
 */
package com.veldavio.family.ui.discovery;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.widgets.refresh.view.SwipyRefreshLayout;
import com.veldavio.common.widgets.refresh.view.SwipyRefreshLayoutDirection;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.family.R;
import com.veldavio.family.bean.Child;
import com.veldavio.family.bean.Organization;
import com.veldavio.family.ui.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/***
 *
 *
 *
 *  社团
 * */
public class OrgActivity extends BaseActivity implements SwipyRefreshLayout.OnRefreshListener{

    private static final String TAG = OrgActivity.class.getSimpleName();

    private ListView lvJoined,lvNoJoin;
    private TextView tvJoin,tvNoJoin;
    private Dialog applySuccessDialog;
    /**
     * Read from preferences in onCreate; its child id goes into both the list query and the apply
     * request, so those run only after the null check in onCreate has passed.
     */
    private Child child;

    private String accessToken;
    /**
     * Last page committed by a load. A bottom refresh requests startIndex + 1, and the response
     * writes that number back only when the page had items. Example: after pages 1 and 2 it holds
     * 2; pulling up asks for page 3, and if page 3 is empty the value stays 2, so the next pull
     * asks for page 3 again.
     */
    private int startIndex = 1;
    /**
     * Operation codes for dataOption; only TOP_REFRESH has its own branch (clearing allList),
     * while BOTTOM_REFRESH goes straight to the request.
     */
    private final int TOP_REFRESH = 1;      //上面刷新
    private final int BOTTOM_REFRESH = 2;   //底部加载更多

    /**
     * Rebuilt by refreshUI from allList and given to the adapters; item clicks index into these
     * lists by position, so they must hold exactly what each list view shows.
     */
    private List<Organization> joinList = new ArrayList<Organization>();            //加入社团集合
    private List<Organization> noJoinList = new ArrayList<Organization>();          //未加入社团集合
    /**
     * Every club from the loaded pages, in page order; both visible lists are derived from it.
     */
    private List<Organization> allList = new ArrayList<Organization>();
    /**
     * Latest page parsed from a response; it is replaced by the list JsonUtils returns rather than
     * filled in place.
     */
    private List<Organization> pageList = new ArrayList<Organization>();

    private CommonAdapter<Organization> joinAdapter;
    private CommonAdapter<Organization> noJoinAdapter;

    private SwipyRefreshLayout mSwipyRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org);
        setHeadTitle("社团");
        showBack(true);

        child = PreferenceManager.getInstance().get("child",Child.class);
        accessToken = PreferenceManager.getInstance().getString("accessToken","");
        Log.e(TAG, "accessToken present: " + !StringUtils.isEmpty(accessToken));

        // Without a token and a child, no views or adapters exist, and onResume checks the same
        // condition so it never reaches code that uses them.
        if(!StringUtils.isEmpty(accessToken) && child != null){
            initViews();
            initAdapter();
        }else{
            CommonUtils.showToast(this, "请重新登录");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // views and child are only available after a successful login check
        if(!StringUtils.isEmpty(accessToken) && child != null){
            // Runs on every resume, so returning from a details screen reloads the lists from page
            // 1.
            initData();
        }
    }

    private void initViews(){
        lvJoined = (ListView) findViewById(R.id.lvJoined);
        lvNoJoin = (ListView) findViewById(R.id.lvNoJoin);
        tvJoin = (TextView) findViewById(R.id.tvJoined);
        tvNoJoin = (TextView) findViewById(R.id.tvNoJoin);

        // Built once and reused for every successful apply; the confirm view is routed to this
        // activity's onClick, which dismisses the dialog.
        applySuccessDialog = new Dialog(this,R.style.customDialog);
        applySuccessDialog.setContentView(R.layout.dialog_org_apply_success);
        applySuccessDialog.setCanceledOnTouchOutside(false);
        View lyCommit = applySuccessDialog.findViewById(R.id.lyCommit);
        lyCommit.setOnClickListener(this);

        mSwipyRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.main_SwipyRefreshLayout);
        mSwipyRefreshLayout.setOnRefreshListener(this);
        mSwipyRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.blue));
    }

    private void initData(){
        startIndex = 1;
        createListData();
    }

    /**
     * Resets the page counter and issues a top refresh; allList is emptied here and again in
     * dataOption before the request is sent.
     */
    private void createListData(){
        if(allList!=null) allList.clear();
        startIndex =1;
        dataOption(TOP_REFRESH,startIndex);
    }

    /**
     * Only forwards the page number to queryOrgList; the request is asynchronous, so allList
     * changes later, in the response callback.
     */
    private void addListData(List<Organization> orgList,int currentPage){
        queryOrgList(currentPage);
    }

    private void dataOption(int operationType,int currentPage){
        switch (operationType){
            case TOP_REFRESH:
                allList.clear();
                break;
        }
        addListData(allList,currentPage);

        // Runs right after the request is queued, before any response arrives.
        mSwipyRefreshLayout.setRefreshing(false);
    }

    private void initAdapter(){
        /**加入社团的listview*/
        joinAdapter = new CommonAdapter<Organization>(this,joinList,R.layout.listview_item_org_joined) {
            @Override
            public void convert(ViewHolder holder, Organization organization) {
                ImageLoader.getInstance().displayImage(organization.getClubIcon()+"@450w_450h",(ImageView)holder.getView(R.id.ivAvatar));
                holder.setText(R.id.tvOrgName,""+organization.getClubName());
                holder.setText(R.id.tvGrade,""+organization.getGrades());
                holder.setText(R.id.tvOrgDate,""+organization.getWeekdays());
                holder.setText(R.id.tvOrgTime,organization.getBeginTime()+"~"+organization.getEndTime());
                holder.setText(R.id.tvOrgNum,organization.getMemberCount()+"人");
                TextView tvWaitCheck = holder.getView(R.id.tvWaitCheck);
                // The pending label's visibility is set only when the join status is non-empty;
                // with an empty status the reused row keeps the visibility it had before.
                if(!StringUtils.isEmpty(organization.getJoinStatus())){
                    // A "WAIT" status shows the pending-review label; any other non-empty status
                    // hides it.
                    if(organization.getJoinStatus().equals("WAIT")){
                        tvWaitCheck.setVisibility(View.VISIBLE);
                    }else{
                        tvWaitCheck.setVisibility(View.GONE);
                    }
                }
            }
        };
        lvJoined.setAdapter(joinAdapter);
        lvJoined.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(OrgActivity.this,OrgDetailsActivity.class);
                intent.putExtra("organization", joinList.get(position));
                startActivity(intent);
            }
        });

        /** 未加入社团的listview*/
        noJoinAdapter = new CommonAdapter<Organization>(this,noJoinList,R.layout.listview_item_org_nojoin) {
            @Override
            public void convert(ViewHolder holder,final Organization organization) {
                ImageLoader.getInstance().displayImage(organization.getClubIcon()+"@450w_450h",(ImageView)holder.getView(R.id.ivAvatar));
                holder.setText(R.id.tvOrgName,""+organization.getClubName());
                holder.setText(R.id.tvOrgNum,organization.getMemberCount()+"人");

                TextView tvGrade = holder.getView(R.id.tvGrade);
                tvGrade.setText(""+organization.getGrades());
                TextView tvJoinOrg = holder.getView(R.id.tvJoinOrg);
                // When allowStatus is false the join button is made INVISIBLE, which keeps its
                // space in the row, and the grade badge gets an alternate color and background;
                // otherwise the button is shown with the normal badge style.
                if(!organization.isAllowStatus()){
                    tvJoinOrg.setVisibility(View.INVISIBLE);
                    tvGrade.setTextColor(getResources().getColor(R.color.z3));
                    tvGrade.setBackground(getResources().getDrawable(R.drawable.bg_corner_for_nocan_join_org));
                }else{
                    tvGrade.setBackground(getResources().getDrawable(R.drawable.bg_corner_for_org));
                    tvGrade.setTextColor(getResources().getColor(R.color.textview_blue));
                    tvJoinOrg.setVisibility(View.VISIBLE);
                }
                // A new listener is set on every bind, so a reused row's button always applies to
                // the club it currently shows.
                tvJoinOrg.setOnClickListener(new View.OnClickListener() {    //加入社团
                    @Override
                    public void onClick(View v) {
                        postApplyRequest(organization);
                    }
                });
                holder.setText(R.id.tvOrgDate,""+organization.getWeekdays());
                holder.setText(R.id.tvOrgTime,organization.getBeginTime()+"~"+organization.getEndTime());
            }
        };
        lvNoJoin.setAdapter(noJoinAdapter);
        lvNoJoin.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(OrgActivity.this,OrgDetailsActivity.class);
                intent.putExtra("organization", noJoinList.get(position));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.lyCommit:
                applySuccessDialog.dismiss();
                break;
        }
    }

    /** 申请社团*/
    private void postApplyRequest(Organization organization){
        String url = "https://api.example:21410/v1/app/discover/club/apply";
        // The body carries clubId and childId as JSON; the token travels in the accessToken header
        // set below.
        Map<String,Object> paramsMap =  new HashMap<String, Object>();
        paramsMap.put("clubId",organization.getClubId());
        paramsMap.put("childId",child.getChildId());
        JSONObject jsonObj = new JSONObject(paramsMap);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e(TAG, "post org apply result:" + response.toString());
                boolean resultStatus;
                String resultData = "";
                String errorMessage = "";

                //解析返回的信息
                try {
                    // All three keys must be present. A missing key raises JSONException, which
                    // shows the server-error toast and drops the response, even when the call
                    // succeeded.
                    resultStatus = response.getBoolean("resultStatus");
                    resultData = response.getString("resultData");
                    errorMessage = response.getString("errorMessage");
                } catch (JSONException e) {
                    CommonUtils.showToast(OrgActivity.this, "服务器异常");
                    return;
                }
                if (!resultStatus) {
                    CommonUtils.showToast(OrgActivity.this, errorMessage);
                } else {
                    // Message 2 makes procHandler reset to page 1, query again and show the
                    // success dialog. refreshUI then redraws immediately from the current allList,
                    // before that new query returns.
                    procHandler.sendEmptyMessage(2);
                    refreshUI();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Query org list falied.", error);
                CommonUtils.showToast(OrgActivity.this, "网络异常");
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

    private void queryOrgList(final int startIndex){
        // Page size is fixed at 20. The startIndex parameter hides the field of the same name,
        // which is why the field is written through OrgActivity.this below.
        String requestUrl = String.format("https://api.example:21410/v1/app/discover/club/list?pageNo=%s&pageSize=%s&childId=%s",
                startIndex, 20, child.getChildId());
        Log.e(TAG, "requestUrl:" + requestUrl);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, requestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e(TAG, "Query org list result:" + response.toString());
                boolean resultStatus;
                String resultData = "";
                String errorMessage = "";

                //解析返回的信息
                try {
                    resultStatus = response.getBoolean("resultStatus");
                    resultData = response.getString("resultData");
                    errorMessage = response.getString("errorMessage");
                } catch (JSONException e) {
                    CommonUtils.showToast(OrgActivity.this, "服务器异常");
                    return;
                }
                if (!resultStatus) {
                    CommonUtils.showToast(OrgActivity.this, errorMessage);
                } else {
                    // Cleared first, so when resultData is empty pageList stays empty and the
                    // no-data branch below runs.
                    if(pageList!=null) pageList.clear();
                    if(!StringUtils.isEmpty(resultData)){
                        pageList = JsonUtils.json2list(resultData,Organization.class);
                    }
                    if(!CollectionUtils.isEmpty(pageList)){  //有数据需要刷新
                        // Page 1 replaces allList entirely; later pages are appended after the
                        // existing entries.
                        if(startIndex == 1){              //首次加载，刷新page全部数据
                            if(allList != null){
                                allList.clear();
                            }else{
                                allList = new ArrayList<Organization>();
                            }
                            allList.addAll(pageList);
                        }else{                          //加载更多
                            if(allList == null) allList = new ArrayList<Organization>();
                            allList.addAll(pageList);
                            OrgActivity.this.startIndex = startIndex;
                        }
                    }else{   //无数据需要刷新
                        // An empty later page shows the no-more toast and returns without
                        // redrawing, leaving both lists unchanged; an empty page 1 clears allList,
                        // so both lists end up empty.
                        if(startIndex != 1){
                            CommonUtils.showToast(OrgActivity.this,"没有更多社团了");
                            return;
                        }else{
                            if(allList!=null) allList.clear();
                        }
                    }
                    refreshUI();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CommonUtils.showToast(OrgActivity.this, "网络异常");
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

    /**
     * Clears joinList and noJoinList in place and refills them from allList: status "NONE" goes to
     * noJoinList, any other non-empty status goes to joinList, and an empty status goes to
     * neither. Example: statuses NONE, WAIT and "" give one not-joined club, one joined club, and
     * one that is not shown.
     */
    private void refreshUI(){
        if(allList!=null){
            if(joinList==null){
                joinList = new ArrayList<Organization>();
            }else{
                joinList.clear();
            }
            if(noJoinList==null){
                noJoinList = new ArrayList<Organization>();
            }else{
                noJoinList.clear();
            }
            for(Organization organization: allList){
                if(!StringUtils.isEmpty(organization.getJoinStatus())){
                    if(organization.getJoinStatus().equals("NONE")){
                        noJoinList.add(organization);
                    }else{
                        joinList.add(organization);
                    }
                }
            }
        }
        // Each section header is shown only when its list has items; notifyDataSetChanged runs in
        // both cases, so a list that became empty also redraws.
        if(joinList != null && joinList.size()>0){
            tvJoin.setVisibility(View.VISIBLE);
            joinAdapter.setData(joinList);
        }else{
            tvJoin.setVisibility(View.GONE);
        }
        joinAdapter.notifyDataSetChanged();

        if(noJoinList != null && noJoinList.size()>0) {
            tvNoJoin.setVisibility(View.VISIBLE);
            noJoinAdapter.setData(noJoinList);
        }else{
            tvNoJoin.setVisibility(View.GONE);
        }
        noJoinAdapter.notifyDataSetChanged();
    }

    /***
     * 处理数据 并刷新UI界面
     */
    private Handler procHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only message 2 is handled; postApplyRequest sends it after a successful apply.
            switch (msg.what){
                case 2:
                    startIndex = 1;
                    queryOrgList(1);
                    applySuccessDialog.show();
                    break;
            }
        }
    };

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // A top pull reloads from page 1; any other direction requests the page after startIndex,
        // which the response commits only if that page has items.
        if(direction.equals(SwipyRefreshLayoutDirection.TOP)){   //刷新
            startIndex = 1;
            dataOption(TOP_REFRESH,startIndex);
        }else{    //加载更多
            dataOption(BOTTOM_REFRESH,startIndex + 1);
        }
    }

}
