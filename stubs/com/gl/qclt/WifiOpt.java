// Stand-in for the vendor's VSSP video-service SDK (native library, not served): Wi-Fi scan for devices in
// setup mode, through WifiManager.
package com.gl.qclt;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiOpt {
	private WifiManager wm;

	public WifiOpt(Context cxt) {
		wm = (WifiManager) cxt.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public List<ScanResult> scan() {
		wm.startScan();
		return wm.getScanResults();
	}
}
