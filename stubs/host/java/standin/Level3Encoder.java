package standin;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in (host side, not app code): writes whole NEXRAD Level III product files (WMO/AWIPS
 * heading, message header, product description block, symbology block, and for the storm
 * products a graphic and a tabular block) from one small synthetic storm near the radar.
 * Products: 94 (N0Q) and 99 (N0U, 8-bit radial packet 16, bzip2), 78 (OHP) and 181 (TDWR TR0, 16-level
 * radial packet AF1F),
 * 58 (storm tracks), 59 (hail), 61 (TVS), 141 (mesocyclones, packet 20).
 */
public class Level3Encoder {

	/** The storm cells: id, azimuth (deg), range (km), max dBZ. Cell A is the strongest. */
	public static final String[] CELL_ID = {"A0", "B1"};
	public static final int[] CELL_AZ = {45, 60};
	public static final int[] CELL_KM = {40, 60};
	public static final int[] CELL_DBZ = {60, 50};

	public static final int VCP = 212;

	public static byte[] encode(String site, int productCode, long volumeTimeMillis) {
		try {
			return new Level3Encoder(site, productCode, volumeTimeMillis / 1000).build();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Volume scan number (1..80) the files for this volume time carry. */
	public static int volumeScanNumber(long volumeTimeMillis) {
		return (int) ((volumeTimeMillis / 1000 / 300) % 80) + 1;
	}

	private final String site;
	private final int pcode;
	private final long time;

	private Level3Encoder(String site, int pcode, long time) {
		this.site = site.toLowerCase(Locale.US);
		this.pcode = pcode;
		this.time = time;
	}

	private byte[] build() throws IOException {
		byte[] symbology;
		byte[] gab = null;
		String page = null;
		boolean compressed = false;
		short[] p = new short[10];          // P1..P10
		short[] thr = new short[16];         // hw 31-46
		switch (pcode) {
		case 94:
			symbology = symbologyBlock(radial8bit());
			thr[0] = -320; thr[1] = 5; thr[2] = 254;
			p[2] = 5;
			p[3] = (short) CELL_DBZ[0];
			compressed = true;
			break;
		case 99:
			symbology = symbologyBlock(radial8bit());
			thr[0] = -635; thr[1] = 5; thr[2] = 254;
			p[2] = 5;
			p[3] = (short) -Math.round(WIND * 1.94384);
			p[4] = (short) Math.round(WIND * 1.94384);
			compressed = true;
			break;
		case 78:
			symbology = symbologyBlock(radial16level());
			short[] t = {(short) 0x8002, 0x4000, 0x400A, 0x4019, 0x4032, 0x404B, 0x4064, 0x407D, 0x4096, 0x40AF, 0x40C8, 0x40FA, 0x203C, 0x2050, 0x2078, 0x20A0};
			thr = t;
			p[3] = (short) (OHP_MAX * 10);
			p[6] = 100;
			break;
		case 181:
			symbology = symbologyBlock(radial16level());
			thr[0] = (short) 0x8000;
			for (int i = 1; i < 16; i++) thr[i] = (short) (i * 5);
			p[2] = 3;
			p[3] = (short) CELL_DBZ[0];
			break;
		case 58:
		case 59:
		case 61:
		case 141:
			symbology = symbologyBlock(stormPackets());
			page = page();
			gab = graphicBlock(page);
			break;
		default:
			throw new IllegalArgumentException("No synthetic product " + pcode);
		}

		byte[] body = symbology;
		if (compressed) {
			p[7] = 1;
			p[8] = (short) (symbology.length >> 16);
			p[9] = (short) symbology.length;
			ByteArrayOutputStream bz = new ByteArrayOutputStream();
			BZip2CompressorOutputStream out = new BZip2CompressorOutputStream(bz);
			out.write(symbology);
			out.close();
			body = bz.toByteArray();
		}
		int gabOffset = 0, tabOffset = 0, length = 120 + body.length;
		byte[] tab = null;
		if (gab != null) {
			gabOffset = length / 2;
			length += gab.length;
			tabOffset = length / 2;
			tab = tabularBlock(p, thr, page);
			length += tab.length;
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bos);
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
		c.setTimeInMillis(time * 1000);
		d.writeBytes(String.format(Locale.US, "SDUS54 %s %02d%02d%02d\r\r\n%s%s\r\r\n", site.toUpperCase(Locale.US),
				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
				awipsName(), site.substring(1).toUpperCase(Locale.US)));
		messageHeader(d, length, gab != null ? 5 : 3);
		descriptionBlock(d, p, thr, 60, gabOffset, tabOffset);
		d.write(body);
		if (gab != null) {
			d.write(gab);
			d.write(tab);
		}
		return bos.toByteArray();
	}

	private String awipsName() {
		switch (pcode) {
		case 94: return "N0Q";
		case 99: return "N0U";
		case 78: return "OHP";
		case 181: return "TR0";
		case 58: return "NST";
		case 59: return "NHI";
		case 61: return "NTV";
		default: return "NMD";
		}
	}

	private void messageHeader(DataOutputStream d, int length, int blocks) throws IOException {
		d.writeShort(pcode);
		d.writeShort((int) (time / 86400) + 1);
		d.writeInt((int) (time % 86400));
		d.writeInt(length);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(blocks);
	}

	private void descriptionBlock(DataOutputStream d, short[] p, short[] thr, int symOffset, int gabOffset, int tabOffset) throws IOException {
		d.writeShort(-1);
		double[] at = siteLocation(site);
		d.writeInt((int) Math.round(at[0] * 1000));   // radar latitude, 1/1000 deg
		d.writeInt((int) Math.round(at[1] * 1000));   // radar longitude
		d.writeShort(1277);  // height, ft
		d.writeShort(pcode);
		d.writeShort(2);     // operational mode: precipitation
		d.writeShort(VCP);
		d.writeShort((int) (time / 60 % 32768)); // sequence number
		d.writeShort(volumeScanNumber(time * 1000));
		d.writeShort((int) (time / 86400) + 1);  // volume date
		d.writeInt((int) (time % 86400));         // volume time
		d.writeShort((int) (time / 86400) + 1);  // generation date
		d.writeInt((int) (time % 86400));         // generation time
		d.writeShort(p[0]);
		d.writeShort(p[1]);
		d.writeShort(p[2] != 0 ? 1 : 0);          // elevation number
		d.writeShort(p[2]);
		for (short s : thr) d.writeShort(s);
		for (int i = 3; i < 10; i++) d.writeShort(p[i]);
		d.writeShort(0);     // version, spot blank
		d.writeInt(symOffset);
		d.writeInt(gabOffset);
		d.writeInt(tabOffset);
	}

	private static Map<String, double[]> sites;

	/**
	 * The sites of the stand-in radar_site.dat (ID,name,state,lon,lat,type) beside the hosts file, in
	 * the file's order: lower-case id to {lat, lon}. Read once.
	 */
	static synchronized Map<String, double[]> sites() {
		if (sites == null) {
			sites = new LinkedHashMap<String, double[]>();
			File hosts = new File(System.getProperty("jdk.net.hosts.file", "stubs/hosts"));
			File file = new File(hosts.getAbsoluteFile().getParentFile(), "data/www.radar-files.example/files_0f/radar_site.dat");
			try {
				for (String line : Files.readAllLines(file.toPath())) {
					String[] f = line.split(",");
					if (f.length > 4)
						sites.put(f[0].trim().toLowerCase(Locale.US), new double[]{Double.parseDouble(f[4].trim()), Double.parseDouble(f[3].trim())});
				}
			} catch (IOException | NumberFormatException e) {
				System.err.println("Level3Encoder: " + e);
			}
		}
		return sites;
	}

	/**
	 * The site's latitude and longitude; Oklahoma City (KTLX) when it is not listed.
	 */
	static double[] siteLocation(String site) {
		double[] at = sites().get(site.toLowerCase(Locale.US));
		return at != null ? at : new double[]{35.333, -97.278};
	}

	/** dBZ of the storm at azimuth/range, or below 5 where there is no echo. */
	public static double dbz(double az, double km) {
		double best = -99;
		for (int i = 0; i < CELL_ID.length; i++) {
			double dist = distance(az, km, CELL_AZ[i], CELL_KM[i]);
			best = Math.max(best, CELL_DBZ[i] - 3 * dist);
		}
		return best;
	}

	static final double OHP_MAX = 2.4;

	/** Wind (m/s) blowing toward 45 deg, seen where there is echo. */
	static final double WIND = 15;

	/** One-hour rainfall (inches) of the storm at azimuth/range. */
	public static double rainfall(double az, double km) {
		return OHP_MAX - 0.1 * distance(az, km, CELL_AZ[0], CELL_KM[0]);
	}

	private static double distance(double az1, double km1, double az2, double km2) {
		double x = km1 * Math.sin(Math.toRadians(az1)) - km2 * Math.sin(Math.toRadians(az2));
		double y = km1 * Math.cos(Math.toRadians(az1)) - km2 * Math.cos(Math.toRadians(az2));
		return Math.sqrt(x * x + y * y);
	}

	/**
	 * Packet 16: 360 radials of 460 one-km bins, 0 = no echo; 94: value = (dBZ + 32) * 2 + 2,
	 * 99: value = (m/s + 63.5) * 2 + 2 of the wind along the radial.
	 */
	private byte[] radial8bit() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bos);
		int bins = 460;
		radialHeader(d, 16, bins);
		for (int r = 0; r < 360; r++) {
			d.writeShort(bins);
			d.writeShort(r * 10);
			d.writeShort(10);
			double v = WIND * Math.cos(Math.toRadians(r + 0.5 - 45));
			for (int b = 0; b < bins; b++) {
				double z = dbz(r + 0.5, b + 0.5);
				if (z < 5) d.writeByte(0);
				else if (pcode == 99) d.writeByte((int) Math.round((v + 63.5) * 2) + 2);
				else d.writeByte((int) Math.round((z + 32) * 2) + 2);
			}
		}
		return bos.toByteArray();
	}

	/** A radial packet's header: first bin 0, bins per radial, centre (0,0), scale factor 1000, 360 radials. */
	private static void radialHeader(DataOutputStream d, int packet, int bins) throws IOException {
		d.writeShort(packet);
		d.writeShort(0);
		d.writeShort(bins);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(1000);
		d.writeShort(360);
	}

	/**
	 * Packet AF1F: 360 radials of run-length coded 16-level data; 78: 115 two-km bins of rainfall,
	 * 181: 600 bins of 150 m, level = dBZ / 5 (thresholds 5 to 75 dBZ).
	 */
	private byte[] radial16level() throws IOException {
		double[] levels = {0.10, 0.25, 0.50, 0.75, 1.00, 1.25, 1.50, 1.75, 2.00, 2.50, 3.00, 4.00, 6.00, 8.00};
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bos);
		int bins = pcode == 181 ? 600 : 115;
		radialHeader(d, 0xAF1F, bins);
		for (int r = 0; r < 360; r++) {
			int[] lv = new int[bins];
			for (int b = 0; b < bins; b++) {
				if (pcode == 181) {
					lv[b] = Math.max(0, Math.min(15, (int) Math.floor(dbz(r + 0.5, (b + 0.5) * 0.15) / 5)));
					continue;
				}
				double in = rainfall(r + 0.5, b * 2 + 1);
				for (int k = 0; k < levels.length; k++) if (in >= levels[k]) lv[b] = k + 2;
			}
			// runs of at most 15 bins, two runs per halfword
			java.util.List<Integer> runs = new java.util.ArrayList<>();
			for (int b = 0; b < bins; ) {
				int e = b;
				while (e < bins && lv[e] == lv[b] && e - b < 15) e++;
				runs.add(((e - b) << 4) | lv[b]);
				b = e;
			}
			if (runs.size() % 2 == 1) runs.add(0);
			d.writeShort(runs.size() / 2);
			d.writeShort(r * 10);
			d.writeShort(10);
			for (int i = 0; i < runs.size(); i += 2) d.writeShort((runs.get(i) << 8) | runs.get(i + 1));
		}
		return bos.toByteArray();
	}

	private static int iPos(int cell) {
		return (int) Math.round(4 * CELL_KM[cell] * Math.sin(Math.toRadians(CELL_AZ[cell])));
	}

	private static int jPos(int cell) {
		return (int) Math.round(4 * CELL_KM[cell] * Math.cos(Math.toRadians(CELL_AZ[cell])));
	}

	/** Storm id (packet 15) per cell, with hail (19), TVS (12) or mesocyclone (20) points. */
	private byte[] stormPackets() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bos);
		if (pcode == 141) {
			d.writeShort(20);
			d.writeShort(8);
			d.writeShort(iPos(0));
			d.writeShort(jPos(0));
			d.writeShort(3);   // MESO
			d.writeShort(4);   // radius, km
			return bos.toByteArray();
		}
		for (int i = 0; i < CELL_ID.length; i++) {
			d.writeShort(15);
			d.writeShort(6);
			d.writeShort(iPos(i));
			d.writeShort(jPos(i));
			d.writeBytes(CELL_ID[i]);
			if (pcode == 59) {
				d.writeShort(19);
				d.writeShort(10);
				d.writeShort(iPos(i));
				d.writeShort(jPos(i));
				d.writeShort(HAIL_POH[i]);
				d.writeShort(HAIL_POSH[i]);
				d.writeShort((int) (HAIL_MESH[i] * 4));
			}
			if (pcode == 61 && i == 0) {
				d.writeShort(12);
				d.writeShort(4);
				d.writeShort(iPos(i));
				d.writeShort(jPos(i));
			}
		}
		return bos.toByteArray();
	}

	static final int[] HAIL_POH = {90, 40};
	static final int[] HAIL_POSH = {50, 10};
	static final double[] HAIL_MESH = {1.75, 0.50};

	private static int nm(int cell) {
		return (int) Math.round(CELL_KM[cell] / 1.852);
	}

	/** The graphic page text, 80-column lines in the layout of the product's table. */
	private String page() {
		StringBuilder s = new StringBuilder();
		switch (pcode) {
		case 58:
			s.append(line("STORM ID        " + col10("%-10s", CELL_ID)));
			s.append(line("AZ/RAN    " + String.format(Locale.US, "%3d/%3d   %3d/%3d   ", CELL_AZ[0], nm(0), CELL_AZ[1], nm(1))));
			s.append(line("FCST MVT  " + String.format(Locale.US, "%3d/%3d   %3d/%3d   ", 225, 25, 230, 20)));
			s.append(line("DBZM HGT   " + String.format(Locale.US, "%3d%4.1f   %3d%4.1f   ", CELL_DBZ[0], 12.5, CELL_DBZ[1], 10.0)));
			break;
		case 59:
			s.append(line("STORM ID            " + col10("%-9s", CELL_ID)));
			s.append(line("AZ/RAN         " + String.format(Locale.US, "%3d/%3d  %3d/%3d  ", CELL_AZ[0], nm(0), CELL_AZ[1], nm(1))));
			s.append(line("POSH/POH       " + String.format(Locale.US, "%3d/%3d  %3d/%3d  ", HAIL_POSH[0], HAIL_POH[0], HAIL_POSH[1], HAIL_POH[1])));
			s.append(line("MAX HAIL SIZE  " + String.format(Locale.US, "%7.2f  %7.2f  ", HAIL_MESH[0], HAIL_MESH[1])));
			break;
		case 61:
			s.append(line("TYPE STID " + String.format(Locale.US, "%-4s   %2s ", "TVS", CELL_ID[0])));
			s.append(line("AZ    RAN  " + String.format(Locale.US, "%3d  %3d  ", CELL_AZ[0], nm(0))));
			s.append(line("LLDV  MDV  " + String.format(Locale.US, "%3d  %3d  ", 60, 75)));
			s.append(line("AVGDV           " + String.format(Locale.US, "%3d       ", 52)));
			break;
		default:
			s.append(line("CIR STMID " + String.format(Locale.US, "%3d    %2s ", 1, CELL_ID[0])));
			break;
		}
		return s.toString();
	}

	private static String col10(String fmt, String[] ids) {
		StringBuilder s = new StringBuilder();
		for (String id : ids) s.append(String.format(Locale.US, fmt, id));
		return s.toString();
	}

	private static String line(String text) {
		return String.format(Locale.US, "%-80s", text);
	}

	private static byte[] graphicBlock(String page) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bos);
		d.writeShort(-1);
		d.writeShort(2);
		d.writeInt(10 + 4 + page.length());
		d.writeShort(1);
		d.writeShort(1);
		d.writeShort(page.length());
		d.writeBytes(page);
		return bos.toByteArray();
	}

	/** Tabular block: its own message header and description block, then one page of lines. */
	private byte[] tabularBlock(short[] p, short[] thr, String text) throws IOException {
		ByteArrayOutputStream pages = new ByteArrayOutputStream();
		DataOutputStream pd = new DataOutputStream(pages);
		pd.writeShort(-1);
		pd.writeShort(1);
		for (int i = 0; i < text.length(); i += 80) {
			pd.writeShort(80);
			pd.writeBytes(text.substring(i, i + 80));
		}
		pd.writeShort(-1);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bos);
		int length = 8 + 120 + pages.size();
		d.writeShort(-1);
		d.writeShort(3);
		d.writeInt(length);
		messageHeader(d, 120 + pages.size(), 3);
		descriptionBlock(d, p, thr, 0, 0, 0);
		d.write(pages.toByteArray());
		return bos.toByteArray();
	}

	private static byte[] symbologyBlock(byte[] packets) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bos);
		d.writeShort(-1);
		d.writeShort(1);
		d.writeInt(16 + packets.length);
		d.writeShort(1);
		d.writeShort(-1);
		d.writeInt(packets.length);
		d.write(packets);
		return bos.toByteArray();
	}
}
