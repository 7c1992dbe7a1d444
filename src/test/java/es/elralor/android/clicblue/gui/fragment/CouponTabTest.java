/*
 * Exercises the coupons tab on tablet and phone layouts against a MiddlewareServer. It covers
 * sector rows and the See all grid, the sector bar, a refresh that takes the device location into
 * account, and a coupon's exchange dialog with its map. Each test logs in through StandInSession
 * and opens the tab with VodTabTest's helpers, which also read ids and texts and find the top
 * dialog. Tests poll with waitFor until loads settle. Location-aware steps first grant the
 * permission and set a last known GPS fix through Robolectric's shadows. The map test runs
 * AsyncTasks one at a time so marker updates keep their order.
 */
package es.elralor.android.clicblue.gui.fragment;

import static es.elralor.android.clicblue.gui.fragment.VodTabTest.ids;
import static es.elralor.android.clicblue.gui.fragment.VodTabTest.openTab;
import static es.elralor.android.clicblue.gui.fragment.VodTabTest.pressBack;
import static es.elralor.android.clicblue.gui.fragment.VodTabTest.tapItem;
import static es.elralor.android.clicblue.gui.fragment.VodTabTest.text;
import static es.elralor.android.clicblue.gui.fragment.VodTabTest.topDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.NinePatchDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.StandInSession;
import es.elralor.android.clicblue.gui.MainActivity;

import java.io.File;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import middleware.MiddlewareServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The coupons tab against the stand-in: sector 1 has 601 (Madrid) and 602 (Barcelona), sector 2
 * 603 (retailers in Madrid and Barcelona), sector 3 604 (Madrid); 601 and 603 featured.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponTabTest {

	/**
	 * The tab's position among the navigation bar's children, as openTab counts them.
	 */
	private static final int COUPON_TAB = 4;
	/** A user in Madrid, 600 m from the retailer of 603 there */
	private static final LatLng USER = new LatLng(40.4160, -3.7000);

	@After
	public void stopServer() {
		// Runs after every test, pass or fail, to stop the MiddlewareServer.
		MiddlewareServer.stop();
	}

	/**
	 * Call this before the action that should see the location. It grants ACCESS_FINE_LOCATION and
	 * sets the GPS provider's last known fix to USER, with 50 m accuracy.
	 */
	private static void setUserLocation() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(USER.latitude);
		fix.setLongitude(USER.longitude);
		fix.setAccuracy(50);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/**
	 * Logs in with fixed credentials and opens the coupons tab. No location is set at this point,
	 * so the first load runs without one.
	 */
	private static MainActivity couponTab() throws Exception {
		MainActivity main = StandInSession.logInToMain("ana", "ana-1234");
		openTab(main, COUPON_TAB);
		return main;
	}

	/**
	 * Projects the point to the map view's pixels and requires it to lie strictly inside the view,
	 * so a point exactly on an edge counts as off screen.
	 */
	private static boolean onScreen(MapView view, LatLng point) {
		Point p = view.getMap().getProjection().toScreenLocation(point);
		return p.x > 0 && p.x < view.getWidth() && p.y > 0 && p.y < view.getHeight();
	}

	/**
	 * Keeps the order in which the map returns its markers, so comparing with List.of also checks
	 * that order.
	 */
	private static List<String> titles(GoogleMap map) {
		List<String> res = new ArrayList<>();
		for (Marker m : map.getMarkers()) {
			res.add(m.getTitle());
		}
		return res;
	}

	@Test
	@Config(qualifiers = "sw600dp-w960dp-h600dp-land")
	public void onTabletsTheTabShowsARowPerSectorWithSeeAllAndSectorButtons() throws Exception {
		MainActivity main = couponTab();
		final ListView rows = main.findViewById(R.id.genresVerticalListView);
		final GridView grid = main.findViewById(R.id.oneGenreEventsGridView);
		final AdapterView<?> coverFlow = main.findViewById(R.id.carouselView);
		// The tablet view shows three sector rows, and the carousel shows the two featured
		// coupons, 601 then 603.
		StandInSession.waitFor(() -> rows.getCount() == 3 && coverFlow.getCount() == 2);
		assertArrayEquals(new long[] {601, 603}, ids(coverFlow));
		assertEquals("Restauración", text(rows.getChildAt(0), R.id.itemHListGenreTxtVw));
		assertEquals("Moda", text(rows.getChildAt(1), R.id.itemHListGenreTxtVw));
		final AdapterView<?> fashion = rows.getChildAt(1).findViewById(R.id.horizontalEventsList);
		// Moda is the second row. Its list fills after the row appears, hence the separate wait.
		StandInSession.waitFor(() -> fashion.getAdapter().getCount() == 1);

		// See all on Moda shows only 603 and selects the sector bar's third button, so button 2
		// stands for sector 2.
		rows.getChildAt(1).findViewById(R.id.itemHListGenreSeeAll).performClick();
		StandInSession.waitFor(() -> grid.isShown() && grid.getCount() == 1);
		assertEquals(603, ids(grid)[0]);
		assertTrue(main.findViewById(R.id.topBarTopButton2).isSelected());
		// Back must only close the grid: the rows return and the activity is not finishing.
		pressBack(main);
		assertTrue(rows.isShown() && !grid.isShown() && !main.isFinishing());

		// Button 1 opens sector 1's grid with 601 and 602, in that order.
		main.findViewById(R.id.topBarTopButton1).performClick();
		StandInSession.waitFor(() -> grid.isShown() && grid.getCount() == 2);
		assertArrayEquals(new long[] {601, 602}, ids(grid));
	}

	@Test
	public void onPhonesTheSectorBarFiltersTheListAndRefreshReloadsForTheCurrentLocation() throws Exception {
		MainActivity main = couponTab();
		final ListView list = main.findViewById(R.id.genresVerticalListView);
		// On a phone, without a location, the list shows all four coupons.
		StandInSession.waitFor(() -> list.getCount() == 4);
		View sectorBar = main.findViewById(R.id.middleBarContainer);
		// Sector 2 leaves only 603, and button 0 brings back all four.
		sectorBar.findViewById(R.id.topBarTopButton2).performClick();
		StandInSession.waitFor(() -> list.getCount() == 1);
		assertEquals(603, ids(list)[0]);
		sectorBar.findViewById(R.id.topBarTopButton0).performClick();
		StandInSession.waitFor(() -> list.getCount() == 4);

		setUserLocation();
		// With the Madrid fix set before Refresh, the reload drops 602, the Barcelona-only coupon,
		// and keeps 601, 603 and 604.
		main.findViewById(R.id.topBarRefreshBtn).performClick();
		StandInSession.waitFor(() -> list.getCount() == 3);
		assertArrayEquals(new long[] {601, 603, 604}, ids(list));
	}

	@Test
	public void aCouponShowsItsExchangeAndItsRetailersOnAMapAroundTheUser() throws Exception {
		MainActivity main = couponTab();
		final ListView list = main.findViewById(R.id.genresVerticalListView);
		StandInSession.waitFor(() -> list.getCount() == 4);
		// Tapping 603 opens its exchange dialog, which topDialog then returns.
		tapItem(list, 603);
		Dialog exchange = topDialog(main);
		View dlg = exchange.getWindow().getDecorView();
		// Its style's minimum width, and the map's frameless panel
		assertTrue(dlg.getWidth() > main.getWindow().getDecorView().getWidth() * 9 / 10);
		assertEquals("20% de descuento", text(dlg, R.id.exchTextHead));
		// today is the current UTC day's midnight in milliseconds, found by truncating to a
		// multiple of 86,400,000. The expiry is expected 15 days after it, shown in the default
		// date format.
		long today = System.currentTimeMillis() / 86400000L * 86400000L;
		assertEquals("Válido hasta el " + DateFormat.getDateInstance().format(new Date(today + 15 * 86400000L)), text(dlg, R.id.exchTextSubhead));
		assertEquals("CB-603-20", text(dlg, R.id.exchTextCode));
		final View qr = dlg.findViewById(R.id.exchImage2dCode);
		// The QR code is ready once the view's tag holds a file path, and that file must not be
		// empty.
		StandInSession.waitFor(() -> qr.getTag() != null);
		assertTrue(new File(qr.getTag().toString()).length() > 0);
		dlg.findViewById(R.id.exchButtonConditions).performClick();
		// The conditions button starts an activity whose data is the coupon's conditions URL.
		Intent conditions = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("https://cupones.example/603/condiciones", conditions.getDataString());

		// Without a location the map frames the retailers stored with the coupon
		dlg.findViewById(R.id.exchButtonMap).performClick();
		// Advancing the looper's clock by 3 seconds runs delayed work the click queued, so the map
		// dialog exists before topDialog reads it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Dialog mapDialog = topDialog(main);
		assertEquals("Dónde canjear: 20% de descuento", text(mapDialog.getWindow().getDecorView(), R.id.mapDlgTitle));
		MapView mapView = mapDialog.findViewById(R.id.mapDlgMapView);
		// The map dialog's window background must not be a nine-patch drawable.
		assertFalse(mapDialog.getWindow().getDecorView().getBackground() instanceof NinePatchDrawable);
		GoogleMap map = mapView.getMap();
		// With no location, the markers are the coupon's two Moda retailers in that order, and
		// each must lie inside the map view.
		assertEquals(List.of("Moda Centro", "Moda Diagonal"), titles(map));
		for (Marker m : map.getMarkers()) {
			assertTrue(onScreen(mapView, m.getPosition()));
		}
		// Closing the map must leave the exchange dialog showing underneath.
		mapDialog.findViewById(R.id.mapDlgCloseButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(mapDialog.isShowing());
		assertTrue(exchange.isShowing());

		// With one the camera frames the user and every retailer, then slides to the user and the
		// nearest; at each stop the markers follow the middleware's retailers within the visible area
		// (Robolectric's clock runs the 2 s slide at once: downloads go one at a time to keep the order
		// that a slide's time between them gives)
		ExecutorService downloads = Executors.newSingleThreadExecutor();
		// A single-thread executor makes AsyncTasks finish in the order they were submitted. It is
		// shut down at the end of the test.
		ShadowPausedAsyncTask.overrideExecutor(downloads);
		// The fix is set only now, so the earlier map had no location to use.
		setUserLocation();
		dlg.findViewById(R.id.exchButtonMap).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		MapView userView = topDialog(main).findViewById(R.id.mapDlgMapView);
		final GoogleMap aroundUser = userView.getMap();
		// Once the camera has settled near the user, only Moda Centro remains as a marker, with
		// its info window open.
		StandInSession.waitFor(() -> titles(aroundUser).equals(List.of("Moda Centro")));
		Marker nearest = aroundUser.getMarkers().get(0);
		assertTrue(nearest.isInfoWindowShown());
		// The final camera must be zoomed in past level 12 with both the user and that retailer on
		// screen.
		assertTrue(aroundUser.getCameraPosition().zoom > 12 && onScreen(userView, USER) && onScreen(userView, nearest.getPosition()));

		// Zooming out to level 4 widens the visible area, so both retailers are listed again.
		aroundUser.moveCamera(CameraUpdateFactory.zoomTo(4));
		StandInSession.waitFor(() -> titles(aroundUser).equals(List.of("Moda Centro", "Moda Diagonal")));
		// Shutting the executor down keeps its thread from outliving the test.
		downloads.shutdown();
	}
}
