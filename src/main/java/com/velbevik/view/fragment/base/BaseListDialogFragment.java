/*
 * Shows a single-column list of filter rows from createItems, first built on the main thread in
 * onViewCreated and then rebuilt from a restarted loader whose background result replaces the
 * adapter. Each row holder keeps the item it is bound to, and a tap hands that item to
 * onItemClicked. The recyclerView field is set in onViewCreated and cleared in onDestroyView.
 * onLoadFinished checks that field, so a load result arriving after teardown is dropped.
 */
package com.velbevik.view.fragment.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.record.MapFilterItem;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

/**
 * Dialog listing the MapFilterItems of createItems, each with its icon glyph, title and check
 * mark. A tap reports the row's id to the ConfirmListener host (parent fragment first, then the
 * activity) under getDialogId, and closes the dialog. The rows are shown at once; the loader of
 * initLoader then reads them again off the main thread.
 */
public abstract class BaseListDialogFragment extends BaseDialogFragment
        implements LoaderManager.LoaderCallbacks<ArrayList<MapFilterItem>> {

    /**
     * Non-null only between onViewCreated and onDestroyView; onLoadFinished relies on the null
     * outside that window.
     */
    private RecyclerView recyclerView;

    /**
     * Called twice per view creation: once on the main thread for the first adapter, and once in
     * ItemLoader.loadInBackground on a worker thread, so implementations must work on both
     * threads. A null return shows as an empty list.
     */
    public abstract ArrayList<MapFilterItem> createItems();

    /**
     * Request code passed first to ConfirmListener.onMenuAction, so one host can tell several list
     * dialogs apart.
     */
    public abstract int getDialogId();

    public int getLayoutRes() {
        return R.layout.recycler_view_layout;
    }

    /**
     * Whether the list filters by city area; read by subclasses that show a filter.
     */
    public boolean usesFilter() {
        return false;
    }

    /**
     * restartLoader drops any loader already under id 0 and starts a new one, so each call runs
     * createItems again in the background.
     */
    public void initLoader() {
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutRes(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recyclerViewList);
        UtilsRecyclerView.setup(recyclerView, false, 1, getContext());
        // Rows appear at once from this main-thread call; the loader started next swaps in a new
        // adapter when its result arrives.
        recyclerView.setAdapter(new ItemAdapter(createItems()));
        initLoader();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that a load finishing after the view is gone finds null and skips setAdapter
        // instead of touching a dead view.
        recyclerView = null;
    }

    @NonNull
    @Override
    public Loader<ArrayList<MapFilterItem>> onCreateLoader(int id, Bundle args) {
        // A new ItemLoader for each restart; it holds this fragment in order to call createItems.
        return new ItemLoader(this, requireContext());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<ArrayList<MapFilterItem>> loader, ArrayList<MapFilterItem> items) {
        // Drops results that arrive after onDestroyView or once the activity is gone.
        if (recyclerView != null && !isActivityGone()) {
            recyclerView.setAdapter(new ItemAdapter(items));
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<ArrayList<MapFilterItem>> loader) {
    }

    /**
     * The parent fragment takes precedence over the activity. If neither implements
     * ConfirmListener, the choice is not reported, but the dialog still closes.
     */
    final void onItemClicked(MapFilterItem item) {
        if (getParentFragment() instanceof ConfirmListener) {
            ((ConfirmListener) getParentFragment()).onMenuAction(getDialogId(), item.itemId);
        } else if (getActivity() instanceof ConfirmListener) {
            ((ConfirmListener) getActivity()).onMenuAction(getDialogId(), item.itemId);
        }
        dismiss();
    }

    static final class ItemLoader extends AsyncTaskLoader<ArrayList<MapFilterItem>> {
        private final BaseListDialogFragment owner;

        ItemLoader(BaseListDialogFragment owner, Context context) {
            super(context);
            this.owner = owner;
        }

        @Override
        protected void onStartLoading() {
            // No result is cached here, so every start of the loader runs createItems again.
            forceLoad();
        }

        @Override
        public ArrayList<MapFilterItem> loadInBackground() {
            // Runs on the loader's worker thread.
            return owner.createItems();
        }
    }

    final class ItemAdapter extends RecyclerView.Adapter<ItemHolder> {
        private final ArrayList<MapFilterItem> items;

        ItemAdapter(ArrayList<MapFilterItem> items) {
            // A null list becomes an empty one, so getItemCount never fails.
            this.items = items != null ? items : new ArrayList<>();
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_view_v3_item_navigation_subject_selection, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    final class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView iconView;
        private final TextView titleView;
        private final ToggleButton checkView;
        /**
         * Null until the first bind, which onClick checks.
         */
        private MapFilterItem item;

        ItemHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.iconITV);
            titleView = view.findViewById(R.id.itemBtn1);
            checkView = view.findViewById(R.id.checkVisiteIV);
            view.setOnClickListener(this);
        }

        void bind(MapFilterItem item) {
            this.item = item;
            iconView.setText(item.icon);
            titleView.setText(item.title);
            checkView.setChecked(item.checked);
            // Unchecked rows use INVISIBLE rather than GONE, so the toggle still takes up its
            // space in the row.
            checkView.setVisibility(item.checked ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public void onClick(View v) {
            // Ignores taps that come before a bind or after the activity is gone.
            if (item != null && !isActivityGone()) {
                onItemClicked(item);
            }
        }
    }
}
