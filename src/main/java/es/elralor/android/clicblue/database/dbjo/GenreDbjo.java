/*
 * Wraps one genre row, reading id_genre and ds_genre either from a database cursor's current row
 * or from ContentValues, as the inherited mIsCursorMode flag selects. Setters write only to the
 * ContentValues form and return this, so calls can be chained.
 */
package es.elralor.android.clicblue.database.dbjo;

import android.content.ContentValues;
import android.database.Cursor;

import es.elralor.android.clicblue.net.api.spec.GenreSpec;

/** Genre */
public class GenreDbjo extends BaseDbjo implements GenreSpec
{
    public GenreDbjo()
    {
    }

    public GenreDbjo(ContentValues cv)
    {
        super(cv);
    }

    public GenreDbjo(Cursor c)
    {
        super(c);
    }

    public Long getIdGenre()
    {
        Long res;
        // Cursor mode looks the column up by name on every call, so the value follows wherever the
        // cursor is positioned. getLong returns a primitive, so this path never returns null.
        if (mIsCursorMode)
        {
            res = mCursor.getLong(mCursor.getColumnIndex("id_genre"));
        }
        else
        {
            res = mConVals.getAsLong("id_genre");
        }
        return res;
    }

    /** Name */
    public String getDsGenre()
    {
        String res;
        if (mIsCursorMode)
        {
            res = mCursor.getString(mCursor.getColumnIndex("ds_genre"));
        }
        else
        {
            res = mConVals.getAsString("ds_genre");
        }
        return res;
    }

    public GenreDbjo setIdGenre(Long id_genre)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("id_genre", id_genre);
        }
        else
        {
            // A cursor row can't be written, so cursor mode calls throwUnsupportedOpException
            // instead of putting the value.
            throwUnsupportedOpException();
        }
        return this;
    }

    public GenreDbjo setDsGenre(String ds_genre)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("ds_genre", ds_genre);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }
}
