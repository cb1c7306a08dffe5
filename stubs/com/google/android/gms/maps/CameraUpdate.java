/*
 * Stand-in for the Google Maps CameraUpdate: where the camera goes, and its zoom (NaN keeps the
 * current one).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	final LatLng destino;
	final float zoom;

	CameraUpdate(LatLng destino, float zoom) {
		this.destino = destino;
		this.zoom = zoom;
	}
}
