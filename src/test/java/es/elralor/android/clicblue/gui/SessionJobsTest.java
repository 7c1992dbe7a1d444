/*
 * Exercises the session lifecycle: login through the splash's form, saving the credentials, logout
 * from settings, logout when pressing home or leaving main, and the timeout dialog once the server
 * ends the session. A session is probed through the server itself: a signed points URL built while
 * logged in answers 200, and 412 once the session is closed. Each test stops the server
 * afterwards.
 */
package es.elralor.android.clicblue.gui;

import static es.elralor.android.clicblue.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.widget.CheckBox;
import android.widget.TextView;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.StandInSession;
import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.gui.dialog.LoginDialog;
import es.elralor.android.clicblue.gui.dialog.VodBuyDialog;
import es.elralor.android.clicblue.net.api.ServerApi;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import middleware.MiddlewareServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * Logging in, settings, logout and session timeout, run as a user runs them against the middleware
 * stand-in (ana: user 1001, 1250 clics).
 */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

	@After
	public void stopServer() {
		MiddlewareServer.stop();
	}

	private static Dialog loginForm(BaseActivity splash) {
		// The login form is a DialogFragment found by its tag; getDialog gives the Dialog whose
		// views and showing state are inspected.
		return ((DialogFragment) splash.getFragmentManager().findFragmentByTag(LoginDialog.TAG)).getDialog();
	}

	/** HTTP status of a GET, as the stand-in answers it */
	private static int status(String url) throws Exception {
		// Reading the response code is what sends the request; no body is read.
		return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
	}

	@Test
	public void loginStoresTheSessionLoadsTheCataloguesAndIsRememberedNextTime() throws Exception {
		SplashActivity splash = StandInSession.launch();
		StandInSession.submitLogin("ana", "ana-1234");
		MainActivity main = StandInSession.follow(MainActivity.class);
		final ClicBlueApp app = ClicBlueApp.fromContext(main);
		assertEquals("1001", app.getSessionData().getUserId());
		assertEquals("ana", app.getSessionData().getUserName());
		assertNotNull(app.getSessionData().getSessionKey());
		// Catalogues load in the background after login, so the time-slot table and all three
		// caches are awaited together until they reach the fixture's sizes.
		waitFor(() -> DbManager.getTimeSlotTable(app).querySqlFunctionResult("COUNT(*)") == 4 && app.getDataManager().getCategoryCache().getValues().size() == 3
				&& app.getDataManager().getGenreCache().getValues().size() == 5 && app.getDataManager().getSectorCache().getValues().size() == 3);

		// getPreferences is per activity, so the credentials are read from the splash's own store,
		// the same one a second splash launch uses to fill its form.
		SharedPreferences prefs = splash.getPreferences(Context.MODE_PRIVATE);
		assertEquals("ana", prefs.getString(LoginDialog.EXTRA_USERNAME, null));
		assertEquals("ana-1234", prefs.getString(LoginDialog.EXTRA_PASSWORD, null));
		Dialog form = loginForm(StandInSession.launch());
		assertEquals("ana", ((TextView) form.findViewById(R.id.loginEdtTxt)).getText().toString());
		assertEquals("ana-1234", ((TextView) form.findViewById(R.id.loginPasswEdtTxt)).getText().toString());
		assertTrue(((CheckBox) form.findViewById(R.id.loginSavePasswChcBx)).isChecked());
	}

	@Test
	public void loginFormRejectsAWrongPasswordAndNoNetworkAndKeepsThePasswordOnlyWhenTicked() throws Exception {
		SplashActivity splash = StandInSession.launch();
		ClicBlueApp app = ClicBlueApp.fromContext(splash);
		StandInSession.submitLogin("ana", "wrong");
		// The server rejects the wrong password in the background, so the toast comes later; the
		// form must stay open and no session key is set.
		waitFor(() -> splash.getString(R.string.err_loginfailed).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(loginForm(splash).isShowing());
		assertNull(app.getSessionData().getSessionKey());

		ConnectivityManager cm = (ConnectivityManager) splash.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so it can be restored after no connection has been
		// simulated.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		StandInSession.submitLogin("ana", "ana-1234");
		// With no active network the error toast is already there with no wait, and no activity is
		// started.
		assertEquals(splash.getString(R.string.err_nonetwork), ShadowToast.getTextOfLatestToast());
		assertTrue(loginForm(splash).isShowing());
		assertNull(shadowOf(app).peekNextStartedActivity());

		shadowOf(cm).setActiveNetworkInfo(online);
		((CheckBox) loginForm(splash).findViewById(R.id.loginSavePasswChcBx)).setChecked(false);
		StandInSession.submitLogin("luis", "luis-5678");
		StandInSession.follow(MainActivity.class);
		SharedPreferences prefs = splash.getPreferences(Context.MODE_PRIVATE);
		assertEquals("luis", prefs.getString(LoginDialog.EXTRA_USERNAME, null));
		assertNull(prefs.getString(LoginDialog.EXTRA_PASSWORD, null));
	}

	@Test
	public void settingsShowUserAndBalanceAndCloseTheSessionBackToTheLoginForm() throws Exception {
		StandInSession.logInToMain("ana", "ana-1234").findViewById(R.id.topBarSettingsBtn).performClick();
		final SettingsActivity settings = StandInSession.follow(SettingsActivity.class);
		assertEquals("ana", ((TextView) settings.findViewById(R.id.settingsUserNameTxt)).getText().toString());
		final TextView balance = settings.findViewById(R.id.settingsBalanceTxt);
		waitFor(() -> balance.getText().toString().equals("1250 clics"));
		// This URL is signed with the live session, so it answers 200 now and 412 after logout.
		String signedUrl = ServerApi.buildGetUserPointsUrl(settings);
		assertEquals(200, status(signedUrl));

		settings.findViewById(R.id.settingsCloseSessionBtn).performClick();
		waitFor(() -> settings.isFinishing());
		assertEquals(settings.getString(R.string.logout_success), ShadowToast.getTextOfLatestToast());
		assertEquals(412, status(signedUrl));
		// With the session already gone, a second close shows the no-user toast instead.
		settings.findViewById(R.id.settingsCloseSessionBtn).performClick();
		assertEquals(settings.getString(R.string.logout_nouser), ShadowToast.getTextOfLatestToast());
		assertTrue(loginForm(StandInSession.follow(SplashActivity.class)).isShowing());
	}

	@Test
	public void homeKeyOrLeavingTheMainScreenLogsOutAndEndsTheApp() throws Exception {
		MainActivity main = StandInSession.logInToMain("ana", "ana-1234");
		String signedUrl = ServerApi.buildGetUserPointsUrl(main);
		// ACTION_CLOSE_SYSTEM_DIALOGS with reason homekey is the broadcast Android sends when home
		// is pressed; main must log out and kill its own process.
		main.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
		assertEquals(412, status(signedUrl));
		// On a device the killed process takes its screen with it; here it stays, so it goes
		StandInSession.front().pause().stop().destroy();

		// Robolectric keeps the kill on record, so it is cleared to let the second half wait for a
		// new kill.
		ShadowProcess.clearKilledProcesses();
		StandInSession.launch();
		StandInSession.submitLogin("ana", "ana-1234");
		// The user leaves while the loads still wait for a busy pool
		CountDownLatch busy = new CountDownLatch(1);
		// A single-thread pool blocked on the latch becomes the AsyncTask executor, so every load
		// queued during login stays pending while the user leaves main.
		ExecutorService pool = Executors.newSingleThreadExecutor();
		pool.execute(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		ShadowPausedAsyncTask.overrideExecutor(pool);
		main = StandInSession.follow(MainActivity.class);
		signedUrl = ServerApi.buildGetUserPointsUrl(main);
		// Later tasks go to an unbounded pool, so only the loads queued during login stay stuck
		// behind the latch.
		ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
		StandInSession.finishFront();
		waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
		assertEquals(412, status(signedUrl));
		// Releases the blocked thread so the stuck loads can drain.
		busy.countDown();
	}

	/** The session timeout dialogs shown so far */
	private static int sessionTimeoutDialogs(Context ctx) {
		// Counts every AlertDialog shown so far in the test whose title is the timeout title, so
		// the count grows once per timeout shown, whether or not earlier ones are still open.
		int res = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && ctx.getString(R.string.err_sesstimeout_title).equals(shadowOf((AlertDialog) d).getTitle().toString())) {
				res++;
			}
		}
		return res;
	}

	@Test
	public void anEndedSessionShowsTheTimeoutDialogForGetAndPost() throws Exception {
		final MainActivity main = StandInSession.logInToMain("ana", "ana-1234");
		waitFor(() -> DbManager.getVodTable(main).querySqlFunctionResult("COUNT(*)") == 3);
		// Once the session has ended, each request must raise its own timeout dialog: the buy
		// button's request gives the first, and opening settings, which fetches the balance, gives
		// the second.
		MiddlewareServer.expireSession("ana");

		VodBuyDialog.newInstance(501).show(main.getFragmentManager(), VodBuyDialog.TAG);
		// Idling lets the fragment transaction run, so the dialog and its button exist before the
		// click.
		shadowOf(Looper.getMainLooper()).idle();
		((DialogFragment) main.getFragmentManager().findFragmentByTag(VodBuyDialog.TAG)).getDialog().findViewById(R.id.vodBuyActionBtn).performClick();
		waitFor(() -> sessionTimeoutDialogs(main) == 1);

		main.findViewById(R.id.topBarSettingsBtn).performClick();
		final SettingsActivity settings = StandInSession.follow(SettingsActivity.class);
		waitFor(() -> sessionTimeoutDialogs(settings) == 2);
	}
}
