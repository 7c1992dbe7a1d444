package es.elralor.android.clicblue.gui.fragment;

import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.GeneralConstants;
import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.database.dbjo.CategoryDbjo;
import es.elralor.android.clicblue.database.dbjo.ConfigDbjo;
import es.elralor.android.clicblue.gui.BaseActivity;
import es.elralor.android.clicblue.gui.ad.BannerManager;
import es.elralor.android.clicblue.gui.data.CursorLoaderAdapter;
import es.elralor.android.clicblue.gui.data.CursorWrapperCoverFlowAdapter;
import es.elralor.android.clicblue.gui.data.RowGeneratorAdapter;
import es.elralor.android.clicblue.gui.data.VodCategoriesAdapter;
import es.elralor.android.clicblue.gui.data.VodContentsOfCategoryAdapter;
import es.elralor.android.clicblue.gui.dialog.VodBuyDialog;
import es.elralor.android.clicblue.gui.util.ButtonBarHelper;
import es.elralor.android.clicblue.lib.fancycoverflow.FancyCoverFlow;

/** This fragment holds the Vod tab.
 *
 */
public class VodTabFragment extends TabFragment
        implements
        RowGeneratorAdapter.OnRowItemClickListener,
        ButtonBarHelper.OnButtonClickListener,
        CursorLoaderAdapter.OnLoadFinishedListener {

    /**
     * Lines later in this file also use this tag, including those inside the nested static
     * adapter.
     */
    private static final String TAG = VodTabFragment.class.getSimpleName();

    /** VOD categories adapter */
    private VodCategoriesAdapter mVodCategoriesAdapter = null;

    /** Adapter for the coverflow */
    private CursorLoaderAdapter mCoverFlowAdapt = null;

    /** If true, it runs the VOD native mode.
     * If false, it runs a web with the value at {@link ConfigDbjo#getUrlVOD()} (as long as it is not empty). */
    private boolean isNativeMode = true;

    /** Runnable to regularly update the banner image */
    private Runnable mBannerCarousel = null;

    /** {@link ImageView} of the banner. */
    private ImageView mBannerImage = null;

    /** If true the coverflow has already been moved to its center. */
    private boolean mCoverFlowMoved = false;

    /** True for using tablet layout, false for phone one. */
    private boolean mIsTabletLayout = false;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = getActivity();

        // Decide if we're showing native VOD or web VOD page:
        ConfigDbjo cnf = ClicBlueApp.fromContext(ctx).getSessionData().getConfig();
        String vodUrl = (cnf == null) ? null : cnf.getUrlVOD();
        // A missing config or an empty VOD URL both select native mode. The choice is fixed when
        // the view is created, and configureTopBar() and onBackKeyPressed() read it later.
        isNativeMode = TextUtils.isEmpty(vodUrl);

        View rootView;

        if (isNativeMode) {
            // Prepare native mode UI:
            rootView = inflater.inflate(R.layout.fragment_vod, container, false);

            mList = rootView.findViewById(R.id.genresVerticalListView);
            mGrid = rootView.findViewById(R.id.oneGenreEventsGridView);

            // Detect which layout are we using (tablet or phone)
            mIsTabletLayout = mList != null;

            // Only the tablet layout contains the genres list, so mList is null on phones. Code
            // that touches mList or mVodCategoriesAdapter must stay on the tablet path.
            if (mIsTabletLayout) {
                Log.d(TAG, "Configuring tablet layout");

                // Set a click listener in order to purchase the clicked item:
                mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Log.d(TAG, "Clicked on grid event " + id + ", showing purchase dialog");
                        showPurchaseDialog(id);
                    }
                });

                // Create and assign the adapter:
                mVodCategoriesAdapter = new VodCategoriesAdapter(ctx, getLoaderManager());
                mList.setAdapter(mVodCategoriesAdapter);
                mVodCategoriesAdapter.setOnRowItemClickListener(this);
            } else {
                Log.d(TAG, "Configuring phone layout");
                ViewGroup topBarContainer = rootView.findViewById(R.id.middleBarContainer);
                // Phones get their category buttons from this in-layout bar, which is why
                // configureTopBar() hides the shared top bar buttons for phones.
                ButtonBarHelper midSectorBarHelper = new ButtonBarHelper((BaseActivity) getActivity(), inflater, topBarContainer, savedInstanceState) //
                        .resetTopBar() //
                        .disableSettingsButton() //
                        .disableActionOverflow() //
                        .showTopButtons(true) //
                        .configureCategoryTopButtons(this) //
                        .setSelectedButton(0);

                topBarContainer.addView(midSectorBarHelper.getView());

                // Set a click listener in order to purchase the clicked item:
                mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Log.d(TAG, "Clicked on VOD list. pos: " + position + ", filmId: " + id);
                        showPurchaseDialog(id);
                    }
                });

                // The grid starts on category -1. onButtonBarButtonClick and the back key use the
                // same ID for the main VOD list.
                refreshVodList(GeneralConstants.ALL_TYPES_ID);
            }

            // Adapt GridView to VOD columns:
            mGrid.setColumnWidth((int)getResources().getDimension(R.dimen.vod_event_width));
            mGrid.setVerticalSpacing((int)getResources().getDimension(R.dimen.vod_grid_vertical_spacing));

            // Set up banner image:
            mBannerImage = rootView.findViewById(R.id.bannerImage);

            // Initialize the CoverFlowView:
            mCoverFlowAdapt = new VodFeaturedContentsAdapter(null, ctx, getLoaderManager());
            // This listener lets onLoadFinished() move the coverflow to its centre once data
            // arrives.
            mCoverFlowAdapt.setOnLoadFinishedListener(this);
            mCoverFlow = rootView.findViewById(R.id.carouselView);
            mCoverFlow.setSpacing((int)getResources().getDimension(R.dimen.vod_coverflow_spacing));
            mCoverFlow.setAdapter(new CursorWrapperCoverFlowAdapter(ctx, mCoverFlowAdapt));

            // Set a click listener in order to purchase the clicked item:
            mCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    FancyCoverFlow coverFlow = (FancyCoverFlow) parent;
                    // Only a click on the item that is already selected opens the purchase dialog.
                    // A click on any other item does nothing here.
                    if (coverFlow.getSelectedItemPosition() == position) {
                        Log.d(TAG, "Clicked on coverflow event " + id + ", showing purchase dialog");
                        showPurchaseDialog(id);
                    }
                }
            });

            Log.d(TAG, "Native GUI created");
        }
        else {
            // Prepare web VOD UI:
            rootView = inflater.inflate(R.layout.fragment_vod_web, container, false);

            WebView wv = rootView.findViewById(R.id.vodWebView);
            wv.getSettings().setJavaScriptEnabled(true);
            // With this client set, returning false from shouldOverrideUrlLoading keeps link
            // navigation inside the WebView. Load errors are shown as a long toast with the error
            // code and description.
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Context ctx = view.getContext();
                    Toast.makeText(ctx, ctx.getString(R.string.err_webvod_error, errorCode, description), Toast.LENGTH_LONG).show();
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }
            });
            wv.loadUrl(vodUrl);

            Log.d(TAG, "Web GUI created to: " + vodUrl);
        }

        // This runs after the views are inflated and assigned. Its return value is ignored, and
        // rootView is what the fragment shows.
        super.onCreateView(inflater, container, savedInstanceState);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Listeners are detached before the references are dropped, so a load that finishes later
        // cannot call back into this fragment.
        if (mVodCategoriesAdapter != null) {
            mVodCategoriesAdapter.setOnRowItemClickListener(null);
            mVodCategoriesAdapter = null;
        }
        // The coverflow adapter only exists in native mode:
        if (mCoverFlowAdapt != null) {
            mCoverFlowAdapt.setOnLoadFinishedListener(null);
            mCoverFlowAdapt = null;
        }
        super.onDestroyView();
    }

    @Override
    protected void configureTopBar(TopBarFragment topBar) {
        Log.d(TAG, "Configuring top button bar. Native mode? " + isNativeMode);

        // Tablets use the shared top bar for category buttons. Phones hide those buttons because
        // their own bar is inflated into the layout.
        if (isNativeMode) {
            if (mIsTabletLayout) {
                topBar.showTopButtons(true);
                topBar.configureCategoryTopButtons(this);
            } else {
                topBar.showTopButtons(false);
                topBar.setMiddleText(getResources().getString(R.string.topbar_filmssection));
            }

            topBar.updateClicsBalance(false);
        } else {
            topBar.showTopButtons(false);
            topBar.setMiddleText(getString(R.string.tablabel_vod));
        }
    }

    @Override // From ButtonBarHelper.OnButtonClickListener
    public void onButtonBarButtonClick(int pos, Object arg, View v) {
        // Simply load the VOD contents for the selected kind:
        long kindId = (Long)arg;
        Log.d(TAG, "Top button clicked with category: " + kindId);

        if (mIsTabletLayout) {
            // Create an adapter for the category:
            BaseAdapter adapter = null;
            // For -1, or for an ID with no category, the adapter stays null and switchGridList()
            // falls back to the main list.
            if (kindId != GeneralConstants.ALL_TYPES_ID) {
                CategoryDbjo cat = getCategory(kindId);
                if (cat != null) {
                    adapter = mVodCategoriesAdapter.getAdapterForRow(kindId, cat, getActivity(), getLoaderManager());
                    cat.close();
                }
            }

            // If there's no such category, null will be passed, and switchGridList() will show the main VOD list
            // This also applies if kindId is -1.
            switchGridList(kindId, adapter);
        } else {
            // Replace whatever is in the GridView:
            refreshVodList(kindId);
        }
    }

    @Override // From RowGeneratorAdapter.OnRowItemClickListener.
    public void onShowAllItems(int vertPosition, long kindId) {
        Log.d(TAG, "Clicked on row position " + vertPosition + ", showing grid for category " + kindId);
        CategoryDbjo cat = getCategory(kindId);

        if (cat != null) {
            switchGridList(kindId, mVodCategoriesAdapter.getAdapterForRow(kindId, cat, getActivity(), getLoaderManager()));
            // The top bar selection follows the grid, matching buttons by the category ID as a
            // Long tag.
            mTopBar.setSelectedButtonByTag(kindId);
            cat.close();
        } else {
            // This should never happen.
            Log.e(TAG, "Category not found with ID " + kindId);
        }
    }

    /** Return a category given its ID.
     * @param categoryId ID of the category to be returned.
     * @return The category with the given ID, or null if it doesn't exist.
     */
    private CategoryDbjo getCategory(long categoryId) {
        // The category cache is checked first and the database only on a miss. The result can be
        // null, and callers close it after use.
        CategoryDbjo res = ClicBlueApp.fromContext(getActivity()) //
                                .getDataManager().getCategoryCache().getDbjo(categoryId);

        if (res == null) {
            // No cached category found. Query the database:
            res = DbManager.getCategoryTable(getActivity()).queryById(categoryId);
        }

        return res;
    }

    @Override // From RowGeneratorAdapter.OnRowItemClickListener.
    public void onItemClicked(View v, int vertPosition, int horizPosition, long kindId, long itemId) {
        // Show the details dialog:
        Log.d(TAG, "Clicked on vod " + itemId + ", showing purchase dialog");
        showPurchaseDialog(itemId);
    }

    /** Show the purchase dialog for a vod, with the given ID.
     * @param id ID of the VOD.
     */
    private void showPurchaseDialog(long id) {
        // Purchase dialog:
        VodBuyDialog.newInstance(id).show(getFragmentManager().beginTransaction(), null);
    }

    private void refreshVodList(long categoryId) {
        CategoryDbjo cat = getCategory(categoryId);
        // A missing category is passed to the adapter as null. The category is closed only after
        // the adapter has been built from it.
        mGrid.setAdapter(new VodContentsOfCategoryAdapter(cat, getActivity(), getLoaderManager(), false));
        if (cat != null)
            cat.close();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Start banner carousel:
        mBannerCarousel = BannerManager.startBannerCarousel(mBannerImage);
    }

    @Override
    public void onPause() {
        // Stop banner carousel:
        if (mBannerCarousel != null) {
            BannerManager.stopBannerCarousel(mBannerCarousel);
            mBannerCarousel = null;
        }

        super.onPause();
    }

    @Override // From CursorLoaderAdapter.OnLoadFinishedListener
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // As soon as the coverflow gets filled, move to its center so we can always go left and right.

        // Only do it once, and ignore if there are very few items, because if the width of the coverflow
        // is larger than the amount of items, the coverflow will show up empty.
        // Assuming that we need at least 5 items for that to happen, check if the cursor has more items than that.
        if (!mCoverFlowMoved && c.getCount() > 5) {
            Log.d(TAG, "Setting coverflow selection");
            mCoverFlow.setSelection(c.getCount() / 2, true); // Jump to center item.

            mCoverFlowMoved = true;
        }
    }

    @Override
    public boolean onBackKeyPressed() {
        boolean res = false;
        // Returning true consumes the back key. Only a tablet showing a category grid consumes it.
        if (mIsTabletLayout) {
            if (mGridActive) {
                // For VOD we use a different back behaviour than the default list / grid,
                // so getting back from a VOD category takes the user to the main VOD selection.

                // Go back to the main list:
                switchGridList(GeneralConstants.ALL_TYPES_ID, null);
                // ALL_TYPES_ID boxes to a Long, matching the Long tags compared at the category buttons.
                mTopBar.setSelectedButtonByTag(GeneralConstants.ALL_TYPES_ID);
                res = true;
            }
        } else {
            // Nothing to do here; the back key is not consumed.
            Log.d(TAG, "No special action required for back key");
        }

        return res;
    }

    /** Implementation of a  {@link VodContentsOfCategoryAdapter} that returns the featured VODs.
     */
    private static class VodFeaturedContentsAdapter extends VodContentsOfCategoryAdapter {
        /** Constructor.
         * @param cat The category of this adapter.
         * @param ctx Context to be used to create the views.
         * @param loaderManager Loader manager that will be in charge of loading the data in a different thread,
         *                      necessary for not causing data access in the UI thread.
         */
        public VodFeaturedContentsAdapter(CategoryDbjo cat, Context ctx, LoaderManager loaderManager) {
            // The category is always null here, because onCreateLoader() queries featured VODs
            // without using it.
            super(cat, ctx, loaderManager, true);
        }

        /** Create a featured loader if corresponds.
         * @param id The ID whose loader is to be created.
         * @param bundle Any arguments supplied by the caller.
         * @return The featured loader, or null if not meant to create it.
         */
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
            Loader<Cursor> res = null;
            Context ctx = getContext();
            // Every loader id produces the same featured query. Null is returned once the adapter
            // has no context.
            if (ctx != null) {
                Log.d(TAG, "Creating loader with id " + id + " for featured movies");
                res = DbManager.getVodTable(ctx).clQueryFeatured();
            }

            return res;
        }
    }
}
