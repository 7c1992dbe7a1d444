package es.elralor.android.clicblue.gui.fragment;

import android.app.Fragment;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.database.dbjo.BannerSpotDbjo;
import es.elralor.android.clicblue.gui.PlayerActivity;
import es.elralor.android.clicblue.gui.custom.CustomMediaController;
import es.elralor.android.clicblue.gui.custom.CustomVideoView;
import es.elralor.android.clicblue.gui.data.ImageManager;
import es.elralor.android.clicblue.gui.util.OnSwipeTouchListener;

public class AdVideoPlayerFragment extends Fragment {

    private static final String TAG = AdVideoPlayerFragment.class.getSimpleName();

    /**
     * Multiplying by this turns a 0–100 percentage into a fraction, e.g. 50 * 0.01 = 0.5.
     */
    private static final float PERCENTAGE_FACTOR = 1.0f / 100.0f;

    private static final int SECOND_LAYOUT_PASS_DELAY_MS = 500;

    private CustomVideoView mVideoView = null;
    private ImageButton mFullScreenButton = null;
    private ViewGroup mPlayerContainer = null;
    private TextView mVastAdSkipTxtView = null;
    private ImageView mOverlayAdImgView = null;
    private ImageButton mOverlayAdSkipButton = null;
    private ProgressBar mProgress = null;
    private CustomMediaController mVideoControllerView = null;

    private boolean mIsFullscreenMode = false;
    /**
     * Position in ms to resume from. -1 means none saved; start() seeks only when this is above 0.
     */
    private int mSeekPos = -1;

    private IFullScreenButtonListener mFullScreenListener = null;

    private BannerSpotDbjo mCurrentOverlaySpot = null;
    /**
     * Guards mCurrentOverlaySpot and the click listener between the public calls and the queued
     * layout runnable.
     */
    private Object mCurrentOverlayLock = new Object();

    private IAdClickListener mOverlayAdClickListener = null;

    PlayerActivity.ContentType currentContentType = PlayerActivity.ContentType.LIVE_CHANNEL;
    long currentContentId = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
        Log.d(TAG, "Creating ad video player fragment");

        View v = inflater.inflate(R.layout.fragment_advideoplayer, container, false);

        // Grab references to the views which we are going to use
        mPlayerContainer = v.findViewById(R.id.videoAdContainer);

        mVideoView = v.findViewById(R.id.playerVideoView);
        mFullScreenButton = v.findViewById(R.id.playerFullscreenButton);
        mVastAdSkipTxtView = v.findViewById(R.id.vastAdSkipTxtView);
        mOverlayAdImgView = v.findViewById(R.id.overlayAdImgView);
        mOverlayAdSkipButton = v.findViewById(R.id.overlayAdSkipButton);
        mProgress = v.findViewById(R.id.loadingVideoProgress);
        mVideoControllerView = v.findViewById(R.id.playerMediaController);

        // Video completion is ignored unless an ad player listens for it
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d(TAG, "MediaPlayer onCompletion called. Ignored");
            }
        });

        // Set up the full screen button listener.
        mFullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFullScreenListener != null) {
                    // Reports the current mode only. mIsFullscreenMode changes only through
                    // setFullScreenMode(), so the listener has to call it back.
                    mFullScreenListener.onButtonClick(mIsFullscreenMode);
                } else {
                    Log.d(TAG, "Fullscreen button pressed but no listener was registered");
                }
            }
        });

        // The "skip" button in overlay ads hides the overlay ad
        mOverlayAdSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User pressed skip overlay ad");
                skipOverlayAd();
            }
        });

        // Attach depending functionality to overlay banner
        mOverlayAdImgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spot is null after a skip, so a click that arrives then only logs.
                if (mCurrentOverlaySpot != null) {
                    if (mOverlayAdClickListener != null) {
                        mOverlayAdClickListener.onAdClicked(v, mCurrentOverlaySpot);
                    } else {
                        Log.w(TAG, "WARNING: no IAdClickListener configured");
                    }
                } else {
                    Log.w(TAG, "WARNING: clicked on a nonexistent overlay ad");
                }
            }
        });

        return v;
    }

    public void setVideoContentUrl(String contentUrl) {
        Log.d(TAG, "URL: " + contentUrl);

        mVideoView.setVideoURI(Uri.parse(contentUrl));
        // Leaves the view paused after loading, so nothing plays until start() is called.
        mVideoView.pause();
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mVideoView.setOnCompletionListener(listener);
    }

    public void setSeekToOffsetMs(int timeRef) {
        mSeekPos = timeRef;
    }

    public void start(boolean resumePlayingAfterStart) {
        Log.d(TAG, "Starting video. Resume " + resumePlayingAfterStart);

        // Always hide the VAST ad skip button when starting a video
        hideAdSkipButton();

        // A position of 0 or -1 is never seeked to. A fresh start without resume plays from the
        // beginning.
        if (resumePlayingAfterStart && mSeekPos > 0) {
            Log.d(TAG, "Seeking video to " + mSeekPos);
            mVideoView.seekTo(mSeekPos);
        }

        mVideoView.start();
    }

    public int stop() {
        Log.d(TAG, "Stopping video");

        // Save the current play time and stop
        mSeekPos = mVideoView.getCurrentPosition();
        mVideoView.stopPlayback();

        return mSeekPos;
    }

    public int getCurrentVideoPositionMs() {
        return mVideoView.getCurrentPosition();
    }

    public boolean isContainerView(View v) {
        return v == mPlayerContainer;
    }

    public void setFullScreenMode(boolean fullscreen) {
        if (fullscreen) {
            // MATCH PARENT, not WRAP PARENT
            mPlayerContainer.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
            mIsFullscreenMode = true;
        } else {
            // getDimension() returns pixels as a float; the cast truncates any fraction.
            int height = (int)getResources().getDimension(R.dimen.player_normal_height);
            mPlayerContainer.getLayoutParams().height = height;
            mIsFullscreenMode = false;
        }
        synchronized(mCurrentOverlayLock) {
            // If the fullscreen/normal mode has changed and we are showing an overlay, then
            // we should re-layout the overlay (as the video dimensions have changed)
            if (mCurrentOverlaySpot != null) {
                layoutCurrentOverlayAdAsync();
            }
        }
    }

    public void showFullScreenButton() {
        mFullScreenButton.setVisibility(View.VISIBLE);
    }

    public void hideFullScreenButton() {
        mFullScreenButton.setVisibility(View.GONE);
    }

    public void setFullScreenButtonListener(IFullScreenButtonListener listener) {
        mFullScreenListener = listener;
    }

    public void setSwipeListener(OnSwipeTouchListener swipeListener) {
        mPlayerContainer.setOnTouchListener(swipeListener);
    }

    public void setAdSkipButtonListener(View.OnClickListener listener) {
        Log.d(TAG, "Setting ad skip view click listener");
        mVastAdSkipTxtView.setOnClickListener(listener);
    }

    public void showAdSkipButton() {
        Log.d(TAG, "Showing ad skip text");
        mVastAdSkipTxtView.setVisibility(View.VISIBLE);
    }

    public void hideAdSkipButton() {
        Log.d(TAG, "Hiding ad skip text");
        mVastAdSkipTxtView.setVisibility(View.GONE);
    }

    public void showOverlayAd(BannerSpotDbjo spotDbjo, IAdClickListener clickListener) {
        synchronized(mCurrentOverlayLock) {
            // spotDbjo must not be null, because its opacity is read right away.
            mCurrentOverlaySpot = spotDbjo;

            // Remember which listener should be called when user clicks the overlay ad banner
            mOverlayAdClickListener = clickListener;

            // Set alpha on both the overlay ad banner and the skip button
            float spotAlpha = mCurrentOverlaySpot.getOpacityPercent() * PERCENTAGE_FACTOR;
            mOverlayAdImgView.setAlpha(spotAlpha);
            mOverlayAdSkipButton.setAlpha(spotAlpha);

            // The video view may not have its final layout yet, so defer resolution
            // of the overlay layout to the UI thread.
            layoutCurrentOverlayAdAsync();
        }
    }

    // Hides the overlay ad and forgets the current spot
    public void skipOverlayAd() {
        synchronized(mCurrentOverlayLock) {
            // Pending layout runs are not cancelled here. Clearing the spot makes them log and do
            // nothing.
            mOverlayAdImgView.setVisibility(View.GONE);
            mOverlayAdSkipButton.setVisibility(View.GONE);
            mCurrentOverlaySpot = null;
        }
    }

    public void showOverlayAdSkipButton() {
        synchronized (mCurrentOverlayLock) {
            if (mCurrentOverlaySpot != null) {
                // The skip button is never shown without a current overlay spot.
                mOverlayAdSkipButton.setVisibility(View.VISIBLE);
            }
        }
    }

    public interface IFullScreenButtonListener {
        void onButtonClick(boolean isCurrentScreenFull);
    }

    public interface IAdClickListener {
        void onAdClicked(View v, BannerSpotDbjo spot);
    }

    /**
     * Runs on the UI thread through post()/postDelayed(), so it may read view sizes and change
     * layout params. Each run recomputes everything from the current spot and video size, which
     * keeps repeated runs harmless.
     */
    private final Runnable mOverlayAdRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (mCurrentOverlayLock) {
                // getActivity() is null once the fragment is detached, and a run can still be
                // pending at that point.
                Context ctx = getActivity();
                if (ctx != null) {
                    // This is like a lock for this async call: if the overlay has been cleared
                    // between the redraw event and this async code, we must abort or we will get
                    // a NullPointerException
                    if (mCurrentOverlaySpot != null) {
                            Log.d(TAG, "Re-calculating overlay ad layout");
                        int videoLeft = mVideoView.getLeft();
                        int videoTop = mVideoView.getTop();
                        int videoWidth = mVideoView.getWidth();
                        int videoHeight = mVideoView.getHeight();

                        Log.d(TAG, "Video view coords and size: " + videoLeft + ", " + videoTop +
                                " (" + videoWidth + "x" + videoHeight + ")");

                        // Calculate the coordinates on screen as positioned in the screen
                        // by percentages with respect to the video view too
                        int adLeft = Math.round(videoLeft +
                                (mCurrentOverlaySpot.getXPercent() * videoWidth * PERCENTAGE_FACTOR));
                        // Example: a video view at left 0, 1280 px wide, with XPercent 10, gives
                        // adLeft = round(0 + 10 * 1280 * 0.01) = 128.
                        int adTop = Math.round(videoTop +
                                (mCurrentOverlaySpot.getYPercent() * videoHeight * PERCENTAGE_FACTOR));
                        // Example: WPercent 25 of a 1280 px wide video gives adWidth 320. Before
                        // the first layout the video width is 0, so the size comes out as 0.
                        int adWidth =
                                Math.round(mCurrentOverlaySpot.getWPercent() * videoWidth * PERCENTAGE_FACTOR);
                        int adHeight =
                                Math.round(mCurrentOverlaySpot.getHPercent() * videoHeight * PERCENTAGE_FACTOR);

                        Log.d(TAG, "Calculated ad coords and size: " + adLeft + ", " + adTop + " (" +
                                adWidth + "x" + adHeight + ")");

                        // Position the banner through its size and top/left margins
                        RelativeLayout.LayoutParams layoutParms = (RelativeLayout.LayoutParams)mOverlayAdImgView.getLayoutParams();
                        layoutParms.height = adHeight;
                        layoutParms.width = adWidth;
                        // getLeft()/getTop() are relative to the video view's parent, so these
                        // margins line up only when the banner sits in that same parent.
                        layoutParms.setMargins(adLeft, adTop, 0, 0);

                        // Load the image with the size calculated from the video view
                        ImageManager imgMan = ClicBlueApp.fromContext(ctx).getImageManager();
                        imgMan.setOrLoadAsyncImage(mCurrentOverlaySpot.getResource(),
                                mOverlayAdImgView, adWidth, adHeight, false, null);

                        // Note that this is being invoked from the UI thread, in the
                        // runnable of the post() call
                        mOverlayAdImgView.setLayoutParams(layoutParms);

                        mOverlayAdImgView.setVisibility(View.VISIBLE);
                    } else {
                        Log.d(TAG, "Overlay ad skipped before async layout");
                    }
                } else {
                    Log.w(TAG, "WARNING: context already released, not running OverlayAdRefreshRunnable");
                }
            }
        }
    };

    /**
     * Each call queues two more runs: one as soon as possible and one after
     * SECOND_LAYOUT_PASS_DELAY_MS. The later run corrects a size that was still 0 or stale during
     * the first.
     */
    private void layoutCurrentOverlayAdAsync() {
        mOverlayAdImgView.post(mOverlayAdRefreshRunnable);

        // A second, delayed layout pass in case the video size is not yet known
        mOverlayAdImgView.postDelayed(mOverlayAdRefreshRunnable, SECOND_LAYOUT_PASS_DELAY_MS);
    }

    public void showProgressBar() {
        mProgress.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        mProgress.setVisibility(View.GONE);
    }

    public void enableVideoControls() {
        mVideoView.setMediaController(mVideoControllerView);
    }

    public void disableVideoControls() {
        mVideoView.setMediaController(null);
    }

    @Override
    public void onStop() {
        // As we are going to deallocate the objects referenced by the
        // runnable, we must remove it from ImageView
        Log.d(TAG, "onStop. Removing any overlay ad callback");
        // Removes every pending run, both the immediate one and the delayed one.
        mOverlayAdImgView.removeCallbacks(mOverlayAdRefreshRunnable);
        super.onStop();
    }

}
