/*
 * Shows the coupon section as a tab: a cover-flow carousel of coupons plus either a per-sector
 * coupon list (phone) or a list of sector rows that can switch to a grid for one sector (tablet).
 * The layout type is detected once in onCreateView from whether the grid view exists. That flag
 * then steers top-bar setup, sector button clicks and back-key handling. Every coupon click path
 * (list, grid, row or the selected carousel item) ends in showExchangeDialog with the coupon ID. A
 * banner carousel runs only between onResume and onPause.
 */
package es.elralor.android.clicblue.gui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.GeneralConstants;
import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.database.dbjo.CouponSectorDbjo;
import es.elralor.android.clicblue.gui.BaseActivity;
import es.elralor.android.clicblue.gui.ad.BannerManager;
import es.elralor.android.clicblue.gui.data.CouponSectorsAdapter;
import es.elralor.android.clicblue.gui.data.CouponsOfSectorAdapter;
import es.elralor.android.clicblue.gui.data.CursorLoaderAdapter;
import es.elralor.android.clicblue.gui.data.CursorWrapperCoverFlowAdapter;
import es.elralor.android.clicblue.gui.data.RowGeneratorAdapter;
import es.elralor.android.clicblue.gui.dialog.CouponExchangeDialog;
import es.elralor.android.clicblue.gui.util.ButtonBarHelper;
import es.elralor.android.clicblue.lib.fancycoverflow.FancyCoverFlow;

public class CouponTabFragment extends TabFragment implements
		RowGeneratorAdapter.OnRowItemClickListener, CursorLoaderAdapter.OnLoadFinishedListener,
		ButtonBarHelper.OnButtonClickListener {

	private static final String TAG = CouponTabFragment.class.getSimpleName();

	private CouponSectorsAdapter mAdapter = null;
	private CouponsOfSectorAdapter mCoverFlowAdapter = null;

	private Runnable mBannerCarousel = null;
	private ImageView mBannerImage = null;

	/**
	 * Ensures the carousel is centred only on the first load result, not on every reload.
	 */
	private boolean mCoverFlowMoved = false;
	/**
	 * Set once in onCreateView; true when the inflated layout contains the grid view.
	 */
	private boolean mIsTabletLayout = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_coupon, container,
				false);
		Context ctx = getActivity();

		mList = rootView.findViewById(R.id.genresVerticalListView);
		mGrid = rootView.findViewById(R.id.oneGenreEventsGridView);
		mBannerImage = rootView.findViewById(R.id.bannerImage);

		// If there's a grid, we're in a tablet
		mIsTabletLayout = (mGrid != null);
		if (mIsTabletLayout) {
			// Layout for bigger displays
			Log.d(TAG, "Configuring tablet layout");
			// Tablet rows come from CouponSectorsAdapter; row item clicks and "show all" clicks
			// come back through onItemClicked and onShowAllItems.
			mAdapter = new CouponSectorsAdapter(ctx, getLoaderManager());
			mAdapter.setOnRowItemClickListener(this);
			mList.setAdapter(mAdapter);

			// Grid item clicks
			mGrid.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Log.d(TAG, "Clicked on grid position " + position
							+ ", item ID: " + id);
					showExchangeDialog(id);
				}
			});
		} else {
			// Phone layout
			Log.d(TAG, "Configuring phone layout");

			// Phone specific configurations. Top bar configuration done when needed.
			ViewGroup topBarContainer = rootView
					.findViewById(R.id.middleBarContainer);
			// The phone layout gets its own sector button bar inside the middle container, with
			// this fragment as the listener, so sector taps arrive in onButtonBarButtonClick;
			// button 0 starts selected.
			ButtonBarHelper midSectorBarHelper = new ButtonBarHelper(
					(BaseActivity) getActivity(), inflater, topBarContainer,
					savedInstanceState).resetTopBar()
					.disableSettingsButton().disableActionOverflow()
					.showTopButtons(true).configureSectorTopButtons(this)
					.setSelectedButton(0);

			topBarContainer.addView(midSectorBarHelper.getView());
			
			// Phone-specific list behaviour
			mList.setOnItemClickListener(new ListView.OnItemClickListener() {				
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Log.d(TAG, "Clicked on coupon list. pos: " + position
							+ ", couponId: " + id);
					showExchangeDialog(id);					
				}
			});
			
			// Show coupons of all sectors at first
			refreshCouponList(GeneralConstants.ALL_TYPES_ID);

		}

		// Coverflow-related configurations
		mCoverFlowAdapter = new CouponsOfSectorAdapter(null, true, ctx,
				getLoaderManager(), true);
		// The carousel adapter reports when its load completes, so onLoadFinished can centre the
		// selection.
		mCoverFlowAdapter.setOnLoadFinishedListener(this);

		mCoverFlow = rootView.findViewById(R.id.carouselView);
		mCoverFlow.setAdapter(new CursorWrapperCoverFlowAdapter(ctx,
				mCoverFlowAdapter));
		mCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FancyCoverFlow coverFlow = (FancyCoverFlow) parent;
				// Tapping a non-centred item does not open the dialog; the dialog opens only when
				// the item already selected in the cover flow is tapped.
				if (coverFlow.getSelectedItemPosition() == position) {
					Log.d(TAG, "Clicked on selected cover flow item at pos: "
							+ position + ", id: " + id);
					showExchangeDialog(id);
				}
			}
		});

		// Called last because TabFragment.onCreateView attaches empty views to mGrid, mCoverFlow
		// and mList, which must already be assigned here.
		super.onCreateView(inflater, container, savedInstanceState);
		Log.d(TAG, "Created");
		return rootView;
	}

	@Override
	public void onDestroyView() {
		// mAdapter exists only in the tablet layout, hence the null check; its listener is cleared
		// so the adapter keeps no reference to this fragment.
		if (mAdapter != null) {
			mAdapter.setOnRowItemClickListener(null);
			mAdapter = null;
		}

		mCoverFlowAdapter.setOnLoadFinishedListener(null);
		mCoverFlowAdapter = null;
		super.onDestroyView();
	}

	@Override
	protected void configureTopBar(TopBarFragment topBar) {
		Log.d(TAG, "Configuring top button bar");

		// Different per layout type
		if (mIsTabletLayout) {
			// On tablet the shared top bar carries the sector buttons; the phone layout has its
			// own sector bar, so its top bar shows only a title.
			topBar.showTopButtons(true);
			topBar.configureSectorTopButtons(this);
		} else {
			topBar.showTopButtons(false);
			topBar.setMiddleText(getResources().getString(R.string.topbar_couponssection));
		}

		// Same for both layouts
		topBar.showClics(true);
		topBar.enableRefreshButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reload coupons data
				Activity ctxAct = getActivity();
				Log.d(TAG, "Refresh button pressed, reloading coupons");
				// Reloading goes through the app's data manager; this handler does not touch the
				// lists directly.
				ClicBlueApp.fromContext(ctxAct).getDataManager()
						.loadCoupons(ctxAct);
			}
		});

	}

	@Override
	public void onButtonBarButtonClick(int pos, Object arg, View v) {
		// Coupon sector list
		long sectId = (Long) arg;
		Log.d(TAG, "Top button clicked with coupon sector: " + sectId);

		// Post-processing dependent on layout type
		if (mIsTabletLayout) {
			BaseAdapter adapter = null;
			// For ALL_TYPES_ID the adapter stays null, and switchGridList goes back to the
			// sector-row list. For a specific sector its row adapter is built and the grid is
			// shown; if the sector is not found, the grid is still shown but with a null adapter.
			if (sectId != GeneralConstants.ALL_TYPES_ID) {
				// Sector to show
				CouponSectorDbjo sect = getCouponSector(sectId);
				if (sect != null) {
					adapter = mAdapter.getAdapterForRow(sectId, sect,
							getActivity(), getLoaderManager());
					// The sector object is closed once the row adapter has been obtained from it.
					sect.close();
				}
			}
			switchGridList(sectId, adapter);
		} else {
			// Simple refresh
			refreshCouponList(sectId);
		}
	}

	// Row item click in main coupons list
	@Override
	public void onItemClicked(View v, int vertPosition, int horizPosition,
			long kindId, long itemId) {
		Log.d(TAG, "Clicked on v/h list. vpos: " + vertPosition + ", hpos: "
				+ horizPosition + ", itemId: " + itemId);
		showExchangeDialog(itemId);
	}

	// All coupons - see more
	@Override
	public void onShowAllItems(int vertPosition, long kindId) {
		Log.d(TAG, "Clicked on row position " + vertPosition
				+ ", showing grid for sector " + kindId);
		// Row and sector known - switch
		CouponSectorDbjo sect = getCouponSector(kindId);
		if (sect != null) {
			switchGridList(kindId, mAdapter.getAdapterForRow(kindId, sect, getActivity(),
					getLoaderManager()));
			// Opening the grid also selects the matching top-bar button, so the bar and the
			// content stay in step.
			mTopBar.setSelectedButtonByTag(kindId);
			sect.close();
		} else {
			// Strange case
			Log.e(TAG, "Sector not found with ID " + kindId);
		}
	}

	/**
	 * Looks in the sector cache first, then queries the coupon sector table by ID. It may still
	 * return null, and callers close any non-null result when done.
	 */
	private CouponSectorDbjo getCouponSector(long kindId) {
		CouponSectorDbjo res = ClicBlueApp
				.fromContext(getActivity()).getDataManager().getSectorCache()
				.getDbjo(kindId);
		// Not in the cache, fall back to the database
		if (res == null) {
			res = DbManager.getCouponSectorTable(getActivity()).queryById(
					kindId);
		}
		return res;
	}

	private void showExchangeDialog(long id) {
		Log.d(TAG, "Showing coupon exchange dialog for ID: " + id);
		// The dialog is shown through a new transaction, with no tag.
		CouponExchangeDialog.newInstance(id).show(
				getFragmentManager().beginTransaction(), null);
	}

	// The -1 category will show all of them
	private void refreshCouponList(long sectorId) {
		// Each call replaces the list adapter with a new one for the given sector.
		mList.setAdapter(new CouponsOfSectorAdapter(
				getCouponSector(sectorId), getActivity(), getLoaderManager()));		
	}

	@Override
	public void onResume() {
		super.onResume();
		// The returned handle is kept so onPause can stop this same carousel.
		mBannerCarousel = BannerManager.startBannerCarousel(mBannerImage);
	}

	@Override
	public void onPause() {
		if (mBannerCarousel != null) {
			BannerManager.stopBannerCarousel(mBannerCarousel);
			mBannerCarousel = null;
		}
		super.onPause();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// First and only time
		if (!mCoverFlowMoved) {
			Log.d(TAG, "Setting coverflow selection");
			// Selects the middle item: for example 7 coupons give position 3, and 6 coupons also
			// give position 3. The flag then stops later reloads from moving it again.
			mCoverFlow.setSelection(data.getCount() / 2, true);
			mCoverFlowMoved = true;
		}
	}

	@Override
	public boolean onBackKeyPressed() {
		boolean res = false;
		if (mIsTabletLayout) {			
			// Verify grid switch case
			if (mGridActive) {
				switchGridList(GeneralConstants.ALL_TYPES_ID, null);
				mTopBar.setSelectedButtonByTag(GeneralConstants.ALL_TYPES_ID);
				res = true;
			}			
		} else {
			// Else, fall to default action (false)
			Log.d(TAG, "No special action required for back button");			
		}

		return res;
	}
	

}
