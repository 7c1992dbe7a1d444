/*
 * Runs the app through its screens against MiddlewareServer: log in, play a channel from the genre
 * grid, go back, and check the stat rows that AudienceStatsManager stores and later sends.
 * Channel, event and banner rows build up as content is closed. Once the stats looper is moved on
 * by a minute, the batches reach setUserChannelViewed and setUserSpotViewed and the tables are
 * emptied. The server is stopped after each test.
 */
package es.elralor.android.clicblue.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.widget.GridView;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.StandInSession;
import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.database.DbTableProvider;
import es.elralor.android.clicblue.gui.MainActivity;
import es.elralor.android.clicblue.gui.PlayerActivity;
import es.elralor.android.clicblue.net.api.ServerApi;
import es.elralor.android.clicblue.stats.db.StatChannelDbjo;
import es.elralor.android.clicblue.stats.db.StatsDbManager;

import java.time.Duration;
import java.util.Date;

import middleware.MiddlewareServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audience stats of what the user watches in the player, and of the banners shown, as the app gathers and sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlayerStatsTest {

	@After
	public void stopServer() {
		MiddlewareServer.stop();
	}

	private static long count(DbTableProvider table) {
		// Counts rows with the SQL COUNT(*) aggregate.
		return table.querySqlFunctionResult("COUNT(*)");
	}

	private static PlayerActivity playChannel(MainActivity main) throws Exception {
		final GridView channels = main.findViewById(R.id.oneGenreEventsGridView);
		// The grid is filled asynchronously, so the click waits for its three channels; clicking
		// earlier finds no item at position 0.
		StandInSession.waitFor(() -> channels.getAdapter().getCount() == 3);
		// Item id 101 is passed with position 0, and the tests later expect id_channel 101 in the
		// sent viewings.
		channels.performItemClick(null, 0, 101);
		return StandInSession.follow(PlayerActivity.class);
	}

	/** The player's back; Android pauses it once the next activity shows, or at once with none */
	private static void back(PlayerActivity player) {
		player.findViewById(R.id.topsimpleBackTxt).performClick();
	}

	@Test
	public void viewingsAndBannerImpressionsAreSentAMinuteAfterTheLogin() throws Exception {
		// Taken before login, so every fc_start sent must be at or after it. The checks compare
		// these formatted strings with compareTo, which relies on the API date format sorting in
		// time order.
		String before = ServerApi.newApiDateFormat().format(new Date());
		MainActivity main = StandInSession.logInToMain("ana", "ana-1234");
		final ClicBlueApp app = ClicBlueApp.fromContext(main);
		// The TV tab's banner carousel
		StandInSession.waitFor(() -> count(StatsDbManager.getStatBannerTable(app)) > 0);

		PlayerActivity player = playChannel(main);
		// Screen off and on
		StandInSession.front().pause().resume();
		back(player);
		// Any event with a catch-up URL will do; playing it as CATCHUP_EVENT produces the single
		// event row expected below.
		Cursor c = DbManager.getEventTable(app).query(new String[] { "id" }, "catchupURL NOT NULL", null, null, null, null);
		assertTrue(c.moveToFirst());
		PlayerActivity.openVideoPlayer(PlayerActivity.ContentType.CATCHUP_EVENT, c.getLong(0), main);
		c.close();
		back(StandInSession.follow(PlayerActivity.class));
		// The catch-up player was left with back, and this pause ends its viewing so that the
		// event row gets stored.
		StandInSession.front().pause();
		// Two channel rows are expected because the pause and resume above split the viewing of
		// channel 101 in two.
		StandInSession.waitFor(() -> count(StatsDbManager.getStatChannelTable(app)) == 2
				&& count(StatsDbManager.getStatEventTable(app)) == 1);

		// The send waits a minute on the stats manager's own looper, so that looper is moved on,
		// not the main one.
		shadowOf(app.getAudienceStatsManager().getLooper()).idleFor(Duration.ofSeconds(60));
		StandInSession.waitFor(() -> MiddlewareServer.getRecords("setUserChannelViewed").size() == 1
				&& MiddlewareServer.getRecords("setUserSpotViewed").size() == 1);
		String now = ServerApi.newApiDateFormat().format(new Date());
		JSONArray viewings = new JSONArray(MiddlewareServer.getRecords("setUserChannelViewed").get(0));
		assertEquals(2, viewings.length());
		for (int i = 0; i < viewings.length(); i++) {
			JSONObject viewing = viewings.getJSONObject(i);
			assertEquals(101, viewing.getLong("id_channel"));
			// Each viewing must satisfy before ≤ fc_start ≤ fc_end ≤ now, in string order.
			assertTrue(viewing.toString(), before.compareTo(viewing.getString("fc_start")) <= 0
					&& viewing.getString("fc_start").compareTo(viewing.getString("fc_end")) <= 0
					&& viewing.getString("fc_end").compareTo(now) <= 0);
		}
		// This is the impression of the banner carousel waited for after login.
		assertEquals(701, new JSONArray(MiddlewareServer.getRecords("setUserSpotViewed").get(0)).getJSONObject(0).getLong("id_spot"));
		// Viewings under a minute count for no time qualifier
		assertTrue(MiddlewareServer.getRecords("updateQualifiers").isEmpty());
		// All three stat tables are empty once their rows have been sent.
		assertEquals(0, count(StatsDbManager.getStatChannelTable(app)) + count(StatsDbManager.getStatEventTable(app))
				+ count(StatsDbManager.getStatBannerTable(app)));
		assertTrue(app.getAudienceStatsManager().getLastSentDateMs() > 0);
	}

	@Test
	public void aChannelViewingGoesOnAcrossTheChangeOfProgramme() throws Exception {
		long before = System.currentTimeMillis();
		MainActivity main = StandInSession.logInToMain("luis", "luis-5678");
		final ClicBlueApp app = ClicBlueApp.fromContext(main);
		PlayerActivity player = playChannel(main);
		// The player looks up the channel's new programme when the current one ends; channel 101's last an hour
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
		back(player);
		StandInSession.front().pause();
		// A single row shows that the viewing is not cut where the programme changes.
		StandInSession.waitFor(() -> count(StatsDbManager.getStatChannelTable(app)) == 1);
		Cursor c = StatsDbManager.getStatChannelTable(app).queryAll();
		assertTrue(c.moveToFirst());
		// The viewing keeps the start it had before the programme change.
		assertTrue(new StatChannelDbjo(c).getViewStart().getTime() >= before);
		c.close();
	}
}
