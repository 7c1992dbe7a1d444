package es.elralor.android.clicblue.gui.ad;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import es.elralor.android.clicblue.database.dbjo.VastAdPojo;
import es.elralor.android.clicblue.net.HttpItemDownloadTask;
import es.elralor.android.clicblue.net.api.ServerApi;
import es.elralor.android.clicblue.net.api.parser.VastAdParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Real-time tool for retrieving VAST ad events
 *
 */
public class VastAdReceiver implements
       HttpItemDownloadTask.IItemRxListener<VastAdPojo> {

	public interface IAdListListener {
		void onRollAdsReceived(int adsPosition, List<VastAdPojo> tempAds);
		void onFinishReceivingAds(List<VastAdPojo> allAds);
	}
	
	private static final String TAG = VastAdReceiver.class.getSimpleName();
	
	/**
	 * Enabled for pre-roll only support at the moment.
	 */
	private static final boolean SUPPORT_PREROLL_ONLY = true;
	
	private final List<VastAdPojo> mFinalAdList = new ArrayList<VastAdPojo>();
	private final List<VastAdPojo> mTempAdList = new ArrayList<VastAdPojo>();
	
	private final long mEventId;
	/**
	 * Weak references let the controller and Context be released while a download is pending.
	 * Results are then dropped.
	 */
	private final WeakReference<VastAdsController> mAdController;
	private final WeakReference<Context> mContext;
	
	private final VastAdParser mVastParser = new VastAdParser();	
	private HttpItemDownloadTask<VastAdPojo> mTask = null;
	private int mAdPosition = -1;
	private int mTotalAdCount = 0;
	private boolean mContinue = true;
	
	public VastAdReceiver(Context ctx, long eventId, VastAdsController adController) {
		super();
		mEventId = eventId;
		mAdController = new WeakReference<VastAdsController>(adController);
		mContext = new WeakReference<Context>(ctx);		
	}
	
	
	public void start() {
		Log.d(TAG, "Starting ad retrieval loop for ID: " + mEventId);
		mTotalAdCount = 0;
		// Always begins at position 0. mFinalAdList is not cleared, so a later start appends to
		// it.
		mAdPosition = 0;
		mContinue = true;
		startTaskForIdAndPos(mEventId, mAdPosition);		
	}
	
	/**
	 * Receiver should stop retrieving ads and exit as soon as possible
	 */
	public void stop() {
		mContinue = false;
		if (mTask != null) {
			Log.d(TAG, "Cancelling current task at position " + mAdPosition);
			// With false, an in-flight download is not interrupted.
			mTask.cancel(false);
		} else {
			Log.d(TAG, "No task was running at the moment");
		}
		
	}
	
	
	private void startTaskForIdAndPos(long contentId, int pos) {
		final Context ctx = mContext.get();
		if (ctx != null) {
			//spawn a new download task, if possible
			mTask = new HttpItemDownloadTask<VastAdPojo>(ServerApi.buildGetVastAdsUrl(ctx, contentId, pos), mVastParser)
						.setListener(VastAdReceiver.this)
						.execute();
		} else {
			// mTask stays null, so stop() finds nothing to cancel.
			Log.w(TAG, "WARNING: Context was already released, not spawning new task for content " + contentId + ", pos: " + pos);
		}
	}

	@Override
	public void onItemReceived(VastAdPojo obj) {
		//set the content ID of the event to which the ads are associated
		obj.setAssocEventId(mEventId);
		
		// Items of the current position collect here until the task finishes.
		mTempAdList.add(obj);			
		Log.d(TAG, "New ad added to list: " + obj);
	}
	
	@Override
	public void onFinishReceivingItems(boolean status, int count, AsyncTask<?, ?, ?> task) {
		mTotalAdCount += count;
		mTask = null;
		Log.d(TAG, "Finished receiving events for ID " + mEventId + " position " + mAdPosition + ". Count: " + count + ", total: " + mTotalAdCount);
		// The controller receives only this position's ads, unless the receiver was stopped. The
		// merge and clear must follow, or the next position would see stale ads.
		if (mContinue) {
			onRollAdsReceived(mAdPosition, mTempAdList);
		}
		mFinalAdList.addAll(mTempAdList);
		mTempAdList.clear();
		
		//only pre-roll ads are supported, so no further positions are requested
		mAdPosition = -1;
		
		// With the position forced to -1, this branch is never taken and retrieval ends after
		// position 0.
		if (mContinue && mAdPosition >= 0) {
			startTaskForIdAndPos(mEventId, mAdPosition);
		} else {
			if (mContinue) {
				Log.d(TAG, "Ad list is complete, notifying listener");
			} else {
				Log.d(TAG, "Receiver stopped, notifying listener");
			}
			
			Log.d(TAG, "All ads received: " + mFinalAdList);
		}
	}
	
	private void onRollAdsReceived(int adsPosition, List<VastAdPojo> adList) {
		final VastAdsController adsControl = mAdController.get();
		if (adsControl != null) {
			// The status flag is not checked, so a failed request that produced no items also
			// starts the main content.
			if (adsPosition == 0 && adList.isEmpty()) {
				Log.d(TAG, "No preroll ads received, starting main content already");
				adsControl.startMainContent();
			} else {
				adsControl.processAdList(adsPosition, adList);
			}
			
		} else {
			Log.w(TAG, "WARNING: ads controller already gone, not processing received ads");
		}		
	}
}
