package standin;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the METAR feeds (not part of the app): metar_lookup.php (nearest observation) and
 * metar_0f.php (overlay) answer lat=..&lon=.. with a few synthetic stations around that point, one
 * line each, "lat,lon,epoch seconds,METAR", observed seven minutes before the request.
 */
public class MetarFeedHandler implements HttpHandler {

	/** Offsets in degrees from the requested point, and the report without its time group. */
	private static final Object[][] STATIONS = {
		{0.02, 0.02, "KSTA %s 18012G22KT 1 1/2SM -TSRA BR BKN025CB OVC080 29/18 A2992 RMK AO2 SLP132 T02940183"},
		{-0.30, 0.25, "KSTB %s VRB03KT 10SM FEW250 31/M02 A3001 RMK AO2 SLP158"},
		{0.40, -0.45, "KSTC %s 24015KT 200V280 3/4SM +SN FG VV005 M05/M07 A2975 RMK AO2 SLP082"},
	};
	private static final Pattern LAT = Pattern.compile("lat=(-?[0-9.]+)");
	private static final Pattern LON = Pattern.compile("lon=(-?[0-9.]+)");

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		Matcher lat = LAT.matcher(query == null ? "" : query);
		Matcher lon = LON.matcher(query == null ? "" : query);
		if (!(path.endsWith("/metar_lookup.php") || path.endsWith("/metar_0f.php")) || !lat.find() || !lon.find()) {
			StandInServer.notFound(ex);
			return;
		}
		double la = Double.parseDouble(lat.group(1)), lo = Double.parseDouble(lon.group(1));
		long observed = System.currentTimeMillis() - 7 * 60 * 1000L;
		SimpleDateFormat dayTime = new SimpleDateFormat("ddHHmm'Z'", Locale.US);
		dayTime.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder sb = new StringBuilder();
		for (Object[] s : STATIONS) {
			sb.append(String.format(Locale.US, "%.2f,%.2f,%d,", la + (Double) s[0], lo + (Double) s[1], observed / 1000))
				.append(String.format(Locale.US, (String) s[2], dayTime.format(new Date(observed)))).append('\n');
		}
		StandInServer.send(ex, 200, "text/plain", sb.toString().getBytes("UTF-8"));
	}
}
