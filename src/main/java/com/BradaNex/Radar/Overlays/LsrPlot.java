/*
 * Downloads a semicolon-delimited storm report feed to a work file, parses each line into an
 * LSRData record, and writes the records into the "LSR" SQLite table in one transaction, then
 * deletes rows older than 48 hours. UpdateView reads the unexpired rows inside a box around the
 * pan center, projects each one to screen pixels, and stores the results in parallel arrays.
 * drawIcon then draws those positions with per-type textures cut from a sprite sheet, using the
 * OES draw-texture extension. getClosest answers a location query with a colon-joined description
 * of the nearest row, or "NONE". The BUSY flag is shared by downloading and texture loading, and
 * okToPlot stays false while data is being rebuilt.
 */
package com.BradaNex.Radar.Overlays;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.util.Log;

import com.BradaNex.Internet.PYKFile;
import com.BradaNex.Radar.DataStructures.LSRData;
import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.CoordinateConversion;
import com.BradaNex.Radar.Full.ExternalFileManager;
import com.BradaNex.Radar.Full.Projector;
import com.BradaNex.Radar.Full.Tools;
import com.BradaNex.Sql.SqlManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class LsrPlot {
	final static String LOG_TAG=LsrPlot.class.getSimpleName();
	/**
	 * Caps the UpdateView query box at this many degrees from the radar position, whatever the pan
	 * center.
	 */
	private static float degreeLimit = 4.0f;
	/**
	 * Relative to Constants.appPath; WRKFILE holds the same full path for the parser.
	 */
	private static String filename="tmp/lsr.txt";
	/**
	 * Screen pixel positions of the icon corners, rebuilt by UpdateView and indexed in step with
	 * itemType and inView.
	 */
	private short[] ICONx;
	private short[] ICONy;
	private int LSRCount;
	/**
	 * Shared guard: DownloadAndProcess and loadGLTexture each return early while the other holds
	 * it.
	 */
	private boolean BUSY;
	private boolean cleanTextures;
	private Location radarLocation;
	private int screenHeight;
	private int screenWidth;
	private boolean verbose=false;
	public float SIZE=4.0f;

	/**
	 * Row count of the latest UpdateView query, which is also the length of the per-report arrays.
	 */
	private int numLsrs = 0;
	private float[] lats;
	private float[] lons;
	private int[] itemType;
	/**
	 * UpdateView sets every entry true, and drawIcon draws only the true entries.
	 */
	private boolean[] inView;
	/**
	 * Static, so every instance uses the database handed to the most recently constructed one.
	 */
	private static SqlManager sql;	
	/**
	 * Slots 0-3 hold the homogeneous input point for the projector, and slots 4-7 receive the
	 * projected result.
	 */
	private	float[] mScratch=new float[8];
	private int drawWidth;
	private int drawHeight;
	/**
	 * Crop rectangle for GL_TEXTURE_CROP_RECT_OES as x, y, width, height.
	 */
	private int []cropRect=new int[4];
	private static final int rowWidth=32;
	private static final int rowHeight=32;
	private static final float icon_sizing_factor=0.6f;
	/**
	 * Hours; rows issued earlier than now minus this are left out of both UpdateView and
	 * getClosest queries.
	 */
	public int lsr_expiration_time=6;
	private int LsrCount=0;
	/**
	 * Half-width in degrees of the search box. UpdateView recomputes it from zoom, and getClosest
	 * reuses the latest value.
	 */
	private float proximityDegrees=4.0f;
	public boolean okToPlot=false;
	/**
	 * GL texture ids indexed by the type number from TypeLookup; loadGLTexture fills slot
	 * c+r*columns.
	 */
	private int[] textures=new int[41];
	public boolean FEATURE_ENABLED=false;
	public String currentSelectedRadar="";
	private boolean texturesLoaded=false;
	private boolean texturesLoading=false;
	private String LSR_KEY="";
	/**
	 * 1 or 2 selects both the feed URL and the sprite sheet; any other value gives no URL and no
	 * textures.
	 */
	private int LSR_PROVIDER=0;
	public float usericonsize=1.0f;
	public float autoiconsize=1.0f;
	private float display_density;
	private String WRKFILE;
	private Context mContext;
	
	static final String ahtexturename="lsr.png";
	static final String pykllsrtexturename="pykl3lsr.png";
		
	public LsrPlot(Context context,float size,SqlManager db,float density) {
		display_density=density;
		sql=db;
		if(verbose)
			Log.d(LOG_TAG,"Initialize "+LOG_TAG);		
		
		WRKFILE=Constants.appPath+filename;
		SIZE=size;
		mContext=context;
		
		//X,Y,width,height
		cropRect[0]=0;
		// The crop starts at v=32 with a height of -32, so each 32x32 icon texture is read with a
		// vertical flip to match bitmap row order.
		cropRect[1]=32;
		cropRect[2]=rowWidth;
		cropRect[3]=-rowHeight;	
		
		// Icons are drawn at 60% of the 32-pixel cell, scaled by density; at density 2.0 that is
		// (int)(32*2*0.6)=38 pixels. The height is negated back to positive from cropRect[3].
		drawWidth=(int)((float)cropRect[2]*display_density*icon_sizing_factor);
		drawHeight=(int)((float)-cropRect[3]*display_density*icon_sizing_factor);		
	}
	public void setVerbose(boolean v) {
		verbose=v;
	}
	public void ResetTextures() {
		cleanTextures=true;
	}
	/**
	 * Hides the icons until UpdateView or a parse sets okToPlot again, and resets the parsed-row
	 * count.
	 */
	public void ClearVbb() {
		okToPlot=false;
		LsrCount=0;		
	}
	/**
	 * The key is placed into the URL path that DownloadAndProcess builds.
	 */
	public void SetDataProvider(int provider,String key) {
		if(verbose)
			Log.d(LOG_TAG,"Set LSR KEY with provider="+provider);
		LSR_PROVIDER=provider;
		LSR_KEY=key;
	}
	public int GetDataProvider() {
		return LSR_PROVIDER;
	}
	/**
	 * Blocking download followed by a parse. Its caller is expected to run it off the render
	 * thread, since the work is network and SQL.
	 */
	public void DownloadAndProcess(ExternalFileManager fmm,Location radarLoc) {
		// BUSY is also held while loadGLTexture runs, so a download request during texture loading
		// is dropped rather than queued.
		if(BUSY) {
			if(verbose)
				Log.d(LOG_TAG,"BUSY....");
			return;
		}			
		BUSY=true;

		radarLocation=radarLoc;

		if(verbose)
			Log.i(LOG_TAG,"LSR Downloading (http+files)");
		
		String url=null;
		// Removing the previous file means a stale copy from an earlier run is not parsed again if
		// this download writes nothing.
		File file=new File(Constants.appPath+filename);
		file.delete();

		if(LSR_PROVIDER==2) {
			url="http://lsr-feed.example/feeds/"+LSR_KEY+"/lsr.php";
		}
		if(LSR_PROVIDER==1) {
			url="http://data.example/"+LSR_KEY+"/cw_mobile/lsrs.txt";
		}

		if(verbose)
			Log.i(LOG_TAG,"Retrieve LSR feed for provider "+LSR_PROVIDER);		
		new PYKFile().getFile(mContext,url,Constants.appPath+filename);					
		File filecheck = new File(WRKFILE);
        
		// The parse runs only when the work file exists after the download call.
		if(filecheck.exists()) {
			Lsr2Sql(); 
		}
		else
			Log.d(LOG_TAG,"File did not exist!!!");

		BUSY=false;
	}
	/**
	 * Re-parses the existing work file with a new radar location, without downloading. Unlike
	 * DownloadAndProcess, it does not check BUSY.
	 */
	public void Process(Location radarLoc) {
		radarLocation=radarLoc;
		Log.i(LOG_TAG,"LSR FILE Updating Files only");
		initParams();
	}
		
	public void initParams() {
		if(radarLocation!=null)
			Lsr2Sql();  
	}
	
	/**
	 * Parses the work file into the LSR table. It needs radarLocation, because each row also
	 * stores GL coordinates relative to the radar.
	 */
	private void Lsr2Sql() {	
		if(radarLocation != null) {
			
			if(verbose)
				Log.d(LOG_TAG,"Parse File "+filename+" at position "+radarLocation.getLatitude()+"/"+radarLocation.getLongitude());
			BufferedReader bufRdr;
			ClearVbb();
			// One LSRData is reused for every line. Fields 4-9 are reset to "" when missing, but
			// item number, type and epoch keep the previous line's values if a line is shorter.
			LSRData lsrdat=new LSRData();
			okToPlot=false;
			LsrCount=0;
			CoordinateConversion cc = new CoordinateConversion();
			
			if(Tools.DoesFileExist(WRKFILE)) {
				bufRdr = null;
				
				try {
					// If opening fails, bufRdr stays null. The first readLine then throws, and the
					// outer catch ends the transaction without marking it successful.
					bufRdr = new BufferedReader(new FileReader(WRKFILE),16384);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
					Log.e(LOG_TAG,"Error Opening LSR Info File");
				}

				String line=null;
				try {
					// All inserts share one transaction. Any early return below skips
					// setTransactionSuccessful, so the finally block's endTransaction rolls back
					// every row inserted so far, and okToPlot and cleanLSR are skipped.
					sql.db.beginTransaction();
					while ((line = bufRdr.readLine()) != null) {	
						
						//parse fields
						if((line!=null)&&(line.length()>0) ) {
							
							// Field layout: 0 item number, 1 type text, 2 issue epoch in seconds,
							// 3 "lat,lon", 4 magnitude, 5 city, 6 county, 7 state, 8 source, 9
							// remarks. For example, "7;HAIL;<epoch>;35.2,-97.4;1.00 INCH" gives
							// item 7, type 6, lat 35.2, lon -97.4, and empty city through remarks.
							if((!line.startsWith("NONE"))&&(!line.startsWith(";"))){  // NONE or ; means no data found
								String[] results=Tools.BreakPacket(line,";");

								try {
									if(results.length>=1)
										lsrdat.itemNumber=Integer.parseInt(results[0].trim());
									
									if(results.length>=2) {
										lsrdat.itemType=TypeLookup(results[1]);
										lsrdat.type=results[1];
									}

									if(results.length>=3)
										lsrdat.issueEpoch=Long.parseLong(results[2].trim());
									
									if(results.length>=5)
										lsrdat.magnitude=results[4];
									else 
										lsrdat.magnitude="";
									
									if(results.length>=6)
										lsrdat.city=results[5];
									else
										lsrdat.city="";
									
									if(results.length>=7)
										lsrdat.county=results[6];
									else
										lsrdat.county="";
									
									if(results.length>=8)
										lsrdat.state=results[7];
									else
										lsrdat.state="";
									
									if(results.length>=9)
										lsrdat.source=results[8];
									else
										lsrdat.source="";
									
									if(results.length>=10)
										lsrdat.remarks=results[9];
									else
										lsrdat.remarks="";	
									
								} catch (Exception e) {
									e.printStackTrace();
									Log.e(LOG_TAG,line);
									Log.e(LOG_TAG,"LsrCount="+LsrCount);
									Log.e(LOG_TAG,"Error breaking out first level parsing");
									Log.e(LOG_TAG,"Item "+lsrdat.itemNumber+ " - "+results[0]);
									Log.e(LOG_TAG,"Type "+lsrdat.itemType+ " - "+results[1]);
									Log.e(LOG_TAG,"Epoch "+lsrdat.issueEpoch+ " - "+results[2]);
									Log.e(LOG_TAG,"Mag "+lsrdat.magnitude);
									Log.e(LOG_TAG,"City "+lsrdat.city);
									Log.e(LOG_TAG,"County "+lsrdat.county);
									Log.e(LOG_TAG,"State "+lsrdat.state);
									Log.e(LOG_TAG,"Source "+lsrdat.source);
									Log.e(LOG_TAG,"Remarks "+lsrdat.remarks);
									return;
								}	

								
								// A line with fewer than four fields throws here, outside the
								// inner catches, so the outer catch ends the batch and the
								// transaction rolls back.
								String[] positions=Tools.BreakPacket(results[3],",");
								try {
									float lat=Float.parseFloat(positions[0].trim());  //lat
									float lon=Float.parseFloat(positions[1].trim());  //lon
								
									try {
										lsrdat.lat=lat;
										lsrdat.lon=lon;
										// The GL x/y pair is stored swapped, the same swap
										// UpdateView applies before projecting.
										CoordinateConversion.XYLOC xy=cc.latLonToGl(radarLocation.getLatitude(),radarLocation.getLongitude(),lat,lon);
										lsrdat.ICONx=xy.y;
										lsrdat.ICONy=xy.x;

										if(verbose)
											Log.d(LOG_TAG,"***Type="+lsrdat.itemType+" NUM="+lsrdat.itemNumber+" MAG="+lsrdat.magnitude+" City "+lsrdat.city+"/"+lsrdat.state+"/"+lsrdat.source+"/"+lsrdat.remarks);
										// SQLiteDatabase.replace deletes any row that conflicts on
										// a unique constraint and then inserts, so a re-downloaded
										// report overwrites its earlier copy.
										InsertLsrIntoSql(lsrdat);										
										LsrCount++;
									} catch (Exception e) {
										Log.e(LOG_TAG,"EXCEPTION "+e.toString());
										e.printStackTrace();
									}
								} catch (Exception e) {
									Log.e(LOG_TAG,"Error parsing latlon");
									Log.d(LOG_TAG,"Positions line="+results[3]);
									if(positions.length>1&&positions[0]!=null&&positions[1]!=null)
										Log.d(LOG_TAG,"Values="+positions[0]+" AND "+positions[1]);
									e.printStackTrace();
								}
							}
							else {
								if(verbose)
									Log.d(LOG_TAG,"NO LSR INFO FOUND");
								// A "NONE" or ";" line anywhere means no data. The return here
								// also discards any rows already inserted in this batch.
								return;
							}
						}
						else {
							// An empty line ends reading normally, so the rows read before it are
							// committed.
							break;
						}					
					}
					sql.db.setTransactionSuccessful();
				}
				catch(Exception e) {
					e.printStackTrace();
					Log.e(LOG_TAG,"Exception IN:"+line);
					Log.e(LOG_TAG,"Exception "+e.toString());
				}
				finally {
					sql.db.endTransaction();
					try{
						if(bufRdr!=null)
							bufRdr.close();
					}catch (IOException e) {
						e.printStackTrace();
					}
				}
	
								
				if(verbose)
					Log.i(LOG_TAG,"ParseFile LSR Completed-Entries="+LsrCount);
				
				// The cleanup cutoff below is now minus 48*3600 = 172800 seconds, independent of
				// lsr_expiration_time.
				okToPlot=true;
				
				//clean stale entries
				cleanLSR((System.currentTimeMillis()/1000)-(48*3600));
			
				
			}		
		} //radarlocation !=null
	}
	
	/**
	 * Deletes rows whose issueEpoch, in seconds, is at or before epochtime. For example, a cutoff
	 * of 1000 removes rows with epoch 1000 and earlier. A delete failure, such as the table not
	 * existing yet, is only logged.
	 */
	public void cleanLSR(long epochtime) {
		String query=String.format(Locale.US,"issueEpoch <= %d",epochtime);
		if(verbose)
			Log.d(LOG_TAG,"Removing entries older than "+epochtime);
			
		try{
			sql.db.delete("LSR",query,null);
		}catch (Exception e) {
			Log.e(LOG_TAG,"No LSR table found");
			e.printStackTrace();
		}
	}
		/**
		 * Maps the record onto the LSR table columns and writes it with replace. A return value of
		 * -1 from replace means the row was not written.
		 */
		private void InsertLsrIntoSql(LSRData lsrdat) {
			long ret;	
			ContentValues cv=new ContentValues();
			
			
			cv.put("issueEpoch",lsrdat.issueEpoch);
			cv.put("city",lsrdat.city);
			cv.put("county",lsrdat.county);
			cv.put("magnitude",lsrdat.magnitude);
			cv.put("remarks",lsrdat.remarks);
			cv.put("source",lsrdat.source);
			cv.put("state",lsrdat.state);
			cv.put("type",lsrdat.type);
			cv.put("iconx",lsrdat.ICONx);
			cv.put("icony",lsrdat.ICONy);
			cv.put("itemNumber",lsrdat.itemNumber);
			cv.put("itemtype",lsrdat.itemType);
			cv.put("lat",lsrdat.lat);
			cv.put("lon",lsrdat.lon);
			cv.put("type",lsrdat.type);
			
			try {
				ret=sql.db.replace("LSR",null,cv);				
				if(ret==-1)
					Log.e(LOG_TAG,"Error inserting Entry!!!");
				else
					if(verbose)
						Log.d(LOG_TAG,"Inserted entry "+ret);
			}catch(Exception e) {
				e.printStackTrace();
				Log.e(LOG_TAG,"Error "+e.toString());
			}
			cv.clear();			
		}	
	
		/**
		 * The distance is a Manhattan sum in degrees, |dlat|+|dlon|, ordered ascending with limit
		 * 1, so at most one row is read. The box and the expiry filter cut the candidates first.
		 */
		public String getClosest(Location loc,float tolerance) {
			String query;
			String result="NONE";
			RectF rec=new RectF();
			Cursor cur=null;
			float distance=0.0f;
			LSRData lsrdat=new LSRData();
				
			rec.top=(float)(loc.getLatitude()+proximityDegrees);
			rec.bottom=(float)(loc.getLatitude()-proximityDegrees);
			rec.left=(float)(loc.getLongitude()-proximityDegrees);
			rec.right=(float)(loc.getLongitude()+proximityDegrees);
			
			// Expiry is in epoch seconds: now minus lsr_expiration_time hours, for example 6*3600
			// = 21600 seconds back.
			long expiryepoch=(System.currentTimeMillis()/1000L)-(lsr_expiration_time*3600);
			
			query=String.format(Locale.US,"select *,(abs(lat-(%f))+abs(lon-(%f))) as distance from LSR where lat > %.3f and lat < %.3f and lon > %.3f and lon < %.3f and issueEpoch > %d order by distance asc limit 1",
					loc.getLatitude(),loc.getLongitude(),
					rec.bottom,rec.top,rec.left,rec.right,expiryepoch);			
			
		
			// A closed database yields "NONE" instead of an exception from rawQuery.
			if(!sql.db.isOpen())
				return "NONE";
			
			cur=null;
			try {
				cur = sql.db.rawQuery(query,new String[]{});
			}catch(Exception e) {
				Log.e(LOG_TAG,"Error in query:"+query);
					try{
						cur.close();
					}catch (Exception ex) {
						ex.printStackTrace();
					}
				e.printStackTrace();
			}
			
			if(cur==null)
				return "NONE";
			
			if(cur.getCount()==0) {
				try{
					cur.close();
				}catch (Exception e) {
					e.printStackTrace();
				}
				return "NONE";
			}
			
			try {
				// Because of limit 1, this loop runs at most once, and lsrdat keeps the nearest
				// row.
				while (cur.moveToNext()) {
					lsrdat.itemType=cur.getInt(cur.getColumnIndex("itemType"));
					lsrdat.lat=Float.parseFloat(cur.getString(cur.getColumnIndex("lat")).trim());
					lsrdat.lon=Float.parseFloat(cur.getString(cur.getColumnIndex("lon")).trim());
					lsrdat.magnitude=cur.getString(cur.getColumnIndex("magnitude"));
					lsrdat.remarks=cur.getString(cur.getColumnIndex("remarks"));
					lsrdat.source=cur.getString(cur.getColumnIndex("source"));
					lsrdat.city=cur.getString(cur.getColumnIndex("city"));
					lsrdat.state=cur.getString(cur.getColumnIndex("state"));
					lsrdat.county=cur.getString(cur.getColumnIndex("county"));
					lsrdat.type=cur.getString(cur.getColumnIndex("type"));
					lsrdat.itemNumber=cur.getInt(cur.getColumnIndex("itemNumber"));
					lsrdat.issueEpoch=cur.getLong(cur.getColumnIndex("issueEpoch"));
					distance=Float.parseFloat(cur.getString(cur.getColumnIndex("distance")).trim());	
				}				
			}catch(Exception e) {
				e.printStackTrace();
				Log.e(LOG_TAG,"LSR Count"+numLsrs+" lengths "+itemType.length+"/"+lats.length+"/"+lons.length+"/");
			}				
			try {
				cur.close();
			}catch (Exception e) {
				e.printStackTrace();
			}

			// Null columns become "", and the literal text "NULL" becomes "N/A", except magnitude,
			// which becomes "" so the display shows no value.
			if(lsrdat.magnitude==null)
				lsrdat.magnitude="";
			if(lsrdat.magnitude.equals("NULL"))
				lsrdat.magnitude="";
			
			if(lsrdat.remarks==null)
				lsrdat.remarks="";
			if(lsrdat.remarks.equals("NULL"))
				lsrdat.remarks="N/A";
			
			if(lsrdat.source==null)
				lsrdat.source="";
			if(lsrdat.source.equals("NULL"))
				lsrdat.source="N/A";
		
			if(lsrdat.city==null)
				lsrdat.city="";
			if(lsrdat.city.equals("NULL"))
				lsrdat.city="N/A";
					
			if(lsrdat.state==null)
				lsrdat.state="";
			if(lsrdat.state.equals("NULL"))
				lsrdat.state="N/A";
			
			if(lsrdat.county==null)
				lsrdat.county="";
			if(lsrdat.county.equals("NULL"))
				lsrdat.county="N/A";	

			
			// Output order: type:magnitude:itemNumber:issueEpoch:city:county:state:remarks:source.
			// Callers split on colons.
			result=String.format(Locale.US,"%s:%s:%d:%d:%s:%s:%s:%s:%s",
					lsrdat.type,lsrdat.magnitude,lsrdat.itemNumber,lsrdat.issueEpoch,lsrdat.city,lsrdat.county,lsrdat.state,lsrdat.remarks,lsrdat.source);
				
			if(verbose)
				Log.d(LOG_TAG,"Result="+result);
			
			//degrees to nautical miles, then to feet, then to meters
			distance=60.0f*distance*6076.12f/3.281f;
			
			
			//convert to screen distance
			tolerance=(float)(tolerance*display_density);
			
			// For example, a degree distance of 0.01 gives 60*0.01*6076.12/3.281 ≈ 1111. With
			// tolerance 500 at density 2.0 the limit is 1000, so the result becomes "NONE".
			if(distance>tolerance)
				result="NONE";
			else {
				if(verbose)
					Log.i(LOG_TAG,"Distance = "+distance +"  Tolerance="+tolerance+" Returning "+result);
			}
			
				
		cur=null;
		return result;
		}
	

	/**
	   * Returns x,y texture positions for selected lookup
	   * @param lookup position in texture
	   * @return   x,y coordinates
	   */

		private float[] texturePositionLookup(int lookup) {
			float[] texturecoords=new float[8];		
			float iconwidth=30.0f;
			float iconheight=30.0f;
			float left,right;
			float top,bottom;
		
			// Cells are 30 pixels on a 256-pixel atlas, 8 per row. Lookup 10 gives column 1 and
			// row 1, so left=30/256, right=60/256, top=30/256, bottom=60/256.
			float iconcolumn=lookup%8-1;
			float iconrow=lookup/8;
	
			//Normalize x,y to 0-1 size
			left=(float)(iconcolumn*iconwidth)/256.0f;
			right=(float)(iconcolumn*iconwidth+iconwidth)/256.0f;
			top=(float)(iconrow*iconheight)/256.0f;
			bottom=(float)(iconrow*iconheight+iconheight)/256.0f;
			
			//now store in the texture coordinate array
			//Top Left
			texturecoords[0]=left;
			texturecoords[1]=bottom;
			
			//Bottom Left
			texturecoords[2]=left;
			texturecoords[3]=top;
			
			//Top Right
			texturecoords[4]=right;	
			texturecoords[5]=bottom;	
			
			//Bottom Right
			texturecoords[6]=right;
			texturecoords[7]=top;
			return texturecoords;	
		}

		/**
		 * Maps the feed's exact, case-sensitive type text to a texture slot. Checks run top to
		 * bottom and the first match returns, so several types share a slot (for example, HEAVY
		 * SNOW and BLIZZARD both give 18). Any unmatched text gives 13, the same as UNKNOWN. All
		 * returned values stay below the 41 slots in textures.
		 */
		private int TypeLookup(String value) {
	        int type=13;  		
			if (value.equals("TORNADO"))
				return 0;
			if (value.equals("FUNNEL CLOUD"))
				return 1;
			if (value.equals("WATER SPOUT"))
				return 2;
			if (value.equals("TSTM WND DMG"))
				return 3;
			if (value.equals("TSTM WND GST"))
				return 4;
			if (value.equals("NON-TSTM WND GST"))
				return 5;
			if (value.equals("HIGH SUST WINDS"))
				return 5;
			if (value.equals("NON-TSTM WND DMG"))
				return 5;
			if (value.equals("HAIL"))
				return 6;
			if (value.equals("MARINE HAIL"))
				return 6;
			if (value.equals("TROPICAL STORM"))
				return 7;
			if (value.equals("HURRICANE"))
				return 8;
			if (value.equals("LIGHTNING"))
				return 9;
			if (value.equals("FLASH FLOOD"))
				return 10;			
			if (value.equals("FLOODING"))
				return 11;
			if (value.equals("FLOOD"))
				return 11;
			if (value.equals("COASTAL FLOOD"))
				return 11;
			if (value.equals("LAKESHORE FLOOD"))
				return 11;
			if (value.equals("HEAVY RAIN"))
				return 12;
			if (value.equals("SEICHE"))
				return 32;			
			
			if (value.equals("UNKNOWN"))
				return 13;
			if (value.equals("RIP CURRENTS"))
				return 14;
			if (value.equals("DOWNBURST"))
				return 15;
			if (value.equals("STORM SURGE"))
				return 16;
			if (value.equals("HIGH SURF"))
				return 17;
			if (value.equals("SNEAKER WAVE"))
				return 17;
			if (value.equals("BLIZZARD"))
				return 18;
			if (value.equals("SNOW"))
				return 19;
			if (value.equals("HEAVY SNOW"))
				return 18;
			if (value.equals("AVALANCHE"))
				return 20;
			if (value.equals("DROUGHT"))
				return 21;
			if (value.equals("DUST STORM"))	
				return 22;
			if (value.equals("EXCESSIVE HEAT"))
				return 23;
			if (value.equals("EXTREME COLD"))
				return 24;
			if (value.equals("EXTR WIND CHILL"))
				return 25;
			if (value.equals("FOG"))
				return 26;	
			if (value.equals("DENSE FOG"))
				return 26;
			if (value.equals("FREEZE"))
				return 27;
			if (value.equals("HIGH ASTR TIDES"))
				return 28;
			if (value.equals("HIGH SUST WIND"))
				return 29;
			if (value.equals("ICE STORM"))
				return 30;
			if (value.equals("MARINE WINDS"))
				return 31;
			if (value.equals("MARINE TSTM WIND"))
				return 31;
			if (value.equals("SEICHE"))
				return 32;
			if (value.equals("TSUNAMI"))
				return 32;
			if (value.equals("SLEET"))
				return 33;
			if (value.equals("FREEZING RAIN"))
				return 33;
			if (value.equals("WILDFIRE"))
				return 34;
			if (value.equals("MICROBURST"))
				return 35;
			if (value.equals("DENSE FOG"))
				return 36;
			if (value.equals("EARTHQUAKE"))
				return 37;		
			
			return type;
			}
			
		
		
		
	
	
	/**
	 * Draws the LSR Markers
	 * @param g  OpenGL Graphics Context
	 */


	public void drawIcon(GL10 g) {
	
		// Textures are loaded lazily here, on the GL thread, the first time data is ready. If
		// loading fails, the next frame tries again.
		if(okToPlot) {	
			if(!texturesLoaded) {
				loadGLTexture(g);
			}
			for(int i=0;i<inView.length;i++) {
				if(inView[i]) {	
					// Each report binds its own type's texture id before the draw call.
					g.glBindTexture(GL10.GL_TEXTURE_2D, textures[itemType[i]]);
					draw(g,ICONx[i],ICONy[i]);
				}
			}
		}
	}       

	public void unloadTextures(GL10 g) {		
		// Whatever invalidateTexture returns decides whether drawIcon reloads the textures on its
		// next call.
		texturesLoaded=TextureOperations.invalidateTexture(g,textures);
	}
	public void beginDrawing(GL10 g) { }
	
	/** Draw the shape
	 * @param gl OpenGL Graphics Context
	 */
	
	public void draw(GL10 gl,int x, int y) {
		// glDrawTexiOES draws in window coordinates, with no matrices involved. Texturing is
		// disabled afterwards so later overlays are not textured.
		gl.glEnable(GL10.GL_TEXTURE_2D);		
		((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
		((GL11Ext) gl).glDrawTexiOES(x,y,0,drawWidth,drawHeight);
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}
	
	
	/**
	 * Cuts the provider's sprite sheet into 30x30 cells. Each cell is copied into the top-left of
	 * a fresh 32x32 bitmap, leaving a 2-pixel transparent margin, and uploaded as its own texture.
	 */
	private void loadGLTexture(GL10 g) {
		if(BUSY) {
			Log.e(LOG_TAG,"Loading Textures Already Busy");
			return;
		}
		BUSY=true;
		if(verbose)
			Log.d(LOG_TAG,"Loading Textures");
		Bitmap bitmap=null;
		String filename="";

		// Existing ids are released first, so a provider change does not keep the old icons.
		texturesLoaded=TextureOperations.invalidateTexture(g,textures);
		
		
		if(LSR_PROVIDER==2)	// ah-lsr
			filename=Constants.appPath+ahtexturename;		
		else if(LSR_PROVIDER==1) // pykl3 lsr
			filename=Constants.appPath+pykllsrtexturename;
		else {
			BUSY=false;
			return;
		}
		

		if(verbose)
		     Log.d(LOG_TAG,"LSR ICON FILE"+"> "+filename);
			
		File file=new File(filename);
		// With no sheet on disk, texturesLoaded is left as invalidateTexture set it.
		if(!file.exists()) {
			BUSY=false;
			return;
		}
		
		//Load Bitmap
		Bitmap.Config config=Bitmap.Config.ARGB_8888;		
		BitmapFactory.Options opts=new BitmapFactory.Options();
		// Disabling density scaling keeps the sheet at its file size, so the 30-pixel offsets
		// below line up with the cells.
		opts.inScaled=false;
		opts.inPreferredConfig=config;

		
		Rect src=new Rect();
		Rect dest=new Rect();
		dest.top=0;
		dest.bottom=30;
		dest.left=0;
		dest.right=30;		
		
		bitmap = BitmapFactory.decodeFile(filename,opts);
		
		if(bitmap!=null) {
		    
		    int rows=5;
		    // For example, a 256-pixel-high sheet gives 8 columns, so 5 rows produce slots 0-39,
		    // within the 41-entry array.
		    int columns=(int)bitmap.getHeight()/32;
		    
		    Bitmap icon=null;	
			for(int r=0;r<rows;r++) {
	            for(int c=0;c<columns;c++) {

	            	icon=Bitmap.createBitmap(rowWidth,rowHeight,Bitmap.Config.ARGB_8888);
	    			Canvas comboImage = new Canvas(icon);
		            src.left=c*30;
		            src.right=(c+1)*30;
		            src.top=r*30;
		            src.bottom=(r+1)*30;
					comboImage.drawBitmap(bitmap,src,dest,null);
					// Slots are numbered row-major, which must match the numbers TypeLookup
					// returns.
					int bitmapNumber=c+(r*columns);
					textures[bitmapNumber]=TextureOperations.loadTextureFromBitmapFast(g,icon);
					String b=String.format(Locale.US,"ICON%d.png",bitmapNumber);
					icon.recycle();
	            }
			}				
			bitmap.recycle();
			
		    texturesLoaded=true;

		}
		BUSY=false;
	}

	/**
	 * Update the shape from a new view/projection
	 * @param mProj the new projector
	 */

	public void UpdateView(Projector mProj,Location radarPosition,Location pancenter,int w,int h,float ZOOM) {
		// The screen size is kept, but placement uses only the projector.
		screenWidth=w;
		screenHeight=h;

		long start=System.currentTimeMillis();
				
		if(radarPosition!=null) {
			if(pancenter==null)pancenter=radarPosition;
		
			// Drawing stays off while the arrays are replaced, and is re-enabled at the end. The
			// early returns leave it off.
			okToPlot=false;
			LSRCount=0;	

			float radarLat=(float)radarPosition.getLatitude();
			float radarLon=(float)radarPosition.getLongitude();
			CoordinateConversion cc = new CoordinateConversion();
			
			// Works out to 1/ZOOM degrees: ZOOM 0.5 gives 2, and ZOOM 0.1 gives 10, capped to 4.
			// ZOOM 0 gives infinity, which the cap also reduces to 4.
			double refDistance=(100.0f/ZOOM)/1000.0f;
			proximityDegrees=(float)(10*refDistance);
			
			if(proximityDegrees>4.0f)
				proximityDegrees=4.0f;

			RectF rec=new RectF();
			rec.top=(float)(pancenter.getLatitude()+proximityDegrees);
			rec.bottom=(float)(pancenter.getLatitude()-proximityDegrees);
			rec.left=(float)(pancenter.getLongitude()-proximityDegrees);
			rec.right=(float)(pancenter.getLongitude()+proximityDegrees);

			// For example, with the radar at lat 35, the pan center at lat 38 and proximity 2, the
			// top of 40 is clamped to 39 and the bottom stays at 36.
			if(rec.top > radarPosition.getLatitude()+degreeLimit)
				rec.top = (float)(radarPosition.getLatitude()+degreeLimit);
			
			if(rec.bottom < radarPosition.getLatitude()-degreeLimit)
				rec.bottom = (float)(radarPosition.getLatitude()-degreeLimit);
			
			if(rec.left < radarPosition.getLongitude()-degreeLimit)
				rec.left = (float)(radarPosition.getLongitude()-degreeLimit);
			
			if(rec.right > radarPosition.getLongitude()+degreeLimit)
				rec.right = (float)(radarPosition.getLongitude()+degreeLimit);

			long expiryepoch=(System.currentTimeMillis()/1000L)-(lsr_expiration_time*3600);

			
			String query=String.format(Locale.US,"select lat,lon,itemType,type from LSR where lat > %.3f and lat < %.3f and lon > %.3f and lon < %.3f and issueEpoch > %d ",
					rec.bottom,rec.top,rec.left,rec.right,expiryepoch);		
			
			
			if(!sql.db.isOpen())
				return;
			
						
			Cursor cur=null;
			try {
				cur = sql.db.rawQuery(query,new String[]{});
			}catch(Exception e) {
				e.printStackTrace();
			}
			
			if(cur==null)
				return;
			
			// The arrays are reallocated to the exact row count on every call, so drawIcon's loop
			// over inView.length never reads past the data.
			numLsrs=cur.getCount();
			
			ICONx=new short[numLsrs];
			ICONy=new short[numLsrs];
			inView=new boolean[numLsrs];
			lats=new float[numLsrs];
			lons=new float[numLsrs];
			itemType=new int[numLsrs];
			
			int typeidx=cur.getColumnIndex("type");
			int typenum=cur.getColumnIndex("itemType");
			int latidx=cur.getColumnIndex("lat");
			int lonidx=cur.getColumnIndex("lon");
			
			
			// When a required column is missing, zero-length arrays are left behind and okToPlot
			// stays false.
			if((latidx==-1)||(lonidx==-1)||(typeidx==-1)) {
				numLsrs=0;
				try {
					cur.close();
				}catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}

			int idx=0;
			try {
				while (cur.moveToNext()) {
					itemType[idx]=cur.getInt(typenum);
					lats[idx]=Float.parseFloat(cur.getString(latidx).trim());
					lons[idx]=Float.parseFloat(cur.getString(lonidx).trim());
					inView[idx]=true;
					idx++;
				}
			}catch(Exception e) {
				e.printStackTrace();
				Log.e(LOG_TAG,"LSR Count"+numLsrs+" lengths "+itemType.length+"/"+lats.length+"/"+lons.length+"/");
			}				
			try {
				cur.close();
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			if(verbose)
				Log.d(LOG_TAG,"ProximityDegrees "+proximityDegrees+" Total LSRS "+numLsrs+" Time "+(System.currentTimeMillis()-start)+" ZOOM "+ZOOM);
			
			if(numLsrs>0) {     
				
				for(int j=0;j<numLsrs;j++) {	
					inView[j]=true;
					// latLonToGl is relative to the radar, not the pan center, because the
					// projector works in radar-centered GL space.
					CoordinateConversion.XYLOC xy=cc.latLonToGl(radarPosition.getLatitude(), radarPosition.getLongitude(), lats[j], lons[j]);	

					//x and y are swapped for the projection
					mScratch[0]=xy.y;
		    	    mScratch[1]=xy.x;
		    	    mScratch[2]=(float)0.0f;
		    	    mScratch[3]=(float)1.0f;
		    	    // project reads the point from slots 0-3 and writes the projected result into
		    	    // slots 4-7.
		    	    mProj.project(mScratch,0,mScratch,4);
		    	     
		    	    float sx=mScratch[4];
		    	    float sy=mScratch[5];
		    	     	 
		    	    // The icon is centered on the point: with sx=400 and drawWidth 38, the left
		    	    // edge is 381.
		    	    int tx= (int)(sx-drawWidth*0.5f);
		    	    int ty= (int)(sy-drawHeight*0.5f);
		    	
		    	    ICONx[j]=(short)tx;
		    	    ICONy[j]=(short)ty;
				}	
			}	    		
			okToPlot=true;
		}
	}
	
	/**
	 * Changing radar hides the icons until the next UpdateView or parse repopulates them.
	 */
	public void SetRda(String csr) {
		currentSelectedRadar=csr;
		ClearVbb();
	}
	
	/**
	 * Holds an id and a short screen position. compareTo returns 0 for every pair, so any ordering
	 * treats all instances as equal.
	 */
	public class TexturePoints implements Comparable<TexturePoints> {

		private short x,y;
		private String cellId;

		public void setTexturePoints(String ID,short ox,short oy) {
			cellId=ID;
			x=ox;
			y=oy;		
		}				

		@Override
		public int compareTo(TexturePoints another) {
			return 0;
		}
	}
	
}  //end class
