/*
 * Shows the app's label and the installed version name under the "关于我们" title, with a back button.
 */
package com.veldavio.family.ui.me;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.veldavio.family.R;
import com.veldavio.family.ui.BaseActivity;

/**
 * 关于我们：应用名称和版本
 */
public class AboutActivity extends BaseActivity {
    private static final String TAG = AboutActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);
        setHeadTitle("关于我们");
        showBack(true);

        TextView tvAppName = (TextView) findViewById(R.id.tvAboutAppName);
        TextView tvVersion = (TextView) findViewById(R.id.tvAboutVersion);

        // The label comes from the application info, so it matches the name shown by the launcher.
        tvAppName.setText(getApplicationInfo().loadLabel(getPackageManager()));

        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // When the lookup fails, versionName stays empty and the text reads just "版本 ".
            Log.e(TAG, "Get versionName failed.", e);
        }
        tvVersion.setText("版本 " + versionName);
    }
}
