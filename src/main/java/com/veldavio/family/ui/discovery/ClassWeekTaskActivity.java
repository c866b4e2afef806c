/*
 * Shows one class week task for the logged-in child: a parallax header photo, the child's finished
 * entries with photo grids, likes and comments, and an inline comment bar. Each onResume fetches
 * the task with the stored access token, swaps the entry list into the row adapter and resets the
 * photo-viewer state. Liking and commenting post to the server and, on success, patch the cached
 * entry and rebind the rows. Rows share state with the activity through fields: the comment target
 * weekTaskDetail, the last bound comment list, and a map of grid PhotoViews read by the
 * full-screen pager. A global layout listener, added in onStart and removed in onStop, resizes the
 * root content while the soft keyboard takes screen height.
 */
package com.veldavio.family.ui.discovery;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.hyphenate.easeui.utils.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.DisplayUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.UnitConvertUtils;
import com.veldavio.common.widgets.FullListView;
import com.veldavio.common.widgets.photoview.Info;
import com.veldavio.common.widgets.photoview.PhotoView;
import com.veldavio.family.FamilyApplication;
import com.veldavio.family.R;
import com.veldavio.family.bean.Child;
import com.veldavio.family.bean.ClassWeekTask;
import com.veldavio.family.bean.ClassWeekTaskDetail;
import com.veldavio.family.bean.UserProfile;
import com.veldavio.family.bean.WeekTaskComment;
import com.veldavio.family.ui.BaseActivity;
import com.veldavio.family.ui.PreviewPictureActivity;
import com.veldavio.family.widgets.ParallaxScrollView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassWeekTaskActivity extends BaseActivity {
    public static final String TITLE = "title";

    private static final String TAG = ClassWeekTaskActivity.class.getSimpleName();

    private ImageView ivTaskPhoto;
    private FullListView lvTaskDetail;
    private FullListView lvComment;
    /**
     * Starts as an empty list bound to the row adapter; after each query it is replaced by the
     * server's list, which is then handed to the adapter through setData, and postFavor edits this
     * same list in place.
     */
    private List<ClassWeekTaskDetail> taskDetailList = new ArrayList<ClassWeekTaskDetail>();
    private CommonAdapter<ClassWeekTaskDetail> taskAdapter;
    private CommonAdapter<WeekTaskComment> commentAdapter;
    private String accessToken;
    private ClassWeekTask weekTask;
    private Child child;
    private ProgressDialog progressDialog;
    private String title;
    private TextView tvTitle;
    private View lyHeader;
    private RelativeLayout lyTitle;
    /**
     * Entry the comment bar posts to. Only a row's comment icon sets it, and the send button reads
     * it.
     */
    private ClassWeekTaskDetail weekTaskDetail;
    private EditText etComment;
    private RelativeLayout rlComment;
    private TextView tvSend;
    private UserProfile userProfile;
    private InputMethodManager inputMethodManager;
    private ParallaxScrollView scrollView;
    /**
     * Layout params of the root content view; the keyboard listener rewrites their height and then
     * requests a new layout.
     */
    private FrameLayout.LayoutParams lp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_week_task);

        // Both values come from stored preferences; if either is missing the user gets a toast and
        // the activity finishes.
        userProfile = PreferenceManager.getInstance().get("userProfile", UserProfile.class);
        child = PreferenceManager.getInstance().get("child", Child.class);
        if(child == null || userProfile == null) {
            CommonUtils.showToast(ClassWeekTaskActivity.this, "请重新登录");
            finish();
        }
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        ivTaskPhoto = (ImageView) findViewById(R.id.ivTaskPhoto);
        lvTaskDetail = (FullListView) findViewById(R.id.lvTaskDetail);
        lyHeader = findViewById(R.id.lyHeader);
        lyTitle = (RelativeLayout)findViewById(R.id.lyTitle);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        etComment = (EditText) findViewById(R.id.etComment);
        rlComment = (RelativeLayout) findViewById(R.id.rlComment);
        tvSend = (TextView) findViewById(R.id.tvSend);
        // Send rejects empty text with a toast; otherwise it posts the text to the entry chosen by
        // the last comment-icon tap.
        tvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = etComment.getText().toString();
                if(StringUtils.isEmpty(comment)) {
                    CommonUtils.showToast(ClassWeekTaskActivity.this, "评论内容不能为空");
                } else {
                    postComment(weekTaskDetail);
                }
            }
        });
        lyContent = (RelativeLayout) findViewById(R.id.lyRootView);
        // Fills the metrics field that the keyboard listener compares against; the local metrics
        // read later in onCreate is a separate object.
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        lp = (FrameLayout.LayoutParams)lyContent.getLayoutParams();
        decorView = getWindow().getDecorView();
        // Resting root height in pixels, converted from dp; the keyboard listener falls back to it
        // whenever the keyboard leaves enough room.
        contentViewHeight = UnitConvertUtils.dip2px(this,FamilyApplication.height);
        // headerHeight shifts the keyboard math for one device brand matched through Build.BRAND:
        // -66 dp in pixels there (for example -198 at density 3), and 0 everywhere else.
        if(Build.BRAND.equals("HUAWEI")) {
            headerHeight = UnitConvertUtils.dip2px(this, -66);
        } else {
            headerHeight = 0;
        }
        // Shown by queryClassWeekTaskDetail; every success and error callback in this class
        // dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在查询");
        progressDialog.setCanceledOnTouchOutside(false);

        scrollView = (ParallaxScrollView) findViewById(R.id.scrollView);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setVerticalFadingEdgeEnabled(false);
        scrollView.setOverScrollMode(ParallaxScrollView.OVER_SCROLL_NEVER);
        View lyPhotoHeader = findViewById(R.id.lyPhotoHeader);
        // The photo header is the view the scroll view moves at a different rate from the content.
        scrollView.setParallaxView(lyPhotoHeader);
        scrollView.requestChildFocus(null, null);

        tvGradient = (TextView) findViewById(R.id.tvGradient);
        in.setDuration(300);
        out.setDuration(500);

        lyParent = findViewById(R.id.lyParent);
        ivBackground = (ImageView) findViewById(R.id.ivBackground);
        tvIndicator = (TextView) findViewById(R.id.tvIndicator);
        vpPhoto = (ViewPager) findViewById(R.id.vpPhoto);

        photoPagerAdapter = new PhotoPagerAdapter(photoViewList);
        vpPhoto.setAdapter(photoPagerAdapter);

        // Fades the header's blue background in as the scroll view translates.
        scrollView.setOnTranslateListener(new ParallaxScrollView.OnTranslateListener() {
            @Override
            public void onTranslate(int percent) {
                Log.e(TAG, "percent:" + percent);

                // percent is clamped to 0..100 and mapped to an alpha of 0..255: 50 gives
                // (int)(0.5 * 255) = 127, and 100 gives 255.
                percent = percent < 0 ? 0 : percent;
                percent = percent > 100 ? 100 : percent;

                ColorDrawable drawable = new ColorDrawable(getResources().getColor(R.color.blue));
                int alpha = (int)((percent/100f)*255);
                drawable.setAlpha(alpha);

                // A fresh ColorDrawable is built on every callback and replaces the previous
                // background.
                lyHeader.setBackgroundDrawable(null);
                lyHeader.setBackgroundDrawable(drawable);
            }
        });
        scrollView.setOnSwipeListener(new ParallaxScrollView.OnSwipeListener() {
            @Override
            public void onSwipeUp() {
            }

            @Override
            public void onSwiping(float deltaY) {
            }
        });

        // Any touch on the scroll area closes an open comment bar and its keyboard. Returning
        // false leaves the touch to the scroll view, so scrolling still works.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(rlComment.getVisibility() == View.VISIBLE) {
                    inputMethodManager.hideSoftInputFromWindow(etComment.getWindowToken(), 0); //强制隐藏键盘
                    rlComment.setVisibility(View.GONE);
                }
                return false;
            }
        });

        // Binds one finished entry: avatar, nickname, text, finish date, like count and likers,
        // the like and comment icons, the photo grid and the comment list.
        taskAdapter = new CommonAdapter<ClassWeekTaskDetail>(this, taskDetailList, R.layout.listview_item_discovery_week_task_detail) {
            @Override
            public void convert(final ViewHolder holder, final ClassWeekTaskDetail classWeekTaskDetail) {
                ImageLoader.getInstance().displayImage(classWeekTaskDetail.getAvatar(), (ImageView)holder.getView(R.id.ivAvatar));
                holder.setText(R.id.tvNickname, classWeekTaskDetail.getNickname());
                holder.setText(R.id.tvTaskDesc, classWeekTaskDetail.getDetail());
                holder.setText(R.id.tvTaskTime, classWeekTaskDetail.getFinishDate());
                holder.setText(R.id.tvFavCount, "" + classWeekTaskDetail.getFavor());
                TextView tvFavName = holder.getView(R.id.tvFavNickName);
                // Liker names are joined with " , " and shown after two spaces: ["A", "B", "C"]
                // becomes "  A , B , C". When the list counts as empty, the whole line is hidden.
                if(CollectionUtils.isEmpty(classWeekTaskDetail.getFavorNames())) {
                    tvFavName.setVisibility(View.GONE);
                } else {
                    tvFavName.setVisibility(View.VISIBLE);
                    String nickName = "";
                    for(int i=0; i<classWeekTaskDetail.getFavorNames().size(); i++) {
                        nickName += classWeekTaskDetail.getFavorNames().get(i);
                        if(i != classWeekTaskDetail.getFavorNames().size() -1) {
                            nickName += " , ";
                        }
                    }
                    tvFavName.setText("  " + nickName.trim());
                }
                ImageView ivLike = holder.getView(R.id.ivLike);
                // The icon reflects the current like state. A tap posts the opposite state
                // together with the holder's position, so postFavor can put the updated entry back
                // in the same slot.
                if(classWeekTaskDetail.isFavorStatus()) {
                    ivLike.setImageResource(R.drawable.icon_ilike);
                } else {
                    ivLike.setImageResource(R.drawable.icon_like);
                }
                ivLike.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        postFavor(classWeekTaskDetail, !classWeekTaskDetail.isFavorStatus(), holder.getPosition());
                    }
                });
                holder.getView(R.id.ivComment).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Scrolls the entry list to this row and the comment list to its end
                        // index. lvComment holds whichever row's list was bound last, because each
                        // bind reassigns it.
                        lvTaskDetail.setSelection(holder.getPosition());
                        lvComment.setSelection(classWeekTaskDetail.getComments().size());
                        InputMethodManager inputManager = (InputMethodManager)etComment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        etComment.setFocusable(true);
                        etComment.setFocusableInTouchMode(true);
                        etComment.requestFocus();
                        etComment.findFocus();
                        inputManager.showSoftInput(etComment, 0);
                        // The comment bar only appears 200 ms after the keyboard is asked to show.
                        // weekTaskDetail is set right away, so it names this entry before any send
                        // tap.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                rlComment.setVisibility(View.VISIBLE);
                            }
                        }, 200);
                        weekTaskDetail = classWeekTaskDetail;
                    }
                });

                // The entry's photo URLs are one string separated by ";", so "a;b" gives two grid
                // cells, and the same array feeds the preview screen.
                final String [] photos = classWeekTaskDetail.getSplendid().split(";");
                GridView gvPhoto = holder.getView(R.id.gvPhoto);
                CommonAdapter<String> photoAdapter = new CommonAdapter<String>(ClassWeekTaskActivity.this, Arrays.asList(photos), R.layout.gv_class_circle_item) {
                    @Override
                    public void convert(ViewHolder holder, String s) {
                        final PhotoView ivPhoto = holder.getView(R.id.ivAvatar);
                        ivPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        ViewGroup.LayoutParams photoParams = ivPhoto.getLayoutParams();
                        if(photoParams != null) {
                            // Each cell is a square ivPhotoDP wide, a value onCreate computes from
                            // the screen width.
                            photoParams.width = UnitConvertUtils.dip2px(ClassWeekTaskActivity.this, ivPhotoDP);
                            photoParams.height = UnitConvertUtils.dip2px(ClassWeekTaskActivity.this, ivPhotoDP);
                        }
                        // Loads a downscaled copy, with a size suffix on the URL, at mImageSize
                        // using the shared options, and sets the drawable in the callback. A
                        // failed load shows the no-picture icon.
                        ImageLoader.getInstance().loadImage(s + "@300w_300h", mImageSize, displayImageOptions, new SimpleImageLoadingListener(){
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                Drawable drawable = new BitmapDrawable(loadedImage);
                                ivPhoto.setImageDrawable(drawable);
                                super.onLoadingComplete(imageUri, view, loadedImage);
                            }
                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                ivPhoto.setImageDrawable(getResources().getDrawable(R.drawable.icon_nopicture));
                                super.onLoadingFailed(imageUri, view, failReason);
                            }
                        });
                        ivPhoto.disenable();
                        // The map is keyed by grid index and shared by all rows, so the first
                        // PhotoView bound at each index is kept. The pager reads it for the
                        // indicator total and the zoom-back info.
                        if(gvPhotoViewMap.get(holder.getPosition()) == null) {
                            gvPhotoViewMap.put(holder.getPosition(), ivPhoto);
                        }
                    }
                };
                gvPhoto.setAdapter(photoAdapter);
                // Tapping a photo opens the preview screen with this entry's full photo list, a
                // false album flag and the tapped index.
                gvPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(ClassWeekTaskActivity.this, PreviewPictureActivity.class);
                        intent.putExtra("imagePaths", (Serializable)Arrays.asList(photos));
                        intent.putExtra("isFromGrowAlbum", false);
                        intent.putExtra("position", position);
                        startActivity(intent);
                    }
                });
                photoAdapter.notifyDataSetChanged();

                // lvComment and commentAdapter are reassigned on every row bind, so after binding
                // they refer to the most recently bound row.
                lvComment = holder.getView(R.id.lvComment);
                lvComment.setVisibility(CollectionUtils.isEmpty(classWeekTaskDetail.getComments()) ? View.GONE : View.VISIBLE);
                commentAdapter = new CommonAdapter<WeekTaskComment>(ClassWeekTaskActivity.this, classWeekTaskDetail.getComments(), R.layout.lv_item_week_task_comment) {
                    @Override
                    public void convert(ViewHolder holder, WeekTaskComment weekTaskComment) {
                        // The nickname plus ": " is wrapped in a ClickableSpan that does nothing
                        // on click and only colors the name with z2.
                        SpannableString spannableString = new SpannableString(weekTaskComment.getNickname()+": ");
                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View view) {
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                ds.setColor(getResources().getColor(R.color.z2));
                            }
                        };
                        spannableString.setSpan(clickableSpan, 0, (weekTaskComment.getNickname()+": ").length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                        // The comment text is HTML-escaped before it goes into the font tag, so
                        // markup typed by a user shows as literal text; for example "a<b" is
                        // encoded to "a&lt;b" and rendered as "a<b" in color z3.
                        Spanned detail = Html.fromHtml("<font color="+getResources().getColor(R.color.z3) + ">" + TextUtils.htmlEncode(String.valueOf(weekTaskComment.getComment())) + "</font>");
                        Spanned result = (Spanned) TextUtils.concat(spannableString, detail);
                        TextView textView = holder.getView(R.id.tvComment);
                        textView.setText(result);
                        // LinkMovementMethod lets the TextView handle ClickableSpans.
                        textView.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                };
                lvComment.setAdapter(commentAdapter);
                commentAdapter.notifyDataSetChanged();
            }
        };

        // Shared grid image options: the no-picture icon while loading, for an empty URI and on
        // failure, memory and disk caching, power-of-two downsampling and RGB_565 bitmaps. These
        // must exist before any row binds, which only happens once the query started in onResume
        // returns data.
        displayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.icon_nopicture)
                .showImageForEmptyUri(R.drawable.icon_nopicture)
                .showImageOnFail(R.drawable.icon_nopicture)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();


        // Keeps the full-screen viewer's indicator and zoom-back target in step with the visible
        // page.
        vpPhoto.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.e(TAG, "onPageScrolled:" + position);
            }

            @Override
            public void onPageSelected(int position) {
                // curInfo takes the geometry of the grid PhotoView at the same index, so closing
                // the viewer can animate back to it. The indicator reads "1/3" for page 0 of three
                // mapped views.
                curInfo = gvPhotoViewMap.get(position).getInfo();
                tvIndicator.setText(String.format(indicatorText, position + 1, gvPhotoViewMap.size()));
                Log.e(TAG, "onPageSelected:" + position);
                photoViewList.get(position).invalidate();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Keeps two pages on each side of the current one attached.
        vpPhoto.setOffscreenPageLimit(2);

        lvTaskDetail.setAdapter(taskAdapter);

        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Three photo columns share the screen width minus 42 dp of margin on each side. At 1080
        // px and density 3: (1080 - 252) / 3 = 276 px, which is about 92 dp.
        ivPhotoDP = UnitConvertUtils.px2dip(this, (metrics.widthPixels - 42 * 2 * metrics.density) / 3);
        // Top padding equal to the status bar height keeps the title below the status bar.
        lyTitle.setPadding(0, DisplayUtils.getStatusBarHeight(this), 0, 0);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lyPhotoHeader.getLayoutParams();
        // The photo header is 0.67 of the screen width tall: 1080 px gives (int) 723.6 = 723 px.
        layoutParams.height = (int) (metrics.widthPixels * 0.67);

        // Target decode size for grid images, the same square as each cell.
        mImageSize = new ImageSize(UnitConvertUtils.dip2px(this, ivPhotoDP), UnitConvertUtils.dip2px(this, ivPhotoDP));
    }

    /**
     * Posts the comment bar's text for the given entry, along with the entry's task log id and the
     * child id as a JSON body, and sends the access token as a header. It is synchronized on the
     * activity.
     */
    private synchronized void postComment(final ClassWeekTaskDetail classWeekTaskDetail) {
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("taskLogId", classWeekTaskDetail.getTaskLogId());
        final String comment = etComment.getText().toString();
        paramsMap.put("comment", comment);
        paramsMap.put("childId", child.getChildId());
        JSONObject jsonObj = new JSONObject(paramsMap);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://app-server.example:21410/v1/app/discover/week/comment", jsonObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                progressDialog.dismiss();
                Log.e(TAG, "post comment result:" + jsonObj.toString());
                boolean resultStatus;
                String errorMessage = "";
                try {
                    // resultStatus, resultData and errorMessage must all be present. A missing key
                    // is logged, and the method returns without a toast or any change.
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    jsonObj.getString("resultData");
                    errorMessage = jsonObj.getString("errorMessage");
                } catch (JSONException e) {
                    Log.e(TAG, "Query class week task detail failed.", e);
                    return;
                }
                if(!resultStatus) {
                    CommonUtils.showToast(ClassWeekTaskActivity.this, errorMessage);
                } else {
                    // On success the input is cleared, the keyboard and bar are hidden, and the
                    // comment is appended locally under the user's own nickname rather than
                    // refetched.
                    etComment.setText("");
                    inputMethodManager.hideSoftInputFromWindow(etComment.getWindowToken(), 0); //强制隐藏键盘
                    rlComment.setVisibility(View.GONE);
                    WeekTaskComment weekTaskComment = new WeekTaskComment();
                    weekTaskComment.setComment(comment);
                    weekTaskComment.setNickname(userProfile.getNickname());
                    classWeekTaskDetail.getComments().add(weekTaskComment);
                    // Rebind all rows so the comment shows under the item it belongs to
                    taskAdapter.notifyDataSetChanged();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Log.e(TAG, "Query class week task detail falied.", error);
                CommonUtils.showToast(ClassWeekTaskActivity.this, "网络异常");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        requestQueue.add(request);
    }

    /**
     * Sends a like or unlike for one entry, then mirrors the server's accepted change in the local
     * list. position is the row index captured when the icon was bound.
     */
    private void postFavor(final ClassWeekTaskDetail classWeekTaskDetail, final boolean favorStatus, final int position) {
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("taskLogId", classWeekTaskDetail.getTaskLogId());
        paramsMap.put("favorStatus", favorStatus);
        paramsMap.put("childId", child.getChildId());
        JSONObject jsonObj = new JSONObject(paramsMap);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://app-server.example:21410/v1/app/discover/week/favor", jsonObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                progressDialog.dismiss();
                Log.e(TAG, "post comment result:" + jsonObj.toString());
                boolean resultStatus;
                String errorMessage = "";
                try {
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    jsonObj.getString("resultData");
                    errorMessage = jsonObj.getString("errorMessage");
                } catch (JSONException e) {
                    Log.e(TAG, "Query class week task detail failed.", e);
                    return;
                }
                if(!resultStatus) {
                    CommonUtils.showToast(ClassWeekTaskActivity.this, errorMessage);
                } else {
                    // The entry is taken out of the list and, after its fields change, reinserted
                    // at position, so the row keeps its place when the adapter rebinds.
                    taskDetailList.remove(classWeekTaskDetail);

                    if(favorStatus) {
                        // A like adds 1 to the count, marks the entry liked and appends the user's
                        // nickname, creating the names list first if it is null.
                        classWeekTaskDetail.setFavor(classWeekTaskDetail.getFavor()+1);
                        classWeekTaskDetail.setFavorStatus(true);
                        if(classWeekTaskDetail.getFavorNames() == null) {
                            classWeekTaskDetail.setFavorNames(new ArrayList<String>());
                        }
                        classWeekTaskDetail.getFavorNames().add(userProfile.getNickname());
                        taskDetailList.add(position, classWeekTaskDetail);
                        taskAdapter.notifyDataSetChanged();
                        CommonUtils.showToast(ClassWeekTaskActivity.this, "点赞成功");
                    } else {
                        // An unlike never drops the count below zero: 3 becomes 2, and 0 stays 0.
                        classWeekTaskDetail.setFavor(classWeekTaskDetail.getFavor()-1>0?classWeekTaskDetail.getFavor()-1:0);
                        classWeekTaskDetail.setFavorStatus(false);

                        if(classWeekTaskDetail.getFavorNames() != null) {
                            List<String> tempList = classWeekTaskDetail.getFavorNames();
                            // Only the first name equal to the user's nickname is removed. The
                            // break right after remove stops the for-each iterator from advancing
                            // over the modified list, which would throw
                            // ConcurrentModificationException.
                            for(String s : tempList) {
                                if(s.equals(userProfile.getNickname())) {
                                    classWeekTaskDetail.getFavorNames().remove(s);
                                    break;
                                }
                            }
                        }
                        taskDetailList.add(position, classWeekTaskDetail);
                        taskAdapter.notifyDataSetChanged();
                        CommonUtils.showToast(ClassWeekTaskActivity.this, "取消点赞成功");
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Log.e(TAG, "Query class week task detail falied.", error);
                CommonUtils.showToast(ClassWeekTaskActivity.this, "网络异常");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        requestQueue.add(request);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first closes an open comment bar; only when the bar is hidden does it
        // finish the activity.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(rlComment.getVisibility() == View.VISIBLE) {
                Log.e(TAG, "onKeyDown-------------");
                rlComment.setVisibility(View.GONE);
            } else {
                finish();
            }
        }
        return false;
    }

    /**
     * Fetches the current week task and the child's finished entries. It runs on every onResume,
     * with the progress dialog shown until a response or error arrives.
     */
    private void queryClassWeekTaskDetail() {
        progressDialog.show();

        String requestUrl = String.format("https://app-server.example:21410/v1/app/discover/week/finish?childId=%s",
                child.getChildId());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, requestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                progressDialog.dismiss();
                Log.e(TAG, "Query class week task detail result:" + jsonObj.toString());
                boolean resultStatus;
                String result;
                String errorMessage = "";
                try {
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    result = jsonObj.getString("resultData");
                    errorMessage = jsonObj.getString("errorMessage");
                } catch (JSONException e) {
                    Log.e(TAG, "Query class week task detail failed.", e);
                    return;
                }
                if(!resultStatus) {
                    CommonUtils.showToast(ClassWeekTaskActivity.this, errorMessage);
                } else {
                    // A response that cannot be parsed into a task, or a task with no logs, leaves
                    // an empty list, so the screen shows no rows.
                    weekTask = JsonUtils.json2obj(result, ClassWeekTask.class);
                    if(weekTask == null) {
                        taskDetailList = Collections.emptyList();
                    } else {
                        ImageLoader.getInstance().displayImage(weekTask.getTaskIcon(), ivTaskPhoto);
                        taskDetailList = weekTask.getTaskLogs();
                        if(CollectionUtils.isEmpty(taskDetailList)) {
                            taskDetailList = Collections.emptyList();
                        }
                        tvTitle.setText(weekTask.getTaskName());
                    }
                    // Photo-viewer state is reset because the grid PhotoViews are registered again
                    // as rows rebind with the new data.
                    curPhotoViewIndex = -1;
                    photoViewList.clear();
                    gvPhotoViewMap.clear();
                    if(photoPagerAdapter != null) {
                        photoPagerAdapter.notifyDataSetChanged();
                    }
                    // The new list must reach the adapter through setData, because taskDetailList
                    // now refers to a different list object than the one the adapter was built
                    // with.
                    taskAdapter.setData(taskDetailList);
                    taskAdapter.notifyDataSetChanged();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Log.e(TAG, "Query class week task detail falied.", error);
                CommonUtils.showToast(ClassWeekTaskActivity.this, "网络异常");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        requestQueue.add(request);
    }

    /**
     * Prepares the full-screen viewer for one entry. It registers the grid's cells by index,
     * builds one PhotoView page per photo and hands the pages to the pager adapter.
     */
    private void refreshCurPhotoView(GridView gvPhoto, ClassWeekTaskDetail taskDetail) {
        photoViewList.clear();
        gvPhotoViewMap.clear();
        // Grid children are registered by their on-screen index, which replaces anything row
        // binding stored in the map.
        int childCount = gvPhoto.getChildCount();
        for(int i=0; i<childCount; i++) {
            gvPhotoViewMap.put(i, (PhotoView) gvPhoto.getChildAt(i));
        }

        final String[] images = taskDetail.getSplendid().split(";");
        // The indicator starts at "1/N", where N counts the entry's photos; "a;b;c" gives "1/3".
        tvIndicator.setText(String.format(indicatorText, 1, images.length));
        for(int i=0; i< images.length; i++) {
            final PhotoView photoView = new PhotoView(this);
            photoView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
            photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ImageLoader.getInstance().loadImage(images[i], new SimpleImageLoadingListener(){
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    Drawable drawable = new BitmapDrawable(loadedImage);
                    photoView.setImageDrawable(drawable);
                    super.onLoadingComplete(imageUri, view, loadedImage);
                }
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    photoView.setImageDrawable(getResources().getDrawable(R.drawable.icon_nopicture));
                    super.onLoadingFailed(imageUri, view, failReason);
                }
            });
            photoView.enable();
            photoView.reset();
            photoView.invalidate();

            photoViewList.add(photoView);
            // Tapping any page fades the background out, animates the current page back to
            // curInfo, then hides the overlay and resets every page for the next opening.
            photoView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    ivBackground.startAnimation(out);
                    photoViewList.get(vpPhoto.getCurrentItem()).animaTo(curInfo, new Runnable() {
                        @Override
                        public void run() {
                            lyParent.setVisibility(View.GONE);
                            for (PhotoView pv : photoViewList) {
                                pv.reset();
                                pv.invalidate();
                            }
                        }
                    });
                }
            });
        }
        // The adapter receives the activity's list itself, and notifyDataSetChanged rebuilds every
        // page.
        photoPagerAdapter.setPhotoViewList(photoViewList);
        photoPagerAdapter.notifyDataSetChanged();
    }

    private TextView tvGradient;

    /**
     * Fade durations are set in onCreate: 300 ms for in and 500 ms for out.
     */
    private AlphaAnimation in = new AlphaAnimation(0f, 1f);
    private AlphaAnimation out = new AlphaAnimation(1f, 0f);
    private View lyParent;
    private ImageView ivBackground;
    private TextView tvIndicator;
    /**
     * Format for the pager indicator as current/total, for example "2/5".
     */
    private String indicatorText = "%s/%s";
    private PhotoPagerAdapter photoPagerAdapter;
    private Info curInfo;
    private ViewPager vpPhoto;
    private List<PhotoView> photoViewList = new ArrayList<>();
    /**
     * Grid index to grid PhotoView. The pager reads it for page geometry and for the indicator
     * total.
     */
    private Map<Integer, PhotoView> gvPhotoViewMap = new HashMap<>();
    private int curPhotoViewIndex = -1;
    /**
     * Side of one grid cell in dp; it stays 0 until onCreate computes it from the screen width.
     */
    private int ivPhotoDP = 0;
    private ImageSize mImageSize;
    private DisplayMetrics metrics = new DisplayMetrics();
    private DisplayImageOptions displayImageOptions;
    private RelativeLayout lyContent;
    private View decorView;
    private int contentViewHeight = 0;
    private int headerHeight = 0;

    /**
     * Refetching on every resume also reloads the list after returning from the preview screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        queryClassWeekTaskDetail();
    }

    /**
     * 点击返回键
     */
    @Override
    public void onBackPressed() {
        // While the full-screen viewer is open, back runs the same closing animation as tapping a
        // page; otherwise it falls through to the default behavior.
        if(lyParent.getVisibility()==View.VISIBLE){
            ivBackground.startAnimation(out);
            photoViewList.get(vpPhoto.getCurrentItem()).animaTo(curInfo, new Runnable() {
                @Override
                public void run() {
                    lyParent.setVisibility(View.GONE);
                    for (PhotoView pv : photoViewList) {
                        pv.reset();
                        pv.invalidate();
                    }
                }
            });
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Pages are the PhotoViews themselves, so each page object is its own view.
     */
    private class PhotoPagerAdapter extends PagerAdapter {

        private List<PhotoView> photoViewList = new ArrayList<>();

        /**
         * An empty or null list is replaced by an immutable empty list. The activity's list is
         * still empty when the adapter is built, so pages only appear after setPhotoViewList.
         */
        public PhotoPagerAdapter(List<PhotoView> photoViewList) {
            this.photoViewList = photoViewList;
            if(CollectionUtils.isEmpty(photoViewList)) {
                this.photoViewList = Collections.emptyList();
            }
        }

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
            // With no pages there is nothing to add, and null is returned.
            if(photoViewList.size() == 0) {
                return null;
            }
            container.addView(photoViewList.get(position));
            return photoViewList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and re-create every page on each
            // notifyDataSetChanged, so a new page list replaces the old one.
            return POSITION_NONE;
        }

        public void setPhotoViewList(List<PhotoView> photoViewList) {
            this.photoViewList = photoViewList;
        }
    }

    /**
     * Detects the soft keyboard from the gap between the decor view's height and its visible
     * frame, and resizes the root content to match.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        // Starts at -1 so the first layout pass always runs the resize logic; afterwards the logic
        // runs only when the gap changes.
        int previousKeyboardHeight = -1;

        @Override
        public void onGlobalLayout() {
            // update keyboardheight
            Rect r = new Rect();
            decorView.getWindowVisibleDisplayFrame(r);
            int visibleHeight = r.bottom - r.top;
            int rootViewHeight = decorView.getHeight();
            // The keyboard height is the root height minus the visible height: a root of 1920 with
            // 1000 visible gives 920.
            int heightDifference = rootViewHeight - visibleHeight;
            // check keyboard state
            if (previousKeyboardHeight != heightDifference) {
                boolean hide = false;
                // More than 80% visible counts as keyboard hidden, and the comment bar is then
                // closed: 1000/1920 is about 0.52, so that case is open.
                if((double)visibleHeight/rootViewHeight > 0.8) {
                    hide = true;
                }
                Log.e(TAG, "keyboardHeight:" + heightDifference);
                Log.e(TAG, "displayHeight:" +  (metrics.heightPixels - contentViewHeight - headerHeight));
                // The threshold is the screen height minus the resting content and header heights.
                // For example, 1920 - 1700 - 0 = 220; a gap of 920 is larger, so the content
                // shrinks to 1920 - 0 - 920 = 1000. A smaller gap restores the resting height.
                if(heightDifference > (metrics.heightPixels - contentViewHeight - headerHeight)) {
                    // From API 23 on, 22 dp is added back to the shrunken height, which is 66 px
                    // at density 3, giving 1066 in the example above.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        lp.height = metrics.heightPixels - headerHeight - heightDifference + UnitConvertUtils.dip2px(ClassWeekTaskActivity.this, 22);
                    } else {
                        lp.height = metrics.heightPixels - headerHeight - heightDifference;
                    }
                    Log.e(TAG, "lp.height:" + lp.height);
                } else {
                    lp.height = contentViewHeight;
                }
                if(hide) {
                    rlComment.setVisibility(View.GONE);
                }
                // New layout params only take effect after a layout request.
                lyContent.requestLayout();
                lyContent.invalidate();
            }

            // The gap is recorded on every pass, so unchanged layouts skip the resize.
            previousKeyboardHeight = heightDifference;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is added here and removed in onStop, so it only runs while the activity is
        // visible.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    @Override
    protected void onStop() {
        Log.e(TAG, "onStop");
        super.onStop();
        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
    }
}
