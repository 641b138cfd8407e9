/*
 * Second step of the check-in flow. The dialog is opened with a subject id in its arguments and
 * queries that subject's places on the loader thread. Each row becomes an unsaved TripLocation,
 * with the place name in notes. A tap runs checkIn as a background task, which links the entry to
 * the main journal and saves it. Afterwards, a JournalListFragment parent reloads its data and the
 * dialog closes.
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

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Journal;
import com.velbevik.guide.JournalQueries;
import com.velbevik.location2.TripLocation;
import com.velbevik.offline.datasource.PoiDefaultDataSource;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.view.fragment.journal.list.JournalListFragment;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

/**
 * Check-in, second step: the places of the subject picked in CheckInSubjectDialog. The place
 * tapped gets a check-in, a note of the main journal at the place, and the journal shows it.
 */
public class CheckInPlaceDialog extends BaseListFragment<ArrayList<TripLocation>> {

    public static void show(int subjectId, FragmentManager fragmentManager) {
        // The tag is the class's toString, matching the tag that show uses below.
        dismissExisting(fragmentManager, CheckInPlaceDialog.class.toString());
        Bundle args = new Bundle();
        // Read back by loadData through requireArguments.
        args.putInt("subject_id", subjectId);
        CheckInPlaceDialog dialog = new CheckInPlaceDialog();
        dialog.setArguments(args);
        dialog.show(fragmentManager, CheckInPlaceDialog.class.toString());
    }

    /**
     * One check-in per place of the subject, named after the place.
     */
    @Override
    public ArrayList<TripLocation> loadData() {
        ArrayList<TripLocation> checkIns = new ArrayList<>();
        // The subject id from the arguments selects the places. A null cursor makes the loop below
        // yield no rows.
        Cursor cursor = new PoiDefaultDataSource(null).query(requireArguments().getInt("subject_id"), null, -1, null,
                null, null, "", 1, -1, "", false, false, null, null, DatabaseHelper.getInstance(getContext()));
        try {
            while (cursor != null && cursor.moveToNext()) {
                TripLocation checkIn = new TripLocation();
                checkIn.categoryId = Database.getInt(cursor, "ZA_ZIDMTRIP");
                checkIn.setLatitude(Database.getDouble(cursor, "ZA_ZLATITUDE"));
                checkIn.setLongitude(Database.getDouble(cursor, "ZA_ZLONGITUDE"));
                // The place name goes into notes, which is the text each row shows.
                checkIn.notes = Database.getString(cursor, "ZA_ZNAME");
                checkIns.add(checkIn);
            }
        } catch (Exception e) {
            // A failed read is logged, and the rows read so far are returned, so the dialog shows
            // a partial or empty list rather than failing.
            ErrorLogger.log(e, false);
        } finally {
            // Closed in finally, so the cursor is released whether the loop ends normally or by an
            // exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        return checkIns;
    }

    @Override
    public RecyclerView.Adapter createAdapter(ArrayList<TripLocation> checkIns) {
        // A null load result shows as an empty list.
        return new PlaceAdapter(checkIns != null ? checkIns : new ArrayList<>());
    }

    final void checkIn(final TripLocation checkIn) {
        TaskRunner.execute(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                DatabaseHelper helper = DatabaseHelper.getInstance(getContext());
                // Runs off the main thread. The entry takes the main journal's local id as its
                // sourceId before it is saved, so these two lines must stay in this order.
                checkIn.sourceId = Journal.loadMainJournal(true, helper).idLocal;
                return JournalQueries.saveEntry(checkIn, true, true, helper);
            }

            @Override
            public void onResult(Object result) {
                // The saved entry stays saved; only the refresh and the dismissal are skipped when
                // the activity is gone.
                if (isActivityGone()) {
                    return;
                }
                // Only a JournalListFragment parent is refreshed; other hosts get no notice of the
                // new entry.
                if (getParentFragment() instanceof JournalListFragment) {
                    ((JournalListFragment) getParentFragment()).loadJournalData();
                }
                dismiss();
            }
        });
    }

    final class PlaceAdapter extends RecyclerView.Adapter<PlaceHolder> {
        private final ArrayList<TripLocation> checkIns;

        PlaceAdapter(ArrayList<TripLocation> checkIns) {
            this.checkIns = checkIns;
        }

        @NonNull
        @Override
        public PlaceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PlaceHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_view_v3_item_navigation_no_icon, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull PlaceHolder holder, int position) {
            // The holder keeps its TripLocation, so a tap checks in the row it currently shows.
            holder.checkIn = checkIns.get(position);
            holder.nameView.setText(holder.checkIn.notes);
        }

        @Override
        public int getItemCount() {
            return checkIns.size();
        }
    }

    final class PlaceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView nameView;
        private TripLocation checkIn;

        PlaceHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.itemBtn1);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Ignores taps that come before binding or after the activity is gone.
            if (checkIn != null && !isActivityGone()) {
                checkIn(checkIn);
            }
        }
    }
}
