/*
 * Opens the stats SQLite database and builds its three tables: channel viewings, event viewings
 * and ad spot impressions. Creation and upgrade handle the tables in the same order. The static
 * getters return a new table provider, built on the application context, for each kind of stat or
 * for a given stat object.
 */
package es.elralor.android.clicblue.stats.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import es.elralor.android.clicblue.GeneralConstants;
import es.elralor.android.clicblue.database.DbTableProvider;
import es.elralor.android.clicblue.database.GenericSqliteDbManager;
import es.elralor.android.clicblue.database.dbjo.BaseDbjo;

/**
 * Opens ClicBlueStats.sqlite, where the audience stats wait until they are sent, and gives the
 * table of each kind of stat.
 */
public class StatsDbManager extends GenericSqliteDbManager
{
	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "ClicBlueStats.sqlite";

	/** Base URI of StatsDbContentProvider */
	static final Uri BASE_URI = Uri.parse("content://" + GeneralConstants.AUTHORITY_STATS);

	public StatsDbManager(Context context)
	{
		// Using the application context keeps the manager from holding on to an activity that was
		// passed in.
		super(context.getApplicationContext(), DB_NAME, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		StatChannelTable.createTable(db);
		StatEventTable.createTable(db);
		StatBannerTable.createTable(db);
		Log.d(TAG, "Stats tables created");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Every table is dropped and recreated whatever the versions are, so a downgrade works
		// too, and any stats not yet sent are lost.
		StatChannelTable.upgradeTable(db, oldVersion, newVersion);
		StatEventTable.upgradeTable(db, oldVersion, newVersion);
		StatBannerTable.upgradeTable(db, oldVersion, newVersion);
		Log.d(TAG, "Stats database up/downgraded from version " + oldVersion + " to " + newVersion);
	}

	/**
	 * The table that stores stats of the class of the given one, or null for any other object.
	 */
	public static DbTableProvider getStatTable(Context ctx, BaseDbjo stat)
	{
		// Stays null for any other BaseDbjo. The three stat classes are unrelated siblings, so the
		// order of the checks does not matter.
		DbTableProvider res = null;
		if (stat instanceof StatChannelDbjo)
		{
			res = getStatChannelTable(ctx);
		}
		else if (stat instanceof StatEventDbjo)
		{
			res = getStatEventTable(ctx);
		}
		else if (stat instanceof StatBannerDbjo)
		{
			res = getStatBannerTable(ctx);
		}
		return res;
	}

	public static StatChannelTable getStatChannelTable(Context ctx)
	{
		return new StatChannelTable(ctx.getApplicationContext());
	}

	public static StatEventTable getStatEventTable(Context ctx)
	{
		return new StatEventTable(ctx.getApplicationContext());
	}

	public static StatBannerTable getStatBannerTable(Context ctx)
	{
		return new StatBannerTable(ctx.getApplicationContext());
	}
}
