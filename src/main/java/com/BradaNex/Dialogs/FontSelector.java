/*
 * Presents a dialog that edits the text attributes held in a shared ColorStyleManager and previews
 * them on the exampletext view. Each control changes a field on that object, then calls a set
 * helper that redraws the preview and the control's highlight, so the object and the preview stay
 * in step. A Timer started in onStart posts a message to messageHandler every second, and its
 * handleFlash hides and shows the preview while blinking is on; onStop cancels that timer. The
 * registered OnFontDialogListener receives the object from onDone when the dialog stops, when its
 * content changes, and when the label placement dialog reports a change.
 */
package com.BradaNex.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.BradaNex.Radar.Full.ColorStyleManager;
import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.R;
import com.BradaNex.ViewsetManagement.LayerSelectionActivity;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import java.util.Timer;
import java.util.TimerTask;

public class FontSelector extends Dialog {
 private static final String mLogTag = FontSelector.class.getSimpleName();

	/**
	 * Shared with the caller by reference, so every edit lands directly in the caller's object;
	 * showLabelPlacementDialog can replace it with the object that dialog hands back.
	 */
	private ColorStyleManager mFontAttr;
	private Context mContext;
	
	private Button b_up,b_down;
	private ImageView b_color,b_bold,b_italic,b_textShadow,b_textShadowColor,b_labelPlacement,b_blink;
	
	private OnFontDialogListener mOnEventListener;
	
	private Timer            myTimer;
	/**
	 * Flips on each timer tick; while blinking is on, true shows the preview and false hides it,
	 * which gives one second visible and one second hidden.
	 */
	private boolean mFlashState;
	
	public interface OnFontDialogListener {
        void onDone(ColorStyleManager attr);
}

    public FontSelector(Context context,ColorStyleManager parms) {
        super(context);
        mContext = context;
        mFontAttr = parms;
        mFontAttr.active = true;
        fshandle = this;
       
    }
    
    /**
     * Reports the current attributes whenever the window content changes, which includes the
     * setContentView call in onCreate, so a listener registered before the dialog is shown
     * receives the object once at the start.
     */
    public void onContentChanged() {
        if (mOnEventListener != null)
        	mOnEventListener.onDone(mFontAttr);
        super.onContentChanged();
    }

    public void setOnFontDialogListener(OnFontDialogListener onIconDialogListener) {
        mOnEventListener = onIconDialogListener;
    }
    
    /**
     * Sets textBold and textItalic from the style of tf and highlights the bold and italic buttons
     * to match. The four branches cover every bold and italic combination, so exactly one of them
     * runs. tf must not be null, and b_bold and b_italic must already be looked up.
     */
    private void decodeTypeFace(Typeface tf) {
    	if (!(tf.isBold()) && !(tf.isItalic())) {
    		mFontAttr.textBold=false;
    		mFontAttr.textItalic = false;
    	}
    	
    	if ((tf.isBold()) && !(tf.isItalic())) {
    		mFontAttr.textBold=true;
    		mFontAttr.textItalic = false;
    	}
    	
    	if (!(tf.isBold()) && (tf.isItalic())) {
    		mFontAttr.textBold=false;
    		mFontAttr.textItalic = true;
    	}
    	
    	if ((tf.isBold()) && (tf.isItalic())) {
    		mFontAttr.textBold=true;
    		mFontAttr.textItalic = true;
    	}
    	
    	// highlight the buttons of the current font attributes
    	
    	if (mFontAttr.textItalic)
    		b_italic.setBackgroundColor(0x22FFFF00);
    	else 
    		b_italic.setBackgroundColor(0x00000000);
    	if (mFontAttr.textBold)
    		b_bold.setBackgroundColor(0x22FFFF00);
    	else
    		b_bold.setBackgroundColor(0x00000000);
    
    	return;
    }

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	/** 'Window.FEATURE_NO_TITLE' - Used to hide the title */
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	/** Design the dialog in the fontselector layout file */
    	setContentView(R.layout.fontselector);
    	
    	// Views must be looked up after setContentView and before the set helpers run, because
    	// every helper writes to them.
    	b_up        = (Button)         findViewById(R.id.b_up);
    	b_down      = (Button)         findViewById(R.id.b_down);
    	b_color     = (ImageView)      findViewById(R.id.font_color);
    	b_bold      = (ImageView)      findViewById(R.id.font_bold);
    	b_italic    = (ImageView)      findViewById(R.id.font_italic);
    	b_textShadow= (ImageView)      findViewById(R.id.font_shadow);
    	b_textShadowColor= (ImageView) findViewById(R.id.font_shadow_color);
    	b_labelPlacement = (ImageView) findViewById(R.id.label_position);
    	b_blink          = (ImageView) findViewById(R.id.label_blink);
    	super.onCreate(savedInstanceState);
    	
    	// Brings the preview and the button highlights into line with the stored attributes before
    	// any control is touched.
    	setSize(mFontAttr.fontsize);
       	setShadow();
       	setColor(mFontAttr.color);
       	setBlink();

		// Must run before setTypeface so that the flags it passes are read from the stored
		// typeface.
		decodeTypeFace(mFontAttr.typeface);
    	
       	setTypeface(mFontAttr.textItalic, mFontAttr.textBold);
       	
       	b_labelPlacement.setOnClickListener(new View.OnClickListener() {
       		public void onClick(View v) {
				showLabelPlacementDialog(mFontAttr);
    		}
       	});
       	
       	b_blink.setOnClickListener(new View.OnClickListener() {
       		public void onClick(View v) {
				
				mFontAttr.blink = !mFontAttr.blink;
				setBlink();
    		}
       	});
       	
       	b_textShadow.setOnClickListener(new View.OnClickListener() {
       		public void onClick(View v) {
       			mFontAttr.textShadow = !mFontAttr.textShadow;
       			setShadow();
    		}
       	});

       	b_bold.setOnClickListener(new View.OnClickListener() {
       		public void onClick(View v) {
				
				// setTypeface repeats this highlight and also rebuilds the stored typeface from
				// both flags.
				mFontAttr.textBold = !mFontAttr.textBold;
				if (mFontAttr.textBold)
					b_bold.setBackgroundColor(0x22FFFF00);
				else
					b_bold.setBackgroundColor(0x00000000);
				
				setTypeface(mFontAttr.textItalic,mFontAttr.textBold);
    		}
       	});
       	
       	b_italic.setOnClickListener(new View.OnClickListener() {
       		public void onClick(View v) {
       			// The flag is flipped first; setTypeface then reads it both to highlight b_italic
       			// and to pick the new style.
       			mFontAttr.textItalic = !mFontAttr.textItalic;
				setTypeface(mFontAttr.textItalic,mFontAttr.textBold);
    		}
       	});
       	
       	b_up.setOnClickListener(new View.OnClickListener() {
       		public void onClick(View v) {
				// checkFontBounds may change the size again after the increment. Comparing with
				// orig skips the redraw when the net size is unchanged, for example when the step
				// is pulled back to where it started.
				int orig = mFontAttr.fontsize;
				mFontAttr.fontsize++;
				LayerSelectionActivity.checkFontBounds(mFontAttr);
				if (mFontAttr.fontsize != orig) {
					setSize(mFontAttr.fontsize);
				}
       		}
       	});
       	
       	b_down.setOnClickListener(new View.OnClickListener() {
       		public void onClick(View v) {
				int orig = mFontAttr.fontsize;
				// Mirrors b_up in the other direction, with the same bounds check and the same
				// skipped redraw.
				mFontAttr.fontsize--;
				LayerSelectionActivity.checkFontBounds(mFontAttr);
				if (mFontAttr.fontsize != orig) {
					setSize(mFontAttr.fontsize);
				}
       		}
       	});
       	
       	b_color.setOnClickListener(new View.OnClickListener() {
       		public void onClick(View v) {
       			
                // The picker opens on the current colour with an alpha slider, and each colour it
                // reports is stored and shown at once through setColor.
                ColorPickerDialog cp = new ColorPickerDialog(mContext, mFontAttr.color);
                cp.setAlphaSliderVisible(true);
    			cp.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
    				public void onColorChanged(int color) {
    					mFontAttr.color=color;
    					setColor(mFontAttr.color);
    				}
    			});
    			cp.show(); 				
       		}
       	});
       	
       	
       	b_textShadowColor.setOnClickListener(new View.OnClickListener() {
       		public void onClick(View v) {
				
				// The shadow colour can be picked only while the shadow is on; otherwise the click
				// does nothing.
				if (mFontAttr.textShadow) {
					ColorPickerDialog cp = new ColorPickerDialog(mContext, mFontAttr.textShadowColor);
			                cp.setAlphaSliderVisible(true);
		    			cp.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
		    				public void onColorChanged(int color) {
		    					mFontAttr.textShadowColor=color;
		    					setShadow();
		    				}
		    			});
		    			cp.show(); 	
				}
       		}
       	});
       	
       	
    
    }
    
    @Override
	protected void onStart() {
	  // The timer is created each time the dialog starts and is cancelled in onStop, so StopTimer
	  // finds the timer made by the matching onStart.
	  StartTimer();
	  super.onStart();
	}

	@Override
	protected void onStop() {
	  // The timer is stopped before the final attributes go to the listener, so no further ticks
	  // are scheduled.
	  StopTimer();
	  if (mOnEventListener != null)
	  	mOnEventListener.onDone(mFontAttr);
	  super.onStop();
	}

    /**
     * Runs on messageHandler's thread once per tick. When blink is off, the preview is forced
     * visible, so turning blink off while the text is hidden brings it back on the next tick.
     */
    private void handleFlash() {
   	 mFlashState = !mFlashState;
   	 TextView te = (TextView) findViewById(R.id.exampletext);
   	 
   	 if (!mFontAttr.blink) { // no blinking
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
     * Called on the Timer's own thread, so it only posts a message; the views are touched later,
     * in handleFlash, on the handler's thread.
     */
    private void OnTimer() {
	  Message msg = new Message();
	  msg.arg1 = 0;
	  msg.what = 4096;
	  messageHandler.sendMessage(msg);
    }

    // handler for the background updating
    public Handler messageHandler = new Handler() {
    	
		  // Only the code sent by OnTimer is handled; any other message is ignored.
		  @Override
		  public void handleMessage(Message msg)
		  {
			  switch (msg.what) {
	              case 4096:
	            	  handleFlash();
	            	  break;
	              }
		  }

    };

    /**
     * Refers to this dialog and is set in the constructor; the label placement listener uses it to
     * reach mOnEventListener.
     */
    private FontSelector fshandle;
    
    /**
     * Highlights b_blink when blinking is on; the preview itself is hidden and shown by
     * handleFlash.
     */
    private void setBlink() {
    	 if (mFontAttr.blink) {
         	b_blink.setBackgroundColor(0x22FFFF00);
         } else {
        	b_blink.setBackgroundColor(0000000);
         }
    }
    
   
    /**
     * Stores the colour as well as showing it, so callers pass only the new value.
     */
    private void setColor(int color) {
    	mFontAttr.color = color;
    	
    	Logger log = new Logger(mLogTag);
    	log.writeLog("Color set to " + color);
       	TextView te = (TextView) findViewById(R.id.exampletext);
       	te.setTextColor(color);
    	return;
    }
    
    
    /**
     * The shadow radius and both offsets are fontsize/6 in integer division, so size 14 gives 2
     * and any size below 6 gives 0. They use the size at the time of the call.
     */
    private void setShadow() {
    
    	if (mFontAttr.textShadow) {
    		b_textShadow.setBackgroundColor(0x22FFFF00);
    	} else {
    		b_textShadow.setBackgroundColor(0000000);
    	}
    	
    	Logger log = new Logger(mLogTag);
    	log.writeLog("Shadow set to " + mFontAttr.textShadow);
    	TextView te = (TextView) findViewById(R.id.exampletext);
    	
    	if (mFontAttr.textShadow)
    		te.setShadowLayer(mFontAttr.fontsize/6,mFontAttr.fontsize/6,mFontAttr.fontsize/6, mFontAttr.textShadowColor);
    	else
    		te.setShadowLayer(0,0,0, 000000);
    	
    	return;
    }
    
    /**
     * The size is applied in scale-independent pixels, so the preview follows the system font
     * scale.
     */
    private void setSize(int size) {
    	mFontAttr.fontsize = size;
    	
    	Logger log = new Logger(mLogTag);
    	log.writeLog("Size set to " + size);
    	TextView te = (TextView) findViewById(R.id.exampletext);
    	te.setTextSize(TypedValue.COMPLEX_UNIT_SP,size);
    	return;
    }
    
    /**
     * The highlight reads the stored flags, not the arguments; every caller passes those same
     * fields, so the two agree. The branches then set the preview style, rebuild the stored
     * typeface from the default family, and rewrite both flags.
     */
    private void setTypeface(boolean italic, boolean bold) {
        
    	// highlight the buttons of the current font attributes
    	
     	if (mFontAttr.textItalic)
     		b_italic.setBackgroundColor(0x22FFFF00);
     	else 
     		b_italic.setBackgroundColor(0x00000000);
     	if (mFontAttr.textBold)
     		b_bold.setBackgroundColor(0x22FFFF00);
     	else
     		b_bold.setBackgroundColor(0x00000000);

     
     	
    	TextView te = (TextView) findViewById(R.id.exampletext);
    	if (!italic && !bold){
    		te.setTypeface(null,Typeface.NORMAL);
    		mFontAttr.typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
    		mFontAttr.textBold = false;
    		mFontAttr.textItalic = false;
    	} 
    	if (italic && bold) {
    		te.setTypeface(null,Typeface.BOLD_ITALIC);
    		mFontAttr.typeface = Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
    		mFontAttr.textBold = true;
    		mFontAttr.textItalic = true;
    	}
    	if (italic && !bold) {
    		te.setTypeface(null,Typeface.ITALIC);
    		mFontAttr.typeface = Typeface.defaultFromStyle(Typeface.ITALIC);
    		mFontAttr.textBold = false;
    		mFontAttr.textItalic = true;
    	}
    	
    	if (!italic && bold) {
    		te.setTypeface(null,Typeface.BOLD);
    		mFontAttr.typeface = Typeface.defaultFromStyle(Typeface.BOLD);
    		mFontAttr.textBold = true;
    		mFontAttr.textItalic = false;
    	}
    	return;
    }
    
    /**
     * The listener is attached after show(). Both callbacks replace mFontAttr with the object the
     * placement dialog returns, but only onContentChanged forwards it to this dialog's listener at
     * once; after onDone it waits for the next report from onStop or onContentChanged.
     */
    private void showLabelPlacementDialog(ColorStyleManager cm){
    	LabelPlacement lp = new LabelPlacement(mContext,cm);
    	lp.show();
    	lp.setLabelPlacementListener(new LabelPlacement.OnLabelPlacementListener() {
    	    	public void onDone(ColorStyleManager cs) {
    	    		mFontAttr = cs;
    	    	}

				public void onContentChanged(ColorStyleManager cs) {
					 	mFontAttr = cs;
					 	 if (fshandle.mOnEventListener != null)
					 	 	fshandle.mOnEventListener.onDone(mFontAttr);
					}
    	    });
    }

	/**
	 * With a delay of 0 and a period of 1000 ms, the first tick comes at once and then one comes
	 * each second.
	 */
	private void StartTimer() {
	  /*
	   * start a new timer thread that posts to the handler once per second
	   */

	  myTimer = new Timer("RadarMainTimer " + System.currentTimeMillis());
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
