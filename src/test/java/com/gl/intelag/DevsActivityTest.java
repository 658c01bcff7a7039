/*
 * Drives DevsActivity under Robolectric against the server at ADDR. Some tests use the demo
 * account, whose list has three devices including a 4-channel recorder and an offline camera.
 * Others use a newly registered account that starts empty and gets IPC40004 linked. Each test logs
 * in through VsspHd and saves the same values to the default preferences the screen loads from. It
 * then finds on-screen rows by their text, clicks, long-presses or drags the list, and checks
 * started Intents, toasts and adapter counts. Tests that link IPC40004 unlink it in finally.
 */
package com.gl.intelag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gl.qclt.VsspHd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Job 6, the device list, with job 5 (device password from the long-press menu) and job 10's list mode.
 */
@RunWith(RobolectricTestRunner.class)
public class DevsActivityTest {

	private static final String ADDR = "app-server.example";

	/** Logs the stand-in session in and saves the settings DevsActivity reads. */
	private static void login(String user, String pwd) {
		VsspHd v = new VsspHd();
		v.vsspSetAcc(user, pwd, "");
		assertEquals(0, v.vsspLogin(ADDR, 9000, ""));
		// The screen takes its account and server from these preference keys, so they must match
		// the session just logged in.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("user", user).putString("pwd", pwd).putString("addr", ADDR)
				.putString("port", "9000").putString("imsi", "").commit();
	}

	/** A freshly registered account, logged in. */
	private static String freshAccount() {
		String user = "devs" + System.nanoTime();
		// The nanoTime suffix makes the name unique, so the account starts with no linked devices.
		assertEquals(0, new VsspHd().vsspRegisterAcc(ADDR, 9000, user, "123456", user + "@example.com", ""));
		login(user, "123456");
		return user;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The on-screen row (group or child) whose text is name, or null. */
	private static ViewGroup row(RTPullListView list, String name) {
		// Idling first lets pending list updates lay out their rows. A match needs exactly two
		// children with the name in the second, a TextView. Only attached children are searched,
		// so a row scrolled off screen also returns null.
		idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() == 2
					&& ((ViewGroup) v).getChildAt(1) instanceof TextView
					&& name.equals(((TextView) ((ViewGroup) v).getChildAt(1)).getText().toString()))
				return (ViewGroup) v;
		}
		return null;
	}

	@Test
	public void listShowsDevicesExpandsChannelsAndOpensLiveView() {
		login("demo", "123456");
		DevsActivity a = Robolectric.buildActivity(DevsActivity.class).setup().get();
		assertEquals("设备列表", ((TextView) a.findViewById(R.id.barTitle)).getText().toString());
		RTPullListView list = (RTPullListView) a.findViewById(R.id.expandableListView1);
		ExpandableListAdapter ad = list.getExpandableListAdapter();
		// The demo account shows three groups, and the recorder is group 1.
		assertEquals(3, ad.getGroupCount());
		assertNotNull(row(list, "客厅"));
		assertNotNull(row(list, "大门"));

		// the 4-channel DVR expands into its cameras; a camera opens live view on its channel
		row(list, "仓库录像机").performClick();
		// Clicking the recorder's group row expands it into four channel rows.
		assertTrue(list.isGroupExpanded(1));
		assertEquals(4, ad.getChildrenCount(1));
		row(list, "通道3").performClick();
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(DisplayActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("DVR20002", it.getStringExtra("devId"));
		// The channel row opens live view with the recorder's ID and chn 3.
		assertEquals(3, it.getIntExtra("chn", 0));

		// a single-channel device opens live view on channel 1
		row(list, "客厅").performClick();
		it = shadowOf(a).getNextStartedActivity();
		assertEquals(DisplayActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("IPC10001", it.getStringExtra("devId"));
		// A single-channel group opens live view on click instead of expanding, always on chn 1.
		assertEquals(1, it.getIntExtra("chn", 0));
	}

	@Test
	public void bottomBarUnreadIconAndHideOffline() {
		login("demo", "123456");
		ActivityController<DevsActivity> c = Robolectric.buildActivity(DevsActivity.class).setup();
		DevsActivity a = c.get();

		// The bottom bar's first three cells open the map, add-device and album screens, in that
		// order.
		a.findViewById(R.id.lay01).performClick();
		assertEquals(MapMonitor.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.lay02).performClick();
		assertEquals(AddDevActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.lay03).performClick();
		assertEquals(ImageActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// the unread-message broadcast switches the messages icon
		ImageView icon = (ImageView) a.findViewById(R.id.imageView3);
		// A count of 2 in the broadcast sets the new-message icon and a count of 0 sets the plain
		// one back; getCreatedFromResId tells which drawable was set.
		a.sendBroadcast(new Intent("send_noread_message").putExtra("rongCloud", 2));
		idle();
		assertEquals(R.drawable.bt_new_havmsg, shadowOf(icon.getDrawable()).getCreatedFromResId());
		a.sendBroadcast(new Intent("send_noread_message").putExtra("rongCloud", 0));
		idle();
		assertEquals(R.drawable.bt_new_msg, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// settings: tick "hide offline", come back, the offline IPC30003 is gone
		a.findViewById(R.id.lay05).performClick();
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), it.getComponent().getClassName());
		// The list screen is paused and stopped while settings are open, as on a device, so the
		// restart below reloads the list in the new mode.
		c.pause().stop();
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class, it).setup().get();
		((CheckBoxPreference) s.findPreference("dev_list_mode")).setChecked(true);
		// Ticking the checkbox writes dev_list_mode to the default preferences right away.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("dev_list_mode", false));
		c.restart().start().resume();
		idle();
		RTPullListView list = (RTPullListView) a.findViewById(R.id.expandableListView1);
		// With offline devices hidden only two groups remain.
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		assertNotNull(row(list, "客厅"));
		assertNull(row(list, "大门"));
	}

	@Test
	public void emptyListToastAndPullToRefresh() {
		freshAccount();
		VsspHd v = new VsspHd();
		try {
			DevsActivity a = Robolectric.buildActivity(DevsActivity.class).setup().get();
			// Starting with an empty list shows a toast.
			assertEquals("您的设备列表为空,请关联设备", ShadowToast.getTextOfLatestToast());
			RTPullListView list = (RTPullListView) a.findViewById(R.id.expandableListView1);
			assertEquals(0, list.getExpandableListAdapter().getGroupCount());

			// The device is linked outside the screen, so only a refresh can bring it into the
			// list.
			assertEquals(0, v.vsspAddDevice("IPC40004", "", "888888"));
			idle();
			long t = SystemClock.uptimeMillis();
			// Down at y 10, moves every 50 px from 60 to 460, and up at 460 make a 450 px drag
			// from the top of the list; after the release the list holds the new device.
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
			for (int y = 60; y <= 460; y += 50)
				list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 460, 0));
			idle();
			assertEquals(1, list.getExpandableListAdapter().getGroupCount());
			assertNotNull(row(list, "IPC40004"));
		} finally {
			v.vsspDelDevice("IPC40004");
		}
	}

	@Test
	public void longPressChangesDevicePasswordAndUnlinks() {
		freshAccount();
		VsspHd v = new VsspHd();
		assertEquals(0, v.vsspAddDevice("IPC40004", "", "888888"));
		try {
			DevsActivity a = Robolectric.buildActivity(DevsActivity.class).setup().get();
			RTPullListView list = (RTPullListView) a.findViewById(R.id.expandableListView1);

			// device password (job 5); lifting the finger after the long press opens no live view
			pressAndHold(row(list, "IPC40004"));
			assertNull(shadowOf(a).getNextStartedActivity());
			// The long press shows a popup whose button1 opens the device password screen and
			// dismisses the popup.
			PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(pop.isShowing());
			pop.getContentView().findViewById(R.id.button1).performClick();
			assertFalse(pop.isShowing());
			Intent it = shadowOf(a).getNextStartedActivity();
			assertEquals(ResetPwdActivity.class.getName(), it.getComponent().getClassName());
			// The id extra tells the reset screen which device's password to change.
			assertEquals("IPC40004", it.getStringExtra("id"));
			ResetPwdActivity r = Robolectric.buildActivity(ResetPwdActivity.class, it).setup().get();
			// A wrong old password is refused and keeps the screen open.
			setPwds(r, "wrong", "654321");
			assertEquals("操作失败", ShadowToast.getTextOfLatestToast());
			assertFalse(r.isFinishing());
			setPwds(r, "888888", "654321");
			assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
			assertTrue(r.isFinishing());
			// Changing back from 654321 to 888888 succeeds, which confirms the new password
			// reached the server and restores the starting one.
			assertEquals(0, v.vsspResetDevPwd("IPC40004", "654321", "888888"));

			// unlink, confirmed
			row(list, "IPC40004").performLongClick();
			// performLongClick skips the touch timing; the popup's button2 asks to unlink and the
			// alert's positive button confirms it.
			pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			pop.getContentView().findViewById(R.id.button2).performClick();
			AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
			// After unlinking, the list is empty both on screen and on the server.
			assertEquals(0, list.getExpandableListAdapter().getGroupCount());
			assertNull(row(list, "IPC40004"));
			assertEquals(0, v.vsspGetDevList(0).length);
		} finally {
			// Restores the password in case the test stopped between the change and its reversal;
			// the result is ignored because the password may already be back.
			v.vsspResetDevPwd("IPC40004", "654321", "888888");
			v.vsspDelDevice("IPC40004");
		}
	}

	private static void pressAndHold(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Advances the looper clock past the tap and long-press timeouts plus 100 ms, so the long
		// press fires while the finger is still down and the up event comes after it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
				ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		idle();
	}

	private static void setPwds(ResetPwdActivity r, String old, String nw) {
		((EditText) r.findViewById(R.id.editText1)).setText(old);
		((EditText) r.findViewById(R.id.editText2)).setText(nw);
		((EditText) r.findViewById(R.id.editText3)).setText(nw);
		// Both new-password fields get the same value, so they always match.
		r.findViewById(R.id.button1).performClick();
	}
}
