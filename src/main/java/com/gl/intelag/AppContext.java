/*
 * Process-wide holder for login settings, the chat friend and group tables, and the RongIM
 * providers that read them. getInstance creates the object lazily. init must supply a Context
 * before ReadConfig can load settings from the default SharedPreferences. SaveConfig writes them
 * back only after that load has happened. setChatGroup builds the group map and adds group members
 * to the friend map and list. The providers registered by initChat and the unread-count helpers
 * then read these live structures each time RongIM calls them.
 */
package com.gl.intelag;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.gl.qclt.ChatGroup;
import com.gl.qclt.VsspHd;

import io.rong.imkit.RongIM;
import io.rong.imkit.RongIM.GetFriendsProvider;
import io.rong.imkit.RongIM.GetGroupInfoProvider;
import io.rong.imkit.RongIM.GetUserInfoProvider;
import io.rong.imkit.RongIM.LocationProvider.LocationCallback;
import io.rong.imkit.RongIM.OnReceiveMessageListener;
import io.rong.imkit.RongIM.OperationCallback.ErrorCode;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.RongIMClient.ConversationType;
import io.rong.imlib.RongIMClient.Group;
import io.rong.imlib.RongIMClient.Message;
import io.rong.imlib.RongIMClient.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppContext{
	private static AppContext self;
	private SharedPreferences mPreferences=null;
	public String mId=null;
	/**
	 * Set to 1 by setChatId once the chat ID is known.
	 */
	public int mChatSt=0;  //1 获取列表完成,0 fail
	public boolean mDevlistMode=false;
	public boolean mLogOutMode=true;
	/**
	 * Stored in preferences as a string, and parsed back by ReadConfig.
	 */
	public int mPort=9000;
	public VsspHd vssp=null;
	public Context mContext;
	private String mToken;
	private ChatGroup[] mChatGroups;
	public String mDevId;
	public String mAddr;
	public String mImsi;
	public String mUser;
	public String mPwd;
	public boolean mRemember;
	
	private List<UserInfo> friendList;
	private HashMap<String,UserInfo> mFriendMap;
	private HashMap<String,GroupInfo> mGroupMap;
	
	private LocationCallback mLastLocationCallback;
	
	public AppContext() {
		
	}
	
	public void ReadConfig() {
		mPreferences= PreferenceManager.getDefaultSharedPreferences(mContext);
		if(mPreferences!=null) {
			mLogOutMode=mPreferences.getBoolean("log_out_mode",true);
			mDevlistMode=mPreferences.getBoolean("dev_list_mode",false);
			// A stored port that is not numeric makes parseInt throw NumberFormatException.
			mPort=Integer.parseInt(mPreferences.getString("port","9000"));
			mRemember=mPreferences.getBoolean("remember", true);
			mAddr=mPreferences.getString("addr", "");
			mUser=mPreferences.getString("user", "");
			mPwd=mPreferences.getString("pwd", "");
			mImsi=mPreferences.getString("imsi", "");
		}
	}
	
	public void SaveConfig() { //保存配置
		if(mPreferences!=null) {
			Editor editor=mPreferences.edit();
			editor.putString("addr", mAddr);
			editor.putString("port", String.valueOf(mPort));
			editor.putString("user", mUser);
			editor.putString("pwd", mPwd);
			editor.putString("imsi", mImsi);
			editor.putBoolean("remember", mRemember);
			editor.putBoolean("log_out_mode",mLogOutMode);
			editor.putBoolean("dev_list_mode",mDevlistMode);
			editor.commit();
		}
	}
	
	
	/**
	 * Makes this instance the one getInstance returns; the context argument is not stored.
	 */
	public AppContext(Context context) {
		AppContext.self=this;
	}
	
	public static AppContext getInstance() {
		if(self==null) self= new AppContext();
		return self;
	}
	
	public void init(Context context) {
		mContext=context;
		// friendList doubles as a first-call flag, so settings are read and the friend tables are
		// created only once; later calls only replace mContext.
		if(friendList==null) {
			ReadConfig();
			mFriendMap= new HashMap<String,UserInfo>();
			friendList=new ArrayList<UserInfo>();
		}
	}
	
	public void setToken(String token) {
		// Only a changed token disconnects the current session and re-registers the providers;
		// repeating the same token does nothing.
		if(mToken==null || !mToken.equals(token)) {
			mToken=token;
			if(RongIM.getInstance()!=null) {
				RongIM.getInstance().disconnect(false);
			}
			initChat();
		}
	}
	
	public void initChat() {
		 RongIM.setGetUserInfoProvider(new GetUserInfoProvider() {
				@Override
				public UserInfo getUserInfo(String userId) {
					return getChatUserInfo(userId);
				}
			}, false);
			
			RongIM.setGetFriendsProvider(new GetFriendsProvider() {
				
				@Override
				public List<UserInfo> getFriends() {
					Log.d("getFriends:","getFriends in");
					// Returns the live list, so friends added later by setChatGroup are included.
					return friendList;
				}
			});
			
			RongIM.setGetGroupInfoProvider(new GetGroupInfoProvider() {
				@Override
				public Group getGroupInfo(String groupId) {
					Log.d("getGroupInfo:",groupId);
					Group group=null;
					// Returns null for unknown IDs, or before any group list has been set.
					if(mGroupMap!=null && !mGroupMap.isEmpty()) {
						GroupInfo g=mGroupMap.get(groupId);
						if(g!=null) {
							group=new Group(g.chatId,g.Name,"");
						}
					}
					return group;
				}
			});
	}
	
	public GroupInfo getGroup(String groupId) {
		if(mGroupMap==null) return null;
		return mGroupMap.get(groupId);
	}
	
	public void setChatId(String id) {
		mId=id;
		mChatSt=1;
	}
	public void setChatSt(int st) {
		mChatSt=st;
	}
	public int getChatSt() {
		return mChatSt;
	}
	
	/**
	 * Needs init first, because it writes to mFriendMap and friendList.
	 */
	public void setChatGroup(ChatGroup[] chatGroups) {
		HashMap<String,GroupInfo> groupM=new HashMap<String,GroupInfo>();
		for(int i=0;i<chatGroups.length;i++) {
			GroupInfo g=new GroupInfo();
			g.chatId=chatGroups[i].Id;
            g.Name=chatGroups[i].Name;
            // Manager holds members of level above 2 other than the user; with levels 3, 1 and 4
            // where the level-4 member is mId, mCount is 1.
            g.Manager= new ArrayList<>();
			for(int j=0;j<chatGroups[i].Friends.length;j++) {
				UserInfo u=mFriendMap.get(chatGroups[i].Friends[j].id);
				// Adds each member only once by ID, so someone in several groups appears once in
				// friendList.
				if(u==null) {
					UserInfo u1=new UserInfo(chatGroups[i].Friends[j].id,chatGroups[i].Friends[j].name,"");
					mFriendMap.put(chatGroups[i].Friends[j].id,u1);
					friendList.add(u1);
				}
				if(chatGroups[i].Friends[j].level> 2 && !chatGroups[i].Friends[j].id.equals(mId)) {
					g.mCount++;
					g.Manager.add(chatGroups[i].Friends[j]);
				}
			}
			groupM.put(chatGroups[i].Id, g);
		}
		// Swapped in whole, so providers see either the old map or the new one, never a partly
		// built one.
		mGroupMap=groupM;
		mChatGroups=chatGroups;
	}
	
	public String getDevName(String devId) {
		return devId;
	}
	
	public UserInfo getChatUserInfo(String userId) {
		
		UserInfo  info= null;
		// Gives null both when no friends are loaded and when the ID is unknown.
		if(mFriendMap!=null && !mFriendMap.isEmpty()) {
			Log.d("getChatUserInfo:",userId);
			info=mFriendMap.get(userId);
		}
		return info;
	}
	
	public int getGroupMessageCount(String id) {
		// Reports 0 unread until RongIM has an instance.
		if(RongIM.getInstance()==null) return 0;
		return RongIM.getInstance().getUnreadCount(ConversationType.GROUP,id);
	}
	public int getMessageCount(String id) {
		if(RongIM.getInstance()==null) return 0;
		return RongIM.getInstance().getUnreadCount(ConversationType.PRIVATE,id);
	}
	
	public void receiveMessage() {
		///监听接收消息
		if(RongIM.getInstance()==null) {  //检查连接状态
			throw new RuntimeException("chat crash");
		}
		
		RongIM.getInstance().setReceiveMessageListener(new OnReceiveMessageListener() {
			@Override
			public void onReceived(Message message, int left) {
				Log.d("Context", "receviceMessage------------>:"+message.getObjectName());
				int count=RongIM.getInstance().getTotalUnreadCount();
			    Log.d("Context","receviceMessage-----------getTotalUnreadCount->:"+count);
			    Intent in = new Intent();
				in.setAction("send_noread_message");
				// Broadcasts the total unread count under "rongCloud" with action
				// "send_noread_message" for any screen listening.
				in.putExtra("rongCloud",RongIM.getInstance().getTotalUnreadCount());		
				mContext.sendBroadcast(in);
			}
		});
		
	}
	
	public void syncGroup() {
		List<RongIMClient.Group> groups = new ArrayList<RongIMClient.Group>();
		// Does nothing until setChatGroup has stored a group array.
		if(mChatGroups!=null) {
		for(int i=0; i<mChatGroups.length; i++) {
			Log.d("group:",mChatGroups[i].Id+","+mChatGroups[i].Name);
			groups.add(new RongIMClient.Group(mChatGroups[i].Id,mChatGroups[i].Name,""));
		}
		if(RongIM.getInstance()!=null) {
		RongIM.getInstance().syncGroup(groups,new RongIM.OperationCallback() {
			
			@Override
			public void onSuccess() {
				Log.e("syncGroup", "=============syncGroup====onSuccess===========");
			}
			
			@Override
			public void onError(ErrorCode errorCode) {
				Log.e("syncGroup", "=============syncGroup====onError===========" + errorCode);
			}
		});
		}
		}
	}
	
	public void setLocationProvider() {
		RongIM.setLocationProvider(new RongIM.LocationProvider() {

			@Override
			public void onStartLocation(Context context, LocationCallback locationCallback) {
				// Stores the callback on the shared instance so another screen can report a
				// location later through getLastLocationCallback.
				AppContext.getInstance().setLastLocationCallback(locationCallback);
			}
		});
	}

	public LocationCallback getLastLocationCallback() {
		return mLastLocationCallback;
	}

	public void setLastLocationCallback(LocationCallback lastLocationCallback) {
		this.mLastLocationCallback = lastLocationCallback;
	}
	
	public void quitChat() {
		if(RongIM.getInstance()==null) return;
		// Disconnects only when mLogOutMode is false, passing false to disconnect.
		if(!mLogOutMode) RongIM.getInstance().disconnect(mLogOutMode);
	}
}
