/*
 * Shows the school of the child stored in preferences. onCreate binds the views and sets up the
 * photo pager and teacher list, then 200 ms later queryMySchool sends an authorized GET and hands
 * the parsed School to refreshUI. refreshUI fills the text sections, makes a section visible only
 * when its field is non-empty, feeds the teacher adapter, and turns the semicolon-separated image
 * list into PhotoView pages. Tapping the front image or the image count opens the full-screen
 * gallery in lyParent. Tapping a photo or pressing back closes it, returns to page 0 and resets
 * every PhotoView. photoViewList and totalImageCount are shared by refreshUI, the pager adapter
 * and the page listener.
 */
package com.veldavio.family.ui.me;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.widgets.FullListView;
import com.veldavio.common.widgets.photoview.PhotoView;
import com.veldavio.family.R;
import com.veldavio.family.bean.Child;
import com.veldavio.family.bean.School;
import com.veldavio.family.bean.Teacher;
import com.veldavio.family.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MySchoolActivity extends BaseActivity {

    private static final String TAG = MySchoolActivity.class.getSimpleName();

    private Child child;
    private String accessToken;
    private ProgressDialog progressDialog;
    private ScrollView scrollView;
    private ImageView ivFrontImage;
    private TextView tvImageCount;
    private TextView tvSchoolName, tvSchoolScore, tvSchoolLevel, tvSchoolLocation, tvSchoolTeacher, tvNoTeacher;
    private TextView tvSchoolHistory;
    private View lySchoolLevel;
    private ImageView ivStar1, ivStar2, ivStar3, ivStar4, ivStar5;
    /**
     * Backing list handed to the teacher adapter at creation; refreshUI later swaps the adapter's
     * data through setData instead of filling this list.
     */
    private List<Teacher> teacherList = new ArrayList();
    private CommonAdapter<Teacher> teacherAdapter;
    private FullListView lvTeacher;
    private View lyParent;
    private ImageView ivBackground;
    private TextView tvIndicator;
    private ViewPager vpPhoto;
    /**
     * Gallery pages built by refreshUI. PhotoPagerAdapter reads this list directly, so its size is
     * the pager's page count and each index is a page position.
     */
    private List<PhotoView> photoViewList = new ArrayList();
    private AlphaAnimation out = new AlphaAnimation(1.0f, 0.0f);
    private AlphaAnimation in = new AlphaAnimation(0.0f, 1.0f);
    /**
     * Format for the gallery indicator as current/total; for example, the first of three images
     * gives 1/3.
     */
    private String indicatorText = "%s/%s";
    /**
     * Stays 0 until refreshUI finds a non-empty image list; the page listener reads it as the
     * total.
     */
    private int totalImageCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_school);
        showBack(true);
        setHeadTitle("我的学校");
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在加载");
        progressDialog.setCanceledOnTouchOutside(false);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        ivFrontImage = (ImageView) findViewById(R.id.ivFrontImage);
        tvImageCount = (TextView) findViewById(R.id.tvImageCount);
        tvSchoolName = (TextView) findViewById(R.id.tvSchoolName);
        tvSchoolScore = (TextView) findViewById(R.id.tvSchoolScore);
        tvSchoolLevel = (TextView) findViewById(R.id.tvSchoolLevel);
        tvSchoolHistory = (TextView) findViewById(R.id.tvSchoolHistory);
        tvSchoolLocation = (TextView) findViewById(R.id.tvSchoolLocation);
        tvSchoolTeacher = (TextView) findViewById(R.id.tvSchoolTeacher);
        tvNoTeacher = (TextView) findViewById(R.id.tvNoTeacher);
        lySchoolLevel = findViewById(R.id.lySchoolLevel);
        lvTeacher = (FullListView) findViewById(R.id.lvTeacher);
        ivStar1 = (ImageView) findViewById(R.id.ivStar1);
        ivStar2 = (ImageView) findViewById(R.id.ivStar2);
        ivStar3 = (ImageView) findViewById(R.id.ivStar3);
        ivStar4 = (ImageView) findViewById(R.id.ivStar4);
        ivStar5 = (ImageView) findViewById(R.id.ivStar5);
        lyParent = findViewById(R.id.lyParent);
        ivBackground = (ImageView) findViewById(R.id.ivBackground);
        tvIndicator = (TextView) findViewById(R.id.tvIndicator);
        vpPhoto = (ViewPager) findViewById(R.id.vpPhoto);
        // The adapter is attached while photoViewList is still empty, so getCount returns 0 and no
        // page exists until refreshUI adds views and notifies.
        vpPhoto.setAdapter(new PhotoPagerAdapter());
        vpPhoto.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // position is zero-based, hence the +1; selecting index 2 of 5 images shows 3/5.
                tvIndicator.setText(String.format(indicatorText, position + 1, totalImageCount));
                photoViewList.get(position).invalidate();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Keeps up to two pages on each side of the current one attached, so nearby PhotoViews are
        // not removed and re-added while swiping.
        vpPhoto.setOffscreenPageLimit(2);

        // Each teacher row shows the avatar, then the name and position joined by a space, then
        // the introduction.
        teacherAdapter = new CommonAdapter<Teacher>(MySchoolActivity.this, teacherList, R.layout.listview_item_school_teacher) {
            @Override
            public void convert(ViewHolder holder, Teacher teacher) {
                ImageLoader.getInstance().displayImage(teacher.getAvatar(), (RoundedImageView) holder.getView(R.id.ivAvatar));
                holder.setText(R.id.tvTeacher, teacher.getTeacher() + " " + teacher.getPosition());
                holder.setText(R.id.tvTeacherIntro, teacher.getIntroduce());
            }
        };
        lvTeacher.setAdapter(teacherAdapter);
        // With no stored child, queryMySchool returns at once and only the layout's own defaults
        // remain on screen.
        child = PreferenceManager.getInstance().get("child", Child.class);
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        if (child != null) {
            tvSchoolName.setText(child.getSchool());
        }
        // Moves focus onto the front image so that it, rather than another focusable child, holds
        // focus when the page first appears.
        ivFrontImage.setFocusable(true);
        ivFrontImage.setFocusableInTouchMode(true);
        ivFrontImage.requestFocus();
        ivFrontImage.requestFocusFromTouch();
        // The Handler is created on the UI thread, so the query runs there 200 ms after onCreate
        // returns.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                queryMySchool();
            }
        }, 200);
    }

    private void queryMySchool() {
        if (child == null) {
            return;
        }
        // The school id of the stored child is the only query parameter.
        String requestUrl = String.format("https://api.example:21410/v1/school/info?schoolId=%s", child.getSchoolId());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, requestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.e(TAG, "Query my school result:" + jsonObj.toString());
                boolean resultStatus;
                String resultData;
                String errorMessage;
                try {
                    // Each of the three keys must be present; if any one is missing, org.json
                    // throws and the reply ends in the generic server-error toast, even when the
                    // status is true.
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    resultData = jsonObj.getString("resultData");
                    errorMessage = jsonObj.getString("errorMessage");
                } catch (JSONException e) {
                    Log.e(TAG, "Query my school failed.", e);
                    CommonUtils.showToast(MySchoolActivity.this, "服务器异常");
                    return;
                }
                // A false status shows the server's own errorMessage and leaves the screen
                // unchanged.
                if (!resultStatus) {
                    CommonUtils.showToast(MySchoolActivity.this, errorMessage);
                    return;
                }
                if (TextUtils.isEmpty(resultData)) {
                    CommonUtils.showToast(MySchoolActivity.this, "查询不到学校信息");
                    return;
                }
                School school = JsonUtils.json2obj(resultData, School.class);
                // A resultData that JsonUtils cannot turn into a School is treated the same as an
                // empty one.
                if (school == null) {
                    CommonUtils.showToast(MySchoolActivity.this, "查询不到学校信息");
                    Log.e(TAG, "School info is null.");
                } else {
                    refreshUI(school);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(TAG, "Query my school failed.", volleyError);
                CommonUtils.showToast(MySchoolActivity.this, "查询学校信息失败");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The token read in onCreate travels as an accessToken header, not in the URL.
                Map<String, String> headers = new HashMap();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        // requestQueue is inherited; the listeners above run when Volley delivers the reply.
        requestQueue.add(request);
    }

    private void refreshUI(School school) {
        ImageLoader.getInstance().displayImage(school.getFrontImage(), ivFrontImage);
        if (!TextUtils.isEmpty(school.getImageList())) {
            // String.split drops trailing empty strings, so "a.jpg;b.jpg;" counts 2 images, not 3.
            String[] images = school.getImageList().split(";");
            tvImageCount.setText(images.length + "张");
        }

        tvSchoolName.setText(school.getSchool());
        if (!TextUtils.isEmpty(school.getLevel())) {
            lySchoolLevel.setVisibility(View.GONE);
            tvSchoolLevel.setText(school.getLevel());
        }
        // The history, location and teaching sections each become visible only when their field is
        // non-empty; otherwise they keep their layout visibility.
        if (!TextUtils.isEmpty(school.getHistory())) {
            findViewById(R.id.lyHistory).setVisibility(View.VISIBLE);
            tvSchoolHistory.setText(school.getHistory());
            tvSchoolHistory.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(school.getLocation())) {
            findViewById(R.id.lyLocation).setVisibility(View.VISIBLE);
            tvSchoolLocation.setText(school.getLocation());
            tvSchoolLocation.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(school.getTeachQuality())) {
            findViewById(R.id.lyTeacher).setVisibility(View.VISIBLE);
            tvSchoolTeacher.setVisibility(View.VISIBLE);
            tvSchoolTeacher.setText(school.getTeachQuality());
        }
        // This local list shadows the field. When CollectionUtils reports it empty, an empty list
        // is substituted so setData gets a list rather than the raw value, and the teacher views
        // keep their layout visibility.
        List<Teacher> teacherList = school.getExcellentTeachers();
        if (CollectionUtils.isEmpty(teacherList)) {
            teacherList = Collections.emptyList();
        } else {
            lvTeacher.setVisibility(View.VISIBLE);
            findViewById(R.id.lyTeacherList).setVisibility(View.VISIBLE);
        }
        teacherAdapter.setData(teacherList);
        teacherAdapter.notifyDataSetChanged();
        // Click listeners are attached only here, so the gallery cannot be opened unless at least
        // one image URL exists. The activity itself receives the clicks through onClick.
        if (!TextUtils.isEmpty(school.getImageList())) {
            tvImageCount.setOnClickListener(this);
            ivFrontImage.setOnClickListener(this);
            String[] images = school.getImageList().split(";");
            // Uses the same split as the count label, so the indicator total and the number of
            // pages always match the label.
            totalImageCount = images.length;
            for (int i = 0; i < totalImageCount; i++) {
                PhotoView photoView = new PhotoView(MySchoolActivity.this);
                // Each page fills the pager in both directions, and FIT_CENTER shows the whole
                // image inside it.
                photoView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT
                        , AbsListView.LayoutParams.FILL_PARENT));
                photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ImageLoader.getInstance().displayImage(images[i], photoView);
                photoView.enable();
                photoViewList.add(photoView);
                // Tapping a photo closes the full-screen gallery
                photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same closing steps as onBackPressed: hide the gallery, leave full
                        // screen, go back to the first page.
                        lyParent.setVisibility(View.GONE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        vpPhoto.setCurrentItem(0);
                        // Every page is reset and redrawn, not just the visible one, because
                        // off-screen pages stay attached and would keep their state.
                        for (PhotoView pv : photoViewList) {
                            pv.reset();
                            pv.invalidate();
                        }
                    }
                });
            }
            // onPageSelected updates the text only after a page change, so the starting page's
            // text is set here.
            tvIndicator.setText(String.format(indicatorText, 1, totalImageCount));
            // Tells the pager that getCount has grown from 0 so it builds the new pages.
            vpPhoto.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Splits the score into whole stars and an optional half star. For example, 3.6 gives star 3
     * and hasHalf true: three full stars and a half star on the fourth. 5.5 lands in case 5, which
     * ignores the half. An integer part outside 0–5 matches no case and changes nothing.
     */
    private void setSchoolStar(float score) {
        int star = (int) score;
        boolean hasHalf = (score - star) >= 0.5f ? true : false;
        Log.e(TAG, "star:" + star);
        Log.e(TAG, "hasHalf" + hasHalf);
        switch (star) {
            case 0:
                break;
            case 1:
                ivStar1.setImageResource(R.drawable.icon_school_star);
                if (hasHalf) {
                    ivStar2.setImageResource(R.drawable.icon_halfstar);
                }
                break;
            case 2:
                ivStar1.setImageResource(R.drawable.icon_school_star);
                ivStar2.setImageResource(R.drawable.icon_school_star);
                if (hasHalf) {
                    ivStar3.setImageResource(R.drawable.icon_halfstar);
                }
                break;
            case 3:
                ivStar1.setImageResource(R.drawable.icon_school_star);
                ivStar2.setImageResource(R.drawable.icon_school_star);
                ivStar3.setImageResource(R.drawable.icon_school_star);
                if (hasHalf) {
                    ivStar4.setImageResource(R.drawable.icon_halfstar);
                }
                break;
            case 4:
                ivStar1.setImageResource(R.drawable.icon_school_star);
                ivStar2.setImageResource(R.drawable.icon_school_star);
                ivStar3.setImageResource(R.drawable.icon_school_star);
                ivStar4.setImageResource(R.drawable.icon_school_star);
                if (hasHalf) {
                    ivStar5.setImageResource(R.drawable.icon_halfstar);
                }
                break;
            case 5:
                ivStar1.setImageResource(R.drawable.icon_school_star);
                ivStar2.setImageResource(R.drawable.icon_school_star);
                ivStar3.setImageResource(R.drawable.icon_school_star);
                ivStar4.setImageResource(R.drawable.icon_school_star);
                ivStar5.setImageResource(R.drawable.icon_school_star);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvImageCount:
            case R.id.ivFrontImage:
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                lyParent.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Serves the prebuilt PhotoViews as pages; the page object is the view itself, so
     * isViewFromObject compares by identity.
     */
    private class PhotoPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return photoViewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object page;
            // Guards the empty case so no index lookup happens before refreshUI has filled the
            // list.
            if (photoViewList.size() == 0)
                page = null;
            else {
                container.addView(photoViewList.get(position));
                page = photoViewList.get(position);
            }
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; it stays in photoViewList and is added again when the pager
            // asks for that position.
            container.removeView((View) object);
        }
    }

    @Override
    public void onBackPressed() {
        // While the gallery is open, back only closes it; a further press finishes the activity.
        if (lyParent.getVisibility() == View.VISIBLE) {
            lyParent.setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            vpPhoto.setCurrentItem(0);
            for (PhotoView pv : photoViewList) {
                pv.reset();
                pv.invalidate();
            }
        } else {
            this.finish();
        }
    }
}
