package jp.ralrerel.shisen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// The in-game menu (soft key ﾒﾆｭｰ during play), from the real start. Native graphics: the
// hint's frame is checked on screen (and the benchmark's drawing runs fast).
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {
	private Harness h;

	@Before
	public void startFirstStage() throws Exception {
		endProcess();
		Harness.startServer();
		h = new Harness().start();
		assertTrue(h.waitScreen(0, 15000));
		h.idle(500);
		// title (the first key only wakes it), ゲーム開始, the first stage
		for (int i = 0; i < 3; i++) {
			h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		}
		assertTrue(h.waitScreen(101, 30000));
	}

	@After
	public void close() throws Exception {
		endProcess();
	}

	private void endProcess() {
		if (h != null) {
			h.endProcess();
			h = null;
		}
		Harness.clearStorageCache();
	}

	@Test
	public void menuHintAndBenchmark() {
		h.key(KeyEvent.KEYCODE_SOFT_RIGHT);
		assertTrue(h.waitScreen(102, 5000));
		// the clock stands while the menu is open, and runs on after back without the menu's time
		int before = h.time();
		h.idle(2000);
		assertEquals(before, h.time());
		h.key(KeyEvent.KEYCODE_BACK);
		assertTrue(h.waitScreen(101, 5000));
		h.idle(1000);
		int played = h.time() - before;
		assertTrue("clock after back: +" + played, 50 < played && played < 260);

		// 取得可能箇所: back to play with a takeable pair framed, and the game no longer ranks
		Bitmap plain = h.screenshot().copy(Bitmap.Config.ARGB_8888, false);
		h.menu(2);
		assertTrue(h.waitScreen(101, 5000));
		int[] cols = (int[]) h.get("hintCols");
		int[] rows = (int[]) h.get("hintRows");
		int[][] board = h.board();
		assertNotEquals(Harness.EMPTY, board[rows[0]][cols[0]]);
		assertEquals(board[rows[0]][cols[0]], board[rows[1]][cols[1]]);
		assertFalse(cols[0] == cols[1] && rows[0] == rows[1]);
		assertTrue((Boolean) h.get("hintUsed"));
		// the frames stay until the next input (the clock's ticks redraw only the clock)
		h.idle(1200);
		for (int i = 0; i < 2; i++) {
			int x = tileX(cols[i]) + 1, y = tileY(rows[i]) + 1;
			assertTrue("hint frame", magenta(pixel(h.screenshot(), x, y)) && pixel(plain, x, y) != pixel(h.screenshot(), x, y));
		}

		// 四川省ベンチ, yes: five boards solved, the total ms shown until a key, then the title
		h.menu(4);
		assertTrue(h.waitScreen(106, 5000));
		h.key(KeyEvent.KEYCODE_DPAD_LEFT);
		h.waitFor(() -> (Boolean) h.get("yesChosen"), 5000);
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		h.waitFor(() -> (Integer) h.get("tilesLeft") == 0 && h.time() > 0, 60000);
		h.idle(300);
		assertNoPlayKeys("on the result");
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(h.waitScreen(0, 5000));
		h.idle(300);
		assertNoPlayKeys("on the title");
	}

	// The play's keys 8-10 are hidden and not drawn (their row is black there).
	private void assertNoPlayKeys(String where) {
		int[] x = (int[]) h.get("buttonX"), y = (int[]) h.get("buttonY");
		int[] w = (int[]) h.get("buttonWidth"), ht = (int[]) h.get("buttonHeight");
		float d = (Float) h.get("density");
		for (int id = 8; id <= 10; id++) {
			assertFalse("key " + id + " " + where, ((boolean[]) h.get("buttonVisible"))[id]);
			int px = Math.round((Integer) h.get("screenOffsetX") + (x[id] + w[id] / 2f) * d);
			int py = Math.round((Integer) h.get("screenOffsetY") + (y[id] + ht[id] / 2f) * d);
			assertEquals("key " + id + " drawn " + where, 0xff000000, h.screenshot().getPixel(px, py));
		}
	}

	@Test
	public void restartPromptOnlyAfterFourTilesGone() {
		int total = (Integer) h.get("totalTiles");
		int[][] first = h.board();
		// 別の配置で最初から with nothing taken: no question, a new board at once
		h.menu(0);
		assertTrue(h.waitScreen(101, 30000));
		int[][] dealt = h.board();
		assertFalse(Arrays.deepEquals(first, dealt));
		assertEquals(total, (int) (Integer) h.get("tilesLeft"));

		for (int i = 0; i < 3; i++) {
			h.takeHintedPair();
		}
		int[][] played = h.board();
		// six gone: the question comes; no keeps the game
		h.menu(0);
		assertTrue(h.waitScreen(104, 5000));
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(h.waitScreen(101, 5000));
		assertArrayEquals(played, h.board());
		assertEquals(total - 6, (int) (Integer) h.get("tilesLeft"));

		// 同じの配置で最初から, yes: the dealt board again, the clock kept
		int clock = h.time();
		h.menu(1);
		assertTrue(h.waitScreen(105, 5000));
		h.key(KeyEvent.KEYCODE_DPAD_LEFT);
		h.waitFor(() -> (Boolean) h.get("yesChosen"), 5000);
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(h.waitScreen(101, 30000));
		assertArrayEquals(dealt, h.board());
		assertEquals(total, (int) (Integer) h.get("tilesLeft"));
		assertTrue(h.time() >= clock);
	}

	@Test
	public void numberedBoardWrapsAndRepeats() {
		h.menu(3);
		assertTrue(h.waitScreen(103, 5000));
		h.key(KeyEvent.KEYCODE_SOFT_LEFT); // ｸﾘｱ
		h.waitFor(() -> number() == 0, 5000);
		h.key(KeyEvent.KEYCODE_DPAD_DOWN);
		h.waitFor(() -> number() == 999999, 5000);
		h.key(KeyEvent.KEYCODE_DPAD_UP);
		h.waitFor(() -> number() == 0, 5000);
		h.key(KeyEvent.KEYCODE_1);
		h.key(KeyEvent.KEYCODE_2);
		h.waitFor(() -> number() == 12, 5000);
		int[][] twelve = h.deal();
		assertTrue((Boolean) h.get("numberedBoard"));

		h.menu(3);
		h.key(KeyEvent.KEYCODE_DPAD_UP);
		h.waitFor(() -> number() == 13, 5000);
		assertFalse(Arrays.deepEquals(twelve, h.deal()));

		h.menu(3);
		h.key(KeyEvent.KEYCODE_DPAD_DOWN);
		h.waitFor(() -> number() == 12, 5000);
		assertArrayEquals(twelve, h.deal());
	}

	@Test
	public void saveEntries() throws Exception {
		// 保存して継続: 保存完了！ until a key, the menu stays, the game is resumable on file (the
		// flag byte after the header, volume, score tables, numbers and solver pairs)
		File save = new File(h.activity.getFilesDir(), "0");
		assertEquals(0, Files.readAllBytes(save.toPath())[1632]);
		h.menu(5);
		h.waitFor(() -> (Boolean) h.get("canResume"), 5000);
		h.idle(300);
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(h.waitScreen(102, 5000));
		assertEquals(1, Files.readAllBytes(save.toPath())[1632]);
		// 保存して終了: the quit question; yes ends the Activity
		h.menu(7);
		h.waitFor(() -> (Boolean) h.get("overlayOpen"), 5000);
		assertFalse(h.activity.isFinishing());
		h.idle(300);
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		h.waitFor(() -> h.activity.isFinishing(), 5000);
		assertTrue((Boolean) h.get("canResume"));
	}

	// A point of the board in the painter's buffer (the surface's pixels).
	private int pixel(Bitmap screen, int x, int y) {
		float d = (Float) h.get("density");
		return screen.getPixel((int) ((Integer) h.get("screenOffsetX") + ((Integer) h.get("drawOriginX") + x) * d),
				(int) ((Integer) h.get("screenOffsetY") + ((Integer) h.get("drawOriginY") + y) * d));
	}

	private static boolean magenta(int c) {
		return Color.red(c) > 180 && Color.green(c) < 80 && Color.blue(c) > 160;
	}

	private int tileX(int col) {
		return (Integer) h.get("boardLeft") + (Integer) h.get("cellWidth") * (col - 1);
	}

	private int tileY(int row) {
		return (Integer) h.get("boardTop") + (Integer) h.get("cellHeight") * (row - 1);
	}

	private int number() {
		return ((int[]) h.get("problemNumbers"))[(Integer) h.get("stageType")];
	}

}
