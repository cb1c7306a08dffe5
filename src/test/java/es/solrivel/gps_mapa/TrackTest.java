package es.solrivel.gps_mapa;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {
	@Test
	public void arrancaDibujandoElTrack() throws Exception {
		MapaTest.fichero("gps_track.txt", MapaTest.TRACK);
		ActivityController<Track> c = Robolectric.buildActivity(Track.class).setup();
		String t = BrujulaTest.textos(c.get().demoview);
		assertTrue(t, t.startsWith("CUMBRE|") && t.contains("250 m.|"));
		c.pause().stop().destroy();
	}
}
