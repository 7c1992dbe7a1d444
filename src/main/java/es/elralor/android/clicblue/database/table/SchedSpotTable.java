/*
 * Defines the SchedSpot table and reads its rows as SchedSpotDbjo objects, whose getters turn
 * fc_init and fc_end back into Date values. Schema setup is static, and any upgrade drops and
 * recreates the table empty.
 */
package es.elralor.android.clicblue.database.table;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import es.elralor.android.clicblue.database.DbTableProvider;
import es.elralor.android.clicblue.database.IDbTable;
import es.elralor.android.clicblue.database.dbjo.SchedSpotDbjo;

/**
 * Spot broadcast schedule: which spot goes on which channel and when (dates as epoch ms).
 */
public class SchedSpotTable extends DbTableProvider implements IDbTable<SchedSpotDbjo> {

    /**
     * One composite index over channel, spot type and the window bounds, in that order, suits
     * lookups that fix channel and type and then range over time.
     */
    private static final String[][] INDICES_COLUMNS = {
            new String[] { "schedSpotChannelIndex", "id_channel", "spot_type", "fc_init", "fc_end" }
    };

    static public void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE SchedSpot("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id_spot INTEGER DEFAULT NULL,"
                + "id_channel INTEGER DEFAULT NULL,"
                + "spot_type TEXT DEFAULT NULL,"
                + "fc_init INTEGER DEFAULT NULL,"
                + "fc_end INTEGER DEFAULT NULL"
                + ")"
        );
        createIndicesDb(db, "SchedSpot", INDICES_COLUMNS);
    }

    static public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropIndicesDb(db, "SchedSpot", INDICES_COLUMNS);
        dropTableIfExists(db, "SchedSpot");
        createTable(db);
    }


    public SchedSpotTable(Context ctx) {
        super(ctx, "SchedSpot");
    }


    @Override
    public void insert(SchedSpotDbjo item) {
        super.insert(item);
    }

    @Override
    public SchedSpotDbjo getFromCursor(Cursor c) {
        // The result reads this cursor's current row on each call, so the cursor must stay open
        // while the result is used.
        return new SchedSpotDbjo(c);
    }
}
