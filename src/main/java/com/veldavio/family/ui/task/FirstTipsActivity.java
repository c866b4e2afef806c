/*
 * Only displays the static first-tips layout; it reads no extras and returns no result.
 */
package com.veldavio.family.ui.task;

import android.app.Activity;
import android.os.Bundle;

import com.veldavio.family.R;

public class FirstTipsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_tips);

    }
}
