/*
 * Shows stored GPS tracks on a Google map and offers menu tools for map type, traffic, jumping to
 * track ends or a home point, straight-line distances, a scale bar, hand-drawn tracks and a map of
 * every track file's first point. File readers put each track's whole text into a String field,
 * mostrarTrack parses those newline-separated "lat;lon;alt;speed;..." records into polylines and
 * markers, and Pinta_tracks clears the map and redraws each layer whose flag is on. Several menu
 * items only arm a flag (p1, p2, home), and the next short tap on the map completes that pick. Map
 * type, zoom and three layer flags go to mapa.cfg on pause and destroy and are read back on
 * resume. The home point, a PUBLI flag and the tracks folder are kept in gps.cfg.
 */
package es.solrivel.gps_mapa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class mapa extends FragmentActivity {

	 /**
	  * The map taken from the fragment in onCreate; every drawing, camera and projection call in
	  * this class goes through it.
	  */
	 GoogleMap mapa_2;
	 Menu menu;
	 /**
	  * Built once in onCreate and started by menu item 210.
	  */
	 Intent in_brujula;
	 /**
	  * Set by Estado_SD just before an external-storage write; Grabar_fichero_sd writes only when
	  * both are true.
	  */
	 boolean tarjetaDisponible=false;
   	 boolean tarjetaEscritura=false;
   	 /**
   	  * True when the "idioma" string resource is exactly "ES"; it picks CreateMenu over
   	  * CreateMenu_EN for both menus.
   	  */
   	 boolean idioma_esp=false;
	 int vista=0;
	 double la_home;
	 double lo_home;
	 /**
	  * Start and end of the main track, written only by mostrarTrack(1); they stay 0 until a main
	  * track with points has been drawn, so items 1, 2 and 304 then use (0,0).
	  */
	 double lat_ini=0, lat_fin=0, lon_ini=0, lon_fin=0;
	 /**
	  * Same as above for the auxiliary track, written only by mostrarTrack(2).
	  */
	 double lat_ini_aux=0, lat_fin_aux=0, lon_ini_aux=0, lon_fin_aux=0;
	 /**
	  * One visibility flag per layer, read by Pinta_tracks; only pinta_track, pinta_track_aux and
	  * pinta_track_seg are saved to mapa.cfg.
	  */
	 boolean pinta_track_aux =false, pinta_track_seg=false, pinta_track_free=false, pinta_track=true, pinta_escala=false;
	 /**
	  * Traffic overlay flag; toggled by item 209 and not saved, so each onCreate starts with it
	  * off.
	  */
	 boolean trafico=false;
	 int t_mapa=1; // 0=Normal, 1=Hibrido, 2=Satelite, 3=Terreno
	 /**
	  * Zoom used by Pinta_tracks(false); set from mapa.cfg and refreshed from the camera whenever
	  * Pinta_tracks(true) runs.
	  */
	 float zoom=12;
	 CameraPosition camara;
	 boolean publi=true;
	 /**
	  * Leer_cfg stores gps.cfg line n at index n, so only indices 5 to 9 are filled and later
	  * re-written by Grabar_cfg.
	  */
	 String []lineas = new String[10];
	 /**
	  * P1 and P2 for the distance tools; a latitude of exactly 0 counts as "not marked" in item
	  * 303.
	  */
	 LatLng p1_coord= new LatLng(0,0);
	 LatLng p2_coord= new LatLng(0,0);
	 /**
	  * Display width and height in pixels, read in onCreate; pancho sets the menu tap zone and the
	  * far end of the scale bar.
	  */
	 int pancho,palto;
	 /**
	  * Pending picks armed by items 301, 302 and 211; the next short map tap consumes whichever
	  * are set and clears them.
	  */
	 boolean p1=false,p2=false,home=false;

	 /**
	  * Whole-file or built text for each layer (main, aux, waypoints, follow, one file header,
	  * free-hand, scale) plus the raw mapa.cfg text and the scale label.
	  */
	 String st_track="", st_track_aux="", st_wp="", st_track_seguimiento="", st_cab_track="", st_track_free="",st_escala="",st_configuracion="",l_escala="";
	 
	 String dir_tracks="Bluetooth";
		     
	@Override
	protected void onDestroy() {		
		// State is written before the superclass tears the activity down, while mapa_2 still
		// answers getCameraPosition.
		Graba_estado();
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		// Saving on pause means the map type, zoom and layer flags survive even if the process is
		// later killed without onDestroy.
		Graba_estado();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// Only the fields are refreshed here; the map type and layers shown change at the next
		// tipo_mapa or Pinta_tracks call.
		Leer_configuracion();
		super.onResume();
	}
	
	 /**
	  * Writes mapa.cfg as five newline-ended lines in the order Leer_configuracion reads them: map
	  * type, zoom, then ON/OFF for main, auxiliary and follow tracks; for example hybrid at zoom
	  * 14.5 with only the main track shown gives "1\n14.5\nON\nOFF\nOFF\n".
	  */
	 private void Graba_estado(){
     	
     	String st;
 		// The live camera zoom is saved rather than the zoom field, so a reopen restores what was
 		// on screen even if no redraw happened since the last pinch.
 		camara = mapa_2.getCameraPosition();
     	st=t_mapa+"\n"+camara.zoom+"\n";
     	
     	if (pinta_track){
			st+="ON\n";
    	}else{
			st+="OFF\n";
    	}
     	if (pinta_track_aux){
			st+="ON\n";
    	}else{
			st+="OFF\n";
    	}
     	if (pinta_track_seg){
			st+="ON\n";
    	}else{
			st+="OFF\n";
    	}
     	Grabar_fichero("mapa.cfg", st);
     	
	 }
	 
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// compareTo returns 0 only for an exact match, so any other resource value leaves the
			// English menus.
			if (getResources().getString(R.string.idioma).compareTo("ES")==0) 	idioma_esp=true; 		
			
			
			setContentView(R.layout.activity_mapa);
	
			in_brujula = new Intent(this, Brujula.class);

	        // Getting reference to the SupportMapFragment of activity_mapa.xml
	        SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);               
	
	        // Getting GoogleMap object from the fragment
	        mapa_2= fm.getMap();
				        
	        // trafico is false at this point, so the overlay starts hidden.
	        mapa_2.setTrafficEnabled(trafico);
	
	        // Obtenemos el tamaño de la pantalla
	        WindowManager wm = getWindowManager();
	        Display d = wm.getDefaultDisplay();
	        // Display.getWidth/getHeight give the full display size in pixels; pancho is later the
	        // x of the scale bar end and the base of the right-edge tap zone.
	        pancho=d.getWidth();
	        palto=d.getHeight();
	
	        // Both config files are read before tipo_mapa and Pinta_tracks below so that the first
	        // drawing uses the saved type, zoom, flags and home.
	        Leer_configuracion();
	        Leer_cfg();
	        
	        // Cambia el Tipo de Mapa
	        tipo_mapa(t_mapa);
	        
	        // false makes the first drawing use the zoom loaded from mapa.cfg instead of the
	        // fragment's default camera zoom.
	        Pinta_tracks(false);  
	        
	        // A long press shows the point's coordinates and screen pixel and, while free-hand
	        // mode is on, appends that point to the hand-drawn track.
	        mapa_2.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
		        @Override
		        public void onMapLongClick(LatLng point) {	           	
		        	Projection proj= mapa_2.getProjection();
		       		Point coord= proj.toScreenLocation(point);					
		        	Toast.makeText(mapa.this, "Latitud: " + point.latitude + "\n" + "Longitud: " + point.longitude+"\n(X: "+ coord.x+" , Y: "+ coord.y+")", Toast.LENGTH_SHORT).show();
		        	
		        	if (pinta_track_free){
			        	// Each added point is a six-field record with zero altitude, speed and
			        	// precision and a fixed timestamp, in the same layout mostrarTrack parses
			        	// for stored tracks.
			        	st_track_free+=point.latitude+";"+point.longitude+";0;0;0;2000-01-01T01:01:01Z"+"\n";
		        		// Redrawing at the camera's zoom keeps the view steady while the new green
		        		// segment appears.
		        		Pinta_tracks(true);
		        	}
		        }
	        });
	        
	        
	        // Pulsaciones normales en el mapa
	        mapa_2.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
	        	
	            @Override
	            public void onMapClick(LatLng point) {
	            	             	
		        	// The tap is converted to pixels so the right-edge test below works in screen
		        	// space; the zone is the rightmost 8% of the width, so on a 1080-pixel-wide
		        	// display any x above 993.6 opens the menu.
		        	Projection proj= mapa_2.getProjection();
		       		Point coord= proj.toScreenLocation(point);	
		       		// Una pulsacion en el lateral derecho abre el menu
		       		if (coord.x>(pancho-pancho*0.08)){
		       		     // The map view is registered before openContextMenu so that
		       		     // onCreateContextMenu is called for it and builds the menu.
		       		     registerForContextMenu(getSupportFragmentManager().findFragmentById(R.id.map).getView());
		       		     openContextMenu(getSupportFragmentManager().findFragmentById(R.id.map).getView());
		       		}else{
		       		
		       		// With no pick pending, a plain tap only redraws all visible layers at the
		       		// current zoom.
		       		if (p1==false && p2==false && home==false) {
		       			Pinta_tracks(true);
		       		}
		       		
		       		// A pending P1 pick stores the tapped point, clears the flag and adds an
		       		// orange (101) marker; the marker is lost at the next Pinta_tracks, but
		       		// p1_coord is kept.
		       		if (p1==true){
		       			p1_coord=point;
		       			p1=false;
				        String st_la=p1_coord.latitude+"";	       
				        String st_lo=p1_coord.longitude+"";	       
				        // The label keeps the first nine characters of each number; for example,
				        // 43.123456789 becomes 43.123456. A shorter text form, such as 0.0, is kept
				        // whole.
				        mostrarMarcador(p1_coord.latitude, p1_coord.longitude, "P1:\n"+st_la.substring(0, Math.min(9, st_la.length()))+","+st_lo.substring(0, Math.min(9, st_lo.length())),101);
		       		}
		       		// P2 works like P1 and uses the same orange marker code.
		       		if (p2==true){
		       			p2_coord=point;
		       			p2=false;
				        String st_la=p2_coord.latitude+"";	       
				        String st_lo=p2_coord.longitude+"";	       
				        mostrarMarcador(p2_coord.latitude, p2_coord.longitude, "P2:\n"+st_la.substring(0, Math.min(9, st_la.length()))+","+st_lo.substring(0, Math.min(9, st_lo.length())),101);
		       		}
		       		// The new home is shown in violet (103) and saved at once, so it survives even
		       		// if the activity is not paused normally.
		       		if (home==true){
		       			home=false;
				        String st_la=point.latitude+"";	       
				        String st_lo=point.longitude+"";	       
				        mostrarMarcador(point.latitude, point.longitude, "HOME:\n"+st_la.substring(0, Math.min(9, st_la.length()))+","+st_lo.substring(0, Math.min(9, st_lo.length())), 103);
				        la_home=point.latitude;
				        lo_home=point.longitude;
   			 		    Grabar_cfg();
		       		}
		       		
		       		
		       		}
	            }
	        });
	        
	    }
	 
		//GESTIONA LOS MENUS ------------------------------------------	   
	    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
	    	super.onCreateContextMenu(menu, v, menuInfo);
	    	// Both builders use the same item IDs, so MenuChoice serves either language without
	    	// checking idioma_esp.
	    	if ( idioma_esp){
		    	CreateMenu(menu);
	    	}else{
	    		CreateMenu_EN(menu);
	    	}
	    }
	   
	    public boolean onContextItemSelected(MenuItem item)
	    {
	    	 // Context menu selections go through the same dispatcher as the options menu.
	    	 return MenuChoice(item);
	    }
	    
	    @Override 
	    public boolean onCreateOptionsMenu(Menu menu){
	    	if ( idioma_esp){
		    	CreateMenu(menu);
	    	}else{
	    		CreateMenu_EN(menu);
	    	}
	    	
	    	return true;
	    }
	    
	    @Override 
	    public boolean onPrepareOptionsMenu(Menu menu){
	    	// The menu is cleared and rebuilt each time it opens so the (ON)/(OFF) labels match
	    	// the current flags.
	    	menu.clear();
	    	if ( idioma_esp){
		    	CreateMenu(menu);
	    	}else{
	    		CreateMenu_EN(menu);
	    	}
	    	
	    	return true;
	    }
	    
	    @Override 
	    public boolean onOptionsItemSelected(MenuItem item){
	    	return MenuChoice(item);
	    }

	    /**
	     * Builds the Spanish menu. IDs are grouped: 1-5 go-to, 7-9 track toggles, 10 help, 11
	     * close, 22 scale, 101-104 map type, 2xx tools, 3xx distances, 6xx free-hand; every
	     * submenu header has ID 0, which MenuChoice returns false for.
	     */
	    private void CreateMenu(Menu menu)
	    {
	    	SubMenu smnu,smnu2,smnu3, smnu4, smnu5, smnu6;
	    	
	    	menu.setQwertyMode(true);
	    	
	    	
	    	smnu = menu.addSubMenu(0,0,0, "Cambia Tipo MAPA >").setIcon(R.drawable.ic_launcher);  
	    	smnu.add(0,101,0, "Normal");
	    	smnu.add(0,102,0, "Hibrido");
	    	smnu.add(0,103,0, "Satelite");
	    	smnu.add(0,104,0, "Tierra");
	    	// Traffic appears here and again under the tools submenu with the same ID 209, so both
	    	// entries run the same case.
	    	if (trafico){
	    		smnu.add(0,209,0, "Info Tr\u00e1fico (ON)");
	    	}else{
	    		smnu.add(0,209,0, "Info Tr\u00e1fico (OFF)");
	    	}
	    	
	    	smnu4 = menu.addSubMenu(0,0,0, "IR A... >").setIcon(R.drawable.ic_launcher); 
	    	smnu4.add(0,1,0, "INICIO");
	    	smnu4.add(0,2,0, "FIN");
	    	smnu4.add(0,4,0, "INICIO TRACK AUXILIAR");
	    	smnu4.add(0,5,0, "FIN TRACK AUXILIAR");
	    	smnu4.add(0,3,0, "HOME");
	    	
	    	// Each label shows the flag as it is now; choosing it flips the flag, and the next
	    	// opening rebuilds the text.
	    	smnu5 = menu.addSubMenu(0,0,0, "PINTA TRACKS >").setIcon(R.drawable.ic_launcher);    
	    	if (pinta_track){
	    		smnu5.add(0,7,0, "Mi Track (ON)");
	    	}else{
	    		smnu5.add(0,7,0, "Mi Track (OFF)");
	    	}
	    	if (pinta_track_aux){
	    		smnu5.add(0,8,0, "Track Auxiliar (ON)");
	    	}else{
	    		smnu5.add(0,8,0, "Track Auxiliar (OFF)");
	    	}    	
	    	if (pinta_track_seg){
	    		smnu5.add(0,9,0, "Track Seguimiento (ON)");
	    	}else{
	    		smnu5.add(0,9,0, "Track Seguimiento (OFF)");
	    	}
	    	
	    	if (pinta_escala){
	    		menu.add(0,22,0, "Pinta Escala (ON)");
	    	}else{
	    		menu.add(0,22,0, "Pinta Escala (OFF)");
	    	}    	
	    	
	    	// The free-hand track lives only in st_track_free; items 602 and 603 save it to or
	    	// load it from the tracks folder.
	    	smnu6 = menu.addSubMenu(0,0,0, "TRACK A Mano Alzada >").setIcon(R.drawable.ic_launcher);   
	    	if (pinta_track_free){
	    		smnu6.add(0,601,0, "TRACK Mano_alzada (ON)");
	    	}else{
	    		smnu6.add(0,601,0, "TRACK Mano Alzada (OFF)");
	    	}
	    	smnu6.add(0,602,0, "Graba Track Mano Alzada");
	    	smnu6.add(0,603,0, "Carga Track Mano Alzada");
	    	smnu6.add(0,604,0, "Limpia Track Mano Alzada");	    	
	    	smnu6.add(0,605,0, "Ayuda");
	    	
	    	
	    	// Items 301 and 302 only arm a pick; the distance is computed by 303 from whatever P1
	    	// and P2 hold.
	    	smnu3 = menu.addSubMenu(0,0,0, "DISTANCIAS >").setIcon(R.drawable.ic_launcher);            	
	    	smnu3.add(0,301,0, "Marcar Pto 1");
	    	smnu3.add(0,302,0, "Marcar Pto 2");    	
	    	smnu3.add(0,303,0, "Calcular distancia P1-P2");  
	    	smnu3.add(0,304,0, "Distancia de INICIO a FIN");
	    	smnu3.add(0,305,0, "Distancia de INICIO a FIN AUX");
	    	smnu3.add(0,306,0, "Ayuda");
	    	
	    	
	    	smnu2 = menu.addSubMenu(0,0,0, "Utiles >").setIcon(R.drawable.ic_launcher);    		    		

	    	smnu2.add(0,210,0, "Ver Br\u00fajula");
	    	smnu2.add(0,211,0, "Definir nuevo HOME sobre mapa");
	    	
	    	smnu2.add(0,202,0, "IR a Coordenada");
	    	smnu2.add(0,204,0, "Ver Escala Mapa");
	    	smnu2.add(0,208,0, "Ubicaci\u00f3n de TRACKS");
	    	if (trafico){
	    		smnu2.add(0,209,0, "Info Tr\u00e1fico (ON)");
	    	}else{
	    		smnu2.add(0,209,0, "Info Tr\u00e1fico (OFF)");
	    	}
	    	smnu2.add(0,203,0, "Ver Patrimonio");
	    	smnu2.add(0,201,0, "Carga WP.txt");
	    	
	    	smnu2.add(0,205,0, "Ayuda");

	    	menu.add(0,10,0, "AYUDA") ;
	    	menu.add(0,11,0, "Cerrar");
	    }
	    
	    /**
	     * English counterpart of CreateMenu, with the same IDs in the same order, so MenuChoice
	     * behaves the same whichever one was built.
	     */
	    private void CreateMenu_EN(Menu menu)
	    {
	    	SubMenu smnu,smnu2,smnu3, smnu4, smnu5, smnu6;
	    	
	    	menu.setQwertyMode(true);
	    	
	    	
	    	smnu = menu.addSubMenu(0,0,0, "Change MAP type >").setIcon(R.drawable.ic_launcher);  
	    	smnu.add(0,101,0, "Normal");
	    	smnu.add(0,102,0, "Hybrid");
	    	smnu.add(0,103,0, "Satelital");
	    	smnu.add(0,104,0, "Land");
	    	if (trafico){
	    		smnu.add(0,209,0, "Traffic Info (ON)");
	    	}else{
	    		smnu.add(0,209,0, "Traffic Info (OFF)");
	    	}
	    	
	    	smnu4 = menu.addSubMenu(0,0,0, "GO TO... >").setIcon(R.drawable.ic_launcher); 
	    	smnu4.add(0,1,0, "BEGINNING");
	    	smnu4.add(0,2,0, "END");
	    	smnu4.add(0,4,0, "BEGINNING AUX TRACK");
	    	smnu4.add(0,5,0, "END AUX TRACK");
	    	smnu4.add(0,3,0, "HOME");
	    	
	    	smnu5 = menu.addSubMenu(0,0,0, "DRAW TRACKS >").setIcon(R.drawable.ic_launcher);    
	    	if (pinta_track){
	    		smnu5.add(0,7,0, "My Track (ON)");
	    	}else{
	    		smnu5.add(0,7,0, "My Track (OFF)");
	    	}
	    	if (pinta_track_aux){
	    		smnu5.add(0,8,0, "Auxiliar Track (ON)");
	    	}else{
	    		smnu5.add(0,8,0, "Auxiliar Track (OFF)");
	    	}    	
	    	if (pinta_track_seg){
	    		smnu5.add(0,9,0, "Follow Track (ON)");
	    	}else{
	    		smnu5.add(0,9,0, "Follow Track (OFF)");
	    	}
	    	
	    	if (pinta_escala){
	    		menu.add(0,22,0, "Draw Scale (ON)");
	    	}else{
	    		menu.add(0,22,0, "Draw Scale (OFF)");
	    	}    	
	    	
	    	smnu6 = menu.addSubMenu(0,0,0, "Free Hand TRACK >").setIcon(R.drawable.ic_launcher);   
	    	if (pinta_track_free){
	    		smnu6.add(0,601,0, "Draw Free Hand Track (ON)");
	    	}else{
	    		smnu6.add(0,601,0, "Draw Free Hand Track (OFF)");
	    	}
	    	smnu6.add(0,602,0, "Save Free Hand Track");
	    	smnu6.add(0,603,0, "Load Free Hand Track");
	    	smnu6.add(0,604,0, "Clear Free Hand Track");	    	
	    	smnu6.add(0,605,0, "Help");
	    	
	    	
	    	smnu3 = menu.addSubMenu(0,0,0, "DISTANCES >").setIcon(R.drawable.ic_launcher);            	
	    	smnu3.add(0,301,0, "Fix Point-1");
	    	smnu3.add(0,302,0, "Fix Point-2");    	
	    	smnu3.add(0,303,0, "Calculate Distance P1-P2");  
	    	smnu3.add(0,304,0, "Distance from BEGIN to END");
	    	smnu3.add(0,305,0, "Distance from BEGIN to END AUX");
	    	smnu3.add(0,306,0, "Help");
	    	
	    	
	    	smnu2 = menu.addSubMenu(0,0,0, "TOOLS >").setIcon(R.drawable.ic_launcher);    		    		

	    	smnu2.add(0,210,0, "Compass");
	    	smnu2.add(0,211,0, "Set new HOME on map");
	    	
	    	smnu2.add(0,202,0, "GO to coordinate");
	    	smnu2.add(0,204,0, "Scale in MAP");
	    	smnu2.add(0,208,0, "Enumerate TRACKS");
	    	if (trafico){
	    		smnu2.add(0,209,0, "Traffic Info (ON)");
	    	}else{
	    		smnu2.add(0,209,0, "Traffic Info (OFF)");
	    	}
	    	smnu2.add(0,203,0, "See Heritage");
	    	smnu2.add(0,201,0, "Load WP.txt");
	    	
	    	smnu2.add(0,205,0, "Help");

	    	menu.add(0,10,0, "HELP") ;
	    	menu.add(0,11,0, "Close");
	    }
	    
	    /**
	     * Returns true for every ID it handles and false for any other, including the ID-0 submenu
	     * headers, so the framework can handle those itself.
	     */
	    private boolean MenuChoice(MenuItem item)
	    {
	    	Dialog dialogo;
	    	CameraUpdate camUpd1;
	    	switch (item.getItemId()) {
	    	    case 1:
		    		// newLatLng only moves the centre and keeps the current zoom.
		    		camUpd1 = CameraUpdateFactory.newLatLng(new LatLng(lat_ini, lon_ini));
		    		mapa_2.animateCamera(camUpd1);
	    			return true;
	    	    case 2:
		    		camUpd1 = CameraUpdateFactory.newLatLng(new LatLng(lat_fin, lon_fin));
		    		mapa_2.animateCamera(camUpd1);
	    			return true;
	    	    case 3:
	    	    	// The home marker is added again because Pinta_tracks removes all markers when
	    	    	// it clears the map.
	    	    	mostrarMarcador(la_home, lo_home, "HOME",103);
		    		camUpd1 = CameraUpdateFactory.newLatLng(new LatLng(la_home, lo_home));
		    		mapa_2.animateCamera(camUpd1);
	    			return true;
	    	    case 4:
	    	    	// The auxiliary start is used only while that layer is shown; otherwise a
	    	    	// toast explains why nothing moved.
	    	    	if (pinta_track_aux){
	    	    		camUpd1 = CameraUpdateFactory.newLatLng(new LatLng(lat_ini_aux, lon_ini_aux));
	    	    		mapa_2.animateCamera(camUpd1);
	    	    	}else{
	    			    Toast.makeText(this, "El track AUXILIAR no est\u00e1 VISIBLE", Toast.LENGTH_LONG).show();
	    	    	}
	    	    	return true;
	    	    case 5:
	    	    	if (pinta_track_aux){
	    	    		camUpd1 = CameraUpdateFactory.newLatLng(new LatLng(lat_fin_aux, lon_fin_aux));
	    	    		mapa_2.animateCamera(camUpd1);
	    	    	}else{
	    			    Toast.makeText(this, "El track AUXILIAR no est\u00e1 VISIBLE", Toast.LENGTH_LONG).show();
	    	    	}
	    	    	return true;
	    	    
	    	    case 10:
	    	    	Ayuda();
	    	    	return true;	
	    	    case 7:	    	    	
	    	    	// Each toggle flips its flag and redraws everything at the camera's zoom.
	    	    	pinta_track=!pinta_track;
	    	    	Pinta_tracks(true);
	    			return true; 
	    	    case 8:	    	    	
	    	    	pinta_track_aux=!pinta_track_aux;
	    	    	Pinta_tracks(true);
	    			return true; 
	    	    case 9:	    	    	
	    	    	pinta_track_seg=!pinta_track_seg;
	    	    	Pinta_tracks(true);
	    			return true; 
	    			    			
	    	    case 11:
	    	    	// finish leads to onPause and onDestroy, which save the state.
	    	    	this.finish();	    	    			
	    	    	return true;

	    	    case 22:
	    	    	pinta_escala=!pinta_escala;
	    	    	Pinta_tracks(true);
	    			return true; 
	    			
	    	    case 101:
	    	    case 102:
	    	    case 103:
	    	    case 104:
	    	    case 105:
	    	    case 106:
	    	    case 107:
	    	    	// IDs 101 to 104 become map codes 0 to 3, the same codes tipo_mapa and
	    	    	// mapa.cfg use; for example 103 gives 2, satellite.
	    	    	if (item.getItemId()==101){ t_mapa=0;}
	    	    	if (item.getItemId()==102){ t_mapa=1;}
	    	    	if (item.getItemId()==103){ t_mapa=2;}
	    	    	if (item.getItemId()==104){ t_mapa=3;}
			    	tipo_mapa(t_mapa);			
			    	Toast.makeText(this, "Cambiando tipo de mapa...", Toast.LENGTH_LONG).show();
	    	    	return true;
	    	    	    	    	
	    	    case 201:
	        	    // Draws wp.txt from the external storage root as waypoint markers and
	        	    // re-centres on the last one, keeping the current zoom.
	        	    camara = mapa_2.getCameraPosition();	        	
	        	        
	        	    mostrarTrack(3, camara.zoom);
		    		
	    			return true;  
	    			
	    		
	    		case 209:
	    			// The overlay is flipped on the map at once; the redraw that follows keeps the
	    			// layers in step with the current zoom.
	    			trafico=! trafico;
	    	        mapa_2.setTrafficEnabled(trafico);  
	    	        Pinta_tracks(true);     			
	      	        return true; 	      	        
	      	        
	    	    case 210:
	    	    	startActivity(in_brujula);
	      	        return true; 	     	        
	      	        
	    	    case 211:
	    	    	home=true;
	    	    	Toast.makeText(this, "Marca en el MAPA el nuevo HOME con una pulsaci\u00f3n CORTA", Toast.LENGTH_LONG).show();
	      	        return true; 	      	        
	    		case 202:
	    			// Variant 1 makes input_box parse "lat;lon" and move there.
	    			input_box("Introduce una coordenada", "LATITUD;LONGITUD\nEj.: 43.001;-5.010", 1);
	      	        return true; 
	    		case 203:
	        	    // A fixed coordinate is marked in green (102) and centred without changing
	        	    // zoom.
	        	    mostrarMarcador(42.5993, -5.5674, "LEON",102);
	    		    camUpd1 = CameraUpdateFactory.newLatLng(new LatLng(42.5993, -5.5674));
		    		mapa_2.animateCamera(camUpd1);
	    			return true;  
	    		case 204:
	    			// The scale is measured along y = 60 from x = 10 to the right edge, so the
	    			// dialog's width is the map distance across nearly the full screen.
	    			Point point1 = new Point();
	    			point1.x = 10;
	    			point1.y = 60;
	    			Point point2 = new Point();
	    			point2.x = pancho;
	    			point2.y = 60;
	    			
	    			Ver_Escala(point1, point2, true);
			    	    
			        return true; 
			        
	    		case 205:
	    			Ayuda_utiles();	        	    
			        return true; 
	    		case 208:		 
	    			Ubicacion_tracks();
	    			return true;
	    			
	            case 301:	    	    	
	            	// Arms a P1 pick; the next short tap stores it.
	            	p1=true;
	            	Toast.makeText(this, "Marca en el MAPA el punto-1 con una pulsaci\u00f3n CORTA", Toast.LENGTH_LONG).show();
	    			return true; 
	            case 302:	    	    	
	            	p2=true;
	            	Toast.makeText(this, "Marca en el MAPA el punto-2 con una pulsaci\u00f3n CORTA", Toast.LENGTH_LONG).show();
	    			return true; 
	            		    		
	    	    case 303:
	        		// distanceBetween writes its result in metres into element 0 of this array.
	        		float[] distancia = new float[1];

	        		// A point with latitude exactly 0 counts as unmarked, so a point on the
	        		// equator cannot be used here.
	        		if (p1_coord.latitude==0 || p2_coord.latitude==0){
	        			Toast.makeText(this, "Marca primero los puntos", Toast.LENGTH_SHORT).show();
	        		}else{
				        String st_la=p1_coord.latitude+"";	       
				        String st_lo=p1_coord.longitude+"";	       
				        // Both markers are re-added because a redraw since the picks may have
				        // cleared them.
				        mostrarMarcador(p1_coord.latitude, p1_coord.longitude, "P1:\n"+st_la.substring(0, Math.min(9, st_la.length()))+","+st_lo.substring(0, Math.min(9, st_lo.length())),101);
				        st_la=p2_coord.latitude+"";	        
				        st_lo=p2_coord.longitude+"";	        
				        mostrarMarcador(p2_coord.latitude, p2_coord.longitude, "P2:\n"+st_la.substring(0, Math.min(9, st_la.length()))+","+st_lo.substring(0, Math.min(9, st_lo.length())),101);
				        
				        
			        		// Location.distanceBetween gives the straight-line ellipsoid distance
			        		// in metres; the int cast truncates, so 1234.9 is shown as 1234 m.
			        		Location.distanceBetween(p1_coord.latitude, p1_coord.longitude, p2_coord.latitude, p2_coord.longitude, distancia);

			        		dialogo = crearDialogoBasico( "Distancia entre PTOS.\n"+ 
							        	"Latitud: " + p1_coord.latitude + "\n"+ 
							        	"Longitud: " + p1_coord.longitude + "\n" +  
							        	"Latitud2: " + p2_coord.latitude + "\n"+ 
							        	"Longitud2: " + p2_coord.longitude + "\n" +  
							        	"DISTANCIA: " +(int)(distancia[0])+ " m" );
			
			        		dialogo.show();   	    			
	        		}
	    			return true; 

	    		case 304:	 
	    			float[] distancia2 = new float[1];
	        		// P1 and P2 are overwritten with the main track's ends, so a later 303
	        		// measures these instead of the user's picks.
	        		p1_coord=new LatLng(lat_ini, lon_ini);
	        		p2_coord=new LatLng(lat_fin, lon_fin);
	        		
	        		String st_la=p1_coord.latitude+"";	       
			        String st_lo=p1_coord.longitude+"";	       
			        mostrarMarcador(p1_coord.latitude, p1_coord.longitude, "P1:\n"+st_la.substring(0, Math.min(9, st_la.length()))+","+st_lo.substring(0, Math.min(9, st_lo.length())),101);
			        st_la=p2_coord.latitude+"";	       
			        st_lo=p2_coord.longitude+"";	       
			        mostrarMarcador(p2_coord.latitude, p2_coord.longitude, "P2:\n"+st_la.substring(0, Math.min(9, st_la.length()))+","+st_lo.substring(0, Math.min(9, st_lo.length())),101);
	    			
	        		Location.distanceBetween(p1_coord.latitude, p1_coord.longitude, p2_coord.latitude, p2_coord.longitude, distancia2);

	        		dialogo = crearDialogoBasico( "Distancia entre PTOS.\n"+ 
					        	"Latitud: " + p1_coord.latitude + "\n"+ 
					        	"Longitud: " + p1_coord.longitude + "\n" +  
					        	"Latitud2: " + p2_coord.latitude + "\n"+ 
					        	"Longitud2: " + p2_coord.longitude + "\n" +  
								"DISTANCIA: " +(int)(distancia2[0])+ " m" );
	
	        		dialogo.show();   	    			
	    			return true; 
	    			
	    		case 305:	 
	    			// Needs the auxiliary layer visible because its start and end are set only
	    			// when it is drawn.
	    			if (pinta_track_aux){		    				    			
		        		float[] distancia3 = new float[1];
		        		p1_coord=new LatLng(lat_ini_aux, lon_ini_aux);
		        		p2_coord=new LatLng(lat_fin_aux, lon_fin_aux);
		        		
		        		String st_la3=p1_coord.latitude+"";	       
				        String st_lo3=p1_coord.longitude+"";	       
				        mostrarMarcador(p1_coord.latitude, p1_coord.longitude, "P1:\n"+st_la3.substring(0, Math.min(9, st_la3.length()))+","+st_lo3.substring(0, Math.min(9, st_lo3.length())),101);
				        st_la3=p2_coord.latitude+"";	       
				        st_lo3=p2_coord.longitude+"";	       
				        mostrarMarcador(p2_coord.latitude, p2_coord.longitude, "P2:\n"+st_la3.substring(0, Math.min(9, st_la3.length()))+","+st_lo3.substring(0, Math.min(9, st_lo3.length())),101);
		    			
		        		Location.distanceBetween(p1_coord.latitude, p1_coord.longitude, p2_coord.latitude, p2_coord.longitude, distancia3);
		
		        		dialogo = crearDialogoBasico( "Distancia entre PTOS.\n"+ 
								        	"Latitud: " + p1_coord.latitude + "\n"+ 
								        	"Longitud: " + p1_coord.longitude + "\n" +  
								        	"Latitud2: " + p2_coord.latitude + "\n"+ 
								        	"Longitud2: " + p2_coord.longitude + "\n" +  
											"DISTANCIA: " +(int)(distancia3[0])+ " m" );
			
		        		dialogo.show();   	    			
	    			}else{
	    				Toast.makeText(this, "El track AUXILIAR no est\u00e1 VISIBLE", Toast.LENGTH_LONG).show();
	    			}
	    			return true; 
	    			
	    		case 306:
	    			Ayuda_distancias();	    	    
			        return true; 	    		
			        
		    	case 601:
		    		// Turning free-hand on shows how to add points; the redraw then shows or hides
		    		// its green line.
		    		pinta_track_free=!pinta_track_free;
		    		if (pinta_track_free){
		    			Toast.makeText(this, "Marca en el MAPA los puntos con PULSACIONES LARGAS.", Toast.LENGTH_LONG).show();
		    		}
		    		Pinta_tracks(true);
	    			return true; 
	    			
		    	case 602:
           	     	// Variant 602 saves st_track_free as the typed name plus ".txt" in the tracks
           	     	// folder.
           	     	input_box("Da un nombre al track", "No uses signos de puntuaci\u00f3n.\nNo pongas la extension. (se crear\u00e1 como .txt)",602);

		    		return true; 
		    	case 603:
           	     	// Variant 603 replaces st_track_free with the named file's content and
           	     	// redraws.
           	     	input_box("Nombre del track SIN extensi\u00f3n", "El fichero ha de existir en el directorio de tracks",603);
	    			return true; 
		    	case 604:
           	     	// The clear runs only when the user answers SI in the confirmation dialog.
           	     	dialogo = crearDialogoBasico_confirma("\u00bfSeguro que quieres borrar el track?",604);	           	 	
		    		dialogo.show();
	    			return true; 
	    			
	    		case 605:
	    			Ayuda_mano_alzada();
	    			return true;
	    		default:
	    			return false;
	    	}
	    	
	    }
	    
		/**
		 * Turns two screen points into map coordinates, measures the screen width, picks a round
		 * scale length, then searches for the longitude at which a bar of that length ends; it
		 * leaves a two-point track in st_escala and its label in l_escala for mostrarTrack(22).
		 */
		public void Ver_Escala(Point point1,Point point2, boolean ver_dialogo){
   			LatLng coord1;
   			LatLng coord2;

			// convierte posiciones de pantalla en coordenadas del mapa
			Projection proj= mapa_2.getProjection();

	   		// fromScreenLocation uses the current camera, so the scale always reflects the zoom
	   		// and position shown right now.
	   		coord1= proj.fromScreenLocation(point1);
			coord2= proj.fromScreenLocation(point2);			

        	LatLng coord3;

        	float[] distancia = new float[1];
      		float[] distancia_e = new float[1];
      		Location.distanceBetween(coord1.latitude, coord1.longitude, coord2.latitude, coord2.longitude, distancia);
      		double la = coord2.latitude;
      		double lo = coord2.longitude;
      		
      		// The scale length is the power of ten just below the screen width, clamped to 100 m
      		// to 5,000 km; for example 23,400 m gives 10,000 m and 700 m gives 100 m.
      		int escalam=1000;
      		if (distancia[0]>=5000000)	escalam=5000000;
      		if (distancia[0]<5000000 && distancia[0]>=1000000) escalam=1000000;
      		if (distancia[0]<1000000 && distancia[0]>=100000) escalam=100000;
      		if (distancia[0]<100000 && distancia[0]>=10000) escalam=10000;
      		if (distancia[0]<10000 && distancia[0]>=1000) escalam=1000;
      		if (distancia[0]<1000) escalam=100;
      		
      		boolean ok=false;

      		double dx=1, dmenos, dmas;
      		int c=0;
      		
      		// Ajusta la longitud del extremo hasta que la distancia sea la de la escala
      		while (!ok){	        			
      			c++;
      			if (c>150) ok=true;
      			coord3= new LatLng(la, lo);
	        		Location.distanceBetween(coord1.latitude, coord1.longitude, coord3.latitude, coord3.longitude, distancia_e);
	        		float d_ant=distancia_e[0];
	        		
	        		Location.distanceBetween(coord1.latitude, coord1.longitude, coord3.latitude, lo-dx, distancia_e);
	        		dmenos=distancia_e[0];
	        		
	        		Location.distanceBetween(coord1.latitude, coord1.longitude, coord3.latitude, lo+dx, distancia_e);
	        		dmas=distancia_e[0];

	        		if ((Math.abs(d_ant-escalam) > Math.abs(dmenos-escalam))) lo=lo-dx;
	        		else if (Math.abs(d_ant-escalam) > Math.abs(dmas-escalam))  lo=lo+dx;
	        		else {
	        			dx=dx/10;
	        		}
	        		
	        		// The distance is measured again at the updated lo so the 0.5 m test uses the
	        		// new end.
	        		Location.distanceBetween(coord1.latitude, coord1.longitude, coord3.latitude, lo, distancia_e);
        		
	        		if (Math.abs(distancia_e[0]-escalam)<0.5) ok=true;
      		}
      		
      		// An end that landed west of the start is mirrored east of it so the bar runs to the
      		// right; for example a start at -5.0 and an end at -5.2 gives -4.8.
      		if (lo<coord1.longitude){
      			lo=coord1.longitude+(coord1.longitude-lo);
      		}
      		
    		Location.distanceBetween(coord1.latitude, coord1.longitude, la, lo, distancia_e);
    		// Each record carries filler text so the line is long enough for mostrarTrack to read
    		// it as a point, and "0;0" fills its altitude and speed fields.
    		st_escala=""+coord1.latitude+";"+coord1.longitude+";0;0;;;rellenorellenorellenorelleno\n";
    		st_escala+=la+";"+lo+";0;0;;;rellenorellenorellenorelleno\n";

    		// The label is the final bar length in whole metres, shown on the FIN marker of the
    		// scale layer.
    		l_escala=(int)distancia_e[0] +" m";
	    	if (ver_dialogo){	
			    // The screen width is truncated to whole metres and then shown in km, so 23456.7 m
			    // reads as 23.456 km.
			    Dialog dialogo = crearDialogoBasico( "Ancho de la Pantalla "+(int)distancia[0]/1000.0F+" km.\n"+
				"Ancho de la Escala "+(float)((int)distancia_e[0]) +" m.\n"+
	        	"Latitud: " + coord1.latitude + "\n"+ 
	        	"Longitud: " + coord1.longitude + "\n" +  
	        	"Latitud2: " + coord2.latitude + "\n"+ 
	        	"Longitud2: " + coord2.longitude + "\n");
			    dialogo.show();   	    			
	    	}
	    }
	    
	    private void tipo_mapa(int vista){		    		
    		// Codes 0-3 are normal, hybrid, satellite and terrain; any other value leaves the map
    		// type unchanged.
    		switch (vista) {
    	    	case 0:
     	    		mapa_2.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    	    		break;
    	    	case 1:
       	    		mapa_2.setMapType(GoogleMap.MAP_TYPE_HYBRID);
    	    		break;
    	    	case 2:
    	    		mapa_2.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
    	    		break;
    	    	case 3:
    	    	    mapa_2.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
    	    		break;
    		}    	
	    }
	    
	    //PINTA TRACKS ----------------------------------------
	    private void Pinta_tracks(boolean zoom_actual){
	    	
       	    // true takes the zoom from the camera, false keeps the zoom field, which after
       	    // onCreate is the one loaded from mapa.cfg.
       	    if (zoom_actual){
       	    	camara = mapa_2.getCameraPosition();
       	    	zoom=camara.zoom;
       	    }
	    	
       	    // clear removes every marker and polyline, including P1, P2 and home markers, before
       	    // the visible layers are drawn again.
       	    mapa_2.clear();
       	    // Layers are drawn in this order; each track with a point moves the camera to its last
       	    // point, so the last layer drawn that has a point sets the final view.
       	    if (pinta_track_aux){
       	    	mostrarTrack(2, zoom);
       	    }
       	    if (pinta_track_seg){
       	    	mostrarTrack(11, zoom);
       	    }
       	    if (pinta_track){
       	    	mostrarTrack(1, zoom);
       	    }
       	    if (pinta_track_free){
       	    	mostrarTrack(4, zoom);
       	    }
       	    
       	    // The scale is recomputed from the current projection before it is drawn, so it
       	    // matches the zoom after each redraw.
       	    if (pinta_escala){
       	    	Point point1 = new Point();
    			point1.x = 10;
    			point1.y = 60;
    			Point point2 = new Point();
    			point2.x = pancho;
    			point2.y = 60;
    			
    			Ver_Escala(point1, point2, false);
	    	    
	    			
       	    	mostrarTrack(22, zoom);
       	    }       	    
	    }
		
		/**
		 * Picks a marker hue from a code that matches the layer or tool: 1 yellow, 2 cyan, 11 red,
		 * 22 azure, 101 orange, 102 green, 103 violet, 208 rose; other codes leave the icon unset.
		 */
		private void mostrarMarcador(double lat, double lng, String title, int color){	      	
			// create marker
	        MarkerOptions mo = new MarkerOptions();
	        mo.position(new LatLng(lat,lng));
	        mo.title(title);
	        if (color==1) mo.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW));
	        if (color==2) mo.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_CYAN));
	        if (color==11) mo.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
	        if (color==22) mo.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
	        if (color==0) mo.icon(null);
	        if (color==101) mo.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));
	        if (color==102) mo.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
	        if (color==103) mo.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));
	        if (color==208) mo.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE));
	        
	        // adding marker
	        mapa_2.addMarker(mo);
	    }
		
		/**
		 * Adds a fixed red polyline of width 8 through four corners; the last corner is not joined
		 * back to the first, so three sides are drawn.
		 */
		private void mostrarLineas(){
			PolylineOptions lineas = new PolylineOptions(); //Create polyline options
			
			LatLng ll = new LatLng(45, -12); //Add first point
	        lineas.add(ll);

			LatLng ll1 = new LatLng(45, 5); //Add next
	        lineas.add(ll1);

			LatLng ll2 = new LatLng(34.5, 5); //Add next
	        lineas.add(ll2);			
	        
	        LatLng ll3 = new LatLng(34.5, -12); //Add next
	        lineas.add(ll3);
	        
	        lineas.width(8);
	        lineas.color(Color.RED);         

	        mapa_2.addPolyline(lineas); //add Polyline

		}
	
	    /**
	     * Draws one layer by code: 1 main, 2 auxiliary, 11 follow (each reloaded from private
	     * storage), 3 waypoints from wp.txt, 4 free-hand and 22 scale (both from memory); the text
	     * is then parsed line by line into a polyline with INICIO and FIN markers.
	     */
	    private void mostrarTrack(int track, float zoom){

    		String texto="";
    		
       	    // The file is read again on every draw; if the read fails, the field keeps its
       	    // previous text and that is drawn instead.
       	    if (track==1) Leer_fichero_buffer("gps_track.txt",1);
       	    if (track==2) Leer_fichero_buffer("track_aux.txt",2);
            if (track==3) Leer_fichero_sd_buffer("wp.txt",false,1);
       	    if (track==11) Leer_fichero_buffer("track_seguimiento.txt",11);
       	 
       	 
       	    if (track==1) texto=st_track;
       	    if (track==2) texto=st_track_aux;
       	    if (track==3) texto=st_wp;
       	    if (track==4) texto=st_track_free;
       	    if (track==11) texto=st_track_seguimiento;
       	    if (track==22) texto=st_escala;

    		
       	    String st;
       	    double lat1=0,lon1=0;
       	    int n_punt=0;
       	 
       	 
       	    float altu,velo;
       	    
       	    PolylineOptions lineas = new PolylineOptions(); //Create polyline options
       	 	
       	    // Only newline-ended lines are handled, so a final line without a newline is never
       	    // drawn.
       	    while (texto.indexOf("\n")>-1){
       	    	st=texto.substring(0, texto.indexOf("\n"));
       	    	
       	    	// Short lines are names: each one labels a marker at the last point parsed, and a
       	    	// name before the first point is dropped.
       	    	if (st.length()<40){ // ES EL NOMBRE DEL WP
       	    		if (n_punt>0) mostrarMarcador(lat1, lon1, st,track);
       	    	}else if (st.indexOf("LATITUD")==-1){ // SI NO ES LA CABECERA...
       	    		try{
       	    		n_punt++;
       	    		// The first four semicolon-separated fields are parsed as float, so about
       	    		// seven significant digits of each coordinate remain; a line with fewer than
       	    		// four semicolons throws and is caught below.
       	    		lat1= Float.parseFloat(st.substring(0, st.indexOf(";")));
       	    		st=st.substring(st.indexOf(";")+1, st.length());
       	    		lon1= Float.parseFloat(st.substring(0, st.indexOf(";")));
       	    		st=st.substring(st.indexOf(";")+1, st.length());
       	    		altu=Float.parseFloat(st.substring(0, st.indexOf(";")));
       	    		st=st.substring(st.indexOf(";")+1, st.length());
       	    		velo=Float.parseFloat(st.substring(0, st.indexOf(";")));        	    		
       	        
       	    		if (track!=3){ // DATOS DE TRACK APARTE DE LOS WP
       	    			// The first valid point gets an INICIO marker (none for the scale) and
       	    			// becomes the stored start of the main or auxiliary track.
       	    			if (n_punt==1){
       	    				if (track!=22) mostrarMarcador(lat1, lon1, "INICIO",track);
       	    				
       	    				if (track==1){
       	    					lat_ini=lat1;
       	    					lon_ini=lon1;
       	    				}
       	    				
       	    				if (track==2){
       	    					lat_ini_aux=lat1;
       	    					lon_ini_aux=lon1;
       	    				}
       	    			}
       	    			lineas.add(new LatLng(lat1,lon1)); //Add coords to previously create polyline options
       	    		}else{
       	    			// Waypoints are markers only, titled with their coordinates, and add
       	    			// nothing to the polyline.
       	    			mostrarMarcador(lat1, lon1, ""+lat1+","+ lon1,track);
       	    		}
       	    		// A long line that is not "lat;lon;alt;vel;..." is skipped.
       	    		}catch (Exception e){
       	    			n_punt--;
       	    		}
       	    	}

	       	 // The handled line and its newline are dropped from texto for the next pass.
	       	 texto=texto.substring(texto.indexOf("\n")+1,texto.length());
	    }

       	// After the loop, lat1 and lon1 hold the last point parsed, which is marked FIN; a track
       	// with no point has no FIN and keeps its stored end. For the scale bar the marker instead
       	// shows its length in metres.
       	if (track!=3){	       	 
       	
       		// The scale's end marker shows the bar length instead of FIN, and is added even when
       		// no point was parsed.
       		if (track!=22){
       			if (n_punt>0) mostrarMarcador(lat1, lon1, "FIN",track);
       		}else{
       			mostrarMarcador(lat1, lon1, l_escala,track);
       		}
       		// The stored end changes only when a point was parsed, so an empty file keeps the
       		// previous end.
       		if (track==1 && n_punt>0){
   				lat_fin=lat1;
   				lon_fin=lon1;
       		}
   			
	    	if (track==2 && n_punt>0){
				lat_fin_aux=lat1;
				lon_fin_aux=lon1;
	    	}

       		// Line colours match the marker hues: yellow main, cyan auxiliary, bright green
       		// free-hand, red follow, white scale.
       		lineas.width(4);
       		
       		if (track==1) lineas.color(Color.YELLOW);
       		if (track==2) lineas.color(Color.CYAN);
       		if (track==4) lineas.color(Color.rgb(50, 255, 0)); 
       		if (track==11) lineas.color(Color.RED);
       		if (track==22) lineas.color(Color.WHITE);

       		mapa_2.addPolyline(lineas); //add Polyline
    	}	
       	 
       	// The camera goes to the last point at the given zoom unless this is the scale layer or no
       	// point set lat1, which stays 0.
       	if (track!=22 && lat1!=0){
	        CameraUpdate camUpd1 = CameraUpdateFactory.newLatLngZoom(new LatLng(lat1,lon1), zoom);

	        mapa_2.animateCamera(camUpd1);
       	}
	    }
	    
	    /**
	     * Reads the start of a .txt track and places a rose (208) marker titled with its path at
	     * the first valid point record.
	     */
	    private void mostrar_primera_linea_Track(String nombre_track, float zoom){
	    	Leer_cab_fichero_sd_buffer(nombre_track);
	    	String texto=st_cab_track;
		 
		    String st;
		    double lat1=0,lon1=0;
		    int n_punt=0;
		 
		    float altu,velo;
		 	
		    while (texto.indexOf("\n")>-1){
		    	st=texto.substring(0, texto.indexOf("\n"));
		    	
		    	// A point record is a line of at least 40 characters without "LATITUD", the same
		    	// rule mostrarTrack uses.
		    	if (st.length()>=40 && st.indexOf("LATITUD")==-1){  
		    		
		    		try{
			    		lat1= Float.parseFloat(st.substring(0, st.indexOf(";")));
			    		st=st.substring(st.indexOf(";")+1, st.length());
			    		lon1= Float.parseFloat(st.substring(0, st.indexOf(";")));
			    		st=st.substring(st.indexOf(";")+1, st.length());
			    		altu=Float.parseFloat(st.substring(0, st.indexOf(";")));
			    		st=st.substring(st.indexOf(";")+1, st.length());
			    		velo=Float.parseFloat(st.substring(0, st.indexOf(";")));        	    		
			        
		    			// The count rises only after all four fields parse, so the first fully
		    			// valid record gets the marker and later ones are ignored.
		    			n_punt++;
		    			if (n_punt==1){
		    				mostrarMarcador(lat1, lon1, nombre_track,208);	    	
		    			}
		    		
		    		} catch (Exception e) {
		    			// linea no valida: se ignora
		    		}
		    	}

		       	 texto=texto.substring(texto.indexOf("\n")+1,texto.length());
		    }
	    }

	    /**
	     * Scans a GPX file line by line until its first closing trkpt, builds one record from the
	     * lat, lon, ele and time seen so far and places a rose (208) marker there.
	     */
	    public void mostrar_primera_linea_Track_gpx(String nombre_track){
	    	String lat="",lon="",alt="0",vel="0", precision="0", fecha="2000-01-01T0:0:0Z";
	    	String texto="", st, st2;
	    	int npunt=0;
	    	
	    	int n=-1;
	    	String dir="";
	    	
	    	// The path is split at the last '/' into folder and name; with no slash the external
	    	// storage root is used.
	    	for (int i=0;i<nombre_track.length();i++) if (nombre_track.charAt(i)=='/') n=i;
	    	
	    	if (n>=0){
		    	dir=nombre_track.substring(0,n);
		    	nombre_track=nombre_track.substring(n+1);
	    	}
	    	
	    	String stcmt="";
	    	boolean cmt_bool=false, desc_bool=false;
	    	String stdesc="";
	    	BufferedReader fIn=null;
	    	
	    	try{
	    		if (dir==""){
		    		File ruta_tarjeta = Environment.getExternalStorageDirectory();
		    		dir=ruta_tarjeta.getAbsolutePath();
	    		}
		    	
				File f = new File(dir, nombre_track);
				fIn = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
	 
				st=fIn.readLine();
	    		
	    		// npunt < 1 stops the scan right after the first point, so only the start of the
	    		// file is read.
	    		while (st!=null && npunt<1){
	    			
	    			// While inside cmt or desc, whole following lines are appended so text spread
	    			// over several lines is collected.
	    			if (cmt_bool) stcmt+=st; // gestiona mas de una linea de comentario	    			
	    			if (desc_bool) stdesc+=st; // gestiona mas de una linea de descripcion
	    			
	    			if (st.indexOf("<cmt>")>-1){ //COMENTARIO
	    				st2=st.substring(st.indexOf("<cmt>")+5,st.length());
	    				
	    				cmt_bool=true;
	    				stcmt+=st2;
	    			}
	    			if (st.indexOf("</cmt>")>-1){ //FIN DE COMENTARIO
	    				cmt_bool=false;
	    				stcmt=stcmt.substring(0,stcmt.indexOf("</cmt>"));
		    		}
	    			if (st.indexOf("<desc>")>-1){ //DESCRIPCION
	    				st2=st.substring(st.indexOf("<desc>")+6,st.length());
	    				
	    				desc_bool=true;
	    				stdesc+=st2;
	    			}
	    			if (st.indexOf("</desc>")>-1){ //FIN DE DESCRIPCION
	    				desc_bool=false;
	    				stdesc=stdesc.substring(0,stdesc.indexOf("</desc>"));
		    		}
	    						    				    			     	
	    			if (st.indexOf("lat=")>-1){ //LATITUD
	    				// The 5 skips 'lat=' and its opening quote; the value is cut at the
	    				// closing quote and kept to five decimals, so "43.1234567" becomes
	    				// "43.12345".
	    				st2=st.substring(st.indexOf("lat=")+5,st.length());
	    				st2=st2.substring(0, st2.indexOf("\""));
	    				lat=st2.substring(0,st2.indexOf(".")+6);
	    			}
	    			if (st.indexOf("lon=")>-1){ //LONGITUD
	    				st2=st.substring(st.indexOf("lon=")+5,st.length());
	    				st2=st2.substring(0, st2.indexOf("\""));
	    				lon=st2.substring(0,st2.indexOf(".")+6);    				
	    			}
	    			// Elevation keeps only its integer part, so "523.7" becomes "523".
	    			if (st.indexOf("<ele>")>-1){ //ALTITUD	    				
	    				st2=st.substring(st.indexOf("<ele>")+5,st.length());
	    				st2=st2.substring(0, st2.indexOf("</ele>"));
	    				alt=st2;
	    				if (st2.indexOf(".")>-1){
	    					alt=st2.substring(0,st2.indexOf("."));
	    				}
	    			}
	    			// The time is checked field by field at fixed positions in
	    			// "yyyy-mm-ddThh:mm:ss"; an out-of-range field or a parse error leaves the
	    			// default date set just before.
	    			if (st.indexOf("<time>")>-1){ //FECHA	  
	    				st2=st.substring(st.indexOf("<time>")+6, st.length());
	    				st2=st2.substring(0, st2.indexOf("</time>"));  			

	    				// formato esperado: aaaa-mm-ddThh:mm:ss
	    				fecha="2000-01-01T0:0:0Z";
			    		
				    	try {
				    			boolean er=false;

					    		String a,m,d,h,mi,s;
					    		
					    		a=st2.substring(0,4);if (Float.parseFloat(a)>2100) er=true;
					    		m=st2.substring(5,7);if (Float.parseFloat(m)>12) er=true;
					    		d=st2.substring(8,10);if (Float.parseFloat(d)>31) er=true;
					    		
					    		h=st2.substring(11,13);if (Float.parseFloat(h)>24) er=true;
					    		mi=st2.substring(14,16);if (Float.parseFloat(mi)>60) er=true;
					    		s=st2.substring(17,19);if (Float.parseFloat(s)>60) er=true;
					    		if (er) fecha="2000-01-01T0:0:0Z";
					    		else fecha=a+"-"+m+"-"+d+"T"+h+":"+mi+":"+s+"Z";
				    		
				    	} catch (Exception e) {

				    	}
	    			}
	    			
	    			// At the closing tag the record is built, the marker placed and the fields
	    			// reset, and the rest of the line is kept for the next check.
	    			if (st.indexOf("</trkpt>")>-1){
	    	    		texto+=lat+";"+lon+";"+alt+";"+vel+";"+precision+";"+fecha+"\n";
	    	    		float la=Float.parseFloat(lat);
	    	    		float lo=Float.parseFloat(lon);
	   		       		
	    	    		mostrarMarcador(la,lo,nombre_track,208);
	    	    		
	        	    	lat="";lon="";alt="0";vel="0";precision="0";fecha="2000-01-01T0:0:0Z";
	        	    	st=st.substring(st.indexOf("</trkpt>")+8);	    				
	    	    		npunt++;
	        	    }
	    			// A new line is read only when the current remainder holds no further closing
	    			// tag.
	    			if (st.indexOf("</trkpt>")==-1){
	    	    		st = fIn.readLine();
	    	    	}
	    		}
	    		fIn.close();
	    		
	    	}catch (Exception e){
	    		Log.e("Error de ficheros", "Error al leer fichero de la tarjeta.");
	    		// Any failure shows the count read so far and the built text, and the reader is
	    		// closed if it was opened.
	    		Toast.makeText(getBaseContext(), "ERROR.\nPtos. leidos: "+npunt+"\n"+texto,	Toast.LENGTH_LONG).show();
	    		try{ if (fIn!=null) fIn.close(); }catch (Exception e2){}
	    	}
	    }    

	    /**
	     * Sets defaults equal to hybrid, zoom 12, main track on and the other two off; a
	     * successful read of mapa.cfg (code 50) replaces them, then five lines are taken in the
	     * order Graba_estado writes them.
	     */
	    public void Leer_configuracion(){
	    	String st;
	    	
	    	st_configuracion="1\n12\nON\nOFF\nOFF\n";
	    	Leer_fichero_buffer("mapa.cfg",50);

	    	// Each step takes the text before the first newline and then drops that line from
	    	// st_configuracion.
	    	st=st_configuracion.substring(0, st_configuracion.indexOf("\n"));
	    	try{
		    	// A map type that does not parse falls back to 1 (hybrid), and a bad zoom to 12.
		    	t_mapa= Integer.parseInt(st);
	    	}catch (NumberFormatException  e){
	    		t_mapa=1;
	    	}	
	    	st_configuracion=st_configuracion.substring(st_configuracion.indexOf("\n")+1);
	    	
	    	st=st_configuracion.substring(0, st_configuracion.indexOf("\n")); 
	    	try{
	    		zoom=Float.valueOf(st);
	    	}catch (NumberFormatException  e){
	    		zoom=12;
	    	}	    	
	    	st_configuracion=st_configuracion.substring(st_configuracion.indexOf("\n")+1);	
	    	
    		st=st_configuracion.substring(0, st_configuracion.indexOf("\n"));
	    	// Only exactly "ON" turns a layer on; any other text turns it off.
	    	if (st.compareTo("ON")==0) pinta_track=true; else pinta_track=false;
	    	st_configuracion=st_configuracion.substring(st_configuracion.indexOf("\n")+1);	    
	    	
    		st=st_configuracion.substring(0, st_configuracion.indexOf("\n"));
	    	if (st.compareTo("ON")==0) pinta_track_aux=true; else pinta_track_aux=false;
	    	st_configuracion=st_configuracion.substring(st_configuracion.indexOf("\n")+1);	    
	    	
    		st=st_configuracion.substring(0, st_configuracion.indexOf("\n"));
	    	if (st.compareTo("ON")==0) pinta_track_seg=true; else pinta_track_seg=false;
	    }
	    
	    /**
	     * Adds a rose marker at the first point of every .txt and .gpx file in the external
	     * storage root and in the tracks folder; the map is not cleared first, so these add to the
	     * current drawing.
	     */
	    public void Ubicacion_tracks(){
	    	String st4;
	    	int i;
	    	File root = Environment.getExternalStorageDirectory();
		    File f=new File(root.getAbsolutePath());
		    File files[], files2[] = null;
		    files = f.listFiles();
		    boolean blue=true;
		    
		    try{
			    // Carga el dir de tracks del bluetooth
	    		f=new File(root.getAbsolutePath()+"/"+dir_tracks);
			    // If the tracks folder is missing or cannot be listed, blue is false and only the
			    // root is scanned.
			    if(f.exists()){
			    	files2 = f.listFiles();
				}else{
					blue=false;
				}
		    }catch (Exception e){
		    	blue=false;
		    }

		 	for (i=0;i<files.length;i++){
		 		st4=files[i].toString();
		 		// The last four characters, upper-cased, give the type, so "Ruta.gpx" and
		 		// "RUTA.GPX" both match ".GPX".
		 		st4=st4.substring(st4.length()-4).toUpperCase();

			    if (st4.indexOf(".TXT")>=0)	mostrar_primera_linea_Track(files[i].toString(),zoom);
			    if (st4.indexOf(".GPX")>=0)	mostrar_primera_linea_Track_gpx(files[i].toString());
	 		}
	    	
	 		if (blue){
	 		 	for (i=0;i<files2.length;i++){
		 		 	st4=files2[i].toString();
		 		 	st4=st4.substring(st4.length()-4).toUpperCase();
			 		    	
		 		 	if (st4.indexOf(".TXT")>=0)	mostrar_primera_linea_Track(files2[i].toString(),zoom);
		 		 	if (st4.indexOf(".GPX")>=0)	mostrar_primera_linea_Track_gpx(files2[i].toString());
		 		}
	 		}
		    	
	    }	    
	    
	    public void Grabar_cfg(){
	    	String st_resto="";
			// Writes back, in the order Leer_cfg reads them: home latitude, home longitude, the
			// advertising flag, the tracks folder, and then the entries Leer_cfg kept from line
			// five on, each on its own line; absent lines are not written.
			for (int i=5; i<=9;i++) if (lineas[i]!=null) st_resto+=lineas[i]+"\n";
			if (publi){
	    		// The home values are written as doubles but Leer_cfg reads them back with
	    		// Float.parseFloat, so they return rounded to float precision.
	    		Grabar_fichero("gps.cfg", la_home+"\n"+lo_home+"\nPUBLI_SI\n"+dir_tracks+"\n"+st_resto);
			}else{
	    		Grabar_fichero("gps.cfg", la_home+"\n"+lo_home+"\nPUBLI_NO\n"+dir_tracks+"\n"+st_resto);
			}
	    }
	    
	    public void Leer_cfg(){
			try{
				String st;
			 	int linea=0;
		    
			 	BufferedReader fin = new BufferedReader(new InputStreamReader(openFileInput("gps.cfg")));
			 	st = fin.readLine();
			 
			 	while (st != null) {
			   		linea++;
			   		
			   		if (linea==1) la_home=Float.parseFloat(st);
			   		if (linea==2) lo_home=Float.parseFloat(st);
			   		if (linea==3){
			   			if (st.compareTo("PUBLI_NO")==0){
			   				publi=false;
			   			}else{
			   				publi=true;
			   			}
			   		}
			   		if (linea==4) dir_tracks=st;
			   		// Line n goes to index n, which is why Grabar_cfg writes back indices 5 to 9.
			   		if (linea>=5) lineas[linea]=st; //Acumulamos las lineas que vienen a continuacion
	
			   	 	st = fin.readLine(); 
			   }
			   fin.close();
			}catch (Exception e) {
				Log.e("Error de fichero", "Error al leer el fichero");            
			}
		 }

	    /**
	     * Reads a whole private file in chunks of up to 50,000 characters, joins them, and stores
	     * the text in the field chosen by code 1, 2, 11 or 50; on failure the field keeps its old
	     * value, which is why Leer_configuracion sets defaults first.
	     */
	    public void Leer_fichero_buffer(String nombre, int track){
	 		try{
		        int READ_BLOCK_SIZE = 50000;
		        char[] inputBuffer = new char[READ_BLOCK_SIZE];
		        
		    	BufferedReader fin = new BufferedReader(new InputStreamReader(openFileInput(nombre)));
		    	int charRead;
		    	String t="";
		    	
		    	// read returns -1 at end of file, which ends the loop after the last chunk.
		    	while ((charRead=fin.read(inputBuffer)) > 0)
                {
                    // char to string conversion
                    String readstring = String.copyValueOf(inputBuffer,0,charRead);
                    t += readstring;
                    inputBuffer = new char[READ_BLOCK_SIZE];                  
                }    			
		    	
				fin.close();
	    	
				if (track==1) st_track=t;
				if (track==2) st_track_aux=t;
				if (track==11) st_track_seguimiento=t;
				if (track==50) st_configuracion=t;

	    	}catch (Exception e){
	    		Log.e("Error de ficheros", "Error al leer fichero.");
	    	}
	    	
	    }

	    public void Grabar_fichero(String nombre, String contenido){
	    	try{
			    // MODE_PRIVATE replaces any earlier content, so each call writes the whole file
			    // anew.
			    OutputStreamWriter fOut = new OutputStreamWriter(openFileOutput(nombre,MODE_PRIVATE));
			    fOut.write(contenido);
			    fOut.close();
	    	}catch (Exception e){
				Log.e("Error de fichero", "Error al escribir el fichero.");
	    	}
	    }

	    /**
	     * Writes text to dir/nombre on external storage when it is mounted writable, replacing any
	     * earlier file, and shows the outcome in a toast.
	     */
	    public void Grabar_fichero_sd(String dir, String nombre, String texto) {
	    	Estado_SD(); 
	    	if (tarjetaDisponible && tarjetaEscritura) {
	    		try {
	    			
	    		    File f=new File(dir,nombre);
	    					
	    			// Lo escribimos en la tarjeta utilizando FileOutputStream 
	    			   OutputStreamWriter fOut = new OutputStreamWriter(new FileOutputStream(f)); 
	    			  fOut.write(texto);
	    			   fOut.close(); 
	    			
	    			   Toast.makeText(getBaseContext(), nombre + " GRABADO", Toast.LENGTH_SHORT).show();
	    		   } catch (Exception e) {
	    			   Log.e("Error de ficheros", "Error al escribir fichero en la tarjeta.");
	    			   Toast.makeText(getBaseContext(), "ERROR al grabar: "+dir+"/"+nombre+"\nRevisa si existe el directorio de TRACKS.", Toast.LENGTH_LONG).show();
	    		   } 
	    	} else {
	    		Toast.makeText(getBaseContext(), "No se puede escribir en la tarjeta SD",Toast.LENGTH_SHORT).show(); 
		   }
		}

	    /**
	     * Maps the external storage state to the two flags: mounted gives both true, mounted
	     * read-only gives only tarjetaDisponible, anything else gives both false.
	     */
	    public void Estado_SD(){
	    	// Determinar el estado de la tarjeta de memoria
	
	    	tarjetaDisponible=false;
	    	tarjetaEscritura=false;

	    	String estadoTarjeta = Environment.getExternalStorageState();
		
	    	if (estadoTarjeta.equals(Environment.MEDIA_MOUNTED)) {
				tarjetaDisponible = true;
				tarjetaEscritura = true;
			}else if (estadoTarjeta.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
	 			tarjetaDisponible = true;
	 			tarjetaEscritura = false;
	 		}else{
	   			tarjetaDisponible = false;
	   			tarjetaEscritura = false;	    				
	    	}

	    }

	    /**
	     * Builds the general help text and shows it in a plain information dialog.
	     */
	    private void Ayuda(){
	    	String st="GPS-TRACK Plus.\n(by Autor) ver:2.10\n";
	    	Dialog dialogo;

	    	st+="\nRESUMEN\n";
	    	st+="\nVersi\u00f3n 1.7: Creacion de TRACKS a mano alzada sobre el mapa. Posicionamiento en el mapa de todos los tracks almacenados en el dispositivo.\n";
	    	st+="\nVersi\u00f3n 1.4: Nueva opci\u00f3n para pintar el TRACK de Seguimiento. El Seguimiento consiste en seguir el rastro de alguien que nos ha autorizado a seguir su posici\u00f3n.\n";
	    	st+="\nVersi\u00f3n 1.2: Al pulsar en la pantalla se REPINTA el track. Al hacer una pulsaci\u00f3n larga, visualiza coordenadas del punto seleccionado. Al pulsar en el lateral derecho de la pantalla se visualiza el men\u00fa (\u00fatil para dispositivos sin bot\u00f3n de MENU).\n";
	    	st+="\nLa visualizaci\u00f3n de los mapas de Google requiere conexi\u00f3n a DATOS aunque es posible usar mapas de la cache que se hayan cargado previamanete";
	    	st+="\nLas opciones del men\u00fa son las siguientes:";
	    	st+="\nCambia tipo de MAPA.";

	    	st+="\nPermite ver el mapa Normal, Hibrido, Saltelite o Tierra.\n";

	    	st+="\nIR a ...> INICIO: Focaliza el punto Inicial de la RUTA.";
	    	st+="\nIR a ...> FIN: Focaliza el punto Final de la RUTA.\n";

	    	st+="\nIR a ...> HOME: Focaliza el punto definido como HOME.\n";

	    	st+="\nPinta TRACKS > Mi Track (ON/OFF): Alternativamente Muestra/Oculta la ruta actual en color Amarillo.";
	    	st+="\nPinta TRACKS > Track Auxiliar (ON/OFF): Alternativamente Muestra/Oculta la ruta de referencia en color AZUL CLARO.";
	    	st+="\nPinta TRACKS > Track de Seguimiento(ON/OFF): Alternativamente Muestra/Oculta la ruta de seguimiento en color ROJO.\n";
	    	
	    	st+="\nPinta Escala(ON/OFF): Pinta una linea blanca de escala acomodandose al zoom actual.\n";
	    	
	    	st+="\nTRACK a Mano ALZADA > Permite crear un track manualmente marcando los puntos sobre el mapa. Activa esta opci\u00f3n y haz pulsaciones largas en la pantalla para ir a\u00f1adiendo puntos al track.\nCuando acabes, acuerdate de guardar el track, ya que si sales del mapa sin grabar, perder\u00e1s el trabajo.\n";
	    	
	    	st+="\nDISTANCIAS > Permte calcular distancias entre dos puntos que se marquen en el mapa.\nMarca el punto-1 y el punto-2 (en naranja) y luego da a la opci\u00f3n de calcular distancia P1-P2. La distancia se muestra en Metros.\n";
	    			
	    	st+="\nUTILES > Varias opciones utiles.\n";

	    	st+="\nEmail de Sugerencias: contacto@autor.example\n"; 
			
    		// The text goes to crearDialogoBasico, whose single OK button only closes it.
    		dialogo = crearDialogoBasico(st);
    		dialogo.show();
    	}

	    /**
	     * Shows help for the tools submenu in the same kind of dialog.
	     */
	    private void Ayuda_utiles(){
		   	String st="GPS-TRACK Plus.\n(by Autor) ver:2.10\n";
			Dialog dialogo;
			
			st+="\nUTILES\n";
			st+="\nTiene las siguientes sub-opciones:\n";
			st+="\nVer Br\u00fajula: Muestra una brujula en pantalla.\n";
			st+="\nDefinir nuevo HOME sobre mapa: Permite fijar un nuevo HOME en el mapa con una pulsaci\u00f3n corta. Se marcar\u00e1 con un punto Morado.\n";
			st+="\nIr a Coordenada: Permite ir a una coordenada cualquiera introducida por teclado manualmente.";
			st+="\nVer escala en Mapa: Da informaci\u00f3n de la escala del mapa visualizado.\n";
			st+="\nUbicaci\u00f3n de Tracks: Muestra con puntos ROSA el inicio de todos los tracks almacenados en el dispositivo. Pinchando en cada punto identifica el track del que se trata.\n";
			st+="\nInfo Tr\u00e1fico (ON/OFF): Pinta en el mapa el estado de las carreteras. En rojo se muestran los tramos con incidencias.\n";
			st+="\nVer Patrimonio: Opci\u00f3n en pruebas. Ubica coordenadas de elementos Patrimonio de la Humanidad.";
			st+="\nCarga WP: Opci\u00f3n en pruebas.\n";
			
			st+="\n";		
			
			dialogo = crearDialogoBasico(st);
	    	dialogo.show();
	    }
	    
	    /**
	     * Shows help for the distance tools in the same kind of dialog.
	     */
	    private void Ayuda_distancias(){
		   	String st="GPS-TRACK Plus.\n(by Autor) ver:2.10\n";
			Dialog dialogo;
			
			st+="\nDISTANCIAS\n";
			st+="\nPermite calcular distancias en LINEA RECTA entre puntos.\nTiene las siguientes sub-opciones:\n";
			
			st+="\nMarcar punto 1: Permite marcar el primer punto.\n";
			st+="\nMarcar punto 2: Permite marcar el segundo punto.\n";
			st+="\nCalcular distancia entre P1 y P2: Indica la distancia en linea recta entre el punto1 y el punto2. Se marcan en pantalla con dos globos naranjas.\n";
			st+="\nCalcular distancia entre INICIO Y FIN: Define P1 y P2 como el inicio y el fin de la ruta actual y calcula su distancia en LINEA recta.\n";
			st+="\nCalcular distancia entre INICIO Y FIN AUX: Define P1 y P2 como el inicio y el fin de la ruta de REFERENCIA actualmente cargada y calcula su distancia en LINEA recta.\n";
			
			st+="\n";		
			
			dialogo = crearDialogoBasico(st);
	    	dialogo.show();
	    }
	    
	    /**
	     * Shows help for the free-hand track tools in the same kind of dialog.
	     */
	    private void Ayuda_mano_alzada(){
		   	String st="GPS-TRACK Plus.\n(by Autor) ver:2.10\n";
			Dialog dialogo;
			
			st+="\nTRACK a Mano ALZADA > Permite crear un track manualmente marcando los puntos sobre el mapa. Activa esta opci\u00f3n y haz pulsaciones largas en la pantalla para ir a\u00f1adiendo puntos al track.\nCuando acabes, acuerdate de guardar el track, ya que si sales del mapa sin grabar, perder\u00e1s el trabajo.\n";
			

			st+="\nEl primer paso es Activar TRACK a mano alzada (ON).\n";
			st+="\nTras ello haz pulsaciones largas en la pantalla para ir generando el track. Puedes hacer zoom y desplazarte entre pulsaci\u00f3n y pulsaci\u00f3n.\n";
			
			st+="\nGraba TRACK a Mano Alza: Graba el track que has creado para poder usarlo con posterioridad y para no perder el trabajo.\n";
			st+="\nCarga TRACK a Mano Alza: Recupera un track para continuar a\u00f1adiendo puntos.\n";
			st+="\nLimpia TRACK a Mano Alza: Descarta el track a mano alzada actual.\n";
			
			st+="\nEmail de Sugerencias: contacto@autor.example\n"; 
			
			dialogo = crearDialogoBasico(st);
	    	dialogo.show();
	    }

	    /**
	     * Builds, but does not show, a dialog with the app icon and a fixed title; a null message
	     * gets a placeholder text, and OK only closes it.
	     */
	    private Dialog crearDialogoBasico(String st){
	    	AlertDialog.Builder builder2= new AlertDialog.Builder(this);
	    	 builder2.setIcon(R.drawable.ic_launcher);
	    	 builder2.setTitle("Informaci\u00f3n");
	    
	    	if (st==null){
	    		builder2.setMessage("Esto es un mensaje de alerta.");
	    	}else{
	    		builder2.setMessage(st);	    		
	    	}	    			
	    	
	    	builder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
	    	});

	    	return builder2.create();            
 
	    }
	    
	    /**
	     * Like crearDialogoBasico but with SI and NO; variante picks what SI does, and only 604
	     * has an action, clearing the free-hand track.
	     */
	    private Dialog crearDialogoBasico_confirma(String st, int variante){
	    	AlertDialog.Builder builder2= new AlertDialog.Builder(this);
	    	 builder2.setIcon(R.drawable.ic_launcher);
	    	 builder2.setTitle("Informaci\u00f3n");
	    
	    	if (st==null){
	    		builder2.setMessage("Esto es un mensaje de alerta.");
	    	}else{
	    		builder2.setMessage(st);	    		
	    	}	    			
	    	
	    	builder2.setPositiveButton("SI", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   
		        	   if (variante==604){
		        		   st_track_free="";
		        		   // The redraw uses the stored zoom field rather than the camera's zoom.
		        		   Pinta_tracks(false);
		        	   }
		        	   
		        	   dialog.cancel();
		           }
	    	});
	    	
	    	builder2.setNegativeButton("NO", new DialogInterface.OnClickListener(){
		           public void onClick(DialogInterface dialog, int id){
		        	   dialog.cancel();
		           }
		    });

	    	return builder2.create();            
 
	    }

	    /**
	     * Shows a text-entry dialog; on OK the text is used by variante: 1 as "lat;lon"
	     * coordinates, 602 as a name to save the free-hand track, 603 as a name to load it.
	     */
	    private void input_box(String titulo, String msg,int variante){
	    	AlertDialog.Builder alert = new AlertDialog.Builder(this);

	    	alert.setTitle(titulo);
	    	alert.setMessage(msg);

	    	// Set an EditText view to get user input 
	    	final EditText input = new EditText(this);
	    	alert.setView(input);

	    	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int whichButton) {
	    		float lat,lon;
	    	  String st = input.getText().toString();
	    	  
	    	  if (variante==1){
				  try{
					  // The text is split at the first ';', so "43.001;-5.010" gives 43.001 and
					  // -5.010; a missing ';' or a bad number shows the format hint instead.
					  lat= Float.parseFloat(st.substring(0, st.indexOf(";")));
					  lon= Float.parseFloat(st.substring(st.indexOf(";")+1,st.length()));
					  mostrarMarcador(lat,lon,input.getText().toString(),102);
					  CameraUpdate camUpd1 = CameraUpdateFactory.newLatLng(new LatLng(lat,lon));
		       	      mapa_2.animateCamera(camUpd1);				  
				  }catch (Exception e){
					  Toast.makeText(mapa.this, "Revisa Coordenada introducida.\n Ha de estar en el formato: nn.nnn;nn.nnn", Toast.LENGTH_LONG).show();
				  }
	    	  }
	    	  
	    	  if (variante==602){
	    		    File root = Environment.getExternalStorageDirectory();
	    		    // The save path is external storage root, then dir_tracks, then the typed name
	    		    // plus ".txt".
	    		    Grabar_fichero_sd(root.getAbsolutePath()+"/"+dir_tracks,st+".txt", st_track_free);
	    	  }
	    	  if (variante==603){
	    		    File root = Environment.getExternalStorageDirectory();
	    			// The full path is passed so Leer_fichero_sd_buffer can split folder and name
	    			// at the last '/'.
	    			Leer_fichero_sd_buffer(root.getAbsolutePath()+"/"+dir_tracks+"/"+st+".txt",false,2);
	    			Pinta_tracks(true);
	    	  }
	    	  
	    	  }
	    	});
 
	    	alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int whichButton) {
	    	  // Canceled.
	    	  }
	    	});

	    	alert.show();
}
	    
	    /**
	     * Reads a whole external-storage file, split into folder and name at the last '/', and
	     * stores the text in st_wp (destino 1) or st_track_free (destino 2); on failure a toast
	     * names the path and the target keeps its value.
	     */
	    public void Leer_fichero_sd_buffer(String nombre, boolean agnade, int destino){
	 		int READ_BLOCK_SIZE = 50000;
	    	int n=-1;
	    	String dir="";
	    	
	    	for (int i=0;i<nombre.length();i++) if (nombre.charAt(i)=='/') n=i;
	    	
	    	if (n>=0){
		    	dir=nombre.substring(0,n);
		    	nombre=nombre.substring(n+1);
	    	}
	    	
	    	try{
		        char[] inputBuffer = new char[READ_BLOCK_SIZE];	        	 
	    		
	    		if (dir==""){
		    		File ruta_tarjeta = Environment.getExternalStorageDirectory();
		    		dir=ruta_tarjeta.getAbsolutePath();
	    		}
	    		
				File f = new File(dir, nombre);
	    		
				BufferedReader fIn = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
			 
				int charRead;
		    	String texto="";
		    	
				while ((charRead=fIn.read(inputBuffer)) > 0){
	                String readstring = String.copyValueOf(inputBuffer,0,charRead);
	                texto += readstring;
	                inputBuffer = new char[READ_BLOCK_SIZE];	                  
	             }    			

	    		fIn.close();
	    		if (destino==1) st_wp=texto;
	    		if (destino==2) st_track_free=texto;

			}catch (Exception e){
	    		Log.e("Error de ficheros", "Error al leer fichero de la tarjeta.");	            
	    		Toast.makeText(getBaseContext(), "ERROR al leer: "+dir+"/"+nombre+"\nRevisa si existe el directorio de TRACKS.", Toast.LENGTH_LONG).show();
			}

	    }

   /**
    * Reads only the first block of up to 2,000 characters of a file into st_cab_track, enough for
    * mostrar_primera_linea_Track to find the first point without loading the whole track.
    */
   public void Leer_cab_fichero_sd_buffer(String nombre){
	 	int READ_BLOCK_SIZE = 2000;
	    	int n=-1;
	    	String dir="";
	    	
	    	for (int i=0;i<nombre.length();i++) if (nombre.charAt(i)=='/') n=i;
	    	
	    	if (n>=0){
		    	dir=nombre.substring(0,n);
		    	nombre=nombre.substring(n+1);
	    	}
	    	
	    	try{
		        char[] inputBuffer = new char[READ_BLOCK_SIZE];	        	 
	    		
	    		if (dir==""){
		    		File ruta_tarjeta = Environment.getExternalStorageDirectory();
		    		dir=ruta_tarjeta.getAbsolutePath();
	    		}
	    		
				File f = new File(dir, nombre);
	    		
				BufferedReader fIn = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
			 
				int charRead;
		    	String texto="";
		    	
				// Solo se lee el primer bloque del fichero
				if ((charRead=fIn.read(inputBuffer)) > 0){
	                String readstring = String.copyValueOf(inputBuffer,0,charRead);
	                texto += readstring;
                    inputBuffer = new char[READ_BLOCK_SIZE];	                  
	             }    			

	    		fIn.close();
	    		st_cab_track=texto;
	    	
	    	}catch (Exception e){
	    		Log.e("Error de ficheros", "Error al leer fichero de la tarjeta.");	            
	    	}
	    	
}
 
}
