/*
 * Gives client-side access to one table through the app's content provider. Each instance turns a
 * table name into a URI under the provider's base URI, then sends queries, inserts, updates,
 * deletes and loaders through the ContentResolver of a context it holds only weakly. Every call
 * first checks that the context is still there; if it is gone, the call logs and returns a neutral
 * value (null, -1 or 0). Static helpers build and drop indexes and tables directly on a
 * SQLiteDatabase, for use while creating or upgrading the schema.
 */
package es.elralor.android.clicblue.database;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import es.elralor.android.clicblue.database.dbjo.BaseDbjo;

import java.lang.ref.WeakReference;

/**
 * Class with common database functions
 *
 */
public abstract class DbTableProvider
{
	public static final String TAG = DbTableProvider.class.getSimpleName();
	
	protected static final String SQL_FUNCTION_COUNT = "COUNT(*)";
	protected static final String SQL_TABLE_COMMAND_DROP_PREFIX = "DROP TABLE IF EXISTS ";
	protected static final String SQL_INDEX_COMMAND_DROP_PREFIX = "DROP INDEX IF EXISTS ";
	protected static final String SQL_INDEX_COMMAND_CREATE_PREFIX = "CREATE INDEX ";
	protected static final String SQL_INDEX_COMMAND_ON = " ON ";
	
	protected static final boolean LOG_OPERATIONS = false;
	
	/**
	 * The context is held weakly so an instance does not keep it alive, which is why every
	 * operation rechecks it for null.
	 */
	protected WeakReference<Context> mContextRef = null;
	protected Uri mTableUri = null;
	
	public DbTableProvider(Context ctx, Uri contProvUri, String table)
	{
		mContextRef = new WeakReference<Context>(ctx);
		mTableUri = contProvUri.buildUpon().appendPath(table).build();
	}
	
	protected static void createIndicesDb(SQLiteDatabase db,
			String tableName, String[][] columnsIndex)
	{
		// Each entry is the index name followed by its columns. For example, {idx_ev, channel,
		// start} on table Event builds CREATE INDEX idx_ev ON Event(channel,start); an entry with
		// only a name gives an empty column list.
		for (String[] indexColumns : columnsIndex)
		{
			StringBuilder sb = new StringBuilder(SQL_INDEX_COMMAND_CREATE_PREFIX)
				.append(indexColumns[0])
				.append(SQL_INDEX_COMMAND_ON)
				.append(tableName)
				.append("(");
			
			for (int i = 1; i < indexColumns.length; i++)
			{
				// The comma goes before every column except the first, which sits at index 1.
				if (i > 1)
				{
					sb.append(",");
				}
				sb.append(indexColumns[i]);
			}

			sb.append(");");
			
			String sqlCreateIndex = sb.toString();
			Log.d(TAG, "Creating index " + indexColumns[0] + ": " + sqlCreateIndex);
			db.execSQL(sqlCreateIndex);
		}
	}
	
	protected static void dropIndicesDb(SQLiteDatabase db, String tableName,
			String[][] columnsIndex)
	{
		for (String[] indexColumns : columnsIndex)
		{
			// Only the name at index 0 is used, so the same array given to createIndicesDb drops
			// those indexes.
			String dropIndexStr = SQL_INDEX_COMMAND_DROP_PREFIX + indexColumns[0] + ";";
			
			Log.d(TAG, "Dropping index: " + dropIndexStr);
			db.execSQL(dropIndexStr);
		}
	}
	
	protected static void dropTableIfExists(SQLiteDatabase db, String tableName)
	{
		db.execSQL(SQL_TABLE_COMMAND_DROP_PREFIX + tableName);
	}
	
	public DbTableProvider(Context ctx, String table)
	{
		this(ctx, DbContentProvider.BASE_URI, table);
	}
	
	public Cursor query(String[] projection, String selection,
			String[] selectionArgs, String group, String having, String sortOrder)
	{
		Cursor res = null;
		Context ctx = mContextRef.get();
		
		if (ctx != null)
		{
			// The resolver's query has no group or having clause: they go as the URI's parameters
			Uri.Builder uri = mTableUri.buildUpon();
			if (group != null)
			{
				uri.appendQueryParameter("groupBy", group);
			}
			if (having != null)
			{
				uri.appendQueryParameter("having", having);
			}
			// The result is null when the context is gone or when the resolver returns null.
			// Otherwise the caller owns the cursor and must close it.
			res = ctx.getContentResolver().query(uri.build(),
					projection, selection, selectionArgs, sortOrder);
		}
		else
		{
			Log.e(TAG, "Context was released before query on " + mTableUri);
		}

		return res;
	}
	
	public Cursor queryAll()
	{
		return query(null, null, null, null, null, null);
	}
	
	/**
	 * The rows matching the selection, with the cursor on the first one, or null (logged) when
	 * none matches.
	 */
	protected Cursor queryFirst(String selection, String[] selectionArgs)
	{
		Cursor res = query(null, selection, selectionArgs, null, null, null);
		// An empty cursor is closed here, so the caller gets null instead of a cursor it would
		// have to close.
		if ((res != null) && !res.moveToFirst())
		{
			res.close();
			res = null;
		}
		
		if (res == null)
		{
			Log.w(TAG, "No row in " + mTableUri + " for " + selection);
		}
		return res;
	}
	
	public long insert(String nullColumnHack, ContentValues values)
	{
		long res = -1l;
		Context ctx = mContextRef.get();
		
		if (ctx != null)
		{
			Uri resUri = ctx.getContentResolver().insert(mTableUri,
					values);
			
			if (resUri != null)
			{
				// The provider returns the table URI with the new row id appended, so the last
				// segment is the id, e.g. .../Event/7 gives 7. The result stays -1 when the URI is
				// null or the context is gone.
				res = ContentUris.parseId(resUri);
			}
			else
			{
				Log.w(TAG, "Problem inserting to " + mTableUri + ". Null uri returned");
			}
		}
		else
		{
			Log.e(TAG, "Context was released before insert on " + mTableUri);
		}
		
		return res;
	}
	
	public void insert(BaseDbjo item)
	{
		// The returned id is dropped, so a failed insert is only logged.
		insert(null, item.getContentValues());
	}
	
	public long bulkInsert(ContentValues[] values)
	{
		int res = -1;
		Context ctx = mContextRef.get();
		
		if (ctx != null)
		{
			// This is the count of rows the provider inserted; a count of 0 or less is logged, and
			// -1 is kept when the context is gone.
			res = ctx.getContentResolver().bulkInsert(mTableUri, values);
			
			if (res <= 0)
			{
				Log.w(TAG, "Problem inserting bulk in " + mTableUri + ". Result: " + res);
			}
		}
		else
		{
			Log.e(TAG, "Context was released before bulk insert on " + mTableUri);
		}
		
		return res;
	}

	public long bulkInsert(Object[] items)
	{
		ContentValues[] cvs = new ContentValues[items.length];
		
		for (int i = 0; i < cvs.length; i++)
		{
			// Every element must be a BaseDbjo, or the cast throws ClassCastException before
			// anything is sent. An empty array still sends an empty bulk insert.
			BaseDbjo dbjo = (BaseDbjo)items[i];
			cvs[i] = dbjo.getContentValues();
		}
		
		return bulkInsert(cvs);
	}
	
	public int delete(String whereClause, String[] whereArgs)
	{
		int res = 0;
		Context ctx = mContextRef.get();
		
		if (ctx != null)
		{
			// The result is 0 both when nothing matched and when the context is gone.
			res = ctx.getContentResolver().delete(mTableUri, whereClause, whereArgs);
		}
		else
		{
			Log.e(TAG, "Context was released before delete on " + mTableUri);
		}
		
		return res;
	}
	
	public int update(ContentValues values, String whereClause,
			String[] whereArgs)
	{
		int res = 0;
		Context ctx = mContextRef.get();
		
		if (ctx != null)
		{
			res = ctx.getContentResolver().update(mTableUri, values, whereClause, whereArgs);
		}
		else
		{
			Log.e(TAG, "Context was released before update on " + mTableUri);
		}
		
		return res;
	}
	
	public long querySqlFunctionResult(String sqlBaseFunction)
	{
		return querySqlFunctionResult(sqlBaseFunction, null);
	}
	
	/**
	 * Same over the rows the selection picks.
	 */
	public long querySqlFunctionResult(String sqlBaseFunction, String selection)
	{
		// A result of -1 means no value was read: the context was gone, or the cursor was null or
		// empty.
		long res = -1;
		
		Context ctx = mContextRef.get();
		
		if (ctx != null)
		{
			// The function is the only projection column, e.g. COUNT(*) yields one row with the
			// count in column 0. The selection takes no arguments, so it must hold literal values.
			Cursor c = ctx.getContentResolver().query(mTableUri, new String[]{sqlBaseFunction}, selection, null, null);
			if (c != null)
			{
				if (c.moveToFirst())
				{
					res = c.getLong(0);
				}
				else
				{
					Log.w(TAG, "Returned empty cursor on sql function " + sqlBaseFunction);
				}
				c.close();
			}
			else
			{
				Log.e(TAG, "Returned null cursor on sql function " + sqlBaseFunction);
			}
		}
		else
		{
			Log.e(TAG, "Context was released before calculating count on " + mTableUri);
		}
		
		return res;
	}
	
	public boolean isEmpty()
	{
		// Any result of 0 or less counts as empty, including -1 from a count that could not be
		// read.
		return (querySqlFunctionResult(SQL_FUNCTION_COUNT) > 0) ? false : true;
	}
	
	public void deleteAll()
	{
		delete(null, null);
	}
	
	public CursorLoader clQueryAll()
	{
		CursorLoader res = null;
		Context ctx = mContextRef.get();
		
		if (ctx != null)
		{
			// The loader only stores the URI here and runs the query later on its own; the result
			// is null when the context is gone.
			res = new CursorLoader(ctx, mTableUri, null, null, null, null);
		}
		else
		{
			Log.e(TAG, "Context was released before query on " + mTableUri);
		}
		
		return res;
	}
	
	protected CursorLoader clQueryBy(String whereStr, String columnOrder)
	{
		// This overload passes no selection arguments, so whereStr must hold literal values.
		return clQueryBy(whereStr, null, columnOrder);
	}
	
	protected CursorLoader clQueryBy(String whereStr, String[] whereArgs, String columnOrder)
	{
		CursorLoader res = null;
		Context ctx = mContextRef.get();
		
		if (ctx != null)
		{
			res = new CursorLoader(ctx, mTableUri, null, whereStr, whereArgs, columnOrder);
		}
		else
		{
			Log.e(TAG, "Context was released before query on " + mTableUri + " with sel " + whereStr);
		}
		
		return res;
	}
}
