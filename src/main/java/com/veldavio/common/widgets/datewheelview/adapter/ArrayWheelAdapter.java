/*
 * Makes the row views of a wheel: BaseWheelAdapter passes each item, or null for a blank padding
 * row, and this class reuses or creates a TextView to show it.
 */
package com.veldavio.common.widgets.datewheelview.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows each item as text (String.valueOf) in a centred TextView row.
 */
public class ArrayWheelAdapter<T> extends BaseWheelAdapter<T> {

    private final Context context;

    public ArrayWheelAdapter(Context context) {
        this.context = context;
    }

    @Override
    protected View bindView(T item, View convertView, ViewGroup parent) {
        // A recycled row is reused only if it is a TextView; anything else gets a fresh one.
        TextView textView = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine(true);
        textView.setText(item == null ? "" : String.valueOf(item));
        return textView;
    }
}
