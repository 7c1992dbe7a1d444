/*
 * Drives MainActivity's catch-up tab end to end against a MiddlewareServer, under phone and tablet
 * screen qualifiers. Each test logs in through TvTabFragmentTest and opens tab 1. Because the
 * lists fill after the tab opens, each test then polls with StandInSession.waitFor until the lists
 * show the expected titles. The phone test covers the genre bar and the featured carousel. The
 * tablet tests cover per-genre rows, the See all grid, the back key and the filter dialog. The
 * last test exercises FilterDatesAdapter on its own. openTab, titles and row are package-visible
 * so other tab tests reuse them.
 */
package es.elralor.android.clicblue.gui.fragment;

import static es.elralor.android.clicblue.gui.fragment.TvTabFragmentTest.playerStartedWith;
import static es.elralor.android.clicblue.gui.fragment.TvTabFragmentTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.StandInSession;
import es.elralor.android.clicblue.database.dbjo.EventDbjo;
import es.elralor.android.clicblue.gui.MainActivity;
import es.elralor.android.clicblue.gui.data.FilterDatesAdapter;
import es.elralor.android.clicblue.util.Toolbox;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import java.util.Set;
import java.util.TreeSet;

import middleware.MiddlewareServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The catch-up tab of user ana. The stand-in's catch-up: Noticias (channel 101) and Deportes (102)
 * on TV, Cine (201) on Premium; featured or not.
 */
@RunWith(RobolectricTestRunner.class)
public class CatchUpTabFragmentTest {

	/**
	 * Runs after every test, whether it passed or failed, to stop the MiddlewareServer.
	 */
	@After
	public void stopServer() {
		MiddlewareServer.stop();
	}

	/** Taps the tab at the given position of the tab bar. */
	static void openTab(MainActivity main, int position) {
		((ViewGroup) main.findViewById(R.id.navigationBarFragment)).getChildAt(position).performClick();
		// Idling the main looper runs the work the click queued, so the tab's fragment is in place
		// before the caller looks up its views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The titles of the catch-up events an adapter view shows, each checked to be catch-up. */
	static Set<String> titles(AdapterView<?> events) {
		// A TreeSet drops order and duplicates, so assertions compare which titles are shown, not
		// how they are sorted.
		Set<String> res = new TreeSet<>();
		for (int i = 0; i < events.getAdapter().getCount(); i++) {
			// Each adapter item is a Cursor row that EventDbjo reads. A non-null catch-up URL is
			// asserted for every item, so a single non-catch-up event fails the test.
			EventDbjo ev = new EventDbjo((Cursor) events.getItemAtPosition(i));
			assertTrue(ev.getCatchupURL() != null);
			res.add(ev.getTitle());
		}
		return res;
	}

	/** The events of a genre row of the tablet layout. */
	static AdapterView<?> row(ListView rows, String genre) {
		// Only rows the ListView has laid out as children are searched, so a genre scrolled out of
		// view is not found and null comes back.
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (genre.contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.itemHListGenreTxtVw)).getText())) {
				return rows.getChildAt(i).findViewById(R.id.horizontalEventsList);
			}
		}
		// Callers dereference the result directly, so an absent genre ends the test with a
		// NullPointerException rather than an assertion message.
		return null;
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void onAPhoneTheGenreBarPicksTheCatchUpEventsListedAndATapPlaysOne() throws Exception {
		// In the phone layout the genres list holds events directly, so titles reads it as one
		// flat list.
		MainActivity main = TvTabFragmentTest.logInToMain();
		openTab(main, 1);
		final ListView events = main.findViewById(R.id.genresVerticalListView);
		StandInSession.waitFor(() -> events.getCount() > 0);
		// With no genre chosen, the list holds the catch-up of both TV genres: Mesa de debate from
		// Noticias and Resumen deportivo from Deportes.
		assertEquals(Set.of("Mesa de debate", "Resumen deportivo"), titles(events));

		ViewGroup genreBar = main.findViewById(R.id.middleBarContainer);
		// The genre bar's third button must be labelled Deportes. Clicking it narrows the list to
		// that genre's one catch-up event, which the wait below checks.
		TextView sports = genreBar.findViewById(R.id.topBarTopButton2);
		assertEquals("Deportes", sports.getText().toString());
		sports.performClick();
		StandInSession.waitFor(() -> titles(events).equals(Set.of("Resumen deportivo")));
		tap(events, 0);
		// The item id of the tapped row must equal the catchupId extra that the player was started
		// with.
		assertEquals(events.getItemIdAtPosition(0), playerStartedWith("catchupId"));

		// The carousel holds every featured catch-up event, Premium included, and the caption
		// below it follows the selected item.
		final AdapterView<?> featured = main.findViewById(R.id.carouselView);
		StandInSession.waitFor(() -> featured.getCount() > 0);
		assertEquals(Set.of("Telediario", "Fútbol en directo", "Estreno de la semana"), titles(featured));
		EventDbjo shown = new EventDbjo((Cursor) featured.getSelectedItem());
		// Maps the selected event's channel to its display name: 101 gives Canal Noticias, 102
		// gives Deportes Directo, and any other id gives Cine Premium.
		String channel = shown.getIdChannel() == 101 ? "Canal Noticias" : shown.getIdChannel() == 102 ? "Deportes Directo" : "Cine Premium";
		assertEquals(channel + " - " + shown.getTitle(), ((TextView) main.findViewById(R.id.carouselEventNameTxtVw)).getText().toString());
		// Tapping the carousel at its selected position must start the player with that event's id
		// as catchupId.
		tap(featured, featured.getSelectedItemPosition());
		assertEquals(shown.getId().longValue(), playerStartedWith("catchupId"));
	}

	@Test
	@Config(qualifiers = "sw600dp-w960dp-h600dp-land")
	public void onATabletEachGenreHasARowWhoseSeeAllShowsAGridUntilBack() throws Exception {
		MainActivity main = TvTabFragmentTest.logInToMain();
		openTab(main, 1);
		final ListView rows = main.findViewById(R.id.genresVerticalListView);
		// The wait covers both the row count and the Deportes row's own adapter, because each
		// row's horizontal list fills after the row itself appears.
		StandInSession.waitFor(() -> rows.getChildCount() == 2 && row(rows, "Deportes").getAdapter().getCount() > 0);
		assertEquals(Set.of("Mesa de debate"), titles(row(rows, "Noticias")));
		tap(row(rows, "Noticias"), 0);
		assertEquals(row(rows, "Noticias").getItemIdAtPosition(0), playerStartedWith("catchupId"));

		final AdapterView<?> grid = main.findViewById(R.id.oneGenreEventsGridView);
		((View) row(rows, "Deportes").getParent()).findViewById(R.id.itemHListGenreSeeAll).performClick();
		// See all swaps the rows for the grid and selects Deportes, the genre bar's third button.
		StandInSession.waitFor(() -> grid.isShown() && grid.getCount() > 0);
		assertFalse(rows.isShown());
		assertEquals(Set.of("Resumen deportivo"), titles(grid));
		assertTrue(main.findViewById(R.id.topBarTopButton2).isSelected());
		// Back first closes the grid and reselects the first genre-bar button; it does not leave
		// the activity.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(rows.isShown() && !grid.isShown());
		assertTrue(main.findViewById(R.id.topBarTopButton0).isSelected());

		// The second genre-bar button opens the grid for Noticias straight from the rows view.
		main.findViewById(R.id.topBarTopButton1).performClick();
		StandInSession.waitFor(() -> grid.isShown() && titles(grid).equals(Set.of("Mesa de debate")));
		// The rest of the genres are in the "more" list: Cine, Infantil (no catch-up), Documentales
		Spinner more = main.findViewById(R.id.topBarMoreSpinner);
		// Choosing spinner entry 1 must empty the grid. Entry 0 is then reselected, and the
		// Premium button switches the grid to Premium catch-up, where only Así se hizo is
		// expected.
		assertEquals(3, more.getCount());
		more.setSelection(1);
		StandInSession.waitFor(() -> grid.getCount() == 0);
		more.setSelection(0);
		main.findViewById(R.id.middleBarPremiumBtn).performClick();
		StandInSession.waitFor(() -> grid.getCount() > 0);
		assertEquals(Set.of("Así se hizo"), titles(grid));
	}

	/** Ticks the box of the given text in a list of the filter dialog. */
	private static void tick(ListView list, String text) {
		// Only boxes already laid out are searched, and every matching box is ticked, not just the
		// first. setChecked fires the box's change listener without a click.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text.contentEquals(((CheckBox) list.getChildAt(i)).getText())) {
				((CheckBox) list.getChildAt(i)).setChecked(true);
			}
		}
	}

	@Test
	@Config(qualifiers = "sw600dp-w960dp-h600dp-land")
	public void theFilterNarrowsTheRowsToTheChosenGenresChannelsAndDaysOfCatchUpAndStays() throws Exception {
		final MainActivity main = TvTabFragmentTest.logInToMain();
		// Tomorrow's programmes loaded from the guide
		openTab(main, 2);
		final Calendar day = Calendar.getInstance();
		// tomorrow is the next local midnight: today's midnight plus 86,400,000 ms. For example,
		// at 15:00 on one day the result is 00:00 of the following day. The calendar is cloned so
		// that day keeps the current time.
		final long tomorrow = Toolbox.alignCalendarToMidnight((Calendar) day.clone()).getTimeInMillis() + 24 * 3600000;
		// Moving the guide to tomorrow loads those programmes. The filter's day list can then be
		// checked to leave them out.
		main.findViewById(R.id.topBarTopButton2).performClick();
		StandInSession.waitFor(() -> TvGuideFragmentTest.showsDay(main, tomorrow));
		openTab(main, 1);
		final ListView rows = main.findViewById(R.id.genresVerticalListView);
		StandInSession.waitFor(() -> rows.getChildCount() == 2);
		// Keeps the genres cursor's notification URI, so the end of the test can signal new data
		// on it.
		Uri genresLoaded = ((CursorAdapter) rows.getAdapter()).getCursor().getNotificationUri();

		main.findViewById(R.id.topBarFiltersBtn).performClick();
		// Idling lets the dialog show, after which ShadowDialog hands it back as the latest
		// dialog.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog filter = ShadowDialog.getLatestDialog();
		final ListView days = filter.findViewById(R.id.filterDatesList);
		final ListView channels = filter.findViewById(R.id.filterChannelsList);
		// The test waits for six channel rows because tick only finds boxes that are already laid
		// out.
		StandInSession.waitFor(() -> channels.getChildCount() == 6);
		// The days with catch-up, none of the programmes to come
		DateFormat format = DateFormat.getDateInstance();
		// The last row of the day list must not carry tomorrow's date, formatted with the same
		// default DateFormat as the rows.
		assertNotEquals(format.format(tomorrow), ((CheckBox) days.getChildAt(days.getChildCount() - 1)).getText().toString());
		day.add(Calendar.DAY_OF_YEAR, -1);
		// day has just been moved back to yesterday. That date is ticked, and day is aligned to
		// midnight below to give the window start.
		tick(days, format.format(day.getTime()));
		tick(channels, "Canal Noticias");
		((CheckBox) filter.findViewById(R.id.filterGenresChkBx)).setChecked(true);
		// Idling lets the genre box's change reach the dialog before Accept is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		filter.findViewById(R.id.filterAcceptBtn).performClick();

		// All the genres of the filter, of which the TV tab lists those with catch-up on TV
		StandInSession.waitFor(() -> rows.getCount() == 2 && row(rows, "Deportes").getAdapter().getCount() == 0
				&& row(rows, "Noticias").getAdapter().getCount() > 0);
		AdapterView<?> news = row(rows, "Noticias");
		long dayStart = Toolbox.alignCalendarToMidnight(day).getTimeInMillis();
		// Every event left in the Noticias row must be on channel 101 and start in the half-open
		// window from dayStart up to dayStart plus 24 hours.
		for (int i = 0; i < news.getAdapter().getCount(); i++) {
			EventDbjo ev = new EventDbjo((Cursor) news.getItemAtPosition(i));
			assertTrue(ev.getIdChannel() == 101 && ev.getInit().getTime() >= dayStart && ev.getInit().getTime() < dayStart + 24 * 3600000);
		}

		// New catch-up data reloads the genres, and the filter stays
		main.getContentResolver().notifyChange(genresLoaded, null);
		shadowOf(Looper.getMainLooper()).idle();
		// The half-second sleep and a waitFor whose condition already holds give the reload time
		// to run. Two rows afterwards show that the filter still applies.
		Thread.sleep(500);
		StandInSession.waitFor(() -> true);
		assertEquals(2, rows.getCount());
	}

	@Test
	public void theFiltersSelectAllTicksEveryRowListedAndLetsOneBeUnticked() {
		// A bare activity gives the adapter and the select-all box a context; this test needs no
		// login or server.
		Activity dialog = Robolectric.buildActivity(Activity.class).setup().get();
		CheckBox all = new CheckBox(dialog);
		// With no catch-up yet, today alone is listed
		FilterDatesAdapter days = new FilterDatesAdapter(dialog, all, new ArrayList<Long>());
		// Ticking select-all selects every listed day. With only today listed, the selection is
		// exactly that one item's id.
		all.setChecked(true);
		assertEquals(Arrays.asList(days.getItemId(0)), days.getItemsSelected());

		ListView list = new ListView(dialog);
		// getView with no convertView builds a new row whose box reflects the adapter's selection.
		View row = days.getView(0, null, list);
		CheckBox today = row.findViewById(R.id.filterCheckBox);
		assertTrue(today.isChecked());
		// Unticking the row's box must remove that day from the adapter's selection.
		today.setChecked(false);
		// Drawn again, as when scrolled back
		days.getView(0, row, list);
		// Binding the same row again must leave it unticked, so the adapter's state decides the
		// box, not the reused view.
		assertFalse(today.isChecked());
		assertTrue(days.getItemsSelected().isEmpty());
	}
}
