/*
 * Sends a line and stop number to the server as a form POST in the background and shows the reply
 * text in a dialog. The progress dialog passed in is shown in onPreExecute and dismissed in
 * onPostExecute. doInBackground fills respuesta or sets Error, and onPostExecute picks a toast or
 * the reply dialog based on that flag.
 */
package com.lorlario.cuandollega;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class serverRequest extends AsyncTask<Void, Void, Void> {
	private Context context;
    private ProgressDialog progress;
    private String linea;
    private String parada;
    private String respuesta;
    /**
     * Set by any caught failure in doInBackground; once true it is never reset by this task.
     */
    private Boolean Error = false;
	
    public serverRequest(Context context, ProgressDialog progress, String linea, String parada) {
        this.context = context;
        this.progress = progress;
        this.linea = linea;
        this.parada = parada;
    }

    @Override
    public void onPreExecute() {
    	progress.show();
    }

    @Override
    public void onPostExecute(final Void unused) {
    	if (Error) {
    		// Dismissed in both branches so the spinner never outlives the request.
    		progress.dismiss();
    		Toast toast = Toast.makeText(context, "No se pudo conectar con el servidor. Corrobore su configuración de acceso a Internet.", Toast.LENGTH_LONG);
    		toast.show();
    	}
    	else {
    		progress.dismiss();
    		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
    		alertDialog.setTitle("Respuesta");
    		// The raw response body is shown as-is, including the trailing line separator added
    		// while reading.
    		alertDialog.setMessage(respuesta);
    		// The listener is empty; pressing OK only closes the dialog.
    		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    			}
    		});
    		alertDialog.show();
    	}
	}

	@Override
	protected Void doInBackground(Void... params) {
		try{
			HttpPost httppost = new HttpPost("http://etr.gov.ar/getSmsResponse.php");
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// Sent as form fields named linea and parada.
			nameValuePairs.add(new BasicNameValuePair("linea", linea));
			nameValuePairs.add(new BasicNameValuePair("parada", parada));
			
	        HttpParams httpParameters = new BasicHttpParams();

	        // Allows 20 seconds to connect and 42 seconds of silence while waiting for data before
	        // the call fails with an IOException.
	        HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
	        HttpConnectionParams.setSoTimeout(httpParameters, 42000);
			
	        UrlEncodedFormEntity sendentity = null;
			try {
				// Encodes the form fields as UTF-8.
				sendentity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Error = true;
				e.printStackTrace();
			}
			httppost.setEntity(sendentity);
		    
			// The timeouts take effect only because the params object is passed to the client
			// here.
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
		    HttpResponse response;
            BufferedReader in = null;
		    try {
		    	response = httpclient.execute(httppost);
		    	in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                StringBuffer sb = new StringBuffer("");
                String line = "";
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
			finally {
	            if (in != null) {
	                try {
	                	in.close();
	                } catch (IOException e) {
	                	Error = true;
	                	e.printStackTrace();
	                }
	            }
	        }
	    } 
		catch (Exception e) {
			Error = true;
	    	e.printStackTrace();
		}
		return null;
	}
}
