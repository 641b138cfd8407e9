/*
 * Passes its adapter and the tapped row's PoiRelatedItem.ViewHolder to PoiRelatedAdapter.selectPoi
 * on each click; the holder goes along rather than a fixed position, so the call sees the row as
 * currently bound.
 */
package com.velbevik.view.fragment.trip.adapter;

import android.view.View;

import com.velbevik.view.fragment.detail.poi.PoiRelatedItem;

/** Opens the related place a PoiRelatedAdapter row shows. */
final class PoiRelatedClickListener implements View.OnClickListener {
    private final PoiRelatedAdapter adapter;
    private final PoiRelatedItem.ViewHolder holder;

    PoiRelatedClickListener(PoiRelatedAdapter adapter, PoiRelatedItem.ViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        PoiRelatedAdapter.selectPoi(adapter, holder);
    }
}
