/*
 * Checks the zap counter behind interstitials without a real player. A ContentInfo set as the
 * current program gives the channel, and each isNextInterstitialAd call counts as one zap. A call
 * returns true only when a zap is due and the current channel has a scheduled spot; that spot is
 * then cached in DataLoadingManager with its file downloaded.
 */
package es.elralor.android.clicblue.gui.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.GeneralConstants;
import es.elralor.android.clicblue.StandInSession;
import es.elralor.android.clicblue.database.DataLoadingManager;
import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.database.dbjo.BannerSpotDbjo;
import es.elralor.android.clicblue.gui.PlayerActivity;
import es.elralor.android.clicblue.net.HttpItemStorageTask;
import es.elralor.android.clicblue.net.api.ServerApi;
import es.elralor.android.clicblue.net.api.parser.SchedSpotParser;

import java.io.File;
import java.util.Date;

import middleware.MiddlewareServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Interstitials of the stand-in: spot 721 on channel 101 and 722 on channel 102, always on. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

	@After
	public void stopServer() {
		MiddlewareServer.stop();
	}

	/** Downloads the spot schedule of the next 3 hours, as DataLoadingManager does. */
	static void loadSpotSchedule(ClicBlueApp app) throws Exception {
		// Fetches the spots scheduled from now to 3 hours ahead (3 × 3600 × 1000 ms) into the
		// sched-spot table, and get() waits for the task, so the rows are there when this returns.
		Date now = new Date();
		new HttpItemStorageTask<>(ServerApi.buildGetScheduledSpotsBroadcastUrl(app, now,
				new Date(now.getTime() + 3 * 3600 * 1000L), null, null, null, null),
				new SchedSpotParser(), DbManager.getSchedSpotTable(app)).execute().get();
	}

	private static void watch(ClicBlueApp app, long channelId) {
		// Makes channelId the current live program in the session data.
		app.getSessionData().setCurrentProgram(new PlayerActivity.ContentInfo(PlayerActivity.ContentType.LIVE_CHANNEL,
				channelId, "Canal " + channelId, null, null, null, null, null, "http://127.0.0.1/live.m3u8", null));
	}

	@Test
	public void everyFifthZapCachesTheInterstitialScheduledForTheChannelBeingLeft() throws Exception {
		ClicBlueApp app = StandInSession.logIn("ana", "ana-1234");
		loadSpotSchedule(app);
		final DataLoadingManager dataManager = app.getDataManager();
		// The activity is built but never created.
		Activity player = Robolectric.buildActivity(Activity.class).get();

		// No interstitial is scheduled on channel 103: the due zap passes without one
		watch(app, 103);
		// Tracing with N = INTER_ADS_PERIOD_TIMES, the first N calls on channel 103 all return
		// false, the due one included, because 103 has no spot; the next call, on 102, returns
		// true.
		for (int i = 0; i < GeneralConstants.INTER_ADS_PERIOD_TIMES; i++) {
			assertFalse(InterstitialAdManager.isNextInterstitialAd(player));
		}
		assertNull(dataManager.getCachedInterstitialAd());

		watch(app, 102);
		assertTrue(InterstitialAdManager.isNextInterstitialAd(player));
		StandInSession.waitFor(() -> dataManager.getCachedInterstitialAd() != null);
		BannerSpotDbjo spot = dataManager.getCachedInterstitialAd();
		assertEquals(Long.valueOf(722), spot.getIdSpot());
		assertEquals(Long.valueOf(102), spot.getChannelId());
		assertEquals(8, spot.getShowTime().getSeconds());
		// The cached resource is a path to a downloaded file that must not be empty.
		assertTrue(new File(spot.getResource()).length() > 0);

		// Four zaps later the next one is due; the spot is stored now, so it is cached at once
		for (int i = 1; i < GeneralConstants.INTER_ADS_PERIOD_TIMES; i++) {
			assertFalse(InterstitialAdManager.isNextInterstitialAd(player));
		}
		watch(app, 101);
		assertTrue(InterstitialAdManager.isNextInterstitialAd(player));
		StandInSession.waitFor(() -> dataManager.getCachedInterstitialAd() != null);
		assertEquals(Long.valueOf(721), dataManager.getCachedInterstitialAd().getIdSpot());

		for (int i = 1; i < GeneralConstants.INTER_ADS_PERIOD_TIMES; i++) {
			assertFalse(InterstitialAdManager.isNextInterstitialAd(player));
		}
		// The next due zap, still on channel 101, finds spot 721 already cached with no wait.
		assertTrue(InterstitialAdManager.isNextInterstitialAd(player));
		assertNotNull(dataManager.getCachedInterstitialAd());
		assertEquals(Long.valueOf(721), dataManager.getCachedInterstitialAd().getIdSpot());
	}
}
