/*
 * Lets subclasses supply only the rows and the tap handling: onCreateView builds a ListView over
 * an empty ArrayAdapter, onViewCreated loads the rows through TaskRunner, and onResult replaces
 * the adapter's contents. The adapter field exists only between onCreateView and onDestroyView,
 * which is what lets a late result be dropped.
 */
package com.velbevik.view.fragment.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.runawaytrips.guides.alicante.R;

import java.util.List;

/**
 * Full-screen list of rows loaded in the background; a tap on a row hands its value to the
 * subclass.
 */
public abstract class RowListDialog extends BaseDialogFragment {

    /**
     * One line of the list: the text shown and what it stands for.
     */
    public static final class Row {
        public final String label;
        public final Object value;

        public Row(String label, Object value) {
            this.label = label;
            this.value = value;
        }

        /**
         * ArrayAdapter with simple_list_item_1 shows each item's toString, so the label is the
         * visible text.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    private ArrayAdapter<Row> adapter;

    protected static void show(RowListDialog dialog, Bundle args, FragmentManager fragmentManager) {
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        // The tag is the runtime subclass, so each subclass keeps one open instance without
        // closing the others.
        String tag = dialog.getClass().toString();
        dismissExisting(fragmentManager, tag);
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        dialog.setArguments(args);
        dialog.show(fragmentManager, tag);
    }

    /**
     * Runs off the main thread.
     */
    protected abstract List<Row> loadRows(Context context) throws Exception;

    protected abstract void onRowClick(Row row);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(inflater.getContext());
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onRowClick(adapter.getItem(position));
            }
        });
        return listView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The application context is taken here on the main thread, as requireContext would throw
        // if the fragment were detached by the time compute runs.
        final Context context = requireContext().getApplicationContext();
        TaskRunner.execute(new BackgroundTask<List<Row>>() {
            @Override
            protected List<Row> compute() throws Exception {
                return loadRows(context);
            }

            @Override
            public void onResult(List<Row> rows) {
                // Dropped after onDestroyView, after removal, or for null rows; an earlier list
                // then stays as it was.
                if (adapter == null || !isAdded() || rows == null) {
                    return;
                }
                // Clearing before adding replaces rather than appends, so a repeated load shows no
                // duplicates.
                adapter.clear();
                adapter.addAll(rows);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adapter = null;
    }
}
