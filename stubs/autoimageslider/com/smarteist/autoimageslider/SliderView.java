/*
 * Stands in for com.smarteist.autoimageslider.SliderView (the auto image slider library, which no
 * registry reachable here serves). A small replacement written for this project from its callers:
 * only the members they call.
 */
package com.smarteist.autoimageslider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * A pager of the adapter's pages that can be swiped and, while auto cycle is on, moves to the
 * next page every scroll time. Directions: 0 forward (callers pass View.LAYOUT_DIRECTION_LTR,
 * which is 0), 1 backward, 2 back and forth; forward and backward wrap around at the ends.
 */
public class SliderView extends FrameLayout {

    private ViewPager viewPager;
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean autoCycle = false;
    private int scrollTimeInMillis = 2000;
    private int autoCycleDirection = 0;
    private boolean goingBack = false;

    private Runnable cycle = new Runnable() {
        @Override
        public void run() {
            int count = viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
            if (count > 1) {
                int current = viewPager.getCurrentItem();
                if (autoCycleDirection == 2) {
                    if (current >= count - 1) goingBack = true;
                    else if (current <= 0) goingBack = false;
                }
                boolean back = autoCycleDirection == 1 || (autoCycleDirection == 2 && goingBack);
                int next = back ? (current - 1 + count) % count : (current + 1) % count;
                viewPager.setCurrentItem(next, true);
            }
            if (autoCycle) handler.postDelayed(this, scrollTimeInMillis);
        }
    };

    public SliderView(Context context) {
        super(context);
        init(context);
    }

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setSliderAdapter(SliderViewAdapter adapter) {
        viewPager.setAdapter(adapter);
    }

    public void setAutoCycle(boolean autoCycle) {
        this.autoCycle = autoCycle;
        if (!autoCycle) handler.removeCallbacks(cycle);
    }

    public void setScrollTimeInMillis(int scrollTimeInMillis) {
        this.scrollTimeInMillis = scrollTimeInMillis;
    }

    public void setAutoCycleDirection(int autoCycleDirection) {
        this.autoCycleDirection = autoCycleDirection;
    }

    public void startAutoCycle() {
        // Called again after re-configuration: the pending step is replaced, not doubled.
        handler.removeCallbacks(cycle);
        if (autoCycle) handler.postDelayed(cycle, scrollTimeInMillis);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAutoCycle();
    }

    @Override
    protected void onDetachedFromWindow() {
        // A slider that left the screen stops its timer; it resumes when attached again.
        handler.removeCallbacks(cycle);
        super.onDetachedFromWindow();
    }
}
