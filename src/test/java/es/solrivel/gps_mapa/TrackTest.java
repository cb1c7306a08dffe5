/*
 * Robolectric tests of the Track activity, which draws the track on its demoview from a separate
 * thread. They tap icons and spots of that view at fixed pixels, drag it, press menu items and
 * answer dialogs. They then compare the texts and shapes recorded by BrujulaTest's canvas helpers.
 * arrancar writes MapaTest.TRACK to gps_track.txt and keeps the controller in c, so cerrar can
 * destroy the activity after each test; esperar polls where a change appears only once the thread
 * redraws.
 */
package es.solrivel.gps_mapa;

import static es.solrivel.gps_mapa.BrujulaTest.lienzo;
import static es.solrivel.gps_mapa.BrujulaTest.textos;
import static es.solrivel.gps_mapa.MapaTest.contenido;
import static es.solrivel.gps_mapa.MapaTest.dialogo;
import static es.solrivel.gps_mapa.MapaTest.leer;
import static es.solrivel.gps_mapa.MapaTest.menu;
import static es.solrivel.gps_mapa.MapaTest.responder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Environment;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.android.internal.view.menu.MenuBuilder;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {
	/**
	 * Track point lines: latitude, longitude, then fields the altimetry detail shows for P2 as
	 * A:260 and V:4.0, and a time stamp.
	 */
	static final String P1 = "43.3614200;-5.8493100;230;4.5;5;2026-05-01T10:00:00Z\n", P2 = "43.3714200;-5.8393100;260;4.0;5;2026-05-01T10:10:00Z\n";
	/**
	 * Tests that close the activity midway reassign c, so cerrar then closes the new one.
	 */
	ActivityController<Track> c;

	Track arrancar() throws Exception {
		MapaTest.fichero("gps_track.txt", MapaTest.TRACK);
		c = Robolectric.buildActivity(Track.class).setup();
		return c.get();
	}

	/** Destroys the activity so that its drawing thread stops. */
	@After
	public void cerrar() {
		c.pause().stop().destroy();
	}

	static void tocar(Track t, int accion, int x, int y) {
		View v = t.demoview;
		// Every event has down time 0; x and y are view pixels, with the tapped icons along y 10.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, accion, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	static void pulsar(Track t, int x, int y) {
		tocar(t, MotionEvent.ACTION_DOWN, x, y);
		tocar(t, MotionEvent.ACTION_UP, x, y);
	}

	/** Drags the track 60 px left and 40 px up. */
	static void arrastrar(Track t) {
		tocar(t, MotionEvent.ACTION_DOWN, 160, 240);
		tocar(t, MotionEvent.ACTION_MOVE, 100, 200);
		tocar(t, MotionEvent.ACTION_UP, 100, 200);
	}

	/** Waits for the drawing thread until the view's texts start with inicio. */
	static String esperar(Track t, String inicio) throws InterruptedException {
		String s = textos(t.demoview);
		// Up to 50 polls 100 ms apart, about 5 s; the last texts are returned even on a miss, so
		// the assertion shows them.
		for (int i = 0; i < 50 && !s.startsWith(inicio); i++) {
			Thread.sleep(100);
			s = textos(t.demoview);
		}
		return s;
	}

	/** The first text drawn (the track's waypoint name) and where. */
	static String primerTexto(Track t) {
		ShadowCanvas.TextHistoryEvent e = lienzo(t.demoview).getDrawnTextEvent(0);
		return e.text + " @" + e.x + "," + e.y;
	}

	@Test
	public void arrancaDibujandoElTrack() throws Exception {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		String t = textos(arrancar().demoview);
		// The texts start with the waypoint name and end with the scale bar's length.
		assertTrue(t, t.startsWith("CUMBRE|") && t.contains("250 m.|"));
		c.pause();
		assertFalse(shadowOf(sm).hasListener(c.get()));
		c.resume();
		assertTrue(shadowOf(sm).hasListener(c.get()));
		cerrar();
		// The latitude span wins the fit: the bar still measures a quarter of the width.
		MapaTest.fichero("gps_track.txt", P1 + "43.4014200;-5.8443100;260;4.0;5;2026-05-01T10:10:00Z\n");
		c = Robolectric.buildActivity(Track.class).setup();
		assertTrue(textos(c.get().demoview).endsWith("|1000 m.|"));
	}

	@Test
	public void sinCoordenadasLaAltimetriaYElMenuNoFallan() {
		c = Robolectric.buildActivity(Track.class).setup();
		Track t = c.get();
		// With no gps_track.txt these taps must not throw, and the texts fall back to zeros.
		pulsar(t, 200, 10);
		pulsar(t, 310, 440);
		String s = textos(t.demoview);
		assertTrue(s, s.startsWith("0|0|") && s.endsWith(" m.|"));
		menu(t, 5);
		assertEquals(null, shadowOf(t).getNextStartedActivity());
	}

	@Test
	public void iconosCambianLaVista() throws Exception {
		MapaTest.fichero("track_aux.txt", MapaTest.TRACK);
		Track t = arrancar();
		// Four taps on the icon at 300,10 leave the scale at 100 m.
		for (int i = 0; i < 4; i++) pulsar(t, 300, 10);
		assertEquals("CUMBRE|0|100 m.|", textos(t.demoview));
		pulsar(t, 250, 10);
		// The change from 250,10 shows only after the drawing thread redraws, hence esperar.
		assertEquals("CUMBRE|2|250 m.|", esperar(t, "CUMBRE|2|250 m.|"));
		pulsar(t, 300, 70);
		pulsar(t, 300, 70);
		assertEquals("CUMBRE|2|500 m.|", textos(t.demoview));
		pulsar(t, 200, 10);
		// The 200,10 icon adds the altimetry texts: the top altitude 260 and axis labels 0 to 200.
		assertEquals("CUMBRE|2|260|0|50|100|150|200|500 m.|", textos(t.demoview));
		pulsar(t, 200, 10);
		pulsar(t, 150, 10);
		// With the altimetry hidden again, 150,10 adds the auxiliary track's texts; 100,10 then
		// removes the waypoint names.
		assertEquals("CUMBRE|2|CUMBRE|2|500 m.|", textos(t.demoview));
		pulsar(t, 100, 10);
		assertEquals("2|2|500 m.|", textos(t.demoview));
		pulsar(t, 10, 10);
		String s = lienzo(t.demoview).getDescription();
		// The 10,10 icon switches the compass bitmap: first a 48×48 piece taken from source rect
		// 288,0, then raw/brujula2.
		assertTrue(s, !s.contains("raw/brujula2") && s.contains("at (0,0) with height=48 and width=48 taken from Rect(288, 0"));
		pulsar(t, 10, 10);
		assertTrue(lienzo(t.demoview).getDescription().contains("raw/brujula2"));
	}

	@Test
	public void arrastraYSeleccionaEnLaAltimetria() throws Exception {
		Track t = arrancar();
		// The drag moves this label by exactly -60, -40.
		assertEquals("CUMBRE @324.0,149.9237", primerTexto(t));
		arrastrar(t);
		assertTrue(primerTexto(t).startsWith("CUMBRE @264.0,109.92"));
		pulsar(t, 200, 10);
		tocar(t, MotionEvent.ACTION_DOWN, 160, 440);
		String s = textos(t.demoview);
		// With the altimetry shown, holding at 160,440 selects P2 and lists its fields,
		// coordinates and time.
		assertTrue(s, s.contains("|A:260  V:4.0  D:") && s.contains("|LAT:43.37142 LON:-5.83931|2026-05-01T10:10:00Z|"));
		tocar(t, MotionEvent.ACTION_UP, 160, 440);
	}

	@Test
	public void menuVistaCambiaTrazoYColores() throws Exception {
		Track t = arrancar();
		for (int i = 0; i < 6; i++) menu(t, 102);
		menu(t, 101);
		assertEquals(4, lienzo(t.demoview).getDrawnLine(0).paint.getStrokeWidth(), 0);
		tocar(t, MotionEvent.ACTION_DOWN, 100, 240);
		tocar(t, MotionEvent.ACTION_MOVE, 160, 240);
		// Extra draws while the finger is down and moved; the width after the drag is still 4, and
		// six 101 presses bring it down to 1.
		for (int i = 0; i < 3; i++) lienzo(t.demoview);
		tocar(t, MotionEvent.ACTION_MOVE, 100, 240);
		tocar(t, MotionEvent.ACTION_UP, 100, 240);
		assertEquals(4, lienzo(t.demoview).getDrawnLine(0).paint.getStrokeWidth(), 0);
		for (int i = 0; i < 6; i++) menu(t, 101);
		assertEquals(1, lienzo(t.demoview).getDrawnLine(0).paint.getStrokeWidth(), 0);
		menu(t, 104);
		ShadowLegacyCanvas s = lienzo(t.demoview);
		// Item 104 gives a background rectangle ffffffff and line colour ff0000c8; item 103 gives
		// a background of ff000000.
		assertEquals(0xffffffff, s.getDrawnRect(1).paint.getColor());
		assertEquals(0xff0000c8, s.getDrawnLine(0).paint.getColor());
		menu(t, 103);
		assertEquals(0xff000000, lienzo(t.demoview).getDrawnRect(1).paint.getColor());
	}

	@Test
	@Config(qualifiers = "es")
	public void detalleSoloEnElMenuEspanol() throws Exception {
		Track t = arrancar();
		Menu m = new MenuBuilder(t);
		t.onCreateOptionsMenu(m);
		// Item 105 is read from onCreateOptionsMenu under the es locale; six presses take it from
		// 3 to 1.
		assertEquals("Detalle: 3", m.findItem(105).getTitle().toString());
		for (int i = 0; i < 6; i++) menu(t, 105);
		m = new MenuBuilder(t);
		t.onCreateOptionsMenu(m);
		assertEquals("Detalle: 1", m.findItem(105).getTitle().toString());
	}

	@Test
	public void cargaYBorraElTrackDeReferencia() throws Exception {
		MapaTest.tarjeta("ref.txt", P1 + "COLLADO\n" + "Ruta del collado, descargada de la web el 1 de mayo\n" + P2);
		// Item 1 lists the root ref.txt first and Bluetooth/ref.txt second; the root file has an
		// extra free-text line after its waypoint name.
		MapaTest.tarjeta("Bluetooth/ref.txt", P1 + "REFUGIO\n" + P2);
		Track t = arrancar();
		pulsar(t, 150, 10);
		menu(t, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("REFUGIO|2|CUMBRE|2|250 m.|", esperar(t, "REFUGIO"));
		assertEquals(P1 + "REFUGIO\n" + P2, leer("track_aux.txt"));
		menu(t, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("COLLADO|2|CUMBRE|2|250 m.|", esperar(t, "COLLADO"));
		menu(t, 2);
		Thread.sleep(500);
		// Item 2 drops the reference: its texts go and track_aux.txt is emptied, checked after a
		// 500 ms wait.
		assertEquals("0|CUMBRE|2|250 m.|", textos(t.demoview));
		assertEquals("", leer("track_aux.txt"));
	}

	@Test
	public void guardaPartesDelTrackEnLaTarjeta() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Track t = arrancar();
		File raiz = Environment.getExternalStorageDirectory();
		menu(t, 11);
		responder("inicio");
		// With the view at the start, item 11 saves just P1; item 13 saves the lines reversed.
		assertEquals(P1, contenido(new File(raiz, "inicio.txt")));
		menu(t, 13);
		responder("reves");
		assertEquals(P2 + "CUMBRE\n" + P1, contenido(new File(raiz, "reves.txt")));
		menu(t, 14);
		responder("FUENTE");
		// Item 14 inserts the new waypoint name right after the current point, P1 here.
		assertEquals(P1 + "FUENTE\nCUMBRE\n" + P2, leer("gps_track.txt"));
		menu(t, 15);
		responder("vista");
		assertEquals(P1 + "FUENTE\nCUMBRE\n" + P2, contenido(new File(raiz, "vista.txt")));
		pulsar(t, 200, 10);
		pulsar(t, 160, 440);
		// After P2 is selected in the altimetry, item 12 saves the lines after P1, and item 14
		// then adds its name after P2.
		menu(t, 12);
		responder("final");
		assertEquals("FUENTE\nCUMBRE\n" + P2, contenido(new File(raiz, "final.txt")));
		menu(t, 14);
		responder("COLLADO");
		assertEquals(P1 + "FUENTE\nCUMBRE\n" + P2 + "COLLADO\n", leer("gps_track.txt"));
	}

	@Test
	public void cotaBaseDeLaAltimetria() throws Exception {
		Track t = arrancar();
		pulsar(t, 200, 10);
		menu(t, 4);
		responder("abc");
		// Item 4 sets the altimetry base: 'abc' leaves 0 with steps of 50, while 200 gives steps
		// of 10 up to 250.
		assertTrue(textos(t.demoview).endsWith("|260|0|50|100|150|200|250 m.|"));
		menu(t, 4);
		responder("200");
		assertTrue(textos(t.demoview).endsWith("|260|200|210|220|230|240|250|250 m.|"));
	}

	@Test
	public void coordenadasHomeAyudaMenuYCierre() throws Exception {
		MapaTest.fichero("gps.cfg", "43.5\n-5.7\n");
		Track t = arrancar();
		menu(t, 5);
		// Item 5 opens a geo: URI at the track start; item 8 opens one at HOME from gps.cfg, with
		// the longitude widened from float.
		assertTrue(shadowOf(t).getNextStartedActivity().getData().toString().startsWith("geo:43.3614196"));
		menu(t, 8);
		assertTrue(shadowOf(t).getNextStartedActivity().getData().toString().startsWith("geo:43.5,-5.6999998"));
		menu(t, 7);
		float[] d = new float[1];
		Location.distanceBetween(43.36142f, -5.84931f, 43.5f, -5.7f, d);
		// Item 7 ends with the float start-to-HOME distance from distanceBetween, followed by
		// '.metros'.
		assertTrue(dialogo(), dialogo().endsWith(" (HOME)\n" + d[0] + ".metros"));
		menu(t, 6);
		assertTrue(dialogo().contains("nueva coordenada HOME:\n43.3614196"));
		// Item 6 moves HOME to the track start and writes it to gps.cfg.
		assertTrue(leer("gps.cfg").startsWith("43.3614196"));
		menu(t, 3);
		assertTrue(dialogo().startsWith("GPS-TRACK."));
		pulsar(t, 310, 200);
		assertEquals("View Parameters >", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0).toString());
		menu(t, 99);
		assertTrue(t.isFinishing());
	}

	@Test
	public void alCerrarGuardaHomeYVista() throws Exception {
		MapaTest.fichero("gps.cfg", "43.5\n-5.7\n");
		Track t = arrancar();
		pulsar(t, 300, 10);
		arrastrar(t);
		String vista = primerTexto(t) + textos(t.demoview);
		cerrar();
		Thread.sleep(500);
		t = arrancar();
		assertEquals(vista, primerTexto(t) + textos(t.demoview));
		// Closing wrote HOME back to gps.cfg, with its longitude widened from float.
		assertTrue(leer("gps.cfg").startsWith("43.5\n-5.6999998"));
	}
}
