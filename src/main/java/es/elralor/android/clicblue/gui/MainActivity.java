package es.elralor.android.clicblue.gui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.util.Toolbox;

/**
 * Actividad principal de la aplicación.
 * 
 */
public class MainActivity extends BaseActivity {

	/** Marca de log. */
	private static final String TAG = MainActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Si el dispositivo no es tipo tablet, fijar la orientación vertical
		if (!Toolbox.isDeviceTablet(this)) {
			Log.d(TAG, "Forcing portrait orientation on small screen");
			// Applies only on non-tablet devices; on tablets the orientation follows the default.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		// Eliminar el título de la ventana de la actividad
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Must come after requestWindowFeature; requesting a window feature once content is set
		// throws.
		setContentView(R.layout.activity_main);

		// Deshabilitar el tracking de la vista
		setTrackViewAnalytics(false);
		Log.d(TAG, "Created");
	}

	@Override
	protected void onDestroy() {

		// Terminar el gestor de datos si es necesario
		if (isFinishing()) {
			Log.d(TAG, "Main activity exiting, stopping data manager");
			ClicBlueApp app = ClicBlueApp.fromContext(this);
			if (app != null) {
				app.terminate();
			}
		}
        
		super.onDestroy();
	}
}
