package es.solrivel.gps_mapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MapaTest {
	static final String TRACK = "43.3614200;-5.8493100;230;4.5;5;2026-05-01T10:00:00Z\nCUMBRE\n43.3714200;-5.8393100;260;4.0;5;2026-05-01T10:10:00Z\n";

	static void fichero(String nombre, String texto) throws Exception {
		OutputStreamWriter w = new OutputStreamWriter(RuntimeEnvironment.getApplication().openFileOutput(nombre, Context.MODE_PRIVATE));
		w.write(texto);
		w.close();
	}

	static List<String> mapaLog() {
		List<String> l = new ArrayList<String>();
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("MapaStub")) l.add(i.msg);
		return l;
	}

	@Test
	public void arrancaDibujandoElTrack() throws Exception {
		fichero("gps_track.txt", TRACK);
		mapa m = Robolectric.buildActivity(mapa.class).setup().get();
		String log = mapaLog().toString();
		assertTrue(log, log.contains("linea #ffffff00 [43.3614"));
		assertTrue(log, log.contains("marcador INICIO @43.3614"));
		assertTrue(log, log.contains("marcador CUMBRE @43.3614"));
		assertTrue(log, log.contains("marcador FIN @43.3714"));
		assertEquals(43.3714, m.mapa_2.getCameraPosition().target.latitude, 1e-4);
	}
}
