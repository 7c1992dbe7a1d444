/*
 * A generic ContentProvider over one SQLiteDatabase: the first URI path segment names the table,
 * and an optional second segment names a row id. Subclasses must call setDatabase before any
 * request arrives, may answer queries themselves through onInterceptQuery, and may override
 * notifyChangeInTable to notify more URIs. While cursor notifications are on, query cursors
 * register on their URI and writes that change rows notify observers.
 */
package es.elralor.android.clicblue.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

public abstract class GenericSqliteDbContentProvider extends ContentProvider
{
	protected static final boolean LOG_OPERATIONS = false;
	
	private static final String CONTENT_TYPE_PREFIX_LIST = "vnd.android.cursor.dir/";
	private static final String CONTENT_TYPE_PREFIX_RECORD = "vnd.android.cursor.item/";
	
	/**
	 * This stays null until a subclass calls setDatabase, and every operation uses it without a
	 * null check.
	 */
	private SQLiteDatabase mDatabase = null;
	private boolean mIsUseCursorNotification = true;
	
	protected final String TAG = getClass().getSimpleName();
	
	protected void setDatabase(SQLiteDatabase db)
	{
		mDatabase = db;
	}
	
	protected SQLiteDatabase getDatabase()
	{
		return mDatabase;
	}
	
	protected void setUseCursorNotifications(boolean doCursorNotify)
	{
		mIsUseCursorNotification = doCursorNotify;
	}
	
	/**
	 * The selection, within the row that a row URI (table/id, as insert returns) names.
	 */
	private static String rowSelection(Uri uri, String selection)
	{
		// A URI with a second segment, e.g. Event/7 with selection start>?, gets _id=? joined to
		// the selection with AND through concatenateWhere. A bare table URI leaves the selection
		// as it is.
		return (uri.getPathSegments().size() > 1) ? DatabaseUtils.concatenateWhere(selection, "_id=?") : selection;
	}

	/**
	 * The selection's arguments, followed by the id of a row URI for {@link #rowSelection}.
	 */
	private static String[] rowSelectionArgs(Uri uri, String[] selectionArgs)
	{
		// The id goes after the caller's arguments so it binds to the _id=? that rowSelection adds
		// last, e.g. [100] becomes [100, 7].
		return (uri.getPathSegments().size() > 1)
				? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getPathSegments().get(1) })
				: selectionArgs;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder)
	{
		Cursor res = null;
		List<String> pathSegments = uri.getPathSegments();
		// The URI must have at least one path segment, because the table name is read from the
		// first one.
		String tableName = pathSegments.get(0);
		
		if (TextUtils.isEmpty(tableName))
		{
			Log.e(TAG, "Received query URI with no table name: " + uri);
		}
		
		if (!TextUtils.isEmpty(tableName))
		{
			res = onInterceptQuery(pathSegments, projection, selection, selectionArgs, sortOrder);

			if (res == null)
			{
				// groupBy and having come from the query parameters that DbTableProvider.query
				// adds; when a parameter is absent it gives null, which means no grouping.
				res = mDatabase.query(tableName, projection, rowSelection(uri, selection), rowSelectionArgs(uri, selectionArgs),
						uri.getQueryParameter("groupBy"), uri.getQueryParameter("having"), sortOrder);
			}
			
			if (mIsUseCursorNotification && (res != null))
			{
				// The cursor watches the exact URI that was queried, and the write methods notify
				// that URI through notifyChangeInTable.
				res.setNotificationUri(getContext().getContentResolver(), uri);
			}
		}
		
		return res;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int res = -1; //Invalid number of deleted items as it cannot be negative
		String tableName = uri.getPathSegments().get(0);
		
		if (TextUtils.isEmpty(tableName))
		{
			Log.e(TAG, "Received delete URI with no table name: " + uri);
		}
		
		if (!TextUtils.isEmpty(tableName))
		{
			res = mDatabase.delete(tableName, rowSelection(uri, selection), rowSelectionArgs(uri, selectionArgs));
		}
		
		//If something was deleted notify cursors
		if ((res > 0) && mIsUseCursorNotification)
		{
			notifyChangeInTable(uri, tableName);
		}
		
		return res;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		Uri res = null;
		String tableName = uri.getPathSegments().get(0);

		if (TextUtils.isEmpty(tableName))
		{
			Log.e(TAG, "Received insert URI with no table name: " + uri);
		}
		
		if (!TextUtils.isEmpty(tableName))
		{
			// SQLiteDatabase.insert returns -1 on error, so only a non-negative id builds the
			// result URI, e.g. .../Event with id 7 gives .../Event/7.
			long insertId = mDatabase.insert(tableName, null, values);
			
			if (insertId >= 0)
			{
				res = ContentUris.withAppendedId(uri, insertId);
			}
			else
			{
				Log.w(TAG, "Error inserting. URI: " + uri);
			}
		}
		
		if ((res != null) && mIsUseCursorNotification)
		{
			notifyChangeInTable(uri, tableName);
		}
		
		return res;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs)
	{
		int res = 0;
		String tableName = uri.getPathSegments().get(0);
		
		if (TextUtils.isEmpty(tableName))
		{
			Log.e(TAG, "Received update URI with no table name: " + uri);
		}
		
		if (!TextUtils.isEmpty(tableName))
		{
			// The result is the number of rows changed, and observers are notified only when at
			// least one row changed.
			res = mDatabase.update(tableName, values, rowSelection(uri, selection), rowSelectionArgs(uri, selectionArgs));
		}
		
		if ((res > 0) && mIsUseCursorNotification)
		{
			notifyChangeInTable(uri, tableName);
		}
		
		return res;
	}
	
	@Override
	public String getType(Uri uri)
	{
		String res = null;
		String tableName = uri.getPathSegments().get(0);
		
		if (TextUtils.isEmpty(tableName))
		{
			Log.e(TAG, "Received getType URI with no table name: " + uri);
		}
		
		if (!TextUtils.isEmpty(tableName))
		{
			// Every URI, row URIs included, gets the list type, e.g. vnd.android.cursor.dir/Event.
			res = CONTENT_TYPE_PREFIX_LIST + tableName;
		}
		
		return res;
	}
	
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values)
	{
		int res = 0;
		String tableName = uri.getPathSegments().get(0);
		
		if (TextUtils.isEmpty(tableName))
		{
			Log.e(TAG, "Received insert URI with no table name: " + uri);
		}
		
		if (!TextUtils.isEmpty(tableName))
		{
			// All rows go in one transaction. A failure from insertOrThrow, or the SQLException
			// below, skips setTransactionSuccessful, so endTransaction in the finally block rolls
			// every row back and the exception reaches the caller. A returned count therefore
			// always covers all rows.
			mDatabase.beginTransaction();
			try
			{
				for (ContentValues cv : values)
				{
					long insertId = mDatabase.insertOrThrow(tableName, null, cv);

					if (insertId > 0)
					{
						res++;
					}
					else
					{
						throw new SQLException("Error inserting. URI: " + uri);
					}
				}

				mDatabase.setTransactionSuccessful();

				if (mIsUseCursorNotification)
				{
					// Observers are notified after the transaction is marked successful but before
					// endTransaction commits it.
					notifyChangeInTable(uri, tableName);
				}
			}
			finally
			{
				mDatabase.endTransaction();
			}
		}
		
		return res;
	}
	
	//Hook for subclasses to answer a query themselves; returning null falls back to the plain table query
	protected Cursor onInterceptQuery(List<String> pathSegments, String[] columns, String selection, String[] selectionArgs,
			String orderBy)
	{
		return null;
	}
	
	//If other content providers might read from other tables other than the one used in the caller, this method can be
	//overridden to notify observers
	protected void notifyChangeInTable(Uri uri, String tableName)
	{
		// The callers in this class already check the flag, so the error branch runs only when a
		// caller skips that check.
		if (mIsUseCursorNotification)
		{
			getContext().getContentResolver().notifyChange(uri, null);
		}
		else
		{
			Log.e(TAG, "ERROR: notifyChangeInTable called but cursor notification not enabled");
		}
	}
}
