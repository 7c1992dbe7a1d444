/*
 * Schema of the VodFare child table, where each row holds an id_fare and a REAL price for one
 * parent, indexed on parentContentId.
 */
package es.elralor.android.clicblue.database.table;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import es.elralor.android.clicblue.database.DbTableProvider;

/**
 * VOD child rows, linked to Vod.id_content by parentContentId. Created, upgraded, filled and
 * cleared by VodTable.
 */
public class VodFareTable extends DbTableProvider {

    private static final String[][] INDICES_COLUMNS = {
            new String[] { "vodFareParentIndex", "parentContentId" }
    };

    static public void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE VodFare("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "parentContentId INTEGER DEFAULT NULL,"
                + "id_fare INTEGER DEFAULT NULL,"
                + "price REAL DEFAULT NULL"
                + ")"
        );
        // This index is the one dropped by upgradeTable through the same array, so a renamed entry
        // changes both.
        createIndicesDb(db, "VodFare", INDICES_COLUMNS);
    }

    /**
     * The old and new versions play no part here: the fare rows are dropped with the table and the
     * table is created empty again.
     */
    static public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropIndicesDb(db, "VodFare", INDICES_COLUMNS);
        dropTableIfExists(db, "VodFare");
        createTable(db);
    }


    public VodFareTable(Context ctx) {
        super(ctx, "VodFare");
    }
}
