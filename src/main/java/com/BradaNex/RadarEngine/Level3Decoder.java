/*
 * Decodes one Level III file in stages. The bytes are read whole, any text heading is skipped, the
 * header is parsed, and a product that repeats the previous time or is already known to RadarData
 * is skipped. The graphic and tabular blocks are decoded first, from an expanded copy when the
 * body is compressed, and then the symbology block draws into the caller's bitmap. Header values
 * are copied to the public fields, and for radial or raster products the bitmap, its .attr file
 * and a database row are written. Handled failures and repeats return true; false means a full
 * decode.
 */
package com.BradaNex.RadarEngine;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.BradaNex.NexradDecode.Compression;
import com.BradaNex.NexradDecode.DecodeL3Header;
import com.BradaNex.NexradDecode.GraphicAlphaNumericBlock;
import com.BradaNex.NexradDecode.InMemoryRandomAccessFile;
import com.BradaNex.NexradDecode.ProductSymbologyBlock;
import com.BradaNex.NexradDecode.RadarOptions;
import com.BradaNex.NexradDecode.RandomAccessFile;
import com.BradaNex.NexradDecode.TabularAlphanumericBlock;
import com.BradaNex.Radar.Full.AttributeList;
import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.RadarAttributes;
import com.BradaNex.Sql.RadarData;
import com.BradaNex.Sql.SqlManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

/**
 * Decodes one downloaded Level III file: the radar image (a PNG under radarData/ with its .attr
 * file and a RADARPRODUCT row), the storm files of products 58/59/61/141, and the header values
 * the caller copies from the public fields.
 */
public class Level3Decoder {
    private static final String LOG_TAG = Level3Decoder.class.getSimpleName();
    // Reflectivity (dBZ) below which low returns are blanked when filtering is on
    private static final float LOW_RETURN_CUTOFF = 10.0f;
    private String filePath;
    private boolean filterLowReturns;
    private Logger log = new Logger(LOG_TAG);

    /**
     * productEpoch is set once the header parses and the message is whole, so it holds the product
     * time even when the call returns true for a repeat; the other public fields are filled only
     * after every block has decoded.
     */
    public long productEpoch;
    public long volumeScanEpoch;
    public long nextImageTime;
    public double latitude;
    public double longitude;
    public int productCode;
    public float max;
    public float min;
    public float minDataLevel;
    public float increment;
    public float meandirection;
    public float meanspeed;
    public float elevationAngle;
    public float rainbias;
    public short volumeScanNumber;
    public short numberOfLevels;
    public short vcp;
    public int sequenceNumber;

    public Level3Decoder(String filePath, boolean filterLowReturns, Context c) {
        this.filePath = filePath;
        this.filterLowReturns = filterLowReturns;
    }

    /**
     * @return true when nothing was decoded: the product was decoded before, or the file is not
     * a whole Level III product
     */
    public boolean DecodeLevel3File(String site, long prevProductTime, Bitmap bmp, int internalProductCode, boolean historical, Context c, RadarOptions ro) {
        byte[] message;
        DecodeL3Header l3h;
        RandomAccessFile raf;
        try {
            byte[] data = readFile(filePath);
            int start = findMessageStart(data);
            if (start < 0) {
                log.writeLog("No Level III message in " + filePath);
                return true;
            }
            // Everything before the found start is dropped, so the header's block offsets count
            // from the first byte of this array.
            message = Arrays.copyOfRange(data, start, data.length);
            raf = new InMemoryRandomAccessFile(filePath, message);
            raf.order(0);
            l3h = new DecodeL3Header(raf);
        } catch (Exception e) {
            log.writeException(e);
            return true;
        }
        // A file cut short in download holds fewer bytes than its header declares; for example,
        // 40000 bytes against a declared 52000 returns true without touching the database.
        if (l3h.messageLength > message.length) {
            log.writeLog("Truncated product " + filePath + " " + message.length + " of " + l3h.messageLength + " bytes");
            return true;
        }
        l3h.currentSelectedRadar = site;
        l3h.internalProductCode = internalProductCode;
        productEpoch = l3h.productEpoch;

        SqlManager sql = new SqlManager(c);
        try {
            // Historical runs skip the comparison with the previous time but still consult the
            // database, so the same site, code and time is not decoded twice through this path.
            if ((!historical && productEpoch == prevProductTime)
                    || RadarData.getScanParameters(sql, site, internalProductCode, productEpoch).containsKey(RadarData.productEpoch)) {
                Log.i(LOG_TAG, "Product already decoded " + site + " " + internalProductCode + " " + productEpoch);
                return true;
            }

            String dir = Constants.appPath + "radarData/";
            new File(dir).mkdirs();
            // colorPallete reads the filter setting from attributes.tmp. It is written beside it and
            // renamed into place, so a decode on another thread never reads it half written.
            AttributeList attributes = new AttributeList();
            attributes.filter = filterLowReturns;
            attributes.filter_level = LOW_RETURN_CUTOFF;
            RadarAttributes ra = new RadarAttributes();
            // createTempFile gives each call its own unique part file, so two decodes running at
            // once never write into the same file before the rename.
            File part = File.createTempFile("attributes", ".part", new File(Constants.appPath));
            ra.writeAttributes(Constants.appPath, part.getName(), attributes);
            part.renameTo(new File(Constants.appPath + "attributes.tmp"));

            try {
                // Before the symbology block, which closes raf when the product is compressed
                if (l3h.graphicBlockOffset > 0 || l3h.tabularBlockOffset > 0) {
                    // Block offsets are in halfwords, hence the doubling on seek. When
                    // productSpecific[7] is 1, the blocks are read from the expanded copy, because
                    // at these offsets raf still holds compressed bytes.
                    RandomAccessFile blocks = (l3h.productSpecific[7] == 1) ? uncompressedMessage(message, l3h) : raf;
                    if (l3h.graphicBlockOffset > 0) {
                        blocks.seek(l3h.graphicBlockOffset * 2L);
                        new GraphicAlphaNumericBlock(c).decodeGAB(blocks, l3h);
                    }
                    if (l3h.tabularBlockOffset > 0) {
                        blocks.seek(l3h.tabularBlockOffset * 2L);
                        new TabularAlphanumericBlock().decodeTAB(blocks, site, l3h);
                    }
                }
                if (l3h.symbologyBlockOffset > 0) {
                    new ProductSymbologyBlock(c).decodeProductSymbologyBlock(raf, l3h, bmp, c, ro);
                }
            } catch (Exception e) {
                log.writeException(e);
                return true;
            }

            volumeScanEpoch = l3h.volumeScanEpoch;
            // The interval for the VCP is added to productEpoch. For example, VCP 11 adds 330, and
            // an unlisted VCP such as 12 adds the default 292.
            nextImageTime = productEpoch + volumeInterval(l3h.vcp);
            latitude = l3h.lat;
            longitude = l3h.lon;
            productCode = l3h.pcode;
            max = l3h.getMax();
            min = l3h.getMin();
            minDataLevel = l3h.getMinLevel();
            increment = l3h.getIncr();
            meandirection = l3h.meanDirection;
            meanspeed = l3h.meanSpeed;
            elevationAngle = l3h.getElevation();
            rainbias = l3h.getRainBias();
            volumeScanNumber = l3h.scannumber;
            numberOfLevels = (short) l3h.getNumberOfLevels();
            vcp = l3h.vcp;
            sequenceNumber = l3h.sequenceNumber;

            // Only products with range bins or a raster width yield an image. Others still return
            // false with their fields set. For site KXYZ, code 19 and scan 7, the name is appPath
            // plus radarData/kxyz.19.7, and the .dat file holds PNG data.
            if (bmp != null && (l3h.numberOfRangeBins > 0 || l3h.rasterwidth > 0)) {
                String name = String.format(Locale.US, "%s%s.%d.%d", dir, site.toLowerCase(Locale.US), internalProductCode, l3h.scannumber);
                FileOutputStream fos = new FileOutputStream(name + ".dat");
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                // The same filter settings written to attributes.tmp are saved beside the image,
                // so the image keeps the settings it was decoded with.
                ra.writeAttributes(name, ".attr", attributes);

                Bundle b = new Bundle();
                b.putString(RadarData.imagePath, name + ".dat");
                b.putString(RadarData.rda, site.toLowerCase(Locale.US));
                b.putShort(RadarData.productCode, (short) internalProductCode);
                b.putShort(RadarData.volumeNumber, volumeScanNumber);
                b.putShort(RadarData.vcp, vcp);
                b.putShort(RadarData.getNumberOfLevels, numberOfLevels);
                b.putShort(RadarData.rasterwidth, l3h.rasterwidth);
                b.putShort(RadarData.rasterheight, l3h.rasterheight);
                b.putShort(RadarData.getTop, l3h.getTop());
                b.putShort(RadarData.getBottom, l3h.getBottom());
                b.putLong(RadarData.volumeScanEpoch, volumeScanEpoch);
                b.putLong(RadarData.productEpoch, productEpoch);
                b.putLong(RadarData.nextImageTime, nextImageTime);
                b.putFloat(RadarData.getMax, max);
                b.putFloat(RadarData.getMin, min);
                b.putFloat(RadarData.getMinLevel, minDataLevel);
                b.putFloat(RadarData.getIncr, increment);
                b.putFloat(RadarData.getMeanDirection, meandirection);
                b.putFloat(RadarData.getMeanSpeed, meanspeed);
                b.putFloat(RadarData.getElevation, elevationAngle);
                b.putFloat(RadarData.getRainBias, rainbias);
                b.putFloat(RadarData.alt, l3h.height);
                b.putFloat(RadarData.rangeScaleFactor, l3h.rangeScaleFactor);
                b.putInt(RadarData.numberOfRangeBins, l3h.numberOfRangeBins);
                b.putInt(RadarData.enhres, l3h.enhres);
                // The row holds the image path and the values needed to scale and place the image.
                // Its productEpoch is what the repeat check finds on a later call.
                RadarData.insertSql(sql, b);
            }
        } catch (IOException e) {
            log.writeException(e);
            return true;
        } finally {
            sql.close();
        }
        return false;
    }

    /**
     * The message starts where its code (the product code) repeats at byte 30 and the product
     * description block divider (-1) sits at byte 18, after any WMO/AWIPS text heading.
     */
    private int findMessageStart(byte[] d) {
        // Offsets up to 255 are tried, and each needs 120 bytes from k so the header and
        // description block fit. A zero code is refused, so a run of zero bytes followed by a
        // divider is not taken as a start. A file shorter than 120 bytes returns -1.
        for (int k = 0; k + 120 <= d.length && k < 256; k++) {
            if (d[k + 18] == -1 && d[k + 19] == -1 && d[k] == d[k + 30] && d[k + 1] == d[k + 31] && (d[k] != 0 || d[k + 1] != 0))
                return k;
        }
        return -1;
    }

    /**
     * The message with its bzip2 body expanded, so the block offsets point into it.
     */
    private RandomAccessFile uncompressedMessage(byte[] message, DecodeL3Header l3h) throws IOException {
        // The symbology offset is in halfwords; its first three bytes are the signature that
        // getCompression uses to pick the decompressor.
        int body = l3h.symbologyBlockOffset * 2;
        byte[] magic = Arrays.copyOfRange(message, body, body + 3);
        InputStream in = Compression.getCompression(magic).decompress(new ByteArrayInputStream(message, body, message.length - body));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The uncompressed header bytes are copied unchanged ahead of the expanded body, so the
        // header's offsets still point at the right places in the new array.
        out.write(message, 0, body);
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) out.write(chunk, 0, n);
        RandomAccessFile raf = new InMemoryRandomAccessFile(filePath, out.toByteArray());
        raf.order(0);
        return raf;
    }

    private byte[] readFile(String path) throws IOException {
        File f = new File(path);
        // The array is sized from the file length, and the loop repeats short reads until the
        // array is full or the stream ends.
        byte[] data = new byte[(int) f.length()];
        FileInputStream in = new FileInputStream(f);
        try {
            int off = 0, n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) off += n;
        } finally {
            in.close();
        }
        return data;
    }

    /**
     * Seconds from one volume scan to the next for the volume coverage pattern.
     */
    private int volumeInterval(int vcp) {
        // Any VCP not listed falls to the default of 292.
        switch (vcp) {
            case 31: case 32: case 35: return 680;
            case 11: case 211: return 330;
            case 21: case 221: case 121: case 215: return 385;
            case 80: return 360;
            case 90: return 480;
            default: return 292;
        }
    }
}
