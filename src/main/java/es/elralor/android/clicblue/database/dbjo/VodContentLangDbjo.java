/*
 * Wraps one language version of a VOD, reading the language code and the video URL from a cursor's
 * current row or from ContentValues, as mIsCursorMode selects. Both getters are read-only and look
 * the column up by name on each call, so a cursor-backed instance follows the cursor's position.
 */
package es.elralor.android.clicblue.database.dbjo;

import android.content.ContentValues;
import android.database.Cursor;

import es.elralor.android.clicblue.net.api.spec.VodContentLangSpec;

/** VOD language version */
public class VodContentLangDbjo extends BaseDbjo implements VodContentLangSpec
{
    public VodContentLangDbjo()
    {
    }

    public VodContentLangDbjo(ContentValues cv)
    {
        super(cv);
    }

    public VodContentLangDbjo(Cursor c)
    {
        super(c);
    }

    /** ISO 639 code */
    public String getIsoLanguage()
    {
        String res;
        if (mIsCursorMode)
        {
            res = mCursor.getString(mCursor.getColumnIndex("iso_language"));
        }
        else
        {
            res = mConVals.getAsString("iso_language");
        }
        return res;
    }

    /** Video URL */
    public String getPath()
    {
        String res;
        if (mIsCursorMode)
        {
            res = mCursor.getString(mCursor.getColumnIndex("path"));
        }
        else
        {
            res = mConVals.getAsString("path");
        }
        return res;
    }
}
