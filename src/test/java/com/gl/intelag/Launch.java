/*
 * Resolves the app's launcher activity from the manifest through the package manager, starts it
 * with Robolectric, and prints the visible TextViews that carry an id. Each line is printed as
 * "Kind id: text". main() runs this single test through JUnitCore and prints any failure traces.
 * It exits with 0 on success and 1 otherwise, so it can serve as a command-line entry point.
 */
package com.gl.intelag;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The start: runs the app the way the phone does, the manifest's launcher activity through the real
 * Application (qclt), and prints what its screen shows. Run by `mvn -q test-compile exec:java@launch`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	public static void main(String[] args) {
		Result r = JUnitCore.runClasses(Launch.class);
		r.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		// setPackage limits the query to this app, and found.get(0) takes the first match, so a
		// manifest without a launcher activity fails here with an exception.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(cls, main).setup().get();
		System.out.println("== " + a.getTitle() + " (" + cls.getName() + ", application "
				+ a.getApplication().getClass().getName() + ")");
		print(a.getWindow().getDecorView());
	}

	/**
	 * Recurses depth-first, skipping a view and its whole subtree unless it is VISIBLE. It prints
	 * only TextViews, EditText and Button included, that have an id. An empty field shows its hint
	 * in brackets, and a filled EditText shows the hint after the text, e.g. "EditText editText1:
	 * demo  [hint]".
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && v.getId() != View.NO_ID) {
			TextView t = (TextView) v;
			String text = t.getText().toString();
			String kind = v.getClass().getSimpleName();
			if (text.isEmpty() && t.getHint() != null) text = "[" + t.getHint() + "]";
			if (v instanceof EditText && t.getHint() != null && !t.getText().toString().isEmpty())
				text = text + "  [" + t.getHint() + "]";
			System.out.println(kind + " " + v.getResources().getResourceEntryName(v.getId()) + ": " + text);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
		}
	}
}
