package com.veldavio.common.widgets.datewheelview.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.veldavio.common.widgets.datewheelview.widget.IWheelView;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a WheelView. Without looping, half a wheel of blank rows comes before and after
 * the data, so that the first and the last item can reach the middle; with looping the data
 * repeats without end. Subclasses make the row for an item (null for a blank row).
 */
public abstract class BaseWheelAdapter<T> extends BaseAdapter {

    private List<T> list = new ArrayList<>();
    private int wheelSize = IWheelView.WHEEL_SIZE;
    private boolean loop;
    private int itemHeight;

    /** Called by the WheelView whenever its data, size, looping or row height change. */
    public void setWheelData(List<T> list, int wheelSize, boolean loop, int itemHeight) {
        this.list = list;
        this.wheelSize = wheelSize;
        this.loop = loop;
        this.itemHeight = itemHeight;
        notifyDataSetChanged();
    }

    /** The data index shown at a list position, or -1 for a blank row. */
    public int getDataIndex(int position) {
        if (list.isEmpty()) {
            return -1;
        }
        if (loop) {
            return position % list.size();
        }
        int index = position - wheelSize / 2;
        return index >= 0 && index < list.size() ? index : -1;
    }

    @Override
    public int getCount() {
        if (loop) {
            return list.isEmpty() ? 0 : Integer.MAX_VALUE;
        }
        return list.size() + wheelSize / 2 * 2;
    }

    @Override
    public T getItem(int position) {
        int index = getDataIndex(position);
        return index < 0 ? null : list.get(index);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = bindView(getItem(position), convertView, parent);
        view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
        return view;
    }

    protected abstract View bindView(T item, View convertView, ViewGroup parent);
}
