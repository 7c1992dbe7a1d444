/*
 * Builds the TV tab: a highlights strip, a channel grid whose TvChannelsAdapter is swapped by the
 * TV and Premium middle-bar buttons, and a cover flow whose selection drives a caption made of the
 * channel name and the event title. onCreateView wires every view and listener. onResume then
 * shows or hides the promo bar from the session configuration, downloading that configuration
 * first when none is stored, and starts a banner carousel that onPause stops. The premium flag
 * travels through the tab state bundle and decides which grid adapter refreshMidBarSelection
 * installs. Cover flow loads report back through onLoadFinished, which centres the first selection
 * only once.
 */
package es.elralor.android.clicblue.gui.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.database.dbjo.ChannelDbjo;
import es.elralor.android.clicblue.database.dbjo.ConfigDbjo;
import es.elralor.android.clicblue.database.dbjo.EventDbjo;
import es.elralor.android.clicblue.gui.PlayerActivity;
import es.elralor.android.clicblue.gui.ad.BannerManager;
import es.elralor.android.clicblue.gui.data.CursorLoaderAdapter;
import es.elralor.android.clicblue.gui.data.CursorWrapperCoverFlowAdapter;
import es.elralor.android.clicblue.gui.data.TvChannelsAdapter;
import es.elralor.android.clicblue.gui.util.MidBarHelper;
import es.elralor.android.clicblue.lib.devsmart.HorizontalListView;
import es.elralor.android.clicblue.lib.fancycoverflow.FancyCoverFlow;
import es.elralor.android.clicblue.net.HttpItemDownloadTask;
import es.elralor.android.clicblue.net.api.ServerApi;
import es.elralor.android.clicblue.net.api.parser.ConfigParser;
import es.elralor.android.clicblue.util.Toolbox;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Fragment that manages the layout for the TV tab. 
 */
public class TvTabFragment extends TabFragment implements CursorLoaderAdapter.OnLoadFinishedListener {
	
	/** Key for saving the premium selection state */
	private static final String ARG_PREMIUM_SELECTED = "premiumSelected";

	/** Class TAG */
	private static final String TAG = TvTabFragment.class.getSimpleName();
	
	/** Middle bar button "TV" */
	private Button mTvBtn = null;
	
	/** Middle bar button "Premium" */
	private Button mPremiumBtn = null;
	
	/** Middle bar helper */
	private MidBarHelper mMidBarHelper = null;
	
	/** Flag indicating whether the premium button is selected or not */
	private boolean mIsPremiumSelected = false;
	
	/** Flag indicating whether the cover flow has been scrolled from its initial default state */
	private boolean mCoverFlowMoved = false;
	
	/** Handle to views within the promo channels bar */
	private View[] mPromoChannelsViews = null;

	/**
	 * Handle returned by BannerManager.startBannerCarousel in onResume, kept so onPause can stop
	 * that same carousel and then clear it, so a later pause without a resume stops nothing.
	 */
	private Runnable mBannerCarousel = null;
	/**
	 * Stays null when the inflated layout has no R.id.bannerImage, and in that case onResume
	 * starts no carousel.
	 */
	private ImageView mBannerImage = null;
	
	@Override
	public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework attaches the returned view to the
		// container itself.
		View tvTab = inf.inflate(R.layout.fragment_television, container, false);
		final Context ctx = getActivity();
		
		tvTab.findViewById(R.id.liveTvTxtVw).setVisibility(View.VISIBLE);

		mTvBtn = tvTab.findViewById(R.id.middleBarTvBtn);
		mPremiumBtn = tvTab.findViewById(R.id.middleBarPremiumBtn);
		mMidBarHelper = new MidBarHelper(mTvBtn, mPremiumBtn);
		
		mCoverFlowEventName = tvTab.findViewById(R.id.carouselEventNameTxtVw);
		
		mBannerImage = tvTab.findViewById(R.id.bannerImage);
		
		// Each click rebuilds the grid adapter, even when the button that is already pressed is
		// clicked again.
		mTvBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mIsPremiumSelected = false;
				refreshMidBarSelection();
			}
		});
		
		mPremiumBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mIsPremiumSelected = true;
				refreshMidBarSelection();
			}
		});

		HorizontalListView highLightsListView = tvTab.findViewById(R.id.highLightsListView);
		highLightsListView.setAdapter(new TvChannelsAdapter(0, TvChannelsAdapter.ALL, ctx, getLoaderManager()));
		highLightsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				view.setPressed(true);
				PlayerActivity.openVideoPlayer(PlayerActivity.ContentType.LIVE_CHANNEL, id, getActivity());
			}
		});
		
		mGrid = tvTab.findViewById(R.id.oneGenreEventsGridView);
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Log.d(TAG, "Clicked on TV grid position " + position + ", channel ID " + id);
				PlayerActivity.openVideoPlayer(PlayerActivity.ContentType.LIVE_CHANNEL, id, getActivity());
			}
		});
		// Must run after mGrid is assigned because it calls mGrid.setAdapter; it installs the
		// adapter that matches the current mIsPremiumSelected.
		refreshMidBarSelection();
		
		mCoverFlow = tvTab.findViewById(R.id.carouselView);
		// Passing this as the OnLoadFinishedListener routes the cover flow cursor to
		// onLoadFinished, where the first centred selection is set.
		TvChannelsAdapter coverFlowAdapter = new TvChannelsAdapter(TvChannelsAdapter.ALL, 1, ctx, getLoaderManager(), this, false);
		mCoverFlow.setAdapter(new CursorWrapperCoverFlowAdapter(ctx, coverFlowAdapter));
		
		mCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FancyCoverFlow coverFlow = (FancyCoverFlow) parent;
				// Only a click on the item that is already selected opens the player; clicks on
				// any other item do nothing here.
				if (coverFlow.getSelectedItemPosition() == position) {
					Log.d(TAG, "Clicked on selected cover flow item at pos: " + position + ", id: " + id);
					PlayerActivity.openVideoPlayer(PlayerActivity.ContentType.LIVE_CHANNEL, id, getActivity());
				}
			}
		});

		mCoverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				Log.d(TAG, "New cover flow item selected. Pos: " + position + ", ch id: " + id);
				boolean isEventPresent = false;
				String txtCoverFlowItem = null;
				
				// Query for channel name
				ChannelDbjo ch = DbManager.getChannelTable(adapterView.getContext()).queryById(id);
				// If the channel row is not found, the name stays null and only the event title,
				// if any, is appended to it.
				if (ch != null) {
					txtCoverFlowItem = ch.getChannelName();
					ch.close();
				}
				
				// Check for the presence of event associated to the item at position 
				Cursor c = (Cursor) adapterView.getItemAtPosition(position);
				// A null in the cursor's "id" column is taken to mean that this item has no event.
				isEventPresent = !c.isNull(c.getColumnIndex("id"));
				if (isEventPresent) {
					EventDbjo ev = new EventDbjo(c);
					String title = ev.getTitle();
					if (title != null) {
						// For example, channel "News" with event "Weather" gives the caption "News
						// - Weather".
						txtCoverFlowItem += " - " + title;
					}
				} else {
					Log.d(TAG, "No event associated with item at position " + position);
				}
				mCoverFlowEventName.setText(txtCoverFlowItem);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				Log.d(TAG, "No cover flow item selected.");
				
			}
		});
		
		// These two views are shown or hidden together by updatePromoBarState, so both must come
		// from this inflated layout.
		mPromoChannelsViews = new View[] {tvTab.findViewById(R.id.highLightsListView), tvTab.findViewById(R.id.highLightsLabelContainer)};
		
		// The base class runs after all views are wired; its returned view is ignored and tvTab is
		// returned instead.
		super.onCreateView(inf, container, savedInstanceState);
		return tvTab;
	}

	private void refreshMidBarSelection() {
		if (mIsPremiumSelected) {
			mGrid.setAdapter(new TvChannelsAdapter(2, TvChannelsAdapter.ALL, getActivity(), getLoaderManager()));
			mMidBarHelper.setPressed(mPremiumBtn);
		} else {
			mGrid.setAdapter(new TvChannelsAdapter(1, TvChannelsAdapter.ALL, getActivity(), getLoaderManager()));
			mMidBarHelper.setPressed(mTvBtn);
		}
		
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// Runs on every load but acts only once, and only when there are more than 5 rows. With 9
		// rows the selection goes to 9 / 2 = 4, the middle item. Later reloads leave any scroll
		// made by the user in place.
		if (!mCoverFlowMoved && c.getCount() > 5) {
			Log.d(TAG, "Setting coverflow selection");
			mCoverFlow.setSelection(c.getCount() / 2, true);
			mCoverFlowMoved = true;
		}
	}
	
	@Override
	protected void configureTopBar(TopBarFragment topBar) {
		Log.d(TAG, "Configuring top button bar");
		topBar.showTopButtons(false);
		topBar.showClics(true);
		// Tablets get no middle text; the section title is set only on other devices.
		if (!Toolbox.isDeviceTablet(getActivity())) {
			topBar.setMiddleText(getResources().getString(R.string.topbar_tvsection));
		}
	}

	@Override
	public void onSaveTabState(Bundle outState) {
		outState.putBoolean(ARG_PREMIUM_SELECTED, mIsPremiumSelected);
		super.onSaveTabState(outState);
	}
	
	@Override
	public void onRestoreTabState(Bundle state) {
		if (state != null) {
			// A missing key falls back to false (the TV button). This only sets the flag; the grid
			// adapter changes on the next refreshMidBarSelection.
			mIsPremiumSelected = state.getBoolean(ARG_PREMIUM_SELECTED, false);
		}
		super.onRestoreTabState(state);
	}

	@Override
	public void onDialogDismiss(DialogFragment dialog, Object... args) {
		// args[0] and args[1] are cast to lists of channel and genre IDs and only logged. A
		// different argument type would throw ClassCastException, and fewer than two arguments
		// only logs an error.
		if (args.length >= 2) {
			@SuppressWarnings("unchecked")
			List<Long> channelsSelected = (List<Long>) args[0];
			@SuppressWarnings("unchecked")
			List<Long> genresSelected = (List<Long>) args[1]; 
			Log.d(TAG, "Filtered channels: " + channelsSelected.toString());
			Log.d(TAG, "Filtered genres: " + genresSelected.toString());
		} else {
			Log.e(TAG, "Not enough arguments passed from dialog: " + args.length);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Runs on every resume, so the promo bar follows the stored configuration or triggers a
		// download if there is none.
		updatePromoBarState();

		if (mBannerImage != null) {
			mBannerCarousel = BannerManager.startBannerCarousel(mBannerImage);
		} else {
			Log.d(TAG, "No banner image in layout, not starting banner carousel");
		}
	}

	@Override
	public void onPause() {
		if (mBannerCarousel != null) {
			BannerManager.stopBannerCarousel(mBannerCarousel);
			mBannerCarousel = null;
		}
		super.onPause();
	}
	
	/**
	 * Static and holding only a WeakReference, so the pending download keeps no strong reference
	 * to the fragment. Each callback checks that both the fragment and its activity still exist
	 * before touching them.
	 */
	private static HttpItemDownloadTask.IItemRxListener<ConfigDbjo> createConfigDownloadListener(final TvTabFragment fragment) {
		final WeakReference<TvTabFragment> weakFrag = new WeakReference<TvTabFragment>(fragment);
		return new HttpItemDownloadTask.IItemRxListener<ConfigDbjo>() {

			@Override
			public void onItemReceived(ConfigDbjo config) {
				TvTabFragment tvTabFrag = weakFrag.get();
				if (tvTabFrag == null) {
					Log.w(TAG, "TvFragment released prior to configuration reception");
					return;
				}

				// Get context from activity and check for a valid context
				Context ctx = tvTabFrag.getActivity();
				if (ctx == null) {
					Log.w(TAG, "Context already released createConfigDownloadTask->onItemReceived");
					return;
				}
				
				Log.d(TAG, "Setting configuration from TvTabFragment: " + config);
				// Storing the configuration in the session lets later calls to
				// updatePromoBarState() find it and skip the download.
				ClicBlueApp.fromContext(ctx).getSessionData().setConfig(config);
				
				// Update promo state
				tvTabFrag.updatePromoBarState(config);
				
			}

			@Override
			public void onFinishReceivingItems(boolean success, int itemCount, AsyncTask<?, ?, ?> task) {
				// A failed or empty download is only logged; the promo bar keeps the visibility it
				// already had.
				if (!success || itemCount <= 0) {
					Log.w(TAG, "WARNING: no configuration received from server");
				}
			}
		};
	}

	private void updatePromoBarState() {
		Context ctx = getActivity();
		if (ctx != null) {
			ConfigDbjo conf = ClicBlueApp.fromContext(ctx).getSessionData().getConfig();
			if (conf == null) {
				// Runs only when the session has no configuration. The result arrives
				// asynchronously through the listener, which stores it and updates the bar.
				HttpItemDownloadTask<ConfigDbjo> task = new HttpItemDownloadTask<ConfigDbjo>(ServerApi.buildGetConfigUrl(ctx), new ConfigParser());
				task.setListener(createConfigDownloadListener(this));
				
				// Launch configuration download
				Log.d(TAG, "Requesting configuration to server");
				task.execute();
			} else  {
				Log.d(TAG, "Configuration already received, updating state of promo channels bar");
				updatePromoBarState(conf);
			}
		} else {
			Log.e(TAG, "ERROR: detached fragment before updating promo bar state");
		}
		
	}
	
	private void updatePromoBarState(ConfigDbjo cnf) {
		boolean showPromoChannels = false;
		if (cnf != null) {
			// getInPromo is a Boolean; a missing configuration or a null flag both leave the promo
			// bar hidden.
			if (cnf.getInPromo() != null) {
				showPromoChannels = cnf.getInPromo();
			}
		}
		
		final int promoVisibility;
		if (showPromoChannels) {
			Log.d(TAG, "Showing promo channel bar");
			promoVisibility = View.VISIBLE;
		} else {
			Log.d(TAG, "Hiding promo channel bar");
			promoVisibility = View.GONE;
		}
		
		// Relies on onCreateView having filled mPromoChannelsViews before this runs from onResume
		// or from the download callback.
		for (View v : mPromoChannelsViews) {
			v.setVisibility(promoVisibility);
		}
		
	}
}
