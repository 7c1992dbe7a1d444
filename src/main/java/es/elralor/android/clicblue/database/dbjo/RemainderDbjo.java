/*
 * Holds a reminder as ContentValues only. getIdEvent reads id_event and gives null when that key
 * is missing.
 */
package es.elralor.android.clicblue.database.dbjo;

import android.content.ContentValues;

import es.elralor.android.clicblue.net.api.spec.RemainderSpec;

/** User reminder: an event set to be recorded (not stored) */
public class RemainderDbjo extends BaseDbjo implements RemainderSpec
{
    public RemainderDbjo(ContentValues cv)
    {
        super(cv);
    }

    public Long getIdEvent()
    {
        return mConVals.getAsLong("id_event");
    }
}
