/*
 * Shows the visits of one trip day in a sticky-header grid, where rows can be dragged between
 * period sections or tapped to start a move task. onCreate reads the day from the arguments and
 * the trip from a TripActivitySwitchActivity host. onViewCreated sets up the list and calls
 * loadVisits, which queries rows off the main thread and then builds a new adapter, spacing
 * decoration and ItemTouchHelper. The anonymous VisitCallbacks gives holders and the adapter
 * access to the fragment's trip, touch helper and query. PoiVisitDialog events reload the list and
 * are passed on to the parent fragment if it listens, otherwise to the activity.
 */
package com.velbevik.view.fragment.trip.visitswitch;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.guide.Trip;
import com.velbevik.guide.TripVisit;
import com.velbevik.view.adapter.decorator.SpacingDecoration;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.trip.SaveDayAndPeriodTask;
import com.velbevik.view.fragment.trip.visitswitch.adapter.VisitSwitchAdapter;
import com.velbevik.view.trip.TripActivitySwitchActivity;
import com.velbevik.view.trip.dialog.PoiVisitDialog;
import com.runawaytrips.guides.alicante.R;

/**
 * Implements PoiVisitListener so the SaveDayAndPeriodTask started from a row click can report back here.
 */
public class TripSwitchVisitListFragment extends BaseMtripFragment implements PoiVisitDialog.PoiVisitListener {

    private StickyListHeadersRecyclerGridView recyclerView;
    private ItemTouchHelper touchHelper;
    private SpacingDecoration spacingDecorator;

    /**
     * loadVisits queries day visitNumber + 1, and onPeriodSelected stores num - 1 to match.
     */
    private int visitNumber;

    /**
     * Stays null unless the host is TripActivitySwitchActivity; loadVisits then shows nothing.
     */
    private Trip tripContext;

    public static TripSwitchVisitListFragment newInstance(final int num) {
        TripSwitchVisitListFragment fragment = new TripSwitchVisitListFragment();
        Bundle args = new Bundle();
        args.putInt("num", num);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * One instance serves every adapter and row built by loadVisits. A click runs SaveDayAndPeriodTask
     * with this fragment as its listener. queryVisits re-reads the rows of the trip's currentDay,
     * and the adapter loads them after a drop.
     */
    private VisitCallbacks visitCallbacks = new VisitCallbacks() {

        @Override
        public void onVisitClicked(int dayNumber, int periodType, int subjectId, int visitId, int visitPk, String name) {
            TaskRunner.runAsync(new SaveDayAndPeriodTask(tripContext, dayNumber, periodType, TripSwitchVisitListFragment.this, subjectId, visitId, visitPk, name));
        }

        @Override
        public void startDrag(RecyclerView.ViewHolder holder) {
            // Reads the field when called, so it uses the helper from the latest load.
            touchHelper.startDrag(holder);
        }

        @Override
        public Trip getTrip() {
            return tripContext;
        }

        @Override
        public Cursor queryVisits() {
            return TripVisit.queryPeriodTypeRows(tripContext.currentDay, tripContext, TripSwitchVisitListFragment.this);
        }
    };

    @Override
    public void onPeriodUpdated() {
        loadVisits();
        if (getParentFragment() instanceof PoiVisitDialog.PoiVisitListener) {
            ((PoiVisitDialog.PoiVisitListener) getParentFragment()).onDialogClosed();
        } else if (getActivity() instanceof PoiVisitDialog.PoiVisitListener) {
            ((PoiVisitDialog.PoiVisitListener) getActivity()).onDialogClosed();
        }
    }

    @Override
    public void onDialogClosed() {
        if (getParentFragment() instanceof PoiVisitDialog.PoiVisitListener) {
            ((PoiVisitDialog.PoiVisitListener) getParentFragment()).onDialogClosed();
        } else if (getActivity() instanceof PoiVisitDialog.PoiVisitListener) {
            ((PoiVisitDialog.PoiVisitListener) getActivity()).onDialogClosed();
        }
    }

    @Override
    public void onVisitDeleted() {
        loadVisits();
    }

    @Override
    public void onPeriodSelected(final int num) {
        // Choosing period 3 stores 2, so the next loadVisits queries 3; the choice is then
        // forwarded up like the other events.
        visitNumber = num - 1;
        if (getParentFragment() instanceof PoiVisitDialog.PoiVisitListener) {
            ((PoiVisitDialog.PoiVisitListener) getParentFragment()).onPeriodSelected(num);
        } else if (getActivity() instanceof PoiVisitDialog.PoiVisitListener) {
            ((PoiVisitDialog.PoiVisitListener) getActivity()).onPeriodSelected(num);
        }
    }

    private void loadVisits() {
        // Both halves check isActivityGone and tripContext, because the fragment can be detached
        // or destroyed between posting the task and getting the result.
        TaskRunner.runAsync(new BackgroundTask() {

            @Override
            public Object compute() throws Exception {
                if (tripContext == null || isActivityGone()) {
                    return null;
                }
                return TripVisit.queryPeriodTypeRows(visitNumber + 1, tripContext, TripSwitchVisitListFragment.this);
            }

            @Override
            public void onResult(Object result) {
                final Cursor cursor = (Cursor) result;
                if (isActivityGone() || tripContext == null) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return;
                }
                // Every result gets a new adapter instead of a swapped cursor, so the decoration
                // and touch helper below are rebuilt to match it.
                final VisitSwitchAdapter adapter = new VisitSwitchAdapter(cursor, visitCallbacks);
                // The previous adapter's cursor (swapped by its own drops) is closed with it.
                final RecyclerView.Adapter<?> previous = recyclerView.getAdapter();
                recyclerView.setAdapter(adapter);
                if (previous instanceof VisitSwitchAdapter) {
                    ((VisitSwitchAdapter) previous).changeCursor(null);
                }

                // Removes the previous load's decoration; without this, each reload would add
                // another spacing pass.
                if (spacingDecorator != null) {
                    recyclerView.removeItemDecoration(spacingDecorator);
                    spacingDecorator = null;
                }
                spacingDecorator = new SpacingDecoration(adapter, getResources().getDimension(R.dimen.edge_lenght), 783);
                recyclerView.removeItemDecoration(spacingDecorator);

                // Index 0 places the spacing ahead of any other decoration on the list.
                recyclerView.addItemDecoration(spacingDecorator, 0);

                // Gets the adapter, which implements VisitAdapterContract.VisitAdapterListener,
                // and attaches a new helper to the list.
                touchHelper = new ItemTouchHelper(new VisitAdapterContract(adapter));
                touchHelper.attachToRecyclerView(recyclerView);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trip_switch_visit_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set up the RecyclerView
        recyclerView = view.findViewById(R.id.recyclerViewList);
        UtilsRecyclerView.setup(recyclerView, true, 2, getContext());
        // The first load runs only once the list view exists, because onResult sets its adapter.
        loadVisits();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to 1 when the fragment was created without arguments.
        visitNumber = getArguments() != null ? getArguments().getInt("num") : 1;
        if (getActivity() instanceof TripActivitySwitchActivity) {
            tripContext = ((TripActivitySwitchActivity) getActivity()).trip;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing tripContext makes a pending load's onResult return without touching the
        // released list.
        if (recyclerView != null) {
            recyclerView.release();
            recyclerView = null;
        }
        visitCallbacks = null;
        touchHelper = null;
        tripContext = null;
        spacingDecorator = null;
    }
}
