/*
 * Runs one HTTP exchange on the AsyncTask thread pool and reduces it to a status code.
 * openConnection builds and sends the request, doInBackground reads the code and always
 * disconnects, and onPostExecute routes the result. Subclasses change only openConnection. Each
 * setter returns the task, so calls can be chained before execute.
 */
package es.elralor.android.clicblue.net;

import android.os.AsyncTask;
import android.util.Log;

import es.elralor.android.clicblue.util.Toolbox;

import java.net.HttpURLConnection;

/**
 * Sends a request whose answer only matters by its HTTP status; the body is ignored. It can be
 * started from any thread. The listener and the session timeout manager are called on the UI
 * thread: a 412 goes to the manager when one is set, any other outcome to the listener, as the
 * status or null when no status came.
 */
public class SimpleHttpGetAsyncTask extends AsyncTask<Void, Void, Integer> {
	public interface IOnHttpResponseListener {
		void onHttpResponseStatus(Integer status);
	}

	/**
	 * Uses the runtime class name, so subclasses log under their own tag.
	 */
	protected final String TAG = getClass().getSimpleName();
	protected final String mUrl;
	/**
	 * While this is null, the outcome is dropped.
	 */
	private IOnHttpResponseListener mListener = null;
	private IOnSessionTimeoutManager mSessionManager = null;

	public SimpleHttpGetAsyncTask(String url) {
		mUrl = url;
	}

	public SimpleHttpGetAsyncTask setListener(IOnHttpResponseListener listener) {
		mListener = listener;
		return this;
	}

	public SimpleHttpGetAsyncTask setSessionTimeoutManager(IOnSessionTimeoutManager onSessionManager) {
		mSessionManager = onSessionManager;
		return this;
	}

	public void execute() {
		// The thread pool executor lets several of these tasks run at the same time instead of
		// queueing on the default serial executor.
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** Opens the connection and sends what the request carries */
	protected HttpURLConnection openConnection() throws Exception {
		Log.d(TAG, "Opening HTTP GET connection to " + mUrl);
		return Toolbox.createHttpGetConnection(mUrl);
	}

	@Override
	protected Integer doInBackground(Void... args) {
		// Stays null on any failure while opening, sending or reading the status.
		Integer res = null;
		HttpURLConnection conn = null;
		try {
			conn = openConnection();
			// getResponseCode sends any pending request and returns -1 when the reply is not valid
			// HTTP; the body is never read.
			res = conn.getResponseCode();
			Log.d(TAG, "Response code " + res + " from " + mUrl);
		} catch (Exception ex) {
			Log.e(TAG, "Couldn't send request to " + mUrl, ex);
		} finally {
			// Runs even after a failure, so the connection is always released.
			if (conn != null)
				conn.disconnect();
		}
		return res;
	}

	@Override
	protected void onPostExecute(Integer status) {
		// With no manager set, a 412 falls through to the listener like any other status.
		if (status != null && status == HttpURLConnection.HTTP_PRECON_FAILED && mSessionManager != null) {
			Log.d(TAG, "Session timeout, calling manager");
			mSessionManager.onSessionTimeout();
		} else if (mListener != null) {
			mListener.onHttpResponseStatus(status);
		}
	}
}
