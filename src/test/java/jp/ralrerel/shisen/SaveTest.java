/*
 * Plays a game through the Harness, saves it from the in-game menu, ends the process and starts
 * again to check that the board, tile count, clock and flags all come back. The field h holds the
 * live harness between the two starts. start() always ends any earlier process before launching,
 * and endProcess() clears the storage cache so that the second start reads the saved file.
 */
package jp.ralrerel.shisen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// A game saved from the in-game menu is continued after the app is started again.
@RunWith(RobolectricTestRunner.class)
public class SaveTest {
	private Harness h;

	@After
	public void close() throws Exception {
		endProcess();
	}

	/**
	 * Runs even when no harness is live, so the cache is also cleared before the first start.
	 */
	private void endProcess() {
		if (h != null) {
			h.endProcess();
			h = null;
		}
		Harness.clearStorageCache();
	}

	@Test
	public void savedGameContinuesAfterRestart() throws Exception {
		start();
		// the second stage (ビッグ), a numbered board (No.000000), one hinted pair taken
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(h.waitScreen(1, 5000));
		// Moving down selects the second stage; the wait keeps the next key from landing before
		// the cursor has moved.
		h.key(KeyEvent.KEYCODE_DPAD_DOWN);
		h.waitFor(() -> (Integer) h.get("cursorX") == 1, 5000);
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(h.waitScreen(101, 30000));
		h.menu(3);
		assertTrue(h.waitScreen(103, 5000));
		h.deal();
		h.takeHintedPair();
		h.idle(1000);
		h.menu(6); // 保存してタイトル
		assertTrue(h.waitScreen(0, 5000));
		int[][] board = h.board();
		int tiles = (Integer) h.get("tilesLeft");
		int saved = h.time();
		// Taking one pair removes exactly two tiles, so the count must equal the total minus two.
		assertTrue(saved > 0 && tiles == (Integer) h.get("totalTiles") - 2);
		byte[] file = Files.readAllBytes(new File(h.activity.getFilesDir(), "0").toPath());
		// Only the four-byte header is compared, the same one that ScoresTest writes at the head
		// of record "0".
		assertArrayEquals(new byte[] { 2, 1, 1, 1 }, Arrays.copyOf(file, 4));

		// the app ends (its process with it) and starts again
		endProcess();
		start();
		assertEquals(1, (int) (Integer) h.get("titleCursor")); // the cursor on 続きから
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(h.waitScreen(101, 10000));
		assertEquals(1, (int) (Integer) h.get("stageType"));
		assertArrayEquals(board, h.board());
		assertEquals(tiles, (int) (Integer) h.get("tilesLeft"));
		int continued = h.time();
		// The restored clock may not fall below the saved value and must stay under saved + 300.
		assertTrue(saved <= continued && continued < saved + 300);
		assertTrue("hint used", (Boolean) h.get("hintUsed"));
		assertTrue("numbered board", (Boolean) h.get("numberedBoard"));
		h.idle(1000);
		// After a second of idling the clock must have moved, so the restored game is running
		// rather than paused.
		assertTrue(h.time() > continued);
	}

	@Test
	public void startsWithoutOrWithShortSaveFile() throws Exception {
		File save = new File(RuntimeEnvironment.getApplication().getFilesDir(), "0");
		assertFalse(save.exists());
		start();
		// a first launch: scores empty, volumes 3, nothing to continue
		assertFalse((Boolean) h.get("canResume"));
		assertEquals(3, (int) (Integer) h.get("volume"));
		assertEquals(3, (int) (Integer) h.get("effectLevel"));
		for (int[] scores : (int[][]) h.get("bestScores")) {
			for (int score : scores) {
				assertEquals(-80000, score);
			}
		}

		endProcess();
		// A two-byte file, shorter than a full record, must still start the app with nothing to
		// continue.
		Files.write(save.toPath(), new byte[] { 2, 1 });
		start();
		assertFalse((Boolean) h.get("canResume"));
	}


	private void start() throws Exception {
		endProcess();
		Harness.startServer();
		h = new Harness().start();
		assertTrue(h.waitScreen(0, 15000));
		h.idle(500);
	}

}
