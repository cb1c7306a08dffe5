/*
 * Stand-in for the Google Maps GoogleMap, which no registry serves here. It keeps the camera, the
 * markers and the lines that the app hands it, writes each change to the log under the tag
 * "MapaStub" so what the map shows can be read, and passes the taps of its view to the listeners.
 * It loads and renders no map tiles.
 */
package com.google.android.gms.maps;

import android.util.Log;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;
	static final String TAG = "MapaStub";

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	final SupportMapFragment.VistaMapa vista;
	final List<MarkerOptions> marcadores = new ArrayList<MarkerOptions>();
	final List<PolylineOptions> lineas = new ArrayList<PolylineOptions>();
	OnMapClickListener clic;
	OnMapLongClickListener clic_largo;
	private CameraPosition camara = new CameraPosition(new LatLng(0, 0), 2);

	GoogleMap(SupportMapFragment.VistaMapa vista) {
		this.vista = vista;
	}

	public void setMapType(int tipo) {
		Log.i(TAG, "tipo " + tipo);
	}

	public void setTrafficEnabled(boolean trafico) {
		Log.i(TAG, "trafico " + trafico);
	}

	public void clear() {
		marcadores.clear();
		lineas.clear();
		Log.i(TAG, "clear");
		vista.invalidate();
	}

	public void addMarker(MarkerOptions mo) {
		marcadores.add(mo);
		Log.i(TAG, "marcador " + mo.getTitle() + " @" + mo.getPosition());
		vista.invalidate();
	}

	public void addPolyline(PolylineOptions po) {
		lineas.add(po);
		Log.i(TAG, "linea #" + Integer.toHexString(po.getColor()) + " " + po.getPoints());
		vista.invalidate();
	}

	public void animateCamera(CameraUpdate cu) {
		camara = new CameraPosition(cu.destino, Float.isNaN(cu.zoom) ? camara.zoom : cu.zoom);
		Log.i(TAG, "camara " + camara.target + " zoom " + camara.zoom);
		vista.invalidate();
	}

	public CameraPosition getCameraPosition() {
		return camara;
	}

	public Projection getProjection() {
		return new Projection(camara, vista.getWidth(), vista.getHeight());
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		clic = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		clic_largo = listener;
	}
}
