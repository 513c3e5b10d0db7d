/*
 * Stand-in for the colour picker library that no package registry serves (own code, not the library's):
 * a dialog with a preview and sliders for alpha, red, green and blue, built in code. OK reports the colour
 * to the OnColorChangedListener; Cancel keeps the old one.
 */
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Unlike the library's dialog, which picks colours on a hue and saturation panel and reports one
 * when its new-colour panel is tapped, this stub uses four sliders running from 0 to 255. It
 * reports a colour only when OK is pressed.
 */
public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {

	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	private static final String[] NAMES = {"Alpha", "Red", "Green", "Blue"};
	private OnColorChangedListener mListener;
	private final SeekBar[] mBars = new SeekBar[4];
	private LinearLayout mAlphaRow;
	private final View mPreview;
	private boolean mAlphaVisible = false;

	public ColorPickerDialog(Context context, int initialColor) {
		super(context);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		root.setPadding(pad, pad, pad, pad);
		mPreview = new View(context);
		root.addView(mPreview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 4 * pad));
		int[] start = {Color.alpha(initialColor), Color.red(initialColor), Color.green(initialColor), Color.blue(initialColor)};
		for (int i = 0; i < 4; i++) {
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.VERTICAL);
			TextView label = new TextView(context);
			label.setText(NAMES[i]);
			row.addView(label);
			mBars[i] = new SeekBar(context);
			mBars[i].setMax(255);
			mBars[i].setProgress(start[i]);
			mBars[i].setOnSeekBarChangeListener(this);
			row.addView(mBars[i]);
			root.addView(row);
			if (i == 0) mAlphaRow = row;
		}
		setAlphaSliderVisible(false);
		setTitle("Pick a colour");
		setView(root);
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (mListener != null) {
					mListener.onColorChanged(getColor());
				}
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
	}

	/** Without the alpha slider the colour is opaque. */
	public void setAlphaSliderVisible(boolean visible) {
		mAlphaVisible = visible;
		mAlphaRow.setVisibility(visible ? View.VISIBLE : View.GONE);
		updatePreview();
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		mListener = listener;
	}

	private int getColor() {
		return Color.argb(mAlphaVisible ? mBars[0].getProgress() : 255, mBars[1].getProgress(), mBars[2].getProgress(), mBars[3].getProgress());
	}

	private void updatePreview() {
		mPreview.setBackgroundColor(getColor());
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		updatePreview();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
