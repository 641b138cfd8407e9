/*
 * Watches the trip ViewPager on behalf of TripPagerFragment. Scroll progress updates the page the
 * swipe is heading to, and each time the pager reports the idle state the fragment saves its
 * current page as the trip's day. Every callback returns early once the fragment's activity is
 * gone.
 */
package com.velbevik.view.fragment.trip;

import androidx.viewpager.widget.ViewPager;

/**
 * Tracks the page being scrolled to and saves the current day once the pager is idle.
 */
final class TripPageChangeListener extends ViewPager.SimpleOnPageChangeListener
{
    private int pendingPage;
    private int currentPage;
    final TripPagerFragment fragment;

    TripPageChangeListener(TripPagerFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        if (fragment.isActivityGone())
            return;

        if (position == currentPage)
        {
            // Past 5% of a page the swipe counts as heading to the next page, e.g. position 2 at
            // offset 0.3 gives 3; at or below that, the page is the current position.
            if (positionOffset > 0.05 && position + 1 != pendingPage)
                pendingPage = position + 1;
            else if (positionOffset <= 0.05 && position != pendingPage)
                pendingPage = position;
        }
        else
        {
            if (positionOffset > 0.05 && position + 1 != pendingPage)
                pendingPage = position + 1;
            else if (positionOffset <= 0.05 && position != pendingPage)
                pendingPage = position;
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state)
    {
        if (fragment.isActivityGone())
            return;

        // Only the idle state triggers a save; every other state counts as still moving, so a
        // swipe saves once it settles.
        final boolean isDragging = state != ViewPager.SCROLL_STATE_IDLE;

        if (!isDragging)
            fragment.saveCurrentPage();
    }

    @Override
    public final void onPageSelected(int position)
    {
    }
}
