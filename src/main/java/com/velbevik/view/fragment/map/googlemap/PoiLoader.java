/*
 * Loads one point of interest by its id from the app database and hands it to the fragment for
 * display. compute runs the detail query for the stored id, and onResult casts that result to
 * GeoPoint and passes it to showPoi.
 */
package com.velbevik.view.fragment.map.googlemap;

import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PoiQueries;
import com.velbevik.guide.GeoPoint;
import com.velbevik.async.BackgroundTask;

final class PoiLoader
		extends BackgroundTask
	{
		final boolean animateToPoi;
		final int selectedPoiId;
		final MarkerMapFragment fragment;

		PoiLoader(final MarkerMapFragment fragment, final int selectedPoiId)
		{
			this.fragment = fragment;
			this.selectedPoiId = selectedPoiId;
			// animateToPoi is fixed to true, so showPoi is always asked to animate.
			this.animateToPoi = true;
		}

		@Override
		public final void onResult(final Object result)
		{
			final GeoPoint poi = (GeoPoint) result;
			fragment.showPoi(poi, animateToPoi);
		}

		@Override
		public final Object compute()
			throws Exception
		{
			final Database database = DatabaseHelper.getInstance(fragment.getContext());
			return PoiQueries.loadPoiDetail(selectedPoiId, false, database);
		}
	}
