package jp.ralrerel.shisen;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import jp.ralrerel.shisen.server.ScoreServer;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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
}
