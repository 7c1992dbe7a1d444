/*
 * Defines the TimeSlot table schema, with an index on id_slot, and reads its rows back as
 * TimeSlotDbjo objects through the shared table provider. The static methods work on a bare
 * SQLiteDatabase while it is being created or upgraded. Instances serve inserts and queries on the
 * table named in the constructor.
 */
package es.elralor.android.clicblue.database.table;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import es.elralor.android.clicblue.database.DbTableProvider;
import es.elralor.android.clicblue.database.IDbTable;
import es.elralor.android.clicblue.database.dbjo.TimeSlotDbjo;

/**
 * Time slot catalogue.
 */
public class TimeSlotTable extends DbTableProvider implements IDbTable<TimeSlotDbjo> {

    /**
     * Each entry pairs an index name with the column it covers. The same array is passed to both
     * create and drop, so both act on the same indices.
     */
    private static final String[][] INDICES_COLUMNS = {
            new String[] { "timeSlotIdIndex", "id_slot" }
    };

    static public void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE TimeSlot("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id_slot INTEGER DEFAULT NULL,"
                + "ds_slot TEXT DEFAULT NULL,"
                + "init_hour INTEGER DEFAULT NULL,"
                + "end_hour INTEGER DEFAULT NULL"
                + ")"
        );
        createIndicesDb(db, "TimeSlot", INDICES_COLUMNS);
    }

    /**
     * Rebuilds instead of migrating: the indices and the table are dropped and created again
     * whatever the two versions are, so every stored slot is lost.
     */
    static public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropIndicesDb(db, "TimeSlot", INDICES_COLUMNS);
        dropTableIfExists(db, "TimeSlot");
        createTable(db);
    }


    public TimeSlotTable(Context ctx) {
        super(ctx, "TimeSlot");
    }


    @Override
    public void insert(TimeSlotDbjo item) {
        super.insert(item);
    }

    @Override
    public TimeSlotDbjo getFromCursor(Cursor c) {
        // Wraps the cursor's current row; the caller decides whether to detach it before the
        // cursor moves or closes.
        return new TimeSlotDbjo(c);
    }
}
