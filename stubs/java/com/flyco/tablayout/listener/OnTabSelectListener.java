/*
 * Stand-in for the flyco tablayout OnTabSelectListener: told when the user taps a tab.
 */
package com.flyco.tablayout.listener;

public interface OnTabSelectListener {
    /** A tab other than the selected one was tapped and is now selected. */
    void onTabSelect(int position);

    /** The selected tab was tapped again. */
    void onTabReselect(int position);
}
