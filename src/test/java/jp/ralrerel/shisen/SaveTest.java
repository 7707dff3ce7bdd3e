package jp.ralrerel.shisen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Issue 9: a game saved from the in-game menu is continued after the app is started again.
@RunWith(RobolectricTestRunner.class)
public class SaveTest {
	private Harness h;

	@After
	public void close() throws Exception {
		endProcess();
	}

	// The app's process ends: the Activity goes, its game thread stops, and SaveStorage's static
	// cache (which would outlive a test's files) is gone; what is on file stays.
	private void endProcess() throws Exception {
		if (h != null) {
			h.controller.pause().stop().destroy();
			h.set("gameThread", null);
			h = null;
		}
		for (String name : new String[] { "records", "changed" }) {
			Field f = SaveStorage.class.getDeclaredField(name);
			f.setAccessible(true);
			Object cache = f.get(null);
			if (cache instanceof Map) {
				((Map<?, ?>) cache).clear();
			} else {
				((Collection<?>) cache).clear();
			}
		}
	}

	@Test
	public void savedGameContinuesAfterRestart() throws Exception {
		start();
		// the second stage (ビッグ), a numbered board (No.000000), one hinted pair taken
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(h.waitScreen(1, 5000));
		h.key(KeyEvent.KEYCODE_DPAD_DOWN);
		waitFor(() -> (Integer) h.get("cursorX") == 1, 5000);
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(h.waitScreen(101, 30000));
		menu(3);
		assertTrue(h.waitScreen(103, 5000));
		deal();
		takeHintedPair();
		h.idle(1000);
		menu(6); // 保存してタイトル
		assertTrue(h.waitScreen(0, 5000));
		int[][] board = board();
		int tiles = (Integer) h.get("tilesLeft");
		int saved = time();
		assertTrue(saved > 0 && tiles == (Integer) h.get("totalTiles") - 2);
		byte[] file = Files.readAllBytes(new File(h.activity.getFilesDir(), "0").toPath());
		assertArrayEquals(new byte[] { 2, 1, 1, 1 }, Arrays.copyOf(file, 4));

		// the app ends (its process with it) and starts again
		endProcess();
		start();
		assertEquals(1, (int) (Integer) h.get("introTimer")); // the cursor on 続きから
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(h.waitScreen(101, 10000));
		assertEquals(1, (int) (Integer) h.get("stageType"));
		assertArrayEquals(board, board());
		assertEquals(tiles, (int) (Integer) h.get("tilesLeft"));
		int continued = time();
		assertTrue(saved <= continued && continued < saved + 300);
		assertTrue("hint used", (Boolean) h.get("roundId"));
		assertTrue("numbered board", (Boolean) h.get("usePersistentBoard"));
		h.idle(1000);
		assertTrue(time() > continued);
	}

	@Test
	public void startsWithoutOrWithShortSaveFile() throws Exception {
		File save = new File(RuntimeEnvironment.getApplication().getFilesDir(), "0");
		assertFalse(save.exists());
		start();
		// a first launch: scores empty, volumes 3, nothing to continue
		assertFalse((Boolean) h.get("pause"));
		assertEquals(3, (int) (Integer) h.get("volume"));
		assertEquals(3, (int) (Integer) h.get("effectLevel"));
		for (int[] scores : (int[][]) h.get("boardValues")) {
			for (int score : scores) {
				assertEquals(-80000, score);
			}
		}

		endProcess();
		Files.write(save.toPath(), new byte[] { 2, 1 });
		start();
		assertFalse((Boolean) h.get("pause"));
	}

	private static final int EMPTY = 1048576;

	private void start() throws Exception {
		endProcess();
		Harness.startServer();
		h = new Harness().start();
		assertTrue(h.waitScreen(0, 15000));
		h.idle(500);
	}

	// Opens the menu with the soft key ﾒﾆｭｰ (unless it is open) and confirms the given entry.
	private void menu(int entry) {
		if (h.screen() != 102) {
			h.key(KeyEvent.KEYCODE_SOFT_RIGHT);
			assertTrue(h.waitScreen(102, 5000));
		}
		int down = (entry - (Integer) h.get("moveCount") + 8) % 8;
		for (int i = 0; i < Math.min(down, 8 - down); i++) {
			int was = (Integer) h.get("moveCount");
			h.key(down <= 4 ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
			waitFor(() -> (Integer) h.get("moveCount") != was, 5000);
		}
		assertEquals(entry, (int) (Integer) h.get("moveCount"));
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
	}

	// OK on the number screen; the board is dealt, then a key passes 開始準備ができました。
	private int[][] deal() {
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		waitFor(() -> time() == 0, 30000);
		h.idle(300);
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(h.waitScreen(101, 5000));
		return board();
	}

	// The hint (key 2 in play) marks a pair; the cursor keys and select take it.
	private void takeHintedPair() {
		int left = (Integer) h.get("tilesLeft");
		h.key(KeyEvent.KEYCODE_2);
		waitFor(() -> {
			int[] c = (int[]) h.get("cellIds"), r = (int[]) h.get("cellRows");
			int[][] b = (int[][]) h.get("board");
			return b[r[0]][c[0]] != EMPTY && b[r[0]][c[0]] == b[r[1]][c[1]];
		}, 5000);
		int[] cols = ((int[]) h.get("cellIds")).clone();
		int[] rows = ((int[]) h.get("cellRows")).clone();
		for (int i = 0; i < 2; i++) {
			moveTo("pairCol1", cols[i], KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT);
			moveTo("pairRow1", rows[i], KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN);
			h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		}
		waitFor(() -> (Integer) h.get("tilesLeft") == left - 2, 5000);
	}

	// Quick presses (the cursor moves one cell a press) until the cursor field reaches the target.
	private void moveTo(String field, int target, int less, int more) {
		for (int at = (Integer) h.get(field); at != target; ) {
			int was = at;
			int code = at > target ? less : more;
			h.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			h.idle(40);
			h.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			waitFor(() -> (Integer) h.get(field) != was, 5000);
			at = (Integer) h.get(field);
		}
	}

	private void waitFor(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			h.idle(50);
		}
	}

	private int time() {
		return (Integer) h.get("elapsedTime2");
	}

	private int[][] board() {
		int[][] b = (int[][]) h.get("board");
		int[][] copy = new int[b.length][];
		for (int i = 0; i < b.length; i++) {
			copy[i] = b[i].clone();
		}
		return copy;
	}
}
