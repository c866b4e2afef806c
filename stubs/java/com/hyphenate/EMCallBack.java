/*
 * Stand-in for the hyphenate chat SDK's EMCallBack: how the chat stand-in reports the end of a
 * sign-in.
 */
package com.hyphenate;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
