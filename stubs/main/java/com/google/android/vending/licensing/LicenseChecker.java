/*
 * Stand-in for the licence library that no package registry serves (own code): the checker RadarMain starts.
 * It binds the store's licensing service; it speaks no licensing protocol and holds no key, so whether the
 * bind fails, hands over no binder or answers, it reports dontAllow(Policy.RETRY), as the library does when
 * the store cannot be reached. It never reports LICENSED.
 */
package com.google.android.vending.licensing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class LicenseChecker implements ServiceConnection {

	private final Context mContext;
	private LicenseCheckerCallback mCallback;
	private boolean mBound;

	public LicenseChecker(Context context) {
		mContext = context;
	}

	public synchronized void checkAccess(LicenseCheckerCallback callback) {
		mCallback = callback;
		Intent service = new Intent("com.android.vending.licensing.ILicensingService").setPackage("com.android.vending");
		try {
			mBound = mContext.bindService(service, this, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			mBound = false;
		}
		if (!mBound) retry();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		retry();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	public synchronized void onDestroy() {
		if (mBound) mContext.unbindService(this);
		mBound = false;
	}

	private synchronized void retry() {
		if (mCallback != null) mCallback.dontAllow(Policy.RETRY);
		mCallback = null;
	}
}
