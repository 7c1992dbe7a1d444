/*
 * Schema of the VodItem child table, which holds one id_item per row, indexed on parentContentId
 * so the items of one parent can be looked up.
 */
package es.elralor.android.clicblue.database.table;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import es.elralor.android.clicblue.database.DbTableProvider;

/**
 * VOD child rows, linked to Vod.id_content by parentContentId. Created, upgraded, filled and
 * cleared by VodTable.
 */
public class VodItemTable extends DbTableProvider {

    private static final String[][] INDICES_COLUMNS = {
            new String[] { "vodItemParentIndex", "parentContentId" }
    };

    static public void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE VodItem("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "parentContentId INTEGER DEFAULT NULL,"
                + "id_item INTEGER DEFAULT NULL"
                + ")"
        );
        // The index is built from INDICES_COLUMNS after the table exists, and the same entry is
        // dropped on upgrade.
        createIndicesDb(db, "VodItem", INDICES_COLUMNS);
    }

    /**
     * Upgrading always discards the stored item links: indices, then the table, are dropped and
     * recreated without regard to the versions.
     */
    static public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropIndicesDb(db, "VodItem", INDICES_COLUMNS);
        dropTableIfExists(db, "VodItem");
        createTable(db);
    }


    public VodItemTable(Context ctx) {
        super(ctx, "VodItem");
    }
}
