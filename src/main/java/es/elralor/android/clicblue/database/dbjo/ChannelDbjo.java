/*
 * Wraps one TV channel. Setters fill a ContentValues map, and getters read either that map or a
 * cursor row. Several setters write keys that have no getter here (recommended, serviceType,
 * streamType, catchupHours, idSubgenre, idParental, infoUrl, channelDesc), so callers can read
 * those values back only through getContentValues. Every setter returns this for chaining and
 * throws on a cursor-backed object.
 */
package es.elralor.android.clicblue.database.dbjo;

import android.content.ContentValues;
import android.database.Cursor;

import es.elralor.android.clicblue.net.api.spec.ChannelSpec;
import es.elralor.android.clicblue.util.Toolbox;

/** TV channel */
public class ChannelDbjo extends BaseDbjo implements ChannelSpec
{
    /**
     * Chains to BaseDbjo's no-arg constructor, so the object starts with an empty, writable map
     * for the setters.
     */
    public ChannelDbjo()
    {
    }

    public ChannelDbjo(ContentValues cv)
    {
        super(cv);
    }

    public ChannelDbjo(Cursor c)
    {
        super(c);
    }

    /** Channel id */
    public Long getId()
    {
        Long res;
        if (mIsCursorMode)
        {
            // Cursor mode boxes the primitive from getLong, so this never returns null there.
            // ContentValues mode returns null when id is absent.
            res = mCursor.getLong(mCursor.getColumnIndex("id"));
        }
        else
        {
            res = mConVals.getAsLong("id");
        }
        return res;
    }

    /** 1 live, 2 premium */
    public Integer getChannelType()
    {
        Integer res;
        if (mIsCursorMode)
        {
            res = mCursor.getInt(mCursor.getColumnIndex("channelType"));
        }
        else
        {
            // getAsInteger also converts a stored Long or numeric String, and returns null when
            // the key is absent or cannot be converted.
            res = mConVals.getAsInteger("channelType");
        }
        return res;
    }

    /** Dial number */
    public Integer getChannelNumber()
    {
        Integer res;
        if (mIsCursorMode)
        {
            res = mCursor.getInt(mCursor.getColumnIndex("channelNumber"));
        }
        else
        {
            res = mConVals.getAsInteger("channelNumber");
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

    /** Logo path on the server */
    public String getLogo()
    {
        String res;
        if (mIsCursorMode)
        {
            res = mCursor.getString(mCursor.getColumnIndex("logo"));
        }
        else
        {
            res = mConVals.getAsString("logo");
        }
        return res;
    }

    /** Stream URL */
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

    public String getChannelName()
    {
        String res;
        if (mIsCursorMode)
        {
            res = mCursor.getString(mCursor.getColumnIndex("channelName"));
        }
        else
        {
            res = mConVals.getAsString("channelName");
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

    /** 1 if it can record (nPVR) */
    public Integer getNpvr()
    {
        // Returned as the raw integer rather than as a Boolean, unlike ConfigDbjo.getInPromo.
        Integer res;
        if (mIsCursorMode)
        {
            res = mCursor.getInt(mCursor.getColumnIndex("npvr"));
        }
        else
        {
            res = mConVals.getAsInteger("npvr");
        }
        return res;
    }

    /**
     * Writes into the same map the getters read, so getId reflects the new id immediately. In
     * cursor mode throwUnsupportedOpException throws, and the return is never reached.
     */
    public ChannelDbjo setId(Long id)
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

    public ChannelDbjo setChannelType(Integer channelType)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("channelType", channelType);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    /**
     * The boolean is stored as the int returned by Toolbox.boolToInt, so the map holds a number
     * under recommended, not a Boolean.
     */
    public ChannelDbjo setRecommended(boolean recommended)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("recommended", Toolbox.boolToInt(recommended));
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    public ChannelDbjo setServiceType(String serviceType)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("serviceType", serviceType);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    public ChannelDbjo setStreamType(String streamType)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("streamType", streamType);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    public ChannelDbjo setChannelNumber(Integer channelNumber)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("channelNumber", channelNumber);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    /**
     * Passing null stores an explicit null under catchupHours rather than leaving the key out, so
     * a later insert writes NULL for that column.
     */
    public ChannelDbjo setCatchupHours(Integer catchupHours)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("catchupHours", catchupHours);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    public ChannelDbjo setIdGenre(Integer idGenre)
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

    public ChannelDbjo setIdSubgenre(Integer idSubgenre)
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

    public ChannelDbjo setIdParental(Integer idParental)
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

    /**
     * Holds the server-side path. The local copy is set separately through setLogoFilePath, and
     * either key can be set without the other.
     */
    public ChannelDbjo setLogo(String logo)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("logo", logo);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    public ChannelDbjo setUrl(String url)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("url", url);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    public ChannelDbjo setInfoUrl(String infoUrl)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("infoUrl", infoUrl);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    public ChannelDbjo setChannelName(String channelName)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("channelName", channelName);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    public ChannelDbjo setChannelDesc(String channelDesc)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("channelDesc", channelDesc);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    public ChannelDbjo setLogoFilePath(String logoFilePath)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("logoFilePath", logoFilePath);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }
}
