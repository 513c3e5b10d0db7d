/*
 * Draws a georeferenced terrain image for the selected radar site as a textured OpenGL ES 1.x mesh
 * of vertical strips. setRda records the site and checks that its PNG image and .reg registration
 * file exist; draw then loads the texture on the first frame that has a GL context. Loading
 * decodes the image, pads it into a 1024x1024 texture and uploads it, then registerImage parses
 * the registration values into edge coordinates and calculateVertices fills the direct buffers
 * that draw hands to GL. The flags okToPlot, mTexturesLoaded and TEXTURES_LOADING gate each stage,
 * and the helper methods return true on failure, not on success.
 */
package com.BradaNex.Radar.Overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;
import android.util.Log;

import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.CoordinateConversion;
import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.RadarMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

public class TerrainMap {

    private String mLogTag = TerrainMap.class.getSimpleName();
    private boolean mVerbose = false;
    /**
     * Set while loadGLTexture runs, so draw and a nested load skip a second upload; the finally
     * block in loadGLTexture clears it.
     */
    private boolean TEXTURES_LOADING;
    /**
     * Becomes true only when the decoded image is larger than 16 pixels in both dimensions;
     * mTexturesLoaded is set only while it is true.
     */
    private boolean mTerrainMapOk;

    private Context mContext;
    private RadarMain rm = null;

    /**
     * Holds the single GL texture name returned by TextureOperations and bound in draw.
     */
    private int[] mTextures = new int[1];

    /**
     * Edges in degrees of the whole 1024-pixel texture, not just the original image, filled by
     * registerImage and read by calculateVertices.
     */
    private double west;
    private double east;
    private double north;
    private double south;
    /**
     * Per-pixel steps read from the first and fourth lines of the registration file.
     */
    private double degreesPerPixellon;
    private double degreesPerPixellat;
    private boolean mTexturesLoaded;

    private boolean mImageAvailable;
    private boolean mRegistrationAvailable;
    private int mOrigBmpWidth;
    private int mOrigBmpHeight;

    /**
     * True only when setRda found both files; draw does nothing until it is set, and invalidate or
     * a registration parse error clears it.
     */
    public boolean okToPlot;

    /**
     * Radar position used as the origin for every latLonToGl conversion in calculateVertices.
     */
    private Location mRdaLocation=new Location("");
    private String mCurrentSelectedRadar;
    private GL10 lastKnownGL=null;

    private short mRadarType = 0;

    private static final int mBmpWidth=1024;
    private static final int mBmpHeight=1024;
    /**
     * Width of one mesh strip in texture pixels, giving 1024 / 16 = 64 strips across the texture.
     */
    private static int pixelsPerPointW = (int)(1 * (16));
    private static int pixelsPerPointH = (int)(1 * (16));
    /**
     * Vertex count for 64 strips: (1024/16 + 1) column positions times 2 (south and north) = 65 *
     * 2 = 130.
     */
    private static final int mMaxPoints=(int)((((float)mBmpWidth/(float)pixelsPerPointW)+1)*2);



    /**
     * The byte buffers are static, so each construction replaces them for every instance, while
     * the typed views below belong to each instance.
     */
    private static ByteBuffer textureByteBuffer;
    private static ByteBuffer vertexByteBuffer;
    private static ByteBuffer indexByteBuffer;
    private FloatBuffer textureBuffer; // buffer holding the texture coordinates
    private ShortBuffer vertexBuffer; // buffer holding the vertices
    private ShortBuffer indexBuffer; // buffer holding the index array


    private static final String mPath="gis/terrain/";


        public TerrainMap(Context c, RadarMain r)
        {
            if (mVerbose) Log.i(mLogTag, "Instantiate TerrainMap");
            mContext=c;
            rm=r;
            //---------------------------
            textureByteBuffer = ByteBuffer.allocateDirect(mMaxPoints * 2 * 4); // 4 bytes per float:4
            textureByteBuffer.order(ByteOrder.nativeOrder());

            // 130 vertices * 2 * 2 = 520 bytes, viewed as 260 shorts; calculateVertices writes
            // exactly 65 * 4 = 260, filling it.
            vertexByteBuffer = ByteBuffer.allocateDirect(mMaxPoints * 2 * 2); // 2 bytes per short, 2 (x,y) per vertex: 4
            vertexByteBuffer.order(ByteOrder.nativeOrder());

                    textureBuffer = textureByteBuffer.asFloatBuffer();
                    vertexBuffer = vertexByteBuffer.asShortBuffer();


            // 64 strips * 12 bytes = 768 bytes, viewed as 384 shorts, which is exactly 64 pairs of
            // 3 indices, so draw can pass the full capacity as the index count.
            indexByteBuffer = ByteBuffer.allocateDirect((int) ((mBmpWidth/pixelsPerPointW)) * 4 * 3); // 2 bytes per short, 6 indices (2 triangles) per segment
            indexByteBuffer.order(ByteOrder.nativeOrder());

            indexBuffer = indexByteBuffer.asShortBuffer();
            if (mVerbose) {
                Log.v(mLogTag, "Maxpoints " + mMaxPoints + " Vertex Size " + vertexByteBuffer.capacity() + " Texture Size " + textureByteBuffer.capacity() + " Index Size " + indexByteBuffer.capacity());
                Log.v(mLogTag, "Instantiation Complete: Registration Points across image " + (int) (mBmpWidth/pixelsPerPointW));
            }
            //---------------------------

    }

    /**
     * Selects a site and resets all load state so the next draw reloads the texture. A null site
     * only shows a message and leaves okToPlot false.
     */
    public void setRda(String rda,Location radarPosition,short rt)
    {
        okToPlot=false;
        mRegistrationAvailable=false;
        mImageAvailable=false;
        if (mVerbose) Log.i(mLogTag, "Set RDA to "+rda);
        mRadarType=rt;
        mTexturesLoaded=false;
        if (rda==null)
        {
            rm.sendToast("The selected terrain radar site was UNAVAILABLE");
        }
        else
        {
            // The location is kept by reference and later read by calculateVertices; a null here
            // makes registerImage report failure.
            mRdaLocation=radarPosition;
            mCurrentSelectedRadar=rda;
            mTexturesLoaded=false;

            String imagefilename= Constants.appPath +getImageFilename(rda);
            String registrationfilename=Constants.appPath +getRegistrationFilename(rda);

            if (mVerbose) {
                Log.d(mLogTag, "Terrain file img "+imagefilename);
                Log.d(mLogTag, "Terrain file jgw "+registrationfilename);
            }
            File imgFile=new File(imagefilename);
            File regFile=new File(registrationfilename);

            // Both files must exist; the message is shown only for radar types 0 to 2, while other
            // types stay silent and okToPlot stays false.
            if (!(imgFile.exists() && regFile.exists()))
            {
                if (mRadarType<=2)
                    rm.sendToast("Background map for this site not available");
                mTexturesLoaded=false;
            }
            else
            {
                if (imgFile.exists())
                    mImageAvailable=true;
                if (regFile.exists())
                    mRegistrationAvailable=true;
            }


            if (mImageAvailable && mRegistrationAvailable)
                okToPlot=true;

            if (mVerbose) Log.v(mLogTag, "setRDA Extant Image Available for " + mCurrentSelectedRadar + " is " + mImageAvailable);
            if (mVerbose) Log.v(mLogTag, "setRDA Extant Registration Available for " + mCurrentSelectedRadar + " is " + mRegistrationAvailable);
        }
    }

    /**
     * Renders the mesh with the given opacity; the first call after setRda does the texture load
     * and registration in this same call.
     */
    public void draw(GL10 gl,float opacity) {
        if (!okToPlot)
        {
            Log.i(mLogTag,"Not OK to Plot");
            return;
        }
       if (!(mImageAvailable && mRegistrationAvailable)) return;



        // loadGLTexture runs synchronously, so the mTexturesLoaded check below sees its result in
        // the same frame; if a load is already in progress the frame is skipped.
        if ( !mTexturesLoaded)
        {
            if (!TEXTURES_LOADING)
                loadGLTexture(gl);
            else
                return;
        }

        if (mTexturesLoaded) {
            // With GL_MODULATE the texel colour is multiplied by this grey level, so opacity
            // darkens the image toward black while alpha stays 1.
            gl.glColor4f(opacity, opacity, opacity, 1);

            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

            // Vertices in each strip are ordered clockwise as seen on screen, so back-face culling
            // with this front-face setting keeps the visible triangles.
            gl.glFrontFace(GL10.GL_CW);
            gl.glEnable(GL10.GL_CULL_FACE);
            gl.glCullFace(GL10.GL_BACK);

            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glVertexPointer(2, GL10.GL_SHORT, 0, vertexBuffer);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);


            gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextures[0]);
            // Draws all 384 indices as 128 triangles, two per strip, reading the buffers from
            // position 0 where calculateVertices left them.
            gl.glDrawElements(GL10.GL_TRIANGLES,indexBuffer.capacity(),GL10.GL_UNSIGNED_SHORT,indexBuffer);

            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glDisable(GL10.GL_CULL_FACE);

            // Returns the texture environment to GL_REPLACE and the colour to transparent black so
            // later overlays are not tinted by this opacity.
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
            gl.glColor4f(0, 0, 0, 0);

        }
    }

    /**
     * Loads the current site's image into a GL texture and builds the mesh. On any failure it
     * returns with mTexturesLoaded false, so the next draw tries again.
     */
    private void loadGLTexture(GL10 gl){

        try {
            if (TEXTURES_LOADING) {
                Log.i(mLogTag, "TexturesLoading");
                return;
            }
            TEXTURES_LOADING = true;
            System.gc();
            lastKnownGL = gl;
            if (mVerbose) Log.i(mLogTag, "loadGLTexture");

            if (mVerbose) Log.i(mLogTag, "---About to unload Textures");
            // Releases the previous texture first; mTexturesLoaded is then forced false whatever
            // invalidateTexture returned.
            unloadTextures(gl);
            mTexturesLoaded = false;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // inScaled false keeps the decoded size equal to the file's pixel size, which the
            // 1024-pixel registration arithmetic depends on.
            opts.inScaled = false;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            File imageFile = new File(Constants.appPath + getImageFilename(mCurrentSelectedRadar));
            File registrationFile = new File(Constants.appPath + getRegistrationFilename(mCurrentSelectedRadar));

            if (!(imageFile.exists() && registrationFile.exists())) {
                Log.e(mLogTag, "Unable to find texture or registration file" + imageFile.getAbsolutePath() + "\n" + registrationFile.getAbsolutePath());
                TEXTURES_LOADING = false;
                mTexturesLoaded = false;
                return;
            }

            Bitmap bitmap;
            try {
                if (mVerbose)
                    Log.i(mLogTag, "gis loading terrain " + imageFile.getAbsolutePath());
                bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), opts);
                if (mVerbose)
                    Log.i(mLogTag, "Terrain Bitmap " + bitmap + " Width=" + bitmap.getWidth() + " Height=" + bitmap.getHeight());
            } catch (Exception e) {
                Logger log = new Logger(mLogTag);
                log.writeException(e);
                log.writeLog("***Exception*** Reading the Terrain map file");
                rm.sendToast("Android reported error loading terrain texture.  A restart will likely correct the issue.");
                TEXTURES_LOADING = false;
                mTexturesLoaded = false;
                return;
            }

            // A null decode means the file could not be read as an image; both files are deleted
            // and the next setRda will then find them missing.
            if (bitmap == null) {
                imageFile.delete();
                registrationFile.delete();
                TEXTURES_LOADING = false;
                mTexturesLoaded = false;
                rm.sendToast("Incomplete terrain bitmap acquired.  A restart will likely correct the issue.");
                return;
            }

            mOrigBmpHeight = bitmap.getHeight();
            mOrigBmpWidth = bitmap.getWidth();



            // Copy into a power-of-two sized bitmap for the texture



            Bitmap potBitmap = Bitmap.createBitmap(mBmpWidth, mBmpHeight, Bitmap.Config.ARGB_8888);
            // The image is drawn at the top-left of the transparent 1024x1024 bitmap. Any part
            // beyond 1024 pixels is clipped, and a smaller image leaves a transparent margin to
            // the right and below.
            Canvas canvas = new Canvas(potBitmap);
            canvas.drawBitmap(bitmap, 0, 0, null);


            if (bitmap.getWidth() > 16 && bitmap.getHeight() > 16)
                mTerrainMapOk = true;


            mTextures[0] = TextureOperations.loadTextureFromBitmapFastSmoothed(gl, potBitmap);

            // Both bitmaps can be recycled once the pixels are uploaded, because the GL texture
            // holds its own copy.
            potBitmap.recycle();
            bitmap.recycle();



            if (mVerbose)
                Log.d(mLogTag, "Texture Loaded.  Original Texture file size " + (int) mOrigBmpHeight + "/" + (int) mOrigBmpHeight);


            // registerImage returns true on error, so this branch is the failure path.
            if (registerImage()) {
                Log.e(mLogTag, "Error in registerImage");
                rm.sendToast("Error registering the Terrain image file");
                TEXTURES_LOADING = false;
                mTexturesLoaded = false;
                return;
            }
            if (mTerrainMapOk)
                mTexturesLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger log=new Logger(mLogTag);
            log.writeException(e);
        } finally {
            TEXTURES_LOADING=false;
        }

    }


    /**
     * Parses the registration file into edge coordinates and then builds the mesh. Returns true on
     * any failure, including a missing location, a missing file or a short or non-numeric file,
     * and false on success.
     */
    public boolean registerImage()
    {
        try {
            if (mVerbose)
                Log.i(mLogTag, "registerImage");
            if (mRdaLocation == null) {
                Log.e(mLogTag, "RadarLocation NULL");

                return true;
            }
            File file = new File(Constants.appPath + getRegistrationFilename(mCurrentSelectedRadar));
            if (!file.exists()) {
                Log.e(mLogTag, "Error opening file ");

                return true;
            }

        BufferedReader bufRdr;
        try {

            if (mVerbose)
                Log.d(mLogTag, "Opening file " + Constants.appPath + getRegistrationFilename(mCurrentSelectedRadar));

            bufRdr = new BufferedReader(new FileReader(Constants.appPath + getRegistrationFilename(mCurrentSelectedRadar)), 16 * 1024);

        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            Logger logger=new Logger(mLogTag);
            logger.writeException(e1);
            if (mVerbose)
                Log.e(mLogTag, "Error Opening User Point Info File");
            return true;
        }

        String line;

        try {
            // Registration file: x scale, two skew terms, y scale, west edge, north edge
            line=bufRdr.readLine();
            degreesPerPixellon=Double.parseDouble(line.trim());
            line=bufRdr.readLine();
            double skew1=Double.parseDouble(line.trim());
            line=bufRdr.readLine();
            double skew2=Double.parseDouble(line.trim());
            line=bufRdr.readLine();
            degreesPerPixellat=Double.parseDouble(line.trim());
            line=bufRdr.readLine();
            west=Double.parseDouble(line.trim());
            line=bufRdr.readLine();
            north=Double.parseDouble(line.trim());
            // The edges are extended by the full 1024-pixel texture size, not the original image
            // size, to match the padded bitmap; with a negative y step, such as -0.001, south =
            // north - 1.024 degrees.
            south=north+ 1024*degreesPerPixellat;
            east=west+ 1024*degreesPerPixellon;

            if (mVerbose) {
                Log.d(mLogTag, "Read .reg info ");
                Log.d(mLogTag, "DDPLo: " + degreesPerPixellon + " DDPLa: " + degreesPerPixellat + " North: " + north + " West: " + west + " Skew1: " + skew1 + " Skew2: " + skew2);
            }
        } catch (Exception e) {
            //   Error Parsing file
            Log.e(mLogTag, "Error Buffered Reader Radar Info File " + Constants.appPath + getRegistrationFilename(mCurrentSelectedRadar));
            e.printStackTrace();
            Logger log=new Logger(mLogTag);
            log.writeException(e);

            try {
                Log.e(mLogTag, "Closing buffered reader due to Exception " + Constants.appPath + getRegistrationFilename(mCurrentSelectedRadar));
                bufRdr.close();
            } catch (IOException e11) {
                e11.printStackTrace();
                Logger logger=new Logger(mLogTag);
                logger.writeException(e);
                Log.e(mLogTag, "IO Exception  " + Constants.appPath + getRegistrationFilename(mCurrentSelectedRadar));
                okToPlot=false;
                return true;
            }
            okToPlot=false;
            return true;

        }

        if (mVerbose) Log.d(mLogTag, "Attempt to close " + Constants.appPath + getRegistrationFilename(mCurrentSelectedRadar));
        try {
            bufRdr.close();
        } catch (IOException e) {
            Log.e(mLogTag, "Error Buffered Reader closing file " + Constants.appPath + getRegistrationFilename(mCurrentSelectedRadar));
            e.printStackTrace();
            Logger logger=new Logger(mLogTag);
            logger.writeException(e);
        }

        if (mVerbose)
            Log.d(mLogTag, "Parsing of " + Constants.appPath + getRegistrationFilename(mCurrentSelectedRadar) + " complete.");
        // calculateVertices also returns true on error, so the failure is passed on to the caller.
        if (calculateVertices())
        {
            Log.e(mLogTag,"Error in calculateVertices");
            return true;
        }

        } catch (Exception e)
    {
        e.printStackTrace();
        Logger logger=new Logger(mLogTag);
        logger.writeException(e);
        return true;
    }
        return false;

    }


    /**
     * Asks TextureOperations to release the texture name and records its returned flag as the load
     * state.
     */
    public void unloadTextures(GL10 gl){
        if (mVerbose) Log.i(mLogTag, "unloadTextures");
        mTexturesLoaded=TextureOperations.invalidateTexture(gl,mTextures);
    }

    /**
     * Fills the vertex and texture-coordinate buffers with 65 south/north vertex pairs spaced
     * evenly in longitude from west to east, plus indices for two triangles per strip. Returns
     * true on error.
     */
    public boolean calculateVertices()
    {
        try {
            if (mVerbose)
                Log.i(mLogTag, "calculteVertices");
            // Resets the buffer positions so the puts below start at index 0; the old contents are
            // overwritten, not zeroed.
            ClearVbb();
            if (mVerbose)
                Log.d(mLogTag, "Calculate Vertices -  North=" + north + " South=" + south + " West=" + west + " East=" + east);
            CoordinateConversion cc = new CoordinateConversion();
            short vertices[] = new short[4];
            float tvertices[] = new float[4];
            short index[] = new short[3 * 2];
            int eastwestpoints = 0;
            double longitude;
            double deltalat;
            CoordinateConversion.XYLOC loc;

            if (mVerbose)
                Log.v(mLogTag, "PxPerPoint " + pixelsPerPointW + " Bmp width " + mBmpWidth);
            // The step is in longitude despite the name: (east - west) / 1024 * 16, so a texture
            // spanning 2.048 degrees gives 0.032 degrees per strip.
            deltalat = (double) ((east - west) / mBmpWidth) * pixelsPerPointW;
            int slices = (int) ((double) (mBmpWidth / 1) / pixelsPerPointW + 1);

            // Runs 65 times (i = 0 to 64), giving one more column than strips so that the last
            // column lands on the east edge.
            for (double i = 0; i < slices; i += 1) {
                longitude = west + (i * deltalat);

                //   Bottom left
                loc = cc.latLonToGl(mRdaLocation.getLatitude(), mRdaLocation.getLongitude(), south, longitude);
                // Each latLonToGl result is stored with y first and then x, cast to short, as the
                // two components GL reads per vertex.
                vertices[0] = (short) loc.y;
                vertices[1] = (short) loc.x;

                // The s coordinate steps by 16/1024 = 0.015625 per column, reaching 1.0 at column
                // 64; t is 1 at the south edge and 0 at the north edge.
                tvertices[0] = (float) (pixelsPerPointW * eastwestpoints) / (float) mBmpWidth;
                tvertices[1] = 1;

                //   Top Left
                loc = cc.latLonToGl(mRdaLocation.getLatitude(), mRdaLocation.getLongitude(), north, longitude);
                vertices[2] = (short) loc.y;
                vertices[3] = (short) loc.x;
                tvertices[2] = (float) (pixelsPerPointW * eastwestpoints) / (float) mBmpWidth;
                tvertices[3] = 0;


                // Vertex 2k is the south point and 2k+1 the north point of column k, which the
                // index pattern below relies on.
                vertexBuffer.put(vertices);
                textureBuffer.put(tvertices);
                eastwestpoints++;

            }

            if (mVerbose) {
                Log.v(mLogTag, "Space Remaining Vbb " + vertexBuffer.remaining() + " Max " + vertexBuffer.capacity());
                Log.v(mLogTag, "Space Remaining Tbb " + textureBuffer.remaining() + " Max " + textureBuffer.capacity());
                Log.v(mLogTag, "Space Remaining Ibb " + indexBuffer.remaining() + " Max " + indexBuffer.capacity());
            }

            int numtrianglepairs = (int) (mBmpWidth / pixelsPerPointW);
            if (mVerbose) {
                Log.v(mLogTag, "EastWestPoints " + eastwestpoints + " Calculated Points Across " + (int) (mBmpWidth / 1) / pixelsPerPointW + " Slices:" + slices + " TrianglePairs=" + numtrianglepairs);
            }

            // Strip k joins columns k and k+1: (2k, 2k+1, 2k+3) and (2k, 2k+3, 2k+2). For k = 0
            // that is (0,1,3) and (0,3,2), and the last strip reaches index 129.
            for (short idx = 0; idx < numtrianglepairs; idx++) {
                index[0] = (short) (idx * 2);
                index[1] = (short) (idx * 2 + 1);
                index[2] = (short) (idx * 2 + 3);

                index[3] = (short) (idx * 2);
                index[4] = (short) (idx * 2 + 3);
                index[5] = (short) (idx * 2 + 2);
                indexBuffer.put(index);
            }

            if (mVerbose) {
                Log.v(mLogTag, "Space Remaining Vbb " + vertexBuffer.remaining());
                Log.v(mLogTag, "Space Remaining Tbb " + textureBuffer.remaining());
                Log.v(mLogTag, "Space Remaining Ibb " + indexBuffer.remaining());
            }
            // Rewinds the buffers so glVertexPointer, glTexCoordPointer and glDrawElements read
            // from the first element.
            vertexBuffer.position(0);
            textureBuffer.position(0);
            indexBuffer.position(0);
            System.gc();
        } catch (Exception e)
        {
            e.printStackTrace();
            Logger logger=new Logger(mLogTag);
            logger.writeException(e);
            return true;
        }
        return false;
    }

    /**
     * Resets position and limit of the byte buffers and their typed views without touching their
     * contents or capacity.
     */
    public void ClearVbb()
    {
        if (mVerbose) Log.d(mLogTag,"Clear VBB");
        if (vertexByteBuffer!=null) {
            vertexByteBuffer.clear();
        }
        if (vertexBuffer!=null) {
            vertexBuffer.clear();
        }

        if (textureByteBuffer!=null) {
            textureByteBuffer.clear();
        }
        if (textureBuffer!=null) {
            textureBuffer.clear();
        }

        if (indexByteBuffer!=null) {
            indexByteBuffer.clear();
        }
        if (indexBuffer!=null) {
            indexBuffer.clear();
        }


    }

    /**
     * Builds a path relative to the app directory with the site name upper-cased in the US locale,
     * so the name does not depend on the device language; for example "kxyz" gives
     * gis/terrain/KXYZ.reg.
     */
    public static String getRegistrationFilename(String rda)
    {
        String result;
        result=String.format(Locale.US, "%s%s.reg",mPath,rda.toUpperCase(Locale.US));
        return result;
    }
    public static String getImageFilename(String rda)
    {
        String result;
        result=String.format(Locale.US,"%s%s.png",mPath,rda.toUpperCase(Locale.US));
        return result;
    }

    /**
     * Stops drawing and forces a texture reload; plotting resumes only after setRda succeeds
     * again.
     */
    public void invalidate() {
        okToPlot=false;
        mTexturesLoaded=false;
    }
}
