/*
 * Contract between a parsed item type and the table that stores it and reads it back.
 */
package es.elralor.android.clicblue.database;

import android.database.Cursor;

/**
 * A table that stores parsed items of type T (see HttpItemStorageTask).
 */
public interface IDbTable<T>
{
	void insert(T item);
	
	long bulkInsert(Object[] items);
	
	void deleteAll();
	
	T getFromCursor(Cursor c);
}
