// Replacement for the com.fuzz.android toolkit's EndlessVerticalViewPager, written from this app's calls.
package com.fuzz.android.endlessviews;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager that pages vertically through its adapter (which may have a very large count).
 * Swipes are read with x and y swapped, and each page is moved from its horizontal place to the
 * vertical one. setCurrentItem jumps without animation.
 */
public class EndlessVerticalViewPager extends ViewPager {

    private OnPageChangeListener mListener;

    public EndlessVerticalViewPager(Context context) {
        this(context, null);
    }

    public EndlessVerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setPageTransformer(false, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(page.getHeight() * position);
            }
        });
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        super.setOnPageChangeListener(listener);
        mListener = listener;
    }

    /**
     * Sets the adapter and tells the page change listener which page is shown, so the host
     * can load that page's data as it does after paging.
     */
    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter != null && mListener != null) {
            mListener.onPageSelected(getCurrentItem());
        }
    }

    /** Jumps to the page without animation (a smooth scroll ends only in computeScroll()). */
    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item, false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapXY(ev));
    }

    /** Maps the event's y onto the width and its x onto the height. */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
        return ev;
    }
}
