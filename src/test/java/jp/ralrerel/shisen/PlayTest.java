package jp.ralrerel.shisen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

// A new game played to the end (stage select, deal, play by taps and keys, the path rules,
// gravity, column closing, no pair left, clear and the stage's time table).
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTest {
	private static final int E = 1048576; // an empty cell
	private Harness h;

	@After
	public void stopThread() {
		// The game thread would go on running beside the next test's.
		if (h != null) {
			h.set("gameThread", null);
			h.idle(100);
		}
		freshStorage();
	}

	@Test
	public void newGameByTapsPlayedToTheRanking() throws Exception {
		// The stage's table already holds ten times (scores are 100000 - hundredths of a second).
		int[] table = { 99990, 99980, 60000, 50000, 40000, 30000, 20000, 10000, 5000, 1000 };
		freshStorage();
		writeScores(3, table);
		writeConfig();
		title();
		assertFalse("touch play", b("keyOperationMode"));
		tapMenu(0);
		tapMenu(0); // ゲーム開始
		assertTrue(until(() -> h.screen() == 1, 2000));
		tapMenu(3); // 一角四川省
		assertTrue(until(() -> h.screen() == 101, 20000));
		assertEquals(3, i("stageType"));
		int tiles = i("tilesLeft");
		assertEquals(76, tiles);
		int[][] board = (int[][]) h.get("board");
		assertEquals(E, board[1][1]); // the stage's shape: corners and the middle are left free
		assertEquals(E, board[4][6]);
		assertEquals(tiles, countTiles(board));
		// Play the pairs the solver found when it accepted the board, tapping each tile.
		int[] pairs = ((int[]) h.get("hintPairs")).clone();
		for (int k = 0; k < tiles / 2; k++) {
			int c1 = pairs[k] & 0xff, r1 = pairs[k] >>> 8 & 0xff, c2 = pairs[k] >>> 16 & 0xff, r2 = pairs[k] >>> 24;
			tapCell(c1, r1);
			assertTrue("first tile of pair " + k, until(() -> b("tileSelected") && i("selectedCol") == c1 && i("selectedRow") == r1, 1500));
			tapCell(c2, r2);
			assertTrue("pair " + k + " taken", until(() -> b("matchPending"), 1500));
			if (k == 1) {
				assertEquals(tiles - 2, i("tilesLeft")); // the first pair went with the tap on the next tile
			}
		}
		assertTrue(until(() -> h.screen() == 107, 6000));
		assertEquals(0, i("tilesLeft"));
		assertEquals("次へ", h.get("rightSoftKeyText").toString());
		int time = i("playTime");
		assertTrue("the clock ran: " + time, time >= 100);
		int score = 100000 - time;
		assertEquals(score, i("clearScore"));
		tapButton(6); // 次へ
		assertTrue(until(() -> h.screen() == 5, 2000));
		assertEquals(3, i("newRank")); // rank 3: after 0.1 s and 0.2 s, before 400 s
		int[] expected = { 99990, 99980, score, 60000, 50000, 40000, 30000, 20000, 10000, 5000 };
		assertArrayEquals(expected, ((int[][]) h.get("bestScores"))[3]);
		assertArrayEquals(expected, storedScores(3));
		assertEquals(-80000, storedScores(0)[0]); // other stages keep their tables
	}

	@Test
	public void stagePagesAndTheSaveWarning() throws Exception {
		title();
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(1, h.screen());
		// 15 stages on 3 pages of 5: left/right change the page, up/down the stage, both wrap.
		int[] pages = new int[4];
		for (int p = 0; p < 4; p++) {
			pages[p] = i("cursorY");
			key(KeyEvent.KEYCODE_DPAD_RIGHT);
		}
		assertArrayEquals(new int[] { 0, 1, 2, 0 }, pages);
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(2, i("cursorY"));
		key(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(4, i("cursorX"));
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(0, i("cursorX"));
		key(KeyEvent.KEYCODE_DPAD_UP);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(h.waitScreen(101, 20000));
		assertEquals(14, i("stageType")); // page 3, fifth stage
		assertEquals(60, i("tilesLeft"));
		// Save it from the in-game menu (保存してタイトル) and start a new game over it.
		key(KeyEvent.KEYCODE_SOFT_RIGHT);
		assertEquals(102, h.screen());
		key(KeyEvent.KEYCODE_DPAD_UP);
		key(KeyEvent.KEYCODE_DPAD_UP);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(0, h.screen());
		assertTrue(b("canResume"));
		key(KeyEvent.KEYCODE_DPAD_UP); // from 続きから to ゲーム開始
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(1, h.screen());
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("the save warning", 17, h.screen());
		if (b("yesChosen")) {
			key(KeyEvent.KEYCODE_DPAD_LEFT);
		}
		key(KeyEvent.KEYCODE_DPAD_CENTER); // いいえ: back to the stages, the save kept
		assertEquals(1, h.screen());
		assertTrue(b("canResume"));
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(17, h.screen());
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertTrue(b("yesChosen"));
		key(KeyEvent.KEYCODE_DPAD_CENTER); // はい
		assertTrue(h.waitScreen(101, 20000));
		assertFalse(b("canResume"));
		assertEquals(14, i("stageType"));
	}

	@Test
	public void twoTurnsTakenBlockedAndWrongPairsRefusedByKeys() throws Exception {
		deal(0, 0); // ノーマル: two turns
		int[][] bd = emptyBoard();
		put(bd, 1, 2, 2, 5, 5); // A: both corners hold B, so only a path with two turns joins them
		put(bd, 2, 5, 2, 2, 5); // B
		put(bd, 3, 9, 3, 11, 7); // C: (9,3) is walled in by D, E, F, G
		bd[3][8] = 4;
		bd[3][10] = 5;
		bd[2][9] = 6;
		bd[4][9] = 7;
		put(bd, 8, 1, 8, 2, 8); // H: a pair stays takeable
		setBoard(bd);
		moveTo(2, 2);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(b("tileSelected"));
		key(KeyEvent.KEYCODE_SOFT_LEFT); // 解除
		assertFalse(b("tileSelected"));
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		moveTo(5, 2);
		key(KeyEvent.KEYCODE_DPAD_CENTER); // A with B: a wrong pair
		assertFalse(b("matchPending"));
		assertEquals(1, bd[2][2]);
		moveTo(5, 5);
		assertFalse(hasYellow(h.screenshot()));
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(b("matchPending"));
		assertEquals(3, i("pathLength")); // three segments: two turns
		assertTrue("the path is drawn", hasYellow(h.screenshot()));
		assertTrue(until(() -> bd[2][2] == E && bd[5][5] == E, 2000));
		assertEquals(10, i("tilesLeft"));
		// C in its wall: no path at all
		moveTo(9, 3);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		moveTo(11, 7);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		h.idle(800);
		assertFalse(b("matchPending"));
		assertEquals(3, bd[3][9]);
		assertEquals(3, bd[7][11]);
		assertEquals(10, i("tilesLeft"));
		// The clock's ticks redraw the clock only; the last path tried is not drawn again.
		h.idle(1200);
		assertFalse(hasYellow(h.screenshot()));
	}

	// A path through the ring below the last row goes with its pair, and the clear screen
	// shows none of the play screen's middle keys (their place is the black band again).
	@Test
	public void pathBelowTheBoardAndPlayKeysGoWithThePlay() throws Exception {
		deal(0, 1); // ビッグ: nine rows, the ring row below them lies outside the board's 240 units
		h.idle(300);
		// Play shows its own keys from its first frame, before any input.
		int[] x = (int[]) h.get("buttonX"), y = (int[]) h.get("buttonY");
		int[] w = (int[]) h.get("buttonWidth"), ht = (int[]) h.get("buttonHeight");
		float d = (Float) h.get("density");
		int[] px = new int[11], py = new int[11];
		for (int id = 8; id <= 10; id++) {
			px[id] = Math.round(i("screenOffsetX") + (x[id] + w[id] / 2f) * d);
			py[id] = Math.round(i("screenOffsetY") + (y[id] + ht[id] / 2f) * d);
			assertTrue("key " + id + " at play start", ((boolean[]) h.get("buttonVisible"))[id]);
			assertFalse("key " + id + " drawn at play start", h.screenshot().getPixel(px[id], py[id]) == 0xff000000);
		}
		int[][] bd = emptyBoard();
		put(bd, 1, 2, 9, 12, 9); // A: walled above by B and between by C, joined below the board
		put(bd, 2, 2, 8, 12, 8);
		bd[9][7] = 3;
		bd[8][7] = 3;
		setBoard(bd);
		moveTo(2, 9);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		moveTo(12, 9);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(b("matchPending"));
		assertTrue(until(() -> bd[9][2] == E, 2000));
		h.idle(300);
		assertFalse("no path left after the pair", hasYellow(h.screenshot()));
		// The play ends by taps: a tap on a free cell takes the last pair on the UI thread, which
		// hides the play's keys while the game thread holds the screen.
		for (int[] pair : new int[][] { { 2, 8, 12, 8 }, { 7, 8, 7, 9 } }) {
			tapCell(pair[0], pair[1]);
			assertTrue(until(() -> b("tileSelected") && i("selectedCol") == pair[0] && i("selectedRow") == pair[1], 1500));
			tapCell(pair[2], pair[3]);
			assertTrue(until(() -> b("matchPending"), 1500));
		}
		tapCell(5, 3);
		assertTrue(until(() -> h.screen() == 107, 6000));
		h.idle(300);
		for (int id = 8; id <= 10; id++) {
			assertEquals("key " + id + " on the clear screen", 0xff000000, h.screenshot().getPixel(px[id], py[id]));
		}
	}

	@Test
	public void oneTurnStageRefusesTwoTurns() throws Exception {
		deal(2, 4); // 一角取り (stage 14)
		int[][] bd = emptyBoard();
		put(bd, 1, 2, 2, 5, 5); // A: two turns needed
		put(bd, 2, 5, 2, 2, 5);
		put(bd, 9, 8, 2, 10, 4); // J: one turn through the free corner (10,2)
		put(bd, 8, 12, 9, 13, 9);
		setBoard(bd);
		moveTo(2, 2);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		moveTo(5, 5);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		h.idle(800);
		assertFalse(b("matchPending"));
		assertEquals(1, bd[2][2]);
		key(KeyEvent.KEYCODE_SOFT_LEFT);
		moveTo(8, 2);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		moveTo(10, 4);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(b("matchPending"));
		assertEquals(2, i("pathLength"));
	}

	@Test
	public void gravityStageDropsTilesAndClosesEmptyColumns() throws Exception {
		deal(2, 2); // さめがめ式 (stage 12)
		int[][] bd = emptyBoard();
		int[] bottom = { 20, 21, 12, 12, 22, 23, 8, 8, 24, 25, 26, 27 };
		for (int c = 1; c <= 12; c++) {
			bd[8][c] = bottom[c - 1];
		}
		bd[7][4] = 13; // N stands on the second M
		setBoard(bd);
		moveTo(3, 8);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		moveTo(4, 8);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(b("matchPending"));
		assertTrue(until(() -> !b("matchPending"), 2000));
		// N fell into M's place, and column 3, left empty, closed: the columns right of it moved left.
		int[][] now = (int[][]) h.get("board");
		int[] row8 = Arrays.copyOfRange(now[8], 1, 13);
		assertArrayEquals(new int[] { 20, 21, 13, 22, 23, 8, 8, 24, 25, 26, 27, E }, row8);
		for (int c = 1; c <= 12; c++) {
			assertEquals(E, now[7][c]);
		}
		assertEquals(11, i("tilesLeft"));
	}

	@Test
	public void noPairLeftDealsTheSolvedLayoutAgain() throws Exception {
		freshStorage();
		writeConfig();
		title();
		tapMenu(0);
		tapMenu(0);
		assertTrue(until(() -> h.screen() == 1, 2000));
		tapMenu(0); // ノーマル
		assertTrue(until(() -> h.screen() == 101, 20000));
		h.idle(300);
		// The solver's verdict: the board kept is one its recorded pairs clear, and it is dealt whole.
		int[][] dealt = copy((int[][]) h.get("board"));
		int[] pairs = (int[]) h.get("hintPairs");
		assertEquals(96, i("tilesLeft"));
		assertEquals(96, countTiles(dealt));
		for (int k = 0; k < 48; k++) {
			assertTrue("solver step " + k, pairs[k] != 0);
		}
		assertEquals(0, pairs[48]);
		// Two equal tiles and two single ones: after the pair no move is left.
		int[][] bd = emptyBoard();
		put(bd, 1, 2, 2, 3, 2);
		bd[7][7] = 2;
		bd[7][9] = 3;
		setBoard(bd);
		tapCell(2, 2);
		assertTrue(until(() -> b("tileSelected"), 1500));
		tapCell(3, 2);
		assertTrue(until(() -> b("matchPending"), 1500));
		int clock = i("playTime");
		// The next tap takes the pair on the UI thread: 手詰まりです… shows, then the same layout
		// is dealt again with the clock kept. The tap runs beside the test so that a hang fails.
		Thread tap = new Thread(() -> tapCell(7, 7));
		tap.start();
		assertTrue(until(() -> i("tilesLeft") == 2, 1500));
		h.idle(1000);
		assertTrue("手詰まりです… stays a moment", tap.isAlive());
		assertEquals(2, i("tilesLeft"));
		until(() -> !tap.isAlive(), 6000);
		assertFalse("the tap came back", tap.isAlive());
		assertTrue(until(() -> h.screen() == 101 && i("tilesLeft") == 96, 3000));
		int[][] again = (int[][]) h.get("board");
		for (int r = 1; r <= 8; r++) {
			assertArrayEquals(Arrays.copyOfRange(dealt[r], 1, 13), Arrays.copyOfRange(again[r], 1, 13));
		}
		assertTrue(i("playTime") >= clock);
	}

	// ---- helpers ----

	// Saved records of an earlier test still held in memory would be written into this test's files.
	private static void freshStorage() {
		try {
			SaveStorage.closeStorage();
		} catch (Exception e) {
			// nothing held
		}
	}

	private void title() {
		if (h == null) {
			freshStorage();
		}
		try {
			Harness.startServer();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		h = new Harness().start();
		assertTrue("title", h.waitScreen(0, 15000));
		h.idle(400); // the title takes keys from its second frame on
	}

	// Starts the game on a stage by keys: page (right presses), row (down presses).
	private void deal(int page, int row) {
		title();
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		for (int p = 0; p < page; p++) {
			key(KeyEvent.KEYCODE_DPAD_RIGHT);
		}
		for (int r = 0; r < row; r++) {
			key(KeyEvent.KEYCODE_DPAD_DOWN);
		}
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(h.waitScreen(101, 20000));
		assertEquals(page * 5 + row, i("stageType"));
	}

	private void key(int code) {
		h.key(code);
	}

	// Moves the board cursor by arrow keys.
	private void moveTo(int col, int row) {
		for (int n = 0; n < 30 && (i("cursorCol") != col || i("cursorRow") != row); n++) {
			int c = i("cursorCol"), r = i("cursorRow");
			int code = c < col ? KeyEvent.KEYCODE_DPAD_RIGHT : c > col ? KeyEvent.KEYCODE_DPAD_LEFT
					: r < row ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP;
			h.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			h.idle(40);
			h.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			until(() -> i("cursorCol") != c || i("cursorRow") != r, 500);
		}
		assertEquals(col, i("cursorCol"));
		assertEquals(row, i("cursorRow"));
		h.idle(100);
	}

	// A tap at a point of the logical screen (the 240-wide space the buttons live in).
	private void tapLogical(int sx, int sy) {
		float d = (Float) h.get("density");
		float x = i("screenOffsetX") + sx * d;
		float y = i("screenOffsetY") + (sy + 2) * d;
		long t = SystemClock.uptimeMillis();
		h.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		sleep(60);
		h.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
		if (Thread.currentThread() == android.os.Looper.getMainLooper().getThread()) {
			h.idle(40);
		}
	}

	private void tapGame(int gx, int gy) {
		tapLogical(gx + i("drawOriginX"), gy + i("drawOriginY"));
	}

	private void tapButton(int id) {
		int[] x = (int[]) h.get("buttonX"), y = (int[]) h.get("buttonY");
		int[] w = (int[]) h.get("buttonWidth"), ht = (int[]) h.get("buttonHeight");
		tapLogical(x[id] + w[id] / 2, y[id] + ht[id] / 2);
		h.idle(200);
	}

	private void tapMenu(int row) {
		int rh = i("menuRowHeight");
		tapGame(i("menuLeft") + 20, i("menuTop") + rh * row + rh / 2);
		h.idle(250);
	}

	private void tapCell(int col, int row) {
		tapGame(i("boardLeft") + i("cellWidth") * (col - 1) + i("cellWidth") / 2,
				i("boardTop") + i("cellHeight") * (row - 1) + i("cellHeight") / 2);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private boolean until(BooleanSupplier c, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (c.getAsBoolean()) {
				return true;
			}
			h.idle(20);
		}
		return c.getAsBoolean();
	}

	private int i(String field) {
		return (Integer) h.get(field);
	}

	private boolean b(String field) {
		return (Boolean) h.get(field);
	}

	private static int[][] emptyBoard() {
		int[][] bd = new int[16][19];
		for (int[] row : bd) {
			Arrays.fill(row, E);
		}
		return bd;
	}

	private static void put(int[][] bd, int kind, int c1, int r1, int c2, int r2) {
		bd[r1][c1] = kind;
		bd[r2][c2] = kind;
	}

	// The test's position replaces the dealt board (no input makes it); the tile count follows it.
	private void setBoard(int[][] bd) {
		h.set("board", bd);
		h.set("tilesLeft", countTiles(bd));
		h.idle(100);
	}

	private int countTiles(int[][] bd) {
		int n = 0;
		for (int r = 1; r <= i("boardRows"); r++) {
			for (int c = 1; c <= i("boardCols"); c++) {
				n += bd[r][c] != E ? 1 : 0;
			}
		}
		return n;
	}

	private static int[][] copy(int[][] bd) {
		int[][] out = new int[bd.length][];
		for (int r = 0; r < bd.length; r++) {
			out[r] = bd[r].clone();
		}
		return out;
	}

	private static boolean hasYellow(Bitmap bmp) {
		for (int y = 0; y < bmp.getHeight(); y += 2) {
			for (int x = 0; x < bmp.getWidth(); x += 2) {
				if (bmp.getPixel(x, y) == 0xffffff00) {
					return true;
				}
			}
		}
		return false;
	}

	// The save file's start as the game writes it: header 2,1,1,1, the volume, then per stage ten
	// scores, the registered score and the id; -80000 is an empty entry.
	private static void writeScores(int stage, int[] scores) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "0");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.write(new byte[] { 2, 1, 1, 1 });
			out.writeInt(3);
			for (int s = 0; s < 25; s++) {
				for (int j = 0; j < 10; j++) {
					out.writeInt(s == stage ? scores[j] : -80000);
				}
				out.writeInt(-80000);
				out.writeInt(0);
			}
		}
	}

	// A player who started the game once today before (launch count 1): the first-launch setting
	// of the key/touch flag does not apply, so board taps select tiles.
	private static void writeConfig() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "config");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.writeInt(0); // orientation not chosen yet
			out.writeInt(0); // flags
			out.writeInt(0);
			out.writeInt(1); // launches
			out.writeInt((int) (System.currentTimeMillis() / 86400000L)); // last launch day
			out.writeInt(0);
			for (int i = 0; i < 6; i++) {
				out.writeInt(0); // touch offsets
			}
			out.writeUTF("");
		}
	}

	private static int[] storedScores(int stage) throws Exception {
		int[] out = new int[10];
		try (DataInputStream in = SaveStorage.openInput("0", 8 + stage * 48)) {
			for (int j = 0; j < 10; j++) {
				out[j] = in.readInt();
			}
		}
		return out;
	}
}
