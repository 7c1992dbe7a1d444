package es.elralor.android.clicblue.gui.ad;

import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import es.elralor.android.clicblue.gui.fragment.AdVideoPlayerFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Manager class for a video player, it's used by the {@link VastAdsController}
 * to handle ad and main content playback.
 */
public class AdVideoPlayer {

	/**
	 * Added to the completion timeout so the callback fires only after the media has surely ended.
	 * For example, a 30 s duration gives a 90 000 ms delay.
	 */
	private final static int COMPLETION_THRESHOLD_SECS = 60;
	private final static int START_MONITOR_DELAY_MS = 500;
	
	public interface IOnCompletionListener {
		boolean onPlaybackCompleted(int playerId, boolean playingAds);
	}
	
	public interface IOnWatchTimerListener {
		void onVideoPlayerWatchTimer(int playerId, int timeoutSecs, Object args);
	}
	
	/**
	 * Shared by all instances, so player ids are unique per process and start at 1.
	 */
	private static int mInstanceCount = 0;
	

	private static class WatchTimerInfo {
		
		int timeout;
		IOnWatchTimerListener listener;
		Object args;
		
		public WatchTimerInfo(int timeoutSecs, IOnWatchTimerListener listener, Object args) {
			this.timeout = timeoutSecs;
			this.listener = listener;
			this.args = args;
		}
	}
	
	private final List<WatchTimerInfo> mWatchTimers = new ArrayList<WatchTimerInfo>();
	/**
	 * This one Runnable is posted once per watch timer. Each run pops the head of mWatchTimers, so
	 * the list order must match the firing order.
	 */
	private final Runnable mWatchRunnable = new Runnable() {
		@Override
		public void run() {
			onWatchTimeout();
		}
	};
	
	private final Runnable mCompletionRunnable = new Runnable() {
		@Override
		public void run() {
			onCompletionTimeout(mPlayerId);
		}
	};
	
	private final Runnable mVideoStartMonitorRunnable = new Runnable() {
		@Override
		public void run() {
			// Whole seconds, so anything under 1000 ms still counts as not started and polling
			// continues.
			final int pos = mVideoFragment.getCurrentVideoPositionMs()/1000;
			if (pos > 0) {
				Log.d(TAG, "Video actually started playing now (" + pos + " secs since the beginning)");
				//hide the temporary progress bar
				mVideoFragment.hideProgressBar();
				//set completion timeout when the actual ad has started 
				//plus a threshold to be precise, otherwise there could be a race condition 
				if (mCompletionTimeoutSeconds >= 0) {					
					// Armed only once playback is observed, so buffering time is not counted. A
					// negative timeout posts nothing.
					mHandler.postDelayed(mCompletionRunnable, (mCompletionTimeoutSeconds + COMPLETION_THRESHOLD_SECS) * 1000);					
					Log.d(TAG, "Completion in " + mCompletionTimeoutSeconds + " seconds");
				}
				if (!mWatchTimers.isEmpty()) {
					// Watch timer offsets are measured from this moment, not from the call to
					// start().
					postAllTimers();
				}
			} else {
				// Clearing mStarted in stop() is what ends this polling loop.
				if (mStarted) {
					Log.d(TAG, "Video not playing yet");
					//show a temporary progress bar to avoid black screen when waiting
					mVideoFragment.showProgressBar();
					mHandler.postDelayed(this, START_MONITOR_DELAY_MS);
				} else {
					Log.d(TAG, "Video not started, exiting");
				}
			}
		}
	};
	
	private String TAG = null;
	private int mPlayerId = 0;
	private AdVideoPlayerFragment mVideoFragment = null;
	private String mContentUrl = null;
	private int mContentDuration = -1;
	private int mContentOffset = -1;
	private List<String> mAdUrlList = new ArrayList<String>();
	private int mAdUrlListPos = -1;
	private boolean mStarted = false;
	private IOnCompletionListener mCompletionListener = null;
	private int mCompletionTimeoutSeconds = -1;
	private Handler mHandler = null;
	private boolean mPlayingAds = false;
	
	public AdVideoPlayer(AdVideoPlayerFragment videoFrag) {
		mPlayerId = ++mInstanceCount;
		TAG = AdVideoPlayer.class.getSimpleName() + "-" + mPlayerId;
		mVideoFragment = videoFrag;
		// Binds to the calling thread's Looper. All runnables and listener callbacks run on that
		// thread.
		mHandler = new Handler();
		// The end of the media completes the playback at once, after the timers still pending
		mVideoFragment.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Log.d(TAG, "Media completed");
				mHandler.removeCallbacks(mWatchRunnable);
				while (!mWatchTimers.isEmpty()) {
					onWatchTimeout();
				}
				mHandler.removeCallbacks(mCompletionRunnable);
				onCompletionTimeout(mPlayerId);
			}
		});
		Log.d(TAG, "AdVideoPlayer created");
	}
	
	public AdVideoPlayerFragment getAdVideoPlayerFragment() {
		return mVideoFragment;
	}
	
	/**
	 * Sets the main video for this player
	 * @param url
	 * @param durationSecs Total duration from start to end. Pass -1 if unknown.
	 * @param offsetSecs Start offset from the beginning or -1 if it's not used
	 */
	public void setMainVideo(String url, int durationSecs, int offsetSecs) {
		mContentUrl = url;
		mContentDuration = durationSecs;
		mContentOffset = offsetSecs;
		Log.d(TAG, "Main video URL set: " + url + " (duration " + durationSecs + " secs, offset " + offsetSecs + " secs)");
	}
	
	/**
	 * Prepares the main content URL to allow its subsequent playback
	 * @return true if operation was successful
	 */
	public boolean prepareMainContent() {
		boolean res = false;
		if (mContentUrl != null) {
			// The content duration replaces any timeout given to setCompletionListener. A duration
			// of -1 means no completion callback.
			Log.d(TAG, "Preparing main video content URL: " + mContentUrl + " (duration: " + mContentDuration + ", offset " + mContentOffset + ")");
			mVideoFragment.setVideoContentUrl(mContentUrl);
			//enable playback controls for main video			
			mVideoFragment.enableVideoControls();
			// Both 0 and -1 seek to the start. An offset of 90 seeks to 90 000 ms.
			if (mContentOffset > 0) {
				//convert offset to millisecs and set it as seek target
				mVideoFragment.setSeekToOffsetMs(mContentOffset * 1000);
			} else {
				mVideoFragment.setSeekToOffsetMs(0);
			}
			//configured main playback duration
			mCompletionTimeoutSeconds = mContentDuration;
			//this is no more advertisement
			mPlayingAds = false;
			//this video has not started yet
			mStarted = false;
			res = true;
		} else {
			Log.d(TAG, "No main content URL set");
		}
		return res;
	}
		
	/**
	 * Adds a URL of an ad to be subsequently played. 
	 * 
	 * @param adUrl
	 */
	public void addAdVideoUrl(String adUrl) {
		mAdUrlList.add(adUrl);
		Log.d(TAG, "Ad URL added: " + adUrl);
		
	}
	
	/**
	 * Prepares the next media ad that must be played.
	 * This operation will have no effect when not playing ads.
	 * @return True if more ads are available for playback, false otherwise.
	 */
	public boolean prepareNextAd() {
		boolean res = false;		
		//get next ad URL if available
		++mAdUrlListPos;
		// The index starts at -1, so the first call picks index 0. It advances on every call, even
		// past the end.
		if (mAdUrlListPos >= 0 && mAdUrlListPos < mAdUrlList.size()) {
			final String mediaUrl = mAdUrlList.get(mAdUrlListPos);
			Log.d(TAG, "Preparing next ad: " + mediaUrl + ", position: " + mAdUrlListPos);
			mVideoFragment.setVideoContentUrl(mediaUrl);
			//disable video controls for ads
			mVideoFragment.disableVideoControls();
			//this is an advertisement
			mPlayingAds = true;
			res = true;
		} else {
			Log.d(TAG, "No more media ads to play");
		}
		return res;
	}
	
	/**
	 * Starts video playback using the parameters configured via other methods
	 * @param resume
	 */
	
	public void start(boolean resume) {		
		// A second start is ignored until stop() or prepareMainContent() clears mStarted.
		if (!mStarted) {
			mStarted = true;
			mVideoFragment.start(resume);
			mHandler.post(mVideoStartMonitorRunnable);			
			Log.d(TAG, "Video started");
		} else {
			Log.d(TAG, "Video already playing");
		}
	}
	
	/**
	 * Stops playback if the video is running
	 * @return Current playback position in milliseconds if the video was running, otherwise returns -1
	 */
	public int stop() {
		int seekPos = -1;
		// Registered watch timers are discarded too, so they must be added again before the next
		// start.
		if (mStarted) {
			mStarted = false;
			seekPos = mVideoFragment.stop();
			//clean-up all pending callbacks
			mHandler.removeCallbacks(mVideoStartMonitorRunnable);
			mHandler.removeCallbacks(mCompletionRunnable);
			mHandler.removeCallbacks(mWatchRunnable);
			//clean-up all alert timers
			mWatchTimers.clear();
			Log.d(TAG, "Video stopped at " + seekPos);
		} else {
			Log.d(TAG, "Video already stopped");
		}
		return seekPos;
	}
	
	/**
	 * Adds an event listener that will get alerts after watching the ad
	 * for a given amount of seconds
	 * @param alertOffset
	 * @param listener
	 * @param args
	 */
	public void addWatchTimerListener(int alertOffset, IOnWatchTimerListener listener, Object args) {
		Log.d(TAG, "Adding watch listener for " + alertOffset + " seconds");
		// Timers are only posted by the start monitor. One added after playback was detected waits
		// for the next start.
		mWatchTimers.add(new WatchTimerInfo(alertOffset, listener, args));
		
	}
	
	
	private void postAllTimers() {
		//sort all timer in ascending order
		Collections.sort(mWatchTimers, new Comparator<WatchTimerInfo> () {
			@Override
			public int compare(WatchTimerInfo wtiA, WatchTimerInfo wtiB) {
				// Ascending order is needed because onWatchTimeout always consumes index 0,
				// assuming the shortest timer fires first.
				return (wtiA.timeout - wtiB.timeout);
				
			}
		});
		//queue them in the handler
		final Iterator<WatchTimerInfo> timers = mWatchTimers.iterator();
		while (timers.hasNext()) {
			final WatchTimerInfo wti = timers.next();

			Log.d(TAG, "Posting watch alert in " + wti.timeout + " seconds");
			// Handler queues each post separately, so offsets 5 and 15 give runs at 5000 and 15000
			// ms. removeCallbacks drops all of them at once.
			mHandler.postDelayed(mWatchRunnable, wti.timeout * 1000);
		}
	}
	
	private void onWatchTimeout() {
		WatchTimerInfo wti = null;
		if (!mWatchTimers.isEmpty()) {
			wti = mWatchTimers.remove(0);
		}
		if (wti != null) {
			Log.d(TAG, "Video player " + mPlayerId + " watch alert, calling timer listener. Remaining: " + mWatchTimers.size());
			if (wti.listener != null) {
				wti.listener.onVideoPlayerWatchTimer(mPlayerId, wti.timeout, wti.args);
			} else {
				Log.e(TAG, "ERROR: Null listener");
			}
		} else {
			Log.e(TAG, "ERROR: Timeout received but no timers on queue");
		}
	}

	public int getPlayerId() {
		return mPlayerId;
	}
	
	/**
	 * Sets the specified listener as the playback completion target
	 * @param listener
	 * @param durationSeconds
	 */
	public void setCompletionListener(IOnCompletionListener listener, int durationSeconds) {
		Log.d(TAG, "Completion listener set for duration " + durationSeconds + " secs");
		mCompletionListener = listener;
		// Negative values disable the completion timer.
		mCompletionTimeoutSeconds = durationSeconds;
	}
	
	private void onCompletionTimeout(int playerId) {
		Log.d(TAG, "Video player " + playerId + " completed playback");
		if (mCompletionListener != null) {
			mCompletionListener.onPlaybackCompleted(mPlayerId, mPlayingAds);
		}
	}
	
	@Override
    protected void finalize() throws Throwable {
		mStarted = false;
		mHandler.removeCallbacks(mVideoStartMonitorRunnable);
		mHandler.removeCallbacks(mCompletionRunnable);
		mHandler.removeCallbacks(mWatchRunnable);
	    super.finalize();
    }
	
}
