/*
 * Wraps a VOD item row from a cursor or from ContentValues. It declares no accessors of its own,
 * only constructors that pass through to BaseDbjo.
 */
package es.elralor.android.clicblue.database.dbjo;

import android.content.ContentValues;
import android.database.Cursor;

import es.elralor.android.clicblue.net.api.spec.VodItemSpec;

/** VOD item */
public class VodItemDbjo extends BaseDbjo implements VodItemSpec
{
    public VodItemDbjo()
    {
    }

    public VodItemDbjo(ContentValues cv)
    {
        super(cv);
    }

    public VodItemDbjo(Cursor c)
    {
        super(c);
    }
}
