/*
 * Wraps a coupon sector keyed by id_activity and named by ds_activity. Setters build a
 * ContentValues map for storage, and getters read that map or a cursor row.
 */
package es.elralor.android.clicblue.database.dbjo;

import android.content.ContentValues;
import android.database.Cursor;

import es.elralor.android.clicblue.net.api.spec.CouponSectorSpec;

/** Coupon sector */
public class CouponSectorDbjo extends BaseDbjo implements CouponSectorSpec
{
    /**
     * Starts in ContentValues mode with an empty map, so the setters can be used at once.
     */
    public CouponSectorDbjo()
    {
    }

    public CouponSectorDbjo(ContentValues cv)
    {
        super(cv);
    }

    public CouponSectorDbjo(Cursor c)
    {
        super(c);
    }

    public Long getIdActivity()
    {
        Long res;
        if (mIsCursorMode)
        {
            // Never null in cursor mode, since the primitive is boxed. In ContentValues mode it is
            // null when the key is missing.
            res = mCursor.getLong(mCursor.getColumnIndex("id_activity"));
        }
        else
        {
            res = mConVals.getAsLong("id_activity");
        }
        return res;
    }

    /** Name */
    public String getDsActivity()
    {
        String res;
        if (mIsCursorMode)
        {
            res = mCursor.getString(mCursor.getColumnIndex("ds_activity"));
        }
        else
        {
            res = mConVals.getAsString("ds_activity");
        }
        return res;
    }

    /**
     * Chainable. It throws UnsupportedOperationException when the object is cursor-backed, because
     * the return is reached only in ContentValues mode.
     */
    public CouponSectorDbjo setIdActivity(Long id_activity)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("id_activity", id_activity);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    public CouponSectorDbjo setDsActivity(String ds_activity)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("ds_activity", ds_activity);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }
}
