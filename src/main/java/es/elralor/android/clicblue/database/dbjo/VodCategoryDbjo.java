/*
 * Wraps a VOD category row, read from a cursor's current row or from ContentValues as
 * mIsCursorMode selects. It exposes only the category id.
 */
package es.elralor.android.clicblue.database.dbjo;

import android.content.ContentValues;
import android.database.Cursor;

import es.elralor.android.clicblue.net.api.spec.VodCategorySpec;

/** Category of a VOD */
public class VodCategoryDbjo extends BaseDbjo implements VodCategorySpec
{
    public VodCategoryDbjo()
    {
    }

    public VodCategoryDbjo(ContentValues cv)
    {
        super(cv);
    }

    public VodCategoryDbjo(Cursor c)
    {
        super(c);
    }

    public Long getIdCategory()
    {
        Long res;
        if (mIsCursorMode)
        {
            // getLong yields a primitive, so this path never returns null, unlike getAsLong below.
            res = mCursor.getLong(mCursor.getColumnIndex("id_category"));
        }
        else
        {
            res = mConVals.getAsLong("id_category");
        }
        return res;
    }
}
