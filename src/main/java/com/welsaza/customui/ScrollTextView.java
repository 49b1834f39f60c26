package com.welsaza.customui;

import android.content.Context;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * A one-line ticker: once startScroll() is called, its text runs from the right edge to the left
 * one, round and round, and starts over from the right for each new text.
 */
public class ScrollTextView extends TextView {

    // scroll speed in pixels per second
    private static final int PIXELS_PER_SECOND = 60;

    private Scroller mScroller;

    public ScrollTextView(Context context) {
        super(context);
        setSingleLine();
        setEllipsize(null);
    }

    public void startScroll() {
        mScroller = new Scroller(getContext(), new LinearInterpolator());
        setScroller(mScroller);
        restartScroll();
    }

    /**
     * Starts the text just beyond the right edge and moves it until it has left the view on the
     * left.
     */
    private void restartScroll() {
        if (mScroller == null) return;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int distance = width + (int) getPaint().measureText(getText().toString());
        if (distance <= 0) return;
        mScroller.startScroll(-width, 0, distance, 0, distance * 1000 / PIXELS_PER_SECOND);
        invalidate();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mScroller != null && mScroller.isFinished()) restartScroll();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        restartScroll();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        restartScroll();
    }
}
