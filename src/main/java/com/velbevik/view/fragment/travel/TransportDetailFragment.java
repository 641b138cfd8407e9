/*
 * Full-screen dialog that renders one transport, given as a JSON string argument, into a detail
 * layout. The layout covers titles, times, arrival details, reference, tags, directions, weather
 * and, for trains, a refresh button. renderTransport binds everything and is called again with
 * fresh JSON after a train refresh. It stores the departure location and airport name so that a
 * map-route tap, which starts a location request with code 305, can later open directions in
 * onLocationFound. Results of the background work for tags and car-service availability are
 * applied only while the activity is still present.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.flexbox.FlexboxLayout;
import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PoiQueries;
import com.velbevik.guide.DestinationQueries;
import com.velbevik.guide.TagTravelSync;
import com.velbevik.offline.VoyageSync;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.util.CoordinateUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.accommodation.TransportFormFragment;
import com.velbevik.view.fragment.detail.DetailViewHelper;
import com.velbevik.view.fragment.weather.WeatherFragment;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONObject;

public class TransportDetailFragment extends BaseTransportDetailFragment
{
	/**
	 * Departure point built in renderTransport. It is the directions target in onLocationFound and
	 * the ride launcher's origin, and it is cleared in onDestroy.
	 */
	Location location;
	/**
	 * Bound during rendering and recolored with the back button by applyTextColors.
	 */
	private TextView updateButton;
	private String departureAirport;

	public static void show(final String description, FragmentManager manager)
	{
		// An instance already shown under the class-name tag is dismissed first, so opening again
		// replaces it; from_edit is always false from this entry point.
		dismissExisting(manager, TransportDetailFragment.class.toString());
		final TransportDetailFragment fragment = new TransportDetailFragment();
		fragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		final Bundle arguments = new Bundle();
		arguments.putString("mess", description);
		arguments.putBoolean("from_edit", false);
		fragment.setArguments(arguments);
		fragment.show(manager, TransportDetailFragment.class.toString());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState)
	{
		return inflater.inflate(R.layout.voyage_transport_dialog, container);
	}

	/**
	 * Code 305 is the one TransportDetailMapRouteClickListener starts. It opens directions from the given
	 * location to the departure location, passing the departure airport name along.
	 */
	@Override
	public final void onLocationFound(int requestCode, Location location)
	{
		super.onLocationFound(requestCode, location);
		if (requestCode == 305)
		{
			Navigator.openUrl(PoiQueries.buildDirectionsUrl(location, this.location, this.departureAirport), (BaseMtripActivity) this.getActivity());
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		this.renderTransport(view, getArguments().getString("mess"));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		location = null;
		departureAirport = null;
		updateButton = null;
	}

	@Override
	protected final void bindViews(View view)
	{
		super.bindViews(view);
		// The delete button is hidden after the base bindings, so this view offers no delete
		// action.
		view.findViewById(R.id.waitingDeleteBtn).setVisibility(View.GONE);
	}

	@Override
	protected void bindOptionalDetails(JSONObject data, View view)
	{
		final String arrivalCity = data.optString("arrival_city");
		final String arrivalAirport = data.optString("arrival_airport");
		final String arrivalAddress = data.optString("arrival_address");
		final String arrivalTerminal = data.optString("arrival_terminal");
		final boolean hasAirportState = !StringUtils.isEmpty(arrivalAirport);
		final boolean hasCity = !StringUtils.isEmpty(arrivalCity);
		final boolean hasAddress = !StringUtils.isEmpty(arrivalAddress);
		final boolean hasTerminal = !StringUtils.isEmpty(arrivalTerminal);

		final boolean showTerminalLocation = hasTerminal || hasAddress;
		final TextView cityView = (TextView) view.findViewById(R.id.arrivalCityNameTV);
		final TextView terminalView = (TextView) view.findViewById(R.id.arrivalTerminalNumberTV);

		// All arrival views are made visible first, so a re-render after a refresh starts from a
		// known state before the empty parts are hidden.
		cityView.setVisibility(View.VISIBLE);
		terminalView.setVisibility(View.VISIBLE);
		final View oldTerminalLayout = view.findViewById(R.id.arrInfoLL);
		final View oldArrivalTitle = view.findViewById(R.id.arrivalInfoTitle);
		oldTerminalLayout.setVisibility(View.VISIBLE);
		oldArrivalTitle.setVisibility(View.VISIBLE);

		// Airport and address take priority over city. Airport "Alicante-Elche" with the same
		// address, ignoring case, shows only the airport, while address "Terminal 1" shows both.
		// With only a city, the city alone shows; with none of these, the arrival block and its
		// title are hidden.
		if (hasAirportState || showTerminalLocation)
		{
			if (hasAirportState)
			{
				cityView.setText(arrivalAirport);
			}
			else
			{
				cityView.setVisibility(View.GONE);
			}
			if (showTerminalLocation && (!hasAirportState || !arrivalAirport.equalsIgnoreCase(arrivalAddress)))
			{
				terminalView.setText(arrivalAddress);
			}
			else
			{
				terminalView.setVisibility(View.GONE);
			}
		}
		else if (hasCity)
		{
			cityView.setText(arrivalCity);
			terminalView.setVisibility(View.GONE);
		}
		else
		{
			oldTerminalLayout.setVisibility(View.GONE);
			oldArrivalTitle.setVisibility(View.GONE);
		}
	}

	/**
	 * Also applies the reference text colors to the update button, if it is bound.
	 */
	@Override
	protected final void applyTextColors()
	{
		super.applyTextColors();
		if (updateButton != null)
		{
			updateButton.setTextColor(backButton.getTextColors());
		}
	}

	protected void renderTransport(View view, String jsonData)
	{
		// Everything runs inside one try, so malformed JSON or a missing view stops rendering at
		// that point and is only logged.
		try
		{
			final Context context = view.getContext();
			JSONObject transport = new JSONObject(jsonData);
			bindCompanyLogo(transport, view);
			final String transportType = transport.optString("transport_type");
			ImageView travelHeaderIV = (ImageView) view.findViewById(R.id.travelHeaderIV);
			travelHeaderIV.setImageResource(ToastUtils.getTransportImage(transportType));
			final TextView transportModeView = (TextView) view.findViewById(R.id.iconTransportMode);
			transportModeView.setText(ToastUtils.translateKey(transportType));
			transportModeView.setTypeface(FontUtils.getTypeface(view.getContext()));
			final String arrivalCity = transport.optString("arrival_city");
			final String departure_city = transport.optString("departure_city");
			final String title = transport.optString("arrival_city");

			final boolean hasCurrent = !StringUtils.isEmpty(departure_city);
			final boolean hasArrival = !StringUtils.isEmpty(title);

			final TextView dTitle = (TextView) view.findViewById(R.id.departureTitleTV);
			final TextView arrTitle = (TextView) view.findViewById(R.id.arrivalTitleTV);

			// A missing city leaves its title blank rather than hidden.
			if (hasCurrent && hasArrival)
			{
				dTitle.setText(departure_city);
				arrTitle.setText(title);
			}
			else if (hasCurrent)
			{
				dTitle.setText(departure_city);
				arrTitle.setText("");
			}
			else if (hasArrival)
			{
				dTitle.setText("");
				arrTitle.setText(title);
			}
			else
			{
				arrTitle.setText("");
				dTitle.setText("");
			}

			bindTransportNumber(transport, view);

			// Kept for onLocationFound, which builds the directions URL from it.
			departureAirport = transport.optString("departure_airport");
			bindDeparture(transport, view);
			bindDepartureAirport(transport, view);
			bindArrival(transport, view);
			bindOptionalDetails(transport, view);
			loadUserInfos(transport);
			bindDuration(view, transport, context);
			// Whether comments were shown is kept so that, once tags load, it can decide whether
			// the additional-info block is visible.
			final boolean hasNotes = bindComments(view, transport);
			String reservationRef = ReservationHelper.getReservationRef(transport);
			if (!StringUtils.isEmpty(reservationRef))
			{
				final TextView referenceView = (TextView) view.findViewById(R.id.reservationRefTV);
				referenceView.setText(reservationRef);
			}
			else
			{
				view.findViewById(R.id.reservationContainer).setVisibility(View.GONE);
			}

			bindCarModel(transport, view);

			// Tag names are resolved from the database off the main thread. The result is applied
			// only if the activity is still present, and the additional-info block shows when
			// there are notes, tags or a transport_craft value.
			TaskRunner.execute(new BackgroundTask()
			{
				@Override
				public Object compute() throws Exception
				{
					return TagTravelSync.getTagNamesJoined(transport.optJSONArray("tags"), DatabaseHelper.getInstance(TransportDetailFragment.this.getContext()));
				}

				@Override
				public void onResult(Object Object)
				{
					String tagsJoined = (String) Object;
					if (!isActivityGone())
					{
						DetailViewHelper.fillTags((FlexboxLayout) view.findViewById(R.id.tagFL), tagsJoined, false);
						final boolean showBlock = hasNotes || !StringUtils.isEmpty(tagsJoined) || !StringUtils.isEmpty(transport.optString("transport_craft"));
						if (showBlock)
						{
							view.findViewById(R.id.additionalInfoLL).setVisibility(View.VISIBLE);
						}
						else
						{
							view.findViewById(R.id.additionalInfoLL).setVisibility(View.GONE);
						}
					}
				}
			});

			bindEditDeleteButtons(transport, view);

			// The departure location is rebuilt on every render, so directions follow the latest
			// payload.
			this.location = new Location("network");

			// departure coordinates come from the departure airport, else from the transport itself:
			final String PRESENT_AIRPORT = "transport_departure_airport";
			JSONObject airport = transport.optJSONObject(PRESENT_AIRPORT);

			double lat;
			double lng;
			if (airport != null)
			{
				// -500 is the fallback whenever a coordinate key is missing.
				lat = airport.optDouble("latitude", -500);
				lng = airport.optDouble("longitude", -500);
			}
			else
			{
				lat = transport.optDouble("departure_lat", -500);
				lng = transport.optDouble("departure_lng", -500);
			}

			this.location.setLongitude(lng);
			this.location.setLatitude(lat);

			final JSONObject currentAirport = transport.optJSONObject(PRESENT_AIRPORT);
			boolean hasValidAirport = MapUtils.isValidLocation(this.location);
			final View uberBtn = view.findViewById(R.id.uberRB);
			// The ride button starts hidden; StatusFetchTask shows it only when a car service
			// exists.
			uberBtn.setVisibility(View.GONE);
			// Directions are offered when the coordinates pass the validity check or, failing
			// that, when the departure airport name is known.
			if (hasValidAirport || !StringUtils.isEmpty(departureAirport))
			{
				view.findViewById(R.id.directionLL).setVisibility(View.VISIBLE);
				final String unavailableText = ToastUtils.getApiKey(R.string.ua_sk, R.string.ua_em, R.string.ua_ss, getContext());
				// The availability check runs only when getApiKey returns a non-empty text, and
				// that text travels on to the ride launcher.
				if (!StringUtils.isEmpty(unavailableText))
				{
					// check availability first:
					TaskRunner.execute(new StatusFetchTask(this, uberBtn, unavailableText, currentAirport));
				}

				view.findViewById(R.id.mapRouteBtn).setOnClickListener(new TransportDetailMapRouteClickListener(this));
			}
			else
			{
				view.findViewById(R.id.directionLL).setVisibility(View.GONE);
			}

			if (showsWeather())
			{
				// show the weather at the arrival city:
				FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				try
				{
					final String ARRIVAL_AIRPORT = "transport_arrival_airport";
					// The airport variable is reused for the arrival airport, so lat and lng now
					// hold arrival coordinates.
					airport = transport.optJSONObject(ARRIVAL_AIRPORT);
					// in case no airport is set, we must make use of lat and lng:
					if (airport != null)
					{
						lat = airport.optDouble("latitude", -500);
						lng = airport.optDouble("longitude", -500);
					}
					else
					{
						lat = transport.optDouble("arrival_lat", -500);
						lng = transport.optDouble("arrival_lng", -500);
					}
					// The weather child is found by tag, so a re-render updates or removes the
					// existing one instead of adding a second; a refresh that loses both
					// coordinates and city removes it.
					WeatherFragment weatherFragment = (WeatherFragment) getChildFragmentManager().findFragmentByTag(WeatherFragment.class.toString());
					if (weatherFragment == null && (CoordinateUtils.isValidCoordinate(lat, lng) || !StringUtils.isEmpty(arrivalCity)))
					{
						weatherFragment = WeatherFragment.newInstance(arrivalCity, lat, lng);
						transaction.add(R.id.fragment_container_weather, weatherFragment, WeatherFragment.class.toString());
						transaction.commit();
					}
					else if (weatherFragment != null)
					{
						if (CoordinateUtils.isValidCoordinate(lat, lng) || !StringUtils.isEmpty(arrivalCity))
						{
							weatherFragment.updateLocation(arrivalCity, lat, lng);
						}
						else
						{
							// remove the weather fragment since there is no valid location to show a forecast for:
							transaction.remove(weatherFragment);
							transaction.commit();
						}
					}
				}
				catch (Exception e)
				{
					ErrorLogger.log(e, false);
				}
			}

			// This dialog offers no sharing.
			view.findViewById(R.id.shareBtn).setVisibility(View.GONE);

			WaitingButton updateWaitingBtn = (WaitingButton) view.findViewById(R.id.waitingUpdateBtn);
			// The update button and disclaimer appear only when the transport type equals "Train",
			// ignoring case.
			final boolean showUpdate = "Train".equalsIgnoreCase(transport.optString("transport_type"));
			updateButton = (TextView) view.findViewById(R.id.updateBtn);
			if (showUpdate)
			{
				updateWaitingBtn.setVisibility(View.VISIBLE);
				updateWaitingBtn.setWaitingTask(new WaitingButton.WaitingTask()
				{
					// Syncs the voyage given by voyage_id, then queries the database by the
					// transport id. Any failure is logged and yields null, which onResult ignores.
					private String fetchStatus()
					{
						try
						{
							final int destinationId = transport.optInt("voyage_id");
							VoyageSync.loadVoyage(destinationId, false, (BaseMtripActivity) getActivity());

							return DestinationQueries.queryDestinationVisits(transport.optInt("id"), DatabaseHelper.getInstance(getContext()));
						}
						catch (Exception e)
						{
							ErrorLogger.log(e, true);
							return null;
						}
					}

					@Override
					public void onStart()
					{
						// Disabled while the fetch runs; only the branch that receives non-empty
						// details enables it again.
						updateButton.setEnabled(false);
					}

					@Override
					public Object execute()
					{
						return fetchStatus();
					}

					@Override
					public boolean onResult(Object result)
					{
						final String updatedTrainDetails = (String) result;
						if (!isActivityGone() && !StringUtils.isEmpty(updatedTrainDetails))
						{
							updateButton.setEnabled(true);

							// Re-rendering the same view reuses all of the binding above with the
							// updated JSON. Afterwards the parent fragment, or else the activity,
							// is told to reset its form if it implements FormActionListener.
							TransportDetailFragment.this.renderTransport(TransportDetailFragment.this.getView(), updatedTrainDetails);
							if (!isActivityGone())
							{
								if (getParentFragment() instanceof TransportFormFragment.FormActionListener)
								{
									((TransportFormFragment.FormActionListener) getParentFragment()).onFormReset();
								}
								else if (getActivity() instanceof TransportFormFragment.FormActionListener)
								{
									((TransportFormFragment.FormActionListener) getActivity()).onFormReset();
								}
							}
						}

						return false;
					}

					@Override
					public boolean canStart()
					{
						final BaseMtripActivity activity1 = (BaseMtripActivity) getActivity();
						// The refresh starts only when ensureConnected, given the not-connected
						// message, returns true.
						return activity1.ensureConnected(R.string.You_are_not_connected_to_the_Internet);
					}
				});
			}
			else
			{
				updateWaitingBtn.setVisibility(View.GONE);
			}

			MotionLayout motionLayout = (MotionLayout) view.findViewById(R.id.transportMotionLayout);
			// Text colors are reapplied on every transition event, so they follow the layout while
			// it animates.
			motionLayout.setTransitionListener(createTransitionListener());

			if (!showUpdate)
			{
				view.findViewById(R.id.disclaimerTV).setVisibility(View.GONE);
			}
			else
			{
				view.findViewById(R.id.disclaimerTV).setVisibility(View.VISIBLE);
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e, false);
		}
	}

	/**
	 * Creates a TransitionListener that refreshes text colors whenever the
	 * MotionLayout transition state changes.
	 */
	protected final MotionLayout.TransitionListener createTransitionListener()
	{
		return new MotionLayout.TransitionListener()
		{
			/** {@inheritDoc} */
			@Override
			public final void onTransitionStarted(MotionLayout motionLayout, int startId, int endId)
			{
				applyTextColors();
			}

			/** {@inheritDoc} */
			@Override
			public final void onTransitionChange(MotionLayout motionLayout, int startId, int endId, float progress)
			{
				applyTextColors();
			}

			/** {@inheritDoc} */
			@Override
			public final void onTransitionCompleted(MotionLayout motionLayout, int currentId)
			{
				applyTextColors();
			}

			/** {@inheritDoc} */
			@Override
			public final void onTransitionTrigger(MotionLayout motionLayout, int triggerId, boolean positive, float progress)
			{
				applyTextColors();
			}
		};
	}

	/**
	 * Subclasses can return false to skip adding, updating or removing the arrival weather.
	 */
	protected boolean showsWeather()
	{
		return true;
	}
}
