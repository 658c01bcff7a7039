/*
 * The first test registers and logs in a new account with VsspHd. It then types device IDs and
 * access passwords and checks each answer toast and the account's device list afterwards. The
 * second test feeds preset Wi-Fi scan results through the shadow WifiManager and waits for the
 * search by polling its progress dialog while idling the main looper. It then checks the rows, the
 * Intent from a row's button, and that a second search changes the shown list only once the main
 * thread runs.
 */
package com.gl.intelag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gl.qclt.DeviceInfo;
import com.gl.qclt.VsspHd;
import com.gl.qclt.WifiSetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 7, add device: linking by ID with the server's answers, and the Wi-Fi search for devices in setup mode.
 */
@RunWith(RobolectricTestRunner.class)
public class AddDevActivityTest {

	private static final String ADDR = "app-server.example";

	/**
	 * button2 links the device with whatever the two fields hold; callers read the answer from the
	 * latest toast.
	 */
	private static void add(AddDevActivity a, String id, String pwd) {
		((EditText) a.findViewById(R.id.editText1)).setText(id);
		((EditText) a.findViewById(R.id.editText2)).setText(pwd);
		a.findViewById(R.id.button2).performClick();
	}

	private static ScanResult ap(String ssid) {
		// ScanResult is built directly and only its SSID is set.
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		return r;
	}

	@Test
	public void linkByIdShowsServerAnswer() {
		String user = "add" + System.nanoTime();
		VsspHd v = new VsspHd();
		assertEquals(0, v.vsspRegisterAcc(ADDR, 9000, user, "123456", "", ""));
		v.vsspSetAcc(user, "123456", "");
		assertEquals(0, v.vsspLogin(ADDR, 9000, ""));
		// The finally block unlinks IPC40004 even when an assertion fails, so other tests that
		// link it start from an unlinked device.
		try {
			AddDevActivity a = Robolectric.buildActivity(AddDevActivity.class).setup().get();
			add(a, "", "");
			assertEquals("请输入设备串号", ShadowToast.getTextOfLatestToast());
			add(a, "IPC99999", "admin");
			assertEquals("设备未注册", ShadowToast.getTextOfLatestToast());
			add(a, "IPC40004", "admin");
			assertEquals("访问密码错误", ShadowToast.getTextOfLatestToast());
			add(a, "IPC10001", "admin");
			assertEquals("本账号不能关联该设备", ShadowToast.getTextOfLatestToast());
			// None of the rejected IDs closes the screen.
			assertFalse(a.isFinishing());

			// the ID is sent upper-cased
			add(a, "ipc40004", "888888");
			assertEquals("关联设备成功,可在设备列表中长按进行设置", ShadowToast.getTextOfLatestToast());
			assertTrue(a.isFinishing());
			// The list holds exactly the one device linked above, stored under its upper-case ID.
			DeviceInfo[] devs = v.vsspGetDevList(0);
			assertEquals(1, devs.length);
			assertEquals("IPC40004", devs[0].Id);
		} finally {
			v.vsspDelDevice("IPC40004");
		}
	}

	@Test
	public void wifiSearchListsSetupDevicesAndOpensWifiSetup() throws Exception {
		List<ScanResult> aps = new ArrayList<ScanResult>();
		aps.add(ap("IPC-H-ABC123"));
		aps.add(ap("HomeNet"));
		aps.add(ap("IPC-H-A"));
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wm).setScanResults(aps);

		AddDevActivity a = Robolectric.buildActivity(AddDevActivity.class).setup().get();
		a.findViewById(R.id.button1).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Waits up to 100 rounds of 50 ms, about 5 s, idling the main looper each round so results
		// posted from the search reach the screen.
		for (int i = 0; i < 100 && progress.isShowing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(progress.isShowing());

		ListView list = (ListView) a.findViewById(R.id.listView1);
		// Of the three access points only IPC-H-ABC123 gives a row, and the row shows the ID
		// without the IPC-H- prefix.
		assertEquals(1, list.getChildCount());
		ViewGroup row = (ViewGroup) list.getChildAt(0);
		assertEquals("ABC123", ((TextView) row.getChildAt(1)).getText().toString());

		// the row's button fills the ID and opens Wi-Fi setup for that access point
		long t = SystemClock.uptimeMillis();
		// Raw down and up events on the row's third child, 100 ms apart, make a tap on its button.
		row.getChildAt(2).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		row.getChildAt(2).dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals("ABC123", ((EditText) a.findViewById(R.id.editText1)).getText().toString());
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(WifiSetActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("IPC-H-ABC123", it.getStringExtra("ssid"));

		// searching again: the shown list changes only on the screen's thread
		aps.add(ap("IPC-H-DEF456"));
		shadowOf(wm).setScanResults(aps);
		a.findViewById(R.id.button1).performClick();
		progress = ShadowDialog.getLatestDialog();
		// Polls the activity's private field setSt until it reaches 100 or about 5 s pass, without
		// idling the main looper, so nothing posted to the main thread has run yet.
		for (int i = 0; i < 100 && ((Number) ReflectionHelpers.getField(a, "setSt")).intValue() < 100; i++)
			Thread.sleep(50);
		// the list view and its adapter agree until the screen takes the new results
		assertEquals(list.getCount(), list.getAdapter().getCount());
		for (int i = 0; i < 100 && progress.isShowing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Once the main looper runs the posted results, IPC-H-DEF456 adds a second row.
		assertEquals(2, list.getChildCount());
	}
}
