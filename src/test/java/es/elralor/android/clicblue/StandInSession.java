package es.elralor.android.clicblue;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import es.elralor.android.clicblue.database.dbjo.LoginDbjo;
import es.elralor.android.clicblue.net.LoginAsyncTask;
import es.elralor.android.clicblue.net.api.SessionData;

import java.util.concurrent.Callable;

import middleware.MiddlewareServer;

import org.robolectric.RuntimeEnvironment;

/** Test fixture: a user logged in to the middleware stand-in, as LoginDialog leaves the session. */
public class StandInSession {

	/** Runs the main looper's due tasks until the condition holds, for up to 10 s of real time. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000 && !condition.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	/** Starts the stand-in and points the app at it; a device always has an id, Robolectric's has none. */
	public static String start() throws Exception {
		String url = MiddlewareServer.start();
		System.setProperty("clicblue.server.url", url);
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		return url;
	}

	public static ClicBlueApp logIn(String login, String password) throws Exception {
		final ClicBlueApp app = (ClicBlueApp) RuntimeEnvironment.getApplication();
		final SessionData session = app.getSessionData();
		session.setServerUrl(start());
		final LoginDbjo[] user = new LoginDbjo[1];
		new LoginAsyncTask(app, login, password, new LoginAsyncTask.LoginListener() {
			@Override
			public void onSuccessfulLogin(LoginDbjo loginData) {
				user[0] = loginData;
			}

			@Override
			public void onFailedLogin(LoginDbjo loginData) {
			}
		}).execute();
		waitFor(() -> user[0] != null);
		assertNotNull(user[0].getSessionKey());
		session.setUserName(login);
		session.setUserId(user[0].getId().toString());
		session.setSessionKey(user[0].getSessionKey());
		return app;
	}
}
