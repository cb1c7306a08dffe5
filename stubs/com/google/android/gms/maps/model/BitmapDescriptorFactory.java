/*
 * Stand-in for the Google Maps BitmapDescriptorFactory: default markers by hue in degrees.
 */
package com.google.android.gms.maps.model;

/**
 * Unlike the library, this stub has no HUE_BLUE or HUE_MAGENTA.
 */
public final class BitmapDescriptorFactory {
	public static final float HUE_RED = 0;
	public static final float HUE_ORANGE = 30;
	public static final float HUE_YELLOW = 60;
	public static final float HUE_GREEN = 120;
	public static final float HUE_CYAN = 180;
	public static final float HUE_AZURE = 210;
	public static final float HUE_VIOLET = 270;
	public static final float HUE_ROSE = 330;

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor defaultMarker(float tono) {
		return new BitmapDescriptor(tono);
	}
}
