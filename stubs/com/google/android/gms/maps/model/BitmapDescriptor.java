/*
 * Stand-in for the Google Maps BitmapDescriptor: a default marker of one hue.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	final float tono;

	BitmapDescriptor(float tono) {
		this.tono = tono;
	}
}
