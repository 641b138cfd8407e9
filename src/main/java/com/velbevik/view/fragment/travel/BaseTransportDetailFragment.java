/*
 * Fills a transport booking's detail dialog from one JSON object. Static binders each read a few
 * keys and fill, show or hide the matching views, while instance methods handle the toolbar
 * buttons and colours. bindViews runs from onViewCreated and must come before anything that uses
 * backButton, editButton or deleteButton. Travellers load in two steps: loadUserInfos runs a
 * TaskRunner task whose result feeds bindTravelers, which builds the traveller table.
 * requestLocation starts a location task whose answer, with the destination field, opens a
 * ride-request URL, and the owner can delete the transport through a waiting button.
 */
package com.velbevik.view.fragment.travel;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.config.ApiEndpoints;
import com.velbevik.format.FormatLocales;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.ItemDetails;
import com.velbevik.offline.FileStorage;
import com.velbevik.offline.VoyageSync;
import com.velbevik.api.TransportRepository;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.DateFormatUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FileUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.accommodation.TransportFormFragment;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.velbevik.view.fragment.detail.DetailViewHelper;
import com.velbevik.view.web.HtmlUtils;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public abstract class BaseTransportDetailFragment extends BaseDialogFragment {
	/**
	 * Passed to startTaskInternal by requestLocation. onLocationFound opens the ride link only
	 * when it is called back with this code.
	 */
	private static final int requestCurrentPositionCode = 787;

	public BaseTransportDetailFragment() {
	}

	/**
	 * Shows the comments text and returns true when it is non-blank; otherwise returns false and
	 * hides the whole comments_ll container, or only commentsTV when the layout has no such
	 * container.
	 */
	protected static boolean bindComments(View view, JSONObject json) {
		String comments = json.optString("comments");
		boolean hasComments = !StringUtils.isBlank(comments);
		if (!StringUtils.isBlank(comments)) {
			view.findViewById(R.id.commentsTV).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.commentsTV)).setText(comments);
		} else {
			View v = view.findViewById(R.id.comments_ll);//may be already removed from view
			if (v != null) {
				v.setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.commentsTV).setVisibility(View.GONE);
			}
		}
		return hasComments;
	}

	/**
	 * True when the traveller JSON has any non-blank trimmed extra field, and false for null.
	 * transport_class counts only for seat (flight) rows, because non-flight rows already show the
	 * class in their own column: a train traveller with only a class gets no More info link.
	 */
	private static boolean hasExtraTravelInfo(JSONObject travelInfo, boolean hasSeats) {
		if (travelInfo != null) {
			if (!StringUtils.isBlank(StringUtils.trim(travelInfo.optString("e_ticket")))) {
				return true;
			}
			if (!StringUtils.isBlank(StringUtils.trim(travelInfo.optString("frequent_flyer_number")))) {
				return true;
			}
			if (!StringUtils.isBlank(StringUtils.trim(travelInfo.optString("baggage_allowance")))) {
				return true;
			}
			if (!StringUtils.isBlank(StringUtils.trim(travelInfo.optString("cancellation_conditions")))) {
				return true;
			}
			if (!StringUtils.isBlank(StringUtils.trim(travelInfo.optString("benefits")))) {
				return true;
			}
			if (hasSeats && !StringUtils.isBlank(StringUtils.trim(travelInfo.optString("transport_class")))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns an empty string both for null info and for a missing key, so callers need only a
	 * blank check.
	 */
	public static String getTransportClass(JSONObject info) {
		if (info == null) {
			return "";
		} else {
			return info.optString("transport_class");
		}
	}

	/**
	 * Hides the duration when the value is not positive or when exactly one of departure_has_time
	 * and arrival_has_time is true; it shows when both or neither are set. The value is in
	 * seconds, so 5400 is passed to formatDuration as 5,400,000 ms.
	 */
	protected static void bindDuration(View view, JSONObject json, Context context) {
		long durationInS = json.optLong("transport_duration");
		if (durationInS <= 0 || (!json.optBoolean("departure_has_time") || !json.optBoolean("arrival_has_time"))
				&& (json.optBoolean("departure_has_time") || json.optBoolean("arrival_has_time"))) {
			view.findViewById(R.id.transportDurationRefTV).setVisibility(View.GONE);
		} else {
			((TextView) view.findViewById(R.id.transportDurationRefTV)).setText(DateFormatUtils.formatDuration(durationInS * 1000, context).trim());
		}
	}

	protected static void bindArrival(JSONObject json, View view) {
		Context context = view.getContext();
		SimpleDateFormat ISO8601DATEFORMAT = DateFormats.dateTimeFormat();
		DateFormat dateFormat = DateFormatUtils.getDateFormat(context);
		DateFormat shortDateFormat = DateFormatUtils.getShortDateFormat(context);
		DateFormat sdfHours = DateFormat.getTimeInstance(DateFormat.SHORT, AppPreferences.getLocale(context));
		try {
			// Stays -1 when arrival is blank and has no time flag, and the checks below treat that
			// as no date.
			long arrivalInMs = -1L;
			if (!StringUtils.isBlank(json.optString("arrival")) || json.optBoolean("arrival_has_time")) {
				arrivalInMs = ISO8601DATEFORMAT.parse(json.optString("arrival")).getTime();
			}
			TextView dateArrivalTV = ((TextView) view.findViewById(R.id.dateArrivalTV));
			// Without a time flag only the short date is shown, and only for a positive instant;
			// otherwise the view keeps the visibility set in its layout.
			if (!json.optBoolean("arrival_has_time") || arrivalInMs <= 0) {
				if (arrivalInMs > 0) {
					dateArrivalTV.setText(shortDateFormat.format(arrivalInMs));
					dateArrivalTV.setVisibility(View.VISIBLE);
				}
			} else {
				String estimatedArrival = json.optString("estimated_arrival");
				// With an estimate, wasDateArrivalTV shows only the scheduled hour and the main
				// view shows the estimated full date.
				if (!StringUtils.isBlank(estimatedArrival)) {
					view.findViewById(R.id.wasDateArrivalTV).setVisibility(View.VISIBLE);
					((TextView) view.findViewById(R.id.wasDateArrivalTV)).setText(context.getString(R.string.was_STRING, sdfHours.format(arrivalInMs)));
					dateArrivalTV.setText(dateFormat.format(ISO8601DATEFORMAT.parse(estimatedArrival).getTime()));
					dateArrivalTV.setVisibility(View.VISIBLE);
				} else {
					dateArrivalTV.setText(dateFormat.format(arrivalInMs));
					dateArrivalTV.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			// Parse or view failures are logged and not rethrown, so views bound before the
			// failure stay as they are.
			ErrorLogger.log(e, false);
		}
	}

	protected static void bindCovidInfo(final View view, final JSONObject json, final FragmentManager fragmentManager) {
		final View button = view.findViewById(R.id.checkOutCovidInfoBtn);
		// Hidden first so that every early return below leaves it hidden; it shows only for a
		// non-empty amenity_covids array.
		button.setVisibility(View.GONE);

		if (!json.has("user_transport_amenities")) {
			return;
		}

		final JSONObject userTransportAmenities = json.optJSONObject("user_transport_amenities");

		if (userTransportAmenities == null) {
			return;
		}

		if (!userTransportAmenities.has("amenity_covids")) {
			return;
		}

		final JSONArray covidAmenities = userTransportAmenities.optJSONArray("amenity_covids");

		if (covidAmenities == null || covidAmenities.length() == 0) {
			return;
		}

		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new CovidInfoClickListener(covidAmenities, fragmentManager));
	}

	protected static void bindDeparture(JSONObject json, View view) {
		Context context = view.getContext();
		SimpleDateFormat ISO8601DATEFORMAT = DateFormats.dateTimeFormat();
		DateFormat dateFormat = DateFormatUtils.getDateFormat(context);
		DateFormat shortDateFormat = DateFormatUtils.getShortDateFormat(context);
		DateFormat sdfHours = DateFormat.getTimeInstance(DateFormat.SHORT, AppPreferences.getLocale(context));
		try {
			// Parsed with no blank check, so a blank or malformed departure throws here and goes
			// to the logger with no date shown.
			long departureInMs = ISO8601DATEFORMAT.parse(json.optString("departure")).getTime();

			TextView dateDepartureTV = ((TextView) view.findViewById(R.id.dateDepartureTV));
			if (!json.optBoolean("departure_has_time") || departureInMs <= 0) {
				if (departureInMs > 0) {
					dateDepartureTV.setText(shortDateFormat.format(departureInMs));
					dateDepartureTV.setVisibility(View.VISIBLE);
				}
			} else {
				String estimatedDeparture = json.optString("estimated_departure");
				if (!StringUtils.isBlank(estimatedDeparture)) {
					view.findViewById(R.id.wasDateDepartureTV).setVisibility(View.VISIBLE);
					((TextView) view.findViewById(R.id.wasDateDepartureTV)).setText(context.getString(R.string.was_STRING, sdfHours.format(departureInMs)));
					// The estimate replaces the scheduled instant, so the shared lines below print
					// the estimated date while the was-label keeps the scheduled hour.
					departureInMs = ISO8601DATEFORMAT.parse(estimatedDeparture).getTime();
				}
				dateDepartureTV.setText(dateFormat.format(departureInMs));
				dateDepartureTV.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			ErrorLogger.log(e, false);
		}
	}

	protected static String buildAirportSafetyUrl(String iataCode, Context context) {
		// Joins the base URL, the app locale's language code, the fixed path and the IATA code, in
		// that order; FormatLocales.locale fixes the formatting locale.
		return String.format(FormatLocales.locale, "%s/%s/manage/risk_management/airport_safety_measures/%s",
				ApiEndpoints.baseUrl, AppPreferences.getLocale(context).getLanguage(), iataCode);
	}

	/**
	 * Set in onCreate: each channel field holds 0 to 255, and the other fields hold packed ARGB
	 * colours.
	 */
	protected int shadowRed, shadowGreen, shadowBlue, iconRed, iconGreen, iconBlue, pressedIconColor, ultraLightGreyColor, darkGreyColor;
	protected TextView backButton;
	protected TextView editButton;
	protected TextView shareButton;
	protected TextView deleteButton;
	/**
	 * State sets for a ColorStateList: pressed, then not enabled, then the empty set as the
	 * default. Android uses the first set that matches, so the empty one must stay last.
	 */
	protected int[][] textColorStates = new int[][]{
			new int[]{android.R.attr.state_pressed}, // pressed
			new int[]{-android.R.attr.state_enabled}, // disabled
			new int[]{}
	};
	/**
	 * Drop-off point of the ride link. It must be set before requestLocation, because
	 * onLocationFound reads it with no null check.
	 */
	protected Location destination;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Context context = getContext();
		int color = ContextCompat.getColor(getContext(), R.color.darkGreyColor_shadow);
		// The shift and mask split the packed ARGB int into channels: 0xFF336699 gives red 51,
		// green 102 and blue 153, and alpha is dropped.
		shadowRed = (color >> 16) & 0xFF;
		shadowGreen = (color >> 8) & 0xFF;
		shadowBlue = (color >> 0) & 0xFF;

		color = ContextCompat.getColor(context, R.color.bottomBarTextIconColor);
		iconRed = (color >> 16) & 0xFF;
		iconGreen = (color >> 8) & 0xFF;
		iconBlue = (color >> 0) & 0xFF;

		pressedIconColor = ContextCompat.getColor(context, R.color.bottomBarTextIconColor_pressed);
		ultraLightGreyColor = ContextCompat.getColor(context, R.color.ultraLightGreyColor);
		darkGreyColor = ContextCompat.getColor(context, R.color.darkGreyColor);
	}

	@Override
	public void onLocationFound(int requestCode, Location current) {
		super.onLocationFound(requestCode, current);
		// Other request codes are left to the superclass call above.
		if (requestCode == requestCurrentPositionCode) {
			// The current position is the pickup and destination is the drop-off, each coordinate
			// written with %f.
			Navigator.openUrl(String.format(FormatLocales.locale, "https://lyft.com/ride?id=lyft&pickup[latitude]=%f&pickup[longitude]=%f&destination[latitude]=%f&destination[longitude]=%f",
					current.getLatitude(), current.getLongitude(), destination.getLatitude(), destination.getLongitude()), (Activity) getActivity());
		}
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		bindViews(v);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops view and data references once the fragment is destroyed, so code that runs after
		// this must not use these fields.
		backButton = null;
		editButton = null;
		shareButton = null;
		deleteButton = null;
		textColorStates = null;
		destination = null;
	}

	protected void bindViews(View view) {
		// Back hides the keyboard and dismisses this dialog. These fields must be bound before
		// applyTextColors or bindEditDeleteButtons, which use backButton, editButton and
		// deleteButton without checks.
		view.findViewById(R.id.backBtn).setOnClickListener(new HideKeyboardBackClickListener(this));
		backButton = view.findViewById(R.id.backBtn);
		shareButton = view.findViewById(R.id.shareBtn);
		editButton = (TextView) findViewWithVisibility(R.id.editBtn, View.GONE, view);
		deleteButton = (TextView) view.findViewById(R.id.deleteBtn);
	}

	protected void bindDepartureAirport(JSONObject json, View view) {
		String departureAirport = json.optString("departure_airport");
		boolean hasAirport = !StringUtils.isBlank(departureAirport);
		String departureAddress = json.optString("departure_address");
		// hasTerminal is true for a non-blank terminal or address, but only the address text is
		// shown below.
		boolean hasTerminal = !StringUtils.isBlank(json.optString("departure_terminal")) || !StringUtils.isBlank(departureAddress);
		if (hasAirport || hasTerminal) {
			if (hasAirport) {
				((TextView) view.findViewById(R.id.departureCityNameTV)).setText(departureAirport);
			} else {
				view.findViewById(R.id.departureCityNameTV).setVisibility(View.GONE);
			}
			if (hasTerminal) {
				// An address equal to the airport name, ignoring case, is hidden so that the same
				// text does not appear twice.
				if (hasAirport && departureAirport.equalsIgnoreCase(departureAddress)) {
					view.findViewById(R.id.departureTerminalNumberTV).setVisibility(View.GONE);
				} else {
					((TextView) view.findViewById(R.id.departureTerminalNumberTV)).setText(departureAddress);
				}
			} else {
				view.findViewById(R.id.departureTerminalNumberTV).setVisibility(View.GONE);
			}
		} else {
			// With neither an airport nor terminal data, the whole departure block and its title
			// are hidden.
			view.findViewById(R.id.depInfoLL).setVisibility(View.GONE);
			view.findViewById(R.id.depInfoTitle).setVisibility(View.GONE);
		}
	}

	protected static void bindCompanyLogo(JSONObject json, View view) {
		String companyLogoUrl = json.optString("company_logo_small");
		ImageView logoIV = view.findViewById(R.id.headerTransportLogoIV);
		if (!StringUtils.isBlank(companyLogoUrl)) {
			logoIV.setVisibility(View.VISIBLE);
			// The cache path is a fixed prefix plus the lowercased file name of the logo URL,
			// stored under FileStorage's cache directory.
			String logoPath = "picture_company_logo_img_" + FileUtils.getFileName(companyLogoUrl).toLowerCase();
			ImageLoader.loadCachedImage(logoPath, companyLogoUrl, logoIV, FileStorage.getInstance(view.getContext()).getCacheDir());
		} else {
			logoIV.setVisibility(View.GONE);
		}
	}

	protected void bindOptionalDetails(JSONObject json, View view) {
		//child classes may override that method to handle optional data
	}

	protected void bindCarModel(JSONObject json, View view) {
		String carModel = json.optString("transport_craft");
		boolean hasCarModel = !StringUtils.isBlank(carModel);
		View carModelContainer = view.findViewById(R.id.modelCarLL);
		if (hasCarModel) {
			carModelContainer.setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.carModelTV)).setText(carModel);
		} else {
			carModelContainer.setVisibility(View.GONE);
		}
	}

	protected static void bindTransportNumber(JSONObject json, View view) {
		String airlineCompany = json.optString("airline_company");
		boolean hasAirlineCompany = !StringUtils.isBlank(airlineCompany);

		String transportNumber = json.optString("transport_number");
		boolean hasTransportNumber = !StringUtils.isBlank(transportNumber);

		View transportNumValues = view.findViewById(R.id.transportNumberContainer);
		// All four views are made visible first, so each call starts from a known state before the
		// cases below hide whatever is missing.
		transportNumValues.setVisibility(View.VISIBLE);

		TextView transportNumTv = view.findViewById(R.id.transportNumberValueTV);
		transportNumTv.setVisibility(View.VISIBLE);

		TextView airlineCompanyTv = view.findViewById(R.id.companyValueTV);
		airlineCompanyTv.setVisibility(View.VISIBLE);

		View compNumLayout = view.findViewById(R.id.compNumberTL);
		compNumLayout.setVisibility(View.VISIBLE);

		// Both present fills both; both blank hides the whole block; company only hides the number
		// row; number only hides the company text.
		if (hasAirlineCompany && hasTransportNumber) {
			transportNumTv.setText(transportNumber);
			airlineCompanyTv.setText(airlineCompany);
		} else if (StringUtils.isBlank(airlineCompany) && StringUtils.isBlank(transportNumber)) {
			compNumLayout.setVisibility(View.GONE);
			transportNumValues.setVisibility(View.GONE);
		} else if (hasAirlineCompany) {
			transportNumValues.setVisibility(View.GONE);
			airlineCompanyTv.setText(airlineCompany);
		} else if (hasTransportNumber) {
			//transport number only
			airlineCompanyTv.setVisibility(View.GONE);
			transportNumTv.setText(transportNumber);
		}
	}

	private static void addTravelerHeader(Context context, boolean hasSeatInfo, boolean hasOtherTravelersInfos,
	                                      TableLayout layout) {
		// Adds a header only to an empty table, so later calls on the same table do nothing. The
		// seat column is removed for non-flight layouts, and the title is plural when others
		// travel too.
		if (layout.getChildCount() == 0) {
			View header = View.inflate(context, R.layout.voyage_transport_flight_traveller_items_header, null);
			if (!hasSeatInfo) {
				header.findViewById(R.id.seatTitleTV).setVisibility(View.GONE);
			}
			((TextView) header.findViewById(R.id.travelerTitleTV)).setText(hasOtherTravelersInfos ? R.string.Travelers : R.string.Traveler);
			layout.addView(header);
		}
	}

	private static View createTravelerRow(boolean bindCurrentUser, boolean hasSeatInfo, JSONObject travelerInfo, String reference,
	                                      FragmentManager fragmentManager, Context context) {
		// Flight transports get the row layout with a seat column; other transports get the plain
		// row, which has a class column instead.
		View row = View.inflate(context, hasSeatInfo ? R.layout.voyage_transport_flight_traveller_items_flight_row
						: R.layout.voyage_transport_flight_traveller_items_row, null);
		// The connected user's row text comes from the stored account's getWebsite and getPhone
		// values; other rows use first_name and last_name.
		if (bindCurrentUser) {
			ItemDetails user = AppPreferences.getInstance(context).getAccount(context);
			((TextView) row.findViewById(R.id.travelerNameValueTV)).setText(String.format("%s %s", user.getWebsite(context), user.getPhone(context)));
		} else if (travelerInfo != null) {
			((TextView) row.findViewById(R.id.travelerNameValueTV)).setText(String.format("%s %s", travelerInfo.optString("first_name"), travelerInfo.optString("last_name")));
		}

		String seatNumber = "";
		if (travelerInfo != null){
			seatNumber = StringUtils.trim(travelerInfo.optString("seat_number"));
		}

		// The seat cell holds the trimmed seat number, or "-" on a flight row with no seat, and is
		// hidden on other rows.
		if (!StringUtils.isBlank(seatNumber)) {
			((TextView) row.findViewById(R.id.seatRefTV)).setText(seatNumber);
		} else if (hasSeatInfo) {
			((TextView) row.findViewById(R.id.seatRefTV)).setText("-");
		}
		else {
			row.findViewById(R.id.seatRefTV).setVisibility(View.GONE);
		}

		View moreInfoContainer = row.findViewById(R.id.moreInfoContainerLL);
		// The link and its container start hidden, and the listener is attached only when extra
		// info exists, so it never gets a null travelerInfo.
		moreInfoContainer.setVisibility(View.GONE);
		TextView seeDetail = (TextView) row.findViewById(R.id.seeDetailTravellerTV);
		seeDetail.setVisibility(View.GONE);
		if (hasExtraTravelInfo(travelerInfo, hasSeatInfo)) {
			seeDetail.setVisibility(View.VISIBLE);
			seeDetail.setText(CursorUtils.fromHtml(HtmlUtils.wrapLink(context.getString(R.string.More_info).toLowerCase()),false, null));
			moreInfoContainer.setVisibility(View.VISIBLE);
			moreInfoContainer.setOnClickListener(new MoreInfoClickListener(bindCurrentUser, travelerInfo, reference, fragmentManager));
		}

		// The class shows inline only on non-flight rows; flight rows reach it through the More
		// info dialog.
		if (!hasSeatInfo) {
			String ticketClass = getTransportClass(travelerInfo);
			if (!StringUtils.isBlank(ticketClass)) {
				((TextView) row.findViewById(R.id.classRefTV)).setText(ticketClass);
			} else {
				row.findViewById(R.id.classRefTV).setVisibility(View.GONE);
			}
		}

		return row;
	}

	private static boolean isFlightTransport(JSONObject json) {
		String transportType = json.optString("transport_type");
		// Matches four transport_type values, ignoring case; the result decides the seat column
		// for the header and every traveller row.
		return "Plane".equalsIgnoreCase(transportType) || "Helicopter".equalsIgnoreCase(transportType) || "Private Flight".equalsIgnoreCase(transportType) || "Sea Plane".equalsIgnoreCase(transportType);
	}

	protected final void loadUserInfos(JSONObject json) {
		// compute returns null when the fragment has no context and false otherwise, after
		// DatabaseHelper.getInstance. onResult does no binding once the activity is gone.
		TaskRunner.execute(new BackgroundTask() {
			@Override
			public Object compute() throws Exception {
				Context context = getContext();
				if (context == null) {
					return null;
				}
				DatabaseHelper.getInstance(context);
				return false;
			}

			@Override
			public void onResult(Object o) {
				if (!isActivityGone()) {
					Boolean data = (Boolean) o;
					// A null result reaches bindTravelers as null, which skips the connected-user
					// row and binds only other_user_infos.
					bindTravelers(json, data);
				}
			}
		});
	}

	protected void bindTravelers(JSONObject json, Boolean connectedPersonPresent) {
		// Runs after an async task, so the view or the context may already be gone; if either is
		// missing, the call ends.
		View view = getView();
		if (view == null) {
			return;
		}

		Context context = getContext();
		if (context == null) {
			return;
		}

		boolean otherTravellersExists = false;
		// The connected-user row is built only when user_infos exists and connectedPersonPresent
		// is exactly false.
		if (json.has("user_infos") && connectedPersonPresent != null && !connectedPersonPresent) {
			String reservationRef = ReservationHelper.getReservationRef(json);
			JSONArray jsonArray = json != null ? json.optJSONArray("other_user_infos") : null;
			otherTravellersExists = jsonArray != null && jsonArray.length() > 0;
			FragmentManager fragmentManager = getChildFragmentManager();
			boolean isFlight = isFlightTransport(json);
			TableLayout travelerTL = view.findViewById(R.id.travelerContainerTableLayout);
			travelerTL.setVisibility(View.VISIBLE);
			// Clearing here removes earlier rows, so the header below is added to an empty table.
			travelerTL.removeAllViews();
			JSONObject connectedUserJson = json.optJSONObject("user_infos");
			addTravelerHeader(context, isFlight, otherTravellersExists, travelerTL);
			// Set only after the header is built, so this header is singular unless
			// other_user_infos is non-empty.
			otherTravellersExists = true;
			View userRow = createTravelerRow(true, isFlight, connectedUserJson, reservationRef, fragmentManager, context);
			travelerTL.addView(userRow);

			if (connectedUserJson != null && connectedUserJson.length() > 0) {
				// The connected user's baggage, benefits and cancellation text go to the shared
				// accommodation section, only when user_infos has at least one key.
				DetailViewHelper.bindAccommodationInfo(
						connectedUserJson.optString("baggage_allowance"),
						connectedUserJson.optString("benefits"),
						connectedUserJson.optString("cancellation_conditions"),
						view
				);
			}
		}

		FragmentManager fragmentManager = getChildFragmentManager();
		JSONArray jsonArray = json != null ? json.optJSONArray("other_user_infos") : null;
		TableLayout travelerTL = view.findViewById(R.id.travelerContainerTableLayout);
		boolean isFlight = isFlightTransport(json);
		// Other travellers are added after any user row, each with a null reference. The header
		// call at index 0 adds a header only to a still-empty table, and then the title is plural
		// only for more than one entry.
		for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
			if (i == 0) {
				addTravelerHeader(context, isFlight, otherTravellersExists || jsonArray.length() > 1, travelerTL);
			}
			JSONObject travelerJSON = jsonArray.optJSONObject(i);
			View travelerRow = createTravelerRow(false, isFlight, travelerJSON, null, fragmentManager, context);
			travelerTL.addView(travelerRow);
			travelerTL.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The result arrives in onLocationFound with requestCurrentPositionCode.
	 */
	protected final void requestLocation() {
		startTaskInternal(requestCurrentPositionCode, true, false, true);
	}

	protected void applyTextColors() {
		// Copies backButton's colour list to delete and share so they match its pressed and
		// disabled look; backButton is not null-checked, so bindViews must run first.
		ColorStateList textColors = backButton.getTextColors();
		if (deleteButton!=null) {
			deleteButton.setTextColor(textColors);
		}
		if (shareButton!=null) {
			shareButton.setTextColor(textColors);
		}
	}

	protected final void bindEditDeleteButtons(JSONObject json, View view) {
		Context context = view.getContext();
		// Edit, delete and the waiting delete button start hidden and show only when
		// hk_and_creator_id equals the account id. The has check keeps a missing key, which optInt
		// reads as 0, from matching an id of 0.
		editButton.setVisibility(View.GONE);
		deleteButton.setVisibility(View.GONE);
		WaitingButton waitingDeleteBtn = (WaitingButton) view.findViewById(R.id.waitingDeleteBtn);
		waitingDeleteBtn.setVisibility(View.GONE);
		if (json.has("hk_and_creator_id") && json.optInt("hk_and_creator_id") == AppPreferences.getInstance(context).getAccount(context).id) {
			final String transportType = json.optString("transport_type");
			editButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.VISIBLE);
			waitingDeleteBtn.setVisibility(View.VISIBLE);
			// The edit button opens AddCarDialog through DeleteClickListener with this transport's
			// type and JSON.
			editButton.setOnClickListener(new DeleteClickListener(this, transportType, json));

			waitingDeleteBtn.setWaitingTask(new WaitingButton.WaitingTask() {
				@Override
				public boolean canStart() {
					// Starts only when ensureConnected returns true for the not-connected message.
					return ((BaseMtripActivity) getActivity()).ensureConnected(R.string.You_are_not_connected_to_the_Internet);
				}

				@Override
				public void onStart() {
					deleteButton.setEnabled(false);
				}

				@Override
				public Object execute() {
					int voyageId = json.optInt("voyage_id");
					// The voyage is reloaded only when delete returns non-null; either way execute
					// returns null.
					if (TransportRepository.delete(voyageId, json.optInt("id"), context) != null) {
						VoyageSync.loadVoyage(voyageId, false, (BaseMtripActivity) getActivity());
					}
					return null;
				}

				@Override
				public boolean onResult(Object result) {
					// Does nothing further once the activity is gone.
					if (isActivityGone()) {
						return false;
					}

					deleteButton.setEnabled(false);

					// Tells the parent fragment if it is a listener, otherwise the activity if it
					// is one, and then closes this dialog.
					if (getParentFragment() instanceof TransportFormFragment.FormActionListener) {
						TransportFormFragment.FormActionListener parentFragment = (TransportFormFragment.FormActionListener) getParentFragment();
						json.optString("transport_type");
						parentFragment.onTransportDeleted();
					} else if (getActivity() instanceof TransportFormFragment.FormActionListener) {
						TransportFormFragment.FormActionListener activity = (TransportFormFragment.FormActionListener) getActivity();
						json.optString("transport_type");
						activity.onTransportDeleted();
					}
					dismiss();
					return false;
				}
			});
		}
	}
}
