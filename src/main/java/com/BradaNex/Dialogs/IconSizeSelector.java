/*
 * Presents a dialog that edits the icon scale, transparency and blink flag held in a shared
 * ColorStyleManager, and previews the icon produced by a PolymorphBitmapHandler. Scale and
 * transparency changes go to the listener through onParameterChange. makeImage then waits for the
 * handler to hold a bitmap at the new scale and draws it onto a 64-pixel preview with the chosen
 * alpha. A Timer started in onStart posts to messageHandler every second so that handleFlash can
 * blink the preview; onStop cancels it and reports the final attributes through onDone.
 */
package com.BradaNex.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.BradaNex.Radar.Full.ColorStyleManager;
import com.BradaNex.Radar.Full.R;
import com.BradaNex.Radar.Overlays.PolymorphBitmapHandler;
import com.BradaNex.ViewsetManagement.LayerSelectionActivity;

import java.util.Timer;
import java.util.TimerTask;

public class IconSizeSelector extends Dialog {
 private static final String mLogTag = IconSizeSelector.class.getSimpleName();
 
 	private ColorStyleManager mIconAttr;
	private Context mContext;
	
	private Button b_up,b_down;
	private ImageView b_blink;
	private SeekBar seekbar;
	
	private OnIconDialogListener mOnEventListener;
	
	private Timer            myTimer;
	private boolean mFlashState;
	/**
	 * Produces the icon bitmaps; makeImage reads its bitmapReady flag, its scale and its first
	 * bitmap.
	 */
	private PolymorphBitmapHandler mBitmapHandler;
	
	private Bitmap mBmpIcon; 

	/**
	 * The preview bitmap shown in sampleIcon; each makeImage call recycles the previous one before
	 * creating a new one.
	 */
	private Bitmap bmp;

	/**
	 * The latest seekbar position. It is copied into iconTransparency only when a drag ends, but
	 * makeImage uses it as the preview alpha.
	 */
	private int mSeekBarValue;
	private IconSizeSelector mIssHandle;
	
	public interface OnIconDialogListener {
        void onDone(ColorStyleManager attr);
        void onParameterChange(ColorStyleManager attr);
    }

    public IconSizeSelector(Context context,ColorStyleManager parms, PolymorphBitmapHandler bmh) {
        super(context);
        mContext = context;
        mIconAttr = parms;
        mIconAttr.active = true;
        mBitmapHandler = bmh;
        mSeekBarValue = mIconAttr.iconTransparency;
        // Reads the handler's first bitmap at once, so the handler's array must already have at
        // least one entry.
        mBmpIcon = mBitmapHandler.getBitmap()[0];
        Log.d(mLogTag,bmh.instanceName+" iconScale initially set to "+mIconAttr.iconScale);
       
    }

    /**
     * Registering the listener immediately sends the current attributes through onParameterChange
     * and draws the preview. The argument must therefore not be null, and the calling thread is
     * blocked while makeImage waits.
     */
    public void setOnIconDialogListener(OnIconDialogListener onIconDialogListener) {
        mOnEventListener = onIconDialogListener;
        mOnEventListener.onParameterChange(mIconAttr);
        makeImage();
    }
    
    private void handleFlash() {
      	 mFlashState = !mFlashState;
      	 ImageView te = (ImageView) findViewById(R.id.sampleIcon);
      	 
      	 // When blink is off, the icon is forced visible on every tick; otherwise it alternates
      	 // with mFlashState.
      	 if (!mIconAttr.blink) { // no blinking
      	 	te.setVisibility(View.VISIBLE);
      	 } else {
      			if (mFlashState) { // blink state
   	   		    	te.setVisibility(View.VISIBLE);
      			} else {	
      				te.setVisibility(View.INVISIBLE);
      			}
      	 }
       }
    
    
    
    /**
     * Blocks the calling thread: a fixed 500 ms sleep, then up to five 100 ms polls until the
     * handler reports bitmapReady with a scale exactly equal to iconScale (a float equality test).
     * After the fifth failed poll, a toast is shown and the preview is left as it was.
     */
    private void makeImage() {
    	
     	int timeout = 0;
    	
    	try {
    		Thread.sleep(500);
    	} catch (InterruptedException e1) {
    		e1.printStackTrace();
    	}

    	long starttime = System.currentTimeMillis();
    	// wait until the handler has produced a bitmap at the requested scale
    	while (!mBitmapHandler.bitmapReady || (mBitmapHandler.scale != mIconAttr.iconScale)) {
    		Log.i(mLogTag,"Waiting for Bitmap");
    		try {
    			Log.d(mLogTag,mBitmapHandler.instanceName+" BitmapReady "+(boolean) mBitmapHandler.bitmapReady+" Scales: "+mIconAttr.iconScale+"/"+mBitmapHandler.scale);
    			Thread.sleep(100);
    			timeout++;
    			if (timeout > 4) {
    				Toast.makeText(mContext,"Timeout drawing bitmap (and the rest of the screen.)\nSlow down juat a bit.",Toast.LENGTH_SHORT).show();
    				return;
    			}
				
			} catch (InterruptedException e) {
	    			   	         
    			e.printStackTrace();
			}
    	}
   
    	
    	// get the overlaid Bitmap
    	mBmpIcon = mBitmapHandler.getBitmap()[0];
    	
    	// Nothing is drawn if the handler's first slot is empty.
    	if (mBmpIcon == null) {
			Log.e(mLogTag,"BMPICON was null"+mBitmapHandler.instanceName);
			return;
		}
    	// Waits in 50 ms steps for the bitmap to stop being recycled; the check runs before the
    	// increment, so it gives up with a toast after 52 waits, about 2.6 s.
    	timeout =0;
    	while (mBmpIcon.isRecycled()) {
    		try {
    			Thread.sleep(50);
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
    		if (timeout > 50) {
    			Toast.makeText(mContext, "Slow down on your button pressing just a bit.", Toast.LENGTH_SHORT).show();
    			return;
    		}
    		timeout ++;
    	}
		Log.d(mLogTag,"Make Image "+mBmpIcon.getHeight()+"/"+mBmpIcon.getWidth()+" ADDY "+mBmpIcon.toString());
		if (mBmpIcon.isRecycled()) {
			Log.e(mLogTag,"BMPICON was recycled "+mBmpIcon.toString());
			return;
		}
    	
		
		// The icon attributes are passed through checkIconBounds again before drawing.
		LayerSelectionActivity.checkIconBounds(mIconAttr);
    	final Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types

    	// The preview is 64 by 64 pixels, and the icon is centred by integer halving: a
    	// 40-pixel-wide icon starts at 32 - 20 = 12, while one wider than 64 gets a negative
    	// offset and is cropped.
    	int baseImageDimen = 64; 
    	
    	float density = mContext.getResources().getDisplayMetrics().density;  
    		
    	if (bmp != null)
    		try {
    			bmp.recycle();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		
    	bmp = Bitmap.createBitmap(baseImageDimen,baseImageDimen, conf);
    	Canvas canvas = new Canvas(bmp);

    	Paint paint = new Paint();
    	paint.setColor(Color.WHITE);
    		
    	int canvaswidth = canvas.getWidth();
    	int canvasheight = canvas.getHeight();
    	int samplebmpwidth = mBmpIcon.getWidth();
    	int samplebmpheight = mBmpIcon.getHeight();
    	
    	// The icon is drawn with the seekbar value as its alpha, so the preview shows a
    	// transparency before it is committed; the paint is reset to opaque afterwards.
    	paint.setAlpha(mSeekBarValue);	
    	canvas.drawBitmap(mBmpIcon, canvaswidth / 2 - samplebmpwidth / 2,
    				    canvasheight / 2 - samplebmpheight / 2, paint);
    		
    	paint.setAlpha(255);
    		
    	ImageView img = (ImageView) findViewById(R.id.sampleIcon);
       	img.setImageBitmap(bmp);

       	Log.d(mLogTag,"MakeBitmap Complete");
    	Log.d(mLogTag,"MakeImage loading in "+(System.currentTimeMillis()-starttime)+"ms");
    }
    
    /**
     * Reports the attributes whenever the window content changes, including the setContentView
     * call in onCreate.
     */
    @Override
    public void onContentChanged() {
        if (mOnEventListener != null)
        	mOnEventListener.onDone(mIconAttr);
        super.onContentChanged();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	/** 'Window.FEATURE_NO_TITLE' - Used to hide the title */
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	/** Design the dialog in the iconsizeselector layout file */
    	setContentView(R.layout.iconsizeselector);
    	
    	b_up         	= (Button) findViewById(R.id.icon_b_up);
    	b_down      	= (Button) findViewById(R.id.icon_b_down); 
    	b_blink   		= (ImageView) findViewById(R.id.icon_blink);
    	seekbar 		= (SeekBar) findViewById(R.id.icon_transparency);
    	// The progress is set before the listener is attached, so mSeekBarValue keeps the value
    	// the constructor read.
    	seekbar.setProgress(mIconAttr.iconTransparency);
    	
    	super.onCreate(savedInstanceState);
    	
    	
    	setBlink();
       
    	seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only tracks the position during a drag; storing the value, notifying the
				// listener and redrawing all wait for onStopTrackingTouch.
				mSeekBarValue = progress;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {	
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mIconAttr.iconTransparency = mSeekBarValue;
				// mOnEventListener must be set by now; setOnIconDialogListener is the only place
				// that assigns it.
				mOnEventListener.onParameterChange(mIconAttr);
				makeImage();
			}
    		
    	});
    	   	
       	b_blink.setOnClickListener(new View.OnClickListener() {
       		public void onClick(View v) {
				
       			mIconAttr.blink = !mIconAttr.blink;
       			setBlink();
    		}
       	});
       	
       	b_up.setOnClickListener(new View.OnClickListener() {
       		public void onClick(View v) {
				float orig = mIconAttr.iconScale;
				// The scale steps by a factor of 1.1, so 1.0 becomes 1.1 and then about 1.21.
				// checkIconBounds may change it again, and the listener call and the redraw are
				// skipped when the net value equals orig.
				mIconAttr.iconScale = mIconAttr.iconScale * 1.1F;
				LayerSelectionActivity.checkIconBounds(mIconAttr);
				if (mIconAttr.iconScale != orig) {
					mOnEventListener.onParameterChange(mIconAttr);
					Log.d(mLogTag,"iconScale UP set to "+mIconAttr.iconScale);
					mOnEventListener.onParameterChange(mIconAttr);
					makeImage();
				}
       		}
       	});
       	b_down.setOnClickListener(new View.OnClickListener() {
       		public void onClick(View v) {
				float orig = mIconAttr.iconScale;
				// Dividing by 1.1 reverses an up step, so 1.1 becomes 1.0, with the same bounds
				// check and the same skip when nothing changed.
				mIconAttr.iconScale = mIconAttr.iconScale / 1.1F;

				LayerSelectionActivity.checkIconBounds(mIconAttr);
				if (mIconAttr.iconScale != orig) {
					mOnEventListener.onParameterChange(mIconAttr);
					Log.d(mLogTag,"iconScale DOWN set to "+mIconAttr.iconScale);
					mOnEventListener.onParameterChange(mIconAttr);
					makeImage();
				}
       		}

       	});
    
    }
    
    @Override
	protected void onStart() {
	  StartTimer();
	  super.onStart();
	}

	@Override
	protected void onStop() {
	  // The timer is cancelled before the final attributes go to the listener, so no further ticks
	  // are scheduled.
	  StopTimer();
	  if (mOnEventListener != null)
	  	mOnEventListener.onDone(mIconAttr);
	  super.onStop();
	}
	
    /**
     * Runs on the Timer's thread, so it only posts a message; handleFlash touches the view later,
     * on the handler's thread.
     */
    private void OnTimer() {
  	  Message msg = new Message();
  	  msg.arg1 = 0;
  	  msg.what = 4096;
  	  messageHandler.sendMessage(msg);
    }
    
    // handler for the background updating
    public Handler messageHandler = new Handler() {
    	
		  @Override
		  public void handleMessage(Message msg)
		  {
			  // Only the code sent by OnTimer triggers a blink step; any other message is ignored.
			  switch (msg.what) {
	              case 4096:
	            	  handleFlash();
	            	  break;
	              }
		  }
    };
    
    /**
     * Highlights b_blink while blinking is on; the preview itself is hidden and shown by
     * handleFlash.
     */
    private void setBlink() {
   	 if (mIconAttr.blink) {
        	b_blink.setBackgroundColor(0x22FFFF00);
        } else {
       	b_blink.setBackgroundColor(0000000);
        }
    }
    
    
   
    public void setISS(IconSizeSelector is) {
    	 mIssHandle= is;
    	
    }
    
    
    private void StartTimer() {
  	  /*
  	   * start a new timer thread that posts to the handler once per second
  	   */

  	  myTimer = new Timer("RadarMainTimer " + System.currentTimeMillis());
  	  // With a delay of 0 and a period of 1000 ms, the first tick comes at once and then one comes
  	  // each second until onStop.
  	  myTimer.schedule(new TimerTask() {
  	    public void run()
  	    {
  	      OnTimer();
  	    }
  	  }, 0, 1000);
  	}

  	/**
  	 * cancel() ends further ticks, and the field stays null until the next onStart creates a new
  	 * timer.
  	 */
  	private void StopTimer() {
  	  /*
  	   * stop the timer, which stops its thread
  	   */
  	  myTimer.cancel();
  	  myTimer = null;
  	}

}
