/*
 * Extends ViewPager so that swiping can be turned off, either through the swipeEnabled XML
 * attribute (default true) or through setSwipeEnable at runtime.
 */
package com.renberen.applock.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.renberen.applock.R;

public class MyViewPager extends ViewPager {

    public boolean swipeEnabled;

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MyViewPager);
        try {
            swipeEnabled = ta.getBoolean(R.styleable.MyViewPager_swipeEnabled, true);
        } finally {
            ta.recycle();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When swiping is disabled, both touch methods return false without calling super, so the
        // pager neither intercepts children's touches nor pages on drag.
        return swipeEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipeEnabled && super.onTouchEvent(ev);
    }

    public void setSwipeEnable(boolean enable) {
        this.swipeEnabled = enable;
    }
}
