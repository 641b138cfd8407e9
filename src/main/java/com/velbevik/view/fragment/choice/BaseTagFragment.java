/*
 * Shows a subject's tags as a check list in a dialog and keeps it in step with stored data.
 * onViewCreated sets up the list and starts loader 0, and onLoadFinished wraps each result in a
 * fresh TagAdapter. A row tap calls the subclass's onItemToggled and then restarts the same
 * loader, so checks are always re-read rather than flipped in place. Subclasses supply the loader
 * itself and the handling of toggles and ranges. findHost picks whom to tell of changes, asking
 * the parent fragment before the activity.
 */
package com.velbevik.view.fragment.choice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

/**
 * Check list of tags loaded by the subclass's loader. A tapped row is handed to onItemToggled, and
 * the list loads again after the subclass has stored the change.
 */
public abstract class BaseTagFragment extends BaseDialogFragment
        implements LoaderManager.LoaderCallbacks<ArrayList<TagItem>> {

    /**
     * Told after every change of the tag selection; the parent fragment is asked before the
     * activity.
     */
    public interface TagFragmentHost {
        void onTagsChanged();
    }

    /**
     * Subject whose tags are listed, from the "KY_CURRENT_SUBJECT" argument.
     */
    int subjectId;

    /**
     * Set in onViewCreated and cleared in onDestroyView, so a load that finishes after the view is
     * gone is dropped.
     */
    RecyclerView recyclerView;

    protected abstract void onItemToggled(TagItem tag);

    protected abstract void onRangeChanged(TagItem item, int firstValue, int lastValue);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Stays 0 when the key is absent or there are no arguments.
            subjectId = bundle.getInt("KY_CURRENT_SUBJECT");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tag_filter_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.closeIcon).setOnClickListener(new DismissClickListener(this));
        recyclerView = view.findViewById(R.id.recyclerViewList);
        UtilsRecyclerView.setup(recyclerView, false, 1, getContext());
        // After a configuration change, initLoader reuses the existing loader 0 and delivers its
        // last result again instead of loading anew.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recyclerView = null;
    }

    TagFragmentHost findHost() {
        // A parent fragment that implements the interface wins even when the activity implements
        // it too; the result is null when neither does.
        if (getParentFragment() instanceof TagFragmentHost) {
            return (TagFragmentHost) getParentFragment();
        }
        if (getActivity() instanceof TagFragmentHost) {
            return (TagFragmentHost) getActivity();
        }
        return null;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<ArrayList<TagItem>> loader, ArrayList<TagItem> tags) {
        // A load that finishes once the activity is gone is also skipped, so no adapter is set on
        // a list that is no longer shown.
        if (recyclerView != null && !isActivityGone()) {
            // Each load gets a new adapter, which replaces the whole list.
            recyclerView.setAdapter(new TagAdapter(tags));
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<ArrayList<TagItem>> loader) {
    }

    final class TagAdapter extends RecyclerView.Adapter<TagHolder> {
        private final ArrayList<TagItem> tags;

        TagAdapter(ArrayList<TagItem> tags) {
            this.tags = tags;
        }

        @NonNull
        @Override
        public TagHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new TagHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_view_v3_item_checked_only, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull TagHolder holder, int position) {
            holder.bind(tags.get(position));
        }

        @Override
        public int getItemCount() {
            // A null list from the loader shows as an empty list rather than failing.
            return tags != null ? tags.size() : 0;
        }
    }

    final class TagHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView nameView;
        private final ToggleButton checkView;
        private TagItem tag;

        TagHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            nameView = itemView.findViewById(R.id.itemBtn1);
            checkView = itemView.findViewById(R.id.checkVisiteIV);
        }

        void bind(TagItem tag) {
            this.tag = tag;
            nameView.setText(tag.name);
            checkView.setChecked(tag.checked);
            // Hidden rather than GONE, so checked and unchecked names stay aligned.
            checkView.setVisibility(tag.checked ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public void onClick(View v) {
            // The subclass stores the change before the reload starts, so the restarted loader
            // reads the new state.
            onItemToggled(tag);
            // restartLoader drops the old load and runs loader 0 again, and its result arrives
            // through onLoadFinished.
            LoaderManager.getInstance(BaseTagFragment.this).restartLoader(0, null, BaseTagFragment.this);
        }
    }
}
