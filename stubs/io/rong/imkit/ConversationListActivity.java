// Stand-in for the chat cloud SDK's conversation list screen: a plain list, built in code, of each
// conversation's name (from the registered providers, else its id) and its unread count.
package io.rong.imkit;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import io.rong.imlib.RongIMClient.Group;
import io.rong.imlib.RongIMClient.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class ConversationListActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("会话列表");
		List<String> rows = new ArrayList<String>();
		RongIM im = RongIM.getInstance();
		if (im != null) {
			for (String key : im.unread.keySet()) {
				int i = key.indexOf(':');
				String type = key.substring(0, i);
				String id = key.substring(i + 1);
				String name = null;
				if (type.equals("PRIVATE") && RongIM.userInfoProvider != null) {
					UserInfo u = RongIM.userInfoProvider.getUserInfo(id);
					if (u != null) name = u.getName();
				} else if (type.equals("GROUP") && RongIM.groupInfoProvider != null) {
					Group g = RongIM.groupInfoProvider.getGroupInfo(id);
					if (g != null) name = g.getName();
				}
				rows.add((name != null ? name : id) + "  未读:" + im.unread.get(key));
			}
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		setContentView(list);
	}
}
