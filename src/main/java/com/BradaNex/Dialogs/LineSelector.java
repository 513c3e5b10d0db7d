/*
 * Edits the line width and color of a shared ColorStyleManager in a dialog and shows the result as
 * a sample line. The plus and minus buttons and a color picker change the settings, and each
 * change that takes effect redraws the sample in makeImage. Each redraw reports the settings
 * through onParameterChange. onDone is sent from onContentChanged and again from onStop.
 * setOnLineDialogListener also draws the first sample, so the listener has to be set before
 * makeImage can report anything.
 */
package com.BradaNex.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.BradaNex.Radar.Full.ColorStyleManager;
import com.BradaNex.Radar.Full.R;
import com.BradaNex.ViewsetManagement.LayerSelectionActivity;

/**
 * A dialog to mange the attributes of a line
 * 
 * 
 */
public class LineSelector extends Dialog
{
  private static final String      mLogTag   = LineSelector.class.getSimpleName();

  private OnLineDialogListener     mOnEventListener;

  private boolean                  mItalic;
  private boolean                  mBold;
  private Button                   b_up;
  private Button                   b_down;
  private Context                  mContext;
  private ImageView                b_color;

  private ColorStyleManager mLineAttr;

  /**
   * Constructor for the line attribute dialog.
   * 
   * @param context
   */
  public LineSelector(Context context, ColorStyleManager parms)
  {
    super(context);

    mContext = context;
    // The dialog keeps the caller's object, not a copy, so every edit made here shows up in the
    // caller's settings right away.
    mLineAttr = parms;
    mLineAttr.active = true;
  }

  @Override
  public void onContentChanged()
  {
    // Dialog calls this when its content view changes, as setContentView in onCreate does, so
    // onDone can fire before the user has changed anything.
    if (mOnEventListener != null)
      mOnEventListener.onDone(mLineAttr);
    super.onContentChanged();
  }

  public interface OnLineDialogListener
  {
    /**
     * The line attributes editing is done.
     * 
     * @param setting - The edited line attributes
     */
    public abstract void onDone(ColorStyleManager setting);

    /**
     * The operator has made a parameter change that needs to be redrawn.
     * 
     * @param cm
     */
    public abstract void onParameterChange(ColorStyleManager cm);
  }

  public void setOnLineDialogListener(OnLineDialogListener eventListener)
  {
    mOnEventListener = eventListener;
    makeImage();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.lineselector);

    b_up = (Button) findViewById(R.id.line_b_up);
    b_down = (Button) findViewById(R.id.line_b_down);
    b_color = (ImageView) findViewById(R.id.line_color);

    super.onCreate(savedInstanceState);

    b_up.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // The width is saved first because checkLineBounds may bring it back into range. If the
        // new width clamps back to the old value, nothing is redrawn and the listener is not told.
        int orig = mLineAttr.lineWidth;
        mLineAttr.lineWidth++;
        LayerSelectionActivity.checkLineBounds(mLineAttr);
        if (mLineAttr.lineWidth != orig)
          makeImage();
      }
    });
    b_down.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        int orig = mLineAttr.lineWidth;
        mLineAttr.lineWidth--;
        LayerSelectionActivity.checkLineBounds(mLineAttr);
        if (mLineAttr.lineWidth != orig)
          makeImage();
      }
    });
    b_color.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // The picker opens on the current color and shows an alpha slider, so a picked color can
        // also be see-through.
        net.margaritov.preference.colorpicker.ColorPickerDialog cp = new net.margaritov.preference.colorpicker.ColorPickerDialog(mContext,
            mLineAttr.color);
        cp.setAlphaSliderVisible(true);
        cp.setOnColorChangedListener(new net.margaritov.preference.colorpicker.ColorPickerDialog.OnColorChangedListener()
        {
          public void onColorChanged(int color)
          {
            mLineAttr.color = color;
            makeImage();
          }

        });
        cp.show();
      }
    });
  }

  @Override
  protected void onStop()
  {
    // Hands the final attributes to the listener whenever the dialog stops.
    if (mOnEventListener != null)
      mOnEventListener.onDone(mLineAttr);
    super.onStop();
  }

  /**
   * Updates the bitmap containing the representative line that is shown to the user in the dialog
   */
  private void makeImage()
  {
    LayerSelectionActivity.checkLineBounds(mLineAttr);
    Bitmap.Config conf = Bitmap.Config.ARGB_8888;
    int baseImageDimen = 64;

    ImageView img = (ImageView) findViewById(R.id.sampleLine);

    float density = mContext.getResources().getDisplayMetrics().density;
    // The 64 is scaled by screen density and the int result drops any fraction: at density 1.5 the
    // sample is a 96 by 96 pixel square.
    baseImageDimen *= density;

    Bitmap bmp = Bitmap.createBitmap(baseImageDimen, baseImageDimen, conf);
    Canvas canvas = new Canvas(bmp);
    Paint paint = new Paint();

    paint.setColor(mLineAttr.color);
    paint.setStrokeWidth(mLineAttr.lineWidth);
    // Draws a diagonal from the bottom-left corner to the top-right corner, so the full stroke
    // width shows.
    canvas.drawLine(0, canvas.getHeight(), canvas.getWidth(), 0, paint);

    img.setImageBitmap(bmp);

    mOnEventListener.onParameterChange(mLineAttr);
  }

}
