// Stand-in for the vendor's VSSP video-service SDK (native library, not served): the session's chat id and token.
package com.gl.qclt;

public class ChatInfo {
	public String id;
	public String token;
}
