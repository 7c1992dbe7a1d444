/*
 * Exposes one stored ad spot through typed getters, reading either the current cursor row or its
 * ContentValues, depending on the mode set at construction. Only the local image path can be
 * written, through setResource, and only while the object is not cursor-backed. Show and skip
 * times are returned wrapped in Duration.
 */
package es.elralor.android.clicblue.database.dbjo;

import android.content.ContentValues;
import android.database.Cursor;

import es.elralor.android.clicblue.net.api.spec.BannerSpotSpec;

/** Ad spot (banner, overlay or interstitial) */
public class BannerSpotDbjo extends BaseDbjo implements BannerSpotSpec
{
    /**
     * A length of time. getSeconds() is the whole length in seconds.
     */
    public static class Duration
    {
        private final long mSeconds;

        /**
         * Package-private, so Durations are made only by code in this package, such as getShowTime
         * and getSkip.
         */
        Duration(long seconds)
        {
            mSeconds = seconds;
        }

        public long getSeconds()
        {
            return mSeconds;
        }
    }

    public BannerSpotDbjo(ContentValues cv)
    {
        super(cv);
    }

    public BannerSpotDbjo(Cursor c)
    {
        super(c);
    }

    /** Spot id */
    public Long getIdSpot()
    {
        Long res;
        // In cursor mode the value is boxed from the primitive returned by getLong, so this branch
        // never returns null. The id_spot column must be in the cursor's projection, because
        // getColumnIndex returns -1 for a missing column.
        if (mIsCursorMode)
        {
            res = mCursor.getLong(mCursor.getColumnIndex("id_spot"));
        }
        else
        {
            // getAsLong returns null when the key is absent or its value cannot be turned into a
            // Long.
            res = mConVals.getAsLong("id_spot");
        }
        return res;
    }

    /** Channel the spot is shown on */
    public Long getChannelId()
    {
        Long res;
        if (mIsCursorMode)
        {
            res = mCursor.getLong(mCursor.getColumnIndex("id_channel"));
        }
        else
        {
            res = mConVals.getAsLong("id_channel");
        }
        return res;
    }

    /** Click-through URL */
    public String getUrl()
    {
        String res;
        if (mIsCursorMode)
        {
            res = mCursor.getString(mCursor.getColumnIndex("url"));
        }
        else
        {
            res = mConVals.getAsString("url");
        }
        return res;
    }

    /** URL of the image */
    public String getResourceUrl()
    {
        String res;
        if (mIsCursorMode)
        {
            res = mCursor.getString(mCursor.getColumnIndex("resource_url"));
        }
        else
        {
            res = mConVals.getAsString("resource_url");
        }
        return res;
    }

    /** Local file path of the image */
    public String getResource()
    {
        String res;
        if (mIsCursorMode)
        {
            res = mCursor.getString(mCursor.getColumnIndex("resource"));
        }
        else
        {
            res = mConVals.getAsString("resource");
        }
        return res;
    }

    /**
     * Like the other percent getters, this returns the raw stored integer, and nothing here limits
     * it to a range.
     */
    public Integer getWPercent()
    {
        Integer res;
        if (mIsCursorMode)
        {
            res = mCursor.getInt(mCursor.getColumnIndex("w_percent"));
        }
        else
        {
            res = mConVals.getAsInteger("w_percent");
        }
        return res;
    }

    public Integer getHPercent()
    {
        Integer res;
        if (mIsCursorMode)
        {
            res = mCursor.getInt(mCursor.getColumnIndex("h_percent"));
        }
        else
        {
            res = mConVals.getAsInteger("h_percent");
        }
        return res;
    }

    public Integer getXPercent()
    {
        Integer res;
        if (mIsCursorMode)
        {
            res = mCursor.getInt(mCursor.getColumnIndex("x_percent"));
        }
        else
        {
            res = mConVals.getAsInteger("x_percent");
        }
        return res;
    }

    public Integer getYPercent()
    {
        Integer res;
        if (mIsCursorMode)
        {
            res = mCursor.getInt(mCursor.getColumnIndex("y_percent"));
        }
        else
        {
            res = mConVals.getAsInteger("y_percent");
        }
        return res;
    }

    public Integer getOpacityPercent()
    {
        Integer res;
        if (mIsCursorMode)
        {
            res = mCursor.getInt(mCursor.getColumnIndex("opacity_percent"));
        }
        else
        {
            res = mConVals.getAsInteger("opacity_percent");
        }
        return res;
    }

    /**
     * Writes into the same map the getters read, so getResource sees the new path at once. On a
     * cursor-backed object, throwUnsupportedOpException throws and the return is never reached.
     */
    public BannerSpotDbjo setResource(String resource)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("resource", resource);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    /** Time the spot is shown */
    public Duration getShowTime()
    {
        Integer res;
        if (mIsCursorMode)
        {
            res = mCursor.getInt(mCursor.getColumnIndex("show_time"));
        }
        else
        {
            res = mConVals.getAsInteger("show_time");
        }
        // The stored number is whole seconds: a show_time of 15 gives a Duration whose
        // getSeconds() is 15. A missing key in ContentValues mode gives null, while cursor mode
        // always builds a Duration.
        return (res != null) ? new Duration(res) : null;
    }

    /** Time before the spot can be skipped */
    public Duration getSkip()
    {
        Integer res;
        if (mIsCursorMode)
        {
            res = mCursor.getInt(mCursor.getColumnIndex("skip"));
        }
        else
        {
            res = mConVals.getAsInteger("skip");
        }
        // Same conversion as getShowTime: a skip of 5 gives 5 seconds, and the result is null only
        // when the key is missing from ContentValues.
        return (res != null) ? new Duration(res) : null;
    }
}
