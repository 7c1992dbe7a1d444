/*
 * Supplies the dialogs for the media route button and replaces only the controller dialog. Each
 * controller fragment receives the Chromecast controller that the factory holds at the moment the
 * fragment is made. The fragment then passes that controller to the
 * CustomMediaRouteControllerDialog it builds.
 */
package es.elralor.android.clicblue.chromecast;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.MediaRouteControllerDialog;
import android.support.v7.app.MediaRouteControllerDialogFragment;
import android.support.v7.app.MediaRouteDialogFactory;

/**
 * Dialog factory of the route button: the chooser is the default one, and the controller dialog
 * is a CustomMediaRouteControllerDialog driven by the current Chromecast controller.
 */
public class CustomMediaRouteDialogFactory extends MediaRouteDialogFactory {

    /**
     * Stays null until setChromeCastController is called, so fragments made before that call carry
     * null.
     */
    private ChromeCastController mController = null;

    /**
     * May be called at any time; the controller dialogs made from then on get this controller.
     */
    public void setChromeCastController(ChromeCastController controller) {
        mController = controller;
    }

    @Override
    public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
        ControllerDialogFragment fragment = new ControllerDialogFragment();
        // The value is copied into each fragment, so a later setChromeCastController call does not
        // reach fragments that already exist.
        fragment.mController = mController;
        return fragment;
    }

    /** Makes the custom controller dialog, with the controller handed in before its view is made */
    public static class ControllerDialogFragment extends MediaRouteControllerDialogFragment {

        /**
         * Only the outer factory sets this private field, reaching it directly. A fragment made
         * any other way hands null to its dialog.
         */
        private ChromeCastController mController = null;

        @Override
        public MediaRouteControllerDialog onCreateControllerDialog(Context context, Bundle savedInstanceState) {
            CustomMediaRouteControllerDialog dialog = new CustomMediaRouteControllerDialog(context);
            dialog.setChromeCastController(mController);
            return dialog;
        }
    }
}
