/*
 * Wraps a VOD fare row from a cursor or from ContentValues. It declares no accessors of its own,
 * only constructors that pass through to BaseDbjo.
 */
package es.elralor.android.clicblue.database.dbjo;

import android.content.ContentValues;
import android.database.Cursor;

import es.elralor.android.clicblue.net.api.spec.VodFareSpec;

/** VOD fare */
public class VodFareDbjo extends BaseDbjo implements VodFareSpec
{
    public VodFareDbjo()
    {
    }

    public VodFareDbjo(ContentValues cv)
    {
        super(cv);
    }

    public VodFareDbjo(Cursor c)
    {
        super(c);
    }
}
