package jp.ralrerel.shisen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.KeyEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

// The device settings overlay (端末設定) and touch calibration.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceTest {
	private static final int CALIBRATION = -10340;
	private Harness h;

	@Before
	public void setUp() throws Exception {
		Harness.clearStorageCache();
		Harness.startServer();
	}

	@After
	public void tearDown() throws Exception {
		if (h != null) {
			h.controller.pause();
		}
		Harness.clearStorageCache();
	}

	@Test
	public void calibrateFourUnitsRightThenTapLandsWhereMeant() throws Exception {
		start();
		openCalibration();
		int[][] targets = (int[][]) h.get("calibrationTargets");
		for (int[] t : targets) {
			tapGame(t[0] + 4, t[1]);
		}
		tapButton(5, 0); // 設定
		assertEquals(0, h.screen());
		assertArrayEquals(new int[] { 4, 4, 4 }, (int[]) h.get("touchOffsetX"));
		assertArrayEquals(new int[] { 0, 0, 0 }, (int[]) h.get("touchOffsetY"));

		// A tap 3 units right of 端末設定 (meant 1 unit inside it) opens the overlay.
		int[] width = (int[]) h.get("buttonWidth");
		tapButton(6, width[6] / 2 + 3);
		assertTrue((Boolean) h.get("overlayOpen"));

		restart();
		assertArrayEquals(new int[] { 4, 4, 4 }, (int[]) h.get("touchOffsetX"));
	}

	@Test
	public void farTapIsRefusedAndBackLeavesWithoutSaving() throws Exception {
		start();
		openCalibration();
		int[][] targets = (int[][]) h.get("calibrationTargets");
		tapGame(targets[0][0] + 33, targets[0][1]);
		assertEquals(0, h.get("configStep"));
		tapGame(targets[0][0] + 32, targets[0][1]);
		assertEquals(1, h.get("configStep"));
		for (int i = 1; i < 9; i++) {
			tapGame(targets[i][0] + 4, targets[i][1]);
		}
		tapButton(6, 0); // 戻る
		assertEquals(0, h.screen());
		assertArrayEquals(new int[] { 0, 0, 0 }, (int[]) h.get("touchOffsetX"));
		tapButton(6, 0); // the title answers again: 端末設定
		assertTrue((Boolean) h.get("overlayOpen"));
	}

	@Test
	public void clearAtTheStartResetsSavedOffsets() throws Exception {
		writeConfig(8, Build.PRODUCT + " " + Build.MODEL);
		start();
		assertArrayEquals(new int[] { 8, 8, 8 }, (int[]) h.get("touchOffsetX"));
		openCalibration();
		tapButton(5, 0); // 初期化
		assertEquals(CALIBRATION, h.screen());
		assertArrayEquals(new int[] { 0, 0, 0 }, (int[]) h.get("touchOffsetX"));
		assertArrayEquals(new int[] { 0, 0, 0 }, (int[]) h.get("touchOffsetY"));
		restart();
		assertArrayEquals(new int[] { 0, 0, 0 }, (int[]) h.get("touchOffsetX"));
	}

	@Test
	public void configFromAnotherDeviceIsReset() throws Exception {
		writeConfig(8, "other phone");
		start();
		assertArrayEquals(new int[] { 0, 0, 0 }, (int[]) h.get("touchOffsetX"));
		assertArrayEquals(new int[] { 0, 0, 0 }, (int[]) h.get("touchOffsetY"));
	}

	@Test
	public void rowsToggleAndAreReadBackAtNextStart() throws Exception {
		start();
		tapButton(6, 0);
		tapRow(1); // サブキー使用 する → しない
		tapRow(3); // 画面スリープ 端末設定 → しない
		tapRow(4); // ﾅﾋﾞｹﾞｰｼｮﾝﾊﾞｰ 有り → 表示無し
		tapButton(5, 0); // OK
		assertFalse((Boolean) h.get("overlayOpen"));

		restart();
		assertEquals(0x402, (Integer) h.get("flagBits") & 0x402);
		assertEquals(1, h.get("noScreenSleep"));
	}

	// The soft key opens the overlay from inside run()'s key handling; its rows still take taps.
	@Test
	public void softKeyOpenedOverlayAnswersTaps() throws Exception {
		start();
		// the title's first key (from its second frame on) only wakes the cursor
		for (int i = 0; i < 10 && !(Boolean) h.get("hasDpad"); i++) {
			h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		}
		h.key(KeyEvent.KEYCODE_SOFT_RIGHT);
		assertTrue((Boolean) h.get("overlayOpen"));
		tapRow(1); // サブキー使用 する → しない
		assertEquals(2, (Integer) h.get("flagBits") & 2);
	}

	// A key toggles a row on the game thread; its redraw waits while another thread holds the
	// drawing lock, as every frame does.
	@Test
	public void overlayRedrawWaitsForTheDrawingLock() throws Exception {
		start();
		h.key(KeyEvent.KEYCODE_MENU);
		assertTrue((Boolean) h.get("overlayOpen"));
		int lives = (Integer) h.get("noScreenSleep");
		Bitmap shown = h.screenshot().copy(Bitmap.Config.ARGB_8888, false);
		synchronized (Locks.lock) {
			h.key(KeyEvent.KEYCODE_POUND); // 画面スリープ 端末設定 → しない
			h.waitFor(() -> (Integer) h.get("noScreenSleep") != lives, 5000);
			h.idle(300);
			assertTrue(shown.sameAs(h.screenshot()));
		}
		h.idle(300);
		assertFalse(shown.sameAs(h.screenshot()));
	}

	// Landscape offers 時計表示: it shows and hides the status bar clock.
	@Test
	@Config(qualifiers = "land")
	public void clockRowShowsAndHidesTheStatusBarClock() throws Exception {
		start();
		assertFalse(clockShown());
		h.key(KeyEvent.KEYCODE_MENU);
		tapRow(0);
		assertTrue(clockShown());
		tapRow(0);
		assertFalse(clockShown());
	}

	private void start() {
		h = new Harness().start();
		assertTrue(h.waitScreen(0, 8000));
	}

	private void restart() {
		h.controller.pause();
		start();
	}

	// Title → 端末設定 → タッチ位置 調整する.
	private void openCalibration() {
		tapButton(6, 0);
		assertTrue((Boolean) h.get("overlayOpen"));
		tapRow(5);
		assertTrue(h.waitScreen(CALIBRATION, 2000));
	}

	// Taps the value of the overlay row showing the given action (menuActions: 0 時計表示 … 5 タッチ位置).
	private void tapRow(int action) {
		int[] actions = (int[]) h.get("menuActions");
		int row = 0;
		while (actions[row] != action) {
			row++;
		}
		int[] ids = (int[]) h.get("touchIds");
		int[] x = (int[]) h.get("dialogX");
		int[] y = (int[]) h.get("dialogY");
		int[] w = (int[]) h.get("touchWidth");
		int[] hh = (int[]) h.get("touchHeight");
		for (int i = 0; i < (Integer) h.get("dialogCount"); i++) {
			if (ids[i] == row) {
				tapGame(x[i] + w[i] / 2, y[i] + hh[i] / 2);
				return;
			}
		}
		throw new AssertionError("row " + action + " not shown");
	}

	// Taps an on-screen button (5, 6: the soft keys) at its centre moved dx units right.
	private void tapButton(int id, int dx) {
		int[] x = (int[]) h.get("buttonX");
		int[] y = (int[]) h.get("buttonY");
		int[] w = (int[]) h.get("buttonWidth");
		int[] hh = (int[]) h.get("buttonHeight");
		tapGame(x[id] + w[id] / 2 + dx - (Integer) h.get("drawOriginX"), y[id] + hh[id] / 2 - (Integer) h.get("drawOriginY"));
	}

	// Taps the surface pixel that the game reads as board point (x, y) without correction.
	private void tapGame(int x, int y) {
		float d = (Float) h.get("density");
		int px = Math.round((Integer) h.get("screenOffsetX") + ((Integer) h.get("drawOriginX") + x + 0.5f) * d);
		int py = Math.round((Integer) h.get("screenOffsetY") + ((Integer) h.get("drawOriginY") + y + 2.5f) * d);
		h.tap(px, py);
	}

	// Light clock text in the status bar right of the board (x 240 on, y 0..14).
	private boolean clockShown() {
		h.idle(300);
		Bitmap b = h.screenshot();
		float d = (Float) h.get("density");
		int left = Math.round((Integer) h.get("screenOffsetX") + ((Integer) h.get("drawOriginX") + 240) * d);
		int top = Math.round((Integer) h.get("screenOffsetY") + (Integer) h.get("drawOriginY") * d);
		for (int px = left; px < b.getWidth(); px++) {
			for (int py = top; py < top + 14 * d; py++) {
				int c = b.getPixel(px, py);
				if (Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) > 200) {
					return true;
				}
			}
		}
		return false;
	}

	// A config record as saveConfig writes it: orientation, flags, sleep, launches, day, count,
	// three X/Y offset pairs, the device name.
	private static void writeConfig(int offset, String device) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "config");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < 6; i++) {
				out.writeInt(i == 3 ? 1 : 0);
			}
			for (int i = 0; i < 6; i++) {
				out.writeInt(offset);
			}
			out.writeUTF(device);
		}
	}
}
