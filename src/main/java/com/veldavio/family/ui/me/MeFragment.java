package com.veldavio.family.ui.me;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.flyco.roundview.RoundTextView;
import com.flyco.tablayout.utils.UnreadMsgUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.family.R;
import com.veldavio.family.bean.Child;
import com.veldavio.family.bean.UserProfile;
import com.veldavio.family.ui.BaseFragment;
import com.veldavio.family.ui.MainActivity;
import com.veldavio.family.ui.user.UserProfileActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MeFragment extends BaseFragment{
	/**
	 * Assigned in onCreate only when both the child and the profile were found; otherwise it stays
	 * null. A message re-reads the stored child and, once it has passed review, reveals the score
	 * and four arrows. Because it touches views, messages must arrive after onCreateView has run.
	 */
	public static Handler handler;
	private static final String TAG = MeFragment.class.getSimpleName();
	/**
	 * Set at the end of onCreateView; setUserVisibleHint checks it because a pager can call that
	 * method before the views exist.
	 */
	private boolean hasInitedView = false;
	private UserProfile userProfile;
	private Child child;
    private View lyUserProfile, lyScore, lySchool, lyActivity, lyCard, lySettings, lyNotice;
    private TextView tvScore, tvNickname, tvSign;
    private ImageView ivAvatar, ivUserRight, ivAnnounceRight,
    	ivGrowRight, ivRedRight;
    private MainActivity parent;
    private RoundTextView rtvAnnounceTips;
    /**
     * Copied from MainActivity in checkAnnounce and used only to drive the badge.
     */
    private int unReadAnnounceCount = 0;
    private String accessToken;
    /**
     * This class only ever sets it to true and never back to false, so a child that has once
     * passed review stays unlocked for the life of this fragment instance.
     */
    private boolean hasReviewed = false;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		child = PreferenceManager.getInstance().get("child", Child.class);
		userProfile = PreferenceManager.getInstance().get(
				"userProfile", UserProfile.class);
		accessToken = PreferenceManager.getInstance().getString("accessToken", "");
		// The cast means this fragment can only be hosted by MainActivity; checkAnnounce and the
		// notice row call into it for the unread count.
		parent = (MainActivity) getActivity();
		if(null == child || null == userProfile) {
			CommonUtils.showToast(getActivity(), "查询不到个人信息");
		}else {
			// The comparison ignores case; any other status, including null, leaves the rows
			// locked.
			if("PASS".equalsIgnoreCase(child.getCheckStatus())) {
				hasReviewed = true;
			}
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Reads the child from preferences instead of using the field, so a status
					// written by other code is picked up.
					child = PreferenceManager.getInstance().get("child", Child.class);
					if(null != child) {
						if("PASS".equalsIgnoreCase(child.getCheckStatus())) {
							hasReviewed = true;
						}
					}
					if(hasReviewed) {
						tvScore.setVisibility(View.VISIBLE);
						ivRedRight.setVisibility(View.VISIBLE);
						ivGrowRight.setVisibility(View.VISIBLE);
						ivAnnounceRight.setVisibility(View.VISIBLE);
						ivUserRight.setVisibility(View.VISIBLE);
					}
				}
			};
		}
	}
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_me, container, false);
        lyUserProfile = view.findViewById(R.id.lyUserProfile);
        lySchool = view.findViewById(R.id.lySchool);
        lyNotice = view.findViewById(R.id.lyNotice);
        lyScore = view.findViewById(R.id.lyScore);
        lyCard = view.findViewById(R.id.lyCard);
        lyActivity = view.findViewById(R.id.lyActivity);
        lySettings = view.findViewById(R.id.lySettings);
        View lyAlbum = view.findViewById(R.id.lyAlbum);
        
        ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
        tvNickname = (TextView) view.findViewById(R.id.tvNickname);
        tvSign = (TextView) view.findViewById(R.id.tvSign);
        rtvAnnounceTips = (RoundTextView) view.findViewById(R.id.rtvAnnounceTips);
        tvScore = (TextView) view.findViewById(R.id.tvScore);
        
        ivUserRight = (ImageView) lyUserProfile.findViewById(R.id.ivRightArrow);
        ivAnnounceRight = (ImageView) lyNotice.findViewById(R.id.ivRightArrow);
        // The grow arrow belongs to the album row, which opens GrowAlbumActivity.
        ivGrowRight = (ImageView) lyAlbum.findViewById(R.id.ivRightArrow);
        ivRedRight = (ImageView) lyScore.findViewById(R.id.ivRightArrow);
        
        lyUserProfile.setOnClickListener(this);
        lySchool.setOnClickListener(this);
        lyNotice.setOnClickListener(this);
        lyScore.setOnClickListener(this);
        lyCard.setOnClickListener(this);
        lyActivity.setOnClickListener(this);
        lyAlbum.setOnClickListener(this);
        
        // hasReviewed is already decided in onCreate, so a pending child's view is built with
        // seven indicators hidden. Later unlocking in onResume or the handler reveals only the
        // score and four of the arrows, not the card and activity ones.
        if(!hasReviewed) {
        	lyCard.findViewById(R.id.ivRightArrow).setVisibility(View.INVISIBLE);
        	lyActivity.findViewById(R.id.ivRightArrow).setVisibility(View.INVISIBLE);
        	tvScore.setVisibility(View.INVISIBLE);
        	ivRedRight.setVisibility(View.INVISIBLE);
        	ivGrowRight.setVisibility(View.INVISIBLE);
        	ivAnnounceRight.setVisibility(View.INVISIBLE);
        	ivUserRight.setVisibility(View.INVISIBLE);
        }
        
        // The child takes priority: its avatar and a name-space-kinship label are used when it
        // exists. Otherwise the profile's default avatar and nickname are used; with neither, both
        // stay empty.
        String avatar = "", nickName = "";
        if(null != child) {
        	avatar = child.getAvatar();
        	nickName = child.getChildName() +" "+child.getKinship();
        }else if(null !=userProfile) {
        	avatar = userProfile.getDefaultAvatar();
        	nickName = userProfile.getNickname();
        }
        ImageLoader.getInstance().displayImage(avatar, ivAvatar);
        tvNickname.setText(nickName);
        
        lySettings.setOnClickListener(this);
        hasInitedView = true;
        return view;
    }
    
    /**
     * Sends a GET with the access token as a header. If resultStatus is true, resultData is parsed
     * as a UserProfile and saved, the stored child is updated, and refreshUI redraws. A false
     * status, a missing key or an unparsable body ends without any message; only a network error
     * shows a toast.
     */
    private void queryUserProfile(final String accessToken) {
    	String requestUrl = String.format("https://family.example:21410/v2/account/profile");
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, requestUrl, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObj) {
						Log.e(TAG, "Query user profile result:"+jsonObj.toString());
						boolean resultStatus; String resultData, errorMessage;
						try {
							resultStatus = jsonObj.getBoolean("resultStatus");
							resultData = jsonObj.getString("resultData");
							errorMessage = jsonObj.getString("errorMessage");
							if(!resultStatus) {
								return;
							}
						} catch (JSONException e) {
							Log.e(TAG, "Query user profile failed.", e);
							return;
						}
						UserProfile userProfile = JsonUtils.json2obj(resultData, UserProfile.class);
						if(null != userProfile) {
							PreferenceManager.getInstance().put(
									"userProfile", userProfile);
							// 孩子列表有更新，则更新孩子列表
							if(!CollectionUtils.isEmpty(userProfile.getChildList())) {
								Child oldChild = PreferenceManager.getInstance().get(
										"child", Child.class);
								// 一份数据都没保存过，选第一个孩子
								if(null == oldChild) {
									PreferenceManager.getInstance().put(
											"child", userProfile.getChildList().get(0));
								}else {
									// 找到以前选过的孩子并更新
									for(Child child : userProfile.getChildList()) {
										// Children are matched by id. If the previously chosen
										// child is no longer in the list, nothing is written and
										// the old stored child remains; if ids repeat, the last
										// match wins.
										if(child.getChildId() == oldChild.getChildId()) {
											PreferenceManager.getInstance().put(
													"child", child);
										}
									}
								}
							}
							// Runs whenever parsing gave a profile, even when the child list was
							// empty.
							refreshUI();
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
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("accessToken", accessToken);
				return headers;
			}
		};
		requestQueue.add(request);
	}

    /**
     * Works in two passes. The first returns early with a pending-review toast for six rows while
     * hasReviewed is false; school and settings fall through to the second switch, which opens the
     * matching screen.
     */
    @Override
    public void onClick(View v) {
    	// 未审核通过，禁用部分功能
    	if(!hasReviewed) {
    		switch (v.getId()) {
			case R.id.lyUserProfile:
			case R.id.lyNotice:
			case R.id.lyScore:
			case R.id.lyAlbum:
			case R.id.lyCard:
			case R.id.lyActivity:
	            CommonUtils.showToast(getActivity(), "账号审核中，当前功能仅供浏览，请联系班主任尽快审核");
				return;
			default:
				break;
			}
    	}
        switch (v.getId()) {
            case R.id.lyUserProfile:
                Intent intent = new Intent(getActivity(), UserProfileActivity.class);
                startActivity(intent);
                break;
            case R.id.lySchool:
                intent = new Intent(getActivity(), MySchoolActivity.class);
                startActivity(intent);
                break;
            case R.id.lyNotice:
                intent = new Intent(getActivity(), AnnounceActivity.class);
                startActivity(intent);
                // 去掉新公告提示
        		rtvAnnounceTips.setVisibility(View.GONE);
        		// Also resets the count held by MainActivity, so checkAnnounce keeps the badge
        		// hidden on later resumes until that count rises again.
        		parent.clearUnReadAnnounceCount();
                break;
            case R.id.lyScore:
                intent = new Intent(getActivity(), GetRedFlowerActivity.class);
                // GetRedFlowerActivity reads this extra with a default of 0 and shows it as the
                // flower count.
                intent.putExtra("flowerNum", child.getScore());
                startActivity(intent);
                break;
            case R.id.lyAlbum:
                intent = new Intent(getActivity(), GrowAlbumActivity.class);
                startActivity(intent);
                break;
            case R.id.lyCard:
                intent = new Intent(getActivity(), CheckInActivity.class);
                startActivity(intent);
                break;
            case R.id.lyActivity:
                intent = new Intent(getActivity(), ActivityRangeActivity.class);
                startActivity(intent);
                break;
            case R.id.lySettings: //设置
                intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		//可见时加载数据
		if (isVisibleToUser && hasInitedView) {
			super.initHeader(getActivity());
			setHeadTitle("我的");
			Log.e(TAG, "MeFragment setUserVisibleHint");
			checkAnnounce();
			// 每次切换时重新获取个人信息
			queryUserProfile(accessToken);
		}
	}

	/**
	 * Repeats onCreate's lookup and unlock logic against fresh preferences, then refreshes the
	 * badge. The network query runs only with a non-empty token and while this tab is the visible
	 * one, so a resumed tab in the background does not fetch.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		child = PreferenceManager.getInstance().get("child", Child.class);
		userProfile = PreferenceManager.getInstance().get(
				"userProfile", UserProfile.class);
		if(null == child || null == userProfile) {
			CommonUtils.showToast(getActivity(), "查询不到个人信息");
		}else {
			if("PASS".equalsIgnoreCase(child.getCheckStatus())) {
				hasReviewed = true;
			}
			if(hasReviewed) {
				tvScore.setVisibility(View.VISIBLE);
				ivRedRight.setVisibility(View.VISIBLE);
				ivGrowRight.setVisibility(View.VISIBLE);
				ivAnnounceRight.setVisibility(View.VISIBLE);
				ivUserRight.setVisibility(View.VISIBLE);
			}
			Log.e(TAG, "onResume myFragment");
			checkAnnounce();
			// 获取最新个人信息
			if(!StringUtils.isEmpty(accessToken) && getUserVisibleHint()) {
				queryUserProfile(accessToken);
			}
			
		}
	}
	
	/**
	 * A positive count is drawn into the badge through UnreadMsgUtils; zero or a negative value
	 * hides the badge with GONE.
	 */
	private void checkAnnounce() {
		unReadAnnounceCount = parent.getUnReadAnnounceCount();
		if(unReadAnnounceCount > 0) {
			UnreadMsgUtils.show(rtvAnnounceTips, unReadAnnounceCount);
		}else {
			rtvAnnounceTips.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Called after queryUserProfile has stored new data, so both objects are re-read from
	 * preferences rather than taken from the fields.
	 */
	private void refreshUI() {
		userProfile = PreferenceManager.getInstance().get(
				"userProfile", UserProfile.class);
		child = PreferenceManager.getInstance().get("child", Child.class);
		
		String avatar = "", nickName = "";
		if(null != child) {
			avatar = child.getAvatar();
			nickName = child.getChildName()+" "+child.getKinship();
		}else if(null !=userProfile) {
			avatar = userProfile.getDefaultAvatar();
			nickName = userProfile.getNickname();
		}
		// An empty avatar skips loading, so the image already shown stays in place.
		if(!TextUtils.isEmpty(avatar)) {
			// loadImage only decodes the bitmap, and the listener sets it on ivAvatar itself
			// instead of binding the view through displayImage.
			ImageLoader.getInstance().loadImage(avatar, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					Drawable drawable = new BitmapDrawable(loadedImage);
					ivAvatar.setImageDrawable(drawable);
					super.onLoadingComplete(imageUri, view, loadedImage);
				}
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					// getResources requires the fragment to be attached, so the fallback to
					// icon_default is applied only while isAdded is true.
					if(isAdded()) {
						ivAvatar.setImageDrawable(getResources().getDrawable(R.drawable.icon_default));
					}
					super.onLoadingFailed(imageUri, view, failReason);
				}
			});
		}
		// The signature is shown only after review and when it is non-empty; otherwise the
		// previous text stays.
		if(hasReviewed && null != userProfile && !TextUtils.isEmpty(userProfile.getSignature())) {
			tvSign.setText(userProfile.getSignature());
		}
		tvNickname.setText(nickName);
		if(child != null) {
			// The empty-string prefix makes the score text, because an int passed to setText would
			// be taken as a resource id.
			tvScore.setText(""+child.getScore());
		}
	}
	
}
