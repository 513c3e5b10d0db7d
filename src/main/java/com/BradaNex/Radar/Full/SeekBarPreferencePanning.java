/*
 * Renders a preference row as a title, a seek bar and a small value label, and saves each accepted
 * bar position as an int under the preference key. onSetInitialValue seeds oldValue from the
 * stored value or the default, onCreateView places the bar there, and onProgressChanged snaps each
 * move to the shared interval, lets the change listener veto it and writes the result. oldValue is
 * the position a vetoed move returns to.
 */
package com.BradaNex.Radar.Full;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreferencePanning extends Preference implements SeekBar.OnSeekBarChangeListener
{
	private static final String	androidns	= "http://schemas.android.com/apk/res/android";
	/**
	 * Static, so every instance shares one step size; at 1 no rounding takes place.
	 */
	public static int						interval	= 1;

	private Context							ctxt;
	private TextView						monitorBox;
	public int									maximum		= 200;
	private float								oldValue	= 100;
	private String							LOG_TAG		= SeekBarPreferencePanning.class.getSimpleName();

	public SeekBarPreferencePanning(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The android:max attribute, defaulting to 100, replaces the 200 from the field
		// initializer.
		maximum = attrs.getAttributeIntValue(androidns, "max", 100);
	}

	public SeekBarPreferencePanning(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		maximum = attrs.getAttributeIntValue(androidns, "max", 100);
	}

	@Override
	protected View onCreateView(ViewGroup parent)
	{
		super.onCreateView(parent);

		LinearLayout layout = new LinearLayout(getContext());
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params1.gravity = Gravity.LEFT;
		params1.weight = 1.0f;

		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params2.gravity = Gravity.CENTER;

		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params3.gravity = Gravity.RIGHT;

		layout.setPadding(15, 5, 5, 5);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView view1 = new TextView(getContext());
		view1.setText(getTitle());
		view1.setTextSize(18);
		view1.setTextColor(0xFFCCCCCC);
		view1.setGravity(Gravity.LEFT);
		view1.setLayoutParams(params1);

		SeekBar bar = new SeekBar(getContext());
		bar.setMax(maximum);
		bar.setProgress((int) oldValue);
		bar.setLayoutParams(params2);
		bar.setOnSeekBarChangeListener(this);

		monitorBox = new TextView(getContext());
		monitorBox.setTextSize(10);
		monitorBox.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
		monitorBox.setTextColor(Color.GRAY);
		monitorBox.setLayoutParams(params3);
		monitorBox.setPadding(2, 5, 5, 5);
		monitorBox.setText(bar.getProgress() + "%");

		layout.addView(view1);
		layout.addView(bar);
		layout.addView(monitorBox);
		layout.setId(android.R.id.widget_frame);

		return layout;
	}

	@Override
	public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch)
	{
		// Rounds to the nearest multiple of interval; with interval 5, a move to 7 gives
		// round(1.4)*5 = 5 and a move to 8 gives 10.
		newValue = (Math.round((float) newValue / (float)interval) * interval);
		// A vetoing change listener puts the bar back at oldValue and nothing is saved.
		if (!callChangeListener(newValue))
		{
			seek.setProgress((int) oldValue);
			return;
		}

		seek.setProgress(newValue);
		oldValue = newValue;

		monitorBox.setText("" + newValue);
		// Written straight through the editor with a synchronous commit.
		updatePreference(newValue);
		notifyChanged();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek)
	{}

	@Override
	public void onStopTrackingTouch(SeekBar seek)
	{}

	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index)
	{
		int defaultValue = ta.getInt(index, 100);
		return validateValue(defaultValue);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		// Restoring reads the saved value, 100 if none; otherwise the default is saved first so
		// later restores find it.
		int temp = restoreValue ? getPersistedInt(100) : (Integer) defaultValue;
		if (!restoreValue) persistInt(temp);
		oldValue = temp;
	}

	private int validateValue(int value)
	{
		// Values above maximum clamp to it and negatives become 100, e.g. with maximum 200, 250
		// gives 200 and -3 gives 100; any other value snaps to interval.
		if (value > maximum)
			value = maximum;
		else if (value < 0)
			value = 100;
		else if (value % interval != 0) value = Math.round((float) value / (float) interval) * interval;
		return value;
	}

	private void updatePreference(int newValue)
	{
		SharedPreferences.Editor editor = getEditor();
		editor.putInt(getKey(), newValue);
		editor.commit();
	}
}
