/*
 * Defines the CouponRetailer table, holding each retailer's name and coordinates keyed by the
 * coupon it belongs to, with an index on id_coupon. It does not implement IDbTable, so it has no
 * typed insert or cursor mapping of its own, and its rows are read as raw cursors.
 */
package es.elralor.android.clicblue.database.table;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import es.elralor.android.clicblue.database.DbTableProvider;

/**
 * Retailers where the coupons can be exchanged. Created and upgraded by DbManager, filled and
 * cleared by CouponTable.
 */
public class CouponRetailerTable extends DbTableProvider {

    private static final String[][] INDICES_COLUMNS = {
            new String[] { "couponRetailerCouponIndex", "id_coupon" }
    };

    static public void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE CouponRetailer("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id_coupon INTEGER DEFAULT NULL,"
                + "ds_nombre TEXT DEFAULT NULL,"
                + "lat REAL DEFAULT NULL,"
                + "lon REAL DEFAULT NULL"
                + ")"
        );
        createIndicesDb(db, "CouponRetailer", INDICES_COLUMNS);
    }

    /**
     * Ignores the version numbers and rebuilds the table empty.
     */
    static public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropIndicesDb(db, "CouponRetailer", INDICES_COLUMNS);
        dropTableIfExists(db, "CouponRetailer");
        createTable(db);
    }


    public CouponRetailerTable(Context ctx) {
        super(ctx, "CouponRetailer");
    }


    /**
     * The retailers of a coupon. The caller closes the cursor.
     */
    public Cursor queryByCouponId(Long couponId) {
        // couponId must not be null, since toString is called on it. The id is bound as an
        // argument rather than written into the SQL.
        return query(null, "id_coupon=?", new String[] { couponId.toString() }, null, null, null);
    }
}
