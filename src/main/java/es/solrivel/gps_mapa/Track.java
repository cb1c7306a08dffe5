/*
 * Shows a recorded GPS track on a full-screen custom view, with an optional reference track, an
 * altitude profile, a metre scale bar, control icons and a compass that turns with the orientation
 * sensor. onCreate restores the view settings from gps.cfg and reads gps_track.txt and
 * track_aux.txt. Inicializa parses that text into lists of Coordenada and a bounding box, then
 * starts a background loop in DemoView.run. Touch and menu handlers only set flags such as
 * repintar, zoom_pan, leer_track_aux and grabar_track_aux; the loop acts on them every 200 ms,
 * rereads the own track every retardo ms, and calls postInvalidate. Each point is drawn at x =
 * (lon-min_lon)/ratio+dx and y = (min_lat-lat)/ratio+dy, so ratio is degrees per pixel and dx, dy
 * are the pan offset. Setting estado to 99 ends the loop, which then saves gps.cfg and finishes.
 */
package es.solrivel.gps_mapa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;

/**
 * The activity is its own orientation listener: onSensorChanged only stores the azimuth, and
 * Pantalla2 uses it on the next repaint.
 */
public class Track extends Activity implements SensorEventListener {
	 public static final String nivel_st="TRCK";
	/**
	 * Set in onCreate when the idioma string resource is "ES"; it picks the Spanish menu or the
	 * English one.
	 */
	boolean idioma_esp=false;
	int dialogo_boton=0;
	     private boolean depurar=false;
	     String st_d=" ";
	     String st_d2=" ";
	     String st_d3="";
	     String st_d4="";
	     String st_d5="";
	     int n_depura=0;
	     int c_x=0;
		 int c_y=0;
		 int c_x2=0;	
		 int c_y2=0;
		 /**
		  * True from ACTION_DOWN until ACTION_UP. While it is set, the background loop does not
		  * reload files, so the track does not change under a drag.
		  */
		 boolean toca_pantalla=false;
		 /**
		  * Set for the whole of Pantalla2. While it is set, touches are ignored, Inicializa does
		  * nothing and the loop does not invalidate.
		  */
		 boolean pintando=false;
		 boolean pintando_altimetria=false;
		 boolean pintando_track=false;
		 /**
		  * Request flag for a redraw. The loop clears it and calls postInvalidate once pintando is
		  * false.
		  */
		 boolean repintar=false;
		 /**
		  * Request to fit the whole own track to the screen. The loop does this by calling
		  * Inicializa(true,true).
		  */
		 boolean zoom_pan=false;
		 boolean altimetria=false;
		 boolean waypoints=true;
		 boolean leer_track=false;
		 boolean leer_track_aux=false;
		 boolean grabar_track_aux=false;
		 long h1=0;
		 long h2=0;
		 float tf=10;
		 /**
		  * Milliseconds between automatic rereads of gps_track.txt by the background loop.
		  */
		 int retardo=4000;
		 boolean tarjetaDisponible=false;
		 boolean tarjetaEscritura=false;	
	     String st_subtrack="";
	     String st_track="";
	     String st_track_aux="";
	     /**
	      * Pixel offset added to every projected point. onCreate treats dx == 0 after reading
	      * gps.cfg as "no saved view" and fits the track.
	      */
	     int dx=0,dy=0;
		 /**
		  * One-element output arrays, because Location.distanceBetween writes its result in metres
		  * into element 0.
		  */
		 float distancia[]=new float[1];
		 float dist_pan[]=new float[1];
		 float distancia2[]=new float[1];
		 /**
		  * ratio_mapa is the degrees per pixel that fits the whole own track. ratio is the current
		  * value; a smaller ratio means more zoom.
		  */
		 double ratio_mapa=0;
		 double ratio=0;
		 /**
		  * Cycles from 1 to 8 through menu item 105. Pinta_track uses it to set how many points
		  * are sampled.
		  */
		 int detalle=3;
		 float distancia_total=0;
		 String precision="";
		 String fecha="";
		 String st="";
		 String st2="";
		 String st3="";
		 String parciales="";
		 String lineas[]=new String[10];
		 double la_home=0,lo_home=0;
		 /**
		  * The min and max fields start at opposite sentinels (999 and -999, 9999 and 0) so that
		  * the first parsed point replaces them.
		  */
		 double lon1=0,lon2=0,lat1=0,lat2=0,alt1,max_alt=0,min_alt=9999,max_vel=0,min_vel=9999,alt_base=-999,alt2,alt_acum=0,min_lat=999,min_lon=999,max_lat=-999,max_lon=-999,vel,max_vel_p=0,max_alt_p=0,min_vel_p=9999,min_alt_p=9999;
		 /**
		  * Index into lista_coor chosen from the altitude profile. Values outside the list mean
		  * that no coordinate is selected.
		  */
		 int n_puntos=0,coor_selecc=0;
	     long h_ini_p=0,h_fin_p=0,h_ini=0,tpo_muerto=0;
		 float distancia_parcial=0;
		 double lla=0,llo=0;
		 /**
		  * color picks one of two palettes, and also the sprite sheet row through iconos.framef.
		  * grosor is the stroke width, kept between 1 and 5 by the menu.
		  */
		 int color=1,grosor=1;
		 /**
		  * Altitude drawn at the bottom of the profile. Heights are scaled over max_alt-cota_base
		  * into 200 px.
		  */
		 int cota_base=0;
		 boolean track_auxiliar=false;
	     /**
	      * Sprite sheet of control icons, 2 rows by 8 columns. Row framef follows the palette and
	      * column framec selects the icon.
	      */
	     sprite iconos=new sprite();
		 Coordenada coor=new Coordenada();
		 /**
		  * Parsed own track and reference track. The reference track is projected with the own
		  * track's bounding box.
		  */
		 ArrayList <Coordenada> lista_coor=new ArrayList <Coordenada> ();
		 ArrayList <Coordenada> lista_coor_aux=new ArrayList <Coordenada> ();
		SensorManager sensorManager;
		Sensor sensor;
		/**
		 * Last value of the orientation sensor, read as the compass heading in degrees.
		 */
		float azimut;
		//brujula
		 Bitmap brujula_bmp=null; 
		 boolean brujula=true;
		 Intent in_record;
		 DemoView demoview;
		 /**
		  * Screen state: 2 makes onDraw paint the map, and 99 ends the background loop.
		  */
		 private int estado;
		 int palto,pancho;
		 /**
		  * Sprite record. Pinta_sprite reads img, anc, alt, framec, framef, x, y and visible from
		  * it.
		  */
		 static class sprite 
		 {
				 int x;
			     int y;
			     int vx;
			     int vy;
			     int vref;
			     int framef;
			     int framec;
			     int ancho;
			     int alto;
			     int nfil;
			     int ncol;
			     int anc;
			     int alt; 
			     int gravedad;
			     int roce;
			     int dir_mov;
			     double elasticidad;
			     boolean visible;
			     int xant;
			     int yant;
			     int vxant;
			     int vyant;
			     Bitmap img=null; 
			     long hro,hgr,hmo,hfr;
			     long tgravedad,troce,tmov,tframe;	
		 }
		 
		 
		@Override
		public void onDestroy() {
			// Saves home and view before estado becomes 99. The loop also saves gps.cfg when it
			// sees 99.
			Grabar_cfg(la_home,lo_home);
		    estado=99;
			super.onDestroy();
	        sensorManager.unregisterListener(this);
		}
		
		@Override
		public void onResume() {
			super.onResume();
			// The sensor was looked up in onCreate, so the listener is attached again on every
			// resume.
			sensorManager.registerListener(this, sensor,	SensorManager.SENSOR_DELAY_NORMAL);
		}

		@Override
		public void onPause() {
			super.onPause();
	        sensorManager.unregisterListener(this);
		}

		public void  brujula_off()   
		{
			
	        // Stops compass updates. azimut keeps its last value.
	        sensorManager.unregisterListener(this);
		}
		public void  brujula_on()   
		{
			// Looks the orientation sensor up again before registering, so the compass can be
			// turned back on after brujula_off.
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
			sensorManager.registerListener(this, sensor,	SensorManager.SENSOR_DELAY_NORMAL);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}

		
	    @Override   
	    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) 
	    {        
	        super.onCreateContextMenu(menu, v, menuInfo);   
	        if(idioma_esp)
	        CreateMenu(menu);        
	        else
	        CreateMenu_EN(menu);        
	    }
	    @Override    
	    public boolean onContextItemSelected(MenuItem item) 
	    {        
	        return MenuChoice(item);    
	    }  
	    
	    
	    @Override   
	    public boolean onCreateOptionsMenu(Menu menu) 
	    {        
	        super.onCreateOptionsMenu(menu);   
	        if(idioma_esp)
		    CreateMenu(menu);        
	        else
	        CreateMenu_EN(menu);        
	        return true;    
	    }    
	    @Override    
	    public boolean onOptionsItemSelected(MenuItem item) 
	    {        
	        return MenuChoice(item);    
	    } 
	    
	    /**
	     * Submenu headers all use id 0, which MenuChoice does not handle. The "Detalle" label
	     * shows the value at the time the menu is built.
	     */
	    private void CreateMenu(Menu menu)    
	    {        
	        menu.setQwertyMode(true);            
	        SubMenu smnu = menu.addSubMenu(0, 0, 0,"Visualización >").setIcon(null); 
	        smnu.add(0, 101, 0, "Trazo + Fino");        
	        smnu.add(0, 102, 0, "Trazo + Grueso");   
	        smnu.add(0, 103, 0, "Color 1");        
	        smnu.add(0, 104, 0, "Color 2"); 
	        smnu.add(0, 105, 0, "Detalle: "+detalle);            
	        SubMenu smnu2 = menu.addSubMenu(0, 0, 0,"Track-Ruta >").setIcon(null); 
	        smnu2.add(0, 1, 0, "Carga TRACK Referencia");        
	        smnu2.add(0, 2, 0, "Borra TRACK Referencia");            
	        smnu2.add(0, 11, 0, "Guarda de INI a Coord.Sel.");  
	        smnu2.add(0, 12, 0, "Guarda de Coord.Sel. a FIN");   
	        smnu2.add(0, 13, 0, "Guarda TRACK al REVES");   
	        smnu2.add(0, 14, 0, "Inserta WAY-POINT");  
	        smnu2.add(0, 15, 0, "Guarda track Modificado");    
	        menu.add( 0, 4, 3, "Cota BASE de Altimetria");        
	        SubMenu smnu3 = menu.addSubMenu(0, 0, 0,"Coordenadas >").setIcon(null); 
	        smnu3.add(0, 5, 0, "Ver Coord. Sel. MAPA");        
	        smnu3.add(0, 8, 0, "Ver HOME en MAPA");                    
	        smnu3.add(0, 6, 0, "Coordenada --> HOME");        
	        smnu3.add(0, 7, 0, "Distancia a HOME");            
	        menu.add( 0, 3, 4, "AYUDA");        
	        menu.add( 0, 99, 5, "Cerrar");     
	    }
	    
	    private void CreateMenu_EN(Menu menu)    
	    {        
	        menu.setQwertyMode(true);            
	        SubMenu smnu = menu.addSubMenu(0, 0, 0,"View Parameters >").setIcon(null); 
	        smnu.add(0, 101, 0, "Thin outline");        
	        smnu.add(0, 102, 0, "Fat outline");   
	        smnu.add(0, 103, 0, "Color 1");        
	        smnu.add(0, 104, 0, "Color 2");        
	        SubMenu smnu2 = menu.addSubMenu(0, 0, 0,"Track-Route >").setIcon(null); 
	        smnu2.add(0, 1, 0, "Load Reference TRACK");        
	        smnu2.add(0, 2, 0, "Delete Reference TRACK");            
	        smnu2.add(0, 11, 0, "Save from BEGIN to Coord.Sel.");  
	        smnu2.add(0, 12, 0, "Save from Coord.Sel. to END");   
	        smnu2.add(0, 13, 0, "Save reverse TRACK");    
	        smnu2.add(0, 14, 0, "Insert WAY-POINT");  
	        smnu2.add(0, 15, 0, "Save modified Track");    
	        menu.add( 0, 4, 3, "Base level of altimetry");        
	        SubMenu smnu3 = menu.addSubMenu(0, 0, 0,"Coordinates >").setIcon(null); 
	        smnu3.add(0, 5, 0, "See Coord. Sel. MAP");        
	        smnu3.add(0, 8, 0, "See HOME in MAP");                    
	        smnu3.add(0, 6, 0, "Coordinate --> HOME");        
	        smnu3.add(0, 7, 0, "Distance to HOME");            
	        menu.add( 0, 3, 4, "HELP");        
	        menu.add( 0, 99, 5, "Close");     
	    }
	    
	    /**
	     * Item ids are shared by both language menus. Cases 5 to 8 read lista_coor at coor_selecc,
	     * so they do nothing until the track has a coordinate there.
	     */
	    private boolean MenuChoice(MenuItem item)     
	    {        
	        // Cases 5 to 8 need a selected coordinate, so an out-of-range coor_selecc consumes the
	        // item silently.
	        if(item.getItemId()>=5&&item.getItemId()<=8&&(coor_selecc<0||coor_selecc>=lista_coor.size())) return true;
	        switch (item.getItemId())         
	        { 
		        case 1: 
		        	Carga_track_aux();
			    return true;        
		        case 2:        	
			     // Empties the reference track in memory. grabar_track_aux makes the loop write an
			     // empty track_aux.txt and then reload it.
			     st_track_aux="";
			     lista_coor_aux.clear();
			     grabar_track_aux=true;
			     return true;                      
		        case 3: 
			        Ayuda();
				    return true;   
		        case 4: 
		            // Variant 2 stores the typed number in cota_base; text that is not a number
		            // leaves cota_base unchanged.
		            input_box("Cota base para altimetria","Ha de ser menor que COTA MINIMA",2);
					return true;
		        case 5:
		            coor=lista_coor.get(coor_selecc);
		            // Opens the selected point in whatever app handles geo: URIs, at zoom 18 with
		            // a marker query.
		            startActivity(new Intent(android.content.Intent.ACTION_VIEW,
		            Uri.parse("geo:"+coor.lat+","+coor.lon+"?z=18&q="+coor.lat+","+coor.lon+"(.)")));
				    return true;
		        case 6: 
			        coor=lista_coor.get(coor_selecc);
			        // The new home is passed straight to Grabar_cfg, so gps.cfg is written before
			        // la_home and lo_home change.
			        Grabar_cfg(coor.lat,coor.lon);              
			        la_home=coor.lat;
	                lo_home=coor.lon;
			        crearDialogoBasico("Se ha establecido como nueva coordenada HOME:\n"+la_home+"  :  "+lo_home).show();
				    return true;
		        case 7: 
		            coor=lista_coor.get(coor_selecc);
		            // Straight-line distance in metres from the selected point to home.
		            Location.distanceBetween(coor.lat,coor.lon,la_home,lo_home,distancia2);    
			        crearDialogoBasico("Distancia en linea recta entre:\n"+coor.lat+"  :  "+coor.lon+"\n"+" y \n"+la_home+"  :  "+lo_home+" (HOME)\n"+distancia2[0]+".metros").show();
				    return true; 
		        case 8: 
			        coor=lista_coor.get(coor_selecc);
		            startActivity(new Intent(android.content.Intent.ACTION_VIEW,
		            Uri.parse("geo:"+la_home+","+lo_home+"?z=18&q="+la_home+","+lo_home+"(.)")));
				    return true;
		        case 11: 
			        // Builds st_subtrack before the dialog opens; the name typed later is used
			        // only to save it.
			        Parte_track(0,coor_selecc);
			        input_box("Grabar SUB TRACK","Nombre del Fichero",3);
				    return true;
		        case 12: 
			        // Passing n_puntos as the end keeps every line from the selected coordinate to
			        // the end of the text.
			        Parte_track(coor_selecc,n_puntos);
			        input_box("Grabar SUB TRACK","Nombre del Fichero",3);
				    return true;
		        case 13:
			        // Reverses the whole text, header lines included, before asking for a file
			        // name.
			        Davuelta_track();
			        input_box("Grabar TRACK","Nombre del Fichero",3);
				    return true;
		        case 14: 
		            Toast.makeText(this,"AVISO: Solo se debería de usar esta opción si la captura de coordenadas esta DESACTIVADA",Toast.LENGTH_LONG).show();	
			        // The name is inserted only when the user confirms with Ok, through variant
			        // 14.
			        input_box("Inserta WAY POINT en el pto. seleccionado.","Nombre del WAY POINT.\nAVISO: Solo se debería de usar esta opción si la captura de coordenadas está DESACTIVADA.",14);
				    return true;
		        case 15: 
			        // Saves st_track as it is now, including any waypoints inserted through item
			        // 14.
			        input_box("Grabar TRACK actualmente visualizado.","Nombre del Fichero",15);
				    return true; 
		        case 99:   
		            finish();
				    return true;
		        
		    
	        // Stroke width stays within 1..5. The change shows on the next repaint.
	        case 101: if(grosor>1) 
	    	grosor--;   
	        return true;        
	        case 102: if(grosor<5) 
	        grosor++;   
	        return true;        
	        // The palette change also moves the icons to sprite row 1 or 2.
	        case 103: color=1;
	        iconos.framef=1;
	        repintar=true;              
	        return true; 
	        case 104: color=2;              
	        iconos.framef=2;
	        repintar=true;              
	        return true; 
	        // Wraps from 8 back to 1, so detalle always stays within 1..8.
	        case 105: detalle++;
	        if(detalle==9) detalle=1;            
	        return true;       
	        }    
	         return false;    
	         }
	    
	    
	    /**
	     * Single-line text dialog; variante selects what Ok does with the text. The callback runs
	     * after this method has returned, so it uses whatever st_subtrack or st_track holds at
	     * that moment. Cancel does nothing.
	     */
	    private void input_box(String titulo,String msg,final int variante)
	    {
	        AlertDialog.Builder alert = new AlertDialog.Builder(this);
	        alert.setTitle(titulo).setMessage(msg); 
	        
	        final EditText input = new EditText(this);
	        alert.setView(input);
	        
	        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
	        {
	           public void onClick(DialogInterface dialog, int whichButton) 
	           {
	              String st_inputbox = input.getText().toString();
	              if(variante==2)
				{
					try 
					{
				    cota_base=Integer.parseInt(st_inputbox); 
					}
					catch(Exception e)
					{   
				    }
				}
	              
	              if(variante==3) 
	              { 
	            	  // Writes the selected text to <name>.txt in the root of external storage.
	            	  Grabar_fichero_sd(st_inputbox,st_subtrack);
	              }
	              
	              if(variante==14) 
	              { 
	            	  Inserta_way_point(st_inputbox);
	              }
	              
	              if(variante==15)
	              { 
	            	  Grabar_fichero_sd(st_inputbox,st_track);
	              }
	           }
	        });
	        
	        alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener()
	        {
	           public void onClick(DialogInterface dialog, int whichButton) 
	           {
	           }
	        });
	        alert.show();
		} 
	    @Override
		protected void onCreate(Bundle savedInstanceState) 
		{
			   super.onCreate(savedInstanceState);
			   
			   // Both bitmaps are decoded from raw resources once. The icon cell size is the sheet
			   // size divided by the grid.
			   brujula_bmp=BitmapFactory.decodeResource(getResources(),R.raw.brujula2);  
			   
			   
				iconos.img=BitmapFactory.decodeResource(this.getResources(),	R.raw.zoom6b);
				iconos.nfil=2;
				iconos.ncol=8;
				iconos.ancho=iconos.img.getWidth();
				iconos.alto=iconos.img.getHeight();
				iconos.anc=iconos.ancho / iconos.ncol;
		    	iconos.alt=iconos.alto / iconos.nfil;
		    	iconos.x=pancho/2;
		    	iconos.y=palto/2;
		    	iconos.visible=true;
		    	iconos.framef=1;
			
		    	
			    // The language is fixed at creation; the menus are rebuilt on every open, but this
			    // flag never changes afterwards.
			    if(getResources().getString(R.string.idioma).compareTo("ES")==0) idioma_esp=true;	
			    
				// Window features have to be requested before setContentView, which comes later.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			   	Estado_SD();

	            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		
			 getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					 WindowManager.LayoutParams.FLAG_FULLSCREEN);
			 
			 demoview = new DemoView(this);
			 setContentView(demoview);

		   //PANTALLA
			WindowManager wm = getWindowManager();
			Display d =wm.getDefaultDisplay();
			 pancho=d.getWidth();
			 palto=d.getHeight();
			 // tf is one twelfth of the longer side, and the text size is tf/4. Example: on a
			 // 480x800 screen tf is 66 and text is 16.5 px.
			 if(pancho>palto) tf=pancho/12;
			 else tf=palto/12;
			 
			 // Leer_cfg may restore dx, dy and ratio. If dx is still 0, the track is fitted to the
			 // screen instead.
			 Leer_cfg();
					Leer_fichero_buffer("gps_track.txt",true);
					if(dx==0) Inicializa(true,true);
					else Inicializa(true,false);
					// The reference track is parsed without recomputing the bounding box, so it
					// uses the own track's projection.
					Leer_fichero_buffer("track_aux.txt",false);
					Inicializa(false,false);
					Log.d("Lanza Hilo","Lanza Hilo repintar.");
					// estado must be 2 before the loop starts, or onDraw paints only the
					// background.
					estado=2;
					Thread hilo = new Thread(demoview); 
					hilo.start();
		} 
		
		@Override
	    public void onSensorChanged(SensorEvent event) 
	    {
	    	// values[0] of a TYPE_ORIENTATION event is the azimuth in degrees.
	    	azimut = event.values[0];
	    }
		
		/**
		 * Parses the track text line by line into a Coordenada list. For the own track it also
		 * builds the bounding box, the total distance, the point count and, when calcula_ratio is
		 * set, the fitted zoom. It does nothing while pintando is set.
		 */
		public synchronized void Inicializa(boolean mi_track,boolean calcula_ratio)
		{
			 if(!pintando)
			 {
				 lon1=0;
				 lon2=0;
				 lat1=0;
				 lat2=0;
				 // Only the own track resets the bounding box, so loading a reference track never
				 // moves the map.
				 if(mi_track)
				 {
				 min_lat=999.0;
				 min_lon=999.0;
				 max_lat=-999.0;
				 max_lon=-999.0;
				 }
				 String texto="";
				 String wp="";
				 if(mi_track) texto=st_track;
				 else texto=st_track_aux;
				 int n_punt=0;
				 float dist=0;
				 float dist_acum=0;
				 if(mi_track) lista_coor.clear();
				 else lista_coor_aux.clear();
				 // Each pass takes one line and cuts it off texto. A last line with no trailing
				 // newline is never parsed.
				 while(texto.indexOf("\n")>-1)
				 {
					 
					 st=texto.substring(0,texto.indexOf("\n"));
					 // Lines under 40 characters are waypoint names; the name is kept in wp for
					 // the next coordinate. Such a line also appends the speed, altitude and
					 // mean-speed figures of the current section to parciales and resets them.
					 if(st.length()<40)      // FIN DESCRIPCION DE TRACK
					 {
					 
						wp=st;             // WAY POINT
						 
					     st2=""+min_vel_p;
						 st3=st2.substring(0,st2.indexOf("."));
					     st2=""+max_vel_p;
						 st3=st3+"-"+st2.substring(0,st2.indexOf("."));
						 if(max_vel_p>0) parciales=parciales+"Vel.min-max:"+st3+"\n";
						 
					     st2=""+min_alt_p;
						 st3=st2.substring(0,st2.indexOf("."));
					     st2=""+max_alt_p;
						 st3=st3+"-"+st2.substring(0,st2.indexOf("."));
						 if(max_alt_p>0) parciales=parciales+"Alt.min-max:"+st3+"\n";
					     st2=""+distancia_parcial*3600/(h_fin_p-h_ini_p);
						 parciales=parciales+"V. Media: "+st2.substring(0,st2.indexOf(".")+3)+" km/h.\n"; 
						 
						 h_ini_p=0;
						 parciales=parciales+"\n";
					     max_vel_p=0;
						 max_alt_p=0;
						 min_vel_p=9999.0;
						 min_alt_p=9999.0;
						 distancia_parcial=0;
					 }
					 else  // COORDENADAS   - LISTA
					 {
					 
						 // Lines containing "LATITUD" are header lines and are skipped.
						 if(st.indexOf("LATITUD")==-1)
						 {
						 try
						 {
						 // The previous point is kept so that the segment length can be measured.
						 // The catch puts it back when a line fails to parse.
						 lat2=lat1;
						 lon2=lon1;
		                 n_punt++;
						 // Fields are read in the order lat;lon;alt;vel;precision;fecha, each at
						 // float precision. Everything after the fifth ';' becomes fecha.
						 lat1=Float.parseFloat(st.substring(0,st.indexOf(";")));
						 st=st.substring(st.indexOf(";")+1,st.length());
						 lon1=Float.parseFloat(st.substring(0,st.indexOf(";")));
						 st=st.substring(st.indexOf(";")+1,st.length());
						 alt1=Float.parseFloat(st.substring(0,st.indexOf(";")));
						 st=st.substring(st.indexOf(";")+1,st.length());
						 vel=Float.parseFloat(st.substring(0,st.indexOf(";")));
						 st=st.substring(st.indexOf(";")+1,st.length());
						 precision=st.substring(0,st.indexOf(";"));
						 st=st.substring(st.indexOf(";")+1,st.length());
						 fecha=st;
		                 // The first point has no predecessor (lat2 is 0), so its dist_acum is 0.
		                 // Example: points 100 m and then 50 m apart give 0, 100 and 150.
		                 if(lat2!=0)
		                	{
		    				Location.distanceBetween(lat1,lon1,lat2,lon2,distancia);
		    				dist=distancia[0];
		    				dist_acum=dist_acum+dist;                 
		                	}					 
		                Coordenada c=new Coordenada();
		                c.lat=lat1;
		                c.lon=lon1;
		                c.alt=alt1;
		                c.dist_acum=dist_acum;
		                c.vel=vel;
		                c.fecha=fecha;
		                // The waypoint name goes to this one coordinate, and wp is cleared. If
		                // several short lines come in a row, only the last name survives.
		                if(!wp.equals("")) c.wp=wp;
		                if(mi_track) lista_coor.add(c);
		                else lista_coor_aux.add(c);
		                wp="";
	                	//  Solo de Mi track
		                if(mi_track)
		                {
		    				 
		    				 if(lat1<min_lat) min_lat=lat1;
		    				 if(lat1>max_lat) max_lat=lat1;
		    				 if(lon1<min_lon) min_lon=lon1;
		    				 if(lon1>max_lon) max_lon=lon1;
		    				 if(alt1>max_alt) max_alt=alt1;	
		    				 if(alt1<min_alt) min_alt=alt1; 
		                }
						 }
						 // A long line that is not "lat;lon;alt;vel;precision;fecha" is skipped.
						 catch(Exception e)
						 {
						 lat1=lat2;
						 lon1=lon2;
						 n_punt--;
						 }
						 }
					 }
					 texto=texto.substring(texto.indexOf("\n")+1,texto.length());
				 }
				 // dist_acum is local, so the total is only published for the own track.
				 if(mi_track) distancia_total=dist_acum;
				 if(mi_track)
	                 {
					 n_puntos=n_punt;
	    				 // Degrees per pixel needed on each axis; the larger one is used so that
	    				 // the whole box fits. Example: a 0.02 lat span on 800 px gives 0.000025,
	    				 // and a 0.03 lon span on 480 px gives 0.0000625, so longitude wins and
	    				 // dist_pan is measured along it.
	    				 lla=(max_lat-min_lat)/palto;
	    				 llo=(max_lon-min_lon)/pancho;
	    				 if(lla>llo)
	    				 { 
	    					 ratio_mapa=lla;
	    					 Location.distanceBetween(min_lat,min_lon,max_lat,min_lon,dist_pan);
	    				 }	 
	    				 else
	    				 { 
	    					 ratio_mapa=llo;
	    					 Location.distanceBetween(min_lat, min_lon, min_lat, max_lon, dist_pan);
	    				 }	 
	    				 if(calcula_ratio)
	    				 {
							ratio=ratio_mapa;
							// With dy = palto and dx = 0, min_lat lands on the bottom edge and
							// min_lon on the left edge.
							dy=palto;
							dx=0;
	    				 }
	                 }	  
		 }
		}

	    
			/**
			 * Paints one frame in layers: background, altitude profile, reference track, own
			 * track, selected point, profile ticks, home square, scale bar, icons and compass.
			 * Later layers cover earlier ones.
			 */
			public void Pantalla2(Canvas canvas)
			{	
				synchronized(this)
				{
					Coordenada coor;
		     		if(!pintando)
		            { 
			     		pintando=true;
			     		Rect r2 = new Rect();         
			     		Paint p2=new Paint();         
			     		p2.setAntiAlias(true);
			     		if(color==1) p2.setColor(Color.rgb(0,0,0));
			     		else p2.setColor(Color.rgb(255,255,255));
			     		p2.setTextSize(tf/4); 
			     		p2.setStyle(Paint.Style.FILL);
						r2.left=0;
						r2.top=0; 
						r2.right=pancho;
						r2.bottom=palto;
			            canvas.drawRect(r2,p2);
	    				p2.setColor(Color.rgb(0,255,0));
	    				lat1=0;
	    				lon1=0;
	    				lon2=0;
	    				lat2=0;
	    				synchronized(this)
	    				{
	    				    if(altimetria) Pinta_altimetria(p2,canvas);
	    				    while(pintando_altimetria) {};
	    				    if(track_auxiliar ) Pinta_track(false,p2,canvas);
		    				Pinta_track(true,p2,canvas);
	    				}
	    				if(altimetria&&coor_selecc>=0&&coor_selecc<lista_coor.size())
	    				{
	    					coor=lista_coor.get(coor_selecc);
	    					int n=lista_coor.size();
	    					p2.setColor(Color.rgb(255,00,00));
	    					if(coor.lat!=0) canvas.drawCircle((float)((coor.lon-min_lon)/ratio)+dx,(float)((min_lat-coor.lat)/ratio)+dy,5+grosor,p2);
	    					// Marks the selected point in the profile. Its x is its share of the
	    					// list times pancho, and its height is
	    					// (alt-cota_base)*200/(max_alt-cota_base). Example: alt 600, base 0
	    					// and max 1200 give 100 px.
	    					canvas.drawLine(pancho*coor_selecc/n,palto,pancho*coor_selecc/n,(float)(palto-(coor.alt-cota_base)*200/(max_alt-cota_base)),p2); // Pinta Coordenada seleccionada (rojo) 
	    					if(toca_pantalla&&coor.lat!=0) 
	    					{	
	    						// Speed is rounded to one decimal and lat and lon to five, which
	    						// keeps the text lines short.
	    						vel=Math.round(coor.vel*10);
	    						vel=vel/10;
	    						float g=p2.measureText("A:"+(int)(coor.alt)+"  V:"+vel+"  D:"+(int)(coor.dist_acum));
	    						canvas.drawText("A:"+(int)(coor.alt)+"  V:"+vel+"  D:"+(int)(coor.dist_acum),(pancho-g)/2,palto-260,p2);
	    						double lat=Math.round(coor.lat*100000);
	    						lat=lat/100000;
	    						double lon=Math.round(coor.lon*100000);
	    						lon=lon/100000;
	    						g=p2.measureText("LAT:"+lat+" LON:"+lon);
	    						canvas.drawText("LAT:"+lat+" LON:"+lon,(pancho-g)/2,palto-240,p2);
	    						g=p2.measureText(coor.fecha);
	    						canvas.drawText(coor.fecha,(pancho-g)/2,palto-220,p2);
	    					}
	    					p2.setColor(Color.rgb(255,128,64));   // altimetria
	    				}

	    				if(altimetria)
	    				{
		    				if(color==1) p2.setColor(Color.rgb(255,255,255));
		    				else p2.setColor(Color.rgb(0,0,0)); 
		    				canvas.drawLine(0,palto-200,20,palto-200,p2);
		    				canvas.drawText(""+(int)max_alt,20,palto-200,p2);
		    				canvas.drawLine(0,palto-2,20,palto-2,p2);
		    				canvas.drawText(""+cota_base,20,palto,p2);
		    				// z is a tenth of the height range, and z2 is the smallest step of 10,
		    				// 25, 50, 100, 250 or 500 above it, capped at 500. Example: max_alt
		    				// 1200 and base 0 give z 120 and z2 250, with ticks at 250, 500 and
		    				// 750.
		    				int z=(int)(max_alt-cota_base)/10,z2=500;
		    				if(z<500) z2=500;
		    				if(z<250) z2=250;
		    				if(z<100) z2=100;
		    				if(z<50) z2=50;
		    				if(z<25) z2=25;
		    				if(z<10) z2=10;
		    				for(int i=z2;i<=max_alt-z2;i=i+z2)
		    				{
		    					if(i>cota_base&&i<max_alt)
		    					{
			    				canvas.drawLine(0,(float)(palto-(i-cota_base)*200/(max_alt-cota_base)),20,(float)(palto-(i-cota_base)*200/(max_alt-cota_base)),p2);
			    				canvas.drawText(""+i,20,(float)(palto-(i-cota_base)*200/(max_alt-cota_base)),p2);
		    					}
		    				}
	    				}
	    				p2.setColor(Color.rgb(00,255,00));  // HOME
	    				// Home is a green square, 4+grosor pixels on each side of its projected
	    				// point.
	    				canvas.drawRect((float)((lo_home-min_lon)/ratio)-4-grosor+dx,(float)((min_lat-la_home)/ratio)-4-grosor+dy,(float)((lo_home-min_lon)/ratio)+4+grosor+dx,(float)((min_lat-la_home)/ratio)+4+grosor+dy,p2);//cuadrado Verde
	    				if(color==1) p2.setColor(Color.rgb(255,255,255));
	    				else p2.setColor(Color.rgb(0,0,0));  
	    				// d is the metres covered by a quarter of the screen width, pancho/4*ratio
	    				// degrees of longitude at min_lat. d2 rounds d up to the 10-25-50-100
	    				// series, and the bar is stretched by d2/d so its label stays round.
	    				// Example: d=180 gives d2=250, and with pancho 480 the bar is
	    				// 120*250/180 = 166 px.
	    				float[] dist_escala=new float[1];
	    				// When d is 0 the bar is skipped, but the label is still drawn.
	    				Location.distanceBetween(min_lat,min_lon,min_lat,min_lon+pancho/4*ratio,dist_escala);
	    				int d=(int)dist_escala[0];
	    				st_d4="d= "+d;
	    				int d2=1000000;
	    				if(d<1000000) d2=1000000;
	    				if(d<500000) d2=500000;
	    				if(d<250000) d2=250000;
	    				if(d<100000) d2=100000;
	    				if(d<50000) d2=50000;
	    				if(d<25000) d2=25000;
	    				if(d<10000) d2=10000;
	    				if(d<5000) d2=5000;
	    				if(d<2500) d2=2500;
	    				if(d<1000) d2=1000;
	    				if(d<500) d2=500;
	    				if(d<250) d2=250;
	    				if(d<100) d2=100;
	    				if(d<50) d2=50;
	    				if(d<25) d2=25;
	    				if(d<10) d2=10;
	    				if(d>0) canvas.drawRect(60,palto-40,60+pancho/4*d2/d,palto-35,p2);
	    				canvas.drawText(d2+" m.",60,palto-15,p2);
	    				//ICONOS DE CONTROL.
	    				iconos.framec=1;
				    	iconos.x=pancho-iconos.anc/2;
				    	iconos.y=iconos.alt/2;
				    	Pinta_sprite(iconos,canvas,p2,0);
				    	iconos.framec=2;
				    	iconos.x=pancho-iconos.anc/2;
				    	iconos.y=iconos.alt+iconos.alt/2;
				    	Pinta_sprite(iconos,canvas,p2,0);
				    	iconos.framec=3;
				    	iconos.x=pancho-(int)(1.5*iconos.anc);
				    	iconos.y=iconos.alt/2;
				    	Pinta_sprite(iconos,canvas,p2,0);
				    	iconos.framec=4;
				    	iconos.x=pancho-(int)(2.5*iconos.anc);
				    	iconos.y=iconos.alt/2;
				    	Pinta_sprite(iconos,canvas,p2,0);
				    	if(altimetria)
				    	{
				    		iconos.framec=6;
				    		Pinta_sprite(iconos,canvas,p2,0);
				    	}
				    	iconos.framec=5;
				    	iconos.x=pancho-(int)(3.5*iconos.anc);
				    	iconos.y=iconos.alt/2;
				    	Pinta_sprite(iconos,canvas,p2,0);
				    	if(track_auxiliar)
				    	{
				    		iconos.framec=6;
				    		Pinta_sprite(iconos,canvas,p2,0);
				    	}
				    	iconos.framec=8;
				    	iconos.x=pancho-(int)(4.5*iconos.anc);
				    	iconos.y=iconos.alt/2;
				    	Pinta_sprite(iconos,canvas,p2,0);
				    	if(waypoints)
				    	{
				    		iconos.framec=6;
				    		Pinta_sprite(iconos,canvas,p2,0);
				    	}
				    	if(brujula)
				    	{
				     	// Moves the bitmap centre to the origin, rotates by minus the azimuth, and
				     	// moves it back, so the compass turns about its own centre in the top-left
				     	// corner.
				     	Matrix matrix = new Matrix(); 
				     	matrix.postTranslate(-brujula_bmp.getWidth() / 2,-brujula_bmp.getHeight() / 2);
				     	matrix.postRotate(-azimut);
				     	matrix.postTranslate(brujula_bmp.getWidth() / 2,brujula_bmp.getHeight() / 2);
				     	canvas.drawBitmap(brujula_bmp,matrix,null);
				     	matrix.reset();
				     	if(depurar) canvas.drawText(brujula+"Azimut:"+azimut,0,20,p2);
				    	}
				    	else
				    	{
					    	iconos.framec=7;
					    	iconos.x=iconos.anc/2;
					    	iconos.y=iconos.alt/2;
					    	Pinta_sprite(iconos,canvas,p2,0);
				    	}
	    				pintando=false;
		            }
				}
			}
		
		/**
		 * Draws one track as sampled points, and also as connecting lines when it has fewer than
		 * 600 points. It counts the visible points and, for the own track, marks the last sampled
		 * point as the current position.
		 */
		public synchronized void Pinta_track(boolean mi_track,Paint p2,Canvas canvas)
		{
			try
			{
				Coordenada coor;double lat2=0,lon2=0,lat1=0,lon1=0;
	     		if(!pintando_track)
	            { 
		     		pintando_track=true;
			    	int n;
			    	if(mi_track) n=lista_coor.size();
			    	else n=lista_coor_aux.size();
	    			p2.setStrokeWidth(grosor);   
	    			if(color==1)
	    			{
	    				if(mi_track) p2.setColor(Color.rgb(255,255,00));  
	    				else p2.setColor(Color.rgb(00,255,255));
	    			}
	    			else
	    			{
		    				if(mi_track) p2.setColor(Color.rgb(00,00,200));  
		    				else p2.setColor(Color.rgb(00,180,180));  
	    			}
	    			// The sample count is (detalle-3)*150+500. Example: detalle 3 and 2000 points
	    			// give a step of 4 and 500 samples; detalle 8 allows 1250, and detalle 1
	    			// allows 200.
	    			float paso = (float)n/((detalle-3)*150+500);
	    			if(paso<1) paso=1;
	    			int pintados=0;
	    			for(int i=0;i*paso<n;i++)
	    			{
	    				if(mi_track) coor=lista_coor.get((int)(i*paso));
	    				else coor=lista_coor_aux.get((int)(i*paso));
	    				// The previous sample is remembered even when it was off screen, so a line
	    				// can start outside the view.
	    				lat2=lat1;lon2=lon1;
	    				lat1=coor.lat;lon1=coor.lon;
	    				// Only points that project inside the screen are drawn and counted.
	    				if((float)((lon1-min_lon)/ratio)+dx>=0&&(float)((lon1-min_lon)/ratio)+dx<=pancho  &&  (float)((min_lat-lat1)/ratio)+dy>=0&&(float)((min_lat-lat1)/ratio)+dy<=palto)
	    				{
	    					pintados++;
	    					if(n<600)
	    					{
	    						
		    					if(lat2!=0) canvas.drawLine((float)((lon2-min_lon)/ratio)+dx,(float)((min_lat-lat2)/ratio)+dy,(float)((lon1-min_lon)/ratio)+dx,(float)((min_lat-lat1)/ratio)+dy,p2);
	    					}
	    					// A coordinate with a waypoint name gets an orange square 3 px wider.
	    					// grosor is put back right after that square.
	    					if(coor.wp!=""&&waypoints)
	    					{
	    						p2.setColor(Color.rgb(255,100,0));  // way points
	    						grosor=grosor+3;
	    					}
	    					if(lat1!=0)
	    					canvas.drawRect((float)((lon1-min_lon)/ratio)+dx-grosor/2-1,(float)((min_lat-lat1)/ratio)+dy-grosor/2-1,(float)((lon1-min_lon)/ratio)+dx+grosor/2+1,(float)((min_lat-lat1)/ratio)+dy+grosor/2+1,p2);
	    					if(coor.wp!=""&&waypoints) grosor=grosor-3;
	    				}
    					// The name is drawn even for off-screen points; the colour is then reset
    					// to the track colour.
    					if(coor.wp!=""&&waypoints)
    					{
	    					canvas.drawText(coor.wp,(float)((lon1-min_lon)/ratio+dx)+4,(float)((min_lat-lat1)/ratio)+dy,p2);
	    	    			if(color==1)
	    	    			{
	    	    				if(mi_track) p2.setColor(Color.rgb(255,255,00));  
	    	    				else p2.setColor(Color.rgb(00,255,255));
	    	    			}
	    	    			else
	    	    			{
	    		    				if(mi_track) p2.setColor(Color.rgb(00,00,200));  
	    		    				else p2.setColor(Color.rgb(00,180,180));
	    	    			}

	    				}
	    			}    // FIN FOR
	    			if(mi_track)
	    			{
	    			// The visible-point counts are drawn under the icons: the own track on the
	    			// first text line and the reference track on the second.
	    			canvas.drawText(""+pintados,10,iconos.alt+p2.getFontSpacing(),p2);
	    			p2.setColor(Color.rgb(255,00,255));  // POSICION ACTUAL
		    		canvas.drawRect((float)((lon1-min_lon)/ratio)-4-grosor+dx,(float)((min_lat-lat1)/ratio)-4-grosor+dy,(float)((lon1-min_lon)/ratio)+4+grosor+dx,(float)((min_lat-lat1)/ratio)+4+grosor+dy,p2);
	    			}
	    			else
	    			{
	    			canvas.drawText(""+pintados,10,iconos.alt+2*p2.getFontSpacing(),p2);  
	    			}
					pintando_track=false;
	            }
			}
			catch(Exception e)
			{
				// An exception during drawing still clears the guard, so the next frame can draw
				// again.
				pintando_track=false;
			}
		}
	    

		/**
		 * Draws one vertical bar per sampled point across the bottom of the screen, scaled as in
		 * Pantalla2. It is skipped while a track is being drawn, and draws nothing when max_alt is
		 * 0 or not above min_alt.
		 */
		public synchronized void Pinta_altimetria(Paint p2,Canvas canvas)
		{
			try
			{
				Coordenada coor;
	     		if(!pintando_track&&!pintando_altimetria)    // altimetria y track
	            { 
	     			pintando_altimetria=true;
			    	int n;
			    	n=lista_coor.size();
	    			p2.setStrokeWidth(grosor);   
    				p2.setColor(Color.rgb(255,128,64));   // altimetria
    				int paso=1;
    				// Above two points per pixel, the step is n/pancho/2. Example: 3000 points on
    				// 480 px give a step of 3.
    				if(n>pancho*2) paso=n/pancho/2;
	    			for(int i=0;i<n;i=i+paso)
	    			{
	    				coor=lista_coor.get(i);
	    				if(max_alt>0&&(max_alt>min_alt))
	    				{
	    					// A waypoint gets an extra yellow bar one pixel to the left, then the
	    					// profile colour is restored.
	    					if(coor.wp!=""&&waypoints) // way points
	    					{
	    						p2.setColor(Color.rgb(255,200,0));   // way points
	    						canvas.drawLine(pancho*i/n-1,palto,pancho*i/n-1,(float)(palto-(coor.alt-cota_base)*200/(max_alt-cota_base)),p2);
	    					}
	    					canvas.drawLine(pancho*i/n,palto,pancho*i/n,(float)(palto-(coor.alt-cota_base)*200/(max_alt-cota_base)),p2);
	    					if(coor.wp!=""&&waypoints) // way points
	    					{
	    						p2.setColor(Color.rgb(255,128,64));   // altimetria
	    					}
	    				}

	    			}		
	    			pintando_altimetria=false;
	    			}
			}
			catch(Exception e)
			{
			}   
		}

		/**
		 * Reads gps.cfg from private storage. Its lines are home lat, home lon, two lines kept as
		 * they are, dx, dy, ratio_mapa and ratio. A parse error ends the read at that line, and
		 * values read before it are kept.
		 */
		public void Leer_cfg()
		{
		    BufferedReader fin;
		    int linea=0;
		    try
		    {
		    	fin=new BufferedReader(new InputStreamReader(openFileInput("gps.cfg")));
		    	String st=fin.readLine();
		    	while(st!=null)
		    	{
		    		if(++linea==1) la_home=Float.parseFloat(st);
		    		if(linea==2) lo_home=Float.parseFloat(st);
		    		if(linea==3) lineas[3]=st;
		    		if(linea==4) lineas[4]=st;
		    		if(linea==5) dx=Integer.parseInt(st);
		    		if(linea==6) dy=Integer.parseInt(st);
		    		if(linea==7) ratio_mapa=Float.parseFloat(st);
		    		if(linea==8) ratio=Float.parseFloat(st);
		    		st=fin.readLine();
		    	}
		    	fin.close();
				st_d2="HOME: "+la_home+"-"+lo_home;
		    }
		    catch (Exception e) 
		    { 
		             Log.e("Error de fichero", "Error al leer el fichero");
		    }
		    
		} 
		/**
		 * Called from onDestroy, from the end of the background loop and from menu item 6, so the
		 * home value can differ from la_home and lo_home.
		 */
		public void Grabar_cfg(Double lat,Double lon)
		{
			// Field order must match Leer_cfg. Lines 3 and 4 are mapa's; when gps.cfg did not have
			// them yet, mapa's defaults are written.
			Grabar_fichero("gps.cfg",lat+"\n"+lon+"\n"+(lineas[3]==null?"PUBLI_SI":lineas[3])+"\n"+(lineas[4]==null?"Bluetooth":lineas[4])+"\n"+dx+"\n"+dy+"\n"+ratio_mapa+"\n"+ratio);
		}
		
	   	/**
	   	 * Replaces the named private file. A failure is only logged.
	   	 */
	   	public void Grabar_fichero(String nombre,String contenido)
	   	{
			OutputStreamWriter fOut;
			try 
		    {
				fOut = new OutputStreamWriter(openFileOutput(nombre,MODE_PRIVATE));  
				fOut.write(contenido);
				fOut.close(); 
		    } 
		    catch (Exception e) 
		    {
		      Log.e("Error de fichero", "Error al escribir el fichero.");
		    }
	   	}
	   	
	   	
		/**
		 * Writes to <nombre>.txt in the root of external storage, replacing any file there. The
		 * card flags come from Estado_SD, which runs only in onCreate.
		 */
		public void Grabar_fichero_sd(String nombre,String contenido)
		{   
		   	if(tarjetaDisponible&&tarjetaEscritura)
		   	{
			File ruta_tarjeta;
			try 
		    {
				ruta_tarjeta = Environment.getExternalStorageDirectory();
				File f = new File(ruta_tarjeta.getAbsolutePath(),nombre+".txt");
			    OutputStreamWriter fOut = new OutputStreamWriter(new FileOutputStream(f));
				fOut.write(contenido);
			   	fOut.close();
		    } 
		    catch (Exception e) 
		    {
		      Log.e("Error de ficheros", "Error al escribir fichero en la tarjeta.");
		      Toast.makeText(getBaseContext(), "Error al escribir fichero en la tarjeta.", Toast.LENGTH_SHORT).show();
		    }
			}
			else Toast.makeText(getBaseContext(), "No se puede escribir en la tarjeta SD", Toast.LENGTH_SHORT).show();
		}

	   	
	    /**
	     * Reads a whole private file in 10000-character blocks, then stores the text in st_track
	     * or st_track_aux. If the file is missing, the old text stays.
	     */
	    public void Leer_fichero_buffer(String nombre,boolean mi_track)
	    {
	       final int READ_BLOCK_SIZE = 10000;
	       try 
	       {
	        char[] inputBuffer = new char[READ_BLOCK_SIZE];
	        BufferedReader fin=new BufferedReader(new InputStreamReader(openFileInput(nombre)));
	        String t = "";
	        while (true) 
	        {
	            int charRead = fin.read(inputBuffer);
	            if(charRead <= 0) {break;} //fin de fichero
	           String readString = String.copyValueOf(inputBuffer,0,charRead);
			   t += readString;
			   inputBuffer = new char[READ_BLOCK_SIZE];
	        }
	        fin.close();
	        if(mi_track) st_track=t;
	        else st_track_aux=t;
	       } 
	       catch (Exception e) 
	       {
	    	   Log.e("Error de ficheros", "Error al leer fichero de la tarjeta.");
	       }    
	  }    
	    
	    /**
	     * The name is split at its last '/': the part before it is the folder read from, and a name
	     * without one is looked up in the root of external storage. If the read fails,
	     * st_track_aux keeps its previous text.
	     */
	    public void Leer_fichero_sd_buffer(String nombre)
	    {
	       // Smaller block than Leer_fichero_buffer, but read the same way.
	       final int READ_BLOCK_SIZE = 5000;
	       String texto="";
	       File ruta_tarjeta = Environment.getExternalStorageDirectory();
	       // Separa la carpeta del nombre del fichero.
	       int n=-1;
	       for(int i=0;i<nombre.length();i++)
	       {
	       if(nombre.charAt(i)=='/') n=i;
	       }
	      if(n>=0)
	      {
	      ruta_tarjeta=new File(nombre.substring(0,n));
	      nombre=nombre.substring(n+1);
	      }
	       try 
	       {
	        char[] inputBuffer = new char[READ_BLOCK_SIZE];
	        File f = new File(ruta_tarjeta.getAbsolutePath(),nombre);
	        BufferedReader fIn = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
	        while (true) 
	        {
	            int charRead = fIn.read(inputBuffer);
	            if(charRead <= 0) break; //fin de fichero
	           String readString = String.copyValueOf(inputBuffer,0,charRead);
			   texto += readString;
			   inputBuffer = new char[READ_BLOCK_SIZE];
	        }
	        fIn.close();
	        st_track_aux=texto;
	       } 
	       catch (Exception e) 
	       {
	    	   Log.e("Error de ficheros", "Error al leer fichero de la tarjeta.");
	       }    
	  }    
	    
	    
	    
	    /**
	     * Recounts n_puntos from st_track with Inicializa's line rule, without parsing any field.
	     */
	    private void Cuenta_coordenadas()
	    {
	    	 n_puntos=0;
	    	 String texto=st_track;
	    	 String st;
    	 while(texto.indexOf("\n")>-1)
		 {
    		 st=texto.substring(0,texto.indexOf("\n"));
    		 
			 // Counts coordinate lines only: lines of 40 or more characters that are not a
			 // "LATITUD" header.
			 if(st.length()>=40)
			 {
			 
			 if(st.indexOf("LATITUD")==-1)
			 {
	         n_puntos++;
			 }
			 }
			 texto=texto.substring(texto.indexOf("\n")+1,texto.length());
			
		 }
    	 
	    }
	    
	    /**
	     * Copies into st_subtrack each line whose count of coordinates before it lies within
	     * ini..fin. Example: ini 0 and fin 2 keep every line up to and including coordinate 2.
	     * Coordinate 2's waypoint name comes before it, so it is kept; names that follow it belong
	     * to coordinate 3 and are dropped.
	     */
	    private void Parte_track(int ini,int fin)
	    {
	    	 int n=0;
	    	 st_subtrack="";
	    	 String texto=st_track;
	    	 String st;
    	 while(texto.indexOf("\n")>-1)
		 {
    		 st=texto.substring(0,texto.indexOf("\n"));
    		 if(n>=ini&&n<=fin)  st_subtrack=st_subtrack+st+"\n";
			 if(st.length()>=40)
			 {
			 if(st.indexOf("LATITUD")==-1)
			 {
	         n++;
			 }
			 }
			 texto=texto.substring(texto.indexOf("\n")+1,texto.length());
			
		 }
	    }
	    
	    // Invierte el orden de las lineas del track
	    private void Davuelta_track()
	    {
	    	 // Prepending each line reverses the text. A waypoint name, which came before its
	    	 // coordinate, now comes after it, so Inicializa binds it to the coordinate that came
	    	 // before it in the original.
	    	 st_subtrack="";
	    	 String texto=st_track;
	    	 String st;
			 while(texto.indexOf("\n")>-1)
			 {
				 st=texto.substring(0,texto.indexOf("\n"));
	    		 st_subtrack=st+"\n"+st_subtrack;
				 texto=texto.substring(texto.indexOf("\n")+1,texto.length());
			 }
	    }
	    
	    /**
	     * A name line is added once, after coordinate number coor_selecc. The result replaces
	     * st_track and gps_track.txt, and Inicializa binds the name to the next coordinate.
	     */
	    private void Inserta_way_point(String name)
	    {
	    	 int n=0;
	    	 st_subtrack="";
	    	 String texto=st_track;
	    	 String st;
    	 while(texto.indexOf("\n")>-1)
		 {
    		 st=texto.substring(0,texto.indexOf("\n"));
    		 st_subtrack=st_subtrack+st+"\n";
    		 // n counts coordinates before this line, so the name goes after the zero-based
    		 // coordinate coor_selecc. Example: 0 puts it after the first coordinate.
    		 if(n==coor_selecc&&st.length()>=40&&st.indexOf("LATITUD")==-1) 
    		 {
    			 st_subtrack=st_subtrack+name+"\n";
    			 
    		 }
			 texto=texto.substring(texto.indexOf("\n")+1,texto.length());
			 if(st.length()>=40)
			 {
			 if(st.indexOf("LATITUD")==-1)
			 {
	         n++;
			 }
			 }
		 }
    	 st_track=st_subtrack;
    	 Grabar_fichero("gps_track.txt",st_track);
	    }


		
		/**
		 * Copies the cell at column framec and row framef, both counted from 1, centred on x and
		 * y. Example: 60x50 cells with framec 3 and framef 2 take source rectangle 120,50 to
		 * 180,100.
		 */
		private void Pinta_sprite(sprite s,Canvas sc,Paint p2,double azimut)
		{
		
			 if(s.visible==true) 
			    {
		     				Rect src2 = new Rect(s.anc*(s.framec-1),
				                          			 s.alt*(s.framef-1),
                              			 			 s.anc*s.framec,
                              			 			 s.alt*s.framef);
		     				Rect dst2 = new Rect(s.x-s.anc/2,s.y-s.alt/2,s.x+s.anc-s.anc/2,s.y+s.alt-s.alt/2);
		     				sc.drawBitmap(s.img,src2,dst2,p2);
			     }	     
			     }     	     
		
		/**
		 * A null message gets a default text. OK only closes the dialog.
		 */
		private Dialog crearDialogoBasico(String b)
		{
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setIcon(R.drawable.ic_launcher);
		    builder.setTitle("Información");
		    if (b==null)
		    	builder.setMessage("Esto es un mensaje de alerta.");
		    else builder.setMessage(b);
		    builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		       {
		          public void onClick(DialogInterface dialog, int which)
		          {
		             dialog.cancel();
		          }
		       });
		    return builder.create();
		} 
		
		/**
		 * The chosen path is read into st_track_aux. The flags then make the loop save it as
		 * track_aux.txt and parse it.
		 */
		private Dialog DialogoSeleccion(final String[] items)
		{
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 builder.setTitle("Selecciona Track")
		    	.setItems(items,
		              new DialogInterface.OnClickListener() 
		              {
		          public void onClick(DialogInterface dialog, int item) 
		          {
		        	  Track.this.Leer_fichero_sd_buffer(items[item]);
		  	          grabar_track_aux=true;
				      leer_track_aux=true;
		          }
		              });
		 return builder.create();
		}
		
		/**
		 * Lists .txt files, with a case-insensitive extension test, from the root of external
		 * storage and its Bluetooth folder. The counting pass and the filling pass must use the
		 * same test, or the array size will not match.
		 */
		public void Carga_track_aux()
		{
			String st4;
			// A folder that cannot be listed counts as empty.
			File ruta_tarjeta = Environment.getExternalStorageDirectory();
	        File f = new File(ruta_tarjeta.getAbsolutePath());
	        File[] files = f.listFiles();
	        if(files==null) files=new File[0];
	        File f2 = new File(ruta_tarjeta.getAbsolutePath()+"/Bluetooth");
	        File[] files2 = f2.listFiles();
	        if(files2==null) files2=new File[0];
	        int n=0,i;
	        for(i=0;i<files.length;i++)
	        {
	        st4=""+files[i];
	        // Compares the last four characters of the full path, upper-cased, with ".TXT".
	        if(st4.substring(st4.length()-4).toUpperCase().indexOf(".TXT")>=0)
	        n++;
	        }
	        for(i=0;i<files2.length;i++)
	        {
	        st4=""+files2[i];
	        if(st4.substring(st4.length()-4).toUpperCase().indexOf(".TXT")>=0)
	        n++;
	        }
	        String[] items=new String[n];
	        n=0;
	        for(i=0;i<files.length;i++)
	        {
	        st4=""+files[i];
	        if(st4.substring(st4.length()-4).toUpperCase().indexOf(".TXT")>=0)
	        {
	        items[n]=""+files[i];
	        n++;
	        }
	        }
	        for(i=0;i<files2.length;i++)
	        {
	        st4=""+files2[i];
	        if(st4.substring(st4.length()-4).toUpperCase().indexOf(".TXT")>=0)
	        {
	        items[n]=""+files2[i];
	        n++;
	        }
	        }
			DialogoSeleccion(items).show();	

		}

		/**
		 * A mounted card can be read and written; a read-only card can only be read; any other
		 * state allows neither.
		 */
		public void Estado_SD()
		{
		   	tarjetaDisponible=false;
		   	tarjetaEscritura=false;
			String estadoTarjeta = Environment.getExternalStorageState();
			if (estadoTarjeta.equals(Environment.MEDIA_MOUNTED))
		   	{
		   		tarjetaDisponible=true;
		   		tarjetaEscritura=true;
		   	}
		   	else if (estadoTarjeta.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
		   	{
		   		tarjetaDisponible=true;
		   		tarjetaEscritura=false;
		   	}
		   	else 
		   	{
		   		tarjetaDisponible=false;
		   		tarjetaEscritura=false;
		   	}
		}

		/**
		 * Help text exists in Spanish only, whatever the menu language.
		 */
		private void Ayuda()
		{
			Dialog dialogo = crearDialogoBasico("GPS-TRACK.\n"+
			"(by Equipo Ejemplo)\n\n"+
			"Versión 1.2: Al pulsar en el lateral derecho de la pantalla se visualiza el menú (útil para dispositivos sin botón de MENU).\n\n"+
			"En esta pantalla se visualiza el TRACK que se está capturando actualmente.\n"+
			"Opcionalmente se muestra un track de referencia para poder compararlo con el track actual.\n\n"+
			"En la parte inferior aparece la escala en Metros. Si se visualiza la Altimetria, también aparece su escala. En la parte superior están los controles. En la esquina superor izquierda se muestra la Brújula.\n\n"+
			"Estos controles son:.\n"+
			"BRUJULA: Permite activar o desactivar la brújula. El Norte está indicado por la parte roja de la flecha que aparece cuando la brujula esta activada. La precisión de la brújula depende de la calidad tecnológica del dispositivo. Para que la brújula marque bien el Norte el dispositivo debería de estar colocado en posición Horizontal. La brújula puede no marcar bien el Norte si se está visualizando la ruta rotada.\n"+
			"WAY POINTS: Para mostrar u ocultar los puntos de referencia (way-points). Pulsando sobre el icono se muestran u ocultan alternativamente.\n"+
			"MAPA de REFERENCIA: Permite mostrar un track de referencia para compararlo con NUESTRO TRACK.\n"+
			"ALTIMETRIA: Muestra la altimetria de Nuestro TRACK.\n"+
			"La altimetria representa la altura de cada coordenada del track en orden, independientemente de la hora y la distancia en la que se guardo cada coordenada. La altimetria no necesariemente estará a escala horizontalmente pero si refleja correctamente las alturas. Así pues solo refleja proporcionadas las alturas pero no necesariamente las distancias recorridas.\n"+
			"PAN: Vista panorámica. Ajusta el track COMPLETO al tamaño de la pantalla.\nEl track Auxiliar no se tiene en consideracion para hacer este ZOOM.\n"+
			"ZOOM +: Amplia el zoom sobre el track. Pulsa varias veces para ampliar más el zoom.\n"+
			"ZOOM -: Reduce el zoom sobre el track. Pulsa varias veces para reducir más el zoom.\n\n"+
			"Para centrar el track o ir a la zona que te interesa ver, pincha en el track y ARRASTRALO hacia donde lo quieras desplazar.\n\n"+
			"Si se está visualizando la ALTIMETRIA, puedes pinchar en ella en la parte inferior de la pantalla, y se mostrará, para ese punto del track, la ALTURA y la DISTANCIA desde el origen del track. Además se mostrara un pto ROJO en la gráfica del track que indica el punto del que se trata. Este punto ROJO es la Coordenada Seleccionada.\n\n"+
			"Al mostrar la ALTIMETRIA se indica la cota máxima de la ruta.\n\n"+
			"Los controles Brújula, Mapa de Referencia y Altimetria, son de tipo interruptor. Pinchando una ver en ellos, se activa el control. Pinchando otra vez, se desactiva el control.\n\n"+
			"En el MENU de esta pantalla existen las siguientes opciones:\n"+
			"VISUALIZACION: Permite cambiar parametros de visualización.\n"+
			"Cargar TRACK de REFERENCIA: Permite cargar un track de referencia. El formato del track es el propio del programa. Si el track de referencia ha de ser un fichero .GPX, ha de transformarse primero, importando el track .GPD y luego grabándolo en el formato del programa. Una vez hecho esto, ya se puede usar como track de referencia.\n\n"+
			"Borrar TRACK de Referencia: Elimina el track de referencia a la hora de visualizarlo, pero no se elimina el fichero desde el que se cargó el track de referencia.\n\n"+
			"Guarda del INICIO a la Coordenada Seleccionada: Genera un track nuevo con ese trozo del track actual.\n"+
			"Guarda de Coordenada Seleccionada a FIN: Genera un track nuevo con ese trozo del track actual.\n"+
			"Las dos últimas opciones permiten romper tracks en trozos lo que complementa la opcion de unir tracks de la pantalla principal.\n\n"+
			"Ver Coordenada Seleccionada en MAPA: Lanza el visualizador de mapas y posiciona la coordenada seleccionada en el mapa.\n"+
			"La coordenada seleccionada es la que se muestra en ROJO cuando se visualiza la altimetría.\n\n"+
			"Ver HOME en MAPA: Lanza el visualizador de mapas y posiciona en el mapa la coordenada HOME.\n"+
			"Para las dos ultimas opciones puede ser necesario que esté operativa la conexión a Datos.\n\n"+
			"Coordenada --> HOME: Converte la coordenada seleccionada (la marcada en ROJO) en la nueva coordenada HOME.\n\n"+
			"Distancia a HOME: Calcula la distancia en línea recta de la coordenada seleccionada (en Rojo) a HOME.\n\n"+
			"Cota BASE para altimetria: Por defecto, la altimetría se muestra con COTA BASE=0. Si el track a analizar tiene una cota base alta, la gráfica pierde interés. Para ver mejor las diferencias de altura de cotas altas, cambia la cota BASE a un valor próximo a la cota MINIMA de la ruta.\n\n"+
			"En el Mapa, se muestra HOME como un cuadrado VERDE. La coordenada de la posición actual se muestra en ROSA. La coordenada seleccionada se muestra como un circulo en ROJO (al visualizar la altimetria). La ruta de referencia se muestra en color azul claro. La ruta actual se muestra en color amarillo.\n\n"+
			"PROBLEMAS:\n"+
			"Si hay problemas de visualización del track, prueba a usar el botón de ZOOM PANORAMICO. Si no se corrigen, sal de esta ventana y vuelve a visualizar el TRACK (pulsando el boton atras en el teléfono).\n\n"+
			"Email de Sugerencias - Dudas: sugerencias@equipo.example\n"
					);
			dialogo.show();	
		}
		

		/**
		 * One parsed point: dist_acum is metres from the first point along the track. wp stays
		 * empty unless a name line came before the point.
		 */
		class Coordenada
		{
			double lat,lon,alt;
			float dist_acum;
		    double vel;              
			String wp="";
			String fecha="";
			
		}

		/**
		 * Draws the debug strings and the bounding-box origin; it is used only while depurar is
		 * set.
		 */
		private void Ver_depura(Canvas c)
		{
			Paint p2=new Paint();      
			p2.setAntiAlias(true);  
		   	p2.setColor(Color.rgb(255,255,255));
		   	c.drawText("TRACK",0,20,p2);  
		   	c.drawText(st_d,0,40,p2);   
		   	c.drawText(st_d2,0,60,p2);  
		    c.drawText(st_d3,0,80,p2);
		    c.drawText(st_d4,0,100,p2);
		    c.drawText(st_d5,0,120,p2);
		    c.drawText("min_lon: "+min_lon+"  min_lat: "+min_lat,0,140,p2);
		}
		
		 /**
		  * The view paints the map and also runs the polling loop on its own thread. The loop and
		  * onDraw both lock on the view, so reloads never overlap a paint.
		  */
		 private class DemoView extends View implements Runnable        // HILO REPINTAR 
		 {
				public DemoView(Context context) 
				{
					super(context);
				}
		    	public void run() 
				{
					h1=new Date().getTime();
					h2=h1;
		    	   while(estado!=99)
		    	   {
				   		try 
				   		{Thread.sleep(200);}      // duerme
				   		catch (InterruptedException e) 
				   		{}
					    h2=new Date().getTime();
					    
					    
					    // After retardo ms with no touch, a reread and a repaint are requested.
					    if(h2>h1+retardo&&!toca_pantalla) 
				   		{
					      leer_track=true;
					      repintar=true;
					      h1=h2;
				   		}

					      if(leer_track&&!toca_pantalla)
					      {
					       synchronized(this)
					       {
						       Leer_fichero_buffer("gps_track.txt",true);
					           // A pending zoom_pan is served by this reload, then cleared.
					           if(zoom_pan) Inicializa(true,true);
					           else Inicializa(true,false);
					           leer_track=false;
					           zoom_pan=false;
					       }
					      }
					      if(zoom_pan&&!toca_pantalla)
					      {
					           Inicializa(true,true);
					           zoom_pan=false;
					      }
					      // Saving the reference track does not wait for the touch to end.
					      if(grabar_track_aux)
					      {
					       synchronized(this)
					       {
						       Grabar_fichero("track_aux.txt",st_track_aux);
					           leer_track_aux=true;
					           grabar_track_aux=false;
					       }
					      }	      
					      if(leer_track_aux&&!toca_pantalla)
					      {
					       synchronized(this)
					       {
						       Leer_fichero_buffer("track_aux.txt",false);
					           Inicializa(false,false);
					       }
					      }    
  				   		if(repintar&&!pintando) 
		    	   	   {
				   		
				   		// Debug heartbeat: one 'o' per repaint, reset after 20.
				   		if(depurar) 
				   			{
					    	st_d5=st_d5+"o";
					    	if(st_d5.compareTo("oooooooooooooooooooo")==0) st_d5="o";
					    	}
		    	   	   repintar=false;
		    	   	// postInvalidate is used because this code runs off the UI thread.
		    	   	postInvalidate();
		    	   	}
			   		
		
		    	   }
		    	   // Runs once estado is 99: the view is saved and the activity is finished.
		    	   Grabar_cfg(la_home,lo_home);
		    	   System.gc();
		    	   finish();
		    	   
			}
		    @Override
		    protected synchronized void onDraw(Canvas canvas) 
			{
				// Fills the view with black. Pantalla2 then paints its own background when estado
				// is 2.
				super.onDraw(canvas);
				Rect r2 = new Rect();           //zona
	     		Paint p2=new Paint();           //pincel
	     		p2.setAntiAlias(true);
	     		p2.setColor(Color.rgb(0,0,0));
	     		p2.setTextSize(tf/4); 
	     		p2.setStyle(Paint.Style.FILL);
				r2.left=0;
				r2.top=0; 
				r2.right=pancho;
				r2.bottom=palto;
	            canvas.drawRect(r2,p2);
	            //PANTALLA
                switch(estado)
		    	   {
		    	   case 2:Pantalla2(canvas);break;
		    	   }
                
		    	   
                if(depurar) Ver_depura(canvas);
			    }
			/**
			 * Touches in the top row toggle the controls, and the right cell of the second row
			 * zooms out. The bottom 150 px choose a profile point when the profile is shown;
			 * elsewhere a drag pans. A tap lower on the right edge opens the menu. Every event is
			 * ignored while pintando is set.
			 */
			@Override
		    public boolean onTouchEvent(MotionEvent event) 
		    {
		    	c_x=(int)event.getX();
		    	c_y=(int)event.getY();
		    	int eventaction=event.getAction();
				if(!pintando)
				{
				switch(eventaction) 
				{
				case MotionEvent.ACTION_DOWN:
					c_x2=c_x;
					c_y2=c_y;
					toca_pantalla=true;
					// DESPLAZA O elige coordenada.
					float dx2,dy2;
					if(c_y<iconos.alt)
					{
						if(c_x>pancho-iconos.anc)  // ZOOM +
						{
							// The quotient is the metres the fitted span covers at the current
							// zoom. Zoom in is refused once it is 15 m or less.
							if((dist_pan[0]/(ratio_mapa/ratio))>15)
							{
							// Scales the offset of the screen centre so that it stays fixed when
							// ratio drops by a fifth. Example: pancho 480 and dx 0 give 240/0.8 =
							// 300, so dx becomes -60.
							dx2=(int)((-dx+pancho/2)*ratio/(ratio-ratio/5));
							dy2=(int)((-dy+palto/2)*ratio/(ratio-ratio/5));
							ratio=ratio-ratio/5;
							dx=(int)-dx2+pancho/2;
							dy=(int)-dy2+palto/2;
							repintar=true;
							}
							else
							Toast.makeText(getBaseContext(), "No se puede hacer más ZOOM", Toast.LENGTH_LONG).show();
						}
						else if(c_x>pancho-iconos.anc*2)    // PANORAMICA
						{
							// The refit itself is done by the background loop.
							zoom_pan=true;
							repintar=true;
						}
						else if(c_x>pancho-iconos.anc*3)    // altimetria
						{
							altimetria=!altimetria;
						}
						else if(c_x>pancho-iconos.anc*4)    // tracks auxiliares.
						{
							track_auxiliar=!track_auxiliar;
							if(track_auxiliar)
							{
							// Turning the reference track on makes the loop reload it from
							// track_aux.txt.
							leer_track_aux=true;
							}
						}
						else if(c_x>pancho-iconos.anc*5)    // waypoints
						{
							waypoints=!waypoints;
						}
						else   // BRUJULA
						{
							brujula=!brujula;
							if(brujula) brujula_on();
							else brujula_off();
						}
					}
					if(c_y>iconos.alt&&c_y<iconos.alt*2&&c_x>pancho-iconos.anc)
					{
						// Zoom out grows ratio by a fifth and keeps the screen centre fixed, the
						// same way as zoom in.
						if((dist_pan[0]/(ratio_mapa/ratio))<100000000) // ZOOM menos.
						{
						dx2=(int)((-dx+pancho/2)*ratio/(ratio+ratio/5));
						dy2=(int)((-dy+palto/2)*ratio/(ratio+ratio/5));
						ratio=ratio+ratio/5;
							dx=(int)-dx2+pancho/2;
							dy=(int)-dy2+palto/2;
						   repintar=true;
						}
						else
						Toast.makeText(getBaseContext(), "No se puede hacer más ZOOM", Toast.LENGTH_SHORT).show();
					}
					if(altimetria&&c_y>palto-150)
					{
						//  solo en altimetria
							if(c_x>50&&c_x<pancho-50) 
							{
							// Maps x to a list index. Example: 1000 points, pancho 480 and a tap
							// at 240 give 500.
							coor_selecc=n_puntos*c_x/pancho;
							
							
							}
						// The 50-px edges step the selection by one on a tap and by two while
						// moving. With n_puntos 0 the right edge gives -1, which every reader
						// treats as no selection.
						if(c_x<50) 
						{
							coor_selecc--;
							if(coor_selecc<0) coor_selecc=0;
							repintar=true;
						}
						if(c_x>pancho-50) 
						{
							coor_selecc++;
							if(coor_selecc>=n_puntos) coor_selecc=n_puntos-1;
							repintar=true;
						}
					  }
					break; 
					case MotionEvent.ACTION_MOVE:
					toca_pantalla=true;
					if(altimetria&&c_y>palto-150)    // solo en altimetria
					{
							if(c_x>50&&c_x<pancho-50) 
							{
							coor_selecc=n_puntos*c_x/pancho;
							}
						if(c_x<50) 
						{
							coor_selecc=coor_selecc-2;
							if(coor_selecc<0) coor_selecc=0;
						}
						if(c_x>pancho-50) 
						{
							coor_selecc=coor_selecc+2;
							if(coor_selecc>=n_puntos) coor_selecc=n_puntos-1;
						}
					  }
					else
					{
						// c_x2 and c_y2 are updated after each move, so every event adds only the
						// new movement to the pan.
						dx=dx+c_x-c_x2;
						dy=dy+c_y-c_y2;
						c_x2=c_x;
						c_y2=c_y;
					}
					repintar=true;
						st_d="dx:"+dx+" dy:"+dy+" ratio:"+ratio;
					break;
					case MotionEvent.ACTION_UP:
						toca_pantalla=false;
						if(!altimetria||(altimetria&&c_y<palto-150))
						{
					    // Adds any movement left since the last move event, then allows file
					    // reloads again.
					    dx=dx+c_x-c_x2;
					    dy=dy+c_y-c_y2;
					    repintar=true;
						}
						// The view is registered for a context menu only for this one call.
						if(c_x>pancho-iconos.anc&&c_y<palto-150&&c_y>iconos.alt*2)
						{
							// Abre el menu al pulsar en el lateral derecho
							  registerForContextMenu(demoview);
				              openContextMenu(demoview);
				              unregisterForContextMenu(demoview);
						}
					break;
				    }
				}
				return true;

			}
		    
		    
		}  
}
