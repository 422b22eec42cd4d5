// Stand-in for the Google Maps add-on library (a renderer the device would provide), written for this project.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoom = 1;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Projection mProjection = new Projection(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	/**
	 * Empty here; the library shows zoom controls.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public void setTraffic(boolean on) {
	}

	public void setSatellite(boolean on) {
	}

	/**
	 * Draws only overlays, with no map tiles.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		long now = System.currentTimeMillis();
		for (Overlay o : mOverlays) {
			o.draw(canvas, this, false, now);
		}
	}
}
