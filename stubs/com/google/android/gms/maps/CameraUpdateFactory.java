/*
 * Stand-in for the Google Maps CameraUpdateFactory.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	/**
	 * Unlike Google Maps, this stub works without prior map initialization; the NaN zoom makes
	 * animateCamera keep the current zoom.
	 */
	public static CameraUpdate newLatLng(LatLng punto) {
		return new CameraUpdate(punto, Float.NaN);
	}

	public static CameraUpdate newLatLngZoom(LatLng punto, float zoom) {
		return new CameraUpdate(punto, zoom);
	}
}
