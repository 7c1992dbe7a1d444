/*
 * Serves the app's SQLite database to content resolvers. The base provider answers plain table
 * URIs, while this subclass opens the database at startup and sends SpecialMultitable queries to
 * that class. It also widens change notifications, so observers of SpecialMultitable views hear
 * about changes to the tables those views read. The database opened in onCreate is the one every
 * later call uses.
 */
package es.elralor.android.clicblue.database;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import es.elralor.android.clicblue.GeneralConstants;
import es.elralor.android.clicblue.database.table.SpecialMultitable;

import java.util.List;

public class DbContentProvider extends GenericSqliteDbContentProvider
{
	protected static final String AUTHORITY_NAME = GeneralConstants.AUTHORITY_DB;
	protected static final String URI_STRING = "content://" + AUTHORITY_NAME;
	protected static final Uri BASE_URI = Uri.parse(URI_STRING);
	
	@Override
	public boolean onCreate()
	{
		Log.d(TAG, "Creating content provider");
		DbManager manager = new DbManager(getContext());
		
		SQLiteDatabase db = manager.getDb();
		
		//If no upgrade happened on open, reopen with a higher version to force one
		if (!manager.isUpgraded())
		{
			// The manager is rebuilt for one version above the one just read from the open
			// database, e.g. stored 55 gives a manager built for 56. The old handle is closed
			// before the second manager opens its own.
			int newVersion = db.getVersion() + 1;
			db.close();
			manager = new DbManager(getContext(), newVersion);
			db = manager.getDb();
		}
		
		setDatabase(db);
		// With this on, query cursors watch their URI and successful writes reach
		// notifyChangeInTable.
		setUseCursorNotifications(true);
		return true;
	}
	
	@Override
	protected Cursor onInterceptQuery(List<String> pathSegments,
			String[] projection, String selection, String[] selectionArgs,
			String sortOrder)
	{
		Cursor res = null;
		String tableName = pathSegments.get(0);
		// Only the first path segment picks the case, but the full segment list, e.g.
		// SpecialMultitable/ChannelCurrentEvents, goes to querySpecial. Returning null for any
		// other table lets the base class query that table itself.
		if ("SpecialMultitable".equals(tableName))
		{
			res = SpecialMultitable.querySpecial(pathSegments, getDatabase());
		}
		return res;
	}
	
	@Override
	protected void notifyChangeInTable(Uri uri, String tableName)
	{
		ContentResolver cr = getContext().getContentResolver();
		// The written URI is notified first, then the SpecialMultitable views built from that
		// table. For example, a change in Event also notifies
		// .../SpecialMultitable/ChannelCurrentEvents and
		// .../SpecialMultitable/GenresWithCatchupEvents.
		cr.notifyChange(uri, null);
		
		//If there was a change in a channel or an event, there was a change in each channel current event
		if ("Channel".equals(tableName) || "Event".equals(tableName))
		{
			cr.notifyChange(BASE_URI.buildUpon().appendPath("SpecialMultitable")
					.appendPath("ChannelCurrentEvents").build(), null);
		}
		
		if ("Event".equals(tableName))
		{
			cr.notifyChange(BASE_URI.buildUpon().appendPath("SpecialMultitable")
					.appendPath("GenresWithCatchupEvents").build(), null);
		}
		else if ("Vod".equals(tableName))
		{
			cr.notifyChange(BASE_URI.buildUpon().appendPath("SpecialMultitable")
					.appendPath("GenresWithVodContents").build(), null);
			
			cr.notifyChange(BASE_URI.buildUpon().appendPath("SpecialMultitable")
					.appendPath("CategoriesWithVodContents").build(), null);
			
			cr.notifyChange(BASE_URI.buildUpon().appendPath("SpecialMultitable")
					.appendPath("VodContentsByCategory").build(), null);
		}
		else if ("Coupon".equals(tableName))
		{
			cr.notifyChange(BASE_URI.buildUpon().appendPath("SpecialMultitable")
					.appendPath("SectorsWithCoupons").build(), null);
		}
	}
}
