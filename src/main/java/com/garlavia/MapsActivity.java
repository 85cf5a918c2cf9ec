/*
 * Shows a remote GPS tracker and the phone's own position on a Google map, taking the tracker's
 * reports over a plain TCP connection that a background thread listens for on port 8086. MyThread
 * accepts one client at a time, reads raw text and passes each chunk through MyHandler to the UI
 * thread. There, comma-separated fix reports are converted to decimal degrees and move the tracker
 * marker; text containing "##,imei" is answered with "LOAD" and other short text with "ON" through
 * the Invio task. The phone's position comes from a LocationListener on the GPS provider. Optional
 * features build on the shared tracker point p and phone point pGps: a distance fence with an
 * alarm sound, a red trail of segments, and a driving route fetched as XML by Asincrono and drawn
 * in blue; an SMS dialog sends the tracker a text holding the address and port it should connect
 * to.
 */
package com.garlavia;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.Document;

/**
 * onCreate must run before anything else here: it builds the dialogs, media players and location
 * listener and starts the socket thread, while mapf and both markers stay null until onMapReady,
 * so the menu, button and handler code that touches the map needs onMapReady to have run first.
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

	/**
	 * Indica il tipo di permesso inviato. Nel caso di verifica di più permessi
	 * (come nel caso più frequente) conterrà un insieme di premessi.
	 */
	private static final int REQ_CODE = 11;

	private static final int MENUITEM_CENTRA_MAPPA_LADRO = 1;
	private static final int MENUITEM_CENTRA_MAPPA_GPS = 2;
	private static final int MENUITEM_SAT_STREET = 3;
	private static final int MENUITEM_STOCKADE = 4;
	private static final int MENUITEM_SMS = 5;
	private static final int MENUITEM_PERCORSO_LADRO = 6;
	private static final int MENUITEM_AUDIO = 7;
	private static final int MENUITEM_TRACCIA = 8;
	private static final int MENUITEM_RIMUOVI_TRACCIA = 9;
	private static final int MENUITEM_BUTTON = 10;
	private static final int MENUITEM_AGG = 11;
	private static final int MENUITEM_DUBUG = 12;
	
	Button b1,b5, b6,b7;
	TextView tv1, tv2,tv3, tv4;
	LinearLayout linearLayout1, linearLayout2;
	/**
	 * Short beep played on each valid fix while audio is on.
	 */
	private MediaPlayer mMediaPlayer;
	/**
	 * Alarm sound played once when the tracker moves beyond the fence radius.
	 */
	private MediaPlayer maMediaPlayer;
	LocationProvider gp;
	private Toolbar toolbar;
	MyThread thr;
	Handler handler;
	//istanze
	Socket socket=null;
	/**
	 * Current connection from the tracker; null while none is connected, which makes MyThread's
	 * loop call accept() again. MyThread, stopThread, onDestroy and the handler all read or close
	 * it.
	 */
	Socket sc=null;
	/**
	 * Listening socket on port 8086; set back to null after a disconnect so the next pass of
	 * MyThread's loop opens a new one.
	 */
	ServerSocket ss=null;
	/**
	 * Reader over sc's input stream, created again for each accepted connection.
	 */
	BufferedReader ins=null;
	/**
	 * Output stream of the current connection, fetched on the UI thread just before an Invio task
	 * writes a reply to it.
	 */
	OutputStream outputStream;
	SmsManager smsManager;
	EditText etIp;
	EditText ib;
	EditText iba;
	EditText etNum;
	
	//builders
	AlertDialog.Builder builder;
	AlertDialog.Builder builder2;
	AlertDialog.Builder builderA;
	AlertDialog alert;
	AlertDialog alert2;
	AlertDialog alertA;
	String corpoSms;
	/**
	 * Last address found for the phone, either parsed from the lookup page or taken from a local
	 * network interface.
	 */
	String ipLocale;
	/**
	 * Loop flag for MyThread; volatile because onDestroy or stopThread clears it from another
	 * thread while MyThread keeps reading it.
	 */
	public volatile boolean continua=true;
	/**
	 * Latest route request; starting a new one replaces this reference without cancelling an
	 * earlier task.
	 */
	public Asincrono mioTask;
	
	
	//------------------------------------------
    // definizione variabili globali 
	//------------------------------------------
		boolean vista=false;
		/**
		 * Set by MyHandler when the tracker connects or disconnects.
		 */
		boolean connesso=true;
		/**
		 * While true, each new tracker fix adds a red segment from p_prec to p.
		 */
		boolean traccia=false;
		boolean audio=true;
		boolean httpF=false;
		/**
		 * Set by a background task when its request fails, then read and reset in that task's
		 * onPostExecute on the UI thread so one "NO DATA CONNECTION" toast is shown.
		 */
		boolean erroreRete=false;
		/**
		 * Count of GPS updates, shown in tv4.
		 */
		Integer inc=0;
		/**
		 * Count of valid tracker fixes; once it passes 10, every further fix shows the
		 * full-version dialog.
		 */
		Integer contaP=0;
		/**
		 * Chunks received on the current connection; reset to 0 on each accept.
		 */
		Integer conta_arrivi=0;
		boolean debug=false;
		boolean pulsanti=false;
		boolean aggiorna=true;
		/**
		 * While true, the driving route from tracker to phone is requested again whenever either
		 * end moves more than 7 metres.
		 */
		boolean creaPercorso=false;
		/**
		 * Cleared after the first valid fix, so the camera jumps to the tracker only once.
		 */
		boolean primo_arrivo=true;
		boolean primo_calcolo=false;
		private GoogleMap mapf;
		public Polyline line;
		public Polyline polylin=null;
		/**
		 * Positions at which a route refresh was last triggered; the location listener and the
		 * handler measure new positions against these to apply the 7-metre threshold.
		 */
		double latOldGps=45.067943;
		double latOldLadro=45.186637;
		double lonOldGps=7.641085;
		double lonOldLadro=7.233659;
		/**
		 * Phone position, updated on every GPS fix and used as the route destination.
		 */
		public LatLng pGps=new LatLng(latOldGps, lonOldGps);
	    /**
	     * Latest tracker position; it holds the coordinates above until the first valid fix
	     * arrives.
	     */
	    public LatLng p=new LatLng(latOldLadro, lonOldLadro);
		/**
		 * Start of the next trail segment; reset to p whenever drawing is switched on so the first
		 * new segment does not reach back to an old point.
		 */
		public LatLng p_prec=new LatLng(43.886637, 11.633659);
		public PolylineOptions rectLine;
		LocationManager lm;
		LocationListener ll;
		Circle circle=null;
		/**
		 * Every trail segment drawn, kept so that all of them can be removed together.
		 */
		List<Polyline> lines_list = new ArrayList<Polyline>();
		String provider;
		double latStart=0,lonStart=0;
		/**
		 * Fence radius in metres, read from the fence dialog.
		 */
		int distanza=0;
		/**
		 * 0 while no fence is set, 2 while it is armed; the handler tests for 2 on each fix.
		 */
		int fenceFlag=0;
		/**
		 * Fence center, copied from p at the moment the fence is armed.
		 */
		double latOldLadroFence;
		double lonOldLadroFence;
		stopThread thStoppa;
		Marker markerLadro,markerGps;
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }
	
	/**
	 * Dispatches on the item id through a chain of independent if tests; only the debug item makes
	 * the method return true, every other item falls through to false.
	 */
	@Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        boolean risposta=false;
        if (id==R.id.MENUITEM_CENTRA_MAPPA_LADRO){
        	
			// Both centering commands zoom to 15; the first view set in onMapReady uses 10.
			this.mapf.moveCamera( CameraUpdateFactory.newLatLngZoom(p,15.0f) );
        }
        if (id==R.id.MENUITEM_CENTRA_MAPPA_GPS){
        	
			this.mapf.moveCamera( CameraUpdateFactory.newLatLngZoom(pGps,15.0f) );
        }
        
        if (id == R.id.MENUITEM_SAT_STREET) {
            // vista records the current map type so the title and icon offer the other type on the
            // next tap.
            if (vista == true) {
                vista = false;
                mapf.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                item.setTitle("Satelite");
                item.setIcon(R.drawable.terra_a);
            } else {
                vista = true;
                mapf.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                item.setTitle("street");
                item.setIcon(R.drawable.strada);
            }
        }
        if (id==R.id.MENUITEM_STOCKADE){
        	
			fence();
        }
        if(id==R.id.MENUITEM_SMS){
        	// The text put in etIp depends on the network: on Wi-Fi the public address is looked
        	// up asynchronously, so the dialog opens first and IpPubblicoHttpGet fills the field
        	// when the page arrives; on mobile data the first non-loopback local address is used
        	// at once.
        	ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null && info.isConnected() ) {
				if(info.getType() == ConnectivityManager.TYPE_WIFI) {
					try{
						 new IpPubblicoHttpGet().execute("http://ip-lookup.example/indirizzo.php");
						 
					 }catch(Exception e){
						 System.out.println("exceHM:"+e);
					 } 
					
				}else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
					ipLocale=getLocalIpAddress();
					// The trailing 8086 matches the port MyThread listens on.
					etIp.setText("wyc"+ipLocale+" 8086");
				}
				}else{
				etIp.setText("NO DATA CONNECTION");
				Toast.makeText(getApplicationContext(), "NO DATA CONNECTION", Toast.LENGTH_LONG).show();
				}
			// The dialog opens in every case, even without a connection, so the text can still be
			// edited and sent by hand.
			alert.show();
		}
        if (id == R.id.MENUITEM_PERCORSO_LADRO) {
            // Turning the route on requests it at once through primoCalcolo; turning it off
            // removes the drawn route, and later refreshes stop because the listener and the
            // handler both test creaPercorso.
            if (creaPercorso == false) {
                item.setTitle("Follow the tracker OFF");
                creaPercorso = true;
                primoCalcolo();
            } else {
                item.setTitle("Follow the tracker ON");
                creaPercorso = false;
                if (polylin != null) {
                    polylin.remove();
                }
            }
        }
        if (id==R.id.MENUITEM_AUDIO){
        	// The icon and title always show what the next tap will do.
        	if(audio){
    			audio=false;
    			item.setIcon(R.drawable.audio);
    			item.setTitle("Audio on");
    		}else{
    			audio=true;
    			item.setIcon(R.drawable.audio_off);
    			item.setTitle("Audio off");
    		}
        }
        
        if(id==R.id.MENUITEM_TRACCIA){
        	
			// Turning drawing on copies the current tracker point into p_prec, so the first new
			// segment starts there.
			if(traccia){
				traccia=false;
				item.setTitle("Draw ON");
			}else{
				traccia=true;
				p_prec=p;
				item.setTitle("Draw OFF");
			}
		}
		
		if(id==R.id.MENUITEM_RIMUOVI_TRACCIA){
			 // line is only non-null once a segment has been drawn, so the loop is skipped until
			 // then; the removed polylines stay in lines_list.
			 if (line != null)
		        {
					 for (Polyline element: lines_list)
					 {
						 element.remove();
					 }
		        	
		        }
		}
		
		    	
	
		// Shows or hides linearLayout2 and sets the title to the opposite action.
		if(id==R.id.MENUITEM_DUBUG){
			if(debug){
	    		linearLayout2.setVisibility(View.GONE);
	    		debug=false;
	    		item.setTitle("Show debug");
	    	}else{
	    		linearLayout2.setVisibility(View.VISIBLE);
	    		debug=true;
	    		item.setTitle("Hide debug");
	    	}
			risposta=true;
		}
    	
        return risposta;
    }
	
    
    
    
    /**
     * Long toast pinned to the top center, used by the handlers and tasks for status and error
     * messages.
     */
    public void showToast(String mess){
        Toast toast = Toast.makeText(getApplicationContext(), mess, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }
    
    /**
     * Only opens the fence dialog; arming and disarming happen in its buttons, set up in onCreate.
     */
    public void fence(){
		
    		alertA.setMessage("Alarm distance");
		alertA.show(); 
    	
    	
	}
    /**
     * Starts the prepared beep; any exception from the player is printed instead of thrown, so a
     * failed sound does not stop the fix processing that called it.
     */
    private void playAudio() {
         try {
        	mMediaPlayer.start();
        	System.out.println("m7");
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				 public void onCompletion(MediaPlayer arg0) {
				}
			});
		  } catch (Exception e) {
			System.out.println("exceMedia:"+e.getMessage());
		  }
         
       	}
    
    /**
     * Same as playAudio for the alarm player; called once per fence breach.
     */
    private void playAllarme() {
        try {
       	maMediaPlayer.start();
       	System.out.println("m7");
			maMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				 public void onCompletion(MediaPlayer arg0) {
				}
			 });
		  } catch (Exception e) {
			System.out.println("exceMedia:"+e.getMessage());
		 }
        
      	}
    /**
     * Fetches a driving route: POSTs to the URL passed as first argument, parses the response body
     * into a DOM Document in the background, and on the UI thread turns it into a polyline. A
     * failed request leaves doc null and sets erroreRete.
     */
    private class Asincrono extends AsyncTask<String, Void, Document> {
    	@Override
    	protected Document doInBackground(String... urls) {
    		Document doc=null;
    		try {
    			HttpClient httpClient = new DefaultHttpClient();
    			HttpContext localContext = new BasicHttpContext();
    			HttpPost httpPost = new HttpPost(urls[0]);
    			
    	    	HttpResponse response = httpClient.execute(httpPost, localContext);
    		
    		    InputStream in = response.getEntity().getContent();
    		    // The whole body is parsed as XML; a body that is not XML throws and is handled
    		    // the same way as a network failure.
    		    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    		    doc = builder.parse(in);
    		    in.close();
    		    httpClient.getConnectionManager().shutdown();

    	    }catch (Exception e) { 
    	    	e.printStackTrace();
    	    	erroreRete=true;
    	    }
    		return doc;
    	}
    	protected void onPostExecute(Document doc) {
    		
    		// The error toast and the drawing are independent tests, though a failure always
    		// leaves doc null.
    		if(erroreRete==true){
    			erroreRete=false;
    			showToast("NO DATA CONNECTION");
    		} 
    		
    		if (doc != null){
    			ArrayList<LatLng> directionPoint=new GMapV2Direction().getDirection(doc);
    			rectLine = new PolylineOptions().width(5).color(Color.BLUE);
    			for(int i = 0 ; i < directionPoint.size() ; i++) {          
    				rectLine.add(directionPoint.get(i));
    			} 
    			polylin=mapf.addPolyline(rectLine);
    			
    	    	
    		}
    	}
    }
    
    
    
    /**
     * Requests the route with the tracker p as origin and the phone pGps as destination, removing
     * any route already drawn before the new request starts.
     */
    private void primoCalcolo(){
    	String url = "http://maps.googleapis.com/maps/api/directions/xml?"
                + "origin=" + p.latitude + "," + p.longitude
                + "&destination=" + pGps.latitude + "," + pGps.longitude
                + "&sensor=false&units=metric&mode=driving";
    	if (polylin!=null)
    	{
    		polylin.remove();
    		
    	}
    	
    	mioTask = new Asincrono();
    	mioTask.execute(url);
    }
    
    

    
    /**
     * Called after the permission dialog started in onCreate. Only the first result is logged;
     * updates are then registered if either location permission is held, every 4000 ms with no
     * minimum distance, delivered to ll, which is already assigned because this callback arrives
     * after onCreate has returned.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    	

        switch(requestCode){
            case REQ_CODE:
                if(grantResults.length>0 && grantResults[0]  ==PackageManager.PERMISSION_GRANTED ){
                    Log.d("VERIFICA","Premission granted");
                }else{
                    Log.d("VERIFICA","Premission NO granted");
                }
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED ||ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED) {
                    lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                    provider = LocationManager.GPS_PROVIDER;
                    lm.requestLocationUpdates(provider, 4000, 0, ll);
                }
                break;
        }
    }

    /**
     * Returns false at the first permission not granted, and true without any check below API 23
     * or when context or permissions is null. For each granted permission it logs the name, and
     * for fine location it also fetches the GPS provider.
     */
    public boolean hasPermissions(Context context, String... permissions) {
    	
    	
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context != null && permissions != null) {
    		
    		for (String permission : permissions) {
    			
    			if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
    				return false;
    			}
    			Log.d("VERIFICA","Premission:"+permission);

                // The == test compares references; it matches here because the array in onCreate
                // holds the same compile-time constant string.
                if(permission==Manifest.permission.ACCESS_FINE_LOCATION ){
                    Log.d("VERIFICA","FINE LOCATION  APPROVATO ORA");
                    lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                    provider = LocationManager.GPS_PROVIDER;
                    gp=lm.getProvider(provider);
                }

    		}
    		
    		
    	}
    	return true;
    }

  
	/**
	 * Order matters here: the handler must exist before MyThread is built with it, and ll must be
	 * built before the final permission check that registers it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, which is why the title is removed
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_maps);
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		String PERMISSIONS[] = {
		        Manifest.permission.INTERNET,
		        Manifest.permission.ACCESS_WIFI_STATE,
		        Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.SEND_SMS,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
		};

		// When anything is missing, all six permissions are requested together and location
		// updates are set up later in onRequestPermissionsResult.
		if( !hasPermissions(this, PERMISSIONS)){
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQ_CODE);
        }else{
		    Log.d("VERIFICA","Premission già approvate");
            lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            provider = LocationManager.GPS_PROVIDER;
            gp=lm.getProvider(provider);
        }


        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		// onMapReady fires later on the UI thread; until then mapf and both markers are null.
		mapFragment.getMapAsync(this);
		
		
		// Each button gets its own MyOnClickListener instance, which tells them apart by view id.
		b1 = findViewById(R.id.button1);
		b1.setOnClickListener(new MyOnClickListener());
		b5 = findViewById(R.id.button5);
		b5.setOnClickListener(new MyOnClickListener());
		b6 = findViewById(R.id.button6);
		b6.setOnClickListener(new MyOnClickListener());
		b7 = findViewById(R.id.button7);
		b7.setOnClickListener(new MyOnClickListener());
		tv1 = findViewById(R.id.textView1);
		tv2 = findViewById(R.id.textView2);
		tv3 = findViewById(R.id.textView3);
		tv4 = findViewById(R.id.textView4);
		
	    linearLayout2=findViewById(R.id.linearLayout2);
	    linearLayout1=findViewById(R.id.linearLayout1);
        
        
        
        // MyHandler is created on the UI thread, so it is bound to the main looper and its
        // handleMessage may update views; MyThread only posts messages to it.
        handler = new MyHandler();
        thr = new MyThread(handler);
        // The device starts listening on port 8086 as soon as the activity is created.
        thr.start();
        smsManager = SmsManager.getDefault();
        
      //-----costruiamo il builder-----------
	    
	    // Instanziare un message dialog builder.
	    builder = new AlertDialog.Builder(this);
	    
	    LayoutInflater inflater = getLayoutInflater();
	   
	    // Impostare le caratteristiche del dialog.
	    builder.setCancelable(false);
	    // Campo di testo contenente il messaggio IP
	    View dialoglayout = inflater.inflate(R.layout.contenuto_sms, null);
	    // Inserimento Numero telefonico
	    etIp=dialoglayout.findViewById(R.id.ip_cmd);
	    // Both fields live in the inflated dialog layout; etIp is also filled by
	    // onOptionsItemSelected and IpPubblicoHttpGet before the dialog is shown.
	    etNum=dialoglayout.findViewById(R.id.num_tel);
	    
	    builder.setView(dialoglayout);

	    // Impostare title/bottone negativo/positivo.
	    builder.setTitle("Send sms to tracker");
	    // Yes sends the text currently in etIp to the number typed in etNum.
	    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	inviaSms(etNum.getText().toString());
	        	
	        }
	    });
	    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	dialog.cancel();
	            
	        }
	    });

	    // Created once and shown again each time the SMS item is chosen.
	    alert = builder.create();
	    
	  //-----costruiamo il builder2 full version-----------
	    builder2 = new AlertDialog.Builder(this);
	    // Impostare le caratteristiche del dialog.
	  	builder2.setCancelable(false);
	  	ImageView image = new ImageView(getApplicationContext());
	  	image.setImageResource(R.drawable.pub);
	  	builder2.setView(image);
	  	// Impostare title/bottone negativo/positivo.
	  	builder2.setTitle("Go to the full version");
	  	// There is no negative button, and with setCancelable(false) the dialog closes only
	  	// through Yes, which opens the fixed page through ACTION_VIEW.
	  	builder2.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	 Intent intent = new Intent(Intent.ACTION_VIEW, 
	            			   Uri.parse("http://play.google.com/store/apps/details?id=com.tk102_coban"));
	            	 startActivity(intent); 
	            	
	            }
	        });
	  	alert2 = builder2.create();
	  
	  //-----costruiamo il builderA-----------
	    iba=new EditText(this);
	    // Instanziare un message dialog builder.
	    
	    builderA = new AlertDialog.Builder(this);
	    // Default fence radius in metres shown in the dialog.
	    iba.setText("100");
	    // Impostare le caratteristiche del dialog.
	    builderA.setCancelable(false);
	    // Campo di testo contenente la distanza di allarme
	    
	    builderA.setView(iba);

	    // Impostare bottone negativo/positivo.
	    
	    builderA.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	try{
	        		// Integer.valueOf rejects empty or non-numeric text; that shows a toast and
	        		// leaves any existing fence as it was.
	        		distanza = Integer.valueOf(iba.getText().toString());
	        	}catch(NumberFormatException e){
	        		showToast("wrong distance");
	        		return;
	        	}
	        	
	             // The center is the tracker's position now, so a later fix more than distanza
	             // metres from here raises the alarm.
	             latOldLadroFence=p.latitude;
	             lonOldLadroFence=p.longitude;
	        	
	        	fenceFlag=2;
	        	
	        	// Any previous circle is removed first so that only the new radius is drawn; this
	        	// uses mapf and so needs onMapReady to have run.
	        	if (circle!=null)circle.remove();
	            CircleOptions circleOptions = new CircleOptions().center(p).radius(distanza).strokeColor(Color.RED);
	            circle=mapf.addCircle(circleOptions);
	        	
	        }
	    });
	    builderA.setNegativeButton("No", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	// No disarms the fence and removes its circle.
	        	fenceFlag=0;
	        	if(circle!=null){
	        	circle.remove();
	        	circle=null;
	        	}
	        	
	        	dialog.cancel();
	            
	        }
	    });

	    alertA = builderA.create();
	  //--------fine builderA-----------
	    //carica file audio
	    mMediaPlayer = MediaPlayer.create(this, R.raw.beep);
		mMediaPlayer.setLooping(false);
		System.out.println("m1");
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		System.out.println("m2");
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Exceptions from prepare are only printed; the player is kept and used later by
		// playAudio.
		try {
			mMediaPlayer.prepare();
		} catch (IllegalStateException e) {
			System.out.println("execm1:"+e);
			e.printStackTrace();
		} catch (IOException e) {
	    	System.out.println("execm2:"+e);
	    	e.printStackTrace();
	    }
	    
	  //carica file audio_allarme
	    maMediaPlayer = MediaPlayer.create(this, R.raw.alarm);
		maMediaPlayer.setLooping(false);
		System.out.println("m1a");
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		System.out.println("m2a");
		maMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			maMediaPlayer.prepare();
		} catch (IllegalStateException e) {
			System.out.println("execma1:"+e);
			e.printStackTrace();
		} catch (IOException e) {
	    	System.out.println("execma2:"+e);
	    	e.printStackTrace();
	    }
	    ll = new LocationListener()
		{
	    	@Override
	       	public void onLocationChanged(Location loc)
	       	{//aggiorniamo il marker della nostra posizione gps
	       		
	       		double latd=loc.getLatitude();
	       		double lond=loc.getLongitude();
	       		// pGps and the marker follow every fix, while route refreshes use the 7-metre
	       		// threshold below.
	       		pGps= new LatLng(latd,lond);
				if(markerGps!=null)markerGps.setPosition(new LatLng(latd,lond));
				// distanceBetween writes the distance in metres to results[0]; if it throws,
				// results[0] stays 0 and the update counts as no movement.
				float results[]=new float[3];
				
				try{
					Location.distanceBetween(latOldGps, lonOldGps, latd, lond, results);
					
				}catch(Exception e){
					showToast("distanza:"+e.getMessage());
				}
				// Example: a move of 5 m keeps the old anchor and sends nothing; a move of 8 m
				// makes this fix the new anchor and, while route following is on, asks for a new
				// route from the tracker to here.
				if(results[0]>7){
					latOldGps=latd;
					lonOldGps=lond;
					if(creaPercorso){
						String url = "http://maps.googleapis.com/maps/api/directions/xml?"
				                + "origin=" + p.latitude + "," + p.longitude
				                + "&destination=" + latd + "," + lond
				                + "&sensor=false&units=metric&mode=driving";
						if (polylin!=null)
				    	{
				    		polylin.remove();
				    		
				    	}
						
						mioTask = new Asincrono();
						mioTask.execute(url);
					
					}
				}
				
				// tv4 shows the update count and the raw coordinates.
				tv4.setText("gps:"+inc+"lat:"+latd+" lon:"+lond);
				inc++;
	       	}	
	       	@Override
	       	public void onProviderDisabled(String provider){
	       	}
	       	@Override
	       	public void onProviderEnabled(String string)
	       	{
	       	}
	       		@Override
	       	public void onStatusChanged(String provider, int status, Bundle extras)
	       	{
	       	}
	    };
	    // Covers the case where permissions were already held; otherwise this check fails and
	    // onRequestPermissionsResult registers the listener once the user answers.
	    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED ||ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED) {
	        lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	        provider = LocationManager.GPS_PROVIDER;
	        lm.requestLocationUpdates(provider, 4000, 0, ll);
	    }
		
   }
    
    /**
     * Sends the current etIp text, not a value passed in, to numero; sendTextMessage throws
     * IllegalArgumentException for an empty number or text, which is shown as a toast.
     */
    public void inviaSms(String numero){
    	corpoSms=etIp.getText().toString();
    	showToast(numero+":"+corpoSms);
    	try{
    		smsManager.sendTextMessage(numero, null, corpoSms, null, null); 
    	}catch(IllegalArgumentException e){
    		showToast(e.getMessage());
    	}
    	
    }
    
    //metodo per estrapolare l'ip locale del cellulare
    private String getLocalIpAddress()
    {
  	  // Walks every interface and each of its addresses and returns the host address of the first
  	  // non-loopback one, which may be IPv4 or IPv6 depending on enumeration order; returns null
  	  // when none is found or listing interfaces fails.
  	  try {
  	      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
  	      en.hasMoreElements();) {
  	        NetworkInterface nic = en.nextElement();
  	        for (Enumeration<InetAddress> enumIpAddr = nic.getInetAddresses();
  	        enumIpAddr.hasMoreElements();) {
  	          InetAddress inetAddress = enumIpAddr.nextElement();
  	          if (!inetAddress.isLoopbackAddress()) {
  	            return inetAddress.getHostAddress();
  	          }
  	        }
  	      }
  	  } catch (SocketException ex) {
  	      Log.e("ServerActivity", ex.toString());
  	      System.out.println("exceGI:"+ex);
  	  }

  	  return null;
    }
    
    @Override
	   protected void onRestart() {
	    // The lifecycle overrides through onStop only log; the socket thread keeps running while
	    // the activity is paused or stopped.
	    super.onRestart();System.out.println("exceOnRestart ");
	   }

	   @Override
	   protected void onResume() {
	    super.onResume();System.out.println("exceOnResume ");
	   }	

	   @Override
	   protected void onStart() {
	    super.onStart();System.out.println("exceOnStart ");
	    
	   }
	   @Override
	    protected void onPause() {
		   super.onPause();System.out.println("exceOnPause");
		   
	   }
	   
	   @Override
	   protected void onStop() {
	    super.onStop();System.out.println("exceOnStop ");
	    
	   }

	   @Override
	   protected void onDestroy() {
		   // Releases both players and stops GPS updates before calling super, then shuts down the
		   // listening thread.
		   System.out.println("exceOnDestroy2 ");

		   if (mMediaPlayer!= null) {
			   mMediaPlayer.release();
			   mMediaPlayer =null;
			}
		   if (maMediaPlayer!= null) {
			   maMediaPlayer.release();
			   maMediaPlayer =null;
			}
		   if (lm!= null) {
			   lm.removeUpdates(ll);
			}

		       //invochiamo il metodo della superclasse 
			   super.onDestroy();
		       
		       // MyThread may be blocked in accept() or read(), which interrupt() does not wake
		       // for plain sockets; closing sc and ss makes those calls throw so the thread can
		       // leave its loop with continua false.
		       continua=false;//fermo il ciclo del thread di ascolto

		       if(thr!=null){

		    	   thr.interrupt();
				   if(sc!=null){
						   	try {
								sc.close();
								
							} catch (IOException e) {
								System.out.println("excScClose:"+e);
							}
				    }
				   if(ss!=null){
					   	try {
							ss.close();
						} catch (IOException e) {
							System.out.println("excSSClose:"+e);
						}
				   }
				   
		    	   thr=null;
    	   		}
		   
	   }//fine onDestroy
	   //metodo per attivare il listener google map
	  

		@Override
		public void onMapReady(GoogleMap googleMap) {
			// Stores the map and adds both markers at the current p and pGps; the 0.5, 0.5 anchor
			// centers each icon on its point, and the camera starts on the tracker at zoom 10.
			mapf=googleMap;
			mapf.getUiSettings().setZoomControlsEnabled(true);
			markerLadro=mapf.addMarker(new MarkerOptions().position(p).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.ladro_a)));
			markerGps=mapf.addMarker(new MarkerOptions().position(pGps).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.police_a)));   
	        mapf.moveCamera( CameraUpdateFactory.newLatLngZoom(p,10.0f) );
		}

		
		/**
		 * GETs each URL in turn, appending body lines with no separator; any failure sets
		 * erroreRete and returns null at once.
		 */
		private class DownloadWebPageTask extends AsyncTask<String, Void, String> {
			@Override
		    
			protected String doInBackground(String... urls) {
				String stato="";
		      
			   HttpResponse response = null;
				 for (String url : urls) {
			           DefaultHttpClient client = new DefaultHttpClient();
			           HttpGet httpGet = new HttpGet(url);
			           try {
			                 
			        	   response = client.execute(httpGet);
			        	   
			        	   InputStream content = response.getEntity().getContent();
			               BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
			               String s = "";
			               while ((s = buffer.readLine()) != null) {
			            	   stato=stato+s;
			        	   }
			               buffer.close();
			               client.getConnectionManager().shutdown();
			        	} catch (Exception e) {
			           	 e.printStackTrace();
						 erroreRete=true;
						 return null;
			           }
				 }
				 
			    stato=response.getStatusLine().toString();  
			   
		    return stato;
		    }

		    @Override
		    protected void onPostExecute(String result) {
		    	String ipPub;
				if(erroreRete==true){
	    			erroreRete=false;
	    			showToast("NO DATA CONNECTION");
	    		}
		    	if(result!=null){
		        	   try{
		        	   // Same extraction as in IpPubblicoHttpGet, but the result is only stored in
		        	   // ipLocale.
		        	   ipPub=result.trim().subSequence(result.trim().indexOf("y>")+2, result.trim().indexOf("</b")).toString();
		        	   }catch(IndexOutOfBoundsException e){
		        		   showToast("wrong address page");
		        		   return;
		        	   }
		        	   ipPub=ipPub.substring(ipPub.indexOf("\r\n")+2);
		        	   
		        	   ipLocale=ipPub.trim();
		           }
	    	
		    }
		    
		}

		//IpPubblicoHttpGet serve per ricavare l'ip pubblico del modem
		 public class IpPubblicoHttpGet extends AsyncTask<String,Void,String>{

		   /**
		    * Downloads the page at the first argument and returns it with each line ended by the
		    * platform line separator; any failure, including a malformed URI, sets erroreRete and
		    * returns null.
		    */
		   @Override
		   protected String doInBackground(String... indirizzi) {
		    String page;
			   try {
		    	   
		        
		    	   //lanciamo la request con client http
		           HttpClient client = new DefaultHttpClient();
		           HttpGet request = new HttpGet();
		           request.setURI(new URI(indirizzi[0]));
		           HttpResponse response = client.execute(request);
		           BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

		           StringBuffer sb = new StringBuffer("");
		           String line="";
		           String NL = System.getProperty("line.separator");
		           while ((line = in.readLine()) != null) {
		            sb.append(line + NL);
		           }
		           in.close();
		           client.getConnectionManager().shutdown();

		           page = sb.toString();
		           System.out.println(page);
		           return page;

		          } catch (Exception ex) {
		        	  
		        	  erroreRete=true;
		        	   return null;
		            }
		   }
		   /**
		    * Takes the text between the first "y>" and the first "</b" (an
		    * IndexOutOfBoundsException when "</b" is missing or comes first is reported as a wrong
		    * page), keeps what follows the first "\r\n", and puts it into etIp.
		    */
		   @Override
		   protected void onPostExecute(String result) {
		    if(erroreRete==true){
			   erroreRete=false;
		   	   showToast("NO DATA CONNECTION");
		   }
		   if(result!=null){
		   	   String ipPub;
		   	   try{
		   	   ipPub=result.trim().subSequence(result.trim().indexOf("y>")+2, result.trim().indexOf("</b")).toString();
		   	   }catch(IndexOutOfBoundsException e){
		   		   showToast("wrong address page");
		   		   return;
		   	   }
		   	   ipPub=ipPub.substring(ipPub.indexOf("\r\n")+2);
			   // This text becomes the SMS body sent by inviaSms, carrying the found address and
			   // the port MyThread listens on.
			   etIp.setText("adminip123456 "+ipPub.trim()+" 8086");
		   	   ipLocale=ipPub.trim();
		   }
		   }
		  }
		 
		//Invio scrive la risposta al tracker fuori dal thread della UI
		private class Invio extends AsyncTask<String,Void,String>{

		   /**
		    * Writes the reply bytes in the platform default charset off the UI thread, since
		    * Android refuses network writes on the main thread; returns the error message on
		    * failure and null on success.
		    */
		   @Override
		   protected String doInBackground(String... risposte) {
			   try{
				   outputStream.write(risposte[0].getBytes());
				   return null;
			   }catch(IOException e){
				   return e.getMessage();
			   }
		   }
		   @Override
		   protected void onPostExecute(String errore) {
			   // On failure the message replaces the received text shown in tv3.
			   if(errore!=null)tv3.setText(errore);
		   }
		}
		 
		/**
		 * Dispatches on the clicked view id; each branch repeats one of the menu actions for an
		 * on-screen button.
		 */
		public class MyOnClickListener implements View.OnClickListener{
			
		    public void onClick(View v) {
		    	
		    	if(v.getId()==R.id.button1){
				        	

				        	mapf.moveCamera( CameraUpdateFactory.newLatLngZoom(p,15.0f) );
				        	markerLadro.setPosition(p);
				        }
				    	if(v.getId()==R.id.button6){
					    	try{
					    	
						    // getLastKnownLocation returns null before the GPS has a fix and
						    // throws SecurityException without location permission; both cases end
						    // in the same toast, and lm is null if no permission path above set
						    // it.
						    Location last = lm != null ? lm.getLastKnownLocation(provider) : null;
						    if(last==null){
						    	showToast("Turn gps on or waiting for signals");
						    }else{
						    double tLat=last.getLatitude();
						    
				        	double tLon=last.getLongitude();
				        	// Only the marker and camera move; pGps is left to the location
				        	// listener.
				        	markerGps.setPosition(new LatLng(tLat,tLon));
				        	mapf.moveCamera( CameraUpdateFactory.newLatLngZoom(new LatLng(tLat,tLon), 15.0f) );
						    }
					    	}catch(SecurityException e){
					    	System.out.println("exceHM:"+e);
							showToast("Turn gps on or waiting for signals");
					    	}
					    
				        }
				    	if(v.getId()==R.id.button7){
				        	
				        	// Same removal as the menu item: skipped until a first segment exists,
				        	// and the list is not emptied.
				        	if (line != null)
				        	{
								for (Polyline element: lines_list)
								{
									element.remove();
								}
				        		
				        	}
				        }
				    	if(v.getId()==R.id.button5){
				        	
				        	// Same toggle as the menu item; b5's text names the next action.
				        	if(traccia){
				        		traccia=false;
				        		b5.setText("draw on");
				        	}else{
				        		traccia=true;
				        		p_prec=p;
				        		b5.setText("draw off");
				        	}
				        }
		    	
		    }
		}



		   /**
		    * Stops MyThread from outside: clears continua, then closes and nulls both sockets so a
		    * blocked accept or read throws and the loop ends. Each close has its own try, so a
		    * failure on the first still closes the second.
		    */
		   class stopThread extends Thread {

		    @Override
		    public void run() {System.out.println("exceStopA");
		     continua=false;
		     
		     try {
		      if(sc!=null){sc.close();sc=null;}
		     } catch (IOException e1) {
		      System.out.println("exceStopT1:"+e1);
		     }
		     
		     try {
		      if(ss!=null){ss.close();ss=null;}
		     } catch (IOException e1) {
		      System.out.println("exceStopT2:"+e1);
		     }
		     

		     System.out.println("exceStopB");



		    }


		   }

		  



		/**
		 * Single-client TCP server loop; its socket state lives in the activity fields ss, sc and
		 * ins so that other threads can close them.
		 */
		class MyThread extends Thread {
		  

		   String line;
		   private Handler handler;
		  
		   
		   //il costruttore del thread accetta come parametro un'istanza dell'Handler del Main
		   
		   public MyThread(Handler handler){
		    super();
		  
		  this.handler = handler;
		  // Resets the shared flag so a new thread runs even after an earlier one was stopped.
		  continua=true;

		   }
		   
		   public void run(){
		    //istanze di connessione
		  
		   try{
		    // Each pass makes sure the server socket exists, accepts a client if none is
		    // connected, then does one blocking read and forwards it.
		    while(continua){
		     if(ss==null){
		      try {
		       // Fixed port 8086; it must match the port written into the SMS text for the
		       // tracker.
		       ss = new ServerSocket(8086);
		       ss.setReuseAddress(true);
		       System.out.println("exceServer aperto ");
		       
		        notifyMessage("mySS", "waiting on port:"+ss.getLocalPort());
		       
		      } catch (IOException e) {
		       
		       System.out.println("exceSS:"+e);
		      }
		     }

		     if(sc==null){
		      try {
		       
		       // Blocks until the tracker connects; conta_arrivi restarts so tv3 counts per
		       // connection.
		       sc=ss.accept();
		       conta_arrivi=0;
		       String ipClient=sc.getRemoteSocketAddress().toString();
		        System.out.println("excenIpClient "+ipClient);
		        notifyMessage("myState", "client:"+ipClient);
		       notifyMessage("connesso", "vero");
		       
		      } catch (IOException e) {
		       System.out.println("exceSC:"+e);

		      }
		      
		      try {
		       ins=new BufferedReader(new InputStreamReader(sc.getInputStream()));
		      
		      } catch (IOException e) {
		       System.out.println("exceINS:"+e);
		      }

		     }
		     try{
		      
		      // A read returns up to 130 chars of whatever is available and that chunk goes on as
		      // one message, so a report split across reads, or two reports in one read, reach the
		      // handler exactly as read.
		      char[] chars=new char[130];//imposto array lettura rete
		      
		      
		      int letti=ins.read(chars);
		      // -1 means the client closed the stream: both sockets are closed and nulled, so the
		      // next pass opens a new server socket and waits for a new client.
		      if(letti!=-1){
		       
		       line=new String(chars,0,letti);//trasformo i caratteri letti in stringa
		       System.out.println("line:"+line);
		        notifyMessage("receiving", line);
		      
		      
		      }else{//se lo stream è terminato notifico client disconnesso e chiudo la connessione
		        notifyMessage("nonconnesso", "vero");
		       try {
		        sc.close();sc=null;
		       } catch (IOException e) {
		        System.out.println("exceN1:"+e);
		       }
		       try {
		        ss.close();ss=null;
		       } catch (IOException e) {
		        System.out.println("exceN2:"+e);
		       }
		      }





		     }catch (IOException e2){
		      // A read error is handled like end of stream, except that no disconnect message is
		      // sent.
		      System.out.println("exceLINE:"+e2);
		      try {
		       sc.close();sc=null;
		      } catch (IOException e) {
		       System.out.println("exceN1:"+e);
		      }
		      try {
		       ss.close();ss=null;
		      } catch (IOException e) {
		       System.out.println("exceN2:"+e);
		      }
		     }


		    }//fine while

		   }catch(Exception e){
		    // Ends the thread on any exception not caught inside the loop.
		    System.out.println("exceInterrupt:"+e);
		   }
		    
		   }
		   
		   
		   /**
		    * Wraps one key/value pair in a Bundle and posts it to the UI-thread handler. Keys are
		    * matched with contains, except "connesso", which uses equals because "nonconnesso"
		    * also contains it and would otherwise set both keys.
		    */
		   private void notifyMessage(String key,String newMessage){
		   
		    try{
		     //oggetto messaggio per l'Handler
		     Message msg = handler.obtainMessage();
		     //oggetto data bundle per contenere il messaggio
		     Bundle b = new Bundle();
		     //imposto le coppie chiave-valore nel bundle
		     System.out.println("exceNM1:");
		     if(key.contains("myState"))b.putString("myState",newMessage);
		     if(key.contains("mySS"))b.putString("mySS",newMessage);
		     
		     if(key.contains("receiving"))b.putString("receiving",newMessage);
		     if(key.equals("connesso"))b.putString("connesso",newMessage);
		     if(key.contains("nonconnesso"))b.putString("nonconnesso",newMessage);
		     //Associo il bundle al messaggio
		     msg.setData(b);

		     //Passo il messaggio all'Handler attraverso il Looper.
		     handler.sendMessage(msg);
		     System.out.println("exceNM2:");
		    }catch(Exception e){
		     System.out.println("exceNFH:"+e);
		    }
		   }
		  }
		  

		  

		  
		// ogni volta che il Looper riceve un Message, ne 
		//legge chiave e valori e li assegna agli oggetti dellaview 
		 private class MyHandler extends Handler {

		   /**
		    * Runs on the UI thread for each message from MyThread; every key is tested separately,
		    * though notifyMessage puts one key per message.
		    */
		   @Override
		  
		   public void handleMessage(Message msg){

		    //Chiediamo un riferimento al pacchetto di dati
		    Bundle b=msg.getData();
		     
		    // check della chiave
		    if(b.containsKey("myState")){
		     //recuperiamo il valore dal bundle
		     String state=b.getString("myState");
		     tv1.setText(state);
		     showToast("tracker connected");
		    }
		   
		    if(b.containsKey("mySS")){
		     //recuperiamo il valore dal bundle
		     String state=b.getString("mySS");
		     tv1.setText(state);
		   
		    }

		    // Only the flag and a toast change; markers and dialogs stay as they are.
		    if(b.containsKey("nonconnesso")){
		     connesso=false;
		     showToast("tracker DISconnected");
		   
		    }

		    if(b.containsKey("connesso")){
		     //recuperiamo il valore dal bundle
		     String state=b.getString("connesso");
		     // MyThread only sends "vero"; "falso" is accepted as well.
		     if(state.contains("vero"))connesso=true;
		     if(state.contains("falso"))connesso=false;
		     
		    }

		    if(b.containsKey("receiving")){
		     //recuperiamo il valore dal bundle
		     int lati;
		     int loni;
		     double mins;
		     String lat;
		     String lon;
		     String receiving=b.getString("receiving");
		     
		     // Every chunk, valid or not, is counted and echoed in tv3 with the count.
		     conta_arrivi++;
		     tv3.setText("r:"+receiving+" c:"+conta_arrivi);
		     // In a report, field 4 holds the fix state (F or L), fields 7 and 9 latitude and
		     // longitude as degrees followed by minutes, and fields 8 and 10 the hemisphere
		     // letters.
		     String[] parts = receiving.split(",");
		     // More than three fields marks a report; shorter text is checked for "##,imei" or
		     // answered with "ON".
		     if(parts.length>3){
		    	    if(parts.length>4 && (parts[4].contains("F")||parts[4].contains("f"))){//se è uno status F=fix
		    	        // A latitude field longer than 6 characters counts as a usable fix;
		    	        // shorter ones are dropped without any message.
		    	        if(parts.length>7 && parts[7].length()>6){//se è ok
		    	        	if(audio){
		    	        		playAudio();
		    	        	}
		    	        	try{
				    	   			// A report with fewer than 11 fields throws at parts[9] or
				    	   			// parts[10] and ends in the "wrong coordinates pattern" toast,
				    	   			// leaving p unchanged.
				    	   			lat=parts[7];
				    	   			lon=parts[9];
				    	   			tv2.setText("lat="+lat+" lon="+lon);
				    	   			
				    	   			//trasformazione da coordinate gradi e minuti del tracker in gradi decimali google maps
				    	   			double latd=Double.parseDouble(lat);
				    	   			double lond=Double.parseDouble(lon);
				    	   			lati=(int)(latd/100);
				    	   			mins=latd-lati*100;
				    	   			latd=lati+mins/60;
				    	   			loni=(int)(lond/100);
				    	   			mins=lond-loni*100;
				    	   			lond=loni+mins/60;
				    	   			
				    	   			
				    	   			
				    	   			// Hemisphere letters set the sign: S makes the latitude
				    	   			// negative, W the longitude.
				    	   			if (parts[8].contains("S"))latd=-latd;
				    	   			if (parts[10].contains("W"))lond=-lond;
				    	   			p=new LatLng(latd,lond);
				    	   			contaP++;
				    	   			// From the 11th valid fix on, the dialog is shown again on
				    	   			// every fix.
				    	   			if(contaP>10){
				    	   				
				    	   				alert2.show();
				    	   				
				    	   			}
				    	   			   
				    	   				// markerLadro is created in onMapReady, so this needs the
				    	   				// map to be ready.
				    	   				markerLadro.setPosition(p);
				    	   				
				    	   			if(primo_arrivo==true){//se è il primo arrivo di coordinate centra la mappa sul ladro
				    	   				primo_arrivo=false;
				    	   				
				    	   				mapf.moveCamera( CameraUpdateFactory.newLatLngZoom(p,10.0f) );
				    	   			
				    	   			}
				    	   			// Example: with distanza 100, a fix 120 m from the fence
				    	   			// center plays the alarm once, then disarms the fence and
				    	   			// removes its circle; a fix 80 m away does nothing. If
				    	   			// distanceBetween throws, results[0] stays 0 and no alarm is
				    	   			// raised.
				    	   			if(fenceFlag==2){
										float results[]=new float[3];
										
										try{
											Location.distanceBetween(latOldLadroFence, lonOldLadroFence, latd, lond, results);
											
										}catch(Exception e){
											showToast("distanza:");
										}
										if(results[0]>distanza){
											try{
												showToast("motion alarm");
												 playAllarme();
											}catch(Exception e){
												showToast("alarm:");
											}
											fenceFlag=0;
											circle.remove();
											circle=null;
										}
									}
				    	   			// Same 7-metre rule as the location listener, measured from
				    	   			// the tracker's last refresh position; the route runs from the
				    	   			// new p to the current pGps.
				    	   			if(creaPercorso){
										float results[]=new float[3];
										
										try{
											Location.distanceBetween(latOldLadro, lonOldLadro, latd, lond, results);
											
										}catch(Exception e){
											showToast("distanza:");
										}
										if(results[0]>7){
											latOldLadro=latd;
											lonOldLadro=lond;
											String url = "http://maps.googleapis.com/maps/api/directions/xml?"
									                + "origin=" + p.latitude + "," + p.longitude
									                + "&destination=" + pGps.latitude + "," + pGps.longitude
									                + "&sensor=false&units=metric&mode=driving";
											if (polylin!=null)
									    	{
									    		polylin.remove();
									    		
									    	}
											
											mioTask = new Asincrono();
											mioTask.execute(url);
										
										}
									}
				    	   			
				    	   			// Each fix adds one two-point red segment and then advances
				    	   			// p_prec, so the trail is a chain of separate segments, not
				    	   			// one growing polyline.
				    	   			if(traccia){
										line=mapf.addPolyline(new PolylineOptions()
										.add(p_prec)
										.add(p)
										.width(5).color(Color.RED));
										p_prec=p;
										lines_list.add(line);
				    	   			
				    	   			}
				    	   			
				    	   			
				    	   		}catch(Exception e){
				    	   			showToast("wrong coordinates pattern:");
				    	   		}
				    	   		
			    	   
		    	   
		    	        }
		    	    }else if(parts.length>4 && (parts[4].contains("L")||parts[4].contains("l"))){
		    	    	
		    	    		// An L status carries no position: only the status text changes and
		    	    		// the markers stay where they were.
		    	    		tv2.setText("coordinates NOT avaible c:"+conta_arrivi);
		    	    }
		    	   
			    	    	
		    	   
		    	 
		     }else if(receiving.contains("##,imei")){//primo pacchetto, rispondo con "LOAD"


		    	
		    	 // Reached only for text with three or fewer comma-separated fields; outputStream
		    	 // is refreshed from sc first because it must belong to the current connection,
		    	 // and Invio writes "LOAD" off the UI thread.
		    	 if(sc!=null)try{
			    	 outputStream=sc.getOutputStream();
			    	 new Invio().execute("LOAD");
			    	 tv3.setText("sent LOAD c:"+conta_arrivi);
			    	 }catch(IOException e){
			    		 	tv3.setText(e.getMessage());
			    	 }
		    	 
		    	
		     }else if(!receiving.isEmpty()){
		    	 
		    	// Any other non-empty short text is answered with "ON"; empty text gets no reply.
		    	if(sc!=null)try{
		    	 outputStream=sc.getOutputStream();
		    	 new Invio().execute("ON");
		    	 tv3.setText("sent ON c:"+conta_arrivi);
		    	 }catch(IOException e){
		    		 	tv3.setText(e.getMessage());
		    	 }
		     }



		    } //fine if chiave

		   
		    
		   }//fine metodo handle
		   
		  }//fine handler

}
