/*
 * Shows a full-screen dialog with the details of one event, parsed from a JSON string that
 * showEvent passes in the arguments. onViewCreated reads the nested "activities" object and fills
 * the title, date, venue, address, map, phone, website, email and note rows, hiding each empty row
 * and, when all its rows are empty, the whole section. When the event's creator id matches the
 * signed-in account, it also reveals edit and delete controls. A successful delete reloads the
 * voyage and goes through onItemSaved, which notifies the parent fragment or activity and
 * dismisses the dialog. The route button stores the event location so onLocationFound can build a
 * directions URL once the device position arrives.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.Navigator;
import com.velbevik.service.ActivityService;
import com.velbevik.database.PoiQueries;
import com.velbevik.guide.ItemJsonBuilder;
import com.velbevik.offline.VoyageSync;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.DateFormatUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.util.CoordinateUtils;
import com.velbevik.util.UrlUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.map.LocationMapDialog;
import com.velbevik.view.fragment.travel.additem.AddTravelItemFragment;
import com.velbevik.view.fragment.travel.edit.additem.TravelItemEditDialog;
import com.velbevik.view.travel.voyage.VoyageAdapter;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONObject;

import java.text.DateFormat;

public class EventDetailDialog extends BaseTransportDetailFragment implements AddTravelItemFragment.SaveCallback {

    /**
     * @param mess your event
     */
    public static EventDetailDialog showEvent(String mess, FragmentManager fragmentManager) {
        // A dialog already shown under this class's tag is dismissed first through
        // dismissExisting; the same tag is then used for show below.
        dismissExisting(fragmentManager, EventDetailDialog.class.toString());
        final EventDetailDialog fragment = new EventDetailDialog();
        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

        Bundle args = new Bundle();
        args.putString("mess", mess);
        args.putBoolean("from_edit", false);
        fragment.setArguments(args);
        fragment.show(fragmentManager, EventDetailDialog.class.toString());

        return fragment;
    }

    /**
     * Event position and name that onLocationFound uses as the destination of the directions URL;
     * both are set only when the event has valid coordinates.
     */
    private Location location;
    String placeName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.voyage_transport_travel_activity_dialog, container);
    }

    @Override
    public final void onItemSaved(String typeId) {
        // The parent fragment takes priority over the host activity; if neither implements
        // SaveCallback, no one is notified, but the dialog is still dismissed.
        if (getParentFragment() instanceof AddTravelItemFragment.SaveCallback) {
            ((AddTravelItemFragment.SaveCallback) getParentFragment()).onItemSaved(typeId);
        } else if (getActivity() instanceof AddTravelItemFragment.SaveCallback) {
            ((AddTravelItemFragment.SaveCallback) getActivity()).onItemSaved(typeId);
        }
        dismiss();
    }

    /**
     * Only onItemSaved reacts; update and save-finished notifications are ignored by this dialog.
     */
    @Override
    public final void onItemUpdated(String typeId) {
    }

    @Override
    public final void onSaveFinished() {
    }

    @Override
    public final void onLocationFound(int requestCode, Location location) {
        super.onLocationFound(requestCode, location);
        // 305 is the request code the route button passes to startTaskInternal, so only that
        // request opens directions from the found position to the stored event location.
        if (requestCode == 305) {
            Navigator.openUrl(PoiQueries.buildDirectionsUrl(location, this.location, this.placeName), (BaseMtripActivity) getActivity());
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            final String message = getArguments().getString("mess");
            final JSONObject event = new JSONObject(message);
            // Every displayed field comes from the nested "activities" object, while the outer
            // object supplies only the creator id and voyage id; a malformed message or a missing
            // "activities" object throws, and the catch at the end of this method handles it.
            final JSONObject transport = event.optJSONObject("activities");
            final String transportType;

            // Edit and delete controls start hidden and become visible below only for the event's
            // creator.
            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);

            final WaitingButton btnDelete = (WaitingButton) view.findViewById(R.id.waitingDeleteBtn);
            btnDelete.setVisibility(View.GONE);

            final Context context = getContext();
            transportType = transport.optString("activity_type");

            // only the creator of the event may edit or delete it
            if (event.has("hk_and_creator_id") && event.optInt("hk_and_creator_id") == AppPreferences.getInstance(context).getAccount(context).id) {
                editButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                btnDelete.setVisibility(View.VISIBLE);
                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TravelItemEditDialog.show(true, transportType, message, getChildFragmentManager());
                    }
                });
                // Delete runs as a WaitingButton task: canStart requires a connection, onStart
                // disables the other delete button, execute calls the service, and onResult
                // handles the outcome.
                btnDelete.setWaitingTask(new WaitingButton.WaitingTask() {
                    @Override
                    public boolean canStart() {
                        return ((BaseMtripActivity) getActivity()).ensureConnected(R.string.You_are_not_connected_to_the_Internet);
                    }

                    @Override
                    public void onStart() {
                        deleteButton.setEnabled(false);
                    }

                    @Override
                    public Object execute() {
                        Object result = null;
                        try {
                            int voyageId = event.optInt("voyage_id");
                            // A non-null reply counts as success, and the voyage is then reloaded
                            // through VoyageSync; a null reply or any exception leaves result
                            // null.
                            Object tripJson = ActivityService.deleteActivity(voyageId, transport.optInt("id"), context);
                            if (null != tripJson) {
                                result = Boolean.TRUE;
                                VoyageSync.loadVoyage(voyageId, false, (BaseMtripActivity) getActivity());
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e, true);
                        }
                        return result;
                    }

                    @Override
                    public boolean onResult(Object data) {
                        // Once the activity is gone, no view is touched.
                        if (isActivityGone()) {
                            return false;
                        }
                        // Null means the delete failed or threw, so the delete button is
                        // re-enabled for another try.
                        if (data == null) {
                            deleteButton.setEnabled(true);
                            return false;
                        }
                        deleteButton.setEnabled(false);
                        // Success reuses onItemSaved, so listeners receive the activity type and
                        // the dialog closes.
                        onItemSaved(transportType);
                        return false;
                    }

                });
            }

            ((TextView) view.findViewById(R.id.titleTV)).setText(StringUtils.defaultIfEmpty(transport.optString("name"), getString(R.string.New_event)));

            TextView tripDateTv = (TextView) view.findViewById(R.id.dateTV);

            // parseDateRange yields start and end in a two-element array; below, a value of 0 or
            // less is treated as missing.
            long arr[] = ItemJsonBuilder.parseDateRange(transport, null);
            final long start = arr[0];
            final long finish = arr[1];

            DateFormat fmtL = DateFormatUtils.getDateFormat(context);
            DateFormat fmtT = DateFormat.getTimeInstance(DateFormat.SHORT, AppPreferences.getLocale(context));

            // Example: when start equals finish or finish is 0, the text falls to the single
            // date-and-time line; when start is not positive, the date text is left unchanged.
            if (start > 0 && finish > 0 && start != finish) {
                VoyageAdapter.setDateRange(start, finish, fmtL, true, fmtT, tripDateTv);
            } else if (start > 0) {
                tripDateTv.setText(String.format("%s, %s ", VoyageAdapter.formatDate(start, fmtL), fmtT.format(start)));
            }

            // hasRoute becomes true if the venue, the address or valid coordinates are shown, and
            // it decides whether the whole route section is visible.
            boolean hasRoute = false;

            String addressStr = transport.optString("address");

            String venueStr = transport.optString("venue");
            // The venue is shown only when it differs from the address; for example, "Plaza Mayor"
            // with address "plaza mayor" is hidden because the comparison ignores case.
            if (!StringUtils.isBlank(venueStr) && !venueStr.equalsIgnoreCase(addressStr)) {
                ((TextView) view.findViewById(R.id.venueTV)).setText(venueStr);
                hasRoute = true;
            } else {
                view.findViewById(R.id.venueLL).setVisibility(View.GONE);
            }
            if (!StringUtils.isBlank(addressStr)) {
                view.findViewById(R.id.contactInfoInc).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.contactInfo)).setText(addressStr);

                hasRoute = true;
            } else {
                view.findViewById(R.id.contactInfoInc).setVisibility(View.GONE);
            }

            final double latitude = transport.optDouble("latitude");
            final double longitude = transport.optDouble("longitude");

            // With invalid coordinates, the map row is hidden and location stays null, so no
            // directions can be requested.
            if (CoordinateUtils.isValidCoordinate(latitude, longitude)) {
                location = org.mapsforge.a.a.a_2.b(latitude, longitude);
                // The stored location and placeName are what onLocationFound later uses to build
                // directions.
                placeName = transport.optString("name");
                view.findViewById(R.id.mapRouteBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Request code 305 ties this location request to the matching branch in
                        // onLocationFound.
                        startTaskInternal(305, true, false, true);
                    }
                });
                view.findViewById(R.id.mapBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LocationMapDialog.show(latitude, longitude, placeName, true, true, transportType, getActivity().getSupportFragmentManager());
                    }
                });
                hasRoute = true;
            } else {
                view.findViewById(R.id.mapLL).setVisibility(View.GONE);
            }
            view.findViewById(R.id.routeSectionLL).setVisibility(hasRoute ? View.VISIBLE : View.GONE);

            // hasContact does for the phone, website and email rows what hasRoute does for the
            // route rows.
            boolean hasContact = false;

            final String phone = transport.optString("phone");
            if (!StringUtils.isBlank(phone)) {
                view.findViewById(R.id.callBtn).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.visitCallTitleTV)).setText(phone);
                view.findViewById(R.id.callBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CursorUtils.openUri("tel:" + phone, (BaseMtripActivity) getActivity());
                    }
                });
                hasContact = true;
            } else {
                view.findViewById(R.id.callBtn).setVisibility(View.GONE);
            }

            // The website goes through UrlUtils.ensureHttp before the blank check; the row shows
            // only the domain and is clickable only when the URL also passes isValidUrl.
            final String website = UrlUtils.ensureHttp(transport.optString("website"));
            if (!StringUtils.isBlank(website)) {
                view.findViewById(R.id.visitWebSiteBtn).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.visitWebsiteTitleTV)).setText(UrlUtils.extractDomain(website, true));
                if (UrlUtils.isValidUrl(website)) {
                    view.findViewById(R.id.visitWebSiteBtn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CursorUtils.openUri(website, (BaseMtripActivity) getActivity());
                        }
                    });
                }
                hasContact = true;
            } else {
                view.findViewById(R.id.visitWebSiteBtn).setVisibility(View.GONE);
            }

            final String email = transport.optString("email");
            if (!StringUtils.isBlank(email)) {
                view.findViewById(R.id.sendMailBtn).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.visitEmailTitleTV)).setText(email);
                view.findViewById(R.id.sendMailBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CursorUtils.sendEmail(email, (BaseMtripActivity) getActivity());
                    }
                });
                hasContact = true;
            } else {
                view.findViewById(R.id.sendMailBtn).setVisibility(View.GONE);
            }
            view.findViewById(R.id.contactSectionLL).setVisibility(hasContact ? View.VISIBLE : View.GONE);

            final String comment = transport.optString("comment");
            if (!StringUtils.isBlank(comment)) {
                view.findViewById(R.id.noteLL).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.noteTV)).setText(comment);
            } else {
                view.findViewById(R.id.noteLL).setVisibility(View.GONE);
            }

        } catch (Exception e) {
            // Any failure while parsing or binding is logged, and the dialog keeps whatever was
            // set up before it.
            ErrorLogger.log(e, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clear the directions target together with the fragment.
        placeName = null;
        location = null;
    }
}
