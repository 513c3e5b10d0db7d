package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the SpotterNetwork service (not part of the app), JSON over https:
 * POST /login {"username","password"} accepts only the accounts of stubs/data/spotternetwork-accounts.txt
 * and hands out their id; POST /positions {"id"} lists three spotters (seen a minute, half an hour
 * and two hours ago) around KFWS and KTLX, stamped at request time; POST /positions/update takes a
 * report with an id, lat and lon. An unknown id is refused.
 */
public class SpotterNetworkHandler implements HttpHandler {

	/** id to {marker, can report} */
	private final Map<String, String[]> ids = new HashMap<String, String[]>();

	/** user:password to id */
	private final Map<String, String> accounts = new HashMap<String, String>();

	public SpotterNetworkHandler(File dataDir) throws IOException {
		for (String line : Files.readAllLines(new File(dataDir, "spotternetwork-accounts.txt").toPath())) {
			String[] f = line.split(":");
			if (line.startsWith("#") || f.length < 4) continue;
			String id = String.format(Locale.US, "%08x%08x", f[0].hashCode(), f[1].hashCode());
			accounts.put(f[0] + ":" + f[1], id);
			ids.put(id, new String[] { f[2], f[3] });
		}
	}

	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
		return m.find() ? m.group(1).trim() : null;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String json = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
		String id = field(json, "id");
		String body;
		if (!ex.getRequestMethod().equals("POST")) {
			body = null;
		} else if (path.equals("/login")) {
			String key = accounts.get(field(json, "username") + ":" + field(json, "password"));
			body = key == null ? "{\"success\":false,\"errors\":\"Invalid username or password\"}"
					: String.format(Locale.US, "{\"success\":true,\"id\":\"%s\",\"marker\":\"%s\",\"CanReport\":%s}", key, ids.get(key)[0], ids.get(key)[1]);
		} else if (!ids.containsKey(id)) {
			body = "{\"success\":false,\"errors\":\"Invalid application id\"}";
		} else if (path.equals("/positions")) {
			long now = System.currentTimeMillis() / 1000;
			body = "{\"positions\":[" + spotter(101, "Ann", "Lee", 32.68, -97.20, now - 60, "146.520")
					+ "," + spotter(102, "Bob", "Ray", 35.25, -97.45, now - 1800, "")
					+ "," + spotter(103, "Cy", "Old", 35.40, -97.10, now - 7200, "") + "]}";
		} else if (path.equals("/positions/update")) {
			body = field(json, "lat") != null && field(json, "lon") != null ? "{\"success\":true}" : "{\"success\":false,\"errors\":\"No position\"}";
		} else {
			body = null;
		}
		if (body == null) StandInServer.send(ex, 404, "application/json", "{\"success\":false,\"errors\":\"Not found\"}".getBytes("UTF-8"));
		else StandInServer.send(ex, 200, "application/json", body.getBytes("UTF-8"));
	}

	private static String spotter(int marker, String first, String last, double lat, double lon, long unix, String freq) {
		return String.format(Locale.US, "{\"lat\":%.4f,\"lon\":%.4f,\"unix\":%d,\"marker\":%d,\"first\":\"%s\",\"last\":\"%s\",\"dir\":90,"
				+ "\"elev\":200,\"gps\":1,\"callsign\":null,\"email\":\"\",\"phone\":\"\",\"freq\":\"%s\",\"note\":\"chasing\",\"im\":\"\","
				+ "\"twitter\":\"\",\"web\":\"\",\"ham\":\"\",\"ham_show\":\"0\"}", lat, lon, unix, marker, first, last, freq);
	}
}
