/*
 * Checks that the factory's controller dialog fragment builds a CustomMediaRouteControllerDialog
 * driven by the ChromeCastController handed to the factory after it was constructed. No server is
 * involved: a live program is set in the session, and the controller is connected to a locally
 * made CastDevice and given that content. The dialog is then shown on a bare Activity.
 */
package es.elralor.android.clicblue.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.cast.CastDevice;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.gui.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomMediaRouteDialogFactoryTest {

	@Test
	public void theRouteControllerDialogIsTheCustomOneDrivenByTheControllerSetLater() {
		ClicBlueApp app = (ClicBlueApp) RuntimeEnvironment.getApplication();
		PlayerActivity.ContentInfo live = new PlayerActivity.ContentInfo(PlayerActivity.ContentType.LIVE_CHANNEL, 101,
				"Noticias", null, null, null, null, null, "http://127.0.0.1/live/101.m3u8", null);
		app.getSessionData().setCurrentProgram(live);
		CustomMediaRouteDialogFactory factory = new CustomMediaRouteDialogFactory();
		ChromeCastController controller = app.getChromecast();
		controller.connect(app, new CastDevice("Salón"));
		controller.setContent(live.url + "?device_id=x", live);
		// The controller is set after connect and setContent but before the dialog fragment is
		// created.
		factory.setChromeCastController(controller);

		Activity player = Robolectric.buildActivity(Activity.class).setup().get();
		factory.onCreateControllerDialogFragment().show(player.getFragmentManager(), "controller");
		shadowOf(Looper.getMainLooper()).idle();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof CustomMediaRouteControllerDialog);
		// For live content the zapping button shows and send-video is hidden.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.chrome_controller_chplus).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.chrome_controler_send_video).getVisibility());
	}
}
