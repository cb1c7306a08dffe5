/*
 * Stand-in for the Google Maps MarkerOptions.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	private LatLng posicion;
	private String titulo;

	public MarkerOptions position(LatLng posicion) {
		this.posicion = posicion;
		return this;
	}

	public MarkerOptions title(String titulo) {
		this.titulo = titulo;
		return this;
	}

	// The stand-in draws every marker alike, so the icon is not kept.
	public MarkerOptions icon(BitmapDescriptor icono) {
		return this;
	}

	public LatLng getPosition() {
		return posicion;
	}

	public String getTitle() {
		return titulo;
	}
}
