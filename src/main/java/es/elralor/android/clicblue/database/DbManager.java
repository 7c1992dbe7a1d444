/*
 * Opens and versions the app's SQLite database and hands out one access object per table. Creation
 * and upgrade call every table class in the same fixed order, and on upgrade each class gets both
 * versions and migrates itself. onUpgrade also raises a flag that the content provider reads right
 * after opening, to decide whether to reopen at a higher version. Each static getter builds a
 * fresh table object bound to the application context.
 */
package es.elralor.android.clicblue.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import es.elralor.android.clicblue.database.table.BannerSpotTable;
import es.elralor.android.clicblue.database.table.CategoryTable;
import es.elralor.android.clicblue.database.table.ChannelTable;
import es.elralor.android.clicblue.database.table.CouponRetailerTable;
import es.elralor.android.clicblue.database.table.CouponSectorTable;
import es.elralor.android.clicblue.database.table.CouponTable;
import es.elralor.android.clicblue.database.table.EventTable;
import es.elralor.android.clicblue.database.table.GenreTable;
import es.elralor.android.clicblue.database.table.SchedSpotTable;
import es.elralor.android.clicblue.database.table.SpecialMultitable;
import es.elralor.android.clicblue.database.table.TimeSlotTable;
import es.elralor.android.clicblue.database.table.VodTable;

public class DbManager extends GenericSqliteDbManager
{
	/**
	 * This is the version the one-argument constructor requests; the content provider may instead
	 * ask for one above the version it finds stored.
	 */
	private static final int DB_VERSION = 55;
	private static final String DB_NAME = "ClicBlue.sqlite";
	
	/**
	 * This flag is set only in onUpgrade and never reset, so it tells whether opening this
	 * instance went through an upgrade.
	 */
	private boolean mIsUpgraded = false;
	
	public DbManager(Context context, int newDbVersion)
	{
		// Only the application context is passed on, whatever Context the caller hands in.
		super(context.getApplicationContext(), DB_NAME, newDbVersion);
	}
	
	public DbManager(Context context)
	{
		this(context, DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// A new table class needs a createTable call here and an upgradeTable call in onUpgrade;
		// otherwise fresh installs and upgraded installs end up with different schemas.
		ChannelTable.createTable(db);
		EventTable.createTable(db);
		GenreTable.createTable(db);
		SchedSpotTable.createTable(db);
		BannerSpotTable.createTable(db);
		CouponTable.createTable(db);
		CouponSectorTable.createTable(db);
		VodTable.createTable(db);
		CouponRetailerTable.createTable(db);
		CategoryTable.createTable(db);
		TimeSlotTable.createTable(db);
		
		Log.d(TAG, "Database tables created");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Each table decides from oldVersion and newVersion what to change, and the tables run in
		// the same order as in onCreate.
		ChannelTable.upgradeTable(db, oldVersion, newVersion);
		EventTable.upgradeTable(db, oldVersion, newVersion);
		GenreTable.upgradeTable(db, oldVersion, newVersion);
		SchedSpotTable.upgradeTable(db, oldVersion, newVersion);
		BannerSpotTable.upgradeTable(db, oldVersion, newVersion);
		CouponTable.upgradeTable(db, oldVersion, newVersion);
		CouponSectorTable.upgradeTable(db, oldVersion, newVersion);
		VodTable.upgradeTable(db, oldVersion, newVersion);
		CouponRetailerTable.upgradeTable(db, oldVersion, newVersion);
		CategoryTable.upgradeTable(db, oldVersion, newVersion);
		TimeSlotTable.upgradeTable(db, oldVersion, newVersion);
		
		// DbContentProvider reads this through isUpgraded right after getDb to decide whether to
		// force a reopen.
		mIsUpgraded = true;
		
		Log.d(TAG, "Database up/downgraded from version " + oldVersion + " to " + newVersion);
	}
	
	public boolean isUpgraded()
	{
		return mIsUpgraded;
	}
	
	/**
	 * Each getter builds a new object on every call. The application context it passes lives as
	 * long as the process, so a weak reference to it does not clear while the app runs.
	 */
	public static ChannelTable getChannelTable(Context ctx)
	{
		return new ChannelTable(ctx.getApplicationContext());
	}
	
	public static EventTable getEventTable(Context ctx)
	{
		return new EventTable(ctx.getApplicationContext());
	}
	
	public static GenreTable getGenreTable(Context ctx)
	{
		return new GenreTable(ctx.getApplicationContext());
	}
	
	public static SpecialMultitable getSpecialMultitable(Context ctx)
	{
		return new SpecialMultitable(ctx.getApplicationContext());
	}
	
	public static SchedSpotTable getSchedSpotTable(Context ctx)
	{
		return new SchedSpotTable(ctx.getApplicationContext());
	}
	
	public static BannerSpotTable getBannerSpotTable(Context ctx)
	{
		return new BannerSpotTable(ctx.getApplicationContext());
	}
	
	public static CouponTable getCouponTable(Context ctx)
	{
		return new CouponTable(ctx.getApplicationContext());
	}
	
	public static CouponSectorTable getCouponSectorTable(Context ctx)
	{
		return new CouponSectorTable(ctx.getApplicationContext());
	}
	
	public static VodTable getVodTable(Context ctx)
	{
		return new VodTable(ctx.getApplicationContext());
	}
	
	public static CouponRetailerTable getCouponRetailerTable(Context ctx)
	{
		return new CouponRetailerTable(ctx.getApplicationContext());
	}
	
	public static CategoryTable getCategoryTable(Context ctx)
	{
		return new CategoryTable(ctx.getApplicationContext());
	}

	public static TimeSlotTable getTimeSlotTable(Context ctx)
	{
		return new TimeSlotTable(ctx.getApplicationContext());
	}
}
