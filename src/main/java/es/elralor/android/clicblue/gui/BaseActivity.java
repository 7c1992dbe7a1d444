package es.elralor.android.clicblue.gui;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.gui.dialog.LoadingDialog;
import es.elralor.android.clicblue.gui.dialog.MessageDialog;
import es.elralor.android.clicblue.net.LogoutExitAsyncTask;
import es.elralor.android.clicblue.util.AppUsageManager;
import es.elralor.android.clicblue.util.Toolbox;

/**
 * Clase base para las actividades de la aplicación.
 * 
 * Realiza operaciones comunes para todas las actividades, como la gestión del
 * botón para volver atrás y la creación e interacción de los menús de
 * opciones.
 * 
 */
public abstract class BaseActivity extends Activity {

	/** Marca de log. */
	private static final String TAG = BaseActivity.class.getSimpleName();

	/** Etiqueta de diálogo de "acerca de". */
	protected static final String DIAG_TAG_ABOUT = "aboutDialog";

	/** Etiqueta de diálogo de carga. */
	protected static final String DIAG_TAG_LOADING = "loadingDialog";

	/** Diálogo de progreso de carga. */
	protected static LoadingDialog sLoadingDlg = null;

	/** Número de actividades activas. */
	protected static int mActiveCounter = 0;

	/** Cerrojo para acceso al contador de actividades activas. */
	protected Object mActCntLock = new Object();

	/** Indicador de actividad visible. */
	protected boolean mIsActive = false;

	/** Indicador de actividad interactiva. */
	protected boolean mIsResumed = false;

	/** Instancia de listener de botón para volver atrás. */
	protected OnKeyBackPressedListener mListener = null;

	/** Indicador de habilitación de traza de actividad. */
	private boolean mIsTrackActivityView = true;

	/** Whether homePressReceiver is registered, which only a resume does. */
	private boolean mHomePressReceiverRegistered = false;
	
	/**
	 * Reacts only to ACTION_CLOSE_SYSTEM_DIALOGS broadcasts whose "reason" extra equals "homekey".
	 * Any other reason, or a missing extra, is ignored.
	 */
	private final BroadcastReceiver homePressReceiver = new BroadcastReceiver() {

	    final String SYSTEM_DIALOG_REASON_KEY = "reason";
	    final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
	            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
	            // The reason extra can be absent, so it is checked for null before equals is
	            // called on it.
	            if (reason != null && reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
					Log.e(TAG, "Se pulsa home");
					
					ClicBlueApp app = ClicBlueApp.fromContext(BaseActivity.this);
					// A logout is launched only when a session key exists. Pressing Home with no
					// session does nothing beyond the log line.
					if (app.getSessionData().getSessionKey() != null) {
						Log.d(TAG, "Close session pressed, launching logout task");
						new LogoutExitAsyncTask(BaseActivity.this).execute();
					}					
	            }
	        }		
		 }
	};	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inicializar la instancia de aplicación
		ClicBlueApp cbApp = (ClicBlueApp) getApplication();
		// Runs for every activity created, with the creating activity as argument, because each
		// subclass reaches it through super.onCreate.
		cbApp.initialize(this);
	}

	/**
	 * Establece el listener para el botón para volver atrás.
	 * 
	 * @param listener
	 *            Listener de botón para volver atrás.
	 */
	public void setOnKeyBackPressedListener(OnKeyBackPressedListener listener) {
		this.mListener = listener;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Stays false when no listener is registered or the listener declines the key. The
		// superclass then still applies its default back handling.
		boolean keyPressEventHandled = false;

		// Capturar la pulsación del botón para volver atrás
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Invocar el listener si está registrado
			if (this.mListener != null) {
				keyPressEventHandled = this.mListener.onBackKeyPressed();
			} else {
				Log.d(TAG, "No back key listener registered");
			}
		}

		// Delegar en la superclase si la pulsación del botón no se procesó
		// (además devolver su resultado como resultado final...)
		if (!keyPressEventHandled) {
			// Also the path for every key other than back.
			keyPressEventHandled = super.onKeyDown(keyCode, event);
		}

		return keyPressEventHandled;
	}

	/**
	 * {@inheritDoc} <br>
	 * Implementa la gestión del contador de actividades arrancadas.
	 */
	@Override
	protected void onStart() {
		// The counter holds how many activities are between onStart and onStop, app-wide. It is
		// incremented here and decremented in onStop. During a switch the next activity starts
		// before the previous one stops, so the count can briefly be 2.
		super.onStart();
		// Actualizar el estado y contador de actividades en ejecución
		synchronized (this.mActCntLock) {
			this.mIsActive = true;
			mActiveCounter++;
		}

		// Rastrear la actividad si está habilitado
		AppUsageManager.trackActivityStart(this, this.mIsTrackActivityView);
	}

	/**
	 * {@inheritDoc} <br>
	 * Implementa la gestión del contador de actividades arrancadas.
	 */
	@Override
	protected void onStop() {

		// Rastrear la actividad
		AppUsageManager.trackActivityStop(this);

		super.onStop();
		// Actualizar el estado y contador de actividades en ejecución
		synchronized (this.mActCntLock) {
			this.mIsActive = false;
			// Pairs with the increment in onStart, so the count returns to 0 once every activity
			// is stopped.
			mActiveCounter--;
		}
		Log.e(TAG, "Se ejecuta el onStop de BaseActivity");
		// Pairs with the registration done in onResume, if the activity got that far.
		if (mHomePressReceiverRegistered) {
			unregisterReceiver(homePressReceiver);
			mHomePressReceiverRegistered = false;
		}
	}
	
	@Override
	protected void onPause(){
		this.mIsResumed=false;
		super.onPause();
		Log.e(TAG, "Se ejecuta el onPause de BaseActivity");
	}
	
    @Override
    protected void onResume()
    {
        super.onResume();
        mIsResumed = true;
        Log.e(TAG, "Se ejecuta el onResume de BaseActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Registered each time the activity comes to the foreground, so the Home key is only
        // noticed while an activity of this kind is in front.
        registerReceiver(homePressReceiver, filter);
        mHomePressReceiverRegistered = true;
     }
 
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.e(TAG, "Se ejecuta el onDestroy de BaseActivity");
    }

	/**
	 * Indica cuantas actividades se están ejecutando de forma global.
	 * 
	 * @return Número de actividades activas.
	 */
	public static int getActiveCounter() {

		return mActiveCounter;
	}

	/**
	 * Devuelve el estado de la actividad.
	 * 
	 * @return {@code true} si la actividad está ejecutando, {@code false} en
	 *         otro caso.
	 */
	public boolean isActive() {
		return this.mIsActive;
	}

	/**
	 * Devuelve el estado de interacción de la actividad.
	 * 
	 * @return {@code true} si la actividad está resumida, {@code false} en otro
	 *         caso.
	 */
	public boolean isInteractive() {
		return this.mIsResumed;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(TAG, "Creating options menu");
		getMenuInflater().inflate(R.menu.options_base, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean optionProcessed = false;

		int selectedOption = item.getItemId();

		Log.d(TAG, "Options menu option selected: " + selectedOption);

		// Only the about entry is handled here. Every other item, including ones added by
		// subclasses, goes to the superclass, and its result is returned.
		switch (item.getItemId()) {
		case R.id.optmenu_action_about:
			showAboutDialog();
			optionProcessed = true;
			break;
		default:
			optionProcessed = super.onOptionsItemSelected(item);
			break;
		}
		return optionProcessed;
	}

	/**
	 * Muestra el diálogo "acerca de".
	 */
	public void showAboutDialog() {
		ClicBlueApp cbApp = (ClicBlueApp) getApplication();

		String versionName = cbApp.getVersionName();
		// The about text takes two format arguments in this order: version name, then device id.
		// Email addresses in it become clickable.
		MessageDialog acerca = MessageDialog.newInstance(
				this.getString(R.string.about_title),
				this.getString(R.string.about_text, versionName,
						Toolbox.getDeviceId(cbApp)), Linkify.EMAIL_ADDRESSES);
		acerca.show(getFragmentManager(), DIAG_TAG_ABOUT);
	}

	/**
	 * Muestra el diálogo de progreso.
	 */
	public void showProgressDialog() {
		try {
			// Mostrar progreso
			if (sLoadingDlg == null) {
				Log.d(TAG, "Creating new instance of loading dialog");
				// Crear el diálogo para señalizar que se está cargando
				sLoadingDlg = LoadingDialog.newInstance(this);
			}
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			// Removing before adding lets the shared fragment be re-shown when it is already
			// attached. Plain commit throws once the activity state is saved, and that exception
			// lands in the catch below.
			ft.remove(sLoadingDlg).add(sLoadingDlg, DIAG_TAG_LOADING).commit();
		} catch (Exception e) {
			Log.e(TAG, "Error showing progress dialog", e);
		}
	}

	/**
	 * Oculta el diálogo de progreso si está visible.
	 */
	public void hideProgressDialog() {
		try {
			// Dejar de mostrar progreso si se puede
			if (sLoadingDlg != null) {
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				// commitAllowingStateLoss lets the dialog be hidden even after the activity state
				// was saved, e.g. when work finishes while the activity is stopped.
				ft.remove(sLoadingDlg).commitAllowingStateLoss();
			} else {
				Log.e(TAG, "ERROR: no progress dialog instance to hide");
			}
		} catch (Exception e) {
			Log.e(TAG, "Error hiding progress dialog", e);
		}
	}

	/**
	 * Muestra un diálogo de mensaje con un texto dado.
	 * 
	 * @param stringId
	 *            Recurso de texto del mensaje a mostrar.
	 */
	public void showErrorMessage(int stringId) {
		this.showErrorMessage(stringId, Toast.LENGTH_LONG);
	}

	/**
	 * Muestra un mensaje de error.
	 * 
	 * @param stringId
	 *            Identificador del texto del mensaje.
	 * @param toastDuration
	 *            Duración del mensaje (Toast.LENGTH_SHORT o
	 *            Toast.LENGTH_LONG).
	 */
	public void showErrorMessage(int stringId, int toastDuration) {
		// Uses the application context, so the toast holds no reference to this activity.
		Toast.makeText(getApplicationContext(), stringId, toastDuration).show();
	}

	/**
	 * Establece el indicador de monitorización de la navegación de usuario en
	 * la actividad.
	 * 
	 * @param shouldTrack
	 *            Sí/No monitorizar usuario.
	 */
	public void setTrackViewAnalytics(boolean shouldTrack) {
		// The flag is read in onStart, so it must be set before then, e.g. in onCreate, to affect
		// that activity's tracking.
		this.mIsTrackActivityView = shouldTrack;
	}

	/**
	 * Inteface para el envío de notificaciones sobre eventos del botón para
	 * volver atrás.
	 * 
	 */
	public interface OnKeyBackPressedListener {

		/**
		 * Método invocado tras la pulsación del botón para volver atrás.
		 * 
		 * @return {@code true} si el listener ha procesado la pulsación del
		 *         botón, {@code false} en otro caso.
		 */
		public boolean onBackKeyPressed();
	}
}
