/*
 * Turns VAST ad records into playable ad entries and drives an AdVideoPlayer through them in
 * order, then hands over to the main content. processAdList fills mAdEvents, where each entry
 * holds one video URL, its duration and timed events. processNextAdOfType advances mCurrentAdIndex
 * and loads the next entry while its type matches. The player's completion, watch-timer and
 * skip-button callbacks re-enter through onPlaybackCompleted, onVideoPlayerWatchTimer and
 * skipCurrentAd. Type 0 entries play before the main content and type 2 after it, and entries of
 * one type keep playing only while they sit next to each other in the list.
 */
package es.elralor.android.clicblue.gui.ad;

import android.util.Log;
import android.view.View;

import es.elralor.android.clicblue.database.dbjo.VastAdPojo;
import es.elralor.android.clicblue.net.SimpleHttpGetAsyncTask;
import es.elralor.android.clicblue.util.Toolbox;

import java.util.ArrayList;
import java.util.List;

public class VastAdsController implements AdVideoPlayer.IOnCompletionListener, AdVideoPlayer.IOnWatchTimerListener {

	/**
	 * One action scheduled on the player at delaySecs seconds into an ad; url is the request to
	 * send, and it is null for SKIP_OPTION.
	 */
	private static class TimerEvent {
		enum EventType {IMPRESSION, TRACKING, SKIP_OPTION};

		int delaySecs;
		EventType type;
		String url;

		public TimerEvent(int delay, EventType type, String url) {
			this.delaySecs = delay;
			this.type = type;
			this.url = url;
		}
	}

	/**
	 * One playable ad: adType is the adsPosition it was listed under (0 preroll, 1 midroll, 2
	 * postroll in onAdTypeCompleted), and events become watch timers when the ad starts.
	 */
	private static class AdEvent {
		public List<TimerEvent> events = new ArrayList<TimerEvent>();
		public int adType;
		public String videoUrl;
		public int durationSecs;
		@Override
		public String toString() {
			return "AdEvent [adType=" + adType + ", videoUrl=" + videoUrl + ", durationSecs=" + durationSecs + ", events="
					+ events + "]";
		}
	}

	/**
	 * Entries in arrival order across all processAdList calls; playback walks it only forward by
	 * index.
	 */
	private final List<AdEvent> mAdEvents = new ArrayList<AdEvent>();

	/**
	 * Index of the entry playing, -1 before the first; processNextAdOfType increments it before
	 * checking bounds, so it may equal size() once the list is used up.
	 */
	private int mCurrentAdIndex = -1;
	private AdVideoPlayer mAdPlayer = null;
	/**
	 * Set after the first type-0 entry is started, so later preroll entries wait for a completion
	 * or a skip instead of restarting playback.
	 */
	private boolean mPrerollPrepared = false;

	public static final String TAG = VastAdsController.class.getSimpleName();

    public VastAdsController(AdVideoPlayer adPlayer) {
    	this.mAdPlayer  = adPlayer;
    	// A skip tap runs the same advance as a finished ad, moving to the next entry of the
    	// current type or ending that type.
    	this.mAdPlayer.getAdVideoPlayerFragment().setAdSkipButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
    			Log.d(TAG, "Clicked on skip ad button");
    			VastAdsController.this.skipCurrentAd();
			}
		});
    }

	/**
	 * Ads without an mp4 media file are dropped, so fewer entries than adList may be added; with
	 * adsPosition 0 the first playable ad starts at once, and if none was playable the main
	 * content starts instead.
	 */
	public void processAdList(int adsPosition, List<VastAdPojo> adList) {
		for (VastAdPojo ad : adList) {
			List<VastAdPojo.MediaFile> mediaFiles = ad.getMediaFileList();
			if (mediaFiles.isEmpty()) {
				Log.w(TAG, "Skipping ad without media file: " + ad);
				continue;
			}
			AdEvent adEvent = new AdEvent();
			List<TimerEvent> timerEvents = adEvent.events;
			adEvent.adType = adsPosition;
			adEvent.durationSecs = ad.getDurationSecs();

			int i;
			for(i = 0; i < mediaFiles.size(); i++) {
				Log.w(TAG, "mediaFiles.get(i).getType() == ." +  mediaFiles.get(i).getType() + ".");
				// Only the first video/mp4 file is used; when the loop ends without a break, i
				// equals size() and the ad is skipped.
				if (mediaFiles.get(i).getType().contentEquals("video/mp4")) {
					adEvent.videoUrl = mediaFiles.get(i).getUrl();
					Log.w(TAG, "url = " + mediaFiles.get(i).getUrl());
					break;
				}
			}
			if (i == mediaFiles.size()) {
				Log.w(TAG, "We did not find a compatible URL for us");
				continue;
			}

			if (mediaFiles.size() > 1) {
				Log.w(TAG, "Ignoring multiple media files on ad ID: " +  ad.getId());
			}

			final List<VastAdPojo.TrackingEvent> trackingEvents = ad.getTrackingEventList();
			for (VastAdPojo.TrackingEvent track : trackingEvents) {
				// Tracking entries without a position are ignored; delays use integer seconds, so
				// for a 30-second ad midpoint fires at 15, firstQuartile at 7 and thirdQuartile at
				// 90 / 4 = 22, while endpoint and complete both fire at 30.
				if (track.getTrackingPosition() != null) {
					if (track.getTrackingPosition().equals("midpoint")) {
						timerEvents.add(new TimerEvent(ad.getDurationSecs() / 2, TimerEvent.EventType.TRACKING, track.getTrackingUrl()));
					} else if (track.getTrackingPosition().equals("endpoint")) {
						timerEvents.add(new TimerEvent(ad.getDurationSecs(), TimerEvent.EventType.TRACKING, track.getTrackingUrl()));
					} else if (track.getTrackingPosition().equals("start")) {
						timerEvents.add(new TimerEvent(0, TimerEvent.EventType.TRACKING, track.getTrackingUrl()));
					} else if (track.getTrackingPosition().equals("firstQuartile")) {
						timerEvents.add(new TimerEvent(ad.getDurationSecs() / 4, TimerEvent.EventType.TRACKING, track.getTrackingUrl()));
					} else if (track.getTrackingPosition().equals("thirdQuartile")) {
						timerEvents.add(new TimerEvent(ad.getDurationSecs() * 3 / 4, TimerEvent.EventType.TRACKING, track.getTrackingUrl()));
					} else if (track.getTrackingPosition().equals("complete")) {
						timerEvents.add(new TimerEvent(ad.getDurationSecs(), TimerEvent.EventType.TRACKING, track.getTrackingUrl()));
					} else {
						Log.e(TAG, "Tracking position not supported: " + track.getTrackingPosition());
					}
				}
			}

			// Check if this ad has a skip button
			int skipDelaySecs = -1;
			// A null skip offset leaves -1, so no SKIP_OPTION timer is added and the skip button
			// is never shown for this ad.
			if (ad.getSkipOffsetSecs() != null) {
				skipDelaySecs = ad.getSkipOffsetSecs();
			}

			if (skipDelaySecs >= 0) {
				timerEvents.add(new TimerEvent(skipDelaySecs, TimerEvent.EventType.SKIP_OPTION, null));
			}
			// The impression timer fires at second 0, together with any start tracking.
			timerEvents.add(new TimerEvent(0, TimerEvent.EventType.IMPRESSION, ad.getImpressionUrl()));

			/* Add to main collection of ads */
			Log.d(TAG, "Ad event added: " + adEvent + " total: " + mAdEvents.size());
			mAdEvents.add(adEvent);

			// If necessary, start the first ad to show, the preroll (position 0)
			if (!mPrerollPrepared && adsPosition == 0) {
				// This starts whatever entry follows mCurrentAdIndex, so it plays this ad only if
				// it is the first entry in mAdEvents.
				processNextAdOfType(adsPosition);
				mPrerollPrepared = true;
			}
		}
		// No pre-roll ad was playable, so the main content starts at once
		if (!mPrerollPrepared && adsPosition == 0) {
			startMainContent();
		}
	}

	public void skipCurrentAd() {
		Log.d(TAG, "Skipping current ad at index " + mCurrentAdIndex);
		int currentType = getCurrentAdType();
		// If the next entry has another type or the list is exhausted, the whole ad type is
		// treated as finished.
		if(!processNextAdOfType(currentType)) {
			onAdTypeCompleted(currentType);
		}
	}

	/**
	 * Returns true after loading and starting the entry following mCurrentAdIndex when it has
	 * adType; on false the index has still moved past it and the player stays stopped.
	 */
	private boolean processNextAdOfType(int adType) {
		boolean res = true;

		mCurrentAdIndex++;
		Log.d(TAG, "Stopping current ad");
		mAdPlayer.stop();

		// Make sure we still have ads to be processed
		if (mCurrentAdIndex < mAdEvents.size()) {
			AdEvent adEv = mAdEvents.get(mCurrentAdIndex);
			if (adEv.adType == adType) {
				Log.d(TAG, "Starting ad type " + adType + " at index " + mCurrentAdIndex);
				mAdPlayer.addAdVideoUrl(adEv.videoUrl);
				for (TimerEvent timer : adEv.events) {
					// Each timer is registered with its TimerEvent as the argument, which
					// onVideoPlayerWatchTimer casts back.
					mAdPlayer.addWatchTimerListener(timer.delaySecs, this, timer);
				}
				mAdPlayer.setCompletionListener(this, adEv.durationSecs);
				mAdPlayer.prepareNextAd();
				mAdPlayer.start(false);
			} else {
				// Easy one, no more ads of the current type to be shown
				Log.d(TAG, "No more ads of type " + adType + " to be processed");
				res = false;
			}
		} else {
			// we finished the last ad
			Log.d(TAG, "No more ads to process");
			res = false;
		}

		return res;
	}

	/**
	 * Gives -1 once the index has run past the end.
	 */
	private int getCurrentAdType() {
		int res = -1;
		if (mCurrentAdIndex < mAdEvents.size()) {
			res = mAdEvents.get(mCurrentAdIndex).adType;
		}

		return res;
	}

	/**
	 * Any other type, such as -1 from getCurrentAdType, does nothing; type 2 closes the player
	 * screen by popping the fragment back stack.
	 */
	private void onAdTypeCompleted(int adType) {
		switch (adType) {
    	case 0: // preroll
    		Log.d(TAG, "Preroll ad player finished, starting main content");
    		startMainContent();
    		break;

    	case 1: // midroll
    		Log.e(TAG, "Midroll ad player finished. Not implemented");
    		break;

    	case 2: // postroll
    		Log.d(TAG, "Postroll ad player finished, stopping video player fragment");
    		mAdPlayer.getAdVideoPlayerFragment().getFragmentManager().popBackStack();
    		break;
		}
	}

    /**
     * start(true) is used only here, while ads are started with start(false).
     */
    public void startMainContent() {
    	mAdPlayer.prepareMainContent();
    	mAdPlayer.start(true);
    }

    public int stopPlayer() {
    	Log.d(TAG, "Stopping player");
    	return mAdPlayer.stop();
    }

    @Override
    public boolean onPlaybackCompleted(int playerId, boolean wasAd) {
    	if (!wasAd) {
    		// Video has finished and was not an ad, process postroll
    		Log.d(TAG, "Main player finished, checking postroll ads");
    		// Moves the index forward, from the first entry when no ad was played, until it rests
    		// on a type-2 entry or past the end. processNextAdOfType steps onto it from the one before.
    		mCurrentAdIndex = Math.max(mCurrentAdIndex, 0);
    		while (mCurrentAdIndex < mAdEvents.size() &&
    				mAdEvents.get(mCurrentAdIndex).adType != 2) {
    			mCurrentAdIndex++;
    		}
    		// Example: with entries of types [0, 0, 2], the index is left at 2 after the preroll;
    		// the loop keeps 2, this makes it 1, and processNextAdOfType steps back to 2 and plays
    		// the postroll. With no type-2 entry the index ends at size(), so nothing plays.
    		mCurrentAdIndex--;
			processNextAdOfType(2);
    	} else {
        	Log.d(TAG, "Ad finished, checking next action");
			int currentType = getCurrentAdType();
			// An ad finished: continue with the next entry of the same type, or run the
			// end-of-type action.
			if (processNextAdOfType(currentType)) {
				Log.d(TAG, "Playing next ad type " + currentType + " at index " + mCurrentAdIndex);
			} else {
				onAdTypeCompleted(currentType);
			}
    	}
		return false;
	}

	@Override
	public void onVideoPlayerWatchTimer(int playerId, int timeoutSecs, Object args) {
		TimerEvent event = (TimerEvent)args;

		// Timers from another player or with a negative timeout are only logged.
		if (playerId == mAdPlayer.getPlayerId() && timeoutSecs >= 0) {
			switch(event.type) {
			case IMPRESSION:
				Log.d(TAG, "Started to watch ads, sending impression");
				// Impression and tracking pings are plain GET requests run as an AsyncTask, after
				// Toolbox.urlEncodeParts on the stored URL.
				new SimpleHttpGetAsyncTask(Toolbox.urlEncodeParts(event.url)).execute();
				break;
			case TRACKING:
				Log.d(TAG, "User watched ads for enough time (" + timeoutSecs + " secs), sending interaction");
				new SimpleHttpGetAsyncTask(Toolbox.urlEncodeParts(event.url)).execute();
				break;
			case SKIP_OPTION:
				Log.d(TAG, "Enabling skip ad button");
				mAdPlayer.getAdVideoPlayerFragment().showAdSkipButton();
				break;
			default:
				Log.e(TAG, "TimerEvent type not supported: " + event.type);
				break;
			}
		} else {
			Log.e(TAG, "Not expected: " + playerId + ", " + timeoutSecs);
		}
	}
}
