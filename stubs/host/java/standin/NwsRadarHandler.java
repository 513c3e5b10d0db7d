package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ArrayList;
import java.util.Locale;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the NWS radar tree of tgftp.nws.noaa.gov (not part of the app):
 * /SL.us008001/DF.of/DC.radar/DS.&lt;product dir&gt;/SI.&lt;site&gt; gives the directory listing, newest first,
 * and .../sn.last or .../sn.NNNN a Level III file made at request time by Level3Encoder, of the tilt the last
 * digit of the directory names (DS.p94r1: the second). A volume comes
 * every VOLUME_SECONDS, each site on its own clock (SITE_OFFSET seconds apart, in the order of radar_site.dat), so
 * that two sites never share a volume time; the listing holds the latest FILES of them, numbered as NWS does
 * (sn.0000 to sn.0250, then again). Sites are those of the stand-in radar_site.dat; others get 404.
 * Other paths of the host are served from stubs/data/tgftp.nws.noaa.gov.
 */
public class NwsRadarHandler implements HttpHandler {

	static final int VOLUME_SECONDS = 300;

	static final int FILES = 30;

	static final int SITE_OFFSET = 7;

	private static final Pattern PATH = Pattern.compile("^/SL\\.us008001/DF\\.of/DC\\.radar/DS\\.p?(\\d+)[a-z]*(\\d?)/SI\\.([a-z0-9]{4})/?(.*)$");

	private final List<String> sites = new ArrayList<String>(Level3Encoder.sites().keySet());

	private final File dataDir;

	public NwsRadarHandler(File dataDir) {
		this.dataDir = dataDir;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Matcher m = PATH.matcher(path);
		if (!m.matches()) {
			StandInServer.serveFile(ex, new File(dataDir, "tgftp.nws.noaa.gov" + path));
			return;
		}

		int productCode = Integer.parseInt(m.group(1));
		int tilt = m.group(2).isEmpty() ? 0 : Integer.parseInt(m.group(2));
		String site = m.group(3);
		String file = m.group(4);
		int index = sites.indexOf(site);
		long latest = latest(System.currentTimeMillis() / 1000, (long) index * SITE_OFFSET);

		if (index < 0) {
			StandInServer.notFound(ex);
		} else if (file.isEmpty()) {
			StandInServer.send(ex, 200, "text/html", listing(path, latest).getBytes("UTF-8"));
		} else {
			long time = file.equals("sn.last") ? latest : -1;
			for (int i = 0; i < FILES && time < 0; i++) {
				if (file.equals(snName(latest - (long) i * VOLUME_SECONDS))) time = latest - (long) i * VOLUME_SECONDS;
			}
			byte[] data = null;
			if (time > 0) {
				try {
					data = Level3Encoder.encode(site, productCode, tilt, time * 1000);
				} catch (Exception e) {
					System.err.println("NwsRadarHandler: no product " + productCode + ": " + e);
				}
			}
			if (data == null) StandInServer.notFound(ex);
			else StandInServer.send(ex, 200, "application/octet-stream", data);
		}
	}

	/**
	 * The newest volume time (epoch seconds) at now, on a clock offset seconds after the volume grid.
	 */
	static long latest(long now, long offset) {
		return (now - offset) / VOLUME_SECONDS * VOLUME_SECONDS + offset;
	}

	/**
	 * The file name NWS gives the volume of this time (epoch seconds).
	 */
	static String snName(long time) {
		return String.format(Locale.US, "sn.%04d", time / VOLUME_SECONDS % 251);
	}

	private static String listing(String path, long latest) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		StringBuilder sb = new StringBuilder();
		sb.append("<html>\n<head><title>Index of ").append(path).append("</title></head>\n<body>\n<h1>Index of ")
				.append(path).append("</h1>\n<pre>Name                    Last modified      Size\n<hr>");
		sb.append("<a href=\"sn.last\">sn.last</a>                 ").append(sdf.format(new Date(latest * 1000))).append("   20K\n");
		for (int i = 0; i < FILES; i++) {
			long t = latest - (long) i * VOLUME_SECONDS;
			String name = snName(t);
			sb.append("<a href=\"").append(name).append("\">").append(name).append("</a>                 ")
					.append(sdf.format(new Date(t * 1000))).append("   20K\n");
		}
		sb.append("<hr></pre>\n</body>\n</html>\n");
		return sb.toString();
	}
}
