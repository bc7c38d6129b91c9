/*
 * Background task that downloads the intersections for a line and street as a JSON array and loads
 * them into the intersection spinner. onPreExecute resets the lists, adds a placeholder at
 * position 0, and disables the button and the spinner while loading. doInBackground sends both ids
 * in an HTTP GET and stores the body text in respuesta, or sets Error. onPostExecute parses the
 * array, adding each item's "desc" to the adapter and the whole item's JSON text to
 * ArrayIntersecciones. It then installs the adapter and enables the spinner. This task never
 * re-enables the button; the activity's text watcher does that once stop text is entered.
 */
package com.lorlario.cuandollega;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class getIntersecciones extends AsyncTask<  Void, Void, Void> {
	
	private Context dis;
	private String respuesta;
	private Spinner spinner;
	private Button boton;
	/**
	 * Written on the background thread and read in onPostExecute.
	 */
	private Boolean Error = false;
	/**
	 * Index i matches adapter position i+1; the activity reads it to get the picked intersection's
	 * id.
	 */
	public ArrayList<String> ArrayIntersecciones = new ArrayList<String>();
	private List<CharSequence> featuresList;
	private ArrayAdapter<CharSequence> featuresAdapter;
	private String idLinea;
	private String idCalle;
	
	
	public getIntersecciones(Context dis, Spinner spinner,String idLinea,String idCalle,Button boton){
		this.dis = dis;
		this.featuresList = new ArrayList<CharSequence>();
		this.featuresAdapter = new ArrayAdapter<CharSequence>(dis ,
														android.R.layout.simple_spinner_item, featuresList);
		this.spinner = spinner;
		this.idLinea = idLinea;
		this.idCalle = idCalle;
		this.boton = boton;
		
	}
		
	@Override
	public void onPreExecute(){
    	// Cleared together so positions and indexes stay aligned.
    	ArrayIntersecciones.clear();
    	featuresAdapter.clear();
    	featuresAdapter.add("Seleccionar...");
    	boton.setText("Cargando...");
    	// Disabled so no query runs while the intersection list is replaced.
    	boton.setEnabled(false);
    	// The old street's corners are not in this task's list, so they can't be picked meanwhile.
    	spinner.setEnabled(false);
	}
	
	@Override
	public void onPostExecute( Void result){
		// respuesta was never set on this path, so nothing is parsed; the spinner stays disabled.
		if (Error==true) {
			Toast toast = Toast.makeText(dis, 
					"No se pudo conectar con el servidor. Corrobore su configuración de acceso a Internet." , 
					Toast.LENGTH_LONG);
			toast.show();
			boton.setText("Consultar");
		}
		else {
			try{				
				// An empty array still enables the spinner, with only the placeholder in it.
				JSONArray jArray = new JSONArray(respuesta);				
				for (int i = 0; i < jArray.length(); i++) {
					// Example: an item with desc "Sarmiento" lands at adapter position 1 and list
					// index 0.
					JSONObject json_data = jArray.getJSONObject(i);
					featuresAdapter.add(json_data.getString("desc"));
					ArrayIntersecciones.add(json_data.toString());
				}
				
				featuresAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// A fresh adapter per task, so the activity's listener treats its next callback as
				// the initial one.
				spinner.setAdapter(featuresAdapter);
				spinner.setEnabled(true);
				boton.setText("Consultar");
			}
			catch(JSONException e){
				// The spinner stays disabled until a street is picked again.
				e.printStackTrace();	
				Toast toast = Toast.makeText(dis, 
						"No se pudo conectar con el servidor." , 
						Toast.LENGTH_LONG);
				toast.show();
				boton.setText("Consultar");
			}	
		}
	}

	@Override
	protected Void doInBackground(Void... params) {

		HttpResponse response = null;
		BufferedReader in = null;
		try {			
			HttpClient httpclient = new DefaultHttpClient();
	    	HttpGet request = new HttpGet();
	    	// Both ids are appended unencoded. A null idCalle is sent as the text "null".
	    	request.setURI( new URI( "http://etr.gov.ar/getData.php?accion=getInterseccion&idLinea="+ idLinea +"&idCalle="+ idCalle) ) ;
			response = httpclient.execute(request);
			in = new BufferedReader(new InputStreamReader( response.getEntity().getContent() ) );
	    	StringBuffer sb = new StringBuffer("");
	    	String line = "";
	    	// Lines are rejoined with the platform separator before parsing.
	    	String NL = System.getProperty("line.separator");
	    	while( ( line = in.readLine() ) != null ) {
	    		sb.append( line + NL );
	    	}
	    	in.close();
	    	respuesta = sb.toString();
		} catch (ClientProtocolException e) {
			Error = true;
			e.printStackTrace();
		} catch (IOException e) {
			Error = true;
			e.printStackTrace();
		} catch (URISyntaxException e) {
			Error = true;
			e.printStackTrace();
		} finally {
		    // Closes the reader if an exception interrupted reading.
		    if (in != null)
			try {
				in.close();
			} catch (IOException e) {
				Error = true;
				e.printStackTrace();
			}
	    }
	

		// Results are passed through respuesta and Error.
		return null;
	}

}
