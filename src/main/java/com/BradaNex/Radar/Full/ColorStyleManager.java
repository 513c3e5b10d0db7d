/*
 * Mutable style for text, lines and icons. Defaults are opaque gray 0xFFAAAAAA, size 16 text,
 * width 1, icon scale 0.4, full icon alpha 0xff, and inactive.
 */
package com.BradaNex.Radar.Full;

import android.graphics.Typeface;

public class ColorStyleManager {
	
	public int color = 0xFFAAAAAA;
	public int fontsize = 16;
	public int lineWidth = 1;
	public Typeface typeface = Typeface.DEFAULT;
	public boolean textBold = false;
	public boolean textItalic = false;
	public float iconScale = 0.4f;
	public boolean blink;
	public int iconTransparency = 0xff;
	public boolean textShadow = false;
	public int textShadowColor = 0x80000000;
	public int labelMode;
	public int labelXOffset;
	public int labelYOffset;
	public boolean active = false;
	
}
