package com.gl.intelag;

import com.gl.qclt.CameraInfo;
import com.gl.qclt.ChatFriend;

import java.util.List;

/**
 * Fields keep Java defaults until set: zero counts and null strings, arrays and lists.
 */
class GroupInfo {
	int camCount;
	int mCount;
	String Name;
	String devId;
	String chatId;
	CameraInfo[] Camera;
	List<ChatFriend> Manager;
}
