// Stand-in for the web services that the app calls (Google's Directions service and the public-address page),
// on 127.0.0.1 port 80; stubs/hosts points their names here.
package com.garlavia;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class WebStandIn {
	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null) return;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/maps/api/directions/xml", exchange -> {
			Map<String, String> query = new HashMap<String, String>();
			for (String pair : exchange.getRequestURI().getQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? kv[1] : "");
			}
			// Always answers OK with one straight step from origin to destination and ignores any
			// other parameters, whereas Google's service returns a routed path of many steps and
			// can report errors.
			answer(exchange, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse>"
					+ "<status>OK</status><route><leg><step>" + location("start_location", query.get("origin"))
					+ location("end_location", query.get("destination")) + "</step></leg></route></DirectionsResponse>\n");
		});
		server.createContext("/indirizzo.php", exchange -> answer(exchange, "text/html",
				"<html><body>\n" + exchange.getRemoteAddress().getAddress().getHostAddress() + "\n</body></html>\n"));
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	private static String location(String name, String latLng) {
		String[] parts = latLng.split(",");
		return "<" + name + "><lat>" + parts[0] + "</lat><lng>" + parts[1] + "</lng></" + name + ">";
	}

	private static void answer(HttpExchange exchange, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
