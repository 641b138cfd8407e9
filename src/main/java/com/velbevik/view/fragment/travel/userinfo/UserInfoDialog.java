/*
 * Base for dialogs that list a traveler's booking details in a centered recycler view under a
 * title. Subclasses provide the InfoItems and a view type per id. The items arrive in
 * onLoadFinished, which passes them on and sets the title from the first item's owner.
 * createViewHolder picks the row layout: type 1 gives a plain title and content row, and any other
 * type gives a row whose copy views put the content on the clipboard.
 */
package com.velbevik.view.fragment.travel.userinfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseInfoDialog;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

public abstract class UserInfoDialog extends BaseInfoDialog {

    private TextView titleView;

    @Override
    public final void onLoadFinished(androidx.loader.content.Loader viewHolder, Object item) {
        // Unchecked cast: the loader result must be an ArrayList of InfoItem, as the subclasses'
        // getItems build.
        ArrayList<InfoItem> items = (ArrayList) item;
        super.onLoadFinished(viewHolder, items);
        // Only the first item's owner is used; in both subclasses every item from one getItems
        // call has the same owner. An empty or null list leaves the title untouched.
        if (!isActivityGone() && items != null && !items.isEmpty()) {
            titleView.setText(StringUtils.nullToEmpty(items.get(0).owner));
        }
    }

    @Override
    public final int getLayoutId() {
        return R.layout.recycler_view_dialog_center_with_title;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set here and cleared in onDestroy. onLoadFinished checks isActivityGone before touching it.
        titleView = view.findViewById(R.id.titleTV);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        titleView = null;
    }

    @Override
    public final DataViewHolder createViewHolder(ViewGroup parent, int viewType) {
        // Type 1 is the plain layout; every other value, not just 2, falls through to the copyable
        // one.
        if (viewType == 1) {
            return new InfoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.flight_user_info_cabin_items, parent, false));
        }
        return new CopyableViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.flight_user_info_items, parent, false));
    }

    public final boolean hasTitle() {
        return true;
    }

    public static class InfoViewHolder extends DataViewHolder {

        public TextView titleView;
        public TextView contentView;

        public InfoViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.titleTV);
            contentView = v.findViewById(R.id.contentTV);
        }

        @Override
        public final void bind(Object item) {
            UserInfoDialog.InfoItem i = (UserInfoDialog.InfoItem) item;
            titleView.setText(i.title);
            contentView.setText(i.content);
        }
    }

    public static final class CopyableViewHolder extends InfoViewHolder {

        public CopyableViewHolder(View v) {
            super(v);
            Group groupView = v.findViewById(R.id.copyToClipBoardGroup);
            CopyClickListener copyClickListener = new CopyClickListener(this);
            // Each view in the group gets the same listener, which reads this holder's contentView
            // when clicked.
            int[] refs = groupView.getReferencedIds();
            if (refs != null && refs.length > 0) {
                // The item view is inflated without attaching to the parent, so at this point its
                // root view is the item view itself.
                View groupRootView = groupView.getRootView();
                for (int i : refs) {
                    groupRootView.findViewById(i).setOnClickListener(copyClickListener);
                }
            }
        }
    }

    /**
     * The first argument goes to BaseListItem; the subclasses give each kind of entry its own
     * number and check the same numbers in getViewTypeForId.
     */
    public static final class InfoItem extends BaseInfoDialog.BaseListItem {

        public final String title;
        public final String content;
        public final String owner;

        public InfoItem(int type, String title, String content, String owner) {
            super(type);
            this.title = title;
            this.content = content;
            this.owner = owner;
        }

    }

}
