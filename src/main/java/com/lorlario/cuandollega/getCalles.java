/*
 * Background task that downloads the streets of one line as a JSON array and loads them into the
 * street spinner. onPreExecute resets the lists, puts a placeholder at adapter position 0 and
 * shows a loading label. doInBackground runs an HTTP GET and keeps the body text in respuesta, or
 * sets Error. onPostExecute then runs on the UI thread and adds each item's "desc" to the adapter
 * and the item's whole JSON text to ArrayCalles. It then installs the adapter and enables the
 * spinner. Adapter position i+1 and ArrayCalles index i describe the same street, which the
 * activity's listener relies on.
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

public class getCalles extends AsyncTask<  Void, Void, Void> {
	
	private Context dis;
	private String respuesta;
	private Spinner spinner;
	private Button boton;
	/**
	 * Set on the background thread and read in onPostExecute.
	 */
	private Boolean Error = false;
	/**
	 * Public so the activity can look up the picked street's JSON text.
	 */
	public ArrayList<String> ArrayCalles = new ArrayList<String>();
	private List<CharSequence> featuresList;
	private ArrayAdapter<CharSequence> featuresAdapter;
	private String idLinea;
	
	public getCalles(Context dis, Spinner spinner,String idLinea,Button boton){
		this.dis = dis;
		this.spinner = spinner;
		this.idLinea = idLinea;
		this.featuresList = new ArrayList<CharSequence>();
		this.featuresAdapter = new ArrayAdapter<CharSequence>(dis,
														android.R.layout.simple_spinner_item, featuresList);
		this.boton = boton;
		
	}
		
    @Override
    public void onPreExecute(){
    	// Clearing both keeps adapter positions and list indexes in step.
    	ArrayCalles.clear();
    	featuresAdapter.clear();
    	featuresAdapter.add("Seleccionar...");
    	// Only the label changes here. On a failure it goes back and the spinner stays disabled.
    	boton.setText("Cargando...");
    }
 
    @Override
    public void onPostExecute( Void result){
    	// On a failed download respuesta is never set, so parsing is skipped.
    	if (Error==true) {
			Toast toast = Toast.makeText(dis, 
					"No se pudo conectar con el servidor. Corrobore su configuración de acceso a Internet." , 
					Toast.LENGTH_LONG);
			toast.show();
			boton.setText("Consultar");
		}
		else {
			try{				
				// An empty array leaves only the placeholder, yet the spinner is still enabled.
				JSONArray jArray = new JSONArray(respuesta);				
				for (int i = 0; i < jArray.length(); i++) {
					// Example: [{"id":"7","desc":"Mitre"}] gives adapter
					// ["Seleccionar...","Mitre"] and ArrayCalles [{"id":"7","desc":"Mitre"}].
					JSONObject json_data = jArray.getJSONObject(i);
					featuresAdapter.add(json_data.getString("desc"));
					ArrayCalles.add(json_data.toString());
				}			
				
				featuresAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// A new adapter object, which the activity's listener notices and records on its
				// first callback.
				spinner.setAdapter(featuresAdapter);
				spinner.setEnabled(true);
				boton.setText("Consultar");
			}
			catch(JSONException e){
				// Also reached when an item lacks "desc". Items added before the failure stay in
				// the lists, but the spinner remains disabled.
				e.printStackTrace();
				Toast toast = Toast.makeText(dis, 
						"No se pudo conectar con el servidor.5" , 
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
	    	// idLinea is appended as is. Commas, as in "1,2", are valid in a query, while
	    	// characters not allowed in a URI end in URISyntaxException.
	    	request.setURI( new URI( "http://etr.gov.ar/getData.php?accion=getCalle&idLinea="+ idLinea ) );
			response = httpclient.execute(request);
			in = new BufferedReader(new InputStreamReader( response.getEntity().getContent() ) );
	    	StringBuffer sb = new StringBuffer("");
	    	String line = "";
	    	// The body is rejoined with the platform line separator; the extra trailing separator
	    	// does not affect JSON parsing.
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
		    // Covers the case where an exception stopped the read before the close above.
		    if (in != null)
			try {
				in.close();
			} catch (IOException e) {
				Error = true;
				e.printStackTrace();
			}
	    }	       
		// The outcome travels through respuesta and Error instead of a return value.
		return null;
	}
}
