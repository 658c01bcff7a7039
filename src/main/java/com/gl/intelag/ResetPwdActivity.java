/*
 * Changes the account password, or a device's password when the activity is started with an "id"
 * extra. The new password must be non-empty and match its confirmation. A server result of 0
 * closes the screen; any other result leaves the form open.
 */
package com.gl.intelag;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.gl.qclt.VsspHd;

public class ResetPwdActivity extends Activity {
	private VsspHd vssp;
	/**
	 * Null means the account password is changed; otherwise this holds the device whose password
	 * is changed.
	 */
	private String Id = null;
	private EditText pwd,pwd1,pwd2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_pwd);

		vssp = new VsspHd();

		Id = getIntent().getStringExtra("id");
		if (Id != null){
			setTitle(getString(R.string.change_dev_pwd));
		}
		pwd = (EditText) findViewById(R.id.editText1);
		pwd1 = (EditText) findViewById(R.id.editText2);
		pwd2 = (EditText) findViewById(R.id.editText3);			

		Button btn = (Button) findViewById(R.id.button1);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The old password is not checked here and may be empty.
				String oldPwd = pwd.getText().toString();
				String newPwd = pwd1.getText().toString();
				if (newPwd.isEmpty()) {
					showInfo(getString(R.string.pwd_null));
					return;
				}
				if (!newPwd.equals(pwd2.getText().toString())) {
					showInfo(getString(R.string.pwd_not_fit));
					return;
				}

				int ret = 0;
				if (Id == null)
					ret = vssp.vsspResetPwd(oldPwd, newPwd);
				else {
					ret = vssp.vsspResetDevPwd(Id, oldPwd, newPwd);
				}
				// Only 0 counts as success; any other result shows the failure message and keeps
				// the form.
				if (ret == 0) {
					showInfo(getString(R.string.opt_ok));
					finish();
				} else {
					showInfo(getString(R.string.opt_failed));
				}

			}
		});
	}

	public void showInfo(String msg) {
		Toast t = Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();

	}

}
