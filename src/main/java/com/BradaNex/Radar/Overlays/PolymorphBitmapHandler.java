/*
 * Keeps a scale factor and a bitmap array with a ready flag, and wraps the default EventBus to
 * register or unregister a Context and post Bundle messages.
 */
package com.BradaNex.Radar.Overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import org.greenrobot.eventbus.EventBus;

public class PolymorphBitmapHandler {
	
	public float scale;
	protected Bitmap[] mBitmap;
	public boolean bitmapReady;
	private EventBus eventBus;
	public String instanceName = "Unassigned";
	
	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}
	
	public Bitmap[] getBitmap()
	{
		return mBitmap;
		
	}
	
	/**
	 * Unregistering needs the same Context object that was registered here.
	 */
	private void regEventBus(Context ct) {
		EventBus.getDefault().register(ct);
	}
	
	private void unregEventBus(Context ct) {
		EventBus.getDefault().unregister(ct);
	}
	
	private void sendEventBus(Bundle b) {
		EventBus.getDefault().post(b);
	}
	
	public void onEvent(Bundle msg)
	{
		if (msg.getInt("DEST") == 4099) {
		}
	}

}
