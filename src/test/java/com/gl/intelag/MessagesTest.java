/*
 * Robolectric tests of the chat flow end to end. The first test logs in as demo through
 * MainActivity and waits until the saved user and chat state 1 appear. It then injects a group
 * message and checks the unread count, the last broadcast, the devices screen's icon and the
 * conversation list's row. The second test checks that chatStart with a token never handed out
 * leaves chat state 0 and no RongIM instance. Both tests share the RongIM and AppContext
 * singletons, so noChat resets the connection before each test.
 */
package com.gl.intelag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.gl.qclt.ChatFriend;
import com.gl.qclt.ChatGroup;

import io.rong.imkit.ConversationListActivity;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient.ConversationType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.BooleanSupplier;

/** Job 11: chat state, unread counts, the broadcast to the device list, the conversation list. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	/**
	 * RongIM.getInstance() is null when nothing is connected, hence the check before
	 * disconnecting.
	 */
	@Before
	public void noChat() {
		// the chat stand-in's connection is process-wide: start without one
		if (RongIM.getInstance() != null) RongIM.getInstance().disconnect(false);
	}

	/**
	 * Polls at most 100 times with a 50 ms sleep, about 5 s in all, idling the main looper each
	 * round so posted callbacks can run. The condition is tested before the first sleep, and the
	 * final assert fails the test if it never held.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void loginConnectsChatAndMessageReachesDevsAndConversationList() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.editText1)).setText("demo");
		((EditText) main.findViewById(R.id.editText2)).setText("123456");
		main.findViewById(R.id.button1).performClick();
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(main);
		// Neither the saved user nor chat state 1 holds right after the click, so the test polls
		// for both.
		waitFor(() -> "demo".equals(pref.getString("user", "")) && AppContext.getInstance().getChatSt() == 1);
		// The chat id is "u_" plus the session user, as built by VsspHd.vsspGetChatInfo.
		assertEquals("u_demo", AppContext.getInstance().mId);
		assertNotNull(RongIM.getInstance());

		DevsActivity devs = Robolectric.buildActivity(DevsActivity.class).setup().get();
		ImageView icon = (ImageView) devs.findViewById(R.id.imageView3);
		// Before any message arrives, the devices screen shows the no-new-message icon.
		assertEquals(R.drawable.bt_new_msg, shadowOf(icon.getDrawable()).getCreatedFromResId());

		RongIM.getInstance().receive(ConversationType.GROUP, "g1", "RC:TxtMsg");
		// Runs what the receive posted to the main looper before the count and broadcast are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, AppContext.getInstance().getGroupMessageCount("g1"));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		assertEquals("send_noread_message", last.getAction());
		// The default of -1 makes a missing rongCloud extra fail instead of reading as 0.
		assertEquals(1, last.getIntExtra("rongCloud", -1));
		assertEquals(R.drawable.bt_new_havmsg, shadowOf(icon.getDrawable()).getCreatedFromResId());

		ChatFriend f = new ChatFriend();
		f.id = "u_admin";
		f.name = "管理员";
		f.level = 3;
		ChatGroup g = new ChatGroup();
		g.Id = "g1";
		g.Name = "家庭群";
		g.Friends = new ChatFriend[] {f};
		// Registers g1 with a name, so the list can show "家庭群" rather than the id "g1".
		AppContext.getInstance().setChatGroup(new ChatGroup[] {g});

		devs.findViewById(R.id.lay04).performClick();
		Intent next = shadowOf(devs).getNextStartedActivity();
		assertEquals(ConversationListActivity.class.getName(), next.getComponent().getClassName());
		ConversationListActivity conv = Robolectric.buildActivity(ConversationListActivity.class, next).setup().get();
		// ConversationListActivity sets a bare ListView as its content, so it is the first child
		// of android.R.id.content.
		ListView rows = (ListView) ((ViewGroup) conv.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("家庭群  未读:1", rows.getAdapter().getItem(0));
	}

	@Test
	public void tokenNotIssuedGivesNoChat() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Setting 1 first means reading 0 afterwards proves chatStart reset the state.
		AppContext.getInstance().setChatSt(1);
		main.chatStart("bad");
		assertEquals(0, AppContext.getInstance().getChatSt());
		assertNull(RongIM.getInstance());
		// Runs any callbacks chatStart posted while this test is still active.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
