/*
 * Wraps one StatBanner row, either reading a cursor's current row or collecting values to insert.
 * In cursor mode each getter reads the column from the cursor, and otherwise from the content
 * values. Setters write only in values mode and return this, so calls can be chained.
 */
package es.elralor.android.clicblue.stats.db;

import android.database.Cursor;

import es.elralor.android.clicblue.database.dbjo.BaseDbjo;

import java.util.Date;

/** Impression of an ad spot, kept in the StatBanner table until the stats are sent */
public class StatBannerDbjo extends BaseDbjo
{
	public StatBannerDbjo()
	{
	}

	/**
	 * In cursor mode the getters read mCursor at call time, so they follow the cursor as it moves
	 * to later rows.
	 */
	public StatBannerDbjo(Cursor c)
	{
		super(c);
	}

	public Long getIdSpot()
	{
		Long res;
		if (mIsCursorMode)
		{
			res = mCursor.getLong(mCursor.getColumnIndex("id_spot"));
		}
		else
		{
			res = mConVals.getAsLong("id_spot");
		}
		return res;
	}

	public StatBannerDbjo setIdSpot(Long idSpot)
	{
		if (!mIsCursorMode)
		{
			mConVals.put("id_spot", idSpot);
		}
		else
		{
			throwUnsupportedOpException();
		}
		return this;
	}

	/** Channel the spot was shown on */
	public Long getIdChannel()
	{
		Long res;
		if (mIsCursorMode)
		{
			res = mCursor.getLong(mCursor.getColumnIndex("id_channel"));
		}
		else
		{
			res = mConVals.getAsLong("id_channel");
		}
		return res;
	}

	public StatBannerDbjo setIdChannel(Long idChannel)
	{
		if (!mIsCursorMode)
		{
			mConVals.put("id_channel", idChannel);
		}
		else
		{
			throwUnsupportedOpException();
		}
		return this;
	}

	public Date getViewDate()
	{
		Long res;
		if (mIsCursorMode)
		{
			res = mCursor.getLong(mCursor.getColumnIndex("viewDate"));
		}
		else
		{
			res = mConVals.getAsLong("viewDate");
		}
		// The date is kept as epoch milliseconds; a stored 60000 comes back as a Date one minute
		// after the epoch.
		return (res != null) ? new Date(res) : null;
	}

	public StatBannerDbjo setViewDate(Date viewDate)
	{
		if (!mIsCursorMode)
		{
			// viewDate must not be null, because getTime() is called on it.
			mConVals.put("viewDate", viewDate.getTime());
		}
		else
		{
			throwUnsupportedOpException();
		}
		return this;
	}
}
