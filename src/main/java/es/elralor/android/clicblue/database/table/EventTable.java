/*
 * Stores programme events in the SQLite table Event and answers guide and catch-up queries with
 * Cursors or CursorLoaders built on DbTableProvider's query helpers. Each selection is assembled
 * as a SQL string from the arguments, and init and end hold millisecond times that are compared
 * with Date.getTime() values. Catch-up queries require a non-NULL catchupURL and combine genre,
 * eventType, featured, channel and day filters. Guide queries select by channel and time window,
 * ordered by init. The logo methods map event ids to logo URLs and store downloaded file paths,
 * while createTable and upgradeTable manage the schema and its indices.
 */
package es.elralor.android.clicblue.database.table;

import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import es.elralor.android.clicblue.GeneralConstants;
import es.elralor.android.clicblue.database.DbTableProvider;
import es.elralor.android.clicblue.database.IDbTable;
import es.elralor.android.clicblue.database.dbjo.EventDbjo;
import es.elralor.android.clicblue.util.Toolbox;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EventTable extends DbTableProvider implements IDbTable<EventDbjo> {
    /**
     * 24 × 60 × 60 × 1000; queryCatchup adds it to each day start to close a one-day window.
     */
    private static final long DAY_IN_MS = 86400000l;    // Millis in a day

    private static final String TAG = EventTable.class.getSimpleName();

    private static final String ORDER_CHRONOLOGICAL = "init ASC";

    /**
     * Each entry is a name followed by column names, shared by createTable and upgradeTable. The
     * multi-column sets mirror the filters used by the channel, genre, catch-up and guide queries.
     */
    private static final String[][] INDICES_COLUMNS = {
            new String[] { "eventIdIndex",           "id" },
            new String[] { "eventChannelIndex",      "idChannel", "init" },
            new String[] { "eventGenreIndex",        "idGenre", "init" },
            new String[] { "eventCatchupGenreIndex", "idGenre", "catchupURL", "featured", "init" },
            new String[] { "eventGuideIndex",        "idChannel", "init", "end" }
    };

    /**
     * idGenre and featured default to 0 rather than NULL, so rows inserted without them can still
     * match the equality filters built on those columns, which a NULL never would.
     */
    static public void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Event("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "id INTEGER DEFAULT NULL,"
                        + "idGenre INTEGER DEFAULT 0                      ,"
                        + "idSubgenre INTEGER DEFAULT NULL,"
                        + "idParental INTEGER DEFAULT NULL,"
                        + "init INTEGER DEFAULT NULL,"
                        + "end INTEGER DEFAULT NULL,"
                        + "eventLogo TEXT DEFAULT NULL,"
                        + "url TEXT DEFAULT NULL,"
                        + "catchupURL TEXT DEFAULT NULL,"
                        + "idChannel INTEGER DEFAULT NULL,"
                        + "title TEXT DEFAULT NULL,"
                        + "shortDescription TEXT DEFAULT NULL,"
                        + "longDescription TEXT DEFAULT NULL,"
                        + "itemValue TEXT DEFAULT NULL,"
                        + "logoFilePath TEXT DEFAULT NULL,"
                        + "scrambled INTEGER DEFAULT NULL,"
                        + "freeAccess INTEGER DEFAULT NULL,"
                        + "featured INTEGER DEFAULT 0,"
                        + "eventType INTEGER DEFAULT NULL"
                        +")"
        );
        createIndicesDb(db, "Event", INDICES_COLUMNS);
    }

    /**
     * Whatever the versions are, this drops the indices and the table and recreates them empty, so
     * every stored event is discarded.
     */
    static public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropIndicesDb(db, "Event", INDICES_COLUMNS);
        dropTableIfExists(db, "Event");
        createTable(db);
    }


    public EventTable(Context ctx) {
        super(ctx, "Event");
    }


    //--------------------------------------------------------------------------
    // Overridden methods
    //--------------------------------------------------------------------------
    @Override
    public void insert(EventDbjo item)  {
        super.insert(item);
    }


    //--------------------------------------------------------------------------
    // IDB TABLE
    //--------------------------------------------------------------------------
    @Override
    public EventDbjo getFromCursor(Cursor c) {
        return new EventDbjo(c);
    }

    /**
     * There is no cache here, unlike the channel table. Each call queries the rows whose id column
     * equals id and returns the first one as a detached EventDbjo. It logs an error if more than
     * one row matches and returns null when none do.
     */
    public EventDbjo queryById(long id) {
        EventDbjo res = null;

        // Do query
        String select = "id=" + id;
        Cursor c = query(null, select, null, null, null, null);
        if ( c == null || !c.moveToFirst() ) {
            Log.w(TAG, "Item not found. ID: " + id);
            if ( c != null ) {
                c.close();
            }

        } else {
            res = getFromCursor(c);
            if ( c.getCount() > 1 ) {
                Log.e(TAG, "Found more than 1 item with ID: " + id + ". Count: " + c.getCount());
            }
            // The row is read into own values and the cursor closed
            res.detachFromCursor();
            c.close();
        }

        return res;
    }


    /**
     * @param   isPremium: Si es null, no se hace filtro por este criterio
     */
    public CursorLoader clQueryCatchupByGenre(long genreId, Boolean isPremium, boolean isFeatured) {

        Log.e(TAG, "***Se ejecuta queryCatchupByGenre con genreId " +genreId + " isPremium "+isPremium+ " isFeatured "+isFeatured);
        // Each condition is prepended. With genreId 4 and isPremium true the filter reads
        // featured=<boolToInt(isFeatured)> AND eventType=2 AND idGenre=4 AND catchupURL NOT NULL.
        // GeneralConstants.ALL_TYPES_ID skips the genre term, and isPremium false keeps rows whose
        // eventType is NULL or 1.
        String query = "catchupURL NOT NULL";
        if ( genreId != GeneralConstants.ALL_TYPES_ID ) {
            query = "idGenre=" + genreId + " AND " + query;
        }

        if ( isPremium != null ) {
            if ( isPremium ) {
                query = "eventType=2 AND " + query;
            }
            else {
                query = "(eventType IS NULL OR eventType=1)" +
                " AND " + query;
            }
        }

        query = "featured=" + Toolbox.boolToInt(isFeatured) + " AND " + query;
        Log.e(TAG, query);

        // A null sort order leaves the row order to SQLite.
        return clQueryBy(query, null);
    }

    /**
     * Selects catch-up events on one channel that start in the half-open range [initDate,
     * endDate), earliest first. Both dates are dereferenced, so neither may be null.
     */
    public CursorLoader clQueryCatchupByChannel(long channelId, Date initDate, Date endDate) {

        Log.e(TAG, "Se ejecuta clQueryCatchupByChannel con channelId");
        String query = "idChannel=" + channelId +
                " AND catchupURL NOT NULL" +
                " AND init>=" + initDate.getTime() +
                " AND init<" + endDate.getTime();

        return clQueryBy(query, ORDER_CHRONOLOGICAL);
    }


    /**
     * Overlap test: an event is kept when it starts before maxDateMs and ends after minDateMs.
     * With the window 100–200, an event from 50 to 150 is kept, while events from 200 to 300 or
     * from 50 to 100 are dropped, because both comparisons are strict.
     */
    public CursorLoader clQueryByChannel(long channelId, long minDateMs, long maxDateMs) {
        String query = "idChannel=" + channelId +
                " AND init<" + maxDateMs +
                " AND end>" + minDateMs;

        return clQueryBy(query, ORDER_CHRONOLOGICAL);
    }


    /**
     * Returns the events on any of the given channels that are running now, with both bounds
     * inclusive. For channels 3 and 7 the selection is (idChannel=3 OR idChannel=7) AND (init <=
     * now AND end >= now). An empty array returns null without querying; otherwise the caller must
     * close the cursor.
     */
    public Cursor queryCurrentByChannels(long[] channelIdList) {
        Cursor res = null;

        if ( channelIdList.length > 0 ) {
            StringBuilder selSb = new StringBuilder("(");
            for (int i = 0; i < channelIdList.length; i++) {
                if ( i > 0 ) {
                    selSb.append(" OR ");
                }
                selSb.append("idChannel=" + channelIdList[i]);
            }

            long nowTimeMs = (new Date()).getTime();
            selSb.append(") AND (")
                  .append("init <= " + nowTimeMs)
                  .append(" AND ")
                  .append("end >= " + nowTimeMs)
                 .append(")");
            String select = selSb.toString();

            res = query(null, select, null, null, null, null);
        }
        else {
            Log.e(TAG, "No channel ID list provided");
        }

        return res;
    }


    /**
     * @return  Un mapping ID de evento -> URL del logo
     */
    public Map<Long, String> queryLogosUrls() {
        Map<Long, String> res = new HashMap<>();

        String[] projection = { "id", "eventLogo"};
        String select = "eventLogo NOT NULL";
        Cursor c = query(projection, select, null, null, null, null);
        int colId     = c.getColumnIndex("id");
        int colLogoId = c.getColumnIndex("eventLogo");
        while ( c.moveToNext() ) {
            res.put(Long.valueOf(c.getLong(colId)), c.getString(colLogoId));
        }
        c.close();

        return res;
    }


    /**
     * Sets logoFilePath on each row whose id equals eventId and returns how many rows update
     * changed.
     */
    public int insertLogoFile(long eventId, String logoFilePath) {

        ContentValues vals = new ContentValues();
        vals.put("logoFilePath", logoFilePath);

        String select = "id=" + eventId;

        return update(vals, select, null);
    }


    /**
     * Builds one selection from all the filters and returns an open cursor that the caller must
     * close. The channel and day groups open with "(0" so that every term can begin with OR;
     * channels 3 and 7 give AND (0 OR idChannel=3 OR idChannel=7). Each day start D adds OR
     * (init>=D AND init<D+DAY_IN_MS), so an event starting in any listed day matches. A null or
     * empty list drops that filter instead of matching nothing.
     */
    public Cursor queryCatchup(long genreId, Boolean premium, boolean featured,
                                 long[] channels, long[] dayDates) {
        StringBuilder querySb = new StringBuilder("catchupURL NOT NULL");

        if ( premium != null ) {
            if ( premium ) {
                querySb.append(" AND eventType=2");
            }
            else {
                querySb.append(" AND (eventType IS NULL OR eventType=1)");
            }
        }

        querySb.append(" AND featured=" + Toolbox.boolToInt(featured));
        if ( genreId != GeneralConstants.ALL_TYPES_ID ) {
            querySb.append(" AND idGenre=" + genreId);
        }

        if ( channels != null && channels.length > 0) {
            querySb.append(" AND (0");
            for ( long chId : channels ) {
                querySb.append(" OR idChannel=" + chId);
            }
            querySb.append(")");
        }

        if ( dayDates != null && dayDates.length > 0) {
            querySb.append(" AND (0");
            for ( long date : dayDates ) {
                querySb.append(" OR " + "(init>=" + date +
                                        " AND init<" + (date + DAY_IN_MS) + ")");
            }
            querySb.append(")");
        }

        String select = querySb.toString();

        return query(null, select, null, null, null, null);
    }


    /**
     * Fills the caller's Date objects in place with the first and last start of the catch-up
     * events. A result of 0 or less leaves that Date unchanged.
     */
    public void getCatchupMaxMinDates(Date minDate, Date maxDate) {
        // The minimum and maximum are fetched by two separate queries that share the catchupURL
        // filter.
        long res = querySqlFunctionResult("MIN(init)", "catchupURL NOT NULL");
        if (res > 0) {
            minDate.setTime(res);
            Log.d(TAG, "Returning min date: " + minDate);
        }

        res = querySqlFunctionResult("MAX(init)", "catchupURL NOT NULL");
        if (res > 0) {
            maxDate.setTime(res);
            Log.d(TAG, "Returning max date: " + maxDate);
        }
    }
}
