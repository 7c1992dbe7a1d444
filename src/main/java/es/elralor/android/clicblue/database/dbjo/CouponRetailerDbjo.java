/*
 * Read view of one retailer whose name and coordinates come from a cursor row or from the
 * ContentValues given at construction. It has no setters.
 */
package es.elralor.android.clicblue.database.dbjo;

import android.content.ContentValues;
import android.database.Cursor;

import es.elralor.android.clicblue.net.api.spec.CouponRetailerSpec;

/** Retailer where a coupon can be exchanged */
public class CouponRetailerDbjo extends BaseDbjo implements CouponRetailerSpec
{
    public CouponRetailerDbjo(ContentValues cv)
    {
        super(cv);
    }

    public CouponRetailerDbjo(Cursor c)
    {
        super(c);
    }

    /** Name */
    public String getDsNombre()
    {
        String res;
        if (mIsCursorMode)
        {
            res = mCursor.getString(mCursor.getColumnIndex("ds_nombre"));
        }
        else
        {
            res = mConVals.getAsString("ds_nombre");
        }
        return res;
    }

    /** Latitude */
    public Double getLat()
    {
        Double res;
        if (mIsCursorMode)
        {
            // Cursor mode boxes the primitive double, so a row always yields a number.
            // ContentValues mode yields null when lat is absent or cannot be converted.
            res = mCursor.getDouble(mCursor.getColumnIndex("lat"));
        }
        else
        {
            res = mConVals.getAsDouble("lat");
        }
        return res;
    }

    /** Longitude */
    public Double getLon()
    {
        Double res;
        if (mIsCursorMode)
        {
            // Same rule as getLat: a cursor row gives a non-null Double, and only a missing or
            // unconvertible lon gives null.
            res = mCursor.getDouble(mCursor.getColumnIndex("lon"));
        }
        else
        {
            res = mConVals.getAsDouble("lon");
        }
        return res;
    }
}
