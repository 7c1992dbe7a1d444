/*
 * Sends a POST request built by a subclass and hands a successful response to a parser, running on
 * a pool thread. The subclass supplies the body through getPostBody and may replace the connection
 * through getConnection. The body is written as UTF-8, then the status code is read. A 200 body
 * goes to the parser, which reports back to this task as its listener. Any other body is only
 * logged, and a 412 calls the optional session-timeout manager. The result is the HTTP status
 * code, or null if the context was released, the task was cancelled before parsing, or a failure
 * occurred before the code was read.
 */
package es.elralor.android.clicblue.net;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import es.elralor.android.clicblue.GeneralConstants;
import es.elralor.android.clicblue.net.api.parser.Parser;
import es.elralor.android.clicblue.util.Toolbox;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

/**
 * onElementParsed is not implemented here, so each concrete subclass handles parsed items itself.
 */
public abstract class HttpPostAsyncTask<T> extends AsyncTask<Void, Void, Integer> 
	implements Parser.IParserListener<T> {	
	protected final WeakReference<Context> mWeakContext;
	protected final String mUrl;
	protected final Parser<T> mParser;
	protected final String TAG;
	
	private IOnSessionTimeoutManager mSessionManager = null;
	
	public HttpPostAsyncTask(Context context, String url, Parser<T> parser){
		// Only the application context is kept, and only weakly, so doInBackground returns null
		// once it has been released.
		mWeakContext = new WeakReference<Context>(context.getApplicationContext());
		mUrl = url;
		mParser = parser;		
		TAG = getClass().getSimpleName();
	}
	
	@SuppressWarnings("unchecked")
	public void execute() {	
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Called on the background thread with a live context; the returned string is written as-is as
	 * the request body.
	 */
	protected abstract String getPostBody(Context context);
	
	@Override
	protected Integer doInBackground(Void... args) {
		String oldName = Thread.currentThread().getName();
		Thread.currentThread().setName(TAG);		
		
		// Stays null if an exception is thrown before the response code is read.
		Integer res = null;    
		Context context = mWeakContext.get();		
		HttpURLConnection urlConnection = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;

		try {
			if(context == null){
				Log.e(TAG, "ERROR: Couldn't perform task, context was released");
				Thread.currentThread().setName(oldName);
				return null;
			}
			urlConnection = getConnection(mUrl);			
			outputStream = urlConnection.getOutputStream();
			
			final String postBody = getPostBody(context);			
			sendPostBody(outputStream, postBody);

			// Retry once if reading the response code fails
			try {
				// A second IOException reaches the outer catch with res still null.
				res = urlConnection.getResponseCode();
			}catch(IOException e){
				res = urlConnection.getResponseCode();
			}
			
			// For non-200 codes the error stream is read so the server's error body can be logged.
			inputStream = new BufferedInputStream((res == HttpURLConnection.HTTP_OK) ?
					urlConnection.getInputStream() : urlConnection.getErrorStream());
			
			// res is set before parsing, so if the parser throws, the failure is logged and the
			// task still returns 200.
			if(res == HttpURLConnection.HTTP_OK) {
				Log.d(TAG, "Response code: " + res);
				
				if(mParser != null){
					mParser.setListener(this);
					Log.d(TAG, "Sending input stream to parser");
					
					if(this.isCancelled()) {
						Log.w(TAG, "Task cancelled");
						Thread.currentThread().setName(oldName);
						return null;
					}
					// Parser callbacks arrive on this background thread, not on the UI thread.
					mParser.parse(inputStream);					
				}else{
					Log.d(TAG, "No parser registered. Server response:");
					printServerResponse(inputStream);
				}
				
			}
			else if(res == HttpURLConnection.HTTP_PRECON_FAILED && mSessionManager != null) {
				Log.d(TAG, "Session timeout, calling manager");
				mSessionManager.onSessionTimeout();
			}
			else if(res == HttpURLConnection.HTTP_PRECON_FAILED && mSessionManager == null) {
				Log.w(TAG, "Session timed out but no session manager registered");
			}
			else {				
				Log.w(TAG, "Response code: " + res);
				printServerResponse(inputStream);
			}
		}catch(Exception ex){
			Log.e(TAG, "Couldn't send / retrieve data to / from " + mUrl, ex);
		}finally{
			Toolbox.closeStream(inputStream);
			Toolbox.closeStream(outputStream);
			if(urlConnection != null)
				urlConnection.disconnect();
		}
		
		Thread.currentThread().setName(oldName);
		return res;
	}
	
	private void sendPostBody(OutputStream outputStream, String postBody) 
			throws java.lang.Exception {		
		Log.d(TAG, "Sending post body: " + postBody);
		// The writer is flushed but not closed; the underlying stream is closed in the finally
		// block. Flushing pushes the body out before the response code is requested.
		final BufferedWriter writer = new BufferedWriter(
				new OutputStreamWriter(outputStream, GeneralConstants.ENCODING_UTF8));
		writer.write(postBody);
		writer.flush();
		Log.d(TAG, "Post body sent");
	}
	
	protected void printServerResponse(InputStream inputStream){
		try {
			String inLine;
			// Decodes with the platform default charset and swallows any error, so logging the
			// response never changes the task's result.
			BufferedReader inReader = new BufferedReader(new InputStreamReader(inputStream));
			Log.d(TAG, "Input stream obtained");
			
			inLine = inReader.readLine();
			while (inLine != null) {
				Log.d(TAG, "Response line received: " + inLine);
				inLine = inReader.readLine();
			}
		} catch (Exception e) {
			Log.w(TAG, "Error while printing server response", e);
		}
	}
	
	/**
	 * Subclasses can override this to open a different connection; exceptions propagate to
	 * doInBackground's catch.
	 */
	protected HttpURLConnection getConnection(String url) throws Exception {
		Log.d(TAG, "Opening HTTP POST connection to " + url);
		return Toolbox.createHttpPostConnection(url);
	}
	
	public HttpPostAsyncTask<T> setSessionTimeoutManager(
			IOnSessionTimeoutManager onSessionManager) {
		mSessionManager = onSessionManager;
		return this;
	}
};
