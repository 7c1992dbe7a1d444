package es.elralor.android.clicblue;

public class GeneralConstants {

    public static final int   INITIAL_TAB_INDEX = 0;
    public static final long  ALL_TYPES_ID = -1;
    public static final boolean DETAILED_LOG         = false;
    /**
     * Always false because of the trailing "&& false", whatever DETAILED_LOG is set to.
     */
    public static final boolean PARSER_WARNINGS_LOG  = DETAILED_LOG && false;

    /**
     * 1024 * 40 = 40960 bytes.
     */
    public static final int IMAGE_IO_BUFFER_SIZE = 1024 * 40;
    /**
     * The float casts avoid integer division: 1/4 as int would be 0, here it is 0.25.
     */
    public static final float IMAGE_CACHE_MEMORY_FACTOR = (float)1/(float)4;

    // Max simultaneous DB operations
    public static final int DB_BULK_INSERTION_SIZE   = 500;

    // Server configuration
    public static final String ENCODING_UTF8                = "UTF-8";
    public static final String ADDRESS_SERVER_URL           = "http://address.example/uris/index.php";
    public static final String SERVER_SERVICE_PATH           = "index.php";
    public static final String FIXED_SERVER_BASE_URL        = "https://middleware.example/service/index.php";

    public static final boolean USE_FIXED_SERVER_BASE_URL   = true;

    public static final boolean TEST_MODE                   = false;
    public static final boolean TEST_MODE_FOR_GENRES        = true;

    /**
     * 1024 * 1024 = 1,048,576 bytes.
     */
    public static final int     NET_PARSER_INPUT_BUFFER_SIZE  = 1024 * 1024;
    public static final int     SPLASH_SCREEN_DELAY_SECS      = 5;
    public static final int     NET_CONNECTION_TIMEOUT_SECS  = 40;
    public static final int     NET_READ_TIMEOUT_SECS        = 100;
    public static final int     COUPON_RETAILERS_INITIAL_RADIUS_KM  = 6;

    // --- Events configuration ---
    // Number of days for initial region events loading
    public final static int INITIAL_EVENT_LOAD_DAYS = -3;
    // Final day for initial region events loading
    public final static int END_EVENT_LOAD_DAYS = 1;
    // Time delays (in seconds) of updates
    public final static int EVENTS_UPDATE_DELAY_SECS = 6900;
    /**
     * 7500 s is 2 h 5 min; the events delay of 6900 s is 1 h 55 min.
     */
    public final static int VOD_CONTENTS_UPDATE_DELAY_SECS = 7500;

    //Intervalo en milisegundos para enviar las estadísticas
    public static final int STATS_SENDER_PERIOD_MS = 24 * 60 * 60 * 1000;

    //Intervalo mínimo en minutos para poder enviar las estadísticas
    public static final int STATS_MINIMUM_TIME_MINUTES = 1;


    // --- Banners configuration ---
    // Banner scedule update delay
    public final static int BANNER_SCHED_UPDATE_DELAY_SECS = 1740;
    // Banner scedule download window time
    public final static int BANNER_SCHEDULE_DOWNLOAD_WINDOW_SECS = 3 * 60 * 60;
    // Time display format for the (day+hour) of the interspersed banners schedule
    public final static String EVENT_TIME_DISPLAY_FORMAT = "HH:mm";
    // Authority for the provider of the cached DB of events, contents and banners
    public static final String AUTHORITY_DB = "es.elralor.android.cleartv.database.provider";
    public static final String AUTHORITY_STATS = "es.elralor.android.cleartv.database.statsprovider";

    // Delay for ads
    // Number of times an intersperser ad can be played before asking user
    public static final int INTER_ADS_PERIOD_TIMES      = 5;
    /**
     * 300 s is 5 minutes.
     */
    public static final int OVERLAY_ADS_PERIOD_SECS     = 300;
    public static final boolean VAST_ADS_ONLY_PREROLL   = true;

    // --- Cover flow selection item size, odd number ---
    public static final int COVER_FLOW_SELECTION_ITEM_NUM = 5;
}
