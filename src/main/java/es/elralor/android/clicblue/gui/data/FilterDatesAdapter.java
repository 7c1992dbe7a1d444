package es.elralor.android.clicblue.gui.data;

import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.util.Log;
import android.widget.CheckBox;

import es.elralor.android.clicblue.database.DbManager;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FilterDatesAdapter extends FilterBaseAdapter {
	private static final String TAG = FilterDatesAdapter.class.getSimpleName();
	
	/**
	 * Uses the default locale's date format.
	 */
	private final DateFormat mDateFormat = DateFormat.getDateInstance();

	public FilterDatesAdapter(Context ctx, CheckBox selectAllCheckbox, List<Long> itemsSelected) {
		super(ctx, selectAllCheckbox, itemsSelected);
		//get the range of dates which have catchup
		Date initDate = new Date();
		Date endDate = new Date();
		
		DbManager.getEventTable(ctx).getCatchupMaxMinDates(initDate, endDate);
		
		//build a cursor for all (not only catchup) days in this range and be able to display them (even if no catchup is available for such days)
		Cursor c = buildDateCursor(initDate, endDate);
		// The cursor is built here and swapped in directly. No loader is used, and onCreateLoader
		// returns null.
		swapCursor(c);
	}

	
	/**
	 * Rounds a calendar to midnight.
	 * @param calendar to round.
	 * @return the same modified instance for convenience.
	 */
	public Calendar roundCalendarToMidnight(Calendar calendar) {
		// Mutates and returns the given instance.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}
	
	/**
	 * Builds a cursor with every date between two dates.
	 * @param init
	 * @param end
	 * @return a cursor with dates.
	 */
	private Cursor buildDateCursor(Date init, Date end) {
		Log.d(TAG, "Building cursor from "+init+" to "+end);
		DateCursor dc = new DateCursor();
		
		Calendar initCal = Calendar.getInstance();
		final Calendar endCal = Calendar.getInstance();
		
		initCal.setTime(init);
		endCal.setTime(end);
		
		// Both ends are rounded so the loop compares midnights. For example, day 1 at 18:00 to day
		// 3 at 09:00 gives three rows. An end before the start gives an empty cursor.
		initCal = roundCalendarToMidnight(initCal);
		roundCalendarToMidnight(endCal);
		
		Calendar cal = (Calendar)initCal.clone();
		while(!cal.after(endCal)) {
			dc.addDate(cal);
			Log.d(TAG, "Added date: "+cal.getTime());
			// Calendar.add keeps local midnight across DST changes and year ends, which a fixed
			// 24-hour step would not.
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}
		
		return dc;
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return null; //the cursor for this adapter is built in the constructor
	}

	@Override
	protected String getItemName(Cursor c) {
		return this.mDateFormat.format(new Date(c.getLong(0)));
	}

	@Override
	protected long getItemId(Cursor c) {
		// The id is the day's local-midnight milliseconds, and that is what the selection stores.
		return c.getLong(0);
	}
	
	/**
	 * A cursor with one column representing consecutive dates in {@link Long} milliseconds.
	 */
	private static class DateCursor extends MatrixCursor {
		static final String COL_ID = "_id";
		static final String COL_DATE = "date";
		
		DateCursor() {
			// CursorAdapter requires an "_id" column. Both columns hold the same millisecond
			// value.
			super(new String[]{COL_ID, COL_DATE});
		}
		
		void addDate(Date date) {
			Long dateLong = date.getTime();
			newRow().add(dateLong).add(dateLong);
		}
		
		void addDate(Calendar cal) {
			Long dateLong = cal.getTimeInMillis();
			newRow().add(dateLong).add(dateLong);
		}
	}
}
