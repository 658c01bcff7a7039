/*
 * Drives the live-view screen (DisplayActivity) and the album screen (ImageActivity) under
 * Robolectric. Every test starts from the logged-in VsspHd session that login() sets up, and
 * close() tears the activity down afterwards. start() packs device id, channel, stream type 1 and
 * title into the launching intent. Tests then read the activity's private state by reflection (the
 * call record in "call", the stream holder in "dh") to check what touches and clicks did.
 * waitFor() polls because stream status comes from another thread and only shows once the main
 * looper is idled, and collect() walks the view tree to reach views that have no id.
 */
package com.gl.intelag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gl.qclt.CALL_INFO;
import com.gl.qclt.GLFrameSurface;
import com.gl.qclt.VsspHd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Jobs 8 (live view) and 9 (album). */
@RunWith(RobolectricTestRunner.class)
public class DisplayActivityTest {
	/**
	 * Kept so close() can tear down the activity that start() built; it stays null in a test that
	 * never calls start(), such as emptyAlbumToasts.
	 */
	private ActivityController<DisplayActivity> controller;

	/**
	 * Runs before each test so DisplayActivity finds a logged-in session: the account is set
	 * first, then the login to the given host and port is made.
	 */
	@Before
	public void login() {
		VsspHd v = new VsspHd();
		v.vsspSetAcc("demo", "123456", "");
		v.vsspLogin("app-server.example", 9000, "");
	}

	/**
	 * Runs after every test, including those that never built a controller, which is why the null
	 * check is there.
	 */
	@After
	public void close() {
		// stops the activity's timer and the stand-in's stream thread
		if (controller != null) controller.pause().stop().destroy();
	}

	/**
	 * Builds the activity with create, start, resume and visible all done, and keeps the
	 * controller for close(). For example, start("IPC10001", 1, ...) gives the extras
	 * devId=IPC10001, chn=1, streamType=1.
	 */
	private DisplayActivity start(String devId, int chn, String name) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), DisplayActivity.class);
		it.putExtra("devId", devId);
		it.putExtra("chn", chn);
		it.putExtra("streamType", 1);
		it.putExtra("name", name);
		controller = Robolectric.buildActivity(DisplayActivity.class, it).setup();
		return controller.get();
	}

	/**
	 * Polls done up to 100 times, 50 ms apart (about 5 seconds), idling the main looper after each
	 * sleep so work posted from background threads runs; the final assertTrue fails the test if
	 * done is still false when the loop ends.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * ReflectionHelpers infers the return type from the assignment, so a field of another type
	 * would surface as a ClassCastException at the caller.
	 */
	private static CALL_INFO call(DisplayActivity a) {
		return ReflectionHelpers.getField(a, "call");
	}

	// the stand-in keeps the last PTZ command as {pos, flag, speed}
	private static int[] lastPtz(DisplayActivity a) {
		// Reads field ptz of the object held in the activity's private field dh; the tests below
		// see flag 0 while a button is held and 1 after it is released.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(a, "dh"), "ptz");
	}

	/**
	 * Sends one MotionEvent of the given action at (0,0) through dispatchTouchEvent, so the view's
	 * own touch listener runs; a DOWN followed by an UP makes a press and release.
	 */
	private static void touch(View v, int action) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/**
	 * Returns the resource id the view's current drawable was created from, so tests can tell
	 * which icon a button shows; the view must already have a drawable.
	 */
	private static int resOf(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Depth-first walk that adds v and every descendant that is an instance of cls to out, in tree
	 * order; used where the wanted views have no id, such as the talk panel and its mic button.
	 */
	private static void collect(View v, Class<?> cls, List<View> out) {
		if (cls.isInstance(v)) out.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), cls, out);
		}
	}

	/**
	 * Expects the status line to reach state 3 of call_states, pressing and releasing the up arrow
	 * to send PTZ position 1 with flag 0 then 1, and the HD button to place a new call on stream
	 * 0.
	 */
	@Test
	public void playShowsStatusAndPtzAndQualitySwitchRecalls() throws Exception {
		final DisplayActivity a = start("IPC10001", 1, "客厅");
		final TextView info = (TextView) a.findViewById(R.id.textView8);
		final String[] states = a.getResources().getStringArray(R.array.call_states);
		assertEquals("客厅", ((TextView) a.findViewById(R.id.myTitleBarTextView)).getText().toString());
		// The regex needs a rate whose first digit is 1 to 9 before k/s: 12k/s passes and 0k/s
		// does not, so this waits until data actually flows; (?s) lets .* cross line breaks in the
		// status text.
		waitFor(() -> info.getText().toString().contains(states[3]) && info.getText().toString().matches("(?s).*[1-9]\\d*k/s.*"));
		String text = info.getText().toString();
		assertTrue(text, text.contains("标清"));
		assertTrue(text, text.contains("转发"));

		View up = a.findViewById(R.id.imageButton3);
		touch(up, MotionEvent.ACTION_DOWN);
		assertEquals(1, lastPtz(a)[0]);
		assertEquals(0, lastPtz(a)[1]);
		touch(up, MotionEvent.ACTION_UP);
		assertEquals(1, lastPtz(a)[0]);
		assertEquals(1, lastPtz(a)[1]);

		// The call handle is saved so the assertion below can show that the quality click placed a
		// new call instead of keeping the old one.
		long before = call(a).call;
		ImageButton hd = (ImageButton) a.findViewById(R.id.imageButton32);
		hd.performClick();
		// The HD button moves the call to stream 0, while start() asked for stream type 1.
		assertEquals(0, call(a).stream);
		assertNotEquals(before, call(a).call);
		assertEquals(R.drawable.hd, resOf(hd));
		assertEquals(R.drawable.sdn, resOf((ImageView) a.findViewById(R.id.imageButton31)));
		// Waits until the new call is playing again and the status text shows the new quality.
		waitFor(() -> info.getText().toString().contains("高清") && info.getText().toString().contains(states[3]));
	}

	@Test
	public void landscapeTouchLeftOfCentreSteersLeft() {
		// Adding the landscape qualifier before the activity is built makes it start in screenMode
		// 1 with the PTZ row hidden.
		RuntimeEnvironment.setQualifiers("+land");
		DisplayActivity a = start("IPC10001", 1, "客厅");
		assertEquals(1, a.screenMode);
		assertEquals(View.GONE, a.findViewById(R.id.linearPtz).getVisibility());
		int h = a.getWindowManager().getDefaultDisplay().getHeight();
		// A touch at x=10, half the screen height, lies left of the centre and sends PTZ position
		// 3 with flag 0, where the up arrow in the test above sends position 1.
		a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, h / 2, 0));
		assertEquals(3, lastPtz(a)[0]);
		assertEquals(0, lastPtz(a)[1]);
	}

	/**
	 * Native graphics mode renders bitmaps as real pixels; the test checks that the saved JPEG is
	 * not empty.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void snapshotIsSavedAndShownInAlbum() throws Exception {
		DisplayActivity a = start("IPC10001", 1, "客厅");
		View snap = a.findViewById(R.id.imageButton10);
		touch(snap, MotionEvent.ACTION_DOWN);
		touch(snap, MotionEvent.ACTION_UP);
		String toast = ShadowToast.getTextOfLatestToast();
		String prefix = a.getString(R.string.file_save_to);
		assertTrue(toast, toast.startsWith(prefix));
		// The toast is the file_save_to prefix followed by the full path, so removing the prefix
		// gives the saved file.
		File pic = new File(toast.substring(prefix.length()));
		assertTrue(pic.getName(), pic.getName().endsWith("_IPC10001.jpg"));
		assertTrue(pic.length() > 0);
		assertEquals(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), pic.getParentFile());

		// an older snapshot: the album shows the newest first
		File old = new File(pic.getParentFile(), "20000101000000_IPC10001.jpg");
		// After the rename and the second snapshot, the pictures directory holds exactly two
		// files, one with an older name, which lets the order of the album be checked.
		assertTrue(pic.renameTo(old));
		touch(snap, MotionEvent.ACTION_DOWN);
		touch(snap, MotionEvent.ACTION_UP);
		File newest = new File(ShadowToast.getTextOfLatestToast().substring(prefix.length()));

		// Built without an intent, the album reads the pictures directory; idling runs whatever it
		// posted during setup before its adapter is read.
		ImageActivity album = Robolectric.buildActivity(ImageActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		AdapterView<?> gallery = (AdapterView<?>) album.findViewById(R.id.gallery1);
		assertEquals(2, gallery.getAdapter().getCount());
		assertEquals(newest, gallery.getAdapter().getItem(0));
		assertEquals(old, gallery.getAdapter().getItem(1));
		assertEquals(0, gallery.getSelectedItemPosition());
		ImageSwitcher sw = (ImageSwitcher) album.findViewById(R.id.imageSwitcher1);
		assertNotNull(((ImageView) sw.getCurrentView()).getDrawable());
	}

	@Test
	public void emptyAlbumToasts() {
		// Deletes every picture first so the album has nothing to show; listFiles returns null
		// when the directory does not exist, which the loop condition allows for.
		File[] old = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
		for (int i = 0; old != null && i < old.length; i++) old[i].delete();
		Robolectric.buildActivity(ImageActivity.class).setup();
		assertEquals("相册中没有图片", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The first record click shows rec_g and creates exactly one _IPC10001.rec file in the movies
	 * directory; the second click restores the rec icon and clears dh.rec.
	 */
	@Test
	public void recordAndAudioToggle() {
		DisplayActivity a = start("IPC10001", 1, "客厅");
		ImageButton rec = (ImageButton) a.findViewById(R.id.imageButton13);
		rec.performClick();
		assertEquals(R.drawable.rec_g, resOf(rec));
		File[] movies = a.getExternalFilesDir(Environment.DIRECTORY_MOVIES).listFiles();
		assertEquals(1, movies.length);
		assertTrue(movies[0].getName().endsWith("_IPC10001.rec"));
		rec.performClick();
		assertEquals(R.drawable.rec, resOf(rec));
		// the stream is no longer written to the file
		assertNull(ReflectionHelpers.getField(ReflectionHelpers.getField(a, "dh"), "rec"));

		ImageButton phone = (ImageButton) a.findViewById(R.id.imageButton12);
		List<View> texts = new ArrayList<View>();
		collect(a.getWindow().getDecorView(), TextView.class, texts);
		// The talk panel has no id, so it is taken as the parent of the TextView whose text equals
		// push_talk; if several match, the last one wins.
		View talkPanel = null;
		for (View t : texts) {
			if (a.getString(R.string.push_talk).equals(((TextView) t).getText().toString())) talkPanel = (View) t.getParent();
		}
		assertNotNull(talkPanel);
		assertEquals(View.GONE, talkPanel.getVisibility());
		// Turning talk on shows the panel and hides both linearLayout2 and the PTZ row; turning it
		// off later restores all three.
		phone.performClick();
		assertEquals(R.drawable.phone_1g, resOf(phone));
		assertEquals(View.VISIBLE, talkPanel.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.linearLayout2).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.linearPtz).getVisibility());
		// push-to-talk: pressing the mic starts the talker, releasing pauses it
		List<View> panelButtons = new ArrayList<View>();
		collect(talkPanel, ImageButton.class, panelButtons);
		// The mic is chosen by its icon because the panel is searched without ids; if no button
		// matches, mic stays null and touch() throws.
		ImageButton mic = null;
		for (View b : panelButtons) {
			if (resOf((ImageView) b) == R.drawable.mic) mic = (ImageButton) b;
		}
		touch(mic, MotionEvent.ACTION_DOWN);
		assertEquals(R.drawable.mic_g, resOf(mic));
		assertNotNull(ReflectionHelpers.getField(a, "talker"));
		touch(mic, MotionEvent.ACTION_UP);
		assertEquals(R.drawable.mic, resOf(mic));
		// Turning talk off drops the talker object, not just pausing it as the mic release does.
		phone.performClick();
		assertNull(ReflectionHelpers.getField(a, "talker"));
		assertEquals(R.drawable.phone_1, resOf(phone));
		assertEquals(View.GONE, talkPanel.getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.linearLayout2).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.linearPtz).getVisibility());
	}

	@Test
	public void offlineDeviceReconnects() throws Exception {
		// IPC30003 is a device whose call fails; the test expects a new call handle and a new dh
		// object, not a retry of the old ones.
		final DisplayActivity a = start("IPC30003", 1, "大门");
		final long first = call(a).call;
		final Object dh = ReflectionHelpers.getField(a, "dh");
		// the stand-in fails the call with state 2000; the next status tick places a new call
		waitFor(() -> call(a).call != first);
		assertNotSame(dh, ReflectionHelpers.getField(a, "dh"));
		// in landscape as well
		RuntimeEnvironment.setQualifiers("+land");
		// The test goes on using a after configurationChange, so it relies on the activity taking
		// the change without being recreated; the reconnect is then checked again in screenMode 1.
		controller.configurationChange();
		assertEquals(1, a.screenMode);
		final long second = call(a).call;
		waitFor(() -> call(a).call != second);
	}

	@Test
	public void glPathHidesProgressAndChoosesNextChannel() throws Exception {
		ConfigurationInfo gl = new ConfigurationInfo();
		// 0x20000 is OpenGL ES 2.0 (major version in the high 16 bits); with it, the activity's
		// content root becomes a GLFrameSurface and displayType is 1.
		gl.reqGlEsVersion = 0x20000;
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setDeviceConfigurationInfo(gl);

		final DisplayActivity a = start("DVR20002", 1, "通道1");
		ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof GLFrameSurface);
		assertEquals(1, call(a).displayType);

		List<View> bars = new ArrayList<View>();
		collect(content, ProgressBar.class, bars);
		// The first ProgressBar in the tree is visible at start, and the test waits for the
		// activity to hide it.
		final View pb = bars.get(0);
		assertEquals(View.VISIBLE, pb.getVisibility());
		waitFor(() -> pb.getVisibility() == View.GONE);

		List<View> buttons = new ArrayList<View>();
		collect(content, ImageButton.class, buttons);
		// The next-channel button has no id and is found by its nextv icon; clicking it opens a
		// list dialog with four entries.
		View next = null;
		for (View b : buttons) {
			if (resOf((ImageView) b) == R.drawable.nextv) next = b;
		}
		next.performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog sd = shadowOf(d);
		CharSequence[] items = sd.getItems();
		assertEquals(4, items.length);
		assertEquals("通道3", items[2].toString());
		// Item index 2 is the third entry, so the call moves to vId 3 on the same device and a
		// TextView is retitled with that entry's text.
		sd.clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, call(a).vId);
		assertEquals("DVR20002", call(a).devId);
		List<View> texts = new ArrayList<View>();
		collect(content, TextView.class, texts);
		boolean retitled = false;
		for (View t : texts) {
			if ("通道3".equals(((TextView) t).getText().toString())) retitled = true;
		}
		assertTrue(retitled);
		// The call object current after switching is captured so the lambda polls that object's
		// playState.
		final CALL_INFO c = call(a);
		waitFor(() -> c.playState == 3);
	}
}
