/*
 * ViewPager that ignores touch, so only code changes the page.
 */
package cn.alvenix.cycleviewpager.lib;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 轮播用的ViewPager（布局view_cycle_textviewpager_contet中使用）：只由轮播翻页，手指不能拖动，点击仍交给页面
 */
public class BaseViewPager extends ViewPager {

    public BaseViewPager(Context context) {
        super(context);
    }

    public BaseViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Not intercepting leaves touches with the child views, so a page still receives taps.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Not consuming means a drag never scrolls the pager.
        return false;
    }
}
