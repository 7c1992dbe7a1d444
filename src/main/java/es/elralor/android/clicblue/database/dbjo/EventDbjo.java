/*
 * Carries one EPG event. Parsed fields go in through chainable setters that fill a ContentValues
 * map, and getters read that map or the current cursor row. Start and end are kept as epoch
 * milliseconds and turned back into Date objects on read. Some setters (idSubgenre, idParental,
 * url, itemValue) write keys that no getter here reads, so those values reach storage only through
 * getContentValues.
 */
package es.elralor.android.clicblue.database.dbjo;

import android.content.ContentValues;
import android.database.Cursor;

import es.elralor.android.clicblue.net.api.spec.EventSpec;

import java.util.Date;

/** EPG event */
public class EventDbjo extends BaseDbjo implements EventSpec
{
    /**
     * Chains to BaseDbjo's no-arg constructor, which gives an empty, writable map for the setters.
     */
    public EventDbjo()
    {
    }

    public EventDbjo(ContentValues cv)
    {
        super(cv);
    }

    public EventDbjo(Cursor c)
    {
        super(c);
    }

    /** Event id */
    public Long getId()
    {
        // In cursor mode the primitive from getLong is boxed, so a row never yields null. In
        // ContentValues mode a missing id yields null.
        Long res;
        if (mIsCursorMode)
        {
            res = mCursor.getLong(mCursor.getColumnIndex("id"));
        }
        else
        {
            res = mConVals.getAsLong("id");
        }
        return res;
    }

    public Long getIdChannel()
    {
        Long res;
        if (mIsCursorMode)
        {
            res = mCursor.getLong(mCursor.getColumnIndex("idChannel"));
        }
        else
        {
            res = mConVals.getAsLong("idChannel");
        }
        return res;
    }

    public Integer getIdGenre()
    {
        Integer res;
        if (mIsCursorMode)
        {
            res = mCursor.getInt(mCursor.getColumnIndex("idGenre"));
        }
        else
        {
            res = mConVals.getAsInteger("idGenre");
        }
        return res;
    }

    /** Start */
    public Date getInit()
    {
        Date res;
        if (mIsCursorMode)
        {
            // Cursor mode always builds a Date from the stored milliseconds, so only ContentValues
            // mode can yield null.
            res = new Date(mCursor.getLong(mCursor.getColumnIndex("init")));
        }
        else
        {
            Long ms = mConVals.getAsLong("init");
            // getAsLong also accepts a numeric String, and it gives null for a missing or
            // unconvertible value, which leaves the Date null.
            res = (ms != null) ? new Date(ms) : null;
        }
        return res;
    }

    /** End */
    public Date getEnd()
    {
        Date res;
        if (mIsCursorMode)
        {
            // Same rule as getInit. For example, a stored end that is 3600000 ms larger than init
            // makes getEnd one hour after getInit.
            res = new Date(mCursor.getLong(mCursor.getColumnIndex("end")));
        }
        else
        {
            Long ms = mConVals.getAsLong("end");
            res = (ms != null) ? new Date(ms) : null;
        }
        return res;
    }

    public String getTitle()
    {
        String res;
        if (mIsCursorMode)
        {
            res = mCursor.getString(mCursor.getColumnIndex("title"));
        }
        else
        {
            res = mConVals.getAsString("title");
        }
        return res;
    }

    public String getShortDescription()
    {
        String res;
        if (mIsCursorMode)
        {
            res = mCursor.getString(mCursor.getColumnIndex("shortDescription"));
        }
        else
        {
            res = mConVals.getAsString("shortDescription");
        }
        return res;
    }

    public String getLongDescription()
    {
        String res;
        if (mIsCursorMode)
        {
            res = mCursor.getString(mCursor.getColumnIndex("longDescription"));
        }
        else
        {
            res = mConVals.getAsString("longDescription");
        }
        return res;
    }

    /** Logo path on the server */
    public String getEventLogo()
    {
        String res;
        if (mIsCursorMode)
        {
            res = mCursor.getString(mCursor.getColumnIndex("eventLogo"));
        }
        else
        {
            res = mConVals.getAsString("eventLogo");
        }
        return res;
    }

    /** Catch-up stream URL, null if none */
    public String getCatchupURL()
    {
        String res;
        if (mIsCursorMode)
        {
            res = mCursor.getString(mCursor.getColumnIndex("catchupURL"));
        }
        else
        {
            res = mConVals.getAsString("catchupURL");
        }
        return res;
    }

    /** Local file path of the logo */
    public String getLogoFilePath()
    {
        String res;
        if (mIsCursorMode)
        {
            res = mCursor.getString(mCursor.getColumnIndex("logoFilePath"));
        }
        else
        {
            res = mConVals.getAsString("logoFilePath");
        }
        return res;
    }

    /**
     * Writes into the same map the getters read. In cursor mode throwUnsupportedOpException
     * throws, so the return is never reached.
     */
    public EventDbjo setId(Long id)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("id", id);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    public EventDbjo setIdChannel(Long idChannel)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("idChannel", idChannel);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    public EventDbjo setIdGenre(Integer idGenre)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("idGenre", idGenre);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    public EventDbjo setIdSubgenre(Integer idSubgenre)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("idSubgenre", idSubgenre);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    public EventDbjo setIdParental(Integer idParental)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("idParental", idParental);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    public EventDbjo setInit(Date init)
    {
        if (!mIsCursorMode)
        {
            // Stored as epoch milliseconds so that getInit can rebuild the Date. init must be
            // non-null, because getTime is called on it.
            mConVals.put("init", init.getTime());
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    public EventDbjo setEnd(Date end)
    {
        if (!mIsCursorMode)
        {
            // Same as setInit: end must be non-null. Nothing here checks that end is not before
            // init.
            mConVals.put("end", end.getTime());
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    public EventDbjo setTitle(String title)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("title", title);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    public EventDbjo setShortDescription(String shortDescription)
    {
        if (!mIsCursorMode)
        {
            // Passing null stores an explicit null value under the key rather than removing it, so
            // a later insert writes NULL.
            mConVals.put("shortDescription", shortDescription);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    public EventDbjo setLongDescription(String longDescription)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("longDescription", longDescription);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    public EventDbjo setEventLogo(String eventLogo)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("eventLogo", eventLogo);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    public EventDbjo setUrl(String url)
    {
        if (!mIsCursorMode)
        {
            // Stored under url, which no getter here returns. The catch-up link goes under
            // catchupURL and is read by getCatchupURL.
            mConVals.put("url", url);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    public EventDbjo setCatchupURL(String catchupURL)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("catchupURL", catchupURL);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    public EventDbjo setItemValue(String itemValue)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("itemValue", itemValue);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    public EventDbjo setLogoFilePath(String logoFilePath)
    {
        if (!mIsCursorMode)
        {
            // Local path of the logo, read back by getLogoFilePath. It is kept apart from the
            // server path set by setEventLogo.
            mConVals.put("logoFilePath", logoFilePath);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }
}
