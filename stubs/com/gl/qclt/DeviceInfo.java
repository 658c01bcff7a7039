// Stand-in for the vendor's VSSP video-service SDK (native library, not served): one device of the account's list.
package com.gl.qclt;

public class DeviceInfo {
	public String Id;
	public String Name;
	public int VideoChns;
	public CameraInfo[] Camera;
	public int DevState; // 1 在线, 0 离线
	public int DevType;
	public int ChnStart;
	public String Acc;
	public String Pwd;
	public String Addr;
	public int Port;
}
