/*
 * Tests the login screen (MainActivity) end to end under Robolectric. The login() helper fills in
 * account and password, clicks the login button, and polls until the progress dialog closes, which
 * is how the background login thread shows that it has answered. Tests then check saved
 * preferences, toasts from the log_states array, the chat state kept in AppContext, and the next
 * started activity. The system properties vssp.app.version and vssp.update.url drive the update
 * prompt and are cleared after every test.
 */
package com.gl.intelag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import io.rong.imkit.RongIM;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Clears the properties so a version set by newerServerVersionPromptsUpdate does not bring up
	 * the update dialog in later tests.
	 */
	@After
	public void tearDown() {
		System.clearProperty("vssp.app.version");
		System.clearProperty("vssp.update.url");
	}

	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Runs everything queued on the main looper, including results the login thread posted.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// types the account and password, clicks login and waits until the login thread has answered
	private static void login(MainActivity a, String user, String pwd) throws InterruptedException {
		((EditText) a.findViewById(R.id.editText1)).setText(user);
		((EditText) a.findViewById(R.id.editText2)).setText(pwd);
		a.findViewById(R.id.button1).performClick();
		// The latest dialog right after the click is taken as the login progress dialog; the loop
		// waits up to 100 times 50 ms for it to close and then fails if it is still showing.
		Dialog progress = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 100 && progress.isShowing(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertFalse("login thread did not answer", progress.isShowing());
	}

	private static String[] logStates(Context c) {
		return c.getResources().getStringArray(R.array.log_states);
	}

	@Test
	public void loginSavesSettingsConnectsChatAndOpensMap() throws Exception {
		// After a plain login, user and port are stored, remember is false, the password is not
		// stored, the chat is connected as u_demo with state 1, and MapMonitor is the next
		// activity.
		MainActivity a = start();
		login(a, "demo", "123456");

		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
		assertEquals("demo", p.getString("user", null));
		assertEquals("9000", p.getString("port", null));
		assertFalse(p.getBoolean("remember", true));
		assertNull(p.getString("pwd", null));
		assertEquals(1, AppContext.getInstance().getChatSt());
		assertEquals("u_demo", AppContext.getInstance().mId);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(MapMonitor.class.getName(), next.getComponent().getClassName());

		// every later login connects the chat again
		for (int i = 0; i < 2; i++) {
			// Disconnecting before each further login checks that the chat is connected again
			// every time, not only on the first login.
			RongIM.getInstance().disconnect(false);
			login(a, "demo", "123456");
			assertNotNull(RongIM.getInstance());
		}
	}

	@Test
	public void rememberRestoresAccountAndPassword() throws Exception {
		// With the checkbox ticked before logging in, a second MainActivity reads the checkbox,
		// account and password back from preferences.
		MainActivity a = start();
		((CheckBox) a.findViewById(R.id.checkBox1)).setChecked(true);
		login(a, "demo", "123456");

		MainActivity b = start();
		assertTrue(((CheckBox) b.findViewById(R.id.checkBox1)).isChecked());
		assertEquals("demo", ((EditText) b.findViewById(R.id.editText1)).getText().toString());
		assertEquals("123456", ((EditText) b.findViewById(R.id.editText2)).getText().toString());
	}

	@Test
	public void wrongPasswordAndUnknownAccountAreToldAndStay() throws Exception {
		MainActivity a = start();
		login(a, "demo", "654321");
		// Index 3 of log_states is the wrong-password message and index 2 the message for the
		// unknown account; the nanoTime suffix makes an account name that is not in use.
		assertEquals(logStates(a)[3], ShadowToast.getTextOfLatestToast());
		login(a, "nobody_" + System.nanoTime(), "123456");
		assertEquals(logStates(a)[2], ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void keyAccountAsksForKeyThenChecksIt() throws Exception {
		MainActivity a = start();
		EditText key = (EditText) a.findViewById(R.id.editText5);
		// The key field starts hidden. A key account first gets a prompt toast and the field
		// shown, and a wrong key is refused with nothing started. Only key 8888 logs in, hides the
		// field and opens MapMonitor.
		assertEquals(View.GONE, key.getVisibility());

		login(a, "keyuser", "123456");
		assertEquals("请输入授权码", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, key.getVisibility());

		key.setText("1234");
		login(a, "keyuser", "123456");
		assertEquals("授权码错误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());

		key.setText("8888");
		login(a, "keyuser", "123456");
		assertEquals(View.GONE, key.getVisibility());
		assertEquals(MapMonitor.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void noNetworkGivesToastAndNoLogin() {
		MainActivity a = start();
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both mobile and Wi-Fi are marked disconnected, so the click must toast net_not_link
		// without a progress dialog or a new activity; a single idle is enough since no background
		// login starts.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

		((EditText) a.findViewById(R.id.editText1)).setText("demo");
		((EditText) a.findViewById(R.id.editText2)).setText("123456");
		a.findViewById(R.id.button1).performClick();
		idle();
		assertEquals(a.getString(R.string.net_not_link), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void optionsMenuShowsAndHidesServerFields() throws Exception {
		MainActivity a = start();
		View addr = a.findViewById(R.id.editText3);
		View port = a.findViewById(R.id.editText4);
		assertEquals(View.GONE, addr.getVisibility());

		// The advanced-settings menu item has id 1; selecting it toggles the address and port
		// fields and swaps the item title between its show and hide texts.
		MenuItem item = shadowOf(a).getOptionsMenu().findItem(1);
		assertEquals("显示高级设置", item.getTitle().toString());
		a.onOptionsItemSelected(item);
		assertEquals(View.VISIBLE, addr.getVisibility());
		assertEquals(View.VISIBLE, port.getVisibility());
		assertEquals("隐藏高级设置", item.getTitle().toString());
		// a cleared port is answered as an unreachable server
		((EditText) port).setText("");
		login(a, "demo", "123456");
		// Index 4 of log_states is the message shown when the server cannot be reached.
		assertEquals(logStates(a)[4], ShadowToast.getTextOfLatestToast());

		a.onOptionsItemSelected(item);
		assertEquals(View.GONE, addr.getVisibility());
		assertEquals(View.GONE, port.getVisibility());
		assertEquals("显示高级设置", item.getTitle().toString());
	}

	@Test
	public void newerServerVersionPromptsUpdate() throws Exception {
		// With vssp.app.version at 31, login stops at the new-version dialog instead of
		// MapMonitor. The positive button opens the update URL with ACTION_VIEW, and on a second
		// login the next_time button continues to MapMonitor.
		System.setProperty("vssp.app.version", "31");
		System.setProperty("vssp.update.url", "http://app-server.example/new.apk");
		MainActivity a = start();

		login(a, "demo", "123456");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.new_ver_found), shadowOf(d).getTitle().toString());
		assertNull(shadowOf(a).getNextStartedActivity());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://app-server.example/new.apk", view.getDataString());

		login(a, "demo", "123456");
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.next_time), d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(MapMonitor.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
