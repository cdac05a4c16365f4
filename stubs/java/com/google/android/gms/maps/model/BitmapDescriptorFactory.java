// A stand-in for Google Maps' BitmapDescriptorFactory, written from the app's calls; not the
// vendor's code.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	/**
	 * Never throws here; Google Maps throws until its maps library has been initialized.
	 */
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
