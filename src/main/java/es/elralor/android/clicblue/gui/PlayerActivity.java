package es.elralor.android.clicblue.gui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.chromecast.ChromeCastController;
import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.database.dbjo.BaseDbjo;
import es.elralor.android.clicblue.database.dbjo.CategoryDbjo;
import es.elralor.android.clicblue.database.dbjo.ChannelDbjo;
import es.elralor.android.clicblue.database.dbjo.EventDbjo;
import es.elralor.android.clicblue.database.dbjo.GenreDbjo;
import es.elralor.android.clicblue.database.dbjo.VodCategoryDbjo;
import es.elralor.android.clicblue.database.dbjo.VodDbjo;
import es.elralor.android.clicblue.gui.ad.AdVideoPlayer;
import es.elralor.android.clicblue.gui.ad.InterstitialAdManager;
import es.elralor.android.clicblue.gui.ad.OverlayAdsController;
import es.elralor.android.clicblue.gui.ad.VastAdReceiver;
import es.elralor.android.clicblue.gui.ad.VastAdsController;
import es.elralor.android.clicblue.gui.data.CatchUpEventsOfChannelAdapter;
import es.elralor.android.clicblue.gui.data.CursorLoaderAdapter;
import es.elralor.android.clicblue.gui.data.TvChannelsAdapter;
import es.elralor.android.clicblue.gui.data.VodContentsOfCategoryAdapter;
import es.elralor.android.clicblue.gui.dialog.VodBuyDialog;
import es.elralor.android.clicblue.gui.fragment.AdVideoPlayerFragment;
import es.elralor.android.clicblue.gui.fragment.TopSimpleBarFragment;
import es.elralor.android.clicblue.gui.util.OnSwipeTouchListener;
import es.elralor.android.clicblue.lib.devsmart.HorizontalListView;
import es.elralor.android.clicblue.net.LogoutExitAsyncTask;
import es.elralor.android.clicblue.net.api.ServerApi;
import es.elralor.android.clicblue.stats.util.ContentTimeStat;
import es.elralor.android.clicblue.stats.util.StatDbjoMapper;
import es.elralor.android.clicblue.util.CurrentInfo;
import es.elralor.android.clicblue.util.Toolbox;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Player activity display controller for live channels, catchup events and VOD contents.
 */
public class PlayerActivity extends FragmentActivity implements CursorLoaderAdapter.OnLoadFinishedListener {

	/** Related programs list scroll rule. Center the current program in the 3rd position */
	private static final int SCROLL_CENTER_OTHER_POS = 2;

	/** Related programs list scroll rule. Center the current program in the 5th position */
	private static final int SCROLL_CENTER_VOD_POS = 4;	

	/** Extra passed as argument setting a channel ID. */
	private static final String EXTRA_CHANNEL_ID = PlayerActivity.class.getPackage().getName() + ".channelId";

	/** Extra passed as argument setting a catchup event ID. */
	private static final String EXTRA_CATCHUP_EVENT_ID = PlayerActivity.class.getPackage().getName() + ".catchupId";

	/** Extra passed as argument setting a VOD content ID. */
	private static final String EXTRA_VOD_CONTENT_ID = PlayerActivity.class.getPackage().getName() + ".vodId";
	
	/** Extra arg for internal use. */
	private static final String EXTRA_EXTRA_ARG = PlayerActivity.class.getPackage().getName() + ".extraArg";
	/** Activity TAG */
	private static final String TAG = PlayerActivity.class.getSimpleName();

	 /**
	  * This is static, so the route count is shared by all PlayerActivity instances and survives
	  * activity recreation. That is why onStart and onResume can show the route button before any
	  * new route callback arrives.
	  */
	 private static int mRouteCount = 0;
	private MediaRouteSelector mMediaRouteSelector;
	private MediaRouter mMediaRouter;

	private MediaRouter.Callback mMediaRouterCallback;

	private CastDevice mSelectedDevice;
	private String mChromeCastURL;
	
	ChromeCastController chromecast;

	/** Description and short descriptions of content currently playing.*/
	private ContentInfo mVideoInfo = null;

	/** Fragment holding the video play and controls. */
	private AdVideoPlayerFragment mPlayerFragment = null;

	/** Manager of VAST ads during playback. */
	private VastAdsController mVastAdsController = null;

	/** Receiver of the VAST ads for mVastAdsController. */
	private VastAdReceiver mVastAdReceiver = null;

	/** Manager of overlay ads during playback. */
	private OverlayAdsController mOverlayAdsController = null;

	/** Copy of the URL of the video content to be played. */
	private String mVideoUrl = null;

	/** Content info texts. */
	private TextView mTitleTxt = null, mGenreTxt = null, mDurationTxt = null, mShowingTxt = null, mDescriptionTxt = null;

	/** Content info labels. */
	private TextView mDescriptionLabel = null, mShowingLabel = null, mDurationLabel = null, mGenreLabel, mCastLabel = null;
	private TextView mCastTxt = null;

	/** Logo of the channel of the program currently playing. */
	private ImageView mChannelImg = null;

	/** Main container of GUI components. */
	private ViewGroup mMainContainer = null;

	/** List of programs related to the current one. Null if not shown in the GUI. */
	private HorizontalListView mRelatedContentList = null;

	/** Cursor adapter listing the programs related to the current one. */
	private CursorLoaderAdapter mRelatedContentAdapter = null;

	/** Fragment containing the top bar. */
	private TopSimpleBarFragment mTopBar = null;

	/** Position in the related program list to center the current program. */
	private int mScrollCenterPos = -1;

	/** Controls if the related programs list has already been scrolled to the selected pos. */
	private boolean mIsRelatedListScrolled = false;

	/** The content type currently being played. */
	private ContentType mCurrentContentType = null;

	/** The ID of the content currently being played. */
	private long mCurrentContentId = -1;

	/** Handler used to post delayed current event updates. */
	private Handler mHandler = null;

	/** Time in ms to extra delay updating expired events. */
	private static final int CURRENT_EVENT_UPDATE_EXTRA_DELAY_MS = 1000;

	/** Runnable used to update current program info. */
	private final Runnable mUpdateCurrentEventRunnable = new Runnable() {

		// Type and ID are checked again because a new intent may have switched this activity to a
		// catchup or VOD item after the update was posted.
		@Override
		public void run() {
			if (mCurrentContentType == ContentType.LIVE_CHANNEL && mCurrentContentId >= 0)  {
				Log.d(TAG, "Updating current channel event. Channel " + mCurrentContentId);
				// The viewing of the channel goes on, so it keeps its stat
				ContentTimeStat stat = mCurrentStat;
				configureForChannelId(mCurrentContentId);
				mCurrentStat = stat;
			} else {
				Log.w(TAG, "No channel being played to update current event");
			}
		}
	};

	/** Related programs list offset to get the next program to play when swiping right or left. */
	private int mZapPosOffset = -1;

	/** ID of the next channel to be played after finishing the interstitial ad. */
	private long mZapNextChannelId = -1;

	/** Position for seeking after preparing the video. */
	private int mSeekToMs = -1;

	/** Original background color of the container view. */
	private int mContainerBackgroundColor = -1;

	/** Statistics of the content currently playing. */
	private ContentTimeStat mCurrentStat = null;

	/** Creates and opens the full screen video player with the content of the given type and ID.
	 * @param contentId The ID of the content that is going to be displayed.
	 * @param act The launching activity.
	 * */
	public static void openVideoPlayer (ContentType type, long contentId, Activity act) {
		openVideoPlayer(type, contentId, act, null);
	}

	/** Creates and opens the full screen video player with the content of the given type and ID.
	 * @param contentId The ID of the content that is going to be displayed.
	 * @param act The launching activity.
	 * @param extra Extra param according to the type of content being opened.
	 *              - Catchup content, seek position in ms.
	 * */
	public static void openVideoPlayer (ContentType type, long contentId, Activity act, Serializable extra) {
		// argName stays null for an unsupported type, and then no player is launched.
		String argName = null;
		switch (type) {
		case LIVE_CHANNEL:
			argName = EXTRA_CHANNEL_ID;
			break;
		case VOD_CONTENT:
			argName = EXTRA_VOD_CONTENT_ID;
			break;
		case CATCHUP_EVENT:
			argName = EXTRA_CATCHUP_EVENT_ID;
			break;
		default:
			Log.e(TAG , "ERROR: content type not supported: " + type);
			break;
		}

		if (argName != null) {
			Log.d(TAG, "Opening player with " + argName + "=" + contentId);
			Intent playerIntent = new Intent(act, PlayerActivity.class);
			// The ID is stored as a long, matching the getLong reads in reconfigurePlayer.
			playerIntent.putExtra(argName, contentId);

			if (extra != null) {
				// The extra is only read for catchup events, as the seek position in ms.
				playerIntent.putExtra(EXTRA_EXTRA_ARG, extra);
			}

			act.startActivity(playerIntent);
		}

	}


    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_player);

		//Get a Handler for this thread
		mHandler = new Handler();

		mTopBar = (TopSimpleBarFragment) getFragmentManager().findFragmentById(R.id.topBarFragment);
		mTopBar.setBarTitleStringId(R.string.title_player);

		/** Getting references to the main views */
		mDescriptionLabel = findViewById(R.id.playerProgDescriptionLabel);
		mShowingLabel = findViewById(R.id.playerProgShowingLabel);
		mDurationLabel = findViewById(R.id.playerProgDurationLabel);
		mGenreLabel = findViewById(R.id.playerProgGenreLabel);        

		mTitleTxt = findViewById(R.id.playerProgTitleTxt);
		mChannelImg = findViewById(R.id.playerProgChLogo);
		mGenreTxt = findViewById(R.id.playerProgGenreTxt);
		mDurationTxt = findViewById(R.id.playerProgDurationTxt);
		mShowingTxt = findViewById(R.id.playerProgShowingTxt);
		mDescriptionTxt = findViewById(R.id.playerProgDescriptionTxt);
		mCastLabel = findViewById(R.id.playerProgCastLabel);
		mCastTxt = findViewById(R.id.playerProgCastTxt);
		mMainContainer = findViewById(R.id.playerActivityContainer);
		mPlayerFragment = (AdVideoPlayerFragment) getFragmentManager().findFragmentById(R.id.adVideoPlayerFragment);


		/** Checking the screen size to configure the GUI */
		mRelatedContentList = findViewById(R.id.playerRelatedProgramsHlist);
		if (Toolbox.isDeviceTablet(this)) {
			Log.d(TAG, "Device has large screen, using related programs hlist");
			mRelatedContentList.setVisibility(View.VISIBLE);
		} else {
			Log.d(TAG, "Device has small screen, removing related programs hlist");
			mMainContainer.removeView(mRelatedContentList);
			mRelatedContentList = null;
		}

		// The layout background of the container must be a plain ColorDrawable, or this cast
		// throws. The colour is kept so setNormalMode can restore it after full screen.
		mContainerBackgroundColor = ((ColorDrawable) mMainContainer.getBackground()).getColor();
		Log.d(TAG, "Original container background color: " + Integer.toHexString(mContainerBackgroundColor));


		/** Setting the full screen button listener*/
		mPlayerFragment.setFullScreenButtonListener(new AdVideoPlayerFragment.IFullScreenButtonListener() {

			@Override
			public void onButtonClick(boolean isCurrentlyFullScreen) {
				if (isCurrentlyFullScreen) {
					// From the button, normal mode keeps the button visible so the user can switch
					// back.
					setNormalMode(true);
				} else {
					setFullScreenMode();
				}
			}
		});

		
		ClicBlueApp app = ClicBlueApp.fromContext(this);		
		// Configure Cast device discovery
		mMediaRouteSelector = new MediaRouteSelector.Builder()
				.addControlCategory(CastMediaControlIntent.categoryForCast("CC1AD845"))				
				.build();

		mTopBar.setMediaRouteSelector(mMediaRouteSelector);

		mMediaRouter = MediaRouter.getInstance(getApplicationContext());
		mMediaRouterCallback = new PlayerMediaRouterCallback();
		
		mTopBar.setChromeCastController(app.getChromecast());
		
		/** Get the information about the video to be played */
		reconfigurePlayer(getIntent());

		/** Check the orientation of the device and auto set the full screen mode if needed */
		checkOrientation(getResources().getConfiguration());

		Log.d(TAG, "Created. Player URI set to " + mVideoUrl);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent. New intent received, reconfiguring");
		reconfigurePlayer(intent);
	}

	/** Configures the player GUI to play new video content.
	 * 
	 * @param intent Intent carrying the ID of the content to be played.
	 */
	private void reconfigurePlayer(Intent intent) {

		// Clear current values
		mCurrentContentType = null;
		// Type, ID and seek are reset first, so an intent with none of the known extras leaves no
		// content selected.
		mCurrentContentId = -1;
		mSeekToMs = -1;

		/** Get the information about the video to be played */
		Bundle extras = intent.getExtras();
		Log.d(TAG, "Extras: " + extras);
		if (extras != null) {
			if (extras.containsKey(EXTRA_CHANNEL_ID)) {
				long channelId =  extras.getLong(EXTRA_CHANNEL_ID);
				configureForChannelId(channelId);
			} else if (extras.containsKey(EXTRA_CATCHUP_EVENT_ID)) {
				long eventId = extras.getLong(EXTRA_CATCHUP_EVENT_ID);
				// The seek extra is in milliseconds and must have been stored as an Integer. It
				// reads -1 when absent.
				int seekTo = extras.getInt(EXTRA_EXTRA_ARG,-1);
				configureForEventId(eventId, seekTo);
			} else if (extras.containsKey(EXTRA_VOD_CONTENT_ID)) {
				long vodId = extras.getLong(EXTRA_VOD_CONTENT_ID);
				configureForVodId(vodId);
			} else {
				Log.w(TAG, "No video content ID provided");
			}
		} else {
			Log.e(TAG, "Null extras");
		}
	}


	@Override
	protected void onResume() {
		super.onResume();

		// Start playback after playing ads if configured. Content not found in the DB has no type
		// and gets the no-video message of the default case.
		switch (mCurrentContentType != null ? mCurrentContentType : ContentType.VOD_CONTENT) {
		case CATCHUP_EVENT:
			configureVastAdsSupport(mCurrentContentId);
			break;
		// No break here, so a live channel sets up overlay ads and then also runs the default
		// playback steps below. Catchup events break instead, because their playback is driven by
		// the VAST ads controller.
		case LIVE_CHANNEL:
			configureOverlayAdsSupport(mCurrentContentId);
		default:
			if (mVideoUrl != null) {
				// Request data is appended to the stream URL. The same string is kept so a Cast
				// route selected later plays it.
				String reqData = ServerApi.buildAESDRMRequestData(mCurrentContentType, mCurrentContentId, this);
				mPlayerFragment.setVideoContentUrl(mVideoUrl.concat(reqData));
				mChromeCastURL = mVideoUrl.concat(reqData);
				
				// The app-wide current info gets the URL without the request data.
				saveCurrentInfo(mVideoUrl);

				mPlayerFragment.enableVideoControls();
				mPlayerFragment.start(true);
				Log.d(TAG, "Video view started");
			} else {
				Log.e(TAG, "Null video URL");
				showErrorMessage(R.string.err_novideourl);
			}

			break;			

		
		}


		/** If the current stat is defined, set the start date */
		if (mCurrentStat != null) {
			// The view start is stamped on every resume that still has a stat.
			Date now = new Date();			
			mCurrentStat.setViewStart(now);

			Log.d(TAG, "Current stat " + mCurrentStat.getClass().getSimpleName() + " start time set to: " + now);
		}
		
		
		
		
		// Start media router discovery
		
		Log.d(TAG, "mMediaRouter.addCallback");
		// onStart registers the same callback. onPause and onStop both remove it.
		mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback,
				MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
		// The route count may already be positive from earlier instances, so the button is shown
		// without waiting for a new route.
		if (mRouteCount > 0) {
			mTopBar.setMediaRouteButtonVisibility(View.VISIBLE);
		}
		
		
		
		
		// Home key pressed: Logout
				
		IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);    	
    	// The receiver is registered in onResume and unregistered in onStop.
    	registerReceiver(homePressReceiver, homeFilter);

	}

	
	
	/** Home key pressed receiver */
    final String SYSTEM_DIALOG_REASON_KEY = "reason";
    final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

	private final BroadcastReceiver homePressReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
	        String action = intent.getAction();
	        
	        // ACTION_CLOSE_SYSTEM_DIALOGS is also sent for other reasons, so the reason extra is
	        // checked below.
	        if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
	        	
	            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
	            
	            if (reason != null) {
	            	
	                // Only the home key reason triggers logout, and only while a session key
	                // exists.
	                if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
	                	
	                	Log.e(TAG, "Se pulsa home");
	                	
	        			ClicBlueApp app = ClicBlueApp.fromContext(PlayerActivity.this);
	        			
	        			// If there is session created
	        			if (app.getSessionData().getSessionKey() != null) {
		        			Log.d(TAG, "Close session pressed, launching logout task");
		        			// Launch the log out async task

		        			new LogoutExitAsyncTask(PlayerActivity.this).execute();
	        			
	        			}		        			
	        			
	                }
	            }
	        }			
		}
	};	
	
	
	@Override
	protected void onPause() {

		// Stop the player when turning the screen off.
		Log.d(TAG, "onPause. Stopping video view player and ads");
		int offset = mPlayerFragment.stop();

		if (mOverlayAdsController != null) {
			mOverlayAdsController.stop();
			mOverlayAdsController = null;
		}

		if  (mVastAdsController != null) {
			mVastAdReceiver.stop();
			mVastAdsController.stopPlayer();
			mVastAdsController = null;
		}

		// Only a positive stop offset is written into the session's current program, so a later
		// resume can seek back to it.
		if (offset > 0) {
			ContentInfo progInfo = ClicBlueApp.fromContext(this).getSessionData().getCurrentProgram();
			if (progInfo != null) {
				progInfo.offsetMs = offset;
				Log.d(TAG, "onPause. Program info offset set to " + offset);
			}
		}


		/** If there is a current stat, set the end view date */
		if (mCurrentStat != null) {
			Date now = new Date();
			mCurrentStat.setViewEnd(now);

			Log.d(TAG, "Current stat " + mCurrentStat.getClass().getSimpleName() + " end time set to: " + now);
			ClicBlueApp.fromContext(this).getAudienceStatsManager().addStat((BaseDbjo) mCurrentStat);
			// A new stat for the viewing that starts on the next resume
			mCurrentStat = StatDbjoMapper.fromStat(mCurrentStat);
		}

		super.onPause();
		
		
		
		
		// Removing the callback stops route discovery while the activity is paused.
		mMediaRouter.removeCallback(mMediaRouterCallback);
		
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback,
				MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);

		Log.d(TAG, "mRouteCount=" + mRouteCount);
		if (mRouteCount > 0) {
			mTopBar.setMediaRouteButtonVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStop() {
		mMediaRouter.removeCallback(mMediaRouterCallback);
		
		unregisterReceiver(homePressReceiver);
		
		super.onStop();
	}
	
	@Override
	 protected void onDestroy()
	 {
	  //Remove any delayed runnables
	  mHandler.removeCallbacks(mUpdateCurrentEventRunnable);
	  super.onDestroy();
	 }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "Device configuration changed");

		checkOrientation(newConfig);
	}



	/** Checks the current orientation and turns the full screen mode if needed.
	 * 
	 */
	private void checkOrientation (Configuration config) {
		// Landscape always forces full screen. Any other orientation returns to normal mode with
		// the full screen button hidden.
		if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.d(TAG, "Device orientation is landscape, showing player fullscreen");
			setFullScreenMode();
		} else {
			Log.d(TAG, "Device orientation is portrait, showing normal mode");
			setNormalMode(false);
		}
	}

	/** Turns the full screen mode. */
	private void setFullScreenMode() {
		// Hiding the notification bar
		Window win = getWindow();
		win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		win.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		// Hiding all views but the player view
		int childCount = mMainContainer.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View v = mMainContainer.getChildAt(i);

			// The player's own container is excluded, so the full screen and normal loops only
			// touch the surrounding views.
			if (!mPlayerFragment.isContainerView(v)) {
				v.setVisibility(View.GONE);
			}
		}

		// Setting the container and player view fullscreen mode
		mPlayerFragment.setFullScreenMode(true);
		mPlayerFragment.showFullScreenButton();     

		// The full screen background is black. setNormalMode restores the colour saved in
		// onCreate.
		mMainContainer.setBackgroundColor(getResources().getColor(R.color.clicblue_black));

		Log.d(TAG, "Player full screen mode set");
	}

	/** Turns the player to normal mode.
	 * @param showFullscreenButton Shows the full screen button if true not false.
	 */
	private void setNormalMode(boolean showFullscreenButton) {

		// Showing the notification bar
		Window win = getWindow();
		win.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		win.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Showing all views but the player view
		int childCount = mMainContainer.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View v = mMainContainer.getChildAt(i);

			if (!mPlayerFragment.isContainerView(v)) {
				v.setVisibility(View.VISIBLE);
			}
		}

		// Setting the container and player view normal mode
		mPlayerFragment.setFullScreenMode(false);

		mMainContainer.setBackgroundColor(mContainerBackgroundColor);

		// Updating view content info
		if (mVideoInfo != null) {
			// The info is applied again after every container child was made visible. This hides
			// once more the items whose value is empty.
			setVideoInfo(mVideoInfo);
		}

		if (showFullscreenButton) {
			mPlayerFragment.showFullScreenButton();
		} else {
			mPlayerFragment.hideFullScreenButton();
		}

		Log.d(TAG, "Player normal mode set");
	}

	/** Sets the information of the player video passed as argument.
	 * @param vInfo Description of the content currently playing.
	 * */

	private void setVideoInfo(ContentInfo vInfo) {
		ClicBlueApp app = ClicBlueApp.fromContext(getApplication());

		mVideoInfo = vInfo;

		// A null title leaves the previous title text in place.
		if (vInfo.title != null) {
			mTitleTxt.setText(vInfo.title);
		}

		setVideoInfoItem(vInfo.genre, mGenreLabel, mGenreTxt);
		setVideoInfoItem(vInfo.duration, mDurationLabel, mDurationTxt);
		setVideoInfoItem(vInfo.showing, mShowingLabel, mShowingTxt);
		setVideoInfoItem(vInfo.synopsis, mDescriptionLabel, mDescriptionTxt);
		setVideoInfoItem(vInfo.cast, mCastLabel, mCastTxt);

		if (!TextUtils.isEmpty(vInfo.channelLogoPath)) {
			mChannelImg.setVisibility(View.VISIBLE);
			app.getImageManager().setOrLoadAsyncImage(vInfo.channelLogoPath, mChannelImg, true);
		} else {
			mChannelImg.setVisibility(View.GONE);
		}

		/** Set the video content info in the session data */
		app.getSessionData().setCurrentProgram(vInfo);
	}

	/** Sets the content of the text view as well as showing/hiding it and its label from the GUI.
	 * @param content Content to be set. Views hidden if is empty or null.
	 * @param labelView Label view of the content.
	 * @param contentView Text view to set the content.
	 */
	private void setVideoInfoItem(String content, TextView labelView, TextView contentView) {
		// Null and empty strings both hide the label and the text.
		if (TextUtils.isEmpty(content)) {
			labelView.setVisibility(View.GONE);
			contentView.setVisibility(View.GONE);
		} else {
			labelView.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.VISIBLE);
			contentView.setText(content);
		}
	}

	/** Configures the player for the live channel with the given ID, reading its data from the DB. */
	private void configureForChannelId (long channelId) { 

		Log.d(TAG, "Configuring player activity for channel " + channelId);

		GenreDbjo gen;

		ChannelDbjo ch = DbManager.getChannelTable(this).queryById(channelId);
		mTopBar.setBarTitleStringId(R.string.player_title_live);
		mScrollCenterPos = SCROLL_CENTER_OTHER_POS;

		if (ch != null) {
			mVideoUrl = ch.getUrl();
			mCurrentContentId = channelId;
			mCurrentContentType =  ContentType.LIVE_CHANNEL;
			mCurrentStat = StatDbjoMapper.fromChannel(ch);

			gen = getGenre(ch.getIdGenre().intValue());
			if (gen != null) {
				Cursor currEvCur = DbManager.getEventTable(this).queryCurrentByChannels(new long [] {channelId});
				if (currEvCur != null && currEvCur.moveToFirst()) {
					EventDbjo currentEvent = new EventDbjo (currEvCur);
					Log.d(TAG, "Current event for channel " + channelId + ": " + currentEvent);
					// For live channels mSeekToMs is still -1 from reconfigurePlayer, so no seek
					// is requested.
					setEventVideoInfo(currentEvent, ch, gen, mSeekToMs);

					// Update the current event when it expires
					Date eventEndDate = currentEvent.getEnd();
					currentEvent.close();

					if (eventEndDate != null) {
						// Delay until the current event ends, plus a one-second margin so the next
						// query no longer returns the event that just ended. For example, an event
						// ending 90 s from now gives 90000 + 1000 = 91000 ms. An end date already
						// in the past gives a negative delay, which Handler treats as due at once.
						long updateDeltaMs = eventEndDate.getTime() - new Date().getTime() + CURRENT_EVENT_UPDATE_EXTRA_DELAY_MS;
						Log.d(TAG, "Will update the current event in " + updateDeltaMs + " ms");
						mHandler.postDelayed(mUpdateCurrentEventRunnable, updateDeltaMs);
					} else {
						Log.w(TAG, "No event end date");
					}

				} else {
					if (currEvCur != null) {
						currEvCur.close();
					}

					Log.w(TAG, "No current event found for channel " + channelId);
					// Without a current event, the channel name stands in as the title with only
					// genre, URL and logo.
					setVideoInfo(new ContentInfo(mCurrentContentType, mCurrentContentId,
							ch.getChannelName(), gen.getDsGenre(), null, null, null, null, mVideoUrl,
							ch.getLogoFilePath()));
				}

				gen.close();
			} else {
				Log.e(TAG, "No genre found with ID " + ch.getIdGenre());
			}

			// Channel type selects which channels are listed, and the current channel is marked
			// active for centering and zapping.
			mRelatedContentAdapter = new TvChannelsAdapter(ch.getChannelType().intValue(), TvChannelsAdapter.ALL, this, getLoaderManager());
			mRelatedContentAdapter.setActiveItemId(channelId);
			mRelatedContentAdapter.setOnLoadFinishedListener(this);
			
			if (mRelatedContentList != null) {
				mRelatedContentList.setAdapter(mRelatedContentAdapter);
				mRelatedContentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						Log.d(TAG, "Clicked on channel with ID " + id + ", opening new player");
						// A click passes offset 0 with the clicked row ID, so the ID is used
						// directly.
						zapToLiveChannelWithAdSupport(0, id);
					}
				});
			}
			mPlayerFragment.setSwipeListener(new OnSwipeTouchListener(this)
			{
				@Override
				public void onSwipeRight() {
					Log.d(TAG, "Swiped right, zapping to previous channel");
					// A right swipe goes to the previous item (-1) and a left swipe goes to the
					// next (+1). Catchup swipes use the same mapping.
					zapToLiveChannelWithAdSupport(-1, 0);
				}

				@Override
				public void onSwipeLeft() {
					Log.d(TAG, "Swiped left, zapping to next channel");
					zapToLiveChannelWithAdSupport(1, 0);
				}
			});

			ch.close();
			Log.d(TAG, "Configured channel video URL " + mVideoUrl);
		} else {
			Log.e(TAG, "No channel found for ID " + channelId);
		}

		return;
	}

	private void setEventVideoInfo(EventDbjo ev, ChannelDbjo ch, GenreDbjo gen, int offset) {
		DateFormat df = DateFormat.getDateTimeInstance();

		// Duration is computed in seconds and formatted as hours:minutes. For example, 5400 s
		// gives "01:30" and 7260 s gives "02:01". Leftover seconds are dropped.
		long evDurationSecs = (ev.getEnd().getTime() - ev.getInit().getTime()) / 1000;
		String desc = ev.getLongDescription();
		if (TextUtils.isEmpty(desc)) {
			desc = ev.getShortDescription();
		}

		setVideoInfo(new ContentInfo(mCurrentContentType, mCurrentContentId,
				ev.getTitle(), gen.getDsGenre(), String.format("%02d:%02d", evDurationSecs / 3600,(evDurationSecs % 3600) / 60), 
				df.format(ev.getInit()), desc, null, mVideoUrl, ch != null ? ch.getLogoFilePath() : null, offset));
	}

	private void configureForEventId (long evId, int seekTo) {
		EventDbjo ev = DbManager.getEventTable(this).queryById(evId);
		mTopBar.setBarTitleStringId(R.string.player_title_catchup);
		mScrollCenterPos = SCROLL_CENTER_OTHER_POS;


		if (ev != null) {
			mVideoUrl = ev.getCatchupURL();
			mCurrentContentId = evId;
			mSeekToMs = seekTo;
			mCurrentContentType = ContentType.CATCHUP_EVENT;
			mCurrentStat = StatDbjoMapper.fromEvent(ev);

			// Configuring player GUI data
			GenreDbjo gen = getGenre(ev.getIdGenre().intValue());
			if (gen != null) {
				ChannelDbjo ch = DbManager.getChannelTable(this).queryById(ev.getIdChannel());
				setEventVideoInfo(ev, ch, gen, mSeekToMs);

				if (ch != null) {
					ch.close();
				} else {
					Log.w(TAG, "WARNING: No associated channel found with ID " + ev.getIdChannel() + " of event " + evId);
				}

				// Setting the related content adapter
				mRelatedContentAdapter = new CatchUpEventsOfChannelAdapter(ev.getIdChannel(), ev.getInit(), this, getLoaderManager());
				mRelatedContentAdapter.setActiveItemId(evId);
				mRelatedContentAdapter.setOnLoadFinishedListener(this);
				
				if (mRelatedContentList != null) {
					mRelatedContentList.setAdapter(mRelatedContentAdapter);
					mRelatedContentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							Log.d(TAG, "Clicked on event with ID " + id + ", opening new player");
							finish();
							openVideoPlayer(ContentType.CATCHUP_EVENT, id, PlayerActivity.this);
						}
					});
				}
				
				gen.close();
			} else {
				Log.e(TAG, "ERROR: No genre found with ID " + ev.getIdGenre());
			}
			
			ev.close();
			// The swipe listener is set even when the genre lookup failed.
			mPlayerFragment.setSwipeListener(new OnSwipeTouchListener(this)
			{
				@Override
				public void onSwipeRight() {
					Log.d(TAG, "Swiped right, zapping to previous event");
					zapToNextContent(-1, false);
				}

				@Override
				public void onSwipeLeft() {
					Log.d(TAG, "Swiped left, zapping to next event");
					zapToNextContent(1, false);
				}
			});
			Log.d(TAG, "Configured event video URL " + mVideoUrl + ", seek to " + mSeekToMs);
		} else {
			Log.e(TAG, "No event found with ID " + evId);
		}

		return;
	}

	private void configureForVodId(long id) {
		VodDbjo vod = DbManager.getVodTable(this).queryFullVod(id);
		mTopBar.setBarTitleStringId(R.string.player_title_vod);
		mScrollCenterPos = SCROLL_CENTER_VOD_POS;


		if (vod != null) {
			// Among the VOD's videos, the URL is picked using the user's language.
			mVideoUrl = vod.getBestVideoUrl(Toolbox.getUserLanguage(getApplication()));
			mCurrentContentId = id;
			mCurrentContentType = ContentType.VOD_CONTENT;
			// VOD playback records no viewing stat.
			mCurrentStat = null; // No VOD stats

			String desc = vod.getLongDescription();
			if (TextUtils.isEmpty(desc)) {
				desc = vod.getShortDescription();
			}

			// Getting the first category associated to the VOD.
			List<VodCategoryDbjo> vodCategoryList = vod.getCategories();
			VodCategoryDbjo vodCategory;
			if (vodCategoryList.isEmpty()) {
				vodCategory = null;
			} else {
				vodCategory = vodCategoryList.get(0);
			}

			// Configuring player GUI data
			CategoryDbjo cat;
			if (vodCategory != null) {
				cat = getCategory(vodCategory.getIdCategory());
			} else {
				cat = null;
			}

			if (cat != null) {
				setVideoInfo(new ContentInfo(mCurrentContentType, mCurrentContentId,
						vod.getTitle(), cat.getCategoryName(), vod.getDuration(), null, desc, vod.getCast(), mVideoUrl, null));

				// Setting the related content adapter
				mRelatedContentAdapter = new VodContentsOfCategoryAdapter(cat, this, getLoaderManager(), false);
				mRelatedContentAdapter.setActiveItemId(id);
				mRelatedContentAdapter.setOnLoadFinishedListener(this);

				if (mRelatedContentList != null) {
					mRelatedContentList.setAdapter(mRelatedContentAdapter);
					mRelatedContentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							Log.d(TAG, "Clicked on VOD with ID " + id + ", opening new player");
							// A VOD click opens the buy dialog rather than a new player.
							VodBuyDialog.newInstance(id).show(getFragmentManager().beginTransaction(), null);
						}
					});
					mRelatedContentList.getLayoutParams().height = (int) getResources().getDimension(R.dimen.vod_event_height);
				}
				
				cat.close();
			} else {
				Log.e(TAG, "No category found. Category list size: " + vodCategoryList.size());
			}

			// Disabling the swipe listener
			mPlayerFragment.setSwipeListener(null);
			
			vod.close();
			Log.d(TAG, "Configured VOD video URL " + mVideoUrl);
		} else {
			Log.e(TAG, "No VOD found with ID " + id);
		}

		return;
	}

	/** Returns the database representation of the genre identified by its ID.
	 * @param genreId The genre identifier as stored in the database.
	 * @return The genre database representation or null if nothing found in the database. 
	 */
	private GenreDbjo getGenre (long genreId) {
		// The app's genre cache is tried first, and the database only on a cache miss. Null means
		// neither has it.
		GenreDbjo res = ClicBlueApp.fromContext(this).getDataManager().getGenreCache().getDbjo(genreId);
		if (res == null) {
			res = DbManager.getGenreTable(this).queryById(genreId);
		}
		return res;
	}

	/** Returns the database representation of the category identified by its ID.
	 * @param catId The category identifier as stored in the database.
	 * @return The category database representation or null if nothing found in the database. 
	 */
	private CategoryDbjo getCategory (long catId) {
		// The app's category cache is tried first, and the database only on a cache miss.
		CategoryDbjo res = ClicBlueApp.fromContext(this).getDataManager().getCategoryCache().getDbjo(catId);
		if (res == null) {
			res = DbManager.getCategoryTable(this).queryById(catId);
		}
		return res;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// Scrolling needs the visible list, the adapter and an active item found in the loaded
		// cursor.
		if (!mIsRelatedListScrolled && mRelatedContentList != null) {
			// Moving the related items list to the center
			if (mRelatedContentAdapter != null) {
				int currentItemPos = mRelatedContentAdapter.getActiveItemPosition();

				if (currentItemPos >= 0) {
					int scrollOffset;
					// This scroll puts the active item at list position mScrollCenterPos. With
					// center 2 and the item at 7, the selection is 5, so the item shows third.
					// With the item at 1, the selection is 0 and the list starts at its head.
					if (currentItemPos >= mScrollCenterPos) {
						scrollOffset = - mScrollCenterPos;
					} else {
						scrollOffset = -currentItemPos;
					}

					Log.d(TAG, "Setting related content list to position " + currentItemPos + ", offset " + scrollOffset);
					mRelatedContentList.setSelection(currentItemPos + scrollOffset);
					// Set only after a successful scroll, so later cursor reloads do not move a
					// list the user has already scrolled. Nothing in this class clears it again.
					mIsRelatedListScrolled = true;
				} else {
					Log.w(TAG, "Coulnd't get selected item position. Count: " + mRelatedContentAdapter.getCount());
				}
			} else {
				Log.e(TAG, "ERROR: No adapter created");
			}
		}
	}

	/** Plays the program in the next offset position of the related programs list.
	 * @param positionOffset Offset in the related programs list to find the next program.
	 *                       A negative offset plays the previous item. A positive indicates the next item.
	 *                       A zero value replays the same item.
	 * @param isChannel Show the specific error message corresponding to the content type.
	 *                If false (ie. for vod or event), the event error message is shown.
	 */
	private void zapToNextContent(int positionOffset, boolean isChannel) {

		// Looking for the next item index in the list
		long nextItemId = -1;
		// A positive offset scans from the end of the list and a non-positive one from the start.
		// Either scan stops at the first row whose ID matches the current content.
		boolean searchBackwards = positionOffset > 0;
		// No related list (its genre was not found) leaves nothing to zap to
		int numItems = (mRelatedContentAdapter != null) ? mRelatedContentAdapter.getCount() : 0;

		int pos = searchBackwards ?  numItems - 1 : 0;

		while (searchBackwards ? pos >= 0 : pos < numItems) { 
			if (mRelatedContentAdapter.getItemId(pos) == mCurrentContentId) { // Next item located. 
				// The target wraps around at both ends. With 5 items, offset +1 from position 4
				// gives position 0, and offset -1 from position 0 gives position 4. Only offsets
				// of magnitude 1 are passed, so a single wrap is enough.
				int newPos = pos + positionOffset;
				if (newPos < 0) {
					Log.d(TAG, "Zapping lower list limit found, returning the last (pos: " + pos + ", offset: " + positionOffset + ")");
					newPos = numItems - 1;
				} else if (newPos >= numItems) {
					Log.d(TAG, "Zapping upper list limit found, returning the first (pos: " + pos + ", offset: " + positionOffset + ")");
					newPos = 0;
				} else {
					Log.d(TAG, "Next item is at pos: " + pos + ", offset: " + positionOffset);
				}
				nextItemId = mRelatedContentAdapter.getItemId(newPos);
				break;
			} else if (searchBackwards) {
				pos--;
			} else  {
				pos++;
			}
		}

		// nextItemId stays -1 when the list is empty or the current ID is not in it. A row whose
		// ID is negative is treated the same way.
		if (nextItemId >= 0) {
			finish();
			Log.d(TAG, "Opening player to next " + mCurrentContentType + ": " + nextItemId);

			openVideoPlayer(mCurrentContentType, nextItemId, PlayerActivity.this);
		} else {
			Log.e(TAG, "ERROR: no next item could be retrieved. Current: " + mCurrentContentId + ", offset: " + positionOffset + ", isChannel: " + isChannel);

			// isChannel only chooses the error text. The zap logic is the same.
			if (isChannel) {
				showErrorMessage(R.string.err_nonextchannel);
			} else {
				showErrorMessage(R.string.err_nonextevent);
			}
		}
	}

	/** Configure the GUI and listeners to deal with VAST ads.
	 * 
	 * @param evId ID of the catchup event to be played.
	 */
	private void configureVastAdsSupport(long evId) {
		EventDbjo ev = DbManager.getEventTable(this).queryById(evId);

		if (ev != null) {
			Log.d(TAG, "Configuring VAST ads support");
			AdVideoPlayer adPlayer = new AdVideoPlayer(mPlayerFragment);

			// DRM request data here is built from the event's channel ID, not from the event ID
			// used in the default path of onResume.
			String reqData = ServerApi.buildAESDRMRequestData(mCurrentContentType, ev.getIdChannel(),this);
			// Duration is passed in whole seconds. A positive seek is converted from ms to
			// seconds, for example 90500 becomes 90. A value of -1 (no seek) or 0 is passed
			// unchanged.
			adPlayer.setMainVideo(ev.getCatchupURL().concat(reqData),
					(int)((ev.getEnd().getTime() - ev.getInit().getTime()) / 1000), mSeekToMs > 0 ? mSeekToMs / 1000 : mSeekToMs);
			
			// The cast URL carries the request data, while saveCurrentInfo below gets the bare
			// catchup URL.
			mChromeCastURL = ev.getCatchupURL().concat(reqData); 
			
			saveCurrentInfo(ev.getCatchupURL());

			mVastAdsController = new VastAdsController(adPlayer);

			Log.d(TAG, "Launching VAST ads receiver");
			mVastAdReceiver = new VastAdReceiver(this, evId, mVastAdsController);
			mVastAdReceiver.start();

			ev.close();
		} else {
			Log.e(TAG, "ERROR: event " + evId + " not found while configuring VAST ads");
		}
	}

	/** Configure the GUI and listeners to deal with a channel streaming along with overlay ads.
	 */
	private void configureOverlayAdsSupport(long channelId) {
		Log.d(TAG, "Configuring overlay ads support");
		// A new overlay controller is created on every resume. onPause stops it and drops the
		// reference.
		mOverlayAdsController = new OverlayAdsController(mPlayerFragment).setTargetChannelId(channelId);
		mOverlayAdsController.start();
	}

	/** Resume playing the activity after closing the interstitial ad. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is taken as the interstitial ad result. Only RESULT_OK goes on to the zap
		// target saved by zapToLiveChannelWithAdSupport.
		if (requestCode == InterstitialAdActivity.ACTIVITY_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				Log.d(TAG, "Interstitial ad activity returned OK, moving on to next channel");
				changeToLiveChannel(mZapPosOffset, mZapNextChannelId);
			} else {
				Log.w(TAG, "WARNING: Received result " + resultCode + " from InterstitialAdActivity");
			}
		} else {
			Log.d(TAG, "Received activity result for unknown request code " + requestCode + ", result: " + resultCode);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/** Opens an interstitial ad when needed before zapping to another channel.
	 * @param positionOffset If 0, zaps to the channel with the specific ID.
	 *                       Otherwise, an offset in the position in the related content adapter.
	 * @param id ID of the channel to be zapped.
	 */
	public void zapToLiveChannelWithAdSupport (int positionOffset, long id) {
		// When an interstitial is due, the zap is deferred until the ad activity returns.
		if (InterstitialAdManager.isNextInterstitialAd(this)) {
			Log.d(TAG, "Interstitial ad time, opening interstitial activity");
			InterstitialAdActivity.openInterstitialAd(this);

			// Saving the zapping target to be used after playing the Ad.
			mZapPosOffset = positionOffset;
			mZapNextChannelId = id;
		} else {
			Log.d(TAG, "No interstital programmed, changing to pos " + positionOffset + ", id " + id);
			changeToLiveChannel(positionOffset, id);
		}
	}

	/** Zaps directly to the channel with the ID provided or to the next
	 * channel by scrolling the related channels adapter.
	 * 
	 * @see #zapToLiveChannelWithAdSupport(int, long)
	 */
	private void changeToLiveChannel(int positionOffset, long id) {
		// Offset 0 means zap to the given ID, as item clicks do. A non-zero offset moves through
		// the related list, as swipes do.
		if (positionOffset == 0) {
			// finish() comes before the new player is opened, so this instance does not stay on
			// the back stack.
			finish();
			openVideoPlayer(ContentType.LIVE_CHANNEL, id, PlayerActivity.this);
		} else {
			zapToNextContent(positionOffset, true);
		}
	}

	/**
	 * Displays a toast error message in the screen.
	 * @param stringId ID of the string containing the message.
	 */
	public void showErrorMessage(int stringId) {
		showErrorMessage(stringId, Toast.LENGTH_LONG);
	}

	/**
	 * Displays a toast error message in the screen.
	 * @param stringId ID of the string containing the message.
	 * @param msgToastLength Length of the message according to the Toast length constants.
	 */
	public void showErrorMessage(int stringId, int msgToastLength) {
		// The application context is used so the toast does not keep this activity referenced.
		Toast.makeText(getApplicationContext(), stringId, msgToastLength).show();
	}

	/**
	 * The URL and the current mVideoInfo are stored in the app-wide current info.
	 */
	public void saveCurrentInfo(String url) {   		
		ClicBlueApp app = ClicBlueApp.fromContext(this);
		CurrentInfo info = app.getCurrentInfo();
		info.setCurrentDeviceVideoUrl(url);			
		info.setDeviceContentInfo(mVideoInfo);		
	}



	/** Data storage class storing the program description and other short descriptions,
	 * corresponding to a content currently being played.*/
	public static class ContentInfo {

		/** The content type currently  playing. */
		public final ContentType type;

		/** The content ID currently playing. */
		public final long id;

		/** Content title. */
		public final String title;

		/** Content genre. */
		public final String genre;

		/** Content duration. */
		public final String duration;

		/** Content start time. */
		public final String showing;

		/** Content synopsis or description. */
		public final String synopsis;

		/** Actors or talents of the content. */
		public final String cast;

		/** Logo path of the channel currently displaying the content. May be null. */
		public final String channelLogoPath;
		
		/** Video content URL */
		public final String url;

		/** Offset to seek the content defined in the media format. */
		public int offsetMs;

		/**
		 * Const.
		 * 
		 * @param ty
		 *            Content type.
		 * @param i
		 *            Content ID.
		 * @param t
		 *            Content title.
		 * @param g
		 *            Content genre.
		 * @param d
		 *            Content duration.
		 * @param sh
		 *            Content start time.
		 * @param syn
		 *            Content synopsis or description.
		 * @param c
		 *            Actors or talents of the content.
		 * @param um
		 *            Video content URL.*
		 * @param chPath
		 *            Logo path of the channel currently displaying the content.
		 *            May be null.
		 */
		public ContentInfo(ContentType ty, long i, String t, String g, String d,
				String sh, String syn, String c, String um, String chPath){
			type = ty;
			id = i;
			title = t;
			genre = g;
			duration = d;
			showing = sh;
			synopsis = syn;
			cast = c;
			url = um;
			// -1 means no seek offset. The 11-argument constructor overrides it.
			offsetMs = -1;
			channelLogoPath = chPath;
		}

		/**
		 * Const.
		 * 
		 * @param ty
		 *            Content type.
		 * @param i
		 *            Content ID.
		 * @param t
		 *            Content title.
		 * @param g
		 *            Content genre.
		 * @param d
		 *            Content duration.
		 * @param sh
		 *            Content start time.
		 * @param syn
		 *            Content synopsis or description.
		 * @param c
		 *            Actors or talents of the content.
		 * @param um
		 *            Video content URL.*
		 * @param chPath
		 *            Logo path of the channel currently displaying the content.
		 *            May be null.
		 * @param off
		 *            Offset seek time.
		 */
		public ContentInfo(ContentType ty, long i, String t, String g, String d,
				String sh, String syn, String c, String um, String chPath, int off) {
			this(ty, i, t, g, d, sh, syn, c, um, chPath);
			offsetMs = off;
		}
	}

	/** Enumerator defining the different types of contents that can be played by {@link PlayerActivity}.
	 */
	public enum ContentType {
		LIVE_CHANNEL,
		VOD_CONTENT,
		CATCHUP_EVENT
	}
	

	/** Tracks the available Cast routes and sends the current content to the selected device. */
	private class PlayerMediaRouterCallback extends MediaRouter.Callback {
		@Override
		public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            Log.e(TAG, "onRouteAdded");           
            
            // The route button is shown when the first route appears and hidden when the last one
            // goes.
            mRouteCount++;
            if (mRouteCount == 1) {
                mTopBar.setMediaRouteButtonVisibility(View.VISIBLE);
            }		
		}

		@Override
		public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            Log.e(TAG, "onRouteRemoved");
            
            mRouteCount--;
            if (mRouteCount == 0) {
                mTopBar.setMediaRouteButtonVisibility(View.GONE);
            }		
		}

		@Override
		public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
            Log.e(TAG, "onRouteSelected");           
            // The Cast device is read from the selected route's extras before connecting.
            mSelectedDevice = CastDevice.getFromBundle(info.getExtras());
            chromecast = ClicBlueApp.fromContext(PlayerActivity.this).getChromecast();
            chromecast.connect(getApplicationContext(), mSelectedDevice);
            Log.e(TAG, "mChromeCastURL: " + mChromeCastURL);
            mTopBar.setChromeCastController(chromecast);
            
            // This sends the URL prepared in onResume or configureVastAdsSupport. It is null if no
            // playback has been set up yet.
            chromecast.setContent(mChromeCastURL,mVideoInfo);
            
	}
		

		@Override
		public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
            Log.e(TAG, "onRouteUnselected: info=" + info);
            chromecast = ClicBlueApp.fromContext(PlayerActivity.this).getChromecast();
            // Unselecting a route stops the media on the Cast player, if the receiver launched,
            // and forgets the device.
            if (chromecast.getPlayer() != null) {
                chromecast.getPlayer().stopMedia();
            }
            mSelectedDevice = null;
		}

		
	}

}
