/*
 * Stand-in for the umeng share SDK's ShareAction. No share channel (weixin, QQ, weibo) exists
 * here, so the share is put to the user in a dialog, built in code, that shows the channel and
 * the content (the image as its icon): "分享" ends it with onResult, "取消" or back with
 * onCancel. A share with no channel, no content or no live screen ends with onError. Each share
 * ends in exactly one callback, on the main thread.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareAction {

    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMImage media;
    private String text;
    private String title;
    private String targetUrl;
    private UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMImage media) {
        this.media = media;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withTitle(String title) {
        this.title = title;
        return this;
    }

    public ShareAction withTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public void share() {
        final Outcome outcome = new Outcome(platform, callback);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (platform == null) {
                    outcome.error(new IllegalStateException("no share platform"));
                } else if (media == null && isEmpty(text) && isEmpty(title) && isEmpty(targetUrl)) {
                    outcome.error(new IllegalStateException("nothing to share"));
                } else if (activity.isFinishing() || activity.isDestroyed()) {
                    outcome.error(new IllegalStateException("the sharing screen is closed"));
                } else {
                    ask(outcome);
                }
            }
        });
    }

    private void ask(final Outcome outcome) {
        StringBuilder content = new StringBuilder();
        for (String part : new String[]{title, text, targetUrl}) {
            if (!isEmpty(part)) {
                content.append(content.length() == 0 ? "" : "\n").append(part);
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (media != null && media.asBitmap() != null) {
            builder.setIcon(new BitmapDrawable(activity.getResources(), media.asBitmap()));
        }
        AlertDialog dialog = builder
                .setTitle("分享到 " + platform)
                .setMessage(content)
                .setPositiveButton("分享", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        outcome.result();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        outcome.cancel();
                    }
                })
                .create();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                outcome.cancel();
            }
        });
        dialog.show();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Passes on the first end of a share to the listener and drops any later one. */
    private static class Outcome {
        private final SHARE_MEDIA platform;
        private final UMShareListener listener;
        private boolean ended;

        Outcome(SHARE_MEDIA platform, UMShareListener listener) {
            this.platform = platform;
            this.listener = listener;
        }

        private boolean end() {
            if (ended) {
                return false;
            }
            ended = true;
            return listener != null;
        }

        void result() {
            if (end()) {
                listener.onResult(platform);
            }
        }

        void error(Throwable t) {
            if (end()) {
                listener.onError(platform, t);
            }
        }

        void cancel() {
            if (end()) {
                listener.onCancel(platform);
            }
        }
    }
}
