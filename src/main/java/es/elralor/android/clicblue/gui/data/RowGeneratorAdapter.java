package es.elralor.android.clicblue.gui.data;

import android.app.LoaderManager;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.database.dbjo.BaseDbjo;
import es.elralor.android.clicblue.lib.devsmart.HorizontalListView;

import java.lang.ref.WeakReference;

// Adapter generating rows, each one holding a title, a horizontal list with its own (cached) adapter and a "see all" button.
public abstract class RowGeneratorAdapter extends CursorLoaderAdapter {
	
	// Instance data  ----------------------------------------------------------------------------------------------------------
	
	protected OnRowItemClickListener mListener = null;		
	protected final String TAG = this.getClass().getSimpleName();	
	/**
	 * Keyed by the row kind ID cast to int, so IDs that differ only above the low 32 bits share
	 * one adapter.
	 */
	protected final SparseArray<CursorLoaderAdapter> mRowAdapterCache = new SparseArray<CursorLoaderAdapter>();
	
	// Constructors  -----------------------------------------------------------------------------------------------------------
	
	public RowGeneratorAdapter(Context ctx) {
		super(ctx);
	}
	
	// Public ------------------------
	
	public void setOnRowItemClickListener(OnRowItemClickListener listener) {
		mListener = listener;
	}
	
	// Overrides  --------------------------------------------------------------------------------------------------------------
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflate without attaching to the parent
		View v = mInflater.inflate(R.layout.item_hlist_genre, parent, false);
		ViewHolder viewRefs = new ViewHolder();
		viewRefs.sectorTxt = v.findViewById(R.id.itemHListGenreTxtVw);
		viewRefs.horListView = v.findViewById(R.id.horizontalEventsList);
		viewRefs.seeAllBtn = v.findViewById(R.id.itemHListGenreSeeAll);
		// The holder in the tag spares findViewById calls on every bind.
		v.setTag(viewRefs);
		return v;
	}

	@Override
	public void bindView(View v, Context ctx, Cursor c) {
		// A null, closed or unpositioned cursor leaves the row showing whatever it was last bound
		// to.
		if (c != null && !c.isClosed() && c.getPosition() >= 0) {
			ViewHolder viewRefs = (ViewHolder)v.getTag();
			BaseDbjo data = newDbjoFromCursor(c);
			final int vertPos = c.getPosition();
			final long kindId = getDbjoItemId(data);
			// A new listener on each bind, because a recycled row view must report the position
			// and kind of the row it now shows.
			final RowClickListener rowListener = new RowClickListener(this, vertPos, kindId);
			viewRefs.sectorTxt.setText(getDbjoItemTitle(data));
			// We pass the Dbjo of the row kind, used to create the adapter of the horizontal list
			viewRefs.horListView.setAdapter(getAdapterForRow(kindId, data, ctx, mLoaderManager));		
			viewRefs.horListView.setOnItemClickListener(rowListener);
			viewRefs.seeAllBtn.setOnClickListener(rowListener);
		} else {
			Log.w(TAG, "WARNING: tried to bind view with an invalid cursor: " + (c == null? "null" : c.isClosed()? "closed" : "position " + c.getPosition()));
		}
	}
	
	// Returns the cached adapter for the row kind, creating and caching a new one if there's none.
	// @param kindDbjo: The Dbjo for the main row category.
	public CursorLoaderAdapter getAdapterForRow(final long kindId, BaseDbjo kindDbjo, Context ctx, LoaderManager lm) {
		// kindDbjo is used only on creation. A cached adapter keeps its first data, so clearCache
		// must be called when row kinds change.
		CursorLoaderAdapter adapter = mRowAdapterCache.get((int)kindId);
		if (adapter == null) {
			adapter = newAdapterForRow(kindDbjo, ctx, lm);
			mRowAdapterCache.put((int)kindId, adapter);
			Log.d(TAG, "Adapter for kind " + kindId + " created and cached");
		} else {
			Log.d(TAG, "Adapter adapter for kind " + kindId + " returned from cache");
		}
		return adapter;
	}
	
	// Clears the cached row adapters
	public void clearCache() { mRowAdapterCache.clear(); }
	
	// Internal helpers  -------------------------------------------------------------------------------------------------------
	
	// @return: The new adapter initialized and configured over this row data
	protected abstract CursorLoaderAdapter newAdapterForRow(BaseDbjo data, Context ctx, LoaderManager lm);
	
	// @return: The new Dbjo built from the current cursor row 
	protected abstract BaseDbjo newDbjoFromCursor(Cursor c);
	
	// @return: The title for the displayed data item 
	protected abstract String getDbjoItemTitle(BaseDbjo data);
	
	// @return: The ID for the displayed data item 
	protected abstract long getDbjoItemId(BaseDbjo data);
	
	// Classes  -----------------------------------------------------------------------------------------------------------------
	
	protected static class ViewHolder {
		TextView sectorTxt = null;
		HorizontalListView horListView = null;
		Button seeAllBtn = null;
	}
	
	// Listener  ---------------------------------------------------------------------------------------------------------------
	
	public interface OnRowItemClickListener {
		// @param vPos: The row position within the vertical list
		// @param hPos: The item position within the horizontal list
		// @param kindId: The ID for the kind of item containing both vertical and horizontal cells
		// @param itemId: The ID for the inner horizontal list cell
		public void onItemClicked(View view, int vPos, int hPos, long kindId, long itemId);
		public void onShowAllItems(int vPos, long kindId);
	}
	
	// Workers  -----------------------------------------------------------------------------------
	
	private static class RowClickListener implements AdapterView.OnItemClickListener, View.OnClickListener {
		static final String TAG = RowClickListener.class.getSimpleName();
		/**
		 * Weak so a view holding this listener doesn't keep the adapter alive. Once the adapter is
		 * collected, clicks do nothing.
		 */
		final WeakReference<RowGeneratorAdapter> parentAdapter;	
		final int vertPos;
		final long kindId;
		
		// @param vPos: The row number in the parent list
		// @param kId: The ID for the row kind
		public RowClickListener(RowGeneratorAdapter parent, int vPos, long kId) {
			parentAdapter = new WeakReference<RowGeneratorAdapter>(parent);
			vertPos = vPos;
			kindId = kId;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			RowGeneratorAdapter adapter = parentAdapter.get();
			if (adapter != null) {
				if (adapter.mListener != null) {
					// position is the horizontal item index, and id is the row ID reported by the
					// horizontal list's adapter.
					adapter.mListener.onItemClicked(view, vertPos, position, kindId, id);
				} else {
					Log.d(TAG, "Listener not set");
				}
			} 
		}

		@Override
		public void onClick(View v) {
			RowGeneratorAdapter adapter = parentAdapter.get();
			if (adapter != null) {
				if (adapter.mListener != null) {
					adapter.mListener.onShowAllItems(vertPos, kindId);
				} else {
					Log.d(TAG, "Listener not set");
				}
			} 
		}
	}
}
