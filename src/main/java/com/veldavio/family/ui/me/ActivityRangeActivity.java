/*
 * Shows a fixed screen from the activity_range layout with a back button and a header title; it
 * has no other logic.
 */
package com.veldavio.family.ui.me;

import android.os.Bundle;

import com.veldavio.family.R;
import com.veldavio.family.ui.BaseActivity;

public class ActivityRangeActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activity_range);
        showBack(true);
        setHeadTitle("活动范围");
	}
	

}
