/*
 * Builds PNG screenshots of the radar screen and animated GIFs from series of them, saving them
 * under the folder named by the screenshot_dir preference. capture reads the GL frame, paints the
 * map overlay, timestamp, product info and watermark onto it, and writes either a dated file or,
 * for animations, a numbered frame under tmp/. createAnimation must follow a run of animation
 * captures: it reads frames 0 to numframes-1 from the tmp/ path that capture left in
 * screenshotPath, encodes them, writes the GIF to the main folder and deletes tmp/. The share flag
 * and the last screenshotFilename decide what launchScreenShotIntent sends, and share is cleared
 * after each single capture or animation.
 */
package com.BradaNex.OnScreenButtons;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.BradaNex.Internet.FileUtilities;
import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.R;
import com.BradaNex.Radar.Full.RadarMain;
import com.BradaNex.Radar.Overlays.OverlayView;
import com.zentero.animation.AnimatedGifEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

public class CaptureScreenShot {

	/**
	 * Text size in dp; capture multiplies it by screen density, so density 2.0 gives
	 * (int)(10*2+0.5) = 20 px.
	 */
	private float SCREEN_SHOT_TEXT_SIZE = 10;
	private RadarMain rm;
	/**
	 * Full path of the last file written; launchScreenShotIntent sends this file and picks its
	 * MIME type from the extension.
	 */
	private String screenshotFilename;
	/**
	 * Folder of the last capture, ending in "/"; after animation captures it ends in "tmp/", which
	 * createAnimation relies on to find the frames.
	 */
	private String screenshotPath;

	private static int SIZE_FULL=1;
	private static int SIZE_MEDIUM=2;
	private static int SIZE_SMALL=3;
	/**
	 * Set through setShareFlag; it survives animation frame captures so that createAnimation can
	 * share the finished GIF.
	 */
	private boolean share = false;

	/**
	 * Capture size code, one of the SIZE_ constants above, read and written only through the
	 * getter and setter.
	 */
	private int mCaptureSize=SIZE_MEDIUM;

	/**
	 * Constructor
	 * @param thisrm
	 */
	public CaptureScreenShot(RadarMain thisrm){
		rm=thisrm;
	}

	public int getmCaptureSize() {
		return mCaptureSize;
	}

	public void setmCaptureSize(int mCaptureSize) {
		this.mCaptureSize = mCaptureSize;
	}

	/**
	 * Remove the temp location used to compile frame grabs for animations
	 * @param rm
	 */
	public static void removeTmpScreenshot (Activity rm){
		// The default argument is evaluated before getString runs, so getScreenshotFolder is
		// called, and may create the public folder, even when a custom directory is set.
		SharedPreferences prefs = rm.getSharedPreferences("com.BradaNex.Radar.Full_preferences", rm.MODE_PRIVATE);
		String screenshotPath = prefs.getString("screenshot_dir", getScreenshotFolder(rm));
		// Same tmp/ subfolder that capture writes animation frames into.
		screenshotPath += "tmp/";
		FileUtilities fu = new FileUtilities (rm);
		FileUtilities.RemoveAll(screenshotPath);
		fu.RemoveDir(screenshotPath);
	}

	/**
	 * Capture different parts and combine in a single layer.
	 * use share flag to figure out final decision
	 */
	public void capture(String rda,GL10 gl,boolean animation,int frame) {
		long epochtime = System.currentTimeMillis();

		SharedPreferences prefs = rm.getSharedPreferences("com.BradaNex.Radar.Full_preferences", rm.MODE_PRIVATE);
		// Each capture re-reads the preference, so a changed folder takes effect on the next shot.
		screenshotPath = prefs.getString("screenshot_dir", getScreenshotFolder(rm));
		if (animation){
			rm.sendTextStatus("Capturing frame "+frame);
			// Frames go to a tmp/ subfolder, created on first use, so they stay apart from
			// finished screenshots.
			screenshotPath+="tmp/";
			File dirpath = new File (screenshotPath);
			if (!dirpath.exists()){
				dirpath.mkdirs();
			}
		}else{
			rm.sendTextStatus("Capturing screen");
		}
		SimpleDateFormat formatter = new SimpleDateFormat( "yyyyMMdd_HHmmss",Locale.US );
		String s = formatter.format(epochtime);

		// The name is the uppercased rda followed by a yyyyMMdd_HHmmss stamp in US locale;
		// animation frames are instead named by frame number alone, so frame 3 becomes
		// "<path>tmp/3.png", the pattern loadFrame reads back.
		String filename=String.format(Locale.US,"%s_%s.png",rda.toUpperCase(),s);
		screenshotFilename= screenshotPath+filename;
		if (animation){
			screenshotFilename=String.format(Locale.US,"%s%s.png",screenshotPath,frame);
		}

		/* Capture Timestamp */
		View v1 = rm.layer.getTimeStampView();
		v1.setDrawingCacheEnabled(true);
		// The drawing cache is copied before caching is switched off, because switching it off
		// releases the cached bitmap.
		Bitmap timestampbitmap = Bitmap.createBitmap(v1.getDrawingCache());
		v1.setDrawingCacheEnabled(false);

		/* Capture Product Information overlay */
		View v2 = rm.layer.getTextProdInfoView();
		v2.setDrawingCacheEnabled(true);
		Bitmap productinfobitmap = Bitmap.createBitmap(v2.getDrawingCache());
		v2.setDrawingCacheEnabled(false);

		/* Capture the radar layer */
		Bitmap radarbmp = captureGl(rm.radarRenderer.mWidth, rm.radarRenderer.mHeight, gl);

		Canvas c = new Canvas(radarbmp);
		c.setBitmap(radarbmp);
		Bitmap overlaybitmap = OverlayView.getBitmapFromView(rm.mOverlayView);
		// The overlay is optional; when it is null the watermark position falls back to the radar
		// bitmap width.
		if (overlaybitmap!=null){
			c.drawBitmap(overlaybitmap, 0, 0, null);
		}
		final Paint paint=new Paint();
		float scale = rm.getResources().getDisplayMetrics().density;
		int textSize = (int) (SCREEN_SHOT_TEXT_SIZE * scale + 0.5f);
		paint.setTextSize(textSize);
		paint.setAntiAlias(true);
		paint.setARGB(0xff, 0xee, 0xee, 0xee);
		paint.setFakeBoldText(true);
		paint.setShadowLayer(10f, 2, 2, Color.BLACK);
		paint.setTextAlign(Paint.Align.RIGHT);

		//********************************************************************
		// Draw Watermark
		//********************************************************************
		// Get ScreeSize
		int screenWidth = rm.getResources().getDisplayMetrics().widthPixels;

		// Draw the items in the screenshot
		c.drawBitmap(timestampbitmap, radarbmp.getWidth()-(5+timestampbitmap.getWidth()), radarbmp.getHeight()-(OnscreenLayoutManager.botmar+timestampbitmap.getHeight()), null);
		c.drawBitmap(productinfobitmap, 0, 0, null);


		//loading watermark
		android.content.res.Resources res = rm.getResources();
		Bitmap wmbmp = BitmapFactory.decodeResource(res, R.drawable.ic_pykl3watermark);
		int w = wmbmp.getWidth();
		int h = wmbmp.getHeight();

		//crop based on reported or measured dimensions
		Rect src = new Rect();
		src.left = 0;
		src.right = w;
		src.top = 0;
		src.bottom = h;
		Rect dest = new Rect();
		// Watermark is drawn at three quarters of its size near the top right: with a 1080 px wide
		// layer and a 100x100 image, dest spans x 960 to 1035 and y 0 to 75.
		dest.left = (overlaybitmap!=null ? overlaybitmap.getWidth() : radarbmp.getWidth())-(int)(w*1.2);
		dest.top = 0;
		dest.right = dest.left+(int)(w*0.75);
		dest.bottom = (int) (dest.top+(h*0.75));

		//draw the cropped bitmap
		c.drawBitmap(wmbmp, src, dest, null);

		/* SAVE TO LOCAL DISK */
		File imagefile = new File(screenshotFilename);
		OutputStream fout;
		boolean saved = false;
		try{
			fout = new FileOutputStream(imagefile);
			// PNG is lossless, so the quality value of 90 has no effect on the output.
			radarbmp.compress(Bitmap.CompressFormat.PNG, 90, fout);
			fout.flush();
			fout.close();
			saved = true;
		}catch (FileNotFoundException e){
			e.printStackTrace();
		}catch(IOException e ){
			e.printStackTrace();
		}

		/* CLEANUP */
		wmbmp.recycle();
		if (overlaybitmap!=null){
			overlaybitmap.recycle();
		}
		productinfobitmap.recycle();
		timestampbitmap.recycle();
		radarbmp.recycle();

		/* For a single screenshot, notify the user and the media scanner and optionally share */
		if (!animation && !saved){
			share=false;
		}else if (!animation){

			rm.sendToast("Saved to path:\n\n" + screenshotFilename);

			//Connect to media scanner
			connectToMedia(screenshotFilename,screenshotPath);

			//launch intent
			if (share){
				rm.sendTextStatus("Sharing content");
				launchScreenShotIntent();
			}

			share=false;
		}

		rm.sendTextStatus("");
	}

	/**
	 * Asks the media scanner to index the PNG and then its folder; each callback only logs when
	 * that scan completes.
	 */
	private void connectToMedia(String ssfn,String path){
		//Connect to media scanner
		String filepath=ssfn;
		MediaScannerConnection.scanFile(rm.getApplicationContext(), new String[]{filepath}, new String[]{"image/png"}, new MediaScannerConnection.OnScanCompletedListener() {
			public void onScanCompleted(String path, Uri uri) {
				Logger log = new Logger ("Media Connex");
				log.writeLog("file "+filepath+" was scanned successfully: " + uri);
			}
		});

		String dirpath=path;
		MediaScannerConnection.scanFile(rm.getApplicationContext(), new String[]{dirpath}, null, new MediaScannerConnection.OnScanCompletedListener() {
			public void onScanCompleted(String path, Uri uri) {
				Logger log = new Logger ("Media Connex");
				log.writeLog("folder "+dirpath+" was scanned successfully: " + uri);
			}
		});
	}
	/**
	 * Emit an intent for the screenshot
	 */
	public void launchScreenShotIntent(){
		Intent picMessageIntent = new Intent(android.content.Intent.ACTION_SEND);
		picMessageIntent.setType(screenshotFilename.endsWith(".gif") ? "image/gif" : "image/png");
		File downloadedPic=new File(screenshotFilename);
		picMessageIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "PYKL3Radar Screenshot");
		picMessageIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri .fromFile(downloadedPic));
		rm.startActivity(picMessageIntent);
	}

	public void captureOpenGl(GL10 gl){

	}

	/**
	 * Reads width*height RGBA pixels from the current GL framebuffer and returns them as an RGB565
	 * bitmap the right way up.
	 */
	private Bitmap captureGl(int width,int height, GL10 gl){
		int screenshotSize = width * height;
		// Four bytes per pixel, one each for R, G, B and A.
		ByteBuffer bb = ByteBuffer.allocateDirect(screenshotSize * 4);
		bb.order(ByteOrder.nativeOrder());
		gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb);
		int pixelsBuffer[] = new int[screenshotSize];
		bb.asIntBuffer().get(pixelsBuffer);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		// GL rows run bottom to top, so starting at the last row (offset screenshotSize-width)
		// with stride -width flips the image vertically.
		bitmap.setPixels(pixelsBuffer, screenshotSize-width, -width, 0, 0, width, height);
		short sBuffer[] = new short[screenshotSize];
		ShortBuffer sb = ShortBuffer.wrap(sBuffer);
		// The bytes R,G,B,A read as a native-order int on a little-endian device put red where the
		// bitmap expects blue, so the two channels are exchanged in the 16-bit data below.
		bitmap.copyPixelsToBuffer(sb);
		//Swap the red and blue channels of each RGB565 pixel
		for (int i = 0; i < screenshotSize; ++i) {
			short v = sBuffer[i];
			// RGB565 keeps blue in bits 0-4, green in bits 5-10 and red in bits 11-15; pure red
			// 0xF800 becomes 0x001F, while green 0x07E0 stays as it is.
			sBuffer[i] = (short) (((v&0x1f) << 11) | (v&0x7e0) | ((v&0xf800) >> 11));
		}
		sb.rewind();
		// The buffer was read to its end by the copy above; rewind lets copyPixelsFromBuffer read
		// it from the start.
		bitmap.copyPixelsFromBuffer(sb);
		return bitmap;
	}


	public void setShareFlag(boolean b){
		share=b;
	}

	/**
	 * Returns the absolute path of the PYKL3Radar folder under the public Pictures directory with
	 * a trailing "/", creating it if needed, or null when it cannot be created.
	 */
	public static String getScreenshotFolder(Activity act){
		//Locate the external storage caching
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "PYKL3Radar");

		// Create the storage directory if it does not exist
		String s;
		if (!mediaStorageDir.exists()){
			if (!mediaStorageDir.mkdirs()){
				Logger log = new Logger("ScreenshotDIR");
				log.writeLog("failed to create directory");
				return null;
			}
		}else{
			s = mediaStorageDir.getAbsolutePath()+"/";
		}

		return mediaStorageDir.getAbsolutePath() + "/";
	}

	/**
	 * Turns the numbered frames in screenshotPath into a looping GIF named from rda and the
	 * current time, so it has to run after the animation captures that set that path.
	 */
	public void createAnimation(String rda,int numframes ){
		Log.d("ANIMATION", "START");
		long epochtime = System.currentTimeMillis();

		//Read Next Frame
		//append to series
		//Write out
		SharedPreferences prefs = rm.getSharedPreferences("com.BradaNex.Radar.Full_preferences", rm.MODE_PRIVATE);
		screenshotPath = screenshotPath;
		File dirpath = new File (screenshotPath);
		if (!dirpath.exists()){
			dirpath.mkdirs();
		}
		SimpleDateFormat formatter = new SimpleDateFormat( "yyyyMMdd_HHmmss",Locale.US );
		String s = formatter.format(epochtime);

		String filename=String.format(Locale.US,"%s_%s.gif",rda.toUpperCase(),s);
		screenshotFilename= screenshotPath+filename;

		// GIF Creator
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		AnimatedGifEncoder gifmake = new AnimatedGifEncoder();
		// Two frames per second, with repeat 0 making the GIF loop without end.
		gifmake.setFrameRate(2);
		gifmake.setQuality(10);
		gifmake.setRepeat(0);
		gifmake.start(bos);
		for (int i=0;i<numframes;i++){
			rm.sendTextStatus("Adding frame "+ (i+1));

			Bitmap bmp = loadFrame(screenshotPath,i);
			if (bmp!=null){
				gifmake.addFrame(bmp);
				bmp.recycle();
			}
		}
		//duplicate last frame
		rm.sendTextStatus("Processing final frame hold");
		// The last frame is added three more times, so at 2 fps the final image holds for an extra
		// 1.5 s.
		Bitmap bmp = loadFrame(screenshotPath,numframes-1);
		for (int i=0;i<3;i++){
			gifmake.addFrame(bmp);
		}
		if (bmp!=null){
			bmp.recycle();
		}
		rm.sendTextStatus("Rendering animation");
		gifmake.finish();

		//Write with new name to disk
		screenshotPath = prefs.getString("screenshot_dir", getScreenshotFolder(rm));
		filename=String.format(Locale.US,"%s_%s.gif",rda.toUpperCase(),s);
		screenshotFilename= screenshotPath+filename;

		rm.sendTextStatus("Writing file");
		FileOutputStream fos = null;
		boolean saved = false;
		try {
			fos = new FileOutputStream (screenshotFilename);
			fos.write(bos.toByteArray());
			saved = true;
			Log.d("ANIMATION","Writing output "+screenshotFilename);
		} catch (FileNotFoundException e) {
			Logger log = new Logger ("ANIMATION");
			log.writeException(e);
			e.printStackTrace();
		} catch (IOException e) {
			Logger log = new Logger ("ANIMATION");
			log.writeException(e);
			e.printStackTrace();
		}

		gifmake.start(fos);
		try {
			if (fos != null) fos.close();
		} catch (IOException e) {
			Logger log = new Logger ("ANIMATION");
			log.writeException(e);
			e.printStackTrace();
		}

		// Orientation is handed back to the device sensor once the animation has been written.
		rm.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		rm.sendTextStatus("Notifiying Android Media Scanner");
		if (saved) MediaScannerConnection.scanFile(rm.getApplicationContext(), new String[]{screenshotFilename}, null, new MediaScannerConnection.OnScanCompletedListener() {
			public void onScanCompleted(String path, Uri uri) {
				Logger log = new Logger ("Media Connex");
				log.writeLog("folder "+screenshotFilename+" was scanned successfully: " + uri);
			}
		});

		if (saved) rm.sendToast("Saved to path:\n\n" + screenshotFilename);

		// Only a GIF that was written is sent; share is then cleared whatever the outcome.
		if (share && saved){
			rm.sendTextStatus("Sharing content");
			launchScreenShotIntent();
		}

		share=false;
		rm.sendTextStatus("Cleaning temporary files");
		// Deletes the frame folder, so a new animation must capture its frames again.
		removeTmpScreenshot (rm);
		Log.d("ANIMATION","FINISH ");

		rm.sendTextStatus("");
	}
	/**
	 * Loads "<sspath><i>.png"; it returns null when the file cannot be decoded, and otherwise
	 * scales the frame to fit 800 px unless the fullresolutionanimation preference is set.
	 */
	private Bitmap loadFrame(String sspath,int i){
		Bitmap bmp = null;
		File file=new File(String.format(Locale.US, "%s%d.png", sspath,i));
		Log.d("ANIMATION", "Loading file "+file.getAbsolutePath());
		try{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Stops the decoder from rescaling by screen density, so the frame keeps its stored
			// pixel size.
			opts.inScaled = false;
			bmp = BitmapFactory.decodeFile(file.getAbsolutePath(),opts);
		} catch ( Exception e ){
			Logger log = new Logger("ANIMATION");
			log.writeException(e);
			e.printStackTrace();
		}

		SharedPreferences prefs = rm.getSharedPreferences("com.BradaNex.Radar.Full_preferences", rm.MODE_PRIVATE);
		if (bmp!=null && !prefs.getBoolean("fullresolutionanimation", false)){
			bmp = scaleDown(bmp,800,true);
		}
		return bmp;
	}

	/**
	 * Resize image to fit within the given maximum size
	 * @param realImage
	 * @param maxImageSize
	 * @param filter
	 * @return
	 */
	public static Bitmap scaleDown(Bitmap realImage, float maxImageSize,boolean filter) {
		// Keeps the aspect ratio: 1600x1200 at 800 gives ratio 0.5, so 800x600. Smaller images
		// scale up: 400x300 becomes 800x600. realImage must be non-null and is recycled unless it
		// is returned as it is (same size), so use only the returned bitmap.
		float ratio = Math.min(
				(float) maxImageSize / realImage.getWidth(),
				(float) maxImageSize / realImage.getHeight());
		int width = Math.round((float) ratio * realImage.getWidth());
		int height = Math.round((float) ratio * realImage.getHeight());

		Log.d("ANIMATION", "Resampling from "+realImage.getWidth()+"/"+realImage.getHeight()+
				" to "+width+"/"+height);

		Bitmap newBitmap = Bitmap.createScaledBitmap(realImage, width,
				height, filter);
		// createScaledBitmap can hand back the same object when the size is unchanged, and
		// recycling it then would leave nothing usable to return.
		if (newBitmap != realImage) realImage.recycle();
		return newBitmap;
	}

}
