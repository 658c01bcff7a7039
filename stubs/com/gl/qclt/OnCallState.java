// Stand-in for the vendor's VSSP video-service SDK (native library, not served): state callback of a call or talker.
package com.gl.qclt;

public interface OnCallState {
	void OnState(int st);
}
