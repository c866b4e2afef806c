/*
 * Shows the screen for a review still in progress. The boolean extra isFromUserProfileActivity
 * only changes the button text to a back-to-home label. Either way, tapping the button opens
 * MainActivity and finishes this screen.
 */
package com.veldavio.family.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.veldavio.family.R;
import com.veldavio.family.ui.BaseActivity;
import com.veldavio.family.ui.MainActivity;

/**
 * 审核中
 */
public class ReviewingActivity extends BaseActivity {
    private static final String TAG = ReviewingActivity.class.getSimpleName();

    private TextView tvLook;
    private boolean isFromUserProfileActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reviewing);
        // The extra defaults to false when it is absent, and then the button keeps the text from
        // the layout.
        isFromUserProfileActivity = getIntent().getBooleanExtra("isFromUserProfileActivity", false);
        showBack(true);
        setHeadTitle("审核中");
        setHeadBackgroundColor(getResources().getColor(android.R.color.white));
        setHeadTitleColor(getResources().getColor(R.color.z1));
        setBackImageResource(R.drawable.icon_left_arrow);
        tvLook = (TextView) findViewById(R.id.tvLook);
        if (isFromUserProfileActivity) {
            tvLook.setText("回到主页");
        }
        tvLook.setOnClickListener(this);
        // Both bars are set to tint, but unlike RegisterActivity no tint color is given.
        SystemBarTintManager tintManager = new SystemBarTintManager(this);    // 创建状态栏的管理实例
        tintManager.setStatusBarTintEnabled(true);    // 激活状态栏设置
        tintManager.setNavigationBarTintEnabled(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvLook:
                // Finishing after the start keeps back navigation from MainActivity from returning
                // to this screen.
                Intent intent = new Intent(ReviewingActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
                break;

            default:
                break;
        }

    }
}
