/*
 * Read view of a VOD category that takes its id and name from a cursor row or from the
 * ContentValues given at construction. It has no setters, so an instance backed by ContentValues
 * changes only through the map itself.
 */
package es.elralor.android.clicblue.database.dbjo;

import android.content.ContentValues;
import android.database.Cursor;

import es.elralor.android.clicblue.net.api.spec.CategorySpec;

/** VOD category */
public class CategoryDbjo extends BaseDbjo implements CategorySpec
{
    public CategoryDbjo(ContentValues cv)
    {
        super(cv);
    }

    public CategoryDbjo(Cursor c)
    {
        super(c);
    }

    public Long getIdCategory()
    {
        Long res;
        if (mIsCursorMode)
        {
            // A cursor row always gives a non-null Long here, because the primitive is boxed.
            res = mCursor.getLong(mCursor.getColumnIndex("id_category"));
        }
        else
        {
            res = mConVals.getAsLong("id_category");
        }
        return res;
    }

    public String getCategoryName()
    {
        String res;
        if (mIsCursorMode)
        {
            res = mCursor.getString(mCursor.getColumnIndex("ds_category"));
        }
        else
        {
            res = mConVals.getAsString("ds_category");
        }
        return res;
    }
}
