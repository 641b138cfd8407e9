/*
 * Offers two ways to delete the trip whose id is stored in the "voyage_id" argument: delete the
 * whole trip, or delete only its guides and maps. Tapping the whole-trip row opens a confirmation
 * alert with request code 955. Its answer comes back through onResult, which starts
 * deleteTrip(true). The second row calls deleteTrip(false) directly. deleteTrip(true) runs the
 * service-side deletion in the background and, on success, chains into deleteVoyage(true);
 * deleteTrip(false) goes straight to deleteVoyage(false). Every background step shows and hides
 * the host activity's waiting dialog under the same id 145 and dismisses this dialog when it
 * finishes.
 */
package com.velbevik.view.fragment.travel;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.VoyageQueries;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.service.ActivityService;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.ToastUtils;
import com.velbevik.view.BaseInfoDialog;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

/**
 * Rows are DeleteOption items bound by DeleteOptionHolder. Because usesIdViewTypes returns true,
 * each row's item id also serves as its view type, so createViewHolder can style the whole-trip
 * row differently.
 */
public class TravelDeleteDialog extends BaseInfoDialog<TravelDeleteDialog.DeleteOption, BaseInfoDialog.DataViewHolder<TravelDeleteDialog.DeleteOption>> {

    /** Item id of the option deleting the whole trip. */
    private static final int KY_DELETE_TRAVEL = 12;

    /** Item id of the option deleting only the guides and maps. */
    private static final int KY_DELETE_TRAVEL_DATA = 22;

    /**
     * The text color.
     */
    private int textColor;


    /**
     * Shows a new delete dialog for the given voyage.
     * @param voyageId the voyage id
     * @param fragmentManager a {@link FragmentManager}
     */
    public static void showDeleteDialog(int voyageId, FragmentManager fragmentManager) {
        // Dismissing any dialog already shown under the same tag keeps at most one delete dialog
        // attached to this FragmentManager.
        BaseDialogFragment.dismissExisting(fragmentManager, TravelDeleteDialog.class.toString());

        TravelDeleteDialog dialog = new TravelDeleteDialog();
        dialog.setStyle(androidx.fragment.app.DialogFragment.STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);

        Bundle args = new Bundle();
        // The voyage id is kept in the arguments so that both background compute steps can read it
        // back later, even after the fragment is recreated.
        args.putInt("voyage_id", voyageId);
        dialog.setArguments(args);

        dialog.show(fragmentManager, TravelDeleteDialog.class.toString());
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolved once before any row binds, so that DeleteOptionHolder.bind can apply it to the
        // guides-and-maps row.
        this.textColor = ContextCompat.getColor(getContext(), R.color.darkGreyColor);
    }

    @Override
    public final void onDialogAction(int requestCode, String dataTag, Object result) {

        // 955 is the request code passed to Navigator.showConfirmDialog when the whole-trip row is
        // tapped, so this branch runs after that confirmation. Every other code is handled by the
        // base class.
        if (requestCode == 955) {
            deleteTrip(true);
        } else {
            super.onDialogAction(requestCode, dataTag, result);
        }

    }


    /**
     * Delete trip.
     *
     * @param allData the all data
     */
    private void deleteTrip(final boolean allData) {

        // The guides-and-maps path makes no service call and goes straight to the local deletion
        // with deleteFiles false.
        if (!allData) {
            deleteVoyage(false);

            return;
        }
        // A full deletion is two chained tasks: ActivityService.deleteTrip runs first, and only a
        // successful ApiResponse leads on to deleteVoyage(true).
        TaskRunner.runAsync(new BackgroundTask() {
            @Override
            public final void onResult(Object result) {
                ApiResponse response = (ApiResponse) result;

                super.onResult(response);

                // The result arrives after compute returns. If the dialog is already finishing by
                // then, nothing further touches the activity or the listeners.
                if (isActivityGone()) {
                    return;
                }

                if (ApiResponse.isSuccess(response)) {
                    deleteVoyage(true);

                } else {

                    // On a failed response, the parent fragment is preferred over the activity as
                    // the listener. After that, the waiting dialog is hidden and an error message
                    // is shown before the dialog is dismissed.
                    if (getParentFragment() instanceof OnTripDeletedListener) {
                        ((OnTripDeletedListener)getParentFragment()).onTripDeleted();

                    } else if (getActivity() instanceof OnTripDeletedListener) {
                        ((OnTripDeletedListener)getActivity()).onTripDeleted();
                    }
                    ((BaseMtripActivity)getActivity()).hideProgress(145);
                    ((BaseMtripActivity)getActivity()).showErrorMessage(R.string.Cannot_delete_your_trip___Please_try_again);

                    dismiss();
                }
            }
            @Override
            public final void onPrepare() {
                super.onPrepare();

                ((BaseMtripActivity)getActivity()).showProgress(145);
            }
            @Override
            public final Object compute() throws Exception {
                // Runs off the main thread. The ApiResponse it returns decides, in onResult,
                // whether the local deletion follows.
                return ActivityService.deleteTrip(getArguments().getInt("voyage_id"), getContext());
            }
        });
    }

    /**
     * Delete voyage.
     *
     * @param deleteFiles the delete files
     */
    private void deleteVoyage(final boolean deleteFiles) {

        TaskRunner.runAsync(new BackgroundTask() {
            @Override
            public final void onResult(Object result) {

                // The computed value is cast to Boolean, matching what compute returns from
                // VoyageQueries.deleteVoyage.
                super.onResult((Boolean)result);
                if (isActivityGone()) {
                    return;
                }


                // Only the path reached from deleteTrip(true) notifies OnTripDeletedListener; the
                // guides-and-maps path does not.
                if (deleteFiles) {

                    if (TravelDeleteDialog.this.getParentFragment() instanceof OnTripDeletedListener) {
                        ((OnTripDeletedListener)getParentFragment()).onTripDeleted();

                    } else if (TravelDeleteDialog.this.getActivity() instanceof OnTripDeletedListener) {
                        ((OnTripDeletedListener)getActivity()).onTripDeleted();
                    }
                }

                ((BaseMtripActivity)getActivity()).hideProgress(145);
                // Both paths end the same way: the waiting dialog 145 shown in onPrepare is
                // hidden, a Done toast appears, and the dialog closes.
                ToastUtils.show(R.string.Done, ((BaseMtripActivity)getActivity()));
                dismiss();
            }
            @Override
            public final void onPrepare() {
                super.onPrepare();

                ((BaseMtripActivity)getActivity()).showProgress(145);
            }
            @Override
            public final Object compute() throws Exception {
                // deleteFiles is passed through unchanged: true from the confirmed whole-trip
                // path, false from the guides-and-maps row.
                return VoyageQueries.deleteVoyage(getArguments().getInt("voyage_id"), deleteFiles, DatabaseHelper.getInstance(getContext()));
            }
        });

    }

    @Override
    public final DataViewHolder createViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_dialog_icon_text_row, parent, false);

        // Only the whole-trip row gets the destructive background. viewType equals the item id
        // here because getViewTypeForId maps id 12 to 12.
        if (viewType == KY_DELETE_TRAVEL) {
            view.setBackgroundResource(R.drawable.guide_html_bkg_row_items_with_selection_destructive);
        }
        return new DeleteOptionHolder(view);
    }

    @Override
    public final ArrayList<DeleteOption> getItems() {

        ArrayList<DeleteOption> onlineItemList = new ArrayList<>();

        // The order in which items are added fixes the row order: whole-trip deletion first, then
        // guides and maps.
        onlineItemList.add(new DeleteOption(KY_DELETE_TRAVEL, getString(R.string.Delete)));
        onlineItemList.add(new DeleteOption(KY_DELETE_TRAVEL_DATA, getString(R.string.Delete_guides_and_maps)));

        return onlineItemList;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.recycler_view_dialog_center_card;
    }

    @Override
    public final int getViewTypeForId(long id) {
        // Any id other than KY_DELETE_TRAVEL maps to KY_DELETE_TRAVEL_DATA, so only these two view
        // types can occur.
        if (id == KY_DELETE_TRAVEL) {
            return  KY_DELETE_TRAVEL;
        } else {
            return KY_DELETE_TRAVEL_DATA;
        }
    }

    @Override
    public final int getSpanCount() {
        return 5;
    }

    @Override
    public final boolean usesIdViewTypes() {
        return true;
    }

    /**
     * The Class DeleteOptionHolder.
     */
    final class DeleteOptionHolder extends DataViewHolder<DeleteOption> implements View.OnClickListener {

        /** The label. */
        private final TextView label;

        /**
         * Holds the item id of the bound option, copied in bind and read in onClick to choose the
         * action. It stays 0 until bind receives a non-null item.
         */
        private int selectedType;


        /**
         * Instantiates a new delete option holder.
         *
         * @param itemView the item view
         */
        public DeleteOptionHolder(View itemView) {

            super(itemView);

            itemView.setOnClickListener(this);

            // The shared row layout has an icon view, which delete options hide because they show
            // text only.
            itemView.findViewById(R.id.iconITV).setVisibility(View.GONE);

            this.label = itemView.findViewById(R.id.itemBtn1);
        }


        @Override
        public final void bind(DeleteOption item) {

            if (item != null) {
                selectedType = item.itemId;

                label.setText(item.text);

                // White text pairs with the destructive background that createViewHolder sets for
                // the same id.
                if (selectedType == KY_DELETE_TRAVEL) {
                    label.setTextColor(Color.WHITE);
                } else {
                    label.setTextColor(textColor);
                }
            }
        }

        @Override
        public final void onClick(View v) {

            // The whole-trip option never deletes directly. It opens a confirmation in the child
            // fragment manager with request code 955, and the answer arrives through onResult.
            if (selectedType == KY_DELETE_TRAVEL) {

                getContext();
                Analytics.logEvent("Delete-travel");

                Navigator.showConfirmDialog(955,
                        getString(R.string.Delete),
                        getString(R.string.Cancel),
                        getString(R.string.Do_you_want_to_remove_this_trip__),
                        null, "loading", true, true, getChildFragmentManager());

            } else if (selectedType == KY_DELETE_TRAVEL_DATA) {

                getContext();
                Analytics.logEvent("Delete-travel-data");
                // The guides-and-maps option runs without any confirmation.
                deleteTrip(false);
            }
        }
    }


    /**
     * The listener interface for receiving onTripDeleted events.
     */
    public interface OnTripDeletedListener {

        /** Callback method to be invoked when the onTripDeleted event occurs.
         */
        void onTripDeleted();
    }

    /**
     * The Class DeleteOption.
     */
    public static final class DeleteOption extends BaseListItem  {

        /** The text. */
        String text;

        /**
         * Instantiates a new delete option.
         *
         * @param itemId the item id
         * @param text the text
         */
        public DeleteOption(int itemId, String text) {
            // The itemId stored in the base class is what bind later reads as item.itemId to
            // choose the row style and the action.
            super(itemId);

            this.text = text;
        }
    }
}
