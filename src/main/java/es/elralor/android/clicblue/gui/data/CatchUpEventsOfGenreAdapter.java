/*
 * Lists the catch-up events of a genre, optionally limited to premium or non-premium and to
 * featured events. Unfiltered lists come through a loader, while filtered ones come from runQuery,
 * which this adapter registers as its own filter query provider. The filter constraint is parsed
 * into channel and date id arrays that are passed on to the event table.
 */
package es.elralor.android.clicblue.gui.data;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.widget.FilterQueryProvider;

import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.util.Toolbox;

/**
 * Catch-up events of one genre (-1 for all), which can be filtered by channels and days.
 */
public class CatchUpEventsOfGenreAdapter extends CatchUpEventsAdapter implements FilterQueryProvider {
	private static final String TAG = CatchUpEventsOfGenreAdapter.class.getSimpleName();

	/**
	 * Prefixes of the channels and days lists in the filter constraint, as built by the catch-up
	 * tab, e.g. "channels=1,2;dates=1416524400000;genres=3;". Genres are filtered by the genre rows.
	 */
	private static final String FILTER_CHANNELS_PREFIX = "channels=";
	private static final String FILTER_DATES_PREFIX = "dates=";

	private final long mGenreId;
	/**
	 * Null shows both premium and non-premium events.
	 */
	private final Boolean mPremium;
	private final boolean mFeatured;

	/**
	 * Events of both premium and non-premium channels.
	 */
	public CatchUpEventsOfGenreAdapter(long genreId, boolean featured, Context ctx, LoaderManager loaderManager, boolean showEventData) {
		// Passing false for isFiltering means this constructor always starts the loader.
		this(false, genreId, null, featured, ctx, loaderManager, showEventData);
	}

	/**
	 * @param isFiltering True if a filter will be applied at once; no loader is started then.
	 */
	public CatchUpEventsOfGenreAdapter(boolean isFiltering, long genreId, boolean premium, boolean featured, Context ctx, LoaderManager loaderManager) {
		this(isFiltering, genreId, Boolean.valueOf(premium), featured, ctx, loaderManager, true);
	}

	private CatchUpEventsOfGenreAdapter(boolean isFiltering, long genreId, Boolean premium, boolean featured, Context ctx, LoaderManager loaderManager, boolean showEventData) {
		super(ctx);
		mGenreId = genreId;
		mPremium = premium;
		mFeatured = featured;
		// The inherited mShowEventData is set before the loader starts, since onCreateLoader may
		// run during initLoader.
		mShowEventData = showEventData;
		setFilterQueryProvider(this);
		if (!isFiltering) {
			super.initLoader(loaderManager);
		}
		Log.d(TAG, "Created for genre " + genreId + ". Featured: " + featured + ", filtering: " + isFiltering);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		Loader<Cursor> res = null;
		Context ctx = getContext();
		if (ctx != null) {
			Log.d(TAG, "Creating loader with id " + id);
			res = DbManager.getEventTable(ctx).clQueryCatchupByGenre(mGenreId, mPremium, mFeatured);
		}
		return res;
	}

	@Override
	public Cursor runQuery(CharSequence constraintCs) {
		Cursor c = null;
		Context ctx = getContext();
		if (ctx != null) {
			long[] channels = null;
			long[] dates = null;
			// Entries are split on the genres adapter's separator. With the example in the comment
			// above, channels becomes {1, 2}, dates becomes {1416524400000}, and the genres entry
			// is ignored.
			for (final String con : constraintCs.toString().split(CatchUpGenresAdapter.FILTER_SEPARATOR)) {
				if (con.startsWith(FILTER_CHANNELS_PREFIX)) {
					// If a prefix appears twice, the later entry replaces the earlier one. If it
					// is missing, its array stays null when passed to queryCatchup.
					channels = Toolbox.parseCommaSeparatedArray(con.substring(FILTER_CHANNELS_PREFIX.length()));
				} else if (con.startsWith(FILTER_DATES_PREFIX)) {
					dates = Toolbox.parseCommaSeparatedArray(con.substring(FILTER_DATES_PREFIX.length()));
				}
			}
			c = DbManager.getEventTable(ctx).queryCatchup(mGenreId, mPremium, mFeatured, channels, dates);
		}
		// Without a context, null is returned and no query is made.
		return c;
	}
}
