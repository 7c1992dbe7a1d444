/*
 * Carries one coupon between parsing, storage and display. Setters fill a ContentValues map,
 * getters read that map or a cursor row, and a separate list holds the coupon's retailers. The
 * list lives outside the map, so getContentValues, copy, toString and detachFromCursor never
 * include it. Several setters (sector, campaign, advertiser, ds_coupon, state) write keys that
 * have no getter here.
 */
package es.elralor.android.clicblue.database.dbjo;

import android.content.ContentValues;
import android.database.Cursor;

import es.elralor.android.clicblue.net.api.spec.CouponSpec;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Coupon */
public class CouponDbjo extends BaseDbjo implements CouponSpec
{
    /**
     * One mutable list per object, created empty. It is not filled from a cursor row, so a
     * cursor-backed coupon starts with no retailers.
     */
    private final List<CouponRetailerDbjo> mRetailerList = new ArrayList<CouponRetailerDbjo>();

    /**
     * Starts in ContentValues mode with an empty map, ready for the setters.
     */
    public CouponDbjo()
    {
    }

    public CouponDbjo(ContentValues cv)
    {
        super(cv);
    }

    public CouponDbjo(Cursor c)
    {
        super(c);
    }

    public Long getIdCoupon()
    {
        Long res;
        if (mIsCursorMode)
        {
            // Cursor mode boxes the primitive, so a row cannot yield null here, whereas a missing
            // key in ContentValues mode does.
            res = mCursor.getLong(mCursor.getColumnIndex("id_coupon"));
        }
        else
        {
            res = mConVals.getAsLong("id_coupon");
        }
        return res;
    }

    public String getCouponTitle()
    {
        String res;
        if (mIsCursorMode)
        {
            res = mCursor.getString(mCursor.getColumnIndex("coupon_title"));
        }
        else
        {
            res = mConVals.getAsString("coupon_title");
        }
        return res;
    }

    /** Expiry date */
    public Date getExpDate()
    {
        Date res;
        if (mIsCursorMode)
        {
            // Cursor mode always returns a Date built from the stored milliseconds. Only
            // ContentValues mode can return null, when exp_date is missing.
            res = new Date(mCursor.getLong(mCursor.getColumnIndex("exp_date")));
        }
        else
        {
            Long ms = mConVals.getAsLong("exp_date");
            res = (ms != null) ? new Date(ms) : null;
        }
        return res;
    }

    /** Code text */
    public String getQrData()
    {
        String res;
        if (mIsCursorMode)
        {
            res = mCursor.getString(mCursor.getColumnIndex("qr_data"));
        }
        else
        {
            res = mConVals.getAsString("qr_data");
        }
        return res;
    }

    /** Local file path of the QR image */
    public String getQR()
    {
        String res;
        if (mIsCursorMode)
        {
            res = mCursor.getString(mCursor.getColumnIndex("qr"));
        }
        else
        {
            res = mConVals.getAsString("qr");
        }
        return res;
    }

    /** Local file path of the coupon image */
    public String getCouponResource()
    {
        String res;
        if (mIsCursorMode)
        {
            res = mCursor.getString(mCursor.getColumnIndex("coupon_resource"));
        }
        else
        {
            res = mConVals.getAsString("coupon_resource");
        }
        return res;
    }

    /** URL of the conditions */
    public String getCouponConditions()
    {
        String res;
        if (mIsCursorMode)
        {
            res = mCursor.getString(mCursor.getColumnIndex("coupon_conditions"));
        }
        else
        {
            res = mConVals.getAsString("coupon_conditions");
        }
        return res;
    }

    /** URL of the map */
    public String getCouponMap()
    {
        String res;
        if (mIsCursorMode)
        {
            res = mCursor.getString(mCursor.getColumnIndex("coupon_map"));
        }
        else
        {
            res = mConVals.getAsString("coupon_map");
        }
        return res;
    }

    public CouponDbjo setIdCoupon(Long id_coupon)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("id_coupon", id_coupon);
        }
        else
        {
            // throwUnsupportedOpException throws, so the return is reached only in ContentValues
            // mode. The same holds for every setter here.
            throwUnsupportedOpException();
        }
        return this;
    }

    public CouponDbjo setIdSector(Long id_sector)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("id_sector", id_sector);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    public CouponDbjo setIdCampaign(Long id_campaign)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("id_campaign", id_campaign);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    public CouponDbjo setIdAdvertiser(Long id_advertiser)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("id_advertiser", id_advertiser);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    /**
     * The value is stored under ds_campaign, a key that differs from the method name, and a table
     * reading these values must use the key.
     */
    public CouponDbjo setCampaignDs(String ds_campaign)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("ds_campaign", ds_campaign);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    /**
     * The value is stored under ds_coupon. No getter here reads it back, so it leaves the object
     * only through getContentValues.
     */
    public CouponDbjo setCouponDs(String ds_coupon)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("ds_coupon", ds_coupon);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    public CouponDbjo setCouponTitle(String coupon_title)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("coupon_title", coupon_title);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    public CouponDbjo setCouponState(String coupon_state)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("coupon_state", coupon_state);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    public CouponDbjo setCouponConditions(String coupon_conditions)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("coupon_conditions", coupon_conditions);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    public CouponDbjo setCouponMap(String coupon_map)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("coupon_map", coupon_map);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    public CouponDbjo setExpDate(Date exp_date)
    {
        if (!mIsCursorMode)
        {
            // Converted to epoch milliseconds so that getExpDate can rebuild the Date. exp_date
            // must be non-null, because getTime is called on it.
            mConVals.put("exp_date", exp_date.getTime());
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    public CouponDbjo setQrData(String qr_data)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("qr_data", qr_data);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    public CouponDbjo setQR(String qr)
    {
        if (!mIsCursorMode)
        {
            // The local image path under qr, which getQR reads. It is kept apart from the code
            // text stored under qr_data.
            mConVals.put("qr", qr);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    public CouponDbjo setCouponResource(String coupon_resource)
    {
        if (!mIsCursorMode)
        {
            // Local image path read back by getCouponResource. Like every setter here, it is
            // chainable.
            mConVals.put("coupon_resource", coupon_resource);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    /** Retailers of this coupon, stored with it by CouponTable */
    public List<CouponRetailerDbjo> getRetailers()
    {
        // Returns the live list rather than a copy, so retailers added by a caller stay with this
        // object.
        return mRetailerList;
    }
}
