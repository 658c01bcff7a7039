// Stand-in for the vendor's VSSP video-service SDK (native library, not served): the description and live
// state of one call to a device channel (see DataHd).
package com.gl.qclt;

import android.content.Context;

public class CALL_INFO {
	public Object Data;
	public int displayType;
	public Context cxt;
	public String devId;
	public int stream; // 0 高清, 1 标清, 2 流畅
	public int vId; // 通道号, 从1开始
	public int media;
	public int SurfaceWidth;
	public int SurfaceHeight;
	public volatile int playState; // R.array.call_states: 0 未连接 1 正在连接 2 正在请求视频 3 正在播放 4 连接失败
	public volatile int CallState; // 2000 连接错误
	public int encSt;
	public volatile int octet; // bytes received since the caller last cleared it
	public int LinkMode; // R.array.link_mode: 0 直连, 1 转发
	public long call; // handle given by DataHd.call
	OnCallState onState;

	public void SetOnCallState(OnCallState l) {
		onState = l;
	}
}
