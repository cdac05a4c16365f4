// A stand-in for Google Maps' Marker, written from the app's calls; not the vendor's code.
// Equality is identity (the app keys a HashMap by marker).
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;
	private final String title;
	private final BitmapDescriptor icon;

	/** Made by GoogleMap.addMarker. */
	public Marker(MarkerOptions options) {
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.icon = options.getIcon();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	/** The icon given in the options, or null for the default marker (read by the stand-in map). */
	public BitmapDescriptor getIcon() {
		return icon;
	}

	@Override
	public String toString() {
		return "Marker{" + title + " " + position + "}";
	}
}
