package com.BradaNex.Backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;

import com.BradaNex.Radar.Full.PreferencesFromXml;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The settings screen's backup and restore rows, and a colour row: a colour picked is stored as
 * its int; a backup outlives "Reset all" and the restore brings the saved settings back, while the
 * device id stays this device's; the screen asks RadarMain to quit after a restore. The change log row shows the notes.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsBackupTest {

	@Test
	public void backupOutlivesResetAndRestoreKeepsTheDeviceId() {
		PreferencesFromXml screen = Robolectric.buildActivity(PreferencesFromXml.class).setup().get();
		SharedPreferences sp = screen.getSharedPreferences("com.BradaNex.Radar.Full_preferences", Context.MODE_PRIVATE);
		sp.edit().putString("PREF_UNIQUE_ID", "device-old").putString("rda", "ktlx").putBoolean("map_location_enabled", true).commit();

		ColorPickerPreference state = (ColorPickerPreference) screen.findPreference("statecolor");
		state.onColorChanged(0x80FF0000);
		assertEquals(0x80FF0000, sp.getInt("statecolor", 0));
		assertEquals("#80FF0000", state.getSummary().toString());

		click(screen, "backup");
		click(screen, "resetPreferences");
		assertEquals(0, sp.getAll().size());
		// the next start stores a new device id, as introScreen does
		sp.edit().putString("PREF_UNIQUE_ID", "device-new").commit();
		click(screen, "restore");

		assertEquals("ktlx", sp.getString("rda", null));
		assertEquals(0x80FF0000, sp.getInt("statecolor", 0));
		assertTrue(sp.getBoolean("map_location_enabled", false));
		assertEquals("device-new", sp.getString("PREF_UNIQUE_ID", null));
		assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("FORCEQUIT", false));
	}

	@Test
	public void changeLogRowShowsTheNotes() {
		PreferencesFromXml screen = Robolectric.buildActivity(PreferencesFromXml.class).setup().get();
		click(screen, "viewchangelog");

		ShadowAlertDialog log = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(log.getTitle().toString().startsWith("Change log"));
		assertTrue(log.getMessage().toString().contains("Viewsets"));
	}

	private void click(PreferencesFromXml screen, String key) {
		Preference p = screen.findPreference(key);
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
