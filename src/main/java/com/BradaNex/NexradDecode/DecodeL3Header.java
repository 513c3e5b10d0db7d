package com.BradaNex.NexradDecode;

import java.io.IOException;
import java.util.Locale;

import com.BradaNex.Radar.Full.Tools;

/**
 * The message header (18 bytes) and product description block (102 bytes) of a Level III product,
 * read big-endian from the message start, with the data levels each product family encodes in
 * halfwords 31-46.
 */
public class DecodeL3Header {

	public int pcode;
	public int internalProductCode;
	public String currentSelectedRadar;
	public double lat;
	public double lon;
	public float height;
	public long productEpoch;
	public long volumeScanEpoch;
	public short scannumber;
	public short vcp;
	public short sequenceNumber;
	public short[] productSpecific = new short[10];
	public short[] threshold = new short[16];
	public int messageLength;
	public int symbologyBlockOffset;
	public int graphicBlockOffset;
	public int tabularBlockOffset;

	public int numberOfRangeBins;
	public short rasterwidth;
	public short rasterheight;
	public int enhres;
	public float meanDirection;
	public float meanSpeed;
	public float rangeScaleFactor = 1.0f;

	public String[] dataThresholdString = new String[16];
	public float[] dataThresholdValueFixed = new float[16];
	public float dpOFFSET;
	public float dpSCALE = 1.0f;
	public int eetdatamask;
	public float eetdatascale = 1.0f;
	public int eetdataoffset;
	public float vildigitallog;
	public float villinearoffset;
	public float villinearscale = 1.0f;
	public float villogoffset;
	public float villogscale = 1.0f;

	private float minLevel;
	private float increment;
	private int numberOfLevels;

	private static final float MS_TO_KNOTS = 1.94384f;
	// Threshold codes in the order of HydrometClassification
	private static final String[] CODES = {"ND", "TH", "ND", "RF", "BI", "GC", "IC", "GR", "WS", "DS", "RA", "HR", "BD", "HA", "UK"};

	/**
	 * Reads both blocks from the current position of raf, which must be the message start.
	 */
	public DecodeL3Header(RandomAccessFile raf) throws IOException {
		raf.readShort(); // message code
		raf.readShort(); // message date
		raf.readInt();   // message time
		messageLength = raf.readInt();
		raf.readShort(); // source id
		raf.readShort(); // destination id
		raf.readShort(); // number of blocks
		if (raf.readShort() != -1) throw new IOException("No product description block divider");
		lat = raf.readInt() / 1000.0;
		lon = raf.readInt() / 1000.0;
		height = raf.readShort();
		pcode = raf.readShort();
		raf.readShort(); // operational mode
		vcp = raf.readShort();
		sequenceNumber = raf.readShort();
		scannumber = raf.readShort();
		int volumeDate = raf.readShort() & 0xFFFF;
		int volumeTime = raf.readInt();
		int generationDate = raf.readShort() & 0xFFFF;
		int generationTime = raf.readInt();
		volumeScanEpoch = Tools.dateTimeToEpoch(volumeDate - 1, volumeTime);
		productEpoch = Tools.dateTimeToEpoch(generationDate - 1, generationTime);
		productSpecific[0] = raf.readShort(); // P1, hw 27
		productSpecific[1] = raf.readShort(); // P2, hw 28
		raf.readShort(); // elevation number, hw 29
		productSpecific[2] = raf.readShort(); // P3, hw 30
		for (int i = 0; i < 16; i++) threshold[i] = raf.readShort(); // hw 31-46
		for (int i = 3; i < 10; i++) productSpecific[i] = raf.readShort(); // P4-P10, hw 47-53
		raf.readShort(); // version and spot blank
		symbologyBlockOffset = raf.readInt();
		graphicBlockOffset = raf.readInt();
		tabularBlockOffset = raf.readInt();
		decodeLevels();
	}

	private void decodeLevels() {
		for (int i = 0; i < 16; i++) {
			dataThresholdString[i] = "ND";
			dataThresholdValueFixed[i] = -9999;
		}
		switch (ProductType()) {
		case 1:
		case 3:
			numberOfLevels = (pcode == 30 || pcode == 90) ? 8 : 16;
			int first = -1, last = -1, count = 0;
			for (int i = 0; i < 16; i++) {
				decodeThreshold(i, threshold[i]);
				if (dataThresholdValueFixed[i] != -9999) {
					if (first < 0) first = i;
					last = i;
					count++;
				}
			}
			if (count > 0) {
				minLevel = dataThresholdValueFixed[first];
				increment = count > 1 ? (dataThresholdValueFixed[last] - minLevel) / (count - 1) : 0;
			}
			break;
		case 2:
			numberOfLevels = 254;
			switch (pcode) {
			case 94:
			case 186:
				minLevel = threshold[0] / 10.0f;
				increment = threshold[1] / 10.0f;
				numberOfLevels = threshold[2];
				break;
			case 99:
			case 182:
				minLevel = threshold[0] / 10.0f * MS_TO_KNOTS;
				increment = threshold[1] / 10.0f * MS_TO_KNOTS;
				numberOfLevels = threshold[2];
				break;
			case 134:
				villinearscale = float16(threshold[0]);
				villinearoffset = float16(threshold[1]);
				vildigitallog = threshold[2];
				villogscale = float16(threshold[3]);
				villogoffset = float16(threshold[4]);
				break;
			case 135:
				eetdatamask = threshold[0];
				eetdatascale = threshold[1];
				eetdataoffset = threshold[2];
				break;
			case 159:
			case 161:
			case 163:
				dpSCALE = Float.intBitsToFloat((threshold[0] << 16) | (threshold[1] & 0xFFFF));
				dpOFFSET = Float.intBitsToFloat((threshold[2] << 16) | (threshold[3] & 0xFFFF));
				minLevel = -dpOFFSET / dpSCALE;
				increment = 1 / dpSCALE;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A 16-level threshold halfword: the high byte holds flags, the low byte the value (or, with
	 * 0x80, a code such as ND or RF).
	 */
	private void decodeThreshold(int i, short hw) {
		int flags = (hw >> 8) & 0xFF;
		int value = hw & 0xFF;
		if ((flags & 0x80) != 0) {
			dataThresholdString[i] = value < CODES.length ? CODES[value] : "ND";
			return;
		}
		float v = value;
		String text = String.format(Locale.US, "%d", value);
		if ((flags & 0x40) != 0) { v = value * 0.01f; text = String.format(Locale.US, "%.2f", v); }
		else if ((flags & 0x20) != 0) { v = value * 0.05f; text = String.format(Locale.US, "%.2f", v); }
		else if ((flags & 0x10) != 0) { v = value * 0.1f; text = String.format(Locale.US, "%.1f", v); }
		if ((flags & 0x01) != 0) { v = -v; text = "-" + text; }
		if ((flags & 0x02) != 0) text = "+" + text;
		if ((flags & 0x04) != 0) text = "<" + text;
		if ((flags & 0x08) != 0) text = ">" + text;
		dataThresholdString[i] = text;
		dataThresholdValueFixed[i] = v;
	}

	/**
	 * Sign bit, 5-bit exponent biased by 16, 10-bit fraction.
	 */
	private static float float16(short hw) {
		int s = (hw >> 15) & 1;
		int e = (hw >> 10) & 0x1F;
		int f = hw & 0x3FF;
		float v = (e == 0) ? 2.0f * (f / 1024.0f) : (float) (Math.pow(2, e - 16) * (1 + f / 1024.0));
		return s == 1 ? -v : v;
	}

	/**
	 * 1 = 16-level radial products, 2 = 8-bit digital products, 3 = 16-level raster products.
	 */
	public int ProductType() {
		switch (pcode) {
		case 30: case 56: case 78: case 79: case 80: case 181:
			return 1;
		case 94: case 99: case 134: case 135: case 159: case 161: case 163: case 165: case 182: case 186:
			return 2;
		case 37: case 90:
			return 3;
		default:
			return 0;
		}
	}

	public float getMinLevel() {
		return minLevel;
	}

	public float getIncr() {
		return increment;
	}

	public float getMaxLevel() {
		return minLevel + increment * numberOfLevels;
	}

	public int getNumberOfLevels() {
		return numberOfLevels;
	}

	/**
	 * Degrees for the products cut from one elevation; -99 for volume and composite products.
	 */
	public float getElevation() {
		switch (pcode) {
		case 30: case 56: case 94: case 99: case 159: case 161: case 163: case 165: case 181: case 182: case 186:
			return productSpecific[2] / 10.0f;
		default:
			return -99;
		}
	}

	/**
	 * The product's maximum (P4; P5 for velocity, whose P4 is the largest inbound speed).
	 */
	public float getMax() {
		switch (pcode) {
		case 99: case 182:
			return productSpecific[4];
		case 78: case 79: case 80:
			return productSpecific[3] / 10.0f;
		default:
			return productSpecific[3];
		}
	}

	public float getMin() {
		switch (pcode) {
		case 99: case 182:
			return productSpecific[3];
		default:
			return productSpecific[4];
		}
	}

	/**
	 * Mean-field bias of the precipitation products (P7, hundredths).
	 */
	public float getRainBias() {
		return (pcode >= 78 && pcode <= 80) ? productSpecific[6] / 100.0f : 0;
	}

	/**
	 * Layer top and bottom (P2, P1) of the layer reflectivity product, in kft.
	 */
	public short getTop() {
		return pcode == 90 ? productSpecific[1] : 0;
	}

	public short getBottom() {
		return pcode == 90 ? productSpecific[0] : 0;
	}

	public void setEnhRes(int e) {
		enhres = e;
	}

	public void setMeanDirection(double d) {
		meanDirection = (float) d;
	}

	public void setMeanSpeed(double s) {
		meanSpeed = (float) s;
	}

	public void setRangeScaleFactor(float f) {
		rangeScaleFactor = f;
	}
}
