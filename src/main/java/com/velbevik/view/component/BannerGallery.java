/*
 * A ViewPager that owns at most one page-change listener of its own and can size its height to its
 * pages. setPageChangeListener swaps that listener in and out of the pager's listener list.
 * setWrapContent switches the measuring mode and asks for a new layout.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A horizontal gallery of banner pages (route advices on the map). It keeps one page-change
 * listener, and in wrap-content mode takes the height of its tallest page.
 */
public class BannerGallery extends ViewPager {
    private OnPageChangeListener pageChangeListener;
    private boolean wrapContent;

    public BannerGallery(Context context) {
        super(context);
    }

    public BannerGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Replaces the listener set before. */
    public void setPageChangeListener(OnPageChangeListener listener) {
        // Only the listener set earlier through this method is removed; listeners added directly
        // with addOnPageChangeListener stay.
        if (pageChangeListener != null) {
            removeOnPageChangeListener(pageChangeListener);
        }
        pageChangeListener = listener;
        if (listener != null) {
            addOnPageChangeListener(listener);
        }
    }

    public void setWrapContent(boolean wrapContent) {
        this.wrapContent = wrapContent;
        requestLayout();
    }

    public int getSelectedItemPosition() {
        return getCurrentItem();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (wrapContent) {
            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Children are measured with an unspecified height so each reports its natural
                // size, and only pages already attached count.
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = Math.max(height, child.getMeasuredHeight());
            }
            // With no children, or only children of zero height, the original spec is kept, as
            // before the adapter has added any pages.
            if (height > 0) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
