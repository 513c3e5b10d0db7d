/*
 * Fetches a status message over HTTP when constructed, and shows any non-empty reply without a 404
 * Not Found page as a long toast at the top.
 */
package com.BradaNex.Radar.Full;

import android.view.Gravity;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class StatusAlertNotification
{
	public StatusAlertNotification(final RadarMain rm)
	{
		final	RadarMain frm = rm;
		try
		{
			Ion.with(rm).load("http://status.example/dialogs/status.php").asString().setCallback(new FutureCallback<String>()
			{

				@Override
				public void onCompleted(Exception e, String result)
				{
					if (result != null && result.length() > 0)
					{
						if (!result.contains("404 Not Found"))
						{
							Toast tos = Toast.makeText(frm.getApplicationContext(), result, Toast.LENGTH_LONG);
							tos.setGravity(Gravity.TOP, 0, 0);
							tos.show();
						}
					}
				}
			});
		}
		catch (Exception ex)
		{
			// Catches only errors raised while starting the request; a failed fetch reaches
			// onCompleted with a null result and shows nothing.
			Logger log = new Logger("StatusAlert");
			log.writeLog("Server must be down");
		}
	}
}
