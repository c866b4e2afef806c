package com.veldavio.common.widgets.refresh.view;

public enum SwipyRefreshLayoutDirection{
    
    /** 
     * Allow swipe in top direction only
     */
    //向下拉刷新工作，返回刷新方向为TOP
    TOP(0),
    

    /** 
     * Allow swipe in bottom direction 
     */
    //向上拉加载更多，返回刷新方向为BOTTOM
    BOTTOM(1),

    /**
     * Allow swipe in both direction
     */
    //两个方向都支持滚动
    BOTH(2);
    
    /**
     * Numeric code matched by getFromInt. Keep it unique, since the first matching constant wins.
     */
    private int mValue;
      
      SwipyRefreshLayoutDirection(int value) {
          mValue = value;
    }

      //根据数值获取对应的方向，没有匹配时为BOTH
      public static SwipyRefreshLayoutDirection getFromInt(int value) {
        for (SwipyRefreshLayoutDirection e : SwipyRefreshLayoutDirection.values()) {
              if (e.mValue == value) {
                  return e;
                }
          }
        return BOTH;
    }
}
