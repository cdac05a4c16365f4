// A stand-in for Google Maps' BitmapDescriptor, written from the app's calls; not the vendor's code.
// It only remembers the drawable resource a marker icon comes from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	/** The drawable resource of the icon (read by the stand-in map to draw the marker). */
	public int getResourceId() {
		return resourceId;
	}
}
