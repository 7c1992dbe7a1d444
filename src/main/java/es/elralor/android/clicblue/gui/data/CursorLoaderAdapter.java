/*
 * Base for list adapters whose cursor comes from their own LoaderManager loader. Each instance
 * draws a process-wide loader id at construction, and initLoader registers the adapter as the
 * loader's callbacks. onLoadFinished hands the cursor to changeCursor and then to an optional
 * listener. The adapter remembers which cursor belongs to the loader, so only cursors set from
 * elsewhere are closed when replaced, and an active item id drives the selected state of bound
 * views.
 */
package es.elralor.android.clicblue.gui.data;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CursorAdapter;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Cursor adapter fed by its own loader. Item ids are the domain ids given by
 * {@link #getItemId(Cursor)}, not the rows' _id. Subclasses start the loader with
 * {@link #initLoader(LoaderManager)} once the fields their onCreateLoader reads are set.
 */
public abstract class CursorLoaderAdapter extends CursorAdapter implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Loader ids are unique in the process, because several adapters share one LoaderManager.
	 */
	private static final AtomicInteger sNextLoaderId = new AtomicInteger();

	protected final LayoutInflater mInflater;
	protected LoaderManager mLoaderManager = null;
	protected OnLoadFinishedListener mListener = null;

	/**
	 * Assigned during field initialisation, before any constructor body runs, so initLoader called
	 * from a subclass constructor already has it.
	 */
	private final int mLoaderId = newLoaderId();
	/**
	 * The cursor last delivered by the loader. The loader closes it, so changeCursor must not.
	 */
	private Cursor mLoaderCursor = null;
	/**
	 * -1 means no item is active, unless some item's domain id is itself -1.
	 */
	private long mActiveItemId = -1;

	public CursorLoaderAdapter(Context ctx) {
		super(ctx, null, 0);
		mInflater = LayoutInflater.from(ctx);
	}

	/**
	 * @return A loader id no other adapter or loader of this process uses.
	 */
	public static int newLoaderId() {
		// Ids start at 1 and grow by one per call, atomically, so ids drawn on different threads
		// never repeat.
		return sNextLoaderId.incrementAndGet();
	}

	protected void initLoader(LoaderManager loaderManager) {
		mLoaderManager = loaderManager;
		loaderManager.initLoader(mLoaderId, null, this);
	}

	public int getLoaderId() {
		return mLoaderId;
	}

	public Context getContext() {
		return mContext;
	}

	public void setOnLoadFinishedListener(OnLoadFinishedListener listener) {
		mListener = listener;
	}

	/**
	 * The view of the item with this id is shown selected.
	 */
	public void setActiveItemId(long id) {
		mActiveItemId = id;
	}

	/**
	 * @return The position of the active item, or -1 if it is not in the data.
	 */
	public int getActiveItemPosition() {
		int res = -1;
		Cursor c = getCursor();
		if (c != null) {
			// Scans from row 0 and stops at the first match; with domain ids 7, 3, 9 and active id
			// 3 the result is 1. The cursor is left on the matched row, or past the end when
			// nothing matched.
			for (int pos = 0; res < 0 && c.moveToPosition(pos); ++pos) {
				if (getItemId(c) == mActiveItemId) {
					res = pos;
				}
			}
		}
		return res;
	}

	@Override
	public long getItemId(int position) {
		Cursor c = getCursor();
		// Returns 0 when the data is invalid, there is no cursor or the position is outside it.
		return (mDataValid && c != null && c.moveToPosition(position)) ? getItemId(c) : 0;
	}

	@Override
	public void bindView(View v, Context ctx, Cursor c) {
		v.setSelected(getItemId(c) == mActiveItemId);
	}

	@Override
	public void changeCursor(Cursor cursor) {
		// Cursors of a filter are closed when replaced; the loader's are left to the loader.
		Cursor old = swapCursor(cursor);
		if (old != null && old != mLoaderCursor) {
			old.close();
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// A filter's cursor stays shown when the loader reloads
		if (getCursor() == null || getCursor() == mLoaderCursor) {
			// Runs before mLoaderCursor is updated, so the previous loader cursor, still recorded,
			// is not closed by changeCursor.
			changeCursor(c);
		}
		mLoaderCursor = c;
		if (mListener != null) {
			mListener.onLoadFinished(loader, c);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		changeCursor(null);
		// Cleared only after changeCursor, so the loader's cursor being dropped is still
		// recognised and left open.
		mLoaderCursor = null;
	}

	/**
	 * @return The domain id (channel, event, VOD, coupon...) of the cursor's current row.
	 */
	protected abstract long getItemId(Cursor c);

	public interface OnLoadFinishedListener {
		public void onLoadFinished(Loader<Cursor> loader, Cursor c);
	}
}
