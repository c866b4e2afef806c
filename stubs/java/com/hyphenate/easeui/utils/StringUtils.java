/*
 * Stand-in for the string helper of the app's customised easeui module.
 */
package com.hyphenate.easeui.utils;

public class StringUtils {

    /** True for null and for "". */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
