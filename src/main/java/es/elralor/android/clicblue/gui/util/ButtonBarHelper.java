package es.elralor.android.clicblue.gui.util;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.GeneralConstants;
import es.elralor.android.clicblue.database.dbjo.BaseDbjo;
import es.elralor.android.clicblue.database.util.DbjoCache;
import es.elralor.android.clicblue.database.util.DbjoHelper;
import es.elralor.android.clicblue.gui.BaseActivity;
import es.elralor.android.clicblue.gui.SettingsActivity;
import es.elralor.android.clicblue.gui.custom.PromptSpinnerAdapter;
import es.elralor.android.clicblue.gui.dialog.FilterDialog;
import es.elralor.android.clicblue.net.UpdatePointsBalanceTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Button bar shown on top of activities.
 * 
 */
public class ButtonBarHelper {
	/** Listener used to inform about top-level button clicks.
	 */
	public static interface OnButtonClickListener {
		public void onButtonBarButtonClick(int position, Object tag, View btnView);
	}
	
	// Log tag
	private static int sInstanceNum = 0;
	/**
	 * Each instance gets its own log tag from a shared counter, e.g. the second bar created in the
	 * process logs as "ButtonBarHelper-2", so logs from several bars can be told apart.
	 */
	private final String TAG = new StringBuilder(getClass().getSimpleName()).append("-").append(++sInstanceNum).toString();
	
	private static final String ARG_SELECTED_BUTTON_POS = "TopBarFragment.buttonSelected";  // saved instance state key: integer
	private static final String DIAG_TAG_CREDIT = "creditDialog";
	
	/** Root view of the fragment 
	 */
	private final View mRootView; 
	private TextView mMidTextView = null;  // Main title TV for some activities
	private View mTopButtonsContainer = null;  // Parent of 3 buttons; for setting visibility
	private TextView mClicsTextView = null;  // Texview showing current user balance
	private List<Button> mTopButtonList = null; 
	private SparseArray<OnButtonClickListener> mTopButtonListeners = null;   // Keys start at 0, not button ID 
	private Spinner mMoreSpinner = null;  // Right-most button includes a spinner
	private PromptSpinnerAdapter mSpinnerAdapter = null;
	private View mFiltersButton = null;  // Show filter dialog
	// Reset to 0 on top bar reset, and saved to instance state
	private int mSelectedButtonPos = 0;
	/**
	 * Starts true so that the first onItemSelected the spinner fires on its own after an adapter
	 * is attached is swallowed instead of being taken as a user choice. resetMoreSpinner sets it
	 * back to true.
	 */
	private boolean mIgnoreSpinnerSelection = true; 
	private SearchView mSearchView = null;  // Optional search view
	private ImageButton mRefreshButton = null;  // Optional refresh button
	private ImageButton mActionOverflowButton = null;
	private ImageButton mSettingsButton = null;  // Optional settings button
	
	/**
	 * Held weakly so the bar does not keep the activity alive. Every use goes through
	 * getParentActivity, which may return null.
	 */
	private WeakReference<BaseActivity> mParentActivity = null;
	
	public ButtonBarHelper(BaseActivity parentAct, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = createView(parentAct, inflater, container, savedInstanceState);  // mRootView final
	}
	
	/** Create a new instance and immediately create the view
	 *  @param container Container View in the activity for the top button bar, optional.
	 *         If null, and provided view is released by GC, new bar will no longer be updated;
	 *         nonetheless, updates will be received until this object is released too
	 */
	public ButtonBarHelper(BaseActivity parentAct, ViewGroup container, Bundle savedInstanceState) {
		// A null inflater makes createView use LayoutInflater.from on the activity.
		this(parentAct, null, container, savedInstanceState);
	}
	
	/** Create and return the fragment's view */
	private View createView(BaseActivity parentAct, LayoutInflater inflaterArg, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "Creating top button bar");
		mParentActivity = new WeakReference<BaseActivity>(parentAct);
		
		LayoutInflater inflater;
		if (inflaterArg != null)
			inflater = inflaterArg;
		else
			inflater = LayoutInflater.from(parentAct);
		
		// Not attached to the container; the caller adds the returned view. The container only
		// supplies layout parameters.
		View v = inflater.inflate(R.layout.fragment_topbutton_bar, container, false);
				
		mSearchView = v.findViewById(R.id.topBarSearchView);
		mClicsTextView = v.findViewById(R.id.topBarClicsText);
		mMidTextView = v.findViewById(R.id.topBarMidText);
		mFiltersButton = v.findViewById(R.id.topBarFiltersBtn);
		mRefreshButton = v.findViewById(R.id.topBarRefreshBtn);
		mTopButtonsContainer = v.findViewById(R.id.topBarButtonContainer);
		
		mTopButtonList = new ArrayList<Button>();
		mTopButtonList.add((Button)v.findViewById(R.id.topBarTopButton0));
		mTopButtonList.add((Button)v.findViewById(R.id.topBarTopButton1));
		mTopButtonList.add((Button)v.findViewById(R.id.topBarTopButton2));
		
		// Start with 3 listeners
		mTopButtonListeners = new SparseArray<OnButtonClickListener>(mTopButtonList.size());
		
		View.OnClickListener buttonsListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are mapped to a position by identity against the button list.
				for (int pos = 0; pos < mTopButtonList.size(); ++pos) {
					if (mTopButtonList.get(pos) == v) {
						setSelectedButton(pos, true, false);
						break;
					}
				}
			}
		};
		
		for (Button btn : mTopButtonList) {
			btn.setOnClickListener(buttonsListener);
		}
		
		mMoreSpinner = v.findViewById(R.id.topBarMoreSpinner);
		mMoreSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View v, int pos, long id) {
				if (!mIgnoreSpinnerSelection) {
					// In prompt mode this selection only takes the adapter out of prompt mode; no
					// button listener is called on this branch.
					if (mSpinnerAdapter.isPromptMode()) {
						Log.d(TAG, "Disabling spinner prompt mode and re-launching item selection. Pos: " + pos);
						mSpinnerAdapter.disablePromptMode(pos, mMoreSpinner);
					}
					else {
						// Spinner items follow the buttons in one position space. With three
						// buttons, spinner item 0 is position 3 and item 1 is position 4.
						int absPos = pos + mTopButtonList.size();
						Log.d(TAG, "Spinner item selected at pos: " + pos + ", abs pos: " + absPos);
						setSelectedButton(absPos, true, false);						
					}
				}
				else {
					mIgnoreSpinnerSelection = false;
					Log.d(TAG, "Spinner selection ignored. Pos: " + pos);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				Log.d(TAG, "Nothing selected on spinner");
			}
		});
		
		// The adapter receives the spinner's own prompt text to show while in prompt mode.
		mSpinnerAdapter = new PromptSpinnerAdapter(parentAct, mMoreSpinner.getPrompt());
		mMoreSpinner.setAdapter(mSpinnerAdapter);
		
		mSettingsButton = v.findViewById(R.id.topBarSettingsBtn);
		mSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Launching settings activity");
				BaseActivity act = getParentActivity();
				if (act != null)  // shouldn't really be null here
					act.startActivity(new Intent(act, SettingsActivity.class));
			}
		});
		
		mActionOverflowButton = v.findViewById(R.id.topBarOverFlowBtn);
		// The popup menu is shown as soon as the overflow button is touched
		final ActionPopupMenu popupMenu = new ActionPopupMenu(this, mActionOverflowButton);
		mActionOverflowButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean res = false;
				// The menu opens on touch down, and that event is consumed. Other events return
				// false and are not consumed here.
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					Log.d(TAG, "Clicked overflow button, showing popup menu");
					popupMenu.show();
					res = true;
				}
				return res;
			}
		});
		
		return v;
	}
	
	/** Concrete class to hold a weak reference to the containing top bar 
	 */
	static class ActionPopupMenu extends PopupMenu {
		/**
		 * Menu item clicks return false once the bar has been collected.
		 */
		final WeakReference<ButtonBarHelper> topBarWr;  // To parent top bar object, if still around
		
		public ActionPopupMenu(ButtonBarHelper topBar, View anchor) {
			super(anchor.getContext(), anchor);
			topBarWr = new WeakReference<ButtonBarHelper>(topBar);
			// Forward item clicks to the top bar, if still around
			setOnMenuItemClickListener(new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					ButtonBarHelper bar = topBarWr.get();
					return bar != null && bar.onOverflowMenuItemSelected(item);
				}
			});
			topBar.createOverflowMenu(getMenu());
		}
	}
	
	public View getView() {
		return mRootView; 
	}
	
	/** Must be called in activity to provide context menu for the 'overflow' action button */
	public void createContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { 		
		Log.d(TAG, "Creating context menu");
				
		if (v.getId() == R.id.topBarOverFlowBtn) {
			Log.d(TAG, "Creating context menu for overflow view");
			createOverflowMenu(menu);
		}
	}
	
	/** Must be called in activity */
	public boolean contextItemSelected(MenuItem item) {
		return onOverflowMenuItemSelected(item);
	}
	
	/**
	 * The only menu id; the switch in onOverflowMenuItemSelected must handle every id added in
	 * createOverflowMenu.
	 */
	private static final int MENU_ID_ABOUT = Menu.FIRST;
	
	/** Create popup menu with the app's top-level actions */
	private void createOverflowMenu(Menu menu) {
		menu.add(0, MENU_ID_ABOUT, 0, R.string.menu_about_text);
	}
	
	/**
	 * Shared by the popup menu and the activity's context menu. Unknown ids return false so the
	 * caller's default handling can proceed.
	 */
	final boolean onOverflowMenuItemSelected(MenuItem item) {
		boolean res = true;
		int itemId = item.getItemId();
		Log.d(TAG, "Context menu option selected: " + itemId);
				
		switch (itemId) {
		case MENU_ID_ABOUT:
			BaseActivity act = getParentActivity();
			if (act != null)
				act.showAboutDialog();
			break;
		default:
			res = false;
			Log.e(TAG, "Context menu option not supported: " + itemId);
		}
		
		return res;		
	}
	
	/** Get parent activity or null if released */
	private BaseActivity getParentActivity() {
		BaseActivity act = mParentActivity.get();
		if (act == null)
			Log.w(TAG, "WARNING: Parent activity released prior to topbar operation");
		
		return act;
	}
	
	/** Set currently selected button, without calling click listener (e.g. because a fragment was swapped without action in the button bar).
	 *  Listeners for pos-ix buttons never configured will be ignored.
	 *  Callable from UI thread only.
	 *  The new selection will be saved but it won't be restored unless the containing activity calls its restore method (typically in onCreate)
	 *  @param pos Button pos starting with first (lowest) button in button bar. Consider spinner item positions to start with number 3, i.e.
	 *  number of buttons. If pos is too large, an error is logged and the request ignored.
	 *  Do nothing on null view. 
	 *  @return For smart chaining
	 */
	public ButtonBarHelper setSelectedButton(int pos) {return setSelectedButton(pos, false, false);}
	
	/** Set callOnClick to true if the appropriate click listener should be called (if one is configured).
	 *  @param forceSelectedPos true to force resetting the spinner item, even if such spinner item is currently selected.
	 *         This would cause the spinner's onItemSelected callback to be called.
	 */
	private ButtonBarHelper setSelectedButton(int pos, boolean callOnClick, boolean forceSelectedPos) {
		int buttonBarOffset = mTopButtonList.size();
		View targetView = null;  // Currently selected view
		
		// Valid positions run from 0 to buttons + spinner items - 1. For example, with two spinner
		// items that is 0..4. Anything larger is logged and ignored.
		if (pos < buttonBarOffset +  mSpinnerAdapter.getCount()) {
			
			if (pos >= buttonBarOffset) {  // Spinner item
				int spinnerPos = pos - buttonBarOffset;
				// The unforced path only highlights the spinner's currently shown view. It does
				// not change which item the spinner has selected.
				if (!forceSelectedPos) {
					Log.d(TAG, "Selection on spinner. Abs pos: " + pos + ", spinnerPos: " + spinnerPos + ", prev: " + mMoreSpinner.getSelectedItemPosition());
					mMoreSpinner.setSelected(true);  // As prompt is not visible
					View selSpinnerView = mMoreSpinner.getSelectedView();
					if (selSpinnerView != null) {
						selSpinnerView.setSelected(true);
						((TextView)selSpinnerView).setTextColor(selSpinnerView.getResources().getColor(R.color.clicblue_main_background));
						targetView = selSpinnerView;
					}
				}
				else {  // Forced
					// The listener is not called from here. Clearing the ignore flag lets the
					// onItemSelected that setSelection triggers go through the spinner's normal
					// path instead.
					callOnClick = false;  // Just reset the item without launching the item click callback
					mIgnoreSpinnerSelection = false;
					mMoreSpinner.setSelection(spinnerPos);
					mSpinnerAdapter.disablePromptMode(spinnerPos, mMoreSpinner);
					Log.d(TAG, "Forcing spinner selection and returning (pos: " + spinnerPos + ")");
				}
			}
			else {
				// Selecting a button puts the spinner back into prompt mode and removes its
				// highlight, so only one control looks selected.
				mSpinnerAdapter.enablePromptMode();  // Just in case
				mMoreSpinner.setSelected(false);  // Always set, because prompt is currently shown
				View selSpinnerView = mMoreSpinner.getSelectedView();
				if (selSpinnerView != null) {
					selSpinnerView.setSelected(false);
					((TextView)selSpinnerView).setTextColor(selSpinnerView.getResources().getColor(R.color.clicblue_blue));
				}
			}
			
			// For button positions exactly one button ends up selected. For spinner positions all
			// three are deselected.
			for (int i = 0; i < buttonBarOffset; ++i) {
				View v = mTopButtonList.get(i);
				v.setSelected(i == pos);
				if (i == pos)
					targetView = v;
			}
			
			// Stored even when no listener is registered, so saveTopButtonsState always reflects
			// the last selection.
			mSelectedButtonPos = pos;
			if (callOnClick) {
				// With no listener at this position nothing is called. The target view can be null
				// when the spinner has no shown view yet.
				OnButtonClickListener listener = mTopButtonListeners.get(pos); 
				if (listener != null) {
					if (targetView != null)
						listener.onButtonBarButtonClick(pos, targetView.getTag(), targetView);
					else
						Log.e(TAG, "Error, null target view for pos: " + pos);
				}
			}
		}
		else {
			Log.e(TAG, "Attempted to select invalid position " + pos);
		}
		
		return this;
	}
	
	/** Same as setSelectedButton(int) but via tag, which will match the returned tag provided to the active on-click lsitener */
	public ButtonBarHelper setSelectedButtonByTag(Object tag) {
		boolean found = false;
		int pos;
		for (pos = 0; pos < mTopButtonList.size(); ++pos) {
			Button btn = mTopButtonList.get(pos);
			// tag must not be null. Buttons are searched before spinner items, and the first match
			// wins.
			if (tag.equals(btn.getTag())) {
				found = true;
				break;
			}
		}
		
		if (!found) {  // In spinner
			// A negative result means the tag is not among the spinner items. In that case pos is
			// left at the button count and is not used.
			int spinnerPos = mSpinnerAdapter.findPositionForTag(tag);  
			if (spinnerPos >= 0) {
				found = true;
				pos = mTopButtonList.size() + spinnerPos;
			}
		}
		
		if (found)  
			setSelectedButton(pos, false, false);
		else
			Log.e(TAG, "Top button not found for tag " + tag);
		
		return this;
	}
	
	/** Show/hide clics text view, in the right-hand side.
	 *  Callable from UI thread only. 
	 */
	public ButtonBarHelper showClics(boolean show) {
		Log.d(TAG, "Show clics: " + show);
		if (show) {
			BaseActivity act = getParentActivity();
			if (act != null) {
				Integer balance = ClicBlueApp.fromContext(act).getSessionData().getUserBalance();
				String txtBalance;
				if (balance != null)
					txtBalance = act.getString(R.string.topbar_clics_template, balance); 
				else
					txtBalance = act.getString(R.string.topbar_clics_none);
				
				mClicsTextView.setText(txtBalance);
				
			}
			
		}
		// Visibility is applied even when the activity is gone; the text then keeps its previous
		// value.
		mClicsTextView.setVisibility(!show? View.GONE : View.VISIBLE);
		return this;
	}
	
	/** Update user points balance with server and show it
	 *  @param resetClics true to reset the clics text view before querying the server.
	 *         If false, current balance is only reloaded and shown upon server response.
	 */
	public ButtonBarHelper updateClicsBalance(boolean resetClics) {
		Log.d(TAG, "Updating clics balance from server");
		BaseActivity act = getParentActivity();
		if (act != null) {
			if (resetClics)
				mClicsTextView.setText(act.getString(R.string.topbar_clics_none));  // Can't allow text to remain
			mClicsTextView.setVisibility(View.VISIBLE);
			new UpdatePointsBalanceTask(act)
				.registerTextView(mClicsTextView)
				.setSessionTimeoutManager(new DefaultSessionTimeoutManager(act))
				.execute();
		}
		return this;
	}
	
	/** Show or hide the search view widget.
	 *  Callable from UI thread only.
	 */
	public ButtonBarHelper showSearchView(boolean show) {
		Log.d(TAG, "Show search view: " + show);
		mSearchView.setVisibility(show? View.VISIBLE : View.GONE);
		return this;
	}
	
	/** Hide/show the top buttons container; the middle text is shown whenever the buttons are hidden.
	 *  Callable from UI thread only. 
	 */
	public ButtonBarHelper showTopButtons(boolean show) {
		Log.d(TAG, "Show top buttons: " + show);
		// The middle text and the button container are always shown one instead of the other.
		mMidTextView.setVisibility(show? View.GONE : View.VISIBLE);
		mTopButtonsContainer.setVisibility(!show? View.GONE : View.VISIBLE);
		return this;
	}
	
	/** Set middle text for activities where the top buttons are not used 
	 *  Callable from UI thread only.
	 */
	public ButtonBarHelper setMiddleText(String middleText) {
		mMidTextView.setText(middleText);
		return this;
	}
	
	/** Configure one of the top buttons, including its click listener.
	 *  Callable from UI thread only.
	 *  @param position 0 for leftmost button, 1 for middle, 2 for rightmost, 3 and over for spinner positions (i.e. second item would be 4).
	 *         Spinner positions beyond the next free one are an error and the request will be ignored.
	 */
	public ButtonBarHelper configureTopButton(int position, int labelResId, OnButtonClickListener listener, Object tag) {
		BaseActivity act = getParentActivity();
		if (act != null)
			configureTopButton(position, act.getString(labelResId), listener, tag);
		return this;
	}
	
	/** Same as version with label resource ID but where text has already been resolved */
	public ButtonBarHelper configureTopButton(int position, String labelText, OnButtonClickListener listener, Object tag) {
		if (position >= 0) {
			final int numButtons = mTopButtonList.size(); 
			if (position < numButtons) {
				mTopButtonListeners.put(position, listener);
				Button btn = mTopButtonList.get(position);
				btn.setTag(tag);
				btn.setText(labelText);
				// The rounded right edge suits a third button with nothing to its right. It is
				// a straight edge while the spinner is shown beside it.
				setThirdButtonRoundedCorners(mMoreSpinner.getVisibility() != View.VISIBLE);
			}
			else if (position <= numButtons + mSpinnerAdapter.getCount()) {
				mTopButtonListeners.put(position, listener);
				mSpinnerAdapter.addItem(labelText, tag);
			}
			else {
				Log.w(TAG, "Attempt to add non-consecutive button at pos " + position);
			}
			
			// Spinner is only shown permanently when more than 3 listeners have been registered, as opposed to adapter items added
			if (mTopButtonListeners.size() > numButtons && mMoreSpinner.getVisibility() != View.VISIBLE) {
				mMoreSpinner.setAdapter(mSpinnerAdapter);
				mMoreSpinner.setVisibility(View.VISIBLE);
				Log.d(TAG, "Showing the 'more' spinner");
				setThirdButtonRoundedCorners(false);
			}
		}
		else {
			Log.w(TAG, "Attempt to add non-existent button at pos " + position);
		}
		return this;
	}
	
	/** 
	 *  Change a top button's label at runtime, without enabling a new click listener.
	 *  For example to set a different label based on previous selections, when there is no associated filter.
	 *  Callable from UI thread only.
	 *  @param position As in methods above, must refer to the position of a static button.
	 *         If pos is invalid, nothing is made.
	 *  @param wrapContent If true, wrap content width even at the risk of the views to the right being left out of the screen (to keep it to 1 line).
	 *         If false, set dimen from dimen config. values.
	 *  @return For smart chaining.
	 */
	public ButtonBarHelper setTopButtonLabel(int position, String labelText, boolean wrapContent) {
		int numButtons = mTopButtonList.size();
		if (position >= 0 && position < numButtons) {
			Button btn = mTopButtonList.get(position);
			btn.setText(labelText);
			if (wrapContent)
				btn.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			else  // Set as in XML file
				btn.getLayoutParams().width = (int)btn.getResources().getDimension(R.dimen.topbar_top_buttons_width);
			
			Log.d(TAG, "Button " + position + " label set to " + labelText);
		}
		else {
			Log.w(TAG, "Attempt to configure a spinner or non-existent button at pos " + position);
		}
		return this;
	}
	
	
	/** Add rounded or straight corners on the right side to button on the right, without spinner */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setThirdButtonRoundedCorners(boolean rounded) {
		int sdk = Build.VERSION.SDK_INT;
		  
	    int resId = rounded? R.drawable.right_round_courners_blue_strk : R.drawable.blue_stroke;
	    // Assumes the layout provides at least three top buttons.
	    Button thirdButton = mTopButtonList.get(2);
	    Drawable d = thirdButton.getResources().getDrawable(resId);
	    // setBackground exists only from API 16; older versions need setBackgroundDrawable.
	    if (sdk < Build.VERSION_CODES.JELLY_BEAN) 
	        thirdButton.setBackgroundDrawable(d);
	    else  
	        thirdButton.setBackground(d);
	}
	
	private void resetMoreSpinner() {
		// Clears the adapter and detaches it, and re-arms the first-selection guard so the next
		// attach starts from prompt mode.
		mIgnoreSpinnerSelection = true;
		mSpinnerAdapter.clearItems();
		mSpinnerAdapter.enablePromptMode();
		mMoreSpinner.setVisibility(View.GONE);
		mMoreSpinner.setAdapter(null); 
	}

	/** Reset the top button bar to its default state 
	 *  Callable from UI thread only.
	 */
	public ButtonBarHelper resetTopBar() {
		// Listeners are cleared first so that the listener count checked in configureTopButton
		// starts from zero again.
		mTopButtonListeners.clear();
		resetMoreSpinner();
		
		showClics(false);
		setMiddleText(null);
		showTopButtons(false);
		showSearchView(false);
		disableFilter();
		mRefreshButton.setVisibility(View.GONE);
		mRefreshButton.setOnClickListener(null);
		
		// Only the stored position is reset. The button highlights are left as they are until the
		// next selection.
		mSelectedButtonPos = 0;
		Log.d(TAG, "Top bar resetted");
		return this;
	}
	
	/** Restore top buttons' selection from activity's saved state.
	 *  Will only restore non-negative values. Unrestored value is 0 (leftmost button)
	 */
	public ButtonBarHelper restoreTopButtonsState(Bundle savedState) {
		int restoredPos = 0;
		if (savedState != null) {
			// A missing key yields 0, the leftmost button.
			restoredPos = savedState.getInt(ARG_SELECTED_BUTTON_POS, 0); 
			Log.d(TAG, "Restoring button state. Selected: " + restoredPos);
		}
		else {
			Log.d(TAG, "No saved instance state. Setting to 0");
		}
		
		// Restoring calls the button's listener. For spinner positions the forced path hands the
		// selection to the spinner callback instead.
		if (restoredPos >= 0)
			setSelectedButton(restoredPos, true, true);
		
		return this;
	}
	
	public ButtonBarHelper saveTopButtonsState(Bundle outState) {
		Log.d(TAG, "Saving top bar state. Button: " + mSelectedButtonPos); 
		// outState must not be null.
		outState.putInt(ARG_SELECTED_BUTTON_POS, mSelectedButtonPos);
		return this;
	}
	
	/** Configure standard buttons listing static items with ID as Long, such as genres, categories or sectors. 
	 *  @param typeNameForDebug Used to debug prefix the items found 
	 */
	private ButtonBarHelper configureStandardTypeButtons(
			DbjoCache<? extends BaseDbjo> typeCache, DbjoHelper.DbjoAccessor nameGetter,
			OnButtonClickListener listener, String typeNameForDebug) {
		
		// 1st button is always "all"
		configureTopButton(0, R.string.topbar_all, listener, Long.valueOf(GeneralConstants.ALL_TYPES_ID));
		
		// Types fill positions from 1, after the "all" button tagged -1L. From the third type on
		// they go into the spinner. Tags are the ids from the accessor, and setSelectedButtonByTag
		// matches them with equals.
		Iterator<? extends BaseDbjo> typesIt = typeCache.getValues().iterator();
		if (typesIt.hasNext()) {
			int pos = 1;
			while (typesIt.hasNext()) {
				BaseDbjo type = typesIt.next();  
				String typeName = nameGetter.getName(type);
				configureTopButton(pos, typeName, listener, nameGetter.getId(type));
				Log.d(TAG, typeNameForDebug + " button added: " + typeName + ", pos: " + pos);
				++pos;
			}
		}
		else {
			Log.w(TAG, "No " + typeNameForDebug + " items received yet");
		}

		return this;
	}
	
	/** Configure genre top buttons without changing the data.
	 */
	public ButtonBarHelper configureGenreTopButtons(OnButtonClickListener listener) {
		BaseActivity act = getParentActivity();
		if (act != null) {
			DbjoCache<? extends BaseDbjo> typeCache = ClicBlueApp.fromContext(act).getDataManager().getGenreCache();
			configureStandardTypeButtons(typeCache, new DbjoHelper.GenreDbjoAccessor(), listener, "Genre");
		}
		return this;
	}
	
	/** Configure category top buttons without changing the data.
	 */
	public ButtonBarHelper configureCategoryTopButtons(OnButtonClickListener listener) {
		BaseActivity act = getParentActivity();
		if (act != null) {
			DbjoCache<? extends BaseDbjo> typeCache = ClicBlueApp.fromContext(act).getDataManager().getCategoryCache();
			configureStandardTypeButtons(typeCache, new DbjoHelper.CategoryDbjoAccessor(), listener, "Category");
		}
		return this;
	}

	/** Configure sector top buttons without changing the data.
	 */
	public ButtonBarHelper configureSectorTopButtons(OnButtonClickListener listener) {
		BaseActivity act = getParentActivity();
		if (act != null) {
			DbjoCache<? extends BaseDbjo> typeCache = ClicBlueApp.fromContext(act).getDataManager().getSectorCache();
			configureStandardTypeButtons(typeCache, new DbjoHelper.CouponSectorDbjoAccessor(), listener, "Sector");
		}
		return this;		
	}

	/** Enable and show filter button, which shows the customizable filter dialog
	 *  @param fragmentTag Tag of the target fragment that must receive the results, or null to do nothing.
	 *         Defined in each fragment that supports filtering.
	 *  @return For smart chaining.
	 */
	public ButtonBarHelper configureFilter(final String fragmentTag, final FilterDialog.FilterCriterion ... criteria) {
		// With a null tag the filter button keeps its previous state and listener.
		if (fragmentTag != null) {
			mFiltersButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BaseActivity act = getParentActivity();
					if (act != null) {
						// A new dialog is created on each click, with the criteria given at
						// configuration time.
						FilterDialog.newInstance(fragmentTag, criteria).show(act.getFragmentManager().beginTransaction(), null);
					}
				}
			});
			mFiltersButton.setVisibility(View.VISIBLE);
			Log.d(TAG, "Filter button enabled");
		}
		else {
			Log.e(TAG, "Filter button not enabled. Null tag");
		}
		return this;
	}
	
	/** Set the given listener on the topbar refresh button and show it.
	 */
	public ButtonBarHelper enableRefreshButton(View.OnClickListener l) {
		mRefreshButton.setOnClickListener(l);
		mRefreshButton.setVisibility(View.VISIBLE);
		return this;
	}
		
	/** Disable action overflow menu button */
	public ButtonBarHelper disableActionOverflow() {
		// Removing the touch listener is what stops the popup from opening; hiding alone would not
		// detach it.
		mActionOverflowButton.setOnTouchListener(null);
		mActionOverflowButton.setVisibility(View.GONE);
		return this;
	}
	
	/** Hide settings button */
	public ButtonBarHelper disableSettingsButton() {
		mSettingsButton.setOnClickListener(null);
		mSettingsButton.setVisibility(View.GONE);
		return this;
	}
	
	/** Discontinue filter button showing
	 *  @Return For smart chaining
	 */
	public ButtonBarHelper disableFilter() {
		mFiltersButton.setVisibility(View.GONE);
		mFiltersButton.setOnClickListener(null);
		Log.d(TAG, "Filter button disabled");
		return this;
	}
	
}
