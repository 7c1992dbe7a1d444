/*
 * Checks the first steps of a launcher start: the splash shows the login form, a splash torn down
 * before it resumes stops without error, and a login lands on the TV tab with the server's three
 * channels in id order and the carousel filled.
 */
package es.elralor.android.clicblue.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.widget.GridView;
import android.widget.TextView;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.StandInSession;
import es.elralor.android.clicblue.gui.dialog.LoginDialog;

import middleware.MiddlewareServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app started as the launcher does, against the middleware stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void stopServer() {
		MiddlewareServer.stop();
	}

	@Test
	public void theAppStartsToTheLoginForm() throws Exception {
		SplashActivity splash = StandInSession.launch();
		DialogFragment form = (DialogFragment) splash.getFragmentManager().findFragmentByTag(LoginDialog.TAG);
		assertTrue(form.getDialog().isShowing());
		assertTrue(form.getDialog().findViewById(R.id.loginEdtTxt).isShown());
		assertTrue(form.getDialog().findViewById(R.id.loginSignInButton).isShown());
	}

	@Test
	public void theSplashLeftBeforeItShowsStopsCleanly() throws Exception {
		StandInSession.start();
		// The splash is created, started and stopped but never resumed; the test passes as long as
		// teardown throws nothing.
		Robolectric.buildActivity(SplashActivity.class).create().start().stop().destroy();
	}

	@Test
	public void aUsersLoginReachesTheTvTabShowingTheStandInsChannels() throws Exception {
		MainActivity main = StandInSession.logInToMain("ana", "ana-1234");
		final GridView tvChannels = main.findViewById(R.id.oneGenreEventsGridView);
		StandInSession.waitFor(() -> tvChannels.getAdapter().getCount() == 3);
		assertEquals(101, tvChannels.getAdapter().getItemId(0));
		assertEquals(102, tvChannels.getAdapter().getItemId(1));
		assertEquals(103, tvChannels.getAdapter().getItemId(2));
		final TextView carouselChannel = main.findViewById(R.id.carouselEventNameTxtVw);
		// The carousel text is filled in the background, hence the wait instead of an assert.
		StandInSession.waitFor(() -> carouselChannel.getText().toString().startsWith("Canal Noticias"));
	}
}
