/*
 * Tests the storage path. store() serves an XML body from a local AnswerServer, runs
 * HttpItemStorageTask on it with a parser and a table, then idles the main looper. Each test then
 * reads the rows back through the tables' own queries or through the ContentResolver. Other tests
 * insert through the tables directly, set up the content provider again, or drive a real login
 * against MiddlewareServer.
 */
package es.elralor.android.clicblue.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.StandInSession;
import es.elralor.android.clicblue.database.dbjo.ChannelDbjo;
import es.elralor.android.clicblue.database.dbjo.CouponDbjo;
import es.elralor.android.clicblue.database.dbjo.CouponRetailerDbjo;
import es.elralor.android.clicblue.database.dbjo.EventDbjo;
import es.elralor.android.clicblue.database.dbjo.GenreDbjo;
import es.elralor.android.clicblue.database.dbjo.VodDbjo;
import es.elralor.android.clicblue.database.table.ChannelTable;
import es.elralor.android.clicblue.database.table.CouponTable;
import es.elralor.android.clicblue.database.table.EventTable;
import es.elralor.android.clicblue.database.table.GenreTable;
import es.elralor.android.clicblue.database.util.DbjoCache;
import es.elralor.android.clicblue.database.util.DbjoHelper;
import es.elralor.android.clicblue.gui.SplashActivity;
import es.elralor.android.clicblue.gui.data.test.DbTestLoader;
import es.elralor.android.clicblue.net.AnswerServer;
import es.elralor.android.clicblue.net.HttpItemStorageTask;
import es.elralor.android.clicblue.net.api.parser.CategoryParser;
import es.elralor.android.clicblue.net.api.parser.ChannelParser;
import es.elralor.android.clicblue.net.api.parser.CouponSectorParser;
import es.elralor.android.clicblue.net.api.parser.EventParser;
import es.elralor.android.clicblue.net.api.parser.GenreParser;
import es.elralor.android.clicblue.net.api.parser.Parser;
import es.elralor.android.clicblue.net.api.parser.TimeSlotParser;
import es.elralor.android.clicblue.net.api.parser.VodParser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import middleware.MiddlewareServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Items parsed from the server's XML and stored by HttpItemStorageTask through DbContentProvider,
 * then read back by the tables' own queries.
 */
@RunWith(RobolectricTestRunner.class)
public class DataStorageTest {
    /**
     * A long, so products such as 48 * HOUR_MS are computed in long arithmetic.
     */
    private static final long HOUR_MS = 3600 * 1000L;

    private Application mApp;
    private AnswerServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // A new AnswerServer for each test; tearDown stops it and MiddlewareServer, which only the
        // login test starts.
        mServer = new AnswerServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
        MiddlewareServer.stop();
    }

    /** Serves the XML and runs the storage task on it, as DataLoadingManager does. */
    private <T> void store(String xml, Parser<T> parser, IDbTable<T> table, boolean bulk) throws Exception {
        // mServer.answer(200, xml) gives the task a source that replies with this status and body.
        HttpItemStorageTask<T> task = new HttpItemStorageTask<>(mServer.answer(200, xml), parser, table);
        task.setUseBulkInsert(bulk);
        // get() blocks until the background work ends, and the test requires its result to be
        // true.
        assertTrue(task.execute().get());
        // Idling delivers what the task posted to the main thread before the test reads anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String apiDate(long ms) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // GMT with whole seconds: an instant 1500 ms past a minute formats as "...:01", so
        // comparisons with stored times are made in seconds.
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        return df.format(new Date(ms));
    }

    private static int count(Cursor c) {
        // The cursor is closed here, so it can't be read after it is counted.
        int res = c.getCount();
        c.close();
        return res;
    }

    @Test
    public void channelsAndEventsAreReadBackByTypeNowAndCatchup() throws Exception {
        store("<channels>"
                + "<channel id='1' channelType='1' recommended='1' channelNumber='2' catchupHours='48' idGenre='3' channelName='Uno' url='http://s/1'/>"
                + "<channel id='2' channelType='1' recommended='0' channelNumber='1' channelName='Dos'/>"
                + "<channel id='3' channelType='2' recommended='1' channelNumber='3' channelName='Tres'/>"
                + "</channels>", new ChannelParser(), DbManager.getChannelTable(mApp), true);
        long now = System.currentTimeMillis();
        store("<events>"
                + "<event id='10' idChannel='1' idGenre='3' title='Now' init='" + apiDate(now - HOUR_MS) + "' end='" + apiDate(now + HOUR_MS) + "'/>"
                + "<event id='11' idChannel='1' idGenre='3' title='Past' init='" + apiDate(now - 5 * HOUR_MS) + "' end='" + apiDate(now - 4 * HOUR_MS) + "' catchupURL='http://c/11'/>"
                + "<event id='12' idChannel='2' idGenre='4' title='Other' init='" + apiDate(now - 3 * HOUR_MS) + "' end='" + apiDate(now - 2 * HOUR_MS) + "' catchupURL='http://c/12'/>"
                + "</events>", new EventParser(), DbManager.getEventTable(mApp), true);

        // Only Uno comes back, although Dos has channelType 1 as well.
        Cursor c = DbManager.getChannelTable(mApp).clQueryByType(1, true).loadInBackground();
        assertTrue(c.moveToFirst());
        assertEquals("Uno", new ChannelDbjo(c).getChannelName());
        assertEquals(1, count(c));

        EventTable events = DbManager.getEventTable(mApp);
        // Of the three events only 10 spans now (from one hour before to one hour after); 11 and
        // 12 have already ended.
        c = events.queryCurrentByChannels(new long[] { 1, 2 });
        assertTrue(c.moveToFirst());
        EventDbjo current = new EventDbjo(c);
        assertEquals(Long.valueOf(10), current.getId());
        // Compared in seconds because apiDate drops the milliseconds.
        assertEquals((now - HOUR_MS) / 1000, current.getInit().getTime() / 1000);
        assertEquals(1, count(c));

        c = DbManager.getSpecialMultitable(mApp).clQueryChannelCurrentEvents(1, true).loadInBackground();
        assertTrue(c.moveToFirst());
        assertEquals("Now", new EventDbjo(c).getTitle());
        assertEquals(1, count(c));

        // Genre 3 with a catch-up URL: 10 has no URL and 12 is genre 4, which leaves 11.
        c = events.clQueryCatchupByGenre(3, null, false).loadInBackground();
        assertTrue(c.moveToFirst());
        assertEquals("http://c/11", new EventDbjo(c).getCatchupURL());
        assertEquals(1, count(c));

        // Channel 2 over the last 24 hours: event 12, which ran from three to two hours ago, is
        // the only match.
        c = events.clQueryCatchupByChannel(2, new Date(now - 24 * HOUR_MS), new Date(now)).loadInBackground();
        assertTrue(c.moveToFirst());
        assertEquals(Long.valueOf(12), new EventDbjo(c).getId());
        assertEquals(1, count(c));
    }

    @Test
    public void vodIsReadBackWithItsChildren() throws Exception {
        // bulk is false here, so the VOD and its nested child elements are stored without bulk
        // insert.
        store("<vods><vod id_content='101' title='Film' duration='01:30:00' id_genre='3' featured='1'>"
                + "<tb_content_desc long_description='Long' short_description='Short'/>"
                + "<tb_content_casting name='Ana'/><tb_content_casting name='Luis'/>"
                + "<tb_content_language iso_language='en' path='http://v/en.mp4'/>"
                + "<tb_content_language iso_language='es' path='http://v/es.mp4'/>"
                + "<tb_content_item id_item='5'/><tb_content_fare id_fare='7' price='2.5'/>"
                + "<item id_category='9'/>"
                + "</vod></vods>", new VodParser(), DbManager.getVodTable(mApp), false);

        // queryFullVod reads the VOD together with its description, cast, languages, categories
        // and fares.
        VodDbjo vod = DbManager.getVodTable(mApp).queryFullVod(101);
        assertEquals("Long", vod.getLongDescription());
        // The two casting rows are joined with ", ".
        assertEquals("Ana, Luis", vod.getCast());
        // Asked for "es", the Spanish path is chosen over the English one.
        assertEquals("http://v/es.mp4", vod.getBestVideoUrl("es"));
        assertEquals(Long.valueOf(9), vod.getCategories().get(0).getIdCategory());
        assertEquals(1, vod.getFares().size());
        vod.close();

        assertEquals(1, count(DbManager.getSpecialMultitable(mApp).clQueryVodByCategory(9).loadInBackground()));
    }

    @Test
    public void cataloguesFillTheCachesAndAnswerById() throws Exception {
        GenreTable genres = DbManager.getGenreTable(mApp);
        DbjoCache<GenreDbjo> cache = new DbjoCache<>();
        // Filling from the still empty genre table leaves the cache unfilled.
        cache.fillFromDb(genres, genres, new DbjoHelper.GenreDbjoAccessor());
        assertFalse(cache.isFilled());

        store("<genres><genre id_genre='3' ds_genre='Cine'/><genre id_genre='4' ds_genre='Deportes'/></genres>",
                new GenreParser(), genres, true);
        store("<sectors><sector id_activity='6' ds_activity='Moda'/></sectors>",
                new CouponSectorParser(), DbManager.getCouponSectorTable(mApp), true);
        store("<categories><category id_category='9' ds_category='Estrenos'/></categories>",
                new CategoryParser(), DbManager.getCategoryTable(mApp), true);
        store("<slots><slot id_slot='1' ds_slot='Noche' init_hour='20' end_hour='24'/></slots>",
                new TimeSlotParser(), DbManager.getTimeSlotTable(mApp), true);

        // After two genres are stored, the same cache fills with both, looked up by id.
        cache.fillFromDb(genres, genres, new DbjoHelper.GenreDbjoAccessor());
        assertTrue(cache.isFilled());
        assertEquals("Deportes", cache.getDbjo(4).getDsGenre());
        assertEquals(2, cache.getValues().size());

        assertEquals(1, count(genres.queryByIds(new long[] { 4 })));
        assertEquals("Estrenos", DbManager.getCategoryTable(mApp).queryById(9).getCategoryName());
        assertEquals("Moda", DbManager.getCouponSectorTable(mApp).queryById(6).getDsActivity());
        assertEquals(1, count(DbManager.getTimeSlotTable(mApp).queryAll()));
        // A missing id gives null instead of throwing.
        assertNull(genres.queryById(5));
    }

    @Test
    public void couponsAreReadBackBySectorWithTheirRetailers() {
        CouponTable coupons = DbManager.getCouponTable(mApp);
        // Coupons 1 and 2, both in sector 6 and each with one retailer, are inserted straight into
        // the table without parsing.
        for (long id = 1; id <= 2; id++) {
            CouponDbjo coupon = new CouponDbjo().setIdCoupon(id).setIdSector(6L).setCouponTitle("Coupon " + id);
            ContentValues retailer = new ContentValues();
            retailer.put("id_coupon", id);
            retailer.put("ds_nombre", "Shop " + id);
            retailer.put("lat", 40.4);
            retailer.put("lon", -3.7);
            coupon.getRetailers().add(new CouponRetailerDbjo(retailer));
            coupons.insert(coupon);
        }

        Cursor c = coupons.clQueryBySector(6, false).loadInBackground();
        assertEquals(2, count(c));
        // A sector with no coupons gives an empty cursor.
        assertEquals(0, count(coupons.clQueryBySector(7, false).loadInBackground()));

        c = DbManager.getCouponRetailerTable(mApp).queryByCouponId(2L);
        assertTrue(c.moveToFirst());
        CouponRetailerDbjo retailer = new CouponRetailerDbjo(c);
        assertEquals("Shop 2", retailer.getDsNombre());
        // The longitude survives the round trip exactly, so the delta is 0.
        assertEquals(-3.7, retailer.getLon(), 0);
        assertEquals(1, count(c));

        coupons.deleteAll();
        // deleteAll on coupons also empties the retailer table.
        assertEquals(0, count(DbManager.getCouponRetailerTable(mApp).queryAll()));
    }

    @Test
    public void laterProviderStartsKeepWorking() {
        ChannelTable channels = DbManager.getChannelTable(mApp);
        ChannelDbjo ch = new ChannelDbjo().setId(1L).setChannelType(1);
        channels.insert(ch);
        // Each new setupContentProvider starts with no rows, and inserts and queries through the
        // same ChannelTable reach the new provider; the loop runs twice so that a restart after a
        // restart is covered too.
        for (int i = 0; i < 2; i++) {
            Robolectric.setupContentProvider(DbContentProvider.class, DbContentProvider.AUTHORITY_NAME);
            assertEquals(0, count(channels.queryAll()));
            channels.insert(ch);
            assertEquals(1, count(channels.queryAll()));
        }
    }

    @Test
    public void aRowUriQueriesUpdatesAndDeletesThatRowAlone() {
        ContentResolver resolver = mApp.getContentResolver();
        // The table's Uri is BASE_URI plus the table name; insert returns a Uri for the new row.
        Uri table = DbContentProvider.BASE_URI.buildUpon().appendPath("Channel").build();
        Uri uno = resolver.insert(table, new ChannelDbjo().setId(1L).setChannelName("Uno").getContentValues());
        Uri dos = resolver.insert(table, new ChannelDbjo().setId(2L).setChannelName("Dos").getContentValues());

        assertEquals(1, count(resolver.query(dos, null, null, null, null)));
        ContentValues name = new ContentValues();
        name.put("channelName", "Dos bis");
        assertEquals(1, resolver.update(dos, name, null, null));
        // A row Uri limits the delete to that row, so a selection that matches only Dos's new name
        // deletes nothing through uno's Uri.
        assertEquals(0, resolver.delete(uno, "channelName=?", new String[] { "Dos bis" }));
        // Without a selection, the row Uri deletes exactly Uno.
        assertEquals(1, resolver.delete(uno, null, null));

        Cursor c = DbManager.getChannelTable(mApp).queryAll();
        assertTrue(c.moveToFirst());
        ChannelDbjo left = new ChannelDbjo(c);
        assertEquals(Long.valueOf(2), left.getId());
        assertEquals("Dos bis", left.getChannelName());
        assertEquals(1, count(c));
    }

    @Test
    public void futureEventsLoadBeforeAnyEventLoad() throws Exception {
        SplashActivity splash = StandInSession.launch();
        // The splash is launched but the login runs without its form, and the assertion below
        // finds that no event load has run yet.
        StandInSession.logIn("ana", "ana-1234");
        final DataLoadingManager loads = ((ClicBlueApp) mApp).getDataManager();
        assertNull(loads.getMaxEventLoadedDate());

        Date until = new Date(System.currentTimeMillis() + 48 * HOUR_MS);
        // Loading future events up to 48 hours ahead, with no earlier event load, sets the max
        // loaded date to that bound once its tasks end.
        assertTrue(loads.loadFutureEvents(splash, until));
        StandInSession.waitFor(() -> loads.getActiveTaskNumber() == 0);
        assertEquals(until, loads.getMaxEventLoadedDate());
        assertTrue(count(DbManager.getEventTable(mApp).queryAll()) > 0);
    }

    @Test
    public void theTestLoaderStoresItsChannelsWithTheirLogos() {
        DbTestLoader loader = DbTestLoader.getInstance();
        loader.loadTestGenres(mApp);
        loader.loadTestChannels(mApp);

        ChannelDbjo last = DbManager.getChannelTable(mApp).queryById(30000L);
        // The channel with id 30000 has its logo written to a file on disk.
        assertTrue(new File(last.getLogoFilePath()).isFile());
        // The test loader stores 30 channels in all.
        assertEquals(30, count(DbManager.getChannelTable(mApp).queryAll()));
    }
}
