/*
 * Shows the check-in layout with its title and a back button; the layout alone supplies the
 * screen's content.
 */
package com.veldavio.family.ui.me;

import android.os.Bundle;

import com.veldavio.family.R;
import com.veldavio.family.ui.BaseActivity;

/**
 * 签到
 */
public class CheckInActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_in_card);
        showBack(true);
        setHeadTitle("签到");
    }
}
