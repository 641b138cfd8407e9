/*
 * Shows one cruise's itinerary on a map. The load task reads destination rows and keeps those
 * whose cruise id matches the fragment argument. For each valid geopoint it places a numbered
 * marker, then joins the points into polylines that are split wherever a leg crosses longitude 0
 * or 180. Balloon content for every marker is built up front by createBalloonInfo and stored in
 * balloonInfos under the point's id. When loading ends the first marker is shown as if tapped, and
 * later taps go through onAnnotationSelected to showAnnotation, which looks the balloon up in that
 * map.
 */
package com.velbevik.view.fragment.map.filter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.dao.model.voyage.TravelTypeChecker;
import com.velbevik.guide.DestinationInfo;
import com.velbevik.guide.DestinationQueries;
import com.velbevik.guide.GuideQueries;
import com.velbevik.guide.MapAnnotation;
import com.velbevik.format.FormatLocales;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.DateFormatUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.PolylineFactory;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.Strings;
import com.velbevik.tools.Tracer;
import com.velbevik.tools.ViewUtils;
import com.velbevik.util.CoordinateUtils;
import com.velbevik.util.DateUtils;
import com.velbevik.view.fragment.map.BaseMapFragment.MapAsyncTask;
import com.velbevik.view.map.AbstractMapFragment;
import com.velbevik.view.web.HtmlUtils;
import com.runawaytrips.guides.alicante.R;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKBoundingBox;
import com.skobbler.ngx.map.SKCoordinateRegion;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class CruiseItineraryMapFragment extends AbstractMapFragment<SKMapSurfaceViewIMap>
{
	/**
	 * Cruise whose destinations are drawn, read from the ZDS_CRUISEID argument in onCreate. A
	 * missing argument leaves it 0, and any value of zero or less makes loadPois return null and
	 * draw nothing.
	 */
	private int cruiseId;
	/**
	 * Color used for markers and the balloon. It is read from mainColor when the surface is
	 * created and again at each pan start, and stays 0 until onSurfaceCreated runs.
	 */
	protected int routeColor;	
	/**
	 * The marker of the destination whose balloon is shown.
	 */
	protected MapAnnotation selectedMarker;
	/**
	 * Balloon content per destination, keyed by the row's _id and rebuilt on each load; if two
	 * rows share an _id, the last one's info is kept. It is set to null in onDestroy, which is why
	 * showAnnotation checks it for null.
	 */
	protected HashMap<Integer, DestinationInfo> balloonInfos = new HashMap<Integer, DestinationInfo>();
	
	@Override
	public final int getLayoutId()
	{
		return R.layout.map_view_sk_iti_cruise;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		final Bundle arguments = getArguments();
		
		if (arguments != null)
		{
			cruiseId = arguments.getInt("ZDS_CRUISEID");
		}
	}
	
	@Override
	public String getScreenName()
	{
		return "Map-Cruise-Iti";
	}
	
	@Override
	public void onSurfaceCreated(SKMapViewHolder mapHolder)
	{
		getClass().getName();
		new Tracer();
		
		final View v = getView();
		
		// All setup, including notifyReady, runs only while the activity is alive, the fragment
		// has a view and the map view exists.
		if(!isActivityGone() &&
				v != null &&
				mapView != null)
		{
			applyMapSettings();
			// The color is read before loadInitialView so that markers and balloons built
			// afterwards use the resource color rather than 0.
			routeColor = ContextCompat.getColor(getContext(), R.color.mainColor);

			ViewUtils.hide(v.findViewById(R.id.hack_fake_bkg));
			
			loadInitialView();
			
			mapView.setEnableMyLocation(true);
			
			notifyReady();
		}
	}
	
	@Override
	public void onMapRegionChangeStarted(final SKCoordinateRegion arg0)
	{
	}
	
	@Override
	public void onMapRegionChanged(SKCoordinateRegion arg0)
	{
	}
	
	@Override
	public final void applyMapSettings()
	{
		AppSettings.apply(mapView, AppSession.isOsrmMap(getContext()));
	}
	
	@Override
	public final boolean initMode()
	{
		return true;
	}
	
	@Override
	public final void onPanStarted()
	{
		// Markers already on the map keep the color they were created with; only markers built
		// later pick up this value.
		routeColor = ContextCompat.getColor(getContext(), R.color.mainColor);
	}
	
	@Override
	public void onMapRegionChangeEnded(final SKCoordinateRegion arg0)
	{
	}
	
	@Override
	public final void zoomToCoordinate()
	{
	}
	
	@Override
	public final void loadInitialView()
	{
		loadRegion(null, true, false, null, false, false);
	}
	
	@Override
	public final RegionBounds loadMapDefinition()
	{
		return null;
	}
	
	@Override
	public final void onMapSetup()
	{
	}
	
	@Override
	public final void onMapStateChanged(
		boolean showPois,
		boolean resetMap,
		boolean changeToZoomedOutMapType,
		boolean includesDrag)
	{
	}
	
	@Override
	public final void setupBalloonLayout(View answer)
	{
		super.setupBalloonLayout(answer);
		// Setting a do-nothing listener makes the balloon clickable, so a tap on it has no effect
		// instead of reaching the views behind it.
		answer.setOnClickListener(CruiseNoOpClickListener.INSTANCE);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Nulling the map after clearing it makes any later showAnnotation call return early on
		// its null check.
		if(balloonInfos != null)
		{
			balloonInfos.clear();
			balloonInfos = null;
		}
	}
	
	@Override
	public MapAsyncTask createLoadTask(
			final RegionBounds showRouteBounds,
			final boolean showPois,
			final boolean showItinerary,
			final boolean isLocationChanged,
			boolean focusFirstItem)
	{
		return new MapAsyncTask(showRouteBounds, showPois, showItinerary)
		{
			@Override
			protected final Object doInBackground(final Object[] parameters)
			{
				return loadPois();
			}
			
			@Override
			protected final void onPostExecute(Object result)
			{
				// loadPois builds MapAnnotation objects, and the list is read here as
				// SKAnnotation. It holds at most the first drawn destination, and it is null when
				// no cruise id was set.
				@SuppressWarnings("unchecked")
				final ArrayList<SKAnnotation> pois = (ArrayList<SKAnnotation>) result;
				
				super.onPostExecute(pois);
				
				// se tem poi, simula o clique no primeiro
				if(pois != null && pois.size() > 0)
				{
					// Showing the first destination's balloon stands in for a tap on it, so the
					// map opens with that balloon already visible.
					final SKAnnotation anno = pois.get(0);
					
					if(anno != null)
					{
						showAnnotation(anno);
					}
				}
			}
			
			private ArrayList<MapAnnotation> loadPois()
			{
				if (cruiseId <= 0)
				{
					return null;
				}
				
				final ArrayList<MapAnnotation> answer = new ArrayList<>();

				// try-with-resources closes the cursor. Any exception in the loop, such as a
				// non-numeric geopoint token, stops the load at that row: the exception is logged,
				// the pending segment and the zoom are skipped, and the list built so far is
				// returned.
				try (Cursor cursor = DestinationQueries.queryDestinations(DatabaseHelper.getInstance(getContext())))
				{
					final Context context = getContext();

					// Old markers and balloon infos are removed first, so a reload does not add a
					// second copy of each marker.
					mapView.clearAnnotations();
					balloonInfos.clear();
					
					final SimpleDateFormat timeFormat = DateFormats.timeFormat();
					final DateFormat dateFormat = DateFormatUtils.getDateFormat(context);
					
					// full route points
					ArrayList<SKCoordinate> routePoints = new ArrayList<>();
					
					// Rewinding to before the first row makes the first moveToNext land on row 0,
					// even if the cursor had already been moved.
					if(cursor != null) cursor.moveToPosition(-1);
					
					final Typeface tf = FontUtils.getDefaultTypeface();
					final SKMapSurfaceView mapRenderer =
							mapView.getMapSurfaceView();
					// Polyline ids are pre-incremented, so the first segment gets 11 and each
					// later segment gets the next integer.
					int routeId = 10;
					SKCoordinate previous = null;
					// Set only once, from the first segment drawn, so the final zoom fits that
					// segment; this is the whole route when no leg crosses longitude 0 or 180.
					SKBoundingBox bounds = null;
					MapAnnotation firstPoi = null;

					while(cursor != null && cursor.moveToNext())
					{
						int cruiseId = Database.getInt(cursor, "ZDS_CRUISEID");
						
						// Rows of other cruises are skipped here. The loop's local cruiseId hides
						// the field, which is why the field is read through the qualified this.
						if (!(CruiseItineraryMapFragment.this.cruiseId == cruiseId))
						{
							continue;
						}
						
						// posição geográfica
						final String geoPoint =
								Database.getString(cursor, "ZDESTINATION_GEOPOINT");
						
						if(StringUtils.isEmpty(geoPoint))
						{
							continue;
						}
						
						// A geopoint must have the form latitude;longitude, for example
						// 38.34;-0.48; any other number of parts skips the row.
						final String[] geoPointTokens = geoPoint.split(";");
						
						if(geoPointTokens.length != 2)
						{
							continue;
						}
						
						final double latitude = Double.valueOf(geoPointTokens[0]);
						final double longitude = Double.valueOf(geoPointTokens[1]);
						
						// só pontos válidos
						if(!CoordinateUtils.isValidCoordinate(latitude, longitude))
						{
							continue;
						}
						
						final SKCoordinate coord =
								org.mapsforge.a.a.a_2.a(latitude, longitude);

						// cria polyline 
						if(previous != null)
						{
							// verifica se o trecho cruza a borda do mapa (longitude 180)
							double normalizedPreviousLongitude = (previous.getLongitude() + 360) % 360;
							double normalizedCurrentLongitude = (longitude + 360) % 360;

							// Longitudes are shifted into 0 to 360, so -170 becomes 190 and 10
							// stays 10. A leg whose values fall on opposite sides of 180 crosses
							// either longitude 0 or longitude 180. crossesZero is true when 360
							// minus the gap is under 180: from -10 (350) to 10 the gap is 340,
							// leaving 20, so the leg crosses 0. From -170 (190) to 170 it crosses
							// 180. A point at exactly 180 takes neither branch and causes no
							// split.
							if(normalizedPreviousLongitude > 180 &&
									normalizedCurrentLongitude < 180)
							{
								final double previousLatitude = previous.getLatitude(); 
								final double previousLongitude = previous.getLongitude();
								final boolean crossesZero =
									360.0 - Math.abs(normalizedPreviousLongitude - normalizedCurrentLongitude) < 180.0;
								
								// inclinação da reta entre o ponto anterior e o atual
								final double slope =
									(latitude - previousLatitude) /
									(crossesZero ? longitude - previousLongitude : normalizedCurrentLongitude - normalizedPreviousLongitude);
								
								// latitude onde a reta cruza a borda
								final double edgeLatitude = slope * (crossesZero ? 0.0 : -180.0) + (previousLatitude - previousLongitude * slope);
								
								// Worked example from previous (0, -170) to current (10, 170): the
								// normalized values are 190 and 170 and the leg does not cross
								// zero. The slope is 10 / (170 - 190) = -0.5, and the edge
								// latitude is -0.5 * -180 + (0 - (-170 * -0.5)) = 90 - 85 = 5. The
								// segment therefore ends at (5, -180) and the next one starts at
								// (5, 180). For a zero crossing the slope uses the raw longitudes
								// and the edge sits at longitude 0.
								final int edgeLongitude =
									360.0 - Math.abs(normalizedPreviousLongitude - normalizedCurrentLongitude) < 180.0 ? 0 : -180;
								
								// The edge point closes the current segment, which is drawn at
								// once. The list is then cleared and restarted at the same
								// latitude on the far side of the edge.
								routePoints.add(org.mapsforge.a.a.a_2.a(edgeLatitude, edgeLongitude));
								
								mapRenderer.addPolyline(
									PolylineFactory.create(
										++routeId,
										routePoints,
										getResources()));

								if(bounds == null)
								{
									bounds = RegionBounds.boundsOfCoordinates(routePoints);
								}

								// continua a rota do outro lado da borda
								routePoints.clear();
								routePoints.add(org.mapsforge.a.a.a_2.a(edgeLatitude, -edgeLongitude));
							}
							else if (normalizedPreviousLongitude < 180 &&
									normalizedCurrentLongitude > 180)
							{
								// Mirror of the branch above for legs where the previous point is
								// below 180 and the current one above it, for example 170 to -170
								// (190). Here the edge is at 180 and the route resumes at -180; a
								// leg from 10 to -10 splits at 0 instead.
								final double previousLatitude = previous.getLatitude(); 
								final double previousLongitude = previous.getLongitude();
								final boolean crossesZero =
									360.0 - Math.abs(normalizedPreviousLongitude - normalizedCurrentLongitude) < 180.0;
								
								// inclinação da reta entre o ponto anterior e o atual
								final double slope =
									(latitude - previousLatitude) /
									(crossesZero ? longitude - previousLongitude : normalizedCurrentLongitude - normalizedPreviousLongitude);
								
								// latitude onde a reta cruza a borda
								final double edgeLatitude = slope * (crossesZero ? 0.0 : 180.0) + (previousLatitude - previousLongitude * slope);
								
								final int edgeLongitude =
									360.0 - Math.abs(normalizedPreviousLongitude - normalizedCurrentLongitude) < 180.0 ? 0 : 180;
								
								routePoints.add(org.mapsforge.a.a.a_2.a(edgeLatitude, edgeLongitude));
								
								mapRenderer.addPolyline(
										PolylineFactory.create(
											++routeId,
											routePoints,
											getResources()));

								if(bounds == null)
								{
									bounds = RegionBounds.boundsOfCoordinates(routePoints);
								}

								// continua a rota do outro lado da borda
								routePoints.clear();
								routePoints.add(org.mapsforge.a.a.a_2.a(edgeLatitude, -edgeLongitude));
							}
						}
						
						// Each valid point is appended after any edge point added above, and
						// becomes the start of the next leg.
						routePoints.add(coord);
						
						final int poiId = Database.getInt(cursor, "_id");
						final int dayNumber =
							DestinationQueries.getCruiseDayNumber(
								cursor,
								DateUtils.shiftByOffset(
									Database.getLong(cursor, "zdestinations_zstartdate"),
									true));
						
						final MapAnnotation newAnnotation =
							ViewUtils.createAnnotation(
								poiId,
								latitude,
								longitude,
								false,
								routeColor,
								Strings.format(context, "%d", dayNumber),
								context,
								tf);
						
						// Only the first valid destination goes into the returned list, which
						// onPostExecute uses to open its balloon; every destination still gets a
						// marker and balloon info below.
						if(firstPoi == null)
						{
							answer.add(newAnnotation);
							firstPoi = newAnnotation;
						}
						
						mapView.addAnnotation(newAnnotation, SKAnimationSettings.ANIMATION_NONE);

						balloonInfos.put(
							poiId,
							createBalloonInfo(
								poiId,
								dayNumber,
								latitude,
								longitude,
								timeFormat,
								dateFormat,
								cursor,
								context));
									
						// Only rows that reach this point update previous, so a skipped row never
						// starts or ends a leg.
						previous = coord;
					}

					// tem trecho restante da rota?
					if(routePoints.size() > 0)
					{
						// Draws whatever remains after the last split, or the whole route if there
						// was none. The zoom happens only here, so a cruise with no valid point
						// draws nothing and leaves the view where it was.
						mapRenderer.addPolyline(
						        PolylineFactory.create(
						        		++routeId,
								    routePoints,
								    getResources()));
					
						if(bounds == null)
						{
						    bounds = RegionBounds.boundsOfCoordinates(routePoints);
						}
							
						zoomToBox(bounds, 150, 150);
                    }
				}
				catch(Exception ex)
				{
					ErrorLogger.log(ex, false);
				}
				
				return answer;
			}
		};
	}
	
	/**
	 * Fills a DestinationInfo from the cursor's current row without moving the cursor. The text
	 * lists arrival and departure times. The image comes from the day's picture, the first-visit
	 * data or a guide entry. The title comes from the day label or the row's names, and the order
	 * of preference differs depending on whether a guide is selected. An exception while parsing
	 * first-visit data propagates to the caller.
	 */
	public static DestinationInfo createBalloonInfo(
			final int poiId,
		final int dayNumber,
		final double latitude,
		final double longitude,
		final SimpleDateFormat timeFormat,
		final DateFormat dateFormat,
		final Cursor cursor,
		final Context context)
	{
		final DestinationInfo answer = new DestinationInfo(latitude, longitude);
		final String arrivalTime = Database.getString(cursor, "ZDS_STARTTIME");
		final String departureTime = Database.getString(cursor, "ZDS_ENDTIME");
		final StringBuilder text = new StringBuilder();
		final boolean hasArrival = !StringUtils.isEmpty(arrivalTime);
		
		if(hasArrival)
		{
			text
				.append(context.getString(R.string.Arriving).toUpperCase())
				.append(" ")
				.append(HtmlUtils.escapeHtml(DateFormatUtils.formatTime(arrivalTime, timeFormat, dateFormat)));
		}
		
		if(!StringUtils.isEmpty(departureTime))
		{
			if(hasArrival)
			{
				// The times are HTML-escaped because the text is parsed as HTML at the end. The
				// two non-breaking spaces appear only when both times exist, giving ARRIVING
				// t1&nbsp;&nbsp;DEPARTING t2.
				text.append("&nbsp;&nbsp;");
			}

			text
				.append(context.getString(R.string.Departing).toUpperCase())
				.append(" ")
				.append(HtmlUtils.escapeHtml(DateFormatUtils.formatTime(departureTime, timeFormat, dateFormat)));
		}
		
		answer.text = CursorUtils.fromHtml(text.toString());
		answer.poiId = poiId;
		answer.dayNumber = Strings.format(context, "%d", dayNumber);
		answer.title = Strings.format(context, "%s %d", context.getString(R.string.Day), dayNumber);
		
		final int dayDestinationId = Database.getInt(cursor, "ZDS_ZDAYDESTINATION");
		final String guideName = Database.getString(cursor, "ZDS_GUIDENAME");
		final String firstVisitInfo = StringUtils.nullToEmpty(Database.getString(cursor, "ZFIRSTVISITINFO"));
		final String[] firstVisitTokens = firstVisitInfo.split("---###---");
		// A first visit needs a non-empty token 1. The branches below then read token 2, and token
		// 3 when present.
		final boolean hasFirstVisit = firstVisitTokens.length > 1 && !StringUtils.isEmpty(firstVisitTokens[1]);
		final String guideSku = Database.getString(cursor, "ZGUIDE_SKU");
		final String travelType = Database.getString(cursor, "ZVOYAGE_ZTRAVELTYPE");
		final boolean isDefaultNew =
			"default_new".equalsIgnoreCase(travelType);
		// isMain requires ZDS_ZMAINTRIP above zero and a travel type other than default_new,
		// compared ignoring case.
		final boolean isMain = Database.getInt(cursor, "ZDS_ZMAINTRIP") > 0 && !isDefaultNew;
		final int idm = Database.getInt(cursor, "ZDS_ZIDM");
		
		// With no guide selected, the day picture is used unless first-visit data exists; even
		// then, the picture is used for a non-main destination whose ZDS_ZIDM is above zero.
		if(GuideQueries.isNoGuideSelected(guideSku))
		{
			final String pictureUri = Database.getString(cursor, "ZDS_ZPICTUREURI");
			
			if(!StringUtils.isEmpty(pictureUri) &&
				(!hasFirstVisit || (!isMain && idm > 0)))
			{
				answer.imageUrl = pictureUri;
			}
			else if(hasFirstVisit)
			{
				// tem primeira visita: buscar a imagem também
				final String firstVisitImageUrlDetail = firstVisitTokens.length > 3 ? firstVisitTokens[3] : "";
				
				// Among the first-visit tokens, token 1 is the URL and token 2 the integer
				// dimension passed to FormatLocales.localizedName, and a non-empty token 3
				// overrides both. Having only two tokens, or a non-numeric token 2, throws here.
				if(StringUtils.isEmpty(firstVisitImageUrlDetail))
				{
					final int dimensions = Integer.valueOf(firstVisitTokens[2]);
					final String url = firstVisitTokens[1];

					answer.imageUrl =
							FormatLocales.localizedName(dimensions, url);
				}
				else
				{
					answer.imageUrl = firstVisitImageUrlDetail;
				}
			}
			else
			{
				// With neither a picture nor first-visit data, the image comes from a guide entry.
				// A custom travel type builds the entry from the SKU and idm; other types read
				// ZDS_GUIDE_MAP_LIST.
				final String customGuide =
					TravelTypeChecker.isCustomType(travelType) ?
						guideSku +
						"---###---" +
						"-1" +
						"---###---" +
						idm +
						"---###---" +
						"-1" :
						Database.getString(cursor, "ZDS_GUIDE_MAP_LIST");
				final String[] tokens = parseGuideEntry(customGuide);

				if(!StringUtils.isEmpty(tokens))
				{
					answer.imageUrl = tokens[3];
				}
			}

			// The title is the day label for a main destination. Otherwise it is ZDS_ZNAME2, then
			// ZDS_ZNAME, then an empty string.
			if(isMain)
			{
				answer.title = DestinationQueries.getDayLabel(
					firstVisitTokens,
					dayDestinationId,
					context);
			}
			else
			{
				final String name2 =
						Database.getString(cursor, "ZDS_ZNAME2");

				if(!StringUtils.isEmpty(name2))
				{
						answer.title = name2;
				}
				else
				{
					answer.title =
						StringUtils.nullToEmpty(
							Database.getString(
								cursor, "ZDS_ZNAME"));
				}
			}
		}
		else
		{
			// imagem
			if(isMain && firstVisitTokens.length > 1 && !StringUtils.isEmpty(firstVisitTokens[1]))
			{
				// With a guide selected, only a main destination with first-visit data uses its
				// image, preferring token 3 and otherwise localizedName of tokens 2 and 1. All
				// other destinations use the day picture, if there is one.
				final String customUrl = firstVisitTokens.length > 3 ? firstVisitTokens[3] : "";
				
				answer.imageUrl = customUrl;
				
				if(StringUtils.isEmpty(answer.imageUrl))
				{
					final int dimensions = Integer.valueOf(firstVisitTokens[2]);
					final String url = firstVisitTokens[1];

					answer.imageUrl =
							FormatLocales.localizedName(dimensions, url);
				}
			}
			else
			{
				// imagens do dia
				final String pictureUri = Database.getString(cursor, "ZDS_ZPICTUREURI");
				
				if(!StringUtils.isEmpty(pictureUri))
				{
					answer.imageUrl = pictureUri;
				}
			}

			// titulo
			final String name2 =
				Database.getString(cursor, "ZDS_ZNAME2");
			
			// The title here is ZDS_ZNAME2 first, then the day label for a main destination, then
			// ZDS_ZNAME, then the guide name.
			if(!StringUtils.isEmpty(name2))
			{
				answer.title = name2;
			}
			else
			{
				if(isMain)
				{
					answer.title =
						DestinationQueries.getDayLabel(
							firstVisitTokens,
							dayDestinationId,
							context);
				}
				else
				{
					if(StringUtils.isEmpty(Database.getString(cursor, "ZDS_ZNAME")))
					{
						answer.title = guideName;
					}
					else
					{
						answer.title = Database.getString(cursor, "ZDS_ZNAME");
					}
				}
			}
		}
		
		return answer;
	}
	
	/**
	 * Opens the balloon for an annotation whose unique id is a key of balloonInfos; any other
	 * annotation returns early. It selects the point and adds a marker built with true as
	 * createAnnotation's fourth argument. A copy built with false is kept in selectedMarker, and
	 * the balloon is filled using routeColor.
	 */
	protected final void showAnnotation(final SKAnnotation anno)
	{
		if(balloonLayout == null ||
			anno == null ||
			balloonInfos == null ||
			balloonInfos.isEmpty())
		{
			return;
		}

		final int id = anno.getUniqueID();
		final DestinationInfo info = balloonInfos.get(id);
		
		if(info == null)
		{
			// clique fora de destino 
			return;
		}
		
		clearAnnotations();
		
		mapView.selectAnnotation(info.poiId);
		
		final Context context = getContext();
		final Typeface tf = FontUtils.getDefaultTypeface();
		
		selectedMarker =
			ViewUtils.createAnnotation(
				info.poiId,
				info.getLatitude(),
				info.getLongitude(),
				false,
				routeColor,
				info.dayNumber,
				context,
				tf);
		
		mapView.addAnnotation(
			ViewUtils.createAnnotation(
				info.poiId,
				info.getLatitude(),
				info.getLongitude(),
				true,
				routeColor,
				info.dayNumber,
				context,
				tf));
		
		// balão
		MarkerViewFactory.fillBalloon(
			info,
			routeColor,
			balloonLayout);
		ViewUtils.show(balloonLayout);
	}
	
	/**
	 * Splits the input on _#_ and returns the first entry that splits on ---###--- into exactly
	 * five tokens with token 3 neither empty nor -1 (ignoring case); it returns null for empty
	 * input or when nothing matches. For example,
	 * a---###---b---###---c---###----1---###---e_#_a---###---b---###---c---###---p.jpg---###---e
	 * skips the first entry because of its -1 and returns the five tokens of the second.
	 */
	private static String[] parseGuideEntry(final String customGuide)
	{
		if(StringUtils.isEmpty(customGuide))
		{
			return null;
		}

		final String guides[] = customGuide.split("_#_");

		for (final String guide : guides)
		{
			final String tokens[] = guide.split("---###---");

			if (tokens.length == 5)
			{
				final String imagePath = tokens[3];
				
				if (!StringUtils.isEmpty(imagePath) && !"-1".equalsIgnoreCase(imagePath))
				{
					return tokens;
				}
			}
		}
		
		return null;
	}
	
	@Override
	public void onAnnotationSelected(SKAnnotation arg0)
	{
		showAnnotation(arg0);
	}
	
}
