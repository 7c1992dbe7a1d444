package es.elralor.android.clicblue.gui;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.gui.dialog.LoginDialog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Actividad inicial de la aplicación.
 * 
 */
public class SplashActivity extends BaseActivity {

	/** Marca de log. */
	private static final String TAG = SplashActivity.class.getSimpleName();

	/** Temporizador del splashscreen, en milisegundos. */
	private static int SPLASH_SCREEN_DELAY_MS = 5000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Eliminar el título de la ventana de la actividad
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_splashscreen);

		// Mostrar el diálogo de autenticación
		DialogFragment loginDialog = LoginDialog.newInstance();
		// The splash only shows the login dialog. The delay timer starts in onLoginSuccessful, not
		// here.
		loginDialog.show(getFragmentManager(), LoginDialog.TAG);
		// Integer division: 5000 logs as 5, and a value like 5500 would also log as 5.
		Log.d(TAG, "Created. Delay: " + SPLASH_SCREEN_DELAY_MS / 1000
				+ " secs");
	}

	/**
	 * Establece el comportamiento a seguir cuando se completa con éxito el
	 * proceso de login.
	 */
	public void onLoginSuccessful() {
		// Data loading starts first, so it runs during the splash delay before MainActivity opens.
		Log.d(TAG, "Initializing application");
		// Lanzar la carga inicial de datos
		ClicBlueApp.fromContext(this).getDataManager().initPostSession(this);

		// Registrar un temporizador para arrancar la aplicación
		Timer timer = new Timer();
		// java.util.Timer runs this task on its own background thread, not on the UI thread.
		TimerTask timerTask = new TimerTask() {

			@Override
			public void run() {

				// Lanzamos la actividad principal de la aplicación
				startActivity(new Intent(SplashActivity.this,
						MainActivity.class));

				// Finalizar la actividad en curso
				finish();
				// Ends the timer's thread
				timer.cancel();
			}
		};
		// One-shot task, run once after 5000 ms.
		timer.schedule(timerTask, SPLASH_SCREEN_DELAY_MS);
	}
}
