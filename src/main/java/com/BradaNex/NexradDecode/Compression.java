package com.BradaNex.NexradDecode;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Compression of a Level III product body, chosen by its first bytes. bzip2 is the only one the
 * products use; anything else is passed through unchanged.
 */
public enum Compression {
	BZIP2,
	NONE;

	public static Compression getCompression(byte[] magic) {
		if (magic.length >= 3 && magic[0] == 'B' && magic[1] == 'Z' && magic[2] == 'h')
			return BZIP2;
		return NONE;
	}

	public InputStream decompress(InputStream in) throws IOException {
		if (this == BZIP2)
			return new BZip2CompressorInputStream(in);
		return in;
	}
}
