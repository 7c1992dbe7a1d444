/*
 * Lists the catch-up events of one channel for the calendar day holding a given date. The
 * constructor works out the day bounds, and onCreateLoader passes them to the event table's
 * channel query.
 */
package es.elralor.android.clicblue.gui.data;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.util.Toolbox;

import java.util.Calendar;
import java.util.Date;

/**
 * Catch-up events of one channel on the day of a given date.
 */
public class CatchUpEventsOfChannelAdapter extends CatchUpEventsAdapter {
	private static final String TAG = CatchUpEventsOfChannelAdapter.class.getSimpleName();

	private final long mChannelId;
	private final Date mDayStart;
	private final Date mDayEnd;

	public CatchUpEventsOfChannelAdapter(long channelId, Date date, Context ctx, LoaderManager loaderManager) {
		super(ctx);
		mChannelId = channelId;
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// For example, a date at 15:30 gives a start at that day's 00:00 and an end at the next
		// day's 00:00. Adding to DAY_OF_YEAR also rolls over into the next month or year.
		cal = Toolbox.alignCalendarToMidnight(cal);
		mDayStart = cal.getTime();
		cal.add(Calendar.DAY_OF_YEAR, 1);
		mDayEnd = cal.getTime();
		// The fields are set before initLoader, since LoaderManager may call onCreateLoader right
		// away and read them.
		super.initLoader(loaderManager);
		Log.d(TAG, "Created for channel " + channelId + " on " + mDayStart);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		Loader<Cursor> res = null;
		Context ctx = getContext();
		if (ctx != null) {
			Log.d(TAG, "Creating loader with id " + id);
			// Without a context, no loader is built and null is returned.
			res = DbManager.getEventTable(ctx).clQueryCatchupByChannel(mChannelId, mDayStart, mDayEnd);
		}
		return res;
	}
}
