/*
 * Defines the BannerSpot SQLite table and its indices, and gives typed access to its rows through
 * DbTableProvider. createTable and upgradeTable are static and take the open database, while an
 * instance is bound to the table name and turns cursors into BannerSpotDbjo objects. Any schema
 * upgrade drops and recreates the table, so stored spots are lost.
 */
package es.elralor.android.clicblue.database.table;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import es.elralor.android.clicblue.database.DbTableProvider;
import es.elralor.android.clicblue.database.IDbTable;
import es.elralor.android.clicblue.database.dbjo.BannerSpotDbjo;

/**
 * Ad spots with their details and local image, for the spots scheduled now (see SchedSpotTable).
 */
public class BannerSpotTable extends DbTableProvider implements IDbTable<BannerSpotDbjo> {

    /**
     * Each inner array starts with an index name, followed by its columns. The second index covers
     * lookups by spot type and channel together.
     */
    private static final String[][] INDICES_COLUMNS = {
            new String[] { "bannerSpotIdIndex", "id_spot" },
            new String[] { "bannerSpotTypeIndex", "spot_type", "id_channel" }
    };

    static public void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE BannerSpot("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id_spot INTEGER DEFAULT NULL,"
                + "id_channel INTEGER DEFAULT NULL,"
                + "spot_type TEXT DEFAULT NULL,"
                + "url TEXT DEFAULT NULL,"
                + "resource_url TEXT DEFAULT NULL,"
                + "resource TEXT DEFAULT NULL,"
                + "show_time INTEGER DEFAULT NULL,"
                + "skip INTEGER DEFAULT NULL,"
                + "w_percent INTEGER DEFAULT NULL,"
                + "h_percent INTEGER DEFAULT NULL,"
                + "x_percent INTEGER DEFAULT NULL,"
                + "y_percent INTEGER DEFAULT NULL,"
                + "opacity_percent INTEGER DEFAULT NULL"
                + ")"
        );
        // Indices are built only after the table exists, since they refer to its columns.
        createIndicesDb(db, "BannerSpot", INDICES_COLUMNS);
    }

    /**
     * oldVersion and newVersion are ignored. Every upgrade drops the indices and the table and
     * rebuilds them empty.
     */
    static public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropIndicesDb(db, "BannerSpot", INDICES_COLUMNS);
        dropTableIfExists(db, "BannerSpot");
        createTable(db);
    }


    public BannerSpotTable(Context ctx) {
        super(ctx, "BannerSpot");
    }


    @Override
    public void insert(BannerSpotDbjo item) {
        super.insert(item);
    }

    @Override
    public BannerSpotDbjo getFromCursor(Cursor c) {
        return new BannerSpotDbjo(c);
    }
}
