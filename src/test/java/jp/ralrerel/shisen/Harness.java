package jp.ralrerel.shisen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;
import jp.ralrerel.shisen.server.ScoreServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

// Starts Shisen as the launcher does under Robolectric, gives its GameView a surface and drives it.
class Harness {
	static final int WIDTH = 480, HEIGHT = 800;
	static ScoreServer server;
	ActivityController<Shisen> controller;
	Shisen activity;
	GameView view;

	static void startServer() throws Exception {
		if (server == null) {
			server = new ScoreServer(0);
			server.start();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	Harness start() {
		// The host part of the music: the host's media player plays nothing it is not told of, so the
		// placeholder main.mld is made known as a playable track, as a device would play it. It is
		// ten minutes long: at each end of a looping track the host's player adds to the events it
		// keeps on the main looper, and a short track would soon flood it.
		ShadowMediaPlayer.addMediaInfo(
				DataSource.toDataSource("android.resource://jp.ralrerel.shisen/" + R.raw.main),
				new ShadowMediaPlayer.MediaInfo(600000, 0));
		controller = Robolectric.buildActivity(Shisen.class).setup();
		activity = controller.get();
		view = activity.gameView;
		SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(holder);
			cb.surfaceChanged(holder, 1, view.getWidth(), view.getHeight());
		}
		return this;
	}

	// The app's process ends: the Activity goes, its game thread stops, and SaveStorage's static
	// cache (which would outlive a test's files) is gone; what is on file stays.
	void endProcess() {
		controller.pause().stop().destroy();
		set("gameThread", null);
		clearStorageCache();
	}

	// The app starts again as a new process on the same files, with its surface, as at the first start.
	Harness restart() {
		endProcess();
		return new Harness().start();
	}

	static void clearStorageCache() {
		try {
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
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	// The device turns. An Activity that asked for the other orientation (the game's 向き setting:
	// 縦 or 横) stays as it is, as on Android; else, as it handles orientation itself (manifest
	// configChanges), Android hands it the new configuration, then its surface takes the turned size.
	// False when the Activity stayed.
	boolean rotate(boolean landscape) {
		if (activity.getRequestedOrientation() == (landscape ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)) {
			return false;
		}
		RuntimeEnvironment.setQualifiers(landscape ? "+w800dp-h480dp-land" : "+w480dp-h800dp-port");
		controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
		idle(100);
		SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceChanged(holder, 1, view.getWidth(), view.getHeight());
		}
		return true;
	}

	// Lets the game thread run while the main looper keeps working.
	void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	// Waits until the screen state is the given one; false after the time runs out.
	boolean waitScreen(int state, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (screen() == state) {
				idle(150);
				return true;
			}
			idle(40);
		}
		return false;
	}

	// The music's player (MelodyPlayer's), or null before the game has set it up.
	MediaPlayer music() {
		Object melody = get("melodyPlayer");
		if (melody == null) {
			return null;
		}
		try {
			Field f = MelodyPlayer.class.getDeclaredField("player");
			f.setAccessible(true);
			return (MediaPlayer) f.get(melody);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	int screen() {
		return (Integer) get("sceneIndex");
	}

	Object get(String name) {
		try {
			Field f = GameView.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(view);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	void set(String name, Object value) {
		try {
			Field f = GameView.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(view, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	void key(int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		idle(120);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle(250);
	}

	void tap(int x, int y) {
		long t = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		idle(120);
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
		idle(250);
	}

	Bitmap screenshot() {
		return GameView.painter.getBuffer();
	}

	void save(String file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			screenshot().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static final int EMPTY = 1048576;

	// Opens the menu with the soft key ﾒﾆｭｰ (unless it is open) and confirms the given entry.
	void menu(int entry) {
		if (screen() != 102) {
			key(KeyEvent.KEYCODE_SOFT_RIGHT);
			assertTrue(waitScreen(102, 5000));
		}
		int down = (entry - (Integer) get("menuCursor") + 8) % 8;
		for (int i = 0; i < Math.min(down, 8 - down); i++) {
			int was = (Integer) get("menuCursor");
			key(down <= 4 ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
			waitFor(() -> (Integer) get("menuCursor") != was, 5000);
		}
		assertEquals(entry, (int) (Integer) get("menuCursor"));
		key(KeyEvent.KEYCODE_DPAD_CENTER);
	}

	// OK on the number screen; the board is dealt, then a key passes 開始準備ができました。
	int[][] deal() {
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		waitFor(() -> time() == 0, 30000);
		idle(300);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(waitScreen(101, 5000));
		return board();
	}

	// The hint (key 2 in play) marks a pair; the cursor keys and select take it.
	void takeHintedPair() {
		int left = (Integer) get("tilesLeft");
		key(KeyEvent.KEYCODE_2);
		waitFor(() -> {
			int[] c = (int[]) get("hintCols"), r = (int[]) get("hintRows");
			int[][] b = (int[][]) get("board");
			return b[r[0]][c[0]] != EMPTY && b[r[0]][c[0]] == b[r[1]][c[1]];
		}, 5000);
		int[] cols = ((int[]) get("hintCols")).clone();
		int[] rows = ((int[]) get("hintRows")).clone();
		for (int i = 0; i < 2; i++) {
			moveTo("cursorCol", cols[i], KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT);
			moveTo("cursorRow", rows[i], KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN);
			key(KeyEvent.KEYCODE_DPAD_CENTER);
		}
		waitFor(() -> (Integer) get("tilesLeft") == left - 2, 5000);
	}

	// Quick presses (the cursor moves one cell a press) until the cursor field reaches the target.
	void moveTo(String field, int target, int less, int more) {
		for (int at = (Integer) get(field); at != target; ) {
			int was = at;
			int code = at > target ? less : more;
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			idle(40);
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			waitFor(() -> (Integer) get(field) != was, 5000);
			at = (Integer) get(field);
		}
	}

	void waitFor(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle(50);
		}
	}

	int time() {
		return (Integer) get("playTime");
	}

	int[][] board() {
		int[][] b = (int[][]) get("board");
		int[][] copy = new int[b.length][];
		for (int i = 0; i < b.length; i++) {
			copy[i] = b[i].clone();
		}
		return copy;
	}
}
