/*
 * Drives the CuandoLlega screen under Robolectric through its steps. Picking a line loads its
 * streets, a street loads its corners, a corner offers its stops in a dialog, and the button asks
 * for the next arrival. Background AsyncTasks go to a paused executor, so each interaction calls
 * esperar to run them and deliver their results before any assertion. Most tests start EtrServer
 * and stop it in cerrar. Stopping it partway through a test, or never starting it, exercises the
 * connection-error toasts.
 */
package com.lorlario.cuandollega;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import etr.EtrServer;

@RunWith(RobolectricTestRunner.class)
public class CuandoLlegaTest {

	/**
	 * Background tasks wait here and run only when esperar calls runAll, so each test decides when
	 * a request actually happens.
	 */
	private final PausedExecutorService tareas = new PausedExecutorService();
	private EtrServer servidor;
	private CuandoLlega activity;
	private Spinner lineas, calles, intersecciones;
	private EditText parada;
	private Button boton;

	@Before
	public void abrir() {
		// Set before the activity is built, so any task it starts during setup also lands in
		// tareas instead of running on its own.
		ShadowPausedAsyncTask.overrideExecutor(tareas);
		activity = Robolectric.buildActivity(CuandoLlega.class).setup().get();
		lineas = activity.findViewById(R.id.spinner1);
		calles = activity.findViewById(R.id.spinner3);
		intersecciones = activity.findViewById(R.id.spinner4);
		parada = activity.findViewById(R.id.editText1);
		boton = activity.findViewById(R.id.button1);
		// Runs whatever setup queued, so every test begins with nothing pending.
		esperar();
	}

	@After
	public void cerrar() {
		// Tests that stop the server themselves set servidor to null, so it is not stopped a
		// second time here.
		if (servidor != null) servidor.stop();
	}

	/** Delivers what is posted, runs the background tasks off the main thread, then their results. */
	private void esperar() {
		shadowOf(Looper.getMainLooper()).idle();
		tareas.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Also waits for everything the selection triggers, including any request it starts and the UI
	 * update that follows.
	 */
	private void elegir(Spinner spinner, int posicion) {
		spinner.setSelection(posicion);
		esperar();
	}

	/** A real tap: the click runs while the button is still pressed. */
	private void tocar(View v) {
		// Both events share the down time t, and the up event is stamped 50 ms later, as a short
		// finger press would be.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		esperar();
	}

	/**
	 * Includes the "Seleccionar..." placeholder at position 0, so expected arrays list it first.
	 */
	private static String[] textos(Spinner spinner) {
		String[] textos = new String[spinner.getCount()];
		for (int i = 0; i < textos.length; i++) textos[i] = spinner.getItemAtPosition(i).toString();
		return textos;
	}

	@Test
	public void abreLaPantallaPrincipal() {
		// Position 0 is the placeholder, so the 38 lines occupy positions 1 to 38 and must match
		// ArrayLineas one for one.
		assertEquals(1 + 38, lineas.getCount());
		assertEquals(activity.ArrayLineas.size() + 1, lineas.getCount());
		assertEquals("Seleccionar...", lineas.getItemAtPosition(0));
		assertEquals("Línea de la Costa", lineas.getItemAtPosition(37));
		// Streets and corners stay disabled until a line, and then a street, has been picked.
		assertFalse(calles.isEnabled());
		assertFalse(intersecciones.isEnabled());
		assertEquals("Consultar", boton.getText().toString());
		assertNotNull(activity.findViewById(R.id.mainLayout).getBackground());
		assertNotNull(activity.findViewById(R.id.tableLayout1).getBackground());
	}

	@Test
	public void unaLineaTraeSusCalles() throws Exception {
		servidor = EtrServer.start();
		elegir(lineas, 1);
		assertArrayEquals(new String[] {"Seleccionar...", "Córdoba", "San Martín"}, textos(calles));
		assertTrue(calles.isEnabled());
		assertEquals("Consultar", boton.getText().toString());
	}

	@Test
	public void unaCalleTraeSusIntersecciones() throws Exception {
		servidor = EtrServer.start();
		elegir(lineas, 1);
		elegir(calles, 1);
		assertArrayEquals(new String[] {"Seleccionar...", "Sarmiento", "Corrientes"}, textos(intersecciones));
		assertTrue(intersecciones.isEnabled());
		// A server that answers an error page instead of JSON.
		servidor.stop();
		servidor = null;
		HttpServer caido = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		caido.createContext("/", ex -> {
			ex.sendResponseHeaders(500, 0);
			ex.getResponseBody().write("<html><body>Error</body></html>".getBytes());
			ex.close();
		});
		caido.start();
		try {
			elegir(calles, 2);
		} finally {
			// In finally so a failing elegir never leaves port 80 held for later tests.
			caido.stop(0);
		}
		// A bad answer gives this shorter message, without the advice about Internet access that
		// an absent server gives, so the test can tell the two apart.
		assertEquals("No se pudo conectar con el servidor.", ShadowToast.getTextOfLatestToast());
		assertEquals("Consultar", boton.getText().toString());
		// The old street's corners can't be picked: the new task holds none of them.
		assertFalse(intersecciones.isEnabled());
	}

	@Test
	public void unaEsquinaOfreceSusParadas() throws Exception {
		servidor = EtrServer.start();
		elegir(lineas, 1);
		elegir(calles, 1);
		elegir(intersecciones, 2);
		// Picking a corner opens a chooser with that corner's stop numbers; choosing the second
		// entry must copy it into parada.
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Elija una parada...", shadowOf(dialogo).getTitle());
		assertArrayEquals(new CharSequence[] {"1022", "1024"}, shadowOf(dialogo).getItems());
		shadowOf(dialogo).clickOnItem(1);
		assertEquals("1024", parada.getText().toString());
		assertTrue(boton.isEnabled());
		servidor.stop();
		servidor = null;
		// With no server, changing the corner must show the connection toast and leave the field
		// and button usable.
		elegir(intersecciones, 1);
		assertEquals("No se pudo conectar con el servidor. Corrobore su configuración de acceso a Internet.",
				ShadowToast.getTextOfLatestToast());
		assertEquals("Consultar", boton.getText().toString());
		assertTrue(boton.isEnabled());
		assertTrue(parada.isEnabled());
	}

	@Test
	public void consultarMuestraLaRespuesta() throws Exception {
		servidor = EtrServer.start();
		// Position 37 is Línea de la Costa; the stop is typed by hand with no street or corner
		// chosen, which must be enough for a query.
		elegir(lineas, 37);
		parada.setText("1234");
		tocar(boton);
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Respuesta", shadowOf(dialogo).getTitle());
		// The minutes and the HH:MM time depend on the clock, so only their shape is checked; the
		// message is passed as the assertion text to show on failure.
		assertTrue(shadowOf(dialogo).getMessage().toString(), shadowOf(dialogo).getMessage().toString().matches(
				"Línea LC, parada 1234: el próximo coche llega en \\d+ minutos \\(\\d\\d:\\d\\d\\)\\.\\s*"));
		servidor.stop();
		servidor = null;
		tocar(boton);
		assertEquals("No se pudo conectar con el servidor. Corrobore su configuración de acceso a Internet.",
				ShadowToast.getTextOfLatestToast());
		// After the failed query, no dialog may be left open.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void consultarPideLineaYParadaDeCuatro() {
		// No line is chosen yet, so even a four-digit stop is refused.
		parada.setText("1234");
		tocar(boton);
		assertEquals("Complete todos los datos", ShadowToast.getTextOfLatestToast());
		// No server runs here, so picking the line leaves the connection toast as the latest.
		elegir(lineas, 1);
		// Now a line is chosen but the stop has only three digits, which must also be refused.
		parada.setText("123");
		tocar(boton);
		assertEquals("Complete todos los datos", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sinServidorAvisaQueNoHayConexion() {
		elegir(lineas, 1);
		assertEquals("No se pudo conectar con el servidor. Corrobore su configuración de acceso a Internet.",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void salirCierraLaPantalla() {
		// A RoboMenu lets the options menu be inflated and its EXIT item selected without a real
		// action bar.
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		MenuItem salir = menu.findItem(R.id.EXIT);
		assertEquals("Salir", salir.getTitle().toString());
		activity.onOptionsItemSelected(salir);
		assertTrue(activity.isFinishing());
	}
}
