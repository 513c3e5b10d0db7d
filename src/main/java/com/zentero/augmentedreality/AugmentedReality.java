/*
 * Shows the live camera preview with an overlay HUD that places radar storm data and nearby cities
 * according to where the device points and where it is. onCreate reads the selected radar and its
 * position from the launching intent, builds the ArSql query helper and the ArHUD view, and
 * decides how to remap the orientation matrix. onResume inflates a fresh layout, starts GPS, the
 * sensors and a 5-second timer, opens the camera and wires the distance slider, capture and
 * settings buttons; onPause undoes each of these. Sensor events turn filtered accelerometer and
 * magnetometer readings into heading, pitch and roll, which updatePictureAttributes pushes to the
 * status texts and the HUD. Location fixes and the timer task replace HUD data only while holding
 * arhud.drawSemaphore. A capture runs autofocus, then takePicture, then saves, labels and
 * optionally uploads the JPEG.
 */
package com.zentero.augmentedreality;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.BradaNex.OnScreenButtons.CaptureScreenShot;
import com.BradaNex.Radar.Full.PYKL3Application;
import com.BradaNex.Radar.Full.R;
import com.BradaNex.Sql.SqlManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own location and sensor listener; startGPS and startSensors register it, and
 * stopGPS and stopSensors remove it again from onPause.
 */
public class AugmentedReality extends Activity implements LocationListener,SensorEventListener
{
    private static String LOG_TAG = AugmentedReality.class.getSimpleName();
    private Paint paint;
    private Camera mCamera;
    private CameraPreview mPreview;
    /**
     * Static so the static helpers sendToast and getOutputMediaFile can reach an activity; it is
     * set in the constructor and onCreate and cleared in onDestroy.
     */
    private static Context context;
    /**
     * mRotIn receives the raw rotation matrix from getRotationMatrix, and mRotOut receives the
     * remapped copy that getOrientation reads; both are 3x3 row-major arrays of 9 floats.
     */
    private float[] mRotIn = new float[9];
    private float[] mRotOut = new float[9];
    private float[] inclinationMatrix = new float[9];
    private double longitude;
    private double latitude;
    private double altitude;
    /**
     * Horizontal and vertical camera view angles in degrees, chosen in getCameraViewingAngle and
     * handed to the HUD for projecting targets onto the screen.
     */
    private double mHVA;
    private double mVVA;
    private float[]values;
    private float [] rotation;
    private float[] rotationMatrix;
    private SensorManager mSensorManager;
    Sensor accelerometer;
    Sensor magnetometer;
    private long mLastUpdate;
    private boolean mUpdateBusy;
    /**
     * Becomes true once a city query returns a non-null result, so the city list and the
     * declination are computed only once per activity.
     */
    private boolean mCitiesLoaded;
    private int mMaxCities;
    private SqlManager sql;
    int filterIndex;

    static final float ALPHA = 0.25f; // smoothing factor used by lowPass
    protected static final float AR_MAX_DISTANCE = 256.0f;

    /**
     * True when the guessed natural orientation of the device is landscape; it selects the axis
     * remap and the extra pitch correction in onSensorChanged.
     */
    private boolean mNeedToRemapOrientationMatrix;
    private double [][][] filterMatrix = new double[filterSize][3][2];
    private double mProximityDegrees = 0.25;
    private static boolean verbose = false;
    private TextView mInfoText;
    private ArHUD arhud;
    /**
     * Result of the last fix check in onLocationChanged; it controls whether the status line shows
     * coordinates or NO GPS, and whether the camera parameters get geotagged.
     */
    private boolean mValidPosition=false;
    private static char degsym = (char)0x00B0;
    PackageManager pm;
    private boolean mCameraActive = false;
    /**
     * Radar identifier from the intent extra "rda"; it is passed to every storm query and shown
     * uppercased at the start of the status line.
     */
    private String mCurrentSelectedRadar ="";
    RelativeLayout headsUp;
    private ArSfcView surfaceView;

    /**
     * Radar site position taken from the intent extras in onCreate and given to the HUD together
     * with the radar identifier.
     */
    private Location mRdaLocation = new Location("");
    private TextView mHdgIndicator;
    private TextView mPitchIndicator;

    private RelativeLayout relativeLayoutControls;
    /**
     * Device attitude in radians, written by onSensorChanged and read by updatePictureAttributes
     * and by the upload bundle in mPicture.
     */
    private float azimuth_angle_rad;
    private float roll_angle_rad;
    private float pitch_angle_rad;

    /**
     * Created fresh in each StartTimer call and cancelled and nulled in StopTimer.
     */
    private Timer myTimer;
    private int mWidth;
    private int mHeight;
    private boolean mShareWithPykl3;
    private boolean mShareContactInfo;
    private String mContactInfo;
    /**
     * HUD distance limit in statute miles: slider progress 0 to 100 maps onto 0 to 256, and
     * progress 100 means unlimited, stored as 100000.
     */
    protected float mDistanceValue =256;
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    private ArSql arsql;
    /**
     * Fires when the shutter opens, before the JPEG callback mPicture runs.
     */
    private Camera.ShutterCallback mShutter= new Camera.ShutterCallback()
    {
        @Override
        public void onShutter()
        {
            sendToast("Image Captured!");
        }
    };
    /**
     * Magnetic declination in degrees at the fix where the cities were first loaded; it is passed
     * to the HUD along with the heading.
     */
    private float mDeclination;

    /**
     * Receives the JPEG from takePicture, writes it to disk, draws a label over a copy, saves the
     * labeled copy into the screenshot folder, optionally uploads it, and restarts the preview.
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback()
    {
        @Override
        public void onPictureTaken(byte[] data, Camera camera)
        {
            if (verbose) Log.d(LOG_TAG, "onPictureTaken");
            // Timestamped name under the public Pictures folder; null means the folder could not
            // be created, and the capture is dropped.
            File pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);
            if (pictureFile == null) {
                Log.d(LOG_TAG, "Error creating media file, check storage permissions: ");
                return;
            }
            FileOutputStream fos = null;
            try
            {
                fos = new FileOutputStream(pictureFile);
                // The raw bytes are written first so the next step can decode them back from the
                // file into a Bitmap.
                fos.write(data);
            }
            catch (FileNotFoundException e)
            {
                Log.d(LOG_TAG, "File not found: " + e.getMessage());
            }
            catch (IOException e)
            {
                Log.d(LOG_TAG, "Error accessing file: " + e.getMessage());
            }
            finally
            {
                if (fos != null) try { fos.close(); } catch (IOException e) { Log.d(LOG_TAG, "Error accessing file: " + e.getMessage()); }
            }
            // If decoding fails, the preview is restarted before returning, because the camera
            // stops its preview after takePicture.
            Bitmap bmp = BitmapFactory.decodeFile(pictureFile.getAbsolutePath());
            if (bmp == null)
            {
                if (mCamera != null) mCamera.startPreview();
                return;
            }
            // A mutable ARGB_8888 bitmap of the same size receives the photo and then the text,
            // since the decoded bitmap is not drawable.
            Bitmap composite = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(composite);
            Paint paint = new Paint();
            paint.setTextSize(12);
            paint.setAntiAlias(true);
            paint.setARGB(0xff, 238, 238, 238);
            paint.setFakeBoldText(true);
            paint.setShadowLayer(10f, 2f, 2f, Color.GREEN);
            c.drawBitmap(bmp, 0, 0, null);
            // The label starts 80 px left of the right edge; the baseline sits at minus ascent
            // plus 5, which puts the top of the glyphs about 5 px below the top edge.
            c.drawText("PYKL3 Radar", bmp.getWidth() - 80, -paint.ascent() + 5, paint);
            bmp.recycle();

            SharedPreferences preferences = getSharedPreferences("com.BradaNex.Radar.Full_preferences", MODE_PRIVATE);
            // The folder comes from the "screenshot_dir" preference and falls back to
            // CaptureScreenShot's folder; it is concatenated directly with the file name, so it
            // must end with a separator.
            String dir = preferences.getString("screenshot_dir", CaptureScreenShot.getScreenshotFolder((Activity) context));
            String fn = pictureFile.getName();

            //save file to disk
            OutputStream os = null;
            try
            {
                os = new FileOutputStream(dir + fn);
                composite.compress(Bitmap.CompressFormat.JPEG, 100, os);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.e(LOG_TAG, "Error saving file " + dir + fn);
            }
            finally
            {
                if (os != null) try { os.close(); } catch (IOException e) { Log.e(LOG_TAG, "Error saving file " + dir + fn); }
                composite.recycle();
            }

            // The upload bundle carries the saved path, the contact settings, the last position,
            // attitude converted to degrees, epoch seconds and the stored unique id, which is an
            // empty string if none was saved.
            if (mShareWithPykl3)
            {
                UploadToWeb utw = new UploadToWeb(context);
                Bundle info = new Bundle();
                info.putString("filename", dir + fn);
                info.putString("mContactInfo", mContactInfo);
                info.putBoolean("mShareContactInfo", mShareContactInfo);
                info.putFloat("lat", (float) latitude);
                info.putFloat("lon", (float) longitude);
                info.putFloat("alt", (float) altitude);
                info.putFloat("hdg", (float) Math.toDegrees(azimuth_angle_rad));
                info.putFloat("pitch", (float) Math.toDegrees(pitch_angle_rad));
                info.putFloat("roll", (float) Math.toDegrees(roll_angle_rad));
                info.putLong("epochtime", System.currentTimeMillis() / 1000);

                SharedPreferences sp = context.getSharedPreferences("com.BradaNex.Radar.Full_preferences", Context.MODE_PRIVATE);
                String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
                info.putString(PREF_UNIQUE_ID, sp.getString(PREF_UNIQUE_ID, ""));
                utw.sendToWeb(info);
            }
            // Restarts the preview that takePicture stopped, so the user can capture again.
            if (mCamera != null)
            {
                mCamera.startPreview();
                mCamera.getParameters().setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
            }
        }
    };

    public AugmentedReality()
    {
        context = this;
    }

    public static boolean checkCameraHardware(Context context)
    {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Tears down in the reverse order of onResume: the preview callback is cleared before the
     * camera stops and is released, then sensors, GPS and the timer stop.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        if (mCamera != null) mCamera.setPreviewCallback(null);
        stopPreview();
        releaseCamera();
        stopSensors();
        stopGPS();
        StopTimer();

        // The preview frame, controls and HUD layout are emptied because onResume adds arhud
        // again, and a view that still has a parent cannot be added to another.
        FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
        preview.removeAllViews();

        relativeLayoutControls = (RelativeLayout) findViewById(R.id.controls_layout);
        if (relativeLayoutControls != null) relativeLayoutControls.removeAllViews();

        if (headsUp != null) headsUp.removeAllViews();

        // Bitmaps loaded by loadBitmaps in onResume are freed here, so each resume reloads them.
        if (arhud != null) arhud.releaseBitmaps();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cleared only if it still refers to this instance, so a reference already taken over by a
        // newer instance is kept.
        if (context == this) context = null;
    }

    /**
     * Runs after onCreate and after every onPause, so it rebuilds the whole screen each time
     * rather than reusing views.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        arhud.onResume();

        // Inflating the layout again gives new views, which is why getControlPanelHandles and
        // every findViewById below must come after this call.
        setContentView(R.layout.augmentedreality);

        FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);

        startGPS();
        StartTimer();

        getControlPanelHandles();

        if (verbose) Log.d(LOG_TAG, "onResume");
        startSensors();

        // The camera is released in onPause, so it is normally reopened here; getCameraInstance
        // returns null when opening fails.
        if (mCamera==null) mCamera = getCameraInstance();

            if (mCamera == null)
            {
                Toast.makeText(this, "No Camera Detected!", Toast.LENGTH_LONG).show();
                finish();
            }
            else
                {
                    mCamera.setPreviewCallback(new Camera.PreviewCallback()
                    {
                        public void onPreviewFrame(byte[] data, Camera camera)
                        {
                        }
                    });
                    // startPreview wraps mCamera in a new CameraPreview stored in mPreview, which
                    // the next lines place in the preview frame.
                    startPreview();

                    surfaceView = new ArSfcView(context, mCamera);
                    preview.addView(mPreview);

                    // The HUD layout is brought in front of the camera preview, and the controls
                    // layout in front of that, so that the overlay and the buttons draw above the
                    // camera image.
                    headsUp = (RelativeLayout) findViewById(R.id.hud_layout);
                    if (headsUp != null)
                    {
                        if (verbose) Log.d(LOG_TAG, "headsUp Display identified");
                        headsUp.bringToFront();
                        headsUp.addView(arhud);
                    }
                    else
                    {
                        Log.e(LOG_TAG, "headsUp was null");
                    }

                    relativeLayoutControls = (RelativeLayout) findViewById(R.id.controls_layout);
                    if (relativeLayoutControls != null)
                    {
                        relativeLayoutControls.bringToFront();
                    }
                    else
                    {
                        Log.e(LOG_TAG, "relativeLayoutControls NULL");
                    }
                    mCamera.getParameters().setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);

                    SeekBar seekBar = (SeekBar) findViewById(R.id.distanceSlider);
                    int val = seekBar.getProgress();
                    // Example: progress 50 gives 50/100 × 256 = 128 SM.
                    mDistanceValue = ((float) val / 100f) * 256;
                    arhud.setDistanceLimit(mDistanceValue);
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStartTrackingTouch(SeekBar s) {

                        }

                        // Holds the last progress reported while dragging; it is applied only when
                        // the drag ends, so the HUD and the preference change once per drag.
                        int value = 0;

                        @Override
                        public void onProgressChanged(SeekBar s, int prog, boolean myFromUser) {
                            value = prog;
                        }


                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            TextView distance = (TextView)findViewById(R.id.textMaxDistance);
                            mDistanceValue = ((float) value / 100f) * 256;
                            // Progress 100 shows UNL and sets a limit of 100000, which lifts the
                            // cap in practice; every other value shows whole miles.
                            if (value == 100) {distance.setText(String.format(Locale.US,"UNL")); mDistanceValue=100000;}
                            else distance.setText(String.format(Locale.getDefault(),"%.0f SM", mDistanceValue));

                            SharedPreferences sp = context.getSharedPreferences("com.BradaNex.Radar.Full_preferences", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            // The raw progress, not the miles, is stored under AR_LIMIT and read
                            // back at the end of onResume.
                            editor.putInt("AR_LIMIT", value);
                            editor.commit();

                            arhud.setDistanceLimit(mDistanceValue);
                        }
                    });

                    ImageButton captureButton = (ImageButton) findViewById(R.id.ar_button_capture);
                    captureButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // A capture first autofocuses; autoFocusCallback then stamps the GPS
                            // time and calls takePicture.
                            mCamera.autoFocus(autoFocusCallback);
                        }
                    });


                    ImageButton settingsButton = (ImageButton) findViewById(R.id.ar_button_settings);
                    settingsButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                         OpenSettings();
                        }
                    });


                    // View angles are read only after the camera is open, because getHVA and
                    // getVVA return 0 when mCameraActive is false; the HUD bitmaps are then scaled
                    // by the screen density.
                    getCameraViewingAngle();
                    updatePictureAttributes();
                    if (arhud != null) arhud.loadBitmaps(getResources().getDisplayMetrics().density);


                    SharedPreferences sp = context.getSharedPreferences("com.BradaNex.Radar.Full_preferences", Context.MODE_PRIVATE);
                    // setProgress does not call onStopTrackingTouch, so the saved progress,
                    // default 50 (128 SM), is converted to a limit here as well.
                    int value = sp.getInt("AR_LIMIT", 50);
                    seekBar.setProgress(value);
                    mDistanceValue = ((float) value / 100f) * 256;
                    TextView distance = (TextView)findViewById(R.id.textMaxDistance);
                    if (value == 100) {distance.setText(String.format(Locale.US,"UNL")); mDistanceValue=100000;}
                    else distance.setText(String.format(Locale.getDefault(),"%.0f SM", mDistanceValue));
                    arhud.setDistanceLimit(mDistanceValue);

                    // HUD text size preference, defaulting to 12.
                    arhud.setFontSize(sp.getInt("AR_TEXT_SIZE", 12));
                }
    }

    /**
     * TimerTask runs on the Timer's own thread, not the UI thread, which is why
     * updateStormAttributes takes the HUD semaphore.
     */
    private void StartTimer()
    {
        //set a new Timer
        myTimer = new Timer();
        //schedule the timer, the TimerTask runs immediately and then every 5000ms
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateStormAttributes();
            }
        }, 0, 5000);
        if (verbose) Log.d(LOG_TAG, "Timer started");
    }

    /**
     * A cancelled Timer cannot be scheduled again, so StartTimer builds a new one; purge drops the
     * cancelled task.
     */
    private void StopTimer()
    {
        myTimer.cancel();
        myTimer.purge();
        myTimer=null;
        if (verbose) Log.d(LOG_TAG, "Timer Stopped");
    }

    /**
     * Runs every 5 seconds under drawSemaphore, so storm data is not swapped while the HUD draws
     * or while onLocationChanged runs. The queries center on mLatestUpdateLocation, not on the
     * newest fix.
     */
    private void updateStormAttributes()
    {
        boolean acquired = false;
        try
        {
            arhud.drawSemaphore.acquire();
            acquired = true;
            if (mLatestUpdateLocation!=null) {
                if (arsql != null)
                {
                    // The cell list is queried first because the hail, meso and TVS queries each
                    // take it as input.
                    Bundle[] scit = arsql.getScit(mCurrentSelectedRadar, mLatestUpdateLocation);
                    Bundle[] hail = arsql.getHail(mCurrentSelectedRadar, mLatestUpdateLocation, scit);
                    Bundle[] meso = arsql.getMeso(mCurrentSelectedRadar, mLatestUpdateLocation, scit);
                    Bundle[] tvs = arsql.getTvs(mCurrentSelectedRadar, mLatestUpdateLocation, scit);
                    arhud.setScitData(scit);
                    arhud.setHailData(hail);
                    arhud.setMesoData(meso);
                    arhud.setTvsData(tvs);
                }
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }finally
            {
                // Releases only when acquire succeeded; if the wait was interrupted, a release
                // would add a permit that was never taken.
                if (acquired) arhud.drawSemaphore.release();
            }
    }

    /**
     * Also loads the sharing preferences used by mPicture.
     */
    private void getCameraViewingAngle()
    {
        try {
            SharedPreferences sp = getSharedPreferences("com.BradaNex.Radar.Full_preferences", Context.MODE_PRIVATE);
            mShareWithPykl3 = sp.getBoolean("CAMERA_SHARE_PYKL3", true);
            mShareContactInfo = sp.getBoolean("CAMERA_SHARE_CONTACT_INFO", true);
            mContactInfo = sp.getString("CAMERA_CONTACT_INFO", "NONE");

            float t_hva = sp.getFloat("CAMERA_HVA_DEG", 0f);
            float t_vva = sp.getFloat("CAMERA_VVA_DEG", 0f);

            // Calibrated angles are used only when both exceed 1 degree; otherwise the camera's
            // reported values are used. Example: saved 0 and 0 fall through to getHVA and getVVA.
            if ((t_hva > 1) && (t_vva > 1))
            {
                mHVA = t_hva;
                mVVA = t_vva;
            }
            else
                {
                    mHVA = getHVA();
                    mVVA = getVVA();
                }

            // A result below 1 degree, such as the 0 that getHVA returns when no camera is active,
            // asks the user to calibrate in settings.
            if ((mHVA < 1) || (mVVA < 1))
            {
                sendToast(getString(R.string.please_tap_the_settings_icon_in_the_upper_right_to_calibrate_the_camera_view_angles));
            }

            arhud.setViewAngle(mHVA, mVVA);
        }
        catch (Exception er)
        {
            er.printStackTrace();
        }
    }

    /**
     * Must run after setContentView, because the handles point into the layout that was just
     * inflated; the three texts get the same translucent background.
     */
    private void getControlPanelHandles()
    {
        mInfoText = (TextView)findViewById(R.id.picturestatusline);
        mInfoText.setBackgroundColor(0x70303030);

        mHdgIndicator = (TextView)findViewById(R.id.ar_heading_indicator);
        mHdgIndicator.setBackgroundColor(0x70303030);

        mPitchIndicator = (TextView)findViewById(R.id.ar_pitch_indicator);
        mPitchIndicator.setBackgroundColor(0x70303030);
    }

    private void startSensors()
    {
        // Both sensors feed onSensorChanged at the UI rate and are told apart by sensor type
        // there.
        mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);

    }

    private void stopSensors()
    {
        mSensorManager.unregisterListener(this);
    }

    /**
     * GPS updates arrive at most about once per 1000 ms and only after at least 50 m of movement.
     */
    int MIN_TIME = 1000;
    int MIN_DIST = 50;
    private LocationManager lm;
    private void startGPS()
    {
        // Without the GPS feature lm stays null, which stopGPS checks for.
        if (isGpsAvailable(context))
        {
            lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DIST, this);
        }
    }

    private void stopGPS()
    {
        if (lm!=null) lm.removeUpdates(this);
    }

    /**
     * Camera.open opens the first back-facing camera; autofocus is set only if supported.
     * mCameraActive is set before the attempt and cleared on failure, so getHVA and getVVA can
     * rely on it.
     */
    public Camera getCameraInstance()
    {
        if (verbose) Log.d(LOG_TAG, "getCameraInstance");
        Camera c = null;
         mCameraActive = true;
        try
        {
            c = Camera.open();
            Camera.Parameters parameters = c.getParameters();
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
            {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            c.setParameters(parameters);
        }
        catch (Exception e)
        {
            Toast t = Toast.makeText(context,"Unable to open camera",Toast.LENGTH_LONG);
            t.show();
            mCameraActive = false;
        }
        return c;
    }

    /**
     * Nulls both handles so onResume opens a new camera and builds a new preview.
     */
    private void releaseCamera()
    {
        if (verbose) Log.d(LOG_TAG, "releaseCamera");
        if (mCamera != null)
        {
            mCamera.release();
            mCamera = null;
            mPreview = null;
        }
        mCameraActive = false;
    }

    /**
     * Builds a CameraPreview around the current mCamera and stores it in mPreview, which onResume
     * adds to the preview frame.
     */
    public void startPreview()
    {
        if (verbose) Log.d(LOG_TAG, "startPreview");
        mPreview = new CameraPreview(this, mCamera);
        if (mPreview==null)
        {
            mInfoText.setText("Unable to open camera preview!");
        }
        else
            {
                Log.d(LOG_TAG, "Attempted to start preview when mPreview null");
            }
    }

    public void stopPreview()
    {
        if (mCamera != null)
        {
            mCamera.stopPreview();
        }
        else
        {
            Log.e(LOG_TAG, "Null camera handle on stop preview");
        }
    }

    /**
     * One-time setup; requestWindowFeature has to run before the first setContentView, so the
     * window flags come before the layout is inflated.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        if (verbose) Log.d(LOG_TAG, "onCreate");
        try {
            super.onCreate(savedInstanceState); // Always call the superclass method first
            Toast.makeText(this, "This feature is EXPERIMENTAL", Toast.LENGTH_SHORT).show();
            Intent intent = getIntent();
            // Radar coordinates default to 0 when the extras are missing.
            mCurrentSelectedRadar = intent.getStringExtra("rda");

            mRdaLocation.setLatitude(intent.getDoubleExtra("rdalat",0));
            mRdaLocation.setLongitude(intent.getDoubleExtra("rdalon",0));
            mRdaLocation.setAltitude(intent.getDoubleExtra("rdaalt", 0));

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            context = this;

            // The query helper is built from the application's two database handles and is shared
            // by the timer task and the location callback.
            arsql = new ArSql(((PYKL3Application)getApplication()).mSQL, ((PYKL3Application)getApplication()).mgissql);

            pm = context.getPackageManager();
            setContentView(R.layout.augmentedreality);

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

            Display display = getWindowManager().getDefaultDisplay();
            mWidth = 0;
            mHeight = 0;
            // API 13 and later report the size through getSize; older versions use the deprecated
            // width and height getters.
            if (android.os.Build.VERSION.SDK_INT >= 13)
            {
                Point size = new Point();
                display.getSize(size);
                mWidth = size.x;
                mHeight = size.y;
            }
            else
            {
                mWidth = display.getWidth();
                mHeight = display.getHeight();
            }

            Display displays =
                    ((android.view.WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            int naturalOrientation = Configuration.ORIENTATION_PORTRAIT;

            // The natural orientation is inferred from the current size together with the
            // rotation. Example: width > height at rotation 0 means the device is
            // natural-landscape, so the remap flag is true; width > height at rotation 1 means the
            // device is natural-portrait, so the flag is false.
            if (mWidth < mHeight)
            {
                naturalOrientation = Configuration.ORIENTATION_PORTRAIT;
            }
            else naturalOrientation = Configuration.ORIENTATION_LANDSCAPE;

            int rotation = displays.getRotation();

            switch (naturalOrientation)
            {
                case Configuration.ORIENTATION_PORTRAIT:
                    mNeedToRemapOrientationMatrix = rotation == 1 || rotation == 3;
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    mNeedToRemapOrientationMatrix = rotation == 0 || rotation == 2;
                    break;
                default:
                    // Do not remap rotation matrix
                    mNeedToRemapOrientationMatrix = false;
                    break;
            }

            paint = new Paint();
            paint.setTextSize(16);
            paint.setAntiAlias(true);
            paint.setARGB(0xff, 238, 238, 238);
            paint.setFakeBoldText(true);
            paint.setShadowLayer(10f, 2f, 2f, Color.GREEN);

            // The HUD is created once per activity; each onResume attaches it to the newly
            // inflated HUD layout.
            arhud = new ArHUD(this);
            arhud.setRdaLocation(mCurrentSelectedRadar,mRdaLocation);


        }
        catch (Exception error)
        {
            error.printStackTrace();
        }

    }

    /**
     * Any view angles or sharing settings changed there are picked up when this activity resumes,
     * because getCameraViewingAngle runs in onResume.
     */
    protected void OpenSettings() {
        Intent intent = new Intent();
        intent.setClass(this, ArSettings.class);
        startActivity(intent);
    }

    /** Check if this device has GPS. */
    public static boolean isGpsAvailable(Context ct)
    {
        return ct.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /** Create a Uri for saving an image or video */
    private static Uri getOutputMediaFileUri(int type){
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /** Create a File for saving an image or video */
    private static File getOutputMediaFile(int type){
        // Builds only a path; the file itself is created when the picture is written.
        if (verbose) Log.d(LOG_TAG,"getOutputMediaFile");

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "PYKL3Radar");

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists())
        {
            // A null return tells mPicture to drop the capture.
            if (! mediaStorageDir.mkdirs())
            {
                Log.d("PYKL3Radar", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;

        // The prefix and extension follow the type, and any type other than image or video yields
        // null.
        if (type == MEDIA_TYPE_IMAGE)
        {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_"+ timeStamp + ".jpg");
        }
        else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_"+ timeStamp + ".mp4");
        } else
        {
            return null;
        }

        return mediaFile;
    }

    /**
     * The default of 60 is overwritten by either branch; it survives only if reading the
     * parameters throws after the branch is entered.
     */
    public double getHVA()
    {
        double retval = 60;
        try
        {
            if ((mCameraActive) && (mCamera!=null))
            {
                Camera.Parameters cp = mCamera.getParameters();
                retval = cp.getHorizontalViewAngle();
            }
            else retval = 0;
        }
        catch (Exception er)
        {

        }

        return retval;
    }

    /**
     * Same pattern as getHVA, with 45 as the value kept only when reading the parameters throws.
     */
    public double getVVA()
    {
        double retval = 45;
        try
        {
            if ((mCameraActive) && (mCamera!=null))
            {
                Camera.Parameters cp = mCamera.getParameters();
                retval = cp.getVerticalViewAngle();
            }
            else retval = 0;
        }
        catch (Exception er)
        {

        }
        return retval ;
    }

    /**
     * Focal length in millimetres from the camera parameters, or 0 without a camera.
     */
    public double getFL()
    {
        if (mCamera!=null)
        {
            Camera.Parameters cp = mCamera.getParameters();
            return cp.getFocalLength();
        }
        else return 0;
    }

    /**
     * Zoom index, not a ratio; 0 when there is no camera or zoom is unsupported. It appears as Z=
     * in the status line.
     */
    public double getZoom()
    {
        if ((mCamera!=null)&& (mCamera.getParameters().isZoomSupported()))
        {
            Camera.Parameters cp = mCamera.getParameters();
            return cp.getZoom();
        }
        else return 0;
    }


    /**
     * Holds drawSemaphore for the whole update, because it changes HUD location and city data that
     * the timer thread and drawing also use.
     */
    public void onLocationChanged(Location loc)
    {
        boolean acquired = false;
        try
        {
            arhud.drawSemaphore.acquire();
            acquired = true;

            if (verbose)
                Log.d(LOG_TAG, "locationChanged");
            latitude = loc.getLatitude();
            longitude = loc.getLongitude();
            altitude = loc.getAltitude();

            // A fix counts as valid only with nonzero latitude and longitude and a timestamp less
            // than 10000 ms old. Example: a 12-second-old fix marks the position invalid, and the
            // status line shows NO GPS.
            mValidPosition = (longitude != 0 && latitude != 0) &
                    ((System.currentTimeMillis() - loc.getTime() < 10000));

            if (arhud != null) arhud.setmGpsValid(mValidPosition);
            // Writing the position into the camera parameters geotags the next JPEG that
            // takePicture produces.
            if (mValidPosition && mCamera != null)
            {
                Camera.Parameters gpsParams = mCamera.getParameters();
                gpsParams.setGpsLatitude(latitude);
                gpsParams.setGpsLongitude(longitude);
                gpsParams.setGpsAltitude(altitude);
                mCamera.setParameters(gpsParams);
            }

            if (arhud != null) arhud.setUserLocation(loc);

            if (!mCitiesLoaded)
            {
                Bundle[] cities = arsql.getCities(loc);
                if (cities!=null)
                {
                    // Declination is computed from this fix and the current time at the moment the
                    // cities are first loaded.
                    GeomagneticField gmf = new GeomagneticField((float) latitude, (float) longitude, (float) altitude, System.currentTimeMillis());
                    mDeclination = gmf.getDeclination();

                    mCitiesLoaded = true;
                    arhud.setCityData(cities);
                }
            }
            // Once a fix is more than 5000 m from mLatestUpdateLocation, it becomes the new center
            // for the timer's storm queries.
            if (loc.distanceTo(mLatestUpdateLocation) > 5000 && arsql != null)
            {
                arsql.getCities(loc);
                mLatestUpdateLocation = loc;
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (acquired) arhud.drawSemaphore.release();
        }
    }

    /**
     * Shared between the location callback and the timer thread; both touch it only while holding
     * drawSemaphore.
     */
    private Location mLatestUpdateLocation=new Location("");
    public void onProviderDisabled(String provider)
    {

    }

    public void onProviderEnabled(String provider)
    {

    }

    public void onStatusChanged(String provider, int status, Bundle extras)
    {

    }
    /**
     * Low-pass filtered magnetometer and accelerometer vectors, plus the azimuth, pitch and roll
     * output of getOrientation in radians.
     */
    private float[] mGeomag = new float[3];
    private float[] mGravity = new float[3];
    private float[] results = new float[3];

    @Override
    public void onAccuracyChanged(Sensor s, int a)
    {

    }

    /**
     * Each event updates only its own sensor's vector, but the attitude is recomputed and the HUD
     * refreshed on every event.
     */
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        int sensorType = event.sensor.getType();

        if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            {
                    mGravity = lowPass(event.values.clone(), mGravity);
            }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            {
                mGeomag = lowPass(event.values.clone(), mGeomag);
            }

        if (System.currentTimeMillis() - mLastUpdate > 5000)
        {
            if (!mUpdateBusy)
            {
                mUpdateBusy = true;
                Location loc = new Location("");
                loc.setLatitude(latitude);
                loc.setLongitude(longitude);
                loc.setAltitude(altitude);


                mLastUpdate = System.currentTimeMillis();

                mUpdateBusy = false;

            }
        }

        if ((mGravity != null) && (mGeomag != null))
        {
            boolean success = SensorManager.getRotationMatrix(mRotIn,
                    inclinationMatrix, mGravity, mGeomag);


            Context mContext = getApplicationContext();
            android.view.WindowManager mWindowManager =
                    (android.view.WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
            Display mDisplay = mWindowManager.getDefaultDisplay();

            int rota = mDisplay.getRotation();
            // The remap flag and the current display rotation are written into the HUD's SPARE
            // text.
            arhud.SPARE = String.format(Locale.US," | %b %d", mNeedToRemapOrientationMatrix, rota);
            // The two remaps differ by a quarter turn, matching a natural-portrait or a
            // natural-landscape device, so both yield the same camera-facing frame in landscape.
            if (!mNeedToRemapOrientationMatrix)
            {
                SensorManager.remapCoordinateSystem(mRotIn,
                                                        SensorManager.AXIS_MINUS_X,
                                                        SensorManager.AXIS_Y,
                                                        mRotOut);
            }
            else
            {
                SensorManager.remapCoordinateSystem(mRotIn,
                        SensorManager.AXIS_MINUS_Y,
                        SensorManager.AXIS_X, mRotOut);
            }
            SensorManager.getOrientation(mRotOut, results);

            // Azimuth is shifted by π/2 and pitch is taken from the roll term. Example: results[2]
            // = π/2 gives pitch 0, the camera level with the horizon.
            azimuth_angle_rad = (float) (results[0] + Math.PI/2);
            pitch_angle_rad = (float) (Math.PI/2 - results[2]);
            roll_angle_rad= - results[1];

            if (mNeedToRemapOrientationMatrix)
            {
                // Natural-landscape devices need an extra π subtracted for pitch to match the
                // other remap.
                pitch_angle_rad -= Math.PI;
            }

            updatePictureAttributes();
        }
    }

    // low pass filter
    protected float[] lowPass( float[] input, float[] output )
    {
            // Blends in place with ALPHA 0.25 and returns the same array. Example: old 10, new 14
            // gives 10 + 0.25 × 4 = 11; with a null output the raw input is returned unchanged.
            if ( output!=null ) {
                for ( int i=0; i< input.length; i++ ) {
                    output[i] = output[i] + ALPHA * ( input[i] - output[i] );
                }
                input = output;
            }
        return input;
    }

    /**
     * Requires GPS and a camera. On Gingerbread and later, it also rejects devices with fewer than
     * two cameras that report a front camera, since the only camera would then face the user.
     */
    @SuppressLint("NewApi")
    public static boolean featureCompatible(Context ctxt)
    {
        boolean compatible = false;
        if (verbose) Log.d(LOG_TAG,"featureCompatible");
        if (!isGpsAvailable(ctxt))
        {
            if (verbose) Log.d(LOG_TAG,"GPS Not Detected");
        }
        else if (!ctxt.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
        {
            if (verbose) Log.d(LOG_TAG,"FEATURE CAMERA N/A");
        }
        else
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                {
                    int numCams = Camera.getNumberOfCameras();
                    if (verbose) Log.d(LOG_TAG,"Num Cameras " +numCams);
                    {
                        if (((numCams < 2) & (ctxt.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))))
                        {
                            if (verbose) Log.d(LOG_TAG,"Has Front Camera with less than 2 cameras");
                        }
                        else compatible = true;
                    }
                }
                else compatible = true;
            }
        return compatible;
    }

    /**
     * Uses the static context so the camera callbacks can show messages.
     */
    private static void sendToast(String text)
    {
        Toast toast = Toast.makeText(context,text,Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Sets the first dimension of filterMatrix, which is 4 × 3 × 2.
     */
    private static final int filterSize = 4;
    private void updatePictureAttributes()
    {
        if (verbose) Log.d(LOG_TAG,"updatePictureAttributes");
        String position;
        String orientation;
        String info;

        // Java's % keeps the sign, so a heading of -28.6 stays negative here; the HUD receives
        // this raw value, and only the display copy is wrapped.
        float hdg = ((float)Math.toDegrees(azimuth_angle_rad))%360f;
        float pitch_deg = (float)Math.toDegrees(pitch_angle_rad);

        if (mValidPosition)
        {
            // Altitude in metres times 3.281 gives feet, shown with a ' suffix.
            position = String.format(Locale.getDefault()," %.4f%c %.4f%c %.0f'",latitude, degsym,longitude, degsym,altitude*3.281);
        }
        else
            {
                position = " NO GPS";
            }

        orientation = String.format(Locale.getDefault()," RL:%03.0f%c HVA=%.2f VVA=%.2f Z=%.1f", Math.toDegrees(roll_angle_rad), degsym,mHVA,mVVA,getZoom());

        info = mCurrentSelectedRadar.toUpperCase(Locale.US) + position  + orientation;

        float displayheading = hdg;

        if (displayheading > 360) displayheading -=360;
        // Example: -28.6 becomes 331.4 and is shown as 331.
        if (displayheading < 0) displayheading +=360;

        if (mInfoText != null) mInfoText.setText(info);
        mHdgIndicator.setText(String.format(Locale.getDefault(),"%03.0f",displayheading));

        mPitchIndicator.setText(String.format(Locale.getDefault(),"% 4.0f",pitch_deg));

        // The HUD draws below the heading indicator; its height is 0 until layout has run.
        int top = mHdgIndicator.getHeight();
        arhud.setTopOffset(top);
        // Heading goes to the HUD in degrees, while pitch and roll stay in radians.
        arhud.setCameraAngle(hdg,pitch_angle_rad,roll_angle_rad,mDeclination);
        arhud.setOrientation();
        arhud.invalidate();

    }

    /**
     * Runs whether or not focus succeeded; the GPS timestamp in seconds is set before takePicture
     * so that it is included in that picture's parameters.
     */
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback()
    {
        @Override
        public void onAutoFocus(boolean success, Camera cam)
        {

            Camera.Parameters tsParams = mCamera.getParameters();
            tsParams.setGpsTimestamp(System.currentTimeMillis() / 1000);
            mCamera.setParameters(tsParams);
            mCamera.takePicture(mShutter, null, mPicture);

        }
    };

}
