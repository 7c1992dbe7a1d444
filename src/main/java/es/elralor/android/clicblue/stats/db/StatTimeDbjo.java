/*
 * Holds the columns shared by channel and event viewings: the subgenre and the start and end
 * times, stored as epoch milliseconds and returned as Date. As in the other stat dbjos, getters
 * read the cursor row in cursor mode and the content values otherwise, and setters write only in
 * values mode.
 */
package es.elralor.android.clicblue.stats.db;

import android.database.Cursor;

import es.elralor.android.clicblue.database.dbjo.BaseDbjo;
import es.elralor.android.clicblue.stats.util.ContentTimeStat;

import java.util.Date;

/** Viewing of a content, kept in its stats table until the stats are sent */
public abstract class StatTimeDbjo extends BaseDbjo implements ContentTimeStat
{
	protected StatTimeDbjo()
	{
	}

	protected StatTimeDbjo(Cursor c)
	{
		super(c);
	}

	public Integer getIdSubgenre()
	{
		Integer res;
		if (mIsCursorMode)
		{
			res = mCursor.getInt(mCursor.getColumnIndex("id_subgenre"));
		}
		else
		{
			res = mConVals.getAsInteger("id_subgenre");
		}
		return res;
	}

	/**
	 * Returns StatTimeDbjo, so a chain continues only with the methods declared here; this is why
	 * StatDbjoMapper sets the channel or event id before the subgenre.
	 */
	public StatTimeDbjo setIdSubgenre(Integer idSubgenre)
	{
		if (!mIsCursorMode)
		{
			mConVals.put("id_subgenre", idSubgenre);
		}
		else
		{
			throwUnsupportedOpException();
		}
		return this;
	}

	@Override
	public Date getViewStart()
	{
		Long res;
		if (mIsCursorMode)
		{
			res = mCursor.getLong(mCursor.getColumnIndex("viewStart"));
		}
		else
		{
			res = mConVals.getAsLong("viewStart");
		}
		return (res != null) ? new Date(res) : null;
	}

	@Override
	public void setViewStart(Date viewStart)
	{
		if (!mIsCursorMode)
		{
			// The start must not be null, because getTime() is called on it. Unlike the id
			// setters, this returns nothing, matching ContentTimeStat.
			mConVals.put("viewStart", viewStart.getTime());
		}
		else
		{
			throwUnsupportedOpException();
		}
	}

	@Override
	public Date getViewEnd()
	{
		Long res;
		if (mIsCursorMode)
		{
			res = mCursor.getLong(mCursor.getColumnIndex("viewEnd"));
		}
		else
		{
			res = mConVals.getAsLong("viewEnd");
		}
		return (res != null) ? new Date(res) : null;
	}

	@Override
	public void setViewEnd(Date viewEnd)
	{
		if (!mIsCursorMode)
		{
			mConVals.put("viewEnd", viewEnd.getTime());
		}
		else
		{
			throwUnsupportedOpException();
		}
	}
}
