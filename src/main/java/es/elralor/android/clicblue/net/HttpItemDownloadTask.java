/*
 * Downloads an HTTP GET response on a pool thread and streams it through a parser, handing each
 * parsed item to a listener on the UI thread. The task registers itself as the parser's listener:
 * every parsed item is counted and published as progress, and onProgressUpdate forwards it.
 * onPostExecute or onCancelled then reports success and the item count. A 412 response goes to the
 * optional session-timeout manager instead of the parser. Cancellation is checked before
 * connecting, before parsing and after each item.
 */
package es.elralor.android.clicblue.net;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import es.elralor.android.clicblue.GeneralConstants;
import es.elralor.android.clicblue.net.api.parser.Parser;
import es.elralor.android.clicblue.util.Toolbox;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

public class HttpItemDownloadTask<T> extends AsyncTask<String, T, Boolean>
	implements Parser.IParserListener<T> {
	protected static final boolean LOG_CALLBACKS = false;
	protected static final int PARSER_BUFFER_SIZE = GeneralConstants.NET_PARSER_INPUT_BUFFER_SIZE;
	/**
	 * Shared by all instances and only incremented, so each task gets a distinct tag and thread
	 * name, e.g. the third task created is "HttpItemDownloadTask-3".
	 */
	protected static int sNumInstances = 0;
	
	public interface IItemRxListener<T> {
		void onFinishReceivingItems(boolean success, int itemCount, 
				AsyncTask<?,?,?> asyncTask);
		void onItemReceived(T object);
	};
	
	protected Parser<T> mParser = null;
	protected String mUrl = null;	
	protected String TAG = null;
	/**
	 * setListener fills only one of these two fields; getListener returns the strong one first.
	 */
	private WeakReference<IItemRxListener<T>> mWeakListener = null;
	private IItemRxListener<T> mListener = null;
	private IOnSessionTimeoutManager mSessionManager = null;
	
	protected int mItemCount = 0;	
	
	public HttpItemDownloadTask(String url, Parser<T> parser) {
		mUrl = url;
		mParser = parser;
		// getClass() gives the runtime class, so a subclass is tagged with its own name.
		TAG = getClass().getSimpleName() + "-" + (++sNumInstances);
	}
	
	public HttpItemDownloadTask<T> setListener(IItemRxListener<T> listener) {
		// Contexts and Fragments are held weakly so a pending download does not keep them alive. A
		// strong listener set earlier is not cleared here and still takes precedence in
		// getListener.
		if(listener instanceof Context || listener instanceof Fragment) {
			mWeakListener = new WeakReference<IItemRxListener<T>>(listener);
		} else
			mListener = listener;
		return this;
	}
	
	public HttpItemDownloadTask<T> setUrl(String url) {
		mUrl = url;
		return this;
	}
	
	//Obtiene la referencia fuerte o debil del listener. "res" es null si 
	//se liberaron ambas referencias
	public IItemRxListener<T> getListener() {
		IItemRxListener<T> res = mListener;
		if(res == null && mWeakListener != null)
			res = mWeakListener.get();
		return res;
	}
	
	@SuppressWarnings("unchecked")
	public HttpItemDownloadTask<T> execute() {
		// Runs on the thread pool so several tasks can download in parallel; mUrl becomes urls[0]
		// in doInBackground.
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUrl);
		return this;
	}
	
	@Override
	protected Boolean doInBackground(String... urls) {
		// Pool threads are reused, so every return path below restores the old name.
		String oldName = Thread.currentThread().getName();
		Thread.currentThread().setName(TAG);	
		
		boolean res = false;
		
		String url = urls[0];
		HttpURLConnection conn = null;
		InputStream inStream = null, parserInputStream = null;
		
		if(isCancelled()) {
			Thread.currentThread().setName(oldName);
			return false;
		}
		
		try{
			
			Log.d(TAG, "Opening HTTP GET connection to " + url);
			conn = Toolbox.createHttpGetConnection(url);
			
			int statusCode;
			// A second IOException is not caught here; it reaches the outer catch and the task
			// returns false.
			try {
				statusCode = conn.getResponseCode();
			} catch(IOException e) {
				// Se reintenta una vez si falla la lectura del codigo
				statusCode = conn.getResponseCode();
			}
			
			// Only a 200 response is parsed. The result is true only when a parser is set and
			// parse returns without throwing.
			if(statusCode == HttpURLConnection.HTTP_OK){
				inStream = conn.getInputStream();
				// Buffer grande para el parser
				parserInputStream = new BufferedInputStream(
					inStream, PARSER_BUFFER_SIZE);
				
				if(mParser != null) {
					mParser.setListener(this);
					Log.d(TAG, "Sending input stream to parser");
					// Reset so the count covers only this run.
					mItemCount = 0;
					
					if(isCancelled()) {
						Thread.currentThread().setName(oldName);
						return false;
					}
					
					// Parsing runs synchronously on this thread and calls onElementParsed once per
					// item.
					mParser.parse(parserInputStream);
					
					res = true;
				} else {
					Log.e(TAG, "Parser not set");
				}
			}
			else if(statusCode == HttpURLConnection.HTTP_PRECON_FAILED && mSessionManager != null) {
				Log.d(TAG, "Session timeout, calling manager");
				mSessionManager.onSessionTimeout();
			}
			else if(statusCode == HttpURLConnection.HTTP_PRECON_FAILED && mSessionManager == null) {
				Log.w(TAG, "Session timed out but no session manager registered");
			}
			else {
				// Thrown so that other status codes are logged by the shared catch below.
				throw new IOException("Received HTTP response code " 
					+ statusCode);
			}
		}
		catch(Exception ex){
			Log.e(TAG, "Couldn't retrieve data from " + url, ex);
		}
		finally{
			Toolbox.closeStream(parserInputStream);
			if(conn != null)
				conn.disconnect();
		}
		
		Thread.currentThread().setName(oldName);
		return res;
	}
	
	@Override
	protected void onProgressUpdate(T... values) {
		IItemRxListener<T> listener = getListener();
		if(listener != null) {
			// publishProgress is always called with a single item, so only values[0] is read.
			listener.onItemReceived(values[0]);
		}
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		IItemRxListener<T> listener = getListener();
		if(listener != null) {
			listener.onFinishReceivingItems(result, mItemCount, this);
		}
		
		super.onPostExecute(result);
	}
	
	
	@Override
	protected void onCancelled(Boolean result) {
		IItemRxListener<T> listener = getListener();
		if(listener != null) {
			// A cancelled task gets the same callback, with the items counted before the parser
			// stopped. One cancelled before it ran has no result, and fails.
			listener.onFinishReceivingItems(result != null && result, mItemCount, this);
		}
		
		super.onCancelled(result);
	}
	
	@Override
	public void onElementParsed(T item) {
		// Runs on the background thread inside parse, so the item is counted even if cancellation
		// stops the parser right after it.
		mItemCount++;
		publishProgress(item);
		
		if(isCancelled()) {
			Log.d(TAG, "Stopping parser");
			mParser.stopParsing();
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		// A task that becomes unreachable while still running is cancelled with interruption.
		if(!isCancelled())
			cancel(true);
		super.finalize();
	}

	/**
	 * With no manager set, a 412 response is only logged and the task returns false.
	 */
	public HttpItemDownloadTask<T> setSessionTimeoutManager(
			IOnSessionTimeoutManager onSessionManager) {
		mSessionManager = onSessionManager;
		return this;
	}
}
