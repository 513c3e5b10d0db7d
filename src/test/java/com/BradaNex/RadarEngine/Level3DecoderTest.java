package com.BradaNex.RadarEngine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.BradaNex.Dialogs.ColorTableActivity;
import com.BradaNex.NexradDecode.RadarOptions;
import com.BradaNex.Radar.Full.R;
import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Overlays.Hail;
import com.BradaNex.Radar.Overlays.Meso;
import com.BradaNex.Radar.Overlays.Scit;
import com.BradaNex.Radar.Overlays.Tvs;
import com.BradaNex.Sql.RadarData;
import com.BradaNex.Sql.SqlManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import standin.Level3Encoder;

/**
 * Level III files from the stand-in encoder, decoded the way the service does (RadarAcquisitionDecoder), give the
 * radar PNG with the palette colours at known azimuth/range, its RADARPRODUCT row and the storm files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Level3DecoderTest {

	/**
	 * Fixed volume time in milliseconds; DecodeFile is expected to return it in seconds, T / 1000.
	 */
	private static final long T = 1766000000000L;
	/**
	 * The scan number the encoder derives from T, which names every output file as ktlx.<internal
	 * code>.<vsn>.
	 */
	private final int vsn = Level3Encoder.volumeScanNumber(T);
	private Context c;

	@Before
	public void setUp() throws Exception {
		c = RuntimeEnvironment.getApplication();
		// the app's paths join Constants.appPath (fixed when first loaded) and external storage (new per test)
		ShadowEnvironment.setExternalStorageDirectory(new File(Constants.appPath).getParentFile().toPath());
		// The decoder colours images from these palettes, so the stub .pal files are copied in
		// before any decode.
		File pal = new File(Constants.appPath + "pal");
		pal.mkdirs();
		new File(Constants.appPath + "tmp").mkdirs();
		// Removes earlier output so the existence checks and file lists below reflect only this
		// test.
		File[] old = new File(Constants.appPath + "radarData").listFiles();
		if (old != null) for (File f : old) f.delete();
		for (File f : new File("stubs/data/www.radar-files.example/files_0f").listFiles())
			if (f.getName().endsWith(".pal"))
				Files.copy(f.toPath(), new File(pal, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Encodes product pcode for ktlx at T and writes the first data.length / part bytes to
	 * tmp/sn<internal>.tmp. A part of 1 writes the whole file; a part of 2 gives a truncated one.
	 * The result is DecodeFile's return value for that temp file.
	 */
	private long decode(RadarAcquisitionDecoder rad, int pcode, int internal, int part) throws Exception {
		byte[] data = Level3Encoder.encode("ktlx", pcode, 0, T);
		String path = Constants.appPath + "tmp/sn" + internal + ".tmp";
		FileOutputStream out = new FileOutputStream(path);
		out.write(data, 0, data.length / part);
		out.close();
		return rad.DecodeFile(Constants.appPath, "ktlx", internal, path, 0, false, new RadarOptions());
	}

	private Bitmap png(int internal) throws Exception {
		// The decoded image is stored as PNG bytes under a .dat name, so it is read raw and
		// decoded by BitmapFactory.
		byte[] b = Files.readAllBytes(new File(Constants.appPath + "radarData/ktlx." + internal + "." + vsn + ".dat").toPath());
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	@Test
	public void n0qImageRowAndRepeat() throws Exception {
		RadarAcquisitionDecoder rad = new RadarAcquisitionDecoder(c);
		// Decoding the whole file returns the volume time in seconds and sets the decoder's vcp
		// and scan number fields.
		assertEquals(T / 1000, decode(rad, 94, 940, 1));
		assertEquals(212, rad.vcp);
		assertEquals(vsn, rad.volumeScanNumber);

		Bitmap b = png(940);
		// Columns are range bins and rows four per degree, so 45 deg is row 180; at 1 km bins, 40
		// km is column 40.
		assertEquals(Color.RED, b.getPixel(40, 45 * 4));          // 58 dBZ at 45 deg, 40 km
		assertEquals(Color.GREEN, b.getPixel(50, 45 * 4 + 2));    // 30 dBZ
		// A pixel value of 0 is fully transparent, so a radial without echo leaves nothing drawn.
		assertEquals(0, b.getPixel(40, 225 * 4));                 // no echo
		assertTrue(new File(Constants.appPath + "radarData/ktlx.940." + vsn + ".attr").exists());

		SqlManager sql = new SqlManager(c);
		Bundle row = RadarData.getScanParameters(sql, "ktlx", 940, T / 1000);
		assertEquals(212, row.getShort(RadarData.vcp));
		assertEquals(T / 1000 + 292, row.getLong(RadarData.nextImageTime));
		assertEquals(254, row.getShort(RadarData.getNumberOfLevels));
		assertEquals(-32f, row.getFloat(RadarData.getMinLevel), 0.01);
		assertEquals(0.5f, row.getFloat(RadarData.getIncr), 0.01);
		assertEquals(460, row.getShort(RadarData.numberOfRangeBins));
		assertEquals(0.5f, row.getFloat(RadarData.getElevation), 0.01);
		// The last 24 entries for ktlx 940 hold only the image just written.
		assertArrayEquals(new String[]{Constants.appPath + "radarData/ktlx.940." + vsn + ".dat"}, RadarData.getFileList(sql, "ktlx", 940, 24));

		// the same volume again, as after a restart: already in RADARPRODUCT, not decoded again
		new File(Constants.appPath + "radarData/ktlx.940." + vsn + ".dat").delete();
		// The second decoder still returns the volume time, and the deleted .dat is not rewritten,
		// which shows the decode was skipped.
		assertEquals(T / 1000, decode(new RadarAcquisitionDecoder(c), 94, 940, 1));
		assertFalse(new File(Constants.appPath + "radarData/ktlx.940." + vsn + ".dat").exists());
		sql.close();
	}

	@Test
	public void legendOfTheDecodedProduct() throws Exception {
		decode(new RadarAcquisitionDecoder(c), 94, 940, 1);
		// Builds the legend for internal product 940 from the palette just used; its image height
		// is checked against 275.
		ColorTableActivity legend = new ColorTableActivity(c, "legend", null, 940, false);
		legend.show();
		Bitmap shown = ((BitmapDrawable) ((ImageView) legend.findViewById(R.id.colortableimage)).getDrawable()).getBitmap();
		assertEquals(275, shown.getHeight());
	}

	@Test
	public void sixteenLevelRadial() throws Exception {
		decode(new RadarAcquisitionDecoder(c), 78, 78, 1);
		Bitmap b = png(78);
		assertEquals(Color.RED, b.getPixel(20, 45 * 4));          // 2.3 in
		assertEquals(Color.GREEN, b.getPixel(27, 45 * 4));        // 0.9 in
		assertEquals(0, b.getPixel(20, 225 * 4));
	}

	@Test
	public void tdwrReflectivity() throws Exception {
		decode(new RadarAcquisitionDecoder(c), 181, 1810, 1);
		Bitmap b = png(1810);
		// TDWR bins are 150 m, so 40 km is 40 / 0.15 = 266.7, giving column 266, and 50 km gives
		// column 333.
		assertEquals(Color.RED, b.getPixel(266, 45 * 4));         // 55 dBZ level at 45 deg, 40 km in 150 m bins
		assertEquals(Color.GREEN, b.getPixel(333, 45 * 4));       // 25 dBZ level, 50 km
		assertEquals(0, b.getPixel(266, 225 * 4));
	}

	@Test
	public void truncatedFileGivesNoRow() throws Exception {
		// Only half the bytes are written, and the decoder must then leave neither an image nor a
		// database row.
		decode(new RadarAcquisitionDecoder(c), 94, 940, 2);
		assertFalse(new File(Constants.appPath + "radarData/ktlx.940." + vsn + ".dat").exists());
		SqlManager sql = new SqlManager(c);
		assertEquals(0, RadarData.getFileList(sql, "ktlx", 940, 24).length);
		sql.close();
	}

	@Test
	public void stormTables() throws Exception {
		// one decoder per product, as each product's acquisition manager has its own
		for (int pc : new int[]{58, 59, 61, 141}) decode(new RadarAcquisitionDecoder(c), pc, pc, 1);
		SqlManager sql = new SqlManager(c);
		// Each reader takes a base name of site, product code and scan number, without extension.
		new Scit(c, sql, 1f).readScitFile(sql, "ktlx.58." + vsn);
		new Hail(c, sql, 1f).readHailFile(sql, "ktlx.59." + vsn);
		new Tvs(c, sql, 1f).readTvsFile(sql, "ktlx.61." + vsn);
		new Meso(c, sql, 1f).readMESOFile(sql, "ktlx.141." + vsn);
		// rows() binds KTLX, so the readers store the site in upper case even though the files are
		// named in lower case.
		assertEquals("A0,35.592,-96.959,225,25,12.5,60|B1,35.598,-96.71,230,20,10,50",
				rows(sql, "SELECT storm_id, lat, lon, dir, spd, hgt, maxdbz FROM SCIT WHERE rda = ? ORDER BY storm_id"));
		assertEquals("A0,35.592,-96.959,90,50,1.75|B1,35.598,-96.71,40,10,0.50",
				rows(sql, "SELECT storm_id, lat, lon, poh, posh, mesh FROM HAIL WHERE rda = ? ORDER BY storm_id"));
		assertEquals("A0,35.592,-96.959,60,75,52,TVS", rows(sql, "SELECT storm_id, lat, lon, LLDV, MDV, AVGDV, typeDesc FROM TVS WHERE rda = ?"));
		assertEquals("35.587,-96.965,3,MESO", rows(sql, "SELECT lat, lon, type, typeDesc FROM MESO WHERE rda = ?"));
		// the storm table's text pages are written out for the table screen
		String tab = new String(Files.readAllBytes(new File(Constants.appPath + String.format("radarData/ktlx.58.%02d.txt", vsn)).toPath()));
		assertTrue(tab, tab.contains("STORM ID"));
		// a malformed line ends the reading of a storm file, which the screen's handler would not survive
		Files.write(new File(Constants.appPath + "radarData/ktlx.58.bad").toPath(), "A0,x\n".getBytes());
		// The test only requires that both readers return without throwing on a line they cannot
		// parse.
		new Scit(c, sql, 1f).readScitFile(sql, "ktlx.58.bad");
		new Hail(c, sql, 1f).readHailFile(sql, "ktlx.58.bad");
		sql.close();
	}

	/**
	 * Binds KTLX to the query's only placeholder, joins columns with commas and rows with '|', and
	 * returns an empty string when no row matches.
	 */
	private String rows(SqlManager sql, String query) {
		Cursor cur = sql.db.rawQuery(query, new String[]{"KTLX"});
		StringBuilder s = new StringBuilder();
		while (cur.moveToNext()) {
			if (s.length() > 0) s.append('|');
			for (int i = 0; i < cur.getColumnCount(); i++) s.append(i > 0 ? "," : "").append(cur.getString(i));
		}
		cur.close();
		return s.toString();
	}
}
