// Stand-in for the vendor's VSSP video-service SDK (native library, not served): the push-to-talk uplink to a
// device. No audio is sent; it reports its states through OnCallState: 1 talking, 2 paused, 0 stopped,
// -1 failed (device offline or unknown).
package com.gl.qclt;

import android.content.Context;

public class Talker {
	private OnCallState l;
	private int st = 0;

	public Talker(Context cxt, OnCallState l) {
		this.l = l;
	}

	private void set(int s) {
		st = s;
		if (l != null) l.OnState(s);
	}

	public void Start(String devId) {
		set(VsspHd.onlineChns(devId) > 0 ? 1 : -1);
	}

	public void Stop() {
		set(0);
	}

	// n > 0 pauses the uplink, n <= 0 talks again
	public void Pause(int n) {
		if (st > 0) set(n > 0 ? 2 : 1);
	}
}
