/*
 * Stand-in for the city transport authority's server (http://etr.gov.ar), which can't be had
 * here. It answers the app's four requests from paradas.txt beside it: the streets and corners of
 * a line as JSON, the stops at a corner as an HTML page, and the next arrival of a line at a stop,
 * worked out from the first arrival, the frequency and the clock. The hosts file in stubs/ points
 * etr.gov.ar at 127.0.0.1, where this listens on port 80.
 */
package etr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class EtrServer {

	/** One row of paradas.txt: a stop of one line, with its first arrival and frequency. */
	private static class Parada {
		String idLinea, linea, idCalle, calle, idInt, interseccion, numero;
		LocalTime primero;
		int cada;
	}

	private final List<Parada> paradas = new ArrayList<Parada>();
	private final HttpServer server;

	private EtrServer(String datos, int puerto) throws IOException {
		for (String fila : Files.readAllLines(Paths.get(datos), StandardCharsets.UTF_8)) {
			if (fila.isEmpty() || fila.startsWith("#")) continue;
			String[] c = fila.split(";");
			Parada p = new Parada();
			p.idLinea = c[0]; p.linea = c[1]; p.idCalle = c[2]; p.calle = c[3];
			p.idInt = c[4]; p.interseccion = c[5]; p.numero = c[6];
			p.primero = LocalTime.parse(c[7]);
			p.cada = Integer.parseInt(c[8]);
			paradas.add(p);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
		server.createContext("/getData.php", this::getData);
		server.createContext("/getSmsResponse.php", this::getSmsResponse);
		server.start();
	}

	/** Starts the stand-in on port 80 with the data in stubs/etr/paradas.txt. */
	public static EtrServer start() throws IOException {
		return new EtrServer("stubs/etr/paradas.txt", 80);
	}

	public void stop() {
		server.stop(0);
	}

	private void getData(HttpExchange ex) throws IOException {
		Map<String, String> q = campos(ex.getRequestURI().getRawQuery());
		List<String> lineas = Arrays.asList(q.getOrDefault("idLinea", "").split(","));
		String accion = q.getOrDefault("accion", "");
		Map<String, String> opciones = new TreeMap<String, String>();
		StringBuilder html = new StringBuilder("<html><body>\n");
		for (Parada p : paradas) {
			if (!lineas.contains(p.idLinea)) continue;
			if (accion.equals("getCalle")) {
				opciones.put(p.idCalle, p.calle);
			} else if (p.idCalle.equals(q.get("idCalle"))) {
				if (accion.equals("getInterseccion")) {
					opciones.put(p.idInt, p.interseccion);
				} else if (accion.equals("getInfoParadas") && p.idInt.equals(q.get("idInt"))
						&& html.indexOf(">" + p.numero + "<") < 0) {
					html.append("<p>Parada <a class=\"parrafo-ver-negro link-nro-sms\">").append(p.numero)
							.append("</a> ").append(p.calle).append(" y ").append(p.interseccion).append("</p>\n");
				}
			}
		}
		if (accion.equals("getInfoParadas")) {
			responder(ex, "text/html", html.append("</body></html>\n").toString());
			return;
		}
		StringBuilder json = new StringBuilder("[");
		for (Map.Entry<String, String> o : opciones.entrySet()) {
			if (json.length() > 1) json.append(",");
			json.append("{\"id\":\"").append(o.getKey()).append("\",\"desc\":\"").append(o.getValue()).append("\"}");
		}
		responder(ex, "application/json", json.append("]").toString());
	}

	private void getSmsResponse(HttpExchange ex) throws IOException {
		Map<String, String> form = campos(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String linea = form.getOrDefault("linea", "");
		String parada = form.getOrDefault("parada", "");
		LocalTime ahora = LocalTime.now().withSecond(0).withNano(0);
		boolean conocida = false;
		Integer espera = null;
		for (Parada p : paradas) {
			if (!p.linea.equals(linea)) continue;
			conocida = true;
			if (!p.numero.equals(parada)) continue;
			int n = ahora.toSecondOfDay() / 60, f = p.primero.toSecondOfDay() / 60;
			int siguiente = n <= f ? f : f + (n - f + p.cada - 1) / p.cada * p.cada;
			// After the last bus of the day comes the first one of tomorrow.
			int minutos = siguiente < 24 * 60 ? siguiente - n : 24 * 60 - n + f;
			if (espera == null || minutos < espera) espera = minutos;
		}
		String texto;
		if (!conocida) {
			texto = "La línea " + linea + " no existe.";
		} else if (espera == null) {
			texto = "La línea " + linea + " no pasa por la parada " + parada + ".";
		} else {
			texto = "Línea " + linea + ", parada " + parada + ": el próximo coche llega en " + espera
					+ " minutos (" + ahora.plusMinutes(espera) + ").";
		}
		responder(ex, "text/plain", texto);
	}

	private static Map<String, String> campos(String texto) {
		Map<String, String> campos = new HashMap<String, String>();
		if (texto == null) return campos;
		for (String par : texto.split("&")) {
			int i = par.indexOf('=');
			if (i > 0) {
				campos.put(URLDecoder.decode(par.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return campos;
	}

	private static void responder(HttpExchange ex, String tipo, String texto) throws IOException {
		byte[] cuerpo = texto.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", tipo + "; charset=UTF-8");
		ex.sendResponseHeaders(200, cuerpo.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(cuerpo);
		}
	}
}
