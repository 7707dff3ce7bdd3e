package jp.ralrerel.shisen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Net ranking against the score server stand-in, reached through the game's own URLs
 * (Harness.startServer points the HTTP proxy at it). The stand-in keeps its tables for the whole
 * run, so each test uses a stage of its own; the player's best time comes from a written save.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetRankingTest {
	// A short press (a held key repeats after 300 ms), then time for the game to draw.
	private static void press(Harness h, int code) throws InterruptedException {
		ScoresTest.press(h, code);
		h.idle(200);
	}

	// Title → 成績表示 → the saved stage's ranking.
	private static Harness openRanking(int stage, int best) throws Exception {
		ScoresTest.writeSave(stage, new int[] {best}, -1);
		Harness h = ScoresTest.startAtTitle();
		press(h, KeyEvent.KEYCODE_DPAD_DOWN);
		press(h, KeyEvent.KEYCODE_DPAD_CENTER);
		press(h, KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(h.waitScreen(5, 3000));
		return h;
	}

	// 登録 or 表示 (left soft key), はい: the server's answer is on screen 7.
	private static void askServer(Harness h) throws InterruptedException {
		press(h, KeyEvent.KEYCODE_SOFT_LEFT);
		assertEquals(17, h.screen());
		if (!(Boolean) h.get("yesChosen")) {
			press(h, KeyEvent.KEYCODE_DPAD_LEFT);
		}
		press(h, KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(h.waitScreen(7, 12000));
	}

	@Test
	public void registerThenViewShowsOwnRank() throws Exception {
		Harness.startServer();
		Harness h = openRanking(1, 90000);
		askServer(h); // 登録
		assertEquals(1, h.get("netResult"));
		assertEquals(1, h.get("netRank"));
		assertEquals(90000, h.get("netTop1"));
		assertEquals(90000, ((int[]) h.get("registeredScores"))[1]);
		h.save("target/net_registered.png");
		press(h, KeyEvent.KEYCODE_DPAD_CENTER); // a top rank is offered a comment
		assertEquals(17, h.screen());
		press(h, KeyEvent.KEYCODE_DPAD_RIGHT); // いいえ
		press(h, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(5, h.screen());
		assertEquals(1, Harness.server.getRequests().stream().filter(r -> r.contains("app=Shisen_2&")).count());
		askServer(h); // 表示: the best is registered already
		assertEquals(0, h.get("netResult"));
		assertEquals(1, h.get("netPlayerCount"));
		assertEquals(90000, h.get("netTop1"));
		assertEquals(-80000, h.get("netTop2"));
		press(h, KeyEvent.KEYCODE_BACK);
		assertEquals(5, h.screen());
	}

	@Test
	public void commentIsCutAt20Characters() throws Exception {
		Harness.startServer();
		Harness h = openRanking(2, 91000);
		askServer(h);
		press(h, KeyEvent.KEYCODE_DPAD_CENTER);
		if (!(Boolean) h.get("yesChosen")) {
			press(h, KeyEvent.KEYCODE_DPAD_LEFT);
		}
		press(h, KeyEvent.KEYCODE_DPAD_CENTER); // はい: the text entry opens
		h.idle(300);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) h.get("nameInput")).setText("あいうえおかきくけこさしすせそたちつてとなにぬねの");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(h.waitScreen(10, 12000));
		assertEquals(1, h.get("commentPostResult")); // 登録しました
		h.save("target/net_comment.png");
		assertEquals("あいうえおかきくけこさしすせそたちつてと",
				Harness.server.getComment("Shisen_3", (Integer) ((int[]) h.get("rankingIds"))[2]));
	}

	@Test
	public void serverDownShowsErrorAndGameGoesOn() throws Exception {
		Harness.startServer();
		int closedPort;
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		Harness h = openRanking(3, 92000);
		System.setProperty("http.proxyPort", String.valueOf(closedPort));
		try {
			askServer(h);
		} finally {
			Harness.startServer();
		}
		assertEquals(-1, h.get("netResult"));
		h.save("target/net_error.png");
		assertEquals(-80000, ((int[]) h.get("registeredScores"))[3]); // still to be registered
		press(h, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(5, h.screen());
		askServer(h); // 登録 again, now reaching the server
		assertEquals(1, h.get("netResult"));
	}

	@Test
	public void replyWithOtherPlayersIsRead() throws Exception {
		Harness.startServer();
		// Two players already there (check codes for 95000 and 93000, as the game's generateCode
		// makes them: lead 0, multiplier 1, offset 10, tail 0).
		for (String code : new String[] {"3DY01190010100XU1", "8DY01186010100XU1"}) {
			try (InputStream in = new URL("http://scores.example/shisen/rankingreg.php?app=Shisen_5&score="
					+ code + "&id=0&ver=1").openStream()) {
				in.readAllBytes();
			}
		}
		Harness h = openRanking(4, 93000);
		askServer(h);
		assertEquals(1, h.get("netResult"));
		assertEquals(2, h.get("netRank"));
		assertEquals(true, h.get("netRankIsLower")); // shares its time: 2位以下
		assertEquals(3, h.get("netPlayerCount"));
		assertEquals(95000, h.get("netTop1"));
		assertEquals(93000, h.get("netTop2"));
		assertEquals(93000, h.get("netTop3"));
		h.save("target/net_parse.png");
	}
}
