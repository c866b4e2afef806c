/*
 * Keeps the latest visibility hint a pager passes in and calls lazyLoad each time the fragment
 * turns visible, so subclasses fetch data only when shown.
 */
package com.veldavio.family.ui;

/**
 * 页面可见时才加载数据的Fragment
 */
public abstract class LazyFragment extends BaseFragment {

    protected boolean isVisible;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        if (isVisibleToUser) {
            lazyLoad();
        }
    }

    /**
     * 页面可见时调用，视图可能还未创建
     */
    protected abstract void lazyLoad();
}
