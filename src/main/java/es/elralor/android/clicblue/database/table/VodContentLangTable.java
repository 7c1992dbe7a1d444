/*
 * Schema of the VodContentLang child table, where each row pairs an iso_language with a path for
 * one parent, indexed on parentContentId.
 */
package es.elralor.android.clicblue.database.table;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import es.elralor.android.clicblue.database.DbTableProvider;

/**
 * VOD child rows, linked to Vod.id_content by parentContentId. Created, upgraded, filled and
 * cleared by VodTable.
 */
public class VodContentLangTable extends DbTableProvider {

    private static final String[][] INDICES_COLUMNS = {
            new String[] { "vodContentLangParentIndex", "parentContentId" }
    };

    static public void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE VodContentLang("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "parentContentId INTEGER DEFAULT NULL,"
                + "iso_language TEXT DEFAULT NULL,"
                + "path TEXT DEFAULT NULL"
                + ")"
        );
        // The index is created from the same INDICES_COLUMNS array that upgradeTable drops, so
        // both name the same index.
        createIndicesDb(db, "VodContentLang", INDICES_COLUMNS);
    }

    /**
     * Any version change drops the indices first and then the table, and builds both afresh, so
     * all language rows are gone until they are refilled.
     */
    static public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropIndicesDb(db, "VodContentLang", INDICES_COLUMNS);
        dropTableIfExists(db, "VodContentLang");
        createTable(db);
    }


    public VodContentLangTable(Context ctx) {
        super(ctx, "VodContentLang");
    }
}
