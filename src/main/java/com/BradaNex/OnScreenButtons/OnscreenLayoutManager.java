/*
 * Builds the radar screen's overlay controls. It makes image buttons and text labels, gives each
 * one RelativeLayout params, padding, translucency and a fixed view id, and returns it for the
 * caller to add to its layout. Positions are chained by view id, so the add methods must run in
 * dependency order: the timestamp first, then Z, loop, latest, next and prev along the bottom
 * right, and home, zoom out and zoom in up the left; the status label needs Z. If the order is
 * wrong, the anchor field is still null and getId() throws NullPointerException. The same fields
 * are then used by the setters that show or hide button groups and change label text, so each
 * setter needs its add method to have run first.
 */
package com.BradaNex.OnScreenButtons;

import android.graphics.Color;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.BradaNex.Radar.Full.R;
import com.BradaNex.Radar.Full.RadarMain;

public class OnscreenLayoutManager {

	/**
	 * Bottom padding in pixels under the timestamp and bottom margin of the status label. It is
	 * static, so every new instance overwrites the value that all instances see.
	 */
	public static int botmar;
	/**
	 * View ids for the created views. RelativeLayout rules in this class find their anchors by
	 * these ids, so each id must stay distinct among views in the same layout.
	 */
	private static final int ZOOMIN = 2;
	private static final int ZOOMOUT = 3;
	private static final int LOOP = 4;
	private static final int LATEST = 5;
	private static final int PREV = 6;
	private static final int NEXT = 7;
	private static final int Z = 8;
	private static final int TIMESTAMP = 9;
	private static final int PRODINFO = 10;
	private static final int VIEWSET = 11;
	private static final int STATUS = 12;
	private static final int DEBUG = 13;
	private static final int OVERLAY = 14;
	private static final int HOME = 16;

	/**
	 * Raw pixel paddings, since setPadding takes pixels, not dp: pad goes on all sides of every
	 * button icon, and textpad on the left and right of each label.
	 */
	private static final int pad = 15;
	private static final int textpad = 10;
	private static final boolean verbose = false ;

	private ImageButton img_layer;
	private ImageButton img_loop;
	private ImageButton img_next;
	private ImageButton img_prev;
	private ImageButton img_latest;
	private ImageButton img_z;

	private TextView txt_prodinfo;
	private TextView txt_viewset;
	private TextView txt_timestamp;
	private TextView txt_status;
	private TextView txt_debug;

	ImageButton img_zoomin;
	ImageButton img_zoomout;
	ImageButton img_homectrl;

	private int mActionBarHeight;
	/**
	 * View id of the layer button. It must not clash with the static ids above.
	 */
	private final int LAYERSET = 1;

	RadarMain rm = null;
	RelativeLayout.LayoutParams lp = null;
	private int screenHeight = 0;
	/**
	 * Only its initial 0.95 feeds botmar, because the constructor computes botmar before
	 * reassigning this field.
	 */
	private double bottommarginpct = .95;
	private String LOG_TAG = OnscreenLayoutManager.class.getSimpleName();
	/**
	 * Alpha given to each image button, so the icons draw at 60% opacity.
	 */
	private float opacity = 0.6F;
	
	public OnscreenLayoutManager(RadarMain radarMain, RelativeLayout.LayoutParams plp) {
		rm=radarMain;
		lp=plp;
		screenHeight = rm.getResources().getDisplayMetrics().heightPixels;
		// Half of the bottom 5% of screen height: for 1920 px, 1920 * 0.05 / 2 = 48 px.
		botmar =(int) (((double) screenHeight*(1.0-bottommarginpct))/2.0);
		bottommarginpct = rm.radarRenderer.radarscreenbase;
	}
	//----------------------------------------------------------------
	//ZOOM BUTTONS
	/**
	 * creates the zoom in button and sets the onclick listener and renders it
	 */
	public ImageButton addButtonZoomIn() {

		// Zoom in stacks directly above zoom out, so addButtonZoomOut must already have run.
		img_zoomin = new ImageButton(rm);
		RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		blp.setMargins(0, 0, 0, 0);
		blp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		blp.addRule(RelativeLayout.ABOVE,img_zoomout.getId());
		img_zoomin.setLayoutParams(blp);
		img_zoomin.setLongClickable(true);
		img_zoomin.setBackgroundColor(Color.TRANSPARENT);
		img_zoomin.setAlpha(opacity);
		// Touch and long click get separate listener objects, so the two share no press or
		// debounce state.
		img_zoomin.setOnTouchListener(new ZoomInButtonListener(rm,img_zoomin));
		img_zoomin.setOnLongClickListener(new ZoomInButtonListener(rm,img_zoomin));
		img_zoomin.setPadding(pad, pad, pad, pad);
		// This replaces the transparent background set above, because the later call wins.
		img_zoomin.setBackgroundColor(OnScreenAttributes.bgoff);
		img_zoomin.setImageResource(R.drawable.ic_add_white_36dp);
		img_zoomin.setId(ZOOMIN);

		return img_zoomin;
	}

	/**
	 * creates the zoom out button and sets the onclick listener and renders it
	 */
	public View addButtonZoomOut() {

		img_zoomout = new ImageButton(rm);
		RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Converts 100 dp to pixels. At density 2.0 this gives 200 px, which lifts zoom out, and
		// zoom in stacked on it, above the home button.
		final float scale = rm.getResources().getDisplayMetrics().density;
		int pixels = (int) (100 * scale);
		blp.setMargins(0, 0, 0, pixels);

		blp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// The anchor comes from img_homectrl, so addButtonHome must run before this.
		blp.addRule(RelativeLayout.ABOVE,img_homectrl.getId());
		img_zoomout.setLayoutParams(blp);
		img_zoomout.setLongClickable(true);
		img_zoomout.setBackgroundColor(Color.TRANSPARENT);
		img_zoomout.setOnTouchListener(new ZoomOutButtonListener(rm,img_zoomout));
		img_zoomout.setOnLongClickListener(new ZoomOutButtonListener(rm,img_zoomout));
		img_zoomout.setAlpha(opacity);
		img_zoomout.setPadding(pad, pad, pad, pad);
		img_zoomout.setBackgroundColor(OnScreenAttributes.bgoff);
		img_zoomout.setImageResource(R.drawable.ic_remove_white_36dp);
		img_zoomout.setId(ZOOMOUT);

		return img_zoomout;
	}

	/**
	 * creates the Z button and sets the onclick listener and renders it
	 */
	public View addButtonZSRM() {

		img_z = new ImageButton(rm);
		RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		blp.setMargins(0, 0, 0, 0);
		// Z sits at the right edge just above the timestamp, which must already exist. Loop,
		// latest, next and prev then chain leftwards from Z.
		blp.addRule(RelativeLayout.ABOVE,txt_timestamp.getId());
		blp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		img_z.setLayoutParams(blp);
		img_z.setLongClickable(true);
		img_z.setBackgroundColor(Color.TRANSPARENT);
		img_z.setAlpha(opacity);
		img_z.setOnTouchListener(new ZButtonListener(rm, img_z));
		img_z.setOnLongClickListener(new ZButtonListener(rm, img_z));
		img_z.setPadding(pad, pad, pad, pad);
		img_z.setBackgroundColor(OnScreenAttributes.bgoff);
		img_z.setImageResource(R.drawable.ic_shuffle_white_36dp);
		img_z.setId(Z);

		return img_z;
	}


	//----------------------------------------------------------------
	//RADAR CONTROL BUTTONS
	/**
	 * creates the previous frame button
	 */
	public View addButtonPrev() {
		img_prev = new ImageButton(rm);

		RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		blp.setMargins(0, 0, 0, 0);
		blp.addRule(RelativeLayout.ABOVE,txt_timestamp.getId());
		// Placed left of next, so addButtonNext must have run first.
		blp.addRule(RelativeLayout.LEFT_OF,img_next.getId());

		img_prev.setLayoutParams(blp);
		img_prev.setLongClickable(true);
		img_prev.setBackgroundColor(Color.TRANSPARENT);
		img_prev.setAlpha(opacity);
		img_prev.setOnTouchListener(new PrevButtonListener(rm,img_prev));
		img_prev.setOnLongClickListener(new PrevButtonListener(rm,img_prev));
		img_prev.setPadding(pad, pad, pad, pad);
		img_prev.setBackgroundColor(OnScreenAttributes.bgoff);
		img_prev.setImageResource(R.drawable.ic_chevron_left_white_36dp);
		img_prev.setId(PREV);

		return img_prev;
	}

	/**
	 * creates the next frame button
	 */
	public View addButtonNext() {
		img_next = new ImageButton(rm);


		RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		blp.setMargins(0, 0, 0, 0);
		blp.addRule(RelativeLayout.ABOVE,txt_timestamp.getId());
		// Placed left of latest, so addButtonLatest must have run first.
		blp.addRule(RelativeLayout.LEFT_OF,img_latest.getId());
		img_next.setLayoutParams(blp);
		img_next.setLongClickable(true);
		img_next.setBackgroundColor(Color.TRANSPARENT);
		img_next.setAlpha(opacity);
		img_next.setOnTouchListener(new NextButtonListener(rm,img_next));
		img_next.setOnLongClickListener(new NextButtonListener(rm,img_next));
		img_next.setPadding(pad, pad, pad, pad);
		img_next.setBackgroundColor(OnScreenAttributes.bgoff);
		img_next.setImageResource(R.drawable.ic_chevron_right_white_36dp);
		img_next.setId(NEXT);

		return img_next;
	}


	/**
	 * creates the jump to latest frame button
	 */
	public View addButtonLatest() {

		img_latest = new ImageButton(rm);

		RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		blp.setMargins(0, 0, 0, 0);
		blp.addRule(RelativeLayout.ABOVE,txt_timestamp.getId());
		// Placed left of loop, so addButtonLoop must have run first.
		blp.addRule(RelativeLayout.LEFT_OF,img_loop.getId());

		img_latest.setLayoutParams(blp);
		img_latest.setLongClickable(true);
		img_latest.setBackgroundColor(Color.TRANSPARENT);
		img_latest.setAlpha(opacity);
		img_latest.setOnTouchListener(new LatestButtonListener(rm,img_latest));
		img_latest.setOnLongClickListener(new LatestButtonListener(rm,img_latest));
		img_latest.setBackgroundColor(OnScreenAttributes.bgoff);
		img_latest.setImageResource(R.drawable.ic_last_page_white_36dp);
		img_latest.setPadding(pad, pad, pad, pad);
		img_latest.setId(LATEST);

		return img_latest;
	}
	/**
	 * creates the loop play/pause button
	 */
	public View addButtonLoop() {

		img_loop = new ImageButton(rm);
		RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		blp.setMargins(0, 0, 0, 0);
		// Placed left of Z, so addButtonZSRM must have run first.
		blp.addRule(RelativeLayout.LEFT_OF,img_z.getId());
		blp.addRule(RelativeLayout.ABOVE,txt_timestamp.getId());
		img_loop.setLayoutParams(blp);
		img_loop.setLongClickable(true);
		img_loop.setOnTouchListener(new LoopButtonListener(rm,img_loop));
		img_loop.setOnLongClickListener(new LoopButtonListener(rm,img_loop));
		img_loop.setPadding(pad, pad, pad, pad);
		img_loop.setAlpha(opacity);
		img_loop.setBackgroundColor(OnScreenAttributes.bgoff);
		img_loop.setImageResource(R.drawable.ic_play_circle_outline_white_36dp);
		img_loop.setId(LOOP);

		return img_loop;
	}

	/**
	 * creates the home button
	 */
	public ImageButton addButtonHome() {

		img_homectrl = new ImageButton(rm);

		RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		blp.setMargins(0, 0, 0, 0);
		blp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Home sits at the left edge above the timestamp row and forms the base of the left column
		// that zoom out and zoom in stack on.
		blp.addRule(RelativeLayout.ABOVE,txt_timestamp.getId());
		img_homectrl.setLayoutParams(blp);
		img_homectrl.setLongClickable(true);
		img_homectrl.setBackgroundColor(Color.TRANSPARENT);
		img_homectrl.setAlpha(opacity);
		img_homectrl.setOnTouchListener(new HomeButtonListener(rm,img_homectrl));
		img_homectrl.setOnLongClickListener(new HomeButtonListener(rm,img_homectrl));
		img_homectrl.setPadding(pad, pad, pad, pad);
		img_homectrl.setBackgroundColor(OnScreenAttributes.bgoff);
		img_homectrl.setImageResource(R.drawable.ic_maps_my_location);
		img_homectrl.setId(HOME);

		return img_homectrl;
	}


	//----------------------------------------------------------------
	//LAYER SELECTION SET ACCESS BUTTON
	public ImageButton addButtonLayer(int actionBarHeight) {

		img_layer = new ImageButton(rm);
		RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Pinned to the top-right corner. Its 100 left margin is in raw pixels, unlike the
		// dp-based margin of zoom out.
		blp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		blp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		blp.setMargins(100, 0, 0, 0);
		img_layer.setLayoutParams(blp);
		img_layer.setLongClickable(true);
		img_layer.setBackgroundColor(Color.TRANSPARENT);
		img_layer.setOnTouchListener(new ViewsetButtonListener(rm,img_layer));
		img_layer.setOnLongClickListener(new ViewsetButtonListener(rm,img_layer));
		img_layer.setAlpha(opacity);
		img_layer.setPadding(pad, pad, pad, pad);
		img_layer.setBackgroundColor(OnScreenAttributes.bgoff);
		img_layer.setImageResource(R.drawable.ic_layer_cycle);
		img_layer.setId(LAYERSET);

		return img_layer;
	}

	//----------------------------------------------------------------
	//TEXT TIME STAMP
	public View addTextTimestamp() {
		RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// This bottom-right label is the anchor that the bottom button row and the home button sit
		// above, so it must be created before them.
		blp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		blp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		blp.setMargins(0, 0,0,0);
		txt_timestamp = new TextView(rm);
		txt_timestamp.setGravity(Gravity.TOP);
		txt_timestamp.setLayoutParams(blp);
		txt_timestamp.setText("Initializing");
		txt_timestamp.setTextSize(TypedValue.COMPLEX_UNIT_DIP,OnScreenAttributes.textSize); 
		txt_timestamp.setTextColor(OnScreenAttributes.textColor);
		txt_timestamp.setShadowLayer(1, 2, 2, Color.BLACK);
		txt_timestamp.setBackgroundColor(Color.TRANSPARENT);
		// The botmar bottom padding adds to the label's height while the view stays aligned to the
		// parent bottom, so everything placed above it moves up by the same amount.
		txt_timestamp.setPadding(textpad, 0, textpad, botmar);
		txt_timestamp.setId(TIMESTAMP);
		return(txt_timestamp);
	}

	//text product info
	public View addTextProductInfo() {
		RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		blp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		blp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// mActionBarHeight is read at call time, so setActionBarHeight must be called first;
		// without that call the top margin is 0.
		blp.setMargins(0, mActionBarHeight,0,5);
		txt_prodinfo = new TextView(rm);
		txt_prodinfo.setLayoutParams(blp);
		// Text wraps onto at most three lines.
		txt_prodinfo.setMaxLines(3);
		txt_prodinfo.setSingleLine(false);
		txt_prodinfo.setText("");
		txt_prodinfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP,OnScreenAttributes.textSize); 
		txt_prodinfo.setTextColor(OnScreenAttributes.textColor);
		txt_prodinfo.setShadowLayer(1, 2, 2, Color.BLACK);
		txt_prodinfo.setBackgroundColor(Color.TRANSPARENT);
		txt_prodinfo.setPadding(textpad, 0, textpad, 0);
		txt_prodinfo.setId(PRODINFO);
		return(txt_prodinfo);
	}

	//text view set
	public View addTextViewset(int height) {
		RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Needs a support action bar that has a custom view; if either is null, this line throws
		// NullPointerException.
		ActionBar ab = rm.getSupportActionBar();
		blp.addRule(RelativeLayout.BELOW, ab.getCustomView().getId());
		blp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		blp.setMargins(0, 100,0,0);
		txt_viewset = new TextView(rm);
		txt_viewset.setLayoutParams(blp);
		txt_viewset.setText("VIEWSET");
		txt_viewset.setTextSize(TypedValue.COMPLEX_UNIT_DIP,OnScreenAttributes.textSize); 
		txt_viewset.setBackgroundColor(Color.TRANSPARENT);
		txt_viewset.setTextColor(OnScreenAttributes.textColor);
		txt_viewset.setShadowLayer(1, 1, 1, Color.BLACK);
		txt_viewset.setPadding(textpad, 0, textpad, 0);
		txt_viewset.setId(VIEWSET);
		return(txt_viewset);
	}

	//text for status (user initiated feedback)
	public View addTextStatus() {
		RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Anchored above Z at the right edge with botmar as bottom margin, so addButtonZSRM must
		// have run first.
		blp.setMargins(0, 0,0,botmar);
		blp.addRule(RelativeLayout.ABOVE,img_z.getId());
		blp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		blp.setMargins(0, 0,0,botmar);
		txt_status = new TextView(rm);
		txt_status.setLayoutParams(blp);
		txt_status.setText("");
		txt_status.setTextSize(TypedValue.COMPLEX_UNIT_DIP,OnScreenAttributes.textSize); 
		txt_status.setBackgroundColor(Color.TRANSPARENT);
		txt_status.setTextColor(OnScreenAttributes.textColor);
		txt_status.setShadowLayer(1, 1, 1, Color.BLACK);
		txt_status.setPadding(textpad, 0, textpad, 0);
		txt_status.setId(STATUS);
		return(txt_status);
	}
	
	/**
	 * sets state of the home control button in the display
	 */	
	public void setHomeButtonState(boolean visibility) {
		// img_homectrl must already exist from addButtonHome, or this method throws
		// NullPointerException.
		Log.d(LOG_TAG, "setHomeControlButtonState " + visibility);
		// GONE, unlike INVISIBLE, takes the view out of layout as well as out of sight.
		int vi = View.GONE;
		if (visibility == true) {
			vi = View.VISIBLE;
		}
		img_homectrl.setVisibility(vi);
	}
	
	/**
	 * sets state of the zoom buttons in the display
	 */	
	public void setZoomButtonState(boolean visibility) {
		int vi = View.GONE;
		if (visibility == true) {
			vi = View.VISIBLE;
		}
		// Both zoom buttons share one state, and both add methods must have run.
		img_zoomin.setVisibility(vi);
		img_zoomout.setVisibility(vi);
	}
	
	/**
	 * sets state of the radar control buttons in the display
	 */	
	public void setRadarControlButtonState(boolean visibility) {
		int vi = View.GONE;
		if (visibility == true) {
			vi = View.VISIBLE;
		}
		// Shows or hides loop, next, prev and latest together; Z is handled separately by
		// setZsrmButtonState.
		img_loop.setVisibility(vi);
		img_next.setVisibility(vi);
		img_prev.setVisibility(vi);
		img_latest.setVisibility(vi);
	}
		
	
	/**
	 * sets state of the Z button in the display
	 */	
	public void setZsrmButtonState(boolean visibility) {
		int vi = View.GONE;
		if (visibility == true) {
			vi = View.VISIBLE;
		}
		img_z.setVisibility(vi);
	}
	
	public void setTextTimestamp(String text) {
		txt_timestamp.setText(text);
	}

	/**
	 * Only the timestamp and product info labels change colour; the status, viewset and debug
	 * labels keep their own colours.
	 */
	public void setTextColor(int color) {
		txt_timestamp.setTextColor(color);
		txt_prodinfo.setTextColor(color);
	}

	public void setTextProdInfo(String text) {
		txt_prodinfo.setText(text);
		// The replacement params keep the mActionBarHeight top offset from addTextProductInfo.
		RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		blp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		blp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		blp.setMargins(0, mActionBarHeight,0,5);
		txt_prodinfo.setLayoutParams(blp);
	}

	public View getTextProdInfoView() {
		return txt_prodinfo;
	}
	
	public void setTextViewset(String text) {
		// Each new text fades in from alpha 0 to 1 over 200 ms.
		Animation mAnimation = new AlphaAnimation(0, (float) 1);
		mAnimation.setDuration(200);
		AnimationSet reddast = new AnimationSet(true);
		mAnimation.setStartOffset(0);
		reddast.addAnimation(mAnimation);
		txt_viewset.setText(text);
		txt_viewset.setAnimation(mAnimation);		
	}
	
	public void setTextDebug(String text) {
		// Does nothing until addTextDebug has created the label.
		if (txt_debug != null) {
			txt_debug.setText(text);
		}
	}
	public View getTimeStampView() {
		return txt_timestamp;
	}
	/**
	 * Takes a drawable resource id and swaps the loop button's icon, for example back to the play
	 * outline.
	 */
	public void setLoopButton(int enanim) {
		img_loop.setImageResource(enanim);
	}
	
	public void setColorBackgroundTimestamp(int colorBackgroundTimestamp) {
		// Does nothing until addTextTimestamp has created the label.
		if (txt_timestamp != null) {
			txt_timestamp.setBackgroundColor(colorBackgroundTimestamp);
		}
	}
	
	public void setTextStatus(String string) {
		// A null string throws NullPointerException here; an empty string clears the label.
		if (string.length()>0) {
			txt_status.setText(string);
		} else {
			txt_status.setText("");
		}
	}
	
	public View addTextDebug() {
		RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The second setMargins call below replaces this one, leaving a 100 px left margin, a 200
		// px top margin and no bottom margin.
		blp.setMargins(0, 0,0,botmar);
		blp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		blp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		blp.setMargins(100, 200,0,0);
		txt_debug = new TextView(rm);
		txt_debug.setLayoutParams(blp);
		txt_debug.setText("");
		txt_debug.setTextSize(TypedValue.COMPLEX_UNIT_DIP,OnScreenAttributes.textSize); 
		txt_debug.setBackgroundColor(Color.TRANSPARENT);
		// Fully opaque yellow text with a heavier shadow than the other labels.
		txt_debug.setTextColor(Color.argb(255, 255, 255, 0));
		txt_debug.setShadowLayer(2, 2, 2, Color.BLACK);
		txt_debug.setPadding(textpad, 0, textpad, 0);
		txt_debug.setId(DEBUG);
		return(txt_debug);
	}
	public void setActionBarHeight(int height) {
		// Only product info layouts built after this call use the new height, either in
		// addTextProductInfo or on the next setTextProdInfo.
		mActionBarHeight = height;
		
	}


}
