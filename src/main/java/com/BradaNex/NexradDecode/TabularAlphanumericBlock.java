/*
 * Reads a tabular alphanumeric block from a radar product and saves its text pages to a file on
 * external storage. decodeTAB checks the block ID, then reads the embedded message header and
 * product description in sequence, each advancing the shared file pointer by a fixed size. The
 * page reader then writes each text line out. The product description must be read first because
 * it sets volumeScanNumber, which forms part of the output filename.
 */
package com.BradaNex.NexradDecode;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Locale;

public class TabularAlphanumericBlock {
	
	private static String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/PYKL3Radar/radarData";
	private static String LOG_TAG = TabularAlphanumericBlock.class.getSimpleName();
	private String currentSelectedRadar;

	private DecodeL3Header l3h;
	
	private boolean verbose = false;
	String filename;
	short volumeScanNumber;
	
	/**
	 * Errors are logged and swallowed, so the caller gets no signal when the block is missing or
	 * malformed. A block ID other than 3 stops decoding after the first four bytes.
	 */
	public void decodeTAB(RandomAccessFile raf, String csr, DecodeL3Header l3){
		int bytesread=0;
		currentSelectedRadar = csr;
		l3h=l3;
		try {	
			raf.readShort();
			short blockID =raf.readShort();
			if(blockID!=3){
				Log.e(LOG_TAG,"Invalid Block ID Found "+blockID);
			} else {
				// length of block 
				raf.readInt();
			// The header readers return their fixed sizes, 18 and 102 bytes, even when reading
			// failed part way.
			bytesread=(int) ReadMessageHeaderBlock(raf);
			bytesread+=ReadProductDescriptionBlock(raf);
			bytesread+=ReadGraphicProductMessage(raf);
			}
			
		} catch (Exception e) {
			Log.e(LOG_TAG,"Exception found in decodeTab "+e.toString());
			e.printStackTrace();
		}
		
	}


	private long ReadGraphicProductMessage(RandomAccessFile raf ){
		BufferedWriter out = null;
		try {
			// The name combines radar, product code and two-digit volume scan; for example, KGSP,
			// 94 and 5 give .../KGSP.94.05.txt. An existing file of that name is overwritten.
			filename=String.format(Locale.US,"%s/%s.%d.%02d.txt",filePath,currentSelectedRadar,l3h.pcode,volumeScanNumber);
			FileWriter fstream = new FileWriter(filename);
			out = new BufferedWriter(fstream);

			short DividerShort = raf.readShort();
			if(DividerShort!=-1){
				Log.e(LOG_TAG,"Error in ReadGraphicProductMessage Block Divider");
				out.close();
				return 2;
			} 
			// Each page is a run of lines, each prefixed by a halfword character count, and ends
			// with a -1 count.
			int numberOfPages = raf.readShort();
			
			for (int p=0;p<numberOfPages;p++){
				int numberOfCharacters=0;
				boolean moreTextToRead=true;
				while (moreTextToRead){
					numberOfCharacters=raf.readShort();
					if(numberOfCharacters==-1){
						moreTextToRead=false;
					} else {
						String buffer="";
						for (int c=0; c<numberOfCharacters;c++ ) {
							byte data=raf.readByte();
							// Each byte is cast straight to char, so only ASCII text maps
							// directly; bytes above 127 sign-extend to chars from U+FF80 upward.
							buffer=buffer+(char)data;
						}
					
						out.write(buffer+"\n");
						if(verbose) Log.d(LOG_TAG,buffer);
					}
				}
								
			} //End page
			
			out.close();
		} catch (Exception e){
			Log.e(LOG_TAG,"Error in Second Product Description Block "+e.toString());
			if (out != null) {
				try { out.close(); } catch (Exception ce) { }
			}
			e.printStackTrace();
		}
		// Returns 2 only for a missing divider; success and exceptions both return 0.
		return 0;
	}


	/**
	 * Reads the fields in order to advance past the block, and keeps only volumeScanNumber. The
	 * sizes add up to 34 bytes through product_time, then 22 halfwords (44), 2 bytes, 3 ints (12)
	 * and 5 halfwords (10), giving 102.
	 */
	private long ReadProductDescriptionBlock(RandomAccessFile raf){
		try {
		int version = raf.readShort();
		double latP = (raf.readInt() / 1000.0);		//Latitude of Radar
		double lngP = (raf.readInt() / 1000.0);		//Longitude of Radar
		raf.readShort(); // radar height
		int product_code=raf.readShort();
		int operational_mode=raf.readShort();
		int vcp=raf.readShort();
		int sequence_number=raf.readShort();
		volumeScanNumber=raf.readShort();
		int volume_scan_date=raf.readShort();
		int volume_scan_time=raf.readInt();
		int product_date=raf.readShort();
		int product_time=raf.readInt();
		short t_P1_elev=raf.readShort();
		short t_P1_wavelength=raf.readShort();
		short tovflow=raf.readShort(); //Tangetial velocity over flow
		short tncells=raf.readShort(); //number of cells
		short t_snr_correction=raf.readShort();
		short t_vcp_elev_cnt=raf.readShort(); 
		short effective_product_code_version=raf.readShort();
		short block_version_symbology_block=raf.readShort();
		short block_version_graphic_block=raf.readShort();
		short offset_symbology=raf.readShort();
		short offset_graphics=raf.readShort();
		short offset_geo_alert=raf.readShort();
		short summary_block_version=raf.readShort();
		short additional_GPs=raf.readShort();
		short h_version_gen_software=raf.readShort();
		short h_mrpg_version=raf.readShort();
		short h_reserved=raf.readShort();
		short verison_number_ICD=raf.readShort();
		short verison_number_ORPGBL=raf.readShort();
		short verison_number_ORPGBFLOD=raf.readShort();
		short issue_number_ICD=raf.readShort();
		short issue_number_ORPGBL=raf.readShort();
		
		byte month_issue_number_ORPGBFLOD=raf.readByte();
		byte month_issue_number_ORPGBFLOD_year=raf.readByte();
		int date_GenerationCurrentBuild=raf.readInt();
		int time_GenerationCurrentBuild=raf.readInt();
		int get_nws_current_build_date=raf.readInt();
		// remaining halfwords of the 102-byte block
		for (int i=0;i<5;i++) raf.readShort();
	
		} catch (Exception e){
			Log.e(LOG_TAG,"Error in Second Product Description Block "+e.toString());
			e.printStackTrace();
		}
		
		// Reported as 102 even when an exception stopped reading early, so the file pointer may
		// lag behind that count.
		return 102;
	}
	
	/**
	 * Consumes the message header: two halfwords, two ints and three halfwords, 2+2+4+4+2+2+2 = 18
	 * bytes, keeping none of the values.
	 */
	private long ReadMessageHeaderBlock(RandomAccessFile raf){
	
		try {
			short MessageType=raf.readShort();
			short messageDate=raf.readShort();
			int messageTime=raf.readInt();
			int messageLengthBytes=raf.readInt();
			short sourceID=raf.readShort();
			short destinationID=raf.readShort();
			short nbrOfBlocks=raf.readShort();
		} catch (Exception e){
			Log.e(LOG_TAG,"Error in Second Message Header Block "+e.toString());
			e.printStackTrace();
		}
		
		return 18;
	}
		
}
