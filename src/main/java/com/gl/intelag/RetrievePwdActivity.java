/*
 * Sends a password recovery request for the typed account, in the mode chosen in the spinner, to
 * the server address and port saved in the settings, and shows the answer as a toast.
 */
package com.gl.intelag;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.gl.qclt.VsspHd;

public class RetrievePwdActivity extends Activity {
	private VsspHd vssp;
	private EditText user;
	private Spinner mode;
	private String[] rspString;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_retrieve_pwd);

		rspString = getResources().getStringArray(R.array.retrieve_rsp);
		user = (EditText) findViewById(R.id.editText1);
		// The layout gives the spinner its entries (R.array.retrieve_mode).
		mode = (Spinner) findViewById(R.id.spinner1);

		vssp = new VsspHd();

		Button btn = (Button) findViewById(R.id.button1);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String userS = user.getText().toString();
				if (userS.isEmpty()) {
					showInfo(getString(R.string.please_input_acc));
					return;
				}

				SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				String addr = preference.getString("addr", getString(R.string.srv_addr));
				// The saved port must be a decimal number, since Integer.parseInt throws on
				// anything else.
				String port = preference.getString("port", "9000");

				int ret = vssp.vsspRetrievePwd(addr, Integer.parseInt(port), userS, mode.getSelectedItemPosition());
				// Maps the call's result to an index into retrieve_rsp: 0, 1 and 2 become 1, 2 and
				// 3, and any other value falls back to 0, so the array needs at least four
				// entries.
				if (ret < 0 || ret > 2) {
					ret = 0;
				} else {
					ret++;
				}
				showInfo(rspString[ret]);

				// Only a result of 0, now index 1, closes the screen; every other answer leaves
				// the form open for another try.
				if (1 == ret) {
					finish();
				}
			}
		});
	}

	private void showInfo(String msg) {
		Toast t = Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}
}
