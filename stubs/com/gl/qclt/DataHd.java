// Stand-in for the vendor's VSSP video-service SDK (native library, not served): DataHd stands for the
// stream of one call to a device channel. A background thread moves the call's playState 1 -> 2 -> 3 and
// reports 0x1001 once playing, then counts octets at the stream's rate; an offline or unknown device gives
// playState 4 and CallState 2000. Snapshots and records are real files.
package com.gl.qclt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DataHd {
	private static final int[] RATE = {128000, 64000, 32000}; // bytes/s for stream 0,1,2
	private static final int AUDIO_RATE = 8000; // bytes/s of the device's audio while it is heard
	private static final int TICK = 200;
	private static long handles = 0;

	private Context cxt;
	private CALL_INFO c;
	private Thread runner;
	private FileOutputStream rec;
	private int audio = 0;
	private int audioPause = 0;
	private int[] ptz; // last PTZ command: pos, flag, speed

	public DataHd(Context cxt) {
		this.cxt = cxt;
	}

	public synchronized void call(CALL_INFO call) {
		synchronized (DataHd.class) {
			call.call = ++handles;
		}
		c = call;
		c.playState = 1;
		c.CallState = 0;
		final CALL_INFO cc = call;
		runner = new Thread("vssp-call-" + call.call) {
			public void run() {
				play(cc, this);
			}
		};
		runner.setDaemon(true);
		runner.start();
	}

	private void play(CALL_INFO cc, Thread me) {
		try {
			Thread.sleep(TICK);
			int chns = VsspHd.onlineChns(cc.devId);
			synchronized (this) {
				if (runner != me) return;
				if (cc.vId < 1 || cc.vId > chns) {
					cc.playState = 4;
					cc.CallState = 2000;
					return;
				}
				cc.LinkMode = 1; // the stand-in devices are reached through the server
				cc.playState = 2;
			}
			Thread.sleep(TICK);
			synchronized (this) {
				if (runner != me) return;
				cc.playState = 3;
			}
			if (cc.onState != null) cc.onState.OnState(0x1001);
			while (true) {
				Thread.sleep(TICK);
				synchronized (this) {
					if (runner != me) return;
					int n = (RATE[cc.stream] + (audio == 1 && audioPause <= 0 ? AUDIO_RATE : 0)) * TICK / 1000;
					cc.octet += n;
					if (rec != null) {
						try {
							rec.write(new byte[n]);
						} catch (IOException e) {
							closeRec();
						}
					}
				}
			}
		} catch (InterruptedException e) {
		}
	}

	private void stopRunner() {
		if (runner != null) runner.interrupt();
		runner = null;
	}

	private void closeRec() {
		try {
			if (rec != null) rec.close();
		} catch (IOException e) {
		}
		rec = null;
	}

	public synchronized void close() {
		stopRunner();
		closeRec();
		audio = 0;
		if (c != null) c.playState = 0;
	}

	// plays the same call again, e.g. after call.stream changed
	public synchronized void recall() {
		stopRunner();
		if (c != null) call(c);
	}

	public synchronized void SetSize(int mode, int w, int h) {
		if (c == null) return;
		c.SurfaceWidth = w;
		c.SurfaceHeight = h;
	}

	public synchronized int vsspCtrlPtz(long call, int pos, int flag, int speed) {
		if (c == null || c.call != call) return -1;
		ptz = new int[] {pos, flag, speed};
		return 0;
	}

	// type 1: snapshot path (.jpg in Pictures), 0: record path (.rec in Movies); null without the folder
	public String BuildFileName(int type) {
		File dir = cxt.getExternalFilesDir(type == 1 ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES);
		if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) return null;
		String name = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + "_"
				+ (c == null ? "" : c.devId) + (type == 1 ? ".jpg" : ".rec");
		return new File(dir, name).getPath();
	}

	// writes a placeholder frame (solid colour) as JPEG
	public int CapPicture(String path) {
		Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(40, 60, 90));
		try {
			FileOutputStream out = new FileOutputStream(path);
			b.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
		} catch (IOException e) {
			return -1;
		}
		return 0;
	}

	// records the stream's octets into path until StopRecord, the call closes or another record starts
	public synchronized int RecordFile(String path) {
		closeRec();
		try {
			rec = new FileOutputStream(path);
			rec.write(("VSSPREC " + (c == null ? "" : c.devId + " " + c.vId + " " + c.stream) + "\n").getBytes());
		} catch (IOException e) {
			closeRec();
			return -1;
		}
		return 0;
	}

	public synchronized void StopRecord() {
		closeRec();
	}

	public synchronized void startAudio() {
		audio = 1;
	}

	public synchronized void stopAudio() {
		audio = 0;
	}

	// n > 0 pauses the device's audio (while talking), n <= 0 resumes it
	public synchronized void pauseAudio(int n) {
		audioPause = n;
	}
}
