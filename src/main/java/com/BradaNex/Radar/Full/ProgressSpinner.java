/*
 * Shows a non-cancelable spinner dialog with the app icon, given title and message as soon as it
 * is constructed; it stays up until dismiss() is called on the same instance.
 */
package com.BradaNex.Radar.Full;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressSpinner {
    ProgressDialog progressDialog;


    public ProgressSpinner(Context ctxt, String title, String label) {
        progressDialog = new ProgressDialog(ctxt);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(label);
        progressDialog.setIcon(R.drawable.rdaicon);
        progressDialog.setTitle(title);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void dismiss() {
        progressDialog.dismiss();
    }

}
