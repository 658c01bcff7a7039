/*
 * Runs the account screens under Robolectric against the server at ADDR: registration, password
 * retrieval from the login screen, and password change from settings. Each test builds its account
 * name from System.nanoTime, so the account is new. It drives the screen by filling fields and
 * clicking, reads the latest toast, and then checks the server's side through login. In these
 * tests login returns 0 on success, 2 for an unknown account and 3 for a wrong password.
 */
package com.gl.intelag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.gl.qclt.VsspHd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private static final String ADDR = "app-server.example";

	private static String freshName() {
		return "acc" + System.nanoTime();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Idling the main looper runs the work the click posted, so a toast the click shows is in
	 * place before it is read.
	 */
	private static String click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * setup() runs create, start and resume, so the form exists before the fields are typed; the
	 * email field gets an address built from the name.
	 */
	private static RegActivity fillReg(String user, String pwd, String pwd2) {
		RegActivity r = Robolectric.buildActivity(RegActivity.class).setup().get();
		type(r, R.id.editText1, user);
		type(r, R.id.editText2, pwd);
		type(r, R.id.editText3, pwd2);
		type(r, R.id.EditText01, user + "@example.com");
		return r;
	}

	@Test
	public void registerFreshAccountThenSameNameIsTaken() {
		String name = freshName();
		RegActivity r = fillReg(name, "pw1234", "pw1234");
		assertEquals("注册成功", click(r, R.id.button1));
		assertTrue(r.isFinishing());
		// Logging in with the chosen password returns 0, so the account now exists on the server.
		assertEquals(0, login(name, "pw1234"));

		r = fillReg(name, "other1", "other1");
		// A second registration of the same name is refused and leaves the form open.
		assertEquals("该账号已被注册", click(r, R.id.button1));
		assertFalse(r.isFinishing());
	}

	@Test
	public void registerChecksItsFieldsFirst() {
		String name = freshName();
		assertEquals("请输入账号", click(fillReg("", "pw1234", "pw1234"), R.id.button1));
		assertEquals("请输入密码", click(fillReg(name, "", ""), R.id.button1));
		RegActivity r = fillReg(name, "pw1234", "pw4321");
		assertEquals("密码不一致", click(r, R.id.button1));
		assertFalse(r.isFinishing());
		// Code 2 shows that the rejected form never created the account.
		assertEquals(2, login(name, "pw1234"));
	}

	@Test
	public void retrievePasswordFromLoginScreen() {
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.findViewById(R.id.button2).performClick();
		// button2 on the login screen starts RetrievePwdActivity. The recorded intent is then used
		// to build that screen, so any extras carry over.
		Intent it = shadowOf(m).getNextStartedActivity();
		assertEquals(RetrievePwdActivity.class.getName(), it.getComponent().getClassName());

		String[] rsp = m.getResources().getStringArray(R.array.retrieve_rsp);
		RetrievePwdActivity a = Robolectric.buildActivity(RetrievePwdActivity.class, it).setup().get();
		assertEquals(m.getString(R.string.please_input_acc), click(a, R.id.button1));
		type(a, R.id.editText1, freshName());
		// An account the server never saw gives answer index 2.
		assertEquals(rsp[2], click(a, R.id.button1));

		String name = freshName();
		new VsspHd().vsspRegisterAcc(ADDR, 9000, name, "pw1234", name + "@example.com", "");
		type(a, R.id.editText1, name);
		// the fresh account never logged in from a phone: no phone on record
		((Spinner) a.findViewById(R.id.spinner1)).setSelection(1);
		// Mode 1 answers with index 3 for this account and leaves the screen open; mode 0 below
		// answers with index 1 and closes it.
		assertEquals(rsp[3], click(a, R.id.button1));
		assertFalse(a.isFinishing());
		((Spinner) a.findViewById(R.id.spinner1)).setSelection(0);
		assertEquals(rsp[1], click(a, R.id.button1));
		assertTrue(a.isFinishing());
		// the stand-in sent a new password
		assertEquals(3, login(name, "pw1234"));
	}

	@Test
	public void changeAccountPasswordFromSettings() {
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The change-password entry is looked up by its title anywhere in the preference tree.
		Preference p = find(s.getPreferenceScreen(), s.getString(R.string.modify_pwd));
		assertNotNull(p);
		Intent it = p.getIntent();
		assertEquals(ResetPwdActivity.class.getName(), it.getComponent().getClassName());
		// The intent carries no id extra, so the reset screen acts on the logged-in account
		// instead of a device.
		assertNull(it.getStringExtra("id"));

		String name = freshName();
		new VsspHd().vsspRegisterAcc(ADDR, 9000, name, "old123", "", "");
		assertEquals(0, login(name, "old123"));
		ResetPwdActivity r = Robolectric.buildActivity(ResetPwdActivity.class, it).setup().get();
		type(r, R.id.editText1, "old123");
		// Only the old password is filled, so the check for empty new passwords answers first.
		assertEquals(r.getString(R.string.pwd_null), click(r, R.id.button1));
		type(r, R.id.editText2, "new123");
		type(r, R.id.editText3, "new124");
		assertEquals(r.getString(R.string.pwd_not_fit), click(r, R.id.button1));
		type(r, R.id.editText3, "new123");
		type(r, R.id.editText1, "bad123");
		// Matching new passwords with a wrong old one reach the server, are refused, and leave the
		// screen open.
		assertEquals(r.getString(R.string.opt_failed), click(r, R.id.button1));
		assertFalse(r.isFinishing());
		type(r, R.id.editText1, "old123");
		assertEquals(r.getString(R.string.opt_ok), click(r, R.id.button1));
		assertTrue(r.isFinishing());

		// log_states[3]: 密码错误
		assertEquals(3, login(name, "old123"));
		// After the change only the new password logs in.
		assertEquals(0, login(name, "new123"));
	}

	private static int login(String user, String pwd) {
		VsspHd v = new VsspHd();
		v.vsspSetAcc(user, pwd, "");
		return v.vsspLogin(ADDR, 9000, "");
	}

	/**
	 * Searches depth-first through nested groups and returns the first preference whose title text
	 * equals title, or null.
	 */
	private static Preference find(PreferenceGroup g, String title) {
		for (int i = 0; i < g.getPreferenceCount(); i++) {
			Preference p = g.getPreference(i);
			if (title.equals(String.valueOf(p.getTitle()))) return p;
			if (p instanceof PreferenceGroup) {
				Preference q = find((PreferenceGroup) p, title);
				if (q != null) return q;
			}
		}
		return null;
	}
}
