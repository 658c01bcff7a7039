/*
 * Checks that every R reference in the Java sources under src/main/java and stubs resolves at run
 * time to a resource of that type and name. It scans the files as text, resolves each id through
 * reflection on R's nested classes, and inflates layouts. The roots are relative paths, so the
 * test must run from the module folder.
 */
package com.gl.intelag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Every R.<type>.<name> that the main code and the stand-ins name resolves at run time to a resource of that
 * type and name (res/values/public.xml pins them to R.java's ids), and every layout they use inflates.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	/**
	 * The lookbehind skips matches preceded by a word character or a dot, so
	 * android.R.layout.simple_list_item_1 is skipped, while R.id.editText1 gives groups "id" and
	 * "editText1". Matches inside comments and strings count too.
	 */
	private static final Pattern USE = Pattern.compile("(?<![\\w.])R\\.(\\w+)\\.(\\w+)");

	private static Set<String> usedNames() throws Exception {
		// A TreeSet drops duplicates and keeps the checks in a fixed, sorted order.
		Set<String> used = new TreeSet<String>();
		for (String root : new String[] { "src/main/java", "stubs" }) {
			try (Stream<Path> files = Files.walk(Paths.get(root))) {
				// Path.endsWith compares whole name elements, so only files named exactly R.java
				// are skipped, not a name like FooR.java.
				for (Path f : files.filter(p -> p.toString().endsWith(".java") && !p.endsWith("R.java"))
						.collect(Collectors.toList())) {
					Matcher m = USE.matcher(new String(Files.readAllBytes(f), "UTF-8"));
					while (m.find()) used.add(m.group(1) + "." + m.group(2));
				}
			}
		}
		return used;
	}

	@Test
	public void everyUsedResourceResolvesAndLayoutsInflate() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		Resources res = c.getResources();
		Set<String> used = usedNames();
		// An empty set would let the loop pass with nothing checked.
		assertFalse(used.isEmpty());
		for (String u : used) {
			String type = u.substring(0, u.indexOf('.'));
			String name = u.substring(u.indexOf('.') + 1);
			// Reads the static field of R$<type>. A missing type or name throws here and fails the
			// test.
			int id = Class.forName("com.gl.intelag.R$" + type).getField(name).getInt(null);
			// The reference string is the assertion message, naming the failing reference.
			assertEquals(u, name, res.getResourceEntryName(id));
			assertEquals(u, type, res.getResourceTypeName(id));
			if (type.equals("layout"))
				assertNotNull(u, LayoutInflater.from(c).inflate(id, null));
		}
	}
}
