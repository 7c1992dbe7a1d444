/*
 * Stores coupons in the Coupon table and keeps their retailers in a CouponRetailerTable that this
 * class owns. insert writes a coupon's retailers before the coupon itself, and deleteAll clears
 * the retailer table before the coupon table. Reads come back as CouponDbjo objects, or as a
 * CursorLoader filtered by sector and featured flag. Schema setup is static and recreates the
 * table empty on any upgrade.
 */
package es.elralor.android.clicblue.database.table;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import es.elralor.android.clicblue.GeneralConstants;
import es.elralor.android.clicblue.database.DbTableProvider;
import es.elralor.android.clicblue.database.IDbTable;
import es.elralor.android.clicblue.database.dbjo.CouponDbjo;
import es.elralor.android.clicblue.database.dbjo.CouponRetailerDbjo;

import java.util.List;

/**
 * Coupons, each stored with its retailers (CouponRetailerTable).
 */
public class CouponTable extends DbTableProvider implements IDbTable<CouponDbjo> {

    /**
     * Built in the constructor from the same Context; insert and deleteAll go through it.
     */
    private final CouponRetailerTable mRetailerTable;

    /**
     * The second index covers id_sector and featured together, matching the filters of
     * clQueryBySector.
     */
    private static final String[][] INDICES_COLUMNS = {
            new String[] { "couponIdIndex", "id_coupon" },
            new String[] { "couponSectorIndex", "id_sector", "featured" }
    };

    static public void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Coupon("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id_coupon INTEGER DEFAULT NULL,"
                + "id_sector INTEGER DEFAULT NULL,"
                + "id_campaign INTEGER DEFAULT NULL,"
                + "id_advertiser INTEGER DEFAULT NULL,"
                + "ds_campaign TEXT DEFAULT NULL,"
                + "ds_coupon TEXT DEFAULT NULL,"
                + "coupon_title TEXT DEFAULT NULL,"
                + "coupon_state TEXT DEFAULT NULL,"
                + "coupon_conditions TEXT DEFAULT NULL,"
                + "coupon_map TEXT DEFAULT NULL,"
                + "exp_date INTEGER DEFAULT NULL,"
                + "qr_data TEXT DEFAULT NULL,"
                + "featured INTEGER DEFAULT 0,"
                + "coupon_resource_url TEXT DEFAULT NULL,"
                + "qr_url TEXT DEFAULT NULL,"
                + "coupon_resource TEXT DEFAULT NULL,"
                + "qr TEXT DEFAULT NULL"
                + ")"
        );
        createIndicesDb(db, "Coupon", INDICES_COLUMNS);
    }

    static public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropIndicesDb(db, "Coupon", INDICES_COLUMNS);
        dropTableIfExists(db, "Coupon");
        createTable(db);
    }


    public CouponTable(Context ctx) {
        super(ctx, "Coupon");
        mRetailerTable = new CouponRetailerTable(ctx);
    }


    @Override
    public void insert(CouponDbjo item) {
        List<CouponRetailerDbjo> retailers = item.getRetailers();
        // getRetailers must not return null. An empty list skips bulkInsert, which receives the
        // retailers as an Object array.
        if (!retailers.isEmpty()) {
            mRetailerTable.bulkInsert(retailers.toArray());
        }
        super.insert(item);
    }

    @Override
    public CouponDbjo getFromCursor(Cursor c) {
        return new CouponDbjo(c);
    }

    /**
     * Deletes the retailers too.
     */
    @Override
    public void deleteAll() {
        // Empties the whole retailer table, not only the rows linked to stored coupons, before
        // clearing the coupons.
        mRetailerTable.deleteAll();
        super.deleteAll();
    }

    /**
     * Returns the first row with this id, read from its cursor (the caller closes it), or null.
     */
    public CouponDbjo queryById(long id) {
        Cursor c = queryFirst("id_coupon=?", new String[] { Long.toString(id) });
        return (c != null) ? getFromCursor(c) : null;
    }

    /**
     * Coupons of a sector (-1 for all sectors), only the featured ones if asked.
     */
    public CursorLoader clQueryBySector(long sectorId, boolean featured) {
        // "1" is an always-true condition, so the sector filter can be appended with AND in both
        // cases.
        String where = featured ? "featured!=0" : "1";
        if (sectorId == GeneralConstants.ALL_TYPES_ID) {
            return clQueryBy(where, null, null);
        }
        // For example, sector 5 with featured true gives featured!=0 AND id_sector=? with {"5"};
        // with featured false it gives 1 AND id_sector=?.
        return clQueryBy(where + " AND id_sector=?", new String[] { Long.toString(sectorId) }, null);
    }
}
