/*
 * Counts channel zaps in one static counter, shared by every activity. Once enough zaps have been
 * made, it looks for an interstitial schedule row that has started. Only when one is found is the
 * count reset and the spot's loading started into the data manager's cache. Until a spot is found,
 * every further zap checks the schedule again.
 */
package es.elralor.android.clicblue.gui.ad;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.GeneralConstants;
import es.elralor.android.clicblue.database.DataLoadingManager;
import es.elralor.android.clicblue.database.dbjo.BannerSpotDbjo;
import es.elralor.android.clicblue.database.dbjo.SchedSpotDbjo;
import es.elralor.android.clicblue.gui.PlayerActivity;
import es.elralor.android.clicblue.net.HttpItemDownloadTask;
import es.elralor.android.clicblue.net.api.spec.BannerSpotSpec;

import java.util.Date;

/**
 * Decides when a channel zap is preceded by an interstitial ad: every
 * GeneralConstants.INTER_ADS_PERIOD_TIMES zaps, as soon as an interstitial spot is scheduled
 * then for the channel being left.
 */
public class InterstitialAdManager {

	private static final String TAG = InterstitialAdManager.class.getSimpleName();

	/** Zaps since the last interstitial */
	private static int sZapCount = 0;

	/**
	 * Counts a zap. When an interstitial is due, its spot is handed to the data manager's cache,
	 * where InterstitialAdActivity waits for it, and true is returned.
	 */
	public static boolean isNextInterstitialAd(Activity act) {
		boolean res = false;
		sZapCount++;
		// For example, with a period of 5, zaps 1 to 4 return false at once. The fifth zap and
		// every later one query the schedule until a row that is on now resets the count to 0.
		if (sZapCount >= GeneralConstants.INTER_ADS_PERIOD_TIMES) {
			ClicBlueApp app = ClicBlueApp.fromContext(act);
			PlayerActivity.ContentInfo current = app.getSessionData().getCurrentProgram();
			// With no current program, the channel is null and spots of every channel are
			// considered.
			Long channelId = (current != null) ? current.id : null;
			for (SchedSpotDbjo sched : BannerManager.queryScheduledSpots(act, BannerSpotSpec.TYPE_INTERSTITIAL, channelId)) {
				if (!sched.getInit().after(new Date())) {
					Log.d(TAG, "Interstitial due after " + sZapCount + " zaps: " + sched);
					sZapCount = 0;
					final DataLoadingManager dataManager = app.getDataManager();
					// The cache is emptied before the load, so the ad screen cannot pick up a spot
					// left over from an earlier interstitial.
					dataManager.setCachedInterAd(null);
					BannerManager.loadSpot(act, sched, new HttpItemDownloadTask.IItemRxListener<BannerSpotDbjo>() {
						@Override
						public void onItemReceived(BannerSpotDbjo spot) {
							dataManager.setCachedInterAd(spot);
						}

						@Override
						public void onFinishReceivingItems(boolean success, int itemCount, AsyncTask<?, ?, ?> asyncTask) {
							Log.d(TAG, "Interstitial spot loaded: " + (itemCount > 0));
						}
					});
					// True means a load was started, not that the spot arrived: a failed load only
					// writes a log line, and the cache stays empty.
					res = true;
					break;
				}
			}
		}
		return res;
	}
}
