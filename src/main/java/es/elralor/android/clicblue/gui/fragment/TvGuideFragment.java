/*
 * Shows a TV programme guide for one day at a time, over either the regular or the premium channel
 * set, and reacts to taps on its events. onCreateView picks a phone or tablet layout by whether a
 * video player view exists, builds the yesterday/today/tomorrow day buttons inside the fragment
 * (phone) or in the shared top bar (tablet, through configureTopBar), and loads channel data. Day
 * button clicks and the guide's now button go through configureNewGuideLimits. It turns a calendar
 * into a midnight-to-midnight range, may ask the data manager for more future events, stores the
 * range with setLimits and rebuilds the adapter in loadChannelsData. onResume and onPause start
 * and stop the tablet preview player, the banner carousel and the guide timer as a pair.
 */
package es.elralor.android.clicblue.gui.fragment;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.database.DataLoadingManager;
import es.elralor.android.clicblue.gui.BaseActivity;
import es.elralor.android.clicblue.gui.PlayerActivity;
import es.elralor.android.clicblue.gui.ad.BannerManager;
import es.elralor.android.clicblue.gui.custom.CustomVideoView;
import es.elralor.android.clicblue.gui.dialog.MessageDialog;
import es.elralor.android.clicblue.gui.fragment.tvguide.data.Program;
import es.elralor.android.clicblue.gui.fragment.tvguide.util.LoaderManagerObserver;
import es.elralor.android.clicblue.gui.fragment.tvguide.view.TvGuideView;
import es.elralor.android.clicblue.gui.fragment.tvguide.view.TvGuideViewListener;
import es.elralor.android.clicblue.gui.fragment.tvguide.view.adapter.DatabaseTvGuideAdapter;
import es.elralor.android.clicblue.gui.util.ButtonBarHelper;
import es.elralor.android.clicblue.gui.util.DefaultSessionTimeoutManager;
import es.elralor.android.clicblue.gui.util.MidBarHelper;
import es.elralor.android.clicblue.net.SimpleHttpGetAsyncTask;
import es.elralor.android.clicblue.net.SimpleHttpPostAsyncTask;
import es.elralor.android.clicblue.net.api.ServerApi;
import es.elralor.android.clicblue.util.Toolbox;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TvGuideFragment extends TabFragment implements ButtonBarHelper.OnButtonClickListener {
	private static final String TAG = TvGuideFragment.class.getSimpleName();

	/**
	 * Bundle key under which the TV/premium choice is saved and restored by the tab state methods.
	 */
	private static final String ARG_CHANNELS_SEL_NAME = "TvGuideFragment.channelsSelection";
	/**
	 * Values of m_iChannelsSelection. Its initial -1 means neither has been chosen, and data then
	 * loads as the non-premium set, since the adapter only tests for PREMIUM.
	 */
	private static final int TV = 0;
	private static final int PREMIUM = 1;

	/**
	 * Positions in the day button bar follow the order of TOP_BUTTON_NAMES_IDS. The middle one (1)
	 * starts selected and later carries the label of whatever day is shown.
	 */
	private static final int DEFAULT_TOP_BUTTON_POS = 1;
	private static final int[] TOP_BUTTON_NAMES_IDS = new int[] { R.string.topbar_yesterday, R.string.topbar_today, R.string.topbar_tomorrow };
	private static final int TOP_BUTTON_YESTERDAY_POS = 0;
	private static final int TOP_BUTTON_TODAY_POS = 1;
	private static final int TOP_BUTTON_TOMORROW_POS = 2;

	private final String [] m_topButtonNames = new String [TOP_BUTTON_NAMES_IDS.length];

	private Button m_tvButton = null;
	private Button m_premiumButton = null;
	private MidBarHelper mMidBarHelper = null;

	private TvGuideView mChannelGalleryView = null;
	private Runnable mBannerCarousel = null;
	private ImageView mBannerImage = null;

	private TextView mSchedTxt = null;
	private TextView mTitleTxt = null;
	private TextView mDescrTxt = null;

	private boolean mIsTabletLayout = false;

	private ButtonBarHelper mMidDaysBarHelper = null;

	/**
	 * Holds TV, PREMIUM or -1. It survives view recreation through
	 * onSaveTabState/onRestoreTabState and is reapplied near the end of onCreateView.
	 */
	private int m_iChannelsSelection = -1;

	private CustomVideoView mPlayerView = null;

	/**
	 * Start and end, in epoch milliseconds, of the day the guide shows. The initial 0 and
	 * Long.MAX_VALUE give the adapter an unbounded range until a day is chosen; after that the
	 * right limit is always left plus ONE_DAY_MILLIS.
	 */
	private long m_lLimitLeft = 0;
	private long m_lLimitRight = Long.MAX_VALUE;

	private DateFormat m_topButtonDateFormat = null;
	private DateFormat m_topButtonDateFormatDay = null;

	/**
	 * Allows 30 minutes (1,800,000 ms) of slack between the end of the shown day and the latest
	 * loaded event before future events are requested. ONE_DAY_MILLIS works out to 86,400,000.
	 */
	private static final long LOAD_FUTURE_EVENTS_THRESHOLD_MS = 30 * 60 * 1000;
	private static final long ONE_HOUR_MILLIS = 60 * 60 * 1000;
	private static final long ONE_DAY_MILLIS = 24 * ONE_HOUR_MILLIS;

	private DatabaseTvGuideAdapter m_adapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tvguide, container, false);

		mPlayerView = view.findViewById(R.id.guideVideoPlayer);
		// The player view only exists in the tablet layout, so its presence decides every later
		// layout branch in this fragment.
		mIsTabletLayout = (mPlayerView != null);
		mChannelGalleryView = view.findViewById(R.id.channelGalleryView);
		mBannerImage = view.findViewById(R.id.bannerImage);

		// Button labels are read once here and reused by both the phone bar setup below and
		// configureTopBar.
		for (int i = 0; i < m_topButtonNames.length; ++i)
			m_topButtonNames[i] = getResources().getString(TOP_BUTTON_NAMES_IDS[i]);

		if (!mIsTabletLayout) {
			Log.d(TAG, "Configuring phone layout");

		    ViewGroup topBarContainer = view.findViewById(R.id.secondBarContainer);
		    // In the phone layout the day buttons live in a bar inside the fragment rather than in
		    // the activity top bar. Its state is saved to mTopbarState so onResume can restore it.
		    mMidDaysBarHelper = new ButtonBarHelper((BaseActivity) getActivity(), inflater, topBarContainer, savedInstanceState)
		    	.resetTopBar().disableSettingsButton().disableActionOverflow().showTopButtons(true);
		    for (int pos = 0; pos < TOP_BUTTON_NAMES_IDS.length; ++pos) {
		    	mMidDaysBarHelper.configureTopButton(pos, m_topButtonNames[pos], this, null);
		    	Log.d(TAG, "Top bar day button added: " + m_topButtonNames[pos] + ", pos: " + pos);
		    }

		    mMidDaysBarHelper.setSelectedButton(DEFAULT_TOP_BUTTON_POS);
		    mMidDaysBarHelper.saveTopButtonsState(mTopbarState);

		    topBarContainer.addView(mMidDaysBarHelper.getView());
		} else {
			Log.d(TAG, "Configuring tablet layout");

			m_tvButton = view.findViewById(R.id.middleBarTvBtn);
			m_premiumButton = view.findViewById(R.id.middleBarPremiumBtn);
			mSchedTxt = view.findViewById(R.id.schedule_text);
			mTitleTxt = view.findViewById(R.id.title_text);
			mDescrTxt = view.findViewById(R.id.description_text);
			mMidBarHelper = new MidBarHelper(m_tvButton, m_premiumButton);

			configureButtons();
		}

		configureTvGuideView();

		// Reapplies a selection restored by onRestoreTabState. With no selection (-1) the data
		// loads without touching the TV/premium buttons.
		if (m_iChannelsSelection == PREMIUM)
			selectPremiumChannels();
		else if (m_iChannelsSelection == TV)
			selectTVChannels();
		else
			loadChannelsData();

		// Date formats for the middle day button label, built from the device's date format and
		// the locale's short weekday name.
		m_topButtonDateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
		m_topButtonDateFormatDay = new SimpleDateFormat("EEE", this.getResources().getConfiguration().locale);

		return view;
	}

	@Override
	public void onDestroyView() {
		// Listeners are cleared so the guide, the loaders and the player stop calling back into
		// this fragment after its views go away. Without this, the adapter observer would rebuild
		// a discarded guide view.
		mChannelGalleryView.setTvGuideViewListener(null);

		m_adapter.setLoaderManagerObserver(null);

		if (mIsTabletLayout) {
			m_tvButton.setOnClickListener(null);
			m_premiumButton.setOnClickListener(null);
			mPlayerView.setOnTouchListener(null);
		}

		mMidDaysBarHelper = null;

		super.onDestroyView();
	}

	private void configureButtons() {
		m_tvButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Clicking the set that is already active does nothing, which avoids reloading all
		    	// loaders.
		    	if (m_iChannelsSelection != TV)
		    		selectTVChannels();
		    }
		});

		m_premiumButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	if (m_iChannelsSelection != PREMIUM)
		    		selectPremiumChannels();
		    }
		});
	}

	private void configureTvGuideView() {
		mChannelGalleryView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		Log.d(TAG, "Hardware acceleration turned off for TV guide view");

		mChannelGalleryView.setTvGuideViewListener(new TvGuideViewListener() {

			@Override
			public void showEvent(Program program) {
				Log.d(TAG, "showEvent " + program.getId() + ", chId: " + program.getChannelId() + " catchup URL: " + program.getCatchupUrl());
		    	// Programs without a catch-up URL open the live channel by channel id; others open
		    	// the recorded event by program id.
		    	if (TextUtils.isEmpty(program.getCatchupUrl()))
		    		PlayerActivity.openVideoPlayer(PlayerActivity.ContentType.LIVE_CHANNEL, program.getChannelId(), getActivity());
		    	else
		    		PlayerActivity.openVideoPlayer(PlayerActivity.ContentType.CATCHUP_EVENT, program.getId(), getActivity());
			}

			@Override
			public void nowButtonClicked(TvGuideView tvGuide) {
				// Inside the shown day the guide just scrolls. Outside it, the range is first
				// moved to today, and configureNewGuideLimits then scrolls to now when today's
				// data is loaded.
				Calendar nowCal = Calendar.getInstance();
				long currentMs = nowCal.getTimeInMillis();
				if (currentMs > m_lLimitLeft && currentMs < m_lLimitRight)
					tvGuide.scrollToNow();
				else {
					Log.d(TAG, "Pressed now button outside of today, reconfiguring guide limits");
					configureNewGuideLimits(nowCal);
				}
			}

			@Override
			public void recordEvent(Program program) {
				Activity ctx = getActivity();
				if (ctx != null) {
					Log.d(TAG, "Launching task to record event " + program.getId() + ", chId: " + program.getChannelId());
					// Posts a reminder for the program id and its start time. The response arrives
					// asynchronously, so the activity is fetched again in the listener and may be
					// gone by then.
					SimpleHttpPostAsyncTask task = new SimpleHttpPostAsyncTask(
						ServerApi.buildSetUserRemainderUrl(ctx), ServerApi.buildSetUserRemainderPostBody(program.getId(), new Date(program.getStart())));
					task.setListener(new SimpleHttpGetAsyncTask.IOnHttpResponseListener() {
						@Override
						public void onHttpResponseStatus(Integer status) {
							BaseActivity act = (BaseActivity) getActivity();
							if (act != null) {
								Log.d(TAG, "Received server status response of record operation: " + status);
								//show message in a dialog
								int titleStrId = R.string.tvguide_recording_nok_title;
								int messStrId = R.string.tvguide_recording_nok_txt;
								if (status != null && status == HttpURLConnection.HTTP_OK) {
						    		titleStrId = R.string.tvguide_recording_ok_title;
						    		messStrId = R.string.tvguide_recording_ok_txt;
								}
								MessageDialog dialog = MessageDialog.newInstance(act.getString(titleStrId, status),
									act.getString(messStrId));
								dialog.show(act.getFragmentManager(), null);
							} else
								Log.w(TAG, "WARNING: Fragment detached before receiving server response " + status);
						}
					});
					task.setSessionTimeoutManager(new DefaultSessionTimeoutManager(ctx));
					task.execute();
				} else
					Log.w(TAG, "WARNING: Context released before recording event");
			}

		});
	}

	private void selectTVChannels() {
		m_iChannelsSelection = TV;
		mMidBarHelper.setPressed(m_tvButton);
		loadChannelsData();
	}

	private void selectPremiumChannels() {
		m_iChannelsSelection = PREMIUM;
		mMidBarHelper.setPressed(m_premiumButton);
		loadChannelsData();
	}

	public void loadChannelsData() {
		// Data is detached first and the old adapter's loaders are destroyed, so results from the
		// previous range or channel set cannot reach the guide.
		mChannelGalleryView.setChannelsData(null);

		if (m_adapter != null)
			m_adapter.destroyLoaders();

		// The adapter is rebuilt from scratch for the current selection (premium only when
		// m_iChannelsSelection is PREMIUM) and the current limits. The guide is rebuilt once now
		// and again each time a loader finishes.
		m_adapter = new DatabaseTvGuideAdapter(m_iChannelsSelection == PREMIUM, m_lLimitLeft, m_lLimitRight, getActivity(), getLoaderManager());
		m_adapter.setLoaderManagerObserver(new LoaderManagerObserver() {
			@Override
			public void onLoadFinished() {
				mChannelGalleryView.rebuild();
			}
		});
		mChannelGalleryView.setChannelsData(m_adapter);
		mChannelGalleryView.rebuild();
	}

	@Override
	protected void configureTopBar(TopBarFragment topBar) {
		Log.d(TAG, "Configuring top button bar");

		// On a tablet the shared top bar shows the day buttons. On a phone it only shows the
		// section title, since its day buttons are inside the fragment.
		if (mIsTabletLayout) {
			topBar.showTopButtons(true);
			for (int pos = 0; pos < TOP_BUTTON_NAMES_IDS.length; ++pos) {
				topBar.configureTopButton(pos, m_topButtonNames[pos], this, null);
				Log.d(TAG, "Top bar day button added: " + m_topButtonNames[pos] + ", pos: " + pos);
			}
			topBar.setSelectedButton(DEFAULT_TOP_BUTTON_POS);
			topBar.saveTopButtonsState(mTopbarState);
		} else {
			topBar.showTopButtons(false);
			topBar.setMiddleText(getResources().getString(R.string.topbar_guidesection));
		}
		topBar.showClics(true);
	}

	@Override
	public void onButtonBarButtonClick(int pos, Object tag, View v) {
		Log.d(TAG, "Top button clicked at pos: " + pos);
		// The middle button stays selected whatever was pressed, because configureNewGuideLimits
		// relabels it with the day now shown.
		if (mIsTabletLayout)
			mTopBar.setSelectedButton(TOP_BUTTON_TODAY_POS);
		else
			mMidDaysBarHelper.setSelectedButton(TOP_BUTTON_TODAY_POS);

		// Unknown positions log an error and keep an offset of 0, so they behave like the middle
		// button.
		int offsetDays = 0;
		switch (pos) {
		case TOP_BUTTON_YESTERDAY_POS:
			offsetDays = -1; //less one day
			break;
		case TOP_BUTTON_TODAY_POS:
			offsetDays = 0;
			break;
		case TOP_BUTTON_TOMORROW_POS:
			offsetDays = 1; //one day more
			break;
		default:
			Log.e(TAG, "Unsupported top button pos: " + pos);
			break;
		}

		// Offsets are applied to the shown day, not to now. With the left limit at midnight
		// starting day D, yesterday gives D-1 and tomorrow gives D+1, so repeated presses step one
		// day each. If no day has been set yet (left limit 0), the calendar stays at the current
		// time.
		Calendar limitsCal = Calendar.getInstance();
		if (mIsTabletLayout || offsetDays != 0) { //the substruction is not needed for the first load in mobile layout
			if (m_lLimitLeft > 0)
				limitsCal.setTimeInMillis(m_lLimitLeft);
			else
				Log.w(TAG, "WARNING: invalid current left limit time " + m_lLimitLeft);
			limitsCal.add(Calendar.DAY_OF_YEAR, offsetDays); //overflow checked
		}
		configureNewGuideLimits(limitsCal);
	}

	private void configureNewGuideLimits(Calendar inLimitsCal) {
		BaseActivity ctxAct = (BaseActivity) getActivity();
		DataLoadingManager dataManager = ClicBlueApp.fromContext(ctxAct).getDataManager();

		// A calendar anywhere on day D gives lowerLimitMs at midnight starting D. higherLimitMs is
		// 86,400,000 ms later, at midnight starting D+1.
		Calendar lowerLimitCal = Toolbox.alignCalendarToMidnight(inLimitsCal);
		long lowerLimitMs = lowerLimitCal.getTimeInMillis();
		long higherLimitMs = lowerLimitMs + ONE_DAY_MILLIS;
		Date higherLimitDate = new Date(higherLimitMs);
		Date minLoadedDate = dataManager.getMinEventLoadedDate();
		// The range is used only if its end lies after the earliest loaded event. Otherwise the
		// whole day is before the available data and nothing changes.
		if (minLoadedDate != null && higherLimitDate.after(minLoadedDate)) {
			//need to fetch any extra content?
			Date maxLoadedDate = dataManager.getMaxEventLoadedDate();
			//higherLimitDate - maxLoadedDate > LOAD_FUTURE_EVENTS_THRESHOLD_MS
			if (higherLimitMs - maxLoadedDate.getTime() > LOAD_FUTURE_EVENTS_THRESHOLD_MS) {
				Log.d(TAG, "Need to request data to fill TV guide (" + higherLimitDate + " > " + maxLoadedDate + ")");
				dataManager.loadFutureEvents(ctxAct, higherLimitDate);
			}
			//set time limits first
			setLimits(lowerLimitMs, higherLimitMs); //may request database load
			//and now scroll if required
			Calendar todayCal = Calendar.getInstance();
			//if same day and year
			String buttonLabel;
			boolean autoWidth;
			// When the shown day is today, the button gets the today text and the guide scrolls to
			// the current time. Otherwise the button gets the weekday and date, and the guide
			// scrolls to the day's start.
			if (todayCal.get(Calendar.DAY_OF_YEAR) == lowerLimitCal.get(Calendar.DAY_OF_YEAR) &&
				todayCal.get(Calendar.YEAR) == lowerLimitCal.get(Calendar.YEAR)) {
				buttonLabel = getString(R.string.topbar_today);
				autoWidth = false; //should fit always and prevents window resize while scrolling
				mChannelGalleryView.scrollToNow();
			} else {
				Date calDate = lowerLimitCal.getTime();
				String d = m_topButtonDateFormat.format(calDate);
				// The year is taken to be everything after the last slash. If the formatted date
				// has no slash past its first character, it is kept whole.
				int index = d.lastIndexOf("/");
				if (index > 0)
					d = d.substring(0, index); //cut out the year
				buttonLabel = m_topButtonDateFormatDay.format(calDate) + ". " + d; //21/11/2014 => "Vie. 21/11"
				autoWidth = true;
				mChannelGalleryView.scrollToTime(lowerLimitMs);
			}

			if (mIsTabletLayout)
				mTopBar.setTopButtonLabel(TOP_BUTTON_TODAY_POS, buttonLabel, autoWidth);
			else
				mMidDaysBarHelper.setTopButtonLabel(TOP_BUTTON_TODAY_POS, buttonLabel, autoWidth);

			String yesterdayLabel;
			// The yesterday button is relabelled as disabled when the shown day starts before the
			// earliest loaded event.
			if (lowerLimitMs >= minLoadedDate.getTime()) {
				yesterdayLabel = getString(R.string.topbar_yesterday); //today - 1
			} else //cannot go to previous day, disable
				yesterdayLabel = getString(R.string.topbar_disabled);

			if (mIsTabletLayout)
				mTopBar.setTopButtonLabel(TOP_BUTTON_YESTERDAY_POS, yesterdayLabel, false);
			else
				mMidDaysBarHelper.setTopButtonLabel(TOP_BUTTON_YESTERDAY_POS, yesterdayLabel, false);

		} else
			Log.d(TAG, "Cannot move further to the past. Data available from " + minLoadedDate);
	}

	/**
	 * Every limit change triggers a full adapter reload through loadChannelsData.
	 */
	private void setLimits(long lLimitLeft, long lLimitRight) {
		Log.d(TAG, "Setting guide range: " + new Date(lLimitLeft) + " to " + new Date(lLimitRight));
		m_lLimitLeft = lLimitLeft;
		m_lLimitRight = lLimitRight;
		loadChannelsData();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mIsTabletLayout) {
			Log.d(TAG, "Using layout with video player. Configuring it");

			// In the tablet layout, the preview resumes from the program stored in session data
			// and seeks to its saved offset when that offset is positive.
			PlayerActivity.ContentInfo progInfo = ClicBlueApp.fromContext(getActivity()).getSessionData().getCurrentProgram();
			if (progInfo != null) {
				Log.d(TAG, "onResume. Current program: " + progInfo);
				if (progInfo.url != null) {
					mPlayerView.setVideoURI(Uri.parse(progInfo.url));
					if (progInfo.offsetMs > 0) {
						mPlayerView.seekTo(progInfo.offsetMs);
						Log.d(TAG, "onResume. Seeking content to " + progInfo.offsetMs);
					}
					mPlayerView.start();

					final PlayerActivity.ContentType contType = progInfo.type;
					final long contId = progInfo.id;
					// A tap (ACTION_DOWN) hands the same content and the current playback position
					// to the full player activity. Other touch actions are left unconsumed.
					mPlayerView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							boolean res = false;
							if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
								Log.d(TAG, "Tapped on TV guide player, showing content in player");
					        	PlayerActivity.openVideoPlayer(contType, contId, getActivity(), mPlayerView.getCurrentPosition());
								res = true;
							}
							return res;
						}
					});
				} else
					Log.w(TAG, "Null video URL");

				mSchedTxt.setText(progInfo.showing);
				mTitleTxt.setText(progInfo.title);
				mDescrTxt.setText(progInfo.synopsis);
			} else
				Log.d(TAG, "onResume. No current program");
		} else {
			Log.d(TAG, "Using layout with no video player, ignoring it");
			// In the phone layout, reapplies the day button state saved in onCreateView.
			mMidDaysBarHelper.restoreTopButtonsState(mTopbarState);
		}

		mChannelGalleryView.resumeTimer();

		//Start banner carousel
		mBannerCarousel = BannerManager.startBannerCarousel(mBannerImage);
	}

	@Override
	public void onPause() {
		//Stop banner carousel
		if (mBannerCarousel != null) {
			// Reverses onResume: the carousel is stopped and forgotten, the guide timer is paused
			// and the tablet preview is stopped.
			BannerManager.stopBannerCarousel(mBannerCarousel);
			mBannerCarousel = null;
		}

		mChannelGalleryView.pauseTimer();

		if (mIsTabletLayout)
			mPlayerView.stopPlayback();

		super.onPause();
	}

	@Override
	public void onSaveTabState(Bundle outState) {
		outState.putInt(ARG_CHANNELS_SEL_NAME, m_iChannelsSelection);

		super.onSaveTabState(outState);
	}

	@Override
	public void onRestoreTabState(Bundle state) {
		if (state != null) {
			// When the key is missing, the selection defaults to TV.
			m_iChannelsSelection = state.getInt(ARG_CHANNELS_SEL_NAME, TV);
		}

		super.onRestoreTabState(state);
	}
}
