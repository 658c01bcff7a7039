/*
 * Tests the web portal screen (MapMonitor), a WebView that loads the portal page and exposes the
 * activity to its scripts as the javascript interface "android". Calls from the page become
 * activity starts, saved preferences, notifications, and javascript: URLs loaded back into the
 * page. Each test begins with a new MapMonitor and no chat connection, so the messages jump works
 * only after andLogin connects. The QR path runs from scan() through CaptureActivity, fed a
 * generated camera frame. WebViewFactory is shadowed so the file chooser's result can be parsed
 * without a browser engine.
 */
package com.gl.intelag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import com.gl.qclt.VsspHd;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import io.rong.imkit.ConversationListActivity;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient.ConversationType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Jobs 12 (web portal) and 13 (QR scan). */
@RunWith(RobolectricTestRunner.class)
public class MapMonitorTest {
	/**
	 * The URL expected at start; also used to build a same-site page for the link-handling check.
	 */
	private static final String PORTAL = "https://app-server.example:9000/shed/intelag/index.html";
	private MapMonitor map;
	private WebView web;

	@Before
	public void start() {
		// the chat stand-in's connection is process-wide: start without one
		if (RongIM.getInstance() != null) RongIM.getInstance().disconnect(false);
		map = Robolectric.buildActivity(MapMonitor.class).setup().get();
		web = (WebView) map.findViewById(R.id.webView);
	}

	/**
	 * Same polling as in DisplayActivityTest: up to 100 checks 50 ms apart, idling the main looper
	 * between them, then an assertion.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Takes the next started activity off the queue and returns its class name, or null if none
	 * was started; each call uses up one intent.
	 */
	private String nextStarted() {
		Intent it = shadowOf(map).getNextStartedActivity();
		return it == null ? null : it.getComponent().getClassName();
	}

	@Test
	public void loadsPortalAndJumpsToScreens() {
		assertEquals(PORTAL, shadowOf(web).getLastLoadedUrl());
		assertSame(map, shadowOf(web).getJavascriptInterface("android"));
		// the bridge stays with the portal's pages: a foreign page opens outside
		WebViewClient client = shadowOf(web).getWebViewClient();
		// shouldOverrideUrlLoading returns false for another page under the portal path, which
		// keeps it in the WebView, and true for a different host, which is opened with ACTION_VIEW
		// instead.
		assertFalse(client.shouldOverrideUrlLoading(web, PORTAL.replace("index.html", "dev.html")));
		assertTrue(client.shouldOverrideUrlLoading(web, "http://elsewhere.example/shed/intelag/index.html"));
		Intent out = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("http://elsewhere.example/shed/intelag/index.html", out.getDataString());

		// Each jumpSource key opens one screen here: pic opens ImageActivity, setting opens
		// SettingActivity, and devs opens DevsActivity.
		map.jumpSource("pic");
		assertEquals(ImageActivity.class.getName(), nextStarted());
		map.jumpSource("setting");
		assertEquals(SettingActivity.class.getName(), nextStarted());
		map.jumpSource("devs");
		assertEquals(DevsActivity.class.getName(), nextStarted());
		// no chat connection: the messages jump opens nothing
		map.jumpSource("msg");
		assertNull(nextStarted());

		map.login();
		assertEquals(MainActivity.class.getName(), nextStarted());
		map.call("10086");
		Intent dial = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:10086", dial.getDataString());

		// jumptodev passes device, channel and title through and sets streamType 1, the same
		// extras DisplayActivityTest builds by hand.
		map.jumptodev("DVR20002", 2, "通道2");
		Intent it = shadowOf(map).getNextStartedActivity();
		assertEquals(DisplayActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("DVR20002", it.getStringExtra("devId"));
		assertEquals(2, it.getIntExtra("chn", 0));
		assertEquals(1, it.getIntExtra("streamType", 0));
		assertEquals("通道2", it.getStringExtra("name"));
	}

	@Test
	public void andLoginSavesAccountConnectsChatAndExitLoginEnds() throws Exception {
		final VsspHd v = new VsspHd();
		// vsspRelease clears any session first, so a non-null device list afterwards shows that
		// andLogin logged in; the wait ends once the background login has stored the user.
		v.vsspRelease();
		map.andLogin("demo", "123456", "app-server.example", 9000);
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(map);
		waitFor(() -> "demo".equals(pref.getString("user", "")));
		// the password is kept only when the user chose to remember it
		assertNull(pref.getString("pwd", null));
		assertEquals("app-server.example", pref.getString("addr", ""));
		assertEquals("9000", pref.getString("port", ""));
		assertNotNull(v.vsspGetDevList(0));
		assertEquals(1, AppContext.getInstance().getChatSt());
		assertEquals("u_demo", AppContext.getInstance().mId);

		// unread total goes to the page
		RongIM.getInstance().receive(ConversationType.GROUP, "g1", "RC:TxtMsg");
		RongIM.getInstance().receive(ConversationType.GROUP, "g1", "RC:TxtMsg");
		RongIM.getInstance().receive(ConversationType.PRIVATE, "u_admin", "RC:TxtMsg");
		// Three messages across two conversations give an unread total of 3, which checkMsg hands
		// to the page as javascript:unreadMsg('3') once the looper has run.
		map.checkMsg();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:unreadMsg('3')", shadowOf(web).getLastLoadedUrl());
		map.jumpSource("msg");
		assertEquals(ConversationListActivity.class.getName(), nextStarted());

		// exitLogin ends the session, so the device list reads back as null.
		map.exitLogin();
		assertNull(v.vsspGetDevList(0));

		// every later login connects the chat again
		for (int i = 0; i < 2; i++) {
			RongIM.getInstance().disconnect(false);
			map.andLogin("demo", "123456", "app-server.example", 9000);
			waitFor(() -> RongIM.getInstance() != null);
		}
	}

	@Test
	public void backKeyGoesBackInPage() {
		// With history available, back goes one page back in the WebView and is reported as
		// handled, so the activity does not finish.
		shadowOf(web).setCanGoBack(true);
		assertTrue(map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(map.isFinishing());
	}

	/**
	 * FileChooserParams.parseResult asks the WebView provider (the system's browser engine), which
	 * Robolectric does not have; this one answers as the engine does for a picked file.
	 */
	@Implements(value = WebViewFactory.class, isInAndroidSdk = false)
	public static class ShadowWebViewFactory {
		@Implementation
		protected static WebViewFactoryProvider getProvider() {
			// Every provider method returns the same Statics proxy. That proxy treats any call as
			// parseResult(resultCode, data) and returns the picked Uri as a one-element array only
			// for RESULT_OK with a data Uri, otherwise null.
			final WebViewFactoryProvider.Statics statics = (WebViewFactoryProvider.Statics) Proxy.newProxyInstance(
					WebViewFactoryProvider.class.getClassLoader(), new Class<?>[] {WebViewFactoryProvider.Statics.class},
					(proxy, method, args) -> {
						Intent data = (Intent) args[1];
						return (int) args[0] == Activity.RESULT_OK && data != null && data.getData() != null
								? new Uri[] {data.getData()} : null;
					});
			return (WebViewFactoryProvider) Proxy.newProxyInstance(WebViewFactoryProvider.class.getClassLoader(),
					new Class<?>[] {WebViewFactoryProvider.class}, (proxy, method, args) -> statics);
		}
	}

	@Test
	@Config(shadows = ShadowWebViewFactory.class)
	public void fileChooserResultHandsUriOn() {
		final Uri[][] got = new Uri[1][];
		ValueCallback<Uri[]> cb = new ValueCallback<Uri[]>() {
			public void onReceiveValue(Uri[] value) {
				got[0] = value;
			}
		};
		WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
			public int getMode() {
				return MODE_OPEN;
			}

			public String[] getAcceptTypes() {
				return new String[] {"image/*"};
			}

			public boolean isCaptureEnabled() {
				return false;
			}

			public CharSequence getTitle() {
				return null;
			}

			public String getFilenameHint() {
				return null;
			}

			public Intent createIntent() {
				return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
			}
		};
		// onShowFileChooser must report that it handled the request and start an activity for
		// result with REQUEST_SELECT_FILE and the GET_CONTENT intent.
		assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, cb, params));
		ShadowActivity.IntentForResult req = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(MapMonitor.REQUEST_SELECT_FILE, req.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, req.intent.getAction());

		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The result is parsed through the shadowed provider, so got[0] receives exactly the
		// picked Uri.
		shadowOf(map).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertArrayEquals(new Uri[] {picked}, got[0]);
		// the callback is used once
		got[0] = null;
		// A second result finds no callback left, so got stays null.
		shadowOf(map).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertNull(got[0]);
	}

	@Test
	public void showMsgPostsNotification() {
		// Every data source gets empty media info, so preparing a MediaPlayer on any source
		// succeeds under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		map.showMsg("门铃告警", "IPC10001 有人按门铃");
		NotificationManager nm = (NotificationManager) map.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by id 100; its title and text come from the two arguments
		// of showMsg.
		Notification n = shadowOf(nm).getNotification(100);
		assertNotNull(n);
		assertEquals("门铃告警", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("IPC10001 有人按门铃", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void scanReturnsCodeToPage() throws Exception {
		// scan() starts CaptureActivity with request code 10010; the test then feeds it a frame
		// with a QR code and hands its result back to the map.
		map.scan();
		ShadowActivity.IntentForResult req = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(10010, req.requestCode);
		assertEquals(CaptureActivity.class.getName(), req.intent.getComponent().getClassName());

		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Registers a back-facing camera at index 0 so CaptureActivity has a camera to open.
		ShadowCamera.addCameraInfo(0, info);
		CaptureActivity cap = Robolectric.buildActivity(CaptureActivity.class, req.intent).setup().get();
		Camera camera = ReflectionHelpers.getField(cap, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();

		// an NV21 frame: luminance plane with the code in its middle, grey chroma
		String text = "IPC40004'888888";
		// The code is drawn 40 pixels smaller than the shorter preview side and centred: a 640x480
		// preview would give side 440 at offset (100, 20).
		int side = Math.min(size.width, size.height) - 40;
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		// An NV21 frame is a full-size luminance plane followed by a half-size interleaved chroma
		// plane, so it has width*height*3/2 bytes; luminance starts white (255) and dark code
		// modules are set to 0.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		int x0 = (size.width - side) / 2, y0 = (size.height - side) / 2;
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				// Luminance byte for pixel (x0+x, y0+y) sits at row times width plus column.
				if (m.get(x, y)) frame[(y0 + y) * size.width + x0 + x] = 0;
			}
		}
		Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
		shadowOf(camera).invokePreviewCallback(frame);

		// A decoded frame finishes the capture with result code 101 and the text in the extra
		// scanResult.
		assertTrue(cap.isFinishing());
		assertEquals(101, shadowOf(cap).getResultCode());
		Intent data = shadowOf(cap).getResultIntent();
		assertEquals(text, data.getStringExtra("scanResult"));

		shadowOf(map).receiveResult(req.intent, 101, data);
		// The single quote in the scanned text arrives escaped with a backslash inside the
		// javascript: call, which keeps the page's string literal whole.
		assertEquals("javascript:androidScan('IPC40004\\'888888')", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void scanWithoutCameraToastsAndFinishes() {
		// With no camera info registered, CaptureActivity shows a toast and finishes straight
		// away.
		ShadowCamera.clearCameraInfo();
		CaptureActivity cap = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		assertEquals("未找到摄像头", ShadowToast.getTextOfLatestToast());
		assertTrue(cap.isFinishing());
	}
}
