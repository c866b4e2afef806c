/*
 * Shows the screen for a rejected review, with a white header and tinted system bars. Tapping the
 * resubmit view opens FillInfoActivity, and this screen is not finished, so it stays in the back
 * stack.
 */
package com.veldavio.family.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.veldavio.family.R;
import com.veldavio.family.ui.BaseActivity;

/**
 * 审核不通过界面
 */
public class ReviewFailureActivity extends BaseActivity {

    private TextView tvReCommitInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_failure);
        showBack(true);
        setHeadTitle("审核中");
        setHeadBackgroundColor(getResources().getColor(android.R.color.white));
        setHeadTitleColor(getResources().getColor(R.color.z1));
        setBackImageResource(R.drawable.icon_left_arrow);
        tvReCommitInfo = (TextView) findViewById(R.id.tvReCommitInfo);
        // The activity itself is the click listener, and onClick below tells views apart by id.
        tvReCommitInfo.setOnClickListener(this);
        // Status and navigation bar tinting is turned on here, but no tint color is set.
        SystemBarTintManager tintManager = new SystemBarTintManager(this);    // 创建状态栏的管理实例
        tintManager.setStatusBarTintEnabled(true);    // 激活状态栏设置
        tintManager.setNavigationBarTintEnabled(true);
    }

    @Override
    public void onClick(View v) {
        // Views with any other id are ignored, and no branch calls finish.
        switch (v.getId()) {
            case R.id.tvReCommitInfo:
                Intent intent = new Intent(ReviewFailureActivity.this, FillInfoActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }
}
