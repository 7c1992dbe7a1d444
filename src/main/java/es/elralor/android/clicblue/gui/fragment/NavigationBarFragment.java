/*
 * Hosts the tab buttons and swaps the tab fragment in the main container when one is tapped. The
 * n-th child of the tab container maps to the n-th entry of TAB_FRAGMENT_CLASSES. Fragments are
 * found again by their canonical class name, which is used as the fragment tag. Before a tab is
 * left, its top-bar state is saved into a per-index Bundle and handed back to the fragment when
 * that tab is shown again. Only the active tab index is written to the instance state.
 */
package es.elralor.android.clicblue.gui.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.gui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class NavigationBarFragment extends Fragment {

	private static final boolean TAB_BUTTONS_USE_LABELS = false;
	private static final String TAG = NavigationBarFragment.class
			.getSimpleName();
	private static final String SAVE_STATE_ACT_TAB_KEY = new StringBuilder(TAG)
			.append(".activeTab").toString();

	private static final int[] TAB_FRAGMENT_LABELS = { R.string.tablabel_tv,
			R.string.tablabel_catchup, R.string.tablabel_guide,
			R.string.tablabel_vod, R.string.tablabel_coupons, };

	private static final Class<?>[] TAB_FRAGMENT_CLASSES = { TvTabFragment.class,
			CatchUpTabFragment.class,TvGuideFragment.class,
			VodTabFragment.class, CouponTabFragment.class,
			};

	private List<View> mNavButtons = null;
	/**
	 * -1 means no tab shown yet; it changes only after a successful switch.
	 */
	private int mActiveTab = -1;

	// To keep track of subfragment state while other tabs are active
	private SparseArray<Bundle> mStateList = new SparseArray<Bundle>(
			TAB_FRAGMENT_CLASSES.length);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_tabnav_bar,
				container, false);
		ViewGroup tabNavContainer = rootView
				.findViewById(R.id.tabNavContainer);

		// All tab buttons, in order
		int buttonNum = tabNavContainer.getChildCount();
		int tabIndex = 0;
		mNavButtons = new ArrayList<View>(buttonNum);
		// Buttons are numbered by child position, so extra children in the container get indexes
		// past the end of the class table.
		for (int i = 0; i < buttonNum; i++) {
			View v = tabNavContainer.getChildAt(i);

			setupTabInfo(tabIndex, v);
			mNavButtons.add(v);
			tabIndex++;
		}

		// Default selection is 0 (no saved state)
		int activeTabId = 0;
		// With saved state, the stored index is used; a stored -1 means no tab was active, and no
		// switch happens.
		if (savedInstanceState != null) {
			activeTabId = savedInstanceState.getInt(SAVE_STATE_ACT_TAB_KEY, -1);
		}

		if (activeTabId >= 0) {
			Log.d(TAG, "Switching to restored active tab " + activeTabId);
			switchToTab(activeTabId);
		}

		return rootView;
	}

	private void setupTabInfo(final int tabIndex, View tabButton) {
		tabButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToTab(tabIndex);
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "Saving instance state. Active tab: " + mActiveTab);
		outState.putInt(SAVE_STATE_ACT_TAB_KEY, mActiveTab);
		super.onSaveInstanceState(outState);
	}

	public void switchToTab(int tabIndex) {
		FragmentManager fm = getFragmentManager();

		Log.d(TAG, "Switching to tab with index " + tabIndex + ". Current: "
				+ mActiveTab);

		// The outgoing tab's state is stored only if its fragment is still registered in the
		// fragment manager; any failure is logged and the switch continues.
		if (mActiveTab >= 0 && mActiveTab < TAB_FRAGMENT_CLASSES.length) {
			// Store state of the previous tab to keep it
			try {
				Class<?> kl = TAB_FRAGMENT_CLASSES[mActiveTab];
				TabFragment tabFragment = (TabFragment) fm
						.findFragmentByTag(kl.getCanonicalName());
				if (tabFragment != null) {
					Log.d(TAG, "Storing state of " + kl.getSimpleName());
					Bundle bun = mStateList.get(mActiveTab);
					// Each tab index gets one Bundle, created on the first save and reused after
					// that.
					if (bun == null) {
						bun = new Bundle();
						mStateList.put(mActiveTab, bun);
					}
					tabFragment.onSaveTabState(bun);
				} else {
					Log.e(TAG, "Coulnd't get prev tab instance");
				}
			} catch (Exception e) {
				Log.e(TAG, "Saving prev tab state with index " + mActiveTab, e);
			}
		}

		if (tabIndex >= 0 && tabIndex < TAB_FRAGMENT_CLASSES.length) {
			try {
				Class<?> kl = TAB_FRAGMENT_CLASSES[tabIndex];
				String fragmentTag = kl.getCanonicalName();
				TabFragment tabFragment = (TabFragment) fm
						.findFragmentByTag(fragmentTag);

				if (tabFragment == null) {
					Log.d(TAG, "Creating new instance of " + kl.getSimpleName());
					// newInstance needs a public no-argument constructor in every tab class.
					tabFragment = (TabFragment) kl.newInstance();
				} else {
					Log.d(TAG,
							"Re-using tab fragment instance from fragment manager");
				}

				if (tabFragment != null) {
					Log.d(TAG, "Restoring state of " + kl.getSimpleName());
					// State is restored before the replace transaction, so it is already in place
					// when the fragment resumes and applies it to the top bar.
					tabFragment
							.onRestoreTabState(mStateList.get(tabIndex));
					getFragmentManager().beginTransaction()
							.replace(R.id.mainContainer, tabFragment, fragmentTag)
							.commit();

					// Visual status
					int i=0;
					for (View btn:mNavButtons) {
						btn.setSelected(i==tabIndex);
						i++;
					}

					// Set only after the commit; if any earlier step throws, the error is logged
					// and the previous index stays active.
					mActiveTab = tabIndex;
				} else {
					throw new RuntimeException("Null tab instance from class "
							+ kl);
				}
			} catch (Exception e) {
				Log.e(TAG, "Error instantiating tab class index " + tabIndex, e);
			}
		} else {
			// For example, with five tab classes a button at index 5 lands here and shows the
			// not-implemented error.
			Log.e(TAG, "Tab not yet implemented: " + tabIndex);
			((BaseActivity) getActivity())
					.showErrorMessage(R.string.err_notimplemented);
		}

	}
}
