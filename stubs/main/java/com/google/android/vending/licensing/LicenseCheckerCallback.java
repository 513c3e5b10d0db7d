/*
 * Stand-in for the licence library that no package registry serves (own code): the callback a licence
 * check reports to (FeatureMaster implements it). The reason is one of the Policy codes.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
