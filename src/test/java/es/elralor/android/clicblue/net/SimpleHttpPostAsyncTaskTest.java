/*
 * Tests SimpleHttpPostAsyncTask and SimpleHttpGetAsyncTask against a loopback server that records
 * each request's method and body and replies with mStatus and no body. run attaches a listener
 * that records statuses and a timeout manager that counts calls, then executes the task. It then
 * sleeps and idles the main looper until one new answer appears, so assertions see callbacks
 * delivered on the UI thread.
 */
package es.elralor.android.clicblue.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleHttpPostAsyncTaskTest {

	private HttpServer mServer;
	private int mStatus;
	private final List<String> mBodies = new ArrayList<String>();
	private final List<Integer> mStatuses = new ArrayList<Integer>();
	/**
	 * Incremented by the session-timeout manager that run attaches.
	 */
	private int mTimeouts = 0;

	@Before
	public void startServer() throws Exception {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int n;
				while ((n = in.read(buf)) != -1) {
					body.write(buf, 0, n);
				}
				mBodies.add(exchange.getRequestMethod() + " " + body.toString("UTF-8"));
				// -1 tells HttpServer to send no response body.
				exchange.sendResponseHeaders(mStatus, -1);
				exchange.close();
			}
		});
		mServer.start();
	}

	@After
	public void stopServer() {
		mServer.stop(0);
	}

	private String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/api/index.php/x";
	}

	private void run(SimpleHttpGetAsyncTask task) throws Exception {
		// Baseline count of answers; the loop below stops once a status or timeout is added.
		int answers = mStatuses.size() + mTimeouts;
		task.setListener(new SimpleHttpGetAsyncTask.IOnHttpResponseListener() {
			@Override
			public void onHttpResponseStatus(Integer status) {
				mStatuses.add(status);
			}
		}).setSessionTimeoutManager(new IOnSessionTimeoutManager() {
			@Override
			public void onSessionTimeout() {
				mTimeouts++;
			}
		}).execute();
		// Gives up after 500 tries of 10 ms, about five seconds, leaving the assertions to fail.
		for (int i = 0; i < 500 && mStatuses.size() + mTimeouts == answers; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void postsTheUtf8BodyAndReportsTheStatusOnTheUiThread() throws Exception {
		mStatus = 200;
		run(new SimpleHttpPostAsyncTask(url(), "[{\"id_spot\": \"7\", \"name\": \"caña\"}]"));

		// The method is prefixed to the body, and "ñ" must survive the UTF-8 encoding.
		assertEquals("POST [{\"id_spot\": \"7\", \"name\": \"caña\"}]", mBodies.get(0));
		assertEquals(Integer.valueOf(200), mStatuses.get(0));
	}

	@Test
	public void sessionTimeoutGoesToTheManagerAndNoAnswerReportsNull() throws Exception {
		mStatus = 412;
		run(new SimpleHttpPostAsyncTask(url(), "{}"));
		assertEquals(1, mTimeouts);
		// A 412 goes only to the timeout manager; the listener gets no status.
		assertTrue(mStatuses.isEmpty());

		// Binding and then closing a socket yields a port with nothing listening, so the
		// connection is refused.
		ServerSocket closed = new ServerSocket(0);
		int port = closed.getLocalPort();
		closed.close();
		run(new SimpleHttpGetAsyncTask("http://127.0.0.1:" + port + "/x"));
		assertEquals(1, mStatuses.size());
		// A request with no answer reports null to the listener; the list was empty before, so
		// index 0 is this report.
		assertNull(mStatuses.get(0));
	}
}
