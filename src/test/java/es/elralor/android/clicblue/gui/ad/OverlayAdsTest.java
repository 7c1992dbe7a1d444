/*
 * Runs OverlayAdsController on a bare AdVideoPlayerFragment against a hand-written schedule for
 * spot 711: one window on channel 102, and two back-to-back windows on channel 101 that meet about
 * 3 s from now. The overlay shows for the first 101 window, and its skip button appears 5 s in. A
 * click opens the advertiser link and reports an interaction. The overlay hides after its show
 * time, returns when the second window starts, and stays hidden once stopped.
 */
package es.elralor.android.clicblue.gui.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.StandInSession;
import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.database.dbjo.SchedSpotDbjo;
import es.elralor.android.clicblue.gui.fragment.AdVideoPlayerFragment;
import es.elralor.android.clicblue.stats.db.StatsDbManager;

import java.time.Duration;

import middleware.MiddlewareServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Overlay spot 711 of the stand-in: shown 15 s, skippable after 5 s. */
@RunWith(RobolectricTestRunner.class)
public class OverlayAdsTest {

	@After
	public void stopServer() {
		MiddlewareServer.stop();
	}

	private static void schedule(ClicBlueApp app, long channelId, long initMs, long endMs) {
		// Writes one overlay row for spot 711 straight into the sched-spot table, with start and
		// end in epoch milliseconds.
		ContentValues cv = new ContentValues();
		cv.put(SchedSpotDbjo.ID_SPOT, 711L);
		cv.put(SchedSpotDbjo.ID_CHANNEL, channelId);
		cv.put(SchedSpotDbjo.SPOT_TYPE, "overlay");
		cv.put(SchedSpotDbjo.FC_INIT, initMs);
		cv.put(SchedSpotDbjo.FC_END, endMs);
		DbManager.getSchedSpotTable(app).insert(new SchedSpotDbjo(cv));
	}

	@Test
	public void eachWindowOfTheChannelGetsItsOverlayOnceForItsShowTime() throws Exception {
		final ClicBlueApp app = StandInSession.logIn("ana", "ana-1234");
		app.getImageManager().start();
		app.getAudienceStatsManager().start();
		Activity player = Robolectric.buildActivity(Activity.class).setup().get();
		AdVideoPlayerFragment fragment = new AdVideoPlayerFragment();
		// commitNow attaches the fragment at once, so its views can be found on the next lines.
		player.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		final View overlay = player.findViewById(R.id.overlayAdImgView);
		View skip = player.findViewById(R.id.overlayAdSkipButton);

		long secondWindowMs = System.currentTimeMillis() + 3000;
		// Relative to now, the windows are 102 from -57 s to +63 s, which belongs to another
		// channel, and 101 from -57 s to +3 s and from +3 s to +63 s.
		schedule(app, 102, secondWindowMs - 60000, secondWindowMs + 60000);
		schedule(app, 101, secondWindowMs - 60000, secondWindowMs);
		schedule(app, 101, secondWindowMs, secondWindowMs + 60000);
		OverlayAdsController controller = new OverlayAdsController(fragment).setTargetChannelId(101);
		controller.start();
		StandInSession.waitFor(() -> overlay.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, skip.getVisibility());
		StandInSession.waitFor(() -> !StatsDbManager.getStatBannerTable(app).isEmpty());

		// The main looper is paused, so its clock only moves when idled; 5 s of it reaches the
		// skip delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(View.VISIBLE, skip.getVisibility());
		overlay.performClick();
		Intent click = shadowOf(player).getNextStartedActivity();
		assertEquals("https://anunciante.example/noticias", click.getDataString());
		StandInSession.waitFor(() -> MiddlewareServer.getRecords("setUserSpotInteraction").size() == 1);
		// The recorded request must carry channel 101, the controller's target.
		assertTrue(MiddlewareServer.getRecords("setUserSpotInteraction").get(0).contains("\"id_channel\": \"101\""));

		// After its show time the overlay waits for the start of the next window
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(View.GONE, overlay.getVisibility());
		// The window boundary is wall-clock time, unlike the looper's clock, so the thread sleeps
		// past it; 3 s of looper time then let the controller pick up the new window.
		Thread.sleep(Math.max(0, secondWindowMs - System.currentTimeMillis()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.VISIBLE, overlay.getVisibility());

		controller.stop();
		assertEquals(View.GONE, overlay.getVisibility());
		// Ten minutes of looper time after stop must not bring the overlay back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		assertEquals(View.GONE, overlay.getVisibility());
		app.getImageManager().quit();
		app.getAudienceStatsManager().quit();
	}
}
