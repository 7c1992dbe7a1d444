/*
 * Drives the app through Robolectric against MiddlewareServer to check each kind of ad: the
 * interstitial shown on zapping, the timed overlay over live video, the VAST pre-rolls before a
 * catch-up event, and the banners that rotate in the tabs. Each test logs in through
 * StandInSession and advances the main looper's clock with idleFor so the ads' timers fire. It
 * then checks the views, the next started activity and the requests MiddlewareServer recorded.
 * Tests that need scheduled spots first go through logInWithSpots, which waits until the spot
 * table has rows. The server is stopped after every test, so recorded requests and expired
 * sessions never carry into the next test.
 */
package es.elralor.android.clicblue.gui;

import static es.elralor.android.clicblue.gui.PlayerTest.videoUri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.GeneralConstants;
import es.elralor.android.clicblue.StandInSession;
import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.database.dbjo.EventDbjo;
import es.elralor.android.clicblue.database.dbjo.SchedSpotDbjo;
import es.elralor.android.clicblue.gui.ad.AdVideoPlayer;
import es.elralor.android.clicblue.gui.ad.InterstitialAdManager;
import es.elralor.android.clicblue.gui.ad.VastAdReceiver;
import es.elralor.android.clicblue.gui.ad.VastAdsController;
import es.elralor.android.clicblue.gui.fragment.AdVideoPlayerFragment;
import es.elralor.android.clicblue.stats.db.StatsDbManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import middleware.MiddlewareServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The ads of the player and of the tabs, as the app shows them, against the middleware stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	@After
	public void stopServer() {
		MiddlewareServer.stop();
	}

	/**
	 * Advances the paused main looper's clock and runs everything posted within that many seconds,
	 * so skip delays and show times elapse without real waiting.
	 */
	private static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Sorts a copy, because records that arrive from separate requests come in no fixed order; the
	 * result of Arrays.asList is fixed-size.
	 */
	private static List<String> sorted(List<String> values) {
		String[] res = values.toArray(new String[0]);
		Arrays.sort(res);
		return Arrays.asList(res);
	}

	/** Logs in and waits for the spot schedule of the next hours, as DataLoadingManager loads it */
	private static MainActivity logInWithSpots() throws Exception {
		final MainActivity main = StandInSession.logInToMain("ana", "ana-1234");
		// Polls until at least one scheduled spot is stored; without this, the interstitial,
		// overlay and banner checks would race the background load.
		StandInSession.waitFor(() -> !DbManager.getSchedSpotTable(main).isEmpty());
		return main;
	}

	/** Zaps from channel 101 when the interstitial is due (the zaps before it were made already) */
	private static void zapWhenTheInterstitialIsDue(MainActivity main) throws Exception {
		PlayerActivity player = PlayerTest.playChannel(main, 0);
		// Sets the counter one short of INTER_ADS_PERIOD_TIMES through reflection, so the single
		// swipe below is the zap that triggers the interstitial rather than needing that many
		// swipes.
		ReflectionHelpers.setStaticField(InterstitialAdManager.class, "sZapCount", GeneralConstants.INTER_ADS_PERIOD_TIMES - 1);
		PlayerTest.swipe(player, -200);
	}

	@Test
	public void aDueInterstitialShowsItsSpotOnZappingAndThenTheZapHappens() throws Exception {
		final MainActivity main = logInWithSpots();
		zapWhenTheInterstitialIsDue(main);
		// The interstitial activity is followed only once its ad is cached, so its views are
		// filled when read.
		StandInSession.waitFor(() -> ClicBlueApp.fromContext(main).getDataManager().getCachedInterstitialAd() != null);
		InterstitialAdActivity ad = StandInSession.follow(InterstitialAdActivity.class);
		final ImageView image = ad.findViewById(R.id.interstitialImg);
		View container = ad.findViewById(R.id.interstitialMainContainer);
		View skip = ad.findViewById(R.id.interstitialBtn);
		StandInSession.waitFor(() -> String.valueOf(image.getTag()).endsWith("/BANNER_721"));
		// The image takes 80% of the container on each side: for example, a 1000x600 container
		// gives an 800x480 image.
		assertEquals(Math.round(container.getWidth() * 0.8f), image.getLayoutParams().width);
		assertEquals(Math.round(container.getHeight() * 0.8f), image.getLayoutParams().height);
		assertEquals(View.GONE, skip.getVisibility());
		// The skip button stays hidden for the first 3 seconds of looper time and appears after
		// them.
		idleFor(3);
		assertEquals(View.VISIBLE, skip.getVisibility());

		image.performClick();
		// A click opens the spot's URL, sends one interaction for spot 721 on channel 101, and
		// stores one stats row for the same pair.
		assertEquals("https://anunciante.example/coches", shadowOf(ad).getNextStartedActivity().getDataString());
		StandInSession.waitFor(() -> MiddlewareServer.getRecords("setUserSpotInteraction").size() == 1);
		assertTrue(MiddlewareServer.getRecords("setUserSpotInteraction").get(0).matches(".*\"id_spot\": \"721\", \"id_channel\": \"101\".*"));
		StandInSession.waitFor(() -> {
			// The cursor is closed before returning because this condition is polled repeatedly.
			Cursor c = StatsDbManager.getStatBannerTable(main).query(null, "id_spot=? AND id_channel=?", new String[] {"721", "101"}, null, null, null);
			boolean res = c.getCount() == 1;
			c.close();
			return res;
		});

		// After 5 more seconds (8 in all), the interstitial finishes on its own, and going back
		// shows the player on channel 102, the zap that was held for the ad.
		idleFor(5);
		assertTrue(ad.isFinishing());
		StandInSession.back();
		assertTrue(videoUri(StandInSession.follow(PlayerActivity.class)).endsWith("&id_channel=102"));
	}

	@Test
	public void theZapHappensWhenTheDueInterstitialCantBeHad() throws Exception {
		MainActivity main = logInWithSpots();
		// Expiring the session makes the interstitial request fail; the activity must still close
		// after 3 s and let the zap through.
		MiddlewareServer.expireSession("ana");
		zapWhenTheInterstitialIsDue(main);
		InterstitialAdActivity ad = StandInSession.follow(InterstitialAdActivity.class);
		idleFor(3);
		assertTrue(ad.isFinishing());
		StandInSession.back();
		assertTrue(videoUri(StandInSession.follow(PlayerActivity.class)).endsWith("&id_channel=102"));
	}

	@Test
	public void theOverlayScheduledOnALiveChannelShowsOverItsVideoForItsShowTime() throws Exception {
		MainActivity main = logInWithSpots();
		// The stand-in's overlay windows come every 10 minutes: one opens now
		ContentValues window = new ContentValues();
		window.put(SchedSpotDbjo.ID_SPOT, 711L);
		window.put(SchedSpotDbjo.ID_CHANNEL, 101L);
		window.put(SchedSpotDbjo.SPOT_TYPE, "overlay");
		// A one-minute window starting now, inserted before playing, so it is current when channel
		// 101 starts.
		window.put(SchedSpotDbjo.FC_INIT, System.currentTimeMillis());
		window.put(SchedSpotDbjo.FC_END, System.currentTimeMillis() + 60000);
		DbManager.getSchedSpotTable(main).insert(new SchedSpotDbjo(window));

		PlayerActivity player = PlayerTest.playChannel(main, 0);
		final View overlay = player.findViewById(R.id.overlayAdImgView);
		View video = player.findViewById(R.id.playerVideoView);
		View skip = player.findViewById(R.id.overlayAdSkipButton);
		StandInSession.waitFor(() -> overlay.isShown() && String.valueOf(overlay.getTag()).endsWith("/BANNER_711"));
		RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) overlay.getLayoutParams();
		// Placement is relative to the video: a 1000x500 video gives left 650, top 375, and a size
		// of 300x100.
		assertEquals(Math.round(video.getWidth() * 0.65f), place.leftMargin);
		assertEquals(Math.round(video.getHeight() * 0.75f), place.topMargin);
		assertEquals(Math.round(video.getWidth() * 0.3f), place.width);
		assertEquals(Math.round(video.getHeight() * 0.2f), place.height);
		assertEquals(0.8f, overlay.getAlpha(), 0.001f);
		assertEquals(View.GONE, skip.getVisibility());
		// The skip button appears after 5 s. After the click and 10 more seconds (15 in all), the
		// overlay is gone.
		idleFor(5);
		assertTrue(skip.isShown());
		overlay.performClick();
		assertEquals("https://anunciante.example/noticias", shadowOf(player).getNextStartedActivity().getDataString());
		idleFor(10);
		assertEquals(View.GONE, overlay.getVisibility());
	}

	/** The catch-up tab's first event: it has a catch-up URL, so the stand-in has ads for it */
	private static EventDbjo catchUpEvent(MainActivity main) throws Exception {
		((ViewGroup) main.findViewById(R.id.navigationBarFragment)).getChildAt(1).performClick();
		// Idling runs the tab switch's fragment transaction so the catch-up list exists.
		shadowOf(Looper.getMainLooper()).idle();
		final ListView events = main.findViewById(R.id.genresVerticalListView);
		StandInSession.waitFor(() -> events.getAdapter().getCount() > 0);
		// The first row's item id is the event's id, which is read back from the event table.
		return DbManager.getEventTable(main).queryById(events.getAdapter().getItemId(0));
	}

	@Test
	public void aCatchUpEventPlaysItsPreRollAdsWithTheirPingsAndSkipThenItselfFromItsPosition() throws Exception {
		MainActivity main = StandInSession.logInToMain("ana", "ana-1234");
		EventDbjo event = catchUpEvent(main);
		// As the TV guide's preview opens it, at the position it reached
		PlayerActivity.openVideoPlayer(PlayerActivity.ContentType.CATCHUP_EVENT, event.getId(), main, 90000);
		// The player is opened by openVideoPlayer, so the test follows the started activity to
		// reach it.
		final PlayerActivity player = StandInSession.follow(PlayerActivity.class);
		VideoView video = player.findViewById(R.id.playerVideoView);
		View skip = player.findViewById(R.id.vastAdSkipTxtView);
		// The first thing played is ad 801, not the event itself.
		StandInSession.waitFor(() -> String.valueOf(videoUri(player)).endsWith("/media/ad801.mp4"));
		assertEquals(View.GONE, skip.getVisibility());
		// The media player reaches the first second of the ad, which the player notices within half a
		// second; the skip offset is 5 s
		video.seekTo(1000);
		idleFor(6);
		assertTrue(skip.isShown());
		// Skipping goes straight to ad 802, so 801 never reaches its later pings.
		skip.performClick();

		assertTrue(videoUri(player).endsWith("/media/ad802.mp4"));
		assertEquals(View.GONE, skip.getVisibility());
		video.seekTo(1000);
		shadowOf(Looper.getMainLooper()).idle();
		// The test fires the completion callback by hand, as the media player would at the end of
		// the ad. This ends 802 and starts the event.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		// The event URL has the DRM query and the channel appended; its "?" is escaped because
		// matches takes a regular expression.
		assertTrue(videoUri(player).matches(event.getCatchupURL().replace("?", "\\?") + "&" + PlayerTest.DRM_QUERY + "&id_channel=101"));
		// The event resumes at the 90000 ms passed to openVideoPlayer.
		assertEquals(90000, video.getCurrentPosition());
		assertEquals(event.getTitle(), PlayerTest.text(player, R.id.playerProgTitleTxt));

		// Nine pings in all: 801 only got impression, start and firstQuartile before being
		// skipped, while 802 got all six; they are sorted because they arrive in any order.
		StandInSession.waitFor(() -> MiddlewareServer.getRecords("ads").size() == 9);
		assertEquals(Arrays.asList("801/firstQuartile", "801/impression", "801/start", "802/complete", "802/firstQuartile",
				"802/impression", "802/midpoint", "802/start", "802/thirdQuartile"), sorted(MiddlewareServer.getRecords("ads")));
	}

	@Test
	public void withoutAdsTheCatchUpEventPlaysAtOnce() throws Exception {
		MainActivity main = StandInSession.logInToMain("ana", "ana-1234");
		EventDbjo event = catchUpEvent(main);
		// With the session expired the ad request fails, so the player must start the event
		// itself, whose URL begins with the catch-up URL.
		MiddlewareServer.expireSession("ana");
		PlayerActivity.openVideoPlayer(PlayerActivity.ContentType.CATCHUP_EVENT, event.getId(), main);
		final PlayerActivity player = StandInSession.follow(PlayerActivity.class);
		StandInSession.waitFor(() -> videoUri(player) != null);
		assertTrue(videoUri(player).startsWith(event.getCatchupURL() + "&"));
	}

	@Test
	public void aVastReceiverStoppedBeforeTheAdsArriveHandsNothingOn() throws Exception {
		StandInSession.logIn("ana", "ana-1234");
		// A bare activity hosts the fragment, so only the receiver could hand anything to the
		// player.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdVideoPlayerFragment fragment = new AdVideoPlayerFragment();
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		AdVideoPlayer adPlayer = new AdVideoPlayer(fragment);
		adPlayer.setMainVideo("http://127.0.0.1/media/catchup.mp4", 3600, -1);
		VastAdReceiver receiver = new VastAdReceiver(activity, 1, new VastAdsController(adPlayer));
		receiver.start();
		// The receiver is stopped right after it starts, before its fetch can return.
		receiver.stop();
		final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Waits until the AsyncTask pool has no running or queued task, then idles the main looper
		// so any result posted back would be delivered; a null URI shows nothing was played.
		StandInSession.waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(videoUri(activity));
	}

	private static void eachTabRotatesTheBannersAndAClickOpensTheSpotsUrl() throws Exception {
		MainActivity main = logInWithSpots();
		ViewGroup tabs = main.findViewById(R.id.navigationBarFragment);
		// The TV tab, shown first, comes last, once the schedule is in
		for (int i = 1; i <= tabs.getChildCount(); i++) {
			// With i running from 1 to the count, the indexes go, for example with 5 tabs, 1, 2,
			// 3, 4 and then 0.
			tabs.getChildAt(i % tabs.getChildCount()).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			final ImageView banner = main.findViewById(R.id.bannerImage);
			// Every tab starts on banner 701.
			StandInSession.waitFor(() -> String.valueOf(banner.getTag()).endsWith("/BANNER_701"));
			if (i == tabs.getChildCount()) {
				// Only on the last tab visited, 10 s of looper time rotates the banner to 702,
				// which is then clicked.
				idleFor(10);
				StandInSession.waitFor(() -> String.valueOf(banner.getTag()).endsWith("/BANNER_702"));
				banner.performClick();
				assertEquals("https://anunciante.example/rebajas", shadowOf(main).getNextStartedActivity().getDataString());
			}
		}
		// Exactly one interaction is sent, for the clicked 702.
		StandInSession.waitFor(() -> MiddlewareServer.getRecords("setUserSpotInteraction").size() == 1);
		assertTrue(MiddlewareServer.getRecords("setUserSpotInteraction").get(0).contains("\"id_spot\": \"702\""));
	}

	@Test
	public void eachTabOfAPhoneRotatesTheBannersAndAClickOpensTheSpotsUrl() throws Exception {
		eachTabRotatesTheBannersAndAClickOpensTheSpotsUrl();
	}

	@Test
	@Config(qualifiers = "sw600dp-w960dp-h600dp-land")
	public void eachTabOfATabletRotatesTheBannersAndAClickOpensTheSpotsUrl() throws Exception {
		// The same scenario runs under the tablet qualifiers, whose layouts differ from the
		// phone's.
		eachTabRotatesTheBannersAndAClickOpensTheSpotsUrl();
	}
}
