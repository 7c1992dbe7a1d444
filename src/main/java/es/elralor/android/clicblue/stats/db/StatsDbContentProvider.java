/*
 * Serves the stats tables by handing the generic SQLite provider the database that a new
 * StatsDbManager opens when the provider is created.
 */
package es.elralor.android.clicblue.stats.db;

import es.elralor.android.clicblue.database.GenericSqliteDbContentProvider;

/**
 * Provider of the stats tables, under GeneralConstants.AUTHORITY_STATS. Unlike the main database,
 * the stats are kept across app starts until they are sent.
 */
public class StatsDbContentProvider extends GenericSqliteDbContentProvider
{
	@Override
	public boolean onCreate()
	{
		setDatabase(new StatsDbManager(getContext()).getDb());
		return true;
	}
}
