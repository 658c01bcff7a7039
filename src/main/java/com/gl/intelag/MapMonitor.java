/*
 * Hosts the portal web page in a WebView and exposes this activity to the page's script as
 * "android", so the page can log in to the video service, open native screens, dial, scan codes
 * and pick files. Login runs on a new thread. On success it fetches chat credentials and starts a
 * RongIM connection, and it signals a main-thread Handler that saves the account to the default
 * SharedPreferences. File-chooser picks and scan results come back through onActivityResult, which
 * hands them to the pending WebView callback or to the page's androidScan function. Alerts reuse
 * one notification builder and one id, so each new alert replaces the last.
 */
package com.gl.intelag;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.gl.qclt.ChatInfo;
import com.gl.qclt.VsspHd;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi") public class MapMonitor extends BaseActivity {

	/**
	 * Request code for the Lollipop-and-later chooser path. It equals CHAT_LOG_RET, but that one
	 * is only used as a Handler message code, so the two never meet.
	 */
	public static final int REQUEST_SELECT_FILE = 100;

	public NotificationCompat.Builder mBuilder;
	private NotificationManager mNotificationManager;

	private WebView myWebView;
	private VsspHd vssp;
	private String username;
	private String userpwd;
	Handler mHandler;
	private qclt qclt = null;

	/**
	 * Handler message code that asks chatLog to try the next chat-info slot after RongIM rejects a
	 * token.
	 */
	private static final int CHAT_LOG_RET = 100;
	/**
	 * Number of chat-info slots already tried. andLogin resets it to 0, and chatLog stops once it
	 * reaches 2.
	 */
	private int chatLogCount = 0;

	/**
	 * Fixed id, so every call to showIntentActivityNotify overwrites the previous alert instead of
	 * adding one.
	 */
	private int notifyId = 100;

	/**
	 * Callback waiting for a file from the older openFileChooser path. It is answered and cleared
	 * in onActivityResult.
	 */
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * Callback waiting for files from onShowFileChooser. It is answered and cleared in
	 * onActivityResult.
	 */
	public ValueCallback<Uri[]> uploadMessage;
	private final static int FILECHOOSER_RESULTCODE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView; Android throws if this comes
		// later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.monitor_map);

		SharedPreferences preference = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		preference.getString("user", "");
		getPwd(preference.getString("pwd", ""));
		preference.getString("addr", "");
		preference.getString("port", "");

		// Sets mBuilder and mNotificationManager, which showMsg needs before it can run.
		initNotify();

		myWebView = (WebView) findViewById(R.id.webView);
		myWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// only the portal's own pages get the bridge; any other page opens outside
				if (url.startsWith("https://app-server.example:9000/")) return false;
				// Returning false above keeps portal pages inside this WebView, where the bridge
				// is registered. Other URLs go to whatever app handles ACTION_VIEW, and
				// startActivity throws ActivityNotFoundException if no app does.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
		});
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.getSettings().setDomStorageEnabled(true);

		myWebView.getSettings().setAllowFileAccess(true);

		// Page script reaches this activity as window.android. From API 17, only methods marked
		// @JavascriptInterface are callable this way.
		myWebView.addJavascriptInterface(this, "android");
		myWebView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Consuming the long press stops the WebView from showing its selection or context
				// menu.
				return true;
			}
		});

		String target_url = "https://app-server.example:9000/shed/intelag/index.html";
		vssp = new VsspHd();

		Map<String, String> extraHeaders = new HashMap<String, String>();
		// Headers passed to loadUrl go only with that first request.
		extraHeaders.put("Referer", target_url);
		
		myWebView.setWebChromeClient(new WebChromeClient()
		{
			// Older WebViews call these openFileChooser overloads by name. Each one stores the
			// callback in mUploadMessage and opens an image picker under FILECHOOSER_RESULTCODE,
			// which the pre-Lollipop branch of onActivityResult handles.
			protected void openFileChooser(ValueCallback uploadMsg, String acceptType) {
			
			mUploadMessage = uploadMsg; 
			Intent i = new Intent(Intent.ACTION_GET_CONTENT); 
			i.addCategory(Intent.CATEGORY_OPENABLE); 
			i.setType("image/*");
			MapMonitor.this.startActivityForResult( Intent.createChooser( i, "File Browser" ), FILECHOOSER_RESULTCODE );  
}

			@Override
		    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
			public boolean onShowFileChooser(
			WebView mWebView, ValueCallback<Uri[]> filePathCallback,
			WebChromeClient.FileChooserParams fileChooserParams) {
				// WebView expects each callback to be answered exactly once. A still-pending one
				// gets null first, so the earlier request is closed before the new one replaces
				// it.
				if (uploadMessage != null)
				{
					uploadMessage.onReceiveValue(null);
					uploadMessage = null;
				}

				uploadMessage = filePathCallback;

				Intent intent = fileChooserParams.createIntent();
				try {
					startActivityForResult(intent, REQUEST_SELECT_FILE);
				} catch (ActivityNotFoundException e) {
					// The callback is dropped, and returning false tells WebView no chooser was
					// shown.
					uploadMessage = null;
					Toast.makeText(getBaseContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
					return false;
				}
				return true;
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
			{
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				MapMonitor.this.startActivityForResult(Intent.createChooser( i, "File Browser"), FILECHOOSER_RESULTCODE);
			}

			protected void openFileChooser(ValueCallback<Uri> uploadMsg)
			{
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				MapMonitor.this.startActivityForResult(Intent.createChooser( i, "File Chooser"), FILECHOOSER_RESULTCODE);
			}
		});

		myWebView.loadUrl(target_url, extraHeaders);

		// Created on the main thread, so the login thread and the RongIM callbacks can post here
		// to write preferences and retry chat there.
		mHandler = new Handler() {// Handler

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0: { // 0 - login succeeded, save the account
					SharedPreferences preference = PreferenceManager
							.getDefaultSharedPreferences(MapMonitor.this);
					SharedPreferences.Editor editor = preference.edit();

					editor.putString("addr", "app-server.example");
					editor.putString("port", "9000");
					editor.putString("user", username);
					// The password is saved only if the "remember" preference is true; otherwise
					// any previously saved password is removed.
					if (preference.getBoolean("remember", false))
						editor.putString("pwd", userpwd);
					else
						editor.remove("pwd");
					editor.putString("imsi", "");
					editor.commit();

				}
					break;
				// Sent by chatStart when the token is rejected, so the next slot is tried.
				case CHAT_LOG_RET:
					chatLog();
					break;
				}
			}

		};
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) {
			myWebView.goBack();
			return true;
		}
		// If it wasn't the Back key or there's no web page history, bubble up to
		// the default
		// system behavior (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns the MD5 of the password's default-charset bytes as 32 lowercase hex characters, or
	 * "" if MD5 is unavailable. Each byte is masked to 0..255 and padded to two digits: byte 0x0a
	 * gives temp 10, which becomes "0a", and byte -1 gives 255, which becomes "ff".
	 */
	public static String getPwd(String pwd) {

		String md5_str = "";

		try {
			MessageDigest md5 = MessageDigest.getInstance("md5");

			byte[] result = md5.digest(pwd.getBytes());

			int temp;

			for (byte b : result) {

				temp = b & 0xff;

				if (temp < 16 && temp >= 0) {

					md5_str = md5_str + "0" + Integer.toHexString(temp);

				} else {

					md5_str = md5_str + Integer.toHexString(temp);

				}

			}
		} catch (NoSuchAlgorithmException e) {

			e.printStackTrace();

			return "";
		}

		return md5_str;
	}

	@JavascriptInterface
	public void exitactivity() {
		// Called from page script to close this activity.
		finish();
	}

	@JavascriptInterface
	public void exitLogin() {
		vssp.vsspRelease();
	}

	/**
	 * Keeps the name and password for the Handler's save step and restarts the chat slot count.
	 * The vssp calls run in this order: release any earlier session, set the account, then log in.
	 * Only ret 0 counts as success. On success, chat setup comes first, then the main thread is
	 * told to save the account, then the device list is refreshed. A nonzero ret reports nothing
	 * back to the page.
	 */
	@JavascriptInterface
	public void andLogin(final String name, final String pwd,final String service,final int port) {

		username = name;
		userpwd = pwd;
		chatLogCount = 0;

		new Thread(new Runnable() {
			@Override
			public void run() {
				vssp.vsspRelease();
				vssp.vsspSetAcc(name, pwd, "");
				int ret = vssp.vsspLogin(service, port, "");
				if (ret == 0) {
					chatLog();

					mHandler.sendEmptyMessage(0);
					vssp.vsspDevListRefresh();
				}
			}
		}).start();
	}

	public void showMsg(final String title, final String msg) {

		mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);

		MediaPlayer mMediaPlayer = new MediaPlayer();
		AssetFileDescriptor file = getApplication().getResources()
				.openRawResourceFd(R.raw.beep);
		try {
			mMediaPlayer.setDataSource(file.getFileDescriptor(),
					file.getStartOffset(), file.getLength());
			// After setDataSource returns, the player no longer needs the caller's descriptor, so
			// it can be closed here.
			file.close();
			mMediaPlayer.prepare();
		} catch (IOException ioe) {
			Log.w("myset", ioe);
			try {
				file.close();
			} catch (IOException e) {
			}
			// On failure the player is released and set to null, so the start below is skipped.
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (mMediaPlayer != null) {
			// The player is only held in a local variable, so it releases itself when playback
			// finishes.
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mMediaPlayer.start();
		}

		showIntentActivityNotify(title, msg);
	}

	@JavascriptInterface
	public void jumptodev(String devId, int chn, String name) {
		Bundle bundle = new Bundle();
		bundle.putString("devId", devId);
		bundle.putInt("chn", chn);
		bundle.putInt("streamType", 1);
		bundle.putString("name", name);

		Intent it = new Intent(this, DisplayActivity.class);
		it.putExtras(bundle);

		startActivity(it);
	}

	@JavascriptInterface
	public void jumpSource(String name) {

		// Only the keywords "pic", "msg", "setting" and "devs" do anything; any other name is
		// ignored, and a null name throws.
		if (name.equals("pic")) {
			Intent it = new Intent(this, ImageActivity.class);
			startActivity(it);
		} else if (name.equals("msg")) {
			
			if(RongIM.getInstance() != null){
				RongIM.getInstance().startConversationList(this);
			}
		} else if (name.equals("setting")) {
			Intent it = new Intent(this, SettingActivity.class);
			startActivity(it);
		} else if (name.equals("devs")) {
			Intent it = new Intent(this, DevsActivity.class);
			startActivity(it);
		}
	}
	
	@JavascriptInterface
	public void checkMsg() {
		
		// Bridge calls arrive off the WebView's thread, so the unread count is fetched and passed
		// to the page's unreadMsg from a posted runnable on that thread.
		myWebView.post(new Runnable(){
            public void run() {
            	if(RongIM.getInstance() != null){
            		myWebView.loadUrl("javascript:unreadMsg('" + RongIM.getInstance().getTotalUnreadCount() + "')");
            	}      
            }
		});
	}

	@JavascriptInterface
	public void call(String phone) {
		// ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@JavascriptInterface
	public void scan() {
		Intent i = new Intent(this, CaptureActivity.class);

		// onActivityResult treats a result as a scan only when this request code comes back with
		// result code 101.
		startActivityForResult(i, 10010);
	}

	@JavascriptInterface
	public void login() {
		Intent it = new Intent(this, MainActivity.class);
		startActivity(it);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);
		if (10010 == requestCode && 101 == resultCode) {
			String res = intent.getExtras().getString("scanResult");
			if (res != null) {
				// keep the scanned text inside the JavaScript string literal
				res = res.replace("\\", "\\\\").replace("'", "\\'")
						.replace("\n", "\\n").replace("\r", "\\r");
			}

			myWebView = (WebView) findViewById(R.id.webView);
			// A null result is passed to the page as the text null. Escaping keeps quotes literal:
			// a scan of it's reaches the page as androidScan('it\'s').
			myWebView.loadUrl("javascript:androidScan('" + res + "')");

		}
		else {
			// From Lollipop on, only REQUEST_SELECT_FILE results are handled, and parseResult
			// gives null when the pick is cancelled. Before Lollipop, any request code other than
			// FILECHOOSER_RESULTCODE shows the failure toast.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (requestCode == REQUEST_SELECT_FILE) {
					if (uploadMessage == null)
						return;
					uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
					uploadMessage = null;
				}
			} else {
				if (requestCode == FILECHOOSER_RESULTCODE) {
					if (null == mUploadMessage) return;
					// A cancelled pick still answers the callback, with null, so WebView can open
					// the chooser again.
					Uri result = (intent == null || resultCode != RESULT_OK) ? null : intent.getData();
					mUploadMessage.onReceiveValue(result);
					mUploadMessage = null;
				} else
					Toast.makeText(getBaseContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
			}

		}
	}

	/**
	 * Tries at most two chat-info slots, 0 and 1. run() is called directly, so this executes on
	 * the caller's thread: the login thread, or the main thread through the Handler. With no info
	 * or no id, chat is quit; otherwise the id and token are stored and a connection starts. For
	 * example, if slot 0's token is rejected, the retry uses slot 1. A second rejection leaves the
	 * count at 2 and stops.
	 */
	public void chatLog() {
		if (chatLogCount < 2) {
			new Runnable() {
				public void run() {
					ChatInfo ci = vssp.vsspGetChatInfo(chatLogCount);
					chatLogCount++;
					if (ci == null || ci.id == null) {
						if (AppContext.getInstance() != null) {
							AppContext.getInstance().quitChat();
						}
					} else {
						AppContext.getInstance().setChatId(ci.id);
						AppContext.getInstance().setToken(ci.token);
						chatStart(ci.token);
					}
				}
			}.run();
		}
	}

	/**
	 * On success, sets chat state 1, stores the id RongIM returns, and starts receiving messages
	 * and syncing groups. On error, sets state 0, and only TOKEN_INCORRECT triggers a retry
	 * through the Handler.
	 */
	public void chatStart(String token) {

		try {
			RongIM.connect(token,new RongIMClient.ConnectCallback(){

				@Override
				public void onSuccess(String data) {
					Log.d("Connect:", "Login successfully.");
					
					if (AppContext.getInstance() != null) {
						AppContext.getInstance().setChatSt(1);
						AppContext.getInstance().setChatId(data);
						AppContext.getInstance().receiveMessage();
						AppContext.getInstance().syncGroup();
					}
					
				}

				@Override
				public void onError(ErrorCode errorCode) {
					Log.d("Connect:", "Login failed.");
					if (AppContext.getInstance() != null) {
						AppContext.getInstance().setChatSt(0);
						if (errorCode == ErrorCode.TOKEN_INCORRECT) {
							mHandler.sendEmptyMessage(CHAT_LOG_RET);
						}
					}
					
				}
				
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Fills the shared builder with placeholder text, which showIntentActivityNotify replaces for
	 * each alert.
	 */
	private void initNotify() {

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		mBuilder = new NotificationCompat.Builder(getApplicationContext());

		mBuilder.setContentTitle("测试标题") // 设置通知栏标题
				.setContentText("测试内容") // 设置通知栏显示内容
				.setContentIntent(getDefaultIntent(Notification.FLAG_AUTO_CANCEL)) // 设置通知栏点击意图
				.setTicker("测试通知来啦") // 通知首次出现在通知栏，带上升动画效果的
				.setWhen(System.currentTimeMillis()) // 通知产生的时间，会在通知信息里显示，一般是系统获取到的时间
				.setPriority(Notification.PRIORITY_DEFAULT) // 设置该通知优先级
				.setOngoing(false) // 不是正在进行的 true为正在进行 效果和.flag一样
				.setSmallIcon(R.drawable.ic_launcher)// 设置通知小ICON
		;
	}

	public PendingIntent getDefaultIntent(int flags) {
		return PendingIntent.getActivity(this, 1,
				new Intent(), flags);
	}

	/**
	 * Tapping the alert reopens MapMonitor. SINGLE_TOP reuses the instance already on top, and
	 * FLAG_UPDATE_CURRENT updates the existing PendingIntent instead of creating another.
	 */
	public void showIntentActivityNotify(final String title, final String msg) {
		mBuilder.setAutoCancel(true)// 点击后让通知将消失
				.setContentTitle(title).setContentText(msg)
				.setWhen(System.currentTimeMillis()).setTicker("收到新的告警信息");

		Intent resultIntent = new Intent(this, MapMonitor.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, resultIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		mNotificationManager.notify(notifyId, mBuilder.build());
	}
}
