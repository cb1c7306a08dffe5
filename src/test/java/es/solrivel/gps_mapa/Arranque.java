package es.solrivel.gps_mapa;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (README): runs each launcher activity of the manifest in Robolectric, after
 * copying the track file given as -Dpista to the app's gps_track.txt, prints what the map logged
 * and saves a PNG of each screen under target/. Kept out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {
	@Test
	public void arrancar() throws Exception {
		String pista = System.getProperty("pista", "");
		if (!pista.isEmpty()) MapaTest.fichero("gps_track.txt", MapaTest.contenido(new File(pista)));
		Intent lanzador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("es.solrivel.gps_mapa");
		for (ResolveInfo ri : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(lanzador, 0)) {
			Class<? extends Activity> clase = Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
			ActivityController<? extends Activity> c = Robolectric.buildActivity(clase, new Intent(lanzador).setClassName(ri.activityInfo.packageName, ri.activityInfo.name)).setup();
			View v = c.get().getWindow().getDecorView();
			Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
			v.draw(new Canvas(b));
			File png = new File("target", clase.getSimpleName() + ".png");
			FileOutputStream out = new FileOutputStream(png);
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println(clase.getSimpleName() + " started, screen saved to " + png);
			c.pause().stop().destroy();
		}
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("MapaStub")) System.out.println("map: " + i.msg);
	}
}
