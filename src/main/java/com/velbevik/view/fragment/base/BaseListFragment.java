/*
 * Generic base for list dialogs. loadData runs on a loader thread, and createAdapter builds an
 * adapter from its result. onViewCreated finds and sets up the list view, then calls reload, which
 * restarts the loader under getLoaderId. Each finished load installs a fresh adapter unless the
 * view has been torn down. Subclasses call reload to refresh.
 */
package com.velbevik.view.fragment.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.runawaytrips.guides.alicante.R;

/**
 * List dialog: loadData runs off the main thread in a loader and its result is shown through the
 * adapter of createAdapter in the layout's recyclerViewList, a single column.
 */
public abstract class BaseListFragment<DATA> extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<DATA> {

    /**
     * Public, yet set to null in onDestroyView, so subclasses that touch it must check for null.
     */
    public RecyclerView recyclerView;

    public int getLayoutResId() {
        return R.layout.recycler_view_layout;
    }

    /**
     * Id of the list's loader in this fragment's loader manager.
     */
    public int getLoaderId() {
        // A subclass that runs another loader of its own must give it a different id, because
        // reload restarts whatever loader holds this one.
        return 0;
    }

    /**
     * Runs on a worker thread inside DataLoader. Its result, which may be null, goes straight to
     * createAdapter.
     */
    public abstract DATA loadData();

    public abstract RecyclerView.Adapter createAdapter(DATA data);

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recyclerViewList);
        UtilsRecyclerView.setup(recyclerView, false, 1, getContext());
        reload();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recyclerView = null;
    }

    /**
     * Loads the list again; the new adapter replaces the old one in onLoadFinished.
     */
    public void reload() {
        // restartLoader discards an existing loader under the id and starts a new one, so loadData
        // always runs again.
        LoaderManager.getInstance(this).restartLoader(getLoaderId(), null, this);
    }

    @NonNull
    @Override
    public Loader<DATA> onCreateLoader(int id, Bundle args) {
        return new DataLoader<>(this, requireContext());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<DATA> loader, DATA data) {
        // Skips results that arrive after onDestroyView or once the activity is gone.
        if (recyclerView != null && !isActivityGone()) {
            recyclerView.setAdapter(createAdapter(data));
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<DATA> loader) {
    }

    static final class DataLoader<DATA> extends AsyncTaskLoader<DATA> {
        private final BaseListFragment<DATA> owner;

        DataLoader(BaseListFragment<DATA> owner, Context context) {
            super(context);
            this.owner = owner;
        }

        @Override
        protected void onStartLoading() {
            // Nothing is cached, so every start of the loader triggers loadData again.
            forceLoad();
        }

        @Override
        public DATA loadInBackground() {
            return owner.loadData();
        }
    }
}
