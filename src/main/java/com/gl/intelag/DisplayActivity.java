/*
 * Plays a live video stream from one channel of a device and gives the user controls for it:
 * pan/tilt/zoom, snapshot, recording, listening and push-to-talk, and stream quality. onCreate
 * reads the device id, channel, stream type and name from the intent extras and renders through
 * GLFrameRenderer when OpenGL ES 2.0 is available, otherwise through the layout's SurfaceView. It
 * then fills a CALL_INFO and hands it to a DataHd session. Session-state callbacks and a
 * one-second Timer both post to a main-thread Handler, which refreshes the status text or rebuilds
 * the session after a connection error. The fields dh, call and talker are shared by every
 * listener; stop() releases them, and jumptonext reuses the same setup to switch channels.
 */
package com.gl.intelag;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gl.qclt.CALL_INFO;
import com.gl.qclt.DataHd;
import com.gl.qclt.DeviceInfo;
import com.gl.qclt.GLFrameRenderer;
import com.gl.qclt.GLFrameSurface;
import com.gl.qclt.OnCallState;
import com.gl.qclt.Talker;
import com.gl.qclt.VsspHd;

import java.util.Timer;
import java.util.TimerTask;

public class DisplayActivity extends Activity {
	private VsspHd vssp;
	private String devId;
	private int chn;
	private int streamType;
	/**
	 * Session handle for the current call. It is replaced on reconnect and in jumptonext, and set
	 * to null by stop(), so most listeners check it for null before use.
	 */
	private DataHd dh;
	private TextView infoText;
	private LinearLayout lInfo;
	private String[] stateMode;
	private String[] linkMode;
	private String[] streamTypes;
	private GLFrameSurface mGLSurface;
	private GLFrameRenderer mGLFRenderer=null;
	private SurfaceView displayView;
	private ProgressBar pb=null;
	private LinearLayout lTitle;
	private LinearLayout lPtz;
	private LinearLayout lTalker;
	private TextView tTitle;
	/**
	 * Shared with DataHd. The handler reads CallState, playState, octet, encSt and LinkMode back
	 * from it every tick.
	 */
	private CALL_INFO call;
	private long vsspCall=0;
	/**
	 * Assigned only at the end of onCreate, after the first dh.call. That is why the onCreate
	 * state callback checks it for null before posting.
	 */
	public Handler handler 	;
	public int octetSt;
	public int octet;
	private Timer timer;
	public static final int MENU_START_ID = Menu.FIRST;
	public static final int MENU_STOP_ID = Menu.FIRST + 1;
	public static final int MENU_EXIT_ID = Menu.FIRST + 2;
	/**
	 * 0 means portrait with the controls showing; 1 means landscape fullscreen, where touches on
	 * the video steer the camera.
	 */
	public int screenMode = 0;
	/**
	 * 1 while device audio is playing. The phone button toggles it, and talk(0) and onPhoneClick1
	 * reset it to 0.
	 */
	private int audioSt=0;
	private int muteSt=0;
	private int recSt=0;
	/**
	 * Index into streamTypes for the status line, set by the quality buttons to 0, 1 or 2. It can
	 * differ from streamType, which is what the session actually requests.
	 */
	private int StreamMode=1;
	private LinearLayout lButtons;
	private ImageView ImgJiami;
	private ImageButton sdBtn,hdBtn,lcBtn;
	private String devName;
	private Talker talker=null;
	private ImageButton btnTalker;
	private float posX, posY;
	private int setstatus=0;
	private int usertype=1;
	private int wvheight=1;
	/**
	 * Passed as the fourth argument of every vsspCtrlPtz call, from both the on-screen buttons and
	 * the landscape touch control.
	 */
	private static final int ptzSpeed = 4;
	/**
	 * Codes for the handler. Call-state callbacks post their raw state as the message code, and
	 * talker callbacks post 65536 plus the state; the handler has cases only for these two codes
	 * and 10686.
	 */
	private static final int  UPDATE_TEXT  =  0x1000;
	private static final int  UPDATE_PROGRESS  =  0x1001;
	

	// color matrices for focused and unfocused PTZ buttons
	private static final float[] BT_SELECTED = new float[] { 
		1, 0, 0, 0, 0, 
		0, 1, 0, 0, 0, 
		0, 0, 1, 0, 0,
		0, 0, 0, 1, 0 };

	/**
	 * Doubles each RGB channel and adds 2, leaving alpha as it is. A channel value of 100 becomes
	 * 202, and 200 clamps to 255. BT_SELECTED is the identity, so it restores the drawable's own
	 * colours.
	 */
	private static final float[] BT_NOT_SELECTED = new float[] { 
		2, 0, 0, 0, 2,
		0, 2, 0, 0, 2,
		0, 0, 2, 0, 2,
		0, 0, 0, 1, 0 };

	
	
	/**
	 * reqGlEsVersion holds the major version in the upper 16 bits and the minor in the lower 16.
	 * 0x20000 is 2.0, so a 3.0 device (0x30000) also passes.
	 */
	public static  boolean detectOpenGLES20(Context cxt) {  
		ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);  
		ConfigurationInfo info = am.getDeviceConfigurationInfo();  
		return (info.reqGlEsVersion >= 0x20000);
	} 

	private LinearLayout lpe2;
	private LinearLayout InfoAndNext;
	private WebView myWebView;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// In portrait the event is consumed without sending any PTZ command.
		int action = ev.getAction();
		if (screenMode == 0) return true;
		float x = ev.getX();
		float y = ev.getY();
		int pos = 0;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			Display mDisplay = getWindowManager().getDefaultDisplay();
			int sW = mDisplay.getWidth();
			int sH = mDisplay.getHeight();

			// Moves the origin to the screen centre. The quadrant test then compares |x| with |y|
			// to pick the dominant axis.
			x -= (sW / 2);
			y -= (sH / 2);

			// pick the PTZ direction from the quadrant relative to the screen center
			if (x < 0) {
				if (y < 0) {
					// Example on a 1920x1080 screen: a touch at (100, 540) gives x=-860, y=0, so
					// this branch is skipped and x < -y yields 3 (left). A touch at (960, 100)
					// gives x=0, y=-440 and yields 1 (up). The codes match the button tags: 1 up,
					// 2 down, 3 left, 4 right.
					if (x < y) {
						pos = 3;
					} else {
						pos = 1;
					}
				} else {
					if (x < -y) {
						pos = 3;
					} else {
						pos = 2;
					}
				}

			} else {
				if (y > 0) {
					if (x < y) {
						pos = 2;
					} else {
						pos = 4;
					}
				} else {
					if (x < -y) {
						pos = 1;
					} else {
						pos = 4;
					}
				}
			}

			posX = ev.getX();
			posY = ev.getY();
			
			dh.vsspCtrlPtz(call.call, pos, 0, ptzSpeed);
			break;
		// On release the stop flag 1 is always sent with code 3, whatever direction was started on
		// the press.
		case MotionEvent.ACTION_UP:
			pos = 3;
			dh.vsspCtrlPtz(call.call, pos, 1, ptzSpeed);
			break;

		}

		return true;
	}


	/**
	 * Switches the window between landscape fullscreen, with the title and PTZ bars hidden, and
	 * portrait with them shown. It then tells the session the new render area through SetSize,
	 * with mode 1 for the display size and 0 for the view size. On the GL path displayView is
	 * never assigned, so the portrait SetSize call is skipped there.
	 */
	private void onScreenChange() {
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			screenMode = 1;
			if (lTitle != null) {
				lTitle.setVisibility(View.GONE);
				lPtz.setVisibility(View.GONE);
			}
			// Both the attribute flag and the no-limits flag are set in landscape and cleared in
			// portrait, so the two branches must stay symmetric.
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(params);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			Display mDisplay = getWindowManager().getDefaultDisplay();
			if (dh!=null) dh.SetSize(1, mDisplay.getWidth(),
					mDisplay.getHeight());
		} else {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(params);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			if (lTitle != null) {
				lTitle.setVisibility(View.VISIBLE);
				lPtz.setVisibility(View.VISIBLE);
			}
			if (dh != null && displayView != null)
				dh.SetSize(0, displayView.getWidth(), displayView.getHeight());
			screenMode = 0;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Re-applies window flags and render size for the new orientation before the base class
		// handles the change.
		onScreenChange();
		super.onConfigurationChanged(newConfig);
	}

	public void CreateChildren1() {

	}
	
	/**
	 * Switches to another channel of the same device. devName is set before the 10686 message is
	 * posted so the handler shows the new name. stop() then cancels the timer, ends any talker and
	 * closes the session, and a new CALL_INFO, DataHd and Timer are built exactly as in onCreate,
	 * keeping devId and streamType.
	 */
	public  void jumptonext(int nextChn,String nextName){
		this.devName=nextName;
		Message msg = new Message();
		msg.what = 10686;
		this.handler.sendMessage(msg);
		this.stop();
		this.chn=nextChn;
		call = new CALL_INFO();
		if (mGLFRenderer != null) {
			call.Data = mGLFRenderer;
			call.displayType = 1;
			if (displayView != null)
				displayView.setVisibility(View.GONE);
		} else {
			call.Data = displayView;
			call.displayType = 0;
		}

		call.cxt = this;
		call.SetOnCallState(new OnCallState() {
			@Override
			public void OnState(int st) {
				handler.sendEmptyMessage(st);
			}
		});

		// The shorter screen side becomes the width and the longer side minus 432 becomes the
		// height. On a 1080x1920 portrait screen, or 1920x1080 landscape, both give SurfaceWidth
		// 1080 and SurfaceHeight 1488.
		int w = getWindowManager().getDefaultDisplay().getWidth();
		int objectH = 432;

		if (w > getWindowManager().getDefaultDisplay().getHeight()) {
			w = getWindowManager().getDefaultDisplay().getHeight();
			call.SurfaceHeight = getWindowManager().getDefaultDisplay()
					.getWidth()
					- objectH;
		} else {
			call.SurfaceHeight = getWindowManager().getDefaultDisplay()
					.getHeight()
					- objectH;
		}

		call.devId = devId;
		call.stream = streamType;
		call.vId = chn;
		call.media = 2;
		call.SurfaceWidth = w;
		call.playState = 1;
		dh = new DataHd(this);

		if (dh != null) {
			try {
				dh.call(call);
			} catch (Exception e) {
				call.CallState = 2000; // 连接错误: the timer's next tick reconnects
			}

		} else {
			Log.v("call", "new DataHd failed");
		}
		MyTask task = new MyTask();
		timer = new Timer();
		// A new Timer is needed because stop() cancelled and discarded the old one. It posts
		// UPDATE_TEXT at once and then every second.
		timer.schedule(task, 0, 1000);
	}
	
	/**
	 * Creates the listeners first, then either builds the whole control layout in code (GL path,
	 * where the content view is the GL surface) or binds the views of the XML layout. It ends with
	 * shared styling and the push-to-talk panel that both paths use.
	 */
	public void CreateChildren() {
		// Each PTZ button's tag is its command code: 1 up, 2 down, 3 left, 4 right, 10 and 11 for
		// the zoom buttons. A press sends the code with flag 0 and a release sends the same code
		// with flag 1.
		OnTouchListener onPtzTouch = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				boolean ret = false;
				Integer tag = (Integer) v.getTag();
				int pos;
		
					switch (e.getAction()) {
					case MotionEvent.ACTION_DOWN:
						pos = tag.intValue();
						dh.vsspCtrlPtz(call.call, pos, 0, ptzSpeed);	
						ret = true;
						break;
					case MotionEvent.ACTION_UP:
						// Restores the normal background on release.
						v.setBackgroundResource(R.drawable.btn_b);
						pos = tag.intValue();
						dh.vsspCtrlPtz(call.call, pos, 1, ptzSpeed);	
						ret = true;
						break;
					}
				
				return ret;
			}
		};

		OnFocusChangeListener onPtzFocus = new OnFocusChangeListener (){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Integer tag = (Integer) v.getTag();
				// Only views tagged below 1000 are recoloured, so btnTalker, tagged 1000, is
				// excluded.
				if (tag.intValue() < 1000) {
					if (hasFocus) {
						v.getBackground().setColorFilter(new ColorMatrixColorFilter(BT_SELECTED));
						v.setBackgroundDrawable(v.getBackground());
					} else {
						v.getBackground().setColorFilter(new ColorMatrixColorFilter(BT_NOT_SELECTED));
						v.setBackgroundDrawable(v.getBackground());
					} 

				}

			}

		};

		// Shows the pressed icon on touch down and restores it on release. It then saves a
		// snapshot to the name from BuildFileName(1) and toasts the path; a null name skips the
		// capture.
		OnTouchListener OnSnapClick = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret=false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.snap_g));
					ret=true;
					break;
				case MotionEvent.ACTION_UP:
					((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.snap));
					
					if (dh==null) return true;
					
					
					String fileName=dh.BuildFileName(1);
					if (fileName==null) return true;
					
					dh.CapPicture(fileName);
					
					Toast.makeText(v.getContext(), getString(R.string.file_save_to)+fileName, Toast.LENGTH_SHORT).show();
					
					ret=true;
					
					break;
				}
				return ret;
			}
		};
		
		// Toggles device audio. Turning it off first calls talk(0), which ends any talker and also
		// stops audio. switchTalker then shows the talk panel while audio is on and hides it
		// otherwise.
		OnClickListener onPhoneClick=new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dh==null) return;
				
				if (audioSt==0){
					audioSt=1;
					dh.startAudio();
					((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.phone_1g));
				} else{
					audioSt=0;
					talk(0);
					dh.stopAudio();
					((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.phone_1));
				}
				
				switchTalker(audioSt);
			}
		};
		
		// Push-to-talk. Press starts a Talker if none is running and calls talkStSet(0); release
		// calls talkStSet(1). Both calls do nothing while the talker is absent.
		OnTouchListener OnTalkTouch = new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret=false;

				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.mic_g));
					talk(1);
					talkStSet(0);
					ret=true;
					break;
				case MotionEvent.ACTION_UP:
					((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.mic));
					talkStSet(1);
					ret=true;
					break;
				}
				return ret;
			}
		};
		
		// Toggles a Talker and device audio together, keeping audioSt and the icon in step with
		// whether a talker exists.
		OnClickListener onPhoneClick1=new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (talker!=null){
					talker.Stop();
					talker=null;
					if (dh!=null){
						audioSt=0;
						dh.stopAudio();
						((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.phone_1));
					}
				} else {
					if (dh==null) return;
					
					talker=new Talker(getBaseContext(),new OnCallState() {
						@Override
						public void OnState(int st) {
							handler.sendEmptyMessage(65536+st);
						}
					});
					talker.Start(devId);
					audioSt=1;
					dh.startAudio();
					((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.phone_1g));
				}
			}
		};
		
		// talk(-1) ends the talker but, unlike talk(0), leaves device audio and audioSt as they
		// are.
		OnClickListener onTalkCloseClick=new OnClickListener() {
			@Override
			public void onClick(View v) {
				talk(-1);
				switchTalker(0);
			}
		};
		
		OnClickListener onVolumeClick=new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AudioManager am=(AudioManager) getSystemService(AUDIO_SERVICE);
				// Raises the music stream one step and shows the system volume UI.
				am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			}
		
		};
		
		OnClickListener OnQCClick=new OnClickListener() {
			@Override
			public void onClick(View v) {
				Integer tag = (Integer) v.getTag();
				// Only tag 0 changes n. Tags 1 and 2 both request stream 1 and differ only in
				// StreamMode and the highlighted icon. For example, with streamType 1, tapping tag
				// 2 changes the label without a recall; tapping tag 0 sets streamType 0 and
				// recalls.
				byte n=1;
				switch(tag){
				case 0:
					n=0;
					StreamMode=0;
					hdBtn.setImageDrawable(getResources().getDrawable(R.drawable.hd));
					sdBtn.setImageDrawable(getResources().getDrawable(R.drawable.sdn));
					lcBtn.setImageDrawable(getResources().getDrawable(R.drawable.liuchangn));
					break;
				case 1:
					StreamMode=1;
					hdBtn.setImageDrawable(getResources().getDrawable(R.drawable.hdn));
					sdBtn.setImageDrawable(getResources().getDrawable(R.drawable.sd));
					lcBtn.setImageDrawable(getResources().getDrawable(R.drawable.liuchangn));
					break;
				case 2:
					StreamMode=2;
					hdBtn.setImageDrawable(getResources().getDrawable(R.drawable.hdn));
					sdBtn.setImageDrawable(getResources().getDrawable(R.drawable.sdn));
					lcBtn.setImageDrawable(getResources().getDrawable(R.drawable.liuchang));	
					break;
				default:
					break;
				}
				
				if (n!=streamType){
					streamType=n;
					call.stream=streamType;
					dh.recall();
				}
			}
		};
		
		// A second tap stops recording. Starting only marks recSt and swaps the icon when
		// RecordFile returns 0, so a failed start leaves the button ready to retry.
		OnClickListener OnRecClick=new OnClickListener() {
			@Override
			public void onClick(View v) {
				int ret;
				if (dh==null) return;
				
				if (recSt==1){
					recSt=0;
					dh.StopRecord();
					((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.rec));
					return;
				}
				
				String fileName=dh.BuildFileName(0);
				if (fileName==null) return;

				ret=dh.RecordFile(fileName);

				if (ret==0) {
					recSt=1;
					((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.rec_g));
				}
			}
		};
		
		OnClickListener OnReturnClick=new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		
		OnClickListener OnNextClick=new OnClickListener() {
			
			@Override
			public void onClick(View v) {
                                ShowChoice();
			}
		};
		
		OnClickListener OnCloseClick = new OnClickListener() {
			@Override
			public void onClick(View v) {	
				// Asks for confirmation before calling exit() on the application object;
				// cancelling does nothing.
				new AlertDialog.Builder(DisplayActivity.this)
				.setTitle(getString(R.string.close_q))
				.setIcon(getResources().getDrawable(R.drawable.ic_launcher))
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((qclt) getApplication()).exit();
					}
				})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {						
					}
				})
				.show();
			}	
		};
		
		// The GL path has the GL surface as its content view, so the title, buttons and PTZ bars
		// are built here in code and layered on top of it.
		if (mGLFRenderer!=null){
			lTitle = new LinearLayout(this);
			lTitle.setOrientation(LinearLayout.VERTICAL);
			lTitle.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);

			/* TITLE BAR*/
			LinearLayout ll=new LinearLayout(this);
			// dip2px keeps bar heights the same physical size across screen densities.
			ll.setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dip2px(this, 48.0f)));
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setBackgroundColor(getResources().getColor(R.color.color_title));
			
			ImageButton btn=new ImageButton(this);
			btn.setBackgroundColor(getResources().getColor(R.color.color_title));
			btn.setImageDrawable(getResources().getDrawable(R.drawable.back));
			btn.setLayoutParams(new LayoutParams(dip2px(this, 22.0f),LinearLayout.LayoutParams.MATCH_PARENT,0.08f));
			btn.setOnClickListener(OnReturnClick);
			ll.addView(btn);
			
			tTitle=new TextView(this);			
			tTitle.setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT,0.9f));			
			ll.addView(tTitle);
			
			lTitle.addView(ll);
			
			/* Button Layout*/
			lButtons = new LinearLayout(this);
			lButtons.setOrientation(LinearLayout.HORIZONTAL);
			lButtons.setGravity(Gravity.FILL);
			lButtons.setBackgroundColor(getResources().getColor(R.color.color_body));
			lButtons.setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dip2px(this, 84.0f)));
			
			ImageButton btn1 = new ImageButton(this);
			btn1.setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT,1.0f));
			btn1.setBackgroundColor(getResources().getColor(R.color.color_body));
			btn1.setImageDrawable(getResources().getDrawable(R.drawable.snap));
			btn1.setOnTouchListener(OnSnapClick);
			lButtons.addView(btn1);
			
			
			ImageButton btn2 = new ImageButton(this);
			btn2.setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT,1.0f));
			btn2.setBackgroundColor(getResources().getColor(R.color.color_body));
			btn2.setImageDrawable(getResources().getDrawable(R.drawable.phone_1));
			btn2.setOnClickListener(onPhoneClick);
		
			
			lButtons.addView(btn2);
			
			ImageButton btn3 = new ImageButton(this);
			btn3.setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT,1.0f));
			btn3.setBackgroundColor(getResources().getColor(R.color.color_body));
			btn3.setImageDrawable(getResources().getDrawable(R.drawable.rec));
			btn3.setOnClickListener(OnRecClick);
			
			lButtons.addView(btn3);
			
			lTitle.addView(lButtons);		

			/*QC Button*/
			LinearLayout ll1 = new LinearLayout(this);
			ll1.setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dip2px(this, 36.0f)));
			ll1.setOrientation(LinearLayout.HORIZONTAL);
			
			sdBtn=new ImageButton(this);
			sdBtn.setBackgroundColor(Color.BLACK);
			sdBtn.setImageDrawable(getResources().getDrawable(R.drawable.sd));
			sdBtn.setLayoutParams(new LayoutParams(dip2px(this, 54.0f),LinearLayout.LayoutParams.MATCH_PARENT));
			sdBtn.setOnClickListener(OnQCClick);
			// These tags are the switch cases of OnQCClick: sdBtn 1, hdBtn 0, lcBtn 2.
			sdBtn.setTag(1);
			ll1.addView(sdBtn);
			
			hdBtn=new ImageButton(this);
			hdBtn.setBackgroundColor(Color.BLACK);
			hdBtn.setImageDrawable(getResources().getDrawable(R.drawable.hdn));
			hdBtn.setLayoutParams(new LayoutParams(dip2px(this, 54.0f),LinearLayout.LayoutParams.MATCH_PARENT));
			hdBtn.setOnClickListener(OnQCClick);
			hdBtn.setTag(0);
			ll1.addView(hdBtn);
			
			lcBtn=new ImageButton(this);
			lcBtn.setBackgroundColor(Color.BLACK);
			lcBtn.setImageDrawable(getResources().getDrawable(R.drawable.liuchangn));
			lcBtn.setLayoutParams(new LayoutParams(dip2px(this, 54.0f),LinearLayout.LayoutParams.MATCH_PARENT));
			lcBtn.setOnClickListener(OnQCClick);
			lcBtn.setTag(2);
			ll1.addView(lcBtn);

			ImgJiami=new ImageView(this);
			ImgJiami.setImageDrawable(getResources().getDrawable(R.drawable.jiamsp));
			ImgJiami.setLayoutParams(new LayoutParams(dip2px(this, 80.0f),LinearLayout.LayoutParams.MATCH_PARENT));
			// Hidden until the handler sees call.encSt == 2.
			ImgJiami.setVisibility(View.GONE);
			ll1.addView(ImgJiami);

			lTitle.addView(ll1);
			
			// The progress bar is centered over the whole content frame and hidden on
			// UPDATE_PROGRESS.
			FrameLayout rootContainer = (FrameLayout) findViewById(android.R.id.content); 
			FrameLayout.LayoutParams lp1 =   
					new   FrameLayout.LayoutParams(   
							ViewGroup.LayoutParams.WRAP_CONTENT,   
							ViewGroup.LayoutParams.WRAP_CONTENT);   
			lp1.gravity=Gravity.CENTER;
			pb=new ProgressBar(this);
			pb.setLayoutParams(lp1);
			rootContainer.addView(pb);


			// PTZ BUTTON
			lPtz = new LinearLayout(this);
			lPtz.setOrientation(LinearLayout.VERTICAL);
			lPtz.setGravity(Gravity.BOTTOM |Gravity.CENTER_HORIZONTAL);

			/*信息区域*/

			InfoAndNext=new LinearLayout(this);
			InfoAndNext.setOrientation(LinearLayout.HORIZONTAL);
			InfoAndNext.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
			InfoAndNext.setBackgroundResource(R.drawable.btn_b);

			this.lInfo = new LinearLayout(this);
			this.lInfo.setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT,1.0f));

			this.lInfo.setOrientation(LinearLayout.VERTICAL);
			this.lInfo.setGravity(Gravity.TOP |Gravity.CENTER_HORIZONTAL);
			this.infoText = new TextView(this);
			this.lInfo.addView(this.infoText);			
			InfoAndNext.addView(lInfo);
			
			ImageButton btn4=new ImageButton(this);
			btn4.setImageDrawable(getResources().getDrawable(R.drawable.nextv));
			btn4.setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,dip2px(this, 48.0f),1.0f));
			btn4.setBackgroundResource(R.drawable.btn_b);
			btn4.setOnClickListener(OnNextClick);
			
			InfoAndNext.addView(btn4);

			this.lPtz.addView(InfoAndNext);


			/*PTZ*/
			LinearLayout lPtz1 = new LinearLayout(this);
			lPtz1.setOrientation(LinearLayout.HORIZONTAL);

			lPtz1.setGravity(Gravity.BOTTOM |Gravity.CENTER_HORIZONTAL);
			lPtz1.setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,DisplayActivity.this.dip2px(
					DisplayActivity.this, 48.0f)));
			lPtz1.setBackgroundColor(Color.parseColor("#f0f0f0"));

			ImageButton btn5 = new ImageButton(this);
			btn5.setImageDrawable(this.getResources().getDrawable(
					R.drawable.left));
			btn5.setLayoutParams(new LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.MATCH_PARENT,1.0f));
			btn5.setBackgroundResource(R.drawable.btn_b);
			// The tag is the PTZ code that onPtzTouch sends, so changing a tag changes the
			// command.
			btn5.setTag(3);
			btn5.setOnTouchListener(onPtzTouch);
			btn5.setOnFocusChangeListener(onPtzFocus);
			lPtz1.addView(btn5);
	
	
			ImageButton btn6 = new ImageButton(this);
			btn6.setImageDrawable(this.getResources().getDrawable(
					R.drawable.right));
			btn6.setLayoutParams(new LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.MATCH_PARENT,1.0f));
			btn6.setBackgroundResource(R.drawable.btn_b);
			btn6.setTag(4);
			btn6.setOnTouchListener(onPtzTouch);
			btn6.setOnFocusChangeListener(onPtzFocus);
			lPtz1.addView(btn6);
	
			ImageButton btn7 = new ImageButton(this);
			btn7.setImageDrawable(this.getResources().getDrawable(
					R.drawable.up));
			btn7.setLayoutParams(new LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.MATCH_PARENT,1.0f));
			btn7.setBackgroundResource(R.drawable.btn_b);
			btn7.setTag(1);
			btn7.setOnTouchListener(onPtzTouch);
			btn7.setOnFocusChangeListener(onPtzFocus);
			lPtz1.addView(btn7);
	
	
			ImageButton btn8 = new ImageButton(this);
			btn8.setImageDrawable(this.getResources().getDrawable(
					R.drawable.down));
			btn8.setLayoutParams(new LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.MATCH_PARENT,1.0f));
			btn8.setBackgroundResource(R.drawable.btn_b);
			btn8.setTag(2);
			btn8.setOnTouchListener(onPtzTouch);
			btn8.setOnFocusChangeListener(onPtzFocus);
			lPtz1.addView(btn8);
	
	
			ImageButton btn9 = new ImageButton(this);
			btn9.setImageDrawable(this.getResources().getDrawable(
					R.drawable.zoomout));
			btn9.setLayoutParams(new LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.MATCH_PARENT,1.0f));
			btn9.setBackgroundResource(R.drawable.btn_b);
			btn9.setTag(11);
			btn9.setOnTouchListener(onPtzTouch);
			btn9.setOnFocusChangeListener(onPtzFocus);
			lPtz1.addView(btn9);
	
			ImageButton btn10 = new ImageButton(this);
			btn10.setImageDrawable(this.getResources().getDrawable(
					R.drawable.zoomin));
			btn10.setLayoutParams(new LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.MATCH_PARENT,1.0f));
			
			btn10.setBackgroundResource(R.drawable.btn_b);
			btn10.setTag(10);
			btn10.setOnTouchListener(onPtzTouch);
			btn10.setOnFocusChangeListener(onPtzFocus);
			lPtz1.addView(btn10);
	
			lPtz.addView(lPtz1);
			// Both bars fill the window. lTitle's top gravity and lPtz's bottom gravity keep the
			// controls at the edges, with the video between them.
			addContentView(lTitle, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			addContentView(lPtz, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));

		} else {
			// XML path. The buttons are bound only if imageButton1 exists in the inflated layout.
			lPtz = (LinearLayout) findViewById(R.id.linearPtz);
			lTitle = (LinearLayout) findViewById(R.id.myTitleBarLayout);
			displayView = (SurfaceView) findViewById(R.id.surfaceView1);
			tTitle = (TextView) findViewById(R.id.myTitleBarTextView);

			lInfo = (LinearLayout) findViewById(R.id.linearLayout2);
			infoText = (TextView) findViewById(R.id.textView8);
			ImageButton btn = (ImageButton) findViewById(R.id.imageButton1);
			if (btn != null) {
				ImgJiami=(ImageView) findViewById(R.id.imageView1);
				ImgJiami.setVisibility(View.GONE);
				
				btn.setTag(3);
				btn.setOnTouchListener(onPtzTouch);
				btn.setOnFocusChangeListener(onPtzFocus);
				 
				
				btn = (ImageButton) findViewById(R.id.imageButton2);
				btn.setTag(4);
				btn.setOnTouchListener(onPtzTouch);
				btn.setOnFocusChangeListener(onPtzFocus);
				
				btn = (ImageButton) findViewById(R.id.imageButton3);
				btn.setTag(1);
				btn.setOnTouchListener(onPtzTouch);
				btn.setOnFocusChangeListener(onPtzFocus);
				
				btn = (ImageButton) findViewById(R.id.imageButton4);
				btn.setTag(2);
				btn.setOnTouchListener(onPtzTouch);
				btn.setOnFocusChangeListener(onPtzFocus);
				
				btn = (ImageButton) findViewById(R.id.imageButton5);
				btn.setTag(11);
				btn.setOnTouchListener(onPtzTouch);
				btn.setOnFocusChangeListener(onPtzFocus);
				
				btn = (ImageButton) findViewById(R.id.imageButton6);
				btn.setTag(10);
				btn.setOnTouchListener(onPtzTouch);
				btn.setOnFocusChangeListener(onPtzFocus);
				
				btn = (ImageButton) findViewById(R.id.imageButton10);
				btn.setOnTouchListener(OnSnapClick);
				
				btn = (ImageButton) findViewById(R.id.imageButton12);
				btn.setOnClickListener(onPhoneClick);
				
				btn = (ImageButton) findViewById(R.id.imageButton13);
				btn.setOnFocusChangeListener(onPtzFocus);
				btn.setOnClickListener(OnRecClick);
				
				btn=(ImageButton)findViewById(R.id.imageButton20);
				btn.setOnClickListener(OnReturnClick);
				
				btn=(ImageButton)findViewById(R.id.imageButton21);
				btn.setOnClickListener(OnCloseClick);


				sdBtn=(ImageButton)findViewById(R.id.imageButton31);
				sdBtn.setTag(1);
				sdBtn.setOnClickListener(OnQCClick);
				
				hdBtn=(ImageButton)findViewById(R.id.imageButton32);
				hdBtn.setTag(0);
				hdBtn.setOnClickListener(OnQCClick);
				
				
				lcBtn=(ImageButton)findViewById(R.id.imageButton33);
				lcBtn.setTag(2);
				lcBtn.setOnClickListener(OnQCClick);
	
		}
		} 
		
		// Styling shared by both paths; tTitle and infoText may be null if the layout lacks them.
		if (tTitle!=null){
			tTitle.setTextSize(20.0f);
			tTitle.setText(devName);
			tTitle.setTextColor(Color.WHITE);
			tTitle.setGravity(Gravity.CENTER);
			tTitle.setBackgroundColor(getResources().getColor(R.color.color_title));
		}
		
		if (infoText!=null){
			infoText.setBackgroundResource(R.drawable.btn_b);
			infoText.setTextColor(Color.BLACK);
			infoText.setTextSize(11.0f);
			infoText.setLayoutParams(new LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					dip2px(this, 48.0f)));
		}
		
		
		/*talker*/
		lTalker=new LinearLayout(this);
		lTalker.setOrientation(LinearLayout.VERTICAL);
		lTalker.setGravity(Gravity.BOTTOM |Gravity.CENTER_HORIZONTAL);
		lTalker.setBackgroundColor(getResources().getColor(R.color.color_body));
		lTalker.setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dip2px(this, 96.0f)));
		TextView t=new TextView(this);
		t.setTextColor(Color.parseColor("#40c0FF"));
		t.setTextSize(14);
		t.setText(getString(R.string.push_talk));	
		t.setGravity(Gravity.BOTTOM |Gravity.CENTER_HORIZONTAL);
		t.setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dip2px(this, 24.0f)));
		lTalker.addView(t);
		
		LinearLayout llbtns=new LinearLayout(this);
		llbtns.setOrientation(LinearLayout.HORIZONTAL);
		llbtns.setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		llbtns.setBackgroundColor(getResources().getColor(R.color.color_body));
		lTalker.addView(llbtns);
		
		ImageButton btn=new ImageButton(this);
		btn.setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT,1.0f));
		btn.setImageDrawable(getResources().getDrawable(R.drawable.close2));
		btn.setBackgroundColor(getResources().getColor(R.color.color_body));
		btn.setOnClickListener(onTalkCloseClick);
		llbtns.addView(btn);
		
		btnTalker=new ImageButton(this);
		btnTalker.setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT,1.0f));
		btnTalker.setBackgroundColor(getResources().getColor(R.color.color_body));
		btnTalker.setImageDrawable(getResources().getDrawable(R.drawable.mic));
		// A tag of 1000 or more keeps the PTZ focus listener from recolouring this button.
		btnTalker.setTag(1000);
		btnTalker.setOnTouchListener(OnTalkTouch);
		llbtns.addView(btnTalker);
		
		ImageButton btn1 = new ImageButton(this);
		btn1.setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT,1.0f));
		btn1.setImageDrawable(getResources().getDrawable(R.drawable.volum));
		btn1.setBackgroundColor(getResources().getColor(R.color.color_body));
		btn1.setOnClickListener(onVolumeClick);
		llbtns.addView(btn1);
		
		lTalker.setVisibility(View.GONE);
		FrameLayout rootContainer = (FrameLayout) findViewById(android.R.id.content); 
		FrameLayout.LayoutParams lp1 =   
				new   FrameLayout.LayoutParams(   
						ViewGroup.LayoutParams.MATCH_PARENT,   
						dip2px(this, 96.0f));   
		lp1.gravity=Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
		lTalker.setLayoutParams(lp1);
		rootContainer.addView(lTalker);
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((qclt) getApplication()).addActivity(this);
		
		// Window flags and requestWindowFeature must come before setContentView, which Android
		// requires for window features.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			screenMode = 1;
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			
			screenMode=0;
		}
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		stateMode = getResources().getStringArray(R.array.call_states);
		linkMode = getResources().getStringArray(R.array.link_mode);
		streamTypes=getResources().getStringArray(R.array.stream_types);
		
		if (DisplayActivity.detectOpenGLES20(this)){
			mGLSurface=new GLFrameSurface(this);
			mGLSurface.setEGLContextClientVersion(2 );
			mGLFRenderer=new GLFrameRenderer(mGLSurface,getWindowManager().getDefaultDisplay().getWidth(),
					getWindowManager().getDefaultDisplay().getHeight());
			mGLSurface.setRenderer(mGLFRenderer);
			setContentView(mGLSurface);
		} else {
			setContentView(R.layout.display);
		}
		
		// The extras must be present with a non-null devId, or the lookups below throw. An empty
		// devId registers this activity as the application's reverseActivity.
		Bundle bundle = getIntent().getExtras();
		devId = bundle.getString("devId");
		chn = bundle.getInt("chn");
		streamType = bundle.getInt("streamType");
		devName=bundle.getString("name");
		
		if (devId.isEmpty()) {
			((qclt)getApplication()).reverseActivity=this;
		}
		
		vssp=new VsspHd();
		usertype=vssp.vsspGetAccFlag();
		// CreateChildren needs the content view already set so findViewById works. onScreenChange
		// comes after it because it toggles lTitle and lPtz.
		CreateChildren();
		onScreenChange();
		
		call = new CALL_INFO();

		if (mGLFRenderer != null) {
			call.Data = mGLFRenderer;
			call.displayType = 1;
			if (displayView != null)
				displayView.setVisibility(View.GONE);
		} else {
			call.Data = displayView;
			call.displayType = 0;
		}

		call.cxt = this;
		call.SetOnCallState(new OnCallState() {
			@Override
			public void OnState(int st) {
				if (handler !=null ) handler.sendEmptyMessage(st);
			}
		});

		int w = getWindowManager().getDefaultDisplay().getWidth();
		int objectH = 432;

		if (w > getWindowManager().getDefaultDisplay().getHeight()) {
			w = getWindowManager().getDefaultDisplay().getHeight();
			call.SurfaceHeight = getWindowManager().getDefaultDisplay()
					.getWidth()
					- objectH;
		} else {
			call.SurfaceHeight = getWindowManager().getDefaultDisplay()
					.getHeight()
					- objectH;
		}

		call.devId = devId;
		call.stream = streamType;
		call.vId = chn;
		call.media = 2;
		call.SurfaceWidth = w;
		call.playState = 1;

		dh = new DataHd(this);

		if (dh != null) {
			try {
				dh.call(call);
			} catch (Exception e) {
			}

		} else {
			Log.v("call", "new DataHd failed");
		}
		this.octetSt = 0;

		// Created on the main thread, so it runs on the UI looper. Timer ticks and native
		// callbacks therefore touch views only through it.
		this.handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
			  // Every message is acted on in portrait and in landscape alike.
			  switch (msg.what) {
			  case UPDATE_TEXT:
				int st = call.playState;
				// On a connection error the old session is closed and a new one is called with the
				// same CALL_INFO. The early return skips the octet reset and super.handleMessage
				// for this tick.
				if (call.CallState == 2000) { // 连接错误，reconnect
					if (dh != null)	dh.close();
					dh = new DataHd(getBaseContext());
					try {
						dh.call(call);
					} catch (Exception e) {
						call.CallState = 2000; // the next tick tries again
					}
					return;
				} else 	{
					if (call.encSt == 2) {
						ImgJiami.setVisibility(View.VISIBLE);
					}
					// st and LinkMode must be valid indexes into the call_states and link_mode
					// arrays. call.octet counts bytes since the last tick, so 250000 bytes shows
					// as 250000*8/1000 = 2000 k/s.
					if (infoText != null)
						infoText.setText(String.format("%s: %s\n%s: %dk/s\n%s: %s\n",
							getString(R.string.call_status),
							stateMode[st],streamTypes[StreamMode],
							((call.octet * 8) / 1000),
							getString(R.string.link_mode),
							linkMode[call.LinkMode]));
				}
				
				// Reset so the next tick's rate covers only the following second.
				call.octet = 0;
				
				break;
			  case UPDATE_PROGRESS:
			  	//更新进度
			     if (pb != null) pb.setVisibility(View.GONE);
			     break;
			  // Posted by jumptonext after it updates devName.
			  case 10686:
			     tTitle.setText(devName);
			     break;
			  }	 
			  super.handleMessage(msg);
			}
		};
		// Scheduled only after the handler exists, since MyTask posts to it on the first run.
		MyTask task = new MyTask();
		timer = new Timer();
		timer.schedule(task, 0, 1000);
	}
	
	/**
	 * Any positive mode shows the talk panel and hides the info and PTZ bars; zero or less
	 * reverses this. lTalker, lInfo and lPtz must already be built.
	 */
	public void switchTalker(int mode){
		if (mode>0){
			lTalker.setVisibility(View.VISIBLE);
			lInfo.setVisibility(View.GONE);
			lPtz.setVisibility(View.GONE);
		} else{		
			lTalker.setVisibility(View.GONE);
			lInfo.setVisibility(View.VISIBLE);
			lPtz.setVisibility(View.VISIBLE);
		}
	}
	
	 /**
	  * Rounds to the nearest pixel: 48 dp at density 2.0 gives 96.5, cast to 96; at density 1.5 it
	  * gives 72.5, cast to 72.
	  */
	 public int dip2px(Context context, float dpValue) {   
		 final float scale = context.getResources().getDisplayMetrics().density;   
		 return (int) (dpValue * scale + 0.5f);   
   } 

	@Override
	public boolean onOptionsItemSelected(MenuItem aMenuItem) {
		switch (aMenuItem.getItemId()) {
		// Sends the user to the home screen; this activity is not finished.
		case MENU_EXIT_ID:
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			break;
		}

		return super.onOptionsItemSelected(aMenuItem);
	}
	
	/**
	 * Does nothing without a talker. n is passed to talker.Pause, and dh.pauseAudio gets -10 when
	 * n is positive and 1 otherwise.
	 */
	public void talkStSet(int n){
		if (talker==null) return;
		
		talker.Pause(n);
		if (n>0) dh.pauseAudio(-10);
		else dh.pauseAudio(1);
	}

	
	/**
	 * With a talker running, any n > 0 is ignored and any n <= 0 stops it; n == 0 also stops
	 * device audio. Without a talker, only n > 0 with a live session starts one for devId.
	 */
	public void talk(int n){
		if (talker!=null){
			if (n<=0) {
				talker.Stop();
				talker=null;
			} else return;
			
			if (n>=0 && dh!=null){
				audioSt=0;
				dh.stopAudio();
			}
		} else {
			if (n<=0) return;
			if (dh==null) return;
			
			talker=new Talker(getBaseContext(),new OnCallState() {
				@Override
				public void OnState(int st) {
					// Talker states are offset by 65536 so they arrive in the handler as codes
					// separate from the raw call states.
					handler.sendEmptyMessage(65536+st);
				}
			});
			talker.Start(devId);
		}
	}
		
	/**
	 * Each resource is nulled after release, so a second call skips it. The timer goes first so no
	 * further UPDATE_TEXT ticks are posted while the session closes.
	 */
	public void stop() {
		if (timer != null) { //先停止task
			timer.cancel();
			timer=null;
		}
		if (talker!=null){
			talker.Stop();
			talker=null;
		}
		if (dh != null) { // 再关掉session;
			dh.close();
			dh = null;
		}

	}

	@Override
	protected void onDestroy() {
		// Releases the timer, talker and session before the activity is destroyed.
		stop();
		super.onDestroy();
	}
	
	/**
	 * Lists the camera names of the device whose Id equals devId, in order. Tapping entry i calls
	 * jumptonext with channel i+1, so channels are 1-based by list position. If no device matches,
	 * the list is empty; if the device list is null, no dialog appears.
	 */
	private void ShowChoice() {   
		AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog);
		 
		builder.setTitle("请选择视频");
		// 指定下拉列表的显示数据
		String camNames[] = {};
		
		DeviceInfo[] d=vssp.vsspGetDevList(0);
         
		if (d!=null){
			String[] ct;
			for (int i=0;i<d.length;i++){
				String Id=d[i].Id;
				if (devId.equals(Id)){
					for (int m=0;m<d[i].Camera.length;m++){
						    // insert copies the array each time, so n names cost about n²/2
						    // element copies.
						    camNames=insert(camNames, d[i].Camera[m].name);//将每个视频名字存在新建的字符串数组camNames中
					}
				}
			}
			ct=camNames;  
		    builder.setItems(ct,new DialogInterface.OnClickListener(){
		    	@Override
		    	public void onClick(DialogInterface dialog, int which) {
		    		jumptonext(which+1, ct[which]);		    		
		    	}
		    });		    
		    builder.show();
		}
        
    }
	
	//自定义方法用于动态添加值到字符串数组
		private static String[] insert(String[] arr, String str) {     
			int size = arr.length;     
			String[] tmp = new String[size + 1];     
			System.arraycopy(arr, 0, tmp, 0, size);     
			tmp[size] = str;     
			return tmp;     
		} 
	
	/**
	 * Runs on the Timer's own thread and only posts UPDATE_TEXT, so all UI and session work
	 * happens on the main thread.
	 */
	class MyTask extends TimerTask {

		@Override
		public void run() {
			handler.sendEmptyMessage(UPDATE_TEXT);
		}
		
	}
}
