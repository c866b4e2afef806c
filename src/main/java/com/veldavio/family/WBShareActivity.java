/*
 * Empty subclass that inherits all behaviour from the Umeng WBShareCallBackActivity.
 */
package com.veldavio.family;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {

}
