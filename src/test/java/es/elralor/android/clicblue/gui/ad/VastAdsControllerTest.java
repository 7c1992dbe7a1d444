/*
 * Checks how VastAdsController drives an AdVideoPlayer built over an AdVideoPlayerFragment hosted
 * in a Robolectric activity. processAdList decides what the fragment's VideoView loads, and
 * onPlaybackCompleted reports whether anything follows the main video. Each test first attaches
 * the fragment so its views exist, then sets the main video on a new player, then hands a
 * controller the ad list. The assertions read back the URI that the shadowed VideoView received.
 */
package es.elralor.android.clicblue.gui.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.VideoView;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.database.dbjo.VastAdPojo;
import es.elralor.android.clicblue.gui.fragment.AdVideoPlayerFragment;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VastAdsControllerTest {

	/**
	 * Builds an ad with one media file of the given MIME type and URL and a fixed 10 second
	 * duration, so in these tests only the type decides whether the controller can play it.
	 */
	private static VastAdPojo ad(String type, String url) {
		VastAdPojo res = new VastAdPojo();
		res.setDurationSecs(10);
		res.getMediaFileList().add(new VastAdPojo.MediaFile(type, url));
		return res;
	}

	@Test
	public void preRollPlaysTheFirstMp4AdOrElseTheMainContentAtOnce() {
		Activity player = Robolectric.buildActivity(Activity.class).setup().get();
		AdVideoPlayerFragment fragment = new AdVideoPlayerFragment();
		// commitNow attaches the fragment synchronously, which is what lets findViewById on the
		// next line already reach the VideoView inside it.
		player.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		VideoView video = player.findViewById(R.id.playerVideoView);

		AdVideoPlayer adPlayer = new AdVideoPlayer(fragment);
		adPlayer.setMainVideo("http://127.0.0.1/catchup/7.mp4", 1800, -1);
		// The WebM ad is listed before the MP4 one, yet the MP4 URL is the one loaded, so the
		// choice goes by each ad's media type rather than by the head of the list.
		new VastAdsController(adPlayer).processAdList(0, Arrays.asList(
				ad("video/webm", "http://127.0.0.1/ads/1.webm"), ad("video/mp4", "http://127.0.0.1/ads/2.mp4")));
		assertEquals("http://127.0.0.1/ads/2.mp4", shadowOf(video).getVideoURIString());

		// A fresh player over the same fragment writes to the same VideoView. When no listed ad
		// has an MP4 file, the main content's URL goes to the view at once.
		adPlayer = new AdVideoPlayer(fragment);
		adPlayer.setMainVideo("http://127.0.0.1/catchup/8.mp4", 1800, -1);
		new VastAdsController(adPlayer).processAdList(0, Arrays.asList(ad("video/webm", "http://127.0.0.1/ads/1.webm")));
		assertEquals("http://127.0.0.1/catchup/8.mp4", shadowOf(video).getVideoURIString());
	}

	@Test
	public void theMainContentEndsWithoutAnyAd() {
		Activity player = Robolectric.buildActivity(Activity.class).setup().get();
		AdVideoPlayerFragment fragment = new AdVideoPlayerFragment();
		player.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		AdVideoPlayer adPlayer = new AdVideoPlayer(fragment);
		adPlayer.setMainVideo("http://127.0.0.1/catchup/9.mp4", 1800, -1);
		VastAdsController controller = new VastAdsController(adPlayer);
		// An empty ad list at position 0 leaves nothing queued, so finishing the main video must
		// return false.
		controller.processAdList(0, Collections.<VastAdPojo>emptyList());

		assertFalse(controller.onPlaybackCompleted(adPlayer.getPlayerId(), false));
	}
}
