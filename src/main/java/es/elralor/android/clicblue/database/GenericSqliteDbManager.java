/*
 * Base for the app's SQLite helpers. Subclasses supply onCreate and onUpgrade, and getDb opens the
 * file on demand, which runs those callbacks when the stored version differs from the requested
 * one.
 */
package es.elralor.android.clicblue.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens a SQLite database file at a given version. A stored version above the requested one is
 * handled by onUpgrade too, since DbContentProvider raises the stored version on its starts.
 */
public abstract class GenericSqliteDbManager extends SQLiteOpenHelper
{
	protected final String TAG = getClass().getSimpleName();
	
	public GenericSqliteDbManager(Context context, String dbName, int version)
	{
		super(context, dbName, null, version);
	}
	
	/**
	 * Each call goes through getWritableDatabase, so the first call may create or migrate the
	 * file.
	 */
	public SQLiteDatabase getDb()
	{
		return getWritableDatabase();
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Without this override SQLiteOpenHelper throws on a downgrade. Because of it, a
		// subclass's onUpgrade must accept an oldVersion greater than newVersion.
		onUpgrade(db, oldVersion, newVersion);
	}
}
