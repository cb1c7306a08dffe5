package es.solrivel.gps_mapa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.Date;

/**
 * Full-screen compass screen. The sensor callback stores the angles, and a background loop redraws
 * the view about five times a second using the latest values.
 */
public class Brujula extends Activity implements SensorEventListener  {

	DemoView demoview;
	SensorManager sensorManager;
	Sensor sensor;
	float azimut;
	float vertical;
	float lateral;
	private Object iconos;
	boolean idioma_esp=false;
	boolean info=true;
	private boolean depurar=false; // Determina si es una SALIDA de depuración.
	private String st_d="";        // Se usa para depuración.
	int c_x=0, c_y=0;              // Coordenadas del Touch.
	int c_x2=0, c_y2=0;            // Coordenadas del Touch.
	boolean toca_pantalla=false;   // Indica si se ha tocado la pantalla.
	long h1=0, h2=0;               // Almacén de tiempo en milisegundos.
	float tf=10;
	int retardo=4000;              // Milisegundos de espera.
	boolean tarjetaDisponible=false;
	boolean tarjetaEscritura=false;
	String st_subtrack="";         // Dirección de la subcarpeta donde se guardarán los track.
	String st_track="";            // Dirección del fichero de salida.
	String st_track_aux="";        // Dirección del fichero de salida auxiliar.
	int dx=0, dy=0;
  
	float[] distancia = new float[1];  // Distancia entre 2 puntos. 
	float[] dist_pan = new float[1];  // Distancia entre 2 puntos. 
	float[] distancia2 = new float[1];  // Distancia entre 2 puntos. 
  double ratio_mapa=0;
	double ratio=0;           // Ratio para el mapa. 
	int detalle=3;            // Ancho del círculo que indica posición en el mapa.
	float distancia_total=0;  
	String precision="";
	String fecha="";
	String st="";
	String st2=""; 
	String st3="";
	String parciales="";
	String[] lineas=new String[10]; // Para desdoblar un PLACEMARKER.
	double la_home=0, lo_home=0; // Posición de partida.
	double lon1=0; 
	double lon2=0;
	double lat1=0;
	double lat2=0; 
	double max_alt=0;      // Altura MAX obtenida en el track.
	double min_alt=9999;   // Altura MIN obtenida en el track.
	double max_vel=0;      // Velocidad MAX obtenida en el track.
	double min_vel=9999;   // Velocidad MIN obtenida en el track.
	double alt_base=-999;  // Altura base, es la primera altura que da el GPS. 
	double alt2=0;          // Altura obtenida.
	 
	double alt_acum=0;     // Altura acumulada.
	double min_lat=999, min_lon=999;
	double max_lat=-999, max_lon=-999;
	int n_puntos=0;
	 
	int coor_selecc=0;     // Puntero sobre coor seleccionado.
 
	double max_vel_p=0;    // Velocidad MAX. en la sección seleccionada.
	double max_alt_p=0;    // Altura MAX. en la sección seleccionada.
	double min_vel_p=9999; // Velocidad MIN. en la sección seleccionada.
	double min_alt_p=9999; // Altura MIN. en la sección seleccionada.
	long h_ini_p=0;        // Hora inicio parcial.    
	long h_fin_p=0;        // Hora final parcial.
	long h_ini=0;          // Hora inicio 
	long tpo_muerto=0;
	float distancia_parcial=0; 
	double lla=0;          // Último punto leído.
	double llo=0;          // Último punto leído.
	int grosor=1;          // Grosor del dibujo GPS 3
	int cota_base=0;
  boolean track_auxiliar=false;
  
	Bitmap brujula_bmp = null;
	int img_bru=1; 
 
	boolean brujula=true;
 
	private int estado;
	int palto, pancho;
	double alt1;
	double vel;
	
	 
    // FUNCIÓN ONDESTROY.
    @Override
    public void onDestroy() {
        estado=99;                  // Ends the drawing thread.
        super.onDestroy();          // Always call the superclass
        // Stops the orientation updates when the activity is destroyed; onResume registers the
        // listener again.
        sensorManager.unregisterListener(this);
    }
    // FUNCIÓN ONRESUME.
    @Override  
    public void onResume() {
        super.onResume();           // Always call the superclass
	        // Registra la escucha del sensor de orientación. 
	    sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }  
    // FUNCIÓN ONPAUSE.
    @Override
    public void onPause() {
        super.onPause();            // Always call the superclass
        sensorManager.unregisterListener(this);
    }
  
    public void brujula_off() {
        sensorManager.unregisterListener(this);
    } 
    
    public void brujula_on() {
		// Fetches the manager and the default orientation sensor again, so this can be called on
		// its own after brujula_off.
		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		  
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    } 
    
    
	/** FUNCIÓN DE MENU CONSTRUCT MENU. */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    // The context menu is rebuilt on each opening, so the Info label shows the current value
	    // of info.
	    if (idioma_esp==true) {
	    	CreateMenu (menu);	// Construye el menú.
	    } else {
	    	CreateMenu_EN (menu); // Construye el menú en INGLES..	
	    }
	}
	/** FUNCIÓN DE MENU MENU ITEM SELECTED. */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    return MenuChoice(item); // Elige entre las opciones del menú. 
	}
	 
	/** FUNCIÓN DE MENU CREATE OPTIONS. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	    if (idioma_esp==true) {
	    	CreateMenu(menu);	// Construye el menú.
	    } else {
	    	CreateMenu_EN (menu); // Construye el menú en INGLES..	
	    }
		return true;
	}
	/** FUNCIÓN DE MENU OPTIONS ITEM SELECTED. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    return MenuChoice(item); // Elige entre las opciones del menú. 
	} 
	  
	/** Construye el MENU de Opciones. */
	private void CreateMenu(Menu menu) {
	    // Both menus use ids 1 to 4, so MenuChoice handles them the same way in either language.
	    menu.setQwertyMode(true);   // Sets whether this is a qwerty menu or not. Defalut es FALSE.
		
	    menu.add(0, 1, 1, "Cambiar Brujula");
	    
	    if (info==true) {
	    	menu.add(0, 2, 2, "Info (ON)");
	    } else {
	    	menu.add(0, 2, 2, "Info (OFF)");
	    }
	    
	    menu.add(0, 3, 3, "AYUDA");
	    menu.add(0, 4, 4, "Cerrar");
	} 
	 
	/** Construye el MENU de Opciones. */
	private void CreateMenu_EN(Menu menu) {
	    menu.setQwertyMode(true);   // Sets whether this is a qwerty menu or not. Defalut es FALSE.
	    menu.add(0, 1, 1, "Change Compass");
	 
	    if (info==true) {
	    	menu.add(0, 2, 2, "Info (ON)");
	    } else {
	    	menu.add(0, 2, 2, "Info (OFF)");
	    }
	     
	    menu.add(0, 3, 3, "HELP");
	    menu.add(0, 4, 4, "Close");
	}

	/** Dirige al correspondiente evento según el ITEM de menú seleccionado. */
	private boolean MenuChoice(MenuItem item) {
	  
	  boolean result = true;
	  // Item 1 swaps between style 1 (light image on black) and style 2 (dark image on white).
	  // Unknown ids return false so the system can handle them.
	  switch (item.getItemId()) {
	    case 1 : if (img_bru==1) {
	    				img_bru=2;
	    			} else {
	    				img_bru=1;
	    			}
	             		break;    
      case 2 : if (info==true) {
    	  			info=false;
    	  		} else {
    	  			info=true;
    	  		}
    	  		invalidateOptionsMenu();	// The options menu is built again with the new label.
               		break; 
      case 3 :	Ayuda();
               		break; 
      case 4 : finish();
                    		break;  		
	    
	    default: result = false; 
	  }
	  return result;
	}
	
	 
/***********************************************************************************************/

	/** FUNCIÓN ONCREATE, LANZADA AL INICIAR EL PROGRAMA. PRIMERA FUNCIÓN EN EJECUTARSE.*/
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		brujula_bmp = BitmapFactory.decodeResource(getResources(), R.raw.brujula3);
		
		// Only an exact "ES" in the idioma resource selects Spanish menus; any other value gives
		// English.
		if (getResources().getString(R.string.idioma).compareTo("ES")==0) {
     		idioma_esp=true;
        }
    	  
	    // Deshabilita el título.
	    requestWindowFeature(Window.FEATURE_NO_TITLE); 

	    // Nos aseguramos de trabajar SIEMPRE en modo VERTICAL ...
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // PORTRAIT LANDSCAPE=Horizontal, PORTRAIT=Vertical.
	
	    sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
	    sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
	    // Registra la escucha del sensor de orientación. 
	    brujula_on();

	    // Pantalla completa. Oculta la barra de arriba.
	     getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                WindowManager.LayoutParams.FLAG_FULLSCREEN);   

        // The display size is read after the view is set, and the thread starts only after tf and
        // estado are ready, so the first frame already has its sizes.
        demoview = new DemoView(this);
        setContentView(demoview);
	    
        // Coge las dimensiones del disposito.
        WindowManager wm = getWindowManager();
        Display d = wm.getDefaultDisplay();

        pancho=d.getWidth();
        palto=d.getHeight();

        // Calcula tamaño de fuente por defecto.
        if (pancho>palto) {
           // The font base is a twelfth of the larger side, using integer division. For example,
           // 1920/12 = 160, so compass text is about 53 px (tf/3) and the base text is 40 px
           // (tf/4).
           tf=pancho/12;
        } else {
           tf=palto/12;
        }
        
        // Se lanza la ejecución de la clase interna. (THREADS).
        Log.d ("Lanza Hilo","Lanza Hilo repintar."); 
        // 2 selects the compass screen. The drawing loop keeps running until estado becomes 99.
        estado=2;
 
        Thread hilo = new Thread( demoview );
        hilo.start();  
         
	}
	  
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	} 
	 
    @Override
    public void onSensorChanged(SensorEvent event) {
        // For TYPE_ORIENTATION these are azimuth, pitch and roll in degrees.
        azimut = event.values[0];
        vertical = event.values[1];
        lateral = event.values[2];
    } 
	
	/**
	 * Called from onDraw on the UI thread. It paints the whole screen over the black fill from
	 * onDraw.
	 */
	public synchronized void Pantalla2(Canvas canvas)  {
	    /**********************************************/
	    Rect r = new Rect();
	    Paint paint = new Paint();
	    paint.setAntiAlias(true);
	    paint.setTextSize (tf/3);      // Define el tamaño de fuente.
	    paint.setStyle(Paint.Style.FILL);
	    r.left   = 0;
	    r.top    = 0;
	    r.right  = pancho;
	    r.bottom = palto;
 
	    if (img_bru==1) { 
	    	paint.setColor(Color.rgb(00,00,00));	// Color de fondo.
	    	
	    } else {
	    	paint.setColor(Color.rgb(255,255,255));	// Color de fondo.
	    }
	    canvas.drawRect(r, paint);
	     
	    if (img_bru==1) {
	    	paint.setColor(Color.rgb(190,190,255));	// Color del texto azul celeste.
	    } else {
	    	paint.setColor(Color.rgb(000,000,180));	// 
	    }
	     
    	lat1=0; lon1=0; lon2=0; 
    	lat2=0;
    	
	    // The bitmap is decoded again on every frame, so a change to img_bru shows on the next
	    // redraw.
	    if (img_bru==1) {
	    	brujula_bmp = BitmapFactory.decodeResource(getResources(), R.raw.brujula3);
		} else {
			brujula_bmp = BitmapFactory.decodeResource(getResources(), R.raw.brujula);
		}
	    
	    if (brujula==true) {
	    	
	    	Matrix matrix = new Matrix();
	    	// Lleva el centro de la imagen al origen, la gira y la centra en la pantalla.
	    	matrix.postTranslate(-brujula_bmp.getWidth() / 2,
	    	    -brujula_bmp.getHeight() / 2);
	    	// Rotating by the negative azimuth turns the image against the device's heading, so
	    	// the dial keeps pointing the same way as the phone turns. The rotation happens about
	    	// the origin, which is why the image centre is moved there first.
	    	matrix.postRotate(-azimut);
	    	// This comes to roughly the screen centre. For example, with a width of 720 and a
	    	// bitmap 500 wide: (720-500)/2 + 500/2 = 110 + 250 = 360. With odd sizes, integer
	    	// division can shift it by a pixel.
	    	matrix.postTranslate((pancho - brujula_bmp.getWidth()) / 2 + brujula_bmp.getWidth() / 2,
	    	    (palto - brujula_bmp.getHeight()) / 2 + brujula_bmp.getHeight() / 2);

	    	canvas.drawBitmap(brujula_bmp, matrix, null );
	    	matrix.reset();
	    	
	    	if (info==true) {
	    		// The three readings share the baseline y=tf/3, the text size, at x = 0, one third
	    		// and two thirds of the width. pancho/3*2 divides first, so 1000 gives 666.
	    		canvas.drawText("Azimut: "+Math.round(azimut)+"º", 0, tf/3, paint);
	    		canvas.drawText("Vertical: "+Math.round(vertical)+"º", pancho/3, tf/3, paint);
	    		canvas.drawText("Lateral: "+Math.round(lateral)+"º", pancho/3*2, tf/3, paint);
	    	}
	    } 
	    /***************************************************/ 
	}
	        
	/** CREA UN DIALOGO BÁSICO. */
	private Dialog crearDialogoBasico(String b) {
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setIcon(R.drawable.ic_launcher);
	    builder.setTitle("Información");
	
	    // A null message falls back to a generic alert text.
	    if(b == null) {
		  builder.setMessage("Esto es un mensaje de alerta.");
	    } else {
		  builder.setMessage(b);
	    }
	
	    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		  @Override
		  public void onClick(DialogInterface dialog, int arg1) { dialog.cancel();
	      }
	    });
	    return builder.create();
	}
	
	/** FUNCION.
	 *  Despliege la ayuda.
	*/ 
	private void Ayuda(){
		 
		String st="GPS-Brújula.\n(by Lumisoft)\n\nPara usar la brújula orienta el teléfono de manera que esté en posición horizontal lo más plano posible.\nNo acerques el dispositivo a campos magnéticos que puedan alterar la lectura.\n" +
				"\nLa precisión de la brújula depende de la calidad del dispositivo.\nSi el dispositivo no dispone de los sensores, la brújula permanecerá fija sin moverse.\n" +
				"\nEn la parte superior de la pantalla se proporcionan datos de inclinación Vertical y Lateral del Dispositivo.\n" +
				"\nEmail de Sugerencias - Dudas: contacto@brujula.example\n";
	
	    Dialog dialogo = crearDialogoBasico( st );
	    dialogo.show();
	}
	
/******************************************************************************************/
	// // // CLASE INTERNA PARA USO DE THREADS.// // // //// //// // //// //
	/** Clase Interna para el manejo de Threads. */
	private class DemoView extends View implements Runnable{   

		public DemoView(Context context) {
			super(context);
		} 
	    /** Métodos de la interfície RUNNABLE */
	    @Override
	    public void run() {
	    	// Registra la hora de inicio.
	    	h1=new Date().getTime();
	    	h2=h1;
	    	
			// Sleeps 200 ms between passes. postInvalidate is used because this runs off the UI
			// thread.
			while (estado!=99)	{	// Iniciando: 2
				
				try {Thread.sleep(200); // Milisegundos.
					} catch (InterruptedException e) {}

				// States other than 2 and 9 only sleep, with no redraw.
				if (estado==2 || estado==9) {
						postInvalidate();
					continue;
				} 
			}
			System.gc(); // Se fuerza al GARBAGE COLLECTOR.
			// Reached only when estado becomes 99, and then it closes the activity.
			finish();
		}
		 
		@Override
		protected synchronized void onDraw(Canvas canvas) {
			 super.onDraw(canvas);
			  	 
			 Rect r = new Rect();
			 Paint paint = new Paint();
			 
			 paint.setAntiAlias(true);
			 paint.setColor(Color.rgb(0, 0, 0));
			 
			 paint.setTextSize( tf/4 );     // Tamaño de fuente.
			 paint.setStyle(Paint.Style.FILL);
			 r.left   = 0;
			 r.top    = 0;
			 r.right  = pancho; 
			 r.bottom = 	palto; 
			 canvas.drawRect(r, paint);
			  
			 // Only state 2 draws content; other states leave the black screen.
			 switch (estado) {
	    		case 2 : Pantalla2(canvas);  // Brujula.
	    					 break;
			 } 
			 // Debug text is drawn last so it stays on top of the compass.
			 if (depurar==true) { Ver_depura(canvas);}
		 }
		
		// // // EVENTOS PANTALLA EN CLASE INTERNA.
	    // #### FUNCIONES CLICK.// // // 
	    /** Controla el evento del TOQUE de pantalla .
	     *  Al levantar el dedo abre el menú contextual.
	    */    
	    @Override
		public boolean onTouchEvent( MotionEvent event ) {
	    	
			c_x=(int) event.getX();
			c_y=(int) event.getY();
			 
			final int eventaction = event.getAction();
			 
			// Returning true for every event keeps the gesture here, so ACTION_UP always arrives
			// and opens the menu on release.
			switch (eventaction) {
			    case MotionEvent.ACTION_DOWN: 	c_x2=c_x; c_y2=c_y;
			    								toca_pantalla=true;
			    	    	break; 
			    case MotionEvent.ACTION_UP: 	toca_pantalla=false;
			    								// The view is registered only for the moment the
			    								// menu is opened, then unregistered straight away.
			    								registerForContextMenu(demoview);
			    								openContextMenu(demoview);
			    								unregisterForContextMenu(demoview);
			    								
			    	    	break;			
			    
			    case MotionEvent.ACTION_MOVE:	toca_pantalla=true;
	 
			    	    	break;
			}
	
			return true;
			} // 
	}	
/***************************************************************************/
	/** Muestra los datos de depuración. */
	private void Ver_depura(Canvas canvas) { 
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.rgb(255,255,255));

		canvas.drawText("TRACK", 0, 20, paint);
		canvas.drawText(st_d, 0, 40, paint);
	}


}
