/*
 * Stand-in for the Google Maps Projection: Web Mercator with a 256 px world at zoom 0, the
 * camera's target at the centre of the map view.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
	private final double mundo, cx, cy, medio_ancho, medio_alto;

	Projection(CameraPosition camara, int ancho, int alto) {
		mundo = 256 * Math.pow(2, camara.zoom);
		cx = x(camara.target.longitude);
		cy = y(camara.target.latitude);
		medio_ancho = ancho / 2.0;
		medio_alto = alto / 2.0;
	}

	private double x(double lon) {
		return (lon + 180) / 360 * mundo;
	}

	private double y(double lat) {
		double s = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * mundo;
	}

	public Point toScreenLocation(LatLng punto) {
		return new Point((int) Math.round(x(punto.longitude) - cx + medio_ancho), (int) Math.round(y(punto.latitude) - cy + medio_alto));
	}

	public LatLng fromScreenLocation(Point punto) {
		double x = punto.x - medio_ancho + cx;
		double y = punto.y - medio_alto + cy;
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / mundo)))), x / mundo * 360 - 180);
	}
}
