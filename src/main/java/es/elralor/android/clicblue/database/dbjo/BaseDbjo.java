/*
 * Holds the storage shared by all dbjo types. A flag chooses between a live ContentValues map and
 * a cursor row, and subclasses branch on it in every getter and reject writes in cursor mode.
 * getContentValues is the single way values leave an object; copy, detachFromCursor and toString
 * all use it.
 */
package es.elralor.android.clicblue.database.dbjo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

/**
 * Base of every database object. It is backed either by ContentValues (created or parsed items,
 * read and written through the setters) or by the current row of a Cursor (read-only).
 */
public abstract class BaseDbjo
{
    protected boolean mIsCursorMode;
    protected Cursor mCursor;
    protected ContentValues mConVals;

    public BaseDbjo()
    {
        // Gives an empty, writable map, so subclass no-arg constructors start in ContentValues
        // mode.
        this(new ContentValues());
    }

    /**
     * The given ContentValues is used as is, not copied.
     */
    public BaseDbjo(ContentValues cv)
    {
        mIsCursorMode = false;
        mConVals = cv;
    }

    /**
     * Getters read whatever row the cursor is on at the time of each call, so moving the cursor
     * changes what this object returns.
     */
    public BaseDbjo(Cursor c)
    {
        mIsCursorMode = true;
        mCursor = c;
    }

    /**
     * In ContentValues mode this is the live map. In cursor mode it is a new map read from the
     * current row.
     */
    public ContentValues getContentValues()
    {
        ContentValues res;
        if (mIsCursorMode)
        {
            res = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(mCursor, res);
        }
        else
        {
            res = mConVals;
        }
        return res;
    }

    public Cursor getCursor()
    {
        return mCursor;
    }

    /**
     * Copies the values of src (its current row in cursor mode) into this object, which must be in
     * ContentValues mode, and returns this object.
     */
    @SuppressWarnings("unchecked")
    public <D extends BaseDbjo> D copy(D src)
    {
        if (mIsCursorMode)
        {
            throwUnsupportedOpException();
        }
        // Keys from src overwrite keys of the same name here, and keys that only this object has
        // are kept.
        mConVals.putAll(src.getContentValues());
        // The cast is unchecked. If this object is not a D, the ClassCastException appears at the
        // caller's assignment.
        return (D) this;
    }

    /**
     * Reads the current row into own values, so this object no longer needs its cursor.
     */
    public void detachFromCursor()
    {
        if (mIsCursorMode)
        {
            // This must run before the flag flips, since getContentValues reads the row only while
            // mIsCursorMode is still true.
            mConVals = getContentValues();
            mIsCursorMode = false;
            // The cursor is dropped, not closed. From now on close() does nothing, so whoever owns
            // the cursor must close it.
            mCursor = null;
        }
    }

    /**
     * Closes the cursor in cursor mode; does nothing otherwise.
     */
    public void close()
    {
        if (mIsCursorMode)
        {
            mCursor.close();
        }
    }

    protected void throwUnsupportedOpException()
    {
        throw new UnsupportedOperationException("A cursor-backed " + getClass().getSimpleName() + " is read-only");
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[ " + getContentValues() + " ]";
    }
}
