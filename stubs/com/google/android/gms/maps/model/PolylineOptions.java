/*
 * Stand-in for the Google Maps PolylineOptions.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub has no addAll, geodesic, zIndex or visible options.
 */
public final class PolylineOptions {
	private final List<LatLng> puntos = new ArrayList<LatLng>();
	private float ancho = 10;
	private int color = 0xff000000;

	public PolylineOptions add(LatLng punto) {
		puntos.add(punto);
		return this;
	}

	public PolylineOptions width(float ancho) {
		this.ancho = ancho;
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public List<LatLng> getPoints() {
		return puntos;
	}

	public float getWidth() {
		return ancho;
	}

	public int getColor() {
		return color;
	}
}
