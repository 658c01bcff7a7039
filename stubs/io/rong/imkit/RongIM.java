// Stand-in for the chat cloud SDK's kit (this old API is not served): connects with a token that the
// stand-in VSSP server issued (com.gl.qclt.VsspHd.chatUserOf), keeps the providers, the unread count of
// each conversation and the synced groups; receive(..) stands for the server delivering a message.
package io.rong.imkit;

import android.content.Context;
import android.content.Intent;

import com.gl.qclt.VsspHd;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.RongIMClient.ConversationType;
import io.rong.imlib.RongIMClient.Group;
import io.rong.imlib.RongIMClient.Message;
import io.rong.imlib.RongIMClient.UserInfo;

import java.util.LinkedHashMap;
import java.util.List;

public class RongIM {

	public interface GetUserInfoProvider {
		UserInfo getUserInfo(String userId);
	}

	public interface GetFriendsProvider {
		List<UserInfo> getFriends();
	}

	public interface GetGroupInfoProvider {
		Group getGroupInfo(String groupId);
	}

	public interface LocationProvider {
		interface LocationCallback {
		}

		void onStartLocation(Context context, LocationCallback locationCallback);
	}

	public interface OnReceiveMessageListener {
		void onReceived(Message message, int left);
	}

	public interface OperationCallback {
		enum ErrorCode {
		}

		void onSuccess();

		void onError(ErrorCode errorCode);
	}

	private static RongIM self;
	static GetUserInfoProvider userInfoProvider;
	static GetFriendsProvider friendsProvider;
	static GetGroupInfoProvider groupInfoProvider;
	static LocationProvider locationProvider;

	// key: conversation type name + ":" + target id, in the order the conversations began
	LinkedHashMap<String, Integer> unread = new LinkedHashMap<String, Integer>();
	private OnReceiveMessageListener listener;
	private List<Group> groups;

	public static void connect(String token, RongIMClient.ConnectCallback callback) {
		String userId = VsspHd.chatUserOf(token);
		if (userId == null) {
			callback.onError(RongIMClient.ConnectCallback.ErrorCode.TOKEN_INCORRECT);
			return;
		}
		self = new RongIM();
		callback.onSuccess(userId);
	}

	public static RongIM getInstance() {
		return self;
	}

	public void disconnect(boolean receivePush) {
		if (self == this) self = null;
	}

	public static void setGetUserInfoProvider(GetUserInfoProvider provider, boolean cache) {
		userInfoProvider = provider;
	}

	public static void setGetFriendsProvider(GetFriendsProvider provider) {
		friendsProvider = provider;
	}

	public static void setGetGroupInfoProvider(GetGroupInfoProvider provider) {
		groupInfoProvider = provider;
	}

	public static void setLocationProvider(LocationProvider provider) {
		locationProvider = provider;
	}

	public int getUnreadCount(ConversationType type, String targetId) {
		Integer n = unread.get(type.name() + ":" + targetId);
		return n == null ? 0 : n;
	}

	public int getTotalUnreadCount() {
		int total = 0;
		for (Integer n : unread.values()) total += n;
		return total;
	}

	public void setReceiveMessageListener(OnReceiveMessageListener listener) {
		this.listener = listener;
	}

	public void syncGroup(List<Group> groups, OperationCallback callback) {
		this.groups = groups;
		callback.onSuccess();
	}

	public void startConversationList(Context context) {
		context.startActivity(new Intent(context, ConversationListActivity.class));
	}

	// Stands for the server delivering a message to this client.
	public void receive(ConversationType type, String targetId, String objectName) {
		unread.put(type.name() + ":" + targetId, getUnreadCount(type, targetId) + 1);
		if (listener != null) listener.onReceived(new Message(type, targetId, objectName), 0);
	}
}
