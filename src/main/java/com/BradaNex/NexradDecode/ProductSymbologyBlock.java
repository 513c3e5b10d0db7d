/*
 * Finds and reads the product symbology block of a radar product, using the position and
 * compression flag from a decoded L3 header. If the header marks the product as compressed, the
 * rest of the file is decompressed into memory, and parsing continues on that in-memory copy. The
 * block header is then read. For a normal symbology block, each data layer is passed to
 * DataDisplayPackets, which draws into the supplied Bitmap.
 */
package com.BradaNex.NexradDecode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.BradaNex.RadarEngine.colorPallete;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProductSymbologyBlock {
	
	
	private static final String LOG_TAG = ProductSymbologyBlock.class.getSimpleName();
	private boolean verbose=false;
	int[] lengthOfDataLayer;
	int lengthOfBlock = 0;
	int lengthOfPage = 0;
	int numberOfLayers = 0;
	int numberOfPages = 0;
	long offset;
	colorPallete cpal;
	/**
	 * Static, so every instance shares the context given to the most recently constructed one.
	 * ProductSymbology passes this field to DataDisplayPackets, not the context parameter of
	 * decodeProductSymbologyBlock.
	 */
	private static Context context;
	
	public ProductSymbologyBlock(Context c){
		context = c;
	}


	public boolean decodeProductSymbologyBlock(RandomAccessFile raf, DecodeL3Header l3h, Bitmap b, Context context, RadarOptions ro) throws IOException{
		// The header stores the offset in two-byte halfwords, so an offset of 60 seeks to byte
		// 120.
		raf.seek(l3h.symbologyBlockOffset*2);
				
		boolean compressed = productCompressed(l3h);		
		// Builds a 32-bit size from two 16-bit halves; for example, 1 and 0x2000 give 65536 + 8192
		// = 73728. A high half of 0x8000 or more overflows int to a negative value, which the
		// check below rejects.
		int uncompressedDataSize = ( (l3h.productSpecific[8] & 0xFFFF) * 65536 + (l3h.productSpecific[9] & 0xFFFF));		
		
		if(verbose) Log.d(LOG_TAG,"DecodePSB RAF SIZE="+raf.length()+" UncompressedDataSize="+uncompressedDataSize+" File Position "+raf.getFilePointer());
		long starttime = System.currentTimeMillis();
		if (compressed){
			if (uncompressedDataSize < 0) {
				throw new IOException("Invalid uncompressed data size " + uncompressedDataSize);
			}
			byte[] magic = new byte[3];
			raf.read(magic);	
			Compression compression = Compression.getCompression(magic);
			raf.skipBytes(-3); // put file pointer back to where it was
			// Everything from the block start to end of file is treated as compressed data. The
			// original file is closed once it is buffered, so all later reads go through the
			// replacement raf.
			long compressedFileSize = (raf.length()-raf.getFilePointer());
			byte[] buf = new byte[(int)compressedFileSize];
			raf.read(buf);
			raf.close();
			
			InputStream decompStream = compression.decompress(new ByteArrayInputStream(buf));
			ByteArrayOutputStream decompBytes = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int remaining = uncompressedDataSize;
			int n;
			// Reads at most uncompressedDataSize bytes; if the stream ends first, the loop stops
			// and radarData is shorter.
			while (remaining > 0 && (n = decompStream.read(chunk, 0, Math.min(chunk.length, remaining))) != -1) {
				decompBytes.write(chunk, 0, n);
				remaining -= n;
			}
			byte[] radarData = decompBytes.toByteArray();
			raf = new InMemoryRandomAccessFile("DECOMP_NIDS_DATA", radarData);
			raf.order(0);
			raf.seek(0);
			
			if(verbose) Log.v(LOG_TAG,"Compressed Size "+buf.length+" Decompressed size "+radarData.length);

		} // end decompression 

		if(verbose) Log.v(LOG_TAG,"Decompression completed in "+(System.currentTimeMillis()-starttime)+" ms");


		// Block header: a divider halfword, a block ID halfword and a four-byte length, read from
		// the start of the possibly decompressed data.
		raf.readShort();// Divider, usually -1
		int blockid = raf.readShort(); // Block ID
		lengthOfBlock = raf.readInt(); // Length of block
		
			switch (blockid) {
			case 1: // Normal Symbology Block
					numberOfLayers = raf.readShort();
									
					for (int layer = 0; layer < numberOfLayers; layer++) {
						ProductSymbology(raf, l3h, b, layer,ro);	
					}	
					break;
			case 2: // Graphic Symbology Block
					numberOfPages = raf.readShort();
					// Only the page count is consumed; the pages themselves are not parsed.
					Log.w(LOG_TAG,"Unhandled Graphic Block");
								
					break;
			case 3: // Tabular Alpha Block
					Log.w(LOG_TAG,"Unhandled Tabluar Alpha Block");
					break;
			}
			
						
						
		// Returns false on every path, so the result cannot tell a caller whether decoding
		// succeeded.
		return false;
	}

	private boolean ProductSymbology(RandomAccessFile raf, DecodeL3Header l3h, Bitmap b, int index,RadarOptions ro) throws IOException{
		while(raf.readShort() != -1); // Skip ahead to the -1 layer divider
		int lengthOfDataLayer = raf.readInt();
		
		if(verbose)	Log.d(LOG_TAG,"ProductSymbology layer "+index+" Length of DataLayer "+lengthOfDataLayer);
		DataDisplayPackets ddp = new DataDisplayPackets(context);
		ddp.decodeDataDisplayPacket(raf,l3h,b,lengthOfDataLayer,ro);

		return false;
	}
	
	private boolean productCompressed(DecodeL3Header l3h) {
		return (l3h.productSpecific[7] == 1);
	}
	

	
}
