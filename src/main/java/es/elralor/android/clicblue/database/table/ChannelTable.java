/*
 * Stores TV channel rows in the SQLite table Channel and reads them back as ChannelDbjo objects or
 * CursorLoaders, using the query and update helpers inherited from DbTableProvider. The static
 * createTable and upgradeTable methods build the schema and its indices. Instance methods select
 * rows by the channel's own id column, not by the _id key. queryById keeps a static cache that
 * every instance shares, and clearCache empties it. Other methods list logo URLs, record
 * downloaded logo paths, step through channels with channelType 1 in channelNumber order, and find
 * the largest catchupHours.
 */
package es.elralor.android.clicblue.database.table;

import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import es.elralor.android.clicblue.database.DbTableProvider;
import es.elralor.android.clicblue.database.IDbTable;
import es.elralor.android.clicblue.database.dbjo.ChannelDbjo;
import es.elralor.android.clicblue.database.util.DbjoCache;

import java.util.HashMap;
import java.util.Map;

public class ChannelTable extends DbTableProvider implements IDbTable<ChannelDbjo> {
    private static final String TAG = ChannelTable.class.getSimpleName();

    /**
     * Sort clause that returns channels by channelNumber, lowest first; in SQLite ascending order,
     * rows with a NULL channelNumber come first.
     */
    private static final String ORDER_CHANNEL_DIAL = "channelNumber ASC";

    /**
     * Each entry is a name followed by column names, passed to both createIndicesDb and
     * dropIndicesDb so that creation and upgrade handle the same set.
     */
    private static final String[][] INDICES_COLUMNS = {
            new String[] { "channelIdIndex", "id" },
            new String[] { "channelTypeIndex", "channelType" }
    };

    /**
     * Every column except _id defaults to NULL, so a partial insert leaves the rest NULL. The id
     * column is not declared unique, which is why queryById has to handle several matching rows.
     */
    static public void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Channel("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id INTEGER DEFAULT NULL,"
                + "channelType INTEGER DEFAULT NULL,"
                + "recommended INTEGER DEFAULT NULL,"
                + "serviceType TEXT DEFAULT NULL,"
                + "streamType TEXT DEFAULT NULL,"
                + "channelNumber INTEGER DEFAULT NULL,"
                + "catchupHours INTEGER DEFAULT NULL,"
                + "idGenre INTEGER DEFAULT NULL,"
                + "idSubgenre INTEGER DEFAULT NULL,"
                + "idParental INTEGER DEFAULT NULL,"
                + "logo TEXT DEFAULT NULL,"
                + "url TEXT DEFAULT NULL,"
                + "infoUrl TEXT DEFAULT NULL,"
                + "channelName TEXT DEFAULT NULL,"
                + "channelDesc TEXT DEFAULT NULL,"
                + "logoFilePath TEXT DEFAULT NULL,"
                + "npvr INTEGER DEFAULT NULL"
                + ")"
        );
        createIndicesDb(db, "Channel", INDICES_COLUMNS);
    }

    /**
     * Whatever the two versions are, the upgrade drops the indices and the table and recreates
     * them empty, so every stored channel is discarded.
     */
    static public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropIndicesDb(db, "Channel", INDICES_COLUMNS);
        dropTableIfExists(db, "Channel");
        createTable(db);
    }


    //--------------------------------------------------------------------------
    // Cache reference for queryById()
    //--------------------------------------------------------------------------
    static private DbjoCache<ChannelDbjo> sIdCache = new DbjoCache<>();

    /**
     * queryById answers from this cache without touching the database, so after rows change it
     * keeps returning the old objects until this runs; clearing it affects every instance.
     */
    static public void clearCache() {
        if ( sIdCache != null ) {
            sIdCache.clear();
        }
    }


    public ChannelTable(Context ctx) {
        super(ctx, "Channel");
    }


    //--------------------------------------------------------------------------
    // Overridden methods
    //--------------------------------------------------------------------------
    @Override
    public void insert(ChannelDbjo item)  {
        super.insert(item);
    }


    //--------------------------------------------------------------------------
    // IDB TABLE
    //--------------------------------------------------------------------------
    @Override
    public ChannelDbjo getFromCursor(Cursor c) {
        return new ChannelDbjo(c);
    }

    /**
     * Looks in the static cache first and queries the database only on a miss. When a miss finds
     * rows, a copy of the first row is cached under id, so the object handed to this caller is
     * separate from the cached one. Returns null when no row has this id; when several do, the
     * first row wins and an error is logged.
     */
    public ChannelDbjo queryById(final long id) {
        ChannelDbjo res = null;

        // Try to get the value from the cache
        res = sIdCache != null ? sIdCache.getDbjo(id) : null;

        // If not found in the cache, do query
        if ( res == null ) {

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
                sIdCache.putDbjo(id, (new ChannelDbjo()).copy(res));
                if ( c.getCount() > 1 ) {
                    Log.e(TAG, "Found more than 1 item with ID: " + id + ". Count: " + c.getCount());
                }
                // The row is read into own values, as a cache hit returns it, and the cursor closed
                res.detachFromCursor();
                c.close();
            }
        }

        return res;
    }


    /**
     * Sets logoFilePath on each row whose id equals channelId and returns the count from update,
     * which is 0 when no row matches.
     */
    public int insertLogoFile(long channelId, String logoFilePath) {

        ContentValues vals = new ContentValues();
        vals.put("logoFilePath", logoFilePath);

        String select = "id=" + channelId;

        return update(vals, select, null);
    }

    /**
     * Maps channel id to logo URL and skips rows whose logo is NULL. If two rows share an id, the
     * row read later overwrites the earlier one. A null cursor yields an empty map.
     */
    public Map<Long,String> queryLogosUrls() {
        Map<Long,String> res = new HashMap<>();

        String[] projection = { "id", "logo" };
        String select = "logo NOT NULL";
        Cursor c = query(projection, select, null, null, null, null);

        if ( c != null ) {
            int colId     = c.getColumnIndex("id");
            int colLogoId = c.getColumnIndex("logo");
            while ( c.moveToNext() ) {
                res.put(Long.valueOf(c.getLong(colId)), c.getString(colLogoId));
            }
            c.close();
        }
        else {
            Log.e(TAG, "ERROR: null cursor in queryLogosUrls");
        }

        return res;
    }

    public void deleteAllLogos() {
        ContentValues vals = new ContentValues();
        // The cast selects the byte[] overload of ContentValues.put, because a bare null would be
        // ambiguous. With a null selection the update covers every row and clears all stored logo
        // paths.
        vals.put("logoFilePath", (byte[])null);
        update(vals, null, null);
    }


    /**
     * recommended is matched as 1 or 0, so rows with a NULL recommended never match either way. A
     * null isRecommended matches every row.
     */
    public CursorLoader clQueryByType(int channelType, Boolean isRecommended) {
        String select = "channelType=" + channelType +
                        (isRecommended == null ? "" : " AND recommended==" + (isRecommended ? "1" : "0"));
        return clQueryBy(select, ORDER_CHANNEL_DIAL);
    }

    /**
     * Same as clQueryByType with the type test negated; rows whose channelType is NULL fail the !=
     * comparison in SQL and are left out.
     */
    public CursorLoader clQueryByNotType(int channelType, Boolean isRecommended) {
        String select = "channelType!=" + channelType +
                        (isRecommended == null ? "" : " AND recommended==" + (isRecommended ? "1" : "0"));
        return clQueryBy(select, ORDER_CHANNEL_DIAL);
    }


    /**
     * Returns the id of the channel positionOffset places away from channelId, among rows with
     * channelType 1 in channelNumber order. Returns -1 when channelId is not among them or the
     * cursor is null. If the relative move leaves the list, the result jumps to the first row for
     * a positive offset and to the last row otherwise. With ids 5, 8, 9: from 8, offset 1 gives 9;
     * from 9, offset 1 gives 5; from 5, offset -1 gives 9; from 8, offset 2 also gives 5.
     */
    public long queryLiveChannelIdByIdAndOffset(long channelId, int positionOffset) {
        long res = -1;

        String select = "channelType=1";
        Cursor c = query(new String[] { "id" }, select, null, null, null, ORDER_CHANNEL_DIAL);
        if ( c != null ) {
            try {
                int colId = c.getColumnIndex("id");

                // Move cursor to current channel
                boolean channelSelected = false;
                while ( c.moveToNext()) {
                    if ( c.getLong(colId) == channelId ) {
                        channelSelected = true;
                        break;
                    }
                }

                // If current channel ID found, get ID of its next/previous element
                if ( channelSelected ) {
                    if ( c.move(positionOffset) ) {
                        res = c.getLong(colId);

                    } else {
                        if (positionOffset > 0) {
                            c.moveToFirst();
                            res = c.getLong(colId);
                            Log.d(TAG, "Channel upper list limit found, returning the first: " + res + " (offset: " + positionOffset + ")");
                        } else {
                            c.moveToLast();
                            res = c.getLong(colId);
                            Log.d(TAG, "Channel lower list limit found, returning the last: " + res + " (offset: " + positionOffset + ")");
                        }
                    }
                }
            } finally {
                c.close();
            }
        }
        else {
            Log.e(TAG, "ERROR: null cursor in queryLiveChannelIdByIdAndOffset");
        }

        return res;
    }


    /**
     * Scans every row and keeps the largest catchupHours, starting from 0, so an empty table or a
     * null cursor yields 0.
     */
    public int getMaxCatchup() {

        int res = 0;

        Cursor c = queryAll();
        if ( c != null ) {
            try {
                if ( c.moveToFirst() ) {
                    do {
                        int catchupHours = c.getInt(c.getColumnIndex("catchupHours"));
                        if (catchupHours > res) {
                            res = catchupHours;
                        }
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }

        return res;
    }

}
