package es.elralor.android.clicblue.net;

import android.util.Log;

import es.elralor.android.clicblue.GeneralConstants;
import es.elralor.android.clicblue.database.IDbTable;
import es.elralor.android.clicblue.net.api.parser.Parser;

import java.util.ArrayList;
import java.util.List;

/**
 * @class HttpItemStorageTask
 * @brief Clase que descarga los de objetos devueltos por el servicio y los inserta en la BD.
 * 
 * @note Para que la inserción de los objetos por bloques (bulk insert) sea efectiva, el 
 * parseador debe ser del tipo SAX. Si el parseador no es de tipo SAX (por ejemplo un parseador
 * GSON) la BD no se actualiza hasta que no se hayan procesado todos los objetos! (Se procesa el 
 * JSON completo, siendo este grande la mayor parte del tiempo y provocando que la BD no se 
 * actualice hasta que el JSON no se haya parseado.
 *
 */
public class HttpItemStorageTask<T> extends HttpItemDownloadTask<T>  {
	public interface IItemRxListener<T> 
		extends HttpItemDownloadTask.IItemRxListener<T> {
		void onBulkInsertion(List<T> dbObjList);
	};
	
	/**
	 * Parsed items are written in batches of 500. A final partial batch is flushed after the
	 * download ends.
	 */
	protected final int OBJ_BUFFER_SIZE = GeneralConstants.DB_BULK_INSERTION_SIZE;
	
	protected final IDbTable<T> mDbTable;
	private boolean mClearDbBeforeInsert = true, mUseBulkInsert = true;
	
	protected final List<T> mBufferList;
	
	public HttpItemStorageTask(String url, Parser<T> parser, IDbTable<T> db) {
		super(url, parser);
		mDbTable = db;
		mBufferList = new ArrayList<T>(OBJ_BUFFER_SIZE);
	}	
	
	public HttpItemStorageTask<T> setClearDbBeforeDownload(boolean flagClear) {
		mClearDbBeforeInsert = flagClear;
		return this;
	}
	
	public HttpItemStorageTask<T> setUseBulkInsert(boolean flagBulk) {
		mUseBulkInsert = flagBulk;
		return this;
	}
	
	@Override
	protected Boolean doInBackground(String... urls) {
		String oldName = Thread.currentThread().getName();
		Thread.currentThread().setName(TAG);		
		
		// The table is emptied before any request is made, so if the download fails the table
		// stays empty.
		if(mClearDbBeforeInsert) {
			mDbTable.deleteAll();
			if(isCancelled()) {
				Log.w(TAG, "Task cancelled after deleting DB table, exiting");
				Thread.currentThread().setName(oldName);
				return false;
			}
		}
			
		boolean res = super.doInBackground(urls);
		
		// Stores whatever is still buffered, even after a failed or cancelled download.
		if(mUseBulkInsert)
			flushDbBuffer();
		
		Thread.currentThread().setName(oldName);
		return res;
	}
	
	@Override
	public void onElementParsed(T item) {		
		if(mUseBulkInsert) {
			mBufferList.add(item);
			if(mBufferList.size() >= OBJ_BUFFER_SIZE)
				flushDbBuffer();
		} else {
			mDbTable.insert(item);
		}
		
		// The item is written to the DB before it is published to the listener.
		super.onElementParsed(item);	
	}   
	
	private void flushDbBuffer() {
		final int numObjs = mBufferList.size();
		if(numObjs > 0) {
			Log.d(TAG, "Bulk inserting " + numObjs + " objects");
			mDbTable.bulkInsert(mBufferList.toArray());
			
			HttpItemDownloadTask.IItemRxListener<T> listener = getListener();
			// Only listeners of this subtype get batch callbacks. The callback runs on the
			// background thread, and the list is cleared right after it, so a listener must copy
			// it to keep it.
			if(listener != null && listener instanceof IItemRxListener<?>) {
				Log.d(TAG, "Calling onBulkInsertion callback");
				((IItemRxListener<T>)listener).onBulkInsertion(mBufferList);
			}
			
			mBufferList.clear();
		}
	}
}
