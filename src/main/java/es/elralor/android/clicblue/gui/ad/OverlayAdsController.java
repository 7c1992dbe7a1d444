/*
 * Drives overlay ads on one channel's player fragment through three handler runnables: one checks
 * the schedule, one shows the skip button and one ends the overlay. checkNextOverlay either starts
 * loading the spot of a window that is on now, or posts itself to run again later. Once the spot
 * arrives, the skip and end timers are set, and the end timer hides the overlay and checks again.
 * mNextWindowMs records the end of the last window taken, so each window is shown at most once.
 * stop cancels every timer, but mNextWindowMs keeps its value across stop and start.
 */
package es.elralor.android.clicblue.gui.ad;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import es.elralor.android.clicblue.GeneralConstants;
import es.elralor.android.clicblue.database.dbjo.BannerSpotDbjo;
import es.elralor.android.clicblue.database.dbjo.SchedSpotDbjo;
import es.elralor.android.clicblue.gui.fragment.AdVideoPlayerFragment;
import es.elralor.android.clicblue.net.HttpItemDownloadTask;
import es.elralor.android.clicblue.net.api.spec.BannerSpotSpec;
import es.elralor.android.clicblue.util.Toolbox;

/**
 * Shows the overlay spots scheduled on a live channel over its video: each schedule window gets its
 * spot once, as soon as the window starts, for the spot's show time, with the skip button after its
 * skip time. Runs on the UI thread.
 */
public class OverlayAdsController implements HttpItemDownloadTask.IItemRxListener<BannerSpotDbjo>,
		AdVideoPlayerFragment.IAdClickListener {

	private static final String TAG = OverlayAdsController.class.getSimpleName();

	/**
	 * The handler is created without a looper argument, so it posts to the thread that built this
	 * controller.
	 */
	private final Handler mHandler = new Handler();
	private final AdVideoPlayerFragment mPlayerFragment;
	/**
	 * This stays -1 until setTargetChannelId is called, and it must be set before start, since
	 * every schedule query filters by it.
	 */
	private long mChannelId = -1;
	/** Windows starting before this time have had their overlay already */
	private long mNextWindowMs = 0;
	private boolean mStopped = true;

	private final Runnable mCheckRunnable = new Runnable() {
		@Override
		public void run() {
			checkNextOverlay();
		}
	};

	private final Runnable mSkipButtonRunnable = new Runnable() {
		@Override
		public void run() {
			mPlayerFragment.showOverlayAdSkipButton();
		}
	};

	private final Runnable mEndRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "Overlay show time over");
			mPlayerFragment.skipOverlayAd();
			checkNextOverlay();
		}
	};

	public OverlayAdsController(AdVideoPlayerFragment playerFragment) {
		mPlayerFragment = playerFragment;
	}

	public OverlayAdsController setTargetChannelId(long channelId) {
		mChannelId = channelId;
		return this;
	}

	public void start() {
		mStopped = false;
		checkNextOverlay();
	}

	/** Cancels the timers and hides the overlay */
	public void stop() {
		mStopped = true;
		mHandler.removeCallbacks(mCheckRunnable);
		mHandler.removeCallbacks(mSkipButtonRunnable);
		mHandler.removeCallbacks(mEndRunnable);
		mPlayerFragment.skipOverlayAd();
	}

	/**
	 * Shows the overlay of the first window that is on now, or waits for the next one to start. The
	 * schedule is looked at again after GeneralConstants.OVERLAY_ADS_PERIOD_SECS at the most, since
	 * it is refreshed meanwhile.
	 */
	private void checkNextOverlay() {
		// A fragment detached from its activity has no context to query with, so the check stops
		// there, and nothing more is posted.
		Context ctx = mPlayerFragment.getActivity();
		if (mStopped || ctx == null) {
			return;
		}
		long delayMs = GeneralConstants.OVERLAY_ADS_PERIOD_SECS * 1000L;
		long nowMs = System.currentTimeMillis();
		for (SchedSpotDbjo sched : BannerManager.queryScheduledSpots(ctx, BannerSpotSpec.TYPE_OVERLAY, mChannelId)) {
			long initMs = sched.getInit().getTime();
			// Windows starting before the end of the last window taken are passed over, so
			// overlapping windows get no overlay. For example, after a window running from 10:00
			// to 10:05, one starting at 10:03 is skipped.
			if (initMs >= mNextWindowMs) {
				if (initMs <= nowMs) {
					Log.d(TAG, "Overlay window on now: " + sched);
					// The end time is recorded before the load, so if the load fails the window is
					// not tried again and the next one is awaited.
					mNextWindowMs = sched.getEnd().getTime();
					BannerManager.loadSpot(ctx, sched, this);
					// No check is posted while a spot loads or shows. The end timer or a failed
					// load starts the next check.
					return;
				}
				// Since rows come ordered by start, the first future window decides the wait. For
				// example, a window starting in 20 s gives a wait of 20000 ms when the period is
				// longer than that.
				delayMs = Math.min(initMs - nowMs, delayMs);
				break;
			}
		}
		Log.d(TAG, "Next overlay check in " + delayMs + " ms");
		mHandler.postDelayed(mCheckRunnable, delayMs);
	}

	@Override
	public void onItemReceived(BannerSpotDbjo spot) {
		Context ctx = mPlayerFragment.getActivity();
		if (!mStopped && ctx != null) {
			// The skip and end delays both count from the moment the overlay is shown, not from
			// the start of the window.
			mPlayerFragment.showOverlayAd(spot, this);
			BannerManager.sendSpotStats(ctx, BannerManager.SpotStatType.IMPRESSION, spot.getIdSpot(), spot.getChannelId());
			mHandler.postDelayed(mSkipButtonRunnable, spot.getSkip().getSeconds() * 1000);
			mHandler.postDelayed(mEndRunnable, spot.getShowTime().getSeconds() * 1000);
		}
	}

	@Override
	public void onFinishReceivingItems(boolean success, int itemCount, AsyncTask<?, ?, ?> asyncTask) {
		// A spot that couldn't be loaded is passed over
		if (itemCount == 0) {
			// After a failed load, checking again finds no window to take, because mNextWindowMs
			// already passed the failed one, so the next check is only scheduled.
			checkNextOverlay();
		}
	}

	@Override
	public void onAdClicked(View v, BannerSpotDbjo spot) {
		Toolbox.openExternalUrl(v.getContext(), spot.getUrl());
		BannerManager.sendSpotStats(v.getContext(), BannerManager.SpotStatType.INTERACTION, spot.getIdSpot(), spot.getChannelId());
	}
}
