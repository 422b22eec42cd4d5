// Stand-in for the Google Maps add-on library (a renderer the device would provide), written for this project.
package com.google.android.maps;

/**
 * Empty here, so it draws nothing and tracks no location, unlike the library's overlay.
 */
public class MyLocationOverlay extends Overlay {
}
