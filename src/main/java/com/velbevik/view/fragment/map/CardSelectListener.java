/*
 * Handles a tap on one filter card by restyling every card in the group and then reporting the
 * tapped card's type to MapFilterListener.onFilterSelected.
 */
package com.velbevik.view.fragment.map;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.velbevik.dao.model.item.CardItem;
import com.velbevik.guide.FilterRepository;
import com.runawaytrips.guides.alicante.R;

public final class CardSelectListener implements View.OnClickListener {

    private final ViewGroup group;
    private final CardItem item;
    private final MapFilterListener selectedPosition;
    public CardSelectListener(ViewGroup group, CardItem item, MapFilterListener selectedPosition) {
        this.group = group;
        this.item = item;
        this.selectedPosition = selectedPosition;
    }

    @Override
    public final void onClick(View v) {
        ViewGroup group = this.group;
        CardItem item = this.item;
        MapFilterListener selectedPosition = this.selectedPosition;
        // reset prev selected
        final int count = group.getChildCount();
        final Context c = group.getContext();
        // Each child must hold a parentCardView tagged with its CardItem and a contentTV. A card
        // counts as selected when its type equals the tapped item's type, so several cards sharing
        // a type are all highlighted.
        for (int i = 0; i < count; i++) {
            final View view = group.getChildAt(i);
            final CardView itemCard = (CardView) view.findViewById(R.id.parentCardView);
            final CardItem tag = (CardItem) itemCard.getTag();
            final TextView content = (TextView) view.findViewById(R.id.contentTV);
            GalleryHelper.applyCardStyle(tag, item.type == tag.type, FilterRepository.getLabel(tag.type, c), content, itemCard, c);

        }
        // Runs after the restyle loop, so the listener is told only once every card shows the new
        // selection.
        selectedPosition.onFilterSelected(item.type);
    }
}
