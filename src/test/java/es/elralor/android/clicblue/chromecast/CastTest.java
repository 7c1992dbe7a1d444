/*
 * End-to-end cast tests. Each one logs in through StandInSession, opens a PlayerActivity on a live
 * channel or a catch-up event and picks the first route in the chooser. It then checks the
 * MediaInfo and the player state held by the app's Chromecast player. Taps on the controller
 * dialog are followed by idle() so that the cast work they post to the main looper runs before the
 * state is read.
 */
package es.elralor.android.clicblue.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.StandInSession;
import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.gui.MainActivity;
import es.elralor.android.clicblue.gui.PlayerActivity;
import es.elralor.android.clicblue.util.Toolbox;

import java.util.Calendar;

import middleware.MiddlewareServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Casting from the player to the stand-in Cast device, which the route chooser lists. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {

	@After
	public void stopServer() {
		// Stops the server after every test so the next test starts its own.
		MiddlewareServer.stop();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a live channel of the TV tab */
	private static PlayerActivity playChannel(MainActivity main, long channelId) throws Exception {
		final GridView channels = main.findViewById(R.id.oneGenreEventsGridView);
		// Waits until the grid has its three channels; the tap then passes channelId as the item
		// id, always at position 0.
		StandInSession.waitFor(() -> channels.getAdapter().getCount() == 3);
		channels.performItemClick(null, 0, channelId);
		return StandInSession.follow(PlayerActivity.class);
	}

	/** Taps the cast button once it shows, and the stand-in device in the chooser */
	private static void castTo(PlayerActivity player) throws Exception {
		final View button = player.findViewById(R.id.media_route_button);
		StandInSession.waitFor(() -> button.getVisibility() == View.VISIBLE);
		button.performClick();
		idle();
		// Item 0 is the first route the chooser lists.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
	}

	/** The cast button, tapped while a device is selected, opens the controller dialog */
	private static CustomMediaRouteControllerDialog controller(PlayerActivity player) {
		player.findViewById(R.id.media_route_button).performClick();
		idle();
		// Throws ClassCastException if the tap opened some other dialog, such as the chooser when
		// no route is selected.
		return (CustomMediaRouteControllerDialog) ShadowDialog.getLatestDialog();
	}

	private static MediaInfo castMedia(ClicBlueApp app) {
		return app.getChromecast().getPlayer().getMediaInfo();
	}

	private static int castState(ClicBlueApp app) {
		return app.getChromecast().getPlayer().getMediaStatus().getPlayerState();
	}

	@Test
	public void theLiveChannelIsCastAndTheControllerPausesPlaysZapsAndStopsIt() throws Exception {
		MainActivity main = StandInSession.logInToMain("ana", "ana-1234");
		ClicBlueApp app = ClicBlueApp.fromContext(main);
		PlayerActivity player = playChannel(main, 101);
		castTo(player);
		idle();

		MediaInfo media = castMedia(app);
		// device_id is the ANDROID_ID set by StandInSession.start, user_id is ana's, and the
		// expire date and time are joined by an encoded space (%20).
		assertTrue(media.getContentId(), media.getContentId().matches(
				"https://.*/media/ch101\\.m3u8\\?device_id=0123456789abcdef&user_id=1001&signature=\\w+&expire=[-\\d]+%20[:\\d]+&id_channel=101"));
		assertEquals("application/x-mpegURL", media.getContentType());
		assertEquals(MediaInfo.STREAM_TYPE_LIVE, media.getStreamType());
		assertEquals(((TextView) player.findViewById(R.id.playerProgTitleTxt)).getText().toString(),
				media.getMetadata().getString(MediaMetadata.KEY_TITLE));
		assertEquals(MediaStatus.PLAYER_STATE_PLAYING, castState(app));

		CustomMediaRouteControllerDialog dialog = controller(player);
		// The send-video button is hidden while a live channel is cast.
		assertEquals(View.GONE, dialog.findViewById(R.id.chrome_controler_send_video).getVisibility());
		// The same pause button toggles: the first tap pauses and the second plays again.
		dialog.findViewById(R.id.chrome_controller_pause).performClick();
		idle();
		assertEquals(MediaStatus.PLAYER_STATE_PAUSED, castState(app));
		dialog.findViewById(R.id.chrome_controller_pause).performClick();
		idle();
		assertEquals(MediaStatus.PLAYER_STATE_PLAYING, castState(app));

		// chplus moves the cast from channel 101 to 102, and the title follows the new channel.
		dialog.findViewById(R.id.chrome_controller_chplus).performClick();
		idle();
		assertTrue(castMedia(app).getContentId().matches("https://.*/media/ch102\\.m3u8\\?device_id=.*&id_channel=102"));
		assertEquals("Deportes Directo", castMedia(app).getMetadata().getString(MediaMetadata.KEY_TITLE));
		// Down from the first live channel is the last one
		dialog.findViewById(R.id.chrome_controller_chless).performClick();
		dialog.findViewById(R.id.chrome_controller_chless).performClick();
		// Two taps down from 102 go to 101 and then wrap around to 103.
		idle();
		assertTrue(castMedia(app).getContentId().matches("https://.*/media/ch103\\.m3u8\\?device_id=.*&id_channel=103"));

		// The dialog's negative button stops casting, which leaves the receiver idle.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(MediaStatus.PLAYER_STATE_IDLE, castState(app));
	}

	@Test
	public void disconnectingBeforeTheReceiverLaunchedLeavesThePlayerGoing() throws Exception {
		PlayerActivity player = playChannel(StandInSession.logInToMain("luis", "luis-5678"), 102);
		castTo(player);
		// The controller opens at once, before the connection has launched the receiver
		player.findViewById(R.id.media_route_button).performClick();
		// Shows the dialog fragment without idling the main looper, so the connection's launch of
		// the receiver has not run yet when disconnect is tapped.
		player.getFragmentManager().executePendingTransactions();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// The route is deselected, yet the local player activity stays open.
		assertNull(MediaRouter.getInstance(player).getSelectedRoute());
		assertFalse(player.isFinishing());
	}

	/**
	 * A tablet in portrait: a smallest width of 600 dp, which isDeviceTablet counts as a tablet.
	 */
	@Test
	@Config(qualifiers = "sw600dp-w600dp-h960dp-port")
	public void aCatchUpIsCastBufferedAndTheControllerSendsTheOneThePhoneMovedTo() throws Exception {
		MainActivity main = StandInSession.logInToMain("ana", "ana-1234");
		ClicBlueApp app = ClicBlueApp.fromContext(main);
		// The last two catch-up events of yesterday: the related list holds the event's day
		long today = Toolbox.alignCalendarToMidnight(Calendar.getInstance()).getTimeInMillis();
		// Rows come newest first, so the first is the event played and the second is the one the
		// phone moves to.
		Cursor c = DbManager.getEventTable(app).query(new String[] { "id" }, "catchupURL NOT NULL AND idChannel=? AND init<?",
				new String[] { "101", Long.toString(today) }, null, null, "init DESC");
		assertTrue(c.moveToNext());
		long last = c.getLong(0);
		assertTrue(c.moveToNext());
		final long previous = c.getLong(0);
		c.close();
		PlayerActivity.openVideoPlayer(PlayerActivity.ContentType.CATCHUP_EVENT, last, main);
		PlayerActivity player = StandInSession.follow(PlayerActivity.class);
		castTo(player);
		idle();

		MediaInfo media = castMedia(app);
		assertTrue(media.getContentId(), media.getContentId().matches(
				"https://.*/media/ch101\\.m3u8\\?id_event=" + last + "&device_id=.*&id_channel=101"));
		// Catch-up is cast as buffered, where live content was STREAM_TYPE_LIVE.
		assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, media.getStreamType());

		// On a tablet the player lists the channel's other catch-up events
		final AdapterView<?> related = player.findViewById(R.id.playerRelatedProgramsHlist);
		StandInSession.waitFor(() -> related.getAdapter() != null && related.getAdapter().getCount() > 1);
		int pos = 0;
		// Scans for the position that holds the previous event's id, because the order of the list
		// isn't asserted.
		while (related.getAdapter().getItemId(pos) != previous) {
			pos++;
		}
		related.performItemClick(null, pos, previous);
		player = StandInSession.follow(PlayerActivity.class);

		CustomMediaRouteControllerDialog dialog = controller(player);
		// The receiver still plays last while the phone has moved to previous: zapping is hidden
		// and send-video shows.
		assertEquals(View.GONE, dialog.findViewById(R.id.chrome_controller_chplus).getVisibility());
		View send = dialog.findViewById(R.id.chrome_controler_send_video);
		assertEquals(View.VISIBLE, send.getVisibility());
		send.performClick();
		idle();
		assertTrue(castMedia(app).getContentId().matches(
				"https://.*/media/ch101\\.m3u8\\?id_event=" + previous + "&device_id=.*&id_channel=101"));
		assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, castMedia(app).getStreamType());
		// Sending replaces the cast media with the phone's event and closes the controller.
		assertFalse(dialog.isShowing());
	}
}
