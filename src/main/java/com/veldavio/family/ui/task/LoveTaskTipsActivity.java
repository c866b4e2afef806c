/*
 * Shows a full-screen tips page whose layout depends on the integer tipsType extra. A value of 1
 * shows the first-view tip and 2 shows the first-finish tip; any other value shows an error toast
 * and closes the page. onCreate reads the theme's close animations before choosing the layout, and
 * the overridden finish plays them, so every way of closing uses the same transition.
 */
package com.veldavio.family.ui.task;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.veldavio.common.utils.CommonUtils;
import com.veldavio.family.R;

/**
 * 爱心任务提示
 */

public class LoveTaskTipsActivity extends Activity {

    /**
     * 首次查看任务提示
     */
    public static final int FIRST_VIEW_TASK = 1;
    /**
     * 首次完成任务提示
     */
    public static final int FIRST_FINISH_TASK = 2;
    /**
     * Key of the intent extra read in onCreate; callers put FIRST_VIEW_TASK or FIRST_FINISH_TASK
     * under it.
     */
    public static final String TIPS_TYPE = "tipsType";

    /**
     * Activity关闭时，左边Activity的进入动画资源ID
     */
    protected int activityCloseEnterAnimation;
    /**
     * Activity关闭时，右边Activity的退出动画资源ID
     */
    protected int activityCloseExitAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the content draw under the system bars. requestWindowFeature below must
        // run before setContentView, which happens inside the switch.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 获取windowAnimationStyle属性、Activity进入和退出动画Id
        TypedArray activityStyle = getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowAnimationStyle});
        // The theme's window animation style is read first, then the close enter and exit
        // animations inside that style; getResourceId falls back to 0 when an attribute is absent.
        int windowAnimationStyleResId = activityStyle.getResourceId(0, 0);
        activityStyle.recycle();
        activityStyle = getTheme().obtainStyledAttributes(windowAnimationStyleResId,
                new int[]{android.R.attr.activityCloseEnterAnimation, android.R.attr.activityCloseExitAnimation});
        activityCloseEnterAnimation = activityStyle.getResourceId(0, 0);
        activityCloseExitAnimation = activityStyle.getResourceId(1, 0);
        activityStyle.recycle();
        // Translucent status and navigation bars exist only from API 19, so older devices keep
        // opaque bars.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        // A missing extra yields 0, which falls to the default branch.
        int type = getIntent().getIntExtra(TIPS_TYPE, 0);
        switch (type) {
            case FIRST_VIEW_TASK:
                setContentView(R.layout.activity_first_task_tips);
                findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                break;
            case FIRST_FINISH_TASK:
                setContentView(R.layout.activity_task_first_finish);
                findViewById(R.id.ivFlower).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                break;
            default:
                CommonUtils.showToast(this, "参数错误");
                finish();
                break;
        }

    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so closing uses the theme's close animations, including the
        // early finish in the default branch of onCreate.
        overridePendingTransition(activityCloseEnterAnimation, activityCloseExitAnimation);
    }
}
