/*
 * Shows a full-screen dialog for one cruise booking, built from a JSON string passed in the
 * fragment arguments. showMessage hands the JSON over under the "mess" key, and onViewCreated
 * parses it to fill the ship, itinerary, cabin, reservation and comment views, hiding or blanking
 * whatever is missing. The departure airport name and the destination location are kept in fields
 * for later clicks. The route button starts request 305, whose result in onLocationFound opens a
 * directions URL, and the Uber button calls openMap. An ancillary lookup run through TaskRunner
 * decides whether the Uber and Lyft buttons appear, and a parse or view error is logged and
 * dismisses the dialog.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Priority;
import com.velbevik.Navigator;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PoiQueries;
import com.velbevik.dao.model.AncillaryItem;
import com.velbevik.offline.FileStorage;
import com.velbevik.util.CoordinateUtils;
import com.velbevik.uber.UberRideLauncher;
import com.velbevik.guide.AncillaryInfo;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.DateFormatUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.Tracer;
import com.velbevik.tools.FileUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class CruiseTransportDialog extends BaseTransportDetailFragment {
	/**
	 * Departure airport name from the JSON. It is set in onViewCreated, read by onLocationFound to
	 * build the directions URL, and cleared in onDestroy.
	 */
	private String departureAirport;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Every view this layout holds is looked up by id in onViewCreated, so the ids used there
		// must exist in it.
		return inflater.inflate(R.layout.voyage_transport_cruise_dialog, container);
	}
	
	/**
	 * mess must be the cruise JSON text, because onViewCreated parses it with new JSONObject and
	 * dismisses the dialog if that fails. The tag joins the class name with hotelId, for example
	 * the class name followed by 7 for hotel 7. It is passed to dismissExisting before the new
	 * instance is shown under it, so an earlier dialog for the same hotel id can be found by that
	 * tag.
	 */
	public static void showMessage(String mess, int hotelId, FragmentManager fragmentManager) {
		final String tag = CruiseTransportDialog.class.toString()+ hotelId;
		
		dismissExisting(fragmentManager, tag);
		
		CruiseTransportDialog newFragment = new CruiseTransportDialog();
		newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		
		Bundle args = new Bundle();
		args.putString("mess", mess);
		args.putBoolean("from_edit", false);

		newFragment.setArguments(args);		
		newFragment.show(fragmentManager, tag);
	}

	// the location for request 305 is handled in onLocationFound(int, Location)
	void openRoute() {
		// Keep 305 equal to the code checked in onLocationFound, or the route is never opened.
		startTaskInternal(305, true, false, true);	
	}

	/**
	 * The base handler runs first, and only request 305 gets extra handling here. The found
	 * location is the origin, and the stored destination and departure airport complete the URL.
	 * The hosting activity must be a BaseMtripActivity, or the cast throws.
	 */
	@Override
	public final void onLocationFound(final int callItem, Location location) {
		super.onLocationFound(callItem, location);

		if(305 == callItem) {
			Navigator.openUrl(PoiQueries.buildDirectionsUrl(location, destination, departureAirport), (BaseMtripActivity)getActivity());
		}
	}

	/**
	 * Everything below depends on the arguments set by showMessage. Each view is filled from one
	 * JSON key, with "-" or a hidden view standing in for missing data.
	 */
	@Override
	public void onViewCreated(final View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		Tracer traces = new Tracer();
		Context cont = v.getContext();

		Bundle args = getArguments();
		// A missing "mess" value makes the JSONObject constructor throw, and the outer catch then
		// logs and dismisses.
		String mess = args.getString("mess");
		
		try {

			JSONObject json = new JSONObject(mess);

			View sharBtn = v.findViewById(R.id.shareBtn);
		    // The share button is hidden in every case for cruises.
		    sharBtn.setVisibility(View.GONE);
		    
			TextView tvName = (TextView)v.findViewById(R.id.shipNameTV);
			JSONObject shipJson = json.optJSONObject("ship");
			// With no ship object the name row is removed from the layout rather than left blank.
			if(shipJson != null) {
				tvName.setVisibility(View.VISIBLE);;
				tvName.setText(StringUtils.clean(shipJson.optString("name")));
			}
			else {
				tvName.setVisibility(View.GONE);
			}

			final TextView cruiseNameView = (TextView)v.findViewById(R.id.cruiseNameTV);
			ViewUtils.setText(cruiseNameView, json.optString("name"));

			JSONObject supplier = json.optJSONObject("supplier");
			// A missing supplier gives -1, and a missing or non-numeric external_id gives optInt's
			// 0. Both fail the > 0 test and hide the logo.
			int externalId = supplier != null ? supplier.optInt("external_id") : -1;
			if (externalId > 0) {
				final String url = "https://cdn.guideapp.example/assets/images/manage/cruises-tours/" + externalId + ".jpg";
				final String fileName = externalId + ".jpg";
				// The cache name wraps the id: id 42 gives picture_cruise_logo_img_42.jpg.png in
				// the storage cache directory.
				ImageLoader.loadCachedImage("picture_cruise_logo_img_" + fileName + ".png", url,
						(ImageView)v.findViewById(R.id.logoIV), FileStorage.getInstance(cont).getCacheDir());
			}
			else {
				v.findViewById(R.id.logoIV).setVisibility(View.GONE);
			}
			
			tvName = (TextView)v.findViewById(R.id.nightDurationTV);
			int nb_nights = json.optInt("nb_nights"); 
			// One night uses its own string, and 3 fills the plural string with "3". Zero, a
			// negative number or a missing key (optInt gives 0) leaves the text empty.
			if(nb_nights == 1)
				tvName.setText(R.string._1_night);
			else if(nb_nights > 0 )
				tvName.setText(this.getString(R.string.STRING_nights, String.valueOf(nb_nights)));
			else
				tvName.setText("");
			
			final String imgUrl = json.optString("cruise_image_url"); 
			MotionLayout transportView = (MotionLayout)v.findViewById(R.id.transportMotionLayout);

			final ImageViewWithCallBack bgIV = (ImageViewWithCallBack)v.findViewById(R.id.travelHeaderIV);
			// With a URL the header is shown at once and the callback settles the look. On load
			// the title turns white. On failure it gets the same no-picture scene, dark grey title
			// and hidden image as the no-URL branch.
			if (!StringUtils.isEmpty(imgUrl)) {
				bgIV.setVisibility(View.VISIBLE);
				bgIV.setImageCallBack(new ImageCallback() {

					@Override
					public void onLoaded() {
						cruiseNameView.setTextColor(Color.WHITE);
					}

					@Override
					public boolean onFailed() {

						transportView.loadLayoutDescription(R.xml.scene_voyage_transport_cruise_no_picture);
						cruiseNameView.setTextColor(ContextCompat.getColor(getContext(), R.color.darkGreyColor));
						bgIV.setVisibility(View.GONE);
						return false;
					}

				});
				ImageLoader.loadCachedImage(FileUtils.getFileName(imgUrl), imgUrl, bgIV, FileStorage.getInstance(cont).getImagesFolderPath());
			} else {
				transportView.loadLayoutDescription(R.xml.scene_voyage_transport_cruise_no_picture);
				cruiseNameView.setTextColor(ContextCompat.getColor(getContext(), R.color.darkGreyColor));
				bgIV.setVisibility(View.GONE);
			}

			// Every transition event, progress ticks included, re-runs applyTextColors, so the
			// colours are recomputed at each step of the motion.
			transportView.setTransitionListener(new MotionLayout.TransitionListener() {
				@Override
				public void onTransitionStarted(MotionLayout motionLayout, int startId, int endId) {
					applyTextColors();
				}

				@Override
				public void onTransitionChange(MotionLayout motionLayout, int startId, int endId, float progress) {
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
			});

			TextView tvDepT =  v.findViewById(R.id.embarkationTitleTv);
			// The "-" default applies only when the key is absent, and the value then goes through
			// StringUtils.clean.
			tvDepT.setText(StringUtils.clean(json.optString("departure_city", "-")));
			tvDepT = v.findViewById(R.id.diembarkationTitleTV);
			tvDepT.setText(StringUtils.clean(json.optString("arrival_city", "-")));


			final JSONObject user_info = json.optJSONObject("user_infos");
			// The deck number shows "-" when user_infos is missing or has no deck.
			String category = user_info != null ? user_info.optString("deck") : "";
			tvDepT = v.findViewById(R.id.deckNumberTV);
			tvDepT.setText(StringUtils.defaultIfEmpty(category, "-"));
			
			// Kept in a field because onLocationFound reads it later. It also decides whether the
			// departure label is shown.
			departureAirport = json.optString("departure_airport");

			SimpleDateFormat sdfSrv = DateFormats.dateTimeFormat();
			String estDeparture = json.optString("estimated_departure");
			String departure = json.optString("departure");
			DateFormat dateFormat = DateFormatUtils.getDateFormat(cont);
			
			boolean showDeparture = false;
			boolean timedDeparture = false;

			DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

			// showDeparture depends only on the airport name, and timedDeparture only on
			// estimated_departure being non-empty.
			showDeparture = !StringUtils.isEmpty(departureAirport);
			timedDeparture = !StringUtils.isEmpty(estDeparture);
			
			tvDepT = v.findViewById(R.id.departureCityNameTV);
			if (showDeparture) {
				// The airport name text is auto-sized only when a real name is shown.
				androidx.core.widget.TextViewCompat.setAutoSizeTextTypeWithDefaults(tvDepT, androidx.core.widget.TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
				tvDepT.setText(departureAirport);
			} else {
				tvDepT.setText("-");
			}

			final JSONObject departurePlace = json.optJSONObject("transport_departure_airport");
			View depInfoTitleView = v.findViewById(R.id.depInfoTitle);
			// -500 is the fallback for a missing coordinate, and the info title appears only when
			// CoordinateUtils accepts both values.
			if(departurePlace != null && CoordinateUtils.isValidCoordinate(departurePlace.optDouble("latitude", -500), departurePlace.optDouble("longitude", -500))) {
				depInfoTitleView.setVisibility(View.VISIBLE);
			} else {
				depInfoTitleView.setVisibility(View.GONE);
			}

			Date departureDate;
			// -1 means there is no scheduled departure. An empty or unparsable string leaves it
			// unchanged (the parse error is only logged), and later checks use > 1 to test for a
			// real timestamp.
			long departureLong = -1;
			try {
				if (!StringUtils.isEmpty(departure)) {
					departureDate = sdfSrv.parse(departure);				
					departureLong = departureDate.getTime();
				}
			} catch (Exception e) {
				ErrorLogger.log(e, false);
			}
			
			try {
				// An estimated departure takes precedence. Otherwise the scheduled time shows only
				// when departure_has_time is true, and otherwise the view is INVISIBLE so it keeps
				// its space. An unparsable estimate hides the view instead of falling back to the
				// scheduled time.
				if(timedDeparture) {
					tvDepT = v.findViewById(R.id.timeDepartureTV);
					try {
						departureDate = sdfSrv.parse(estDeparture);
						final String depTime = timeFormat.format(departureDate.getTime());
						tvDepT.setText(depTime);
					} catch (ParseException e) {
						tvDepT.setVisibility(View.INVISIBLE);
					}
				}
				else if (departureLong > 1 && json.optBoolean("departure_has_time")) {
					tvDepT = v.findViewById(R.id.timeDepartureTV);
					tvDepT.setText(timeFormat.format(departureLong));

				} else {
					v.findViewById(R.id.timeDepartureTV).setVisibility(View.INVISIBLE);
				}
				
				tvDepT = v.findViewById(R.id.embarkationDateTV);
				// The embarkation date always comes from the scheduled departure, and without one
				// the date view is removed (GONE).
				if (departureLong > 1) {
					tvDepT.setText(dateFormat.format(departureLong));
					tvDepT.setVisibility(View.VISIBLE);
				} else {
					tvDepT.setVisibility(View.GONE);
				}
			

				// Arrival time

				tvDepT = v.findViewById(R.id.disembarkationDateTV);
				// Arrival follows the same pattern: the scheduled arrival gives the date and an
				// optional time, and estimated_arrival may supply a preferred time.
				final String arrivalFinal = json.optString("arrival");
				final String arrivalEstimated = json.optString("estimated_arrival");
				boolean estimatedArrival = !StringUtils.isEmpty(arrivalEstimated);

				long arrivalLong = -1;
				String arrivalTimeA;
				try {
					// An empty or missing arrival makes parse throw ParseException, which leaves
					// arrivalLong at -1 and the scheduled time empty.
					Date arrivalDate = sdfSrv.parse(arrivalFinal);
					arrivalLong = arrivalDate.getTime();
					arrivalTimeA = json.optBoolean("arrival_has_time") && arrivalLong > 1 ? timeFormat.format(arrivalLong) : "";
				} catch (ParseException e) {
					arrivalTimeA = "";
				}

				// Unlike the embarkation date, a missing disembarkation date is only made
				// INVISIBLE, so the layout keeps its space.
				if (arrivalLong > 1) {
					tvDepT.setText(dateFormat.format(arrivalLong));
					tvDepT.setVisibility(View.VISIBLE);
				} else {
					tvDepT.setVisibility(View.INVISIBLE);
				}

				String arrivalTimeE;
				try {
					// An estimated time is produced only when estimated_arrival is non-empty and
					// arrival_has_time is true, whatever timedDeparture is. A parse failure gives
					// an empty string.
					if (estimatedArrival && timedDeparture && json.optBoolean("arrival_has_time")) {
						Date arrivalDate = sdfSrv.parse(arrivalEstimated);
						arrivalTimeE = timeFormat.format(arrivalDate.getTime());
					} else if(estimatedArrival && json.optBoolean("arrival_has_time")) {
						Date arrivalDate = sdfSrv.parse(arrivalEstimated);
						arrivalTimeE = timeFormat.format(arrivalDate.getTime());
					} else {
						arrivalTimeE = "";
					}
				} catch (ParseException e) {
					arrivalTimeE = "";
				}
				
				tvDepT = v.findViewById(R.id.disembarkationTimeTV);
				// The estimated time beats the scheduled one, so an estimate of 18:30 is shown
				// over a scheduled 18:00. With neither, the view becomes INVISIBLE.
				if(!StringUtils.isEmpty(arrivalTimeE) && !StringUtils.isEmpty(arrivalTimeA))
					tvDepT.setText(arrivalTimeE);
				else if(!StringUtils.isEmpty(arrivalTimeE))
					tvDepT.setText(arrivalTimeE);
				else if(!StringUtils.isEmpty(arrivalTimeA))
					tvDepT.setText(arrivalTimeA);
				else
					tvDepT.setVisibility(View.INVISIBLE);
				
				// An empty user_infos object is treated like a missing one, and both cabin fields
				// show "-".
				if (user_info != null && user_info.length() > 0) {

					tvDepT = v.findViewById(R.id.cruiseCategoryTV);

					category = "";
					if (user_info != null) {
						category = user_info.optString("cabin_category");
						// Four known English class names, matched ignoring case, are swapped for
						// localized strings. Any other value is shown as it is, and an empty value
						// becomes "-".
						if ("Economy".equalsIgnoreCase(category)) {
							category = cont.getString(R.string.Economy);
						} else if ("Premium Economy".equalsIgnoreCase(category)) {
							category = cont.getString(R.string.Premium_Economy);
						} else if ("Business Class".equalsIgnoreCase(category)) {
							category = cont.getString(R.string.Business_Class);
						} else if ("First Class".equalsIgnoreCase(category)) {
							category = cont.getString(R.string.First_Class);
						}
					}

					tvDepT.setText(StringUtils.defaultIfEmpty(category, "-"));
					
					tvDepT =v.findViewById(R.id.cruiseCabinTV);
					category = user_info != null ? user_info.optString("cabin_number") : "";					
					tvDepT.setText(StringUtils.defaultIfEmpty(category, "-"));
					
				} else {
					tvDepT = v.findViewById(R.id.cruiseCategoryTV);
					tvDepT.setText("-");
					
					tvDepT = v.findViewById(R.id.cruiseCabinTV);
					tvDepT.setText("-");
				}
				
				// The reservation reference comes from ReservationHelper and falls back to "-".
				category = ReservationHelper.getReservationRef(json);
				category = StringUtils.defaultIfEmpty(category, "-");

				tvDepT = v.findViewById(R.id.reservationRefTV);
				tvDepT.setText(category);

				final String main_desc = StringUtils.clean(json.optString("additional_infos")); 
				final String h_desc = json.optString("description");

				// additional_infos comes first, so "A" and "B" give "A<br><br>B", while a lone
				// description gets no separator. The text is rendered as HTML, and if both parts
				// are empty the whole comments block is hidden.
				category = main_desc;
				if (!StringUtils.isEmpty(h_desc)) {
					category += ((StringUtils.isEmpty(category)?"":"<br><br>") + h_desc);
				}

				if(!StringUtils.isEmpty(category)) {
					tvDepT =v.findViewById(R.id.commentsTV);
					tvDepT.setText(CursorUtils.fromHtml(category));
				}
				else {
					v.findViewById(R.id.comments_ll).setVisibility(View.GONE);
				}

				View butt = v.findViewById(R.id.mapRouteBtn);
				butt.setOnClickListener(new CruiseMapRouteClickListener(this));
				// The route button starts hidden and is shown only once hasLocation is true.
				butt.setVisibility(View.GONE);

				final View uberB = v.findViewById(R.id.uberRB);
				uberB.setVisibility(View.GONE);

				final View lyft = v.findViewById(R.id.lyft_l);
				lyft.setVisibility(View.GONE);

				// Without a departure place the -500 fallbacks are used, and a place lacking a
				// coordinate makes optDouble return NaN. MapUtils.isValidLocation then decides
				// whether the result counts as a destination.
				double destLat = -500, destLong = - 500;

				if(departurePlace != null) {
					destLat = departurePlace.optDouble("latitude");
					destLong = departurePlace.optDouble("longitude");
				}

				// Stored in a field because onLocationFound and openMap read it after this method
				// returns.
				destination = new Location(LocationManager.NETWORK_PROVIDER);

				destination.setLongitude(destLong);
				destination.setLatitude(destLat);

				final boolean hasLocation = MapUtils.isValidLocation(destination);
				if(hasLocation) {
					butt.setVisibility(View.VISIBLE);
				}

				// compute logs any error and returns null, which onResult treats like an empty
				// map, so neither ride button appears.
				TaskRunner.execute(new BackgroundTask<HashMap<String, AncillaryItem>>() {

					@Override
					public final HashMap<String, AncillaryItem> compute() {
						try {
							return AncillaryInfo.getTransportAncillaries("", -1, DatabaseHelper.getInstance(CruiseTransportDialog.this.getContext()));
						} catch (Exception e) {
							ErrorLogger.log(e, false);
							return null;
						}
					}

					@Override
					public final void onResult(final HashMap<String, AncillaryItem> aData) {
						// The view-touching code starts only after isActivityGone is checked. A
						// null or empty map also stops here.
						if (CruiseTransportDialog.this.isActivityGone() || aData == null || aData.isEmpty()) {
							return;
						}

						// The Uber branch needs the car_service_uber key, a departure place, a
						// valid destination and the Uber app installed. The button itself appears
						// only if the key built from three string resources is non-empty.
						if (aData.containsKey("car_service_uber") && departurePlace != null 
								&& hasLocation && CursorUtils.isAppInstalled("com.ubercab", CruiseTransportDialog.this.getContext())) {
							String uberKey = ToastUtils.getApiKey(R.string.ua_sk, R.string.ua_em, R.string.ua_ss, CruiseTransportDialog.this.getContext());
							if (!StringUtils.isEmpty(uberKey)) {
								uberB.setVisibility(View.VISIBLE);
								// The key becomes the serviceName that openMap checks before
								// launching a ride.
								uberB.setOnClickListener(new UberClickListener(CruiseTransportDialog.this, uberKey, departurePlace));
							}

							butt.setVisibility(View.VISIBLE);
						}

						// Lyft needs its own ancillary key, its app and a valid destination, but
						// not the departure place JSON.
						if (!CruiseTransportDialog.this.isActivityGone() && aData.containsKey("car_service_lyft")
								&& CursorUtils.isAppInstalled("me.lyft.android", CruiseTransportDialog.this.getContext()) && hasLocation) {
							lyft.setVisibility(View.VISIBLE);
							lyft.setOnClickListener(new LyftClickListener(CruiseTransportDialog.this));
						}
					}
				});

			} catch (Exception ex) {
				// Errors after parsing also dismiss the dialog rather than leave a half-filled
				// screen open.
				ErrorLogger.log(ex, false);
				dismiss();
			}

		} catch (Exception e) {
			ErrorLogger.log(e, false);
			
			dismiss();
		}

	}

	/**
	 * Builds a drop-off label and passes it, with the stored destination, to UberRideLauncher.
	 * place must be non-null, and the Uber branch creates the listener only after checking
	 * departurePlace.
	 */
	void openMap(final String serviceName, final JSONObject place) {
		if (StringUtils.isEmpty(serviceName)) {
			return;
		}

		// street1 is preferred, with the cleaned name as fallback, and the city is appended after
		// a comma. For example, "1 Quay Rd" and "Alicante" give "1 Quay Rd, Alicante".
		String dest = place.optString("street1");
		dest = StringUtils.isEmpty(dest) ? StringUtils.clean(place.optString("name")) : dest;
		String city = place.optString("city");
		dest = StringUtils.isEmpty(city) ? dest : (dest + ", " + city);

		UberRideLauncher.launch(destination, dest, serviceName, place.optString("name"), getActivity());
	}

	/**
	 * After the base teardown, clears textColorStates and the two fields set in onViewCreated.
	 */
	@Override
	public void onDestroy(){
	    super.onDestroy();
	    this.textColorStates = null;
	    this.destination = null;
	    this.departureAirport = null;
	}


}
