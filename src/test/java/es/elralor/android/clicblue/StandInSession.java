/*
 * Drives the app in Robolectric against MiddlewareServer. Static state tracks the activity in
 * front (sFront) and the one behind it (sBehind), which launch, follow, back and finishFront move.
 * Tests call launch or logInToMain first; follow then needs an activity started by the one in
 * front, and back needs a previous follow. waitFor is where time passes: it idles the main looper
 * between real sleeps so that background tasks can finish.
 */
package es.elralor.android.clicblue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.database.DataLoadingManager;
import es.elralor.android.clicblue.database.dbjo.LoginDbjo;
import es.elralor.android.clicblue.gui.MainActivity;
import es.elralor.android.clicblue.gui.SplashActivity;
import es.elralor.android.clicblue.gui.dialog.LoginDialog;
import es.elralor.android.clicblue.net.LoginAsyncTask;
import es.elralor.android.clicblue.net.api.SessionData;

import java.util.concurrent.Callable;

import launcher.Launcher;

import middleware.MiddlewareServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test fixture: the app against the middleware stand-in, started as the launcher does and logged in
 * through its form ({@link #logInToMain}), or a session left as LoginDialog leaves it ({@link #logIn}).
 * A phone by default; a tablet with {@code @Config(qualifiers = "sw600dp-w960dp-h600dp-land")}.
 */
public class StandInSession {

	/** The activity in front, as {@link #launch} and {@link #follow} brought it up. */
	private static ActivityController<? extends Activity> sFront;

	/** The activity {@link #follow} left behind the one in front. */
	private static ActivityController<? extends Activity> sBehind;

	/** Runs the main looper's due tasks until the condition holds, for up to a minute of real time (a loaded machine answers slowly). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 6000 polls of 10 ms, about a minute; the condition is checked before the first
		// sleep, and each idle runs whatever background work posted to the main thread.
		for (int i = 0; i < 6000 && !condition.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more so that a condition that never held fails the test here.
		assertTrue(condition.call());
	}

	/** Starts the stand-in and points the app at it; a device always has an id, Robolectric's has none. */
	public static String start() throws Exception {
		String url = MiddlewareServer.start();
		System.setProperty("clicblue.server.url", url);
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		return url;
	}

	/**
	 * Starts the stand-in, points the app at it and launches the app as the launcher does. The splash
	 * delay is cut to none: its Timer still starts MainActivity from its own thread.
	 */
	public static SplashActivity launch() throws Exception {
		start();
		// Reflection sets the static field whatever its visibility.
		ReflectionHelpers.setStaticField(SplashActivity.class, "SPLASH_SCREEN_DELAY_MS", 0);
		sFront = Launcher.launch();
		// Runs the tasks the launch posted to the main looper before the splash is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return (SplashActivity) sFront.get();
	}

	/** Fills the login form of the activity in front and taps its sign-in button, as a user does. */
	public static void submitLogin(String login, String password) {
		// Finds the login DialogFragment by LoginDialog.TAG; if none is showing, getDialog is
		// called on null and throws NullPointerException.
		Dialog form = ((DialogFragment) sFront.get().getFragmentManager().findFragmentByTag(LoginDialog.TAG)).getDialog();
		((TextView) form.findViewById(R.id.loginEdtTxt)).setText(login);
		((TextView) form.findViewById(R.id.loginPasswEdtTxt)).setText(password);
		form.findViewById(R.id.loginSignInButton).performClick();
	}

	/**
	 * Waits for the activity in front to start another of the given class, and brings that one to
	 * the front as Android does: the one before is paused, then stopped, and destroyed if finishing.
	 */
	public static <T extends Activity> T follow(Class<T> kind) throws Exception {
		// peek leaves the intent in place so the wait can poll; getNextStartedActivity then takes
		// it, so the next follow waits for a new start.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(kind.getName(), started.getComponent().getClassName());
		// Same order as Android: the old activity is paused, the new one created and resumed by
		// setup, and only then is the old one stopped.
		ActivityController<? extends Activity> before = sFront.pause();
		sFront = Robolectric.buildActivity(kind, started).setup();
		before.stop();
		if (before.get().isFinishing()) {
			before.destroy();
		}
		// Kept for back(), which brings this activity to the front again.
		sBehind = before;
		return kind.cast(sFront.get());
	}

	/**
	 * Closes the finished activity in front and brings back the one behind it, as Android does: that
	 * one is restarted, gets the result of the closed one and is resumed.
	 */
	public static void back() {
		Activity closed = sFront.pause().get();
		sBehind.restart();
		// The closed activity's start intent identifies the request; its result code and data are
		// delivered between restart and resume.
		shadowOf(sBehind.get()).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
		sBehind.resume();
		// sBehind still points at the activity now in front, so a second back needs another follow
		// first.
		sFront.stop().destroy();
		sFront = sBehind;
	}

	/** Waits for the loads the login started (channels, then events, VODs, coupons) to end, as the splash delay lets them. */
	public static void waitForLoads() throws Exception {
		DataLoadingManager loads = ((ClicBlueApp) RuntimeEnvironment.getApplication()).getDataManager();
		// Both must hold: events loaded up to some date, and no load task still running.
		waitFor(() -> loads.getMaxEventLoadedDate() != null && loads.getActiveTaskNumber() == 0);
	}

	/** The controller of the activity in front, to take it on as Android does (pause, resume, stop...) */
	public static ActivityController<? extends Activity> front() {
		return sFront;
	}

	/** Finishes the activity in front, as Back on it does, and takes it through pause, stop and destroy. */
	public static void finishFront() {
		// finish only marks the activity as finishing; the lifecycle calls then take it down.
		sFront.get().finish();
		sFront.pause().stop().destroy();
	}

	/**
	 * Launches the app, logs in through its form and follows the splash to MainActivity once the
	 * login's loads are stored, as the splash delay lets them be: Robolectric passes a change on a
	 * table's view to no query below it, as Android does, so a screen shown earlier stays empty.
	 */
	public static MainActivity logInToMain(String login, String password) throws Exception {
		launch();
		submitLogin(login, password);
		waitForLoads();
		return follow(MainActivity.class);
	}

	/**
	 * Logs in without any UI: runs LoginAsyncTask against a freshly started server and copies the
	 * user's name, id and session key into SessionData.
	 */
	public static ClicBlueApp logIn(String login, String password) throws Exception {
		final ClicBlueApp app = (ClicBlueApp) RuntimeEnvironment.getApplication();
		final SessionData session = app.getSessionData();
		session.setServerUrl(start());
		// A one-element array lets the anonymous listener store the result through a captured
		// final variable.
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
		// A failed login never fills user[0], so the wait runs out and fails the test.
		waitFor(() -> user[0] != null);
		assertNotNull(user[0].getSessionKey());
		session.setUserName(login);
		session.setUserId(user[0].getId().toString());
		session.setSessionKey(user[0].getSessionKey());
		return app;
	}
}
