package jp.ralrerel.shisen;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.KeyEvent;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the real Shisen Activity and plays a script of steps given in -Dscript, writing the
 * screen to target/play/NN.png after each step. Not a test; run only as README says:
 *   mvn -B test -Dtest=Play -Dscript="wait:4000 key:DPAD_DOWN key:DPAD_CENTER tap:240,400"
 * Steps: wait:MS, key:NAME (KEYCODE_ name without the prefix, e.g. DPAD_CENTER, BACK, MENU, 5),
 * tap:X,Y (surface pixels of the 480x800 screen).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
	@Test
	public void play() throws Exception {
		Harness.startServer();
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
			} else if (step.startsWith("tap:")) {
				String[] xy = arg.split(",");
				h.tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
			} else {
				throw new IllegalArgumentException("unknown step " + step);
			}
			File png = new File(dir, String.format("%02d.png", n++));
			h.save(png.getPath());
			MediaPlayer music = h.music();
			System.out.println(step + " -> " + png + " (screen " + h.screen() + ", music "
					+ (music != null && music.isPlaying() ? "playing at volume " + shadowOf(music).getLeftVolume() : "off") + ")");
		}
	}
}
