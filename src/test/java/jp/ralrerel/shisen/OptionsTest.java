package jp.ralrerel.shisen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// How to play (遊び方) and the options (オプション).
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsTest {
	private static final int UP = KeyEvent.KEYCODE_DPAD_UP, DOWN = KeyEvent.KEYCODE_DPAD_DOWN,
			LEFT = KeyEvent.KEYCODE_DPAD_LEFT, RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT,
			OK = KeyEvent.KEYCODE_DPAD_CENTER;

	// Starts the game and opens オプション (the title's fifth entry).
	private static Harness openOptions() throws Exception {
		Harness.startServer();
		Harness h = new Harness().start();
		assertTrue(h.waitScreen(0, 15000));
		// the first key on the title only wakes the cursor
		for (int i = 0; i < 10 && !(Boolean) h.get("hasDpad"); i++) {
			key(h, DOWN);
		}
		for (int i = 0; i < 8 && (Integer) h.get("titleCursor") != 4; i++) {
			key(h, DOWN);
		}
		key(h, OK);
		assertTrue(h.waitScreen(16, 3000));
		return h;
	}

	// Presses and releases at once: a held key repeats after about 300 ms, and a slow machine can
	// stretch Harness.key's hold that far.
	private static void key(Harness h, int code) {
		h.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		h.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		h.idle(200);
	}

	// A key, then the field it should change; waits for it, since a busy machine can be slow to take a key.
	private static void press(Harness h, int code, String field, int expected, String message) {
		key(h, code);
		for (int i = 0; i < 50 && !Integer.valueOf(expected).equals(h.get(field)); i++) {
			h.idle(40);
		}
		assertEquals(message, expected, h.get(field));
	}

	// A pixel of the options panel, below the rows and above the help text.
	private static int panelPixel(Harness h) {
		return h.screenshot().getPixel(Harness.WIDTH / 2, 340);
	}

	@Test
	public void optionsAreKeptAfterRestart() throws Exception {
		Harness h = openOptions();
		int greenPanel = panelPixel(h);
		press(h, RIGHT, "volume", 4, "BGM音量 3 → 4");
		press(h, DOWN, "optionCursor", 1, "row 効果音音量");
		press(h, LEFT, "effectLevel", 2, "効果音音量 3 → 2");
		press(h, DOWN, "optionCursor", 2, "row 背景タイプ");
		press(h, RIGHT, "backgroundDesign", 1, "背景タイプ 緑 → 赤");
		h.idle(300);
		assertNotEquals("the background changes at once", greenPanel, panelPixel(h));
		key(h, OK);
		assertTrue(h.waitScreen(0, 3000));

		// restart: the old Activity goes, a new one reads the saved values
		h.controller.pause().stop().destroy();
		Harness again = openOptions();
		assertEquals(4, again.get("volume"));
		assertEquals(2, again.get("effectLevel"));
		assertEquals(1, again.get("backgroundDesign"));
		assertNotEquals(greenPanel, panelPixel(again));
	}

	@Test
	public void rowsValuesAndHelpPagesWrapAtBothEnds() throws Exception {
		Harness h = openOptions();
		press(h, UP, "optionCursor", 2, "up from the first row goes to the last");
		press(h, LEFT, "backgroundDesign", 3, "background below 0 wraps to 3");
		press(h, RIGHT, "backgroundDesign", 0, "background above 3 wraps to 0");
		press(h, DOWN, "optionCursor", 0, "down from the last row goes to the first");
		press(h, RIGHT, "volume", 4, "BGM 3 → 4");
		press(h, RIGHT, "volume", 5, "BGM 4 → 5");
		press(h, RIGHT, "volume", 0, "BGM above 5 wraps to 0");
		press(h, LEFT, "volume", 5, "BGM below 0 wraps to 5");
		press(h, DOWN, "optionCursor", 1, "row 効果音音量");
		for (int level = 2; level >= 0; level--) {
			press(h, LEFT, "effectLevel", level, "sound down to " + level);
		}
		press(h, LEFT, "effectLevel", 5, "sound below 0 wraps to 5");
		press(h, RIGHT, "effectLevel", 0, "sound above 5 wraps to 0");
		key(h, KeyEvent.KEYCODE_BACK);
		assertTrue(h.waitScreen(0, 3000));

		press(h, UP, "titleCursor", 3, "遊び方 is the entry above オプション");
		key(h, OK);
		assertTrue(h.waitScreen(15, 3000));
		assertEquals(1, h.get("helpPage"));
		press(h, LEFT, "helpPage", 6, "left from page 1 goes to page 6");
		press(h, OK, "helpPage", 1, "OK on page 6 goes to page 1");
		press(h, RIGHT, "helpPage", 2, "right goes to the next page");
		key(h, KeyEvent.KEYCODE_BACK);
		assertTrue(h.waitScreen(0, 3000));
	}
}
