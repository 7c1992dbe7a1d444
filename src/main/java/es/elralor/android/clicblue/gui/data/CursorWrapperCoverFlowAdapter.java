/*
 * Adapts a CursorLoaderAdapter to the cover flow widget by forwarding count, items, ids and views
 * to it. A data-set observer registered at construction relays every change or invalidation of the
 * wrapped adapter. The cover flow therefore refreshes whenever the wrapped loader delivers a new
 * cursor.
 */
package es.elralor.android.clicblue.gui.data;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import es.elralor.android.clicblue.lib.fancycoverflow.FancyCoverFlowAdapter;

/**
 * Shows the items of a cursor adapter in a cover flow. Items are the wrapped adapter's cursor at
 * each position, and item ids its domain ids.
 */
public class CursorWrapperCoverFlowAdapter extends FancyCoverFlowAdapter {

	private final CursorLoaderAdapter mWrapped;

	public CursorWrapperCoverFlowAdapter(Context ctx, CursorLoaderAdapter wrapped) {
		mWrapped = wrapped;
		// Data changes of the wrapped adapter are passed on to the cover flow
		mWrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	@Override
	public int getCount() {
		return mWrapped.getCount();
	}

	@Override
	public Object getItem(int position) {
		return mWrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return mWrapped.getItemId(position);
	}

	@Override
	public View getCoverFlowItem(int position, View reusableView, ViewGroup parent) {
		// The reusable view goes to the wrapped adapter's getView, which binds it again when it is
		// not null and inflates a new one otherwise.
		return mWrapped.getView(position, reusableView, parent);
	}
}
