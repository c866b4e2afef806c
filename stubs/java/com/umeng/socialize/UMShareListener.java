/*
 * Stand-in for the umeng share SDK's UMShareListener: how a share ends (ShareAction.share calls
 * exactly one of these, on the main thread).
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

public interface UMShareListener {
    void onResult(SHARE_MEDIA platform);

    void onError(SHARE_MEDIA platform, Throwable t);

    void onCancel(SHARE_MEDIA platform);
}
