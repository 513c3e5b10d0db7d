/*
 * addFrame takes each frame through a fixed pipeline: read the bitmap's pixels, build a palette,
 * map every pixel to its nearest palette index, then write the control block, the descriptor with
 * its local colour table, and the LZW data. The fields out, width, height and firstFrame carry
 * over between calls, so start must come first. One LzwWriter is kept and reused for every frame.
 */
package com.zentero.animation;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.BradaNex.Radar.Full.Logger;

/**
 * Writes an animated GIF (GIF89a) frame by frame: start, addFrame for each frame, finish.
 * Each frame gets its own 256-colour table: the exact colours when the frame has no more than
 * 256, otherwise a median-cut palette from every quality-th pixel. The first frame sets the size;
 * later frames of another size are scaled to it. repeat 0 loops forever, -1 plays once.
 */
public class AnimatedGifEncoder {

	private static final String LOG_TAG = AnimatedGifEncoder.class.getSimpleName();
	private OutputStream out;
	private int width, height;
	private int delay = 0;          // hundredths of a second
	private int repeat = -1;
	private int sample = 10;
	private boolean firstFrame = true;
	private LzwWriter lzw;

	public void setFrameRate(float fps) {
		if (fps > 0f) {
			// Delay is in hundredths of a second: 4 fps gives round(100 / 4) = 25, and zero or
			// negative rates leave the delay unchanged.
			delay = Math.round(100f / fps);
		}
	}

	public void setQuality(int quality) {
		sample = Math.max(1, quality);
	}

	public void setRepeat(int iter) {
		repeat = iter;
	}

	/** Begins a new GIF on os; the header goes out with the first frame. */
	public boolean start(OutputStream os) {
		out = os;
		firstFrame = true;
		return os != null;
	}

	public boolean addFrame(Bitmap im) {
		if (out == null || im == null) {
			return false;
		}
		try {
			if (firstFrame) {
				width = im.getWidth();
				height = im.getHeight();
				// The header carries the first frame's size, so a finish with no frame added
				// writes only the trailer byte.
				writeHeader();
			}
			Bitmap frame = im;
			if (im.getWidth() != width || im.getHeight() != height) {
				frame = Bitmap.createScaledBitmap(im, width, height, true);
			}
			int[] pixels = new int[width * height];
			frame.getPixels(pixels, 0, width, 0, 0, width, height);
			if (frame != im) {
				frame.recycle();
			}
			int[] palette = makePalette(pixels);
			byte[] indexed = mapPixels(pixels, palette);
			writeFrame(palette, indexed);
			firstFrame = false;
			return true;
		} catch (IOException e) {
			new Logger(LOG_TAG).writeException(e);
			return false;
		}
	}

	public boolean finish() {
		if (out == null) {
			return false;
		}
		try {
			out.write(0x3b);
			out.flush();
			return true;
		} catch (IOException e) {
			new Logger(LOG_TAG).writeException(e);
			return false;
		} finally {
			out = null;
		}
	}

	private void writeHeader() throws IOException {
		out.write("GIF89a".getBytes("US-ASCII"));
		writeShort(width);
		writeShort(height);
		out.write(0);     // no global colour table
		out.write(0);     // background
		out.write(0);     // aspect
		// The NETSCAPE2.0 application block with a loop count is written only for repeat 0 or
		// more; with -1 no block goes out.
		if (repeat >= 0) {
			out.write(0x21);
			out.write(0xff);
			out.write(11);
			out.write("NETSCAPE2.0".getBytes("US-ASCII"));
			out.write(3);
			out.write(1);
			writeShort(repeat);
			out.write(0);
		}
	}

	private void writeFrame(int[] palette, byte[] indexed) throws IOException {
		// graphic control: no transparency, no disposal, the frame delay
		out.write(0x21);
		out.write(0xf9);
		out.write(4);
		out.write(0);
		writeShort(delay);
		out.write(0);
		out.write(0);
		// image descriptor with a local table of 256 colours
		out.write(0x2c);
		writeShort(0);
		writeShort(0);
		writeShort(width);
		writeShort(height);
		// 0x80 marks a local colour table and 7 sets its size to 2^(7+1) = 256 entries, which the
		// loop below always writes in full, padding short palettes with black.
		out.write(0x80 | 7);
		for (int i = 0; i < 256; i++) {
			int c = i < palette.length ? palette[i] : 0;
			out.write(Color.red(c));
			out.write(Color.green(c));
			out.write(Color.blue(c));
		}
		if (lzw == null) {
			lzw = new LzwWriter();
		}
		lzw.encode(out, indexed);
	}

	private void writeShort(int v) throws IOException {
		out.write(v & 0xff);
		out.write((v >> 8) & 0xff);
	}

	private int[] makePalette(int[] pixels) {
		HashMap<Integer, Boolean> seen = new HashMap<Integer, Boolean>();
		for (int p : pixels) {
			// Counting stops at the 257th distinct RGB value (alpha is dropped), which is enough
			// to rule out the exact-colour path.
			if (seen.put(p & 0xffffff, Boolean.TRUE) == null && seen.size() > 256) {
				break;
			}
		}
		if (seen.size() <= 256) {
			int[] pal = new int[seen.size()];
			int i = 0;
			for (Integer c : seen.keySet()) {
				pal[i++] = c | 0xff000000;
			}
			return pal;
		}
		// Rounds up: 10,000 pixels with sample 10 give 1,000 samples, taken from pixels 0, 10, 20
		// and so on.
		int n = (pixels.length + sample - 1) / sample;
		int[] samples = new int[n];
		for (int i = 0, j = 0; j < n; i += sample, j++) {
			samples[j] = pixels[i] & 0xffffff;
		}
		List<int[]> boxes = new ArrayList<int[]>();   // {from, to} ranges of samples
		boxes.add(new int[] {0, n});
		while (boxes.size() < 256) {
			int best = -1, bestChannel = 0, bestRange = 0;
			for (int b = 0; b < boxes.size(); b++) {
				int[] box = boxes.get(b);
				if (box[1] - box[0] < 2) {
					continue;
				}
				for (int ch = 0; ch < 3; ch++) {
					int min = 255, max = 0;
					for (int i = box[0]; i < box[1]; i++) {
						int v = (samples[i] >> (16 - 8 * ch)) & 0xff;
						if (v < min) min = v;
						if (v > max) max = v;
					}
					// Because the test is a strict > and bestRange starts at 0, a box whose
					// samples are equal on every channel is never chosen. When no box is left to
					// split, best stays -1 and the palette can end with fewer than 256 entries.
					if (max - min > bestRange) {
						bestRange = max - min;
						best = b;
						bestChannel = ch;
					}
				}
			}
			if (best < 0) {
				break;
			}
			int[] box = boxes.remove(best);
			final int shift = 16 - 8 * bestChannel;
			Integer[] part = new Integer[box[1] - box[0]];
			for (int i = 0; i < part.length; i++) {
				part[i] = samples[box[0] + i];
			}
			// Sorting the box's slice on its widest channel and cutting at the middle splits it by
			// count, for example 7 samples into 3 and 4.
			Arrays.sort(part, (a, b) -> ((a >> shift) & 0xff) - ((b >> shift) & 0xff));
			for (int i = 0; i < part.length; i++) {
				samples[box[0] + i] = part[i];
			}
			int mid = box[0] + part.length / 2;
			boxes.add(new int[] {box[0], mid});
			boxes.add(new int[] {mid, box[1]});
		}
		int[] pal = new int[boxes.size()];
		for (int b = 0; b < boxes.size(); b++) {
			int[] box = boxes.get(b);
			long r = 0, g = 0, bl = 0;
			for (int i = box[0]; i < box[1]; i++) {
				r += (samples[i] >> 16) & 0xff;
				g += (samples[i] >> 8) & 0xff;
				bl += samples[i] & 0xff;
			}
			int cnt = Math.max(1, box[1] - box[0]);
			pal[b] = Color.rgb((int) (r / cnt), (int) (g / cnt), (int) (bl / cnt));
		}
		return pal;
	}

	private byte[] mapPixels(int[] pixels, int[] palette) {
		byte[] indexed = new byte[pixels.length];
		// Caches each distinct colour's nearest index, so the palette search runs once per colour
		// rather than once per pixel.
		HashMap<Integer, Integer> nearest = new HashMap<Integer, Integer>();
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i] & 0xffffff;
			Integer idx = nearest.get(p);
			if (idx == null) {
				int best = 0, bestDist = Integer.MAX_VALUE;
				for (int k = 0; k < palette.length; k++) {
					int dr = ((p >> 16) & 0xff) - Color.red(palette[k]);
					int dg = ((p >> 8) & 0xff) - Color.green(palette[k]);
					int db = (p & 0xff) - Color.blue(palette[k]);
					int d = dr * dr + dg * dg + db * db;
					if (d < bestDist) {
						bestDist = d;
						best = k;
					}
				}
				idx = best;
				nearest.put(p, idx);
			}
			// Indices above 127 become negative bytes, and the LZW encoder masks them back with &
			// 0xff.
			indexed[i] = (byte) (int) idx;
		}
		return indexed;
	}

	/** GIF LZW for 8-bit pixels: variable codes of 9 to 12 bits, a clear code when the table is full. */
	private static class LzwWriter {
		private static final int CLEAR = 256, EOI = 257, MAX_CODES = 4096;
		private OutputStream os;
		/**
		 * table maps (prefix << 8 | next byte) to its code, and since prefixes stay below 4096 the
		 * key stays under 4096 * 256. stamp records the generation that set each entry, so raising
		 * generation empties the table without clearing it.
		 */
		private final int[] table = new int[MAX_CODES * 256];
		private final int[] stamp = new int[MAX_CODES * 256];
		private int generation = 0;
		private int nextCode, codeSize;
		private int bitBuffer, bitCount;
		private final byte[] block = new byte[255];
		private int blockLen;

		void encode(OutputStream os, byte[] pixels) throws IOException {
			this.os = os;
			generation++;
			bitBuffer = 0;
			bitCount = 0;
			blockLen = 0;
			// Minimum code size 8 for 8-bit pixels, so CLEAR is 256, EOI is 257 and the first new
			// code is 258.
			os.write(8);
			codeSize = 9;
			nextCode = EOI + 1;
			emit(CLEAR);
			int prefix = pixels[0] & 0xff;
			for (int i = 1; i < pixels.length; i++) {
				int c = pixels[i] & 0xff;
				int key = (prefix << 8) | c;
				// The string prefix+c is already known in this generation, so it extends the
				// current match instead of emitting a code.
				if (stamp[key] == generation) {
					prefix = table[key];
					continue;
				}
				emit(prefix);
				if (nextCode < MAX_CODES) {
					table[key] = nextCode++;
					stamp[key] = generation;
				} else {
					// Once all 4096 codes are used, a CLEAR resets the dictionary and the code
					// width to 9 bits, and the unmatched byte starts a fresh string.
					emit(CLEAR);
					generation++;
					codeSize = 9;
					nextCode = EOI + 1;
				}
				prefix = c;
			}
			emit(prefix);
			emit(EOI);
			if (bitCount > 0) {
				put(bitBuffer & 0xff);
			}
			if (blockLen > 0) {
				flushBlock();
			}
			os.write(0);
		}

		private void emit(int code) throws IOException {
			bitBuffer |= code << bitCount;
			bitCount += codeSize;
			while (bitCount >= 8) {
				put(bitBuffer & 0xff);
				bitBuffer >>>= 8;
				bitCount -= 8;
			}
			// The width grows once the next code to assign no longer fits, up to a maximum of 12
			// bits.
			if (code != CLEAR && nextCode >= (1 << codeSize) && codeSize < 12) {
				codeSize++;
			}
		}

		private void put(int b) throws IOException {
			block[blockLen++] = (byte) b;
			if (blockLen == 255) {
				flushBlock();
			}
		}

		private void flushBlock() throws IOException {
			os.write(blockLen);
			os.write(block, 0, blockLen);
			blockLen = 0;
		}
	}
}
