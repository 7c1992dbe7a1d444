/*
 * Wraps a time slot row from a cursor or from ContentValues. It adds no accessors, only two
 * constructors that pass straight through to BaseDbjo.
 */
package es.elralor.android.clicblue.database.dbjo;

import android.content.ContentValues;
import android.database.Cursor;

import es.elralor.android.clicblue.net.api.spec.TimeSlotSpec;

/** Time slot of the day */
public class TimeSlotDbjo extends BaseDbjo implements TimeSlotSpec
{
    public TimeSlotDbjo(ContentValues cv)
    {
        super(cv);
    }

    public TimeSlotDbjo(Cursor c)
    {
        super(c);
    }
}
