/*
 * Schema of the VodCategory child table, which holds one id_category per row, plus an index on
 * parentContentId for lookups by parent.
 */
package es.elralor.android.clicblue.database.table;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import es.elralor.android.clicblue.database.DbTableProvider;

/**
 * VOD child rows, linked to Vod.id_content by parentContentId. Created, upgraded, filled and
 * cleared by VodTable.
 */
public class VodCategoryTable extends DbTableProvider {

    private static final String[][] INDICES_COLUMNS = {
            new String[] { "vodCategoryParentIndex", "parentContentId" }
    };

    static public void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE VodCategory("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "parentContentId INTEGER DEFAULT NULL,"
                + "id_category INTEGER DEFAULT NULL"
                + ")"
        );
        // The index name and column come from INDICES_COLUMNS, so creating and dropping stay in
        // step.
        createIndicesDb(db, "VodCategory", INDICES_COLUMNS);
    }

    /**
     * This drops and recreates the table for any version change, so the old category links are
     * discarded instead of migrated.
     */
    static public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropIndicesDb(db, "VodCategory", INDICES_COLUMNS);
        dropTableIfExists(db, "VodCategory");
        createTable(db);
    }


    public VodCategoryTable(Context ctx) {
        super(ctx, "VodCategory");
    }
}
