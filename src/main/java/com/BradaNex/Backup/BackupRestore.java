/*
 * Copies every entry of the app's shared preferences into a HashMap and writes it with Java
 * serialization to one fixed file in external storage, then rebuilds the preferences from that
 * file on restore. Both methods log any failure, show a toast with the outcome and return whether
 * it worked. Backup overwrites an earlier file; restore replaces all current settings.
 */
package com.BradaNex.Backup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.Toast;

import com.BradaNex.Radar.Full.Logger;

/**
 * Saves the settings file to PYKL3Radar-settings.bak beside the app folder (so that "Reset all",
 * which removes the app folder, keeps it) and reads it back.
 * The device id (PREF_UNIQUE_ID) of the running device is kept on restore, so
 * that keys stored for another device do not verify here.
 */
public class BackupRestore {

	private static final String PREFS = "com.BradaNex.Radar.Full_preferences";
	private static final String UNIQUE_ID = "PREF_UNIQUE_ID";
	/**
	 * Each class the restore stream may load; any other class in the file raises
	 * InvalidClassException and the restore fails. Number is listed because the serialized form of
	 * Integer, Long and Float also names their superclass, and HashSet carries string-set
	 * preferences.
	 */
	private static final Set<String> BACKUP_CLASSES = new java.util.HashSet<String>(Arrays.asList(
			"java.util.HashMap", "java.util.HashSet", "java.lang.String", "java.lang.Boolean",
			"java.lang.Integer", "java.lang.Long", "java.lang.Float", "java.lang.Number"));
	private Logger log = new Logger("BackupRestore");

	private File getBackupFile()
	{
		return new File(Environment.getExternalStorageDirectory(), "PYKL3Radar-settings.bak");
	}

	public boolean backupUserPrefs(Context ctx)
	{
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		File backup = getBackupFile();
		ObjectOutputStream out = null;
		boolean ok = false;
		try {
			out = new ObjectOutputStream(new FileOutputStream(backup));
			// Copying into a HashMap makes the written object a class that the restore list
			// accepts, whatever map type getAll returns.
			out.writeObject(new HashMap<String, Object>(prefs.getAll()));
			ok = true;
		} catch (Exception e) {
			log.writeException(e);
		} finally {
			try { if (out != null) out.close(); } catch (Exception e) { log.writeException(e); }
		}
		Toast.makeText(ctx, ok ? "Settings saved to " + backup.getAbsolutePath() : "Settings backup failed", Toast.LENGTH_LONG).show();
		return ok;
	}

	@SuppressWarnings("unchecked")
	public boolean restoreUserPrefs(Context ctx)
	{
		File backup = getBackupFile();
		if (!backup.exists()) {
			Toast.makeText(ctx, "No settings backup found", Toast.LENGTH_LONG).show();
			return false;
		}
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		ObjectInputStream in = null;
		boolean ok = false;
		try {
			in = new ObjectInputStream(new FileInputStream(backup)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!BACKUP_CLASSES.contains(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in settings backup");
					}
					return super.resolveClass(desc);
				}
			};
			// A file whose top object is not a map throws ClassCastException here and ends in the
			// failure toast before any setting is changed.
			Map<String, Object> saved = (Map<String, Object>) in.readObject();
			// Read before the editor clears everything, so this device's id can be written back
			// after the loop over any id found in the backup.
			String uniqueID = prefs.getString(UNIQUE_ID, null);
			SharedPreferences.Editor ed = prefs.edit();
			ed.clear();
			// Each value is put with its own type, and a value of any other type is skipped; an
			// empty map leaves only the device id.
			for (Map.Entry<String, Object> e : saved.entrySet()) {
				Object v = e.getValue();
				String key = e.getKey();
				if (v instanceof Boolean) ed.putBoolean(key, (Boolean) v);
				else if (v instanceof Integer) ed.putInt(key, (Integer) v);
				else if (v instanceof Long) ed.putLong(key, (Long) v);
				else if (v instanceof Float) ed.putFloat(key, (Float) v);
				else if (v instanceof String) ed.putString(key, (String) v);
				else if (v instanceof Set) ed.putStringSet(key, (Set<String>) v);
			}
			// No id before the restore means none after it, so an id copied from the backup is
			// removed.
			if (uniqueID != null) {
				ed.putString(UNIQUE_ID, uniqueID);
			} else {
				ed.remove(UNIQUE_ID);
			}
			ok = ed.commit();
		} catch (Exception e) {
			log.writeException(e);
		} finally {
			try { if (in != null) in.close(); } catch (Exception e) { log.writeException(e); }
		}
		Toast.makeText(ctx, ok ? "Settings restored: the app will now close" : "Settings restore failed", Toast.LENGTH_LONG).show();
		return ok;
	}
}
