/*
 * Stand-in for the flyco tablayout CustomTabEntity: what CommonTabLayout shows on a tab.
 */
package com.flyco.tablayout.listener;

public interface CustomTabEntity {
    String getTabTitle();

    /** Drawable resource id of the icon of the selected tab. */
    int getTabSelectedIcon();

    /** Drawable resource id of the icon of a tab that is not selected. */
    int getTabUnselectedIcon();
}
