// Stand-in for the chat cloud SDK's client library (this old API is not served): the value types and
// the connect callback that the app and the stand-in io.rong.imkit.RongIM use.
package io.rong.imlib;

public class RongIMClient {

	public enum ConversationType {
		PRIVATE, GROUP
	}

	public interface ConnectCallback {
		enum ErrorCode {
			TOKEN_INCORRECT
		}

		void onSuccess(String userId);

		void onError(ErrorCode errorCode);
	}

	public static class UserInfo {
		private String id;
		private String name;
		private String portrait;

		public UserInfo(String id, String name, String portrait) {
			this.id = id;
			this.name = name;
			this.portrait = portrait;
		}

		public String getName() {
			return name;
		}
	}

	public static class Group {
		private String id;
		private String name;
		private String portrait;

		public Group(String id, String name, String portrait) {
			this.id = id;
			this.name = name;
			this.portrait = portrait;
		}

		public String getName() {
			return name;
		}
	}

	public static class Message {
		private ConversationType type;
		private String targetId;
		private String objectName;

		public Message(ConversationType type, String targetId, String objectName) {
			this.type = type;
			this.targetId = targetId;
			this.objectName = objectName;
		}

		public String getObjectName() {
			return objectName;
		}
	}
}
