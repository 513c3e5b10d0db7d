/*
 * Stand-in for the licence library that no package registry serves (own code): the reply codes a licence
 * check hands to LicenseCheckerCallback. FeatureMaster reads RETRY; a refusal is NOT_LICENSED.
 */
package com.google.android.vending.licensing;

public interface Policy {

	int LICENSED = 0x0100;
	int NOT_LICENSED = 0x0231;
	int RETRY = 0x0123;
}
