/*
 * Single callback receiving the index of a selected item.
 */
package com.veldavio.common.widgets.wheelview;

//Listener definitions
public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
