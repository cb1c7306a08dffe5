/*
 * Robolectric tests of the Brujula compass activity. They feed orientation events through the
 * shadow SensorManager, press menu items by id and tap its demoview. They then read back what the
 * view drew through the legacy canvas shadow. The lienzo and textos helpers are shared with
 * TrackTest.
 */
package es.solrivel.gps_mapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class BrujulaTest {
	/** What the view draws, as the legacy canvas records it. */
	static ShadowLegacyCanvas lienzo(View v) {
		// Each call draws the view onto a fresh 320×470 bitmap, so the recorded history holds only
		// this one draw.
		Canvas c = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		v.draw(c);
		return Shadow.extract(c);
	}

	static String textos(View v) {
		ShadowLegacyCanvas s = lienzo(v);
		StringBuilder b = new StringBuilder();
		// Each drawn string is followed by '|', so a view that draws nothing gives the empty
		// string.
		for (int i = 0; i < s.getTextHistoryCount(); i++) b.append(s.getDrawnTextEvent(i).text).append('|');
		return b.toString();
	}

	/** Whether a compass drawing thread is still running. */
	static boolean hiloVivo() {
		// Scans every live thread's stack for a frame in DemoView.run, and is true while any
		// thread is still inside it.
		for (StackTraceElement[] pila : Thread.getAllStackTraces().values())
			for (StackTraceElement e : pila) if (e.getClassName().equals(Brujula.class.getName() + "$DemoView") && e.getMethodName().equals("run")) return true;
		return false;
	}

	@Test
	@Config(qualifiers = "w400dp-h1200dp")
	public void arrancaYGiraConElSensor() {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The orientation sensor must be added before setup, so the activity finds it when it
		// registers.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		ActivityController<Brujula> c = Robolectric.buildActivity(Brujula.class).setup();
		// Values 90, 10 and -5 reach the view as its three lines of azimuth, vertical and lateral
		// text.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_ORIENTATION)).setValues(new float[] {90, 10, -5}).build());
		assertEquals("Azimut: 90º|Vertical: 10º|Lateral: -5º|", textos(c.get().demoview));
		ShadowCanvas.TextHistoryEvent e = lienzo(c.get().demoview).getDrawnTextEvent(0);
		// The first line's baseline lies at least one text height down, so the text is not cut off
		// at the top.
		assertTrue(e.y + " " + e.paint.getTextSize(), e.y >= e.paint.getTextSize());
		c.pause();
		assertFalse(shadowOf(sm).hasListener(c.get()));
		c.resume();
		assertTrue(shadowOf(sm).hasListener(c.get()));
		c.pause().stop().destroy();
	}

	@Test
	public void menuCambiaEstiloInfoAyudaYCierra() throws Exception {
		ActivityController<Brujula> c = Robolectric.buildActivity(Brujula.class).setup();
		Brujula b = c.get();
		// Item 1 switches the compass image: the first press draws raw/brujula over a rectangle
		// painted ffffffff, the second draws raw/brujula3.
		MapaTest.menu(b, 1);
		ShadowLegacyCanvas s = lienzo(b.demoview);
		assertTrue(s.getDescription(), s.getDescription().contains("raw/brujula transformed"));
		assertEquals(0xffffffff, s.getDrawnRect(1).paint.getColor());
		MapaTest.menu(b, 1);
		assertTrue(lienzo(b.demoview).getDescription().contains("raw/brujula3 transformed"));
		MapaTest.menu(b, 2);
		// Item 2 toggles the texts; when shown again with no sensor event yet, they give an
		// azimuth of 0.
		assertEquals("", textos(b.demoview));
		MapaTest.menu(b, 2);
		assertTrue(textos(b.demoview).startsWith("Azimut: 0"));
		MapaTest.menu(b, 3);
		assertTrue(MapaTest.dialogo().startsWith("GPS-Br\u00fajula."));
		View v = b.demoview;
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
		assertEquals("Change Compass", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0).toString());
		MapaTest.menu(b, 4);
		assertTrue(b.isFinishing());
		c.pause().stop().destroy();
		// After destroy, waits up to 2 s (20 × 100 ms) for the drawing thread to end, then
		// requires it gone.
		for (int i = 0; i < 20 && hiloVivo(); i++) Thread.sleep(100);
		assertFalse(hiloVivo());
	}
}
