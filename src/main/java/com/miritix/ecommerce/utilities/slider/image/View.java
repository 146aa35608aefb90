/*
 * A ViewPager whose scroll animation between pages runs for a fixed duration, 1000 ms unless a
 * constructor is given another value. init swaps the pager's private scroller for an OwnScroller
 * through reflection, and that scroller ignores whatever duration the pager requests. Touch
 * handling is also set so the pager does not take touch events away from its children.
 */
package com.miritix.ecommerce.utilities.slider.image;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class View extends ViewPager {

    private static int defaultScrollDuration = 1000;

    public View(@NonNull Context context, int viewPagerScrollDuration) {
        super(context);
        init(viewPagerScrollDuration);
    }

    public View(@NonNull Context context, AttributeSet attrs, int viewPagerScrollDuration) {
        super(context, attrs);
        init(viewPagerScrollDuration);
    }

    public View(Context context) {
        super(context);
        init(defaultScrollDuration);
    }

    public View(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(defaultScrollDuration);
    }

    private void init(int viewPagerScrollDuration) {
        setDurationScroll(viewPagerScrollDuration);

        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(android.view.View view, MotionEvent motionEvent) {
                return false;
            }
        });
    }

    public void setDurationScroll(int millis){
        // Replace ViewPager's private scroller to control the scroll duration
        try {
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            mScroller.set(this, new OwnScroller(getContext(),millis));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false means the pager never takes a gesture from a child view to start its own
        // drag.
        return false;
    }

    public class OwnScroller extends Scroller {

        private int durationScrollMillis;

        public OwnScroller(Context context, int durationScrollMillis) {
            super(context, new DecelerateInterpolator());
            this.durationScrollMillis = durationScrollMillis;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The requested duration is dropped: a pager request of, say, 250 ms runs for
            // durationScrollMillis instead, 1000 ms by default.
            super.startScroll(startX, startY, dx, dy, durationScrollMillis);
        }

    }
}
