// Stand-in for the vendor's VSSP video-service SDK (native library, not served): a member of a chat group.
package com.gl.qclt;

public class ChatFriend {
	public String id;
	public String name;
	public int level;
}
