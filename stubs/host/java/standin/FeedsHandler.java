package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the overlay feeds (not part of the app), all stamped at request time:
 * data.example/ww.txt (warnings), data.radarsite.example/radstat.php (radar status), and the two paid
 * providers: their login.php always answers NO; behind a key (any path segment longer than 10
 * characters, as a login would hand out) pykl3.allisonhouse.com/feeds/KEY/{boxes,day1,uspln,scit}.php,
 * lsr-feed.example/feeds/KEY/lsr.php, data.caprockweather.com/KEY/cw_mobile/{watches,swody1}.txt,
 * data.example/KEY/cw_mobile/lsrs.txt, and the radar feed: KEY/config.cfg, the list file of a product
 * directory (file names, oldest first) and its Level III files (Level3Encoder, of the tilt the digit of the
 * product name: N1Q the second), on
 * level3.allisonhouse.com/level3/KEY/... and data.caprockweather.com/KEY/...
 * Warnings, watches, outlooks and storm reports lie around KFWS and KTLX; lightning and cells around
 * the site asked for. Sites are those of the stand-in radar_site.dat. The provider's radar volumes
 * come every 5 minutes like the NWS ones, stamped a minute after them (PROVIDER_DELAY).
 */
public class FeedsHandler implements HttpHandler {

	static final String LISTFILE = "dir.list";

	static final int PROVIDER_DELAY = 60;

	private static final Pattern RADAR = Pattern.compile("^/(?:level3/)?([^/]{11,})/(config\\.cfg|[A-Z]{3}/[A-Z]+(\\d?)[A-Z]*/(\\d+)/(.+))$");

	private static final Pattern SITE = Pattern.compile("site=([a-zA-Z]{4})");

	/** site id (upper case) to {lat, lon} */
	private final Map<String, double[]> sites = new HashMap<String, double[]>();

	public FeedsHandler() {
		for (Map.Entry<String, double[]> e : Level3Encoder.sites().entrySet()) sites.put(e.getKey().toUpperCase(Locale.US), e.getValue());
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String host = StandInServer.host(ex);
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		Matcher site = SITE.matcher(query == null ? "" : query);
		double[] at = site.find() ? sites.get(site.group(1).toUpperCase(Locale.US)) : null;
		long now = System.currentTimeMillis() / 1000;
		Matcher radar = RADAR.matcher(path);
		String[] seg = path.split("/");
		boolean keyed = seg.length > 2 && seg[seg.length - 2].length() > 10 || seg.length > 3 && seg[seg.length - 3].length() > 10;
		String body = null;

		if (path.endsWith("/login.php")) body = "NO\n";
		else if (host.equals("data.example") && path.equals("/ww.txt")) body = warnings(now);
		else if (host.equals("data.radarsite.example") && path.equals("/radstat.php")) body = radarStatus(now);
		else if (keyed && (path.endsWith("/boxes.php") || path.endsWith("/watches.txt"))) body = watches(now);
		else if (keyed && (path.endsWith("/day1.php") || path.endsWith("/swody1.txt"))) body = outlook(now);
		else if (keyed && (path.endsWith("/lsr.php") || path.endsWith("/lsrs.txt"))) body = stormReports(now);
		else if (keyed && path.endsWith("/uspln.php") && at != null) body = lightning(now, at);
		else if (keyed && path.endsWith("/scit.php") && at != null) body = cells(now, at);
		else if ((host.equals("level3.allisonhouse.com") || host.equals("data.caprockweather.com")) && radar.matches()) {
			if (radar.group(2).equals("config.cfg")) body = config();
			else {
				long latest = NwsRadarHandler.latest(now, PROVIDER_DELAY);
				String site3 = radar.group(2).substring(0, 3);
				String id = sites.containsKey("K" + site3) ? "K" + site3 : "T" + site3;
				if (radar.group(5).equals(LISTFILE)) body = list(id, latest);
				else {
					byte[] data = null;
					for (int i = 0; i < 10 && data == null; i++) {
						long t = latest - (long) i * NwsRadarHandler.VOLUME_SECONDS;
						if (radar.group(5).equals(fileName(id, t))) {
							int tilt = radar.group(3).isEmpty() ? 0 : Integer.parseInt(radar.group(3));
							try {
								data = Level3Encoder.encode(id.toLowerCase(Locale.US), Integer.parseInt(radar.group(4)), tilt, t * 1000);
							} catch (Exception e) {
								System.err.println("FeedsHandler: no product " + radar.group(4) + ": " + e);
							}
						}
					}
					if (data != null) {
						StandInServer.send(ex, 200, "application/octet-stream", data);
						return;
					}
				}
			}
		}

		if (body == null) StandInServer.notFound(ex);
		else StandInServer.send(ex, 200, "text/plain", body.getBytes("UTF-8"));
	}

	/** lat,lon in hundredths of a degree, longitude positive west: the warning and watch format */
	private static String hundredths(double lat, double lon) {
		return String.format(Locale.US, "%d,%d", Math.round(lat * 100), Math.round(-lon * 100));
	}

	/** A box of half size d around (lat, lon), corners from south-west clockwise; closed repeats the first. */
	private static String box(double lat, double lon, double d, boolean closed, boolean decimal) {
		double[][] p = { { lat - d, lon - d }, { lat + d, lon - d }, { lat + d, lon + d }, { lat - d, lon + d } };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < (closed ? 5 : 4); i++) {
			double[] q = p[i % 4];
			if (i > 0) sb.append(':');
			sb.append(decimal ? String.format(Locale.US, "%.2f,%.2f", q[0], q[1]) : hundredths(q[0], q[1]));
		}
		return sb.toString();
	}

	/** PH.SIG;EXPIRY;WFO:ETN;unused;points. The tornado warning covers the KFWS site; one line has expired. */
	private String warnings(long now) {
		double[] fws = sites.get("KFWS"), tlx = sites.get("KTLX");
		return "TO.W;" + (now + 2400) + ";KFWD:0012;x;" + box(fws[0] + 0.05, fws[1] + 0.05, 0.15, false, false) + "\n"
				+ "FF.W;" + (now + 5400) + ";KFWD:0007;x;" + box(fws[0] - 0.6, fws[1] + 0.4, 0.2, false, false) + "\n"
				+ "SV.W;" + (now + 1800) + ";KOUN:0034;x;" + box(tlx[0] + 0.3, tlx[1] - 0.3, 0.2, false, false) + "\n"
				+ "SV.W;" + (now - 600) + ";KOUN:0031;x;" + box(tlx[0] - 0.3, tlx[1], 0.2, false, false) + "\n";
	}

	/** id without its first letter : time of the last volume; KAMA has been silent for three hours. */
	private String radarStatus(long now) {
		StringBuilder sb = new StringBuilder();
		for (String id : sites.keySet())
			sb.append(id.substring(1).toLowerCase(Locale.US)).append(':').append(id.equals("KAMA") ? now - 10800 : now - 240).append('\n');
		return sb.toString();
	}

	/** TYPE;EPOCH;XXX:NNNN;unused;points (closed strip) */
	private String watches(long now) {
		double[] fws = sites.get("KFWS"), tlx = sites.get("KTLX");
		return "TO.A;" + (now + 14400) + ";SPC:0123;x;" + box(fws[0] + 0.5, fws[1], 0.8, true, false) + "\n"
				+ "SV.A;" + (now + 10800) + ";SPC:0124;x;" + box(tlx[0], tlx[1] + 0.5, 0.8, true, false) + "\n";
	}

	/** TYPE;DESCRIPTION;EPOCH;points in signed degrees (open strips, so closed here) */
	private String outlook(long now) {
		double[] fws = sites.get("KFWS"), tlx = sites.get("KTLX");
		return "4;SLGT RISK;" + now + ";" + box((fws[0] + tlx[0]) / 2, fws[1], 2.0, true, true) + "\n"
				+ "2;15% HAIL;" + now + ";" + box(fws[0] + 1, fws[1] + 0.5, 1.0, true, true) + "\n";
	}

	/** ITEMNO;TYPE;ISSUE_EPOCH;lat,lon;MAG;CITY;COUNTY;STATE;SOURCE;REMARKS, the last one older than the 6-hour window */
	private String stormReports(long now) {
		double[] fws = sites.get("KFWS"), tlx = sites.get("KTLX");
		return String.format(Locale.US, "1001;HAIL;%d;%.2f,%.2f;1.75;ARLINGTON;TARRANT;TX;TRAINED SPOTTER;QUARTER SIZE HAIL\n", now - 1800, fws[0] + 0.2, fws[1] + 0.2)
				+ String.format(Locale.US, "1002;TORNADO;%d;%.2f,%.2f;EF1;MOORE;CLEVELAND;OK;EMERGENCY MNGR;BRIEF TOUCHDOWN\n", now - 7200, tlx[0] - 0.1, tlx[1] - 0.2)
				+ String.format(Locale.US, "1003;TSTM WND GST;%d;%.2f,%.2f;65 MPH;CLEBURNE;JOHNSON;TX;ASOS;MEASURED GUST\n", now - 3600, fws[0] - 0.2, fws[1] + 0.1)
				+ String.format(Locale.US, "1004;HAIL;%d;%.2f,%.2f;1.00;WEATHERFORD;PARKER;TX;PUBLIC;OLD REPORT\n", now - 36000, fws[0] + 0.3, fws[1] - 0.4);
	}

	/** lat,lon;epoch;kA;TYPE with TYPE 1..4 */
	private static String lightning(long now, double[] at) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 8; i++)
			sb.append(String.format(Locale.US, "%.3f,%.3f;%d;%d;%d\n", at[0] + 0.3 * Math.cos(i), at[1] + 0.3 * Math.sin(i), now - 30 * i, 10 + i, i % 4 + 1));
		return sb.toString();
	}

	/** CELLID;EPOCH;HEADING;SPEED;five points along the track */
	private static String cells(long now, double[] at) {
		StringBuilder sb = new StringBuilder();
		for (int c = 0; c < 2; c++) {
			sb.append(String.format(Locale.US, "%c%d;%d;%d;%d;", 'Q' + c, c + 1, now - 120, 240, 25 + 10 * c));
			for (int i = 0; i < 5; i++)
				sb.append(String.format(Locale.US, "%s%.3f,%.3f", i > 0 ? ":" : "", at[0] - 0.4 * c + 0.05 * i, at[1] + 0.3 + 0.08 * i));
			sb.append('\n');
		}
		return sb.toString();
	}

	/** The provider's config: the list file name and one line per product, SSS standing for the site. */
	private static String config() {
		StringBuilder sb = new StringBuilder("LISTFILE: " + LISTFILE + "\n");
		String[][] products = { { "N0Q", "94" }, { "N1Q", "94" }, { "N0U", "99" }, { "N1U", "99" }, { "TR0", "181" }, { "TV0", "182" } };
		for (String[] p : products) sb.append("PRODUCT: ").append(p[0]).append(" x x SSS/").append(p[0]).append('/').append(p[1]).append('\n');
		return sb.toString();
	}

	private static String fileName(String id, long time) {
		return String.format(Locale.US, "%s_%d.nids", id, time);
	}

	/** The last ten volumes, oldest first. */
	private static String list(String id, long latest) {
		StringBuilder sb = new StringBuilder();
		for (int i = 9; i >= 0; i--) sb.append(fileName(id, latest - (long) i * NwsRadarHandler.VOLUME_SECONDS)).append('\n');
		return sb.toString();
	}
}
