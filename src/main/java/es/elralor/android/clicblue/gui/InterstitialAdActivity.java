package es.elralor.android.clicblue.gui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.database.DataLoadingManager;
import es.elralor.android.clicblue.database.dbjo.BannerSpotDbjo;
import es.elralor.android.clicblue.gui.ad.BannerManager;
import es.elralor.android.clicblue.gui.data.ImageManager;
import es.elralor.android.clicblue.util.Toolbox;

/**
 * Actividad para la visualización de anuncios interstitial.
 * 
 */
public class InterstitialAdActivity extends BaseActivity {

    /** Marca de log. */
    private static final String TAG = InterstitialAdActivity.class
            .getSimpleName();

    /** Código de petición de la actividad. */
    public static final int ACTIVITY_REQUEST_CODE = 1;

    /** Tiempo de espera, en milisegundos, para consultas del anuncio. */
    private static final int POLL_DELAY_MS = 20;

    /** Número máximo de consultas al caché. */
    private static final int POLL_MAX_TIMES = 100;

    /** Instancia para el manejo de operaciones de la UI. */
    private final Handler mHandler = new Handler();

    /** Ejecutable que se dispara al terminar el tiempo del anuncio. */
    private final Runnable mAdEndRunnable = new Runnable() {

        // Posted in configureAd after the spot's show time. It closes with RESULT_OK, the same
        // result as the skip button.
        @Override
        public void run() {
            Log.d(TAG, "Duration of interstitial ad over, closing activity");
            closeActivity(RESULT_OK);
        }
    };

    /** Ejecutable que muestra el botón de salto del anuncio. */
    private final Runnable mSkipButtonRunnable = new Runnable() {

        // Posted after the spot's skip delay. configureAd hides the button until this fires.
        @Override
        public void run() {
            Log.d(TAG, "Showing skip button");
            mSkipButton.setVisibility(View.VISIBLE);
        }
    };

    /** Ejecutable que espera a que se descarge los datos del anuncio. */
    private final Runnable mAdDataPollRunnable = new Runnable() {

        // Polls the cache on the UI thread every POLL_DELAY_MS. The first check plus up to 100
        // retries at 20 ms gives roughly 2 s before giving up, with RESULT_OK so the zap goes on.
        @Override
        public void run() {
            // Obtener los datos del spot interstitial
            mSpotData = mDataManager.getCachedInterstitialAd();
            // Esperar a que se obtengan los datos si no están disponibles aún
            if (mSpotData != null) {
                // The data is also kept in mSpotData, so the layout listener can size the image
                // once the container has a size.
                configureAd(mSpotData);
            } else {
                mPollCount++;
                if (mPollCount <= POLL_MAX_TIMES) {
                    Log.d(TAG, "Spot not yet ready. Polling again after "
                            + POLL_DELAY_MS + " ms. Count: " + mPollCount);
                    mHandler.postDelayed(mAdDataPollRunnable, POLL_DELAY_MS);
                } else {
                    Log.w(TAG, "WARNING: Spot not found after " + mPollCount
                            + " rounds. Quitting activity");
                    closeActivity(RESULT_OK);
                }
            }
        }
    };

    /** Lanza la actividad para mostrar el anuncio interstitial. */
    public static void openInterstitialAd(Activity act) {
        Intent i = new Intent(act, InterstitialAdActivity.class);
        // The caller gets RESULT_OK in onActivityResult under ACTIVITY_REQUEST_CODE when the ad
        // ran out or was skipped, or when no spot turned up in time.
        act.startActivityForResult(i, ACTIVITY_REQUEST_CODE);
    }

    /** Imagen del anuncio interstitial. */
    private ImageView mAdImage = null;

    /** Botón de salto del anuncio. */
    private ImageButton mSkipButton = null;

    /** Vista principal de la actividad. */
    private View mContainerView = null;

    /** Datos del anuncio interstitial. */
    private BannerSpotDbjo mSpotData = null;

    /** Instancia del gestor de datos. */
    private DataLoadingManager mDataManager = null;

    /** Instancia del gestor de imágenes. */
    private ImageManager mImageManager = null;

    /** Número de consultas a la caché realizadas. */
    private int mPollCount = 0;

    /** Indicador de imagen ya mostrada. */
    private boolean mIsImageShown = false;

    /**
     * TargetApi only covers removeOnGlobalLayoutListener. The SDK_INT check below falls back to
     * the older method on earlier versions.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Eliminar el título de la ventana de la actividad
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Must come after requestWindowFeature; requesting a window feature once content is set
        // throws.
        setContentView(R.layout.activity_interstitial);
        ClicBlueApp app = ClicBlueApp.fromContext(this);
        mDataManager = app.getDataManager();
        mImageManager = app.getImageManager();
        mContainerView = findViewById(R.id.interstitialMainContainer);

        // Configurar el listener para reescalado de elementos por cambios de
        // layout
        mContainerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    // showAdImage does nothing while the container is 0x0. This listener retries
                    // on each layout pass and removes itself only once spot data exists, so it
                    // keeps firing until then.
                    @Override
                    public void onGlobalLayout() {
                        // Mostrar la imagen del anuncio si los datos ya están
                        // disponibles
                        if (mSpotData != null) {
                            Log.d(TAG,
                                    "Layout observer calling to show ad image");
                            showAdImage(mSpotData);
                            // Quitar el observador
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                mContainerView.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            } else {
                                mContainerView.getViewTreeObserver()
                                        .removeGlobalOnLayoutListener(this);
                            }
                        } else {
                            Log.d(TAG,
                                    "Ignoring global layout. Spot data not ready yet");
                        }
                    }
                });

        mAdImage = findViewById(R.id.interstitialImg);
        mAdImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
				// Every click opens the URL and sends one more interaction stat.
				String url = mSpotData.getUrl();
				Log.d(TAG, "User clicked on interstitial ad, opening: " + url
						+ " and sending interaction");

				// Abrir la URL del anuncio en el navegador
				Toolbox.openExternalUrl(v.getContext(), url);

				// Enviar la interacción con el anuncio
				BannerManager.sendSpotStats(v.getContext(),
						BannerManager.SpotStatType.INTERACTION,
						mSpotData.getIdSpot(),
						mSpotData.getChannelId());
            }
        });

        mSkipButton = findViewById(R.id.interstitialBtn);
        mSkipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.d(TAG, "User clicked on skip button, closing activity");
                closeActivity(RESULT_OK);
            }
        });

        // Read here so onResume can configure the ad at once when it is already cached, without
        // polling.
        mSpotData = mDataManager.getCachedInterstitialAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Configurar el anuncio o comenzar a hacer poll
        if (mSpotData != null) {
            // Runs on every resume. Timers restart with their full durations and another
            // impression is sent after each pause and resume.
            configureAd(mSpotData);
        } else {
            mHandler.post(mAdDataPollRunnable);
        }
    }

    /**
     * Pending timers and polling are dropped while paused. onResume starts them over.
     */
    @Override
    protected void onPause() {

        // Eliminar los triggers de temporizador
        stopAllTimers();

        super.onPause();
    }

    /**
     * Configura la actividad para mostrar los datos del anuncio recibido.
     * 
     * @param spotData
     *            Datos de configuración del anuncio.
     */
    private void configureAd(BannerSpotDbjo spotData) {
        // Show time and skip delay come in seconds and are scaled to milliseconds: a skip of 5
        // becomes 5000 ms.
        Log.d(TAG, "Showing ad: " + spotData);
        // Ocultar botón de salto
        mSkipButton.setVisibility(View.GONE);
        // Mostrar imagen
        Log.d(TAG, "Configure ad calling to show ad image");
        // May be ignored if no layout pass has happened yet. The layout listener then shows the
        // image later.
        showAdImage(spotData);
        // Temporizador hasta el final del anuncio
        mHandler.postDelayed(mAdEndRunnable,
                spotData.getShowTime().getSeconds() * 1000);
        // Temporizador para mostrar el botón de salto
        mHandler.postDelayed(mSkipButtonRunnable, spotData.getSkip()
                .getSeconds() * 1000);
        // Enviar la orden de registrar la impresión del anuncio
		BannerManager.sendSpotStats(this,
				BannerManager.SpotStatType.IMPRESSION, spotData.getIdSpot(),
				spotData.getChannelId());
    }

    /**
     * Muestra la imagen del anuncio en el contenedor.
     * 
     * @param spotData
     *            Datos del anuncio.
     */
    private void showAdImage(BannerSpotDbjo spotData) {

        // Both are 0 before the first layout pass.
        int parentW = mContainerView.getWidth();
        int parentH = mContainerView.getHeight();

        // Calcular el tamaño de la imagen si se puede y todavía no se mostró
        if (!mIsImageShown && (parentW > 0) && (parentH > 0)) {
            // Set before loading, so the image is sized and loaded at most once per activity
            // instance.
            mIsImageShown = true;
            // Sizes are percentages of the container: 80% of a 1080 px wide container gives
            // Math.round(80 * 1080 / 100f) = 864 px.
            int adWidth = Math.round(spotData.getWPercent().intValue()
                    * parentW / 100f);
            int adHeight = Math.round(spotData.getHPercent().intValue()
                    * parentH / 100f);
            Log.d(TAG, "Showing interstitial ad image with size " + adWidth
                    + "x" + adHeight + " (parent " + parentW + "x" + parentH
                    + ")");
            // Asignar las dimensiones a la imagen
            RelativeLayout.LayoutParams layoutParms = (RelativeLayout.LayoutParams) mAdImage
                    .getLayoutParams();
            layoutParms.width = adWidth;
            layoutParms.height = adHeight;
            mAdImage.setLayoutParams(layoutParms);

            // Asignar la URL a la imagen
            mImageManager.setOrLoadAsyncImage(spotData.getResource(), mAdImage,
                    adWidth, adHeight, false, null);
        } else {
            Log.d(TAG, "Ignoring showAdImage call. Shown: " + mIsImageShown
                    + ". Parent: " + parentW + "x" + parentH);
        }
    }

    /**
     * Detiene todos los temporizadores activos.
     */
    private void stopAllTimers() {
        mHandler.removeCallbacks(mSkipButtonRunnable);
        mHandler.removeCallbacks(mAdEndRunnable);
        mHandler.removeCallbacks(mAdDataPollRunnable);
    }

    /**
     * Cierra la actividad con el código de resultado dado.
     * 
     * @param adResult
     *            Código de resultado del anuncio.
     */
    private void closeActivity(int adResult) {
        // The result is set before finish so it reaches the caller. Timers stop first, so a
        // pending end or poll runnable cannot close the activity a second time.
        setResult(adResult);
        stopAllTimers();
        finish();
    }
}
