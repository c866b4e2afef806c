/*
 * Runs a three-page setup flow (school, then class, then child information) in a pager that the
 * user moves through under program control. The pages read and write the shared draft through this
 * activity's getters and setters. Each setter saves the whole draft to preferences at once, under
 * a key built from the current access token. On the next launch, onCreate reloads that draft and
 * opens the first page whose data is still missing. Back steps to the previous page, and only
 * leaves from the first page.
 */
package com.veldavio.family.ui.user;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.widgets.ScrollViewPager;
import com.veldavio.family.R;
import com.veldavio.family.bean.UserReviewInfo;
import com.veldavio.family.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class FillInfoActivity extends BaseActivity {

	private static final String TAG = FillInfoActivity.class.getSimpleName();

	private int position = 0;
	protected boolean reloadGrade = true;

	/**
	 * The order of the pages here is the index order the pager uses: 0 is school, 1 is class, 2 is
	 * child info. onCreate and onBackPressed depend on these indices.
	 */
	private List<Fragment> fragmentList = new ArrayList<Fragment>();

	protected ScrollViewPager vpStep;
	
	private String accessToken;
	private String reviewInfoKey;
	private UserReviewInfo userReviewInfo;
	
	private boolean isFromUserProfileActivity = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_fill_info);
		
		// This is read before initFragments because the child-info page gets the flag in its
		// constructor.
		isFromUserProfileActivity = getIntent().getBooleanExtra("isFromUserProfileActivity", false);
		
		setHeadBackgroundColor(getResources().getColor(android.R.color.white));
		showBack(true);
		showTips(true);
		showOperatorText(true);
		setHeadTitleColor(getResources().getColor(R.color.z1));
		setBackImageResource(R.drawable.icon_left_arrow);
		// This has to run before the adapter is set, since the adapter serves pages straight from
		// fragmentList.
		this.initFragments();

		this.vpStep = (ScrollViewPager) this.findViewById(R.id.vpStep);
		// With three pages, a limit of 2 keeps every page alive while the user moves between them.
		this.vpStep.setOffscreenPageLimit(2);
		this.vpStep.setCanScroll(false);
		this.vpStep.setAdapter(new FragmentAdapter(
				this.getSupportFragmentManager()));
		this.vpStep.setCurrentItem(0);
		
		accessToken = PreferenceManager.getInstance().getString("accessToken", "");
		// Tying the key to the token gives each signed-in account its own saved draft.
		reviewInfoKey = accessToken + "_userReviewInfo";
		userReviewInfo = PreferenceManager.getInstance().get(reviewInfoKey, UserReviewInfo.class);
		// If nothing is saved, a new empty draft is used and the pager stays on page 0.
		if (userReviewInfo == null) {
			userReviewInfo = new UserReviewInfo();
		} else {
			// This resumes at the first incomplete step. For example, schoolId 5, gradeId 3 and
			// classId 0 opens page 1, and all three positive opens page 2.
			if (userReviewInfo.getSchoolId() <= 0) {
				vpStep.setCurrentItem(0);
			} else {
				// 判断年级
				if (userReviewInfo.getGradeId() <= 0 || userReviewInfo.getClassId() <= 0) {
					vpStep.setCurrentItem(1);
				} else {
					vpStep.setCurrentItem(2);
				}
			}
		}
		
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setNavigationBarTintEnabled(true);
	}

	private void initFragments() {
		this.fragmentList.add(new ChooseSchoolFragment());
		this.fragmentList.add(new ChooseClassFragment());
		this.fragmentList.add(new ChildInfoFragment(isFromUserProfileActivity));
	}

	/**
	 * Returns the instances built in initFragments rather than creating new ones, so the page
	 * count is always the size of fragmentList.
	 */
	private class FragmentAdapter extends FragmentPagerAdapter {

		public FragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentList.get(position);
		}

		@Override
		public int getCount() {
			return fragmentList.size();
		}

	}
	
	/**
	 * Like every setter below, this changes the draft and then writes the whole object back, so a
	 * partial draft survives the app being closed.
	 */
	protected void setChooseSchoolCode(String schoolCode) {
		userReviewInfo.setSchoolCode(schoolCode);
		PreferenceManager.getInstance().put(reviewInfoKey, userReviewInfo);
	}
	
	protected String getChooseSchoolCode() {
		return userReviewInfo.getSchoolCode();
	}
	
	protected void setChooseSchoolId(int schoolId) {
		userReviewInfo.setSchoolId(schoolId);
		PreferenceManager.getInstance().put(reviewInfoKey, userReviewInfo);
	}
	
	protected int getChooseSchoolId() {
		return userReviewInfo.getSchoolId();
	}
	
	protected void setChooseGradeId(int gradeId) {
		userReviewInfo.setGradeId(gradeId);
		PreferenceManager.getInstance().put(reviewInfoKey, userReviewInfo);
	}
	
	protected int getChooseGradeId() {
		return userReviewInfo.getGradeId();
	}
	
	protected void setChooseClassId(int classId) {
		userReviewInfo.setClassId(classId);
		PreferenceManager.getInstance().put(reviewInfoKey, userReviewInfo);
	}
	
	protected int getChooseClassId() {
		return userReviewInfo.getClassId();
	}
	
	protected void setAvatar(String avatar) {
		userReviewInfo.setAvatar(avatar);
		PreferenceManager.getInstance().put(reviewInfoKey, userReviewInfo);
	}
	
	protected String getAvatar() {
		return userReviewInfo.getAvatar();
	}
	
	protected void setChildName(String childName) {
		userReviewInfo.setChildName(childName);
		PreferenceManager.getInstance().put(reviewInfoKey, userReviewInfo);
	}
	
	protected String getChildName() {
		return userReviewInfo.getChildName();
	}
	
	protected void setKinship(String kinship) {
		userReviewInfo.setKinship(kinship);
		PreferenceManager.getInstance().put(reviewInfoKey, userReviewInfo);
	}
	
	protected String getKinship() {
		return userReviewInfo.getKinship();
	}
	
	protected void setLocalAvatarFilePath(String localAvatorFilePath ) {
		userReviewInfo.setLocalAvatarFilePath(localAvatorFilePath);
		PreferenceManager.getInstance().put(reviewInfoKey, userReviewInfo);
	}
	
	protected String getLocalAvatarFilePath() {
		return userReviewInfo.getLocalAvatarFilePath();
	}
	protected void setChooseCity(String city) {
		userReviewInfo.setCity(city);
		PreferenceManager.getInstance().put(reviewInfoKey, userReviewInfo);
	}
	
	protected String getCity() {
		return userReviewInfo.getCity();
	}

	@Override
	public void onBackPressed() {
		// On a later page, back moves one step earlier instead of leaving the activity.
		int curPosition = vpStep.getCurrentItem();
		if (curPosition > 0) {
			vpStep.setCurrentItem(curPosition - 1);
		} else {
			boolean isFromRegister = PreferenceManager.getInstance().getBoolean("isFromRegister", false);
			// Coming from registration, back also opens the login screen and clears the stored
			// registration flag and profile. The activity finishes in either case.
			if (isFromRegister) {
				Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
				this.startActivity(intent);
				PreferenceManager.getInstance().remove("isFromRegister");
				PreferenceManager.getInstance().remove("userProfile");
			} 
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
