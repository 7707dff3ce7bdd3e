package jp.ralrerel.shisen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import com.google.android.gms.ads.InterstitialAd;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Ads through the SDK stand-in: the banner under the game, the interstitial after plays 2, 6, 10, ...
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	Harness h;

	@Before
	public void start() throws Exception {
		InterstitialAd.failNextLoad = false;
		Harness.startServer();
		h = new Harness().start();
		assertTrue(h.waitScreen(0, 15000));
	}

	@Test
	public void secondPlayShowsInterstitialAndGameResumesAfterClose() throws Exception {
		// portrait: the banner stands under the game and is shown
		assertNotNull(h.activity.bannerView.getParent());
		assertTrue(waitFor(() -> h.activity.bannerView.getVisibility() == View.VISIBLE, 3000));
		play();
		assertTrue(waitFor(() -> h.activity.interstitialLoaded, 3000));
		assertFalse(h.activity.interstitial.isShowing());
		play();
		// the ad is up, the game paused and kept on the ranking until it closes
		assertTrue(waitFor(() -> h.activity.interstitial.isShowing(), 3000));
		assertTrue(h.activity.isSuspended);
		h.idle(600);
		assertEquals(5, h.screen());
		h.activity.interstitial.close();
		assertTrue(h.waitScreen(0, 3000));
		assertFalse(h.activity.isSuspended);
	}

	@Test
	public void noInterstitialAfterFailedLoadOnOtherCountsOrWithinTenMinutes() throws Exception {
		InterstitialAd.failNextLoad = true;
		play();
		assertTrue(waitFor(() -> h.activity.interstitialDone, 3000));
		assertFalse(h.activity.interstitialLoaded);
		// play 2: the failed load is not shown, and the game goes on (a new load starts)
		play();
		assertTrue(h.waitScreen(0, 3000));
		assertTrue(waitFor(() -> h.activity.interstitialLoaded, 3000));
		assertFalse(h.activity.interstitial.isShowing());
		// plays 3 to 5: loaded, but not on their count
		for (int i = 3; i <= 5; i++) {
			play();
			assertTrue(h.waitScreen(0, 3000));
			assertTrue(waitFor(() -> !h.activity.interstitialRequest, 3000));
			assertFalse("play " + i, h.activity.interstitial.isShowing());
		}
		// play 6 is on its count with the ad loaded, but play 2 was under 10 minutes ago: the game
		// goes on to the title without an ad
		play();
		assertTrue(h.waitScreen(0, 3000));
		assertFalse(h.activity.interstitial.isShowing());
	}

	@Test
	public void landscapeDropsBannerAndDueAdDoesNotHoldGame() throws Exception {
		play();
		assertTrue(waitFor(() -> h.activity.interstitialLoaded, 3000));
		Configuration land = new Configuration(h.activity.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		RuntimeEnvironment.setQualifiers("+land");
		h.controller.configurationChange(land);
		assertNull(h.activity.bannerView.getParent());
		assertTrue(waitFor(() -> h.activity.bannerView.getVisibility() == View.GONE, 3000));
		// play 2 is due and the ad is loaded, but no ad is shown without the banner layout: the
		// game must not wait for it
		play();
		assertTrue(h.waitScreen(0, 3000));
		assertFalse(h.activity.interstitial.isShowing());
	}

	// One game to its end, as a player plays it: the title's ゲーム開始 deals stage 1, the menu saves
	// it to the title, the save is cut down to its last pair (a set-up of the saved game), 続きから
	// continues it, the pair is taken, 次へ opens the ranking and the select key leaves it.
	private void play() throws Exception {
		press(KeyEvent.KEYCODE_DPAD_CENTER, 1);
		press(KeyEvent.KEYCODE_DPAD_CENTER, 101);
		press(KeyEvent.KEYCODE_SOFT_RIGHT, 102);
		key(KeyEvent.KEYCODE_DPAD_UP);
		key(KeyEvent.KEYCODE_DPAD_UP);
		press(KeyEvent.KEYCODE_DPAD_CENTER, 0);
		lastPairOnly();
		press(KeyEvent.KEYCODE_DPAD_CENTER, 101);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(h.waitScreen(107, 8000));
		press(KeyEvent.KEYCODE_SOFT_RIGHT, 5);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
	}

	// Presses the key until the screen is the given one (the title takes its first key as a wake-up).
	private void press(int code, int screen) {
		for (int i = 0; i < 3 && h.screen() != screen; i++) {
			key(code);
			h.waitScreen(screen, 1500);
		}
		assertEquals(screen, h.screen());
	}

	// A short press (no key repeat), given once the game takes keys again (no input cooldown, no
	// press pending) and waited for until the game thread has taken it.
	private void key(int code) {
		assertTrue(waitFor(this::keysTaken, 5000));
		h.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		h.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		assertTrue(waitFor(this::keysTaken, 5000));
		h.idle(60);
	}

	private boolean keysTaken() {
		for (boolean pressed : (boolean[]) h.get("keyPressedFlags")) {
			if (pressed) {
				return false;
			}
		}
		return (Integer) h.get("inputCooldown") == 0;
	}

	private boolean waitFor(java.util.function.BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			h.idle(20);
		}
		return true;
	}

	// The saved game's board keeps two equal tiles side by side at row 1, columns 1 and 2, with the
	// cursor on the first (offsets of saveState's layout: cursor 1652, tiles left 1660, board 1668).
	private static void lastPairOnly() throws Exception {
		byte[] data;
		try (DataInputStream in = SaveStorage.openInput("0", 0)) {
			data = in.readAllBytes();
		}
		ByteBuffer b = ByteBuffer.wrap(data);
		int board = 1668;
		int tile = b.getInt(board + (1 * 19 + 1) * 4);
		for (int i = 0; i < 16 * 19; i++) {
			b.putInt(board + i * 4, 1048576);
		}
		b.putInt(board + (1 * 19 + 1) * 4, tile);
		b.putInt(board + (1 * 19 + 2) * 4, tile);
		b.putInt(1652, 1);
		b.putInt(1656, 1);
		b.putInt(1660, 2);
		try (DataOutputStream out = SaveStorage.openOutput("0", 0)) {
			out.write(data);
		}
		SaveStorage.closeStorage();
	}
}
