/*
 * Adds the catch-up event id to the viewing times and subgenre of StatTimeDbjo, for rows of the
 * StatEvent table. Getters read the cursor row or the collected values.
 */
package es.elralor.android.clicblue.stats.db;

import android.database.Cursor;

/** Viewing of a catch-up event, kept in the StatEvent table until the stats are sent */
public class StatEventDbjo extends StatTimeDbjo
{
	public StatEventDbjo()
	{
	}

	public StatEventDbjo(Cursor c)
	{
		super(c);
	}

	public Long getIdEvent()
	{
		Long res;
		if (mIsCursorMode)
		{
			res = mCursor.getLong(mCursor.getColumnIndex("id_event"));
		}
		else
		{
			res = mConVals.getAsLong("id_event");
		}
		return res;
	}

	public StatEventDbjo setIdEvent(Long idEvent)
	{
		if (!mIsCursorMode)
		{
			mConVals.put("id_event", idEvent);
		}
		else
		{
			throwUnsupportedOpException();
		}
		return this;
	}
}
