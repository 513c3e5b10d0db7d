/*
 * Reads a file of comma-separated name, latitude and longitude lines, keeps the points that fall
 * inside a degree box around the radar location, and draws each one as a textured icon on the GL
 * surface. shapePlot or initParams parses the file into usera (with GL x/y from latLonToGl) and
 * into the parallel textlats, textlons and name arrays, then hands off to ExtractUserPoints.
 * ExtractUserPoints runs each stored point through the Projector to get a window position, centres
 * and clamps it into iconlocx and iconlocy, and sets okToPlot. drawIcon then loads the texture
 * when needed and draws userpointcount icons, using the crop rectangle and size measured once in
 * the constructor.
 */
package com.BradaNex.Radar.Overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.util.Log;

import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.CoordinateConversion;
import com.BradaNex.Radar.Full.Projector;
import com.BradaNex.Radar.Full.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class UserPoints {
	
	private static final String filename = "gis/user.points"; 
	final String LOG_TAG = UserPoints.class.getSimpleName();
    private static String iconfile1 = "icons/userpoint_a.png";
    
    
	/**
	 * Icon draw size is the bitmap size times display density times this factor, so a 64x64 icon
	 * at density 2.0 draws 51x51 (64*2*0.4=51.2, truncated).
	 */
	private static final float icon_sizing_factor=0.4f;	
	
	/**
	 * Set while loadGLTexture runs, so a second call made during loading logs an error and returns
	 * without reloading.
	 */
	private boolean BUSY;
	boolean verbose=false;
	
	public float SIZE=1.0f;
	
	private int UserIndex=0;
	private int textures[] = new int[1];
	
	private float display_density;
	
	public double proximityDegrees=4.0d;	//+/- lat/lon box degrees for cut filter
	private String WRKFILE;
	private Context context;
	
	private int  drawWidth, drawHeight;
	
	public boolean disableMaps=false;
	public boolean okToPlot=false;
	
	Location radarLocation;
	ArrayList<PointInfo> usera = new ArrayList<PointInfo>();

	private String shapeTarget=null;
	/**
	 * Capacity of every per-point array below; ParseFile stops reading after this many accepted
	 * points, and ExtractUserPoints never indexes past it.
	 */
	private int maxUserPoints=500;
	
    private int[] cropRect = new int[4];
	  private float[] mScratch = new float[8];
	  private boolean texturesLoaded=false;
	  /**
	   * Window-space corner of each icon, indexed like usera and written by ExtractUserPoints;
	   * drawIcon reads entries 0 to userpointcount-1.
	   */
	  private short iconlocx[]=new short [maxUserPoints];
	  private short iconlocy[]=new short [maxUserPoints];
	  
	  public float[] textlats=new float [maxUserPoints];
	  public String[] name=new String[maxUserPoints];
	  public float[] textlons=new float [maxUserPoints];	
	  private int userpointcount; 
	  	  
	  
	  public UserPoints(Context ct,float f,float d) {
		display_density=d;
		WRKFILE=Constants.appPath+filename;
		context=ct;
		FillCropRect();
		
	  }
	  
	  public class PointInfo {
			String name;
			double lat;
			double lon;
			short x;
			short y;
		}
	  
	  /**
	   * Reads only the icon's dimensions, for the crop rectangle and the draw size, then recycles
	   * the bitmap; the texture itself is uploaded later by loadGLTexture once a GL10 is
	   * available.
	   */
	  private void FillCropRect() {
			Bitmap bmp = null;
			
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// With inScaled off, the bitmap decodes at the file's own pixel size, so density is
			// applied only once, through display_density.
			opts.inScaled = false;
			
			File file = new File(Constants.appPath+iconfile1);
			if (!file.exists()) {
				Log.e(LOG_TAG,"Unable to find texture "+file.getAbsolutePath() );
			} else {

				bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
				// size the icon from the bitmap dimensions
				try {
					cropRect[0] = 0;
					// The crop starts at the bitmap height and uses a negative height, so rows are
					// read in reverse and the image is flipped vertically for glDrawTexiOES. If
					// decodeFile returned null, getHeight throws here, the catch logs it, and
					// drawWidth and drawHeight stay 0.
					cropRect[1] = bmp.getHeight();
					cropRect[2] = bmp.getWidth();
					cropRect[3] = -bmp.getHeight();
					drawWidth=(int) ((float)cropRect[2]*display_density*icon_sizing_factor);
					drawHeight=(int)((float)-cropRect[3]*display_density*icon_sizing_factor);
					bmp.recycle();
					if (verbose)
						Log.i(LOG_TAG, "Croprect set to " + cropRect[0] + " "
								+ cropRect[1] + " " + cropRect[2] + " "
								+ cropRect[3] + " ");
				} catch (Exception ne) {
					Log.e(LOG_TAG, "Exception setting the cropRect");
					ne.printStackTrace();
				}
			}
	  }
	  


	private void loadGLTexture(GL10 gl) {
			
			
			if (BUSY) {
				Log.e(LOG_TAG,"Loading Textures Already Busy" );
			} else {
			
			BUSY = true;
			if (verbose)Log.d(LOG_TAG,"Loading Textures" );

			Bitmap bmp = null;
			// Drops any previous texture before uploading; its return value stands in
			// texturesLoaded until the upload below sets it to true.
			texturesLoaded = TextureOperations.invalidateTexture(gl, textures);
			
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inScaled = false;

			File file = new File(Constants.appPath+iconfile1);
			if (!file.exists()) {
				Log.e(LOG_TAG,"Unable to find texture "+file.getAbsolutePath() );
				BUSY = false;
			} else {

				bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
				// load the bitmap into the bound texture.

				textures[0] = TextureOperations.loadTextureFromBitmapFast(gl,
						bmp);
				if (bmp != null) bmp.recycle();

				texturesLoaded = true;
				BUSY = false;
			}
			
			}
		}
	  
public void setVerbose(boolean v){
	verbose=v;
}	  
	  
/**
 * Re-reads the file around loc; a null location leaves the current points and positions untouched.
 */
public void shapePlot(Projector proj,Location loc){
	if(loc!=null){
		
		radarLocation=loc;
		shapeTarget="User Points";
		ParseFile(proj);
	}
}

private void ParseFile(Projector proj) {
	
	String IOBufferLine;
	// Every parse rebuilds from scratch: the index, the text arrays and usera are cleared before
	// reading. i counts only accepted points and is their slot in the text arrays.
	UserIndex=0;
	ClearUserTextData();
	int i=0;
	usera.clear();
	
	if (verbose) Log.i(LOG_TAG, "Reading USERPOINT file " + WRKFILE+" Loc:"+radarLocation.getLatitude()+"/"+radarLocation.getLongitude());

	CoordinateConversion cc=new CoordinateConversion();
	
	File filecheck = new File(WRKFILE);
	if (!filecheck.exists()) {
		if (verbose) Log.i(LOG_TAG, shapeTarget + " File " + WRKFILE + " not found-Skipping");
	} else {
	
	Tools tool=new Tools(LOG_TAG);
	BufferedReader bufRdr = null;
	try {   // open the source file
		bufRdr = new BufferedReader(new FileReader(filecheck),16384);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if (verbose) Log.d(LOG_TAG, "Error Opening User Point Info File");
			return;
	}
	try {
		while ((IOBufferLine = bufRdr.readLine()) != null) {  
			// Stops at array capacity; any further lines are not read.
			if (i>=maxUserPoints) {   //array limit
				break;
			}
			
			if (verbose) Log.d(LOG_TAG, ">>>"+IOBufferLine);
			// A line needs at least a name, a latitude and a longitude, as in "Tower,45.5,-122.6";
			// a short or non-numeric line throws in the block below and is skipped without using a
			// slot.
			String[] data=Tools.BreakPacket(IOBufferLine, ",");
			PointInfo line=new PointInfo();
			
			// When a field is missing or does not parse, the line is skipped.
			try{
				line.name=data[0];
				line.lat=Double.parseDouble(data[1].trim());
				line.lon=Double.parseDouble(data[2].trim());
			} catch (Exception e1) {
				e1.printStackTrace();
				continue;
			}
			
			  
			// Points outside the proximityDegrees box around the radar are dropped and take no
			// slot either.
			boolean rc=tool.CheckForProximity(radarLocation.getLatitude(), radarLocation.getLongitude(), line.lat, line.lon,proximityDegrees);  
			if (rc){	
				
				CoordinateConversion.XYLOC xyloc=cc.latLonToGl(radarLocation.getLatitude(), radarLocation.getLongitude(), line.lat,line.lon);
				line.x=(short) xyloc.x ;
				line.y=(short) xyloc.y ;
				try {
					textlats[i]=(float) line.lat;
					textlons[i]=(float) line.lon;
					name[i]=line.name.trim();  //remove cr
					
				} catch (Exception e) {
					Log.e(LOG_TAG,"Exception with ascii to float conversion");
					e.printStackTrace();
				}
				
				// Labels are cut to their first 10 characters, so "Home Base Alpha" becomes "Home
				// Base ".
				if (name[i].length()>10){
					name[i]=name[i].substring(0, 10);  //truncate to 10 chars for draw
				}
				

		
				 if (usera.size()<maxUserPoints) usera.add(line);
				
				if (verbose) Log.d(LOG_TAG,"Name: "+line.name+" Lat:"+ line.lat +" TL "+textlats[i]+" Lon:"+line.lon+" TLO "+textlons[i]+" NAME "+name[i]+" X/Y="+line.x+"/"+line.y);
				
				
				i++;
			}
		}
	} catch (IOException e) {
			if (verbose) Log.d(LOG_TAG, "Error Buffered Reader Radar Info File");
			e.printStackTrace();
			
				try {
					bufRdr.close();  //fails above in read so trap here
				} catch (IOException e1) {
					e1.printStackTrace();
				}
	}
	try {
		bufRdr.close();
	} catch (IOException e) {
		e.printStackTrace();
	}
	// Reached only when the file exists and opened, so the positions are recomputed from the
	// freshly built usera.
	ExtractUserPoints(proj);  //setup output records	
	}
}

/**
 * Resets all maxUserPoints slots, not just the ones in use, so no label from a longer earlier file
 * can remain.
 */
private void ClearUserTextData(){
	
	for(int x=0;x<maxUserPoints;x++){
		textlats[x]=0f;
		textlons[x]=0f;
		name[x]="";
	}
	
	
}
	    
		/**
		 * Turns the stored GL points into window positions for drawIcon; it reads only usera, so
		 * it can run again after a view change without touching the file.
		 */
		public void ExtractUserPoints(Projector mProjector) {  
			userpointcount=0;
			
			// With verbose on and no points, the whole block is skipped; userpointcount is already
			// 0, so nothing is drawn.
			if(verbose && usera.isEmpty()) {
				Log.d(LOG_TAG,"Found no User Points");
			} else {
			
			
			// Cleared first and set again at the end, so drawIcon skips drawing while positions
			// are being rewritten.
			okToPlot=false;
			
			UserIndex=usera.size();
							
					
			float mBoxVerts[]= { 0.0f,1.0f,0.0f,0.0f,1.0f,1.0f,1.0f,0.0f};
				
		
			if (verbose) 
				Log.d(LOG_TAG,"Found "+UserIndex+ "Recent User Points Updates");


			int xs=0;
			int ys=0;
			if(UserIndex>=maxUserPoints)UserIndex=maxUserPoints;
				for (int i = 0; i < UserIndex; i++) {
					PointInfo o= usera.get(i);

					  if (o != null) {
						  
						  // The point's y goes in the first component and x in the second, the
						  // same order UserTapPoint uses for its vertices; w is 1 for a plain
						  // position.
						  mScratch[0]=(float)o.y;
						  mScratch[1]=(float)o.x;
						  mScratch[2]=(float) 0;
						  mScratch[3]=(float) 1;
						  
						  // The output is written from index 4 of the same array, and its first
						  // two values are used as the window position.
						  mProjector.project(mScratch, 0, mScratch, 4);
						
						    	  
						  	//should add clipping test 
						  	float sx=mScratch[4];
							float sy=mScratch[5];
							 
							  // Shifting by half the draw size puts the icon's centre on the
							  // point: sx 300 with drawWidth 51 gives xs 274 (300-25.5,
							  // truncated).
							  xs=(int)(sx-(drawWidth*.5f));ys=(int)(sy-(drawHeight*.5f));    //center draw
							  // Clamping to ±16000 keeps the value inside short range before it is
							  // stored.
							  if (xs < -16000) xs=-16000; if (xs > 16000) xs=16000;
							  if (ys < -16000) ys=-16000; if (ys > 16000) ys=16000;
							  
							  if (userpointcount<maxUserPoints){
								  iconlocx[i] = (short) xs;
								  iconlocy[i] = (short) ys;
							  }
							  
								if (verbose) Log.d(LOG_TAG,"USERPOINT at "+ iconlocx[i]+"/"+iconlocy[i] ); 
								
								userpointcount++;
					  }
						  
				}
				okToPlot=true;
		}	
		}
		
		/**
		 * A constrained view uses a 4-degree box; otherwise the box widens to 100 degrees. The new
		 * value takes effect in the parse that follows.
		 */
		public void initParams(Projector proj, Location loc,boolean constrain_userpoints) {
			if (constrain_userpoints){
				proximityDegrees = 4.0d;
			} else {
				proximityDegrees = 100.0d;
			}
			radarLocation = loc;
			if (verbose) Log.d(LOG_TAG, "initParams ");
			if (radarLocation != null) {
				shapeTarget = "userpoints";
				ParseFile(proj);
			}
		}
		
		/**
		 * Only re-projects the points from the last parse; the file is not re-read, and the new
		 * location is simply stored for the next parse. Always returns false.
		 */
		public boolean UpdateView(Projector mProj,Location loc) {

			radarLocation=loc;
			ExtractUserPoints(mProj);
			return false;
		}
		
		/**
		 * Draws only when okToPlot is set; the texture is uploaded on a draw whenever
		 * texturesLoaded is false.
		 */
		public void drawIcon(GL10 gl) {

			if (okToPlot) {
				if (!texturesLoaded) {
					loadGLTexture(gl);
				}

				for (int i = 0; i < userpointcount; i++) {

					draw(gl, (int) iconlocx[i], (int) iconlocy[i]);
				}

			}
		}
		
		public void unloadTextures(GL10 lastKnownGL2){
			texturesLoaded = TextureOperations.invalidateTexture(lastKnownGL2,
					textures);
		}
		/**
		 * Draws one icon in window coordinates with the OES draw-texture extension, using cropRect
		 * and a size of drawWidth by drawHeight; gl must also implement GL11 and GL11Ext, or the
		 * casts throw ClassCastException.
		 */
		public void draw(GL10 gl,int x,int y) {
		

			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
			((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D,
			GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
			((GL11Ext) gl).glDrawTexiOES(x, y, 0, drawWidth, drawHeight);
			gl.glDisable(GL10.GL_TEXTURE_2D);

			
		}

		
}
