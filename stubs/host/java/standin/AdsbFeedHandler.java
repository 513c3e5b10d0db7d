package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Locale;

/**
 * Stand-in for an ADSB aircraft feed (not part of the app; the app names no address for it, so RadarMain
 * hands adsb.radarapp.example/adsb.php to ADSB.SetAdsbUrl). Any path answers the text file ADSB parses, one
 * aircraft a line, REG,CALLSIGN,LAT,LON,ALT_FT,HDG_DEG,GS_KT,SQUAWK,EPOCH_S, stamped at request time:
 * three aircraft within 30 km of KFWS and one near Denver, which is too far from KFWS to be kept.
 */
public class AdsbFeedHandler implements HttpHandler {

	private static final Object[][] AIRCRAFT = {
		{"N512AA", "AAL1405", 32.70, -97.20, 35000, 90, 450, 4512},
		{"N733SW", "SWA2281", 32.45, -97.45, 12000, 180, 280, 2301},
		{"N44KL", "N44KL", 32.60, -97.05, 4500, 270, 120, 1200},
		{"N268UA", "UAL88", 39.86, -104.67, 28000, 45, 410, 6615},
	};

	@Override
	public void handle(HttpExchange ex) throws IOException {
		long now = System.currentTimeMillis() / 1000;
		StringBuilder sb = new StringBuilder();
		for (Object[] a : AIRCRAFT)
			sb.append(String.format(Locale.US, "%s,%s,%.4f,%.4f,%d,%d,%d,%d,%d\n", a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], now));
		StandInServer.send(ex, 200, "text/plain", sb.toString().getBytes("UTF-8"));
	}
}
