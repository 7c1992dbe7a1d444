/*
 * Holds catalogue objects in memory keyed by id, together with a flag telling whether the cache
 * has been filled. fillFromDb loads every row of a table through the table's cursor reader and
 * takes each key from a DbjoAccessor. Every method locks on the cache itself, so readers on other
 * threads never see a half-done fill. While a fill's database query runs, those readers wait.
 */
package es.elralor.android.clicblue.database.util;

import android.database.Cursor;

import es.elralor.android.clicblue.database.DbTableProvider;
import es.elralor.android.clicblue.database.IDbTable;
import es.elralor.android.clicblue.database.dbjo.BaseDbjo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps database objects by id, in insertion order. Used from the UI and background threads.
 */
public class DbjoCache<T extends BaseDbjo>
{
	/**
	 * LinkedHashMap keeps the first-insertion order of the keys. Putting an id that is already
	 * present replaces its value but keeps its old position.
	 */
	private final Map<Long, T> mItems = new LinkedHashMap<Long, T>();
	private boolean mIsFilled = false;
	
	public synchronized boolean isFilled()
	{
		return mIsFilled;
	}
	
	/**
	 * This lets a caller mark the cache filled even when it holds no items, which fillFromDb
	 * itself never does.
	 */
	public synchronized void setIsFilled(boolean isFilled)
	{
		mIsFilled = isFilled;
	}
	
	/**
	 * Empties the cache and marks it not filled.
	 */
	public synchronized void clear()
	{
		mItems.clear();
		mIsFilled = false;
	}
	
	public synchronized void putDbjo(Long id, T item)
	{
		mItems.put(id, item);
	}
	
	/**
	 * @return the item, or null if it is not cached
	 */
	public synchronized T getDbjo(long id)
	{
		return mItems.get(id);
	}
	
	/**
	 * @return a snapshot of the items in insertion order
	 */
	public synchronized Collection<T> getValues()
	{
		// The values are copied into a new list under the lock, so a caller can iterate over the
		// result while other threads change the cache.
		return new ArrayList<T>(mItems.values());
	}
	
	/**
	 * Replaces the contents with every row of the table, each detached from the cursor and keyed by
	 * the accessor's id. The cache counts as filled only if the table had rows.
	 */
	public synchronized void fillFromDb(DbTableProvider src, IDbTable<T> table, DbjoHelper.DbjoAccessor accessor)
	{
		// The old items are dropped before querying. A null cursor therefore leaves the cache
		// empty and not filled, not holding stale items.
		mItems.clear();
		Cursor c = src.queryAll();
		if (c != null)
		{
			while (c.moveToNext())
			{
				T item = table.getFromCursor(c);
				// The item is detached while the cursor is still open, because the item is kept
				// after the cursor moves on and is closed.
				item.detachFromCursor();
				// With duplicate ids, the later row wins but sits where the first one was. For
				// example, rows with ids 5, 7 and 5 leave two items, in the order 5 then 7, and
				// the value for 5 comes from the third row.
				mItems.put(accessor.getId(item), item);
			}
			c.close();
		}
		mIsFilled = !mItems.isEmpty();
	}
}
