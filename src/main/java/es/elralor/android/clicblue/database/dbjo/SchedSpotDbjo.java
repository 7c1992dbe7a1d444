/*
 * Reads one row of the spot schedule, either from a cursor's current row or from ContentValues as
 * mIsCursorMode selects, and offers no setters. The window bounds are stored as epoch milliseconds
 * and turned into Date objects on each call, so every getter returns a new Date.
 */
package es.elralor.android.clicblue.database.dbjo;

import android.content.ContentValues;
import android.database.Cursor;

import es.elralor.android.clicblue.net.api.spec.SchedSpotSpec;

import java.util.Date;

/** Spot broadcast schedule row */
public class SchedSpotDbjo extends BaseDbjo implements SchedSpotSpec
{
    public SchedSpotDbjo(ContentValues cv)
    {
        super(cv);
    }

    public SchedSpotDbjo(Cursor c)
    {
        super(c);
    }

    /** Spot id */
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

    /** Channel the spot is broadcast on */
    public Long getChannelId()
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

    /** Start of the broadcast window */
    public Date getInit()
    {
        Date res;
        if (mIsCursorMode)
        {
            // Cursor mode always builds a Date from getLong, so it never returns null, unlike the
            // ContentValues path. For example, an fc_init of 3600000 gives one hour past the
            // epoch.
            res = new Date(mCursor.getLong(mCursor.getColumnIndex("fc_init")));
        }
        else
        {
            Long ms = mConVals.getAsLong("fc_init");
            // A missing fc_init maps to null rather than to the epoch.
            res = (ms != null) ? new Date(ms) : null;
        }
        return res;
    }

    /** End of the broadcast window */
    public Date getEnd()
    {
        Date res;
        if (mIsCursorMode)
        {
            res = new Date(mCursor.getLong(mCursor.getColumnIndex("fc_end")));
        }
        else
        {
            Long ms = mConVals.getAsLong("fc_end");
            res = (ms != null) ? new Date(ms) : null;
        }
        return res;
    }
}
