/*
 * Base for list fragments that load their rows from getItems and set up the RecyclerView in one of
 * two ways, chosen by hasSeparators. Subclasses supply the items and may override the separator
 * flag, the span count and the layout.
 */
package com.velbevik.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.fragment.base.BaseCustomListFragment;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

public abstract class RecyclerDialog<DATA, ADAPTER extends RecyclerView.Adapter, RECYCLER_VIEW extends RecyclerView> extends
        BaseCustomListFragment {

    public abstract ArrayList<DATA> getItems();

    @Override
    public final void setupRecyclerView() {
        RecyclerView recyclerView = this.recyclerView;
        Context context = getContext();
        // Separator mode always uses a single vertical column with a light grey divider;
        // getSpanCount matters only in the other branch.
        if (hasSeparators()) {
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            Resources res = context.getResources();
            int paddingLeft = (int) res.getDimension(R.dimen.dip_margin_left_nav);
            recyclerView.setBackgroundColor(Color.TRANSPARENT);
            recyclerView.addItemDecoration(new UtilsRecyclerView.DividerItemDecoration(ContextCompat.getColor(recyclerView.getContext(),
                    R.color.light_light_gray), (int) res.getDimension(R.dimen.icon_space_width_for_separator), paddingLeft),
                    -1);
        } else {
            UtilsRecyclerView.setup(recyclerView, false, getSpanCount(), context);
        }
    }

    protected boolean hasSeparators() {
        return false;
    }

    protected int getSpanCount() {
        return 1;
    }

    @Override
    public int getLayoutId() {
        return R.layout.recycler_view_dialog;
    }

    @Override
    public final Object loadData() {
        // Items are read fresh on each load by calling the subclass's getItems.
        return getItems();
    }
}
