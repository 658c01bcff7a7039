/*
 * Runs a login screen that reads the account, password, server address, port and optional key,
 * then logs in through VsspHd on a worker thread. The worker calls vsspSetAcc and then vsspLogin.
 * On success it starts chatLog before posting LOG_RET to mHandler, so the chat connection starts
 * while the UI result is still pending. The handler runs on the main thread: it maps the status in
 * logSt to a message or saves the fields to preferences, then opens MapMonitor or an update
 * prompt. logSt, portNum and chatLogCount are written on the worker and read on the main thread.
 */
package com.gl.intelag;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.gl.qclt.ChatInfo;
import com.gl.qclt.VsspHd;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

public class MainActivity extends Activity {
	
	/**
	 * Message codes for mHandler: LOG_RET carries the login result, and CHAT_LOG_RET asks for
	 * another chat login attempt.
	 */
	private static final int LOG_RET = 0;	
	private static final int CHAT_LOG_RET = 100;
	
	/**
	 * If the number from vsspGetOcxVer is greater than this, a successful login shows the update
	 * dialog instead of the map.
	 */
	private static int soft_ver = 30;
					
	private EditText user;
	private EditText pwd;	
	private EditText addr;
	private EditText port;
	private EditText key;

	private Button btn;
	private String imsi;
	
	private CheckBox checkBox;
	private ProgressDialog dialog;

	/**
	 * Holds the last vsspLogin status, which is also used as an index into errString; TryLog sets
	 * it to -1 before each attempt.
	 */
	private int logSt = 0;
	private int keySt = 0;
	private int mngSt = 0;

	private String[] errString;
	private VsspHd vssp;
	private qclt app = null;
	
	private int portNum;
	/**
	 * Counts chat login attempts and is passed as the index to vsspGetChatInfo; TryLog resets it
	 * to 0.
	 */
	private int chatLogCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((qclt)this.getApplication()).addActivity(this);
		setContentView(R.layout.main);
		errString = getResources().getStringArray(R.array.log_states);
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The subscriber id is passed to vsspSetAcc and saved under "imsi" after a successful
		// login.
		imsi = tm.getSubscriberId();
		app = (qclt)getApplication();
		
		user = (EditText) this.findViewById(R.id.editText1);
		pwd = (EditText) this.findViewById(R.id.editText2);
		addr = (EditText) this.findViewById(R.id.editText3);
		port = (EditText) this.findViewById(R.id.editText4);
		key = (EditText) this.findViewById(R.id.editText5);

		checkBox = (CheckBox) this.findViewById(R.id.checkBox1);
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		checkBox.setChecked(preference.getBoolean("remember", false));
		if (checkBox.isChecked()) {
			user.setText(preference.getString("user", ""));
			pwd.setText(preference.getString("pwd", ""));
		}
		addr.setText(preference.getString("addr", getString(R.string.srv_addr)));
		port.setText(preference.getString("port", "9000"));

		// A stored or default address hides the address and port fields; the options menu can show
		// them again.
		if (addr.getText().length() > 0) {
			addr.setVisibility(View.GONE);
			port.setVisibility(View.GONE);
		}

		vssp = new VsspHd();
		vssp.vsspInit(0);
		
		btn = (Button) this.findViewById(R.id.button1);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TryLog(v);
			}
		});
		
		Button btnReg = (Button) this.findViewById(R.id.button3);
		btnReg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(MainActivity.this, RegActivity.class);
				MainActivity.this.startActivity(it);				
			}
		});
		
		Button btnRetrievePwd = (Button) this.findViewById(R.id.button2);
		btnRetrievePwd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(MainActivity.this, RetrievePwdActivity.class);
				MainActivity.this.startActivity(it);				
			}
		});		

		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case LOG_RET:
					//登录函数返回
					btn.setEnabled(true);
					Log.d("qc", "log ret " + logSt);					

					// A negative status becomes 1, and 7 or 8 shows the key field. If the key
					// field was still hidden it becomes 8, so the message asks for a key rather
					// than reporting a wrong one. For example, -1 shows errString[1]. errString
					// must have an entry for every status the login can return.
					if(logSt != 0){
						//登录错误
						if(logSt < 0)
							logSt = 1;
						if(logSt == 8 || logSt == 7){
							//需要输入key
							if(key.getVisibility() == View.GONE)
								logSt = 8;
							
							key.setVisibility(View.VISIBLE);							
						}		
						showInfo(MainActivity.this, errString[logSt]);
					}
					else{
						SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
						SharedPreferences.Editor editor = preference.edit();
						editor.putString("addr", addr.getText().toString());
						editor.putString("port", port.getText().toString());
						editor.putString("user", user.getText().toString());
						// The password is stored only when "remember" is checked, and any stored
						// copy is removed otherwise, so onCreate refills only what the user chose
						// to keep.
						if (checkBox.isChecked())
							editor.putString("pwd", pwd.getText().toString());
						else
							editor.remove("pwd");
						editor.putString("imsi", imsi);
						editor.putBoolean("remember", checkBox.isChecked());
						editor.commit();
						
						key.setVisibility(View.GONE);
						
						int ver = vssp.vsspGetOcxVer();
						if(ver > soft_ver){
							updateApp();
						}
						else{
							showList();
						}
					}
					
					dialog.dismiss();
					break;
				case CHAT_LOG_RET:
					chatLog();
					break;
				default:
					break;
				}

			}

		};

	}

	/**
	 * The network check runs before the progress dialog appears, so with no connection only a
	 * toast is shown.
	 */
	private void TryLog(View v) {
		logSt = -1;
		chatLogCount = 0;
		if (checkNetworkInfo() != 0) {
			showInfo(MainActivity.this, getString(R.string.net_not_link));
		} else {
			dialog = ProgressDialog.show(this,
					getString(R.string.logging), getString(R.string.wait_please),
					true, false);
			new Thread(new Runnable() {
				@Override
				public void run() {
					vssp.vsspSetAcc(user.getText().toString(), pwd.getText()
							.toString(), imsi);

					Log.d("qc",
							addr.getText().toString() + ','
									+ port.getText().toString());
					
					// A port that is not a number becomes 0, so the login fails with a status
					// instead of throwing on the worker thread.
					try {
						portNum = Integer.parseInt(port.getText().toString());
					} catch (NumberFormatException e) {
						portNum = 0; // 不是端口号: 登录返回无法连接服务器
					}
					logSt = vssp.vsspLogin(addr.getText().toString(), portNum, key.getText().toString());
					
					if(logSt == 0){// 登录成功，登录聊天服务器
						
						chatLog();
					}
					
			
					// Posting is the only way the worker hands control back to the main thread;
					// the progress dialog is dismissed only by this message.
					mHandler.sendEmptyMessage(LOG_RET);
				}
			}).start();
		}
	}

	Handler mHandler;
	
	public void chatLog() {

		// Allows at most two attempts per login, indexed 0 and 1. The Runnable is called with
		// run(), so it executes synchronously on the caller's thread: the login worker the first
		// time, and the main thread when a CHAT_LOG_RET retry comes in.
		if(chatLogCount < 2){ //尝试两次
		new Runnable() {
			public void run() {
				ChatInfo ci = vssp.vsspGetChatInfo(chatLogCount);
				chatLogCount++;
				// With no chat info or no id, the chat client is told to quit; AppContext may be
				// null at that point, so it is checked.
				if (ci != null && ci.id != null) {
					AppContext.getInstance().setChatId(ci.id);
					AppContext.getInstance().setToken(ci.token);
					chatStart(ci.token);
				}
				else{
					if(AppContext.getInstance() != null)
						AppContext.getInstance().quitChat(); //退出融云客户端
				}
			}
		}.run();

		}// -- chatLog
	}
	/**
	 * The connection result arrives through the callback rather than a return value. Success
	 * stores the user id RongIM returns in place of the id from ChatInfo, then starts receiving
	 * messages and group sync.
	 */
	public void chatStart(String token) {
		try {

			RongIM.connect(token, new RongIMClient.ConnectCallback() {
				@Override
				public void onSuccess(String usrId) {
					Log.d("Connect:", "Login successfully.");
					if(AppContext.getInstance() != null) {				
						AppContext.getInstance().setChatSt(1);
						AppContext.getInstance().setChatId(usrId);
						AppContext.getInstance().receiveMessage();
						AppContext.getInstance().syncGroup();
					}
				}
				@Override
				public void onError(ErrorCode errorCode) {
					Log.d("Connect:", "Login failed.");
					
					if(AppContext.getInstance() != null) {				

					AppContext.getInstance().setChatSt(0);
										
					// Only TOKEN_INCORRECT triggers a retry. It goes through the handler so
					// chatLog runs again with the next chatLogCount, which fetches different chat
					// info; other errors just set the chat state to 0.
					if(errorCode == RongIMClient.ConnectCallback.ErrorCode.TOKEN_INCORRECT){
						mHandler.sendEmptyMessage(CHAT_LOG_RET);
					}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void showList(){
		Intent it = new Intent(this, MapMonitor.class);
		startActivity(it);					
	}
	
	public void updateApp(){
		new AlertDialog.Builder(this).setTitle(getString(R.string.new_ver_found))
		.setIcon(getResources().getDrawable(R.drawable.ic_launcher))
		// 设置确定按钮
		.setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A null URL shows a toast and leaves the dialog with no further action.
				String url = vssp.vsspGetUpdateUrl();
				if(url != null){
				    Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				    startActivity(it);					
				}
				else{
					showInfo(MainActivity.this, getString(R.string.get_url_failed));
				}
			}
		})
		// 设置取消按钮
		.setNegativeButton(getString(R.string.next_time), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showList();
			}
		}).show();
	}
	
	/**
	 * Returns 0 if either mobile or Wi-Fi is connected or connecting, checking mobile first, and
	 * -1 otherwise; a null NetworkInfo for a type just moves on to the next one.
	 */
	private int checkNetworkInfo() {
		ConnectivityManager conMan = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if (info != null) {
			NetworkInfo.State mobile = info.getState();
			if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
				return 0;
			}
		}

		info = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (info != null) {
			NetworkInfo.State wifi = info.getState();
			if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
				return 0;
			}
		}

		return -1;
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The single item, id 1, is labelled according to whether the advanced address and port
		// fields are currently shown.
		if(addr.getVisibility() == View.VISIBLE)
			menu.add(0, 1, 0, "隐藏高级设置");		
		else
			menu.add(0, 1, 0, "显示高级设置");
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aMenuItem) {
		switch (aMenuItem.getItemId()) {
		case 1:
			// Toggles both fields together and relabels the item so its text matches the new
			// state.
			if(addr.getVisibility() == View.VISIBLE){
				addr.setVisibility(View.GONE);
				port.setVisibility(View.GONE);
				aMenuItem.setTitle("显示高级设置");
			}
			else{
				addr.setVisibility(View.VISIBLE);
				port.setVisibility(View.VISIBLE);
				aMenuItem.setTitle("隐藏高级设置");
			}
			
			break;
		}
		return super.onOptionsItemSelected(aMenuItem);
	}
	
	/**
	 * Shows a short toast centred on the screen; it is used for network, login and update-URL
	 * messages.
	 */
	private static void showInfo(Context ctx, String msg) {
		Toast t = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}	
	
	@Override
	protected void onRestart() {
		// On returning to this screen, the key field is hidden again and vsspRelease is called on
		// the VsspHd instance.
		key.setVisibility(View.GONE);		
		vssp.vsspRelease();
		super.onRestart();
	}


}
