/*
 * Turns touch and mouse-wheel input on the radar GL view into map panning, pinch zoom, taps,
 * on-screen button presses and long presses, and forwards each of them to the RadarMain passed to
 * the constructor. onTouch keeps a mode (NONE, DRAG or ZOOM) and finger positions across events.
 * ACTION_DOWN schedules message 1 on rm.messageHandler as the long-press timer, and moving past
 * the touch slop, zooming, cancel or up removes it. After every touch event the renderer centre is
 * clamped and a render is requested. The requestRender override also marks the overlay view as not
 * ready and invalidates it.
 */
package com.BradaNex.Radar.Full;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.Message;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class PYKL3SurfaceView extends GLSurfaceView implements View.OnTouchListener {
	private static final String mLogTag = PYKL3SurfaceView.class.getSimpleName();
	private static final boolean mVerbose = false;
	private RadarMain rm;

	// *** Matrix for zooming and panning ***
	private Matrix        matrix      = new Matrix();
	/**
	 * Snapshot of matrix taken when a gesture starts; drag and zoom rebuild matrix from this
	 * snapshot rather than compounding onto it.
	 */
	private Matrix        savedMatrix = new Matrix();

	// *** Touch modes ***
	private final int NONE = 0;
	private final int DRAG = 1;
	private final int ZOOM = 2;
	private int mode = NONE;

	// *** For holding X, Y of fingers ***
	private PointF start = new PointF();
	private PointF mid   = new PointF();
	/**
	 * Finger spacing at the previous zoom step; set to 0 on up and pointer up so the next zoom
	 * reseeds it.
	 */
	private float  oldDist = 1f;

	private static final long tapTime = ViewConfiguration.getTapTimeout(); 
	private static final long dblTapTime = ViewConfiguration.getDoubleTapTimeout();
	private static final long longPressTime = ViewConfiguration.getLongPressTimeout(); 
	/**
	 * Static, filled by the constructor; compared with a squared distance so the slop test needs
	 * no square root.
	 */
	private static int scaledTouchSlopSquared = 0;
	
	private float startX = 0;
	private float startY = 0;
	private float downX = 0;
	private float downY = 0;
	private long tapEpoch = 0;
	private short tapcount=0;
	/**
	 * A tap counts only if the finger lifts within 200 ms of tapEpoch.
	 */
	private static long tapDuration = 200;
	private long tappingTime = 0;
	public boolean BUTTON_PRESSED;
	public boolean LONG_PRESS_DETECTED;
	private Context context;
	public float touchx=0,touchy=0;

	/**
	 * Stays true until the finger moves beyond the touch slop from its down point; reset on up and
	 * cancel.
	 */
	private boolean hasNotMoved = true;
	public DialogLabels dl = new DialogLabels();
    
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// Only pointer-class sources such as a mouse are handled; a negative vertical scroll zooms
		// out and anything else zooms in.
		if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
			switch(event.getAction()) {
			case MotionEvent.ACTION_SCROLL:
				rm.radarRenderer.forceMapReRender();
				if(event.getAxisValue(MotionEvent.AXIS_VSCROLL)<0.0f) 
					rm.zoomOut();
				else 
					rm.zoomIn();    
				return true;
			default:
				break;
			}
		}
		return super.onGenericMotionEvent(event);
	}

	public PYKL3SurfaceView(Context ctx, RadarMain radarMain) {  
		super(ctx);
		context=ctx;
		rm = radarMain;
		final ViewConfiguration configuration = ViewConfiguration.get(rm);
		// Example: a scaled slop of 16 px gives 256.
		PYKL3SurfaceView.scaledTouchSlopSquared = configuration.getScaledTouchSlop() * configuration.getScaledTouchSlop();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {  
        // Set on every touch event; this class never clears it.
        rm.radarRenderer.mOverlayHold=true;
		// *** Handle touch events here ***
		switch(event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		{
			BUTTON_PRESSED=false;
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			if (rm.buttonManager.ButtonWasPressed(rm, event.getX(), event.getY()) > 0) 
				BUTTON_PRESSED = true;
			mode = DRAG;
			downX = startX = event.getRawX();
			downY = startY = event.getRawY();
			touchx = event.getX();
			touchy = event.getY();
			// Removing first leaves a single pending long-press message; it fires at down time
			// plus tap and long-press timeouts unless later events remove it.
			rm.messageHandler.removeMessages(1);
			Message msg = new Message();
			msg.what = 1;
			rm.messageHandler.sendMessageAtTime(msg,event.getDownTime() + tapTime + longPressTime);
			rm.radarRenderer.displayHold=true;
			// Wall-clock start of the tap, compared with currentTimeMillis on up.
			tapEpoch = System.currentTimeMillis();
			tapcount++;
			break;            
		}  

		case MotionEvent.ACTION_UP:
			mode = NONE;
			oldDist = 0f;
			rm.messageHandler.removeMessages(1);
			// A long press already handled this gesture, so the up only releases the display hold.
			if(LONG_PRESS_DETECTED) { 
				rm.radarRenderer.displayHold=false;
				rm.mGLView.requestRender();
				LONG_PRESS_DETECTED=false;
				break; 
			}
			rm.DetermineUnprojectCoords(event.getX(),event.getY());
			if(!BUTTON_PRESSED) {
				rm.radarRenderer.forceMapReRender();
				rm.radarRenderer.HandleFingerUp();
				rm.radarRenderer.displayHold=false;
				// Example: lifting 150 ms after down without passing the slop is a tap; after 250
				// ms it is not.
				if(System.currentTimeMillis() - tapEpoch < tapDuration && hasNotMoved) 
				{
					// radarscreenbase is a fraction of the view height; with 0.9 and a 1000 px
					// view, a tap below y 900 opens the colour box.
					if(event.getY() > rm.radarRenderer.radarscreenbase*rm.radarRenderer.mHeight) {  
						rm.LaunchColorBox();
						rm.radarRenderer.displayHold=false;
					}
					else { 
						rm.CheckTouchItems(touchx,touchy);
						rm.radarRenderer.displayHold=false;
					}
				}
				hasNotMoved=true;
				break; 
			} else {
				BUTTON_PRESSED=false;
				rm.buttonManager.HandleButtonPress(rm, event.getX(), event.getY());
				rm.radarRenderer.forceMapReRender();
				rm.radarRenderer.HandleFingerUp();
				rm.radarRenderer.displayHold=false;
				break; 
			}

		// A second finger enters zoom only when the fingers are more than 10 px apart; mid stays
		// fixed for the rest of the pinch.
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			if(oldDist > 10f) {  
				savedMatrix.set(matrix);
				midPoint(mid, event);  
				mode = ZOOM;  
			}  
			break;   

		case MotionEvent.ACTION_MOVE:  
			// *** Check buttons
			if (rm.buttonManager.ButtonWasPressed(rm, event.getX(), event.getY()) > 1) { 
				break;}
			if (hasNotMoved) {
		        final float x2 = event.getRawX();
				final float y2 = event.getRawY();
                final int xMoving = (int)(x2 - downX);
                final int yMoving = (int)(y2 - downY);
                // Raw coordinates are truncated to ints; moving 10 and 12 px gives 244, under a
                // 256 slop, so the touch still counts as unmoved.
                int d = xMoving*xMoving+yMoving*yMoving;
                if (d > scaledTouchSlopSquared) {
                	hasNotMoved = false;
                	rm.messageHandler.removeMessages(1); //cancel the pending long press, this isn't a 'hold'.
                }
                
			}
			if (mode == NONE) {
				savedMatrix.set(matrix);  
				start.set(event.getX(), event.getY());
			}
			// Pointer count overrides the mode, so two fingers zoom even when the pointer-down
			// spacing was 10 px or less.
			if(event.getPointerCount() == 2)
				mode = ZOOM;  
			if(event.getPointerCount() == 1) 
				mode = DRAG;  
			if (mode == DRAG && !hasNotMoved) {
				matrix.set(savedMatrix);  
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);  
				float deltay,deltax;
	  			rm.DetermineUnprojectCoords(0,0);
    			// Example: a 10 px move with display_density 2 and pan_acceleration 50 gives a
    			// delta of 10*2*50/100 = 10.
    			deltax = (event.getX() - start.x)*rm.radarRenderer.display_density*rm.pan_acceleration/100.0f;
    			deltay = (event.getY() - start.y)*rm.radarRenderer.display_density*rm.pan_acceleration/100.0f;
				float speed=0;
				if(rm.mMyLocation != null)
					speed= rm.mMyLocation.getSpeed();// Meters/Second
				// Panning is suppressed while the view follows the location, GPS is forced and
				// speed exceeds 11.176 m/s.
				if (!((rm.centerScreenOnLocation) && (speed>11.176) && rm.forceGPS)) {
					rm.radarRenderer.setTranslate(deltax,deltay);
					invalidate();
				}
				// Resetting start makes each move's delta relative to the previous move instead of
				// the down point.
				start.set(event.getX(), event.getY());  
			}
			else if(mode == ZOOM) {
				rm.messageHandler.removeMessages(1);
				float newDist = spacing(event);
				// oldDist is 0 after an up or pointer up, and may be 10 px or less when the second
				// finger landed close. Seeding it from newDist makes the first scale 1 rather than a
				// division by zero or an outsized ratio.
				if (oldDist<=10f) oldDist = newDist;
				if(newDist > 10f) {  
					matrix.set(savedMatrix);  
					// Example: spacing going from 200 to 220 px scales by 1.1; oldDist then
					// becomes 220, so the next step is relative to that.
					float scale = (newDist / oldDist);  
					matrix.postScale(scale, scale, mid.x, mid.y);
					rm.radarRenderer.zoom*=scale*1.0f;
					rm.CheckZoom();
					rm.radarRenderer.forceMapReRender();
					oldDist=newDist;
				}  
			}   
			break;

			case MotionEvent.ACTION_CANCEL:
				hasNotMoved = true;
				rm.messageHandler.removeMessages(1);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				mode = 0;
				// The zoom accumulated during the pinch is handed to ZoomHandler once the finger
				// lifts.
				rm.ZoomHandler(rm.radarRenderer.zoom);
				rm.radarRenderer.forceMapReRender();
				oldDist = 0f;
				break;
		}

		try {
			// Sleeps 10 ms on the calling thread for every touch event, which throttles how often
			// events are processed.
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// The renderer centre is kept within ±20000 on both axes after every event.
		if(rm.radarRenderer.centerx>20000.0f) rm.radarRenderer.centerx=20000.0f;
		if(rm.radarRenderer.centerx<-20000.0f) rm.radarRenderer.centerx=-20000.0f;
		if(rm.radarRenderer.centery>20000.0f) rm.radarRenderer.centery=20000.0f;
		if(rm.radarRenderer.centery<-20000.0f) rm.radarRenderer.centery=-20000.0f;
		rm.radarRenderer.pancenter = rm.pancenter;
		rm.radarRenderer.GetRdaLocation();
		rm.mGLView.requestRender();
		return true;
	}

	 @Override
	 public void requestRender() {
	    // postInvalidate can be called from any thread, so this override works wherever
	    // requestRender is called.
	    rm.mOverlayView.readyToDraw=false;
	    rm.mOverlayView.postInvalidate(); // request rendering
	    super.requestRender();
	  }	 
	 
	/**
	 * Reads pointers 0 and 1, so it is only meaningful while two fingers are down; example:
	 * offsets 30 and 40 give 50.
	 */
	private float spacing(MotionEvent event) { 
		float x = event.getX(0) - event.getX(1);  
		float y = event.getY(0) - event.getY(1);  
		return (float)Math.sqrt(x * x + y * y);  
	}  

	/**
	 * Writes into the supplied point; example: fingers at (100,200) and (300,400) give (200,300).
	 */
	private void midPoint(PointF point, MotionEvent event) {  
		float x = event.getX(0) + event.getX(1);  
		float y = event.getY(0) + event.getY(1);  
		point.set(x / 2, y / 2);  
	}  
}
