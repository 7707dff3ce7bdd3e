package jp.ralrerel.shisen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

// Sound effects through SoundPool and the music through MelodyPlayer, as the platform's
// shadows record them.
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
	private static final int UP = KeyEvent.KEYCODE_DPAD_UP, DOWN = KeyEvent.KEYCODE_DPAD_DOWN,
			LEFT = KeyEvent.KEYCODE_DPAD_LEFT, RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT,
			OK = KeyEvent.KEYCODE_DPAD_CENTER;
	private static final int EMPTY = 1048576;

	@Before
	public void startServer() throws Exception {
		Harness.startServer();
	}

	// Press and release at once, so that a slow machine cannot turn the press into a key repeat.
	private static void key(Harness h, int code) {
		h.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		h.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		h.idle(200);
	}

	private static Harness startAtTitle() {
		Harness h = new Harness().start();
		assertTrue(h.waitScreen(0, 15000));
		// the first key on the title only wakes the cursor
		for (int i = 0; i < 10 && !(Boolean) h.get("hasDpad"); i++) {
			key(h, DOWN);
		}
		return h;
	}

	private static List<ShadowSoundPool.Playback> played(Harness h, int resId) {
		return shadowOf((SoundPool) h.get("soundPool")).getResourcePlaybacks(resId);
	}

	// Title → ゲーム開始 → stage 1; waits for the dealt board.
	private static void startStage1(Harness h) {
		for (int i = 0; i < 8 && (Integer) h.get("titleCursor") != 0; i++) {
			key(h, UP);
		}
		key(h, OK);
		assertTrue(h.waitScreen(1, 3000));
		key(h, OK);
		assertTrue(h.waitScreen(101, 30000));
	}

	// Lets the game run until the condition holds (a busy machine can be slow to take a key).
	private static boolean waitFor(Harness h, BooleanSupplier condition) {
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
			h.idle(40);
		}
		return condition.getAsBoolean();
	}

	// Moves the play cursor to (col, row) by the arrow keys, one step at a time.
	private static void moveTo(Harness h, int col, int row) {
		for (int i = 0; i < 60; i++) {
			int c = (Integer) h.get("cursorCol"), r = (Integer) h.get("cursorRow");
			if (c == col && r == row) {
				return;
			}
			key(h, c < col ? RIGHT : c > col ? LEFT : r < row ? DOWN : UP);
			waitFor(h, () -> (Integer) h.get("cursorCol") != c || (Integer) h.get("cursorRow") != r);
		}
		throw new AssertionError("cursor did not reach " + col + "," + row);
	}

	@Test
	public void takenPairPlaysTakeSoundAndMusicFollowsTheApp() throws Exception {
		Harness h = startAtTitle();
		MediaPlayer music = h.music();
		assertTrue("Main.mld plays on the title", music.isPlaying());
		assertTrue(music.isLooping());
		assertEquals(0.6f, shadowOf(music).getLeftVolume(), 0.001f); // BGM 3 × 20 / 100

		startStage1(h);
		// the first pair of the solver that accepted the board: takeable on the dealt board
		int first = ((int[]) h.get("hintPairs"))[0];
		int[] pair = { first & 0xff, first >>> 8 & 0xff, first >>> 16 & 0xff, first >>> 24 };
		moveTo(h, pair[0], pair[1]);
		key(h, OK);
		assertTrue(waitFor(h, () -> (Boolean) h.get("tileSelected")));
		moveTo(h, pair[2], pair[3]);
		key(h, OK);
		assertTrue("the pair matches", waitFor(h, () -> (Boolean) h.get("matchPending")));
		key(h, LEFT); // the next key (or the timer) takes the matched pair
		assertTrue(waitFor(h, () -> ((int[][]) h.get("board"))[pair[1]][pair[0]] == EMPTY));
		List<ShadowSoundPool.Playback> take = played(h, R.raw.se_take);
		assertEquals("one se_take for one pair", 1, take.size());
		assertEquals(0.45f, take.get(0).leftVolume, 0.001f); // sound volume 3 × 15 / 100
		assertEquals(0.45f, take.get(0).rightVolume, 0.001f);
		assertEquals("se_hit on each of the two selections", 2, played(h, R.raw.se_hit).size());

		h.controller.pause();
		assertFalse("the music stops when the app pauses", music.isPlaying());
		h.controller.resume();
		h.idle(300);
		assertTrue("and starts again on return", h.music().isPlaying());
	}

	@Test
	public void volumeZeroStopsMusicAtOnceAndSilencesEffects() throws Exception {
		Harness h = startAtTitle();
		for (int i = 0; i < 8 && (Integer) h.get("titleCursor") != 4; i++) {
			key(h, DOWN);
		}
		key(h, OK);
		assertTrue(h.waitScreen(16, 3000));
		MediaPlayer music = h.music();
		key(h, LEFT);
		key(h, LEFT);
		assertTrue(waitFor(h, () -> (Integer) h.get("volume") == 1));
		assertTrue("BGM 1 still plays", music.isPlaying());
		assertEquals(0.2f, shadowOf(music).getLeftVolume(), 0.001f);
		key(h, LEFT);
		assertTrue(waitFor(h, () -> (Integer) h.get("volume") == 0));
		assertFalse("BGM 0 stops the music at once", music.isPlaying());
		key(h, DOWN);
		for (int i = 0; i < 3; i++) {
			key(h, LEFT);
		}
		assertTrue(waitFor(h, () -> (Integer) h.get("effectLevel") == 0));
		key(h, OK);
		assertTrue(h.waitScreen(0, 2000));

		startStage1(h);
		assertFalse("no music at BGM 0", music.isPlaying());
		int[][] board = (int[][]) h.get("board");
		int c = (Integer) h.get("cursorCol"), r = (Integer) h.get("cursorRow");
		for (int i = 0; i < 20 && board[r][c] == EMPTY; i++) {
			key(h, RIGHT);
			c = (Integer) h.get("cursorCol");
		}
		key(h, OK);
		assertTrue("the tile is selected", waitFor(h, () -> (Boolean) h.get("tileSelected")));
		assertEquals("no se_hit at sound volume 0", 0, played(h, R.raw.se_hit).size());
	}

	// On the ranking screen a tap off its menu plays se_take at once, on the UI thread: a second
	// tap within 50 ms plays nothing, one after 50 ms plays again.
	@Test
	public void sameSoundReplaysAtMostOncePer50ms() throws Exception {
		Harness h = startAtTitle();
		for (int i = 0; i < 8 && (Integer) h.get("titleCursor") != 2; i++) {
			key(h, DOWN);
		}
		key(h, OK);
		assertTrue(h.waitScreen(2, 3000));
		key(h, OK);
		assertTrue(h.waitScreen(5, 3000));
		tap(h); // the first touch is slow (class loading); the timed ones come after it
		for (int attempt = 0; attempt < 5; attempt++) {
			h.idle(100);
			int before = played(h, R.raw.se_take).size();
			long t0 = System.currentTimeMillis();
			tap(h);
			tap(h);
			if (System.currentTimeMillis() - t0 < 50) {
				assertEquals("the second tap within 50 ms plays nothing", before + 1, played(h, R.raw.se_take).size());
				Thread.sleep(60);
				tap(h);
				assertEquals("a tap 60 ms later plays again", before + 2, played(h, R.raw.se_take).size());
				return;
			}
		}
		assumeTrue("two taps never came within 50 ms of each other", false);
	}

	private static void tap(Harness h) {
		long t = SystemClock.uptimeMillis();
		int x = Harness.WIDTH / 2, y = 400;
		h.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		h.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}
}
