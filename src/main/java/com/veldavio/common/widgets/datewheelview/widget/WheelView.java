package com.veldavio.common.widgets.datewheelview.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldavio.common.widgets.datewheelview.adapter.BaseWheelAdapter;
import com.veldavio.common.widgets.datewheelview.graphics.DrawableFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel built on ListView: wheelSize rows are visible and the middle one is the selection.
 * When a scroll comes to rest the wheel aligns to the nearest row and reports it; setSelection
 * reports too, after clamping the index into the data. A joined wheel gets, as its data, the
 * list of joinDatas that belongs to the selected index.
 */
public class WheelView<T> extends ListView implements IWheelView<T> {

    public enum Skin {
        Common, Holo, None
    }

    /** Colours are colour ints, sizes are in sp. */
    public static class WheelViewStyle {
        public int selectedTextColor = 0xff313131;
        public float selectedTextSize = 18;
        public int holoBorderColor = 0xff1cc5d8;
        public int textColor = 0xffafafaf;
    }

    public interface OnWheelItemSelectedListener<T> {
        void onItemSelected(int position, T t);
    }

    private static final float TEXT_SIZE = 16;

    private final int mItemH;
    private int mWheelSize = WHEEL_SIZE;
    private boolean mLoop = LOOP;
    private Skin mSkin = Skin.None;
    private WheelViewStyle mStyle = new WheelViewStyle();
    private BaseWheelAdapter<T> mAdapter;
    private List<T> mList = new ArrayList<>();
    private int mSelection;
    private OnWheelItemSelectedListener<T> mListener;
    private WheelView mJoinWheel;
    private List<List<T>> mJoinDatas;
    /** Offset of the first row when the last alignment scroll started (0: none pending). */
    private int mSnapTop;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mItemH = (int) (40 * getResources().getDisplayMetrics().density);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setDivider(null);
        setSelector(new ColorDrawable(Color.TRANSPARENT));
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    snap();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                refreshRows();
            }
        });
    }

    @Override
    public void setLoop(boolean loop) {
        mLoop = loop;
        rebind();
    }

    @Override
    public void setWheelSize(int wheelSize) {
        mWheelSize = wheelSize;
        rebind();
        requestLayout();
    }

    @Override
    public void setWheelAdapter(BaseWheelAdapter<T> adapter) {
        mAdapter = adapter;
        setAdapter(adapter);
        rebind();
    }

    /** The list is copied, so the caller may clear and refill its own list afterwards. */
    @Override
    public void setWheelData(List<T> datas) {
        mList = new ArrayList<>(datas);
        mSelection = Math.max(0, Math.min(mSelection, mList.size() - 1));
        rebind();
    }

    @Override
    public void joinDatas(List<List<T>> datas) {
        mJoinDatas = datas;
    }

    @Override
    public void join(WheelView wheel) {
        mJoinWheel = wheel;
    }

    public void setSkin(Skin skin) {
        mSkin = skin;
        refreshBackground();
    }

    public void setStyle(WheelViewStyle style) {
        mStyle = style;
        refreshBackground();
        refreshRows();
    }

    public void setOnWheelItemSelectedListener(OnWheelItemSelectedListener<T> listener) {
        mListener = listener;
    }

    /** Selects the item at this data index and reports it. */
    @Override
    public void setSelection(int selection) {
        if (mList.isEmpty()) {
            return;
        }
        mSelection = selection;
        super.setSelection(listPosition(mSelection));
        onSelected();
    }

    /** The list position of the first visible row when the item at index is in the middle. */
    private int listPosition(int index) {
        if (!mLoop) {
            return index;
        }
        int base = Integer.MAX_VALUE / 2 - (Integer.MAX_VALUE / 2) % mList.size();
        return base + index - mWheelSize / 2;
    }

    private void rebind() {
        if (mAdapter == null) {
            return;
        }
        mAdapter.setWheelData(mList, mWheelSize, mLoop, mItemH);
        if (!mList.isEmpty()) {
            super.setSelection(listPosition(mSelection));
        }
    }

    private void snap() {
        View first = getChildAt(0);
        if (first == null || mAdapter == null || mList.isEmpty()) {
            return;
        }
        int top = first.getTop();
        boolean nextRow = -top > mItemH / 2;
        if (top != 0 && top != mSnapTop) {
            // The alignment scroll ends in another idle state, which lands here again.
            mSnapTop = top;
            smoothScrollBy(nextRow ? mItemH + top : top, 100);
            return;
        }
        mSnapTop = 0;
        int index = mAdapter.getDataIndex(getFirstVisiblePosition() + (nextRow ? 1 : 0) + mWheelSize / 2);
        if (index >= 0) {
            mSelection = index;
            onSelected();
        }
    }

    private void onSelected() {
        refreshRows();
        if (mJoinWheel != null && mJoinDatas != null && mSelection < mJoinDatas.size()) {
            mJoinWheel.setWheelData(mJoinDatas.get(mSelection));
        }
        if (mListener != null) {
            mListener.onItemSelected(mSelection, mList.get(mSelection));
        }
    }

    /** Shows the middle row in the selected style and the others in the plain one. */
    private void refreshRows() {
        int middle = getHeight() / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof TextView)) {
                continue;
            }
            TextView row = (TextView) child;
            boolean selected = Math.abs(child.getTop() + child.getHeight() / 2 - middle) <= mItemH / 2;
            row.setTextColor(selected ? mStyle.selectedTextColor : mStyle.textColor);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, selected ? mStyle.selectedTextSize : TEXT_SIZE);
        }
    }

    private void refreshBackground() {
        if (getWidth() > 0 && getHeight() > 0) {
            setBackground(DrawableFactory.createDrawable(mSkin, getWidth(), getHeight(), mStyle, mWheelSize, mItemH));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mItemH * mWheelSize, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refreshBackground();
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        refreshRows();
    }
}
