/*
 * Centers the map view on the fragment's latitude and longitude, but only while the activity is
 * still present, the map view exists and the coordinate is valid; any exception is logged instead
 * of thrown.
 */
package com.velbevik.view.fragment.map.filter;

import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.Tracer;
import com.velbevik.util.CoordinateUtils;

/**
 * Utilizado para centralizar em um ponto da view
 */
public class CenterOnPointFragment extends CoordinateMapFragment
{
	@Override
	public final void zoomToCoordinate()
	{
		getClass().getName();
		new Tracer();

		try
		{
			if(!isActivityGone() &&
				mapView != null &&
				CoordinateUtils.isValidCoordinate(latitude, longitude))
			{
				mapView.centerOn(
					org.mapsforge.a.a.a_2.b(latitude, longitude),
					(byte) 10);
			}
		}
		catch(Exception e)
		{
			ErrorLogger.log(e, false);
		}
	}
}
