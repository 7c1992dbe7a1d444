/*
 * Runs the main screen and the session's data loads as a user does, through StandInSession and
 * MiddlewareServer. It also runs DbTestLoader's sample data. Tests poll the database tables with
 * waitFor instead of waiting a fixed time, using count, which closes its cursor so it can sit
 * inside a polled condition. imagePaths checks that every stored image path is a non-empty file
 * and that each key always maps to the same path, and it returns one entry per key.
 * ShadowFileBitmapFactory is installed only where downloaded images are decoded and their size
 * checked.
 */
package es.elralor.android.clicblue.gui;

import static es.elralor.android.clicblue.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.StandInSession;
import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.database.DbTableProvider;
import es.elralor.android.clicblue.database.dbjo.EventDbjo;
import es.elralor.android.clicblue.gui.data.test.DbTestLoader;
import es.elralor.android.clicblue.gui.fragment.CatchUpTabFragment;
import es.elralor.android.clicblue.gui.fragment.CouponTabFragment;
import es.elralor.android.clicblue.gui.fragment.TvGuideFragment;
import es.elralor.android.clicblue.gui.fragment.TvTabFragment;
import es.elralor.android.clicblue.gui.fragment.VodTabFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import middleware.MiddlewareServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The main screen and the data loads behind it, run as a user runs them against the middleware
 * stand-in (ana: 1250 clics), and DbTestLoader's sample data.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {
	/**
	 * One day in milliseconds, used to build the date windows for loading future events.
	 */
	private static final long DAY_MS = 86400000L;

	@After
	public void stopServer() {
		MiddlewareServer.stop();
	}

	private static int count(Cursor c) {
		int res = c.getCount();
		c.close();
		return res;
	}

	/** Robolectric's decodeFile leaves outMimeType unset; Android's reads the file with decodeStream, which sets it. */
	@Implements(BitmapFactory.class)
	public static class ShadowFileBitmapFactory extends ShadowBitmapFactory {
		@Implementation
		protected static Bitmap decodeFile(String pathName, BitmapFactory.Options opts) {
			// Reading through decodeStream sets outMimeType as it is set on a device; a file that
			// can't be opened gives null.
			try (InputStream in = new FileInputStream(pathName)) {
				return BitmapFactory.decodeStream(in, null, opts);
			} catch (IOException e) {
				return null;
			}
		}
	}

	/** The image paths stored in a table, by the value of another column; each is a file and one per value */
	private static Map<String, String> imagePaths(DbTableProvider table, String keyColumn, String pathColumn) {
		Map<String, String> res = new HashMap<>();
		Cursor c = table.queryAll();
		while (c.moveToNext()) {
			String path = c.getString(c.getColumnIndex(pathColumn));
			if (path != null) {
				// Every stored path must point to a file with content.
				assertTrue(new File(path).length() > 0);
				String key = c.getString(c.getColumnIndex(keyColumn));
				// getOrDefault yields the path itself for a new key, so the check only bites on a
				// repeated key, which must have the same path as before.
				assertEquals(res.getOrDefault(key, path), path);
				res.put(key, path);
			}
		}
		c.close();
		return res;
	}

	private static void switchTab(ViewGroup tabs, int index) {
		// Idling runs the fragment transaction, and then exactly the clicked tab must be selected.
		tabs.getChildAt(index).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < tabs.getChildCount(); i++) {
			assertEquals(i == index, tabs.getChildAt(i).isSelected());
		}
	}

	@Test
	@Config(qualifiers = "sw600dp-w960dp-h600dp-land")
	public void theFiveTabsSwitchInTheMainContainerAndComeBackToTheirState() throws Exception {
		MainActivity main = StandInSession.logInToMain("ana", "ana-1234");
		ViewGroup tabs = (ViewGroup) main.getFragmentManager().findFragmentById(R.id.navigationBarFragment).getView();
		// Premium is pressed before the round of tabs; afterwards it must still be selected, and
		// the TV grid must show two channels, the first with id 201.
		main.findViewById(R.id.middleBarPremiumBtn).performClick();
		Class<?>[] kinds = { TvTabFragment.class, CatchUpTabFragment.class, TvGuideFragment.class, VodTabFragment.class, CouponTabFragment.class };
		// Visits tabs 1 to 4 and then 0, so each fragment class is checked and the round ends on
		// TV.
		for (int i = 1; i <= kinds.length; i++) {
			switchTab(tabs, i % kinds.length);
			assertTrue(kinds[i % kinds.length].isInstance(main.getFragmentManager().findFragmentById(R.id.mainContainer)));
		}
		assertTrue(main.findViewById(R.id.middleBarPremiumBtn).isSelected());
		final GridView channels = main.findViewById(R.id.oneGenreEventsGridView);
		waitFor(() -> channels.getAdapter().getCount() == 2 && channels.getAdapter().getItemId(0) == 201);

		switchTab(tabs, 1);
		// The top-bar choice made in the catch-up tab must survive leaving for TV and coming back.
		main.findViewById(R.id.topBarTopButton1).performClick();
		assertTrue(((View) main.findViewById(R.id.oneGenreEventsGridView).getParent()).isShown());
		switchTab(tabs, 0);
		switchTab(tabs, 1);
		assertTrue(main.findViewById(R.id.topBarTopButton1).isSelected());
		assertTrue(((View) main.findViewById(R.id.oneGenreEventsGridView).getParent()).isShown());
	}

	@Test
	public void theTopBarShowsTheBalanceAndOpensSettingsAndAbout() throws Exception {
		// The app is taken from the login screen before logging in, so the balance can be polled
		// while the main screen loads.
		final ClicBlueApp app = ClicBlueApp.fromContext(StandInSession.launch());
		StandInSession.submitLogin("ana", "ana-1234");
		waitFor(() -> app.getSessionData().getUserBalance() != null);
		MainActivity main = StandInSession.follow(MainActivity.class);
		assertEquals("1250 clics", ((TextView) main.findViewById(R.id.topBarClicsText)).getText().toString());

		// The overflow menu opens on touch down; its first item opens the about dialog.
		main.findViewById(R.id.topBarOverFlowBtn).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog about = (AlertDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag("aboutDialog")).getDialog();
		assertTrue(about.isShowing());
		assertEquals(main.getString(R.string.about_text, "1.0", "0123456789abcdef"), shadowOf(about).getMessage().toString());

		main.findViewById(R.id.topBarSettingsBtn).performClick();
		StandInSession.follow(SettingsActivity.class);
	}

	@Test
	// A phone tall enough to give the TV grid room under the cover flow and the highlights
	@Config(qualifiers = "w360dp-h640dp", shadows = ShadowFileBitmapFactory.class)
	public void theSessionLoadsFillTheirTablesWithImagesDownloadedOnceAndShownInViews() throws Exception {
		// One after another, as the pool of the older Android versions the app runs on may run them
		ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
		final MainActivity main = StandInSession.logInToMain("ana", "ana-1234");
		final ClicBlueApp app = ClicBlueApp.fromContext(main);
		// Waits for every session load: 6 channel logos, 3 VOD logos and 3 event logos (keyed by
		// eventLogo, so events sharing one count once), 4 coupons, some spots, the config and the
		// balance.
		waitFor(() -> imagePaths(DbManager.getChannelTable(app), "id", "logoFilePath").size() == 6
				&& imagePaths(DbManager.getVodTable(app), "id_content", "logoFilePath").size() == 3
				&& imagePaths(DbManager.getEventTable(app), "eventLogo", "logoFilePath").size() == 3
				&& count(DbManager.getCouponTable(app).queryAll()) == 4 && count(DbManager.getSchedSpotTable(app).queryAll()) > 0
				&& app.getSessionData().getConfig() != null && app.getSessionData().getUserBalance() == 1250);
		assertTrue(app.getSessionData().getConfig().getInPromo());
		long now = System.currentTimeMillis();
		int current = 0;
		int catchup = 0;
		Cursor c = DbManager.getEventTable(app).queryAll();
		while (c.moveToNext()) {
			EventDbjo ev = new EventDbjo(c);
			// An event is current when it has started and not ended: init <= now < end.
			current += ev.getInit().getTime() <= now && ev.getEnd().getTime() > now ? 1 : 0;
			catchup += ev.getCatchupURL() != null ? 1 : 0;
		}
		c.close();
		assertEquals(6, current);
		assertTrue(catchup > 0);
		List<String> logos = MiddlewareServer.getRecords("img").stream()
				.filter(path -> path.matches(".*/img/(ch|ev|v)\\d+\\.png")).collect(Collectors.toList());
		// 6 + 3 + 3 = 12 logo requests, all different, so each image is downloaded once even when
		// rows share it.
		assertEquals(12, logos.size());
		assertEquals(12, new HashSet<>(logos).size());

		final ImageView logo = ((GridView) main.findViewById(R.id.oneGenreEventsGridView)).getChildAt(0).findViewById(R.id.itemLiveLogoImg);
		waitFor(() -> logo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) logo.getDrawable()).getBitmap() != null);
		// The bitmap is decoded from the downloaded file through ShadowFileBitmapFactory.
		assertEquals(16, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());

		final Date loadedUntil = app.getDataManager().getMaxEventLoadedDate();
		// Asks for events up to two days past the furthest loaded one, then waits for at least 24
		// events of channel 101 in the second of those days.
		assertTrue(app.getDataManager().loadFutureEvents(main, new Date(loadedUntil.getTime() + 2 * DAY_MS)));
		waitFor(() -> count(DbManager.getEventTable(app).clQueryByChannel(101, loadedUntil.getTime() + DAY_MS,
				loadedUntil.getTime() + 2 * DAY_MS).loadInBackground()) >= 24);
		// Loading future days must not duplicate channel 101's current event.
		assertEquals(1, count(DbManager.getEventTable(app).queryCurrentByChannels(new long[] { 101 })));
	}

	@Test
	public void dbTestLoaderFillsTheTablesWithItsSamplesAndPlaceholderImages() throws Exception {
		final ClicBlueApp app = ClicBlueApp.fromContext(StandInSession.launch());
		DbTestLoader.getInstance().init(app);
		// Only the coupon count is polled; the other tables are then read directly.
		waitFor(() -> count(DbManager.getCouponTable(app).queryAll()) == 60);
		assertEquals(16, count(DbManager.getGenreTable(app).queryAll()));
		assertEquals(6, count(DbManager.getCouponSectorTable(app).queryAll()));
		assertEquals(30, imagePaths(DbManager.getChannelTable(app), "id", "logoFilePath").size());
		// Each coupon has both a QR file and a resource file, one per coupon.
		assertEquals(60, imagePaths(DbManager.getCouponTable(app), "id_coupon", "qr").size());
		assertEquals(60, imagePaths(DbManager.getCouponTable(app), "id_coupon", "coupon_resource").size());
		assertEquals(count(DbManager.getEventTable(app).queryAll()), imagePaths(DbManager.getEventTable(app), "id", "logoFilePath").size());
		// Each of the three sample channels has exactly one current event.
		assertEquals(3, count(DbManager.getEventTable(app).queryCurrentByChannels(new long[] { 1000, 15000, 30000 })));
	}
}
