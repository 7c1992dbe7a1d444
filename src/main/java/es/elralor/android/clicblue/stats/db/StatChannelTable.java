/*
 * Creates the StatChannel table, one row per live channel viewing, holding the channel, the
 * subgenre, and the start and end in epoch milliseconds. It gives access to the table through the
 * stats content provider.
 */
package es.elralor.android.clicblue.stats.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import es.elralor.android.clicblue.database.DbTableProvider;

/** Viewings of live channels */
public class StatChannelTable extends DbTableProvider
{
	static public void createTable(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE StatChannel("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "id_channel INTEGER DEFAULT NULL,"
				+ "id_subgenre INTEGER DEFAULT NULL,"
				+ "viewStart INTEGER DEFAULT NULL,"
				+ "viewEnd INTEGER DEFAULT NULL"
				+ ")");
	}

	static public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// A version change drops the table, so pending viewings are lost, and then recreates it.
		dropTableIfExists(db, "StatChannel");
		createTable(db);
	}

	public StatChannelTable(Context ctx)
	{
		super(ctx, StatsDbManager.BASE_URI, "StatChannel");
	}
}
