/*
 * Gives fragments a Volley request queue and control of a title header, found in their own layout
 * or else in the host activity's. A subclass inflates through the four-argument onCreateView,
 * which stores contentView and binds the header. The header setters act only after a header has
 * been bound (hasHead) and do nothing before that. When the flag from setIsNeedChangeStateColor is
 * set, the fragment asks a BaseActivity host to tint the status bar each time the page becomes
 * visible.
 */
package com.veldavio.family.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.veldavio.family.R;

public class BaseFragment extends Fragment implements View.OnClickListener {

    /**
     * With a BaseActivity host this is the activity's own queue, so fragment and activity share
     * one; other hosts get a new queue made in onCreate.
     */
    public RequestQueue requestQueue;//请求的队列
    protected View contentView;

    private View lyHeader;
    private View lyBack;
    private TextView tvTitle;
    private TextView tvTips;
    private TextView tvOperator;

    /**
     * The first successful bindHeader sets this true and nothing resets it, so a later null header
     * keeps the views bound earlier.
     */
    private boolean hasHead = false;

    private boolean isNeedChangeStateColor = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() instanceof BaseActivity) {
            requestQueue = ((BaseActivity) getActivity()).requestQueue;
        } else {
            requestQueue = Volley.newRequestQueue(getActivity());
        }
    }

    /**
     * 加载布局，并初始化布局中的Header；布局中没有Header时使用所在Activity的Header
     */
    public View onCreateView(LayoutInflater inflater, int layoutId, ViewGroup container, boolean attachToRoot) {
        // Kept in contentView so findViewById below can search it.
        contentView = inflater.inflate(layoutId, container, attachToRoot);
        bindHeader(contentView.findViewById(R.id.lyHeader));
        // getView() is still null here because this view has not been returned yet, so initHeader
        // falls back to the activity's header.
        if (!hasHead && getActivity() != null) {
            initHeader(getActivity());
        }
        return contentView;
    }

    /**
     * Only valid after the four-argument onCreateView has run; before that contentView is null and
     * this throws NullPointerException.
     */
    public View findViewById(int id) {
        return contentView.findViewById(id);
    }

    /**
     * Empty here; subclasses that register this fragment as a listener override it.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * 初始化Header：本页布局中有Header时用本页的，否则用所在Activity的
     */
    protected void initHeader(Activity activity) {
        // A subclass can call this later, once getView() is set, so that a header in the page's
        // own layout takes priority.
        View header = getView() == null ? null : getView().findViewById(R.id.lyHeader);
        if (header == null) {
            header = activity.findViewById(R.id.lyHeader);
        }
        bindHeader(header);
    }

    /**
     * The header must contain lyBack, tvHeaderTitle, tvTips and tvOperator for the setters below
     * to work, because findViewById returns null for any child it lacks.
     */
    private void bindHeader(View header) {
        if (header == null) {
            return;
        }
        lyHeader = header;
        lyBack = header.findViewById(R.id.lyBack);
        tvTitle = (TextView) header.findViewById(R.id.tvHeaderTitle);
        tvTips = (TextView) header.findViewById(R.id.tvTips);
        tvOperator = (TextView) header.findViewById(R.id.tvOperator);
        hasHead = true;
    }

    protected void setHeadTitle(String title) {
        // A null or empty title is ignored and the current text stays.
        if (hasHead && !TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }
    }

    protected void setHeadTitleColor(int color) {
        if (hasHead) {
            tvTitle.setTextColor(color);
        }
    }

    /**
     * 设置头部背景色
     */
    protected void setHeadBackgroundColor(int color) {
        if (hasHead) {
            lyHeader.setBackgroundColor(color);
        }
    }

    protected void setTipsText(String tips) {
        if (hasHead && !TextUtils.isEmpty(tips)) {
            tvTips.setText(tips);
        }
    }

    protected void showOperatorText(boolean isShow) {
        if (hasHead) {
            tvOperator.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    protected void setOperatorOnClickListener(View.OnClickListener listener) {
        if (hasHead) {
            tvOperator.setOnClickListener(listener);
        }
    }

    protected void setBackListener(View.OnClickListener listener) {
        if (hasHead) {
            lyBack.setOnClickListener(listener);
        }
    }

    /**
     * 页面可见时是否把状态栏换成浅色
     */
    public void setIsNeedChangeStateColor(boolean isNeedChangeStateColor) {
        this.isNeedChangeStateColor = isNeedChangeStateColor;
    }

    /**
     * Does nothing when the host is not a BaseActivity.
     */
    protected void setStatusBarTintColor(int color) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setStatusBarTintColor(color);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the switch to visible, with the flag set and an activity attached, tints the bar;
        // hiding the page does not restore the colour.
        if (isVisibleToUser && isNeedChangeStateColor && getActivity() != null) {
            setStatusBarTintColor(getResources().getColor(R.color.status_bar_white_color));
        }
    }
}
