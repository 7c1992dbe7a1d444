/*
 * Keeps the GET task's status handling and changes only how the connection is opened. A POST
 * connection is created and mBody is written to it before doInBackground asks for the response
 * code.
 */
package es.elralor.android.clicblue.net;

import android.util.Log;

import es.elralor.android.clicblue.GeneralConstants;
import es.elralor.android.clicblue.util.Toolbox;

import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Sends a POST request with a UTF-8 body, such as JSON, and reports its status like
 * {@link SimpleHttpGetAsyncTask}.
 */
public class SimpleHttpPostAsyncTask extends SimpleHttpGetAsyncTask {
	private final String mBody;

	public SimpleHttpPostAsyncTask(String url, String body) {
		super(url);
		mBody = body;
	}

	@Override
	protected HttpURLConnection openConnection() throws Exception {
		Log.d(TAG, "Opening HTTP POST connection to " + mUrl + ", body: " + mBody);
		HttpURLConnection conn = Toolbox.createHttpPostConnection(mUrl);
		// Writing the body before openConnection returns means it is already sent when the base
		// class reads the status.
		OutputStream out = conn.getOutputStream();
		try {
			// A failure here propagates, and doInBackground turns it into a null status.
			out.write(mBody.getBytes(GeneralConstants.ENCODING_UTF8));
		} finally {
			// The stream is closed even when the write throws.
			Toolbox.closeStream(out);
		}
		return conn;
	}
}
