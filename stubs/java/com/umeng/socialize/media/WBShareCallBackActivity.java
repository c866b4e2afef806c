/*
 * Stand-in for the umeng share SDK's WBShareCallBackActivity, the screen that weibo returns to
 * after a share. The share stand-in ends its shares itself (ShareAction), so there is no result to
 * take in and the screen closes at once.
 */
package com.umeng.socialize.media;

import android.app.Activity;
import android.os.Bundle;

public class WBShareCallBackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
