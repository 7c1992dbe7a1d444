package es.elralor.android.clicblue.gui;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.gui.fragment.TopSimpleBarFragment;
import es.elralor.android.clicblue.gui.util.DefaultSessionTimeoutManager;
import es.elralor.android.clicblue.net.LogoutAsyncTask;
import es.elralor.android.clicblue.net.UpdatePointsBalanceTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Actividad para la visualización de opciones de configuración.
 *
 */
public class SettingsActivity extends BaseActivity {

	/** Marca de log. */
	private static final String TAG = SettingsActivity.class.getSimpleName();

	/** Etiqueta para nombre de grupo en elemento de lista. */
	private static final String GROUP_NAME_KEY = "groupName";

	/** Etiqueta para texto en elemento hijo de lista. */
	private static final String CHILD_NAME_KEY = "childName";

	/** Lista de recursos de expansión. */
	private ExpandableListView mSettingsHistoryList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Eliminar el título de la ventana de la actividad
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Establecer el layout
		setContentView(R.layout.activity_settings);

		// Establecer el título de la barra, que está integrada como fragmento
		((TopSimpleBarFragment) getFragmentManager().findFragmentById(
				R.id.topBarFragment))
				.setBarTitleStringId(R.string.title_settings);

		// Captured by the close-session listener below, so it must stay effectively final.
		ClicBlueApp app = ClicBlueApp.fromContext(this);
		// Mostrar el nombre de usuario si está disponible
		String userName = app.getSessionData().getUserName();
		TextView userNameTextView = findViewById(R.id.settingsUserNameTxt);
		// isEmpty covers both null and "", and either shows the unregistered-user label.
		if (TextUtils.isEmpty(userName)) {
			userNameTextView.setText(R.string.settbar_unregistered_user);
		} else {
			userNameTextView.setText(userName);
		}
		// Asignar un listener para el botón de cierre de sesión
		View closeSessionButton = findViewById(R.id.settingsCloseSessionBtn);
		closeSessionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a session key, only a toast is shown and no logout request is made.
				if (app.getSessionData().getSessionKey() != null) {
					Log.d(TAG, "Close session pressed, launching logout task");
					new LogoutAsyncTask(SettingsActivity.this).execute();
				} else {
					Toast.makeText(SettingsActivity.this, R.string.logout_nouser, Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Asignar el adaptador a la lista
		mSettingsHistoryList = findViewById(R.id.settingsHistoryList);
		// Hidden, but the adapter is still attached, so the list is filled if it is made visible.
		mSettingsHistoryList.setVisibility(View.GONE);
		mSettingsHistoryList.setAdapter(createExpandableAdapter());

		// Lanzar la sincronización de saldo con el servidor
		new UpdatePointsBalanceTask(this)
				.registerTextView(
						(TextView) findViewById(R.id.settingsBalanceTxt))
				.setSessionTimeoutManager(
						new DefaultSessionTimeoutManager(this)).execute();
		Log.d(TAG, "Created");
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Bounds are computed here rather than in onCreate because the list is laid out by now;
		// before layout, getRight and getWidth are 0.
		super.onWindowFocusChanged(hasFocus);
		// Reposicionar la indicación de expansión del menú de configuración
		final int startExpIndicatorPadding = mSettingsHistoryList
				.getRight()
				- (int) getResources().getDimension(
						R.dimen.settings_list_indicator_padding);
		// The indicator spans from the settings_list_indicator_padding dimension left of the
		// list's right edge to the list width. With right 1080 and padding 60 that is 1020 to
		// 1080.
		final int endExpIndicatorPadding = mSettingsHistoryList.getWidth();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			mSettingsHistoryList.setIndicatorBounds(startExpIndicatorPadding,
					endExpIndicatorPadding);
		} else {
			// setIndicatorBoundsRelative exists from API 18 (JELLY_BEAN_MR2), hence the
			// TargetApi and the version check.
			mSettingsHistoryList.setIndicatorBoundsRelative(
					startExpIndicatorPadding, endExpIndicatorPadding);
		}       
	}

	/**
	 * Crea el adaptador con datos no dinámicos para la lista.
	 *
	 * @return Adaptador de elementos no dinámicos.
	 */
	private ExpandableListAdapter createExpandableAdapter() {

 		// Definir los grupos
		List<Map<String, String>> groupData = new ArrayList<Map<String, String>>() {
			{
				add(new HashMap<String, String>() {
					{
						put(GROUP_NAME_KEY, getString(R.string.settings_history));
					}
				});
				add(new HashMap<String, String>() {
					{
						put(GROUP_NAME_KEY, getString(R.string.settings_current_subscriptions));
					}
				});
			}
		};

		// Definir los hijos del primer grupo
		List<Map<String, String>> historyGroupChilds = new ArrayList<Map<String, String>>() {
			{
				// Fixed text; these children are not loaded from any data source.
				add(new HashMap<String, String>() {
					{
						put(CHILD_NAME_KEY, "Transacción #1: ...");
					}
				});
				add(new HashMap<String, String>() {
					{
						put(CHILD_NAME_KEY, "Transacción #2: ...");
					}
				});
			}
		};

		// Definir los hijos del segundo grupo
		List<Map<String, String>> subscriptionsGroupChilds = new ArrayList<Map<String, String>>() {
			{
				add(new HashMap<String, String>() {
					{
						put(CHILD_NAME_KEY, "Suscripción #1: ...");
					}
				});
				add(new HashMap<String, String>() {
					{
						put(CHILD_NAME_KEY, "Suscripción #2: ...");
					}
				});
			}
		};

		// Organizar los hijos en el mismo orden que los grupos
		List<List<Map<String, String>>> childList = new ArrayList<List<Map<String, String>>>();
		// Child lists must follow the order of groupData: index 0 is history, index 1 is
		// subscriptions. Each from-key array must line up one to one with its view id array.
		childList.add(historyGroupChilds);
		childList.add(subscriptionsGroupChilds);

		// Crear y devolver el adaptador
		return new SimpleExpandableListAdapter(this, groupData,
				R.layout.item_expandable_list_group,
				new String[] { GROUP_NAME_KEY },
				new int[] { R.id.itemExpGroupTxt }, childList,
				R.layout.item_expandable_list_child,
				new String[] { CHILD_NAME_KEY },
				new int[] { R.id.itemExpChildTxt });
	}
}
