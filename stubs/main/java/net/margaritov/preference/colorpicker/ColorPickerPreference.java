/*
 * Stand-in for the colour picker library that no package registry serves (own code, not the library's):
 * a preference that stores an int colour, shows it in a swatch and opens ColorPickerDialog on a click.
 */
package net.margaritov.preference.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

public class ColorPickerPreference extends Preference implements ColorPickerDialog.OnColorChangedListener {

	private int mValue = Color.BLACK;
	private boolean mAlphaSliderEnabled = false;

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ColorPickerPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** android:defaultValue may be a colour or an integer, or a string "#AARRGGBB", "#RRGGBB", "0xAARRGGBB" or a decimal. */
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		TypedValue v = a.peekValue(index);
		if (v != null && v.type >= TypedValue.TYPE_FIRST_INT && v.type <= TypedValue.TYPE_LAST_INT) {
			return a.getInt(index, Color.BLACK);
		}
		String s = a.getString(index);
		if (s == null) {
			return Color.BLACK;
		}
		s = s.trim();
		return s.startsWith("#") ? Color.parseColor(s) : (int) (long) Long.decode(s);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			mValue = getPersistedInt(mValue);
		} else {
			mValue = defaultValue == null ? mValue : (Integer) defaultValue;
			persistInt(mValue);
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		LinearLayout frame = (LinearLayout) view.findViewById(android.R.id.widget_frame);
		if (frame != null) {
			frame.removeAllViews();
			int size = (int) (30 * getContext().getResources().getDisplayMetrics().density);
			View swatch = new View(getContext());
			swatch.setBackgroundColor(mValue);
			frame.addView(swatch, new LinearLayout.LayoutParams(size, size));
			frame.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onClick() {
		ColorPickerDialog dialog = new ColorPickerDialog(getContext(), mValue);
		dialog.setAlphaSliderVisible(mAlphaSliderEnabled);
		dialog.setOnColorChangedListener(this);
		dialog.show();
	}

	@Override
	public void onColorChanged(int color) {
		// A change listener that returns false keeps the old colour here. The library's preference
		// calls its listener without heeding the answer.
		if (!callChangeListener(Integer.valueOf(color))) {
			return;
		}
		mValue = color;
		persistInt(color);
		notifyChanged();
	}

	public void setAlphaSliderEnabled(boolean enable) {
		mAlphaSliderEnabled = enable;
	}

	public static String convertToARGB(int color) {
		return String.format("#%08X", color);
	}
}
