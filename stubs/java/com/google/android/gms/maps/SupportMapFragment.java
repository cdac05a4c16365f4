// A stand-in for Google Maps' SupportMapFragment, written from the app's calls; not the vendor's
// code. Its view is a plain surface: a flat background with each marker's icon placed by a Web
// Mercator projection around the camera target.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MapSurface surface = new MapSurface(inflater.getContext(), map);
		map.setView(surface);
		return surface;
	}

	@Override
	public void onDestroyView() {
		map.setView(null);
		super.onDestroyView();
	}

	/**
	 * Here this always returns the one map, even before onCreateView; Google Maps' getMap can
	 * return null while the map is not ready.
	 */
	public GoogleMap getMap() {
		return map;
	}

	/** The view standing for the map. */
	static class MapSurface extends View {

		private static final int BACKGROUND = Color.rgb(0xDD, 0xE8, 0xD4);

		private final GoogleMap map;

		MapSurface(Context context, GoogleMap map) {
			super(context);
			this.map = map;
			setBackgroundColor(BACKGROUND);
		}

		private static double x(double longitude) {
			return (longitude + 180) / 360;
		}

		private static double y(double latitude) {
			double sin = Math.sin(Math.toRadians(latitude));
			return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
		}

		@Override
		@SuppressWarnings("deprecation")
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			CameraPosition camera = map.getCameraPosition();
			float density = getResources().getDisplayMetrics().density;
			double world = 256 * density * Math.pow(2, camera.zoom);
			double centerX = x(camera.target.longitude) * world;
			double centerY = y(camera.target.latitude) * world;

			for (Marker marker : map.getMarkers()) {
				LatLng p = marker.getPosition();
				int px = (int) Math.round(x(p.longitude) * world - centerX + getWidth() / 2.0);
				int py = (int) Math.round(y(p.latitude) * world - centerY + getHeight() / 2.0);
				// The app gives every marker an icon, anchored at the middle of its bottom edge.
				Drawable icon = getResources().getDrawable(marker.getIcon().getResourceId());
				int w = icon.getIntrinsicWidth();
				int h = icon.getIntrinsicHeight();
				icon.setBounds(px - w / 2, py - h, px - w / 2 + w, py);
				icon.draw(canvas);
			}
		}
	}
}
