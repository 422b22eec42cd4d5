/*
 * Shows a map centred on the first of the store coordinates passed in the intent extra "positions"
 * and marks every store plus the user's own position. At creation it asks both the GPS and network
 * providers for updates into one shared listener, which keeps the first fix in mLocatedPos and
 * then unregisters. Four seconds later runCancelLocate stops updates, sets locateFinished and
 * installs a MapOverlay. That overlay draws the store markers and, once locating has finished, a
 * person marker. The back key and the map_b view both release the map view and the store bitmap
 * before finishing.
 */
package com.ixlevel.zhaoyoudian.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.control.Person;
import com.ixlevel.zhaoyoudian.util.MyLogger;

import java.util.List;

public class StoreMapActivity extends MapActivity {

	private static final MyLogger logger = MyLogger.getLogger("StoreMap");
	private MapController mMapController = null;
	Handler mHander = new Handler();
	LocationManager mLocationManager = null;
	ConnectivityManager mConnectivity = null;
	private MyLocationOverlay me = null;
	MapView mMapView = null;
	/**
	 * Flat array of degree pairs, latitude at even indices and longitude at the following odd
	 * index; MapOverlay reads it on every draw.
	 */
	float[] mPoints = null;
	Bitmap mStoreMarker = null;
	Bitmap mPersonMarker = null;
	/**
	 * Null until the listener gets its first non-null fix; MapOverlay prefers it over the
	 * coordinates stored in Person.
	 */
	GeoPoint mLocatedPos = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.google.android.maps.MapActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.map);
		init();
	}

	private void init() {
		mStoreMarker = BitmapFactory.decodeResource(getResources(),
				R.drawable.mappos);
		mPersonMarker = BitmapFactory.decodeResource(getResources(),
				R.drawable.mapche);
		findViewById(R.id.map_b).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same release sequence as the back key; MapOverlay checks isRecycled, so a draw
				// after this skips store markers rather than drawing a recycled bitmap.
				if (mMapView != null) {
					mMapView.destroyDrawingCache();
				}
				mMapView = null;
				if (mStoreMarker != null) {
					mStoreMarker.recycle();
					mStoreMarker = null;
				}
				StoreMapActivity.this.finish();
			}

		});
		mConnectivity = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		mMapView = (MapView) findViewById(R.id.mapview);
		mMapView.setBuiltInZoomControls(true);
		mMapView.setTraffic(false);
		mMapView.setSatellite(false);
		// positions holds latitude/longitude pairs of the stores
		mPoints = getIntent().getFloatArrayExtra("positions");
		// A missing, empty or odd-length array returns here, so no centring, no location requests
		// and no overlay are ever set up and the map shows no markers.
		if (mPoints == null || mPoints.length == 0 || mPoints.length % 2 != 0) {
			return;
		}
		float la = mPoints[0];
		float lo = mPoints[1];
		logger.v("lo = " + lo + "  la = " + la);
		// GeoPoint takes microdegrees, so latitude 31.5 becomes 31500000; the float multiply can
		// shift the last digits.
		GeoPoint gp = new GeoPoint((int) (la * 1E6f), (int) (lo * 1E6f));
		mMapController = mMapView.getController();
		mMapController.setCenter(gp);
		mMapController.setZoom(13);
		if (!isNetWorkOK()) {
			Toast.makeText(this, "网络不可用，定位失败", Toast.LENGTH_LONG).show();
		}
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Zero minimum time and distance ask for every update; both providers feed the same
		// listener, so whichever delivers a fix first wins.
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				0L, 0.0f, mLocationListener);
		mLocationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 0L, 0.0f, mLocationListener);
		// stop locating after a while and draw the markers
		mHander.postDelayed(runCancelLocate, 4000L);
	}

	Runnable runCancelLocate = new Runnable() {

		@Override
		public void run() {
			// Ends locating whether or not a fix arrived.
			mLocationManager.removeUpdates(mLocationListener);
			// Set before the overlay is added and invalidated, so the first draw already includes
			// the person marker.
			locateFinished = true;
			if (mMapView != null) {
				List<Overlay> listo = mMapView.getOverlays();
				// Clearing first leaves exactly one MapOverlay on the map; before this runs
				// nothing of ours is drawn.
				listo.clear();
				MapOverlay overlay = new MapOverlay();
				listo.add(overlay);
				mMapView.invalidate();
			}
		}
	};
	private boolean locateFinished = false;

	/**
	 * Returns true on the first network reported as CONNECTED, and false when the manager, the
	 * info array or every state says otherwise.
	 */
	private boolean isNetWorkOK() {
		if (mConnectivity == null) {
			return false;
		}
		NetworkInfo[] info = mConnectivity.getAllNetworkInfo();
		if (info != null) {
			for (int i = 0; i < info.length; i++) {
				if (info[i].getState() == NetworkInfo.State.CONNECTED) {
					logger.v("getActiveNetwork    now conneced apn "
							+ i
							+ "  "
							+ info[i].getExtraInfo());
					return true;
				}
			}
		}
		return false;
	}

	private final LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				logger.v("onLocationChanged() " + location.getProvider()
						+ "  log " + location.getLatitude() + " Lng: "
						+ location.getLongitude());
				double lo = location.getLongitude();
				double la = location.getLatitude();
				mLocatedPos = new GeoPoint((int) (la * 1E6), (int) (lo * 1E6));
				// Unregistering after the first non-null fix means mLocatedPos keeps that first
				// result and is not updated later.
				mLocationManager.removeUpdates(mLocationListener);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	};

	/**
	 * Tries the last known GPS fix, falls back to the network provider, and returns null when
	 * neither has one.
	 */
	private GeoPoint getLocationInfo() {
		GeoPoint gp = null;
		Location location = mLocationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = mLocationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (location != null) {
			double la = location.getLatitude();
			double lo = location.getLongitude();
			logger.v("getLocationInfo()" + la + "    " + lo);
			gp = new GeoPoint((int) (la * 1E6), (int) (lo * 1E6));
		}
		return gp;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.google.android.maps.MapActivity#isRouteDisplayed()
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	public class MapOverlay extends Overlay {
		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
				long when) {

			Projection project = mapView.getProjection();
			super.draw(canvas, mapView, shadow);
			// Steps by two so that indices i and i+1 form one latitude/longitude pair.
			for (int i = 0; i < mPoints.length; i += 2) {
				GeoPoint gp = new GeoPoint((int) (mPoints[i] * 1E6f),
						(int) (mPoints[i + 1] * 1E6f));
				final Point pScreenPts = new Point();
				project.toPixels(gp, pScreenPts);
				if (mStoreMarker != null && !mStoreMarker.isRecycled()) {
					// The bitmap is centred horizontally and its bottom edge sits 5 px below the
					// point: a 40x60 bitmap at (100, 200) is drawn from (80, 145).
					canvas.drawBitmap(mStoreMarker, pScreenPts.x
							- mStoreMarker.getWidth() / 2, pScreenPts.y
							- mStoreMarker.getHeight() + 5, null);
				}
			}

			if (locateFinished) {
				GeoPoint personpos = null;
				Person p = Person.getPersonInstance();
				if (mLocatedPos != null) {
					logger.v("use the current locate result to draw");
					personpos = mLocatedPos;
				} else if (p.mExLatitude != 0 && p.mExLongitude != 0) {
					personpos = new GeoPoint((int) (p.mExLatitude * 1E6),
							(int) (p.mExLongitude * 1E6));
				} else if (p.mLastLatitude != 0 && p.mLastLongitude != 0) {
					personpos = new GeoPoint((int) (p.mLastLatitude * 1E6),
							(int) (p.mLastLongitude * 1E6));
				}
				if (personpos != null) {
					final Point pScreenPts = new Point();
					project.toPixels(personpos, pScreenPts);
					if (mPersonMarker != null && !mPersonMarker.isRecycled()) {
						canvas.drawBitmap(mPersonMarker, pScreenPts.x
								- mPersonMarker.getWidth() / 2, pScreenPts.y
								- mPersonMarker.getHeight() + 5, null);
					}
				}
			}
			System.gc();
			// Returning false asks the map for no extra animation redraw.
			return false;
		}

		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
			logger.v("onTap latitude =  " + p.getLatitudeE6()
					+ "lotitude = " + p.getLongitudeE6());
			return super.onTap(p, mapView);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		logger.v("onDestory==========");
		// Null when creation returned early on invalid positions.
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(mLocationListener);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			logger.v("onKeyDown code = " + keyCode);
			// Mirrors the map_b click handler: release resources and finish, consuming the key.
			if (mMapView != null) {
				mMapView.destroyDrawingCache();
			}
			mMapView = null;
			if (mStoreMarker != null) {
				mStoreMarker.recycle();
				mStoreMarker = null;
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
