/*
 * Hosts the top bar by building a ButtonBarHelper over the inflated view when the view is created.
 * Every public call is forwarded to the helper unchanged. The helper holds all bar state, so the
 * fragment keeps none of its own beyond that reference.
 */
package es.elralor.android.clicblue.gui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import es.elralor.android.clicblue.gui.BaseActivity;
import es.elralor.android.clicblue.gui.dialog.FilterDialog;
import es.elralor.android.clicblue.gui.util.ButtonBarHelper;

/**
 * Top bar of the main screen, shared by the tabs: settings, overflow menu, clics balance, filter
 * and refresh buttons, top buttons and a middle text. Its host must be a BaseActivity. Each
 * method is the one of its {@link ButtonBarHelper}.
 */
public class TopBarFragment extends Fragment {

	/**
	 * Null until onCreateView runs; every forwarding method called before then throws
	 * NullPointerException.
	 */
	private ButtonBarHelper mBarHelper = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The cast throws ClassCastException when the host activity is not a BaseActivity; the
		// inflater, container and saved state are passed on unchanged.
		mBarHelper = new ButtonBarHelper((BaseActivity) getActivity(), inflater, container, savedInstanceState);
		return mBarHelper.getView();
	}

	public void resetTopBar() {
		mBarHelper.resetTopBar();
	}

	public void restoreTopButtonsState(Bundle savedState) {
		// Pairs with saveTopButtonsState: the bundle that method wrote is the one to pass back
		// here.
		mBarHelper.restoreTopButtonsState(savedState);
	}

	public void saveTopButtonsState(Bundle outState) {
		mBarHelper.saveTopButtonsState(outState);
	}

	public void showTopButtons(boolean show) {
		mBarHelper.showTopButtons(show);
	}

	public void showClics(boolean show) {
		mBarHelper.showClics(show);
	}

	public void setMiddleText(String middleText) {
		mBarHelper.setMiddleText(middleText);
	}

	public void configureGenreTopButtons(ButtonBarHelper.OnButtonClickListener listener) {
		mBarHelper.configureGenreTopButtons(listener);
	}

	public void configureCategoryTopButtons(ButtonBarHelper.OnButtonClickListener listener) {
		mBarHelper.configureCategoryTopButtons(listener);
	}

	public void configureSectorTopButtons(ButtonBarHelper.OnButtonClickListener listener) {
		mBarHelper.configureSectorTopButtons(listener);
	}

	public void configureFilter(String fragmentTag, FilterDialog.FilterCriterion... criteria) {
		// The fragment tag and any number of criteria are passed straight through; with no
		// criteria the helper gets an empty array.
		mBarHelper.configureFilter(fragmentTag, criteria);
	}

	public void configureTopButton(int position, String labelText, ButtonBarHelper.OnButtonClickListener listener, Object tag) {
		mBarHelper.configureTopButton(position, labelText, listener, tag);
	}

	public void setSelectedButton(int pos) {
		mBarHelper.setSelectedButton(pos);
	}

	public void setSelectedButtonByTag(Object tag) {
		mBarHelper.setSelectedButtonByTag(tag);
	}

	public void setTopButtonLabel(int position, String labelText, boolean wrapContent) {
		mBarHelper.setTopButtonLabel(position, labelText, wrapContent);
	}

	public void updateClicsBalance(boolean resetClics) {
		mBarHelper.updateClicsBalance(resetClics);
	}

	public void enableRefreshButton(View.OnClickListener listener) {
		mBarHelper.enableRefreshButton(listener);
	}
}
