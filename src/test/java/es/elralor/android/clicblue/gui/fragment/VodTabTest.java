/*
 * Tests that drive MainActivity's VOD tab after logging in through StandInSession, on tablet and
 * phone layouts. They cover category rows, the category bar, the featured carousel and a config
 * that replaces the tab with a web page. They also cover buying VODs through the buy dialog. The
 * static helpers tap tabs, items and Back, find the shown dialog and read sorted adapter ids, and
 * each one idles the main looper so that posted UI work has run before assertions. Purchases are
 * checked against the purchased flag the app stores in its VOD table, and against the intent or
 * video URI the player receives.
 */
package es.elralor.android.clicblue.gui.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.StandInSession;
import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.database.dbjo.VodDbjo;
import es.elralor.android.clicblue.gui.MainActivity;
import es.elralor.android.clicblue.gui.PlayerActivity;

import java.util.Arrays;

import middleware.MiddlewareServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The VOD tab against the stand-in: VODs 501 (categories 10, 12), 502 (11) and 503 (10); 501 and 503 featured. */
@RunWith(RobolectricTestRunner.class)
public class VodTabTest {

	/**
	 * Index of the VOD tab's button among the navigation bar's children.
	 */
	private static final int VOD_TAB = 3;

	@After
	public void stopServer() {
		MiddlewareServer.stop();
	}

	/** Taps the tab button of a tab in the navigation bar. */
	static void openTab(MainActivity main, int tab) {
		((ViewGroup) main.findViewById(R.id.navigationBarFragment)).getChildAt(tab).performClick();
		// Runs the work the click posted, so the tab's views exist when the method returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The item ids of an adapter view, sorted. */
	static long[] ids(AdapterView<?> view) {
		// Reads the adapter rather than child views, so items scrolled off screen count too.
		long[] res = new long[view.getAdapter().getCount()];
		for (int i = 0; i < res.length; i++) {
			res[i] = view.getAdapter().getItemId(i);
		}
		// Sorting lets tests compare ids without depending on the adapter's order.
		Arrays.sort(res);
		return res;
	}

	/** Taps the item of an id, as a user does. */
	static void tapItem(AdapterView<?> view, long id) {
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			if (view.getAdapter().getItemId(i) == id) {
				// The child index is offset by the first visible position, so the item must be
				// laid out for a real view to be passed.
				view.performItemClick(view.getChildAt(i - view.getFirstVisiblePosition()), i, id);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Reached only when no adapter item carries the id.
		throw new AssertionError("No item " + id);
	}

	/** Presses and releases the Back key. */
	static void pressBack(Activity act) {
		// Down then up, because an activity handles Back when the tracked key is released.
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The dialog a fragment of the activity shows on top. */
	static Dialog topDialog(Activity act) {
		Dialog res = null;
		// The last DialogFragment found that has a dialog wins; null when none shows one.
		for (Fragment f : act.getFragmentManager().getFragments()) {
			if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
				res = ((DialogFragment) f).getDialog();
			}
		}
		return res;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static int purchased(Activity act, long vodId) {
		VodDbjo vod = DbManager.getVodTable(act).queryFullVod(vodId);
		int res = vod.getPurchased();
		// The VOD from queryFullVod is closed once its purchased flag has been copied out.
		vod.close();
		return res;
	}

	private static MainActivity vodTab(String login, String password) throws Exception {
		MainActivity main = StandInSession.logInToMain(login, password);
		// Opening the tab only after VODs are stored makes it build from loaded data.
		StandInSession.waitFor(() -> !DbManager.getVodTable(main).isEmpty());
		openTab(main, VOD_TAB);
		return main;
	}

	@Test
	@Config(qualifiers = "sw600dp-w960dp-h600dp-land")
	public void onTabletsTheTabShowsARowPerCategoryWithSeeAllAndCategoryButtons() throws Exception {
		MainActivity main = vodTab("ana", "ana-1234");
		final ListView rows = main.findViewById(R.id.genresVerticalListView);
		final GridView grid = main.findViewById(R.id.oneGenreEventsGridView);
		final AdapterView<?> coverFlow = main.findViewById(R.id.carouselView);
		// Three category rows and the two featured VODs, 501 and 503, in the carousel.
		StandInSession.waitFor(() -> rows.getCount() == 3 && coverFlow.getCount() == 2);
		assertEquals("Estrenos", text(rows.getChildAt(0), R.id.itemHListGenreTxtVw));
		assertEquals("Comedia", text(rows.getChildAt(1), R.id.itemHListGenreTxtVw));
		final AdapterView<?> premieres = rows.getChildAt(0).findViewById(R.id.horizontalEventsList);
		StandInSession.waitFor(() -> premieres.getAdapter().getCount() == 2);
		assertArrayEquals(new long[] {501, 503}, ids(coverFlow));
		final View banner = main.findViewById(R.id.bannerImage);
		StandInSession.waitFor(() -> banner.getTag() != null);

		// See All on the first row swaps the rows for a grid of that category and selects its
		// top-bar button.
		rows.getChildAt(0).findViewById(R.id.itemHListGenreSeeAll).performClick();
		StandInSession.waitFor(() -> grid.isShown() && grid.getCount() == 2);
		assertFalse(rows.isShown());
		assertTrue(main.findViewById(R.id.topBarTopButton1).isSelected());
		// Back must return to the rows and reselect the first button rather than finish the
		// activity.
		pressBack(main);
		assertTrue(rows.isShown() && !grid.isShown() && !main.isFinishing());
		assertTrue(main.findViewById(R.id.topBarTopButton0).isSelected());

		Button comedy = main.findViewById(R.id.topBarTopButton2);
		assertEquals("Comedia", comedy.getText().toString());
		comedy.performClick();
		StandInSession.waitFor(() -> grid.isShown() && grid.getCount() == 1);
		// The Comedia button shows only VOD 502, the one VOD in category 11.
		assertEquals(502, ids(grid)[0]);
	}

	@Test
	public void onPhonesTheTabShowsTheCategoryBarAndAGridOfAll() throws Exception {
		MainActivity main = vodTab("ana", "ana-1234");
		final GridView grid = main.findViewById(R.id.oneGenreEventsGridView);
		StandInSession.waitFor(() -> grid.getCount() == 3);
		assertEquals("Películas", text(main.findViewById(R.id.topBarFragment), R.id.topBarMidText));
		ViewGroup categoryBar = main.findViewById(R.id.middleBarContainer);
		Button premieres = categoryBar.findViewById(R.id.topBarTopButton1);
		assertEquals("Estrenos", premieres.getText().toString());
		premieres.performClick();
		// Estrenos narrows the phone grid from all three VODs to 501 and 503.
		StandInSession.waitFor(() -> grid.getCount() == 2);
		assertArrayEquals(new long[] {501, 503}, ids(grid));
	}

	@Test
	public void aConfigWithAVodUrlShowsThatPageAndItsLoadErrors() throws Exception {
		// The server is started here so its config can carry urlVOD before login fetches it.
		MiddlewareServer.start();
		MiddlewareServer.setConfig("urlVOD", "http://127.0.0.1:1/videoclub");
		MainActivity main = StandInSession.logInToMain("ana", "ana-1234");
		// The tab decides between the web page and the grid from the loaded config, so it is
		// opened only once that is present.
		StandInSession.waitFor(() -> ClicBlueApp.fromContext(main).getSessionData().getConfig() != null);
		openTab(main, VOD_TAB);
		StandInSession.waitFor(() -> main.findViewById(R.id.vodWebView) != null);
		WebView web = main.findViewById(R.id.vodWebView);
		assertEquals("http://127.0.0.1:1/videoclub", shadowOf(web).getLastLoadedUrl());
		// With a VOD URL the grid is never inflated.
		assertNull(main.findViewById(R.id.oneGenreEventsGridView));

		// Calls the WebView client's error callback directly; the toast puts the code and
		// description into its Spanish message.
		shadowOf(web).getWebViewClient().onReceivedError(web, -6, "net::ERR_CONNECTION_REFUSED", "http://127.0.0.1:1/videoclub");
		assertEquals("Error -6 al cargar el videoclub: net::ERR_CONNECTION_REFUSED", ShadowToast.getTextOfLatestToast());
	}

	/** The user's language is English, VOD 501's second stream. */
	@Test
	public void aPaidPurchaseMarksTheVodPurchasedAndPlaysItInTheUsersLanguage() throws Exception {
		MainActivity main = vodTab("ana", "ana-1234");
		final GridView grid = main.findViewById(R.id.oneGenreEventsGridView);
		StandInSession.waitFor(() -> grid.getCount() == 3);
		tapItem(grid, 501);
		View buy = topDialog(main).getWindow().getDecorView();
		assertEquals("La gran aventura", text(buy, R.id.vodBuyTitleTxt));
		assertEquals("Duración: 01:45:00", text(buy, R.id.vodBuyDurationTxt));
		assertEquals("Reparto: Ana Torres, Pedro Gil", text(buy, R.id.vodBuyCastTxt));
		assertEquals("Comprar", text(buy, R.id.vodBuyActionBtn));

		// Marking ana as paid first makes the server accept the purchase the button sends.
		MiddlewareServer.markPaid("ana", 501);
		buy.findViewById(R.id.vodBuyActionBtn).performClick();
		PlayerActivity player = StandInSession.follow(PlayerActivity.class);
		// The purchase is stored before the player shows, with purchased set to 1.
		assertEquals(1, purchased(main, 501));
		VideoView video = player.findViewById(R.id.playerVideoView);
		// The stream's URL is the server's address with "/api/index.php" replaced by the English
		// media path of VOD 501.
		assertTrue(shadowOf(video).getVideoURIString().startsWith(MiddlewareServer.start().replace("/api/index.php", "/media/v501_en.mp4")));
	}

	@Test
	public void anUnpaidPurchaseIsRefusedAndAnAlreadyPurchasedVodPlaysWithoutBuying() throws Exception {
		MainActivity main = vodTab("luis", "luis-5678");
		final GridView grid = main.findViewById(R.id.oneGenreEventsGridView);
		StandInSession.waitFor(() -> grid.getCount() == 3);
		tapItem(grid, 501);
		topDialog(main).findViewById(R.id.vodBuyActionBtn).performClick();
		// The refusal arrives asynchronously, so the test waits for an alert dialog with that
		// message.
		StandInSession.waitFor(() -> "No se ha podido completar la compra. Inténtelo de nuevo más tarde.".equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(0, purchased(main, 501));
		// A refused purchase must neither set the flag nor start the player.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Closes the buy dialog so the grid can be tapped again.
		topDialog(main).onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();

		tapItem(grid, 502);
		Button play = topDialog(main).findViewById(R.id.vodBuyActionBtn);
		// For luis, VOD 502 is already purchased, so the dialog offers Ver instead of Comprar.
		assertEquals("Ver", play.getText().toString());
		play.performClick();
		// peekNextStartedActivity checks the intent without removing it.
		assertEquals(PlayerActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getComponent().getClassName());
	}
}
