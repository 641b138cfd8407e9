/*
 * Back button variant that only swaps in the rounded layout; the override is final.
 */
package com.velbevik.view.fragment.button;

import com.runawaytrips.guides.alicante.R;

public class RoundBackButtonFragment extends BackButtonFragment {
    @Override
    protected final int getLayoutId() {
        return R.layout.back_btn_rounded_layout;
    }
}
