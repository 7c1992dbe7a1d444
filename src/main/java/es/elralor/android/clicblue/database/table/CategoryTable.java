/*
 * Defines the Category table, an id-and-name catalogue indexed on id_category, and reads its rows
 * as CategoryDbjo objects. Schema setup is static, and instances are bound to the table name
 * through DbTableProvider.
 */
package es.elralor.android.clicblue.database.table;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import es.elralor.android.clicblue.database.DbTableProvider;
import es.elralor.android.clicblue.database.IDbTable;
import es.elralor.android.clicblue.database.dbjo.CategoryDbjo;

/**
 * VOD category catalogue.
 */
public class CategoryTable extends DbTableProvider implements IDbTable<CategoryDbjo> {

    private static final String[][] INDICES_COLUMNS = {
            new String[] { "categoryIdIndex", "id_category" }
    };

    static public void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Category("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id_category INTEGER DEFAULT NULL,"
                + "ds_category TEXT DEFAULT NULL"
                + ")"
        );
        createIndicesDb(db, "Category", INDICES_COLUMNS);
    }

    /**
     * Any version change recreates the table empty; the version numbers are not looked at.
     */
    static public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropIndicesDb(db, "Category", INDICES_COLUMNS);
        dropTableIfExists(db, "Category");
        createTable(db);
    }


    public CategoryTable(Context ctx) {
        super(ctx, "Category");
    }


    @Override
    public void insert(CategoryDbjo item) {
        super.insert(item);
    }

    @Override
    public CategoryDbjo getFromCursor(Cursor c) {
        return new CategoryDbjo(c);
    }

    /**
     * Returns the first row with this id, read from its cursor (the caller closes it), or null.
     */
    public CategoryDbjo queryById(long id) {
        // The id is bound as a string argument: 12 becomes id_category=? with {"12"}. A null
        // cursor from queryFirst gives null here.
        Cursor c = queryFirst("id_category=?", new String[] { Long.toString(id) });
        return (c != null) ? getFromCursor(c) : null;
    }
}
