/*
 * Holds the process-wide singletons of the app and hands them out lazily, so any Context can reach
 * them through fromContext. Start-up goes through initialize, which only a SplashActivity may
 * trigger: it records the version name and starts the data manager's server URL setup.
 * Memory-pressure callbacks drop the image and channel caches. terminate stops the data manager
 * and forgets the image, download and stats managers, so the next getter call builds fresh ones.
 * It also starts a logout task when the session holds a key. Session data is guarded by its own
 * lock, while the other getters synchronize on the application instance.
 */
package es.elralor.android.clicblue;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.chromecast.ChromeCastController;
import es.elralor.android.clicblue.database.DataLoadingManager;
import es.elralor.android.clicblue.database.table.ChannelTable;
import es.elralor.android.clicblue.gui.BaseActivity;
import es.elralor.android.clicblue.gui.SplashActivity;
import es.elralor.android.clicblue.gui.data.ImageManager;
import es.elralor.android.clicblue.net.ImageDownloadManager;
import es.elralor.android.clicblue.net.LogoutExitAsyncTask;
import es.elralor.android.clicblue.net.api.SessionData;
import es.elralor.android.clicblue.stats.AudienceStatsManager;
import es.elralor.android.clicblue.util.CurrentInfo;
import es.elralor.android.clicblue.util.ExceptionHandler;

public class ClicBlueApp extends Application {

    private final static String TAG
            = ClicBlueApp.class.getSimpleName();

    private final Object mSessionDataLock = new Object();

    private String  mVerName  = null;
    private boolean mInitialized  = false;

    private SessionData           mSessionData        = null;
    private DataLoadingManager    mDataManager        = null;
    private ImageManager          mImageManager       = null;
    private ImageDownloadManager  mImageDownloadManager = null;
    private AudienceStatsManager  mAudienceStatsManager = null;
    private CurrentInfo           mCurrentInfo          = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // Install the exception handler
        Thread.setDefaultUncaughtExceptionHandler(
            new ExceptionHandler(
                    getApplicationContext(),
                    getResources().getString(R.string.app_name),
                    "es.elralor.android.clicblue"
            )
        );
    }

    /**
     * Gets ClicBlueApp instance from any of the contexts of the application
     * @param ctx A context
     * @return A ClicBlueApp instance
     */
    public static ClicBlueApp fromContext(Context ctx) {
        ClicBlueApp res;
        if(ctx instanceof Activity) {
            res = (ClicBlueApp) ((Activity) ctx).getApplication();
        }
        else if(ctx instanceof Application) {
            res = (ClicBlueApp)ctx;
        }
        else {
            res = (ClicBlueApp)ctx.getApplicationContext();
        }
        return res;
    }

    @Override
    public void onLowMemory() {
        Log.w(TAG, "onLowMemory. Low memory detected");
        freeCaches();
        super.onLowMemory();
    }

    /**
     * Every trim level triggers the same full cache release; the level is only passed on to the
     * superclass.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onTrimMemory(int level) {
        Log.w(TAG, "onTrimMemory. Low memory detected");
        freeCaches();
        super.onTrimMemory(level);
    }

    /**
     * The data manager caches are only cleared when an image manager already exists. This matters
     * because getDataManager would otherwise build a new, empty manager just to clear it.
     * ChannelTable is cleared through a static call, so it runs whether or not any manager exists.
     */
    private void freeCaches() {
        // Clear the shared image cache and the data manager caches
        Log.w(TAG, "Clearing shared image cache");
        if (mImageManager != null) {
            mImageManager.clearCache();
            getDataManager().clearCaches();
        }
        // We clear the channel table cache
        Log.w(TAG, "Clearing channel table cache");
        ChannelTable.clearCache();
    }

    /**
     * Runs once per lifecycle: mInitialized is set before the version lookup, so repeated calls
     * are no-ops until terminate clears the flag. Any activity other than SplashActivity is
     * redirected to the splash screen and finished, so that initialization always starts from
     * there.
     */
    public void initialize(BaseActivity ctxAct) {
        if(!mInitialized) {
            if(ctxAct instanceof SplashActivity) {
                Log.d(TAG, "Initializing ClicBlue app");
                mInitialized = true;

                // Load the version number
                String versionName = "";
                // A failed package lookup leaves the version name as an empty string instead of
                // null.
                try {
                    versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                }
                catch(Exception e) {
                    Log.e(TAG, "Couldn't read app version", e);
                }
                mVerName = versionName;
                Log.d(TAG, "Version name: " + mVerName);
                getDataManager().initPreServerUrlConfig(ctxAct);
            }
            else {
                Log.w(TAG, "WARNING: Attempt to initialize app from " +
                        ctxAct.getClass().getSimpleName() +
                        ", launching SplashActivity");
                ctxAct.startActivity(new Intent(ctxAct, SplashActivity.class));
                ctxAct.finish();
            }
        }
    }

    public String getVersionName() {
        return mVerName;
    }

    /**
     * Creates the session data on first use and returns the same instance until resetSessionData
     * drops it. It uses mSessionDataLock rather than the instance monitor, so session access does
     * not wait on the synchronized manager getters.
     */
    public SessionData getSessionData() {
        synchronized(mSessionDataLock) {
            if (mSessionData == null) {
                mSessionData = new SessionData();
                Log.d(TAG, "New session data instance created");
            }
            return mSessionData;
        }
    }

    public void resetSessionData() {
        synchronized(mSessionDataLock) {
            Log.d(TAG, "Session data freed");
            // Session data free
            mSessionData = null;
        }
    }

    /**
     * Lazily creates the manager under the application's monitor, so concurrent callers get a
     * single instance. After terminate nulls it, the next call creates a new one.
     */
    public synchronized DataLoadingManager getDataManager() {
        if(mDataManager == null) {
            mDataManager = new DataLoadingManager();
        }
        return mDataManager;
    }

    /**
     * The CurrentInfo holder and the cast controller are left untouched here; only the data,
     * image, download and stats managers are dropped.
     */
    public synchronized void terminate() {
        if(mDataManager != null) {
            mDataManager.stop(this);
            mDataManager = null;
        }
        if(mImageDownloadManager != null) {
            mImageDownloadManager = null;
        }
        if(mImageManager != null) {
            mImageManager = null;
        }
        if(mAudienceStatsManager != null) {
            mAudienceStatsManager = null;
        }
        mInitialized = false;
        // getSessionData creates an empty instance if the session was reset, so this check never
        // sees null. The logout task is only launched when a session key is present.
        if (getSessionData().getSessionKey() != null) {
            Log.d(TAG, "Close session pressed, launching logout task");
            new LogoutExitAsyncTask(getApplicationContext()).execute();
        }
        Log.d(TAG, "ClicBlue app terminated");
    }

    public synchronized ImageManager getImageManager() {
        if(mImageManager == null) {
            mImageManager = new ImageManager(this);
        }
        return mImageManager;
    }

    public synchronized ImageDownloadManager getImageDownloadManager() {
        if(mImageDownloadManager == null) {
            mImageDownloadManager = new ImageDownloadManager(this);
        }
        return mImageDownloadManager;
    }

    public synchronized AudienceStatsManager getAudienceStatsManager() {
        if(mAudienceStatsManager == null) {
            mAudienceStatsManager = new AudienceStatsManager(this);
        }
        return mAudienceStatsManager;
    }

    public synchronized CurrentInfo getCurrentInfo() {
        if(mCurrentInfo == null) {
            mCurrentInfo = new CurrentInfo();
        }
        return mCurrentInfo;
    }



    /**
     * Created lazily on first request and kept for the whole process, since terminate does not
     * clear it.
     */
    private ChromeCastController chromecast;
    public synchronized ChromeCastController getChromecast() {
        if(chromecast == null) {
            chromecast = new ChromeCastController();
        }
        return chromecast;
    }
}
