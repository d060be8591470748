/*
 * Local stand-in for MuPDF's MuPDFReaderView (not the vendor's code): shows one page view of its
 * adapter at a time; a horizontal fling turns the page, a single tap calls onTapMainDocArea.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class MuPDFReaderView extends FrameLayout implements GestureDetector.OnGestureListener {

    private final GestureDetector gestureDetector;
    private Adapter adapter;
    private int displayedIndex;

    public MuPDFReaderView(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, this);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        setDisplayedViewIndex(0);
    }

    public void setDisplayedViewIndex(int index) {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        displayedIndex = Math.max(0, Math.min(index, adapter.getCount() - 1));
        removeAllViews();
        addView(adapter.getView(displayedIndex, null, this),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Called on a single tap on the page. */
    protected void onTapMainDocArea() {
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        onTapMainDocArea();
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    /** A fling to the left shows the next page, to the right the previous one. */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (Math.abs(velocityX) > Math.abs(velocityY)) {
            setDisplayedViewIndex(displayedIndex + (velocityX < 0 ? 1 : -1));
        }
        return true;
    }
}
