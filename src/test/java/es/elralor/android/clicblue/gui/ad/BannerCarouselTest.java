/*
 * Runs the banner carousel on a bare ImageView after logging in, starting the image and
 * audience-stats managers and loading the spot schedule. The shown banner must alternate every 10
 * s of main-looper time, a click must open the advertiser link and be recorded, and stopping must
 * freeze the last banner. Both managers are started by the test, so it quits them at the end.
 */
package es.elralor.android.clicblue.gui.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ImageView;

import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.StandInSession;
import es.elralor.android.clicblue.stats.db.StatsDbManager;

import java.time.Duration;

import middleware.MiddlewareServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Banners of the stand-in: spots 701 and 702, always on, shown 10 s each. */
@RunWith(RobolectricTestRunner.class)
public class BannerCarouselTest {

	@After
	public void stopServer() {
		MiddlewareServer.stop();
	}

	private static String shownImage(ImageView view) {
		Object path = view.getTag();
		// The image path is kept in the view's tag, and only the name after the last slash is
		// compared: a path ending in /BANNER_701 gives BANNER_701. It is null while nothing is
		// shown.
		return (path != null) ? path.toString().substring(path.toString().lastIndexOf('/') + 1) : null;
	}

	@Test
	public void theTabBannerRotatesTheScheduledBannersUntilStopped() throws Exception {
		final ClicBlueApp app = StandInSession.logIn("luis", "luis-5678");
		app.getImageManager().start();
		app.getAudienceStatsManager().start();
		InterstitialAdTest.loadSpotSchedule(app);
		Activity tabs = Robolectric.buildActivity(Activity.class).setup().get();
		final ImageView banner = new ImageView(tabs);

		// With no view there is no carousel to return.
		assertNull(BannerManager.startBannerCarousel(null));
		Runnable carousel = BannerManager.startBannerCarousel(banner);
		StandInSession.waitFor(() -> "BANNER_701".equals(shownImage(banner)));
		// Idling the paused main looper by the show time triggers the switch; the next image then
		// loads in the background, hence the wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		StandInSession.waitFor(() -> "BANNER_702".equals(shownImage(banner)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		StandInSession.waitFor(() -> "BANNER_701".equals(shownImage(banner)));

		banner.performClick();
		assertEquals("https://anunciante.example/otono", shadowOf(tabs).getNextStartedActivity().getDataString());
		StandInSession.waitFor(() -> StatsDbManager.getStatBannerTable(app).querySqlFunctionResult("COUNT(*)") == 3);

		BannerManager.stopBannerCarousel(carousel);
		// Thirty seconds would be three switches if the carousel still ran, so the image must stay
		// on the last banner shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("BANNER_701", shownImage(banner));
		app.getImageManager().quit();
		app.getAudienceStatsManager().quit();
	}
}
