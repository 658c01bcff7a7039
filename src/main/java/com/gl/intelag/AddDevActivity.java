/*
 * Lets the user link a camera-style device to the account, either by typing its serial or by
 * picking one from a Wi-Fi scan. The search button starts a spinner dialog and a background scan
 * thread. The thread collects access points whose SSID begins with "IPC-H-" and hands them to a
 * Handler on the UI thread, which refills the list the adapter shares. The shared counter setSt
 * stops the dialog's ticker thread once the scan ends. Picking a row fills the ID field, and the
 * row's button also opens WifiSetActivity for that SSID.
 */
package com.gl.intelag;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gl.qclt.VsspHd;
import com.gl.qclt.WifiOpt;
import com.gl.qclt.WifiSetActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AddDevActivity extends Activity {
	
	private EditText idEdit;   /////设备ID
	private EditText nameEdit; ////设备名称
	private EditText pwdEdit;   ////访问密码
	private List<ScanResult> wifiDevs;      ///扫描结果
	private ListView listView;
	private ListViewAdapter adapter;
	private WifiOpt wo;
	private ProgressDialog dialog;
	/**
	 * Progress counter shared by the scan thread and the ticker thread; setting it to 100 ends the
	 * ticker loop in createProgress.
	 */
	private AtomicInteger setSt=new AtomicInteger(0);
	Handler handler;
	private VsspHd vssp;
	
	/**
	 * Indexed by the adjusted vsspAddDevice result: 0 is the generic failure and 1 is success,
	 * which also closes the screen.
	 */
	private final static String[] rspString = {"关联失败",
		"关联设备成功,可在设备列表中长按进行设置",
		"设备未注册",
		"访问密码错误",
		"本账号不能关联该设备",
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_dev);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		vssp=new VsspHd();
		idEdit=(EditText)findViewById(R.id.editText1);
		SpannableString ss=new SpannableString("可搜索/扫描/或手动输入");
		// One 10dp span object is applied to all three hint strings below.
		AbsoluteSizeSpan ass=new AbsoluteSizeSpan(10,true);
		ss.setSpan(ass, 0, ss.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		idEdit.setHint(new SpannedString(ss));
		pwdEdit=(EditText)findViewById(R.id.editText2);
		SpannableString ss1=new SpannableString("访问设备的密码");
		ss1.setSpan(ass,0,ss1.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		pwdEdit.setHint(new SpannedString(ss1)); 
		nameEdit=(EditText)findViewById(R.id.editText3);
		SpannableString ss2=new SpannableString("可选设备名称");
		ss2.setSpan(ass,0,ss2.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		nameEdit.setHint(new SpannedString(ss2)); 
		wifiDevs=new ArrayList<ScanResult>();
		listView=(ListView)findViewById(R.id.listView1);
		adapter=new ListViewAdapter(wifiDevs);
		listView.setAdapter(adapter);
		listView.setDivider(null);
		
		Button btn=(Button)findViewById(R.id.button2);
		btn.setOnClickListener(new OnClickListener(){
            @Override
			public void onClick(View v) {
            	String idS=idEdit.getText().toString();
            	if(idS.isEmpty()) {
            		showInfo("请输入设备串号");
            		return;
            	}
            	///关联设备
            	String pwdS=pwdEdit.getText().toString();	
            	String name=nameEdit.getText().toString();
            	// The serial is upper-cased before it is sent, so typed lowercase IDs match.
            	int ret=vssp.vsspAddDevice(idS.toUpperCase(), name, pwdS);
            	// Shifts raw results 0..3 to indexes 1..4 and sends anything else to 0; for
            	// example a return of 2 shows rspString[3], and only a raw 0 reaches ret==1 and
            	// finishes.
            	if(ret<0 || ret>3) { 
            		ret=0; 
            	} else {
            		ret++;
            	}
            	showInfo(rspString[ret]);
            	if(ret==1) {
            		finish();
            	}
            }});
		
		Button btn1=(Button)findViewById(R.id.button1);
		btn1.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				update();
	}});
		
		Button btn2=(Button)findViewById(R.id.button3);
		btn2.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showInfo("暂不支持");
	}});
	}
	
	
	public void update() {
    	createProgress(0);
    	
    	///开始搜索
   	new Thread(){
			@Override
			public void run() {
				// Up to 15 scans about one second apart, so the search gives up after roughly 15
				// seconds.
				int tries=0;
				wo=new WifiOpt(AddDevActivity.this);
				List<ScanResult> found=null; // handed to the UI thread, which shows it
				while(tries++<15) {
				try {
					sleep(1000);
					List<ScanResult> res=wo.scan();  ///扫描wifi
				    if(res!=null) {
				    	// Rebuilt on every scan that returns results, so only the latest non-null
				    	// scan is kept.
				    	found=new ArrayList<ScanResult>();
				    	for (int i = 0; i < res.size(); i++){
				    		ScanResult sc=res.get(i);
				    		Log.d("wifi",sc.SSID);
				    		// Needs more than 7 characters so that substring(6) in the adapter
				    		// leaves at least two characters after the prefix.
				    		if(sc.SSID.length()>7 && sc.SSID.substring(0,6).equals("IPC-H-")) found.add(sc);
				    	}
				    }
				    // When this scan returned null, the decision falls back to the list already on
				    // screen.
				    if((found!=null ? found : wifiDevs).size()>0) break;
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
				}
				// Stops the progress ticker before the result is posted.
				setSt.set(100);
				// found is still null when every scan returned null; the handler then keeps the
				// old list.
				handler.sendMessage(handler.obtainMessage(0, found));
			}
		}.start();
		
		handler= new Handler(){
			@Override
		    public void handleMessage(Message msg) {
				// Clears and refills the list in place because the adapter holds the same list
				// object.
				if(msg.obj!=null) {
					wifiDevs.clear();
					wifiDevs.addAll((List<ScanResult>)msg.obj);
				}
				// Clears the highlighted row, since its old position may point at a different
				// device.
				adapter.Refresh();
				adapter.notifyDataSetChanged();
				dialog.dismiss();
				if(wifiDevs.size()<=0) {
					showInfo("未搜索到设备,可手动输入设备串号关联");
				}
			}
		};
	}

	public void createProgress(int mode) { 
		// Reset before the ticker starts; otherwise a value of 100 left from the last search would
		// end the loop at once.
		setSt.set(0);
	    dialog = new ProgressDialog(this); 
	    dialog.setProgress(100);
	    dialog.setTitle("搜索中,请等待...");
	    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    dialog.setMessage("提示: 只能搜索新设备或复位后未配置过的WIFI设备");
	    dialog.show();
	    new Thread() {
			public void run() {
					// Ticks once a second up to 100, which is about 100 seconds at most; the scan
					// thread usually ends it earlier by setting 100.
					while(setSt.getAndIncrement()<100) {
				        try {
				        	dialog.setProgress(setSt.get());
							sleep(1000);
						} catch (InterruptedException e) {
							dialog.cancel();
						}
					}
			}
		}.start();
	}
	
	/**
	 * Passes only the SSID, under the key "ssid", to the Wi-Fi setup screen.
	 */
	public void connectDev(ScanResult dev) {

		Intent it=new Intent(this,WifiSetActivity.class);
		Bundle bundle=new Bundle();
		bundle.putString("ssid",dev.SSID);
		it.putExtras(bundle);
		startActivity(it);
	}
	private class ListViewAdapter extends BaseAdapter {
		
		
		/**
		 * Position of the highlighted row; -1 means none.
		 */
		int selected=-1;
		
		public void Refresh()
		{
			selected=-1;
		}
		
		public ListViewAdapter(List<ScanResult> results) {
			// Keeps a reference to the activity's list, not a copy, so changes made by the handler
			// show up after notifyDataSetChanged.
			scanResults=results;
		}
	
		List<ScanResult> scanResults;
		
		@Override
		public int getCount() {
			return scanResults.size();
		}
		@Override
		public  ScanResult getItem(int position) {
			return scanResults.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public int dip2px(float dpValue) {
	        // Rounds to the nearest pixel: at density 1.5, 22dp gives 22*1.5+0.5 = 33.5, which
	        // becomes 33px.
	        final float scale = getResources().getDisplayMetrics().density;
	        return (int) (dpValue * scale + 0.5f);
	    }
	   
		
	
		
		////设置wifi 设备
		
		
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
	         // A new row is built on every call and convertView is not reused.
	         LinearLayout container=new LinearLayout(AddDevActivity.this);
	         container.setPadding(dip2px(22), dip2px(10), dip2px(10), dip2px(10));
	         container.setGravity(Gravity.CENTER_VERTICAL);
	         ScanResult dev=getItem(position);
	         
		       ImageView imgIndicator = new ImageView(AddDevActivity.this);
		       imgIndicator.setBackgroundResource(R.drawable.wifi);
		       imgIndicator.setPadding(dip2px(10), dip2px(10), dip2px(8), dip2px(10));
		       container.addView(imgIndicator);
		       
		       TextView textView=new TextView(AddDevActivity.this);
		       // Drops the 6-character "IPC-H-" prefix, so "IPC-H-AB12" is shown as "AB12".
		       textView.setText(dev.SSID.substring(6));
		       textView.setPadding(dip2px(20), dip2px(4),0, 0);
		       textView.setLayoutParams(new LinearLayout.LayoutParams(dip2px(208), LayoutParams.MATCH_PARENT));	       
		       container.addView(textView);
		       Button btn=new Button(AddDevActivity.this);
		       btn.setBackgroundResource(R.drawable.wifiset);
		       btn.setPadding(0, dip2px(6), 0, 0);
		       btn.setLayoutParams(new LinearLayout.LayoutParams(dip2px(28), dip2px(28)));
		       btn.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
				        case MotionEvent.ACTION_DOWN:
				        	v.setBackgroundResource(R.drawable.wifiset1);
				            // Returning true on down is what lets this listener receive the
				            // matching ACTION_UP.
				            return true;
				        // Releasing does the same as a row tap, and then also opens Wi-Fi setup
				        // for this device.
				        case MotionEvent.ACTION_UP:
				        	v.setBackgroundResource(R.drawable.wifiset);
				        	selected=position;
				        	ScanResult dev=getItem(position);
				        	idEdit.setText(dev.SSID.substring(6));
				        	notifyDataSetChanged();
				        	connectDev(dev);
				            return true;
				        default:
				            return false;
				      }
					}});
		       container.addView(btn);
		       if(selected==position) {
		       container.setBackgroundColor(Color.parseColor("#e0e0e0"));
		       } else {
		    	   container.setBackgroundColor(getResources().getColor(android.R.color.background_light));
		       }
		       container.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						// A row tap only selects the device and fills the ID field; it does not
						// open setup.
						selected=position;
						ScanResult dev=getItem(position);
						idEdit.setText(dev.SSID.substring(6));
						notifyDataSetChanged();
				}});
		       
		        return container;
		}
	}
	
	private void showInfo(String msg) {
		// Short toast centred on screen, used for every status message here.
		Toast t=Toast.makeText(getBaseContext(),msg,Toast.LENGTH_SHORT);
		t.setGravity(Gravity.CENTER,0, 0);
		t.show();
	}
}
