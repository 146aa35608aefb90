/*
 * Gives a view a press-bounce effect: a touch listener plays a shrink animation when a finger goes
 * down, an enlarge animation when it lifts, and clears any running animation when the gesture is
 * cancelled.
 */
package com.miritix.ecommerce.utilities.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.miritix.ecommerce.R;

public class Animation {
    @SuppressLint("ClickableViewAccessibility")
    public static void setAnimation(View viewAnimation, Context context) {
        // Replaces any touch listener already set on the view, and each event loads its animation
        // afresh from resources.
        viewAnimation.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        viewAnimation.startAnimation(AnimationUtils.loadAnimation(context, R.anim.bounce_animation_smaller));
                        break;
                    case MotionEvent.ACTION_UP:
                        viewAnimation.startAnimation(AnimationUtils.loadAnimation(context, R.anim.bounce_animation_enlarge));
                        break;
                    case MotionEvent.ACTION_CANCEL :
                        viewAnimation.clearAnimation();
                        break;
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling,
                // including click listeners, still runs.
                return false;
            }
        });
    }
}
