// Stand-in for the vendor's VSSP video-service SDK (native library, not served): one camera (channel) of a device.
package com.gl.qclt;

public class CameraInfo {
	public String name;
	public int vid; // 通道号, 从1开始
}
