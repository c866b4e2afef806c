/*
 * Shows a titled screen with one text message, both taken from the launching Intent's extras under
 * the TITLE and TIPS keys.
 */
package com.veldavio.family.ui.discovery;

import android.os.Bundle;
import android.widget.TextView;

import com.veldavio.family.R;
import com.veldavio.family.ui.BaseActivity;

public class NoReviewActivity extends BaseActivity {
    private TextView tvTips;

    public static final String TIPS = "tips";
    public static final String TITLE = "title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_circle_for_no_review);

        showBack(true);
        tvTips= (TextView) findViewById(R.id.tvContent);

        // With no extras at all, the title and message are left unset; a single missing key gives
        // an empty string.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String title = bundle.getString(TITLE, "");
            String tips = bundle.getString(TIPS, "");

            setHeadTitle(title);

            tvTips.setText(tips);
        }
    }
}
