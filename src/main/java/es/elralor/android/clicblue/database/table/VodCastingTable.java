/*
 * Schema of the VodCasting child table, with a name per row and an index on parentContentId so the
 * rows of one parent are found without a full scan.
 */
package es.elralor.android.clicblue.database.table;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import es.elralor.android.clicblue.database.DbTableProvider;

/**
 * VOD child rows, linked to Vod.id_content by parentContentId. Created, upgraded, filled and
 * cleared by VodTable.
 */
public class VodCastingTable extends DbTableProvider {

    private static final String[][] INDICES_COLUMNS = {
            new String[] { "vodCastingParentIndex", "parentContentId" }
    };

    static public void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE VodCasting("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "parentContentId INTEGER DEFAULT NULL,"
                + "name TEXT DEFAULT NULL"
                + ")"
        );
        // The index is created right after the table, since the index needs the table to exist.
        createIndicesDb(db, "VodCasting", INDICES_COLUMNS);
    }

    /**
     * The versions are ignored: the indices and table are dropped and recreated, so every casting
     * row is lost and must be filled again.
     */
    static public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropIndicesDb(db, "VodCasting", INDICES_COLUMNS);
        dropTableIfExists(db, "VodCasting");
        createTable(db);
    }


    public VodCastingTable(Context ctx) {
        super(ctx, "VodCasting");
    }
}
