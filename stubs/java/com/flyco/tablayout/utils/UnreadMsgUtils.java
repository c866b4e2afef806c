/*
 * Stand-in for the flyco tablayout UnreadMsgUtils: shows an unread count on a badge view, or a
 * dot for a count of 0 or less.
 */
package com.flyco.tablayout.utils;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.flyco.roundview.RoundTextView;

public class UnreadMsgUtils {

    public static void show(RoundTextView msgView, int num) {
        if (msgView == null) {
            return;
        }
        float density = msgView.getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams lp = msgView.getLayoutParams();
        msgView.setVisibility(View.VISIBLE);
        msgView.setGravity(Gravity.CENTER);
        if (num <= 0) {
            msgView.setText("");
            msgView.setPadding(0, 0, 0, 0);
            if (lp != null) {
                lp.width = lp.height = Math.round(8 * density);
            }
        } else {
            msgView.setText(num > 99 ? "99+" : String.valueOf(num));
            int padding = num > 9 ? Math.round(5 * density) : 0;
            msgView.setPadding(padding, 0, padding, 0);
            if (lp != null) {
                lp.height = Math.round(16 * density);
                lp.width = num > 9 ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height;
            }
        }
        if (lp != null) {
            msgView.setLayoutParams(lp);
        }
    }
}
