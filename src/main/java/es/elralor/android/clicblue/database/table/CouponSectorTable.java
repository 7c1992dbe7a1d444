/*
 * Defines the CouponSector table, a catalogue keyed by id_activity with its description, and reads
 * its rows as CouponSectorDbjo objects. Table setup is static and takes the database; instances
 * are bound to the table name through DbTableProvider.
 */
package es.elralor.android.clicblue.database.table;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import es.elralor.android.clicblue.database.DbTableProvider;
import es.elralor.android.clicblue.database.IDbTable;
import es.elralor.android.clicblue.database.dbjo.CouponSectorDbjo;

/**
 * Coupon sector catalogue.
 */
public class CouponSectorTable extends DbTableProvider implements IDbTable<CouponSectorDbjo> {

    /**
     * The index on id_activity serves queryById, which filters on that column.
     */
    private static final String[][] INDICES_COLUMNS = {
            new String[] { "couponSectorIdIndex", "id_activity" }
    };

    static public void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE CouponSector("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id_activity INTEGER DEFAULT NULL,"
                + "ds_activity TEXT DEFAULT NULL"
                + ")"
        );
        createIndicesDb(db, "CouponSector", INDICES_COLUMNS);
    }

    /**
     * Every upgrade drops the indices and the table and recreates them, so stored sectors are lost
     * whatever the versions are.
     */
    static public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropIndicesDb(db, "CouponSector", INDICES_COLUMNS);
        dropTableIfExists(db, "CouponSector");
        createTable(db);
    }


    public CouponSectorTable(Context ctx) {
        super(ctx, "CouponSector");
    }


    @Override
    public void insert(CouponSectorDbjo item) {
        super.insert(item);
    }

    @Override
    public CouponSectorDbjo getFromCursor(Cursor c) {
        return new CouponSectorDbjo(c);
    }

    /**
     * Returns the first row with this id, read from its cursor (the caller closes it), or null.
     */
    public CouponSectorDbjo queryById(long id) {
        // For example, id 4 queries id_activity=? with {"4"}. If queryFirst gives null, so does
        // this method.
        Cursor c = queryFirst("id_activity=?", new String[] { Long.toString(id) });
        return (c != null) ? getFromCursor(c) : null;
    }
}
