// Stand-in for the cover flow library kept under lib.fancycoverflow, not served here.
package es.elralor.android.clicblue.lib.fancycoverflow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/** Base of the adapters shown in a FancyCoverFlow: each item view comes from getCoverFlowItem. */
public abstract class FancyCoverFlowAdapter extends BaseAdapter {

	@Override
	public final View getView(int position, View reusableView, ViewGroup parent) {
		// Unlike the public library, this returns the item view without wrapping it.
		return getCoverFlowItem(position, reusableView, parent);
	}

	/** @return the view for the item at position, reusableView bound again when it's not null */
	public abstract View getCoverFlowItem(int position, View reusableView, ViewGroup parent);
}
