/*
 * Fills a one-column category list from the database and turns a tap into a pick. loadData reads
 * the id and name of each category of the argument's subject into MapFilterItems, createAdapter
 * wraps them in CategoryAdapter, and each CategoryHolder hands its bound item to
 * onCategoryClicked, which reports it and closes the dialog. The subject id travels only through
 * the fragment arguments, so it survives re-creation and is read again by getSubjectId both when
 * loading and when reporting.
 */
package com.velbevik.view.fragment.base;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.CategoryQuery;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.view.record.MapFilterItem;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

/**
 * Lists the categories of a subject, such as the private places (900000), to file a new place
 * under. The picked category and the subject go to the host's Listener (parent fragment first,
 * then the activity), and the dialog closes.
 */
public class ItemDialogs extends BaseListFragment<ArrayList<MapFilterItem>> {

    public interface Listener {
        /**
         * forEdit is false on every call made from this dialog, since onCategoryClicked is its
         * only caller here.
         */
        void onPlaceClick(int categoryId, int subjectId, boolean forEdit);
    }

    public static void show(int subjectId, FragmentManager fragmentManager) {
        // Showing after the state is saved would make the fragment transaction throw, so the call
        // is dropped instead; a null manager is dropped too.
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        // Any earlier instance under the same class-name tag is closed first, so at most one list
        // is open.
        dismissExisting(fragmentManager, ItemDialogs.class.toString());
        Bundle args = new Bundle();
        args.putInt("subject_id", subjectId);
        ItemDialogs dialog = new ItemDialogs();
        dialog.setStyle(STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
        dialog.setArguments(args);
        dialog.show(fragmentManager, ItemDialogs.class.toString());
    }

    private int getSubjectId() {
        // Without arguments the subject is -1; with arguments lacking the key, Bundle.getInt
        // yields 0.
        return getArguments() != null ? getArguments().getInt("subject_id") : -1;
    }

    @Override
    public ArrayList<MapFilterItem> loadData() {
        ArrayList<MapFilterItem> categories = new ArrayList<>();
        Cursor cursor = CategoryQuery.queryCategoriesForSubject(getSubjectId(), DatabaseHelper.getInstance(getContext()));
        try {
            while (cursor != null && cursor.moveToNext()) {
                categories.add(new MapFilterItem(Database.getInt(cursor, "ZCATEGORY_ZIDMTRIP"), null,
                        Database.getString(cursor, "ZCATEGORY_ZNAME")));
            }
        } catch (Exception e) {
            // A failure while reading is logged and the rows read so far are still returned, so
            // the list may be partial or empty rather than absent.
            ErrorLogger.log(e, false);
        } finally {
            // The cursor is closed on every path, including after a logged failure.
            if (cursor != null) {
                cursor.close();
            }
        }
        return categories;
    }

    @Override
    public RecyclerView.Adapter createAdapter(ArrayList<MapFilterItem> categories) {
        // A null list becomes an empty one so getItemCount never dereferences null.
        return new CategoryAdapter(categories != null ? categories : new ArrayList<>());
    }

    final void onCategoryClicked(MapFilterItem category) {
        // The parent fragment wins when both it and the activity implement Listener; if neither
        // does, the pick is lost but the dialog still closes.
        if (getParentFragment() instanceof Listener) {
            ((Listener) getParentFragment()).onPlaceClick(category.itemId, getSubjectId(), false);
        } else if (getActivity() instanceof Listener) {
            ((Listener) getActivity()).onPlaceClick(category.itemId, getSubjectId(), false);
        }
        dismiss();
    }

    final class CategoryAdapter extends RecyclerView.Adapter<CategoryHolder> {
        private final ArrayList<MapFilterItem> categories;

        CategoryAdapter(ArrayList<MapFilterItem> categories) {
            this.categories = categories;
        }

        @NonNull
        @Override
        public CategoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new CategoryHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_view_v3_item_navigation_no_icon, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull CategoryHolder holder, int position) {
            holder.bind(categories.get(position));
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }
    }

    final class CategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView nameView;
        /**
         * Null until bind runs, which is why onClick checks it.
         */
        private MapFilterItem category;

        CategoryHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.itemBtn1);
            view.setOnClickListener(this);
        }

        void bind(MapFilterItem category) {
            this.category = category;
            nameView.setText(category.title);
        }

        @Override
        public void onClick(View v) {
            // Taps before binding, or while isActivityGone reports true, are ignored.
            if (category != null && !isActivityGone()) {
                onCategoryClicked(category);
            }
        }
    }
}
