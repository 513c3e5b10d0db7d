package com.BradaNex.Radar.Full;

import android.os.Bundle;

// Calls from RadarAcquisitionService back to RadarMain.
interface IRemoteServiceCallback {
	void displayStatusString(String msg);
	void productChanged(int pc, int scanNumber);
	void receivedUpdate(in Bundle b);
}
