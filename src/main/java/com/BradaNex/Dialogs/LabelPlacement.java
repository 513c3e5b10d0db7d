package com.BradaNex.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.BradaNex.Radar.Full.ColorStyleManager;
import com.BradaNex.Radar.Full.R;

/**
 * A display preferences dialog to set the various offset parameters for drawing text labels.
 * 
 * A small canvas with a cross hair pattern is shown. The current label text is representatively drawn at the prescribed
 * location. The user can change the distance and modality to arrive at a pleasing placement
 * 
 * 
 */
public class LabelPlacement extends Dialog
{
  private static final int        MAX_LABEL_POSITIONS = 9;

  private static final String     exampletext         = "Example";

  private static final boolean    mVerbose            = false;

  private Button                  b_up;
  private Button                  b_down;
  private ImageView               b_next;
  private ImageView               b_prev;

  private Context                 mContext;

  /** Label style settings being edited */
  private ColorStyleManager       mFontAttr;
  /**
   * The text offset distance from the anchor point.
   */
  private int                     mDistance;

  private String                  mLogTag             = LabelPlacement.class.getSimpleName();

  private OnLabelPlacementListener mOnFontOffsetEventListener;

  /**
   * Constructor for the text label placement setting.
   * 
   * @param context Activity context for this class
   * @param cm Colorstylemanager to access desired altered settings.
   */
  public LabelPlacement(Context context, ColorStyleManager cm)
  {
    super(context);
    mContext = context;
    mFontAttr = cm;
    cm.active = true;
    // Starts from the larger absolute offset, so a stored NE placement of (5, 5) reopens at
    // distance 5. The direction comes from labelMode, not from the offsets.
    mDistance = Math.abs(mFontAttr.labelXOffset);
    if (Math.abs(mFontAttr.labelYOffset) > mDistance)
      mDistance = Math.abs(mFontAttr.labelYOffset);
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Dialog#onCreate(android.os.Bundle)
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.labelplacement);

    b_up = (Button) findViewById(R.id.label_b_up);
    b_down = (Button) findViewById(R.id.label_b_down);
    b_next = (ImageView) findViewById(R.id.label_next);
    b_prev = (ImageView) findViewById(R.id.label_prev);

    b_up.setOnClickListener(new View.OnClickListener()
    {

      public void onClick(View arg0)
      {
        mDistance++;
        validateDistance();
        drawSample();
      }
    });
    b_down.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View arg0)
      {
        mDistance--;
        validateDistance();
        drawSample();
      }
    });
    b_next.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View arg0)
      {
        mFontAttr.labelMode++;
        validateLabelMode();
        drawSample();
      }
    });
    b_prev.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View arg0)
      {
        mFontAttr.labelMode--;
        validateLabelMode();
        drawSample();
      }
    });
    // drawSample runs here before super.onCreate, once setContentView has created the views. It
    // rewrites the offsets from labelMode and mDistance and notifies any listener before the user
    // touches anything.
    drawSample();
    super.onCreate(savedInstanceState);
  }

  /**
   * Checks the wrap bounds of the label display mode. There are 9 possible locations around with a normal Cartesian
   * grid: 0=centered 1=N 2=NE 3=E 4=SE 5=S 6=SW 7=W 8=NW
   */
  protected void validateLabelMode()
  {
    // Wraps both ways (9 becomes 0, -1 becomes 8), so the switch in drawSample always finds a case
    // after a button press.
    if (mFontAttr.labelMode >= MAX_LABEL_POSITIONS)
    {
      mFontAttr.labelMode = 0;
    }
    if (mFontAttr.labelMode < 0)
    {
      mFontAttr.labelMode = MAX_LABEL_POSITIONS - 1;
    }
  }

  /**
   * Regenerates the sample label file after parameter changes.
   */
  protected void drawSample()
  {
    Bitmap.Config conf = Bitmap.Config.ARGB_8888;
    ImageView img = (ImageView) findViewById(R.id.label_background_radar);
    ImageView drawsfc = (ImageView) findViewById(R.id.label_example_image);
    // Assumes the background view holds a BitmapDrawable. The sample bitmap copies its size.
    Bitmap samplebmp = ((BitmapDrawable) img.getDrawable()).getBitmap();

    int w = samplebmp.getWidth();
    int h = samplebmp.getHeight();
    float density = mContext.getResources().getDisplayMetrics().density;

    Bitmap bmp = Bitmap.createBitmap(w, h, conf);
    Canvas canvas = new Canvas(bmp);
    Paint paint = new Paint();

    paint.setColor(mFontAttr.color);
    // Shadow radius is one sixth of the font size, e.g. size 24 gives radius 4.
    paint.setShadowLayer(mFontAttr.fontsize / 6, 0, 0, mFontAttr.textShadowColor);
    paint.setTypeface(mFontAttr.typeface);
    paint.setTextSize(mFontAttr.fontsize);
    Rect rc = new Rect();
    paint.getTextBounds(exampletext, 0, exampletext.length(), rc);
    String direction = "";
    // The offsets are always rebuilt from mode and distance; positive Y means north. If labelMode
    // is outside 0..8, no case matches, the stored offsets are kept and the direction text is
    // empty.
    switch (mFontAttr.labelMode)
    {
    case 0:
      mFontAttr.labelXOffset = 0;
      mFontAttr.labelYOffset = 0;
      paint.setTextAlign(Align.CENTER); // NOTE!!!! This is for drawing the label anchor position, NOT the label
                                        // position! What a PITA if you don't realize this!
      direction = "Centered";
      break;
    case 1:
      mFontAttr.labelXOffset = 0;
      mFontAttr.labelYOffset = mDistance;
      paint.setTextAlign(Align.CENTER);
      direction = "N by (" + mDistance + ") units";
      break;
    case 2:
      mFontAttr.labelXOffset = mDistance;
      mFontAttr.labelYOffset = mDistance;
      // East modes align text LEFT and west modes align RIGHT, so the text extends away from the
      // anchor. North, south and centered modes align CENTER.
      paint.setTextAlign(Align.LEFT);
      direction = "NE by (" + mDistance + ") units";
      break;
    case 3:
      mFontAttr.labelXOffset = mDistance;
      mFontAttr.labelYOffset = 0;
      paint.setTextAlign(Align.LEFT);
      direction = "E by (" + mDistance + ") units";
      break;
    case 4:
      mFontAttr.labelXOffset = mDistance;
      mFontAttr.labelYOffset = -mDistance;
      paint.setTextAlign(Align.LEFT);
      direction = "SE by (" + mDistance + ") units";
      break;
    case 5:
      mFontAttr.labelXOffset = 0;
      mFontAttr.labelYOffset = -mDistance;
      paint.setTextAlign(Align.CENTER);
      direction = "S by (" + mDistance + ") units";
      break;
    case 6:
      mFontAttr.labelXOffset = -mDistance;
      mFontAttr.labelYOffset = -mDistance;
      paint.setTextAlign(Align.RIGHT);
      direction = "SW by (" + mDistance + ") units";
      break;
    case 7:
      mFontAttr.labelXOffset = -mDistance;
      mFontAttr.labelYOffset = 0;
      paint.setTextAlign(Align.RIGHT);
      direction = "W by (" + mDistance + ") units";
      break;
    case 8:
      mFontAttr.labelXOffset = -mDistance;
      mFontAttr.labelYOffset = mDistance;
      paint.setTextAlign(Align.RIGHT);
      direction = "NW by (" + mDistance + ") units";
      break;
    }
    Log.i(mLogTag, "X=" + mFontAttr.labelXOffset + " Y=" + mFontAttr.labelYOffset + " LabMode=" + mFontAttr.labelMode
        + " Distance=" + mDistance + " Density = " + density);
    // The crosshair uses the label paint at its default stroke width, before the width is set to 4
    // for the offset line.
    canvas.drawLine(0, h / 2, w, h / 2, paint);
    canvas.drawLine(w / 2, 0, w / 2, h, paint);
    paint.setStrokeWidth(4);
    // Offsets are in density-independent units. With density 2, X=10 draws 20 px right and Y=10
    // draws 20 px up, because canvas Y grows downward.
    canvas.drawLine(w / 2, h / 2, w / 2 + mFontAttr.labelXOffset * density, h / 2 - mFontAttr.labelYOffset * density,
        paint);
    canvas.drawText(exampletext, w / 2 + mFontAttr.labelXOffset * density, h / 2 - mFontAttr.labelYOffset * density,
        paint);
    paint.setAlpha(255);

    drawsfc.setImageBitmap(bmp);
    TextView tv = (TextView) findViewById(R.id.placement_distance);
    tv.setText(direction);

    // The shared style object has already been changed at this point. The listener is told on
    // every redraw, including the first one from onCreate.
    if (mOnFontOffsetEventListener != null)
      mOnFontOffsetEventListener.onContentChanged(mFontAttr);
  }

  /**
   * Verifies that the distance is within acceptable display bounds.
   */
  protected void validateDistance()
  {
    // Keeps distance in 1..50. A value loaded by the constructor is not clamped until the first up
    // or down press, and a centered label's 0 becomes 1 on the first up.
    if (mDistance < 1)
      mDistance = 1;
    if (mDistance > 50)
      mDistance = 50;
  }

  public interface OnLabelPlacementListener
  {
    public abstract void onContentChanged(ColorStyleManager f);

    public abstract void onDone(ColorStyleManager f);
  }

  /**
   * Set this before the dialog is shown, or the notification from the first draw in onCreate is
   * missed.
   */
  public void setLabelPlacementListener(OnLabelPlacementListener onLabelPlacementListener)
  {
    mOnFontOffsetEventListener = onLabelPlacementListener;
  }
}
