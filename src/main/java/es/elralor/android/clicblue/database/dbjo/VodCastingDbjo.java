/*
 * Wraps a VOD cast member row from a cursor's current row or from ContentValues. getName reads the
 * name column from whichever source mIsCursorMode selects.
 */
package es.elralor.android.clicblue.database.dbjo;

import android.content.ContentValues;
import android.database.Cursor;

import es.elralor.android.clicblue.net.api.spec.VodCastingSpec;

/** VOD cast member */
public class VodCastingDbjo extends BaseDbjo implements VodCastingSpec
{
    public VodCastingDbjo()
    {
    }

    public VodCastingDbjo(ContentValues cv)
    {
        super(cv);
    }

    public VodCastingDbjo(Cursor c)
    {
        super(c);
    }

    public String getName()
    {
        String res;
        if (mIsCursorMode)
        {
            // The column index is looked up by name on each call.
            res = mCursor.getString(mCursor.getColumnIndex("name"));
        }
        else
        {
            res = mConVals.getAsString("name");
        }
        return res;
    }
}
