/*
 * Creates the StatBanner table and gives access to it through the stats content provider. Each row
 * holds a spot id, a channel id and the view time in epoch milliseconds.
 */
package es.elralor.android.clicblue.stats.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import es.elralor.android.clicblue.database.DbTableProvider;

/** Impressions of ad spots */
public class StatBannerTable extends DbTableProvider
{
	static public void createTable(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE StatBanner("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "id_spot INTEGER DEFAULT NULL,"
				+ "id_channel INTEGER DEFAULT NULL,"
				+ "viewDate INTEGER DEFAULT NULL"
				+ ")");
	}

	static public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Any version change drops the table, discarding impressions not yet sent, and then
		// recreates it empty.
		dropTableIfExists(db, "StatBanner");
		createTable(db);
	}

	public StatBannerTable(Context ctx)
	{
		super(ctx, StatsDbManager.BASE_URI, "StatBanner");
	}
}
