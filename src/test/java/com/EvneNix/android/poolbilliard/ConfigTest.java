/*
 * Robolectric tests that restart the app against a local HttpServer and check the results in logs,
 * prefs and views. restartFetching resets the config flags, clears prefs and the log, and reruns
 * App.onCreate. startFetching then waits for the config to be applied and returns the first result
 * App logged. The tests cover a served config, a redirected one, a malformed one and an
 * unreachable server; the spinner while a slow config is awaited; the one-time consent notice; and
 * interstitial counts across wins.
 */
package com.EvneNix.android.poolbilliard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.EvneNix.android.poolbilliard.utils.AdUtils;
import com.EvneNix.android.poolbilliard.utils.App;
import com.EvneNix.android.poolbilliard.utils.GameSettings;
import com.EvneNix.android.poolbilliard.utils.ScreenLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;

/** Start-up config, the consent notice and interstitials, around the game. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfigTest {

	/** starts the app again on a fresh install, its config fetched from url */
	private void restartFetching(String url) {
		// Waits for the previous start to apply its config before the flags are reset, so that
		// start cannot mark the new one applied.
		Harness.runUntil(() -> App.configApplied, 20000, null);
		ScreenLayout.CFG_URL = url;
		App.configApplied = false;
		App.configLoaded = false;
		App.prefs.edit().clear().commit();
		// Clearing the log here makes results().get(0) belong to this start only.
		ShadowLog.clear();
		((App) RuntimeEnvironment.getApplication()).onCreate();
	}

	/** starts the app again on a fresh install and tells how its config fetch ended */
	private String startFetching(String url) {
		restartFetching(url);
		Harness.runUntil(() -> App.configApplied, 20000, null);
		return results().get(0);
	}

	/** the config results App logged, in order */
	private static List<String> results() {
		List<String> results = new ArrayList<>();
		// Keeps App messages starting with "cfg cfg_" and drops the four-character "cfg " prefix,
		// so "cfg cfg_ok" becomes "cfg_ok".
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("App"))
			if (item.msg.startsWith("cfg cfg_"))
				results.add(item.msg.substring(4));
		return results;
	}

	@Test
	public void servedConfigIsStoredAndAppliedAndABadOneOrNoServerEndInError() throws Exception {
		byte[] good = Files.readAllBytes(Paths.get("stubs/config/cfg"));
		// Replaces a line that holds only 0 with the word soon, so the config no longer parses
		// where a number is expected.
		byte[] bad = new String(good, StandardCharsets.UTF_8).replace("\n0\n", "\nsoon\n").getBytes(StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Port 0 lets the system pick a free port, and each handler sends the whole body with its
		// exact length.
		server.createContext("/cfg", exchange -> {
			exchange.sendResponseHeaders(200, good.length);
			exchange.getResponseBody().write(good);
			exchange.close();
		});
		server.createContext("/bad", exchange -> {
			exchange.sendResponseHeaders(200, bad.length);
			exchange.getResponseBody().write(bad);
			exchange.close();
		});
		// Answers 302 with a Location pointing at /cfg. The cfg_ok expected below shows that the
		// fetch follows the redirect.
		server.createContext("/moved", exchange -> {
			exchange.getResponseHeaders().add("Location", "http://127.0.0.1:" + server.getAddress().getPort() + "/cfg");
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			assertEquals("cfg_err", startFetching(base + "/bad"));
			// A rejected config stores nothing, and the ad interval keeps its 30000 ms default.
			assertFalse(App.prefs.contains("med_stack_interst"));
			assertEquals(30000, AdUtils.adIntervalMs);

			assertEquals("cfg_ok", startFetching(base + "/moved"));
			assertEquals("P|F|M", App.prefs.getString("med_stack_interst", null));
			assertEquals(0, App.prefs.getLong("sMinWaitBetweenInterst", -1));
			assertEquals(0, AdUtils.adIntervalMs);
			assertEquals(1, AdUtils.adGameInterval);
			assertEquals(2, App.euPopupType);
			assertEquals(0.7f, App.prefs.getFloat("sTolScalePool", 0), 0f);
			assertEquals(0.8f, GameSettings.randHard, 0f);
			assertEquals("track_1", App.prefs.getString("music_track", null));
			assertTrue(App.prefs.getBoolean("is_fullscreen", false));
		} finally {
			// The server stops before the last fetch, so the same /cfg URL now fails and leaves
			// freshly cleared prefs without the stack key.
			server.stop(0);
		}
		assertEquals("cfg_err", startFetching(base + "/cfg"));
		assertNull(App.prefs.getString("med_stack_interst", null));
	}

	@Test
	public void aLateConfigKeepsTheSpinnerUpUntilItComesOrTheWaitEnds() throws Exception {
		byte[] good = Files.readAllBytes(Paths.get("stubs/config/cfg"));
		Semaphore answers = new Semaphore(0);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/cfg", exchange -> {
			// Each request blocks until the test releases a permit, which lets the test decide
			// when the server answers.
			answers.acquireUninterruptibly();
			exchange.sendResponseHeaders(200, good.length);
			exchange.getResponseBody().write(good);
			exchange.close();
		});
		server.start();
		try {
			// The server answers once the game screen is up.
			restartFetching("http://127.0.0.1:" + server.getAddress().getPort() + "/cfg");
			GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
			View spinner = activity.findViewById(R.id.marker_progress);
			assertEquals(View.VISIBLE, spinner.getVisibility());
			answers.release();
			assertTrue(Harness.runUntil(() -> activity.findViewById(R.id.dlg_root) != null && spinner.getVisibility() == View.GONE, 10000, null));
			assertEquals("cfg_ok", results().get(0));
			assertEquals("P|F|M", App.prefs.getString("med_stack_interst", null));

			// The server answers too late: after 3 s the game goes on without it.
			restartFetching(ScreenLayout.CFG_URL);
			GameActivity waiting = Robolectric.buildActivity(GameActivity.class).setup().get();
			View waitingSpinner = waiting.findViewById(R.id.marker_progress);
			assertEquals(View.VISIBLE, waitingSpinner.getVisibility());
			assertTrue(Harness.runUntil(() -> waiting.findViewById(R.id.dlg_root) != null && waitingSpinner.getVisibility() == View.GONE, 10000, null));
			assertEquals("cfg_timeout", results().get(0));
			// Lets the late request finish and waits for its second logged result, so the fetch
			// does not outlive the test.
			answers.release();
			Harness.runUntil(() -> results().size() > 1, 20000, null);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void consentNoticeShowsOnce() {
		// Sets a European default time zone and popup type 2 in both prefs and the live field
		// before the first Harness starts.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		App.prefs.edit().putInt("keyEuPopupType", 2).commit();
		App.euPopupType = 2;
		Harness h = new Harness();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cookies", shadowOf(notice).getTitle().toString());
		notice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		h.frame();
		assertTrue(App.prefs.getBoolean("sHasShownEuPopup", false));
		ShadowAlertDialog.reset();
		// A second start after the neutral click finds sHasShownEuPopup stored and shows no
		// dialog.
		new Harness();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void interstitialShowsAfterTheSetGameCount() {
		// Orders an interstitial from level 2 on, every level, with no minimum wait. The counts
		// below are 0 after the first win, 1 after the next yes, 2 after the second win, and still
		// 2 after a later yes.
		App.prefs.edit().putString("med_stack_interst", "M").putLong("sMinWaitBetweenInterst", 0)
				.putInt("sShowInterstAfterLevelN", 2).putInt("sShowInterstAfterLevelFreq", 1).commit();
		App.loadAdConfig();
		Harness h = Harness.start(true, 0);
		h.click(R.id.btn_yes);
		h.winSingleGame();
		h.frame();
		assertEquals(0, adsShown());
		h.click(R.id.btn_yes);
		assertEquals(1, adsShown());
		h.winSingleGame();
		h.frame();
		assertEquals(2, adsShown());
		assertTrue(h.dialogUp());
		h.click(R.id.btn_yes);
		assertEquals(2, adsShown());
	}

	private static int adsShown() {
		int shown = 0;
		// Counts the AdUtils log entries that start with onInterstShown, one for each interstitial
		// shown.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdUtils"))
			if (item.msg.startsWith("onInterstShown"))
				shown++;
		return shown;
	}
}
