/*
 * Vertical LinearLayout whose first child is normally a list. Intercept and touch handling track a
 * vertical drag from the down point. Once the drag passes the touch slop while the list is at its
 * top or bottom, the view follows at half the distance. On release, a drag of at least 50dp calls
 * the header or footer listener. No new pull starts until the matching complete method clears the
 * refreshing flag.
 */
package com.tellarix.qbxs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.tellarix.qbxs.util.DensityUtil;

/**
 * Wraps a list: pulling down at its top asks for a refresh, pulling up at its bottom asks for
 * more. Each stays busy until its complete call.
 */
public class PullToRefreshView extends LinearLayout {
    private OnHeaderRefreshListener headerListener;
    private OnFooterRefreshListener footerListener;
    private float downY;
    /** 1 while pulling down, -1 while pulling up, 0 otherwise. */
    private int pulling;
    /**
     * Set when a listener is called, cleared only by onHeaderRefreshComplete or
     * onFooterRefreshComplete. While set, updatePulling starts no new pull.
     */
    private boolean refreshing;

    public interface OnHeaderRefreshListener {
        void onHeaderRefresh(PullToRefreshView view);
    }

    public interface OnFooterRefreshListener {
        void onFooterRefresh(PullToRefreshView view);
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
        headerListener = listener;
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
        footerListener = listener;
    }

    public void onHeaderRefreshComplete() {
        refreshing = false;
    }

    public void onFooterRefreshComplete() {
        refreshing = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Each gesture starts with no pull direction, so a pull never carries over from the
            // last gesture.
            downY = ev.getY();
            pulling = 0;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            updatePulling(ev.getY() - downY);
        }
        // The events are taken from the child only after a pull direction is set; before that the
        // list scrolls normally.
        return pulling != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Measured before the switch, so on ACTION_DOWN it uses the previous downY but is not used
        // there.
        float dy = ev.getY() - downY;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                updatePulling(dy);
                // The content moves half the finger distance: a 200px drag down scrolls to -100,
                // showing 100px of space above.
                if (pulling != 0) scrollTo(0, (int) (-dy / 2));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                scrollTo(0, 0);
                // For example, at density 2 the threshold is 100px; a release after 80px springs
                // back with no listener call.
                if (pulling != 0 && Math.abs(dy) >= DensityUtil.dpToPx(getContext(), 50)) {
                    refreshing = true;
                    if (pulling > 0 && headerListener != null) headerListener.onHeaderRefresh(this);
                    if (pulling < 0 && footerListener != null) footerListener.onFooterRefresh(this);
                }
                // Reset on both up and cancel, so the next gesture must cross the slop again.
                pulling = 0;
                break;
        }
        return true;
    }

    private void updatePulling(float dy) {
        // The first direction found is kept for the rest of the gesture.
        if (pulling != 0 || refreshing) return;
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        if (dy > slop && isListAtTop()) pulling = 1;
        else if (dy < -slop && isListAtBottom()) pulling = -1;
    }

    private boolean isListAtTop() {
        View child = getChildAt(0);
        // A child that is not a list, or no child at all, counts as being at both ends.
        if (!(child instanceof AbsListView)) return true;
        AbsListView list = (AbsListView) child;
        // An empty list is at its top; otherwise the first item must be item 0 with its top not
        // above the top padding.
        return list.getChildCount() == 0
                || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
    }

    private boolean isListAtBottom() {
        View child = getChildAt(0);
        if (!(child instanceof AbsListView)) return true;
        AbsListView list = (AbsListView) child;
        int count = list.getChildCount();
        // The last visible item must be the adapter's last one and end within the bottom padding;
        // a list whose items all fit passes both this and the top check.
        return count == 0 || (list.getLastVisiblePosition() == list.getCount() - 1
                && list.getChildAt(count - 1).getBottom() <= list.getHeight() - list.getPaddingBottom());
    }
}
