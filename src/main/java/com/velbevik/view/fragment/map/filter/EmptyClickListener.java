/*
 * Holds one shared, stateless instance, which MapTripFragment attaches to the balloon view in
 * setupBalloonLayout.
 */
package com.velbevik.view.fragment.map.filter;

import android.view.View;

/**
 * Swallows clicks on the balloon layout.
 */
final class EmptyClickListener
implements View.OnClickListener {
    public static final EmptyClickListener INSTANCE = new EmptyClickListener();

    @Override
    public final void onClick(View view) {
    }
}
