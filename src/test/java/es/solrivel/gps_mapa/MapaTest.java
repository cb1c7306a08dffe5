/*
 * Robolectric tests of the mapa activity against the GoogleMap stub, which logs each map change
 * under the tag MapaStub; the helpers read that log back as the map's visible state. Each test
 * first writes the app-private files the activity reads at start, or files on external storage. It
 * then launches, presses menu items by id, touches the map fragment's view and answers dialogs,
 * idling the main looper after each step so posted work has run. BrujulaTest and TrackTest reuse
 * these static helpers.
 */
package es.solrivel.gps_mapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.os.Environment;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.android.internal.view.menu.MenuBuilder;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapaTest {
	/**
	 * Two track points with the waypoint name CUMBRE on its own line after the first; the tests
	 * expect INICIO and CUMBRE markers at latitude 43.3614 and FIN at 43.3714.
	 */
	static final String TRACK = TrackTest.P1 + "CUMBRE\n" + TrackTest.P2;
	/**
	 * Auxiliary track of two points; go-to items 4 and 5 expect its latitudes 42.1 and 42.2.
	 */
	static final String AUX = "42.1000000;-6.1000000;500;3.0;5;2026-05-02T10:00:00Z\n42.2000000;-6.2000000;510;3.0;5;2026-05-02T10:10:00Z\n";
	/**
	 * Prefixes of the stub's polyline log line: 'linea #', the colour in hex, then the printed
	 * point list; one prefix per track colour checked.
	 */
	static final String AMARILLO = "linea #ffffff00 [", CIAN = "linea #ff00ffff [", ROJO = "linea #ffff0000 [", VERDE = "linea #ff32ff00 [";

	/**
	 * Overwrites the app-private file that the activity reads, through openFileOutput with
	 * MODE_PRIVATE.
	 */
	static void fichero(String nombre, String texto) throws Exception {
		OutputStreamWriter w = new OutputStreamWriter(RuntimeEnvironment.getApplication().openFileOutput(nombre, Context.MODE_PRIVATE));
		w.write(texto);
		w.close();
	}

	static String contenido(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	static String leer(String nombre) throws Exception {
		return contenido(RuntimeEnvironment.getApplication().getFileStreamPath(nombre));
	}

	static File tarjeta(String nombre, String texto) throws Exception {
		// Marks external storage as mounted first; with a null text only the parent folders are
		// made, and the File is returned for the activity to write.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File f = new File(Environment.getExternalStorageDirectory(), nombre);
		f.getParentFile().mkdirs();
		if (texto != null) {
			FileOutputStream out = new FileOutputStream(f);
			out.write(texto.getBytes("UTF-8"));
			out.close();
		}
		return f;
	}

	static List<String> mapaLog() {
		List<String> l = new ArrayList<String>();
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("MapaStub")) l.add(i.msg);
		return l;
	}

	/** What the map shows now: the log since its last clear. */
	static String enMapa() {
		List<String> l = mapaLog();
		// lastIndexOf gives -1 when nothing has been cleared yet, so the sublist then starts at 0
		// and the whole log counts.
		return l.subList(l.lastIndexOf("clear") + 1, l.size()).toString();
	}

	static String ultimo(String prefijo) {
		String r = null;
		// r keeps being overwritten, so the result is the latest matching message, or null if none
		// matches.
		for (String s : mapaLog()) if (s.startsWith(prefijo)) r = s;
		return r;
	}

	static mapa arrancar() {
		return Robolectric.buildActivity(mapa.class).setup().get();
	}

	static void menu(android.app.Activity a, int id) {
		shadowOf(a).clickMenuItem(id);
		// Runs what the click posted, such as toasts, dialogs and redraws, before the caller
		// asserts.
		ShadowLooper.idleMainLooper();
	}

	static void tocar(mapa m, int x, int y, long ms) {
		View v = m.getSupportFragmentManager().findFragmentById(R.id.map).getView();
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the looper clock by ms between down and up makes the hold time count: the
		// tests use 600 ms for a long press and 0 for a plain tap.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
		v.dispatchTouchEvent(MotionEvent.obtain(0, ms, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	static String dialogo() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void responder(String texto) {
		// Assumes the latest dialog's custom view is an EditText; sets the answer, presses the
		// positive button and idles so the answer is applied.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(texto);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static String etiqueta(mapa m, int id) {
		// Only onPrepareOptionsMenu runs, on an empty MenuBuilder, so the item must be added
		// there; for an id it does not add, findItem gives null and getTitle throws.
		Menu menu = new MenuBuilder(m);
		m.onPrepareOptionsMenu(menu);
		return menu.findItem(id).getTitle().toString();
	}

	static int distancia(LatLng a, LatLng b) {
		float[] d = new float[1];
		// Metres between two points, truncated to int, as the distance dialogs print them.
		Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, d);
		return (int) d[0];
	}

	@Test
	public void arrancaDibujandoElTrack() throws Exception {
		fichero("gps_track.txt", TRACK);
		mapa m = arrancar();
		String log = enMapa();
		assertTrue(log, log.contains(AMARILLO + "43.3614"));
		assertTrue(log, log.contains("marcador INICIO @43.3614"));
		// The waypoint name follows the first point, so its marker shares that point's latitude.
		assertTrue(log, log.contains("marcador CUMBRE @43.3614"));
		assertTrue(log, log.contains("marcador FIN @43.3714"));
		assertEquals(43.3714, m.mapa_2.getCameraPosition().target.latitude, 1e-4);
	}

	@Test
	public void cambiaTipoDeMapaYTrafico() {
		mapa m = arrancar();
		// Pairs of menu id and the map type the stub then logs.
		int[][] tipos = {{101, 1}, {103, 2}, {104, 3}, {102, 4}};
		for (int[] t : tipos) {
			menu(m, t[0]);
			assertEquals("tipo " + t[1], ultimo("tipo"));
		}
		// After item 106 the last logged type is still 4, and a toast reports the change.
		menu(m, 106);
		assertEquals("tipo 4", ultimo("tipo"));
		assertEquals("Cambiando tipo de mapa...", ShadowToast.getTextOfLatestToast());
		menu(m, 209);
		assertEquals("trafico true", ultimo("trafico"));
		assertEquals("Traffic Info (ON)", etiqueta(m, 209));
		menu(m, 209);
		assertEquals("trafico false", ultimo("trafico"));
	}

	@Test
	public void vaAlInicioFinHomeYAuxiliar() throws Exception {
		fichero("gps_track.txt", TRACK);
		fichero("track_aux.txt", AUX);
		// In mapa.cfg the second line is the zoom and the last three switch my, auxiliary and
		// follow tracks, as guardaYRecuperaElEstado shows; gps.cfg starts with the HOME latitude
		// and longitude.
		fichero("mapa.cfg", "1\n12\nON\nON\nOFF\n");
		fichero("gps.cfg", "43.5\n-5.9\nPUBLI_SI\nBluetooth\n");
		mapa m = arrancar();
		// Items 1 to 5 go to the track start, track end, HOME, auxiliary start and auxiliary end;
		// each keeps zoom 12 from mapa.cfg.
		double[][] destinos = {{1, 43.3614}, {2, 43.3714}, {3, 43.5}, {4, 42.1}, {5, 42.2}};
		for (double[] d : destinos) {
			menu(m, (int) d[0]);
			assertEquals(d[1], m.mapa_2.getCameraPosition().target.latitude, 1e-4);
			assertEquals(12, m.mapa_2.getCameraPosition().zoom, 0);
		}
		assertTrue(enMapa().contains("marcador HOME @43.5,-5.9"));
	}

	@Test
	public void sinTrackAuxiliarAvisa() {
		mapa m = arrancar();
		// Without track_aux.txt, items 4, 5 and 305 each give the same warning toast.
		for (int id : new int[] {4, 5, 305}) {
			ShadowToast.reset();
			menu(m, id);
			assertEquals("El track AUXILIAR no est\u00e1 VISIBLE", ShadowToast.getTextOfLatestToast());
		}
		// No item moved the camera from the stub's starting target 0,0.
		assertEquals(0, m.mapa_2.getCameraPosition().target.latitude, 0);
		menu(m, 304);
		assertTrue(dialogo(), dialogo().endsWith("DISTANCIA: 0 m"));
	}

	@Test
	public void activaYDesactivaTracks() throws Exception {
		fichero("gps_track.txt", TRACK);
		fichero("track_aux.txt", AUX);
		fichero("track_seguimiento.txt", "40.0000000;-3.0000000;600;3.0;5;2026-05-03T10:00:00Z\n40.1000000;-3.1000000;600;3.0;5;2026-05-03T10:10:00Z\n");
		mapa m = arrancar();
		assertTrue(enMapa().contains(AMARILLO));
		// Items 7, 8 and 9 turn my track off and turn the auxiliary and follow tracks on.
		menu(m, 7);
		menu(m, 8);
		menu(m, 9);
		String log = enMapa();
		assertFalse(log, log.contains(AMARILLO));
		// The auxiliary start logs as 42.09…, not 42.1.
		assertTrue(log, log.contains(CIAN + "42.09") && log.contains(ROJO + "40.0"));
		assertEquals("My Track (OFF)", etiqueta(m, 7));
		assertEquals("Auxiliar Track (ON)", etiqueta(m, 8));
		assertEquals("Follow Track (ON)", etiqueta(m, 9));
		menu(m, 8);
		assertFalse(enMapa().contains(CIAN));
		assertEquals("Auxiliar Track (OFF)", etiqueta(m, 8));
	}

	@Test
	public void pintaLaEscalaYDaSuAncho() throws Exception {
		fichero("gps_track.txt", TRACK);
		mapa m = arrancar();
		menu(m, 22);
		// Item 22 adds a scale marker titled 999 or 1000 m (the pair allows for rounding) and a
		// polyline of colour ffffffff.
		assertTrue(enMapa(), enMapa().matches(".*marcador (999|1000) m @.*linea #ffffffff \\[.*"));
		assertEquals("Draw Scale (ON)", etiqueta(m, 22));
		menu(m, 204);
		Projection p = m.mapa_2.getProjection();
		// Expected screen width: the metres between x 10 and x pancho at y 60 under the same stub
		// projection, shown in km.
		int ancho = distancia(p.fromScreenLocation(new Point(10, 60)), p.fromScreenLocation(new Point(m.pancho, 60)));
		assertTrue(dialogo(), dialogo().startsWith("Ancho de la Pantalla " + ancho / 1000.0F + " km.\nAncho de la Escala "));
		assertTrue(dialogo(), dialogo().matches("(?s).*Escala (999|1000).0 m.*"));
		menu(m, 22);
		assertFalse(enMapa().contains("linea #ffffffff"));
	}

	@Test
	public void trackAManoAlzadaSeGrabaBorraYCarga() throws Exception {
		// Track opened and closed before mapa ever wrote gps.cfg: mapa keeps its tracks folder.
		Robolectric.buildActivity(Track.class).setup().pause().stop().destroy();
		// Only the path is made; saving under the name ruta must create this file in the Bluetooth
		// folder.
		File ruta = tarjeta("Bluetooth/ruta.txt", null);
		mapa m = arrancar();
		menu(m, 601);
		assertEquals("Marca en el MAPA los puntos con PULSACIONES LARGAS.", ShadowToast.getTextOfLatestToast());
		// Two 600 ms long presses add two freehand points, drawn as one green polyline.
		tocar(m, 100, 200, 600);
		tocar(m, 200, 300, 600);
		assertTrue(enMapa().matches(".*" + VERDE.replace("[", "\\[") + "[^\\]]+, [^\\]]+\\].*"));
		menu(m, 602);
		responder("ruta");
		assertEquals("ruta.txt GRABADO", ShadowToast.getTextOfLatestToast());
		assertEquals(2, Files.readAllLines(ruta.toPath()).size());
		menu(m, 604);
		// Confirming item 604 leaves the freehand line with an empty point list; item 603 then
		// loads ruta back.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(enMapa().contains(VERDE + "]"));
		menu(m, 603);
		responder("ruta");
		assertFalse(enMapa().contains(VERDE + "]"));
		assertTrue(enMapa().contains(VERDE));
		menu(m, 605);
		assertTrue(dialogo().startsWith("GPS-TRACK Plus."));
	}

	@Test
	public void calculaDistancias() throws Exception {
		fichero("gps_track.txt", TRACK);
		fichero("track_aux.txt", "42.5000000;-6.5000000;500;3.0;5;2026-05-02T09:50:00Z\n" + AUX);
		mapa m = arrancar();
		menu(m, 303);
		assertEquals("Marca primero los puntos", ShadowToast.getTextOfLatestToast());
		Projection p = m.mapa_2.getProjection();
		menu(m, 301);
		// Items 301 and 302 each precede the tap that sets one end of the measure.
		tocar(m, 100, 200, 0);
		menu(m, 302);
		tocar(m, 200, 300, 0);
		menu(m, 303);
		// The expected distance is between the two tapped pixels, under the projection taken
		// before the taps.
		int d = distancia(p.fromScreenLocation(new Point(100, 200)), p.fromScreenLocation(new Point(200, 300)));
		assertTrue(dialogo(), d > 0 && dialogo().endsWith("DISTANCIA: " + d + " m"));
		menu(m, 304);
		d = distancia(new LatLng(43.36142f, -5.84931f), new LatLng(43.37142f, -5.83931f));
		assertTrue(dialogo(), dialogo().endsWith("DISTANCIA: " + d + " m"));
		// Item 8 turns the auxiliary track on; 305 then measures from its extra first point at
		// 42.5 to its last point.
		menu(m, 8);
		menu(m, 305);
		d = distancia(new LatLng(42.5, -6.5), new LatLng(42.2f, -6.2f));
		assertTrue(dialogo(), dialogo().endsWith("DISTANCIA: " + d + " m"));
		menu(m, 306);
		assertTrue(dialogo().contains("\nDISTANCIAS\n"));
	}
	@Test
	public void homeSobreElMapaConservaLasLineasDeTrack() throws Exception {
		fichero("gps.cfg", "1.0\n2.0\nPUBLI_NO\nMisTracks\n-50\n480\n1.0E-5\n2.0E-5\n");
		mapa m = arrancar();
		// Item 211 makes the next tap set HOME at the tapped point.
		menu(m, 211);
		tocar(m, 100, 200, 0);
		LatLng home = m.mapa_2.getProjection().fromScreenLocation(new Point(100, 200));
		assertTrue(enMapa().contains("marcador HOME:\n" + (home.latitude + "").substring(0, 9)));
		// gps.cfg gets the new HOME in its first two lines and keeps the six lines after them
		// unchanged.
		assertEquals(home.latitude + "\n" + home.longitude + "\nPUBLI_NO\nMisTracks\n-50\n480\n1.0E-5\n2.0E-5\n", leer("gps.cfg"));
		fichero("gps.cfg", "1.0\n2.0\nPUBLI_SI\nBluetooth\n");
		m = arrancar();
		menu(m, 211);
		tocar(m, 100, 200, 0);
		// With a four-line gps.cfg, the rewrite still has four lines.
		assertEquals(4, leer("gps.cfg").split("\n").length);
	}

	@Test
	public void utiles() throws Exception {
		tarjeta("a.txt", "41.0000000;-4.0000000;700;0.0;5;2026-05-04T10:00:00Z\n");
		tarjeta("Bluetooth/b.gpx", "<gpx><trk><trkseg>\n<trkpt lat=\"41.123456\" lon=\"-4.654321\"><ele>300</ele></trkpt>\n</trkseg></trk></gpx>\n");
		tarjeta("wp.txt", "40.5000000;-3.5000000;0;0.0;5;2026-05-04T10:00:00Z\n40.6000000;-3.6000000;0;0.0;5;2026-05-04T10:00:00Z\n");
		File raiz = Environment.getExternalStorageDirectory();
		mapa m = arrancar();
		menu(m, 210);
		assertEquals(Brujula.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		menu(m, 202);
		responder("43.3;-5.8");
		// Item 202 takes 'lat;lon', places a marker titled with the input and moves the camera
		// there; a space-separated input is refused with a toast.
		assertTrue(enMapa().contains("marcador 43.3;-5.8 @43.29"));
		assertEquals(43.3, m.mapa_2.getCameraPosition().target.latitude, 1e-4);
		menu(m, 202);
		responder("43.3 -5.8");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Revisa Coordenada introducida."));
		menu(m, 208);
		String log = enMapa();
		// Item 208 marks the files found on storage: the txt at the root is titled with its full
		// path, the gpx in Bluetooth with its name.
		assertTrue(log, log.contains("marcador " + raiz + "/a.txt @41.0,-4.0"));
		assertTrue(log, log.contains("marcador b.gpx @41.12345"));
		menu(m, 203);
		assertTrue(enMapa().contains("marcador LEON @42.5993,-5.5674"));
		menu(m, 201);
		log = enMapa();
		// Item 201 marks the points of wp.txt; the second shows float values widened to double.
		assertTrue(log, log.contains("marcador 40.5,-3.5 @40.5,-3.5") && log.contains("marcador 40.599998474121094,-3.5999999046325684 @"));
		menu(m, 205);
		assertTrue(dialogo().contains("\nUTILES\n"));
	}

	@Test
	public void ayudaCierreYPulsaciones() {
		mapa m = arrancar();
		menu(m, 10);
		assertTrue(dialogo().startsWith("GPS-TRACK Plus."));
		tocar(m, 100, 200, 600);
		LatLng p = m.mapa_2.getProjection().fromScreenLocation(new Point(100, 200));
		// A 600 ms press reports the point's latitude, longitude and pixel position in a toast.
		assertEquals("Latitud: " + p.latitude + "\nLongitud: " + p.longitude + "\n(X: 100 , Y: 200)", ShadowToast.getTextOfLatestToast());
		// A tap 5 px inside the right edge, pancho, opens a list dialog.
		tocar(m, m.pancho - 5, 200, 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("Change MAP type >", d.getListView().getAdapter().getItem(0).toString());
		menu(m, 11);
		assertTrue(m.isFinishing());
	}

	@Test
	public void guardaYRecuperaElEstado() throws Exception {
		fichero("gps_track.txt", TRACK);
		fichero("track_aux.txt", AUX);
		fichero("mapa.cfg", "3\n15.0\nOFF\nON\nOFF\n");
		org.robolectric.android.controller.ActivityController<mapa> c = Robolectric.buildActivity(mapa.class).setup();
		assertEquals("tipo 3", ultimo("tipo"));
		assertEquals(15, c.get().mapa_2.getCameraPosition().zoom, 0);
		assertTrue(enMapa().contains(CIAN) && !enMapa().contains(AMARILLO));
		menu(c.get(), 101);
		menu(c.get(), 9);
		// Pausing writes mapa.cfg: after item 101 the first line is 0, and after item 9 the follow
		// track is ON.
		c.pause();
		assertEquals("0\n15.0\nOFF\nON\nON\n", leer("mapa.cfg"));
		// Clearing the log leaves only the next launch's messages for ultimo and enMapa.
		ShadowLog.clear();
		arrancar();
		assertEquals("tipo 1", ultimo("tipo"));
		assertTrue(enMapa().contains(CIAN) && enMapa().contains(ROJO));
	}
}
