package standin;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.DoubleBinaryOperator;

/**
 * Stand-in (host side, not app code): writes whole NEXRAD Level III product files (WMO/AWIPS
 * heading, message header, product description block, symbology block, and for the storm
 * products a graphic and a tabular block) from one small synthetic storm near the radar.
 * Every product of the app's menus, each in its own units and scaling (PRODUCTS): 8-bit digital radials
 * (packet 16, bzip2) 94, 99, 134, 135, 159, 161, 163, 165, 182, 186; 16-level radials (packet AF1F) 30, 78,
 * 79, 80, 181; rasters (packets BA07, BA0F) 37, 90; and 58 (storm tracks), 59 (hail), 61 (TVS),
 * 141 (mesocyclones, packet 20). The products of one tilt carry that tilt's angle of the volume's scan pattern.
 */
public class Level3Encoder {

	/** The storm cells: id, azimuth (deg), range (km), max dBZ. Cell A is the strongest. */
	public static final String[] CELL_ID = {"A0", "B1"};
	public static final int[] CELL_AZ = {45, 60};
	public static final int[] CELL_KM = {40, 60};
	public static final int[] CELL_DBZ = {60, 50};

	/** The scan pattern of the volume, TDWR_VCP for the TDWR products (AWIPS names T..). */
	public static final int VCP = 212, TDWR_VCP = 80;

	/** Angles (0.1 deg) of the first tilts of VCP and of TDWR_VCP. */
	private static final short[] VCP_TILTS = {5, 9, 13, 18}, TDWR_TILTS = {3, 10, 20};

	/** Most rain in one hour (inches), at cell A. */
	static final double OHP_MAX = 2.4;

	/** Wind (m/s) blowing toward 45 deg, seen where there is echo. */
	static final double WIND = 15;

	/** The product of the tilt (0 the lowest, as the digit of the product directory) of the volume. */
	public static byte[] encode(String site, int productCode, int tilt, long volumeTimeMillis) {
		try {
			return new Level3Encoder(site, productCode, tilt, volumeTimeMillis / 1000).build();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Volume scan number (1..80) the files for this volume time carry. */
	public static int volumeScanNumber(long volumeTimeMillis) {
		return (int) ((volumeTimeMillis / 1000 / 300) % 80) + 1;
	}

	private final String site;
	private final int pcode, tilt, vcp;
	private final long time;
	private final Product product;

	private Level3Encoder(String site, int pcode, int tilt, long time) {
		this.site = site.toLowerCase(Locale.US);
		this.pcode = pcode;
		this.tilt = tilt;
		this.time = time;
		this.product = PRODUCTS.get(pcode);
		this.vcp = product != null && product.awips.startsWith("T") ? TDWR_VCP : VCP;
	}

	/**
	 * One product's fields: AWIPS name, packet (16, 0xAF1F, 0xBA07/0xBA0F, STORM), bins per radial (raster: cells
	 * per row), km per bin (cell), range scale of the radial header (1/1000), P1-P7, thresholds hw 31-46, the
	 * storm's value in the product's units (NaN: none) and, for packet 16, its code = value * a + b.
	 */
	private static final class Product {
		final String awips;
		final int packet, bins, rangeScale;
		final double km, a, b;
		final short[] p, thr;
		final DoubleBinaryOperator value;

		Product(String awips, int packet, int bins, double km, int rangeScale, short[] p, short[] thr, DoubleBinaryOperator value, double a, double b) {
			this.awips = awips;
			this.packet = packet;
			this.bins = bins;
			this.km = km;
			this.rangeScale = rangeScale;
			this.p = p;
			this.thr = thr;
			this.value = value;
			this.a = a;
			this.b = b;
		}
	}

	private static final int STORM = 0;

	/** Digital VIL: linear code 4 * kg/m2 + 2 below code 60, above it 80 * ln(kg/m2) - 154. */
	private static final int DVL_LOG_START = 60, DVL_LOG_SCALE = 80, DVL_LOG_OFFSET = -154;

	private static final short[] DBZ_LEVELS = levels(0x8000, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75);
	private static final short[] RAIN_LEVELS = levels(0x8002, 0x4000, 0x400A, 0x4019, 0x4032, 0x404B, 0x4064, 0x407D, 0x4096, 0x40AF, 0x40C8, 0x40FA, 0x203C, 0x2050, 0x2078, 0x20A0);
	private static final int KT = (int) Math.round(WIND * 1.94384);

	private static final Map<Integer, Product> PRODUCTS = new HashMap<>();

	static {
		// code, AWIPS, packet, bins, km, range scale, P1-P7, thresholds hw 31-46, value, a, b
		add(94, "N0Q", 16, 460, 1, 1000, p(0, 0, 5, CELL_DBZ[0]), hw(-320, 5, 254), Level3Encoder::echo, 2, 66);
		add(186, "TZL", 16, 1500, 0.3, 1000, p(0, 0, 3, CELL_DBZ[0]), hw(-320, 5, 254), Level3Encoder::echo, 2, 66);
		add(99, "N0U", 16, 1200, 0.25, 1000, p(0, 0, 5, -KT, KT), hw(-635, 5, 254), Level3Encoder::velocity, 2, 129);
		add(182, "TV0", 16, 600, 0.15, 1000, p(0, 0, 3, -KT, KT), hw(-635, 5, 254), Level3Encoder::velocity, 2, 129);
		add(134, "DVL", 16, 460, 1, 1000, p(0, 0, 0, CELL_DBZ[0] - 10), hw(f16(4), f16(2), DVL_LOG_START, f16(DVL_LOG_SCALE), f16(DVL_LOG_OFFSET)),
				(az, km) -> echo(az, km) - 10, 4, 2);
		add(135, "EET", 16, 346, 1, 1000, p(0, 0, 0, CELL_DBZ[0] - 10), hw(127, 1, 2, 128), (az, km) -> echo(az, km) - 10, 1, 2);
		add(159, "N0X", 16, 1200, 0.25, 1000, p(0, 0, 5), floats(16, 128), (az, km) -> 0.5 + (echo(az, km) - 5) / 15, 16, 128);
		add(161, "N0C", 16, 1200, 0.25, 1000, p(0, 0, 5), floats(200, 40), (az, km) -> Math.min(0.99, 1.14 - echo(az, km) / 200), 200, 40);
		add(163, "N0K", 16, 1200, 0.25, 1000, p(0, 0, 5), floats(20, 43), (az, km) -> Math.max(0, (echo(az, km) - 35) / 5), 20, 43);
		add(165, "N0H", 16, 1200, 0.25, 1000, p(0, 0, 5), hw(), Level3Encoder::hydrometeor, 1, 0);
		add(30, "NSW", 0xAF1F, 230, 1, 1000, p(0, 0, 5, 4 + (CELL_DBZ[0] - 5) / 3), levels(0x8000, 0, 4, 8, 12, 16, 20, 24),
				(az, km) -> 4 + (echo(az, km) - 5) / 3, 0, 0);
		add(78, "N1P", 0xAF1F, 115, 2, 2000, p(0, 0, 0, (int) (OHP_MAX * 10), 0, 0, 100), RAIN_LEVELS, Level3Encoder::rainfall, 0, 0);
		add(79, "N3P", 0xAF1F, 115, 2, 2000, p(0, 0, 0, (int) (OHP_MAX * 15), 0, 0, 100), RAIN_LEVELS, (az, km) -> 1.5 * rainfall(az, km), 0, 0);
		add(80, "NTP", 0xAF1F, 115, 2, 2000, p(0, 0, 0, (int) (OHP_MAX * 20), 0, 0, 100), RAIN_LEVELS, (az, km) -> 2 * rainfall(az, km), 0, 0);
		add(181, "TR0", 0xAF1F, 600, 0.15, 1000, p(0, 0, 3, CELL_DBZ[0]), DBZ_LEVELS, Level3Encoder::echo, 0, 0);
		add(37, "NCR", 0xBA07, 464, 1, 0, p(0, 0, 0, CELL_DBZ[0]), DBZ_LEVELS, Level3Encoder::echo, 0, 0);
		add(90, "NHL", 0xBA0F, 116, 4, 0, p(33, 60, 0, CELL_DBZ[0] - 10), levels(0x8000, 5, 15, 25, 35, 45, 55, 65),
				(az, km) -> echo(az, km) - 10, 0, 0);
		add(58, "NST", STORM, 0, 0, 0, p(), hw(), null, 0, 0);
		add(59, "NHI", STORM, 0, 0, 0, p(), hw(), null, 0, 0);
		add(61, "NTV", STORM, 0, 0, 0, p(), hw(), null, 0, 0);
		add(141, "NMD", STORM, 0, 0, 0, p(), hw(), null, 0, 0);
	}

	private static void add(int code, String awips, int packet, int bins, double km, int rangeScale, short[] p, short[] thr, DoubleBinaryOperator value, double a, double b) {
		PRODUCTS.put(code, new Product(awips, packet, bins, km, rangeScale, p, thr, value, a, b));
	}

	/** P1, P2, P3 (elevation, 0.1 deg: non-zero for the products of one tilt, whose angle build puts), P4... as the ten product-specific halfwords. */
	private static short[] p(int... v) {
		short[] s = new short[10];
		for (int i = 0; i < v.length; i++) s[i] = (short) v[i];
		return s;
	}

	/** Thresholds hw 31-46, the rest 0. */
	private static short[] hw(int... v) {
		short[] s = new short[16];
		for (int i = 0; i < v.length; i++) s[i] = (short) v[i];
		return s;
	}

	/** 16-level thresholds, the levels not given ND. */
	private static short[] levels(int... v) {
		short[] s = hw(v);
		for (int i = v.length; i < 16; i++) s[i] = (short) 0x8000;
		return s;
	}

	/** Dual-pol scale and offset, each a float in two halfwords (hw 31-34). */
	private static short[] floats(float scale, float offset) {
		int s = Float.floatToIntBits(scale), o = Float.floatToIntBits(offset);
		return hw(s >> 16, s, o >> 16, o);
	}

	/** A 16-bit float: sign, 5-bit exponent biased by 16, 10-bit fraction. */
	private static int f16(double v) {
		int e = Math.getExponent(v);
		return (v < 0 ? 0x8000 : 0) | (e + 16) << 10 | (int) Math.round((Math.abs(v) / Math.scalb(1.0, e) - 1) * 1024);
	}

	private byte[] build() throws IOException {
		if (product == null) throw new IllegalArgumentException("No synthetic product " + pcode);
		short[] p = Arrays.copyOf(product.p, 10);
		if (p[2] != 0) p[2] = (vcp == VCP ? VCP_TILTS : TDWR_TILTS)[tilt];
		short[] thr = product.thr;
		byte[] packets;
		if (product.packet == 16) packets = radial8bit();
		else if (product.packet == 0xAF1F) packets = radial16level();
		else if (product.packet == STORM) packets = stormPackets();
		else packets = raster();
		byte[] symbology = symbologyBlock(packets);
		String page = product.packet == STORM ? page() : null;
		byte[] gab = page != null ? graphicBlock(page) : null;

		byte[] body = symbology;
		if (product.packet == 16) {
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
				product.awips, site.substring(1).toUpperCase(Locale.US)));
		messageHeader(d, length, gab != null ? 5 : 3);
		descriptionBlock(d, p, thr, 60, gabOffset, tabOffset);
		d.write(body);
		if (gab != null) {
			d.write(gab);
			d.write(tab);
		}
		return bos.toByteArray();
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
		d.writeShort(vcp);
		d.writeShort((int) (time / 60 % 32768)); // sequence number
		d.writeShort(volumeScanNumber(time * 1000));
		d.writeShort((int) (time / 86400) + 1);  // volume date
		d.writeInt((int) (time % 86400));         // volume time
		d.writeShort((int) (time / 86400) + 1);  // generation date
		d.writeInt((int) (time % 86400));         // generation time
		d.writeShort(p[0]);
		d.writeShort(p[1]);
		d.writeShort(p[2] != 0 ? tilt + 1 : 0);   // elevation number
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

	/** dBZ of the echo at azimuth/range, NaN where there is none. */
	static double echo(double az, double km) {
		double z = dbz(az, km);
		return z < 5 ? Double.NaN : z;
	}

	/** The wind along the radial (m/s, away from the radar positive) where there is echo. */
	static double velocity(double az, double km) {
		return Double.isNaN(echo(az, km)) ? Double.NaN : WIND * Math.cos(Math.toRadians(az - 45));
	}

	/** Hydrometeor class code: hail and rain in the core, heavy rain around it, light rain at the edge. */
	static double hydrometeor(double az, double km) {
		double z = echo(az, km);
		return Double.isNaN(z) ? z : z >= 55 ? 100 : z >= 45 ? 70 : 60;
	}

	/** One-hour rainfall (inches) of the storm at azimuth/range. */
	public static double rainfall(double az, double km) {
		return OHP_MAX - 0.1 * distance(az, km, CELL_AZ[0], CELL_KM[0]);
	}

	private static double distance(double az1, double km1, double az2, double km2) {
		double x = km1 * Math.sin(Math.toRadians(az1)) - km2 * Math.sin(Math.toRadians(az2));
		double y = km1 * Math.cos(Math.toRadians(az1)) - km2 * Math.cos(Math.toRadians(az2));
		return Math.sqrt(x * x + y * y);
	}

	/** The storm's value at the centre of bin b of the radial from r to r + 1 degrees. */
	private double value(int r, int b) {
		return product.value.applyAsDouble(r + 0.5, (b + 0.5) * product.km);
	}

	/**
	 * Packet 16: 360 radials of one byte per bin, 0 = no value, else value * a + b (from 2 to 255); the
	 * digital VIL above DVL_LOG_START on its log scale.
	 */
	private byte[] radial8bit() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bos);
		int bins = product.bins;
		radialHeader(d);
		for (int r = 0; r < 360; r++) {
			d.writeShort(bins);
			d.writeShort(r * 10);
			d.writeShort(10);
			for (int b = 0; b < bins; b++) {
				double v = value(r, b), code = v * product.a + product.b;
				if (pcode == 134 && code >= DVL_LOG_START) code = DVL_LOG_SCALE * Math.log(v) + DVL_LOG_OFFSET;
				d.writeByte(Double.isNaN(v) ? 0 : (int) Math.max(2, Math.min(255, Math.round(code))));
			}
		}
		return bos.toByteArray();
	}

	/** A radial packet's header: first bin 0, bins per radial, centre (0,0), range scale, 360 radials. */
	private void radialHeader(DataOutputStream d) throws IOException {
		d.writeShort(product.packet);
		d.writeShort(0);
		d.writeShort(product.bins);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(product.rangeScale);
		d.writeShort(360);
	}

	/** The value a 16-level threshold halfword stands for, NaN for a code (ND, RF...). */
	private static double thresholdValue(short hw) {
		int flags = (hw >> 8) & 0xFF, v = hw & 0xFF;
		if ((flags & 0x80) != 0) return Double.NaN;
		double x = (flags & 0x40) != 0 ? v * 0.01 : (flags & 0x20) != 0 ? v * 0.05 : (flags & 0x10) != 0 ? v * 0.1 : v;
		return (flags & 0x01) != 0 ? -x : x;
	}

	/** The 16-level code of a value: the last threshold it reaches, 0 when none. */
	private int level(double v) {
		int level = 0;
		for (int k = 0; k < 16; k++) if (v >= thresholdValue(product.thr[k])) level = k;
		return level;
	}

	/** Run-length codes of a row of levels: runs of at most 15, (run << 4) | level, an even number of them. */
	private static List<Integer> runs(int[] lv) {
		List<Integer> runs = new ArrayList<>();
		for (int b = 0; b < lv.length; ) {
			int e = b;
			while (e < lv.length && lv[e] == lv[b] && e - b < 15) e++;
			runs.add(((e - b) << 4) | lv[b]);
			b = e;
		}
		if (runs.size() % 2 == 1) runs.add(0);
		return runs;
	}

	/** Packet AF1F: 360 radials of run-length coded 16-level data, two runs per halfword. */
	private byte[] radial16level() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bos);
		radialHeader(d);
		for (int r = 0; r < 360; r++) {
			int[] lv = new int[product.bins];
			for (int b = 0; b < lv.length; b++) lv[b] = level(value(r, b));
			List<Integer> runs = runs(lv);
			d.writeShort(runs.size() / 2);
			d.writeShort(r * 10);
			d.writeShort(10);
			for (int i = 0; i < runs.size(); i += 2) d.writeShort((runs.get(i) << 8) | runs.get(i + 1));
		}
		return bos.toByteArray();
	}

	/**
	 * Raster packet (BA07 or BA0F): bins x bins cells of km centred on the radar, row 0 north, column 0 west;
	 * each row its number of bytes, then one byte per run (run << 4 | level).
	 */
	private byte[] raster() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bos);
		int n = product.bins;
		d.writeShort(product.packet);
		d.writeShort(0x8000);
		d.writeShort(0x00C0);
		d.writeShort(0);                  // i, j start
		d.writeShort(0);
		d.writeShort((int) product.km);   // x scale, integer and fraction
		d.writeShort(0);
		d.writeShort((int) product.km);   // y scale
		d.writeShort(0);
		d.writeShort(n);
		d.writeShort(2);                  // packing descriptor
		for (int row = 0; row < n; row++) {
			int[] lv = new int[n];
			for (int col = 0; col < n; col++) {
				double x = (col + 0.5 - n / 2.0) * product.km, y = (n / 2.0 - row - 0.5) * product.km;
				lv[col] = level(product.value.applyAsDouble(Math.toDegrees(Math.atan2(x, y)), Math.hypot(x, y)));
			}
			List<Integer> runs = runs(lv);
			d.writeShort(runs.size());
			for (int run : runs) d.writeByte(run);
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
