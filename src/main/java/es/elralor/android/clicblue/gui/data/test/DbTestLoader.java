/*
 * Fills the app's database with generated test genres, coupon sectors, channels, events and
 * coupons, and copies bundled raw images into image files for them. The singleton's init starts a
 * background thread that runs the loaders in a fixed order. Genres go first because the channel
 * and event loaders draw random genre ids from the genre cache that loadTestGenres fills. Each
 * loader deletes its table's rows before bulk inserting, and the shared storeAndGetImage helper
 * picks a source image by id and reuses an image file that already exists.
 */
package es.elralor.android.clicblue.gui.data.test;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.database.dbjo.ChannelDbjo;
import es.elralor.android.clicblue.database.dbjo.CouponDbjo;
import es.elralor.android.clicblue.database.dbjo.CouponSectorDbjo;
import es.elralor.android.clicblue.database.dbjo.EventDbjo;
import es.elralor.android.clicblue.database.dbjo.GenreDbjo;
import es.elralor.android.clicblue.database.table.ChannelTable;
import es.elralor.android.clicblue.database.table.CouponSectorTable;
import es.elralor.android.clicblue.database.table.CouponTable;
import es.elralor.android.clicblue.database.table.EventTable;
import es.elralor.android.clicblue.database.table.GenreTable;
import es.elralor.android.clicblue.database.util.DbjoCache;
import es.elralor.android.clicblue.gui.data.ImageManager;
import es.elralor.android.clicblue.gui.data.ImageManager.ImageType;
import es.elralor.android.clicblue.util.Toolbox;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class DbTestLoader {
    private static String TAG = DbTestLoader.class.getSimpleName();
    /**
     * Source images for storeAndGetImage, which picks an element by id modulo the array length.
     */
    private static int[] CHANNEL_LOGOS_RES_ID = new int [] {
        R.raw.test_channel_logo_1, R.raw.test_channel_logo_2
    };
    private static int [] TEST_IMAGES_RES_ID = new int [] {
        R.raw.test_event_cover_1, R.raw.test_event_cover_2
    };
    private static int [] TEST_COUPONS_RES_ID = new int [] {R.raw.test_coupon_1, R.raw.test_coupon_2};
    private static int [] TEST_COUPONQRS_RES_ID = new int [] {R.raw.test_coupon_qr};
    /**
     * Together with NUM_COUPONS_PER_SECTOR this sizes the coupon batch: 6 sectors times 10 coupons
     * gives 60 rows with ids 0 to 59.
     */
    private static final int NUM_COUPON_SECTORS = 6;
    private static final int NUM_COUPONS_PER_SECTOR = 10;

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static DbTestLoader mInstance = null;

    private DbTestLoader() {
    }

    public static DbTestLoader getInstance() {
        if (mInstance == null) {
            mInstance = new DbTestLoader();
            // The warning is logged only when the instance is first created, not on later calls.
            Log.w(TAG, "Using test database contents");
        }
        return  mInstance;
    }

    public void init(Context ctx) {
        // Script the loading of test data
        final Context appCtx = ctx.getApplicationContext();

        // Loading runs on a new thread, so init returns at once and the tables fill in afterwards.
        new Thread(new Runnable() {
            @Override
            public void run() {

                Log.d(TAG, "Starting test load");

                Log.d(TAG, "Generating and storing test genres");
                // Must run before channels and events: they read genre ids from the cache filled
                // here, and an empty cache would make rand.nextInt(0) throw.
                loadTestGenres(appCtx);

                Log.d(TAG, "Generating and storing coupon sectors");
                loadTestCouponSectors(appCtx);

                Log.d(TAG, "Generating and storing test channels");
                loadTestChannels(appCtx);

                Log.d(TAG, "Generating and storing test events");
                loadTestEvents(appCtx);

                Log.d(TAG, "Generating and storing coupons");
                loadTestCoupons(appCtx);

                Log.d(TAG, "DB test load finished");
            }
        }).start();
    }

    public void loadTestChannels(Context ctx) {
        ChannelTable chTable = DbManager.getChannelTable(ctx);

        // Clearing rows and stored logos first lets the loader run again without clashing with the
        // fixed ids 1000 to 30000.
        chTable.deleteAll();
        chTable.deleteAllLogos();
        List<ChannelDbjo> chList = new ArrayList<>();
        Random rand = new Random();
        // Copy genre ids to an array
        Collection<GenreDbjo> genreCollection = ClicBlueApp.fromContext(ctx).getDataManager().getGenreCache().getValues();
        // With no genres in the cache this array is empty, and nextInt(0) below throws
        // IllegalArgumentException.
        long[] genreIds = new long[genreCollection.size()];
        int genPos = 0;
        for (GenreDbjo gen : genreCollection) {
            genreIds[genPos++] = gen.getIdGenre();
        }
        // Builds channels 1 to 30. For i = 5: id 5000, catchup 10 hours, subgenre (int) 7.5 = 7,
        // parental 5, and stream type "Radio" because 5 % 5 == 0.
        for (int i = 1; i < 31; i++) {
            long chId = i*1000L;
            ChannelDbjo ch = new ChannelDbjo();
            ch.setId(chId);
            ch.setChannelType(1);
            ch.setRecommended(i % 2 == 0);
            ch.setChannelName("Channel " + i);
            ch.setChannelDesc("This is channel " + i);
            ch.setChannelNumber(i);
            ch.setCatchupHours(i * 2);
            ch.setIdGenre((int)genreIds[rand.nextInt(genreIds.length)]);
            ch.setIdSubgenre((int)(i*1.5));
            ch.setIdParental(i%10);
            ch.setLogo("logo"+i);
            ch.setUrl("http://video-url/" + i);
            ch.setInfoUrl("http://infourl/" + i);
            ch.setServiceType("serv_type" + (i - 1));
            ch.setStreamType((i % 5 == 0)?"Radio":"Television");
            // The logo path is null if the image copy failed.
            ch.setLogoFilePath(storeAndGetImage(ImageType.CHANNEL_LOGO, chId, ctx, CHANNEL_LOGOS_RES_ID));
            chList.add(ch);
        }
        chTable.bulkInsert(chList.toArray());
    }

    /**
     * Returns the absolute path of the image file for this type and id, writing the raw resource
     * to it if the file is missing, or null if the copy throws.
     */
    private String storeAndGetImage(ImageType type, long id, Context ctx, int[] imageSource) {
        String res = null;
        ImageManager imgManager = ClicBlueApp.fromContext(ctx).getImageManager();
        // The cast binds before the modulo. For event id 3 with two covers, 3 % 2 = 1 selects the
        // second resource.
        int srcIndex = (int)id % imageSource.length;
        File imgFile = imgManager.createImageFile(type, id);
        // An existing file is not rewritten; its path is rebuilt from the type and the id as a
        // string.
        if (!imgFile.exists()) {
            InputStream  inStream = null;
            OutputStream outStream = null;
            try {
                inStream = new BufferedInputStream(ctx.getResources().openRawResource(imageSource[srcIndex]));
                outStream = new BufferedOutputStream(new FileOutputStream(imgFile));
                int len = Toolbox.transferInputToOutput(inStream, outStream);
                Log.d(TAG, "Transfered " + len + " to file " + imgFile.getAbsolutePath());
                res = imgFile.getAbsolutePath();
            } catch (Exception e) {
                Log.d(TAG, "Error while trying to write test images", e);
            } finally {
                Toolbox.closeStream(inStream);
                Toolbox.closeStream(outStream);
            }
        }
        else {
            Log.d(TAG, "Event " + id + " logo file already created");
            res = imgManager.generateImageFilePath(type, Long.toString(id));
        }
        return res;
    }

    public void loadTestEvents(Context ctx) {
        EventTable evTable = DbManager.getEventTable(ctx);
        evTable.deleteAll();
        final long nowMs = new Date().getTime();
        List<EventDbjo> events = new ArrayList<>();
        Random rand = new Random();
        // Copy genre ids to an array
        Collection<GenreDbjo> genreCollection = ClicBlueApp.fromContext(ctx).getDataManager().getGenreCache().getValues();
        long[] genreIds = new long[genreCollection.size()];
        int genPos = 0;
        for (GenreDbjo gen : genreCollection) {
            genreIds[genPos++] = gen.getIdGenre();
        }
        // Events span from four days before now to four days after, with 86400 * 1000 ms per day.
        Date initDate = new Date(nowMs - (4 * 86400L * 1000));
        Date maxEventStart = new Date(nowMs + (4 * 86400L * 1000));
        // The counter is not reset per channel, so event ids are unique across all channels and
        // the log below prints a running total.
        int i = 0;
        for (int chId = 1000; chId < 31000; chId += 1000) {
            Date lastEvEnd = initDate;
            // Events are placed back to back. The loop stops once an event ends at or after
            // maxEventStart, so the last one may run past it.
            while (lastEvEnd.before(maxEventStart)) {
                i++;
                long evId = i;
                // Rand duration between 20 mins and 3 hours 20 mins
                int durationSecs = (1200 + rand.nextInt(10801));
                EventDbjo ev = new EventDbjo();
                ev.setId(evId);
                ev.setIdGenre((int)genreIds[rand.nextInt(genreIds.length)]);
                ev.setIdSubgenre(i % 5);
                ev.setIdParental(i % 18);
                ev.setInit(lastEvEnd);
                ev.setEnd(new Date(ev.getInit().getTime() + (durationSecs * 1000)));
                ev.setEventLogo("http://logo-catchup/" + i);
                ev.setUrl("http://url-catchup-video/" + i);
                ev.setCatchupURL("http://url-catchup/" + i);
                ev.setIdChannel((long)chId);
                ev.setTitle("Event " + evId);
                ev.setShortDescription("This is the short description of event " + i);
                ev.setLongDescription("This is the long description of event " + i);
                ev.setItemValue("A:Morris" + i); // TODO: Placeholder
                ev.setLogoFilePath(storeAndGetImage(ImageType.EVENT_COVER, evId, ctx, TEST_IMAGES_RES_ID));
                events.add(ev);
                lastEvEnd = ev.getEnd();
            }
            // Inserting per channel and clearing the list keeps only one channel's events in
            // memory.
            evTable.bulkInsert(events.toArray());
            events.clear();
            Log.d(TAG, "Total events inserted for channel " + chId  + ": " + i);
        }
    }

    /**
     * Puts genres 0 to 15 into the genre cache, then writes every value the cache holds to the
     * cleared genre table.
     */
    public void loadTestGenres(Context ctx) {
        DbjoCache<GenreDbjo> genreCache = ClicBlueApp.fromContext(ctx).getDataManager().getGenreCache();
        GenreTable genTable = DbManager.getGenreTable(ctx);
        genTable.deleteAll();
        for (int i = 0; i < 16; i++) {
            GenreDbjo gen = new GenreDbjo();
            gen.setIdGenre((long)i);
            gen.setDsGenre("Genre " + i);
            genreCache.putDbjo(gen.getIdGenre(), gen);
        }
        // Store them in the DB
        Collection<GenreDbjo> genres = genreCache.getValues();
        // The array is sized from the cache, so any entries already in it are written as well as
        // the 16 new ones.
        ContentValues[] genresCv = new ContentValues[genres.size()];
        Iterator<GenreDbjo> genreIt = genres.iterator();
        for (int i=0; i < genresCv.length; i++)
            genresCv[i] = genreIt.next().getContentValues();
        genTable.bulkInsert(genresCv);
    }

    /**
     * Writes 60 coupons whose ids run across sectors, each with a QR image and a cover image
     * stored under its coupon id.
     */
    public void loadTestCoupons(Context appCtx) {
        CouponTable table = DbManager.getCouponTable(appCtx);
        table.deleteAll();
        long coupId = 0L;
        Calendar expiresNow = Calendar.getInstance();
        Calendar expires1Hour = Calendar.getInstance();
        expires1Hour.add(Calendar.HOUR_OF_DAY, 1);
        Calendar expires1Day = Calendar.getInstance();
        expires1Day.add(Calendar.DAY_OF_YEAR, 1);
        Calendar expires2Months = Calendar.getInstance();
        expires2Months.add(Calendar.MONTH, 2);
        // Expiry is picked by coupon id modulo 4. Coupon 5 gets index 1, one hour from now;
        // coupons 0, 4, 8 expire at creation time.
        Calendar[] expDates = new Calendar[] {expiresNow, expires1Hour, expires1Day, expires2Months};
        ContentValues[] serialNums = new ContentValues[NUM_COUPON_SECTORS*NUM_COUPONS_PER_SECTOR];
        for (long secId = 0L; secId < NUM_COUPON_SECTORS; secId++) {
            // Campaign id equals sector id, and the advertiser id is the coupon's position within
            // its sector.
            long campId = secId;
            for (int i = 0; i < NUM_COUPONS_PER_SECTOR; i++) {
                long idAdv = i;
                CouponDbjo coup
                        = new CouponDbjo()
                    .setCampaignDs("Campaing " + secId)
                    .setCouponConditions("http://conditions/" + coupId)
                    .setCouponDs("Description of coupon " + coupId)
                    .setCouponMap("http://map/" + coupId)
                    .setCouponState("Disponible")
                    .setCouponTitle("Coupon " + coupId)
                            .setExpDate(expDates[(int)coupId % expDates.length].getTime())
                            .setIdAdvertiser(idAdv)
                            .setIdCampaign(campId)
                            .setIdCoupon(coupId)
                            .setIdSector(secId)
                            .setQrData("ldkjf&asfd" + secId + "-" + coupId)
                            .setQR(storeAndGetImage(ImageType.COUPON_CODE, coupId, appCtx, TEST_COUPONQRS_RES_ID))
                            .setCouponResource(storeAndGetImage(ImageType.COUPON_COVER, coupId, appCtx, TEST_COUPONS_RES_ID))
                ;
                // Post-increment fills the array slots 0 to 59 in order and gives the next coupon
                // its id.
                serialNums[(int)coupId++] = coup.getContentValues();
            }
        }
        table.bulkInsert(serialNums);
    }

    public void loadTestCouponSectors(Context appCtx) {
        // The sector cache is filled here, as the genre cache is in loadTestGenres.
        DbjoCache<CouponSectorDbjo> sectorCache = ClicBlueApp.fromContext(appCtx).getDataManager().getSectorCache();
        CouponSectorTable table = DbManager.getCouponSectorTable(appCtx);
        table.deleteAll();
        ContentValues[] sectorsCv = new ContentValues[NUM_COUPON_SECTORS];
        for (int i = 0; i < NUM_COUPON_SECTORS; i++) {
            CouponSectorDbjo sect = new CouponSectorDbjo()
              .setIdActivity((long) i)
              .setDsActivity("Sector " + i);
            // Cached by activity id, the same id stored in the row.
            sectorCache.putDbjo(sect.getIdActivity(), sect);
            sectorsCv[i] = sect.getContentValues();
        }
        table.bulkInsert(sectorsCv);
    }
}
