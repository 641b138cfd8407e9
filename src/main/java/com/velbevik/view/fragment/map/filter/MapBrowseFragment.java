/*
 * Shows a browsable map of points of interest for the subject chosen in trip preferences, plus the
 * trip's visits drawn as numbered stops joined by a polyline. A reload starts in onMapUpdate or
 * onMapStateChanged, which pass the visible region to loadMarkers. The task from createLoadTask
 * then runs buildMarkers in the background. It flags annotations for removal and collects the ids
 * of those to keep, so the subject query does not return them again, and then appends the route
 * stops. onPostExecute runs on the main thread: it draws the polyline and adds or removes each
 * returned annotation. viewMode is read in isMapInitialized before the load task uses it.
 */
package com.velbevik.view.fragment.map.filter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PoiQueries;
import com.velbevik.guide.GeoPoint;
import com.velbevik.guide.MapAnnotation;
import com.velbevik.guide.Poi;
import com.velbevik.guide.TripVisit;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.PolylineFactory;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.util.CoordinateUtils;
import com.velbevik.view.fragment.detail.PoiDialogFragment;
import com.velbevik.view.fragment.map.BaseMapFragment.MapActivityListener;
import com.velbevik.view.fragment.map.BaseMapFragment.MapAsyncTask;
import com.velbevik.view.map.AbstractMapFragment;
import com.runawaytrips.guides.alicante.R;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKMapSurfaceView;

import java.util.ArrayList;
import java.util.List;

public class MapBrowseFragment extends AbstractMapFragment<SKMapSurfaceViewIMap> {

  /**
   * Subject value read from trip preferences (default 0); buildMarkers passes it to
   * queryPoisOfSubject to choose which POIs are loaded.
   */
  private int viewMode;

  @Override
  public void onAnnotationSelected(SKAnnotation annotation) {
    Context context = getContext();
    // Starts true, so when neither the activity nor the parent fragment is a MapActivityListener
    // this fragment does not open its own callout.
    boolean showBorder = true;
    // The annotation's unique id is used as the POI id, for subject markers and route stops alike.
    GeoPoint geoPoint = PoiQueries.loadPoiDetail(annotation.getUniqueID(), false, DatabaseHelper.getInstance(getContext()));
    if (annotation instanceof MapAnnotation) {
      MapAnnotation mapAnnotation = ((MapAnnotation) annotation);
      // Route stops open the balloon with their 1-based stop number, taken from routeIndex.
      if (mapAnnotation.routeStop) {
        showBalloonForPoi(geoPoint, mapAnnotation.routeIndex);
      } else {
        showSelectedPoi(geoPoint);
      }
    } else {
      showSelectedPoi(geoPoint);
    }

    // The activity is checked before the parent fragment. The listener's return value decides
    // whether the callout below is shown.
    if (getActivity() instanceof MapActivityListener) {
      showBorder = ((MapActivityListener) getActivity()).onItemSelected(annotation.getUniqueID());
    } else if (getParentFragment() instanceof MapActivityListener) {
      showBorder = ((MapActivityListener) getParentFragment()).onItemSelected(annotation.getUniqueID());
    }
    if (!showBorder) {
      // Offset is a quarter of the balloon height, divided by screen density. For example, a
      // height of 200 at density 2 gives 50 and then 25.
      final float verticalOffset = MarkerViewFactory.getBalloonHeight(context) / 4;
      calloutView.setVerticalOffset(verticalOffset / getResources().getDisplayMetrics().density);
      calloutView.showAtLocation(annotation.getLocation(), true);
      MarkerViewFactory.bindBalloon(geoPoint, FontUtils.getTypeface(context), calloutView.getRootView());
    }
  }

  @Override
  public final boolean isMapInitialized() {
    // viewMode is refreshed on every initialization check, and the map is always reported as
    // initialized.
    viewMode = preferences.getInt(getCallbackHost().getTitle(), 0);
    return true;
  }

  @Override
  public final void onMapUpdate() {
    calloutView.setCustomView(overlayView);
    // force and animate are both true, so any pending load is cancelled and every annotation is
    // cleared before a full reload.
    onMapStateChanged(true, true, false, false);
    if (getActivity() instanceof MapActivityListener) {
      ((MapActivityListener) getActivity()).onCancel();
    } else if (getParentFragment() instanceof MapActivityListener) {
      ((MapActivityListener) getParentFragment()).onCancel();
    }
  }

  /**
   * Nothing to set up before onMapUpdate, which loads the markers.
   */
  @Override
  protected final void onMapSetup() {
  }

  @Override
  public final void onMapStateChanged(boolean force, boolean animate, boolean moved, boolean zoomToRoute) {
    // Nothing can be loaded until the map view exists.
    if (mapView == null) return;
    SKMapSurfaceView mapSurfaceView = mapView.getMapSurfaceView();
    // Only animated updates cancel the current task and clear the map. Other updates are
    // incremental: annotations stay, and only the flagged ones change.
    if (animate) {
      cancelLoadTask();
      mapSurfaceView.deleteAllAnnotationsAndCustomPOIs();
    }
    loadRegion(new RegionBounds(mapSurfaceView.getBoundingBoxForRegion(mapSurfaceView.getCurrentMapRegion())), force, moved, null, false, zoomToRoute);
  }

  @Override
  public final int getLayoutId() {
    return R.layout.map_view_sk_new;
  }

  @Override
  public final String getScreenName() {
    return "Map-Browse";
  }

  @Override
  public final void setupViewsFromView(View view) {
    super.setupViewsFromView(view);
    // The overlay is created here and handed to the callout in onMapUpdate, so setup must run
    // first.
    overlayView = createBalloonView();
    view.setOnClickListener(EmptyClickListener.INSTANCE);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Cleared so balloonAnnotationSelected only hides the callout after destruction.
    balloonAnnotation = null;
  }

  @Override
  public final MapAsyncTask createLoadTask(RegionBounds bounds, boolean force, boolean animate, boolean zoom, boolean zoomToRoute) {
    return new MapAsyncTask(bounds, force, animate) {
      // Route coordinates are filled by buildMarkers in the background and read in onPostExecute
      // after it finishes.
      final List polyline;

      {
        polyline = new ArrayList();
      }

      @Override
      protected Object doInBackground(Object[] params) {
        return buildMarkers();
      }

      @Override
      protected void onPostExecute(Object result) {
        ArrayList<MapAnnotation> annotations = (ArrayList<MapAnnotation>) result;
        super.onPostExecute(annotations);
        // Results are dropped if the view is gone or the map is no longer set.
        if (!isActivityGone() && mapView != null) {
          if (annotations != null) {
            // Cancellation is checked before drawing and again for each annotation, so a
            // superseded task stops part way through.
            if (shouldCancel) return;
            if (polyline.size() > 0) {
              mapView.getMapSurfaceView().addPolyline(PolylineFactory.create(polyline));
              // On animated loads the camera is fitted to the route's bounding box with margins of
              // 50 and 50.
              if (animate) zoomToBox(RegionBounds.boundsOfCoordinates(polyline), 50, 50);
            }
            int index = 0;

            for (MapAnnotation ma : annotations) {
              new StringBuilder("onPostExecute.not.null:").append(index).append(" shouldCancel: ").append(shouldCancel);
              index++;
              if (shouldCancel) return;
              // Annotations flagged by buildMarkers are removed by id; all others are added
              // without animation.
              if (ma.shouldRemove) {
                mapView.removeAnnotation(ma.getUniqueID());
              } else {
                mapView.addAnnotation(ma, SKAnimationSettings.ANIMATION_NONE);
              }
            }
          }
        }
      }

      private ArrayList<MapAnnotation> buildMarkers() {
        // Comma-separated ids of annotations already on the map, excluded from the subject query.
        // For example, ids 12 and 40 give "12,40," and the trailing comma is trimmed at the query.
        String sensitiveCats = "";
        ArrayList<MapAnnotation> markers = new ArrayList<>(200);
        try {
          List<SKAnnotation> annotations = mapView.getAllAnnotations();
          // A forced load below zoom 16 sends every annotation that reaches the third branch down
          // the removal path.
          boolean zoomRestricted = force && (mapView.getZoomLevel() < 16);
          for (SKAnnotation skAnnotation : annotations) {
            if (shouldCancel) return null;
            SKCoordinate coordinate = skAnnotation.getLocation();
            // Half-open bounds test: latitude in [min, max) and longitude in (min, max].
            boolean inBounds = coordinate.getLatitude() < bounds.maxLatitude && coordinate.getLatitude() >= bounds.minLatitude
                    && coordinate.getLongitude() > bounds.minLongitude && coordinate.getLongitude() <= bounds.maxLongitude;
            // With zoom, persistent annotations and route stops are removed so the route pass
            // below can re-add them.
            if (zoom && skAnnotation instanceof MapAnnotation &&
                    (((MapAnnotation) skAnnotation).persistent || ((MapAnnotation) skAnnotation).routeStop)) {
              ((MapAnnotation) skAnnotation).shouldRemove = true;

              markers.add(((MapAnnotation) skAnnotation));
              continue;
            } else if (skAnnotation instanceof MapAnnotation && (((MapAnnotation) skAnnotation).persistent || ((MapAnnotation) skAnnotation).routeStop)) {
              sensitiveCats += skAnnotation.getUniqueID() + ",";
              continue;
            } else if (!inBounds && skAnnotation instanceof MapAnnotation && !((MapAnnotation) skAnnotation).persistent || zoomRestricted) {
              ((MapAnnotation) skAnnotation).shouldRemove = true;
              markers.add(((MapAnnotation) skAnnotation));
            }
            // Every annotation that falls through, including those just flagged for removal, is
            // added to the exclusion list.
            sensitiveCats = sensitiveCats + skAnnotation.getUniqueID() + ",";
          }
          if (shouldCancel) return null;
          Cursor cursorPoi = null;

          DatabaseHelper db = DatabaseHelper.getInstance(getContext());
          try {
            cursorPoi = PoiQueries.queryPoisOfSubject(viewMode, StringUtils.removeTrailing(",", sensitiveCats), bounds, db);
            // Stops early when cancelled. Columns are read by position, so the query's column
            // order must stay fixed.
            while (cursorPoi != null && cursorPoi.moveToNext() && !shouldCancel) {

              MapAnnotation ma = ViewUtils.createAnnotation(cursorPoi.getInt(0),
                      cursorPoi.getDouble(1),
                      cursorPoi.getDouble(2),
                      false,
                      mapView.createMarkerView(cursorPoi.getInt(3), ContextCompat.getColor(getContext(), R.color.gh_subject_un_selected_center), cursorPoi.getString(7)),
                      null);
              markers.add(ma);
            }
          } catch (Exception ex) {
            // A failed subject query is logged, and the route pass still runs on the markers
            // gathered so far.
            ErrorLogger.log(ex, false);
          } finally {
            CursorUtils.close(cursorPoi);
          }

          //---POI route---
          Cursor cur = null;
          try {
            polyline.clear();

            cur = TripVisit.queryPoisExcluding((String) null, db);
            // Rewinds the cursor so moveToNext starts at the first row.
            if (cur != null) cur.moveToPosition(-1);
            while (cur != null && cur.moveToNext() && !shouldCancel) {
              double lat = Database.getDouble(cur, "ZA_ZLATITUDE");
              double lng = Database.getDouble(cur, "ZA_ZLONGITUDE");
              // Rows with invalid coordinates get no point and no marker, but numbering still
              // follows the row position. If the second row is invalid, the stops are labelled 1
              // and 3.
              if (CoordinateUtils.isValidCoordinate(lat, lng)) {

                polyline.add(org.mapsforge.a.a.a_2.a(lat, lng));
                final int pos = cur.getPosition() + 1;
                final int id = Database.getInt(cur, "_id");
                // 0 is passed as the fallback color when parsing fails.
                final int mainColor = CursorUtils.parseColor(cur.getString(cur.getColumnIndex("ZA_MAINCOLOR")), 0);

                MapAnnotation ma = ViewUtils.createMarker(id,
                        lat,
                        lng,
                        mainColor,
                        String.valueOf(pos),
                        getContext(),
                        FontUtils.getDefaultTypeface());
                ma.routeStop = true;
                ma.routeIndex = pos;
                // Any entry equal to the stop is removed first, leaving a single numbered marker
                // for it at the end of the list.
                markers.remove(ma);
                markers.add(ma);

              }
            }

          } finally {
            CursorUtils.close(cur);
          }
          //---END POI---

        } catch (Exception ex) {
          // Errors return the partial list; null is returned only on cancellation.
          ErrorLogger.log(ex, false);
        }

        return markers;
      }
    };
  }

  @Override
  public final void balloonAnnotationSelected() {
    // With no annotation selected, tapping the balloon only hides the callout.
    if (balloonAnnotation == null) {
      calloutView.setVisibility(View.GONE);
      return;
    }
    // Opens the POI dialog for the balloon's annotation id, with the POI type looked up from the
    // database.
    PoiDialogFragment.showPoiDialogByMode(11000, balloonAnnotation.getUniqueID(),
            Poi.getType(balloonAnnotation.getUniqueID(), DatabaseHelper.getInstance(getContext())), false, 0, getChildFragmentManager());
  }
}
