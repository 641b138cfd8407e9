/*
 * Holds a section header row for the POI list, colored like the top bar and stretched across every
 * column of a staggered grid.
 */
package com.velbevik.view.fragment.poi.list;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.runawaytrips.guides.alicante.R;

public final class SeparatorHolder extends RecyclerView.ViewHolder {

    public final TextView separatorView;

    public SeparatorHolder(View local) {
        super(local);
        separatorView = (TextView) local.findViewById(R.id.separatorLL);
        final Context context = local.getContext();
        separatorView.setBackgroundColor(ContextCompat.getColor(context, R.color.topBarBkgColor));
        separatorView.setTextColor(ContextCompat.getColor(context, R.color.topBarTextIconColor));
        // Replacing the row's layout params with full-span ones makes the header take a whole row
        // under StaggeredGridLayoutManager instead of a single column cell.
        StaggeredGridLayoutManager.LayoutParams layoutParams = new StaggeredGridLayoutManager.LayoutParams(StaggeredGridLayoutManager.LayoutParams.MATCH_PARENT, StaggeredGridLayoutManager.LayoutParams.WRAP_CONTENT);
        layoutParams.setFullSpan(true);
        local.setLayoutParams(layoutParams);
    }

}
