/*
 * Drives the video player end to end from a logged-in main screen against the local
 * MiddlewareServer. Tests either tap a channel tile or call PlayerActivity.openVideoPlayer, then
 * follow the started PlayerActivity and check its stream URI, info texts, full-screen state and
 * related list. Swipes are built from raw touch events over the video area. Each zap must finish
 * the current player and start a new one. The static zap counter is reset before each test and the
 * server is stopped after each, so no test inherits another's state.
 */
package es.elralor.android.clicblue.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.StandInSession;
import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.database.dbjo.EventDbjo;
import es.elralor.android.clicblue.gui.ad.InterstitialAdManager;
import es.elralor.android.clicblue.lib.devsmart.HorizontalListView;

import java.text.DateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.stream.LongStream;

import middleware.MiddlewareServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The player, opened as the app opens it, against the middleware stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	/** The DRM query the stream URLs get, for user ana on the fixture's device */
	static final String DRM_QUERY = "device_id=0123456789abcdef&user_id=1001&signature=\\p{XDigit}{64}"
			+ "&expire=\\d{4}-\\d\\d-\\d\\d%20\\d\\d:\\d\\d:\\d\\d";

	/**
	 * The zap count lives in a static field, so it is reset to zero here and each test starts with
	 * the same number of zaps before an interstitial is due, whatever earlier tests did.
	 */
	@Before
	public void noZapsYet() {
		ReflectionHelpers.setStaticField(InterstitialAdManager.class, "sZapCount", 0);
	}

	@After
	public void stopServer() {
		// JUnit runs this after every test, pass or fail, so the server the login helpers use
		// never outlives its test.
		MiddlewareServer.stop();
	}

	/** Taps a channel of the TV tab, as a user does, and brings up the player it opens. */
	static PlayerActivity playChannel(MainActivity main, int position) throws Exception {
		final GridView channels = main.findViewById(R.id.oneGenreEventsGridView);
		// The grid fills in the background, and clicking before all three tiles are in could
		// target a position the adapter doesn't have yet.
		StandInSession.waitFor(() -> channels.getAdapter().getCount() == 3);
		// A null view is enough, because performItemClick still hands position and id to the
		// grid's item-click listener, and that listener is what starts the player.
		channels.performItemClick(null, position, channels.getAdapter().getItemId(position));
		return StandInSession.follow(PlayerActivity.class);
	}

	static String videoUri(Activity player) {
		// Robolectric's VideoView shadow records the URI set on the view; it is null when none was
		// ever set, which the no-video test relies on.
		return shadowOf((VideoView) player.findViewById(R.id.playerVideoView)).getVideoURIString();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A fling over the video, to the left (dx < 0) or to the right */
	static void swipe(Activity player, float dx) {
		View video = player.findViewById(R.id.adVideoPlayerFragment);
		long t = SystemClock.uptimeMillis();
		// The start point depends on the direction so both flings cover the same strip: with dx =
		// -200 the finger goes 250, 150, 50, and with dx = 200 it goes 50, 150, 250.
		float x = (dx < 0) ? 250 : 50;
		video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
		// The MOVE at half the distance, 20 ms after DOWN and 20 ms before UP, gives the gesture a
		// velocity to measure between its ends.
		video.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, 100, 0));
		video.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, 100, 0));
	}

	@Test
	public void aChannelOfTheTvTabPlaysWithItsInfoZapsOnSwipesAndClosesOnTheBackLabel() throws Exception {
		final MainActivity main = StandInSession.logInToMain("ana", "ana-1234");
		// Its programme on now and its logo are in
		final Cursor[] current = new Cursor[1];
		// The channel's logo and its current event both arrive from background loads. The cursor
		// is parked in the array so the lambda can hand it out, and moveToFirst must succeed so
		// EventDbjo reads a real row.
		StandInSession.waitFor(() -> DbManager.getChannelTable(main).queryById(101).getLogoFilePath() != null
				&& (current[0] = DbManager.getEventTable(main).queryCurrentByChannels(new long[] {101})).moveToFirst());
		EventDbjo event = new EventDbjo(current[0]);
		PlayerActivity player = playChannel(main, 0);
		// Any port is accepted, but the signed DRM query must come before the channel id.
		assertTrue(videoUri(player).matches("https://127\\.0\\.0\\.1:\\d+/media/ch101\\.m3u8\\?" + DRM_QUERY + "&id_channel=101"));
		assertEquals(event.getTitle(), text(player, R.id.playerProgTitleTxt));
		assertEquals("Noticias", text(player, R.id.playerProgGenreTxt));
		assertEquals("01:00", text(player, R.id.playerProgDurationTxt));
		// The start time uses the default locale's date-time format, so the expected text follows
		// whatever locale the test runs in.
		assertEquals(DateFormat.getDateTimeInstance().format(event.getInit()), text(player, R.id.playerProgShowingTxt));
		assertEquals(event.getLongDescription(), text(player, R.id.playerProgDescriptionTxt));
		// No cast is shown for this live event, so the cast label stays hidden.
		assertFalse(player.findViewById(R.id.playerProgCastLabel).isShown());
		current[0].close();
		final View logo = player.findViewById(R.id.playerProgChLogo);
		// The logo loads in the background; the view's tag then ends with the file the logo was
		// stored under.
		StandInSession.waitFor(() -> String.valueOf(logo.getTag()).endsWith("/CHANNEL_LOGO_101"));
		// The default, non-tablet layout has no related list at all.
		assertNull(player.findViewById(R.id.playerRelatedProgramsHlist));

		// A left fling zaps forward: the old player must be finishing and its successor plays
		// channel 102.
		swipe(player, -200);
		PlayerActivity next = StandInSession.follow(PlayerActivity.class);
		assertTrue(player.isFinishing());
		assertTrue(videoUri(next).endsWith("&id_channel=102"));
		// A right fling zaps back to channel 101.
		swipe(next, 200);
		next = StandInSession.follow(PlayerActivity.class);
		assertTrue(videoUri(next).endsWith("&id_channel=101"));

		next.findViewById(R.id.topsimpleBackTxt).performClick();
		assertTrue(next.isFinishing());
	}

	private static void assertFullScreen(Activity player, boolean fullScreen) {
		// The three checks must agree: the info title is hidden, the video area fills its parent's
		// height, and the window carries FLAG_FULLSCREEN.
		assertEquals(!fullScreen, player.findViewById(R.id.playerProgTitleTxt).isShown());
		assertEquals(fullScreen, player.findViewById(R.id.adVideoPlayerFragment).getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT);
		assertEquals(fullScreen, (player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	@Test
	public void thePlayerGoesFullScreenInLandscapeAndBackAndForthOnItsButton() throws Exception {
		PlayerActivity player = playChannel(StandInSession.logInToMain("ana", "ana-1234"), 0);
		View button = player.findViewById(R.id.playerFullscreenButton);
		assertFullScreen(player, false);
		// In portrait the toggle is hidden; it only shows once landscape has put the player in
		// full screen.
		assertFalse(button.isShown());

		Configuration landscape = new Configuration(player.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// onConfigurationChanged is called directly, as for an activity that handles rotation
		// itself, so the same player instance is checked afterwards.
		player.onConfigurationChanged(landscape);
		assertFullScreen(player, true);
		button.performClick();
		assertFullScreen(player, false);
		assertTrue(button.isShown());
		button.performClick();
		assertFullScreen(player, true);
	}

	@Test
	public void aVodPlaysInTheUsersLanguageWithItsInfoAndNoZapping() throws Exception {
		MainActivity main = StandInSession.logInToMain("ana", "ana-1234");
		// The VOD row must be stored before the player is opened for it.
		StandInSession.waitFor(() -> DbManager.getVodTable(main).queryFullVod(501) != null);
		// As the play button of VodBuyDialog opens it
		PlayerActivity.openVideoPlayer(PlayerActivity.ContentType.VOD_CONTENT, 501, main);
		PlayerActivity player = StandInSession.follow(PlayerActivity.class);
		// A VOD URI picks the _en file and ends with id_content instead of id_channel.
		assertTrue(videoUri(player).matches("https://127\\.0\\.0\\.1:\\d+/media/v501_en\\.mp4\\?" + DRM_QUERY + "&id_content=501"));
		assertEquals("La gran aventura", text(player, R.id.playerProgTitleTxt));
		assertEquals("Estrenos", text(player, R.id.playerProgGenreTxt));
		// A VOD duration includes seconds, unlike the 01:00 of the live event.
		assertEquals("01:45:00", text(player, R.id.playerProgDurationTxt));
		assertFalse(player.findViewById(R.id.playerProgShowingTxt).isShown());
		assertEquals("Dos amigos cruzan el desierto en busca de un tesoro.", text(player, R.id.playerProgDescriptionTxt));
		assertEquals("Ana Torres, Pedro Gil", text(player, R.id.playerProgCastTxt));

		// A fling over a VOD must start nothing: after the main looper drains, no activity is
		// queued.
		swipe(player, -200);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
	}

	@Test
	public void contentNotInTheDatabaseShowsTheNoVideoMessage() throws Exception {
		MainActivity main = StandInSession.logInToMain("ana", "ana-1234");
		// Channel 999 is in no table, so the player still opens but shows the no-video toast and
		// never sets a URI.
		PlayerActivity.openVideoPlayer(PlayerActivity.ContentType.LIVE_CHANNEL, 999, main);
		PlayerActivity player = StandInSession.follow(PlayerActivity.class);
		assertEquals(main.getString(R.string.err_novideourl), ShadowToast.getTextOfLatestToast());
		assertNull(videoUri(player));
	}

	/** The related list, shown once the full screen of the landscape tablet is left, lists these ids with the current one selected. */
	private static void assertRelated(Activity player, long currentId, long... ids) throws Exception {
		// On the landscape tablet the player opens full screen, so the toggle is clicked first to
		// leave it and reveal the list.
		player.findViewById(R.id.playerFullscreenButton).performClick();
		final HorizontalListView related = player.findViewById(R.id.playerRelatedProgramsHlist);
		// The wait covers three things: the list is shown, it holds exactly the expected count,
		// and it has laid out at least one child so a later item click has a view to hit.
		StandInSession.waitFor(() -> related.isShown() && related.getAdapter().getCount() == ids.length && related.getChildCount() > 0);
		for (int pos = 0; pos < ids.length; pos++) {
			assertEquals(ids[pos], related.getAdapter().getItemId(pos));
			// A fresh view is built through the adapter for each position, because only some
			// positions may be laid out as children.
			assertEquals(ids[pos] == currentId, related.getAdapter().getView(pos, null, related).isSelected());
		}
	}

	@Test
	@Config(qualifiers = "sw600dp-w960dp-h600dp-land")
	public void onATabletTheRelatedListShowsTheChannelsOfTheTypeTheEventsOfTheChannelOrTheVodsOfTheCategory() throws Exception {
		MainActivity main = StandInSession.logInToMain("ana", "ana-1234");
		StandInSession.waitForLoads();
		PlayerActivity player = playChannel(main, 0);
		assertRelated(player, 101, 101, 102, 103);
		HorizontalListView related = player.findViewById(R.id.playerRelatedProgramsHlist);
		// Clicking position 1, channel 102, restarts the player on that channel.
		related.performItemClick(related.getChildAt(1), 1, 102);
		assertTrue(videoUri(StandInSession.follow(PlayerActivity.class)).endsWith("&id_channel=102"));

		// The events of the day of the channel's last catch-up event
		Cursor events = DbManager.getEventTable(main).query(null, "idChannel=? AND catchupURL NOT NULL", new String[] {"101"}, null, null, "init");
		// The channel's catch-up events are walked in start order, and the id list restarts each
		// time the local day changes. For days D, D, D+1, D+1 it ends holding the last two ids,
		// that is, the last day's events.
		long[] dayIds = {};
		LocalDate lastDay = null;
		while (events.moveToNext()) {
			long id = events.getLong(events.getColumnIndex("id"));
			// The day is taken in the system time zone.
			LocalDate day = Instant.ofEpochMilli(events.getLong(events.getColumnIndex("init"))).atZone(ZoneId.systemDefault()).toLocalDate();
			dayIds = day.equals(lastDay) ? LongStream.concat(LongStream.of(dayIds), LongStream.of(id)).toArray() : new long[] {id};
			lastDay = day;
		}
		events.close();
		// The last catch-up event is opened, and it must be the selected entry among its day's
		// events.
		PlayerActivity.openVideoPlayer(PlayerActivity.ContentType.CATCHUP_EVENT, dayIds[dayIds.length - 1], main);
		assertRelated(StandInSession.follow(PlayerActivity.class), dayIds[dayIds.length - 1], dayIds);

		PlayerActivity.openVideoPlayer(PlayerActivity.ContentType.VOD_CONTENT, 501, main);
		assertRelated(StandInSession.follow(PlayerActivity.class), 501, 501, 503);
	}
}
