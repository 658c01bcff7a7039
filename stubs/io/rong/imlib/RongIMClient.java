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
		private String name;

		public UserInfo(String id, String name, String portrait) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	public static class Group {
		private String name;

		public Group(String id, String name, String portrait) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	public static class Message {
		private String objectName;

		public Message(ConversationType type, String targetId, String objectName) {
			this.objectName = objectName;
		}

		public String getObjectName() {
			return objectName;
		}
	}
}
