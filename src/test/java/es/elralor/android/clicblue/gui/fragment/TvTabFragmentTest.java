/*
 * Tests that log user ana in through StandInSession on a phone-sized screen, then drive the TV
 * tab's grid, premium bar, carousel and highlights list. Expected titles are read back from the
 * event table the app itself filled. StandInSession.waitFor polls until asynchronous loads settle.
 * The tap helper clicks visible adapter items, and the intent the application last started shows
 * which channel the player received. Two further tests call ImageManager directly to check how an
 * image view rebound while loading is treated, and how a call made while the manager starts is
 * treated.
 */
package es.elralor.android.clicblue.gui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.StandInSession;
import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.database.dbjo.EventDbjo;
import es.elralor.android.clicblue.database.table.EventTable;
import es.elralor.android.clicblue.gui.MainActivity;
import es.elralor.android.clicblue.gui.PlayerActivity;
import es.elralor.android.clicblue.gui.data.ImageManager;
import es.elralor.android.clicblue.util.ManagerThreadTest;

import middleware.MiddlewareServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The TV tab of user ana on a phone, against the stand-in's channels and programmes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TvTabFragmentTest {

	/**
	 * Runs after every test so the middleware server's state does not carry into the next test.
	 */
	@After
	public void stopServer() {
		MiddlewareServer.stop();
	}

	/** Logs ana in and follows the splash to MainActivity once the login's loads have ended. */
	static MainActivity logInToMain() throws Exception {
		return StandInSession.logInToMain("ana", "ana-1234");
	}

	/** The programme on now on a channel, as the app stored it. */
	static EventDbjo onNow(long channelId) {
		// Queries a single channel, so the cursor holds at most that channel's current event, and
		// the helper reads its first row.
		Cursor c = DbManager.getEventTable(RuntimeEnvironment.getApplication()).queryCurrentByChannels(new long[] {channelId});
		c.moveToFirst();
		EventDbjo res = new EventDbjo(c);
		// Called before the cursor is closed, so the returned event is read while c is still open.
		res.detachFromCursor();
		c.close();
		return res;
	}

	/** The content id of the kind ("channelId", "catchupId") the player was last started with. */
	static long playerStartedWith(String kind) {
		// Robolectric's getNextStartedActivity removes the intent it returns, so successive calls
		// check successive player starts in order.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
		// The extra's key is PlayerActivity's package plus "." plus kind, e.g.
		// "es.elralor.android.clicblue.gui.channelId"; -1 comes back when the intent lacks it.
		return started.getLongExtra(PlayerActivity.class.getPackage().getName() + "." + kind, -1);
	}

	static void tap(AdapterView<?> list, int position) throws Exception {
		// getChildAt only indexes laid-out children, so the position must be on screen; e.g.
		// position 5 with first visible 3 is child 2.
		StandInSession.waitFor(() -> list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition());
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
	}

	private static String gridTitle(GridView grid, int position) {
		// Uses the position directly as a child index, which matches only while the grid's first
		// visible item is position 0.
		return ((TextView) grid.getChildAt(position).findViewById(R.id.itemLiveEventTitleTxtVw)).getText().toString();
	}

	@Test
	public void theTvTabShowsTheLiveChannelsWithTheirProgrammesAndATapPlaysOne() throws Exception {
		MainActivity main = logInToMain();
		final GridView grid = main.findViewById(R.id.oneGenreEventsGridView);
		// Two laid-out children are needed before the titles of positions 0 and 1 can be read.
		StandInSession.waitFor(() -> grid.getCount() == 3 && grid.getChildCount() > 1);
		assertEquals(onNow(101).getTitle(), gridTitle(grid, 0));
		assertEquals(onNow(102).getTitle(), gridTitle(grid, 1));

		main.findViewById(R.id.middleBarPremiumBtn).performClick();
		// Waiting for id 202 at position 1 keeps the check from reading the TV list's views before
		// the premium adapter replaces them.
		StandInSession.waitFor(() -> grid.getCount() == 2 && grid.getChildCount() > 1 && grid.getItemIdAtPosition(1) == 202);
		assertEquals(onNow(202).getTitle(), gridTitle(grid, 1));
		assertTrue(main.findViewById(R.id.middleBarPremiumBtn).isSelected());
		main.findViewById(R.id.middleBarTvBtn).performClick();
		// Back on the TV list, position 1 is channel 102, which the player must receive.
		StandInSession.waitFor(() -> grid.getCount() == 3);
		tap(grid, 1);
		assertEquals(102, playerStartedWith("channelId"));

		AdapterView<?> coverFlow = main.findViewById(R.id.carouselView);
		// The carousel label joins the channel name, " - " and the programme on now.
		assertEquals("Canal Noticias - " + onNow(101).getTitle(), ((TextView) main.findViewById(R.id.carouselEventNameTxtVw)).getText().toString());
		tap(coverFlow, coverFlow.getSelectedItemPosition());
		assertEquals(101, playerStartedWith("channelId"));

		// The stand-in's config has inPromo set
		AdapterView<?> highlights = main.findViewById(R.id.highLightsListView);
		// Must be visible before it is tapped; its first item starts channel 301.
		assertTrue(highlights.isShown());
		tap(highlights, 0);
		assertEquals(301, playerStartedWith("channelId"));

		// String.valueOf turns a null tag into "null", so the wait keeps polling until the banner
		// image has been set.
		StandInSession.waitFor(() -> String.valueOf(main.findViewById(R.id.bannerImage).getTag()).endsWith("BANNER_701"));
	}

	@Test
	public void aChannelWithNothingOnNowHeadingTheGridLeavesTheOthersRefreshed() throws Exception {
		MainActivity main = logInToMain();
		final EventTable events = DbManager.getEventTable(main);
		final long cartoonsId = onNow(202).getId();
		// Lets the first logo fetch finish, so a path found later can only come from the refresh
		// triggered by the premium button.
		StandInSession.waitFor(() -> onNow(202).getLogoFilePath() != null);
		// A gap in channel 201's schedule, and channel 202's programme begun since its logos were fetched
		events.delete("id=?", new String[] {Long.toString(onNow(201).getId())});
		events.insertLogoFile(cartoonsId, null);

		main.findViewById(R.id.middleBarPremiumBtn).performClick();
		// Passes only if the refresh goes on past the empty channel and stores channel 202's logo
		// path again.
		StandInSession.waitFor(() -> onNow(202).getLogoFilePath() != null);
	}

	@Test
	public void aRecycledViewClearedBeforeItsLogoLoadedStaysClear() throws Exception {
		MainActivity main = logInToMain();
		ImageManager images = ClicBlueApp.fromContext(main).getImageManager();
		// An empty cache makes the first call start a load rather than set a cached image.
		images.clearCache();
		ImageView logo = new ImageView(main);
		images.setOrLoadAsyncImage(DbManager.getChannelTable(main).queryById(101).getLogoFilePath(), logo, false);
		// Bound again to a row without a logo while the first one loads
		images.setOrLoadAsyncImage(null, logo, false);
		final boolean[] loaded = {false};
		// This load's callback gives the test a point to wait for before checking the first view.
		images.setOrLoadAsyncImage(DbManager.getChannelTable(main).queryById(102).getLogoFilePath(), new ImageView(main), false,
				(view, bitmap) -> loaded[0] = true);
		StandInSession.waitFor(() -> loaded[0]);
		// The view rebound to a null path must keep neither the first load's tag nor its bitmap.
		assertNull(logo.getTag());
		assertNull(((BitmapDrawable) logo.getDrawable()).getBitmap());
	}

	@Test
	public void anImageSetAsTheManagerStartsIsSet() throws Exception {
		final ImageManager images = new ImageManager(RuntimeEnvironment.getApplication());
		final ImageView logo = new ImageView(RuntimeEnvironment.getApplication());
		// Passes when returnsWhenCalledAsItStarts reports true for a null-path call made on a
		// newly built manager.
		assertTrue(ManagerThreadTest.returnsWhenCalledAsItStarts(images, () -> images.setOrLoadAsyncImage(null, logo, false)));
	}
}
