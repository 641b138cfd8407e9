/*
 * onViewCreated finds the list, lets the subclass configure it, then starts loader 0 through
 * reload. The loader's background thread calls loadData, and onLoadFinished wraps that result in a
 * fresh adapter from createAdapter. recyclerView is cleared in onDestroyView, so a result that
 * arrives after the view is gone is dropped.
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

import com.runawaytrips.guides.alicante.R;

/**
 * Dialog holding one RecyclerView (recyclerViewList in the layout). The rows come from loadData,
 * run off the main thread by a loader, and are shown through the adapter of createAdapter.
 */
public abstract class BaseCustomListFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Object> {

    public RecyclerView recyclerView;

    public abstract int getLayoutId();

    public abstract void setupRecyclerView();

    public abstract Object loadData();

    public abstract RecyclerView.Adapter createAdapter(Object data);

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recyclerViewList);
        setupRecyclerView();
        // Runs after setupRecyclerView, so the subclass's setup is in place before the first
        // adapter is set.
        reload();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recyclerView = null;
    }

    /**
     * Loads the rows again; the new adapter replaces the old one in onLoadFinished.
     */
    public void reload() {
        // restartLoader drops any load still running under id 0 and starts a new one, so only the
        // latest result is delivered.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @NonNull
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        return new DataLoader(this, requireContext());
    }

    @Override
    public void onLoadFinished(@NonNull Loader loader, Object data) {
        // Skips the result when the view is destroyed or the dialog's activity is gone.
        if (recyclerView != null && !isActivityGone()) {
            recyclerView.setAdapter(createAdapter(data));
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Object> loader) {
    }

    static final class DataLoader extends AsyncTaskLoader<Object> {
        private final BaseCustomListFragment owner;

        DataLoader(BaseCustomListFragment owner, Context context) {
            super(context);
            this.owner = owner;
        }

        @Override
        protected void onStartLoading() {
            // No result is kept, so every start runs loadData again.
            forceLoad();
        }

        @Override
        public Object loadInBackground() {
            // Called on the loader's background thread, so loadData must not touch views.
            return owner.loadData();
        }
    }
}
