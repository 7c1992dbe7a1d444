/*
 * Adds the channel id to the viewing times and subgenre of StatTimeDbjo, for rows of the
 * StatChannel table. Like its parent, it reads from a cursor or collects values to insert.
 */
package es.elralor.android.clicblue.stats.db;

import android.database.Cursor;

/** Viewing of a live channel, kept in the StatChannel table until the stats are sent */
public class StatChannelDbjo extends StatTimeDbjo
{
	public StatChannelDbjo()
	{
	}

	public StatChannelDbjo(Cursor c)
	{
		super(c);
	}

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

	public StatChannelDbjo setIdChannel(Long idChannel)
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
}
