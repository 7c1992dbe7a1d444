/*
 * Drives AudienceStatsManager directly rather than through the screens. It stores channel, event
 * and banner stats at set times today, asks the manager to check its stored stats, and moves the
 * manager's looper past the one-minute delay. It then checks that each kind reaches its own
 * endpoint, that time qualifiers are derived from the viewings, and that the stat tables are
 * emptied. The time slots are loaded and waited for before any stat is added.
 */
package es.elralor.android.clicblue.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.StandInSession;
import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.database.dbjo.BaseDbjo;
import es.elralor.android.clicblue.database.dbjo.ChannelDbjo;
import es.elralor.android.clicblue.database.dbjo.EventDbjo;
import es.elralor.android.clicblue.gui.ad.BannerManager;
import es.elralor.android.clicblue.net.api.ServerApi;
import es.elralor.android.clicblue.stats.db.StatsDbManager;
import es.elralor.android.clicblue.stats.util.ContentTimeStat;
import es.elralor.android.clicblue.stats.util.StatDbjoMapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import middleware.MiddlewareServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatsDeliveryTest {

	@After
	public void stopServer() {
		MiddlewareServer.stop();
	}

	/** Today at the given local time */
	private static Date at(int hour, int minute, int second) {
		// The current day in the default time zone, with only the clock fields replaced.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	private static void view(AudienceStatsManager stats, ContentTimeStat stat, Date start, Date end) {
		stat.setViewStart(start);
		stat.setViewEnd(end);
		// addStat takes a BaseDbjo, so the mapper's result must be both a ContentTimeStat and a
		// BaseDbjo for this cast to succeed.
		stats.addStat((BaseDbjo) stat);
	}

	@Test
	public void dueStatsAreSentAMinuteLaterEachToItsEndpointAndTheirTablesEmptied() throws Exception {
		final ClicBlueApp app = StandInSession.logIn("ana", "ana-1234");
		app.getDataManager().loadTimeSlots(app);
		StandInSession.waitFor(() -> !DbManager.getTimeSlotTable(app).isEmpty());
		AudienceStatsManager stats = app.getAudienceStatsManager();
		stats.start();

		// The viewings are 2 min 30 s of channel 101, 30 s of channel 102 and 5 min of event 77,
		// with channel 101 and event 77 sharing subgenre 12.
		view(stats, StatDbjoMapper.fromChannel(new ChannelDbjo().setId(101L).setIdSubgenre(12)), at(9, 0, 0), at(9, 2, 30));
		view(stats, StatDbjoMapper.fromChannel(new ChannelDbjo().setId(102L).setIdSubgenre(13)), at(9, 3, 0), at(9, 3, 30));
		view(stats, StatDbjoMapper.fromEvent(new EventDbjo().setId(77L).setIdSubgenre(12)), at(21, 0, 0), at(21, 5, 0));
		BannerManager.sendSpotStats(app, BannerManager.SpotStatType.IMPRESSION, 711, 101);

		// Starts the delayed send. Nothing must reach the server after 59 s, and two more seconds
		// take it past the one-minute delay.
		stats.checkStoredStats();
		shadowOf(stats.getLooper()).idleFor(Duration.ofSeconds(59));
		assertTrue(MiddlewareServer.getRecords("setUserChannelViewed").isEmpty());
		shadowOf(stats.getLooper()).idleFor(Duration.ofSeconds(2));
		StandInSession.waitFor(() -> MiddlewareServer.getRecords("setUserChannelViewed").size()
				+ MiddlewareServer.getRecords("updateQualifiers").size()
				+ MiddlewareServer.getRecords("setUserSpotViewed").size() == 3);

		JSONArray channels = new JSONArray(MiddlewareServer.getRecords("setUserChannelViewed").get(0));
		assertEquals(2, channels.length());
		assertEquals(101, channels.getJSONObject(0).getLong("id_channel"));
		assertEquals(ServerApi.newApiDateFormat().format(at(9, 0, 0)), channels.getJSONObject(0).getString("fc_start"));
		// Both channel viewings go in one batch, in the order they were added: the first starts at
		// 9:00:00 and the second ends at 9:03:30.
		assertEquals(ServerApi.newApiDateFormat().format(at(9, 3, 30)), channels.getJSONObject(1).getString("fc_end"));

		// The 30 s viewing of channel 102 is below the minimum for the time qualifiers
		JSONArray qualifiers = new JSONArray(MiddlewareServer.getRecords("updateQualifiers").get(0));
		List<String> found = new ArrayList<String>();
		for (int i = 0; i < qualifiers.length(); i++) {
			JSONObject q = qualifiers.getJSONObject(i);
			assertEquals(app.getSessionData().getUserId(), q.getString("id_user"));
			found.add(q.getInt("cd_qualifier") + "/" + q.getLong("value") + "/" + q.getInt("aggregate"));
		}
		// The whole list is compared in the order the manager builds it. It holds entries for
		// event 77, channel 101 and subgenre 12, but none for channel 102 or subgenre 13.
		assertEquals("[99/77/1, 1/101/2, 3/12/7, 5/2/2, 5/4/5, 4/0/7]", found.toString());

		JSONObject spot = new JSONArray(MiddlewareServer.getRecords("setUserSpotViewed").get(0)).getJSONObject(0);
		assertEquals(711, spot.getLong("id_spot"));
		// The spot row carries the channel that was passed to sendSpotStats.
		assertEquals(101, spot.getLong("id_channel"));

		assertTrue(StatsDbManager.getStatChannelTable(app).isEmpty());
		assertTrue(StatsDbManager.getStatEventTable(app).isEmpty());
		assertTrue(StatsDbManager.getStatBannerTable(app).isEmpty());
		assertTrue(stats.getLastSentDateMs() > 0);
		// Ends the manager thread started above.
		stats.quit();
	}
}
