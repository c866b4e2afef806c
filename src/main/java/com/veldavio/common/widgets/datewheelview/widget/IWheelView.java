/*
 * Contract for a wheel of T items: looping, visible row count, and data given through an adapter,
 * a plain list, nested lists, or joining another wheel.
 */
package com.veldavio.common.widgets.datewheelview.widget;

import com.veldavio.common.widgets.datewheelview.adapter.BaseWheelAdapter;

import java.util.List;

public interface IWheelView<T> {
    /**
     * A wheel's defaults: looping off, three rows visible.
     */
    public static final boolean LOOP=false;
    public static final int WHEEL_SIZE=3;

    void setLoop(boolean loop);

    void setWheelSize(int wheelSize);

    void setWheelAdapter(BaseWheelAdapter<T> adapter);
    void setWheelData(List<T> datas);
    void joinDatas(List<List<T>> datas);

    void join(WheelView wheel);
}
