package com.tellarix.qbxs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * An ad slot laid over the page: a tap or swipe that no child takes turns the page.
 */
public class MyViewGroup extends FrameLayout {
    private MenuListener listener;
    private float downX;

    public interface MenuListener {
        void onTurnPage(boolean next);
    }

    public MyViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            float dx = event.getX() - downX;
            // A swipe to the left or a tap on the right half turns forward.
            if (Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                listener.onTurnPage(dx < 0);
            } else {
                listener.onTurnPage(event.getX() > getWidth() / 2f);
            }
        }
        return true;
    }
}
