package apphost;

import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command's entry: runs the app on the Robolectric host from its LAUNCHER activity and
 * plays a steps file (system property "steps"), one user action a line:
 * <pre>
 *   tap TEXT | tap #id          longpress TEXT | longpress #id
 *   type #id TEXT | type "hint" TEXT | type "" TEXT (the focused field)
 *   back      menu      drawer      restart
 *   intent ACTION [URI] [key=value ...]
 *   search TEXT (into the search dialog the app opened)
 *   swipe down|up|left|right TEXT|#id (a finger dragged across that view)
 *   wait MS   screenshot NAME   # a comment
 * </pre>
 * After each step it prints the current activity and what it shows. Not a test: surefire runs it
 * only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void run() throws IOException {
		String steps = System.getProperty("steps");
		AndroidHost host = AndroidHost.launch();
		System.out.println("== start\n" + host.screen());
		if (steps == null || steps.isEmpty()) {
			return;
		}
		BufferedReader reader = new BufferedReader(new FileReader(steps));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				long started = System.nanoTime();
				try {
					step(host, line);
				} catch (RuntimeException e) {
					System.out.println("  ! " + e.getMessage());
				}
				System.out.println("== " + line + " (" + (System.nanoTime() - started) / 1000000 + " ms)\n" + host.screen());
			}
		} finally {
			reader.close();
		}
	}

	private static void step(AndroidHost host, String line) throws IOException {
		String[] parts = line.split("\\s+", 2);
		String verb = parts[0];
		String rest = parts.length > 1 ? parts[1] : "";
		if (verb.equals("tap")) {
			host.tap(rest);
		} else if (verb.equals("longpress")) {
			host.longPress(rest);
		} else if (verb.equals("type")) {
			String target;
			String text;
			if (rest.startsWith("\"")) {
				int end = rest.indexOf('"', 1);
				target = rest.substring(1, end);
				text = rest.substring(end + 1).trim();
			} else {
				String[] words = rest.split("\\s+", 2);
				target = words[0];
				text = words.length > 1 ? words[1] : "";
			}
			host.type(target, text);
		} else if (verb.equals("back")) {
			host.back();
		} else if (verb.equals("menu")) {
			host.menu();
		} else if (verb.equals("drawer")) {
			host.drawer();
		} else if (verb.equals("swipe")) {
			String[] words = rest.split("\\s+", 2);
			host.swipe(words[0], words[1]);
		} else if (verb.equals("search")) {
			host.search(rest);
		} else if (verb.equals("restart")) {
			host.restart();
		} else if (verb.equals("wait")) {
			host.waitMs(Long.parseLong(rest));
		} else if (verb.equals("screenshot")) {
			System.out.println("  saved " + host.screenshot(rest));
		} else if (verb.equals("intent")) {
			String[] words = rest.split("\\s+");
			Intent intent = new Intent(words[0]);
			for (int i = 1; i < words.length; i++) {
				int equals = words[i].indexOf('=');
				if (equals > 0 && !words[i].contains("://")) {
					intent.putExtra(words[i].substring(0, equals), words[i].substring(equals + 1));
				} else {
					intent.setData(Uri.parse(words[i]));
				}
			}
			host.sendIntent(intent);
		} else {
			throw new IllegalArgumentException("unknown step: " + line);
		}
	}
}
