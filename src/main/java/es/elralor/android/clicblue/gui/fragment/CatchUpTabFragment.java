/*
 * Shows the catch-up section: a cover flow carousel of events across all genres, plus a list and,
 * on tablets, a grid. Any click on an event opens PlayerActivity as a catch-up event. The layout
 * type is detected once in onCreateView, from whether a grid view exists, and every later branch
 * keys on mIsTabletLayout. On tablets, the middle bar switches between linear and premium genre
 * lists, and top-bar genre buttons or "show all" rows swap the list for a grid of one genre; a
 * filter dialog narrows the genres adapter. On phones, genre buttons in the middle bar reload a
 * flat event list.
 */
package es.elralor.android.clicblue.gui.fragment;

import android.app.DialogFragment;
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
import android.widget.Button;
import android.widget.ImageView;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.GeneralConstants;
import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.database.dbjo.ChannelDbjo;
import es.elralor.android.clicblue.database.dbjo.EventDbjo;
import es.elralor.android.clicblue.database.dbjo.GenreDbjo;
import es.elralor.android.clicblue.gui.BaseActivity;
import es.elralor.android.clicblue.gui.PlayerActivity;
import es.elralor.android.clicblue.gui.ad.BannerManager;
import es.elralor.android.clicblue.gui.data.CatchUpEventsOfGenreAdapter;
import es.elralor.android.clicblue.gui.data.CatchUpGenresAdapter;
import es.elralor.android.clicblue.gui.data.CursorLoaderAdapter;
import es.elralor.android.clicblue.gui.data.CursorWrapperCoverFlowAdapter;
import es.elralor.android.clicblue.gui.data.RowGeneratorAdapter;
import es.elralor.android.clicblue.gui.dialog.FilterDialog;
import es.elralor.android.clicblue.gui.util.ButtonBarHelper;
import es.elralor.android.clicblue.gui.util.MidBarHelper;
import es.elralor.android.clicblue.lib.fancycoverflow.FancyCoverFlow;
import es.elralor.android.clicblue.util.Toolbox;

import java.util.List;

/**
 * @see TabFragment
 */
public class CatchUpTabFragment extends TabFragment implements
        RowGeneratorAdapter.OnRowItemClickListener, ButtonBarHelper.OnButtonClickListener,
        CursorLoaderAdapter.OnLoadFinishedListener {

    /** Logger tag */
    private static final String TAG = CatchUpTabFragment.class.getSimpleName();

    /** Key for the saved premium / linear selection */
    private static final String ARG_PREMIUM_SELECTED = "premiumSelected";

    /** Button for linear channels */
    private Button mTvBtn = null;

    /** Button for premium channels */
    private Button mPremiumBtn = null;

    /** Flag to know which list is currently being shown */
    private boolean mIsPremiumSelected = false;

    /** The adapter for genres, useful to pass a new filter */
    private CatchUpGenresAdapter mCatchUpGenresAdapter = null;

    /** A runnable for the banner carousel */
    private Runnable mBannerCarousel = null;

    /** The banner image */
    private ImageView mBannerImage = null;

    /** The genre currently shown in the grid (-1 for all genres) */
    private long mGridViewGenre = GeneralConstants.ALL_TYPES_ID;

    /** The adapter for the cover flow events */
    private CatchUpEventsOfGenreAdapter mCoverFlowAdapter = null;

    /** Flag to know if the cover flow selection has already been moved to the middle */
    private boolean mCoverFlowMoved = false;

    /** Helper for the premium / linear middle bar (tablet layout) */
    private MidBarHelper mMidPremiumBarHelper = null;

    /** Helper for the genre middle bar (phone layout) */
    private ButtonBarHelper mMidGenreBarHelper = null;

    /** Flag to know if we are in tablet layout. If false, we are in phone layout */
    private boolean mIsTabletLayout = false;

    /**
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater,
     *      android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the returned view is attached to the container
        // by the framework, not here.
        final View rootView = inflater.inflate(R.layout.fragment_catchup, container, false);
        final Context ctx = inflater.getContext();
        // mList, mGrid, mCoverFlow and mCoverFlowEventName are inherited fields; mGrid and the
        // premium buttons are null in the phone layout.
        mList = rootView.findViewById(R.id.genresVerticalListView);
        mGrid = rootView.findViewById(R.id.oneGenreEventsGridView);
        mCoverFlowEventName = rootView.findViewById(R.id.carouselEventNameTxtVw);
        mBannerImage = rootView.findViewById(R.id.bannerImage);
        mTvBtn = rootView.findViewById(R.id.middleBarTvBtn);
        mPremiumBtn = rootView.findViewById(R.id.middleBarPremiumBtn);
        // Only the tablet layout contains the grid view, so a missing grid selects the phone code
        // path everywhere in this class.
        mIsTabletLayout = (mGrid != null);

        if (mIsTabletLayout) {
            Log.d(TAG, "Configuring tablet layout");
            mMidPremiumBarHelper = new MidBarHelper(mTvBtn, mPremiumBtn);
            mTvBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshMidPremiumBarSelection(false);
                }
            });
            mPremiumBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshMidPremiumBarSelection(true);
                }
            });
            mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id) {
                    Log.d(TAG, "Pressed on grid position " + position);
                    launchCatchupPlayer(id);
                }
            });
            // Builds the genres list with the current flag: false by default, or the value read by
            // onRestoreTabState.
            refreshMidPremiumBarSelection(mIsPremiumSelected);

        } else {
            Log.d(TAG, "Configuring phone layout");
            final ViewGroup topBarContainer = rootView
                    .findViewById(R.id.middleBarContainer);
            // Phone layout builds its own genre bar inside the middle container, with this
            // fragment receiving button clicks and the first button pre-selected.
            mMidGenreBarHelper = new ButtonBarHelper((BaseActivity) getActivity(), inflater,
                    topBarContainer, savedInstanceState).resetTopBar()
                    .disableSettingsButton().disableActionOverflow().showTopButtons(true)
                    .configureGenreTopButtons(this).setSelectedButton(0);
            topBarContainer.addView(mMidGenreBarHelper.getView());
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id) {
                    Log.d(TAG, "Clicked on event list. pos: " + position + ", evId: "
                            + id);
                    // The adapter item id is the event id, so it goes straight to the player.
                    CatchUpTabFragment.this.launchCatchupPlayer(id);

                }
            });
            // The phone list starts with events of all genres, not with a genre list.
            refreshEventList(GeneralConstants.ALL_TYPES_ID);
        }

        mCoverFlow = rootView.findViewById(R.id.carouselView);
        // The carousel always covers all genres, whatever the list or grid shows; this fragment
        // listens for its loads to center the selection.
        mCoverFlowAdapter = new CatchUpEventsOfGenreAdapter(GeneralConstants.ALL_TYPES_ID, true, ctx,
                getLoaderManager(), false);
        mCoverFlowAdapter.setOnLoadFinishedListener(this);
        mCoverFlow.setAdapter(new CursorWrapperCoverFlowAdapter(ctx, mCoverFlowAdapter));
        mCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                FancyCoverFlow coverFlow = (FancyCoverFlow) parent;
                // Only a click on the item already selected plays it; clicks on any other item do
                // not launch the player.
                if (coverFlow.getSelectedItemPosition() == position) {
                    Log.d(TAG, "Clicked on selected cover flow item at pos: "
                            + position + ", id: " + id);
                    CatchUpTabFragment.this.launchCatchupPlayer(id);
                }

            }
        });
        mCoverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View v, int position,
                    long itemId) {
                Log.d(TAG, "New cover flow item selected.");
                // The adapter item is a Cursor positioned on the selected row, which EventDbjo
                // reads.
                final EventDbjo ev = new EventDbjo((Cursor) adapterView
                        .getItemAtPosition(position));
                final String title = ev.getTitle();
                final long id = ev.getIdChannel();
                // The channel is looked up by the event's channel id; if no channel is found the
                // label is set to null, and a found channel is closed once its name is read.
                final ChannelDbjo ch = DbManager.getChannelTable(adapterView.getContext())
                        .queryById(id);
                String txtCoverFlowItem = null;
                if (ch != null) {
                    txtCoverFlowItem = ch.getChannelName();
                    if (title != null) {
                        txtCoverFlowItem += " - " + title;
                    }
                    ch.close();
                }
                mCoverFlowEventName.setText(txtCoverFlowItem);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
        // The base implementation is called last, after all inherited view fields are assigned.
        super.onCreateView(inflater, container, savedInstanceState);
        Log.d(TAG, "Created");
        return rootView;
    }

    /**
     * @see android.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        // Listeners are cleared before the references are dropped, so adapters do not keep calling
        // back into a destroyed view.
        if (mCatchUpGenresAdapter != null) {
            mCatchUpGenresAdapter.setOnRowItemClickListener(null);
            mCatchUpGenresAdapter = null;
        }
        mBannerCarousel = null;
        mBannerImage = null;
        // No null check here: onCreateView sets mCoverFlowAdapter on both layout paths.
        mCoverFlowAdapter.setOnLoadFinishedListener(null);
        mCoverFlowAdapter = null;

        // Both buttons exist only in the tablet layout, so they are released together.
        if ((mTvBtn != null) && (mPremiumBtn != null)) {
            mTvBtn.setOnClickListener(null);
            mTvBtn = null;
            mPremiumBtn.setOnClickListener(null);
            mPremiumBtn = null;
        }
        mMidPremiumBarHelper = null;
        mMidGenreBarHelper = null;
        super.onDestroyView();
    }

    /**
     * Refresh list of events for given genre and premium / basic list
     *
     * @param genre
     *            The genre of the events (or -1 for all)
     */
    private void refreshEventList(long genre) {
        // Stores the genre, then replaces the phone list adapter with a new one filtered by that
        // genre and by mIsPremiumSelected.
        mGridViewGenre = genre;
        mList.setAdapter(new CatchUpEventsOfGenreAdapter(false, mGridViewGenre,
                mIsPremiumSelected, false, getActivity(), getLoaderManager()));

    }

    /**
     * Refresh both the selection and the actual list of genres for TV / premium list.
     *
     * @param isPremiumSelected
     *            If true, the premium events adapter will be used
     */
    private void refreshMidPremiumBarSelection(boolean isPremiumSelected) {
        Log.d(TAG, "Refreshing premium / linear midbar. Premium selected? "
                + isPremiumSelected);

        // The flag is stored before the adapter is built, so onSaveTabState and later refreshes
        // see the new choice.
        mIsPremiumSelected = isPremiumSelected;
        final CatchUpGenresAdapter listAdapter = new CatchUpGenresAdapter(
                mIsPremiumSelected, false, getActivity(), getLoaderManager());
        listAdapter.setOnRowItemClickListener(this);
        mList.setAdapter(listAdapter);
        // Kept so getItemAdapter and onDialogDismiss work against the list currently shown.
        mCatchUpGenresAdapter = listAdapter;
        mMidPremiumBarHelper.setPressed(mIsPremiumSelected ? mPremiumBtn : mTvBtn);

        // When the grid shows one genre, its adapter is rebuilt from the new genres adapter, so
        // the grid follows the linear/premium switch. This must run after the assignment above;
        // with all genres the grid is not in use.
        if (mGridViewGenre != GeneralConstants.ALL_TYPES_ID) {
            mGrid.setAdapter(getItemAdapter(mGridViewGenre));
        }
    }

    /**
     * @param genreId
     *            The id of the genre
     * @return The adapter with the events of the given genre, or null if the genre is unknown
     */
    private CursorLoaderAdapter getItemAdapter(long genreId) {
        // Needs mCatchUpGenresAdapter, which is set only on the tablet path, so only tablet code
        // calls this.
        CursorLoaderAdapter res = null;
        final GenreDbjo gen = getGenre(genreId);
        if (gen != null) {
            res = mCatchUpGenresAdapter.getAdapterForRow(genreId, gen, getActivity(),
                    getLoaderManager());
            // The genre object is closed once the row adapter is built from it.
            gen.close();
        }
        return res;
    }

    @Override
    public void onSaveTabState(Bundle outState) {
        // Only the linear/premium choice is saved; the grid genre starts again at all genres.
        outState.putBoolean(ARG_PREMIUM_SELECTED, mIsPremiumSelected);
        super.onSaveTabState(outState);
    }

    @Override
    public void onRestoreTabState(Bundle state) {
        if (state != null) {
            // Falls back to linear (false) when the key is absent.
            mIsPremiumSelected = state.getBoolean(ARG_PREMIUM_SELECTED, false);
        }
        super.onRestoreTabState(state);
    }

    /**
     * @see TabFragment#configureTopBar(TopBarFragment)
     */
    @Override
    protected void configureTopBar(TopBarFragment topBar) {
        Log.d(TAG, "Configuring top button bar. Tablet? " + mIsTabletLayout);
        topBar.showClics(true);
        // Tablets put the genre buttons and the filter in the shared top bar; phones show only the
        // section title there, because their genre buttons are in the middle bar.
        if (mIsTabletLayout) {
            topBar.showTopButtons(true);
            topBar.configureGenreTopButtons(this);
            // The fragment tag lets the filter dialog's result come back to onDialogDismiss here,
            // with channel, genre and date criteria.
            topBar.configureFilter(getTag(), FilterDialog.FilterCriterion.CHANNEL,
                    FilterDialog.FilterCriterion.GENRE, FilterDialog.FilterCriterion.DATE);
        } else {
            topBar.setMiddleText(getResources().getString(R.string.topbar_catchupsection));
            topBar.showTopButtons(false);
        }

    }

    /**
     * @see RowGeneratorAdapter.OnRowItemClickListener#onItemClicked(View, int, int, long, long)
     */
    @Override
    public void onItemClicked(View v, int vertPosition, int horizPosition, long kindId,
            long itemId) {
        Log.d(TAG, "Clicked on v/h list. vpos: " + vertPosition + ", hpos: "
                + horizPosition + ", evId: " + itemId);
        // The item id from a row is the event id.
        launchCatchupPlayer(itemId);

    }

    /**
     * @param eventId
     *            id of the event to be played
     */
    private void launchCatchupPlayer(long eventId) {
        PlayerActivity.openVideoPlayer(PlayerActivity.ContentType.CATCHUP_EVENT, eventId, getActivity());
    }

    /**
     * @see RowGeneratorAdapter.OnRowItemClickListener#onShowAllItems(int, long)
     */
    @Override
    public void onShowAllItems(int vertPosition, long kindId) {
        Log.d(TAG, "Clicked on row position " + vertPosition + ", showing grid for genre "
                + kindId);
        // Switches to the grid for that genre. mGridViewGenre is updated so that a later
        // linear/premium toggle rebuilds this same grid, and the matching top-bar button is
        // highlighted.
        switchGridList(kindId, getItemAdapter(kindId));

        mTopBar.setSelectedButtonByTag(kindId);
        mGridViewGenre = kindId;

    }

    /**
     * @param genreId
     *            The id of the genre
     * @return The given genre
     */
    private GenreDbjo getGenre(long genreId) {
        // Reads the in-memory genre cache first and queries the genre table only on a miss; the
        // result may still be null for an unknown id.
        GenreDbjo res = ClicBlueApp.fromContext(getActivity()).getDataManager()
                .getGenreCache().getDbjo(genreId);
        if (res == null) {
            res = DbManager.getGenreTable(getActivity()).queryById(genreId);
        }
        return res;
    }

    /**
     * @see es.elralor.android.clicblue.gui.util.ButtonBarHelper.OnButtonClickListener#onButtonBarButtonClick(int,
     *      Object, View)
     */
    @Override
    public void onButtonBarButtonClick(int pos, Object genreArg, View v) {
        // The button tag is a boxed genre id; unboxing a null tag would throw.
        long genreId = (Long) genreArg;
        Log.d(TAG, "Button bar clicked at genre: " + genreId);
        if (mIsTabletLayout) {
            BaseAdapter adapter = null;
            // All genres passes a null adapter to switchGridList, which returns to the list; any
            // other genre gets its row adapter.
            if (genreId != GeneralConstants.ALL_TYPES_ID) {
                adapter = getItemAdapter(genreId);
            }
            mGridViewGenre = genreId;
            switchGridList(genreId, adapter);
        } else {
            // On phones a genre button just reloads the flat event list for that genre.
            refreshEventList(genreId);
        }
    }

    /**
     * @see TabFragment#onResume()
     */
    @Override
    public void onResume() {
        Log.d(TAG, "onResmue");
        super.onResume();
        // The returned runnable is the handle that onPause needs to stop this carousel.
        mBannerCarousel = BannerManager.startBannerCarousel(mBannerImage);
    }

    /**
     * @see TabFragment#onPause()
     */
    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        // Stopped and cleared so a pause without a matching resume cannot stop it twice.
        if (mBannerCarousel != null) {
            BannerManager.stopBannerCarousel(mBannerCarousel);
            mBannerCarousel = null;
        }
        super.onPause();
    }

    /**
     * @see CursorLoaderAdapter.OnLoadFinishedListener#onLoadFinished(Loader, Cursor)
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Runs once per fragment instance and only for more than five events. With 11 events the
        // selection moves to position 11 / 2 = 5, the middle. Later reloads keep the user's
        // position because the flag stays set.
        if (!mCoverFlowMoved && (cursor.getCount() > 5)) {
            Log.d(TAG, "Setting coverflow selection");
            mCoverFlow.setSelection(cursor.getCount() / 2, true);
            mCoverFlowMoved = true;
        }
    }

    /**
     * Builds a filter string from the filter dialog selection and applies it to the genres adapter
     */
    @Override
    public void onDialogDismiss(final DialogFragment dialog, final Object... args) {
        // Only FilterDialog results are handled; anything else is logged and ignored.
        if ((dialog == null) || !(dialog instanceof FilterDialog)) {
            Log.e(TAG, "Null or unsupported dialog: " + dialog);
        } else if (args.length >= 3) {
            StringBuilder filterSb = new StringBuilder();
            // Unchecked casts: the dialog must pass List<Long> in these three slots, or a
            // ClassCastException follows.
            List<Long> channelsSelected = (List<Long>) args[0];
            List<Long> genresSelected = (List<Long>) args[1];
            List<Long> datesSelected = (List<Long>) args[2];

            if ((channelsSelected != null) && !channelsSelected.isEmpty()) {
                Log.d(TAG, "Filter channels: " + channelsSelected.toString());
                filterSb.append(convertToString("channels=", channelsSelected));
            }
            if ((datesSelected != null) && !datesSelected.isEmpty()) {
                Log.d(TAG, "Filter dates: " + datesSelected.toString());
                filterSb.append(convertToString("dates=", datesSelected));
            }
            if ((genresSelected != null) && !genresSelected.isEmpty()) {
                Log.d(TAG, "Filter genres: " + genresSelected.toString());
                filterSb.append(convertToString("genres=", genresSelected));
            }
            final String filterStr = filterSb.toString();
            Log.d(TAG, "Generated filter string: " + filterStr);
            // The filter is configured only in the tablet layout, where mCatchUpGenresAdapter has
            // been set.
            mCatchUpGenresAdapter.getFilter().filter(filterStr);
        } else {
            Log.e(TAG, "Not enough arguments passed from dialog: " + args.length);
        }

    }

    /**
     * Unboxes the list into a long[] for Toolbox and appends ";" as a separator; a null element
     * would throw on unboxing.
     */
    private String convertToString(String prefix, final List<Long> array) {
        final long[] res = new long[array.size()];
        int pos = 0;
        for (Long l : array) {
            res[pos++] = l;
        }
        return prefix + Toolbox.createCommaSeparatedArray(res) + ";";
    }

    /**
     * Handle back key press: switch from the grid back to the list of all genres
     * 
     * @see TabFragment#onBackKeyPressed()
     */
    @Override
    public boolean onBackKeyPressed() {
        boolean res = false;
        // Back is consumed only while the grid is shown: it returns to the all-genres list,
        // re-highlights that button and reports true. Otherwise it returns false so the caller
        // handles the key.
        if (mGridActive) {
            Log.d(TAG, "Back key pressed, switching to all genres");
            switchGridList(GeneralConstants.ALL_TYPES_ID, null);
            mTopBar.setSelectedButtonByTag(GeneralConstants.ALL_TYPES_ID);
            mGridViewGenre = GeneralConstants.ALL_TYPES_ID;
            res = true;
        }
        return res;

    }

}
