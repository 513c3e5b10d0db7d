/*
 * Draws a transparent augmented-reality overlay: a horizon line tilted by roll, a heading tape of
 * ten-degree ticks along the top, and icons with stacked text labels for city and weather points
 * placed by bearing, distance and height relative to the user. Callers push state in through
 * setters: camera angles, view angles, user and radar locations, one Bundle array per layer, and a
 * distance limit. loadBitmaps must run before any icon can appear. onDraw reads this shared state
 * while holding a one-permit semaphore, turns each point's bearing into screen x/y with
 * calculateScreenPointPosition, shifts y by computeEyeAngle, and skips points that land off
 * screen. onResume reads from shared preferences which icons and labels each layer shows.
 */
package com.zentero.augmentedreality;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.R;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class ArHUD extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Meters per statute mile. It is multiplied by mDistanceLimit so that a limit given in miles
     * can be compared with Location.distanceTo results, which are in meters.
     */
    private static final float SM2m = 1609.34f;
    /**
     * Appended as the last field of the diagnostic string that onDraw formats.
     */
    public String SPARE;
    private String LOG_TAG = ArHUD.class.getSimpleName();
    private boolean mVerbose = false;
    /**
     * Stored by setCameraAngle and used only in onDraw's diagnostic string.
     */
    private float mDeclination;
    /**
     * Heading is treated as degrees in the tick and bearing math; pitch and roll are radians and
     * go through sin/cos and toDegrees.
     */
    private double mHeading_deg, mRoll_rad, mPitch_rad;
    private Location mUserLocation;
    /**
     * Starts as a Location with an empty provider, so its altitude reads as zero until
     * setRdaLocation replaces it.
     */
    private Location mRdaLocation = new Location("");
    private SurfaceHolder mHolder;
    private int mWidth;
    private int mHeight;
    private int mCenterx;
    private int mCentery;
    /**
     * In statute miles. Until setDistanceLimit is called it is zero, and then only weather points
     * at distance 0 pass the limit test.
     */
    private float mDistanceLimit;
    /**
     * Per-layer visibility flags, filled by loadActiveLayers. Each draw method tests them before
     * drawing an icon or a text line.
     */
    private boolean ar_city_icon;
    private boolean ar_city_name;
    private boolean ar_city_distance;
    private boolean ar_scit_icon;
    private boolean ar_scit_id;
    private boolean ar_scit_max;
    private boolean ar_scit_distance;
    private boolean ar_hail_icon;
    private boolean ar_hail_mesh;
    private boolean ar_hail_distance;
    private boolean ar_meso_icon;
    private boolean ar_meso_distance;
    private boolean ar_tvs_icon;
    private boolean ar_tvs_distance;
    /**
     * Only decides whether the "GPS position not available" message is drawn. Point drawing
     * depends instead on mUserLocation being non-null.
     */
    private boolean mGpsValid;

    /**
     * Loaded and scaled by loadBitmaps, recycled by releaseBitmaps. A null entry, from a file that
     * was not found, just skips that icon.
     */
    private Bitmap mBmpCity;
    private Bitmap mBmpScit;
    private Bitmap mBmpMeso;
    private Bitmap mBmpMdaLo;
    private Bitmap mBmpMdaHi;
    private Bitmap mBmpMdaWk;
    private Bitmap mBmp3dcs;
    private Bitmap mBmpTvs;
    private Bitmap mBmpEtvs;
    private Bitmap mBmpHailSmLo;
    private Bitmap mBmpHailSmHi;
    private Bitmap mBmpHailSvrHi;
    private Bitmap mBmpHailSvrLo;
    /**
     * Horizontal and vertical camera view angles in degrees. Zero means uncalibrated, and onDraw
     * then shows a warning.
     */
    private double mHVA;
    private double mVVA;
    private double mHalfwidth;
    private double mHalfheight;
    private Context context;
    private String mCurrentSelectedRadar;

    // Lines and images
    private int mLinex1, mLinex2, mLiney1, mLiney2;
    /**
     * One array per layer; each Bundle is one point with float "lat"/"lon" plus layer-specific
     * keys. Null entries are skipped, and a null array draws nothing for that layer.
     */
    private Bundle[] mCityData;
    private Bundle[] mScitData;
    private Bundle[] mHailData;
    private Bundle[] mMesoData;
    private Bundle[] mTvsData;

    /**
     * The five paints share shadow, anti-aliasing and centered text and differ only in color.
     * mLinePaint's ascent also sets the label line spacing for every layer.
     */
    private Paint mLinePaint = new Paint();
    private Paint mScitPaint = new Paint();
    private Paint mHailPaint = new Paint();
    private Paint mMesoPaint = new Paint();
    private Paint mTvsPaint = new Paint();

    /**
     * Height in pixels of the heading tick marks; heading labels are drawn just below it.
     */
    private int mTopOffset = 20;
    /**
     * Vertical pixel shift from camera pitch. setCameraAngle computes it and every projected y
     * adds it.
     */
    private double mPitchDelta;

    // Ensure only one Canvas is drawn at a time.
    final Semaphore drawSemaphore = new Semaphore(1, true);

    // Constants
    public static final int SCIT = 1;
    public static final int MESO = 2;
    public static final int TVS = 3;
    public static final int HAIL = 4;

    // ICONS
    public static final String iconfile1 = "icons/city_a.png";
    /**
     * Like iconfile1, these paths are relative to Constants.appPath and are resolved by loadIcon.
     */
    public static final String iconscit = "icons/cellposition_a.png";
    public static final String iconmeso = "icons/meso_a.png";
    public static final String iconmda_lo = "icons/mda_lo_a.png";
    public static final String iconmda_hi = "icons/mda_hi_a.png";
    public static final String iconmda_wk = "icons/mda_wk_a.png";
    public static final String icon3dcs = "icons/circ_3dcs_a.png";
    public static final String icontvs = "icons/tvs_a.png";
    public static final String iconetvs = "icons/etvs_a.png";
    public static final String iconhailsmlo = "icons/hail_sm_lo_a.png";
    public static final String iconhailsmhi = "icons/hail_sm_hi_a.png";
    public static final String iconhailsvrlo = "icons/hail_svr_lo_a.png";
    public static final String iconhailsvrhi = "icons/hail_svr_hi_a.png";

    /**
     * Miles per meter (1/1609.344), used to print distanceTo meters as "%.1fSM"; for example,
     * 16093 m prints as 16.1... no wait, 16093 m × 0.000621 = 10.0, which prints as 10.0SM.
     */
    private double mUnitConversion = 0.0006213711922373339;
    /**
     * Density passed to loadBitmaps. loadIcon scales every icon by a quarter of this value.
     */
    private double mScreenDensity;

    /**
     * Base text size. Each paint's pixel size is this value times the display density.
     */
    private float mFontsize = 12;

    /**
     * Makes the surface transparent so the overlay composites over whatever lies behind it,
     * registers this view as its own holder callback, and sets up the five paints.
     */
    public ArHUD(Context ctxt)
    {
        super(ctxt);
        context = ctxt;

        mHolder = getHolder();
        mHolder.setFormat(PixelFormat.TRANSPARENT);
        mHolder.addCallback(this);
        // Before Honeycomb the holder type had to be set explicitly; later platform versions pick
        // it automatically.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        mLinePaint.setColor(0xFF66FF66);
        mLinePaint.setShadowLayer(1.0f, 2.0f, 2.0f, 0xCC000000);
        mLinePaint.setAntiAlias(true);
        mLinePaint.setTextAlign(Paint.Align.CENTER);
        mLinePaint.setTextSize(mFontsize * getResources().getDisplayMetrics().density);

        mScitPaint.setColor(0xFFFFFFFF);
        mScitPaint.setShadowLayer(1.0f, 2.0f, 2.0f, 0xCC000000);
        mScitPaint.setAntiAlias(true);
        mScitPaint.setTextAlign(Paint.Align.CENTER);
        mScitPaint.setTextSize(mFontsize * getResources().getDisplayMetrics().density);

        mHailPaint.setColor(0xFF00FF00);
        mHailPaint.setShadowLayer(1.0f, 2.0f, 2.0f, 0xCC000000);
        mHailPaint.setAntiAlias(true);
        mHailPaint.setTextAlign(Paint.Align.CENTER);
        mHailPaint.setTextSize(mFontsize * getResources().getDisplayMetrics().density);

        mMesoPaint.setColor(0xFFFFFF00);
        mMesoPaint.setShadowLayer(1.0f, 2.0f, 2.0f, 0xCC000000);
        mMesoPaint.setAntiAlias(true);
        mMesoPaint.setTextAlign(Paint.Align.CENTER);
        mMesoPaint.setTextSize(mFontsize * getResources().getDisplayMetrics().density);

        mTvsPaint.setColor(0xFFFF0000);
        mTvsPaint.setShadowLayer(1.0f, 2.0f, 2.0f, 0xCC000000);
        mTvsPaint.setAntiAlias(true);
        mTvsPaint.setTextAlign(Paint.Align.CENTER);
        mTvsPaint.setTextSize(mFontsize * getResources().getDisplayMetrics().density);

        // SurfaceView skips onDraw by default. Clearing this flag lets onDraw below run.
        setWillNotDraw(false);
    }

    public void setmGpsValid(boolean valid)
    {
        mGpsValid = valid;
    }

    /**
     * Lifecycle hook for the owner to call. It rereads the display preferences so changes made
     * elsewhere take effect on return.
     */
    public void onResume()
    {
        Log.d(LOG_TAG,"onResume");
        loadActiveLayers();
    }


    /**
     * Missing keys use defaults. Most icons and labels default on; SCIT max and the hail, meso and
     * tvs distance labels default off.
     */
    private void loadActiveLayers()
    {
        SharedPreferences sp = context.getSharedPreferences("com.BradaNex.Radar.Full_preferences", Context.MODE_PRIVATE);

        ar_city_icon = sp.getBoolean("AR_CITY_ICON", true);
        ar_city_name = sp.getBoolean("AR_CITY_NAME", true);
        ar_city_distance = sp.getBoolean("AR_CITY_DISTANCE", true);

        ar_scit_icon = sp.getBoolean("AR_SCIT_ICON", true);
        ar_scit_id = sp.getBoolean("AR_SCIT_ID", true);
        ar_scit_max = sp.getBoolean("AR_SCIT_MAX", false);
        ar_scit_distance = sp.getBoolean("AR_SCIT_DISTANCE", true);

        ar_hail_icon = sp.getBoolean("AR_HAIL_ICON", true);
        ar_hail_mesh = sp.getBoolean("AR_HAIL_MESH", true);
        ar_hail_distance = sp.getBoolean("AR_HAIL_DISTANCE", false);

        ar_meso_icon = sp.getBoolean("AR_MESO_ICON", true);
        ar_meso_distance = sp.getBoolean("AR_MESO_DISTANCE", false);

        ar_tvs_icon = sp.getBoolean("AR_TVS_ICON", true);
        ar_tvs_distance = sp.getBoolean("AR_TVS_DISTANCE", false);


    }


    /**
     * Stores the size and rescales all five paints. For example, a value of 14 at density 2.0
     * gives 28-pixel text.
     */
    public void setFontSize(int value)
    {
        mFontsize = value;
        Log.d(LOG_TAG,"Font size set to "+value+" >"+(mFontsize * getResources().getDisplayMetrics().density));
        mLinePaint.setTextSize(mFontsize * getResources().getDisplayMetrics().density);
        mTvsPaint.setTextSize(mFontsize * getResources().getDisplayMetrics().density);
        mMesoPaint.setTextSize(mFontsize * getResources().getDisplayMetrics().density);
        mHailPaint.setTextSize(mFontsize * getResources().getDisplayMetrics().density);
        mScitPaint.setTextSize(mFontsize * getResources().getDisplayMetrics().density);
    }



    /**
     * Density is stored first because loadIcon reads mScreenDensity to scale each icon.
     */
    public void loadBitmaps(float density)
    {
        // Load icon for cities
        mScreenDensity = density;

        mBmpCity = loadIcon(iconfile1);
        mBmpScit = loadIcon(iconscit);
        mBmpMeso = loadIcon(iconmeso);
        mBmpMdaLo = loadIcon(iconmda_lo);
        mBmpMdaHi = loadIcon(iconmda_hi);
        mBmpMdaWk = loadIcon(iconmda_wk);
        mBmp3dcs = loadIcon(icon3dcs);
        mBmpTvs = loadIcon(icontvs);
        mBmpEtvs= loadIcon(iconetvs);

        mBmpHailSmLo = loadIcon(iconhailsmlo);
        mBmpHailSmHi = loadIcon(iconhailsmhi);
        mBmpHailSvrLo = loadIcon(iconhailsvrlo);
        mBmpHailSvrHi = loadIcon(iconhailsvrhi);

    }

    /**
     * Each field keeps its reference after recycling; a later loadBitmaps call assigns new
     * bitmaps.
     */
    public void releaseBitmaps()
    {
        if (mBmpCity != null)
            mBmpCity.recycle();

        if (mBmpScit != null)
            mBmpScit.recycle();

        if (mBmpMeso != null)
            mBmpMeso.recycle();

        if (mBmpMdaLo != null)
            mBmpMdaLo.recycle();

        if (mBmpMdaHi != null)
            mBmpMdaHi.recycle();

        if (mBmpMdaWk != null)
            mBmpMdaWk.recycle();

        if (mBmp3dcs != null)
            mBmp3dcs.recycle();

        if (mBmpTvs != null)
            mBmpTvs.recycle();

        if (mBmpEtvs != null)
            mBmpEtvs.recycle();

        if (mBmpHailSmLo != null)
            mBmpHailSmLo.recycle();

        if (mBmpHailSmHi != null)
            mBmpHailSmHi.recycle();

        if (mBmpHailSvrLo != null)
            mBmpHailSvrLo.recycle();

        if (mBmpHailSvrHi != null)
            mBmpHailSvrHi.recycle();
    }

    /**
     * Same effect as setLocation. The stored reference is read directly for bearing, distance and
     * altitude.
     */
    public void setUserLocation(Location loc)
    {
        mUserLocation = loc;
    }

    /**
     * Builds the horizon segment centered on the screen middle, with a length of a fifth of the
     * width (2 × centerx/10), rotated by negative roll and shifted by mPitchDelta. For example,
     * with width 1000 and roll 0, x runs from 450 to 550 at y = centery + pitchDelta. It uses
     * mCenterx from the last draw or surface callback and mPitchDelta from setCameraAngle.
     */
    public void setOrientation()
    {

        double linex = (Math.cos(-mRoll_rad) * (double)mCenterx / 10.0);
        double liney = (Math.sin(-mRoll_rad) * (double)mCenterx / 10.0);
        mLinex1 = (int) (mCenterx + linex);
        mLinex2 = (int) (mCenterx - linex);

        mLiney1 = (int) (mCentery + liney + mPitchDelta);
        mLiney2 = (int) (mCentery - liney + mPitchDelta);

        if (mVerbose)
           Log.d(LOG_TAG, String.format(Locale.US, "CX:%d CY:%d H:%.0f P:%.0f R:%.0f",
                                    mCenterx,
                                    mCentery,
                                    Math.toDegrees(mHeading_deg),
                                    Math.toDegrees(mPitch_rad),
                                    Math.toDegrees(mRoll_rad)));
    }

    /**
     * Both angles are divisors in the projection math. When either is zero, offsets become
     * infinite or NaN and checkPoints rejects every point.
     */
    public void setViewAngle(double horizontal, double vertical)
    {
        mHVA = horizontal;
        mVVA = vertical;

        mHalfwidth = mHVA/2;
        mHalfheight = mVVA/2;
    }

    public void setTopOffset(int pixels)
    {
        mTopOffset = pixels;
    }


    public void setCityData(Bundle[] cities)
    {
        mCityData = cities;
    }


    /**
     * Holds drawSemaphore for the whole frame so that only one frame draws at a time. Size and
     * center are refreshed from the view on every frame.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        boolean acquired = false;
        try {
            drawSemaphore.acquire();
            acquired = true;

            mWidth = getWidth();
            mHeight = getHeight();
            mCenterx = mWidth / 2;
            mCentery = mHeight / 2;

            int numTicksToLeft,
                    nt,          // Number of tick marks
                    ppd,
                    x=0;
            double hdg,		 // Heading of drawn tickmark
                    hdg_tm0,     // Heading of first tickmark CCW
                    ccwt;

            canvas.drawColor(Color.TRANSPARENT);

            canvas.drawLine(mLinex1,mLiney1,mLinex2,mLiney2,mLinePaint);

            // One tick per ten degrees of view. For example, mHVA 60 gives nt 6, and the loop
            // below draws 7 ticks (i = 0..6).
            nt = (int)(mHVA / 10);
            ppd = (getWidth() / 10)*2;


            // The int cast truncates a positive heading down to a multiple of ten. For example,
            // heading 47.3 gives ccwt 40 and delta_ccwt 7.3.
            ccwt = 10 * (int) (mHeading_deg / 10);
            double delta_ccwt = mHeading_deg - ccwt;
            // nt / 2 is integer division before Math.round, so nt 7 gives 3.
            numTicksToLeft = Math.round(nt / 2);
            x = (int) (((-delta_ccwt / 10.0) + (numTicksToLeft - 1)) * ppd);
            // First tick heading. For example, ccwt 40 and 3 ticks to the left give 10, so ticks
            // fall at 10, 20 … 70 around a 47.3 heading.
            hdg_tm0 = ccwt - (numTicksToLeft * 10);

            if (mHVA > 0)
            {
                for (int i = 0; i <= nt; i++)
                {
                    // hdg is wrapped only for the label; uhdg keeps the raw value for positioning.
                    // For example, at heading 5 with the first tick at -30, that tick is labelled
                    // 330 and placed (-30 − 5)/mHVA of the width left of center.
                    hdg = (int) ((i * 10) + hdg_tm0);
                    double uhdg = hdg;
                    if (hdg < 0)
                        hdg += 360.0;
                    // Only values above 360 are reduced, so a tick at exactly 360 is labelled
                    // "360".
                    if (hdg > 360)
                        hdg -= 360;

                    String text = String.format(Locale.getDefault(), "%03.0f", hdg);

                    // Position label for heading tick mark
                    x = (int) (mCenterx + headingXOffset(uhdg));
                    canvas.drawLine(x,0,x,mTopOffset,mLinePaint);
                    // ascent is negative, so subtracting it drops the baseline by one text height
                    // and the label sits just under the tick.
                    canvas.drawText(text, x, mTopOffset - (int) mLinePaint.ascent(), mLinePaint);
                }
            }

            // Bearing and distance need the user location. Later layers paint over earlier ones in
            // this order.
            if (mUserLocation != null) {
                drawCities(canvas);
                drawSCIT(canvas);
                drawHail(canvas);
                drawMeso(canvas);
                drawTvs(canvas);
            }

            String misc = "";
            if (mCityData!=null) misc = "Cities "+mCityData.length;
            misc = String.format("PPD:%d NT:%d X:%d NCCWT:%.1f HDG:%03.0f RA:%.0f %s DEC%.1f HVA:%.1f %s",
                    ppd,
                    nt,
                    x,
                    ccwt,
                    mHeading_deg,
                    mRoll_rad,
                    misc,
                    mDeclination,
                    mHVA,
                            SPARE);

            // Warnings are centered horizontally at 100 and 150 density-scaled pixels from the
            // top.
            if (mHVA == 0 || mVVA == 0)
                canvas.drawText(getContext().getString(R.string.camera_viewing_angles_not_calibrated),
                    getWidth()/2 ,
                    100 * getResources().getDisplayMetrics().density,
                    mLinePaint);

            if (!mGpsValid)
                canvas.drawText(getContext().getString(R.string.gps_position_not_available),
                        getWidth()/2 ,
                        150 * getResources().getDisplayMetrics().density,
                        mLinePaint);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }finally {
            // If the wait is interrupted, acquired stays false, so no permit is released that was
            // never taken.
            if (acquired) drawSemaphore.release();
        }
    }

    // Convert the heading offset in degrees to screen pixel offset
    private double headingXOffset(double azimuth_deg)
    {
        // The pixel offset is proportional to the angle difference over the view angle. For
        // example, with mHVA 60, width 1200, azimuth 70 and heading 47.3, the delta is 22.7 and
        // the offset is 454 px right. Only deltas below -180 are wrapped.
        double heading_delta = azimuth_deg - Math.toDegrees(Math.toRadians(mHeading_deg));
        if (heading_delta < -180) heading_delta += 360;
        double screenOffset = (heading_delta / mHVA) * mWidth;
        return screenOffset;
    }


    /**
     * Cities ignore mDistanceLimit and use a fixed height of 100 for the elevation offset. Their
     * text starts 75 px below the point, under the icon.
     */
    private void drawCities(Canvas canvas)
    {
        if (mCityData != null) {

            float yoffset = 75;
            Location ptloc = new Location("");
            for (int i = 0; i < mCityData.length; i++) {
                float interval = 0.0f;

                Bundle b = mCityData[i];

                if (b != null) {

                    ptloc.setLatitude(b.getFloat("lat"));
                    ptloc.setLongitude(b.getFloat("lon"));

                    // Location.bearingTo gives degrees east of true north in the range -180..180;
                    // the projection wraps it against the heading.
                    float[] points = calculateScreenPointPosition(mUserLocation.bearingTo(ptloc));
                    if (checkPoints(points)) {
                        double distance = mUserLocation.distanceTo(ptloc);
                        // computeEyeAngle returns pixels; a positive elevation angle gives a
                        // negative value and moves the point up.
                        points[1] += computeEyeAngle(100 , distance);

                        // Draw an icon
                        if (mBmpCity != null && ar_city_icon)
                        {
                            canvas.drawBitmap(mBmpCity,
                                    points[0] - mBmpCity.getWidth()/2,
                                    points[1] - (mBmpCity.getHeight()/2),
                                    mLinePaint);
                            // Because ascent is negative, interval grows negative, and subtracting
                            // it pushes the next text line down by one line height.
                            interval += mLinePaint.ascent();
                        }
                        // Draw Name
                        if (ar_city_name)
                        {
                            canvas.drawText(mCityData[i].getString("name"), points[0],points[1]  - interval + yoffset, mLinePaint);
                            interval += mLinePaint.ascent();
                        }

                        if (ar_city_distance)
                        {
                            // For example, 8047 m prints as "5.0SM".
                            canvas.drawText(String.format(Locale.getDefault(), "%.1fSM", (mUnitConversion * distance) ),
                                    points[0],points[1] - interval + yoffset, mLinePaint);
                        }
                    }
                }
            }
        }

    }

    // Draw Storm Cells From SCIT
    private void drawSCIT(Canvas canvas)
    {
        // Cells beyond the distance limit are skipped. yoffset -75 places the text lines above the
        // icon.
        if (mScitData != null) {
            float yoffset = -75;
            Location ptloc = new Location("");
            for (int i = 0; i < mScitData.length; i++) {
                float interval = 0.0f;
                float height;

                Bundle b = mScitData[i];

                if (b != null) {
                    ptloc.setLatitude(b.getFloat("lat"));
                    ptloc.setLongitude(b.getFloat("lon"));
                    // The Bundle "height" is multiplied by 1000 before being used as the object
                    // height in computeEyeAngle.
                    height = b.getFloat("height") * 1000f;
                    b.getFloat("dir");
                    b.getFloat("spd");
                    b.getLong("epochtime");

                    float[] points = calculateScreenPointPosition(mUserLocation.bearingTo(ptloc));

                    if (checkPoints(points)) {
                        double distance = mUserLocation.distanceTo(ptloc);

                        // For example, a limit of 50 miles accepts points up to about 80467 m.
                        if (distance <= mDistanceLimit * SM2m) {
                            // Object height is the point height plus the radar altitude minus the
                            // user altitude × 3.281. Multiplication binds first, so only the user
                            // altitude is scaled.
                            points[1] += computeEyeAngle(
                                    (height + mRdaLocation.getAltitude() - mUserLocation.getAltitude() * 3.281),
                                    distance);

                            if (mBmpScit != null && ar_scit_icon) {
                                canvas.drawBitmap(mBmpScit,
                                        points[0] - mBmpScit.getWidth() / 2,
                                        points[1] - mBmpScit.getHeight() / 2,
                                        mLinePaint);
                                interval += mLinePaint.ascent();
                            }

                            if (ar_scit_id) {
                                canvas.drawText(mScitData[i].getString("id"), points[0], points[1] - interval + yoffset, mScitPaint);
                                interval += mLinePaint.ascent();
                            }

                            if (ar_scit_max) {
                                String text = mScitData[i].getString("maxdbz");
                                // When "maxdbz" is missing, getString returns null and an empty
                                // line is drawn so the spacing stays the same.
                                if (text == null) text = "";
                                canvas.drawText(text, points[0], points[1] - interval + yoffset, mScitPaint);
                                interval += mLinePaint.ascent();
                            }

                            if (ar_scit_distance) {
                                canvas.drawText(String.format(Locale.getDefault(), "%.1fSM", (mUnitConversion * distance)),
                                        points[0], points[1] - interval + yoffset, mScitPaint);
                                interval += mLinePaint.ascent();
                            }
                        }
                    }
                }
            }
        }
    }

    // Draw Hail
    private void drawHail(Canvas canvas)
    {
        if (mHailData != null) {
            float height;
            short type=0;

            Location ptloc = new Location("");
            for (int i = 0; i < mHailData.length; i++) {
                float interval = 0.0f;

                Bundle b = mHailData[i];

                if (b != null) {

                    ptloc.setLatitude(b.getFloat("lat"));
                    ptloc.setLongitude(b.getFloat("lon"));
                    // Hail uses a fixed height of 3000 for the elevation offset.
                    height = 3000;
                    b.getFloat("dir");
                    b.getFloat("spd");
                    short poh = b.getShort("poh");
                    short posh = b.getShort("posh");
                    String mesh = b.getString("mesh");

                    b.getLong("epochtime");
                    float[] points = calculateScreenPointPosition(mUserLocation.bearingTo(ptloc));

                    if (checkPoints(points)) {
                        // Later checks overwrite earlier ones, so posh thresholds win over poh.
                        // For example, poh 60 with posh 35 gives type 3. Type 0 (both below 30)
                        // draws no icon.
                        type = 0;
                        if (poh >= 30) type = 1;
                        if (poh >= 50) type = 2;
                        if (posh >= 30) type = 3;
                        if (posh >= 50) type = 4;

                        double  distance = mUserLocation.distanceTo(ptloc);
                        if (distance <= mDistanceLimit * SM2m)
                        {
                            points[1] += computeEyeAngle((height + mRdaLocation.getAltitude() - mUserLocation.getAltitude() * 3.281),
                                    distance);

                            // The whole icon block depends on mBmpHailSmLo, and all four types are
                            // centered using its size.
                            if (mBmpHailSmLo != null && ar_hail_icon) {
                                switch (type)
                                {
                                    case 1:
                                        canvas.drawBitmap(mBmpHailSmLo,
                                                points[0] - mBmpHailSmLo.getWidth() / 2,
                                                points[1] - mBmpHailSmLo.getHeight() / 2,
                                                mLinePaint);
                                        break;
                                    case 2:
                                        if (mBmpHailSmHi != null) canvas.drawBitmap(mBmpHailSmHi,
                                                points[0] - mBmpHailSmLo.getWidth()/2,
                                                points[1] - mBmpHailSmLo.getHeight()/2,
                                                mLinePaint);
                                        break;
                                    case 3:
                                        if (mBmpHailSvrLo != null) canvas.drawBitmap(mBmpHailSvrLo,
                                                points[0] - mBmpHailSmLo.getWidth()/2,
                                                points[1] - mBmpHailSmLo.getHeight()/2,
                                                mLinePaint);
                                        break;
                                    case 4:
                                        if (mBmpHailSvrHi != null) canvas.drawBitmap(mBmpHailSvrHi,
                                                points[0] - mBmpHailSmLo.getWidth()/2,
                                                points[1] - mBmpHailSmLo.getHeight()/2,
                                                mLinePaint);
                                        break;
                                }

                                // Icon space is reserved as 1.5 line heights even for type 0,
                                // where no icon is drawn.
                                interval += mLinePaint.ascent() * 1.5f;
                            }

                            if (ar_hail_mesh) {
                                // No yoffset is used, so the first line sits at the point's y. A
                                // missing "mesh" value is concatenated as "null".
                                canvas.drawText(mesh+"\"", points[0], points[1] - interval, mHailPaint);
                                interval += mLinePaint.ascent();
                            }

                            if (ar_hail_distance) {
                                canvas.drawText(String.format(Locale.getDefault(), "%.1fSM", (mUnitConversion * distance)),
                                        points[0], points[1] - interval, mHailPaint);
                                interval += mLinePaint.ascent();
                            }
                        }
                    }
                }
            }
        }
    }

    // Draw Meso
    private void drawMeso(Canvas canvas)
    {
        // The "type" codes 3, 4, 9, 10 and 11 select an icon. Other codes draw none but still
        // reserve icon space.
        if (mMesoData != null) {
            float height;
            short type = 0;

            Location ptloc = new Location("");
            for (int i = 0; i < mMesoData.length; i++) {
                float interval = 0.0f;

                Bundle b = mMesoData[i];

                if (b != null) {

                    ptloc.setLatitude(b.getFloat("lat"));
                    ptloc.setLongitude(b.getFloat("lon"));
                    // Meso uses a fixed height of 2000 for the elevation offset.
                    height = 2000;
                    b.getFloat("dir");
                    b.getFloat("spd");
                    type = b.getShort("type");
                    b.getLong("epochtime");
                    float[] points = calculateScreenPointPosition(mUserLocation.bearingTo(ptloc));

                    if (checkPoints(points)) {

                        double  distance = mUserLocation.distanceTo(ptloc);
                        if (distance <= mDistanceLimit * SM2m)
                        {
                            points[1] += computeEyeAngle((height + mRdaLocation.getAltitude() - mUserLocation.getAltitude() * 3.281),
                                    distance);

                            if (ar_meso_icon) {
                                switch (type) {

                                    case 3:
                                        if (mBmpMeso != null) canvas.drawBitmap(mBmpMeso,
                                                points[0] - mBmpMeso.getWidth() / 2,
                                                points[1] - mBmpMeso.getHeight() / 2,
                                                mLinePaint);
                                        break;
                                    case 4:
                                        if (mBmp3dcs != null) canvas.drawBitmap(mBmp3dcs,
                                                points[0] - mBmp3dcs.getWidth() / 2,
                                                points[1] - mBmp3dcs.getHeight() / 2,
                                                mLinePaint);
                                        break;
                                    case 9:
                                        if (mBmpMdaLo != null) canvas.drawBitmap(mBmpMdaLo,
                                                points[0] - mBmpMdaLo.getWidth() / 2,
                                                points[1] - mBmpMdaLo.getHeight() / 2,
                                                mLinePaint);
                                        break;
                                    case 10:
                                        if (mBmpMdaHi != null) canvas.drawBitmap(mBmpMdaHi,
                                                points[0] - mBmpMdaHi.getWidth() / 2,
                                                points[1] - mBmpMdaHi.getHeight() / 2,
                                                mLinePaint);
                                        break;
                                    case 11:
                                        if (mBmpMdaWk != null) canvas.drawBitmap(mBmpMdaWk,
                                                points[0] - mBmpMdaWk.getWidth() / 2,
                                                points[1] - mBmpMdaWk.getHeight() / 2,
                                                mLinePaint);
                                        break;
                                }

                                interval += mLinePaint.ascent() * 1.5f;
                            }

                            if (ar_meso_distance) {
                                canvas.drawText(String.format(Locale.getDefault(), "%.1fSM", (mUnitConversion * distance)),
                                        points[0], points[1] - interval, mMesoPaint);
                                interval += mLinePaint.ascent();
                            }
                        }
                    }
                }
            }
        }
    }


    // Draw TVS
    private void drawTvs(Canvas canvas)
    {
        // Only types 1 and 2 get an icon or a distance label. Other types draw nothing visible.
        if (mTvsData != null) {
            float height;
            short type;

            Location ptloc = new Location("");
            for (int i = 0; i < mTvsData.length; i++) {
                float interval = 0.0f;

                Bundle b = mTvsData[i];

                if (b != null) {

                    ptloc.setLatitude(b.getFloat("lat"));
                    ptloc.setLongitude(b.getFloat("lon"));
                    // TVS uses a fixed height of 1000 for the elevation offset.
                    height = 1000;
                    b.getFloat("dir");
                    b.getFloat("spd");
                    type = b.getShort("type");
                    b.getLong("epochtime");
                    float[] points = calculateScreenPointPosition(mUserLocation.bearingTo(ptloc));

                    if (checkPoints(points)) {

                        double  distance = mUserLocation.distanceTo(ptloc);
                        if (distance <= mDistanceLimit * SM2m)
                        {
                            points[1] += computeEyeAngle((height + mRdaLocation.getAltitude() - mUserLocation.getAltitude() * 3.281),
                                    distance);

                            if (ar_tvs_icon) {
                                switch (type) {

                                    case 1:
                                        if (mBmpTvs != null) canvas.drawBitmap(mBmpTvs,
                                                points[0] - mBmpTvs.getWidth() / 2,
                                                points[1] - mBmpTvs.getHeight() / 2,
                                                mLinePaint);
                                        break;
                                    case 2:
                                        if (mBmpEtvs != null) canvas.drawBitmap(mBmpEtvs,
                                                points[0] - mBmpEtvs.getWidth() / 2,
                                                points[1] - mBmpEtvs.getHeight() / 2,
                                                mLinePaint);
                                        break;
                                }

                                interval += mLinePaint.ascent() * 1.5f;
                            }

                            if (ar_tvs_distance && (type == 1 || type == 2))
                            {
                                canvas.drawText(String.format(Locale.getDefault(), "%.1fSM", (mUnitConversion * distance)),
                                        points[0], points[1] - interval, mTvsPaint);
                                interval += mLinePaint.ascent();
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Bounds are inclusive at both edges. NaN fails every comparison, so points from a zero view
     * angle are rejected.
     */
    private boolean checkPoints(float[] points)
    {
        return (points[0] <= mWidth && points[0] >= 0 && points[1]<= mHeight && points[1]>=0);
    }

    // Surface callbacks

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        // Uses the view's current size rather than the width and height passed in.
        mCenterx = getWidth() / 2;
        mCentery = getHeight() / 2;
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mCenterx = getWidth() / 2;
        mCentery = getHeight() / 2;
    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * mPitchDelta = 2 × pitch in degrees / mVVA × mCentery. For example, pitch 0.1 rad (5.73°),
     * mVVA 40 and centery 500 give about 143 px. It reads mVVA from setViewAngle and mCentery from
     * the last draw, so setViewAngle must already have run.
     */
    public void setCameraAngle(float hdg, float pitch, float r, float dec)
    {
        mHeading_deg = hdg;
        mPitch_rad = pitch;
        mRoll_rad = r;
        mDeclination = dec;
        mPitchDelta = 2.0 * Math.toDegrees(mPitch_rad)/mVVA * mCentery;
    }


    // Compute the offset for the center of the image given the angle
    // Returns an array with x and y pixel offsets respectively
     private float[] calculateScreenPointPosition(double azimuth_deg)
     {
         // Holds x and y in that order. x is the horizontal offset used by headingXOffset, rotated
         // by negative roll about the center so points follow the horizon tilt.
         float[] results = new float[2];

         double heading_delta = azimuth_deg - Math.toDegrees(Math.toRadians(mHeading_deg));
         // Wraps bearings behind the heading. For example, bearing -170 at heading 170 gives -340
         // + 360 = 20 degrees right.
         if (heading_delta < -180) heading_delta += 360;
         double screenOffset = (heading_delta / mHVA) * mWidth;

         double linex = (Math.cos(-mRoll_rad) * screenOffset);
         double liney = (Math.sin(-mRoll_rad) * screenOffset);
         results[0] = (float) (mCenterx + linex);
         // Pitch shifts every point by the same amount as the horizon line. computeEyeAngle later
         // adds the height-based part separately.
         results[1] = (float) (mCentery + liney + mPitchDelta);

         return results;
     }

    /**
     * Same effect as setUserLocation.
     */
    public void setLocation(Location loc)
    {
        mUserLocation = loc;
    }


    /**
     * The radar location's altitude enters every weather point's height. The name is only stored.
     */
    public void setRdaLocation(String location, Location loc)
    {
        mCurrentSelectedRadar = location;
        mRdaLocation = loc;
    }

    /**
     * Decodes without density scaling (inScaled false), then resizes by 0.25 × mScreenDensity, or
     * by 1 when density is zero. For example, a 128 px icon at density 3 becomes 96 px. A missing
     * file logs an error and returns null.
     */
    public Bitmap loadIcon(String filepath)
    {
        Bitmap result = null;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;

        File f = new File(Constants.appPath+filepath);
        if (!f.exists()){
            Log.e(LOG_TAG, "Unable to find texture " + f.getAbsolutePath());
        } else {
            Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath(),opts);
            double d = (0.25*mScreenDensity);
            if (d == 0)
                d = 1.0f;
            result = Bitmap.createScaledBitmap(b,(int)(b.getWidth()*d),(int)(b.getHeight()*d),true);
        }
        return result;
    }

    /**
     * Subtracts the curvature dip, takes the elevation angle atan(feet / (3.281 × meters)), and
     * maps degrees over mVVA to pixels of view height, negative meaning up. For example, 3000 ft
     * at 30000 m gives a dip of about 191.5 ft and an angle of about 1.63°; with mVVA 40 and
     * height 1000 the result is about -40.9 px.
     */
    private double computeEyeAngle(double objectheight, double distance)
    {
        double dip = computeDistanceDip(distance);                      // distance is object distance, dip is in feet
        double effectiveHeight = objectheight - dip;
        double result = (Math.atan(effectiveHeight/(3.281*distance)));
        return Math.toDegrees(result) / mVVA * -mHeight;
    }


    /**
     * The dip grows with the square of the distance. For example, 10 km gives 100 / 15417.82 ×
     * 3281 ≈ 21.3 ft.
     */
    private double computeDistanceDip(double distance_m)
    {
        double e_km = distance_m/1000.0;
        return (e_km*e_km/15417.82) * 3281;     // Dip in feet
    }


    /**
     * Stores the caller's array reference as is; the new data shows on the next onDraw.
     */
    public void setScitData(Bundle[] s)
    {
        mScitData = s;
    }

    public void setHailData(Bundle[] h)
    {
        mHailData = h;
    }

    public void setMesoData(Bundle[] m)
    {
        mMesoData = m;
    }

    public void setTvsData(Bundle[] t)
    {
        mTvsData = t;
    }


    /**
     * Given in statute miles and converted with SM2m at each comparison.
     */
    public void setDistanceLimit(float limit)
    {
        mDistanceLimit = limit;
    }

}
