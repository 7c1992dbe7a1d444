/*
 * Base class for the main tabs. It connects each tab to the shared top bar and to the activity's
 * back key, adds empty views to its adapter views, and switches content between a list and a grid.
 * Subclasses must assign mGrid, mList and mCoverFlow in their own onCreateView before calling this
 * one, and must implement configureTopBar. The top-bar button state lives in mTopbarState:
 * onSaveTabState fills it, onRestoreTabState replaces it, and onResume applies it to the bar.
 */
package es.elralor.android.clicblue.gui.fragment;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.GeneralConstants;
import es.elralor.android.clicblue.gui.BaseActivity;
import es.elralor.android.clicblue.lib.fancycoverflow.FancyCoverFlow;
import es.elralor.android.clicblue.util.AppUsageManager;
import es.elralor.android.clicblue.util.Toolbox;

public abstract class TabFragment extends Fragment implements
		BaseActivity.OnKeyBackPressedListener {

	private static final String ARG_TAB_STATE = "TabFragment.tabState";

	private static final String TAG = TabFragment.class.getSimpleName();
	protected Bundle mTopbarState = new Bundle(); // Persist info on top bar button state
	protected TopBarFragment mTopBar = null;

	protected GridView mGrid = null;
	protected ListView mList = null;
	protected boolean mGridActive = false;

	protected FancyCoverFlow mCoverFlow = null;
	protected TextView mCoverFlowEventName = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The top bar is a separate fragment looked up by ID. It is reset first so buttons from
		// the previous tab do not remain, then configured by the subclass.
		mTopBar = (TopBarFragment) getFragmentManager().findFragmentById(
				R.id.topBarFragment);
		mTopBar.resetTopBar();
		configureTopBar(mTopBar);
		BaseActivity baseAct = ((BaseActivity) getActivity());
		if (baseAct != null) {
			// Registering makes this tab the receiver of back presses through onBackKeyPressed.
			baseAct.setOnKeyBackPressedListener(this);
		} else {
			Log.w(TAG, "Null parent activity");
		}

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only handles views the subclass has already set; null entries are skipped.
		configureEmptyViews(inflater, mGrid, mCoverFlow, mList);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		// Listeners and adapters are detached and the fields cleared, so the destroyed views keep
		// no references to this fragment.
		if (mGrid != null) {
			mGrid.setOnItemSelectedListener(null);
			mGrid.setOnItemClickListener(null);
			mGrid.setAdapter(null);
			mGrid = null;
		}
		if (mList != null) {
			mList.setOnItemSelectedListener(null);
			mList.setOnItemClickListener(null);
			mList.setAdapter(null);
			mList = null;
		}
		if (mCoverFlow != null) {
			mCoverFlow.setOnItemSelectedListener(null);	
			mCoverFlow.setOnItemClickListener(null);
			mCoverFlow = null;
		}
		mTopBar = null;
		mCoverFlowEventName = null;

		// The root view may be missing at this point
		ViewGroup rootView = (ViewGroup) this.getView();
		if (rootView != null) {
			rootView.removeAllViews();
		} else {
			Log.w(TAG, "WARNING: No root view in onDestroyView");
		}

		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		Context ctx = getActivity();
		if (!Toolbox.isNetworkAvailable(ctx)) {
			((BaseActivity) getActivity())
					.showErrorMessage(R.string.err_nonetwork);
		}
		// Applies the top-bar state saved or restored for this tab; mTopBar was set in
		// onActivityCreated, which runs before onResume.
		mTopBar.restoreTopButtonsState(mTopbarState);
	}

	// For top buttons etc.
	protected abstract void configureTopBar(TopBarFragment topBar);

	protected void configureEmptyViews(LayoutInflater inflater,
			AdapterView<?>... views) {
		for (AdapterView<?> v : views) {
			if (v != null) {
				// The empty view is added as a sibling in the same parent, so it takes the adapter
				// view's place whenever the adapter has no items.
				ViewGroup parent = (ViewGroup) v.getParent();
				if (parent != null) {
					View emptyView = inflater.inflate(
							R.layout.item_empty_list, parent, false);
					parent.addView(emptyView);
					v.setEmptyView(emptyView);
				} else {
					Log.e(TAG, "ERROR: view with no parent: " + v.getId());
				}
			}
		}
		Log.d(TAG, "Empty views configured for " + views.length
				+ " adapter views");
	}

	// -1 is no type
	public void switchGridList(long typeId, BaseAdapter adapter) {
		// Visibility is toggled on the parent containers, not on the views themselves. Going to
		// the list also drops the grid adapter; going to a type shows the grid with the given
		// adapter, which may be null.
		if (typeId == GeneralConstants.ALL_TYPES_ID) {
			Log.d(TAG, "Switching to list of types content disposition");
			if (mGrid != null) {
				setParentVisibility(mGrid, View.GONE);
				mGrid.setAdapter(null);				
			}

			if (mList != null) {
				setParentVisibility(mList, View.VISIBLE);
			}
			mGridActive = false;
		} else {
			Log.d(TAG, "Switching to grid content disposition for type "
					+ typeId);
			if (mList != null) {
				setParentVisibility(mList, View.GONE);
			}
			if (mGrid != null) {
				setParentVisibility(mGrid, View.VISIBLE);
				mGrid.setAdapter(adapter);
			}

			// mGridActive records which layout is showing; subclasses read it when handling the
			// back key.
			mGridActive = true;
		}
	}

	/**
	 * Requires the view to have a parent that is a View.
	 */
	private void setParentVisibility(View v, int visibility) {
		((View) v.getParent()).setVisibility(visibility);
	}
	
	public void onSaveTabState(Bundle outState) {
		// The bar writes its button state into mTopbarState, and that same Bundle is stored in
		// outState under ARG_TAB_STATE.
		mTopBar.saveTopButtonsState(mTopbarState);
		outState.putBundle(ARG_TAB_STATE, mTopbarState);
	}

	public void onRestoreTabState(Bundle state) {
		if (state != null) {
			// A null state keeps the current Bundle; otherwise the stored Bundle replaces it.
			mTopbarState = state.getBundle(ARG_TAB_STATE);
		}
	}

	public void onDialogDismiss(DialogFragment dialog, Object... args) {
		// Override this to pick up dismiss events in classes which instantiate dialogs
		// Nothing by default
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each tab is reported to usage tracking every time it starts.
		AppUsageManager.trackView(this);		
	}

	@Override
	public boolean onBackKeyPressed() {
		// override if needed. False means not managed
		return false;
	}
}
