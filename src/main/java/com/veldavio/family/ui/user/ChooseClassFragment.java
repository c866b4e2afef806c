/*
 * This is step two of a three-step form (the header reads "2/3"). It fetches the grades of the
 * school chosen on the host activity, shows their names on a wheel, and lists the selected grade's
 * classes in a grid. The host activity holds the shared selection: school code, grade id, class
 * id, the reloadGrade flag and the step pager. Every handler here reads or writes that state
 * instead of keeping its own copy. lazyLoad posts the grade query only when reloadGrade is set,
 * and a successful reply clears the flag, rebuilds the wheel and picks a default grade and class.
 * The header buttons then move the pager back to page 0, or forward to page 2 once both ids are
 * non-negative.
 */
package com.veldavio.family.ui.user;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.common.widgets.FullGridView;
import com.veldavio.common.widgets.wheelview.LoopView;
import com.veldavio.common.widgets.wheelview.OnItemSelectedListener;
import com.veldavio.family.R;
import com.veldavio.family.bean.Clazz;
import com.veldavio.family.bean.Grade;
import com.veldavio.family.ui.LazyFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择班级界面
 */
public class ChooseClassFragment extends LazyFragment {

    private static final String TAG = ChooseClassFragment.class.getSimpleName();

    /**
     * Cast from getActivity() in onCreateView, so this fragment must be hosted by
     * FillInfoActivity. It is the single owner of the chosen grade and class ids that the adapter,
     * wheel and buttons share.
     */
    private FillInfoActivity parentActivity;

    private ProgressDialog progressDialog;

    private TextView tvCurClass;

    private FullGridView gvClass;
    private ScrollView svClass;

    private RelativeLayout lyChooseGrade;

    private LoopView wvGrade;

    private CommonAdapter<Clazz> classAdapter;

    /**
     * Wheel items in server order; a wheel index is turned into a Grade by looking up
     * gradeNames[index] in gradeMap.
     */
    private String[] gradeNames;

    /**
     * Keyed by grade name and never cleared between queries, so a later grade with the same name
     * replaces an earlier one, and lookups only go through the current gradeNames.
     */
    private Map<String, Grade> gradeMap = new HashMap<>();

    /**
     * Reassigned rather than refilled on each grade change, which is why every change passes the
     * new list to classAdapter.setData.
     */
    private List<Clazz> classList = new ArrayList<>();

    /**
     * Guards lazyLoad until the views and adapter exist.
     */
    private boolean hasUIInited = false;

    /**
     * Keeps initHeader to a single call while the listeners and title are reapplied on every
     * visible lazyLoad.
     */
    private boolean isHeaderInit = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_class, container, false);
        Log.e(TAG, "**** ChooseClassFragment onCreateView ****");

        parentActivity = (FillInfoActivity) getActivity();

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("正在查询");
        progressDialog.setCanceledOnTouchOutside(false);


        lyChooseGrade = (RelativeLayout) view.findViewById(R.id.lyChooseGrade);

        gvClass = (FullGridView) view.findViewById(R.id.gvClass);
        svClass = (ScrollView) view.findViewById(R.id.svClass);

        // Each cell compares its id with the activity's chosen class id, so notifyDataSetChanged
        // repaints the highlight from the shared state; after a grade change the id is -1 and no
        // cell is highlighted.
        classAdapter = new CommonAdapter<Clazz>(getActivity(), classList, R.layout.gridview_item_choose_class) {
            @Override
            public void convert(ViewHolder holder, Clazz clazz) {
                TextView tvClassName = holder.getView(R.id.tvClassName);
                tvClassName.setText(clazz.getClazz());
                if(clazz.getClazzId() == parentActivity.getChooseClassId()) {
                    tvClassName.setBackground(getResources().getDrawable(R.drawable.btn_corner));
                    tvClassName.setTextColor(getResources().getColor(android.R.color.white));
                } else {
                    tvClassName.setBackground(getResources().getDrawable(R.drawable.bg_record));
                    tvClassName.setTextColor(getResources().getColor(R.color.z1));
                }
            }
        };

        gvClass.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // First returns each child the grid currently holds to the unselected style, then
                // restyles only the tapped cell, leaving at most one highlighted child.
                for(int i = 0; i < parent.getChildCount(); i++){
                    TextView curClass = (TextView) parent.getChildAt(i).findViewById(R.id.tvClassName);
                    curClass.setBackground(getResources().getDrawable(R.drawable.bg_record));
                    curClass.setTextColor(getResources().getColor(R.color.z1));
                }
                TextView curClass = (TextView) view.findViewById(R.id.tvClassName);
                curClass.setBackground(getResources().getDrawable(R.drawable.btn_corner));
                curClass.setTextColor(getResources().getColor(android.R.color.white));
                // Only the id is stored; the adapter is not notified because the cells were
                // already restyled by hand above.
                parentActivity.setChooseClassId(classList.get(position).getClazzId());

                Log.e(TAG, "classList.get(position).getClazzId()" + classList.get(position).getClazzId() + "---" + classList.get(position).getClazz());
            }
        });

        gvClass.setAdapter(classAdapter);

        svClass.fullScroll(View.FOCUS_UP);

        // Set before the lazyLoad call below so that its first check can pass once the page is
        // visible.
        hasUIInited = true;

        lazyLoad();

        return view;
    }


    @Override
    protected void lazyLoad() {
        Log.e(TAG, "**** ChooseClassFragment.lazyLoad, isVisible:" + isVisible + " ,hasUIInited:" + hasUIInited + "****");
        // Both the views and visibility are required; otherwise nothing happens until a later
        // call.
        if(hasUIInited && isVisible) {
            if(!isHeaderInit) {
                super.initHeader(getActivity());
                isHeaderInit = true;
            }
            setHeadTitle("选择班级");
            setTipsText("2/3");
            setBackListener(this);
            setOperatorOnClickListener(this);
            showOperatorText(true);

            // The grade query is skipped unless the activity asks for it, so returning to this
            // page without a new school keeps the current wheel and grid.
            if(parentActivity.reloadGrade) {
                if(StringUtils.isEmpty(parentActivity.getChooseSchoolCode())) {
                    CommonUtils.showToast(getActivity(), "缺少学校信息");
                } else {
                    // 延迟200ms后查询年级
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.e(TAG, "*********** Query Grade by School Code:" + parentActivity.getChooseSchoolCode());
                            // The school code is read when the runnable fires, 200 ms after
                            // posting, not when it is posted.
                            queryGradeList(parentActivity.getChooseSchoolCode(), true);
                        }
                    }, 200);
                }
            }
        }
    }

    /**
     * 查询年级信息
     *
     */
    private void queryGradeList(String schoolCode, boolean showDialog) {

        // The dialog is dismissed in both Volley callbacks, which run on the main thread.
        if(showDialog) {
            progressDialog.show();
        }

        String requestUrl = String.format("https://api.example:21410/v1/common/class?schoolCode=%s", schoolCode);
        Log.e(TAG, "query grade list:" + requestUrl);

        JsonObjectRequest request = new JsonObjectRequest(requestUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        progressDialog.dismiss();
                        Log.e(TAG, "Query grade list result:" + jsonObj.toString());
                        boolean resultStatus;
                        String errorMessage, result;

                        try {
                            resultStatus = jsonObj.getBoolean("resultStatus");
                            errorMessage = jsonObj.getString("errorMessage");
                            result = jsonObj.getString("resultData");
                        } catch (JSONException e) {
                            Log.e(TAG, "Query grade list failed. Parse json failed..", e);
                            return;
                        }

                        int classId = -1;

                        // On a false status only a toast is shown; reloadGrade and the chosen ids
                        // stay unchanged.
                        if(!resultStatus) {
                            CommonUtils.showToast(getActivity(), errorMessage);
                        } else {
                            parentActivity.reloadGrade = false;

                            // 清除老的View
                            View loopView = lyChooseGrade.findViewWithTag("LoopView");
                            // The previous wheel is found by the tag set below and removed before
                            // the list is parsed, so an empty result leaves no wheel at all.
                            if(loopView != null) {
                                lyChooseGrade.removeView(loopView);
                            }

                            int gradePosition = 0;// 默认选中的年级位置

                            List<Grade> gradeList = JsonUtils.simpleJson2list(result, Grade.class);
                            // With no grades both ids end as -1, so the next button stops at the
                            // "select grade" toast.
                            if(CollectionUtils.isEmpty(gradeList)) {
                                CommonUtils.showToast(getActivity(), "暂无班级信息");
                                classList = Collections.emptyList();
                                parentActivity.setChooseGradeId(-1);
                            } else {

                                gradeNames = new String[gradeList.size()];
                                // Example: grades with ids 10, 11 and 12 and a stored grade id of
                                // 11 give gradePosition 1; without a match it stays 0, the first
                                // grade.
                                for (int i = 0; i < gradeList.size(); i++) {
                                    Grade grade = gradeList.get(i);
                                    gradeNames[i] = grade.getGrade();
                                    gradeMap.put(grade.getGrade(), grade);
                                    // 获取当前用户的年级
                                    if (parentActivity.getChooseGradeId() == (grade.getGradeId())) {
                                        gradePosition = i;
                                    }
                                }

                                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                lp.addRule(RelativeLayout.CENTER_IN_PARENT);

                                wvGrade = new LoopView(getActivity());

                                wvGrade.setListener(new OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(int index) {
                                        Log.e(TAG, "Select item " + index);
                                        // Picking a grade clears the class id to -1, forcing a
                                        // fresh class choice before moving on.
                                        Grade grade = gradeMap.get(gradeNames[index]);
                                        classList.clear();
                                        classList = new ArrayList<>(grade.getClassList());
                                        parentActivity.setChooseGradeId(grade.getGradeId());
                                        parentActivity.setChooseClassId(-1);
                                        classAdapter.setData(classList);
                                        classAdapter.notifyDataSetChanged();
                                        Log.e(TAG, "grade.getGradeId()" + grade.getGrade());
                                        Log.e(TAG, "parentActivity.setChooseGradeId(grade.getGradeId());" + parentActivity.getChooseGradeId() + "----" + parentActivity.getChooseSchoolCode());
                                    }
                                });
                                wvGrade.setItems(Arrays.asList(gradeNames));
                                wvGrade.setInitPosition(gradePosition);
                                wvGrade.setTextSize(16);
                                wvGrade.setTag("LoopView"); // 设置tag, 后面清除View的时候使用

                                lyChooseGrade.addView(wvGrade, lp);

                                // The default grade's classes fill the grid. The stored class id
                                // is kept only if it occurs in them: a stored id of 7 among
                                // classes 5 and 7 keeps 7, otherwise classId stays -1.
                                classList = new ArrayList<>(gradeMap.get(gradeNames[gradePosition]).getClassList());
                                if(!CollectionUtils.isEmpty(classList)) {
                                    for (int j = 0; j < classList.size(); j++) {
                                        // 获取当前学生的班级
                                        if (parentActivity.getChooseClassId() == classList.get(j).getClazzId()) {
                                            classId = classList.get(j).getClazzId();
                                            break;
                                        }
                                    }
                                } else {
                                    classList = Collections.emptyList();
                                }

                                // Writes back the default grade's id, which replaces a stored id
                                // that matched no grade with the first grade's id.
                                parentActivity.setChooseGradeId(gradeList.get(gradePosition).getGradeId());
                            }

                            // This runs for both the empty and non-empty results, so the class id
                            // is either a verified member of the shown list or -1.
                            parentActivity.setChooseClassId(classId);
                            classAdapter.setData(classList);
                            classAdapter.notifyDataSetChanged();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        progressDialog.dismiss();
                        // Network or HTTP failure leaves reloadGrade and the selection untouched.
                        Log.e(TAG, "Query grade list failed..", e);
                        CommonUtils.showToast(getActivity(), "查询班级信息失败");
                    }
                });
        // The request is queued on the inherited requestQueue, and its callbacks do all the UI
        // work above.
        requestQueue.add(request);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lyBack:
                Log.e(TAG, "Call back");
                // Goes back to the pager's first page without clearing the grade or class ids.
                parentActivity.vpStep.setCurrentItem(0);
                break;
            case R.id.tvOperator:
                // Both ids use -1 for "none", so any negative value blocks the move to the next
                // page.
                if(parentActivity.getChooseGradeId() < 0) {
                    CommonUtils.showToast(getActivity(), "请选择年级");
                    return;
                }
                if(parentActivity.getChooseClassId() < 0) {
                    CommonUtils.showToast(getActivity(), "请选择班级");
                    return;
                }
                parentActivity.vpStep.setCurrentItem(2);
                break;
            default:
                break;
        }
    }
}
