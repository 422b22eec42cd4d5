// Stand-in for the Google Maps add-on library (a renderer the device would provide), written for this project.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		// Scales latitude linearly, unlike the library's Mercator projection.
		double scale = 256.0 * (1 << mMapView.mZoom) / 360E6;
		GeoPoint c = mMapView.mCenter;
		out.x = mMapView.getWidth() / 2
				+ (int) ((in.getLongitudeE6() - c.getLongitudeE6()) * scale);
		out.y = mMapView.getHeight() / 2
				- (int) ((in.getLatitudeE6() - c.getLatitudeE6()) * scale);
		return out;
	}
}
