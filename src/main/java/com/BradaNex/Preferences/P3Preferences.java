/*
 * Holds the preference key strings for the names of four view sets, so every reader and writer of
 * those names uses the same keys.
 */
package com.BradaNex.Preferences;

public class P3Preferences {
    // Preference Constants
    public static final String KEY_PREF_VIEWSET_1_NAME = "pref_key_viewset_1_name";
    public static final String KEY_PREF_VIEWSET_2_NAME = "pref_key_viewset_2_name";
    public static final String KEY_PREF_VIEWSET_3_NAME = "pref_key_viewset_3_name";
    public static final String KEY_PREF_VIEWSET_4_NAME = "pref_key_viewset_4_name";
}
