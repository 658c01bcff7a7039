package com.gl.intelag;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.gl.qclt.DeviceInfo;
import com.gl.qclt.VsspHd;

import io.rong.imkit.RongIM;

import java.util.List;

public class DevsActivity extends BaseActivity {

	private static final int LOAD_SUCCESS = 1;
	private static final int LOAD_NEW_INFO = 2;
	RTPullListView list;
	private Handler myHandler;
	private MyExpandableListAdapter mAdapter;
	private ChatBroadcastReceiver mBroadcastReceiver;
	private List<DeviceInfo> deviceList = null;
	private VsspHd vssp;
	private int showMode = 0;
	private int bRefresh = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devs);
		
		this.SetActionBar("设备列表");
		((qclt) this.getApplication()).addActivity(this);

		SharedPreferences preference = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		if (preference.getBoolean("dev_list_mode", false))
			showMode = 1;
		else
			showMode = 0;

		

			vssp = new VsspHd();
			// The port is stored as a string; a value that is not a number throws here, and the
			// default "0" parses to 0.
			int port = Integer.parseInt(preference.getString("port", "0"));

			vssp.vsspSetAcc(preference.getString("user", ""),
					preference.getString("pwd", ""),
					preference.getString("imsi", ""));
			vssp.vsspSetSrv(preference.getString("addr", ""), port);
			// This list belongs to the application. getDevices refills it in place, so the adapter
			// built below sees new entries without being given a new list.
			deviceList = ((qclt) getApplication()).getDeviceList();
			// A refresh is requested before getDevices reads the list, the same order update()
			// uses.
			vssp.vsspDevListRefresh();

			getDevices(showMode);
		

		LinearLayout layoutMap = (LinearLayout) findViewById(R.id.lay01);
		layoutMap.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Coming back from the map or add-device screen makes onResume reload the list.
				bRefresh = 1;
				startActivity(new Intent(DevsActivity.this, MapMonitor.class));
			}

		});
		vssp.vsspGetAccFlag();

		LinearLayout layoutAddDev = (LinearLayout) findViewById(R.id.lay02);
		layoutAddDev.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				bRefresh = 1;
				startActivity(new Intent(DevsActivity.this, AddDevActivity.class));
			}

		});

		LinearLayout layoutAlbum = (LinearLayout) findViewById(R.id.lay03);
		layoutAlbum.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				try {
						Intent it = new Intent(DevsActivity.this, ImageActivity.class);
						startActivity(it);
					
				} catch (Exception e) {
					showInfo("打开相册失败");
				}

			}

		});

		LinearLayout layoutMessages = (LinearLayout) findViewById(R.id.lay04);
		layoutMessages.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (RongIM.getInstance() != null) {
					RongIM.getInstance().startConversationList(DevsActivity.this);
				}
			}

		});

		LinearLayout layoutSettings = (LinearLayout) findViewById(R.id.lay05);
		layoutSettings.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(DevsActivity.this, SettingActivity.class));
			}
		});

		list = (RTPullListView) findViewById(R.id.expandableListView1);
		// The adapter holds the same list object as deviceList, so clear/add calls show up after
		// notifyDataSetChanged.
		mAdapter = new MyExpandableListAdapter(deviceList);
		list.setAdapter(mAdapter);
		list.setCacheColorHint(0);
		list.setSelector(new ColorDrawable(0));
		list.setGroupIndicator(null);

		list.setonRefreshListener(new RTPullListView.OnRefreshListener() {
			public void onRefresh() {
				update();
			}
		});
		
		// The handler is created on the UI thread, so adapter and list changes in handleMessage
		// run there.
		myHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case LOAD_SUCCESS:
					mAdapter.notifyDataSetChanged();//在ListView中更新数据
					list.setSelectionfoot();
					break;

				case LOAD_NEW_INFO:
					mAdapter.notifyDataSetChanged();
					list.onRefreshComplete();
					break;
				default:
					break;
				}
			}
		};
	
		if(deviceList==null || deviceList.size()==0){
			showInfo("您的设备列表为空,请关联设备");
		}

	}

	@Override
	protected void onDestroy() {

		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
		
		// This empties the application's shared list, not a copy.
		if (deviceList != null)
			deviceList.clear();
		
		
		super.onDestroy();

	}

	
	private void getDevices(int mode) {
		DeviceInfo[] list = vssp.vsspGetDevList(mode);
		if (list != null) {
			// A null result leaves the previous entries unchanged; only a non-null array replaces
			// them.
			deviceList.clear();
			for (int i = 0; i < list.length; i++) {
				deviceList.add(list[i]);
			}
			Log.d("dev", "count is " + list.length);
		}
	}
	
	public void update(){
		vssp.vsspDevListRefresh();
		getDevices(showMode);
		// LOAD_NEW_INFO also ends the pull-to-refresh state via onRefreshComplete.
		myHandler.sendEmptyMessage(LOAD_NEW_INFO);
	}

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences preference = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		if (preference.getBoolean("dev_list_mode", false)) {
			// A change of the list-mode preference since the last resume forces a reload in the
			// new mode.
			if (showMode == 0) {
				bRefresh =1;
				showMode = 1;
			}
		} else {
			if (showMode == 1) {
				bRefresh =1;
				showMode = 0;
			}
		}

		if (bRefresh > 0) {
			getDevices(showMode);
			myHandler.sendEmptyMessage(LOAD_NEW_INFO);

		}
		// Cleared after every resume so the next resume reloads only when something sets it again.
		bRefresh = 0;
		
		// Registered once and kept while paused; onDestroy is the only place that unregisters it.
		if(mBroadcastReceiver==null){
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("send_noread_message");//未读消息
			mBroadcastReceiver = new ChatBroadcastReceiver();
			registerReceiver(mBroadcastReceiver, intentFilter);
		}

		if (io.rong.imkit.RongIM.getInstance() != null) {
			setIcon(RongIM.getInstance().getTotalUnreadCount());
		}
	}

	private class ChatBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("send_noread_message")) {
				// A missing extra gives -1, which setIcon treats like zero unread messages.
				int numbermessage = intent.getIntExtra("rongCloud", -1);
				setIcon(numbermessage);
			}

			
		}
		
	}

	private void setIcon(int unreadCount) {
		ImageView im = (ImageView) findViewById(R.id.imageView3);
		// Only a positive count shows the unread icon.
		if (unreadCount > 0) {
			im.setImageResource(R.drawable.bt_new_havmsg);

		} else {
			im.setImageResource(R.drawable.bt_new_msg);
		}
	}

	
	private class MyExpandableListAdapter extends BaseExpandableListAdapter {

		private int selectedGroupPosition = -1;
		private int selectedChildPosition = -1;


		 public void SetList(List<DeviceInfo> data)
	        {
	            this.devs = data;
	        }

		private List<DeviceInfo> devs;

		MyExpandableListAdapter(List<DeviceInfo> devs) {
			this.devs = devs;
		}

		@Override
		public String getChild(int groupPosition, int childPosition) {
			// Past the last group this returns null; childPosition is used as given against the
			// Camera array.
			return groupPosition >= devs.size() ? null : devs
					.get(groupPosition).Camera[childPosition].name;
		}

		public void setSelectedPosition(int groupPosition, int childPosition) {
			selectedGroupPosition = groupPosition;
			selectedChildPosition = childPosition;

		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Single-channel devices report no children, so they never expand. For example,
			// VideoChns 4 gives 4 children, and 1 or 0 gives 0.
			return devs.get(groupPosition).VideoChns > 1 ? devs
					.get(groupPosition).VideoChns : 0;
		}

		public int dip2px(float dpValue) {
			final float scale = getResources().getDisplayMetrics().density;
			// Rounds to the nearest pixel, e.g. 9dp at density 1.5 gives 13.5 + 0.5 = 14.
			return (int) (dpValue * scale + 0.5f);
		}

		@Override
		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			final DeviceInfo dev = getGroup(groupPosition);
			if (dev == null)
				return null;

			// convertView is ignored, so a new row is built on every call.
			LinearLayout container = new LinearLayout(DevsActivity.this);
			container.setPadding(dip2px(48),dip2px(9), dip2px(10),dip2px(9));
			container.setGravity(Gravity.CENTER_VERTICAL);
			ImageView imgIndicator = new ImageView(DevsActivity.this);
			TextView textView = new TextView(DevsActivity.this);
			textView.setText(getChild(groupPosition, childPosition));
			textView.setPadding(dip2px(20), 0, 0, 0);
			imgIndicator.setBackgroundResource(R.drawable.cam);
			imgIndicator.setPadding(dip2px(8), dip2px(10), dip2px(8),dip2px(10));
			container.addView(imgIndicator);
			container.addView(textView);

			container.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					DeviceInfo dev = getGroup(groupPosition);
					Bundle bundle = new Bundle();
					bundle.putString("devId", dev.Id);
					// The channel sent is the camera's vid, not the child position.
					bundle.putInt("chn", dev.Camera[childPosition].vid);
					bundle.putInt("streamType", 1);					
					bundle.putString("name", dev.Camera[childPosition].name);
					bundle.putInt("type", dev.DevType);
					bundle.putInt("chnStart", dev.ChnStart);
					if(dev.Acc!=null)
			        	bundle.putString("acc", dev.Acc);
			        if(dev.Pwd!=null)
			        	bundle.putString("pwd", dev.Pwd);
			        if(dev.Addr!=null)
			        	bundle.putString("addr", dev.Addr);
			        bundle.putInt("port", dev.Port);
			        
					Intent it = new Intent(DevsActivity.this,
							DisplayActivity.class);
					it.putExtras(bundle);
					DevsActivity.this.startActivity(it);
					notifyDataSetChanged();
				}
			});
			return container;
		}

		@Override
		public DeviceInfo getGroup(int groupPosition) {
			return groupPosition >= devs.size() ? null : devs.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return devs.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			final DeviceInfo dev = getGroup(groupPosition);
			if (dev == null)
				return null;
			LinearLayout container = new LinearLayout(DevsActivity.this);
			container.setPadding(dip2px(20), dip2px(9), dip2px(10),
					dip2px(9));
			container.setGravity(Gravity.CENTER_VERTICAL);
			ImageView imgIndicator = new ImageView(DevsActivity.this);
			TextView textView = new TextView(DevsActivity.this);
			textView.setText(dev.Name);
			textView.setPadding(dip2px(20), 0, 0, 0);
			// A one-channel device opens the display directly with channel 1. Every other count,
			// including 0, toggles expansion instead.
			if (dev.VideoChns == 1) {
				container.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("devId", dev.Id);
						bundle.putInt("chn", 1);
						bundle.putInt("streamType", 1);
						bundle.putString("name", dev.Name);
						bundle.putInt("type", dev.DevType);
						bundle.putInt("chnStart", dev.ChnStart);
						if(dev.Acc!=null)
				        	bundle.putString("acc", dev.Acc);
				        if(dev.Pwd!=null)
				        	bundle.putString("pwd", dev.Pwd);
				        if(dev.Addr!=null)
				        	bundle.putString("addr", dev.Addr);
				        bundle.putInt("port", dev.Port);
				        
						Intent it = new Intent(DevsActivity.this,
								DisplayActivity.class);
						it.putExtras(bundle);
						DevsActivity.this.startActivity(it);
						notifyDataSetChanged();

					}
				});
			} else {
				container.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// expandGroup returns false when the group is already expanded, so a
						// second click collapses it.
						if (!list.expandGroup(groupPosition)) {
							list.collapseGroup(groupPosition);
						}
						notifyDataSetChanged();
					}
				});
			}
			// Multi-channel rows test DevState == 1, while single-channel rows count any positive
			// state as online.
			if (getChildrenCount(groupPosition) > 1) {
				if (dev.DevState == 1)
					imgIndicator.setBackgroundResource(R.drawable.dvr1);
				else
					imgIndicator.setBackgroundResource(R.drawable.dvr2);
			} else {
				if (dev.DevState > 0)
					imgIndicator.setBackgroundResource(R.drawable.device_online);
				else
					imgIndicator.setBackgroundResource(R.drawable.device_offline);
			}
			container.addView(imgIndicator);
			container.addView(textView);

			container.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					View menuView = getLayoutInflater().inflate(
							R.layout.pop_dev, null);
					final PopupWindow pop = new PopupWindow(menuView,
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					Button btn = (Button) menuView.findViewById(R.id.button1);
					btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							pop.dismiss();
							Intent it = new Intent(DevsActivity.this,
									ResetPwdActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("id", dev.Id);

							it.putExtras(bundle);
							DevsActivity.this.startActivity(it);
						}
					});
					Button btn1 = (Button) menuView.findViewById(R.id.button2);
					btn1.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							pop.dismiss();
							new AlertDialog.Builder(DevsActivity.this)
									.setTitle("确定不再关联此设备？")
									.setIcon(
											getResources().getDrawable(
													R.drawable.ic_launcher))
									.setPositiveButton(
											"确定",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													// A result of 0 means the delete succeeded. The list
													// is then emptied and reloaded, and the handler
													// redraws it.
													if (vssp.vsspDelDevice(dev.Id) == 0) {
														showInfo("操作成功");
														deviceList.clear();
														update();
													} else
														showInfo("操作失败");
												}

											})
									.setNegativeButton(
											"取消",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											}).show();
						}
					});

					pop.setOutsideTouchable(true);
					pop.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.btn_b));
					pop.setFocusable(true);
					// The offsets are in pixels relative to the pressed row.
					pop.showAsDropDown(v, 100, -80);
					// The long press is consumed, so lifting the finger does not also click the row.
					return true;
				}
			});
			return container;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		

	}


	public void showInfo(String msg) {
		// Shown centred on screen rather than at the default bottom position.
		Toast t = Toast.makeText(this.getBaseContext(), msg, Toast.LENGTH_SHORT);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();

	}
}
