/*
 * Looks up the bus stops for a chosen line, street and intersection in the background, then lets
 * the user pick one from a dialog. onPreExecute locks the button, doInBackground downloads the
 * page into respuesta and sets Error on any failure, and onPostExecute runs on the UI thread to
 * either show an error toast or scan the page for stop numbers. The chosen stop is written into
 * fieldParada, and both widgets are re-enabled in either branch.
 */
package com.lorlario.cuandollega;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.EditText;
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

public class getParadas extends AsyncTask<Void, Void, Void> {
	private Context context;
    private EditText fieldParada;
    private String idCalle;
    private String idInterseccion;
    private String idLinea;
    /**
     * Stays null when the download fails, so it is read only when Error is false.
     */
    private String respuesta;
    private Button button;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask runs these in order, so the
     * main thread sees the final value.
     */
    private Boolean Error = false;

    public getParadas(Context context, EditText fieldParada, String idLinea, String idCalle, String idInterseccion, Button button) {
        this.context = context;
        this.fieldParada = fieldParada;
        this.idLinea = idLinea;
        this.idCalle = idCalle;
        this.idInterseccion = idInterseccion;
        this.button = button;
    }

    @Override
    public void onPreExecute() {
    	// Disabling the button stops a second lookup from starting while this one is still
    	// loading.
    	button.setText("Cargando...");
    	button.setEnabled(false);
    }

    @Override
    public void onPostExecute(final Void unused) {
    	if (Error) {
    		Toast toast = Toast.makeText(context, "No se pudo conectar con el servidor. Corrobore su configuración de acceso a Internet.", Toast.LENGTH_LONG);
    		toast.show();
    		fieldParada.setEnabled(true);
    		button.setText("Consultar");
    		button.setEnabled(true);
    	}
    	else {
    		// Starting at -1 makes the first search begin at offset 0, and each later search
    		// starts one past the previous hit so the same marker is not found twice.
    		int index = -1;
	    	List<String> arrayParadas = new ArrayList<String>();
	        do {
	        	// The marker is 30 characters long, so for a hit at 200 the stop number is
	        	// substring(232, 236).
	        	index = respuesta.indexOf("parrafo-ver-negro link-nro-sms", index + 1);
	        	if (index == -1) break;
	        	// The four-character stop number follows the marker and its closing quote/bracket
	        	String numParada = respuesta.substring(index + 32, index + 36);
	        	arrayParadas.add(numParada);
	        } while (true);
	        // items is final because the click listener reads it later; if no marker was found,
	        // the dialog shows only its title.
	        final CharSequence[] items = arrayParadas.toArray(new String[arrayParadas.size()]);
	        AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        builder.setTitle("Elija una parada...");
	        builder.setItems(items, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int item) {
	            	fieldParada.setText(items[item]);
	            }
	        });
	        AlertDialog alert = builder.create();
	        alert.show();
	        // show() does not block, so the field is cleared right away and filled later by the
	        // listener when the user taps a stop.
	        fieldParada.setText("");
	        fieldParada.setEnabled(true);
	        button.setText("Consultar");
	    	button.setEnabled(true);
    	}
    }

	@Override
	protected Void doInBackground(Void... arg0) {
		HttpClient client;
		HttpGet get;
		HttpResponse response;
        BufferedReader in = null;
		try {
    		client = new DefaultHttpClient();
    		get = new HttpGet();
    		// The three ids are joined into the query string of a GET request.
    		get.setURI(new URI("http://etr.gov.ar/getData.php?accion=getInfoParadas&idLinea=" + idLinea + "&idCalle=" + idCalle + "&idInt=" + idInterseccion));
    		response = client.execute(get);
        	in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuffer sb = new StringBuffer("");
            String line = "";
            // Each line is re-terminated with the platform separator, so the stored text ends with
            // one.
            String NL = System.getProperty("line.separator");
            while ((line = in.readLine()) != null) {
                sb.append(line + NL);
            }
            in.close();
            respuesta = sb.toString();
		}
		catch (ClientProtocolException e) {
			Error = true;
			e.printStackTrace();
		}
		catch (IOException e) {
			Error = true;
			e.printStackTrace();
		}
        catch (URISyntaxException e) {
        	Error = true;
        	e.printStackTrace();
        }
		finally {
            // Runs after the success path has already closed the reader; closing a BufferedReader
            // twice has no further effect.
            if (in != null) {
                try {
                	in.close();
                } catch (IOException e) {
                	Error = true;
                	e.printStackTrace();
                }
            }
        }
		return null;
	}
}
