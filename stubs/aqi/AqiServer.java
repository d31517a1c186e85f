// Stand-in for the air-quality page http://m.pm25.com/location.php?loc=LAT_LON that FogUtils
// reads: answers the nearest station's name (.cm_location) and AQI (.cm_area_big) from
// stations.txt (name, latitude, longitude, AQI a line). The app reaches it through the JVM's
// http.proxyHost / http.proxyPort, which start() sets.
package aqi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class AqiServer {

	private static HttpServer running;

	public static synchronized int start() throws IOException {
		if (running == null) {
			running = create(0);
		}
		int port = running.getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		return port;
	}

	public static synchronized void stop() {
		if (running != null) {
			running.stop(0);
			running = null;
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	public static void main(String[] args) throws IOException {
		create(Integer.parseInt(args[0]));
		System.out.println("AQI page on 127.0.0.1:" + args[0] + " (use it as http.proxyHost/http.proxyPort)");
	}

	private static HttpServer create(int port) throws IOException {
		final List<String[]> stations = load();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/location.php", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String[] loc = exchange.getRequestURI().getQuery().split("loc=")[1].split("&")[0].split("_");
				String[] station = nearest(stations, Double.parseDouble(loc[0]), Double.parseDouble(loc[1]));
				byte[] page = ("<html><head><meta charset=\"utf-8\"><title>空气质量</title></head><body>"
						+ "<div class=\"cm_location\">" + station[0] + "</div>"
						+ "<div class=\"cm_area_big\">" + station[3] + "</div>"
						+ "</body></html>").getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
				exchange.sendResponseHeaders(200, page.length);
				OutputStream out = exchange.getResponseBody();
				out.write(page);
				out.close();
			}
		});
		server.start();
		return server;
	}

	private static List<String[]> load() throws IOException {
		List<String[]> stations = new ArrayList<String[]>();
		BufferedReader in = new BufferedReader(new InputStreamReader(
				AqiServer.class.getResourceAsStream("stations.txt"), "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().length() > 0) {
				stations.add(line.trim().split("\\s+"));
			}
		}
		in.close();
		return stations;
	}

	// The station with the largest cosine of the central angle to the place is the nearest.
	private static String[] nearest(List<String[]> stations, double lat, double lon) {
		String[] best = null;
		double bestCos = -2;
		for (String[] s : stations) {
			double a = Math.toRadians(lat);
			double b = Math.toRadians(Double.parseDouble(s[1]));
			double cos = Math.sin(a) * Math.sin(b) + Math.cos(a) * Math.cos(b)
					* Math.cos(Math.toRadians(lon - Double.parseDouble(s[2])));
			if (cos > bestCos) {
				bestCos = cos;
				best = s;
			}
		}
		return best;
	}
}
