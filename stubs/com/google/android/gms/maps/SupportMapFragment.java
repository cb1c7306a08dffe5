/*
 * Stand-in for the Google Maps SupportMapFragment: its view is the map. A tap calls the map's
 * click listener and a press held past the long-press time its long-click listener, each with the
 * LatLng under the finger. The view draws the lines and markers on a plain background, no tiles.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Unlike the real fragment, the view draws no tiles: lines are plain segments and markers white
 * dots with their titles always shown, on dark gray. Touches never pan or zoom the camera and only
 * fire the click and long-click listeners.
 */
public class SupportMapFragment extends Fragment {
	private GoogleMap mapa;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		VistaMapa vista = new VistaMapa(getActivity());
		mapa = new GoogleMap(vista);
		vista.mapa = mapa;
		return vista;
	}

	/**
	 * Null until onCreateView has run.
	 */
	public GoogleMap getMap() {
		return mapa;
	}

	static class VistaMapa extends View {
		GoogleMap mapa;
		private float x, y;
		private boolean largo;
		private final Runnable pulsacion_larga = new Runnable() {
			public void run() {
				largo = true;
				if (mapa.clic_largo != null) mapa.clic_largo.onMapLongClick(bajo_el_dedo());
			}
		};

		VistaMapa(Context context) {
			super(context);
			setBackgroundColor(Color.DKGRAY);
		}

		private LatLng bajo_el_dedo() {
			return mapa.getProjection().fromScreenLocation(new Point((int) x, (int) y));
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				x = event.getX();
				y = event.getY();
				largo = false;
				postDelayed(pulsacion_larga, ViewConfiguration.getLongPressTimeout());
				break;
			case MotionEvent.ACTION_UP:
				removeCallbacks(pulsacion_larga);
				if (!largo && mapa.clic != null) mapa.clic.onMapClick(bajo_el_dedo());
				break;
			case MotionEvent.ACTION_CANCEL:
				removeCallbacks(pulsacion_larga);
				break;
			}
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			Projection proj = mapa.getProjection();
			Paint p = new Paint();
			p.setAntiAlias(true);
			for (PolylineOptions po : mapa.lineas) {
				p.setColor(po.getColor());
				p.setStrokeWidth(po.getWidth());
				Point anterior = null;
				for (LatLng ll : po.getPoints()) {
					Point punto = proj.toScreenLocation(ll);
					if (anterior != null) canvas.drawLine(anterior.x, anterior.y, punto.x, punto.y, p);
					anterior = punto;
				}
			}
			p.setColor(Color.WHITE);
			p.setTextSize(14);
			for (MarkerOptions mo : mapa.marcadores) {
				Point punto = proj.toScreenLocation(mo.getPosition());
				canvas.drawCircle(punto.x, punto.y, 5, p);
				if (mo.getTitle() != null) canvas.drawText(mo.getTitle(), punto.x + 7, punto.y, p);
			}
		}
	}
}
