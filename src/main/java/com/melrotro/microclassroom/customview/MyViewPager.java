/*
 * ViewPager that ignores swipe and arrow-key paging while disabled and otherwise behaves normally.
 */
package com.melrotro.microclassroom.customview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * setEnabled(false) 后不能用手指滑动翻页，只能由 setCurrentItem 切换；页面里的控件仍可点击。
 */
public class MyViewPager extends ViewPager {

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Not intercepting leaves touches to the page's child views, which is why buttons inside
		// pages still work while disabled.
		if (!isEnabled()) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false also drops any drag that reaches the pager itself, so no swipe can
		// begin.
		if (!isEnabled()) {
			return false;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean arrowScroll(int direction) {
		// Blocks page changes from the keyboard or D-pad as well. setCurrentItem does not pass
		// through here, so code can still change pages.
		if (!isEnabled()) {
			return false;
		}
		return super.arrowScroll(direction);
	}
}
