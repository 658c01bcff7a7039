/*
 * Works through AppContext.getInstance() and the default shared preferences. The first test
 * compares AppContext's fields with defaults and then with saved values. The second saves values
 * through SaveConfig and lets DevsActivity load from them. The third opens three screens and
 * closes them all from live view's close button.
 */
package com.gl.intelag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ExpandableListView;

import com.gl.qclt.VsspHd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The application class qclt: its start reads the saved settings into AppContext, AppContext's saved
 * settings are readable by the screens, and exit() closes every registered screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void appStartsThroughQcltAndReadsSettings() {
		qclt app = (qclt) RuntimeEnvironment.getApplication();
		AppContext c = AppContext.getInstance();
		// Robolectric builds the manifest's application, qclt, whose onCreate set up this
		// AppContext with the application as its context.
		assertSame(app, c.mContext);
		assertEquals(9000, c.mPort);
		assertEquals("", c.mAddr);

		// a start with saved settings reads them
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("port", "9100")
				.putString("user", "demo").commit();
		// Calling onCreate again builds a fresh AppContext, which parses the saved port string
		// into the number 9100.
		app.onCreate();
		assertEquals(9100, AppContext.getInstance().mPort);
		assertEquals("demo", AppContext.getInstance().mUser);
	}

	@Test
	public void savedConfigOpensDeviceList() {
		AppContext c = AppContext.getInstance();
		c.mUser = "demo";
		c.mPwd = "123456";
		c.mAddr = "app-server.example";
		c.mPort = 9000;
		// SaveConfig writes the fields to storage, so the DevsActivity built below can read them
		// back.
		c.SaveConfig();
		VsspHd v = new VsspHd();
		v.vsspSetAcc("demo", "123456", "");
		assertEquals(0, v.vsspLogin("app-server.example", 9000, ""));

		DevsActivity d = Robolectric.buildActivity(DevsActivity.class).setup().get();
		// The demo account's list has three devices.
		assertEquals(3, ((ExpandableListView) d.findViewById(R.id.expandableListView1)).getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void closeFromLiveViewFinishesEveryScreen() {
		VsspHd v = new VsspHd();
		v.vsspSetAcc("demo", "123456", "");
		assertEquals(0, v.vsspLogin("app-server.example", 9000, ""));
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		DevsActivity d = Robolectric.buildActivity(DevsActivity.class).setup().get();
		ActivityController<DisplayActivity> dc = Robolectric.buildActivity(DisplayActivity.class,
				new Intent().putExtra("devId", "IPC10001").putExtra("chn", 1).putExtra("name", "客厅")).setup();
		try {
			// imageButton21 asks to close; confirming with the positive button must finish every
			// registered screen, not just live view.
			dc.get().findViewById(R.id.imageButton21).performClick();
			AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(m.isFinishing());
			assertTrue(d.isFinishing());
			assertTrue(dc.get().isFinishing());
		} finally {
			// The live view is paused, stopped and destroyed even when an assertion fails.
			dc.pause().stop().destroy();
		}
	}
}
