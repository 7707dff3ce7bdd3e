package jp.ralrerel.shisen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Local scores. A clear is reached from a saved game with one pair left, written in the
 * save format (record "0") as a returning player has it. The game's classes are instrumented so
 * that their clock is the sandbox clock: it stands still while the test presses keys without
 * idling, and a clear then takes exactly the saved time.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "jp.ralrerel.shisen")
public class ScoresTest {
	static final int EMPTY = -80000;

	// Record "0" as saveState writes it: header, volume, per stage ten times (100000 - hundredths
	// of a second), registered net time and net id; then, when elapsed >= 0, a saved game of the
	// stage with elapsed hundredths on the clock and one pair left at row 1, columns 1 and 2.
	static void writeSave(int stage, int[] times, int elapsed) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "0");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.write(new byte[] {2, 1, 1, 1});
			out.writeInt(0);
			for (int i = 0; i < 25; i++) {
				for (int j = 0; j < 10; j++) {
					out.writeInt(i == stage && j < times.length ? times[j] : EMPTY);
				}
				out.writeInt(EMPTY);
				out.writeInt(0);
			}
			out.write(new byte[4 * (25 + 1 + 80)]);
			out.writeBoolean(elapsed >= 0);
			out.write(new byte[3]);
			// cursorPos, stageType, seed, tile design, cursor column and row, tiles left, clock
			for (int v : new int[] {stage, stage, 0, 0, 1, 1, 2, Math.max(elapsed, 0)}) {
				out.writeInt(v);
			}
			for (int row = 0; row < 16; row++) {
				for (int col = 0; col < 19; col++) {
					out.writeInt(row == 1 && (col == 1 || col == 2) ? 5 : 1048576);
				}
			}
			// sound level, tile count, (unused), (unused), last update check (today), version
			for (int v : new int[] {0, 136, 0, 0, (int) (System.currentTimeMillis() / 86400000L), 0}) {
				out.writeInt(v);
			}
			for (int i = 0; i < 20; i++) {
				out.writeUTF("");
			}
		}
	}

	static Harness startAtTitle() throws InterruptedException {
		Harness h = new Harness().start();
		assertTrue(h.waitScreen(0, 8000));
		h.idle(800);
		press(h, KeyEvent.KEYCODE_DPAD_CENTER); // the first key only wakes the menu
		h.idle(200);
		return h;
	}

	// A short key press without idling the main looper, so the sandbox clock stands still; it
	// returns once the game thread has taken the key and had time to handle it.
	static void press(Harness h, int code) throws InterruptedException {
		h.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		h.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		for (int i = 0; i < 100 && keyPending(h); i++) {
			Thread.sleep(20);
		}
		Thread.sleep(150);
	}

	private static boolean keyPending(Harness h) {
		for (boolean pending : (boolean[]) h.get("keyPressedFlags")) {
			if (pending) {
				return true;
			}
		}
		return false;
	}

	// 続きから, then takes the last pair; returns on the ranking shown after 次へ.
	private static void clearSavedGame(Harness h) throws InterruptedException {
		press(h, KeyEvent.KEYCODE_DPAD_CENTER);
		press(h, KeyEvent.KEYCODE_DPAD_CENTER);
		press(h, KeyEvent.KEYCODE_DPAD_RIGHT);
		press(h, KeyEvent.KEYCODE_DPAD_CENTER);
		press(h, KeyEvent.KEYCODE_DPAD_LEFT); // the next key takes the matched pair
		// the clock stands still until the pair is taken
		for (int i = 0; i < 50 && (Integer) h.get("tilesLeft") > 0; i++) {
			Thread.sleep(100);
		}
		assertTrue(h.waitScreen(107, 6000));
		h.key(KeyEvent.KEYCODE_BACK); // 次へ
		assertTrue(h.waitScreen(5, 3000));
	}

	// Pixels of one colour in a text line at logical y of the board (the painter's 240-unit space,
	// placed on the surface as the game's own layout fields say).
	private static int count(Harness h, int logicalY, int color, int fromX) {
		Bitmap b = h.screenshot();
		float scale = (Float) h.get("density");
		int top = (Integer) h.get("screenOffsetY") + (int) (((Integer) h.get("drawOriginY") + logicalY) * scale), n = 0;
		for (int y = top; y < top + 24; y++) {
			for (int x = fromX; x < 420; x++) {
				n += b.getPixel(x, y) == color ? 1 : 0;
			}
		}
		return n;
	}

	// Rank r's row is at logical y 38 + 16 (r - 1); ランキングIN! (index 0 here) at 128. The
	// highlight blinks, so the screen is looked at for 1.6 seconds.
	private static boolean[] yellowSeen(Harness h) {
		boolean[] seen = new boolean[6];
		for (int i = 0; i < 8; i++) {
			for (int r = 0; r < 6; r++) {
				seen[r] |= count(h, r == 0 ? 128 : 38 + 16 * (r - 1), Color.YELLOW, 60) > 20;
			}
			h.idle(200);
		}
		return seen;
	}

	private static int[] stage0(Harness h) {
		return Arrays.copyOf(((int[][]) h.get("bestScores"))[0], 10);
	}

	private static int[] table(int... times) {
		int[] t = new int[10];
		Arrays.fill(t, EMPTY);
		System.arraycopy(times, 0, t, 0, times.length);
		return t;
	}

	@Test
	public void clearedTimeShowsYellowAtItsRank() throws Exception {
		Harness.startServer();
		// 0:02:03.45 comes between 0:01:40 and 0:03:20.
		writeSave(0, new int[] {95000, 90000, 80000}, 12345);
		Harness h = startAtTitle();
		clearSavedGame(h);
		assertEquals(3, h.get("newRank"));
		assertArrayEquals(table(95000, 90000, 87655, 80000), stage0(h));
		assertArrayEquals(new boolean[] {true, false, false, true, false, false}, yellowSeen(h));
		h.save("target/scores_rank.png");
		h.key(KeyEvent.KEYCODE_BACK);
		assertTrue(h.waitScreen(0, 3000));
	}

	@Test
	public void equalTimeGoesAboveTheStoredOne() throws Exception {
		Harness.startServer();
		writeSave(0, new int[] {90000, 87655, 80000}, 12345);
		Harness h = startAtTitle();
		clearSavedGame(h);
		assertEquals(2, h.get("newRank"));
		assertArrayEquals(table(90000, 87655, 87655, 80000), stage0(h));
	}

	@Test
	public void timeBelowTheTopTenIsNotKept() throws Exception {
		Harness.startServer();
		int[] full = {99000, 98000, 97000, 96000, 95000, 94000, 93000, 92000, 91000, 90000};
		writeSave(0, full, 12345);
		Harness h = startAtTitle();
		clearSavedGame(h);
		assertEquals(0, h.get("newRank"));
		assertArrayEquals(full, stage0(h));
		assertArrayEquals(new boolean[6], yellowSeen(h));
	}

	@Test
	public void emptyTableShowsBlankEntries() throws Exception {
		Harness.startServer();
		Harness h = startAtTitle();
		h.key(KeyEvent.KEYCODE_DPAD_DOWN); // 成績表示 (続きから is passed over)
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(h.waitScreen(2, 3000));
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(h.waitScreen(5, 3000));
		h.save("target/scores_empty.png");
		for (int rank = 1; rank <= 5; rank++) {
			assertTrue(count(h, 38 + 16 * (rank - 1), Color.WHITE, 60) > 0); // N位
			assertEquals(0, count(h, 38 + 16 * (rank - 1), Color.WHITE, 240)); // no time
		}
		h.key(KeyEvent.KEYCODE_BACK);
		assertTrue(h.waitScreen(2, 3000));
		h.key(KeyEvent.KEYCODE_BACK);
		assertTrue(h.waitScreen(0, 3000));
	}
}
