/*
 * Maps one row of the Vod SQLite table to a Java object that reads either from a database Cursor
 * or from a ContentValues map. The choice depends on the inherited mIsCursorMode flag. Each getter
 * reads one named column from whichever source is active. Each setter writes only into
 * ContentValues and returns this so calls can be chained; in cursor mode it calls
 * throwUnsupportedOpException instead. Five in-memory lists (castings, items, content languages,
 * fares, categories) are attached through the add methods. getCast and getBestVideoUrl derive
 * display values from those lists, and copyWithLists copies both the columns and the lists from
 * another instance.
 */
package es.elralor.android.clicblue.database.dbjo;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import es.elralor.android.clicblue.net.api.spec.VodSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/** VOD table definition */
public class VodDbjo extends BaseDbjo implements VodSpec
{
    /**
     * Must equal the table name inside SQLITE_CREATE_TABLE, since both describe the same table.
     */
    public static final String TABLE_NAME               = "Vod";
    /**
     * Every column name here is the exact string key used by the getters and setters below, so
     * renaming a column means changing both places. _id is the autoincrement row key and has no
     * accessor in this class. None of the five lists has a column here.
     */
    public static final String SQLITE_CREATE_TABLE      = "CREATE TABLE Vod(_id INTEGER PRIMARY KEY AUTOINCREMENT,id_content INTEGER DEFAULT NULL,title TEXT DEFAULT NULL,duration TEXT DEFAULT NULL,id_parental INTEGER DEFAULT NULL,id_genre INTEGER DEFAULT NULL,id_subgenre INTEGER DEFAULT NULL,rating INTEGER DEFAULT NULL,status INTEGER DEFAULT NULL,ticket_channel_id INTEGER DEFAULT NULL,version INTEGER DEFAULT NULL,logo TEXT DEFAULT NULL,purchased INTEGER DEFAULT NULL,user_rating INTEGER DEFAULT NULL,favorite INTEGER DEFAULT NULL,sponsored INTEGER DEFAULT NULL,featured INTEGER DEFAULT NULL,premium INTEGER DEFAULT NULL,short_description TEXT DEFAULT NULL,long_description TEXT DEFAULT NULL,logoFilePath TEXT DEFAULT NULL)";

    // variables
    private List<VodCastingDbjo> mCastingList    = new ArrayList<VodCastingDbjo>();
    /**
     * Like mCastingList above, this and the following lists are plain in-memory ArrayLists that
     * start empty. They are filled only through the add methods or copyWithLists. Nothing in this
     * class reads them from mCursor or writes them to mConVals.
     */
    private List<VodItemDbjo> mItemList        = new ArrayList<VodItemDbjo>();
    private List<VodContentLangDbjo> mContentLangList = new ArrayList<VodContentLangDbjo>();
    private List<VodFareDbjo> mFareList        = new ArrayList<VodFareDbjo>();
    private List<VodCategoryDbjo> mCategoryList    = new ArrayList<VodCategoryDbjo>();

    /**
     * Adds no state of its own; the lists are already created by their field initializers.
     */
    public VodDbjo()
    {
        // do nothing but pass
    }

    /**
     * Hands the map to the base class, whose fields mConVals and mIsCursorMode drive every getter
     * and setter below.
     */
    public VodDbjo(ContentValues cv)
    {
        super(cv);
    }

    /**
     * Hands the cursor to the base class. Getters then read the cursor's current row, so the
     * caller must position the cursor before reading.
     */
    public VodDbjo(Cursor c)
    {
        super(c);
    }

    // setters & getters
    /** Platform DB id */
    public Long getIdContent()
    {
        // Same pattern as every column getter here: pick the source by mIsCursorMode, then read
        // the column by its string name.
        Long res;
        if (mIsCursorMode)
        {
            // getColumnIndex yields -1 when the column is missing from the cursor's projection.
            // Because getLong returns a primitive that is boxed here, a cursor-mode result is
            // never null, unlike the ContentValues branch.
            res = mCursor.getLong(mCursor.getColumnIndex("id_content"));
        }
        else
        {
            // ContentValues.getAsLong returns null when the key was never put or its value cannot
            // be converted to a Long.
            res = mConVals.getAsLong("id_content");
        }
        return res;
    }

    public VodDbjo setIdContent(Long id_content)
    {
        // Writes only work on a ContentValues-backed instance. Returning this lets calls chain,
        // for example new VodDbjo().setTitle(t).setDuration(d).
        if (!mIsCursorMode)
        {
            mConVals.put("id_content", id_content);
        }
        else
        {
            // Reached when the object wraps a Cursor; the cursor row is not changed.
            throwUnsupportedOpException();
        }
        return this;
    }

    /** Media's title */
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

    public VodDbjo setTitle(String title)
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

    /** Media's duration */
    public String getDuration()
    {
        String res;
        if (mIsCursorMode)
        {
            res = mCursor.getString(mCursor.getColumnIndex("duration"));
        }
        else
        {
            res = mConVals.getAsString("duration");
        }
        return res;
    }

    public VodDbjo setDuration(String duration)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("duration", duration);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    /** Media's parental control level */
    public Long getIdParental()
    {
        Long res;
        if (mIsCursorMode)
        {
            res = mCursor.getLong(mCursor.getColumnIndex("id_parental"));
        }
        else
        {
            res = mConVals.getAsLong("id_parental");
        }
        return res;
    }

    public VodDbjo setIdParental(Long id_parental)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("id_parental", id_parental);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    /** Media's genre */
    public Long getIdGenre()
    {
        Long res;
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

    public VodDbjo setIdGenre(Long id_genre)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("id_genre", id_genre);
        }
        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    /** Media's sub genre */
    public Long getIdSubgenre()
    {
        Long res;
        if (mIsCursorMode)
        {
            res = mCursor.getLong(mCursor.getColumnIndex("id_subgenre"));
        }
        else
        {
            res = mConVals.getAsLong("id_subgenre");
        }
        return res;
    }

    public VodDbjo setIdSubgenre(Long id_subgenre)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("id_subgenre", id_subgenre);
        }

        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    /** Average rating */
    public Integer getRating()
    {
        Integer res;
        if (mIsCursorMode)
        {
            // getInt returns a primitive that is boxed to Integer, so this branch never gives
            // null, while getAsInteger below can.
            res = mCursor.getInt(mCursor.getColumnIndex("rating"));
        }
        else
        {
            res = mConVals.getAsInteger("rating");
        }
        return res;
    }

    public VodDbjo setRating(Integer rating)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("rating", rating);
        }

        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    /** Status of media */
    public Long getStatus()
    {
        Long res;
        if (mIsCursorMode)
        {
            res = mCursor.getLong(mCursor.getColumnIndex("status"));
        }
        else
        {
            res = mConVals.getAsLong("status");
        }
        return res;
    }

    public VodDbjo setStatus(Long status)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("status", status);
        }

        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    /** Identification of the channel in the ticket */
    public Long getTicketChannelId()
    {
        Long res;
        if (mIsCursorMode)
        {
            res = mCursor.getLong(mCursor.getColumnIndex("ticket_channel_id"));
        }
        else
        {
            res = mConVals.getAsLong("ticket_channel_id");
        }
        return res;
    }

    public VodDbjo setTicketChannelId(Long ticket_channel_id)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("ticket_channel_id", ticket_channel_id);
        }

        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    /** Version of media */
    public Integer getVersion()
    {
        Integer res;
        if (mIsCursorMode)
        {
            res = mCursor.getInt(mCursor.getColumnIndex("version"));
        }
        else
        {
            res = mConVals.getAsInteger("version");
        }
        return res;
    }

    public VodDbjo setVersion(Integer version)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("version", version);
        }

        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    /** URL of logo */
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

    public VodDbjo setLogo(String logo)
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

    /** Is media already purchased? */
    public Integer getPurchased()
    {
        Integer res;
        if (mIsCursorMode)
        {
            // The column is declared INTEGER in SQLITE_CREATE_TABLE, so this flag is carried as an
            // Integer rather than a boolean.
            res = mCursor.getInt(mCursor.getColumnIndex("purchased"));
        }
        else
        {
            res = mConVals.getAsInteger("purchased");
        }
        return res;
    }

    public VodDbjo setPurchased(Integer purchased)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("purchased", purchased);
        }

        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    /** User's own rating */
    public Integer getUserRating()
    {
        Integer res;
        if (mIsCursorMode)
        {
            res = mCursor.getInt(mCursor.getColumnIndex("user_rating"));
        }
        else
        {
            res = mConVals.getAsInteger("user_rating");
        }
        return res;
    }

    public VodDbjo setUserRating(Integer user_rating)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("user_rating", user_rating);
        }

        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    /** Is favorite for user? */
    public Integer getFavorite()
    {
        Integer res;
        if (mIsCursorMode)
        {
            res = mCursor.getInt(mCursor.getColumnIndex("favorite"));
        }
        else
        {
            res = mConVals.getAsInteger("favorite");
        }
        return res;
    }

    public VodDbjo setFavorite(Integer favorite)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("favorite", favorite);
        }

        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    /** Is sponsored? */
    public Integer getSponsored()
    {
        Integer res;
        if (mIsCursorMode)
        {
            res = mCursor.getInt(mCursor.getColumnIndex("sponsored"));
        }
        else
        {
            res = mConVals.getAsInteger("sponsored");
        }
        return res;
    }

    public VodDbjo setSponsored(Integer sponsored)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("sponsored", sponsored);
        }

        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    /** Is featured? */
    public Integer getFeatured()
    {
        Integer res;
        if (mIsCursorMode)
        {
            res = mCursor.getInt(mCursor.getColumnIndex("featured"));
        }
        else
        {
            res = mConVals.getAsInteger("featured");
        }
        return res;
    }

    public VodDbjo setFeatured(Integer featured)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("featured", featured);
        }

        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    /** Has Premium? */
    public Integer getPremium()
    {
        Integer res;
        if (mIsCursorMode)
        {
            res = mCursor.getInt(mCursor.getColumnIndex("premium"));
        }
        else
        {
            res = mConVals.getAsInteger("premium");
        }
        return res;
    }

    public VodDbjo setPremium(Integer premium)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("premium", premium);
        }

        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    /** Short media's description */
    public String getShortDescription()
    {
        String res;
        if (mIsCursorMode)
        {
            res = mCursor.getString(mCursor.getColumnIndex("short_description"));
        }
        else
        {
            res = mConVals.getAsString("short_description");
        }
        return res;
    }

    public VodDbjo setShortDescription(String short_description)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("short_description", short_description);
        }

        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    /** Full media's description */
    public String getLongDescription()
    {
        String res;
        if (mIsCursorMode)
        {
            res = mCursor.getString(mCursor.getColumnIndex("long_description"));
        }
        else
        {
            res = mConVals.getAsString("long_description");
        }
        return res;
    }

    public VodDbjo setLongDescription(String long_description)
    {
        if (!mIsCursorMode)
        {
            mConVals.put("long_description", long_description);
        }

        else
        {
            throwUnsupportedOpException();
        }
        return this;
    }

    /** List of castings of this vod */
    public List<VodCastingDbjo> getCastings()
    {
        // Returns the live list itself, not a copy. Changes made through the returned list show up
        // in getCast, getBestVideoUrl and toString.
        return mCastingList;
    }

    public void addCasting(VodCastingDbjo casting)
    {
        // Appends without checking for duplicates or null, so the same casting added twice appears
        // twice in getCast.
        mCastingList.add(casting);
    }

    /** List of items of this vod */
    public List<VodItemDbjo> getItems()
    {
        // Live list, same sharing rule as getCastings.
        return mItemList;
    }

    public void addItem(VodItemDbjo item)
    {
        mItemList.add(item);
    }

    /** List of content langs of this vod */
    public List<VodContentLangDbjo> getContentLangs()
    {
        return mContentLangList;
    }

    public void addContentLang(VodContentLangDbjo contentlang)
    {
        // Insertion order matters: getBestVideoUrl falls back to index 0, so the first content
        // language added is the default video.
        mContentLangList.add(contentlang);
    }

    /** List of fares of this vod */
    public List<VodFareDbjo> getFares()
    {
        // Live list, same sharing rule as getCastings.
        return mFareList;
    }

    public void addFare(VodFareDbjo fare)
    {
        mFareList.add(fare);
    }

    /** List of categories of this vod */
    public List<VodCategoryDbjo> getCategories()
    {
        // Live list, same sharing rule as getCastings.
        return mCategoryList;
    }

    public void addCategory(VodCategoryDbjo c)
    {
        mCategoryList.add(c);
    }

    /** Local file path of logo */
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

    public VodDbjo setLogoFilePath(String logoFilePath)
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

    /** Get the names of casting delimited by comma */
    public String getCast()
    {
        // Joins casting names with ", " in list order. For example, names A, B and C give "A, B,
        // C", one name gives "A", and an empty list gives "". A null name is appended as the text
        // "null" by StringBuilder.
        StringBuilder castingSb = new StringBuilder();
        VodCastingDbjo castDbjo;

        for(Iterator<VodCastingDbjo> it = mCastingList.iterator(); it.hasNext();)
        {
            castDbjo = it.next();
            castingSb.append(castDbjo.getName());
            // The separator is added only when another element follows, so the result never ends
            // with ", ".
            if (it.hasNext())
            {
                castingSb.append(", ");
            }
        }

        return castingSb.toString();
    }

    /** Get best video URL according to user's preferred language */
    public String getBestVideoUrl(String preferredLang)
    {
        // Stays null only when mContentLangList is empty, or when every path read in the branches
        // below is null.
        String res = null;

        if (!mContentLangList.isEmpty())
        {
            // TextUtils.isEmpty is true for both null and "", and both cases go to the else branch
            // that takes the first entry.
            if (!TextUtils.isEmpty(preferredLang))
            {
                for(VodContentLangDbjo cl : mContentLangList)
                {
                    // Compares ignoring case, so "es" matches an entry whose ISO language is "ES".
                    // With entries [en, ES] and preferredLang "es", the loop stops at the second
                    // entry and returns its path. A null getIsoLanguage() simply does not match.
                    if (preferredLang.equalsIgnoreCase(cl.getIsoLanguage()))
                    {
                        res = cl.getPath();
                        // The first match wins, so a later entry with the same language is never
                        // returned.
                        break;
                    }
                }

                // Also taken when the matching entry's path is null, since res is still null after
                // the break. With [en, fr] and "de", no entry matches and the path of en is
                // returned.
                if (res == null)
                {
                    // not found? get the first one
                    res = mContentLangList.get(0).getPath();
                }
            }
            else
            {
                // get the first one
                res = mContentLangList.get(0).getPath();
            }
        }

        return res;
    }

    /** Copies attributes and lists from another instance into this one */
    public VodDbjo copyWithLists(VodDbjo src)
    {
        // Every setter requires this instance to be ContentValues-backed; if it wraps a Cursor,
        // the first setter already calls throwUnsupportedOpException. The source may be in either
        // mode. A cursor-mode source gives non-null numeric values here, because its getters box
        // primitives.
        setDuration(src.getDuration());
        setFavorite(src.getFavorite());
        setFeatured(src.getFeatured());
        setIdContent(src.getIdContent());
        setIdGenre(src.getIdGenre());
        setIdParental(src.getIdParental());
        setIdSubgenre(src.getIdSubgenre());
        setLogo(src.getLogo());
        setLogoFilePath(src.getLogoFilePath());
        setLongDescription(src.getLongDescription());
        setPremium(src.getPremium());
        setPurchased(src.getPurchased());
        setRating(src.getRating());
        setShortDescription(src.getShortDescription());
        setSponsored(src.getSponsored());
        setStatus(src.getStatus());
        setTicketChannelId(src.getTicketChannelId());
        setTitle(src.getTitle());
        setUserRating(src.getUserRating());
        setVersion(src.getVersion());

        // list
        mCastingList.clear();
        // Clearing first makes the lists mirror the source exactly instead of accumulating. addAll
        // copies element references, so both objects then share the same casting, language, item,
        // fare and category objects.
        mCastingList.addAll(src.mCastingList);

        mContentLangList.clear();
        mContentLangList.addAll(src.mContentLangList);

        mItemList.clear();
        mItemList.addAll(src.mItemList);

        mFareList.clear();
        mFareList.addAll(src.mFareList);

        mCategoryList.clear();
        mCategoryList.addAll(src.mCategoryList);

        // done
        return this;
    }

    @Override
    public String toString()
    {
        // Reads every column through its getter, so in cursor mode this reflects the cursor's
        // current row. The five lists are printed with each element's own toString, in list order.
        StringBuilder sb = new StringBuilder(VodDbjo.class.getSimpleName()).append("[ ")
                                                               .append("duration").append(": ").append(getDuration()).append(", ")
                                                               .append("favorite").append(": ").append(getFavorite()).append(", ")
                                                               .append("featured").append(": ").append(getFeatured()).append(", ")
                                                               .append("id_content").append(": ").append(getIdContent()).append(", ")
                                                               .append("id_genre").append(": ").append(getIdGenre()).append(", ")
                                                               .append("id_parental").append(": ").append(getIdParental()).append(", ")
                                                               .append("id_subgenre").append(": ").append(getIdSubgenre()).append(", ")
                                                               .append("logo").append(": ").append(getLogo()).append(", ")
                                                               .append("logoFilePath").append(": ").append(getLogoFilePath()).append(", ")
                                                               .append("long_description").append(": ").append(getLongDescription()).append(", ")
                                                               .append("premium").append(": ").append(getPremium()).append(", ")
                                                               .append("purchased").append(": ").append(getPurchased()).append(", ")
                                                               .append("rating").append(": ").append(getRating()).append(", ")
                                                               .append("short_description").append(": ").append(getShortDescription()).append(", ")
                                                               .append("sponsored").append(": ").append(getSponsored()).append(", ")
                                                               .append("status").append(": ").append(getStatus()).append(", ")
                                                               .append("ticket_channel_id").append(": ").append(getTicketChannelId()).append(", ")
                                                               .append("title").append(": ").append(getTitle()).append(", ")
                                                               .append("user_rating").append(": ").append(getUserRating()).append(", ")
                                                               .append("version").append(": ").append(getVersion()).append(", ")
                                                               .append("castings").append(": ").append(Arrays.toString(getCastings().toArray())).append(", ")
                                                               .append("content-lang").append(": ").append(Arrays.toString(getContentLangs().toArray())).append(", ")
                                                               .append("items").append(": ").append(Arrays.toString(getItems().toArray())).append(", ")
                                                               .append("fares").append(": ").append(Arrays.toString(getFares().toArray())).append(", ")
                                                         .append("categories").append(": ").append(Arrays.toString(getCategories().toArray()))
                                                         .append(" ]");
        // Lists appear after the columns, and categories is the last entry before the closing
        // bracket.
        return sb.toString();
    }
}
