/*
 * Shows a suggestion's title and content from intent extras under a fixed header with a back
 * button.
 */
package com.veldavio.family.ui.task;

import android.os.Bundle;
import android.widget.TextView;

import com.veldavio.common.utils.CommonUtils;
import com.veldavio.family.R;
import com.veldavio.family.ui.BaseActivity;

public class EventViewTextActivity extends BaseActivity {

    /**
     * Callers put the title and content as string extras under these keys; a missing key shows as
     * an empty string.
     */
    public static final String SUGGEST_TITLE = "suggestTitle";
    public static final String SUGGEST_CONTENT = "suggestContent";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event_view_text);
        setHeadTitle("看文字");
        showBack(true);

        TextView tvSuggestTitle = (TextView) findViewById(R.id.tvSuggestTitle);
        TextView tvSuggestContent = (TextView) findViewById(R.id.tvSuggestContent);

        Bundle bundle = getIntent().getExtras();
        // With no extras at all, a toast is shown and the activity finishes, leaving both views
        // empty.
        if(bundle == null) {
            CommonUtils.showToast(this, "没有内容");
            finish();
        } else {
            tvSuggestTitle.setText(bundle.getString(SUGGEST_TITLE, ""));
            tvSuggestContent.setText(bundle.getString(SUGGEST_CONTENT, ""));
        }
    }
}
