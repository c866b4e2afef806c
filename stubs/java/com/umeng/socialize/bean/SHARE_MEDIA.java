/*
 * Stand-in for the umeng share SDK's SHARE_MEDIA: the share channels the app offers.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, QQ, QZONE, SINA
}
