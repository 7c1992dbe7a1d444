/*
 * Provides a simple top bar with a title, a back control that finishes the host activity, and a
 * media route button for casting. The route button gets a custom dialog factory when the view is
 * created. The setters below reach those views and that factory, so they work only after
 * onCreateView has run.
 */
package es.elralor.android.clicblue.gui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.chromecast.ChromeCastController;
import es.elralor.android.clicblue.chromecast.CustomMediaRouteDialogFactory;

public class TopSimpleBarFragment extends Fragment {

	private static final String TAG = TopSimpleBarFragment.class
			.getSimpleName();

	private TextView mBarTitleTxt = null;

	private CustomMediaRouteDialogFactory mCustomMediaRouteDialogFactory;
	private MediaRouteButton mMediaRouteButton;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.e(TAG,"*********************Creating top simple bar fragment******************");
		View v = inflater
				.inflate(R.layout.fragment_topsimple_bar, container, false);
		mBarTitleTxt = v.findViewById(R.id.topsimpleTitleTxt);
		v.findViewById(R.id.topsimpleBackTxt).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Activity act = getActivity();
						if (act != null) {
							// Closing activity associated to this so that we return to the started activity on
							// the previous fragment, if any
							Log.d(TAG, "Back pressed, closing activity");
							// Finishing the activity returns to whichever activity started it.
							act.finish();
						} else {
							Log.w(TAG, "Back pressed, but no activity associated");
						}
					}
				});

		// Conectar reproductor a transmisión a Chromecast
		mCustomMediaRouteDialogFactory = new CustomMediaRouteDialogFactory();
		mMediaRouteButton = v.findViewById(R.id.media_route_button);
		// The custom factory decides which dialog the route button opens; a controller can be
		// passed to it later through setChromeCastController.
		mMediaRouteButton.setDialogFactory(mCustomMediaRouteDialogFactory);

		return v;
	}

	// Assumes a valid string resource ID
	public void setBarTitleStringId(int resId) {
		// Uses the view found in onCreateView, so calling this earlier fails with a null
		// reference.
		mBarTitleTxt.setText(resId);
	}

	public void setMediaRouteSelector(MediaRouteSelector selector) {
		mMediaRouteButton.setRouteSelector(selector);
	}

	public void setMediaRouteButtonVisibility (int mode){
		Log.e(TAG, "Se fija la visibilidad del boton de chromecast");
		mMediaRouteButton.setVisibility(mode);
	}

	public void setChromeCastController (ChromeCastController controller){
		Log.e(TAG, "-------------------------------------->setChromeCastController");
		// Before onCreateView the factory does not exist yet, and the controller is not passed on.
		if(mCustomMediaRouteDialogFactory != null){
			Log.e(TAG, "-------------------------------------->setChromeCastController2");
			mCustomMediaRouteDialogFactory.setChromeCastController(controller);
		}
	}



}
