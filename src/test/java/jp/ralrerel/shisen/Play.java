package jp.ralrerel.shisen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the real Shisen Activity and plays a script of steps given in -Dscript, writing the
 * screen to target/play/NN.png after each step. Not a test; run only as README says:
 *   mvn -B test -Dtest=Play -Dscript="wait:4000 key:DPAD_DOWN key:DPAD_CENTER tap:240,400"
 * Steps: wait:MS, key:NAME (KEYCODE_ name without the prefix, e.g. DPAD_CENTER, BACK, MENU, 5),
 * tap:X,Y (surface pixels; 480x800 on the default device), restart (the app's process ends and it starts
 * again on its files), rotate:land / rotate:port (the device turns). -Dlatest=N and
 * -Dnotices="text|link|..." give the server's update information before the first launch; -Dqualifiers=Q
 * (Robolectric's qualifiers, e.g. +w800dp-h480dp-land-qwerty) gives the device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
	@Test
	public void play() throws Exception {
		Harness.startServer();
		String notices = System.getProperty("notices");
		if (notices != null || System.getProperty("latest") != null) {
			// the server's update information, dated today (-1)
			Harness.server.setUpdateInfo(-1, Integer.getInteger("latest", 0),
					notices == null || notices.isEmpty() ? new String[0] : notices.split("\\|", -1));
		}
		String qualifiers = System.getProperty("qualifiers");
		if (qualifiers != null && !qualifiers.isEmpty()) {
			// the device (Robolectric's qualifiers), before the first launch; it stays for restart
			RuntimeEnvironment.setQualifiers(qualifiers);
		}
		Harness h = new Harness().start();
		File dir = new File("target/play");
		dir.mkdirs();
		h.idle(3000);
		int n = 0;
		h.save(new File(dir, String.format("%02d.png", n++)).getPath());
		for (String step : System.getProperty("script", "").trim().split("\\s+")) {
			if (step.isEmpty()) {
				continue;
			}
			String arg = step.substring(step.indexOf(':') + 1);
			if (step.startsWith("wait:")) {
				h.idle(Long.parseLong(arg));
			} else if (step.startsWith("key:")) {
				h.key(KeyEvent.keyCodeFromString("KEYCODE_" + arg));
			} else if (step.equals("restart")) {
				h = h.restart();
				h.idle(3000);
			} else if (step.equals("rotate:land") || step.equals("rotate:port")) {
				if (!h.rotate(arg.equals("land"))) {
					System.out.println(step + ": the Activity keeps the orientation it asked for");
				}
				h.idle(800);
			} else if (step.startsWith("tap:")) {
				String[] xy = arg.split(",");
				h.tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
			} else {
				throw new IllegalArgumentException("unknown step " + step);
			}
			File png = new File(dir, String.format("%02d.png", n++));
			h.save(png.getPath());
			// what the step opened (a link is opened again on each pass of run() while the finger is down)
			Set<Object> opened = new LinkedHashSet<>();
			for (Intent i; (i = shadowOf(h.activity).getNextStartedActivity()) != null; ) {
				opened.add(i.getData());
			}
			for (Object uri : opened) {
				System.out.println(step + ": opens " + uri);
			}
			MediaPlayer music = h.music();
			System.out.println(step + " -> " + png + " (screen " + h.screen() + ", music "
					+ (music != null && music.isPlaying() ? "playing at volume " + shadowOf(music).getLeftVolume() : "off") + ")");
		}
	}
}
