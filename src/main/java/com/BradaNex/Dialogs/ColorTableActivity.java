/*
 * Shows a radar color legend image in an untitled dialog. The constructor keeps the context,
 * listener, product code and CONUS flag. onCreate then inflates the layout, decodes a legend
 * bitmap from a file under Constants.appPath and puts it in the image view, or shows a toast when
 * decoding yields null. Tapping the image recycles the bitmap and dismisses the dialog, and
 * tapping outside the dialog cancels it.
 */
package com.BradaNex.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.Miscellaneous;
import com.BradaNex.Radar.Full.R;

import java.util.Locale;

public class ColorTableActivity extends Dialog {

	private static String LOG_TAG = ColorTableActivity.class.getSimpleName();
	private static boolean verbose = false; 
	ImageView bmImage;
	Bitmap bmScreen;
	private Bitmap bmp;
	private Context ctxt;
	private String name;
	private ReadyListener readyListener;
	int productCode=0;
	private boolean CONUSENABLED;

	public ColorTableActivity(Context context, String name, ReadyListener readyListener, int PC, boolean CONUS) {
		super(context);
		this.ctxt = context;
		this.name = name;
		this.readyListener = readyListener;
		productCode = PC;
		CONUSENABLED = CONUS;

		setCanceledOnTouchOutside(true);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (verbose) Log.d(LOG_TAG,"onCreate");
		setContentView(R.layout.colortablepopup);
		bmImage = (ImageView) findViewById(R.id.colortableimage);
		bmScreen = LoadColorBitmap();
		// decodeFile returns null when the file is missing or cannot be decoded, so in that case
		// the image stays empty.
		if (bmScreen != null){
			bmImage.setImageBitmap(bmScreen);
			if (verbose) Log.d(LOG_TAG,"Prepare Dialog  Height="+bmScreen.getHeight()+" width="+bmScreen.getWidth());
			bmImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Recycling frees the pixel memory at once, so the bitmap must not be drawn
					// again; the dialog is dismissed right after.
					bmScreen.recycle();
					bmScreen = null;
					dismiss();
				}
			});
		} else {
			Toast.makeText(ctxt, "Error with color table. Please contact support@weatherapp.example", Toast.LENGTH_LONG).show();
		}	    
	}



	public void onClickColorTable(View view) {
		readyListener.ready("TEXT");
		if (verbose) Log.d(LOG_TAG, "Listener hit in " + LOG_TAG);
		bmp.recycle();
		bmp = null;
		dismiss();

	}


	private Bitmap LoadColorBitmap(){
		Miscellaneous misc = new Miscellaneous();
		// Shadows the field with the looked-up code that names the file: if the lookup gives 19,
		// the path ends in colorbar/legend19.dat. In CONUS mode this value is not used.
		int productCode = misc.ProductCodeLookup(this.productCode);
		String filename;
		if (CONUSENABLED) filename = String.format(Locale.getDefault(),"%s/colorbar/conuslegend.dat",Constants.appPath);
		else filename = String.format(Locale.getDefault(),"%s/colorbar/legend%d.dat",Constants.appPath, productCode);
		if (verbose) Log.i(LOG_TAG, "Loading colorbar "+filename);
		Bitmap.Config config = Bitmap.Config.ARGB_8888;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Turning off scaling keeps the legend at its stored pixel size instead of resizing it for
		// screen density.
		opts.inScaled = false;
		opts.inPreferredConfig = config;

		bmp = BitmapFactory.decodeFile(filename, opts);
		return bmp;
	}


	private class OKListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			readyListener.ready("TEXT");
			if (verbose) Log.d(LOG_TAG, "Listener hit in " + LOG_TAG);
			bmp.recycle();
			bmp = null;
			dismiss();
		}
	}

	public interface ReadyListener {
		public void ready(String txt);
	}



}
