package jp.ralrerel.shisen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

// The update check (screen -2) and the short notices (ミニお知らせ) on the title.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateTest {
	private static final int TODAY = (int) (System.currentTimeMillis() / 86400000L);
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
		Harness.startServer(); // the proxy back on the stand-in
		Harness.server.setUpdateInfo(-1, 0);
		Harness.clearStorageCache();
	}

	@Test
	public void dueCheckStoresNoticesAndALaterLaunchShowsOneThatOpensItsLink() throws Exception {
		Harness.server.setUpdateInfo(TODAY, 7, "新ステージ追加", "http://news.example/1", "二つ目", "http://news.example/2");
		writeLaunches(1);
		int asked = updateRequests();
		start(); // second launch: the check is due (never done), no notice yet
		assertEquals(asked + 1, updateRequests());
		assertEquals(7, h.get("latestVersion"));
		assertEquals("新ステージ追加", ((String[]) h.get("noticeEntries"))[0]);
		tapNotice();
		assertNull(shadowOf(h.activity).getNextStartedActivity());

		restart(); // third launch: not due again, the box shows the first notice
		assertEquals(asked + 1, updateRequests());
		tapNotice();
		Intent intent = shadowOf(h.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://news.example/1"), intent.getData());
	}

	@Test
	public void noticeGoesAfterEightSeconds() throws Exception {
		Harness.server.setUpdateInfo(TODAY, 7, "お知らせ", "http://news.example/1");
		writeLaunches(2);
		start();
		tapNotice();
		int opened = 0;
		while (shadowOf(h.activity).getNextStartedActivity() != null) {
			opened++;
		}
		assertTrue(opened > 0);
		h.idle(8200);
		tapNotice();
		assertNull(shadowOf(h.activity).getNextStartedActivity());
	}

	@Test
	public void failedCheckShowsTheNetworkMessage() throws Exception {
		System.setProperty("http.proxyPort", "1"); // nothing listens there
		h = new Harness().start();
		assertTrue(h.waitScreen(-3, 15000));
		assertEquals(0, h.get("lastUpdateDate"));
	}

	// A later check with fewer notices clears the slots of the earlier ones.
	@Test
	public void fewerNoticesThanSlotsLeaveTheRestEmpty() throws Exception {
		String[] ten = new String[20];
		for (int i = 0; i < 10; i++) {
			ten[2 * i] = "お知らせ" + i;
			ten[2 * i + 1] = "http://news.example/" + i;
		}
		Harness.server.setUpdateInfo(TODAY - 100, 1, ten);
		start();
		assertEquals(Arrays.asList(ten), Arrays.asList((String[]) h.get("noticeEntries")));

		Harness.server.setUpdateInfo(TODAY, 2, "一つだけ", "http://news.example/a");
		restart(); // the stored date is 100 days old: due again
		String[] expected = new String[20];
		Arrays.fill(expected, "");
		expected[0] = "一つだけ";
		expected[1] = "http://news.example/a";
		assertArrayEquals(expected, (String[]) h.get("noticeEntries"));
	}

	private void start() {
		h = new Harness().start();
		assertTrue(h.waitScreen(0, 8000));
	}

	private void restart() {
		h.controller.pause();
		start();
	}

	private int updateRequests() {
		int n = 0;
		for (String r : Harness.server.getRequests()) {
			n += r.contains("update.php") ? 1 : 0;
		}
		return n;
	}

	// Taps inside the notice box's place at the title's top left (drawTitleMenu: showMessage(4, 4)).
	private void tapNotice() {
		float d = (Float) h.get("density");
		int px = Math.round((Integer) h.get("screenOffsetX") + ((Integer) h.get("drawOriginX") + 20.5f) * d);
		int py = Math.round((Integer) h.get("screenOffsetY") + ((Integer) h.get("drawOriginY") + 22.5f) * d);
		h.tap(px, py);
	}

	// A config record of this device with the given launch count (saveConfig's layout).
	private static void writeLaunches(int launches) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "config");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < 12; i++) {
				out.writeInt(i == 3 ? launches : 0);
			}
			out.writeUTF(Build.PRODUCT + " " + Build.MODEL);
		}
	}
}
