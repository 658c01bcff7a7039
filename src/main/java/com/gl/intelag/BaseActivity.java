/*
 * Gives screens a shared title bar: SetActionBar writes the title into the bar and makes the bar's
 * left button close the current screen.
 */
package com.gl.intelag;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

public class BaseActivity extends Activity {

	/**
	 * Needs a content view that includes R.layout.titlebar.
	 */
	public void SetActionBar(String title) {
		TextView barTitle = (TextView) findViewById(R.id.barTitle);
		barTitle.setText(title);
		View btnLeft = findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
