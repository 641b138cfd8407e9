/*
 * Static styling for the map's banner gallery and its filter cards. styleBanner shows the gallery,
 * sets its page margin, listener, wrap mode and bottom margin, and returns the same instance.
 * applyCardStyle colors one card as selected or not, and CardSelectListener calls it for every
 * card.
 */
package com.velbevik.view.fragment.map;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.velbevik.dao.model.item.CardItem;
import com.velbevik.tools.CursorUtils;
import com.velbevik.view.component.BannerGallery;
import com.velbevik.view.web.HtmlUtils;
import com.runawaytrips.guides.alicante.R;

public final class GalleryHelper {

    public static BannerGallery styleBanner(BannerGallery bannerGallery, ViewPager.OnPageChangeListener onPageChangeListener, boolean styleForCarousel) {

        //viewPager
        bannerGallery.setVisibility(View.VISIBLE);
        // The scale comes from the logical density, not from the physical horizontal dpi:
        // at a density of 2.0, dp is 2.0 and imagePadding is 40 px.
        float dp = bannerGallery.getResources().getDisplayMetrics().density;
        int imagePadding = Math.round(dp * 20);
        bannerGallery.setPageMargin(imagePadding);
        bannerGallery.setPageChangeListener(onPageChangeListener);
        bannerGallery.setWrapContent(styleForCarousel);

        // layoutParams
        final ConstraintLayout.LayoutParams lp = ((ConstraintLayout.LayoutParams) bannerGallery.getLayoutParams());
        // The cast above requires the gallery's parent to be a ConstraintLayout; the margin is
        // written into the existing params object without calling setLayoutParams.
        lp.bottomMargin = (int) bannerGallery.getResources().getDimension(R.dimen.md_default_margin_in_card);

        return bannerGallery;
    }

    public static void applyCardStyle(CardItem item, boolean selected, String tag, TextView content, CardView itemCard, Context context) {

        // Selected cards always have their label HTML-cleaned and formatted, shown white on
        // mainColor. Unselected ones are dark grey on white, and are cleaned only when item.type
        // is 1; otherwise the raw text is shown.
        if (selected) {
            // text
            content.setText(CursorUtils.fromHtml(HtmlUtils.cleanHtml(tag), false, null));
            content.setTextColor(ContextCompat.getColor(context, R.color.white));
            // background
            itemCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.mainColor));
        } else {
            // clean up html for items of type 1
            if (item.type == 1) {
                content.setText(CursorUtils.fromHtml(HtmlUtils.cleanHtml(tag), false, null));
            } else {
                content.setText(tag);
            }
            content.setTextColor(ContextCompat.getColor(context, R.color.darkGreyColor));
            // background
            itemCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }
    }

}
