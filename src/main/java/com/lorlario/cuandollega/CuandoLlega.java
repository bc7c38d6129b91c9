/*
 * An activity that guides the user through three chained spinners (bus line, then street, then
 * intersection) and a four-character stop field, and then sends a query. Each spinner pick starts
 * a background task that fills the next spinner. Picking a line runs getCalles, picking a street
 * runs getIntersecciones, and picking an intersection runs getParadas. The chosen names, their ids
 * and the running tasks are kept in fields, so each listener can read what the previous one
 * stored. Picks must therefore go in order: line, street, intersection. The button handler checks
 * the line and stop, maps two line names to short codes, and passes the line and stop text to
 * serverRequest.
 */
package com.lorlario.cuandollega;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CuandoLlega extends Activity {
	
	/**
	 * Holds the activity itself, because inside the anonymous listeners "this" is the listener,
	 * and the tasks need a Context.
	 */
	public Context dis = null;
	/**
	 * Display name of the chosen line, later rewritten in place by myClickHandler.
	 */
	public String linea = null;
	public String calle = null;
	public String interseccion = null;
	/**
	 * Id strings sent to the server. idCalle and idInterseccion are parsed from the "id" field of
	 * the picked item's JSON text.
	 */
	public String idLinea = null;
	public String idCalle = null;
	public String idInterseccion = null;
	/**
	 * Index i holds the id string for line spinner position i+1, because position 0 is a
	 * placeholder. The order must match the lineas_array resource.
	 */
	public ArrayList<String> ArrayLineas = new ArrayList<String>();
	/**
	 * Latest started tasks; the street and intersection listeners read their public lists, so each
	 * must be assigned before its spinner can be picked.
	 */
	public getCalles Calles;
	public getIntersecciones Intersecciones;
	public getParadas Paradas;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        dis = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
          
        final EditText parada = (EditText) findViewById(R.id.editText1);
        final Spinner spinnerLineas = (Spinner) findViewById(R.id.spinner1);
        final Spinner spinnerCalles = (Spinner) findViewById(R.id.spinner3);
        final Spinner spinnerIntersecciones = (Spinner) findViewById(R.id.spinner4);
        final Button boton = (Button) findViewById(R.id.button1);

        // Both stay disabled until their loading task succeeds and enables them.
        spinnerCalles.setEnabled(false);
        spinnerIntersecciones.setEnabled(false);
        
        /* Seteo las lineas como en el array de 'linea' pero a cada una con el string de su ID */
        ArrayLineas.add("1,2");
        // Example: spinner position 2 maps to index 1, giving "3,4". Joined ids are passed to the
        // server unchanged.
        ArrayLineas.add("3,4");
        ArrayLineas.add("5,6");
        ArrayLineas.add("11");
        ArrayLineas.add("12,13");
        ArrayLineas.add("14");
        ArrayLineas.add("15");
        ArrayLineas.add("16");
        ArrayLineas.add("17");
        ArrayLineas.add("18");
        ArrayLineas.add("19,20");
        ArrayLineas.add("21");
        ArrayLineas.add("22");
        ArrayLineas.add("23,24");
        ArrayLineas.add("25");
        ArrayLineas.add("26,27");
        ArrayLineas.add("28");
        ArrayLineas.add("29");
        ArrayLineas.add("30");
        ArrayLineas.add("31");
        ArrayLineas.add("32,33");
        ArrayLineas.add("34");
        ArrayLineas.add("35");
        ArrayLineas.add("36");
        ArrayLineas.add("37");
        ArrayLineas.add("38,39");
        ArrayLineas.add("40,41");
        ArrayLineas.add("43");
        ArrayLineas.add("44");
        // One line entry may stand for three ids.
        ArrayLineas.add("45,46,47");
        ArrayLineas.add("48,49");
        ArrayLineas.add("50,51");
        ArrayLineas.add("52,53");
        ArrayLineas.add("54,55");
        ArrayLineas.add("56,57,58");
        ArrayLineas.add("64");
        ArrayLineas.add("65");
        ArrayLineas.add("66");

        
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.lineas_array, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinnerLineas.setAdapter(adapter);
       
        /* MANEJA EL EVENTO DE SELECION DE UN ITEM DEL PRIMER SPINNER (Elegir línea) */
        spinnerLineas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener (){
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				// Position 0 is the placeholder; skipping it also keeps position - 1 from being
				// -1.
				if (position != 0) {
					linea = parentView.getItemAtPosition(position).toString();					
					idLinea = ArrayLineas.get(position - 1); 					
					
					// Replaces Calles, so the street listener reads this task's list from now on.
					Calles = (getCalles) new getCalles(dis,spinnerCalles,idLinea,boton).execute();
					// Resets the later picks so a street or intersection of the previous line
					// can't stay selected.
					spinnerCalles.setSelection(0);
					spinnerCalles.setEnabled(false);
					spinnerIntersecciones.setSelection(0);
					spinnerIntersecciones.setEnabled(false);
					// A new line starts a fresh stop entry.
					parada.setEnabled(true);
					parada.setText("");
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
				// Only the name is cleared; idLinea keeps its last value.
				linea = null;
			}
		 });
        
      /* MANEJA EL EVENTO DE SELECION DE UN ITEM DEL SEGUNDO SPINNER (Elegir calle) */
        spinnerCalles.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener (){
			// Setting a new adapter makes the spinner report a selection on its own. The first
			// callback seen for each new adapter only records it, so only later picks start a
			// load.
			protected Adapter initializedAdapter = null;
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				if (initializedAdapter != parentView.getAdapter()) {
					initializedAdapter = parentView.getAdapter();
				} else {
					if (position != 0) {
						// ArrayCalles is offset by one for the placeholder: position 3 reads index
						// 2, which is that street's JSON text.
						calle = Calles.ArrayCalles.get(position-1);
						
						// If parsing fails, idCalle keeps its earlier value and the task below
						// still starts with it.
						try {
							JSONObject jObject = new JSONObject(calle);
							idCalle = jObject.getString("id");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Uses the line id from the first listener together with the street id
						// just parsed.
						Intersecciones = (getIntersecciones) new getIntersecciones(dis,spinnerIntersecciones,idLinea,idCalle,boton).execute();
						parada.setText("");
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
				calle = null;	
			}
		 });
        
        /* MANEJA EL EVENTO DE SELECION DE UN ITEM DEL TERCER SPINNER (Elegir intersección) */
        spinnerIntersecciones.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener (){
        	// Same first-callback skip as the street spinner, tracked separately for this
        	// spinner's adapters.
        	protected Adapter initializedAdapter = null;
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				if (initializedAdapter != parentView.getAdapter()) {
					initializedAdapter = parentView.getAdapter();
				} else {
					if (position != 0) {
						// Offset by one like the street list; position 1 reads index 0.
						interseccion = Intersecciones.ArrayIntersecciones.get(position-1);
						
						try {
							JSONObject jObject = new JSONObject(interseccion);
							idInterseccion = jObject.getString("id");
						} catch (JSONException e) {
							e.printStackTrace();
						}	

						// Sends all three ids; the stop field is the view this task writes into.
						Paradas = (getParadas) new getParadas(dis,parada,idLinea,idCalle,idInterseccion,boton).execute();
						parada.setText("");
						// The stop field is cleared and disabled here. getParadas enables it again
						// when it ends.
						parada.setEnabled(false);
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
				interseccion = null;	
			}
		 });
        
        /* HABILITO EL BOTON CUANDO SE INGRESA UNA PARADA */
        parada.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
		    	// Any non-empty text enables the button. Clearing the field doesn't disable it
		    	// here; the click handler checks the length instead.
		    	if (!arg0.toString().equals("")){
		    		boton.setEnabled(true);
		    	}
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
        });
    }
    
    
    /* METODO QUE SE EJECUTA AL PRESIONAR EL BOTON DE CONSULTA */
    public void myClickHandler(View v) {
    	// Looked up again because the views in onCreate are locals.
    	final Spinner spinner = (Spinner) findViewById(R.id.spinner1);
    	final EditText parada = (EditText) findViewById(R.id.editText1);
    	final Button button = (Button) findViewById(R.id.button1);
    	ProgressDialog Dialog;
        if (button.isPressed()) {
        	// Only the line pick and the stop length are checked, and the stop must be exactly 4
        	// characters. "1234" proceeds, while "123" or "12345" show the toast. Street and
        	// intersection aren't checked.
        	if(spinner.getSelectedItemPosition() != 0 && parada.length() == 4) {
        		// Built here and handed to serverRequest.
        		Dialog = new ProgressDialog(this);
            	Dialog.setTitle("Buscando");
            	Dialog.setMessage("Espere por favor...");
            	Dialog.setCancelable(true);
            	Dialog.setIndeterminate(false);
            	
            	// linea holds the spinner's display text. Two named lines become short codes and
            	// every other name is sent as shown. Because linea is overwritten, a second click
            	// sends "LC" again, since "LC" matches neither name.
            	if ( linea.equals("Línea de la Costa") )
            		linea = "LC";
            	else if ( linea.equals("Ronda del Centro") )
            		linea = "RC";
            	
            	// Sends the line name and the stop text, not the ids.
            	new serverRequest(dis,Dialog,linea, parada.getText().toString() ).execute();
            } else {
            	Toast toast = Toast.makeText(this, "Complete todos los datos", Toast.LENGTH_LONG);
            	toast.show();
            }
        }
    }

    /* METODOS REGISTRADOS PARA EL MENU QUE SE MUESTRA AL PRESIONAR LA TECLA MENU */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
 
        // EXIT closes the activity and the method returns false; other items go to the superclass.
        switch (item.getItemId()) {
        case R.id.EXIT:
            finish();
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
 
        return result;
    }
}
