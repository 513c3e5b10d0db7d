/*
 * Builds the change-log alert from two parts: the app's version name for the title and the lines
 * of a raw text resource as the message, each shown as a bullet. A failure in either part is
 * logged, and the dialog is still built from what was read.
 */
package com.BradaNex.Dialogs;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.R;

/** The change log dialog of the settings screen: the version and the notes in res/raw/changelog.txt. */
public class ChangeLog {

	private Context context;
	private Logger log = new Logger("ChangeLog");

	public ChangeLog(Context context)
	{
		this.context = context;
	}

	public AlertDialog getLogDialog()
	{
		// Stays empty when the package lookup fails, which gives the title without a version.
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			log.writeException(e);
		}
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.changelog), "UTF-8"));
			String line;
			while ((line = br.readLine()) != null) {
				// Blank lines are dropped and each other line is trimmed, so "  fixed crash "
				// becomes "• fixed crash".
				if (line.trim().length() > 0) {
					sb.append("\u2022 ").append(line.trim()).append("\n");
				}
			}
			br.close();
		} catch (Exception e) {
			log.writeException(e);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(version == null || version.length() == 0 ? "Change log" : "Change log: version " + version);
		builder.setMessage(sb.toString().trim());
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}
}
