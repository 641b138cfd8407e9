package com.velbevik.view.fragment;

import android.os.Bundle;
import android.view.View;

import com.velbevik.view.guide.GuideActions;
import com.runawaytrips.guides.alicante.R;

/**
 * A guide screen with the guide's tool bar: augmented reality, favourites, nearby, search and
 * upgrade (the buttons GuideActions.handleMenuAction serves, in the order of its branches). The
 * subclass's layout holds the buttons; each one's listener hands its action to handleMenuAction.
 */
public class ToolBarFragment extends BaseMtripFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.augmentedRealityBtn).setOnClickListener(new AugmentedRealityToolBarClickListener(this));
        view.findViewById(R.id.favoriteBtn).setOnClickListener(new FavoriteToolBarClickListener(this));
        view.findViewById(R.id.nearByBtn).setOnClickListener(new NearByToolBarClickListener(this));
        view.findViewById(R.id.searchBtn).setOnClickListener(new SearchToolBarClickListener(this));
        view.findViewById(R.id.upgradeBtn).setOnClickListener(new UpgradeToolBarClickListener(this));
    }

    static void onAugmentedRealityClick(ToolBarFragment owner) {
        GuideActions.handleMenuAction(owner, R.id.augmentedRealityBtn);
    }

    static void onFavoriteClick(ToolBarFragment owner) {
        GuideActions.handleMenuAction(owner, R.id.favoriteBtn);
    }

    static void onNearByClick(ToolBarFragment owner) {
        GuideActions.handleMenuAction(owner, R.id.nearByBtn);
    }

    static void onSearchClick(ToolBarFragment owner) {
        GuideActions.handleMenuAction(owner, R.id.searchBtn);
    }

    static void onUpgradeClick(ToolBarFragment owner) {
        GuideActions.handleMenuAction(owner, R.id.upgradeBtn);
    }
}
