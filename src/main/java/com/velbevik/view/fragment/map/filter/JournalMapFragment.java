/*
 * Shows journal entries that have pictures as map markers, with place and picture counts in a top
 * banner. onMapUpdate counts entries off the main thread, then cancels any load, clears the map
 * and reloads for the visible region. The load task builds markers in the background: it flags
 * annotations that left the region or must always reload, and excludes the rest by reuse
 * identifier from the journal query. On the first interactive load the camera is fitted to the
 * markers, and that box is kept so later zoom changes refit to it. Tapping a marker shows either a
 * picture balloon or a POI balloon, depending on the entry.
 */
package com.velbevik.view.fragment.map.filter;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PoiQueries;
import com.velbevik.guide.GeoPoint;
import com.velbevik.guide.Journal;
import com.velbevik.guide.JournalQueries;
import com.velbevik.guide.MapAnnotation;
import com.velbevik.location2.TripLocation;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.Tracer;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.fragment.map.BaseMapFragment.MapAsyncTask;
import com.velbevik.view.map.AbstractMapFragment;
import com.runawaytrips.guides.alicante.R;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKBoundingBox;
import com.skobbler.ngx.map.SKMapSurfaceView;

import java.util.ArrayList;
import java.util.List;

public class JournalMapFragment extends AbstractMapFragment<SKMapSurfaceViewIMap> {

  /**
   * Set from Journal.countEntryTypes: index 0 is shown here, index 1 in pictureCountView.
   */
  TextView placeCountView;
  TextView pictureCountView;
  /**
   * Two balloon layouts are swapped into calloutView per entry. pictureView belongs to
   * pictureBalloonView.
   */
  private View plainBalloonView;
  private View pictureBalloonView;
  private ImageView pictureView;
  /**
   * Set on the first interactive load that finds markers. While it is non-null, every zoom change
   * refits to it instead of using the default handling. onDestroy clears it.
   */
  private SKBoundingBox boundingBox;

  @Override
  public final boolean isMapUnavailable() {
    return false;
  }

  @Override
  protected final void onMapSetup() {
  }

  @Override
  public final boolean isMapInitialized() {
    return true;
  }

  @Override
  public final int getLayoutId() {
    return R.layout.map_view_sk;
  }

  @Override
  public final String getScreenName() {
    return "Map-Journal";
  }

  @Override
  public final void setupViewsFromView(View view) {
    placeCountView = view.findViewById(R.id.numberOfPlaceTV);
    pictureCountView = view.findViewById(R.id.numberOfPictureTV);
    view.setOnClickListener(JournalNoOpClickListener.sharedListener);
    // Reveals the journal banner that holds the two count views.
    view.findViewById(R.id.topBannerJounralLL).setVisibility(View.VISIBLE);
    final LayoutInflater inflater = LayoutInflater.from(getContext());
    this.plainBalloonView = inflater.inflate(R.layout.custom_balloon_overlay_osm_no_arrow, null);
    // The plain balloon is shown without its arrow.
    this.plainBalloonView.findViewById(R.id.arrowBalloon1).setVisibility(View.GONE);
    pictureBalloonView = inflater.inflate(R.layout.custom_balloon_overlay_sk_picture, null);
    pictureView = pictureBalloonView.findViewById(R.id.pictureIV);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    balloonAnnotation = null;
    plainBalloonView = null;
    pictureBalloonView = null;
    pictureCountView = null;
    placeCountView = null;
    pictureView = null;
    boundingBox = null;
  }

  @Override
  public final void onMapUpdate() {
    TaskRunner.runAsync(new BackgroundTask<String[]>() {

      final boolean reloadMap = true;

      @Override
      public final String[] compute() throws Exception {
        // Runs off the main thread. The two counts are turned into strings for the text views.
        int[] entriesArr = Journal.countEntryTypes(DatabaseHelper.getInstance(getContext()));

        return new String[]{"" + entriesArr[0], "" + entriesArr[1]};
      }

      @Override
      public final void onResult(String[] result) {
        // The view may be destroyed before the counts arrive.
        if (isActivityGone()) return;
        if (result != null) {
          placeCountView.setText(result[0]);
          pictureCountView.setText(result[1]);
        }
        if (!reloadMap) {
          try {
            SKMapSurfaceView mapSurfaceView = mapView.getMapSurfaceView();
            mapSurfaceView.deleteAllAnnotationsAndCustomPOIs();
            loadRegion(new RegionBounds(mapSurfaceView.getBoundingBoxForRegion(mapSurfaceView.getCurrentMapRegion())), false, false, null, false, false);
          } catch (Exception ex) {
            ErrorLogger.log(ex, false);
          }
        }
      }
    });

    // Cancels any running load before clearing annotations and starting a fresh, non-forced load
    // of the visible region.
    cancelLoadTask();
    calloutView.setCustomView(plainBalloonView);
    SKMapSurfaceView mapSurfaceView = mapView.getMapSurfaceView();
    mapSurfaceView.deleteAllAnnotationsAndCustomPOIs();
    loadRegion(new RegionBounds(mapSurfaceView.getBoundingBoxForRegion(mapSurfaceView.getCurrentMapRegion())), false, false, null, false, false);
  }

  @Override
  public final void onZoomLevelChanged(int zoomLevel) {
    // While a fitted box exists, every zoom change returns the camera to it with margins of 80 and
    // 300.
    if (boundingBox != null) {
      zoomToBox(boundingBox, 80, 300);
    } else {
      super.onZoomLevelChanged(zoomLevel);
    }
  }

  @Override
  public final MapAsyncTask createLoadTask(RegionBounds bounds, boolean force, boolean animate, boolean zoom,
                                        boolean zoomToRoute) {
    return new MapAsyncTask(bounds, force, animate) {

      @Override
      protected Object doInBackground(Object[] params) {
        return buildMarkers();
      }

      @Override
      protected void onPostExecute(Object result) {
        ArrayList<MapAnnotation> numberOfItem = (ArrayList<MapAnnotation>) result;
        super.onPostExecute(numberOfItem);
        if (numberOfItem != null) {
          // interactive is cleared after the first non-empty load, so the camera is fitted only
          // once. The box is kept for onZoomLevelChanged.
          if (interactive && numberOfItem.size() > 0) {
            interactive = false;
            boundingBox = RegionBounds.boundsOfLocations(numberOfItem);
            zoomToBox(boundingBox, 80, 300);
          }
          int index = 0;

          for (MapAnnotation ma : numberOfItem) {
            new StringBuilder("onPostExecute.not.null:").append(index).append(" shouldCancel: ").append(shouldCancel);
            index++;
            // A cancelled task stops part way through; annotations already applied stay.
            if (shouldCancel) return;
            if (ma.shouldRemove) {
              mapView.removeAnnotation(ma.getUniqueID());
            } else {
              mapView.addAnnotation(ma, SKAnimationSettings.ANIMATION_NONE);
            }
          }
        }
      }

      private ArrayList<MapAnnotation> buildMarkers() {
        getClass().getName();
        new Tracer();
        ArrayList<MapAnnotation> markers = new ArrayList<>(200);
        try {
          // Preferences are reloaded at the start of each build.
          preferences.applyChanges();

          StringBuilder sensitiveIds = new StringBuilder();
          new StringBuilder("SKBoundingBox 1 ").append(bounds != null ? bounds.toString() : "empty");
          List<SKAnnotation> annotations = mapView.getAllAnnotations();
          // Annotations whose unique id is in this list are skipped. Replaceable ones are flagged
          // but not returned, and none of them are excluded from the query.
          ArrayList allPOIsList = addMapMarkers(true);
          if (shouldCancel) return null;
          for (SKAnnotation skAnnotation : annotations) {
            if (shouldCancel) return null;
            if (allPOIsList != null && allPOIsList.contains(skAnnotation.getUniqueID())) {
              if (skAnnotation instanceof MapAnnotation)
                if (((MapAnnotation) skAnnotation).replaceable) {
                  ((MapAnnotation) skAnnotation).shouldRemove = true;
                }
              continue;
            }
            SKCoordinate coordinate = skAnnotation.getLocation();
            // Same half-open test as the browse map: latitude in [min, max) and longitude in (min,
            // max].
            boolean inBounds = coordinate.getLatitude() < bounds.maxLatitude && coordinate.getLatitude() >= bounds.minLatitude
                    && coordinate.getLongitude() > bounds.minLongitude && coordinate.getLongitude() <= bounds.maxLongitude;
            // alwaysReload annotations are always removed and never excluded, so the query can
            // bring them back fresh.
            if (skAnnotation instanceof MapAnnotation && ((MapAnnotation) skAnnotation).alwaysReload) {
              ((MapAnnotation) skAnnotation).shouldRemove = true;
              markers.add(((MapAnnotation) skAnnotation));
              continue;
            }
            // Out-of-bounds annotations are removed, yet their reuse id is still appended to the
            // exclusion list below.
            if (!inBounds) {
              if (skAnnotation instanceof MapAnnotation) {
                ((MapAnnotation) skAnnotation).shouldRemove = true;
                markers.add(((MapAnnotation) skAnnotation));
              }
            }

            // Quoted reuse identifiers; for two annotations the list reads 'a','b' once the
            // trailing comma is trimmed.
            sensitiveIds.append("'").append(skAnnotation.getAnnotationView().getReuseIdentifierWithId()).append("',");
          }
          if (shouldCancel) return null;

          DatabaseHelper db = DatabaseHelper.getInstance(getContext());
          // try-with-resources closes the cursor. The loop stops once the task is cancelled or the
          // view is destroyed.
          try (Cursor cursorComments = JournalQueries.queryEntriesExcluding(StringUtils.removeTrailing(",", sensitiveIds.toString()), db)) {
            while (cursorComments != null && cursorComments.moveToNext() && !shouldCancel && !isActivityGone()) {
              TripLocation tripLocation = JournalQueries.readEntry(cursorComments, db.context);
              AirportPoint airportPoint = new AirportPoint(tripLocation);
              // Only entries with an image path and a valid location become markers. Their unique
              // id is the sku's hashCode, and the sku is passed as well.
              if (!StringUtils.isEmpty(airportPoint.imagePath)) {
                if (airportPoint.h()) {
                  MapAnnotation mapAnnotation = ViewUtils.createAnnotation(airportPoint.sku.hashCode(),
                          airportPoint.getLatitude(),
                          airportPoint.getLongitude(), false,
                          mapView.createMarkerView(airportPoint.name, airportPoint.guide, airportPoint.imagePath),
                          airportPoint.sku);
                  markers.add(mapAnnotation);
                }
              }
            }
          } catch (Exception ex) {
            ErrorLogger.log(ex, false);
          }
          // Cancellation or destruction after the query yields null, so onPostExecute applies
          // nothing.
          if (shouldCancel || isActivityGone()) return null;
        } catch (Exception e) {
          ErrorLogger.log(e, false);
        }
        // Other errors are logged, and whatever markers were built are still returned.
        return markers;
      }
    };
  }

  /**
   * Tapping the balloon itself has no effect on this map.
   */
  @Override
  public final void balloonAnnotationSelected() {
  }

  @Override
  public void onAnnotationSelected(SKAnnotation skAnnotation) {
    // Stored before any check, so it can be null.
    this.balloonAnnotation = skAnnotation;
    if (skAnnotation != null && mapView != null && !isActivityGone() && calloutView != null) {
      // The entry is found by the same reuse identifier that buildMarkers uses for exclusion.
      TripLocation tripLocation = JournalQueries.findByLocalId(skAnnotation.getAnnotationView().getReuseIdentifierWithId(), DatabaseHelper.getInstance(getContext()));
      if (tripLocation == null) return;
      // entries of type 1 and 7 show the picture balloon
      if (tripLocation.tripId == 1 || tripLocation.tripId == 7) {
        calloutView.setCustomView(pictureBalloonView);
        ImageLoader.loadWithCacheDir(tripLocation.imagePath, pictureView, true);
        calloutView.showAtLocation(skAnnotation.getLocation(), true);
      } else {
        // Non-picture entries need a positive categoryId, which is then loaded as the POI shown in
        // the plain balloon.
        if (tripLocation.categoryId <= 0) return;
        calloutView.setCustomView(plainBalloonView);
        GeoPoint geoPoint = PoiQueries.loadPoiDetail(tripLocation.categoryId, true, DatabaseHelper.getInstance(getContext()));
        if (geoPoint == null) return;
        MarkerViewFactory.bindBalloon(geoPoint, FontUtils.getTypeface(getContext()), plainBalloonView);
        calloutView.showAtLocation(skAnnotation.getLocation(), true);
      }
    }
  }
}
