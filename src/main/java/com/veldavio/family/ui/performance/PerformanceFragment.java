/*
 * Shows a child's weekly behaviour pages and homework list, fetched from a server with Volley, in
 * a ListView whose header holds a swipeable behaviour pager. The child, profile and access token
 * come from PreferenceManager in onCreateView, and are read again in onResume and by the static
 * handler's message 1. Once the child's check status is PASS, queryStudentBehavior loads the
 * behaviour, which processBehavior turns into pager pages, and the current homework set, which
 * processHomework shows. Pulling up from the bottom makes queryHomeWorkList append another set,
 * keyed by the begin date of the last entry in homeworkList. Tapping a question's status icon
 * sends the toggled state through postStatus and, on success, flips the flag in homeworkList,
 * whose objects the adapter's copy shares.
 */
package com.veldavio.family.ui.performance;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.widgets.refresh.view.SwipyRefreshLayout;
import com.veldavio.common.widgets.refresh.view.SwipyRefreshLayoutDirection;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.DateTimeUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.common.utils.UnitConvertUtils;
import com.veldavio.common.widgets.FullListView;
import com.veldavio.family.R;
import com.veldavio.family.bean.AllHomeWork;
import com.veldavio.family.bean.Child;
import com.veldavio.family.bean.Homework;
import com.veldavio.family.bean.Question;
import com.veldavio.family.bean.Standard;
import com.veldavio.family.bean.StudentBehavior;
import com.veldavio.family.bean.UserProfile;
import com.veldavio.family.ui.BaseFragment;
import com.veldavio.family.ui.PreviewPictureActivity;
import com.veldavio.family.widgets.WrapContentViewPager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class PerformanceFragment extends BaseFragment implements SwipyRefreshLayout.OnRefreshListener {

    private static final String TAG = PerformanceFragment.class.getSimpleName();
    private SwipyRefreshLayout mSwipyRefreshLayout;
    private int startIndex = 1;
    /**
     * Option codes passed to dataOption: TOP_REFRESH empties homeworkList before loading, and
     * BOTTOM_REFRESH keeps it so the new result is appended.
     */
    private final int TOP_REFRESH = 1;
    private final int BOTTOM_REFRESH = 2;
    private ViewPager vpPerformance;
    private RoundedImageView rivAvatar;
    private List<View> viewList = new ArrayList<>();
    /**
     * Set once, when the fragment object is created; onResume compares it with the current time to
     * decide whether a full day has passed and the data should be reloaded.
     */
    private DateTime currentDate = DateTime.now();
    private LayoutInflater layoutInflater;
    /**
     * Last behaviour list parsed from the server; it is replaced only when a response carries a
     * non-empty behavior string, so an empty one re-renders the previous list.
     */
    private List<StudentBehavior> behaviorList = new ArrayList<>();
    /**
     * Master homework list, one AllHomeWork per loaded set, in load order. The adapter holds a
     * shallow copy, so indices match and the element objects are shared, which is what lets
     * postStatus mutate a question here and see it after notifyDataSetChanged.
     */
    private List<AllHomeWork> homeworkList = new ArrayList<>();
    private CommonAdapter<AllHomeWork> homeworkAdapter;
    private ProgressDialog progressDialog;
    private String accessToken;
    private Child child;
    private UserProfile userProfile;
    private DateTimeFormatter dateFormatter =  DateTimeFormat.forPattern("yyyy-MM-dd");
    /**
     * True once the stored child's check status equals PASS (ignoring case). Nothing in this class
     * sets it back to false, and every network load is gated on it.
     */
    private boolean hasReviewed = false;
    /**
     * Set after the first successful behaviour query, so onResume does not reload on every resume
     * while the day is unchanged.
     */
    private boolean hasLoaded = false;
    private ListView lvHomework;
    /**
     * Pixel width of the display and the computed side of each square homework picture, both
     * filled in onCreateView before any list row is bound.
     */
    private int screenWidth = 0;
    private int homeworkImageWidth = 0;
    private TextView tvNoHomework;

    /**
     * Public and static, and replaced on every onCreateView, so it always points at the handler of
     * the most recently created view. what 1 reloads the child and re-queries everything after 400
     * ms; what 2 carries an avatar URL in obj.
     */
    public static Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The state-colour flag is set before super.onCreate runs.
        setIsNeedChangeStateColor(true);
        super.onCreate(savedInstanceState);
        Log.e(TAG,"PerformanceFragment onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG,"PerformanceFragment onCreateView");
        long curTime = System.currentTimeMillis();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        // Three pictures share the screen width left after 120dp of padding and gaps. For example,
        // on a 1080px screen where 120dp maps to 360px, each picture is (1080 - 360) / 3 = 240px
        // square.
        homeworkImageWidth = (int)((screenWidth-UnitConvertUtils.dip2px(getActivity(),120))/3.0);
        View view = super.onCreateView(inflater, R.layout.fragment_performance, container, false);
        setHeadTitle(getString(R.string.header_performance));
        setHeadTitleColor(getResources().getColor(R.color.z1));
        setHeadBackgroundColor(getResources().getColor(android.R.color.white));
        // The token is sent as the accessToken header on every request below; an empty default
        // together with a missing child or profile triggers the login toast and closes the
        // activity.
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        child = PreferenceManager.getInstance().get("child", Child.class);
        userProfile = PreferenceManager.getInstance().get("userProfile", UserProfile.class);
        layoutInflater = LayoutInflater.from(getActivity());

        if(TextUtils.isEmpty(accessToken) || child == null || userProfile ==null){
            CommonUtils.showToast(getActivity(), "请先登录后再进行操作");
            getActivity().finish();
        }

        // Review state is decided once here and refreshed in onResume and in handler message 1;
        // while it is false the fragment shows only a placeholder page and no query is made.
        if(child != null && "PASS".equalsIgnoreCase(child.getCheckStatus())) {
            hasReviewed = true;
        }
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("正在查询");
        progressDialog.setCanceledOnTouchOutside(false);
        lvHomework = (ListView)view.findViewById(R.id.lvHomework);
        initSwipyRefresh(view);

        // Message 1 re-reads the child because its review state may have changed since
        // onCreateView, then clears homeworkList before re-querying, so the homework response
        // starts from an empty list rather than appending to old sets.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                Log.e(TAG,"刷新个人表现---------------");
                switch (msg.what) {
                    case 1:
                        child = PreferenceManager.getInstance().get("child", Child.class);
                        if(child != null && "PASS".equalsIgnoreCase(child.getCheckStatus())) {
                            hasReviewed = true;
                        }
                        // The re-query is posted 400 ms later on a new Handler, so it runs on the
                        // thread that handled the message, after the current message finishes.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(homeworkList != null) {
                                    homeworkList.clear();
                                }
                                queryStudentBehavior();
                            }
                        }, 400);
                        break;
                    // rivAvatar is the avatar view of the last page built by processBehavior,
                    // because that loop overwrites it for each page, so only that page's avatar is
                    // replaced.
                    case 2:
                        String avatar = (String) msg.obj;
                        ImageLoader.getInstance().displayImage(avatar, rivAvatar);
                        break;
                }

            }
        };
        // The list header is built in code: the behaviour pager, then the homework caption row,
        // then the empty-homework label, stacked vertically and scrolling with the homework rows.
        LinearLayout headerView = new LinearLayout(getActivity());
        headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        headerView.setClipChildren(false);
        headerView.setOrientation(LinearLayout.VERTICAL);

        // Caption row 39dp tall, with its icon and text centred horizontally and aligned to the
        // bottom so they sit just above the first homework row.
        LinearLayout llHomeworkTips = new LinearLayout(getActivity());
        llHomeworkTips.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UnitConvertUtils.dip2px(getActivity(),39)));
        llHomeworkTips.setOrientation(LinearLayout.HORIZONTAL);
        llHomeworkTips.setGravity(Gravity.CENTER|Gravity.BOTTOM);
        ImageView ivHomework = new ImageView(getActivity());
        LinearLayout.LayoutParams vLayoutParams = new LinearLayout.LayoutParams(UnitConvertUtils.dip2px(getActivity(),16),UnitConvertUtils.dip2px(getActivity(),16));
        ivHomework.setLayoutParams(vLayoutParams);
        ivHomework.setImageResource(R.drawable.icon_homework);

        TextView tvHomeworkTips = new TextView(getActivity());
        tvHomeworkTips.setTextSize(14);
        tvHomeworkTips.setTextColor(getResources().getColor(R.color.z3));
        LinearLayout.LayoutParams tvLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvLayoutParams.setMargins(UnitConvertUtils.dip2px(getActivity(),5),0,0,0);
        tvHomeworkTips.setLayoutParams(tvLayoutParams);
        tvHomeworkTips.setText("家庭作业");
        llHomeworkTips.addView(ivHomework);
        llHomeworkTips.addView(tvHomeworkTips);

        // WrapContentViewPager sizes itself to its content inside the header. Clipping is off so
        // neighbouring pages can show in the 17dp side margins and the 12dp page gap.
        vpPerformance = new WrapContentViewPager(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(UnitConvertUtils.dip2px(getActivity(),17),UnitConvertUtils.dip2px(getActivity(),10),UnitConvertUtils.dip2px(getActivity(),17),0);
        vpPerformance.setLayoutParams(layoutParams);
        vpPerformance.setClipChildren(false);
        // Keeps up to six pages on each side of the current one attached, so swiping between weeks
        // does not rebuild their views.
        vpPerformance.setOffscreenPageLimit(6);
        vpPerformance.setPageMargin(UnitConvertUtils.dip2px(getActivity(),12));
        headerView.addView(vpPerformance);
        headerView.addView(llHomeworkTips);
        lvHomework.addHeaderView(headerView);
        lvHomework.setHeaderDividersEnabled(false);
        // A 1px footer is added after the rows.
        View footView = new View(getActivity());
        footView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1));
        lvHomework.addFooterView(footView);

        // Shown when the behaviour response has no homework, or with different text while the
        // child is not yet reviewed; it is added last so it appears below the caption row.
        tvNoHomework = new TextView(getActivity());
        tvNoHomework.setVisibility(View.GONE);
        tvNoHomework.setText("今日还没有布置作业");
        LinearLayout.LayoutParams homeworkLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UnitConvertUtils.dip2px(getActivity(),100));
        homeworkLayoutParams.setMargins(UnitConvertUtils.dip2px(getActivity(),17),UnitConvertUtils.dip2px(getActivity(),10),UnitConvertUtils.dip2px(getActivity(),17),0);
        tvNoHomework.setLayoutParams(homeworkLayoutParams);
        tvNoHomework.setBackgroundResource(R.drawable.bg_corner_white);
        tvNoHomework.setGravity(Gravity.CENTER);
        tvNoHomework.setTextColor(getResources().getColor(R.color.z3));

        headerView.addView(tvNoHomework);
        Log.e(TAG,TAG+" onCreateView cost :"+(System.currentTimeMillis()-curTime));
        // Unreviewed children get a single placeholder page showing the child's avatar, or the
        // profile's default avatar when there is no child, and the homework list stays empty.
        if(!hasReviewed) {
            tvNoHomework.setVisibility(View.VISIBLE);
            tvNoHomework.setText("暂未发布作业");
            View performView = layoutInflater.inflate(R.layout.vp_item_performance_no_review, null);
            String avatar = "";
            if(child != null) {
                avatar = child.getAvatar();
            } else if(userProfile != null) {
                avatar = userProfile.getDefaultAvatar();
            }
            ImageLoader.getInstance().displayImage(avatar, (ImageView) performView.findViewById(R.id.ivAvatar));
            viewList.add(performView);
            // The same pager adapter serves the placeholder and the real pages, since both come
            // from viewList; processBehavior later clears viewList and refills it.
            vpPerformance.setAdapter(pagerAdapter);
            pagerAdapter.notifyDataSetChanged();
        }
        // The adapter is set on the list last, after the header and footer have been added.
        initAdapter();
        return view;
    }

    /**
     * Registers this fragment as the refresh listener; onRefresh acts only on the bottom
     * direction.
     */
    private void initSwipyRefresh(View view) {
        mSwipyRefreshLayout = (SwipyRefreshLayout) view
                .findViewById(R.id.main_SwipyRefreshLayout);
        mSwipyRefreshLayout.setOnRefreshListener(this);
        mSwipyRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.blue));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }


    /**
     * Both parameters are ignored. The query date is today as yyyy-MM-dd when homeworkList is
     * empty, otherwise the begin date of the last set already loaded, so each pull asks for sets
     * relative to what is already shown.
     */
    private void addListData(List<AllHomeWork> informList, int index) {
        String hwBeginDate = DateTimeUtils.getInstance().DateToString(new Date(),"yyyy-MM-dd");
        if(!CollectionUtils.isEmpty(homeworkList) && homeworkList.size()>0) {
            hwBeginDate = homeworkList.get(homeworkList.size()-1).getHwBeginDate();
        }
        queryHomeWorkList(hwBeginDate);
    }

    /**
     * index is only passed through to addListData, which does not use it. The spinner is stopped
     * right after the request is queued, not when the response arrives.
     */
    private void dataOption(int option, final int index) {
        switch (option) {
            case TOP_REFRESH:
                homeworkList.clear();
                break;
            case BOTTOM_REFRESH:
                break;
        }
        addListData(homeworkList, index);
        mSwipyRefreshLayout.setRefreshing(false);
    }

    // 重写刷新方法
    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // A pull from the top does nothing here; only a bottom pull loads more homework, without
        // clearing the current list.
        if (direction.equals(SwipyRefreshLayoutDirection.BOTTOM)) {
            dataOption(BOTTOM_REFRESH, 0);
        }
    }

    /**
     * The adapter starts empty; processHomework later replaces its data with a copy of
     * homeworkList. Each row is one AllHomeWork set, and convert builds its question views by hand
     * on every bind.
     */
    private void initAdapter() {
        homeworkAdapter = new CommonAdapter<AllHomeWork>(getActivity(), new ArrayList<AllHomeWork>(), R.layout.listview_item_homework) {
            @Override
            public void convert(ViewHolder holder, final AllHomeWork allHomeWork) {
                // A set with no homework entries hides its whole frame, so its row collapses
                // instead of showing an empty card.
                View view = holder.getView(R.id.flHomework);
                if(CollectionUtils.isEmpty(allHomeWork.getHomeworkList())){
                    view.setVisibility(View.GONE);
                }else{
                    view.setVisibility(View.VISIBLE);
                    holder.setText(R.id.tvTitle,allHomeWork.getDateAlias());
                    // Dates arrive as yyyy-MM-dd and are shown as MM.dd. A set whose begin and end
                    // are equal is a one-day set and shows a single date, otherwise it shows the
                    // range joined by a tilde.
                    String beginTime = DateTimeUtils.getInstance().stringDateToStringData("yyyy-MM-dd","MM.dd",allHomeWork.getHwBeginDate());
                    String endTime = DateTimeUtils.getInstance().stringDateToStringData("yyyy-MM-dd","MM.dd",allHomeWork.getHwEndDate());
                    boolean isOneDay = false;
                    if(beginTime.equals(endTime)){
                        holder.setText(R.id.tvTime,beginTime);
                        isOneDay = true;
                    }else{
                        holder.setText(R.id.tvTime,beginTime+"~"+endTime);
                    }
                    // A set counts as history unless it covers today. History sets are greyed out
                    // and their status icons cannot be tapped.
                    boolean isHistory = true;
                    if(isOneDay){
                        if(DateTimeUtils.getInstance().isToday(allHomeWork.getHwBeginDate())){
                            isHistory = false;
                        }
                    }else{

                        // Both dates and now are converted to LocalDate so only calendar days
                        // count. For example, a set that began two days ago and ends tomorrow
                        // gives beginDays = 2 and days = -1, which is current; one that ended
                        // yesterday gives days = 1, which is history.
                        DateTime dateTime = DateTime.parse(allHomeWork.getHwEndDate(), dateFormatter);
                        DateTime beginDate = DateTime.parse(allHomeWork.getHwBeginDate(), dateFormatter);
                        DateTime time = DateTime.now();
                        Days days = Days.daysBetween(new LocalDate(dateTime), new LocalDate(time));
                        Days beginDays = Days.daysBetween(new LocalDate(beginDate), new LocalDate(time));
                        if(days.getDays()<=0 && beginDays.getDays()>=0){
                            isHistory = false;
                        }
                    }

                    // Only a one-day set for today has its server title replaced with a fixed
                    // today label; current multi-day sets keep the dateAlias title.
                    if(isOneDay && !isHistory){
                        holder.setText(R.id.tvTitle,"今日作业");
                    }
                    holder.setTextColor(R.id.tvTitle,isHistory?getResources().getColor(R.color.z3):getResources().getColor(R.color.z1));
                    holder.setTextColor(R.id.tvTime,isHistory?getResources().getColor(R.color.z3):getResources().getColor(R.color.z1));
                    LinearLayout llHomework = holder.getView(R.id.llHomework);
                    llHomework.setVisibility(View.VISIBLE);
                    // Old children are removed first, so binding a row view again does not stack
                    // new question views on top of the ones from a previous set.
                    llHomework.removeAllViews();
                    for(int i=0;i<allHomeWork.getHomeworkList().size();i++){
                        Homework homework = allHomeWork.getHomeworkList().get(i);
                        for(int j=0;j<homework.getQuestion().size();j++){
                            final Question question = homework.getQuestion().get(j);
                            // The first question of each homework entry is preceded by a course
                            // heading, which groups that entry's questions under one subject
                            // label.
                            if(j == 0){
                                TextView tvCourse = new TextView(getActivity());
                                tvCourse.setText(homework.getCourse());
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                layoutParams.setMargins(UnitConvertUtils.dip2px(getActivity(),13),UnitConvertUtils.dip2px(getActivity(),10),0,0);
                                tvCourse.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                                tvCourse.setTextColor(isHistory?getResources().getColor(R.color.z3):getResources().getColor(R.color.z1));
                                tvCourse.setTextSize(15.0f);
                                tvCourse.setLayoutParams(layoutParams);
                                llHomework.addView(tvCourse);
                            }
                            View vHomeworkItem = LayoutInflater.from(getActivity()).inflate(R.layout.listview_item_homework_item_course,llHomework,false);
                            // The last question of each entry gets 10dp above it and extra space
                            // below: 20dp after the final entry of the set and 10dp between
                            // entries. The cast works because the item is inflated with llHomework
                            // as parent and attachToRoot false, so its layout params are
                            // LinearLayout ones.
                            if(j == homework.getQuestion().size()-1){
                                int marginBottom = UnitConvertUtils.dip2px(getActivity(),i ==  allHomeWork.getHomeworkList().size()-1? 20:10);
                                LinearLayout.LayoutParams homeworkLayoutParams = (LinearLayout.LayoutParams)vHomeworkItem.getLayoutParams();
                                homeworkLayoutParams.setMargins(0,UnitConvertUtils.dip2px(getActivity(),10),0,marginBottom);
                                vHomeworkItem.setLayoutParams(homeworkLayoutParams);
                            }
                            llHomework.addView(vHomeworkItem);
                            ImageView ivFinishStatus = (ImageView)vHomeworkItem.findViewById(R.id.ivFinishStatus);
                            // History questions show a finished or unfinished icon and lose any
                            // click listener left over from an earlier binding; current questions
                            // show finished or in-progress and toggle on tap.
                            if(isHistory){
                                ivFinishStatus.setImageResource(question.isFinishStatus()? R.drawable.icon_finished : R.drawable.icon_unfinished);
                                ivFinishStatus.setOnClickListener(null);
                            }else{
                                ivFinishStatus.setImageResource(question.isFinishStatus()? R.drawable.icon_finished : R.drawable.icon_doing);
                                // The row position and the entry and question indices are captured
                                // so postStatus can find the same question in homeworkList; this
                                // relies on homeworkList and the adapter data having the same
                                // order.
                                final int allHomeWorkPosition = holder.getPosition();
                                final int homeworkIndex = i;
                                final int questionIndex = j;
                                ivFinishStatus.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        postStatus(!question.isFinishStatus(),question.getHomeworkId(),allHomeWorkPosition,homeworkIndex,questionIndex);
                                    }
                                });
                            }

                            LinearLayout llPics = (LinearLayout)vHomeworkItem.findViewById(R.id.llPics);
                            TextView tvQuestion = (TextView)vHomeworkItem.findViewById(R.id.tvQuestion);
                            RelativeLayout.LayoutParams picLayoutParams = (RelativeLayout.LayoutParams) llPics.getLayoutParams();
                            // Without a title the text is hidden and the picture strip loses its
                            // top margin, so the pictures start at the top of the item.
                            if(StringUtils.isEmpty(question.getTitle())){
                                picLayoutParams.setMargins(UnitConvertUtils.dip2px(getActivity(),12),0,UnitConvertUtils.dip2px(getActivity(),20),0);
                                tvQuestion.setVisibility(View.GONE);
                            }else{
                                tvQuestion.setText(question.getTitle());
                                tvQuestion.setTextColor((isHistory || question.isFinishStatus())? getResources().getColor(R.color.z3):getResources().getColor(R.color.z1));
                                picLayoutParams.setMargins(UnitConvertUtils.dip2px(getActivity(),12),UnitConvertUtils.dip2px(getActivity(),10),UnitConvertUtils.dip2px(getActivity(),20),0);
                            }
                            // The picture field holds several URLs separated by semicolons; an
                            // empty field leaves the list empty and hides the strip.
                            String[] picture = null;
                            if(!StringUtils.isEmpty(question.getPicture())){
                               picture = question.getPicture().split(";");
                            }
                            final List<String> pictureList = new ArrayList<String>();
                            if(picture !=null){
                                for(int k=0;k<picture.length;k++){
                                    pictureList.add(picture[k]);
                                }
                            }
                            if(CollectionUtils.isEmpty(pictureList)){
                                llPics.setVisibility(View.GONE);
                            }else{
                                llPics.setVisibility(View.VISIBLE);
                                for(int h=0;h<pictureList.size();h++) {
                                    ImageView ivPic = new ImageView(getActivity());
                                    final int position = h;
                                    // Each picture is a homeworkImageWidth square; every picture
                                    // after the first gets a 10dp left gap, which together with
                                    // the padding fits three per screen width.
                                    LinearLayout.LayoutParams ivLayoutParams = new LinearLayout.LayoutParams(homeworkImageWidth,homeworkImageWidth);
                                    if(h != 0) {
                                        ivLayoutParams.setMargins(UnitConvertUtils.dip2px(getActivity(),10),0,0,0);
                                    }
                                    ivPic.setLayoutParams(ivLayoutParams);
                                    ivPic.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    ImageLoader.getInstance().displayImage(pictureList.get(h), ivPic);
                                    // The preview gets the whole picture list plus the tapped
                                    // index, so it can open at that picture and page through the
                                    // others.
                                    ivPic.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(getActivity(), PreviewPictureActivity.class);
                                            intent.putExtra("imagePaths", (Serializable) pictureList);
                                            intent.putExtra("isFromGrowAlbum",false);
                                            intent.putExtra("position", position);
                                            startActivity(intent);
                                        }
                                    });
                                    llPics.addView(ivPic);
                                }
                            }
                        }
                    }
                }

            }
        };
        lvHomework.setAdapter(homeworkAdapter);
    }

    /**
     * The spinner is shown before the child check. The response gives a resultData string that is
     * itself JSON, holding a behavior array and a homework object, each kept as a string for
     * JsonUtils to map.
     */
    private void queryStudentBehavior() {

        // Dismissed in both the success and the error listener.
        progressDialog.show();
        if (child == null) {
            CommonUtils.showToast(getActivity(), "请先登录后再进行操作");
            getActivity().finish();
        } else {
            // childId is the only query parameter; the token goes in the header set below.
            String requestUrl = String.format("https://app-server.example:21410/v3/app/behavior?childId=%s", child.getChildId());
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, requestUrl, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObj) {
                            progressDialog.dismiss();
                            Log.e(TAG, "Query student behavior result:" + jsonObj.toString());
                            boolean resultStatus;
                            String errorMessage;
                            String behavior = "";
                            String homework = "";
                            try {
                                resultStatus = jsonObj.getBoolean("resultStatus");
                                String resultData = jsonObj.getString("resultData");
                                errorMessage = jsonObj.getString("errorMessage");
                                // Missing or null inner keys leave behavior and homework as empty
                                // strings, which later means keep the old behaviour list and show
                                // the empty-homework label.
                                if (!StringUtils.isEmpty(resultData)) {
                                    JSONObject jsonObject = new JSONObject(resultData);
                                    if (!jsonObject.isNull("behavior")) {
                                        behavior = jsonObject.getString("behavior");
                                    }
                                    if (!jsonObject.isNull("homework")) {
                                        homework = jsonObject.getString("homework");
                                        Log.e(TAG,"homework"+homework);
                                    }
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "Query student behavior falied.", e);
                                CommonUtils.showToast(getActivity(), "服务器异常");
                                // A missing top-level key lands here, and the method returns
                                // before any state changes.
                                return;
                            }

                            if (!resultStatus) {
                                if(isAdded()) {
                                    CommonUtils.showToast(getActivity(), errorMessage);
                                }
                            } else {
                                // Marked as loaded even when the lists come back empty, so
                                // onResume will not re-query until the day changes.
                                hasLoaded = true;
                                // behaviorList is rebuilt into pages whether or not it changed;
                                // processBehavior clears viewList first, so pages never pile up.
                                if (!StringUtils.isEmpty(behavior)) {
                                    behaviorList = JsonUtils.json2list(behavior, StudentBehavior.class);
                                }
                                processBehavior(behaviorList);
                                AllHomeWork parsedHomework = null;
                                if (!StringUtils.isEmpty(homework)) {
                                    parsedHomework = JsonUtils.json2obj(homework, AllHomeWork.class);
                                }
                                // The current set replaces everything in homeworkList, so after
                                // this call the list holds exactly one set and any older sets
                                // appended before are dropped.
                                if (parsedHomework != null && !CollectionUtils.isEmpty(parsedHomework.getHomeworkList())) {
                                    tvNoHomework.setVisibility(View.GONE);
                                    if(homeworkList == null) {
                                        homeworkList = new ArrayList<AllHomeWork>();
                                    } else {
                                        homeworkList.clear();
                                    }
                                    homeworkList.add(parsedHomework);
                                    processHomework(homeworkList);
                                } else {
                                    // With no current homework the label is shown and
                                    // processHomework is not called.
                                    tvNoHomework.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    progressDialog.dismiss();
                    Log.e(TAG, "Query student behavior falied.", e);
                    if(isAdded()) {
                        CommonUtils.showToast(getActivity(), "网络异常");
                    }
                }
            }) {
                // Same header scheme as the other requests: only the stored access token is sent.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("accessToken", accessToken);
                    return headers;
                }
            };
            requestQueue.add(request);
        }
    }

    /**
     * Fetches one set for the given begin date and appends it to homeworkList. Unlike
     * queryStudentBehavior it shows no spinner, and it reads resultData directly as the
     * AllHomeWork JSON.
     */
    private void queryHomeWorkList(String hwBeginDate){
        if (child == null) {
            CommonUtils.showToast(getActivity(), "请先登录后再进行操作");
            getActivity().finish();
        } else {
            String requestUrl = String.format("https://app-server.example:21410/v3/app/homework?childId=%s&hwBeginDate=%s", child.getChildId(),hwBeginDate);
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, requestUrl, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObj) {
                            Log.e(TAG, "Query homework list result:" + jsonObj.toString());
                            boolean resultStatus;
                            String resultData;
                            String errorMessage;
                            try {
                                resultStatus = jsonObj.getBoolean("resultStatus");
                                resultData = jsonObj.getString("resultData");
                                errorMessage = jsonObj.getString("errorMessage");
                            } catch (JSONException e) {
                                Log.e(TAG, "Query student behavior falied.", e);
                                CommonUtils.showToast(getActivity(), "服务器异常");
                                return;
                            }
                            // A false resultStatus shows the server's errorMessage, but only while
                            // the fragment is attached, since getActivity would otherwise be null.
                            if (!resultStatus) {
                                if(isAdded()) {
                                    CommonUtils.showToast(getActivity(), errorMessage);
                                }
                            } else {
                                AllHomeWork parsedHomework = null;
                                if (!StringUtils.isEmpty(resultData)) {
                                    parsedHomework = JsonUtils.json2obj(resultData, AllHomeWork.class);
                                }
                                // Each success adds one set at the end, and the adapter gets a
                                // fresh copy of the whole list.
                                if (parsedHomework != null) {
                                    if(homeworkList == null) {
                                        homeworkList = new ArrayList<>();
                                    }
                                    homeworkList.add(parsedHomework);
                                    processHomework(homeworkList);
                                } else {
                                    // An empty or unparsable resultData is reported as no more
                                    // history rather than as an error.
                                    CommonUtils.showToast(getActivity(), "没有更多历史作业");
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    Log.e(TAG, "Query student behavior falied.", e);
                    if(isAdded()) {
                        CommonUtils.showToast(getActivity(), "网络异常");
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("accessToken", accessToken);
                    return headers;
                }
            };
            requestQueue.add(request);
        }
    }

    /**
     * The three positions index homeworkList, then the set's homework list, then that homework's
     * questions; they must still point at the same question when the response arrives, or another
     * question's flag is changed.
     */
    private void postStatus(final boolean finishStatus, final int homeworkId, final  int allHomeWorkPosition, final  int homeWorkPosition, final  int questionPosition) {
        Map<String,Object> paramsMap = new HashMap<>();
        paramsMap.put("childId", child.getChildId());
        paramsMap.put("homeworkId", homeworkId);
        String status;
        if(finishStatus) {
            status = "true";
        } else {
            status = "false";
        }
        paramsMap.put("finishStatus",status);
        // The body carries childId, homeworkId and finishStatus, with the boolean sent as the
        // string true or false.
        JSONObject jsonObj = new JSONObject(paramsMap);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://app-server.example:21410/v3/app/homework/status", jsonObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        Log.e(TAG, "post collect result:" + jsonObj.toString());
                        boolean resultStatus;
                        String errorMessage;
                        try {
                            resultStatus = jsonObj.getBoolean("resultStatus");
                            jsonObj.getString("resultData");
                            errorMessage = jsonObj.getString("errorMessage");
                        } catch (JSONException e) {
                            Log.e(TAG, "Query class week task detail failed.", e);
                            return;
                        }

                        if (!resultStatus) {
                            CommonUtils.showToast(getActivity(), errorMessage);
                        } else {
                            // The local flag is changed only after the server confirms, so a
                            // failed request leaves the icon as it was.
                            if (finishStatus) {
                                CommonUtils.showToast(getActivity(), "完成作业");
                                homeworkList.get(allHomeWorkPosition).getHomeworkList().get(homeWorkPosition).getQuestion().get(questionPosition).setFinishStatus(true);
                            } else {
                                CommonUtils.showToast(getActivity(), "取消完成作业");
                                homeworkList.get(allHomeWorkPosition).getHomeworkList().get(homeWorkPosition).getQuestion().get(questionPosition).setFinishStatus(false);
                            }
                            // Works because the adapter's copy holds the same AllHomeWork objects
                            // as homeworkList, so the next convert sees the new flag and redraws
                            // the icon and title colour.
                            homeworkAdapter.notifyDataSetChanged();

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                CommonUtils.showToast(getActivity(), "网络异常");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        requestQueue.add(request);

    }

    /**
     * Serves the pages held in viewList. getCount follows viewList, so clearing and refilling the
     * list and then calling notifyDataSetChanged rebuilds the pager.
     */
    private PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Log.e(TAG, "destoryItem:"+position);
            // The guard skips removal when viewList has already shrunk below the position being
            // destroyed, which happens after processBehavior clears and refills it.
            if(position <= viewList.size() - 1) {
                container.removeView(viewList.get(position));
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.e(TAG, "instantiateItem:"+position);
            // With no pages, instantiateItem returns null instead of indexing into an empty list.
            if(viewList.size() == 0){
                return null;
            }else{
                container.addView(viewList.get(position));
                return viewList.get(position);
            }

        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager treat every page as gone on
            // notifyDataSetChanged, so all pages are destroyed and instantiated again from the
            // current viewList.
            return POSITION_NONE;
        }
    };

    /**
     * Builds one pager page per StudentBehavior, in list order, then moves to the last page. The
     * parameter hides the field of the same name.
     */
    private void processBehavior(List<StudentBehavior> behaviorList) {
        // A null or empty list becomes an empty one, so the loop adds nothing and the pager ends
        // up with no pages.
        if (CollectionUtils.isEmpty(behaviorList)) {
            behaviorList = Collections.emptyList();
        }
        // viewList is cleared before the pages are rebuilt, which replaces the unreviewed
        // placeholder or earlier weeks.
        viewList.clear();
        for (final StudentBehavior studentBehavior : behaviorList) {
            View view = layoutInflater.inflate(R.layout.vp_item_performance, null);
            TextView tvWeek = (TextView) view.findViewById(R.id.tvWeek);
            TextView tvRange = (TextView) view.findViewById(R.id.tvRange);
            // rivAvatar is overwritten on each pass, so after the loop it holds the last page's
            // avatar, the one handler message 2 updates.
            rivAvatar = (RoundedImageView) view.findViewById(R.id.ivAvatar);
            ImageView ivPerformance = (ImageView) view.findViewById(R.id.ivPerformance);
            tvWeek.setText(studentBehavior.getWeek());
            tvRange.setText(studentBehavior.getRange());
            ImageLoader.getInstance().displayImage(studentBehavior.getAvatar(), rivAvatar);
            FullListView lvPerformance = (FullListView) view.findViewById(R.id.lvPerformance);
            // Each page lists its standards' requirement texts in a FullListView.
            CommonAdapter<Standard> adapter = new CommonAdapter<Standard>(getActivity(), studentBehavior.getStandards(), R.layout.lv_item_performance) {
                @Override
                public void convert(ViewHolder holder, Standard standard) {
                    holder.setText(R.id.tvPerformance, standard.getRequirement());
                }
            };
            lvPerformance.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // Tapping the detail area or any standard row opens PerformanceDetailActivity with
            // that week's standards; row taps just forward to the detail area's click.
            final View lyPerformanceDetail = view.findViewById(R.id.lyPerformanceDetail);
            lyPerformanceDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), PerformanceDetailActivity.class);
                    intent.putExtra("standards", (Serializable) studentBehavior.getStandards());
                    startActivity(intent);
                }
            });
            lvPerformance.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    lyPerformanceDetail.callOnClick();
                }
            });

            // The level text picks the badge. The not-evaluated level also removes both click
            // listeners and hides the more link, so such a week has no detail screen. Any other
            // text leaves the badge from the layout.
            switch (studentBehavior.getLevel()) {
                case "优":
                    ivPerformance.setImageResource(R.drawable.icon_excellent);
                    break;
                case "良":
                    ivPerformance.setImageResource(R.drawable.icon_good);
                    break;
                case "中":
                    ivPerformance.setImageResource(R.drawable.icon_medium);
                    break;
                case "未评价":
                    ivPerformance.setImageResource(R.drawable.icon_none);
                    lvPerformance.setOnItemClickListener(null);
                    lyPerformanceDetail.setOnClickListener(null);
                    view.findViewById(R.id.tvMore).setVisibility(View.GONE);
                    break;

            }
            Log.e(TAG,"viewList"+viewList.size());
            viewList.add(view);
        }
        // The adapter is set again as well as notified.
        vpPerformance.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
        // Selecting the last page is delayed 300 ms, after the pager has laid out the rebuilt
        // pages; the size check covers a list emptied meanwhile, and the jump is not animated.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(viewList.size() >0) {
                    vpPerformance.setCurrentItem(viewList.size() - 1,false);
                }
            }
        },300);

    }

    /**
     * Does nothing for a null or empty list, so the adapter keeps showing the previous data in
     * that case.
     */
    private void processHomework(List<AllHomeWork> homeworkList) {
        if(!CollectionUtils.isEmpty(homeworkList)) {
            Log.e(TAG,"process homework:"+JsonUtils.obj2json(homeworkList));
            // The adapter gets a new list holding the same element objects, so later adds to
            // homeworkList do not reach the adapter until the next call.
            List<AllHomeWork> homeworkCopy = new ArrayList<>();
            homeworkCopy.addAll(homeworkList);
            homeworkAdapter.setData(homeworkCopy);
            homeworkAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the view id and does nothing with it.
     */
    @Override
    public void onClick(View v) {
        v.getId();
    }

    /**
     * Re-reads the stored child and profile on every resume, since a child approved while the
     * fragment was paused must start loading without recreating the view.
     */
    @Override
    public void onResume() {
        super.onResume();
        child = PreferenceManager.getInstance().get("child", Child.class);
        userProfile = PreferenceManager.getInstance().get("userProfile", UserProfile.class);
        if(child != null && "PASS".equalsIgnoreCase(child.getCheckStatus())) {
            hasReviewed = true;
        }

        // Reloads when the child is reviewed and either nothing has loaded yet or at least one
        // full day has passed since the fragment was created. For example, a fragment created 25
        // hours ago gives a day count of 1, so every resume reloads from then on.
        if(((!hasLoaded && hasReviewed)) || (hasReviewed && Days.daysBetween(currentDate, DateTime.now()).getDays() != 0)) {
            // Clears homeworkList and re-queries after 100 ms on a new Handler, so the request is
            // queued after onResume returns; the same clear-then-query steps as handler message 1.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(homeworkList != null) {
                        homeworkList.clear();
                    }
                    queryStudentBehavior();
                }
            }, 100);
        }
    }

}
