/*
 * Shows a full-screen dialog for a transport booking described by the JSON string in the "mess"
 * argument. onViewCreated parses it once and fills the views, mostly through bind helpers from the
 * base class. It then starts two background tasks whose results update the tags and the ride
 * button only while the activity is still there. It also stores the departure location and
 * airport, which the ride listener and onLocationFound read, and onDestroy clears them.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.flexbox.FlexboxLayout;
import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PoiQueries;
import com.velbevik.guide.TagTravelSync;
import com.velbevik.guide.VoyageQueries;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.util.CoordinateUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.detail.DetailViewHelper;
import com.velbevik.view.fragment.weather.WeatherFragment;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONObject;

/**
 * Holds the departure state read by DirectionsClickListener and onLocationFound; location is
 * package-visible because that listener reads it directly.
 */
public class TransportDialogFragment extends BaseTransportDetailFragment {

	// Departure location of the transport
	Location location;
	// Departure airport, used when building directions
	private String departureAirport;
	
	/**
	 * @param mess : the transport json
	 * @return the fragment
	 */
	public static TransportDialogFragment newInstance(String mess, FragmentManager fm) {
		// The tag matches the one given to show below, so both calls refer to the same fragment
		// entry.
		dismissExisting(fm, TransportDialogFragment.class.toString());
		TransportDialogFragment fragment = new TransportDialogFragment();
		fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		
		Bundle args = new Bundle();
		args.putString("mess", mess);
		args.putBoolean("from_edit", false);
		fragment.setArguments(args);
		fragment.show(fm, TransportDialogFragment.class.toString());
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.voyage_transport_car_dialog, container);
	}
	
	@Override
	public final void onLocationFound(final int travelId, final Location arrivalLocation) {
		super.onLocationFound(travelId, arrivalLocation);
		// 305 is the code TransportDialogMapRouteClickListener passes to startTaskInternal. Only that
		// request opens directions, using the departure location and airport set in onViewCreated.
		if (travelId == 305) {
			Navigator.openUrl(PoiQueries.buildDirectionsUrl(arrivalLocation, this.location, departureAirport), (BaseMtripActivity) getActivity());
		}
	}
	
	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Any failure from here on, such as invalid JSON or a missing view, is logged and the rest
		// of the setup is skipped, leaving later views as inflated.
		try {
			final Context context = view.getContext();
			final JSONObject json = new JSONObject(getArguments().getString("mess"));
			
			bindCompanyLogo(json, view);
			
			final String transportType = json.optString("transport_type");
			((TextView) view.findViewById(R.id.departureTitleHeaderTV)).setText(R.string.Pick_up);
			((TextView) view.findViewById(R.id.arrivalTitleHeaderTV)).setText(R.string.Drop_off);
			((ImageView) view.findViewById(R.id.travelHeaderIV)).setImageResource(ToastUtils.getTransportImage(transportType));
			final TextView iconTransportMode = (TextView) view.findViewById(R.id.iconTransportMode);
			iconTransportMode.setText(ToastUtils.translateKey(transportType));
			iconTransportMode.setTypeface(FontUtils.getIconTypeface(context));
			
			final String departureCity = json.optString("departure_city");
			final String arrivalCity = json.optString("arrival_city");
			((TextView) view.findViewById(R.id.departureTitleTV)).setText(StringUtils.toTitleCase(departureCity));
			((TextView) view.findViewById(R.id.arrivalTitleTV)).setText(StringUtils.toTitleCase(arrivalCity));
			
			bindTransportNumber(json, view);
			
			// Stored before the directions block below because it, onLocationFound and the ride
			// listener all read it.
			departureAirport = json.optString("departure_airport");
			bindDeparture(json, view);
			bindDepartureAirport(json, view);
			bindArrival(json, view);
			bindOptionalDetails(json, view);
			loadUserInfos(json);
			
			bindDuration(view, json, context);
			
			// Kept for the tags callback below, which sets the additional-info header only once
			// the tag names are known.
			final boolean hasComments = bindComments(view, json);
			
			final String ref = ReservationHelper.getReservationRef(json);
			// Runs after bindTransportNumber and sets the visibility of the same container, so
			// this decision is the one that stands; an empty reference hides it.
			if (!StringUtils.isEmpty(ref)) {
				view.findViewById(R.id.transportNumberContainer).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.transportNumberValueTV)).setText(ref);
			} else {
				view.findViewById(R.id.transportNumberContainer).setVisibility(View.GONE);
			}
			
			bindCarModel(json, view);
			
			// update tags asynchronously
			TaskRunner.<String> execute(new BackgroundTask<String>() {

				@Override
				public String compute() throws Exception {
					// The "tags" array, null when the key is absent, is turned into one joined
					// string, which onResult hands to fillTags.
					return TagTravelSync.getTagNamesJoined(json.optJSONArray("tags"), DatabaseHelper.getInstance(getContext()));
				}

				@Override
				public void onResult(String tags) {
					// The result can arrive after the user has left, so views are not touched once
					// the activity is gone.
					if (isActivityGone()) {
						return;
					}
					DetailViewHelper.fillTags((FlexboxLayout) (view.findViewById(R.id.tagFL)), tags, false);
					final boolean hasTags = !StringUtils.isEmpty(tags);
					// The header shows when either comments or tags exist, so no comments with
					// non-empty tags still shows it, and both empty hides it.
					if (hasComments || hasTags) {
						view.findViewById(R.id.additionalInfoTV).setVisibility(View.VISIBLE);
					} else {
						view.findViewById(R.id.additionalInfoTV).setVisibility(View.GONE);
					}
				}
				
			});
			
			bindEditDeleteButtons(json, view);
			
			location = new Location(LocationManager.NETWORK_PROVIDER);
			// -500 lies outside every valid latitude and longitude, so when either departure
			// coordinate key is missing, both stay at -500 and hasLocation below is false.
			double latitude = -500d;
			double longitude = -500d;
			if (json.has("departure_lat") && json.has("departure_lng")) {
				latitude = json.optDouble("departure_lat");
				longitude = json.optDouble("departure_lng");
			}
			location.setLongitude(longitude);
			location.setLatitude(latitude);
			final boolean hasLocation = MapUtils.isValidLocation(location);
			final View uberButton = view.findViewById(R.id.uberRB);
			// Hidden by default; only the availability task below can make it visible, and only
			// when partnerName is non-empty.
			uberButton.setVisibility(View.GONE);
			// Directions are offered with coordinates or just an airport name, so a missing
			// departure_lat with departure_airport set still wires the map-route button.
			if (hasLocation || !StringUtils.isEmpty(departureAirport)) {
				final String partnerName = ToastUtils.getApiKey(R.string.ua_sk, R.string.ua_em, R.string.ua_ss, getContext());
				// With an empty key the ride button gets no listener and no availability check, so
				// it stays hidden.
				if (!StringUtils.isEmpty(partnerName)) { 
					uberButton.setOnClickListener(new DirectionsClickListener(this, json, partnerName));
					// show the Uber button only if the service is available
					TaskRunner.execute(new BackgroundTask<Boolean>() {

						@Override
						public Boolean compute() throws Exception {
							return VoyageQueries.hasCarServiceUber(DatabaseHelper.getInstance(getContext()));
						}

						@Override
						public void onResult(Boolean result) {
							if (result == null) {
								return;
							}
							if (isActivityGone()) {
								return;
							}
							if (result) {
								uberButton.setVisibility(View.VISIBLE);
							}
						}
						
					});
				}
				
				// Wired whenever directions are possible, whatever the ride button's partner key.
				view.findViewById(R.id.mapRouteBtn).setOnClickListener(new TransportDialogMapRouteClickListener(this));
			} else {
				view.findViewById(R.id.directionLL).setVisibility(View.GONE);
			}
			
			// The transaction is committed only when there is something to show; otherwise it is
			// dropped uncommitted.
			final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			try {
				double arrivalLat = -500d;
				double arrivalLng = -500d;
				if (json.has("arrival_lat") && json.has("arrival_lng")) {
					arrivalLat = json.optDouble("arrival_lat");
					arrivalLng = json.optDouble("arrival_lng");
				}
				// With only a city, the -500 defaults are passed on as coordinates, so
				// arrival_city set and no arrival_lat still adds the weather fragment.
				if (CoordinateUtils.isValidCoordinate(arrivalLat, arrivalLng) || !StringUtils.isEmpty(arrivalCity)) {
					transaction.add(R.id.fragment_container_weather, WeatherFragment.newInstance(arrivalCity, arrivalLat, arrivalLng));
					transaction.commit();
				}
			} catch (Exception e) {
				// Weather errors are caught here so the share and motion-layout setup below still
				// runs.
				ErrorLogger.log(e, false);
			}
			
			// Sharing is hidden in the dialog
			view.findViewById(R.id.shareBtn).setVisibility(View.GONE);
			
			final MotionLayout transportMotionLayout = (MotionLayout) view.findViewById(R.id.transportMotionLayout);
			// Every callback reapplies text colors, so they are refreshed at the start, end,
			// triggers and each progress step of a transition.
			transportMotionLayout.setTransitionListener(new MotionLayout.TransitionListener() {
				
				@Override
				public void onTransitionStarted(MotionLayout motionLayout, int startId, int endId) {
					applyTextColors();
				}
				
				@Override
				public void onTransitionCompleted(MotionLayout motionLayout, int currentId) {
					applyTextColors();
				}
				
				@Override
				public void onTransitionTrigger(MotionLayout motionLayout, int triggerId, boolean positive, float progress) {
					applyTextColors();
				}
				
				@Override
				public void onTransitionChange(MotionLayout motionLayout, int startId, int endId, float motionLayoutProgress) {
					applyTextColors();
				}
			});
			
		} catch (Exception e) {
			ErrorLogger.log(e, false);
		}
	}
	
	/**
	 * Fills the arrival info block: the airport name goes in the city line and the address in the
	 * terminal line, hiding whichever is absent, or the whole block and its title when both are.
	 */
	@Override
	protected final void bindOptionalDetails(JSONObject json, View view) {
		final String arrivalAirport = json.optString("arrival_airport");
		final String arrivalAddress = json.optString("arrival_address");
		final boolean hasAirport = !StringUtils.isEmpty(arrivalAirport);
		// A non-empty arrival_terminal alone also counts as having an address.
		final boolean hasAddress = !StringUtils.isEmpty(json.optString("arrival_terminal")) || !StringUtils.isEmpty(arrivalAddress);
		if (!hasAirport && !hasAddress) {
			view.findViewById(R.id.arrInfoLL).setVisibility(View.GONE);
			view.findViewById(R.id.arrInfoTitle).setVisibility(View.GONE);
			return;
		}
		
		if (hasAirport) {
			((TextView) view.findViewById(R.id.arrivalCityNameTV)).setText(arrivalAirport);
		} else {
			view.findViewById(R.id.arrivalCityNameTV).setVisibility(View.GONE);
		}

		if (hasAddress) {
			// Avoids showing the same text twice: airport "X" and address "x" match ignoring case,
			// so only the airport line remains.
			if (hasAirport && arrivalAirport.equalsIgnoreCase(arrivalAddress)) {
				view.findViewById(R.id.arrivalTerminalNumberTV).setVisibility(View.GONE);
			} else {
				((TextView) view.findViewById(R.id.arrivalTerminalNumberTV)).setText(arrivalAddress);
			}
		} else {
			view.findViewById(R.id.arrivalTerminalNumberTV).setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the state the listeners and onLocationFound read, so a later click or callback
		// sees null location and airport.
		location = null;
		departureAirport = null;
	}
	
}
