package es.elralor.android.clicblue.gui.data;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FilterQueryProvider;

import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.database.dbjo.BaseDbjo;
import es.elralor.android.clicblue.database.dbjo.GenreDbjo;
import es.elralor.android.clicblue.database.table.GenreTable;
import es.elralor.android.clicblue.util.Toolbox;

import java.util.Arrays;

/**
 * This class adapt a catch-up genres cursor for a list.
 */
public class CatchUpGenresAdapter extends RowGeneratorAdapter implements FilterQueryProvider {
	/**
	 * Tag prefix used to mark a list of genres to filter by in the {@link FilterQueryProvider}
	 * input constraint.
	 */
	public static final String FILTER_GENRES_PREFIX = "genres=";
	
	/**
	 * String used to separate data in the filter constraint.
	 */
	public static final String FILTER_SEPARATOR = ";";
	
	/**
	 * Whether to show only {@link Featured} genres in this adapter.
	 */
	private final boolean mFeatured;
	
	/**
	 * Whether to show only {@link Premium} genres in this cursor.
	 */
	private final boolean mPremium;
	
	/**
	 * The last filter constraint received by {@link #runQuery(CharSequence)}.
	 */
	private String mFilterConstraint = null;
	
	public CatchUpGenresAdapter(boolean premium, boolean featured, Context ctx, LoaderManager loaderManager) {
		super(ctx);
		mFeatured = featured;
		mPremium = premium;
		// The adapter is its own FilterQueryProvider, so getFilter().filter(...) ends up in
		// runQuery.
		setFilterQueryProvider(this);
		super.initLoader(loaderManager);
		Log.d(TAG, "Created. Featured: "+featured);
	}

	@Override
	public long getItemId(Cursor c) {
		return (new GenreDbjo(c)).getIdGenre();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		Loader<Cursor> res = null;
		Context ctx = getContext();
		if (ctx != null) {
			Log.d(TAG, "Creating loader with id "+id);
			// A null loader is returned when the context is gone.
			res = DbManager.getSpecialMultitable(ctx).clQueryGenresWithCatchup(mFeatured, mPremium);
		}
		return res;
	}

	@Override
	protected BaseDbjo newDbjoFromCursor(Cursor c) {
		return new GenreDbjo(c);
	}

	@Override
	protected long getDbjoItemId(BaseDbjo dbjo) {
		return ((GenreDbjo)dbjo).getIdGenre();
	}

	@Override
	protected String getDbjoItemTitle(BaseDbjo dbjo) {
		return ((GenreDbjo)dbjo).getDsGenre();
	}

	@Override
	protected CursorLoaderAdapter newAdapterForRow(BaseDbjo kindDbjo, Context ctx, LoaderManager lm) {
		//avoid performing an additional query when not filtering
		final boolean isFiltering = !TextUtils.isEmpty(mFilterConstraint);
		
		// Each genre row gets its own events adapter. It is told whether a constraint is active so
		// it can skip the extra query when there is none.
		CursorLoaderAdapter res = new CatchUpEventsOfGenreAdapter(isFiltering, ((GenreDbjo)kindDbjo).getIdGenre(), mPremium, mFeatured, ctx, lm);
		
		//perform the same filtering instantly if so
		if (isFiltering) {
			// The row applies the same constraint its parent last received, so new rows match the
			// current filter.
			res.getFilter().filter(mFilterConstraint);
		}
		
		return res;
	}

	@Override
	public Cursor runQuery(CharSequence constraintCs) {
		Cursor c = null;
		Context ctx = getContext();
		if (ctx != null) {
			final String constraint =  constraintCs.toString();
			Log.d(TAG, "Filtering with constraint: "+constraint);
			
			// The constraint is ";"-separated, e.g. "genres=3,7;x=1". Only the first segment
			// starting with "genres=" is used ("3,7" is parsed here). Other segments are ignored.
			final String [] sepConstraints = constraint.split(FILTER_SEPARATOR);
			
			//look for the genres constraint
			String genConstraint = null;
			for(final String con : sepConstraints) {
				if (!TextUtils.isEmpty(con) && con.startsWith(FILTER_GENRES_PREFIX)) {
					genConstraint = con;
					break;
				}
			}

			GenreTable genTable = DbManager.getGenreTable(ctx);
			// The genres with catch-up events that the loader lists. With no genres segment, every
			// one of them is listed.
			c = DbManager.getSpecialMultitable(ctx).clQueryGenresWithCatchup(mFeatured, mPremium).loadInBackground();
			if (!TextUtils.isEmpty(genConstraint)) {
				//parse the genres, keeping those that the loader lists
				final long[] ids = Toolbox.parseCommaSeparatedArray(genConstraint.substring(FILTER_GENRES_PREFIX.length()));
				final long[] listed = new long[ids.length];
				int count = 0;
				while (c.moveToNext()) {
					for (long id : ids) if (id == new GenreDbjo(c).getIdGenre()) listed[count++] = id;
				}
				c.close();
				c = genTable.queryByIds(Arrays.copyOf(listed, count));
			}
			
			// newAdapterForRow reads this value, so row adapters created from now on filter with
			// it.
			mFilterConstraint = constraint;
			clearCache();
		}
		return c;
	}
	
	@Override
	protected void finalize() throws Throwable {
		Log.d(TAG, "Finalizing CatchUpGenresAdapter instance. Featured: "+mFeatured);
		super.finalize();
	}
}
