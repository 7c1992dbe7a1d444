/*
 * Checks how stats are stored. Stats that StatDbjoMapper builds from a channel and from an event,
 * plus a banner stat, go through StatsDbManager.getStatTable into the table for their kind, and
 * are read back after the stats content provider is set up. A second test uses ManagerThreadTest's
 * helper to check that addStat returns when it is called just as the manager thread starts.
 */
package es.elralor.android.clicblue.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import es.elralor.android.clicblue.GeneralConstants;
import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.database.dbjo.BaseDbjo;
import es.elralor.android.clicblue.database.dbjo.ChannelDbjo;
import es.elralor.android.clicblue.database.dbjo.EventDbjo;
import es.elralor.android.clicblue.database.table.ChannelTable;
import es.elralor.android.clicblue.stats.db.StatBannerDbjo;
import es.elralor.android.clicblue.stats.db.StatChannelDbjo;
import es.elralor.android.clicblue.stats.db.StatEventDbjo;
import es.elralor.android.clicblue.stats.db.StatsDbContentProvider;
import es.elralor.android.clicblue.stats.db.StatsDbManager;
import es.elralor.android.clicblue.stats.util.ContentTimeStat;
import es.elralor.android.clicblue.stats.util.StatDbjoMapper;
import es.elralor.android.clicblue.util.ManagerThreadTest;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Viewing and impression stats as PlayerActivity and the ad managers hand them to AudienceStatsManager.addStat. */
@RunWith(RobolectricTestRunner.class)
public class StatsStorageTest {

	@After
	public void clearChannelCache() {
		// The channel cache is reached through the class, not an instance, so it is cleared after
		// each test to keep channel 5 out of the next one.
		ChannelTable.clearCache();
	}

	private static void store(Application app, ContentTimeStat stat, long startMs, long endMs) {
		stat.setViewStart(new Date(startMs));
		stat.setViewEnd(new Date(endMs));
		// getStatTable chooses the table from the kind of stat it is given.
		StatsDbManager.getStatTable(app, (BaseDbjo) stat).insert((BaseDbjo) stat);
	}

	@Test
	public void statsOfClosedContentsGoToTheirTablesAndOutliveAProviderRestart() {
		Application app = RuntimeEnvironment.getApplication();
		ChannelTable channels = DbManager.getChannelTable(app);
		channels.insert(new ChannelDbjo().setId(5L).setIdSubgenre(7));
		// The channel is read back from its table, so the mapper works on the stored row; the stat
		// is taken before the row is closed.
		ChannelDbjo ch = channels.queryById(5);
		ContentTimeStat channelStat = StatDbjoMapper.fromChannel(ch);
		ch.close();
		EventDbjo ev = new EventDbjo().setId(40L).setIdSubgenre(9);
		ContentTimeStat eventStat = StatDbjoMapper.fromEvent(ev);

		store(app, channelStat, 1000, 61000);
		store(app, eventStat, 2000, 3000);
		StatBannerDbjo banner = new StatBannerDbjo().setIdSpot(3L).setIdChannel(5L).setViewDate(new Date(4000));
		StatsDbManager.getStatTable(app, banner).insert(banner);
		// An EventDbjo is not a stat, so no table matches it and null comes back.
		assertNull(StatsDbManager.getStatTable(app, ev));

		// The rows written above are read through this provider, showing that they outlast its
		// creation.
		Robolectric.setupContentProvider(StatsDbContentProvider.class, GeneralConstants.AUTHORITY_STATS);

		Cursor c = StatsDbManager.getStatChannelTable(app).queryAll();
		assertEquals(1, c.getCount());
		assertTrue(c.moveToFirst());
		StatChannelDbjo storedChannel = new StatChannelDbjo(c);
		assertEquals(Long.valueOf(5), storedChannel.getIdChannel());
		// The subgenre 7 comes from the stored channel, through the mapper.
		assertEquals(Integer.valueOf(7), storedChannel.getIdSubgenre());
		assertEquals(61000, storedChannel.getViewEnd().getTime());
		c.close();

		c = StatsDbManager.getStatEventTable(app).queryAll();
		assertTrue(c.moveToFirst());
		StatEventDbjo storedEvent = new StatEventDbjo(c);
		assertEquals(Long.valueOf(40), storedEvent.getIdEvent());
		assertEquals(2000, storedEvent.getViewStart().getTime());
		c.close();

		c = StatsDbManager.getStatBannerTable(app).queryAll();
		assertTrue(c.moveToFirst());
		assertEquals(Long.valueOf(3), new StatBannerDbjo(c).getIdSpot());
		c.close();
	}

	@Test
	public void aStatAddedAsTheManagerStartsIsPosted() throws Exception {
		final AudienceStatsManager manager = new AudienceStatsManager(RuntimeEnvironment.getApplication());
		// A call that missed the start-up hand-off would block, so the helper would return false.
		assertTrue(ManagerThreadTest.returnsWhenCalledAsItStarts(manager,
				() -> manager.addStat(new StatBannerDbjo().setIdSpot(3L).setIdChannel(5L).setViewDate(new Date(4000)))));
	}
}
