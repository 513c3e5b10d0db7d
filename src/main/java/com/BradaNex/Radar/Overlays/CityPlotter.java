/*
 * Loads and positions city names and icons for a radar map overlay. UpdateView queries the cities
 * table for the most populous cities in a box around the pan center, clipped to a fixed range of
 * the radar site. It then hides cities that sit too close to a larger one and projects each city
 * onto the screen with GLU. drawCityIcons and drawCityLabels paint those cached screen positions
 * onto a Canvas, but only while okToPlot is true, and UpdateView clears that flag for the length
 * of its work. ClosestCities answers a touch with the distance, compass direction and name of up
 * to five nearby cities, using the pan center saved by the last UpdateView.
 */
package com.BradaNex.Radar.Overlays;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.opengl.GLU;
import android.util.Log;

import com.BradaNex.Radar.Full.ColorStyleManager;
import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.CoordinateConversion;
import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.Projector;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class CityPlotter extends PolymorphBitmapHandler{
    /**
     * Largest distance in degrees, of latitude or of longitude, that the query box may reach from
     * the radar position.
     */
    private static double degreeLimit = 4.0;
    boolean mVerbose=false;
    /**
     * Hard cap on how many query rows UpdateView keeps, applied on top of the SQL LIMIT.
     */
    private int maxCities=301;
    /**
     * The query LIMIT is this value minus one, so 50 returns at most 49 rows.
     */
    public int user_max_cities; //value supplied by caller
	/**
	 * Divisor in UpdateView's spacing formula: a higher density gives a smaller spacing, so more
	 * cities show.
	 */
	public int user_city_density=5;
	public double proximityDegrees=4.0;
    final String mLogTag = CityPlotter.class.getSimpleName();
    private           int      totalBuffers    = 0;
    public boolean disableMaps=false;
    public boolean okToPlot=false;
    public static final String iconfile1="icons/city_a.png";
    public short status=0; //general indication of status
    /**
     * Holds a name, distance and bearing, and orders by distance, so sorting a list of these puts
     * the nearest first.
     */
    public class CityLocations implements Comparable<CityLocations>{
    	private String name;
    	private double distance;
    	private double bearing;
    	public void setInfo(String ID,double dist,double brng){
    		name=ID;
    		distance=dist;
    		bearing=brng;
    	}
    	@Override
    	public int compareTo(CityLocations location) {
    		// Distances are compared exactly, so cities less than 1 apart still order correctly.
    		return Double.compare(this.distance, location.distance);
    	}
    }
    /**
     * Filled by UpdateView in descending population order and read by both draw methods for
     * positions and visibility.
     */
    ArrayList <CityData> cda=new ArrayList<CityData>();
	int[] cropRect=new int[4];
	/**
	 * Starts at 5.0, so the first UpdateView with any other iconScale loads the icon.
	 */
	private float mBmpScale=5.0f;
	/**
	 * Half the scaled icon width and height per bitmap, used to center the icon on its point; only
	 * row 0 is filled.
	 */
	private int[][]mBmpAdjust=new int[3][2];
	public  int   cityOffset=0;
    Paint mTextPaint=new Paint();
    /**
     * The mLast fields keep the view state from the last UpdateView; ClosestCities reads
     * mLastPanCent.
     */
    private int[] mLastViewport=new int[1];
    private  Projector mLastProj=new Projector();
    private  Location  mLastRadPos   = new Location("");
    private  Location  mLastPanCent  = new Location("");
    private int        mLastWidth;
    private int        mLastHeight;
    private float      mLastZoom;
	private boolean mDataChanged     = true;                 // flag that data has changed between UpdateView calls
    Logger log=new Logger(mLogTag);
    /**
     * One fair permit, taken only by UpdateView; the draw methods rely on okToPlot instead.
     */
    private final Semaphore drawSemaphore = new Semaphore(1, true);
    private Context mContext;
    SQLiteDatabase sql;
    private CoordinateConversion cc;
    /**
     * Room for one bitmap is made here, but nothing is loaded until UpdateView sees an icon scale
     * other than 5.0.
     */
    public CityPlotter(Context ctx,SQLiteDatabase sq){
        this.mContext=ctx;
        this.sql=sq;;
        mBitmap=new Bitmap[1];
        instanceName="CityPlotter";
        if (mVerbose)Log.d(mLogTag,"CityPlotter Initialize");
        cc=new CoordinateConversion();
    }

    /**
     * Returns false when any city already marked in view lies within Dist degrees of latitude and
     * 2*Dist degrees of longitude of the given point, and true otherwise.
     */
    public boolean CheckInterCityProximity(double lat1,double lon1,double Dist, int index){
    	CityData cd;
    	boolean cleartoplot=true;
    	for (short i=0;i<cda.size();i++){
    		cd=(CityData)cda.get(i);
    		if (cd.inView)
    			if (Math.abs(cd.lat-lat1)<Dist && Math.abs(cd.lon-lon1)<(Dist*2))return false;
    	}
    	return cleartoplot;
    }
   
    private boolean mBitmapLoadBusy;   	
    private static final int mNumBitmaps=1;
    public boolean UpdateView(int[] viewport, Projector proj, Location radPos, Location pancent, int w, int h,float ZOOM,ColorStyleManager cm){
        boolean acquired=false;
        try {  
        	// Cleared before the semaphore is taken, so the draw methods skip drawing while the
        	// city list is rebuilt.
        	okToPlot=false;
            drawSemaphore.acquire();
            acquired=true;
            if (mVerbose)Log.d(mLogTag,"PanCent " +Double.toString(pancent.getLatitude())+"/"+pancent.getLongitude());
            if (mVerbose)Log.d(mLogTag,"radPos " +Double.toString(radPos.getLatitude())+"/"+radPos.getLongitude());
            if (mVerbose)Log.d(mLogTag,"Dimens "+w+"/"+h);
            // A scale change reloads and rescales the icon before any positions are worked out.
            if (mBmpScale!=cm.iconScale){//if the Scale input is different, reload the bitmaps
		    	mBmpScale=cm.iconScale;
		    	scale=cm.iconScale;//inherited scale value
		    	loadBitmaps();
		    	mDataChanged=true;
		    }
            // Update saved location and camera position for later GL calls
	        mLastViewport = viewport;
	        mLastProj     = proj;
	        mLastRadPos.setLatitude(radPos.getLatitude());
	        mLastRadPos.setLongitude(radPos.getLongitude());
	        mLastPanCent.setLatitude(pancent.getLatitude());
	        mLastPanCent.setLongitude(pancent.getLongitude());
	        mLastWidth    = w;
	        mLastHeight     = h;
	        mLastZoom      = ZOOM;
        	long start=System.currentTimeMillis();
        	cda.clear();
        	float[]win=new float[3];
            if (mVerbose){
            	Log.d(mLogTag,"Plotting cities for ZOOM="+ZOOM+" PanCenter "+Double.toString(mLastPanCent.getLatitude())+"/"+Double.toString(mLastPanCent.getLongitude()));
            	log.writeLog(" PanCenter "+Double.toString(mLastPanCent.getLatitude())+"/"+Double.toString(mLastPanCent.getLongitude())+" RADPOS "+Double.toString(mLastRadPos.getLatitude())+"/"+Double.toString(mLastRadPos.getLongitude()));
            }
	        Cursor cur = null;
	        // Worked example with density 5: ZOOM 2 gives 100/2/100 = 0.5 degrees of spacing and a
	        // search radius of 5.0, cut to 4.0 below; ZOOM 20 gives 0.05 and a 0.5 degree radius.
	        double refDistance=100.0f/ZOOM/(user_city_density*20);
	        proximityDegrees=10*refDistance;//set the major search radius from center of activity based on the same distance oriented to mile scale
	        if (proximityDegrees>4.0)proximityDegrees=4.0;
	        if (mVerbose)Log.d(mLogTag,"RefDistance="+refDistance+" Approx mileage "+(refDistance*60)+"NM ZOOM="+ZOOM +" UDens="+user_city_density+" PROX:"+proximityDegrees);
		    RectF rec=new RectF();
		    rec.top=(float)(mLastPanCent.getLatitude() + proximityDegrees);
			rec.bottom=(float)(mLastPanCent.getLatitude() - proximityDegrees);
			rec.left=(float)(mLastPanCent.getLongitude() - proximityDegrees);
			rec.right=(float)(mLastPanCent.getLongitude() + proximityDegrees);
			//Check range limit from radar site
			if (rec.top>(mLastRadPos.getLatitude()+degreeLimit))rec.top=(float)(mLastRadPos.getLatitude()+degreeLimit);
			if (rec.bottom<(mLastRadPos.getLatitude()-degreeLimit))rec.bottom=(float)(mLastRadPos.getLatitude()-degreeLimit);
			if (rec.left<(mLastRadPos.getLongitude()-degreeLimit))rec.left=(float)(mLastRadPos.getLongitude()-degreeLimit);
			if (rec.right>(mLastRadPos.getLongitude()+degreeLimit))rec.right=(float)(mLastRadPos.getLongitude()+degreeLimit);
		    // Rows come largest first, so both the LIMIT and the maxCities cap drop the smallest
		    // cities; the box edges are rounded to three decimals.
		    String query = String.format(Locale.US,"select latitude,longitude,name,population from cities"
	        		+" where latitude > %.3f and latitude < %.3f and longitude > %.3f and longitude < %.3f"
	        		+" order by population desc limit %d ",rec.bottom,rec.top,rec.left,rec.right,(user_max_cities-1));
	        
		    // A closed database is only logged; the query is still tried.
		    if(!sql.isOpen()){
		    	log.writeLog("Error: Sql not open!");
		    }
		    // On a failed query UpdateView returns true with cda already cleared, and the finally
		    // block sets okToPlot, so the draw methods draw nothing.
		    try {
		    	cur = sql.rawQuery(query, new String[] {});
		    }catch(Exception e){
		    	e.printStackTrace();
		    	log.writeException(e);
		    	try {cur.close();
		    	}catch (Exception f){
		    		f.printStackTrace();
		    		log.writeException(f);
		    	}
		    	return true;
		    }
		    int cityidx=cur.getColumnIndex("name");
		    int latidx=cur.getColumnIndex("latitude");
		    int lonidx=cur.getColumnIndex("longitude");
		    int popidx=cur.getColumnIndex("population");
		    CityData cda2;
		    // Coordinates are stored as text and parsed with Float.parseFloat, so a blank or
		    // non-numeric value throws out of UpdateView; the finally block still releases the
		    // semaphore.
		    while (cur.moveToNext() && cda.size()<maxCities) {
		    	cda2 = new CityData();
		    	cda2.name = cur.getString(cityidx);
		    	cda2.lat = Float.parseFloat(cur.getString(latidx).trim());
		    	cda2.lon = Float.parseFloat(cur.getString(lonidx).trim());
		    	cda2.population=cur.getInt(popidx);
		    	if (cda.size()<maxCities)cda.add(cda2);//Populate the city array
		    }
		    try {
		    	cur.close();
		    }catch (Exception e){
		    	e.printStackTrace();
		    	log.writeException(e);
		    } 
		    if (cda.size()>0){
		    	// Runs in population order, so each city's proximity check sees the larger cities
		    	// already marked in view and yields to them.
		    	for (int i=0;i<cda.size();i++){
		    		CityData cd=cda.get(i);
		    		cd.inView=CheckInterCityProximity(cd.lat,cd.lon,refDistance,i);
		    		// A city at exactly the radar coordinates is hidden.
		    		if (mLastRadPos.getLatitude()==cd.lat &&
		    			mLastRadPos.getLongitude()==cd.lon)cd.inView=false;
		    		CoordinateConversion.XYLOC xy=cc.latLonToGl(mLastRadPos.getLatitude(),mLastRadPos.getLongitude(), cd.lat, cd.lon);
				    // Element 13 of the shared model-view matrix is negated only for this call and
				    // restored right after, so the Projector keeps its values. The point is passed
				    // as (xy.y, -xy.x, 0).
				    proj.mGrabber.mModelView[13] *= -1;  //adjust for glu 
				    GLU.gluProject(xy.y, -xy.x, 0.0f, proj.mGrabber.mModelView, 0, proj.mGrabber.mProjection, 0, viewport, 0, win, 0);
				    proj.mGrabber.mModelView[13] *= -1;  //restore value  
				    // win holds window x, y and depth; x and y are cut to short screen
				    // coordinates.
				    cd.glux=(short)win[0];
				    cd.gluy=(short)win[1];
				    // Points outside 0 to viewport width or 0 to viewport height are hidden even
				    // if they passed the spacing check.
				    if (cd.glux<0 || cd.glux>viewport[2])cd.inView=false;
				    if (cd.gluy<0 || cd.gluy>viewport[3])cd.inView=false;
		    	}
		    }
		    if (mVerbose){
		    	Log.i(mLogTag,"Total Cities Found: "+cda.size()+" ZOOM="+ZOOM+" Max Cities "+maxCities+"/"+refDistance);
		    	Log.i(mLogTag,"Locations:  PANCENTER "+mLastPanCent.getLatitude()+" "+mLastPanCent.getLongitude());
		        Log.d(mLogTag,"Selected "+cda.size()+" Cities in "+(System.currentTimeMillis()-start)+"ms");
		    }
		    }catch (InterruptedException e1){
            e1.printStackTrace();
            log.writeException(e1);
            return true;
	    }
		finally {
		    // Runs on every path, including the early returns, so drawing resumes and the permit
		    // is returned only if it was taken.
		    okToPlot=true;
		    if (acquired)drawSemaphore.release();
		}
		// Returns true when nothing was found and false when at least one city was loaded.
		if (cda.size()==0){
			Logger log=new Logger(mLogTag);
			log.writeLog("No Cities found this time around");
			return true;
		}
		return false;
	} 
    /**
     * Returns up to five strings such as "12 mi NE of Name", with null slots when fewer rows
     * match. Returns null if the database is closed or the query fails.
     */
    public String []ClosestCities(Location touch){
	    Cursor cur = null;
	    String [] cities=new String[5];
	    RectF rec=new RectF();
	    // The search box is 2 degrees around the last pan center, not around the touch, so a touch
	    // far from the pan center can find nothing.
	    rec.top=(float)(mLastPanCent.getLatitude() + 2);
		rec.bottom=(float)(mLastPanCent.getLatitude() - 2);
		rec.left=(float)(mLastPanCent.getLongitude() - 2);
		rec.right=(float)(mLastPanCent.getLongitude() + 2);
	    // Rows are ordered by squared degree difference from the touch, nearest first.
	    String query = String.format(Locale.US,"select latitude,longitude,name from cities" +
        		" where cities.latitude>%.2f  AND cities.latitude < %.2f and cities.longitude > %.2f and cities.longitude < %.2f"+
        		" order by ((cities.latitude-%.3f)*(cities.latitude-%.3f)+(cities.longitude - %.3f)*(cities.longitude - %.3f)) ASC "+
        		" limit 5",
        		rec.bottom,rec.top,rec.left,rec.right,touch.getLatitude(),touch.getLatitude(),touch.getLongitude(),touch.getLongitude());
	    if(!sql.isOpen()){
		    cities=null;
		}
		else{
		    try {
		    	cur = sql.rawQuery(query, new String[] {});
		    }catch(Exception e){
		    	Logger log=new Logger(mLogTag);
				log.writeLog("ERROR SQL "+query);
				new Logger(mLogTag).writeException(e);
		    	e.printStackTrace();
		    	try {cur.close();
		    	}catch (Exception s){
		    		s.printStackTrace();
		    		new Logger(mLogTag).writeException(s);
		    	}
		    	return null;
		    }
		
			int cityidx = cur.getColumnIndex("name");
			int latidx = cur.getColumnIndex("latitude");
			int lonidx = cur.getColumnIndex("longitude");
			int index=0;
			Location locationofcity=new Location("");
			while (cur.moveToNext()) {
				locationofcity.setLatitude(Float.parseFloat(cur.getString(latidx).trim()));
				locationofcity.setLongitude(Float.parseFloat(cur.getString(lonidx).trim()));
				// bearingTo gives -180 to 180, so adding 180 gives 0 to 360. A city due north of
				// the touch (0) becomes 180, "S", meaning the touch is south of the city.
				double brng=touch.bearingTo(locationofcity)+180; //Flip from To bearing at user to From bearing
				if (brng>360)brng-=360;
				// distanceTo gives meters; 16093 m times 0.000621371192 prints as "10 mi".
				cities[index]=String.format(Locale.getDefault(),"%.0f mi %s of %s",(Double)(touch.distanceTo(locationofcity)*.000621371192) ,degToDir(brng),cur.getString(cityidx));
				index++;
			}
		    try {
		    	cur.close();
		    }catch (Exception e){
		    	e.printStackTrace();
		    	new Logger(mLogTag).writeException(e);
		    } 
		}
    	return cities;
    }
    
    /**
     * Maps a bearing to one of 16 compass points, each 22.5 degrees wide and centered on its
     * heading. For example, 100 falls in 78.75 to 101.25 and gives "E". Values above 360 give an
     * empty string.
     */
    private String degToDir(double brng){
    	if (brng<0)brng+=360.0;
    	String result="";
    	if (brng>=0.0 && brng<11.25)result="N";
    	else if (brng>=11.25 && brng<33.75)result="NNE";
    	else if (brng>=33.75 && brng<56.25)result="NE";
    	else if (brng>=56.25 && brng<78.75)result="ENE";
    	else if (brng>=78.75 && brng<101.25)result="E";
    	else if (brng>=101.25 && brng<123.75)result="ESE";
    	else if (brng>=123.75 && brng<146.25)result="SE";
    	else if (brng>=146.25 && brng<168.75)result="SSE";
    	else if (brng>=168.75 && brng<191.25)result="S";
    	else if (brng>=191.25 && brng<213.75)result="SSW";
    	else if (brng>=213.75 && brng<236.25)result="SW";
    	else if (brng>=236.25 && brng<258.75)result="WSW";
    	else if (brng>=258.75 && brng<281.25)result="W";
    	else if (brng>=281.25 && brng<303.75)result="WNW";
    	else if (brng>=303.75 && brng<326.25)result="NW";
    	else if (brng>=326.25 && brng<348.75)result="NNW";
    	else if (brng>=348.75 && brng<=360.0)result="N";
    	return result;
    }
    
    /**
     * Recycles any existing icon, then decodes the city icon from the app path and scales it by
     * mBmpScale and screen density. If the file is missing, bitmapReady stays false and the draw
     * methods skip icons.
     */
    private void loadBitmaps(){
	    if (mVerbose)Log.d(mLogTag,"Load Bitmaps called");
	    mBitmapLoadBusy=true;
	    int idx,h,w;
    	bitmapReady=false;
    	idx=0;int bmpnumbers=1;
		if (mVerbose)Log.d(mLogTag,"Recycling Bitmaps");
		for (int i=0;i<getBitmap().length;i++){
			if (getBitmap()[i]!=null){
				if (!getBitmap()[i].isRecycled())getBitmap()[i].recycle();
				mBitmap[i]=null;
			}
		}
		if (mVerbose)Log.d(mLogTag,"Loading new bitmaps");
	    Bitmap tmp;
	    BitmapFactory.Options o=new BitmapFactory.Options();
	    o.inScaled=false;//do not perform any additional scaling on the bitmap which may rely on phone nominal DPI
	    File f=new File(Constants.appPath+iconfile1);
	    if(!f.exists()){
	    	Logger log=new Logger(mLogTag);
	    	log.writeLog("Unable to find texture "+f.getAbsolutePath());
	    	bitmapReady=false;
	    }
	    else{
			tmp=BitmapFactory.decodeFile(f.getAbsolutePath(), o);
	    	// Example: a 16 pixel icon at scale 1.5 on a density 2 screen becomes 48 pixels.
	    	h=(int)(tmp.getHeight()*this.mBmpScale*mContext.getResources().getDisplayMetrics().density);
	    	w=(int)(tmp.getWidth()*this.mBmpScale*mContext.getResources().getDisplayMetrics().density);
			// Keeps a tiny scale from asking createScaledBitmap for a zero size.
			if (h==0)h=4;if (w==0)w=4;
			mBitmap[idx]=Bitmap.createScaledBitmap(tmp, w, h, true);
		    mBmpAdjust[idx][0]=w/2;
		    mBmpAdjust[idx][1]=h/2;
		    // The unscaled decode is freed once the scaled copy exists.
		    tmp.recycle();
		    mBitmapLoadBusy=false;
		    bitmapReady=true;
    		if (mVerbose)Log.d(mLogTag,"Bitmaps loaded "+bmpnumbers);
    		if (mVerbose)Log.d(mLogTag,"bitmapReady "+bitmapReady);
    		if (mVerbose)Log.d(mLogTag,"mBitmapLoadBusy "+mBitmapLoadBusy);
	    }
    	return;
    }
    
    /**
     * Draws each visible city name beside its projected point, with font size and vertical offset
     * set by population. Failures are logged, not thrown.
     */
    public void drawCityLabels(Canvas canvas, ColorStyleManager Cm,boolean ZoomingActive){    	
    	if (!okToPlot)Log.w(mLogTag,"Not ok to plot cities");
    	else{
    	if (canvas==null)log.writeLog("CANVAS WAS NULL");
    	if (cda==null)log.writeLog("CDA WAS NULL");
    	if (cda!=null && canvas!=null){
	    	try{
		    	Paint stringpaint=new Paint();
		    	stringpaint.setColor(Cm.color);
		    	stringpaint.setTypeface(Cm.typeface);
		    	stringpaint.setTextAlign(Paint.Align.CENTER);
		    	Rect bounds=new Rect();
		    	// Font size in pixels, for example fontsize 12 at density 2 gives 24.5, and a
		    	// shadow radius of about 4.08.
		    	float standardsize=Cm.fontsize*mContext.getResources().getDisplayMetrics().density+0.5f;
		    	if (Cm.textShadow){
		    		float shadowingval=standardsize/6;
		    		stringpaint.setShadowLayer(shadowingval, 0, 0, Cm.textShadowColor);
		    	}
		    	else{
		    		stringpaint.setShadowLayer(0, 0, 0, 0);
		    	}
		    	// A positive X offset starts the text at the point, a negative one ends it there,
		    	// and zero centers it.
		    	if (Cm.labelXOffset>0)stringpaint.setTextAlign(Paint.Align.LEFT);
		    	else if (Cm.labelXOffset<0)stringpaint.setTextAlign(Paint.Align.RIGHT);
		    	else stringpaint.setTextAlign(Paint.Align.CENTER);
		    	float lx=(Cm.labelXOffset*mContext.getResources().getDisplayMetrics().density);
		    	float ly=(Cm.labelYOffset*mContext.getResources().getDisplayMetrics().density);
		    	float sly = 0;
		    	// Four tiers scale both size and lift by 1, 0.83, 0.67 and 0.54.
		    	float ss1=standardsize*1f;
				float ss2=standardsize*.83f;
				float ss3=standardsize*.67f;
				float ss4=standardsize*.54f;
				float ly1=ly*1f;
				float ssly2=ly*.83f;
				float ssly3=ly*.67f;
				float ssly4=ly*.54f;
				CityData cd;
		    	for (int i=0;i<cda.size();i++){
		    		cd=(CityData)cda.get(i);
		    		if (cd.name!=null && cd.inView){
		    			// text size and vertical offset scale with population
		    			if (cd.population<5000){
		    				stringpaint.setTextSize(ss4);
		    				sly=ssly4;
		    			}
		    			else if (cd.population>=5000 && cd.population<50000){
		    				stringpaint.setTextSize(ss3);
		    				sly=ssly3;
		    			}
		    			else if (cd.population>=50000 && cd.population<500000){
		    				stringpaint.setTextSize(ss2);
		    				sly=ssly2;
		    			}
		    			else if (cd.population>=500000){
		    				stringpaint.setTextSize(ss1);
		    				sly=ly1;
		    			}
		    			stringpaint.getTextBounds(cd.name, 0, cd.name.length(), bounds);
				    	// The label sits lx to the side of the point and lifted by the tier's
				    	// share of ly.
				    	if (cd.name!=null)canvas.drawText(cd.name,cd.glux+lx,cd.gluy-sly,stringpaint);
			    	}
		    	}
	    	}catch (Exception e){
	    		log.writeException(e);
	    	}
    	}
    	}
    }
    /**
     * Draws the city icon at every visible city, with alpha taken from the style's
     * iconTransparency.
     */
    public void drawCityIcons(Canvas canvas,ColorStyleManager Cm){    	
    	if (!okToPlot)Log.d(mLogTag,"Not OK TO PLOT");
    	else{
	    	if (!bitmapReady && mVerbose)Log.d(mLogTag,"Not Ready to Draw Icon");
	    	if (cda==null || !bitmapReady)return;
	    	CityData cd;
	    	try{
	    		mTextPaint.setAlpha(Cm.iconTransparency);
		    	for (int i=0;i<cda.size();i++){
		    		cd=(CityData)cda.get(i);
		    	    	// Subtracting the half sizes centers the icon on the projected point.
		    	    	if (cd.inView && getBitmap()!=null && (!getBitmap()[0].isRecycled()))canvas.drawBitmap(getBitmap()[0], (cd.glux-mBmpAdjust[0][0]), (cd.gluy-mBmpAdjust[0][1]), mTextPaint);
		    	}
	    	}
	    	catch (Exception e){
	    		e.printStackTrace();
	    		log.writeException(e);
	    	}
    	}
    }
}
