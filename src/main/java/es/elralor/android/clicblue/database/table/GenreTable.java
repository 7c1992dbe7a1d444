/*
 * Defines the Genre table, indexed on id_genre, and reads its rows as GenreDbjo objects, which
 * read the cursor's current row on each getter call. Besides the single lookup, it can fetch many
 * genres at once with a parameterised IN list.
 */
package es.elralor.android.clicblue.database.table;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import es.elralor.android.clicblue.database.DbTableProvider;
import es.elralor.android.clicblue.database.IDbTable;
import es.elralor.android.clicblue.database.dbjo.GenreDbjo;

/**
 * Genre catalogue.
 */
public class GenreTable extends DbTableProvider implements IDbTable<GenreDbjo> {

    private static final String[][] INDICES_COLUMNS = {
            new String[] { "genreIdIndex", "id_genre" }
    };

    static public void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Genre("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id_genre INTEGER DEFAULT NULL,"
                + "ds_genre TEXT DEFAULT NULL"
                + ")"
        );
        createIndicesDb(db, "Genre", INDICES_COLUMNS);
    }

    /**
     * The versions are ignored, and the table comes back empty.
     */
    static public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropIndicesDb(db, "Genre", INDICES_COLUMNS);
        dropTableIfExists(db, "Genre");
        createTable(db);
    }


    public GenreTable(Context ctx) {
        super(ctx, "Genre");
    }


    @Override
    public void insert(GenreDbjo item) {
        super.insert(item);
    }

    @Override
    public GenreDbjo getFromCursor(Cursor c) {
        return new GenreDbjo(c);
    }

    /**
     * Returns the first row with this id, read from its cursor (the caller closes it), or null.
     */
    public GenreDbjo queryById(long id) {
        // A GenreDbjo built here reads the cursor live, so it is valid only while that cursor
        // stays open and positioned on the row.
        Cursor c = queryFirst("id_genre=?", new String[] { Long.toString(id) });
        return (c != null) ? getFromCursor(c) : null;
    }

    /**
     * The genres with the given ids. An empty array gives no rows.
     */
    public Cursor queryByIds(long[] ids) {
        // One placeholder per id keeps the values out of the SQL: {3, 7} gives id_genre IN (?,?)
        // with {"3", "7"}. A null array fails on ids.length.
        StringBuilder select = new StringBuilder("id_genre IN (");
        String[] args = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            select.append((i > 0) ? ",?" : "?");
            args[i] = Long.toString(ids[i]);
        }
        select.append(")");
        return query(null, select.toString(), args, null, null, null);
    }
}
