package jp.ralrerel.shisen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Start, title menu, site link and quitting, and the launcher start that reaches the title.
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private Harness h;

	@After
	public void stopThread() {
		// The game thread would go on running beside the next test's.
		if (h != null) {
			h.set("gameThread", null);
		}
	}

	private Harness title() throws Exception {
		// A first launch: SaveStorage's static cache may still hold an earlier test's records.
		Harness.clearStorageCache();
		Harness.startServer();
		h = new Harness().start();
		assertTrue("title", h.waitScreen(0, 10000));
		h.idle(400); // the title takes keys from its second frame on
		return h;
	}

	// Taps row `row` of the list the title screen registered (setLayout: menuLeft/Top/RowHeight).
	private void tapRow(int row) {
		float d = (Float) h.get("density");
		int gx = (Integer) h.get("menuLeft") + (Integer) h.get("menuWidth") / 2;
		int gy = (Integer) h.get("menuTop") + (Integer) h.get("menuRowHeight") * row
				+ (Integer) h.get("menuRowHeight") / 2;
		h.tap((int) ((Integer) h.get("screenOffsetX") + ((Integer) h.get("drawOriginX") + gx) * d),
				(int) ((Integer) h.get("screenOffsetY") + ((Integer) h.get("drawOriginY") + gy + 2) * d));
	}

	@Test
	public void launcherStartReachesTitleSiteLinkAndQuitWithYes() throws Exception {
		// The launcher's intent names Shisen.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("jp.ralrerel.shisen");
		assertEquals(Shisen.class.getName(), launch.getComponent().getClassName());
		title();
		h.key(KeyEvent.KEYCODE_DPAD_CENTER); // the first key only shows the cursor
		assertTrue((Boolean) h.get("hasDpad"));

		// ｻｲﾄ (left soft key): the site in a browser.
		h.key(KeyEvent.KEYCODE_SOFT_LEFT);
		Intent site = shadowOf(h.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://games.example/", site.getDataString());

		// Back: 本当にアプリを終了しますか？ with yes chosen; OK ends the Activity.
		h.key(KeyEvent.KEYCODE_BACK);
		h.idle(300);
		assertTrue("quit question", (Boolean) h.get("overlayOpen"));
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		h.idle(500);
		assertTrue(h.activity.isFinishing());
	}

	@Test
	public void continueSkippedWithoutSaveAndEntriesAnswerTaps() throws Exception {
		title();
		h.key(KeyEvent.KEYCODE_DPAD_DOWN); // the first key only shows the cursor
		assertEquals(0, h.get("titleCursor"));
		h.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("続きから passed over", 2, h.get("titleCursor"));
		h.key(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(0, h.get("titleCursor"));
		h.key(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals("wraps to オプション", 4, h.get("titleCursor"));

		tapRow(1); // 続きから: greyed out, no answer
		assertEquals(0, h.screen());
		tapRow(2); // 成績表示
		assertTrue("ranking select", h.waitScreen(2, 3000));
	}

	@Test
	public void noToQuitQuestionReturnsToTitle() throws Exception {
		title();
		h.key(KeyEvent.KEYCODE_BACK);
		h.key(KeyEvent.KEYCODE_DPAD_RIGHT); // いいえ
		assertFalse((Boolean) h.get("yesChosen"));
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		h.idle(300);
		assertFalse((Boolean) h.get("overlayOpen"));
		assertFalse(h.activity.isFinishing());
		assertEquals(0, h.screen());
		// The title answers keys again.
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue("stage select", h.waitScreen(1, 3000));
	}
}
