/* Stand-in for Google Maps' Marker (not served): a marker GoogleMap.addMarker placed on the map. */
package com.google.android.gms.maps.model;

public class Marker {

	private final LatLng mPosition;
	private final String mTitle;

	public Marker(MarkerOptions options) {
		mPosition = options.getPosition();
		mTitle = options.getTitle();
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}
}
