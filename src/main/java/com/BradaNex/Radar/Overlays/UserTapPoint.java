/*
 * Shows a short-lived yellow crosshair at a tapped latitude and longitude. displayTapPoint
 * converts the point with latLonToGl, writes two line segments into a direct short buffer and
 * starts a 4-second timer. draw renders them with GL_LINES on each call until a call finds the
 * timer expired.
 */
package com.BradaNex.Radar.Overlays;

import android.location.Location;
import android.util.Log;

import com.BradaNex.Radar.Full.CoordinateConversion;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class UserTapPoint {
	
	final String LOG_TAG = UserTapPoint.class.getSimpleName();
	
	boolean verbose=false;
	
	public float SIZE=1.0f;
	
	private int UserIndex=0;
	
	private boolean okToPlot=false;
	
	Location radarLocation;
	private int maxUserPoints=8;
	
    
    private long timeout=0;
 
	  private ShortBuffer userVertexBuffer; 
	  private static ByteBuffer vbb;
	 
	  public UserTapPoint() {

		
		
		// 8*2*4*2 = 128 bytes, room for 64 shorts, of which one crosshair uses 8. The buffer field
		// is static, so each new instance replaces the one shared by all instances.
		vbb = ByteBuffer.allocateDirect(maxUserPoints * 2 * 4  * 2); 
		                                                    // (# of coordinate values * 2 bytes per short)
		vbb.order(ByteOrder.nativeOrder());
		userVertexBuffer = vbb.asShortBuffer();
	   }
	  
	 

	public void ClearVbb(){
		okToPlot=false;
		if (vbb!=null) vbb.clear();
		if (userVertexBuffer!=null) userVertexBuffer.clear();
	}
	
	public void displayTapPoint(Location rdalocation,double lat,double lon,double zoom) {
		okToPlot=false;
		// Arm half-length shrinks as zoom grows: zoom 2 gives 8 units on each side, and zoom 0.5
		// gives 32.
		short width=(short) (int) (16.0/zoom);
		if(verbose) Log.d(LOG_TAG,"Tap Pt "+lat+" "+lon+" ZOOM="+zoom);
		CoordinateConversion cc=new CoordinateConversion();
		CoordinateConversion.XYLOC xyloc=cc.latLonToGl(rdalocation.getLatitude(), rdalocation.getLongitude(), lat,lon);
		ClearVbb();	
		
			  // Two segments in y-first order: one varies the second component by ±width, the
			  // other varies the first, and they cross at the point.
			  short line[] = new short[] {(short) (xyloc.y),(short) (xyloc.x-width),(short) (xyloc.y),(short) (xyloc.x+width),
					  (short) (xyloc.y-width),(short) xyloc.x,(short) (xyloc.y+width),(short) (xyloc.x) };
			
			  userVertexBuffer.put(line);
			  // After put the position is at 8; rewinding makes glVertexPointer read from the
			  // first vertex.
			  userVertexBuffer.position(0);    //index
			  timeout=(System.currentTimeMillis()+4000);	  
			  
			  if (verbose) Log.d(LOG_TAG,"Tap Point "+xyloc.x+" "+xyloc.y);
			  
			  okToPlot = true;	
			
		
	}	
	
	
public void draw(GL10 gl) {
	
		if (okToPlot) {
			
	    { 
	    	gl.glLineWidth(2.0f);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		
		gl.glVertexPointer(2, GL10.GL_SHORT, 0, userVertexBuffer);
		
		gl.glColor4f(1.0f, 1.0f, 0.0f, 1.0f);
		// Draw the crosshair
		
		gl.glDrawArrays(GL10.GL_LINES, 0, 4);
		
	    gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	    
	    // The expiry is checked after drawing, so the crosshair is still drawn on the first call
	    // past the 4 seconds.
	    if (timeout<System.currentTimeMillis()){  
	    	okToPlot=false;
	    }
	    }
	}
}

public void setVerbose(boolean v){
	verbose=v;
}	  
}
