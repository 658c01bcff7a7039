// Stand-in for the vendor's VSSP video-service SDK (native library, not served): a chat group and its members.
package com.gl.qclt;

public class ChatGroup {
	public String Id;
	public String Name;
	public ChatFriend[] Friends;
}
