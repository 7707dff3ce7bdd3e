/*
 * Robolectric tests that start Shisen from a freshly written config file, then check the portrait
 * and landscape layouts and the touch, key and trackball input on the title and help screens. Each
 * test first calls start, which clears SaveStorage's static cache, writes the config, starts the
 * Activity through Harness and waits for the title (screen 0). The helpers read GameView fields
 * through Harness's reflection and turn game coordinates into surface pixels, so taps land where
 * the view draws its buttons. After each test, stopThread clears the view's game thread field.
 */
package jp.ralrerel.shisen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

// Screen layouts, orientation and input.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayoutTest {
	/**
	 * Null until start has assigned it, which is why stopThread checks it first.
	 */
	private Harness h;

	@After
	public void stopThread() {
		// Sets gameThread to null, the step Harness.endProcess takes; h is null when start failed
		// before the Harness was made.
		if (h != null) {
			h.set("gameThread", null);
		}
	}

	// A device whose saved config says portrait (2) with the layout bits flagBits, then the start.
	private void start(int flagBits) throws Exception {
		// SaveStorage keeps what an earlier test read in its static cache: a new process has none.
		Harness.clearStorageCache();
		// Must be written before Harness.start, because the cache was just cleared and the new
		// start reads from file.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "config");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.writeInt(2); // orientation: portrait
			out.writeInt(flagBits);
			out.writeInt(0); // screen sleep
			out.writeInt(1); // launch count
			// Whole days since the epoch: a time of 172,800,000 ms divided by 86,400,000 ms per
			// day gives day 2.
			out.writeInt((int) (System.currentTimeMillis() / 86400000L)); // last launch day
			out.writeInt(0);
			for (int i = 0; i < 6; i++) {
				out.writeInt(0); // touch offsets
			}
			out.writeUTF("");
		}
		// Points the HTTP proxy properties at the local ScoreServer.
		Harness.startServer();
		h = new Harness().start();
		assertTrue("title", h.waitScreen(0, 10000));
		h.idle(400);
	}

	/**
	 * Goes through Number so the field is read whether it holds an Integer or another numeric box.
	 */
	private int i(String name) {
		return ((Number) h.get(name)).intValue();
	}

	// Game coordinates (the 240 board's own) to surface pixels.
	private float[] px(int gx, int gy) {
		// Worked example: offsets 0, drawOrigin 0, density 2, point (10, 20) gives pixel (20, 44);
		// y gets two extra game units before scaling.
		float d = (Float) h.get("density");
		return new float[] {i("screenOffsetX") + (i("drawOriginX") + gx) * d,
				i("screenOffsetY") + (i("drawOriginY") + gy + 2) * d};
	}

	// Centre of on-screen button id, in game coordinates.
	private int[] centre(int id) {
		int[] x = (int[]) h.get("buttonX"), y = (int[]) h.get("buttonY");
		int[] w = (int[]) h.get("buttonWidth"), ht = (int[]) h.get("buttonHeight");
		assertTrue("button " + id + " placed", w[id] > 0);
		// Button arrays include drawOrigin, so it is subtracted here and added back by px: buttonX
		// 100, width 40, drawOriginX 20 gives centre x 100.
		return new int[] {x[id] + w[id] / 2 - i("drawOriginX"), y[id] + ht[id] / 2 - i("drawOriginY")};
	}

	private MotionEvent touch(int action, float[]... points) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int p = 0; p < points.length; p++) {
			props[p] = new MotionEvent.PointerProperties();
			props[p].id = p;
			coords[p] = new MotionEvent.PointerCoords();
			coords[p].x = points[p][0];
			coords[p].y = points[p][1];
		}
		long t = SystemClock.uptimeMillis();
		// Pointer ids follow the order of points, so the index packed into a POINTER action names
		// a position in this array.
		return MotionEvent.obtain(t, t, action, points.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private void down(float[] p) {
		h.view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, p));
		h.idle(150);
	}

	private void up(float[] p) {
		h.view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, p));
		h.idle(250);
	}

	private void tapButton(int id) {
		int[] c = centre(id);
		float[] p = px(c[0], c[1]);
		h.tap((int) p[0], (int) p[1]);
	}

	// The device turns as the Activity asked: new configuration, then the surface in the new size.
	private void turnDevice(boolean landscape) {
		// The orientation request is polled for up to 5 s; the assert then fails the test if it
		// never came.
		long end = System.currentTimeMillis() + 5000;
		int want = landscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		while (h.activity.getRequestedOrientation() != want && System.currentTimeMillis() < end) {
			h.idle(50);
		}
		assertEquals("orientation requested", want, h.activity.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
		Configuration config = new Configuration(h.activity.getResources().getConfiguration());
		h.controller.configurationChange(config);
		SurfaceHolder holder = shadowOf(h.view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : shadowOf(h.view).getFakeSurfaceHolder().getCallbacks()) {
			// Landscape swaps the harness sizes, so the surface becomes 800 by 480.
			cb.surfaceChanged(holder, 1, landscape ? Harness.HEIGHT : Harness.WIDTH, landscape ? Harness.WIDTH : Harness.HEIGHT);
		}
		h.idle(800);
	}

	// White text in the strip right of the board's top edge (x 240..344, y 0..14), where the clock goes.
	private boolean clockShown() {
		android.graphics.Bitmap b = h.screenshot();
		float d = (Float) h.get("density");
		// Points beyond the bitmap are skipped, so a strip lying off-screen counts as no clock.
		for (int gy = 1; gy < 14; gy++) {
			for (int gx = 240; gx < 344; gx++) {
				int x = (int) (i("screenOffsetX") + (i("drawOriginX") + gx) * d);
				int y = (int) (i("screenOffsetY") + (i("drawOriginY") + gy) * d);
				if (x < b.getWidth() && y < b.getHeight() && b.getPixel(x, y) == android.graphics.Color.WHITE) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void padTapMovesCursorAndRotationKeepsTheScreen() throws Exception {
		start(1); // 時計表示 on
		assertFalse("no clock in portrait", clockShown());
		assertTrue("portrait", (Boolean) h.get("portraitLayout"));
		// The board is 240 game units high, so a y centre past 240 lies below it.
		assertTrue("pad below the board", centre(1)[1] > 240);
		float[] downArrow = px(centre(1)[0], centre(1)[1]);
		down(downArrow);
		assertTrue("shown pressed", ((boolean[]) h.get("keyPressed"))[1]);
		up(downArrow); // the first key shows the cursor
		h.tap((int) downArrow[0], (int) downArrow[1]);
		assertEquals(2, i("titleCursor"));
		h.save("target/layout-portrait.png");

		tapButton(20); // 向き(縦) → 横
		turnDevice(true);
		assertFalse("landscape", (Boolean) h.get("portraitLayout"));
		// A negative x centre is left of the drawing origin, in the panel beside the board.
		assertTrue("pad in the left panel", centre(1)[0] < 0);
		assertEquals(0, h.screen());
		assertEquals(2, i("titleCursor"));
		int[] c = centre(1);
		float[] p = px(c[0], c[1]);
		h.tap((int) p[0], (int) p[1]);
		assertEquals(3, i("titleCursor"));
		assertTrue("clock at the top of the right panel", clockShown());
		h.save("target/layout-landscape.png");
	}

	@Test
	public void heldKeyRepeatsVolumeLeftToSystemBackReturns() throws Exception {
		start(0);
		h.key(KeyEvent.KEYCODE_DPAD_DOWN); // cursor
		h.key(KeyEvent.KEYCODE_DPAD_DOWN);
		h.key(KeyEvent.KEYCODE_DPAD_DOWN); // 遊び方
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(h.waitScreen(15, 3000));
		assertEquals(1, i("helpPage"));
		// A press held for 650 ms must turn at least two pages past page 1, which only key repeat
		// does.
		h.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		h.idle(650);
		h.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
		h.idle(300);
		int page = i("helpPage");
		assertTrue("repeated while held: page " + page, page >= 3);
		// The view must return false for the volume key so that the system gets it; the page must
		// not change.
		assertFalse(h.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		h.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		h.idle(300);
		assertEquals(page, i("helpPage"));
		h.key(KeyEvent.KEYCODE_BACK);
		assertTrue("back: title", h.waitScreen(0, 2000));
	}

	@Test
	public void secondFingerTapAndTrackball() throws Exception {
		start(0);
		h.key(KeyEvent.KEYCODE_DPAD_DOWN); // cursor
		float[] board = px(120, 40);
		float[] downArrow = px(centre(1)[0], centre(1)[1]);
		// A finger rests on the board; a second one taps the arrow and lifts first.
		down(board);
		// Index 1 in the action marks the second point, downArrow, as the finger that went down
		// and, below, up.
		h.view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, board, downArrow));
		h.idle(150);
		h.view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, board, downArrow));
		h.idle(150);
		up(board);
		h.idle(500);
		// One tap moves the cursor once; the resting first finger must not count as a held key.
		assertEquals("moved once, not held", 2, i("titleCursor"));
		assertFalse(((boolean[]) h.get("keyPressed"))[1]);
		// The trackball rolled down.
		long t = SystemClock.uptimeMillis();
		// A trackball move of y = 1 is one step down.
		h.view.dispatchTrackballEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, 1, 0));
		h.idle(400);
		assertEquals(3, i("titleCursor"));
	}

	@Test
	public void tapJustAboveThePadSnapsOntoItAfterAPadTap() throws Exception {
		start(0);
		h.key(KeyEvent.KEYCODE_DPAD_DOWN); // cursor
		int[] upArrow = centre(0);
		// y 232 lies inside the 240-high board, so the first tap counts as a board tap.
		float[] above = px(upArrow[0], 232);
		h.tap((int) above[0], (int) above[1]); // on the board: stays there
		assertEquals(0, i("titleCursor"));
		h.idle(1300);
		float[] band = px(160, 244); // the strip below the board, no button
		h.tap((int) band[0], (int) band[1]);
		h.tap((int) above[0], (int) above[1]); // now taken as the UP arrow (y 248)
		// The stored touch point is moved down from the tapped 232 to 248, the arrow's row.
		assertEquals(248, ((int[]) h.get("touchY"))[0]);
		assertEquals(4, i("titleCursor"));
	}
}
