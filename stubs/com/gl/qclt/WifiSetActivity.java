// Stand-in for the vendor's VSSP video-service SDK (native library, not served): the device's Wi-Fi setup
// screen, built in code; shows the "ssid" extra it was opened with.
package com.gl.qclt;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class WifiSetActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView t = new TextView(this);
		t.setText("设置设备WIFI: " + getIntent().getStringExtra("ssid"));
		t.setPadding(20, 20, 20, 20);
		setContentView(t);
	}
}
