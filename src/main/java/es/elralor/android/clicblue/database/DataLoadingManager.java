/*
 * Loads the app's server data into local database tables and in-memory catalog caches, and keeps
 * that data fresh with jobs that repeat. The expected order is initPreServerUrlConfig, which
 * stores the weak application context and starts helper managers, then initPreSession for the
 * catalogs, then initPostSession, which builds the executor, launches the session loads and
 * schedules the banner and VOD refreshes. A channel load that stores items schedules the repeating
 * event refresh. Each launched AsyncTask is added to mActiveTasks and removed in its finish
 * callback. stop() shuts down the executor and cancels whatever tasks are still listed.
 */
package es.elralor.android.clicblue.database;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.GeneralConstants;
import es.elralor.android.clicblue.database.dbjo.BannerSpotDbjo;
import es.elralor.android.clicblue.database.dbjo.BaseDbjo;
import es.elralor.android.clicblue.database.dbjo.CategoryDbjo;
import es.elralor.android.clicblue.database.dbjo.ChannelDbjo;
import es.elralor.android.clicblue.database.dbjo.ConfigDbjo;
import es.elralor.android.clicblue.database.dbjo.CouponDbjo;
import es.elralor.android.clicblue.database.dbjo.CouponSectorDbjo;
import es.elralor.android.clicblue.database.dbjo.EventDbjo;
import es.elralor.android.clicblue.database.dbjo.GenreDbjo;
import es.elralor.android.clicblue.database.dbjo.TimeSlotDbjo;
import es.elralor.android.clicblue.database.dbjo.VodDbjo;
import es.elralor.android.clicblue.database.table.CategoryTable;
import es.elralor.android.clicblue.database.table.CouponSectorTable;
import es.elralor.android.clicblue.database.table.GenreTable;
import es.elralor.android.clicblue.database.util.DbjoCache;
import es.elralor.android.clicblue.database.util.DbjoHelper;
import es.elralor.android.clicblue.gui.BaseActivity;
import es.elralor.android.clicblue.gui.data.ImageManager;
import es.elralor.android.clicblue.net.HttpItemDownloadTask;
import es.elralor.android.clicblue.net.HttpItemStorageTask;
import es.elralor.android.clicblue.net.ImageDownloadManager;
import es.elralor.android.clicblue.net.UpdatePointsBalanceTask;
import es.elralor.android.clicblue.net.api.ServerApi;
import es.elralor.android.clicblue.net.api.parser.CategoryParser;
import es.elralor.android.clicblue.net.api.parser.ChannelParser;
import es.elralor.android.clicblue.net.api.parser.ConfigParser;
import es.elralor.android.clicblue.net.api.parser.CouponParser;
import es.elralor.android.clicblue.net.api.parser.CouponSectorParser;
import es.elralor.android.clicblue.net.api.parser.EventParser;
import es.elralor.android.clicblue.net.api.parser.GenreParser;
import es.elralor.android.clicblue.net.api.parser.Parser;
import es.elralor.android.clicblue.net.api.parser.SchedSpotParser;
import es.elralor.android.clicblue.net.api.parser.TimeSlotParser;
import es.elralor.android.clicblue.net.api.parser.VodParser;
import es.elralor.android.clicblue.stats.AudienceStatsManager;
import es.elralor.android.clicblue.util.LocationManager;
import es.elralor.android.clicblue.util.Toolbox;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DataLoadingManager {
    private final static String TAG = DataLoadingManager.class.getSimpleName();
    private static final boolean LOG_DATA = false;
    private static final long MS_PER_DAY = 86400000;
    /**
     * These three indexes select caches in mCatalogCaches, so they must match the order of the
     * array below; each typed getter casts the entry found at its index.
     */
    private final static int CATALOG_GENRE_POS = 0;
    private final static int CATALOG_COUPONSECTOR_POS = 1;
    private final static int CATALOG_CATEGORY_POS = 2;
    /**
     * The genre, coupon sector and category caches sit at fixed positions. clearCaches empties all
     * of them, and each getter refills its own cache from the database on demand.
     */
    private final DbjoCache<?>[] mCatalogCaches =
            new DbjoCache<?>[] {new DbjoCache<GenreDbjo>(), new DbjoCache<CouponSectorDbjo>(), new DbjoCache<CategoryDbjo>()};
    private static final int SCHEDULER_THREAD_POOL_SIZE = 3;
    /**
     * Stays null until initPostSession calls recreateScheduledExecutor. It runs the repeating
     * event, banner and VOD jobs, and with three threads those jobs can run at the same time.
     */
    private ScheduledThreadPoolExecutor mExecutor = null;
    /**
     * Holds the application context, not the Activity. Scheduled jobs, location callbacks and
     * cache getters read it again each time and skip their work once it has been cleared.
     */
    private WeakReference<Context> mWeakContext = null;
    /**
     * Set by stop(). Of the loaders, only loadInitialEvents checks it.
     */
    private boolean mStopped = false;
    private BannerSpotDbjo mCachedInterAd = null;
    /**
     * Records the event date range last requested, not the range received; it is set when tasks
     * launch, before any data arrives.
     */
    private Date mMinEventLoadedDate = null;
    private Date mMaxEventLoadedDate = null;
    /**
     * Created here and in loadCoupons. loadCoupons stops it and sets it to null once it has a
     * location answer.
     */
    private LocationManager mCouponLocationManager = null;
    /**
     * Tasks are added when launched and removed in their finish callbacks. Whatever is left is
     * cancelled by stop(). Scheduled loads add theirs from the executor's threads.
     */
    private final List<AsyncTask<?, ?, ?>> mActiveTasks = new CopyOnWriteArrayList<AsyncTask<?, ?, ?>>();

    public DataLoadingManager() {
        // A new instance starts out not stopped, so loadInitialEvents is allowed to run.
        mStopped = false;
        Log.d(TAG, "Data load manager instance created");
    }

    /**
     * Initializes tasks that don't need an HTTP connection.
     */
    public void initPreServerUrlConfig(Activity contextAct) {
        Log.d(TAG, "Initializing pre-server URL config modules");
        // Only the application context is kept, so the weak reference does not depend on this
        // Activity staying alive.
        final Context ctx = contextAct.getApplicationContext();
        mWeakContext = new WeakReference<Context>(ctx);

        // Start coupon location manager
        if (mCouponLocationManager != null) mCouponLocationManager.stop();
        // The old manager is stopped on the line above, so a repeated call never leaves two coupon
        // location managers running. The new one uses the Activity because loadCoupons will later
        // ask it for a location.
        mCouponLocationManager = new LocationManager(contextAct).start();

        // Start the image manager
        final ImageManager imgManager = ClicBlueApp.fromContext(ctx).getImageManager();
        // Checking isAlive lets this method run more than once without starting an image manager
        // that is already running; the two managers below are handled the same way.
        if (!imgManager.isAlive()) {
            Log.d(TAG, "Starting image manager");
            imgManager.start();
        } else {
            Log.d(TAG, "Image manager already started");
        }

        // Start the image download manager
        final ImageDownloadManager imgDwnload = ClicBlueApp.fromContext(ctx).getImageDownloadManager();
        if (!imgDwnload.isAlive()) {
            Log.d(TAG, "Starting image download manager");
            imgDwnload.start();
        } else {
            Log.d(TAG, "Image download manager already started");
        }

        // Start the audience stats manager
        final AudienceStatsManager statsMan = ClicBlueApp.fromContext(ctx).getAudienceStatsManager();
        if (!statsMan.isAlive()) {
            Log.d(TAG, "Starting audience stats manager");
            statsMan.start();
        } else {
            Log.d(TAG, "Audience stats manager already started");
        }

        Log.d(TAG, "Deleting all image files");
        // Queued only after the download manager has been started. It clears cached images of
        // every type, so images from an earlier run are never shown with new data.
        imgDwnload.postCommand(new ImageDownloadManager.ImageDownloadCommand(
                ImageDownloadManager.ImageDownloadCommand.Command.CLEAR, ImageManager.ImageType.ALL, 0, null));
    }

    /**
     * Loads data that is needed before a user session can be initiated.
     */
    public void initPreSession(Context context) {
        final Context ctx = context.getApplicationContext();

        // Load catalogs
        if (getGenreCache().isFilled() == false) {
            Log.d(TAG, "Downloading pre-sesssion data (catalogs)");
            loadGenres(ctx);
            loadCouponSectors(ctx);
            loadCategories(ctx);
            loadTimeSlots(ctx);
        } else {
            Log.w(TAG, "Catalog caches already filled, not loading them");
        }
    }

    /**
     * Sets the update task for the event information.
     */
    public void scheduleEventsDownload() {
        // Requires mExecutor, which exists only after initPostSession. An initial delay of 0 loads
        // events at once, then again every EVENTS_UPDATE_DELAY_SECS. Each call adds one more
        // repeating job to the current executor.
        mExecutor.scheduleAtFixedRate(
                new Runnable() {
                    @Override
                    public void run() {
                        Context ctx = null;
                        // The context is read again on every run because the job can outlive it; a
                        // null context skips that run but keeps the schedule.
                        if (mWeakContext != null) {
                            ctx = mWeakContext.get();
                        }
                        if (ctx != null) {
                            Log.d(TAG, "Launching event information update every 115 minutes");
                            loadInitialEvents(ctx);
                        } else {
                            Log.w(TAG, "Context was already released, not running scheduled event update");
                        }
                    }
                }, 0, GeneralConstants.EVENTS_UPDATE_DELAY_SECS, TimeUnit.SECONDS);
    }

    /**
     * Loads data that is needed after a user session was initiated.
     */
    public void initPostSession(Activity contextAct) {
        final Context ctx = contextAct.getApplicationContext();
        Log.d(TAG, "Initializing post-sesion data loading manager");
        // Recreated first, so jobs from an earlier session are dropped and mExecutor exists before
        // the channel callback calls scheduleEventsDownload.
        recreateScheduledExecutor();

        // Runs asynchronously. The event schedule starts only from this task's finish callback,
        // because loadInitialEvents reads the maximum catchup hours from the channel table.
        loadChannels(ctx);
        loadConfig(ctx);
        updateUserPoints(ctx);
        // Takes the Activity because loadCoupons may have to create a LocationManager.
        loadCoupons(contextAct);
        // The banner job runs at once and then every BANNER_SCHED_UPDATE_DELAY_SECS. Each run
        // replaces the spot schedule instead of adding to it.
        mExecutor.scheduleAtFixedRate(
                new Runnable() {
                    @Override
                    public void run() {
                        Context ctx = null;
                        if (mWeakContext != null) {
                            ctx = mWeakContext.get();
                        }
                        if (ctx != null) {
                            Log.d(TAG, "Launching banner information update every 29 minutes");
                            // Clear database and images, since only the current active spots are needed
                            Log.d(TAG, "Clearing spots table and images");
                            // The table and the banner images are both cleared before the
                            // download, so only spots from this run's window remain.
                            DbManager.getBannerSpotTable(ctx).deleteAll();
                            ClicBlueApp.fromContext(ctx).getImageDownloadManager().postCommand(new ImageDownloadManager.ImageDownloadCommand(
                                    ImageDownloadManager.ImageDownloadCommand.Command.CLEAR, ImageManager.ImageType.BANNER, 0, null));

                            // Start location manager and download the spot schedule for the next 3 hours
                            new LocationManager(ctx).start().getLocation(
                                    new LocationManager.LocationListener() {
                                        // Both location outcomes end here, and a null loc means a
                                        // request with no location parameters. The LocationManager
                                        // made by the banner job is stopped here, so each run uses
                                        // its own manager only once.
                                        private void downloadSpotSchedule(LocationManager.LocationData loc, LocationManager locMan) {
                                            // Stop location manager, and don't keep a reference to it
                                            locMan.stop();
                                            // The location answer can arrive after the context is
                                            // released, so the weak reference is checked again
                                            // here.
                                            Context ctx = null;
                                            if (mWeakContext != null) {
                                                ctx = mWeakContext.get();
                                            }
                                            if (ctx != null) {
                                                final Date now = new Date();
                                                // The window is given in seconds and is converted to
                                                // milliseconds. For example, a window of 10800 s
                                                // adds 10,800,000 ms, which is three hours after
                                                // now.
                                                final Date end = new Date(now.getTime() + GeneralConstants.BANNER_SCHEDULE_DOWNLOAD_WINDOW_SECS * 1000);
                                                Log.d(TAG, "Downloading spot schedule from "
                                                        + now + " to " + end + ". Loc: " + loc);
                                                // The storage task launched below is never
                                                // registered in mActiveTasks, so stop() does not
                                                // cancel it.
                                                String spotsUrl;
                                                if (loc != null) {
                                                    spotsUrl = ServerApi.buildGetScheduledSpotsBroadcastUrl(
                                                            ctx, now, end, loc.postalCode, loc.latitude, loc.longitude, loc.radiusKm);
                                                } else {
                                                    spotsUrl = ServerApi.buildGetScheduledSpotsBroadcastUrl(ctx, now, end, null, null, null, null);
                                                }
                                                // Lauch task to retrieve the schedule map
                                                new HttpItemStorageTask<>(
                                                        spotsUrl, new SchedSpotParser(), DbManager.getSchedSpotTable(ctx)).execute();
                                            } else {
                                                Log.w(TAG, "WARNING: Context released prior to downloadSpotSchedule");
                                            }
                                        }

                                        @Override
                                        public void onLocationUnavailable(LocationManager locMan) {
                                            downloadSpotSchedule(null, locMan);
                                        }

                                        @Override
                                        public void onLocationAvailable(LocationManager.LocationData loc, LocationManager locMan) {
                                            downloadSpotSchedule(loc, locMan);
                                        }
                                    });
                        } else {
                            Log.w(TAG, "Context was already released, not running scheduled banner update");
                        }
                    }
                }, 0, GeneralConstants.BANNER_SCHED_UPDATE_DELAY_SECS, TimeUnit.SECONDS);
        // The VOD job runs at once and then every VOD_CONTENTS_UPDATE_DELAY_SECS. loadVods itself
        // clears the VOD covers before it downloads.
        mExecutor.scheduleAtFixedRate(
                new Runnable() {
                    @Override
                    public void run() {
                        Context ctx = null;
                        if (mWeakContext != null) {
                            ctx = mWeakContext.get();
                        }
                        if (ctx != null) {
                            Log.d(TAG, "Launching VOD information update every 125 minutes");
                            loadVods(ctx);
                        } else {
                            Log.w(TAG, "Context was already released, not running scheduled VOD update");
                        }
                    }
                }, 0, GeneralConstants.VOD_CONTENTS_UPDATE_DELAY_SECS, TimeUnit.SECONDS);

        // Check the stored audience stats
        final AudienceStatsManager statsMan = ClicBlueApp.fromContext(ctx).getAudienceStatsManager();
        // Runs after every post-session load and schedule has been set up.
        statsMan.checkStoredStats();
    }

    /**
     * Stops all active tasks related to this object.
     */
    public void stop(Context ctx) {
        Log.d(TAG, "Stopping scheduled tasks");
        // Set before anything is shut down, so a loadInitialEvents call reached during shutdown
        // returns without loading.
        mStopped = true;
        try {
            // shutdownNow drops the pending repeating jobs and interrupts running ones. mExecutor
            // is still null if initPostSession never ran.
            if (mExecutor != null) mExecutor.shutdownNow();
        } catch (Exception ex) {
            Log.w(TAG, "Error while stopping scheduled tasks", ex);
        }

        Log.d(TAG, "Stopping the image manager");
        // The three helper managers are told to quit. Calling initPreServerUrlConfig again checks
        // isAlive before it starts any of them.
        ClicBlueApp.fromContext(ctx).getImageManager().quit();

        Log.d(TAG, "Stopping the image download manager");
        ClicBlueApp.fromContext(ctx).getImageDownloadManager().quit();

        Log.d(TAG, "Stopping the audience stats manager");
        ClicBlueApp.fromContext(ctx).getAudienceStatsManager().quit();

        Log.d(TAG, "Stopping the coupon location manager");
        if (mCouponLocationManager != null) mCouponLocationManager.stop();

        Log.d(TAG, "Stopping data loading tasks: " + mActiveTasks.size());
        // The loop walks a snapshot of the CopyOnWriteArrayList, so finish callbacks that
        // unregister tasks during the loop do not disturb it. cancel(true) also interrupts a task
        // that is already running.
        for (final AsyncTask<?, ?, ?> task : mActiveTasks) {
            if (!task.isCancelled()) {
                try {
                    task.cancel(true);
                } catch (Exception ex) {
                    Log.w(TAG, "Error when stopping task", ex);
                }
            }
        }
    }

    /**
     * Creates a new {@link ScheduledThreadPoolExecutor}.
     */
    private void recreateScheduledExecutor() {
        // A shut-down executor can't be restarted, so a new one is built. Shutting down the old
        // one first stops the previous session's jobs from running alongside the new ones.
        if (mExecutor != null) {
            mExecutor.shutdownNow();
        }
        mExecutor = new ScheduledThreadPoolExecutor(SCHEDULER_THREAD_POOL_SIZE);
    }

    /**
     * Adds an active task to the currently active task list.
     */
    public void registerActiveTask(AsyncTask<?, ?, ?> task) {
        // Called just before execute(). Each loader pairs it with unregisterActiveTask in its
        // finish callback, and the list accepts calls from both the executor and the main thread.
        mActiveTasks.add(task);
    }

    /**
     * Removes an active task from the currently active task list.
     */
    public void unregisterActiveTask(AsyncTask<?, ?, ?> task) {
        // Removes one occurrence, so a task registered twice would still be counted once
        // afterwards.
        mActiveTasks.remove(task);
    }

    /**
     * Returns the number of active tasks currently running.
     */
    public int getActiveTaskNumber() {
        // Counts tasks whose finish callbacks have not run yet, including any that were cancelled
        // by stop().
        return mActiveTasks.size();
    }

    /**
     * Loads the server configuration from the server.
     */
    public boolean loadConfig(final Context ctx) {
        // The result only says that the task was launched; it is true on every call, and the
        // download outcome is reported only in the callback.
        boolean res = true;
        HttpItemDownloadTask<ConfigDbjo> configTask = new HttpItemDownloadTask<ConfigDbjo>(ServerApi.buildGetConfigUrl(ctx), new ConfigParser());
        configTask.setListener(new HttpItemDownloadTask.IItemRxListener<ConfigDbjo>() {
            @Override
            public void onItemReceived(ConfigDbjo config) {
                Log.d(TAG, "Setting configuration: " + config);
                // Each parsed item replaces the session config, so if the response holds several
                // items the last one wins.
                ClicBlueApp.fromContext(ctx).getSessionData().setConfig(config);
            }

            @Override
            public void onFinishReceivingItems(boolean success, int itemCount, AsyncTask<?, ?, ?> task) {
                // When no item arrives, the config is left unchanged and only a warning is logged.
                if (itemCount > 0) {
                    Log.d(TAG, "Config loader task finished. Number of items processed: "
                            + itemCount + ", success?: " + success);
                } else {
                    Log.w(TAG, "Config loader task finished with no items procesed: " + itemCount);
                }
                // Unregisters on every finish, successful or not, so the task does not stay
                // counted in getActiveTaskNumber.
                unregisterActiveTask(task);
            }
        });

        Log.d(TAG, "Launching task to load the configuration from the server");
        // Registered before execute(), so the task is already listed when its finish callback
        // removes it.
        registerActiveTask(configTask);
        configTask.execute();
        return res;
    }


    /**
     * Loads the channel list from the server.
     */
    public boolean loadChannels(final Context ctx) {
        // This loader also returns true on every call. The logo clear queued below runs before the
        // new logos are queued, because it is posted earlier.
        boolean res = true;

        // Clear the channel logos, since they have changed
        ClicBlueApp.fromContext(ctx).getImageDownloadManager().postCommand(new ImageDownloadManager.ImageDownloadCommand(
                ImageDownloadManager.ImageDownloadCommand.Command.CLEAR, ImageManager.ImageType.CHANNEL_LOGO, 0, null));

        // Lauch task to retrieve the channel list
        final HttpItemStorageTask<ChannelDbjo> chTask = new HttpItemStorageTask<ChannelDbjo>(
                ServerApi.buildGetAllChannelsUrl(ctx), new ChannelParser(), DbManager.getChannelTable(ctx));
        chTask.setListener(new HttpItemStorageTask.IItemRxListener<ChannelDbjo>() {
            @Override
            public void onItemReceived(ChannelDbjo obj) {}

            @Override
            public void onFinishReceivingItems(boolean success, int itemCount, AsyncTask<?, ?, ?> task) {
                // Events are scheduled only when at least one channel was stored. With zero
                // channels, no repeating event refresh is started.
                if (itemCount > 0) {
                    Log.d(TAG, "Channel loader task finished. Number of items processed: "
                            + itemCount + ", success?: " + success);
                    // Launch scheduler to update the event information
                    scheduleEventsDownload();
                } else {
                    Log.w(TAG, "Channel loader task finished with no items procesed: " + itemCount);
                }
                unregisterActiveTask(task);
            }

            @Override
            public void onBulkInsertion(List<ChannelDbjo> bufferList) {
                // Called for each buffered batch that is inserted. Every channel with a logo gets
                // one download command keyed by its channel id.
                final ImageDownloadManager imgDwnload = ClicBlueApp.fromContext(ctx).getImageDownloadManager();
                for (final ChannelDbjo ch : bufferList) {
                    final String logoUrl = ch.getLogo();
                    // A channel with a null or empty logo is skipped and only logged.
                    if (!TextUtils.isEmpty(logoUrl)) {
                        imgDwnload.postCommand(new ImageDownloadManager.ImageDownloadCommand(
                                ImageDownloadManager.ImageDownloadCommand.Command.DOWNLOAD, ImageManager.ImageType.CHANNEL_LOGO,
                                        ch.getId(), ServerApi.buildGetChannelLogoUrl(ctx, logoUrl)));
                    } else {
                        Log.d(TAG, "No logo for channel " + ch.getId());
                    }
                }
            }
        });

        Log.d(TAG, "Launching task to load the channels from the server");
        registerActiveTask(chTask);
        chTask.execute();
        return res;
    }

    /**
     * Loads the current event list from the server, and the events from the maximum catchup time until the next day.
     */
    public boolean loadInitialEvents(Context ctx) {
        boolean res = true;
        // Checked because the scheduled job can still reach this method during or after stop().
        if (mStopped == false) {
            // Clear the events covers and logos, since they have changed
            ClicBlueApp.fromContext(ctx).getImageDownloadManager().postCommand(ImageDownloadManager.ImageDownloadCommand.Priority.HIGH, new ImageDownloadManager.ImageDownloadCommand(
                    ImageDownloadManager.ImageDownloadCommand.Command.CLEAR, ImageManager.ImageType.EVENT_COVER, 0, null));
            // Event covers and event logos are both cleared at HIGH priority, ahead of the logo
            // downloads that the listener will queue.
            ClicBlueApp.fromContext(ctx).getImageDownloadManager().postCommand(ImageDownloadManager.ImageDownloadCommand.Priority.HIGH, new ImageDownloadManager.ImageDownloadCommand(
                    ImageDownloadManager.ImageDownloadCommand.Command.CLEAR, ImageManager.ImageType.URL_EVENT_LOGO, 0, null));

            // Lauch tasks to retrieve the event list, from the maximum catchup time until the next day
            final Date currentDate = new Date();
            // Now minus the largest catchup window in the channel table. For example, 48 catchup
            // hours gives a start two days back.
            Date startDate = getMaxCatchupDate();
            final Calendar endCal = Calendar.getInstance();
            endCal.setTime(currentDate);
            // END_EVENT_LOAD_DAYS is added to the current time, and the next line aligns the
            // result to midnight. With a value of 1, a load at 15:20 first moves to 15:20 on the
            // next day.
            endCal.add(Calendar.DAY_OF_YEAR, GeneralConstants.END_EVENT_LOAD_DAYS); // and ~24 hours into the future
            Toolbox.alignCalendarToMidnight(endCal);
            final Date endDate = endCal.getTime();

            // Separate tasks for current and non-current events
            final EventLoadingTaskListener evTaskListener = new EventLoadingTaskListener(ctx, currentDate, true);
            String[] eventGetUrls = new String[] {
                    ServerApi.buildGetAllCurrentEventsUrl(ctx, currentDate),
                    ServerApi.buildGetAllNonCurrentEventsUrl(ctx, currentDate, startDate, endDate) };
            // Cleared once here: a task clearing it would wipe what the other one stored
            DbManager.getEventTable(ctx).deleteAll();
            // Two tasks are launched: one for events airing at currentDate, and one for the other
            // events from startDate to endDate.
            for (final String eventGetUrl : eventGetUrls) {
                final HttpItemStorageTask<EventDbjo> evTask = new HttpItemStorageTask<EventDbjo>(
                        eventGetUrl, new EventParser(), DbManager.getEventTable(ctx));
                // Clearing is turned off here because the table was already emptied once above;
                // both tasks only add rows.
                evTask.setClearDbBeforeDownload(false);
                evTask.setListener(evTaskListener);
                Log.d(TAG, "Launching task to load the events from the server");
                registerActiveTask(evTask);
                evTask.execute();
            }
            // The range is recorded when the tasks launch, whether or not they succeed, and
            // loadFutureEvents extends it from mMaxEventLoadedDate.
            mMinEventLoadedDate = startDate;
            mMaxEventLoadedDate = endDate;
        } else {
            Log.w(TAG, "DataLoadingManager stopped, not events");
        }
        return res;
    }

    /**
     * Launches a task to load the events up to the specified date.
     */
    public boolean loadFutureEvents(BaseActivity ctxAct, Date maxDate) {
        boolean res = false;
        Log.d(TAG, "Loading events until " + maxDate + ". Min loaded: "
                + mMinEventLoadedDate + ", max loaded: " + mMaxEventLoadedDate);
        // Only the part beyond the current loaded maximum is fetched, from mMaxEventLoadedDate (or
        // now, when no event load has run yet) to maxDate. A maxDate at or before it launches
        // nothing and returns false.
        final Date fromDate = (mMaxEventLoadedDate != null) ? mMaxEventLoadedDate : new Date();
        // after() is strict, so a maxDate equal to the loaded maximum launches nothing.
        if (maxDate.after(fromDate)) {
            // Lauch task to retrieve event list (starting from fromDate)
            final HttpItemStorageTask<EventDbjo> evTask = new HttpItemStorageTask<EventDbjo>(ServerApi.buildGetAllNonCurrentEventsUrl(
                            ctxAct, new Date(), fromDate, maxDate), new EventParser(), DbManager.getEventTable(ctxAct));
            // The table is not cleared, so the new range is added to events already stored.
            evTask.setClearDbBeforeDownload(false);
            // downloadCurrentLogos is false, so no event logos are queued. The listener hides the
            // progress dialog when the task finishes.
            evTask.setListener(
                    new EventLoadingTaskListener(ctxAct, new Date(), false).setHideProgressWhenFinished(true));
            // The maximum is advanced before the download runs, so a second call for the same date
            // while this one is loading returns false.
            mMaxEventLoadedDate = maxDate;

            Log.d(TAG, "Launching task to load future events");
            registerActiveTask(evTask);
            // The dialog is shown before execute(), and the listener hides it through its weak
            // reference to ctxAct.
            ctxAct.showProgressDialog();
            evTask.execute();
            res = true;
        } else {
            Log.w(TAG, "Events are loaded already until the provided date limit");
        }
        return res;
    }

    /**
     * Returns the minimal event date that has been loaded.
     */
    public Date getMinEventLoadedDate() {
        return mMinEventLoadedDate;
    }

    /**
     * Returns the maximal event date that has been loaded.
     */
    public Date getMaxEventLoadedDate() {
        return mMaxEventLoadedDate;
    }

    /**
     * Generic catalog loading is not supported, always returns false.
     */
    public boolean loadGenericCatalog(Context ctx) {
        return false;
    }

    /**
     * Loads the genre list from the API.
     */
    public boolean loadGenres(Context ctx) {
        // id_genre is the content-values column read for each item's cache key.
        return new GenericCatalogLoader<GenreDbjo>().loadCatalog(ServerApi.buildGetGenresUrl(ctx),
                new GenreParser(), DbManager.getGenreTable(ctx), "id_genre", getGenreCache(), "Genre");
    }

    /**
     * Loads the coupon sector list from the API.
     */
    private boolean loadCouponSectors(Context ctx) {
        // Private, unlike the other catalog loaders. It stores coupon sectors keyed by id_activity
        // in the sector cache.
        return new GenericCatalogLoader<CouponSectorDbjo>().loadCatalog(ServerApi.buildGetCouponSectorsUrl(ctx),
                new CouponSectorParser(), DbManager.getCouponSectorTable(ctx), "id_activity", getSectorCache(), "CouponSector");
    }

    /**
     * Loads the channel category list from the API.
     */
    public boolean loadCategories(Context ctx) {
        return new GenericCatalogLoader<CategoryDbjo>().loadCatalog(ServerApi.buildGetCategoriesUrl(ctx),
                new CategoryParser(), DbManager.getCategoryTable(ctx), "id_category", getCategoryCache(), "Category");
    }

    /**
     * Loads the time slot list from the API.
     */
    public boolean loadTimeSlots(Context ctx) {
        // A null cache means the time slots are stored only in their table, and the loader skips
        // all cache steps.
        return new GenericCatalogLoader<TimeSlotDbjo>().loadCatalog(ServerApi.buildGetTimeSlotsUrl(ctx), new TimeSlotParser(),
                DbManager.getTimeSlotTable(ctx), "id_slot", null, "TimeSlot");
    }

    /**
     * Returns the genre cache.
     */
    @SuppressWarnings("unchecked")
    public synchronized DbjoCache<GenreDbjo> getGenreCache() {
        // Synchronized, so two threads can't fill the same cache at once. When the context is
        // gone, the unfilled cache is returned as it is.
        DbjoCache<GenreDbjo> res = (DbjoCache<GenreDbjo>) mCatalogCaches[CATALOG_GENRE_POS];
        if (!res.isFilled()) {
            Context context = null;
            if (mWeakContext != null) {
                context = mWeakContext.get();
            }
            if (context != null) {
                final GenreTable genTable = DbManager.getGenreTable(context);
                // Fills from the database only while the cache is not filled. After clearCaches,
                // the next call reloads the cache from the table.
                res.fillFromDb(genTable, genTable, new DbjoHelper.GenreDbjoAccessor());
            }
        }
        return res;
    }

    /**
     * Returns the coupon sector cache.
     */
    @SuppressWarnings("unchecked")
    public synchronized DbjoCache<CouponSectorDbjo> getSectorCache() {
        DbjoCache<CouponSectorDbjo> res = (DbjoCache<CouponSectorDbjo>) mCatalogCaches[CATALOG_COUPONSECTOR_POS];
        if (!res.isFilled()) {
            Context context = null;
            if (mWeakContext != null) {
                context = mWeakContext.get();
            }
            if (context != null) {
                final CouponSectorTable sectTable = DbManager.getCouponSectorTable(context);
                res.fillFromDb(sectTable, sectTable, new DbjoHelper.CouponSectorDbjoAccessor());
            }
        }
        return res;
    }

    /**
     * Returns the category cache.
     */
    @SuppressWarnings("unchecked")
    public synchronized DbjoCache<CategoryDbjo> getCategoryCache() {
        DbjoCache<CategoryDbjo> res = (DbjoCache<CategoryDbjo>) mCatalogCaches[CATALOG_CATEGORY_POS];
        if (!res.isFilled()) {
            Context context = null;
            if (mWeakContext != null) {
                context = mWeakContext.get();
            }
            if (context != null) {
                final CategoryTable catTable = DbManager.getCategoryTable(context);
                res.fillFromDb(catTable, catTable, new DbjoHelper.CategoryDbjoAccessor());
            }
        }
        return res;
    }

    /**
     * Clears all cached data
     */
    public void clearCaches() {
        Log.d(TAG, "Clearing cached catalogs");
        // Only the three catalog caches are cleared. The cached interstitial ad and the event date
        // bounds are kept.
        for (final DbjoCache<?> cache : mCatalogCaches) {
            cache.clear();
        }
    }

    /**
     * Loads the coupon list from the server.
     */
    public boolean loadCoupons(final Activity ctxAct) {
        final Context ctx = ctxAct.getApplicationContext();
        boolean res = true;
        // The manager is null after an earlier loadCoupons has finished with it, so a new one is
        // created and started.
        if (mCouponLocationManager == null) {
            mCouponLocationManager = new LocationManager(ctxAct);
            mCouponLocationManager.start();
        }
        // The coupon request is sent only after the location answer arrives, whether that answer
        // is a location or no location.
        mCouponLocationManager.getLocation(new LocationManager.LocationListener() {
            private void launchCouponTask(String urlToUse, LocationManager locMan) {
                // Lauch task to retrieve coupon list
                final HttpItemStorageTask<CouponDbjo> couponTask = new HttpItemStorageTask<CouponDbjo>(urlToUse,
                        new CouponParser(ClicBlueApp.fromContext(ctx).getImageManager()), DbManager.getCouponTable(ctx));
                couponTask.setUseBulkInsert(false); // Coupon items are not inserted in bulk
                couponTask.setListener(new HttpItemStorageTask.IItemRxListener<CouponDbjo>() {
                    @Override
                    public void onItemReceived(CouponDbjo obj) {}

                    @Override
                    public void onFinishReceivingItems(boolean success, int itemCount, AsyncTask<?, ?, ?> task) {
                        if (itemCount > 0) {
                            Log.d(TAG, "Coupon loader task finished. Number of items processed: "
                                    + itemCount + ", success?: " + success);
                        } else {
                            Log.w(TAG, "Coupon loader task finished with no items procesed: " + itemCount);
                        }
                        unregisterActiveTask(task);
                    }

                    @Override
                    public void onBulkInsertion(List<CouponDbjo> bufferList) {
                        // Never reached in normal use, because bulk insert was turned off for this
                        // task; it only logs if it happens anyway.
                        Log.e(TAG, "ERROR: Can't use bulk insertion with coupon items!");
                    }
                });

                Log.d(TAG, "Launching task to load the coupon list from the server");
                registerActiveTask(couponTask);
                couponTask.execute();
                // This stops the field, not the locMan parameter, and clears it so the next
                // loadCoupons builds a fresh manager.
                mCouponLocationManager.stop();
                mCouponLocationManager = null;
            }

            @Override
            public void onLocationAvailable(LocationManager.LocationData loc, LocationManager locMan) {
                Log.d(TAG, "Location received: " + loc + ", requesting user coupons");
                // With a location, coupons are requested around it using the radius
                // COUPON_RETAILERS_INITIAL_RADIUS_KM.
                final String url = ServerApi.buildGetCouponsGeoUrl(ctx, loc.postalCode, loc.latitude, loc.longitude, GeneralConstants.COUPON_RETAILERS_INITIAL_RADIUS_KM, null);
                launchCouponTask(url, locMan);
            }

            @Override
            public void onLocationUnavailable(LocationManager locMan) {
                Log.d(TAG, "Location not available, requesting all coupons");
                // Without a location, every filter parameter is null.
                final String url = ServerApi.buildGetCouponsGeoUrl(ctx, null, null, null, null, null);
                launchCouponTask(url, locMan);
            }
        });

        return res;
    }

    /**
     * Loads the VOD list from the server.
     */
    public boolean loadVods(final Context ctx) {
        boolean res = true;
        // Clear the VOD logos, since they have changed
        ClicBlueApp.fromContext(ctx).getImageDownloadManager().postCommand(new ImageDownloadManager.ImageDownloadCommand(
                ImageDownloadManager.ImageDownloadCommand.Command.CLEAR, ImageManager.ImageType.VOD_COVER, 0, null));

        // Lauch task to retrieve VOD list
        final HttpItemStorageTask<VodDbjo> vodTask = new HttpItemStorageTask<VodDbjo>(ServerApi.buildGetVodsUrl(ctx),
                new VodParser(), DbManager.getVodTable(ctx));
        // With bulk insert off, each item goes through onItemReceived, which is where the cover
        // downloads are queued.
        vodTask.setUseBulkInsert(false); // VOD items are not inserted in bulk
        vodTask.setListener(new HttpItemStorageTask.IItemRxListener<VodDbjo>() {
            @Override
            public void onItemReceived(VodDbjo obj) {
                final String logoUrl = obj.getLogo();
                if (!TextUtils.isEmpty(logoUrl)) {
                    // Covers are keyed by the content id, not by the item id.
                    ClicBlueApp.fromContext(ctx).getImageDownloadManager().postCommand(new ImageDownloadManager.ImageDownloadCommand(
                            ImageDownloadManager.ImageDownloadCommand.Command.DOWNLOAD, ImageManager.ImageType.VOD_COVER,
                                    obj.getIdContent(), ServerApi.buildGetVodLogoUrl(ctx, logoUrl)));
                } else {
                    Log.d(TAG, "No logo for VOD " + obj.getIdContent());
                }
            }

            @Override
            public void onFinishReceivingItems(boolean success, int itemCount, AsyncTask<?, ?, ?> task) {
                if (itemCount > 0) {
                    Log.d(TAG, "Vod loader task finished. Number of items processed: "
                            + itemCount + ", success?: " + success);
                } else {
                    Log.w(TAG, "Vod loader task finished with no items procesed: " + itemCount);
                }
                unregisterActiveTask(task);
            }

            @Override
            public void onBulkInsertion(List<VodDbjo> bufferList) {
                // No need to implement bulk insertion
                Log.e(TAG, "ERROR: Can't use bulk insertion with VOD items!");
            }
        });

        Log.d(TAG, "Launching task to load the events from the server");
        registerActiveTask(vodTask);
        vodTask.execute();
        return res;
    }

    /**
     * Loads the user point information.
     */
    public boolean updateUserPoints(final Context ctx) {
        boolean res = true;
        Log.d(TAG, "Launching task to load the events from the server");
        // This task is not registered in mActiveTasks, so stop() does not cancel it and
        // getActiveTaskNumber does not count it.
        new UpdatePointsBalanceTask(ctx).execute();
        return res;
    }

    /**
     * Returns the currently cached interstitial banner.
     */
    public BannerSpotDbjo getCachedInterstitialAd() {
        // Returns whatever setCachedInterAd stored last, or null if nothing was stored.
        return mCachedInterAd;
    }

    /**
     * Sets the currently cached interstitial banner.
     */
    public void setCachedInterAd(BannerSpotDbjo cachedInterAd) {
        this.mCachedInterAd = cachedInterAd;
    }

    /**
     * Returns the current date minus the maximum catchup hours stored in the channel table.
     */
    public Date getMaxCatchupDate() {

        Calendar date = Calendar.getInstance();
        // mWeakContext is not checked for null here, so initPreServerUrlConfig must have run
        // before this is called.
        Context ctx = mWeakContext.get();

        int catchupHours = DbManager.getChannelTable(ctx).getMaxCatchup();

        // The hours are subtracted from now. For example, 72 catchup hours moves the date three
        // days earlier.
        date.add(Calendar.HOUR, catchupHours * (-1));

        return date.getTime();
    }

    /**
     * Implementation of {@link es.elralor.android.clicblue.net.HttpItemDownloadTask.IItemRxListener} that receives the events, and
     * potentially updates the UI.
     */
    private class EventLoadingTaskListener implements HttpItemStorageTask.IItemRxListener<EventDbjo> {
        /**
         * Shadows the outer TAG, so this listener's log lines use its own class name.
         */
        private final String TAG = EventLoadingTaskListener.class.getSimpleName();
        private boolean mHideProgress = false;
        private boolean mDownloadCurrentLogos = false;
        private final Date mCurrentDate;
        private final WeakReference<Context> mContextWr;

        /**
         * The context is held weakly because the listener can outlive the Activity passed in by
         * loadFutureEvents.
         */
        EventLoadingTaskListener(Context ctx, Date nowDate, boolean downloadCurrentLogos) {
            mCurrentDate = nowDate;
            mContextWr = new WeakReference<Context>(ctx);
            mDownloadCurrentLogos = downloadCurrentLogos;
        }

        /**
         * Returns this, so the setting can be chained onto the constructor call.
         */
        public EventLoadingTaskListener setHideProgressWhenFinished(boolean hide) {
            mHideProgress = hide;
            return this;
        }

        @Override
        public void onItemReceived(EventDbjo obj) {}

        @Override
        public void onFinishReceivingItems(boolean success, int itemCount, AsyncTask<?, ?, ?> task) {
            if (itemCount > 0) {
                Log.d(TAG, "Event loader task finished. Number of items processed: "
                        + itemCount + ", success?: " + success);
            } else {
                Log.w(TAG, "Event loader task finished with no items procesed: " + itemCount);
            }
            // Unregistered before the dialog handling, so the task count is updated even if the
            // context is already gone.
            unregisterActiveTask(task);
            if (mHideProgress) {
                Context ctx = mContextWr.get();
                if (ctx != null) {
                    // Only a BaseActivity has a dialog to hide. An application context is checked
                    // but nothing is hidden.
                    if (ctx instanceof BaseActivity) {
                        // Hide the progress dialog of the currently active activity
                        Log.d(TAG, "Hiding progress dialog");
                        ((BaseActivity) ctx).hideProgressDialog();
                    }
                } else {
                    Log.w(TAG, "WARNING: context already released onFinishReceivingItems");
                }
            }
        }

        @Override
        public void onBulkInsertion(List<EventDbjo> bufferList) {
            // Logos are queued per inserted batch, and only for a listener created with
            // downloadCurrentLogos set.
            Context ctx = mContextWr.get();
            if (ctx != null) {
                if (mDownloadCurrentLogos) {
                    final ImageDownloadManager imgDwnload = ClicBlueApp.fromContext(ctx).getImageDownloadManager();
                    boolean isCatchupEvent;
                    boolean isCurrentEvent;
                    for (final EventDbjo evObj : bufferList) {
                        final String logoUrl = evObj.getEventLogo();
                        if (!TextUtils.isEmpty(logoUrl)) {
                            // An event counts as catchup when it has a non-empty catchup URL.
                            isCatchupEvent = !TextUtils.isEmpty(evObj.getCatchupURL());
                            // Both comparisons are strict. An event from 10:00 to 11:00 with
                            // mCurrentDate at 10:30 is current, but one that ends exactly at
                            // mCurrentDate is not.
                            isCurrentEvent = evObj.getEnd().after(mCurrentDate) && evObj.getInit().before(mCurrentDate);
                            // An event that is neither catchup nor current gets no logo download.
                            if (isCatchupEvent || isCurrentEvent) {
                                // Current events are queued at HIGH priority and catchup-only
                                // events at NORMAL, so logos for what is on air now are fetched
                                // first.
                                imgDwnload.postCommand(isCurrentEvent ? ImageDownloadManager.ImageDownloadCommand.Priority.HIGH
                                        : ImageDownloadManager.ImageDownloadCommand.Priority.NORMAL,
                                        new ImageDownloadManager.ImageDownloadCommand(
                                        ImageDownloadManager.ImageDownloadCommand.Command.DOWNLOAD, ImageManager.ImageType.URL_EVENT_LOGO,
                                                evObj.getId(), ServerApi.buildGetEventLogoUrl(ctx, logoUrl)));
                            }
                        } else {
                            Log.d(TAG, "No logo for event " + evObj.getId());
                        }
                    }
                }
            } else {
                Log.w(TAG, "WARNING: context already released onBulkInsertion");
            }
        }
    }

    /**
     * Low-level class used to load any catalog.
     */
    private class GenericCatalogLoader<TypeDbjo extends BaseDbjo> {
        /**
         * Downloads a catalog.
         *
         * @param url The URL of the catalog.
         * @param parser The parser to use for the items.
         * @param table The table to use to store the items.
         * @param dbjoIdColumn The column in the content values that contains the ID.
         * @param cache The cache to use to store all the items, nullable (if provided it will be cleared prior to loading the items).
         * @param debugName Name used in debug messages for the catalog.
         * @return True if the task was launched.
         */
        boolean loadCatalog(final String url, final Parser<TypeDbjo> parser,
                final IDbTable<TypeDbjo> table, final String dbjoIdColumn,
                final DbjoCache<TypeDbjo> cache, final String debugName) {
            // A null cache turns off every cache step below, and the items are still stored in the
            // table.
            final boolean hasCache = cache != null;
            boolean res = true;
            // Cleared before launch, so while the download runs the cache stays empty and reports
            // not filled.
            if (hasCache)cache.clear();

            // Lauch task to retrieve the catalog
            final HttpItemStorageTask<TypeDbjo> catalogTask = new HttpItemStorageTask<TypeDbjo>(
                    url, parser, table);
            catalogTask.setListener(new HttpItemDownloadTask.IItemRxListener<TypeDbjo>() {
                @Override
                public void onItemReceived(TypeDbjo obj) {
                    if (hasCache) {
                        // The key is the item's content value under dbjoIdColumn, read as a long.
                        cache.putDbjo(obj.getContentValues().getAsLong(dbjoIdColumn), obj);
                    }
                }

                @Override
                public void onFinishReceivingItems(boolean success, int itemCount, AsyncTask<?, ?, ?> task) {
                    if (itemCount > 0) {
                        Log.d(TAG, debugName + " loader task finished. Number of items processed: "
                                + itemCount + ", success?: " + success);
                        // Marked filled only when at least one item arrived. With zero items the
                        // cache stays empty, and the next getter call tries to refill it from the
                        // table.
                        if (hasCache)cache.setIsFilled(true);
                    } else {
                        Log.w(TAG, debugName + " loader task finished with no channels procesed: " + itemCount);
                    }
                    // Unregistered on every finish, matching the registration made just before
                    // execute().
                    unregisterActiveTask(task);
                }
            });

            Log.d(TAG, "Launching task to load the " + debugName + " items from the server");
            registerActiveTask(catalogTask);

            catalogTask.execute();
            return res;
        }
    }
}
