/*
 * Binds the trip header views found in an activity: a picture pager, a logo, three text views and
 * a menu container whose elevation can be switched on and off. The logo starts hidden, and its
 * image callback shows it only when the current itinerary day has no active images. A nested
 * Runnable advances the picture pager every 10 seconds by reposting itself on the controller's
 * Handler, wrapping from the last page back to page 0 without animation. release clears the date
 * format and stops the slideshow, detaching the pager's adapter.
 */
package com.velbevik.view.travel.header;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velbevik.itinerary.model.ItineraryDay;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.DateFormatUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.velbevik.view.travel.voyage.VoyageAdapter.OnDataListener;
import com.runawaytrips.guides.alicante.R;

import java.lang.ref.WeakReference;
import java.text.DateFormat;

public final class HeaderController {
    public final ViewPager pictureView;
    public final ViewGroup menuContainer;
    public final ImageViewWithCallBack logoView;
    public final TextView groupNameView;
    public final TextView voyageView;
    public final TextView destinationView;

    public DateFormat dateFormat;

    public final OnDataListener host;

    /**
     * The runner reaches this controller only through its weak ownerRef, so posted callbacks do
     * not keep the controller alive; run does nothing while ownerRef is null.
     */
    public final SlideshowRunner slideshow = new SlideshowRunner();
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the controller, and
     * the slideshow posts itself here.
     */
    public final Handler handler = new Handler();
    // To run the animation

    public ItineraryDay currentItem = null;

    public HeaderController(final OnDataListener host, FragmentActivity a) {
        this.host = host;

        menuContainer = a.findViewById(R.id.menuItemContainerLL);

        logoView = a.findViewById(R.id.hearderLogoIV);
        groupNameView = a.findViewById(R.id.groupInfoNameTV);
        voyageView = a.findViewById(R.id.yourTripVoyageTV);
        destinationView = a.findViewById(R.id.titleDestinationTV);

        initDateFormat(a.getApplicationContext());

        // The logo stays hidden until an image load reports back through the callback below.
        logoView.setVisibility(View.GONE);
        logoView.setImageCallBack(new ImageCallback() {
            @Override
            public final void onLoaded() {
                // A load that finishes before currentItem is set leaves the logo's visibility
                // unchanged.
                if (currentItem == null) return;
                if (!currentItem.hasActiveImages())
                {
                    logoView.setVisibility(View.VISIBLE);
                }
                else {
                    logoView.setVisibility(View.GONE);
                }
            }

            @Override
            public final boolean onFailed() {
                // With no current day the visibility is left alone; false is returned in both
                // paths.
                if (currentItem == null) return false;
                logoView.setVisibility(View.GONE);
                return false;
            }

        });

        pictureView = a.findViewById(R.id.pictureVP);
        pictureView.setOnTouchListener(PagerTouchListener.INSTANCE);
        pictureView.setPageTransformer(false, new GuideVoyageActivity.PicturePageTransformer());
    }

    public final void initDateFormat(Context context) {
        dateFormat = DateFormatUtils.getDateFormat(context);
    }

    public final void setMenuElevated(boolean elevated) {
        if (elevated) {
            menuContainer.setElevation((int) CursorUtils.dpToPx(3, menuContainer.getResources().getDisplayMetrics()));
        }
        else {
            menuContainer.setElevation(0);
        }
    }

    /**
     * Afterwards dateFormat is null until initDateFormat runs again, and the slideshow stays
     * stopped because nothing in this class sets stopped back to false.
     */
    public final void release() {
        dateFormat = null;
        slideshow.release();
    }

    public static final class SlideshowRunner implements Runnable {
        public WeakReference<HeaderController> ownerRef;
        /**
         * Index of the next page to show; starting at 1 makes the first tick move from page 0 to
         * page 1.
         */
        private int currentPage = 1;

        /**
         * stopped ends the loop for good, while paused keeps it alive by rescheduling every 10
         * seconds without changing pages.
         */
        public boolean stopped = false;
        public boolean paused = false;

        /**
         * Private, so the only instance is the one created by the controller's field initializer.
         */
        private SlideshowRunner() {}

        public final void release() {
            stopped = true;
            // The pager's adapter is cleared before the reference, since after clear the owner can
            // no longer be reached.
            if (ownerRef != null) {
                HeaderController owner = ownerRef.get();
                if (owner != null) {
                    if (owner.pictureView != null)
                        owner.pictureView.setAdapter(null);
                }
                ownerRef.clear();
            }
        }

        @Override
        public final void run() {
            try {
                if (ownerRef == null || stopped) return;
                HeaderController owner = ownerRef.get();
                if (owner == null) return;
                // While paused, the runner checks again in 10 seconds and leaves currentPage
                // untouched, so it resumes where it left off.
                if (paused) {
                    owner.handler.postDelayed(this, 10000);
                    return;
                }
                else
                    owner.handler.removeCallbacks(this);

                // The logo is hidden on every unpaused tick, even if the checks below end the tick
                // early.
                if (owner.logoView != null)
                    owner.logoView.setVisibility(View.GONE);

                ViewPager pictureVP = owner.pictureView;
                final PagerAdapter adapter = pictureVP.getAdapter();
                // With no adapter or fewer than two pages the runner returns without posting
                // again, so the slideshow ends until run is posted once more.
                if (adapter == null) return;

                int pageCount = adapter.getCount();
                if (pageCount < 2) return;

                // With 3 pages, currentPage goes 1, 2, then 3 equals pageCount, so it resets to 0
                // and jumps there without animation; the increment then makes it 1 for the next
                // tick.
                if (currentPage >= pageCount) {
                    currentPage = 0;
                    pictureVP.setCurrentItem(0, false);
                } else {
                    pictureVP.setCurrentItem(currentPage, true);
                }
                currentPage++;

                // Checked again so that a stop flag set during this tick prevents the next post.
                if (stopped) return;

                owner.handler.postDelayed(this, 10000);
            } catch (Exception e) {
                ErrorLogger.log(e, false);
            }
        }
    }
}
