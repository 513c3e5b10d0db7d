package standin;

import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the map data servers (not part of the app), computed at request time:
 * - (www.)gisfiles.example /GIS_0f/roads_a/&lt;rda&gt;/&lt;rda&gt;.tar.gz: a tar.gz of ESRI .shp files for the site
 *   (&lt;rda&gt;c counties, s states, r1-r4 roads, f ARTCC, u urban): a synthetic map laid on whole-degree grids
 *   around the site's position in the stand-in radar_site.dat;
 * - gisfiles.example /GIS_0f/terrain/&lt;XXX&gt;_Topo_Long.png and .jgw: a 256x256 shaded hill centred on the site
 *   and its world file;
 * - radar-files.example /GIS_0f/gissql: an SQLite file built from stubs/data/gissql.sql (through Android's
 *   SQLite, so the server must run under Robolectric), and /GIS_0f/cwa_region.shp, /GIS_0f/outline_region.shp
 *   (a 2-degree CWA grid and a rough US outline); other paths of that host are served from stubs/data.
 */
public class GisHandler implements HttpHandler {

	/** Size of a county cell in degrees; counties cover the site's cell and 4 cells each way. */
	public static final double COUNTY_CELL = 0.5;

	static final double TERRAIN_DEG_PER_PX = 0.03;

	private static final Pattern ROADS = Pattern.compile("^/GIS_0f/roads_a/([a-z0-9]{4})/([a-z0-9]{4})\\.tar\\.gz$");

	private static final Pattern TERRAIN = Pattern.compile("^/GIS_0f/terrain/([A-Z0-9]{3})_Topo_Long\\.(png|jgw)$");

	private final File dataDir;

	private final Map<String, double[]> sites = Level3Encoder.sites();

	public GisHandler(File dataDir) {
		this.dataDir = dataDir;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String host = StandInServer.host(ex);
		String path = ex.getRequestURI().getPath();
		Matcher roads = ROADS.matcher(path);
		Matcher terrain = TERRAIN.matcher(path);
		double[] site = terrain.matches() ? siteBySuffix(terrain.group(1)) : null;
		if (roads.matches() && roads.group(1).equals(roads.group(2)) && sites.containsKey(roads.group(1))) {
			StandInServer.send(ex, 200, "application/x-gzip", roadsArchive(roads.group(1), sites.get(roads.group(1))));
		} else if (site != null) {
			if (terrain.group(2).equals("png")) StandInServer.send(ex, 200, "image/png", terrainPng(site));
			else StandInServer.send(ex, 200, "text/plain", terrainWorldFile(site).getBytes(StandardCharsets.US_ASCII));
		} else if (path.equals("/GIS_0f/gissql")) {
			StandInServer.send(ex, 200, "application/octet-stream", gisDatabase());
		} else if (path.equals("/GIS_0f/cwa_region.shp")) {
			StandInServer.send(ex, 200, "application/octet-stream", shp(5, grid(24, -126, 50, -66, 2.0)));
		} else if (path.equals("/GIS_0f/outline_region.shp")) {
			StandInServer.send(ex, 200, "application/octet-stream", shp(5, outline()));
		} else {
			StandInServer.serveFile(ex, new File(new File(dataDir, host), path));
		}
	}

	private double[] siteBySuffix(String suffix) {
		for (Map.Entry<String, double[]> e : sites.entrySet())
			if (e.getKey().substring(1).equalsIgnoreCase(suffix)) return e.getValue();
		return null;
	}

	/** The per-site shapefiles, packed as the app's DownloadGisData unpacks them (plain names). */
	static byte[] roadsArchive(String rda, double[] site) throws IOException {
		double lat = site[0], lon = site[1];
		double clat = Math.floor(lat / COUNTY_CELL) * COUNTY_CELL, clon = Math.floor(lon / COUNTY_CELL) * COUNTY_CELL;
		double slat = Math.floor(lat / 5) * 5, slon = Math.floor(lon / 5) * 5;
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		files.put("c", shp(5, grid(clat - 4 * COUNTY_CELL, clon - 4 * COUNTY_CELL, clat + 5 * COUNTY_CELL, clon + 5 * COUNTY_CELL, COUNTY_CELL)));
		files.put("s", shp(5, grid(slat - 5, slon - 5, slat + 10, slon + 10, 5)));
		files.put("f", shp(5, grid(Math.floor(lat) - 3, Math.floor(lon) - 3, Math.floor(lat) + 4, Math.floor(lon) + 4, 7)));
		files.put("u", shp(5, grid(lat - 0.1, lon - 0.1, lat + 0.1, lon + 0.1, 0.2)));
		files.put("r1", shp(3, lines(lat, lon, 3.0, 1, 0.0)));
		files.put("r2", shp(3, lines(lat, lon, 2.0, 3, 0.5)));
		files.put("r3", shp(3, lines(lat, lon, 0.6, 7, 0.1)));
		files.put("r4", shp(3, lines(lat, lon, 0.2, 9, 0.02)));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(bytes))) {
			for (Map.Entry<String, byte[]> e : files.entrySet()) {
				TarArchiveEntry entry = new TarArchiveEntry(rda + e.getKey() + ".shp");
				entry.setSize(e.getValue().length);
				tar.putArchiveEntry(entry);
				tar.write(e.getValue());
				tar.closeArchiveEntry();
			}
		}
		return bytes.toByteArray();
	}

	/** Closed squares of a grid, each as its own record. */
	static List<double[][]> grid(double south, double west, double north, double east, double cell) {
		List<double[][]> parts = new ArrayList<double[][]>();
		for (double la = south; la < north - 1e-9; la += cell)
			for (double lo = west; lo < east - 1e-9; lo += cell)
				parts.add(new double[][] { { lo, la }, { lo, la + cell }, { lo + cell, la + cell }, { lo + cell, la }, { lo, la } });
		return parts;
	}

	/** count north-south and count east-west lines through the site, spaced by step degrees. */
	static List<double[][]> lines(double lat, double lon, double half, int count, double step) {
		List<double[][]> parts = new ArrayList<double[][]>();
		for (int i = 0; i < count; i++) {
			double off = (i - count / 2) * step;
			parts.add(new double[][] { { lon + off, lat - half }, { lon + off + half / 20, lat }, { lon + off, lat + half } });
			parts.add(new double[][] { { lon - half, lat + off }, { lon, lat + off + half / 20 }, { lon + half, lat + off } });
		}
		return parts;
	}

	static List<double[][]> outline() {
		List<double[][]> parts = new ArrayList<double[][]>();
		parts.add(new double[][] { { -124.7, 48.4 }, { -95.2, 49.0 }, { -82.5, 41.7 }, { -67.0, 44.8 }, { -70.6, 41.5 },
				{ -75.9, 35.2 }, { -80.0, 25.2 }, { -83.0, 29.0 }, { -89.4, 29.0 }, { -97.2, 25.9 }, { -106.5, 31.8 },
				{ -117.1, 32.5 }, { -124.4, 40.4 }, { -124.7, 48.4 } });
		return parts;
	}

	/** An ESRI main file (.shp): one record per part, points as x = lon, y = lat. */
	static byte[] shp(int type, List<double[][]> parts) {
		int length = 100;
		for (double[][] p : parts) length += 8 + 44 + 4 + 16 * p.length;
		ByteBuffer b = ByteBuffer.allocate(length);
		double[] box = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		for (double[][] p : parts) for (double[] pt : p) extend(box, pt);
		b.order(ByteOrder.BIG_ENDIAN).putInt(0, 9994).putInt(24, length / 2);
		b.order(ByteOrder.LITTLE_ENDIAN).putInt(28, 1000).putInt(32, type);
		b.putDouble(36, box[0]).putDouble(44, box[1]).putDouble(52, box[2]).putDouble(60, box[3]);
		b.position(100);
		int number = 1;
		for (double[][] p : parts) {
			double[] rbox = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
			for (double[] pt : p) extend(rbox, pt);
			b.order(ByteOrder.BIG_ENDIAN).putInt(number++).putInt((44 + 4 + 16 * p.length) / 2);
			b.order(ByteOrder.LITTLE_ENDIAN).putInt(type);
			for (double v : rbox) b.putDouble(v);
			b.putInt(1).putInt(p.length).putInt(0);
			for (double[] pt : p) b.putDouble(pt[0]).putDouble(pt[1]);
		}
		return b.array();
	}

	private static void extend(double[] box, double[] pt) {
		box[0] = Math.min(box[0], pt[0]);
		box[1] = Math.min(box[1], pt[1]);
		box[2] = Math.max(box[2], pt[0]);
		box[3] = Math.max(box[3], pt[1]);
	}

	/** Top-left corner of the terrain image: the site sits at its centre. */
	static double[] terrainCorner(double[] site) {
		return new double[] { site[0] + 128 * TERRAIN_DEG_PER_PX, site[1] - 128 * TERRAIN_DEG_PER_PX };
	}

	static String terrainWorldFile(double[] site) {
		double[] nw = terrainCorner(site);
		return String.format(Locale.US, "%.6f\n0.0\n0.0\n%.6f\n%.6f\n%.6f\n", TERRAIN_DEG_PER_PX, -TERRAIN_DEG_PER_PX, nw[1], nw[0]);
	}

	static byte[] terrainPng(double[] site) throws IOException {
		BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 256; y++)
			for (int x = 0; x < 256; x++) {
				double h = Math.max(0, 1 - Math.hypot(x - 128, y - 128) / 180);
				img.setRGB(x, y, ((int) (60 + 120 * h) << 16) | ((int) (110 + 60 * h) << 8) | (int) (50 + 40 * h));
			}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private byte[] gisDatabase() throws IOException {
		File db = File.createTempFile("gissql", ".db");
		db.delete();
		try {
			SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null);
			try {
				for (String line : Files.readAllLines(new File(dataDir, "gissql.sql").toPath(), StandardCharsets.UTF_8)) {
					if (line.trim().isEmpty() || line.startsWith("--")) continue;
					sql.execSQL(line);
				}
			} finally {
				sql.close();
			}
			return Files.readAllBytes(db.toPath());
		} finally {
			db.delete();
			new File(db.getPath() + "-journal").delete();
		}
	}
}
