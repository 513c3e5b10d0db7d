/*
 * Shared colours and text settings for the on-screen controls; the button listeners switch a
 * button's background between bgoff when released and bgon while pressed.
 */
package com.BradaNex.OnScreenButtons;

import android.graphics.Color;

public class OnScreenAttributes {
	public static final int textBackgroundColor = Color.TRANSPARENT;
	/**
	 * Dark grey with alpha 100 of 255, so the map shows through idle buttons.
	 */
	public static final int bgoff = Color.argb(100, 64, 64, 64);
	public static int bgon = Color.argb(90, 40, 144, 183);
	
	public static int textColor = Color.argb(200, 255, 255, 255);
	public static int textSize = 12;

	public static int radarColorOld = Color.argb(200, 200, 0, 0);
	public static int radarColorDelayed = Color.argb(200, 200, 200, 0);
	public static int radarColorCurrent = Color.argb(0,0,0,0);
	
	public static int tableBackground1 = Color.argb(255, 0, 0, 0);
	public static int tableBackground2 = Color.argb(255, 30, 30, 30);
}
