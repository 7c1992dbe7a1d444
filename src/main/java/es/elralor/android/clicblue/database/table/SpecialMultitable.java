/*
 * Runs a fixed set of read-only multi-table SQL queries, chosen by an operation name carried in a
 * content URI path, and builds CursorLoaders whose URIs carry that name and its arguments. The cl*
 * instance methods append the operation name and then any filter values as path segments under
 * mTableUri, writing "all" for a null filter. The static querySpecial later reads the operation
 * from path segment 1 and the arguments from segments 2 and 3, then hands off to one private
 * static method that calls rawQuery. Both sides must therefore agree on segment order, and the
 * table URI must supply exactly one segment before the operation name.
 */
package es.elralor.android.clicblue.database.table;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import es.elralor.android.clicblue.database.DbTableProvider;
import es.elralor.android.clicblue.util.Toolbox;

import java.util.Date;
import java.util.List;

public class SpecialMultitable extends DbTableProvider {

    /**
     * Prefixes the channel columns aliased in the channel/event query, so the channel's id and
     * logoFilePath stay distinct from the event columns pulled in by CurrEvent.*.
     */
    public static final String CHANNEL_COLS_PREFIX = "channl_";

    private static final String TAG = SpecialMultitable.class.getSimpleName();
    public static final String TABLE_NAME = "SpecialMultitable";

    private static final boolean LOG_OPERATIONS = false;


    /**
     * Each SPECIAL_OPERATION_* string serves both as the URI path segment written by a cl* method
     * and as the key querySpecial compares against.
     */
    public static final String SPECIAL_OPERATION_CHANNEL_EVENT = "ChannelCurrentEvents";
    /**
     * Marks a filter segment as unset: the cl* methods write it for a null argument, and the query
     * methods then append no condition for that segment.
     */
    private static final String PARAM_TYPE_ALL = "all";

    /**
     * The LEFT OUTER JOIN yields one row per channel with null event columns when no event is
     * running now, or one row per overlapping event when several are. Both ? are bound to the same
     * current time. "WHERE 1" lets every optional filter be added as " AND ...".
     */
    private static final String QUERY_CHANNEL_EVENT_PRE
            = "SELECT " +
            "c.logoFilePath as " + SpecialMultitable.CHANNEL_COLS_PREFIX + "logoFilePath" + ", " +
            "c.id as " + SpecialMultitable.CHANNEL_COLS_PREFIX + "id" +
            ", CurrEvent.* FROM Channel c LEFT OUTER JOIN (SELECT " +
            "e.* " +
            "FROM Event e WHERE e.init <= ? AND e.end >= ?) as CurrEvent " +
            "ON CurrEvent.idChannel=c.id " +
            "WHERE 1 ";
    /**
     * Appended after all filters, because ORDER BY must close the statement.
     */
    private static final String QUERY_CHANNEL_EVENT_POST = " ORDER BY c.channelNumber ASC";

    public static final String SPECIAL_OPERATION_GENRE_CATCHUP = "GenresWithCatchupEvents";
    /**
     * The filters are appended inside the subquery, after "WHERE 1", so they restrict Event rows
     * rather than Genre rows. A genre is returned only if at least one matching event has it.
     */
    private static final String QUERY_GENRES_CATCHUP_PRE
            = "SELECT g.* FROM Genre g WHERE g. id_genre IN ("
            + "SELECT DISTINCT e. idGenre "
            + "FROM Event e "
            + "WHERE 1 ";
    /**
     * Adds the catchup condition and closes the subquery's parenthesis, so it must be appended
     * last.
     */
    private static final String QUERY_GENRES_CATCHUP_POST = " AND e.catchupURL NOT NULL);";


    public static final String SPECIAL_OPERATION_GENRE_VOD = "GenresWithVodContents";
    /**
     * Returns genres referenced by at least one Vod row. It binds no arguments.
     */
    private static final String QUERY_SPECIAL_GENRES_VOD
            = "SELECT g.* FROM Genre g WHERE g. id_genre IN ("
            + "SELECT DISTINCT v. id_genre "
            + "FROM Vod v );";


    public static final String SPECIAL_OPERATION_CATEGORY_VOD = "CategoriesWithVodContents";
    /**
     * Returns categories that appear at least once in the VodCategory link table.
     */
    private static final String QUERY_SPECIAL_CATEGORIES_VOD
            = "SELECT c.* FROM Category c WHERE c. id_category IN ("
            + "SELECT DISTINCT vc. id_category "
            + "FROM VodCategory vc );";


    public static final String SPECIAL_OPERATION_SECTOR_COUPON = "SectorsWithCoupons";
    /**
     * Matches CouponSector.id_activity against Coupon.id_sector, returning only sectors that have
     * at least one coupon.
     */
    private static final String QUERY_SPECIAL_SECTORS_COUPON
            = "SELECT s.* FROM CouponSector s WHERE s. id_activity IN ("
            + "SELECT DISTINCT c. id_sector "
            + "FROM Coupon c );";



    public static final String SPECIAL_OPERATION_VOD_BY_CATEGORY = "VodContentsByCategory";
    /**
     * Implicit join through VodCategory, where the single ? is the category id. A Vod's id_content
     * is matched to the link row's parentContentId, so a content appears once per matching link
     * row.
     */
    private static final String QUERY_SPECIAL_VOD_BY_CATEGORY
            = "SELECT vod.* FROM Vod vod, VodCategory cat "
            + "WHERE cat.id_category=? "
            + "AND vod.id_content=cat.parentContentId";




    /**
     * Registers this provider under TABLE_NAME with the base provider.
     */
    public SpecialMultitable(Context ctx) {
        super
            (
                ctx,
                TABLE_NAME
            );
    }


    /**
     * Dispatches on the operation name and returns the resulting cursor, or null for an unknown
     * name. For segments 1..3 equal to ChannelCurrentEvents, 3, all, it calls
     * queryChannelCurrentEvents(db, "3", "all"). If an operation's required segments are missing,
     * List.get throws IndexOutOfBoundsException.
     */
    public static Cursor querySpecial
    (
        List<String> pathSegments,
        SQLiteDatabase db
    )
    {
        Cursor res = null;


        String operationName = pathSegments.get(1);



        if ( operationName.equals(SPECIAL_OPERATION_CHANNEL_EVENT) )
        {
            res
            =
            SpecialMultitable.queryChannelCurrentEvents
            (
                db,
                pathSegments.get(2),
                pathSegments.get(3)
            );
        }
        else if ( operationName.equals(SPECIAL_OPERATION_GENRE_CATCHUP) )
        {
            res
            =
            SpecialMultitable.queryGenresWithCatchupEvents
            (
                db,
                pathSegments.get(2),
                pathSegments.get(3)
            );
        }
        else if ( operationName.equals(SPECIAL_OPERATION_GENRE_VOD) )
        {
            res
            =
            SpecialMultitable.queryGenresWithVodContents(db);
        }
        else if ( operationName.equals(SPECIAL_OPERATION_CATEGORY_VOD) )
        {
            res
            =
            SpecialMultitable.queryCategoriesWithVodContents(db);
        }
        else if ( operationName.equals(SPECIAL_OPERATION_SECTOR_COUPON) )
        {
            res
            =
            SpecialMultitable.querySectorsWithCoupons(db);
        }
        else if ( operationName.equals(SPECIAL_OPERATION_VOD_BY_CATEGORY) )
        {
            res
            =
            SpecialMultitable
                .queryVodsByCategory
                (
                    db,
                    pathSegments.get(2)
                );
        }
        else
        {
            // res stays null here, so the caller receives a null cursor instead of an exception.
            Log.e(TAG, "ERROR: unsupported operation: "+ operationName);
        }



        return res;
    }




    /**
     * Builds the channel/event SQL by appending an optional channel-type filter, then an optional
     * recommended filter, then the ORDER BY. It runs the query with the current time bound to both
     * placeholders.
     */
    private static Cursor queryChannelCurrentEvents
    (
        SQLiteDatabase db,
        String strChType,
        String strRecommended
    )
    {
        StringBuilder querySb = new StringBuilder(QUERY_CHANNEL_EVENT_PRE);


        if ( ! PARAM_TYPE_ALL.equals(strChType) )
        {
            // parseInt throws NumberFormatException for any segment that is neither "all" nor an
            // integer. Only the parsed number is concatenated into the SQL.
            int chType
                    =
                    Integer.parseInt(strChType);

            querySb.append(" AND c.channelType=" + chType);
        }


        if ( ! PARAM_TYPE_ALL.equals(strRecommended) )
        {
            // Boolean.parseBoolean gives true only for "true", ignoring case. Any other non-"all"
            // text therefore filters for channels that are not recommended.
            boolean recom
                    =
                    Boolean.parseBoolean(strRecommended);

            querySb.append(" AND c.recommended=" + Toolbox.boolToInt(recom));
        }


        querySb.append(QUERY_CHANNEL_EVENT_POST);

        String sqlQuery = querySb.toString();



        // Current epoch milliseconds, compared with e.init and e.end, so an event matches when
        // init <= now <= end. This only works if those columns are stored in milliseconds.
        String currentMsStr
                =
                Long.toString
                (
                    new Date().getTime()
                );

        return
        db.rawQuery
        (
            sqlQuery, new String[]{currentMsStr, currentMsStr}
        );
    }



    /**
     * Builds the catchup-genre SQL from two optional Event filters and runs it with no bound
     * arguments, since both values are concatenated after parsing.
     */
    private static Cursor queryGenresWithCatchupEvents
    (
        SQLiteDatabase db,
        String strFeatured,
        String strPremium
    )
    {
        StringBuilder sb = new StringBuilder(QUERY_GENRES_CATCHUP_PRE);


        if ( ! PARAM_TYPE_ALL.equals(strFeatured) )
        {
            boolean featured
                    =
                    Boolean.parseBoolean(strFeatured);

            sb.append(" AND e.featured=" + Toolbox.boolToInt(featured));
        }



        if ( ! PARAM_TYPE_ALL.equals( strPremium ) )
        {
            boolean premium
                    =
                    Boolean.parseBoolean(strPremium);

            // Premium true keeps only events with eventType 2. False keeps events with eventType 1
            // or NULL. For example, featured "true" with premium "false" appends " AND
            // e.featured=… AND (e.eventType IS NULL OR e.eventType=1)".
            if ( premium )
            {
                sb.append(" AND e.eventType=2");
            }
            else
            {
                sb.append(" AND (e.eventType IS NULL OR e.eventType=1)");
            }
        }


        sb.append(QUERY_GENRES_CATCHUP_POST);


        String sqlQuery = sb.toString();


        return
        db.rawQuery
        (
            sqlQuery, null
        );
    }




    /**
     * The category id is passed as a bound selection argument rather than concatenated into the
     * SQL.
     */
    private static Cursor queryVodsByCategory
    (
        SQLiteDatabase db,
        String categoryIdStr
    )
    {
        return
        db.rawQuery
        (
            QUERY_SPECIAL_VOD_BY_CATEGORY,
            new String[]{categoryIdStr}
        );
    }



    private static Cursor queryGenresWithVodContents(SQLiteDatabase db)
    {
        return
        db.rawQuery
        (
            QUERY_SPECIAL_GENRES_VOD, null
        );
    }


    private static Cursor queryCategoriesWithVodContents(SQLiteDatabase db)
    {
        return
        db.rawQuery
        (
            QUERY_SPECIAL_CATEGORIES_VOD, null
        );
    }


    private static Cursor querySectorsWithCoupons(SQLiteDatabase db)
    {
        return
        db.rawQuery
        (
            QUERY_SPECIAL_SECTORS_COUPON, null
        );
    }



    /**
     * Builds mTableUri/ChannelCurrentEvents/<type>/<recommended> and wraps it in a CursorLoader.
     * For example, chType 3 and recommended null give .../ChannelCurrentEvents/3/all, which
     * querySpecial turns into a type-3 filter only. Returns null after logging when the context
     * reference no longer yields a Context.
     */
    public CursorLoader clQueryChannelCurrentEvents
    (
        Integer chType, Boolean recommended
    )
    {
        CursorLoader res = null;

        Context ctx = this.mContextRef.get();

        if ( ctx != null )
        {
            Uri finalUri
                    =
                    this.mTableUri.buildUpon()
                            .appendPath
                                    (
                                            SPECIAL_OPERATION_CHANNEL_EVENT
                                    )
                            .appendPath
                                    (
                                            (chType != null)
                                                    ? Integer.toString(chType)
                                                    : PARAM_TYPE_ALL
                                    )
                            .appendPath
                                    (
                                            (recommended != null)
                                                    ? Boolean.toString(recommended)
                                                    : PARAM_TYPE_ALL
                                    )
                            .build();

            // querySpecial takes only the path segments, so projection, selection, arguments and
            // sort order are left null; all filtering travels in the URI.
            res
                    =
                    new CursorLoader
                            (
                                    ctx,
                                    finalUri,
                                    null, null, null, null
                            );
        }
        else
        {
            Log.e( TAG, "Context was released before current events query on " + this.mTableUri);
        }


        return res;
    }



    /**
     * Same pattern as the channel loader. For example, featured true and premium null give
     * .../GenresWithCatchupEvents/true/all, which filters featured catchup events without any
     * eventType condition. Returns null when the context is gone.
     */
    public CursorLoader clQueryGenresWithCatchup(Boolean featured, Boolean premium)
    {
        CursorLoader res = null;

        Context ctx = this.mContextRef.get();

        if ( ctx != null )
        {
            Uri finalUri
                    =
                    this.mTableUri.buildUpon()
                            .appendPath
                                    (
                                            SPECIAL_OPERATION_GENRE_CATCHUP
                                    )
                            .appendPath
                                    (
                                            (featured != null)
                                                    ? Boolean.toString(featured)
                                                    : PARAM_TYPE_ALL
                                    )
                            .appendPath
                                    (
                                            (premium != null)
                                                    ? Boolean.toString(premium)
                                                    : PARAM_TYPE_ALL
                                    )
                            .build();

            res
                    =
                    new CursorLoader
                            (
                                    ctx,
                                    finalUri,
                                    null, null, null, null
                            );
        }
        else
        {
            Log.e( TAG, "Context was released before genres with catchup query on " + this.mTableUri);
        }


        return res;
    }




    /**
     * A single-segment operation with no arguments. Returns null after logging when the context is
     * gone.
     */
    public CursorLoader clQueryGenresWithVod()
    {
        CursorLoader res = null;

        Context ctx = this.mContextRef.get();

        if ( ctx != null )
        {
            Uri finalUri
                    =
                    this.mTableUri.buildUpon()
                            .appendPath
                                    (
                                            SPECIAL_OPERATION_GENRE_VOD
                                    )
                            .build();

            res
            =
            new CursorLoader
            (
                ctx,
                finalUri,
                null, null, null, null
            );
        }
        else
        {
            Log.e( TAG, "Context was released before genres with VoD query on " + this.mTableUri);
        }


        return res;
    }


    /**
     * A single-segment operation with no arguments. Returns null after logging when the context is
     * gone.
     */
    public CursorLoader clQueryCategoriesWithVod()
    {
        CursorLoader res = null;

        Context ctx = this.mContextRef.get();

        if ( ctx != null )
        {
            Uri finalUri
                    =
                    this.mTableUri.buildUpon()
                            .appendPath
                                    (
                                            SPECIAL_OPERATION_CATEGORY_VOD
                                    )
                            .build();

            res
            =
            new CursorLoader
            (
                ctx,
                finalUri,
                null, null, null, null
            );
        }
        else
        {
            Log.e( TAG, "Context was released before categories with VoD query on " + this.mTableUri);
        }


        return res;
    }


    /**
     * A single-segment operation with no arguments. Returns null after logging when the context is
     * gone.
     */
    public CursorLoader clQuerySectorsWithCoupon()
    {
        CursorLoader res = null;

        Context ctx = this.mContextRef.get();

        if ( ctx != null )
        {
            Uri finalUri
                    =
                    this.mTableUri.buildUpon()
                            .appendPath
                                    (
                                            SPECIAL_OPERATION_SECTOR_COUPON
                                    )
                            .build();

            res
            =
            new CursorLoader
            (
                ctx,
                finalUri,
                null, null, null, null
            );
        }
        else
        {
            Log.e( TAG, "Context was released before sectors with coupon query on " + this.mTableUri);
        }


        return res;
    }



    /**
     * Writes the category id as a decimal path segment. querySpecial reads it back from segment 2
     * and binds it as the query argument.
     */
    public CursorLoader clQueryVodByCategory(long categoryId)
    {
        CursorLoader res = null;

        Context ctx = this.mContextRef.get();

        if ( ctx != null )
        {
            Uri finalUri
                    =
                    this.mTableUri.buildUpon()
                            .appendPath
                                    (
                                            SPECIAL_OPERATION_VOD_BY_CATEGORY
                                    )
                            .appendPath
                                    (
                                            Long.toString(categoryId)
                                    )
                            .build();

            res
            =
            new CursorLoader
            (
                ctx,
                finalUri,
                null, null, null, null
            );
        }
        else
        {
            Log.e( TAG, "Context was released before VoD by category on " + this.mTableUri);
        }


        return res;
    }

}
