// A stand-in for Google Maps' GoogleMap, written from the app's calls; not the vendor's code.
// Nothing is fetched or rendered: the map keeps its markers and camera position, and its
// fragment's view draws them plainly. showInfoWindow and clickInfoWindow play what a user's tap
// on a marker and on its info window would do.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2f).build();
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	/** The fragment's view showing this map, redrawn on changes; null while it has none. */
	private View view;

	GoogleMap() {
	}

	void setView(View view) {
		this.view = view;
	}

	private void redraw() {
		if (view != null) {
			view.invalidate();
		}
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		this.infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		this.onInfoWindowClickListener = listener;
	}

	/** Moves the camera at once (there is nothing to animate). */
	public void animateCamera(CameraUpdate update) {
		this.cameraPosition = update.position;
		redraw();
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		redraw();
		return marker;
	}

	/** Removes every marker. */
	public void clear() {
		markers.clear();
		redraw();
	}

	/** The markers on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(markers));
	}

	/** The stand-in draws no location layer. */
	public void setMyLocationEnabled(boolean enabled) {
	}

	/**
	 * Plays a tap on a marker: returns the info window view the adapter gives (getInfoWindow, or
	 * else getInfoContents), or null when the marker is not on the map or the adapter gives none.
	 */
	public View showInfoWindow(Marker marker) {
		if (infoWindowAdapter == null || !markers.contains(marker)) {
			return null;
		}
		View window = infoWindowAdapter.getInfoWindow(marker);
		if (window == null) {
			window = infoWindowAdapter.getInfoContents(marker);
		}
		return window;
	}

	/** Plays a tap on a marker's info window: calls the click listener if the marker is on the map. */
	public void clickInfoWindow(Marker marker) {
		if (onInfoWindowClickListener != null && markers.contains(marker)) {
			onInfoWindowClickListener.onInfoWindowClick(marker);
		}
	}
}
