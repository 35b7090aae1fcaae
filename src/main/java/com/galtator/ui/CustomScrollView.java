/*
 * ScrollView that reports scroll changes and touch-downs to one listener, and can ignore the
 * user's drags while scrolling is disabled.
 */
package com.galtator.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * スクロールとタッチを通知し、ユーザーのスクロールを止められるScrollView
 * (smoothScrollToなどコードからのスクロールは止めない)
 */
public class CustomScrollView extends ScrollView {

    private ScrollViewListener _mListener = null;
    private boolean _mScrollEnable = true;

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollViewListener(ScrollViewListener listener) {
        _mListener = listener;
    }

    public void setScrollEnable(boolean enable) {
        _mScrollEnable = enable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // スクロール不可の間もタッチは通知する
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && _mListener != null) {
            _mListener.onScrollTouched(this);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While disabled, the touch is never taken from the children, and the short-circuit skips
        // super, so no drag can start a scroll.
        return _mScrollEnable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false while disabled tells the parent that this view did not handle the touch.
        return _mScrollEnable && super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (_mListener != null) {
            // Reached for any change of position, including scrolls made from code.
            _mListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    public interface ScrollViewListener {
        void onScrollChanged(CustomScrollView scrollView, int x, int y, int oldx, int oldy);

        void onScrollTouched(CustomScrollView scrollView);
    }
}
