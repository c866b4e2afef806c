/*
 * Lets the user pick a school as the first of three steps in a flow hosted by FillInfoActivity.
 * After the view is built, a delayed request fetches every city's school list once. It caches each
 * list by city name, fills the city-picker dialog and shows the current city's schools. Typing in
 * the search box is debounced through processHandler into a keyword query limited to the chosen
 * city code, and clearing the box brings back the cached list. Tapping a row stores the school's
 * code and id on the parent activity, and the header's operator button moves the pager on only
 * after a row is chosen.
 */
package com.veldavio.family.ui.user;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.common.widgets.FullListView;
import com.veldavio.family.FamilyApplication;
import com.veldavio.family.R;
import com.veldavio.family.bean.School;
import com.veldavio.family.bean.SchoolList;
import com.veldavio.family.ui.BaseFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChooseSchoolFragment extends BaseFragment {

    private static final String TAG = ChooseSchoolFragment.class.getSimpleName();
    private ImageView ivToggleCity;
    private TextView tvCity;
    private TextView tvToggleCity;
    private FullListView lvCity;
    private TextView tvSearch;
    private ProgressDialog progressDialog;
    private CommonAdapter<School> schoolAdapter;
    private FillInfoActivity parentActivity;
    /**
     * Set true at the end of onCreateView, so header setup in initHeader and setUserVisibleHint
     * only runs once the views exist.
     */
    private boolean isViewInited = false;
    private boolean hasLoadedData = false;
    /**
     * Fallback city used when neither the parent activity nor the application's positioned city
     * supplies one; it is compared case-insensitively against the server's city names in
     * queryAllSchool.
     */
    private String chooseCity = "太原市";
    /**
     * Stays empty until the full query matches chooseCity or the user picks a city from the
     * dialog; while it is empty, the text watcher posts no search at all.
     */
    private String chooseCityCode = "";
    private AlertDialog.Builder chooseCityDialog;
    /**
     * Filled by queryAllSchool in the same loop as allSchoolMap, so cities[i] is always a key of
     * that map; cityDataIndex points into this array and is -1 while no city matched.
     */
    private String[] cities;
    private int cityDataIndex = -1;
    /**
     * Adapter position of the ticked row, -1 when none; refreshUI resets it, and the operator
     * button refuses to advance while it is negative.
     */
    private int chooseSchoolPosition = -1;
    /**
     * Keeps setUserVisibleHint from calling the base initHeader more than once.
     */
    private boolean isHeaderInit = false;
    private Map<String, SchoolList> allSchoolMap = new HashMap<>();
    /**
     * The list the adapter shows; item clicks index straight into it, so it must be kept in step
     * with the adapter's data.
     */
    private List<School> curSchoolList = new ArrayList<>();
    private String city;
    private String[] cityCodes;

    // Message 1 carries the search keyword, posted with a delay by the text watcher
    private Handler processHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Only the latest keyword arrives here, because onTextChanged removes any
                    // pending message 1 before posting a new one.
                    String keyword = (String) msg.obj;
                    if (!StringUtils.isEmpty(keyword)) {
                        // Passes false, so keyword searches run without the progress dialog.
                        loadData(chooseCityCode, keyword, false);
                    } else {
                        // An empty keyword brings back the cached list of the city matched or
                        // picked (cityDataIndex != -1), looked up by the server's own spelling of
                        // its name. Otherwise the list already shown stays.
                        if (cityDataIndex != -1) {
                            curSchoolList = allSchoolMap.get(cities[cityDataIndex]).getSchoolList();
                        }
                        if (CollectionUtils.isEmpty(curSchoolList)) {
                            // Keeps curSchoolList non-null, so later item clicks and size checks
                            // never see null.
                            curSchoolList = Collections.EMPTY_LIST;
                        }

                        refreshUI(curSchoolList);
                    }

                    break;
            }
        }
    };

    private TextWatcher tvSchoolWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
            // Each keystroke cancels the pending search and reposts it after 500 ms; typing three
            // letters 100 ms apart therefore sends one search, 500 ms after the last letter.
            processHandler.removeMessages(1);

            // Without a resolved city code, typed text triggers nothing.
            if (!StringUtils.isEmpty(chooseCityCode)) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = s.toString();
                processHandler.sendMessageDelayed(msg, 500);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_choose_school, container, false);

        // The cast requires the host to be FillInfoActivity; the chosen city and school are shared
        // with the other steps through it.
        parentActivity = ((FillInfoActivity) getActivity());

        Log.e(TAG, "**** ChooseSchoolFragment.onCreateView ****");
        tvCity = (TextView) view.findViewById(R.id.tvCity);
        tvToggleCity = (TextView) view.findViewById(R.id.tvToggleCity);
        tvSearch = (TextView) view.findViewById(R.id.tvSearch);
        ivToggleCity = (ImageView) view.findViewById(R.id.ivToggleCity);
        lvCity = (FullListView) view.findViewById(R.id.lvCity);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("正在查询");
        progressDialog.setCanceledOnTouchOutside(false);

        chooseCityDialog = new AlertDialog.Builder(getActivity());

        chooseCityDialog.setTitle("选择城市");

        // Shows each School's name, shows the tick only on the row at chooseSchoolPosition, and
        // alternates row backgrounds.
        schoolAdapter = new CommonAdapter<School>(getActivity(), curSchoolList, R.layout.listview_item_choose_school) {
            @Override
            public void convert(ViewHolder holder, School school) {
                Log.e(TAG, "ChooseSchoolFragment convert: position:" + holder.getPosition() + ",chooseSchoolPosition:" + chooseSchoolPosition);
                int position = holder.getPosition();
                holder.setText(R.id.tvSchool, school.getSchool());

                holder.getView(R.id.ivChooseSchool).setVisibility(chooseSchoolPosition == position ? View.VISIBLE : View.INVISIBLE);

                // Even positions (0, 2, 4…) get white and odd ones the bg color, giving striped
                // rows.
                if (position == 0 || position % 2 == 0) {
                    holder.setBackgroundColor(R.id.lySchoolItem, getResources().getColor(android.R.color.white));
                } else {
                    holder.setBackgroundColor(R.id.lySchoolItem, getResources().getColor(R.color.bg));
                }
            }
        };

        lvCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the rows currently laid out are cleared by hand; rows bound later take
                // their tick state from convert, which compares against chooseSchoolPosition.
                int childCount = parent.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    parent.getChildAt(i).findViewById(R.id.ivChooseSchool).setVisibility(View.INVISIBLE);
                }
                view.findViewById(R.id.ivChooseSchool).setVisibility(View.VISIBLE);
                chooseSchoolPosition = position;

                // position indexes curSchoolList directly. The school's code and id go to the
                // parent before its reloadGrade flag is set.
                School school = curSchoolList.get(position);
                parentActivity.setChooseSchoolCode(school.getSchoolCode());
                parentActivity.setChooseSchoolId(school.getSchoolId());
                parentActivity.reloadGrade = true;
            }
        });

        tvSearch.addTextChangedListener(tvSchoolWatcher);

        // Moves focus onto the city label, so the search field does not hold focus when the page
        // opens.
        tvCity.setFocusable(true);
        tvCity.setFocusableInTouchMode(true);
        tvCity.requestFocus();
        tvCity.requestFocusFromTouch();

        tvToggleCity.setOnClickListener(this);
        ivToggleCity.setOnClickListener(this);

        lvCity.setAdapter(schoolAdapter);

        isViewInited = true;

        // City priority: a city already stored on the parent wins; otherwise the application's
        // positioned city, else the default. Only the fallback branch writes the result back to
        // the parent.
        if (!TextUtils.isEmpty(parentActivity.getCity())) {
            Log.e(TAG, "choose city is not null");
            chooseCity = parentActivity.getCity();
        } else {
            if (!TextUtils.isEmpty(FamilyApplication.getPositionCity())) {
                chooseCity = FamilyApplication.getPositionCity();
            }
            parentActivity.setChooseCity(chooseCity);
        }

        tvCity.setText(chooseCity);
        Log.e(TAG, "current choose city:" + chooseCity);

        // The full-list query starts 200 ms after view creation rather than inline.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                queryAllSchool();
            }
        }, 200);

        // Acts only if the fragment is already visible; when visibility arrives later,
        // setUserVisibleHint does the same setup.
        initHeader();

        return view;
    }

    private void initHeader() {
        if (getUserVisibleHint() && isViewInited) {
            super.initHeader(getActivity());
            setOperatorOnClickListener(this);
            setHeadTitle("选择学校");
            setTipsText("1/3");
            showOperatorText(true);
            setBackListener(this);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.e(TAG, "**** ChooseSchoolFragment.setUserVisibleHint:" + isVisibleToUser + " ****");
        // Title, the 1/3 step tip, operator text and back handler are reapplied every time the
        // page becomes visible after its view exists; the base header itself is initialised only
        // once.
        if (isVisibleToUser && isViewInited) {
            if (!isHeaderInit) {
                super.initHeader(getActivity());
                isHeaderInit = true;
            }
            setOperatorOnClickListener(this);
            setHeadTitle("选择学校");
            setTipsText("1/3");
            showOperatorText(true);
            setBackListener(this);
        }
    }

    private void queryAllSchool() {
        Log.e(TAG, "ChooseSchoolFragmeng queryAllSchool");

        progressDialog.show();


        // Both parameters are empty, so this request asks for the lists of all cities at once.
        String requestUrl = String.format("https://family.example:21410/v1/common/school?cityCode=%s&keyword=%s", "", "");
        JsonObjectRequest request = new JsonObjectRequest(requestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                progressDialog.dismiss();

                Log.e(TAG, "Query school list result:" + jsonObj.toString());

                boolean resultStatus = false;
                String errorMessage;
                String result;

                // A missing field aborts after logging, leaving the list unchanged; the dialog has
                // already been dismissed above.
                try {
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    errorMessage = jsonObj.getString("errorMessage");
                    result = jsonObj.getString("resultData");
                } catch (JSONException e) {
                    Log.e(TAG, "Query school failed. Parse json failed..", e);
                    return;
                }

                if (!resultStatus) {
                    CommonUtils.showToast(getActivity(), errorMessage);
                } else {
                    // Each SchoolList carries one city's name, code and schools.
                    List<SchoolList> allSchools = JsonUtils.simpleJson2list(result, SchoolList.class);

                    if (CollectionUtils.isEmpty(allSchools)) {
                        allSchools = Collections.emptyList();
                        CommonUtils.showToast(getActivity(), "查询不到学校列表");
                    } else {
                        cities = new String[allSchools.size()];

                        for (int i = 0; i < allSchools.size(); i++) {
                            SchoolList schoolList = allSchools.get(i);
                            cities[i] = schoolList.getCity();
                            allSchoolMap.put(schoolList.getCity(), schoolList);

                            // There is no break, so if several entries match, the last one decides
                            // the list, code and index.
                            if (chooseCity.equalsIgnoreCase(schoolList.getCity())) {
                                curSchoolList = schoolList.getSchoolList();
                                chooseCityCode = schoolList.getCityCode();
                                cityDataIndex = i;
                            }
                        }

                        // Dialog items are set only after a successful, non-empty response; before
                        // that cities is null and onClick shows a toast instead of the dialog.
                        chooseCityDialog.setItems(cities, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Picking a city updates the label, index, code and the parent's
                                // city, and refreshUI then clears any school choice.
                                SchoolList schoolList = allSchoolMap.get(cities[which]);
                                tvCity.setText(schoolList.getCity());
                                chooseCity = schoolList.getCity();
                                cityDataIndex = which;
                                chooseCityCode = schoolList.getCityCode();
                                curSchoolList = schoolList.getSchoolList();
                                parentActivity.setChooseCity(schoolList.getCity());
                                refreshUI(curSchoolList);
                            }
                        });

                        if (CollectionUtils.isEmpty(curSchoolList)) {
                            curSchoolList = Collections.EMPTY_LIST;
                        }

                        // When the parent already holds a school id, the row with that id is
                        // ticked and the data is set directly, bypassing refreshUI, which would
                        // wipe the stored code and id.
                        if (parentActivity.getChooseSchoolId() > 0) {
                            for (int i = 0; i < curSchoolList.size(); i++) {
                                if (parentActivity.getChooseSchoolId() == curSchoolList.get(i).getSchoolId()) {
                                    chooseSchoolPosition = i;
                                    break;
                                }
                            }

                            schoolAdapter.setData(curSchoolList);
                            schoolAdapter.notifyDataSetChanged();
                        } else {
                            refreshUI(curSchoolList);
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                progressDialog.dismiss();
                Log.e(TAG, "Query school list failed..", e);
                CommonUtils.showToast(getActivity(), "查询城市学校列表失败");
            }
        });

        requestQueue.add(request);
    }

    /**
     * Keyword search within one city; each response replaces curSchoolList and clears the
     * selection through refreshUI.
     */
    private void loadData(String cityCode, String keyword, boolean showDialog) {
        Log.e(TAG, "ChooseSchoolFragmeng loadData");

        if (showDialog) {
            progressDialog.show();
        }

        String requestUrl = "";

        try {
            // The keyword is URL-encoded as UTF-8, so spaces or non-ASCII letters survive in the
            // query string; the city code is inserted as it is.
            requestUrl = String.format("https://family.example:21410/v1/common/school?cityCode=%s&keyword=%s",
                    (TextUtils.isEmpty(cityCode) ? "" : cityCode),
                    (TextUtils.isEmpty(keyword) ? "" : URLEncoder.encode(keyword, "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            CommonUtils.showToast(getActivity(), "查询学校列表失败");
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(requestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                progressDialog.dismiss();

                Log.e(TAG, "Query school list result:" + jsonObj.toString());

                boolean resultStatus = false;
                String errorMessage;
                String result;

                try {
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    errorMessage = jsonObj.getString("errorMessage");
                    result = jsonObj.getString("resultData");
                } catch (JSONException e) {
                    Log.e(TAG, "Query school failed. Parse json failed..", e);
                    return;
                }


                if (!resultStatus) {
                    CommonUtils.showToast(getActivity(), errorMessage);
                } else {
                    List<SchoolList> allSchool = JsonUtils.simpleJson2list(result, SchoolList.class);

                    if (CollectionUtils.isEmpty(allSchool)) {
                        curSchoolList = Collections.emptyList();
                    } else {
                        // Only the first SchoolList of the response is used, since the query is
                        // narrowed by the city code.
                        SchoolList schoolList = allSchool.get(0);
                        curSchoolList = schoolList.getSchoolList();
                    }

                    if (CollectionUtils.isEmpty(curSchoolList)) {
                        curSchoolList = Collections.EMPTY_LIST;
                    }

                    refreshUI(curSchoolList);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                progressDialog.dismiss();
                Log.e(TAG, "Query school list failed..", e);
                CommonUtils.showToast(getActivity(), "查询城市学校列表失败");
            }
        });

        requestQueue.add(request);
    }

    /**
     * Every refresh drops the selection on both the fragment and the parent, so changing the city
     * or the keyword forces the user to choose again.
     */
    private void refreshUI(List<School> schoolList) {
        if (CollectionUtils.isEmpty(schoolList)) {
            schoolList = Collections.emptyList();
        }

        schoolAdapter.setData(schoolList);
        schoolAdapter.notifyDataSetChanged();
        chooseSchoolPosition = -1;
        parentActivity.setChooseSchoolCode("");
        parentActivity.setChooseSchoolId(-1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lyBack:
                // Coming from registration, back opens the login screen and removes the two stored
                // preference keys before this activity finishes.
                if (PreferenceManager.getInstance().getBoolean("isFromRegister", false)) {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                    PreferenceManager.getInstance().remove("isFromRegister");
                    PreferenceManager.getInstance().remove("userProfile");
                }
                getActivity().finish();
                break;
            case R.id.tvToggleCity:
            case R.id.ivToggleCity:
                // cities stays null until queryAllSchool has succeeded with at least one city.
                if (cities == null || cities.length == 0) {
                    CommonUtils.showToast(getActivity(), "暂无城市可切换");
                    return;
                }

                chooseCityDialog.show();
                break;
            case R.id.tvOperator:
                if (chooseSchoolPosition < 0) {
                    CommonUtils.showToast(getActivity(), "请选择学校");
                    return;
                }

                // Moves the parent's pager to its second page, the next step.
                parentActivity.vpStep.setCurrentItem(1);
                break;
            default:
                break;
        }
    }
}
