/*
 * Shows a dialog with up to three checkable lists (channels, genres and dates) for filtering the
 * program guide, and enables only the criteria passed to newInstance. The arguments carry the
 * owning fragment's tag and the criteria names, and onCreate restores both. onCreateView then
 * reloads the last saved selections from the activity's private preferences before it builds one
 * adapter per enabled criterion, so each adapter starts with those selections. On accept, each
 * adapter's selected IDs go to the TabFragment found by tag and are then written back to
 * preferences as comma-separated strings. Cancel only dismisses. The host activity must be a
 * BaseActivity and the fragment a TabFragment, because both are cast directly.
 */
package es.elralor.android.clicblue.gui.dialog;

import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.gui.BaseActivity;
import es.elralor.android.clicblue.gui.data.FilterChannelsAdapter;
import es.elralor.android.clicblue.gui.data.FilterDatesAdapter;
import es.elralor.android.clicblue.gui.data.FilterGenresAdapter;
import es.elralor.android.clicblue.gui.fragment.TabFragment;
import es.elralor.android.clicblue.util.Toolbox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dialog for epg filtering.
 */
public class FilterDialog extends DialogFragment {
	
	// Arguments
	
	private static final String ARG_CHANNELS_SELECTED = "channels";
	
	/**
	 * Used as SharedPreferences keys for the saved selections, together with ARG_CHANNELS_SELECTED
	 * and ARG_DATES_SELECTED, not as Bundle keys.
	 */
	private static final String ARG_GENRES_SELECTED = "genres";
	
	private static final String ARG_DATES_SELECTED = "dates";

	/**
	 * Bundle key for the criteria, stored as enum names because the Bundle cannot hold the enum
	 * array directly.
	 */
	private static final String ARG_FILTER_CRITERIA = "criteria";
	
	private static final String ARG_FRAGMENT_TAG = "tag";

	/**
	 * Criteria not passed to newInstance keep their header and list in their layout default state,
	 * and their adapter stays null.
	 */
	public static enum FilterCriterion { GENRE, DATE, CHANNEL };
	
	public static final String TAG = FilterDialog.class.getSimpleName();
	
	/**
	 * Static, so it holds the tag from whichever instance ran onCreate most recently; the accept
	 * handler reads it to look up the target fragment.
	 */
	private static String mLinkedFragmentTag = null;
	
	private ListView mChannelList = null;
	
	private FilterChannelsAdapter mChannelAdapter = null;
	
	private ListView mGenreList = null;
	
	private FilterGenresAdapter mGenreAdapter = null;
	
	private ListView mDatesList = null;
	
	private FilterDatesAdapter mDatesAdapter = null;
	
	/**
	 * Start empty and are replaced by loadFilterState when a non-empty saved string exists; they
	 * are handed to the adapters, so they must be loaded before setCriteria runs.
	 */
	private List<Long> mChannelsSelected = new ArrayList<Long>();
	
	private List<Long> mGenresSelected = new ArrayList<Long>();
	
	private List<Long> mDatesSelected = new ArrayList<Long>();
	
	private CheckBox mSelectAllChannels = null;
	
	private CheckBox mSelectAllGenres = null;
	
	private CheckBox mSelectAllDates = null;
	
	/**
	 * Filled in onCreate from the argument names; it decides which sections setCriteria shows.
	 */
	private FilterCriterion[] mCriteria = null;

	/**
	 * This is a static factory method to create an instance of the FilterDialog.
	 */
	public static FilterDialog newInstance(String fragmentTag, FilterCriterion ... criteria) {
		
		// For example, newInstance("tab", GENRE, DATE) stores the tag "tab" and the string array
		// ["GENRE", "DATE"].
		FilterDialog res = new FilterDialog();
		
		Bundle args = new Bundle();
		args.putString(ARG_FRAGMENT_TAG, fragmentTag);
		
		String[] filterCritStr = new String[criteria.length];
		int i = 0;
		for (FilterCriterion fc : criteria){
			filterCritStr[i++] = fc.name();
		}
		args.putStringArray(ARG_FILTER_CRITERIA, filterCritStr);
		
		res.setArguments(args);
		return res;
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Removes the title bar and applies the minimum-width Holo dialog theme.
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog_MinWidth);
		setCancelable(true);

		Bundle args = getArguments();
		mLinkedFragmentTag = args.getString(ARG_FRAGMENT_TAG);
		String[] filterCritStr = args.getStringArray(ARG_FILTER_CRITERIA);
		// Expects the arguments set by newInstance; with no arguments getArguments() returns null
		// and this throws, and an unknown name makes valueOf throw IllegalArgumentException.
		mCriteria = new FilterCriterion[filterCritStr.length];
		int i = 0;
		for (String criterionName : filterCritStr){
			mCriteria[i++] = FilterCriterion.valueOf(criterionName);
		}
		Log.d(TAG, "Criteria configured: " + Arrays.toString(mCriteria));

	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.dialog_filter, container, false);
		
		mGenreList = view.findViewById(R.id.filterGenresList);
		mSelectAllGenres = view.findViewById(R.id.filterGenresChkBx);
		
		mChannelList = view.findViewById(R.id.filterChannelsList);
		mSelectAllChannels = view.findViewById(R.id.filterChannelsChkBx);
		
		mDatesList = view.findViewById(R.id.filterDatesList);
		mSelectAllDates = view.findViewById(R.id.filterDatesChkBx);

		// Restore the filter state
		loadFilterState();

		// Activating only the criteria that have been sent
		setCriteria(view, mCriteria);

		Button acceptBtn = view.findViewById(R.id.filterAcceptBtn);
		acceptBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				TabFragment fragment = (TabFragment) getFragmentManager().findFragmentByTag(mLinkedFragmentTag);
				if (fragment != null){
					// A null list tells the fragment that the criterion was not shown in this
					// dialog.
					fragment.onDialogDismiss(FilterDialog.this, 
							(mChannelAdapter != null) ? mChannelAdapter.getItemsSelected() : null, 
							(mGenreAdapter != null) ? mGenreAdapter.getItemsSelected() : null,
							(mDatesAdapter != null) ? mDatesAdapter.getItemsSelected() : null);
					
					// Persist the current selection
					saveFilterState();
					
				}else{
					Log.e(TAG, "Received fragment "+mLinkedFragmentTag+" not found");
				}
				dismiss();
				
			}
		});
		
		Button cancelBtn = view.findViewById(R.id.filterCancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Closes without notifying the fragment or saving, so the stored selections stay
				// as they were.
				dismiss();
				
			}
		});

		Log.d(TAG, "View created");
		return view;
	}

	private void setCriteria(View rootView, FilterCriterion[] criteria) {
		// A criterion repeated in the array builds a new adapter that replaces the earlier one on
		// the same list.
		for (FilterCriterion fc : criteria){
			Log.d(TAG, "Enabling filter criteria "+fc.name());
			switch (fc){
			case GENRE:
				rootView.findViewById(R.id.filterGenresHeaderContainter).setVisibility(View.VISIBLE);
				mGenreList.setVisibility(View.VISIBLE);
				// Genre and channel adapters get the LoaderManager, apparently to load their
				// items; the date adapter does not.
				mGenreAdapter = new FilterGenresAdapter(FilterDialog.this.getActivity(), getLoaderManager(), mSelectAllGenres, mGenresSelected);
				mGenreList.setAdapter(mGenreAdapter);
				break;
			case DATE:
				rootView.findViewById(R.id.filterDatesHeaderContainter).setVisibility(View.VISIBLE);
				mDatesList.setVisibility(View.VISIBLE);
				mDatesAdapter = new FilterDatesAdapter(FilterDialog.this.getActivity(), mSelectAllDates, mDatesSelected);
				mDatesList.setAdapter(mDatesAdapter);
				break;
			case CHANNEL:
				rootView.findViewById(R.id.filterChannelsHeaderContainter).setVisibility(View.VISIBLE);
				mChannelList.setVisibility(View.VISIBLE);
				mChannelAdapter = new FilterChannelsAdapter(FilterDialog.this.getActivity(), getLoaderManager(), mSelectAllChannels, mChannelsSelected);
				mChannelList.setAdapter(mChannelAdapter);				
				break;
			}
		}
	}

	/**
	 * Unboxes each element in order, so [3L, 7L] becomes {3, 7}; a null element throws
	 * NullPointerException on unboxing.
	 */
	public static long[] toPrimitives(List<Long> longList) {
		long[] primitives = new long[longList.size()];
		for (int i = 0; i < primitives.length; i++) {
			primitives[i] = longList.get(i);
		}
		return primitives;
	}
	
	/**
	 * The reverse of toPrimitives: {3, 7} becomes a new ArrayList [3L, 7L].
	 */
	public static List<Long> asList(long[] array){
		List<Long> res = new ArrayList<Long>(array.length);
		for (long l : array){
			res.add(l);
		}
		return res;
	}
	
	/**
	 * Saves the current filter state.
	 */
	private void saveFilterState() {

		SharedPreferences prefers = ((BaseActivity) getActivity()).getPreferences(BaseActivity.MODE_PRIVATE);		
		SharedPreferences.Editor editor = prefers.edit();
		
		// An empty string is what gets stored for an empty selection; criteria whose adapter is
		// null are not written at all, so their previous value stays.
		String storeStr = "";
		
		// Para cada filtro:
		// - almacenamos un string con todos los elementos seleccionados
		// - si es vacio, indica que no se ha aplicado filtro, o bien que se desactivan todos
		
		// Saving selected channels (is null if not managed)
		if (mChannelAdapter != null){
			List<Long> listChannels = mChannelAdapter.getItemsSelected();
			if (!listChannels.isEmpty()){
				Log.d(TAG, "Saving selected genres to sharedPreferences");
				storeStr = Toolbox.createCommaSeparatedArray(toPrimitives(listChannels));
			}
			editor.putString(ARG_CHANNELS_SELECTED, storeStr);
		}
		
		// Saving selected genres (is null if not managed)
		if (mGenreAdapter != null){
			List<Long> listGenres = mGenreAdapter.getItemsSelected();
			storeStr = "";
			if (!listGenres.isEmpty()){
				storeStr = Toolbox.createCommaSeparatedArray(toPrimitives(listGenres));
				Log.d(TAG, "Saving selected genres to sharedPreferences: "+storeStr);
			}
			editor.putString(ARG_GENRES_SELECTED, storeStr);
		}
		
		// Saving selected dates (is null if not managed)
		if (mDatesAdapter != null){
			List<Long> listDates = mDatesAdapter.getItemsSelected();
			storeStr = "";
			if (!listDates.isEmpty()){
				storeStr = Toolbox.createCommaSeparatedArray(toPrimitives(listDates));
				Log.d(TAG, "Saving selected dates to sharedPreferences: "+storeStr);
			}
			editor.putString(ARG_DATES_SELECTED, storeStr);
		}
		
		Log.d(TAG, "Commiting to sharedPreferences");
		
		// commit() writes synchronously and returns whether it succeeded; the result is ignored
		// here.
		editor.commit();
	}

	/**
	 * Loads the last filter state.
	 */
	private void loadFilterState() {

		BaseActivity act = (BaseActivity) getActivity();

		String arrayString = null;

		// Getting channels
		arrayString = act.getPreferences(BaseActivity.MODE_PRIVATE).getString(ARG_CHANNELS_SELECTED, null);
		// A missing key (null) and an empty string both leave the list empty; otherwise a stored
		// "3,7" becomes [3L, 7L], assuming Toolbox parses it back into longs.
		if (arrayString != null && !arrayString.isEmpty()){
			Log.d(TAG, "Getting selected channels from saved state: "+arrayString);
			mChannelsSelected = asList(Toolbox.parseCommaSeparatedArray(arrayString));
		}
		// Getting genres
		arrayString = act.getPreferences(BaseActivity.MODE_PRIVATE).getString(ARG_GENRES_SELECTED, null);
		if (arrayString != null && !arrayString.isEmpty()){
			Log.d(TAG, "Getting selected genres from saved state: "+arrayString);
			mGenresSelected = asList(Toolbox.parseCommaSeparatedArray(arrayString));
		}
		// Getting dates
		arrayString = act.getPreferences(BaseActivity.MODE_PRIVATE).getString(ARG_DATES_SELECTED, null);
		if (arrayString != null && !arrayString.isEmpty()){
			Log.d(TAG, "Getting selected dates from saved state: "+arrayString);
			mDatesSelected = asList(Toolbox.parseCommaSeparatedArray(arrayString));
		}
		
	}

}
