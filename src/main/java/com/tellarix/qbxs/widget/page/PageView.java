/*
 * Shows a PageLoader's pages and turns single taps into page turns. The loader is made on the
 * first getPageLoader call, and it gets the view's size both then (if the view is already laid
 * out) and on every later size change; drawing is handed to it. Touch handling remembers where the
 * finger went down. A gesture that leaves the touch-slop square around that point is a drag and
 * only reports cancel. A tap is sorted into the central ninth (center), the left half (previous
 * page) or the right half (next page), and the listener hears of each turn before the loader does
 * it.
 */
package com.tellarix.qbxs.widget.page;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.tellarix.qbxs.model.bean.CollBookBean;

/**
 * Shows the current page of a PageLoader and turns pages on taps.
 */
public class PageView extends View {

    /**
     * Density-scaled distance from ViewConfiguration; moving more than this on either axis makes
     * the gesture a drag.
     */
    private int touchSlop;
    /**
     * Recorded at ACTION_DOWN and compared by beyondSlop against every later point of the same
     * gesture.
     */
    private float downX;
    private float downY;
    // 本次触摸是否已经滑动超过阈值
    private boolean moved;

    private TouchListener touchListener;
    private PageLoader pageLoader;

    public PageView(Context context) {
        this(context, null);
    }

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The loader is created on the first call; later calls return the same one.
     */
    public PageLoader getPageLoader(CollBookBean collBook) {
        if (pageLoader == null) {
            pageLoader = new PageLoader(this, collBook);
            // The view may already be laid out when the loader is created.
            if (getWidth() > 0 && getHeight() > 0) {
                pageLoader.prepareDisplay(getWidth(), getHeight());
            }
        }
        return pageLoader;
    }

    public void setTouchListener(TouchListener l) {
        touchListener = l;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (pageLoader != null) {
            pageLoader.prepareDisplay(w, h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageLoader != null) {
            pageLoader.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Sticky: once the finger has left the slop square, coming back near the down
                // point still counts as a drag.
                moved = moved || beyondSlop(x, y);
                break;
            case MotionEvent.ACTION_UP:
                // Checked again at UP because the last point may lie beyond the slop with no MOVE
                // event reporting it.
                moved = moved || beyondSlop(x, y);
                if (moved) {
                    // A drag only cancels; pages are turned by taps.
                    if (touchListener != null) {
                        touchListener.cancel();
                    }
                } else {
                    onTap(x, y);
                }
                moved = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture fires neither a tap nor the listener's cancel.
                moved = false;
                break;
        }
        // Every action is consumed, including DOWN; without that, the view would not receive the
        // MOVE and UP events that follow.
        return true;
    }

    private boolean beyondSlop(float x, float y) {
        // Each axis is tested on its own, so the area is a square, not a circle. With a slop of 8,
        // going from (100,100) to (106,106) is still a tap, though the distance is about 8.5.
        return Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop;
    }

    private void onTap(float x, float y) {
        // The listener can swallow the tap, e.g. to close an open menu.
        if (touchListener != null && !touchListener.onTouch()) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        // 中间区域：横向和纵向都在中间三分之一
        if (x >= w / 3f && x <= w * 2 / 3f && y >= h / 3f && y <= h * 2 / 3f) {
            if (touchListener != null) {
                touchListener.center();
            }
        } else if (x < w / 2f) {
            if (touchListener != null) {
                touchListener.prePage();
            }
            if (pageLoader != null) {
                pageLoader.prev();
            }
        } else {
            if (touchListener != null) {
                touchListener.nextPage();
            }
            if (pageLoader != null) {
                pageLoader.next();
            }
        }
    }

    /**
     * onTouch returning false consumes the tap before any zone is checked.
     */
    public interface TouchListener {
        boolean onTouch();
        void center();
        void prePage();
        void nextPage();
        void cancel();
    }
}
