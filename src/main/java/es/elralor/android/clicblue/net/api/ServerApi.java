/*
 * Builds every request URL and POST body the app sends to its backend REST API, plus the DRM
 * request strings used by the player. Most builders follow one pattern: take the server base URL
 * from session data, append a fixed path, then append positional, URL-encoded path segments in the
 * exact order the server expects. Signed calls end with an expiration date and a signature
 * computed from the session key over device ID plus that date. JSON bodies come either from
 * String.format or from small helpers that add one JSONObject per item to a caller-owned
 * JSONArray. Apart from the address lookup, every builder reads the server URL, user ID or session
 * key from ClicBlueApp session data, so those must be set before the matching builder is called.
 */
package es.elralor.android.clicblue.net.api;

import android.content.Context;
import android.util.Log;

import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.GeneralConstants;
import es.elralor.android.clicblue.gui.PlayerActivity;
import es.elralor.android.clicblue.util.Toolbox;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Auxiliary class to define server URLs.
 */
public class ServerApi {

    /** Normal GMT timezone object */
    public static final TimeZone GMT_TIMEZONE = TimeZone.getTimeZone("GMT");

    /** Debug tag */
    private static final String TAG = ServerApi.class.getSimpleName();

    // *****************************************************************************************
    // Static server path elements
    // *****************************************************************************************

    /** Path element for login */
    private static final String SERVER_LOGIN_PATH = "/userInternal/authenticate";
    /** Path element for login over HTTP */
    private static final String SERVER_LOGIN_NOSSL_PATH = "/userInternal/authenticateNoSSL";
    /** Path element for logout */
    private static final String SERVER_LOGOUT_PATH = "/userInternal/logout";
    /** Path element for get server dynamic URL */
    private static final String SERVER_GET_URL_PATH = "/uri/getUri";
    /** Path element for get channel list */
    private static final String SERVER_GET_CHANNELS_PATH = "/services/getServices";
    /** Path element for get events list */
    private static final String SERVER_GET_EVENTS_PATH = "/events/getEvents";
    /** Path element for get current events list */
    private static final String SERVER_GET_CURRENT_EVENTS_PATH = "/events/getCurrentEvents";
    /** Path element for get nocurrent events list */
    private static final String SERVER_GET_NONCURRENT_EVENTS_PATH = "/events/getFileNonCurrentEvents";
    /** Path element for get genres list */
    private static final String SERVER_GET_GENRES_PATH = "/catalogs/getGenres";
    /** Path element for get categories list */
    private static final String SERVER_GET_CATEGORIES_PATH = "/catalogs/getCategories";
    /** Path element for get coupon sectors list */
    private static final String SERVER_GET_COUPON_SECTORS_PATH = "/catalogs/getCouponSectors";
    /** Path element for get time slots list */
    private static final String SERVER_GET_SLOTS_PATH = "/catalogs/getSlots";
    /** Path element for get VoDs list */
    private static final String SERVER_GET_VODS_PATH = "/vods/getVods";
    /** Path element for purchase a specific VoD */
    private static final String SERVER_PURCHASE_VOD_PATH = "/vods/purchaseVoD";
    /** Path element for get scheduled spots */
    private static final String SERVER_GET_SCHEDULED_SPOTS_BROADCAST_PATH = "/puntoAzulREST/getSchedulledSpotsBroadcasts";
    /** Path element for get points_user */
    private static final String SERVER_GET_USER_POINTS_PATH = "/puntoAzulREST/getUserPoints";
    /** Path element for get spot */
    private static final String SERVER_GET_SPOT_PATH = "/puntoAzulREST/getSpot";
    /** Path element for get user coupons for desired zip codes */
    private static final String SERVER_GET_COUPONS_PATH = "/geo/getUserCoupons";
    /** Path element for get config props for interruptions */
    private static final String SERVER_GET_CONFIG_PATH = "/puntoAzulREST/getConfigParams";
    /** Path element for get VAST ads XML */
    private static final String SERVER_GET_VAST_PATH = "/puntoAzulREST/getVast";
    /** Path element for update spot interaction stats */
    private static final String SERVER_SET_USER_SPOT_INTERACTION_PATH = "/puntoAzulREST/setUserSpotInteraction";
    /** Path element for user reminders */
    private static final String SERVER_USER_REMAINDERS_PATH = "/userReminders";
    /** Path element to update channel viewed */
    private static final String SERVER_SET_USER_CHANNEL_VIEWED_PATH = "/puntoAzulREST/setUserChannelViewed";
    /** Path element to update user interruption spot viewed stats */
    private static final String SERVER_SET_USER_SPOT_VIEWED_PATH = "/puntoAzulREST/setUserSpotViewed";
    /** Path element to update user audience qualifiers stats */
    private static final String SERVER_SEND_QUALIFIED_PATH = "/puntoAzulREST/updateQualifiers";

    // *****************************************************************************************
    // URL scheme values
    // *****************************************************************************************

    /** Secure URL scheme */
    private static final String URL_SCHEME_SECURE = "https://";
    /** Insecure URL scheme */
    private static final String URL_SCHEME_INSECURE = "http://";
    /** URL path separator */
    private static final String PATH_SEPARATOR = "/";

    // *****************************************************************************************
    // Constant/special parameter values
    // *****************************************************************************************

    /** Date format to access the server. Always in GMT. */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** Offset in seconds of the expiration date sent along with request signatures */
    private static final int EXPIRATION_DATE_OFFSET_SECS = 10800;

    // *****************************************************************************************
    // Constants for server parameter values
    // *****************************************************************************************

    /** Special value to get all items/values */
    private static final String CATALOG_ALL = "all";
    /** Device type ID value for tablets (Android) */
    private static final int DEVICE_TYPE_ANDROID_TABLET = 1;
    /** Device type ID value for phones (Android) */
    private static final int DEVICE_TYPE_ANDROID_PHONE = 3;

    /** Special value to get all channel types */
    private static final int CHANNEL_TYPE_ALL = 0;
    /** Special value to get all channels */
    private static final String CHANNEL_LIST_ALL = "all";

    /** Special value to get all event types */
    private static final int EVENT_TYPE_ALL = 0;
    /** Special value to get catch-up events */
    private static final int EVENT_TYPE_CATCHUP = 1;

    /** Special value to get all service categories */
    private static final String SERVICE_CATEGORY_ALL = "all";

    /** Special value for any time slot (coupons) */
    private static final String COUPON_DATE_ALL = "xxx";
    /** Special value for any category (coupons) */
    private static final String COUPON_CATEGORY_ALL = "xxx";

    /** Special value to undefined latitude/longitude */
    private static final String GEO_LAT_LON_UNKNOWN = "undefined";

    /** Special value to any zip code */
    private static final String ZIP_CODE_ALL = "00000";

    /** Special value to specify any VoD catalog */
    private static final String VOD_ANY = "XXX";

    // These are referred to traffic considerations
    /** Network connection type unknown */
    private static final int NET_TYPE_UNKNOWN = 0;
    /** Network connection type fast Ethernet */
    private static final int NET_TYPE_FAST_ETH = 1;
    /** Network connection type slow Ethernet */
    private static final int NET_TYPE_SLOW_ETH = 2;
    /** Network connection type fast WiFi */
    private static final int NET_TYPE_FAST_WIFI = 3;
    /** Network connection type slow WiFi */
    private static final int NET_TYPE_SLOW_WIFI = 4;
    /** Network connection type 3G */
    private static final int NET_TYPE_3G = 5;
    /** Network connection type GPRS */
    private static final int NET_TYPE_GPRS = 6;

    /** QUALIFIER ID - TV audience measurement for a channel (TV audience) */
    private static final int QUALIFIER_CHANNEL_TIME = 1;
    /** QUALIFIER ID - Subgenre (genre)(TV audience) */
    private static final int QUALIFIER_SUBGENRE_TIME = 3;
    /** QUALIFIER ID - Total viewed time */
    private static final int QUALIFIER_TOTAL_TIME = 4;
    /** QUALIFIER ID - TV audience measurement for a time slot (TV audience) */
    private static final int QUALIFIER_TIMESLOT_TIME = 5;
    /** QUALIFIER ID - TV audience measurement for an event */
    private static final int QUALIFIER_EVENT = 99;

    // *****************************************************************************************
    // Other constants
    // *****************************************************************************************

    /** VAST ad positions for insertion */
    private static final String[] SERVER_GET_VAST_SCHED_POSITIONS = {"Pre-roll", "Mid-roll", "Post-roll"};

    // *****************************************************************************************
    // Auxiliary methods
    // *****************************************************************************************

    /**
     * Gets the server-side device type determined from a device such as smart-phone or tablet.
     * @param ctx A context for Android services.
     * @return The device type determined from a device such as smart-phone or tablet.
     */
    private static int getDeviceType(Context ctx) {
        // Toolbox.isDeviceTablet decides between the two IDs, so any device not detected as a
        // tablet is reported as a phone (3). The value only feeds the deviceTypeId field of the
        // login body.
        return Toolbox.isDeviceTablet(ctx) ? DEVICE_TYPE_ANDROID_TABLET : DEVICE_TYPE_ANDROID_PHONE;
    }

    /**
     * Get the network connection used for communication with the server. WiFi is reported as
     * fast WiFi and mobile networks as 3G; anything else is unknown.
     * @param ctx A context for Android operations.
     * @return The network connection type.
     */
    private static int getNetConnectionType(Context ctx) {
        // Starts as unknown (0) so any type not matched below still yields a value. Only three
        // network types are mapped, so the result is always 0, 3 or 5. For example, WIFI gives 3,
        // and both UMTS and GPRS give 5.
        int res = NET_TYPE_UNKNOWN;
        Toolbox.NetworkType netType = Toolbox.getNetworkType(ctx);
        switch (netType) {
            case WIFI:
                res = NET_TYPE_FAST_WIFI;
                break;

            case UMTS:
            case GPRS:
                res = NET_TYPE_3G;
                break;

            default:
                // An unmapped type only logs a warning and falls through with 0, so URL building
                // never fails because of the network type.
                Log.w(TAG, "Unsupported network type: " + netType);
                break;
        }
        return res;
    }

    /**
     * Appends the expiration date and the request signature to the URL.
     * @param ctx A context for Android services.
     * @param sb The StringBuilder instance used to construct the URL.
     * @return The same StringBuilder instance passed as parameter.
     */
    private static StringBuilder addDateAndSignature(Context ctx, StringBuilder sb) {
        // Convenience overload for builders that don't already hold a device ID or formatter. It
        // fetches the device ID again and creates a fresh GMT formatter. The signed value still
        // matches the device ID segment only if Toolbox.getDeviceId returns the same string on
        // both calls.
        return addDateAndSignature(ctx, sb, Toolbox.getDeviceId(ctx), newApiDateFormat());
    }

    /**
     * Appends the expiration date and the request signature to the URL.
     * @param ctx A context for Android services.
     * @param sb The StringBuilder instance used to construct the URL.
     * @param deviceId The device ID to use.
     * @param dateFormat The date format to use (it allows other timezones aside from GMT).
     * @return The same StringBuilder instance passed as parameter.
     */
    private static StringBuilder addDateAndSignature(Context ctx, StringBuilder sb, String deviceId, SimpleDateFormat dateFormat) {
        // Expire + signature
        Date expDate = new Date(new Date().getTime() + EXPIRATION_DATE_OFFSET_SECS*1000L);
        // The expiry is now plus 10800 s (3 h), computed in milliseconds with a long multiplier so
        // the product can't overflow int. If the GMT clock reads 10:00:00 when the URL is built,
        // the expiry segment reads 13:00:00 of the same day. The signing key is the session key
        // held in session data.
        String key = ClicBlueApp.fromContext(ctx).getSessionData().getSessionKey();
        // The signed string is the device ID joined directly to the formatted expiry, with no
        // separator. The server can only verify it if deviceId equals the device ID segment
        // already in the URL and dateFormat is the same GMT pattern used for the expiry segment.
        String value = deviceId + dateFormat.format(expDate);
        // Expiry and signature are always the last two segments, in that order. Callers must
        // therefore call this method after all their own parameters. Formatting expDate twice
        // gives the same text both times, because the same Date and formatter are used.
        addParam(sb, dateFormat.format(expDate));
        // The signature is computed over exactly the value built above, so any change to how that
        // value is built must be matched on the server.
        addParam(sb, SignatureUtils.calculateSignature(key, value));
        return sb;
    }

    /**
     * Adds a string parameter to the URL StringBuilder instance (e.g. add a URL path component).
     *
     * @param sb The StringBuilder to add the parameter to.
     * @param paramValue The parameter value to add.
     * @return The same StringBuilder instance passed as parameter pointed to the same object.
     */
    private static StringBuilder addParam(StringBuilder sb, String paramValue) {
        // Each parameter becomes its own path segment, prefixed with "/" and passed through
        // Toolbox.urlEncode. The server identifies parameters only by position, so no segment may
        // be skipped or reordered in any builder.
        return sb.append(PATH_SEPARATOR).append(Toolbox.urlEncode(paramValue));
    }

    /**
     * <p>Adds a numeric parameter to the URL StringBuilder instance (e.g. add a URL path component).
     * Calls in turn to {@link #addParam(StringBuilder, String)}.</p>
     *
     * @param sb The StringBuilder to add the parameter to.
     * @param paramValue The parameter value to add.
     * @return The same StringBuilder instance passed as parameter pointed to the same object.
     */
    private static StringBuilder addParam(StringBuilder sb, long paramValue) {
        // Int arguments such as service types and network types widen to long here. For example,
        // 42 is appended as "/42".
        return addParam(sb, Long.toString(paramValue));
    }

    /**
     * <p>Adds a parameter to the URL StringBuilder instance (e.g. add a URL path component),
     * or the given default value if the parameter is null.</p>
     *
     * @param sb The StringBuilder to add the parameter to.
     * @param param The parameter value to add, or null.
     * @param defaultValue The value in case the parameter is null.
     * @return The same StringBuilder instance passed as parameter pointed to the same object.
     */
    private static StringBuilder addParamIfPresent(StringBuilder sb, Object param, String defaultValue) {
        // A null param is replaced by defaultValue, keeping the segment count fixed for the
        // server. For example, a null latitude gives "/undefined" and a null radius gives "/-1". A
        // non-null Double such as 40.5 is appended through toString as "/40.5".
        String s = param != null ? param.toString() : defaultValue;
        return sb.append(PATH_SEPARATOR).append(Toolbox.urlEncode(s));
    }

    /**
     * Gets a new date format instance suitable for API calls.
     * @return A new date format instance suitable for API calls.
     */
    public static SimpleDateFormat newApiDateFormat() {
        // A new instance is created on every call because SimpleDateFormat is not thread-safe and
        // these builders may run on any thread. Locale.US keeps digits and separators ASCII
        // whatever the device language. The GMT zone makes every date the server receives mean the
        // same instant.
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        df.setTimeZone(GMT_TIMEZONE);
        return df;
    }

    /**
     * Asserts whether a server URL is secure, i.e. uses HTTPS as scheme.
     * @param url A server URL
     * @return True if the server URL is secure (HTTPS scheme).
     */
    public static boolean isUrlSecure(String url) {
        return url.startsWith(URL_SCHEME_SECURE);
    }

    /**
     * Asserts whether the server (right at the moment) is secure, i.e. uses HTTPS as scheme.
     * @param ctx A context for Android operations.
     * @return True if the server (right at the moment) is secure (HTTPS scheme).
     */
    public static boolean isServerUrlSecure(final Context ctx) {
        // Reads the session's current server URL on every call, so the answer follows whatever URL
        // the session currently holds.
        return isUrlSecure(getServerBaseUrl(ctx));
    }

    /**
     * Builds the dynamic server URL by appending the index file to the given URL.
     * @param url The server URL.
     * @return A string with the server URL followed by <b>index.php</b>.
     */
    public static String buildGetServerDynamicUrl(String url) {
        // String.valueOf turns a null url into the text "null" instead of throwing. The result is
        // GeneralConstants.SERVER_SERVICE_PATH appended directly after it, with no separator
        // added.
        StringBuilder sb  = new StringBuilder(String.valueOf(url));
        sb.append(GeneralConstants.SERVER_SERVICE_PATH);
        return sb.toString();
    }

    /**
     * This gets the base URL of API calls (up to before a specific method is appended,
     * i.e. the server + server path).
     * @param ctx A context for Android operations.
     * @return A <b>base URL</b> (basically the server) prepared for appending async calls.
     */
    public static String getServerBaseUrl(Context ctx) {
        return ClicBlueApp.fromContext(ctx).getSessionData().getServerUrl();
    }

    /**
     * This URL is accessed BEFORE login to get the service address URL for a user.
     * @param ctx A context for Android operations.
     * @param userId An User ID.
     * @return A string with the URL for the request.
     */
    public static String buildGetServerAddressUrl(Context ctx, String userId) {
        // Variable params
        final String srvGetUrl = "https://uris.example/uris/index.php";

        // Always use HTTPS
        StringBuilder sb = new StringBuilder(srvGetUrl);

        // The host is fixed here instead of read from session data, matching the documented
        // pre-login use. Only the user ID segment follows, and no expiry or signature is appended.
        // The ctx argument doesn't take part in the result.
        sb.append(SERVER_GET_URL_PATH);

        // Append params
        addParam(sb, userId);

        return sb.toString();
    }

    /**
     * This URL is used to get a list of channels from the server.
     * @param ctx A context to get useful data.
     * @param serviceType The service type to request (0 for all).
     * @return A string with the URL to access the API.
     */
    public static String buildGetChannelsUrl(Context ctx, int serviceType) {

        // Base + action
        StringBuilder sb = new StringBuilder(getServerBaseUrl(ctx));
        // Segment order is service type, user ID, device ID, network type, language, then expiry
        // and signature. With serviceType 0 on WiFi, the path continues
        // "/0/<user>/<device>/3/<lang>/<expiry>/<signature>".
        sb.append(SERVER_GET_CHANNELS_PATH);

        // Append params: service type, user internal ID, device ID, network, language
        addParam(sb, serviceType);
        addParam(sb, ClicBlueApp.fromContext(ctx).getSessionData().getUserId());
        addParam(sb, Toolbox.getDeviceId(ctx));
        addParam(sb, getNetConnectionType(ctx));
        addParam(sb, Toolbox.getUserLanguage(ctx));
        addDateAndSignature(ctx, sb);

        return sb.toString();
    }

    /**
     * This URL is used to get a list of channels from the server. It is a shortcut for getting all channels
     * @param ctx A context to get useful data.
     * @return A string with the URL to access the API.
     */
    public static String buildGetAllChannelsUrl(Context ctx) {
        // 0 is the server's value for all service types.
        return buildGetChannelsUrl(ctx, CHANNEL_TYPE_ALL);
    }

    /**
     * This URL is used to get a channel logo by a relative part of its URL (obtainable on parsing)
     * @param ctx A context to get useful data.
     * @param channelRelUrl The relative URL path of the logo of the channel.
     * @return A string with the URL of the logo.
     */
    public static String buildGetChannelLogoUrl(Context ctx, String channelRelUrl) {
        // Base = Server here
        String baseUrl = getServerBaseUrl(ctx);
        String srvAddr = baseUrl.substring(0, baseUrl.indexOf(PATH_SEPARATOR, URL_SCHEME_SECURE.length()));

        // Relative URL: Place by hand as it comes with the '/' and does not need to get encoded
        StringBuilder sb = new StringBuilder(srvAddr).append(channelRelUrl.trim());
        return sb.toString();
    }

    /**
     * This URL is used to get an event logo by a relative part of its URL (obtainable on parsing)
     * It piggybacks on the channel version above.
     *
     * @param ctx A context to get useful data.
     * @param eventRelUrl The relative URL path of the image of the event.
     * @return A string with the URL of the logo.
     */
    public static String buildGetEventLogoUrl(Context ctx, String eventRelUrl) {
        // Same above
        return buildGetChannelLogoUrl(ctx, eventRelUrl);
    }

    /**
     * This URL is used to get a VoD logo by a relative part of its URL (obtainable on parsing)
     * @param ctx A context to get useful data.
     * @param vodRelUrl The relative URL path of the logo of the VoD.
     * @return A string with the URL of the logo.
     */
    public static String buildGetVodLogoUrl(Context ctx, String vodRelUrl) {
        // Base = Server here
        String baseUrl = getServerBaseUrl(ctx);
        // Unlike channel and event logos, the VoD image is resolved against the base URL minus the
        // service path, so any server path before it is kept. String.replace removes every
        // occurrence of the service path, not just a trailing one. vodRelUrl is only trimmed, so
        // it must bring its own leading "/".
        baseUrl = baseUrl.replace(GeneralConstants.SERVER_SERVICE_PATH, "");
        StringBuilder sb = new StringBuilder(baseUrl).append(vodRelUrl.trim());
        return sb.toString();
    }

    /**
     * This URL is used to get a list of events from the server
     * @param ctx A context to get useful data.
     * @param eventType 0 all, 1 catchup.
     * @param channelIds The channel IDs to filter by, or null for all channels.
     * @param startDate The start date of the period in which the events happen.
     * @param endDate The end date of the period in which the events happen.
     * @return A string with the URL to access the API.
     */
    public static String buildGetEventsUrl(Context ctx, int eventType, long[] channelIds, Date startDate, Date endDate) {
        // A single formatter serves the event window dates and the signature, so all dates in the
        // URL share one GMT format.
        SimpleDateFormat df = newApiDateFormat();
        // The device ID is read once and reused for both the segment and the signature, so the two
        // always match.
        String devId = Toolbox.getDeviceId(ctx);
        StringBuilder sb = new StringBuilder(getServerBaseUrl(ctx));
        sb.append(SERVER_GET_EVENTS_PATH);

        // Params
        addParam(sb, eventType);                                          // Event type
        // A null startDate or endDate makes SimpleDateFormat.format throw, so both are required.
        addParam(sb, df.format(startDate));                             // Ini date
        addParam(sb, df.format(endDate));                               // Fin date
        // A null channelIds sends "all". Otherwise the IDs are joined by
        // Toolbox.createCommaSeparatedArray into one segment, which is URL-encoded like any other
        // value.
        if (channelIds != null) addParam(sb, Toolbox.createCommaSeparatedArray(channelIds));       // Comma-separated channel IDs
        else addParam(sb, CHANNEL_LIST_ALL);
        addParam(sb, ClicBlueApp.fromContext(ctx).getSessionData().getUserId());
        addParam(sb, devId);
        addParam(sb, getNetConnectionType(ctx));
        addParam(sb, Toolbox.getUserLanguage(ctx));

        // Reuses the method's own device ID and formatter instead of the convenience overload, so
        // the signature matches the segments already appended.
        addDateAndSignature(ctx, sb, devId, df);

        return sb.toString();
    }

    /**
     * This URL is used to get a list of events of all types from the server.
     * @param ctx A context to get useful data.
     * @param channelIds The channel IDs to filter by, or null for all channels.
     * @param startDate The start date of the period in which the events happen.
     * @param endDate The end date of the period in which the events happen.
     * @return A string with the URL to access the API.
     */
    public static String buildGetAllEventsUrl(Context ctx, long[] channelIds, Date startDate, Date endDate) {
        // Event type 0 asks for every event type over the given window.
        return buildGetEventsUrl(ctx, EVENT_TYPE_ALL, channelIds, startDate, endDate);
    }

    /**
     * This URL is used to get a list of current events from the server
     * @param ctx A context to get useful data.
     * @param currentDate The current date.
     * @return A string with the URL to access the API.
     */
    public static String buildGetAllCurrentEventsUrl(Context ctx, Date currentDate) {
        SimpleDateFormat df = newApiDateFormat();
        String devId = Toolbox.getDeviceId(ctx);
        StringBuilder sb = new StringBuilder(getServerBaseUrl(ctx));
        sb.append(SERVER_GET_CURRENT_EVENTS_PATH);

        // Params
        addParam(sb, EVENT_TYPE_ALL);                                       // All event types
        // The same currentDate is sent as both start and end, so the window collapses to a single
        // instant. The server is expected to return what airs at that moment.
        addParam(sb, df.format(currentDate));                             // Ini date
        addParam(sb, df.format(currentDate));                             // Fin date
        // The channel filter is always "all" here. No channel IDs can be passed to this builder.
        addParam(sb, CHANNEL_LIST_ALL);                                       // All channels
        addParam(sb, ClicBlueApp.fromContext(ctx).getSessionData().getUserId());
        addParam(sb, devId);// UUID
        addParam(sb, getNetConnectionType(ctx));
        addParam(sb, Toolbox.getUserLanguage(ctx));

        addDateAndSignature(ctx, sb, devId, df);

        return sb.toString();
    }

    /**
     * This URL is used to get a list of non-current events from the server
     * @param ctx A context to get useful data.
     * @param currentDate Current date of the phone.
     * @param startDate Start date of selection.
     * @param endDate End date of selection.
     * @return A string with the URL to access the API.
     */
    public static String buildGetAllNonCurrentEventsUrl(Context ctx, Date currentDate, Date startDate, Date endDate) {
        // Same segment layout as buildGetEventsUrl with type 0 and all channels, plus one extra
        // segment.
        SimpleDateFormat df = newApiDateFormat();
        String devId = Toolbox.getDeviceId(ctx);
        StringBuilder sb = new StringBuilder(getServerBaseUrl(ctx));
        sb.append(SERVER_GET_NONCURRENT_EVENTS_PATH);

        // Params
        addParam(sb, EVENT_TYPE_ALL);                                       // All event types
        addParam(sb, df.format(startDate));                             // Ini date
        addParam(sb, df.format(endDate));                               // Fin date
        addParam(sb, CHANNEL_LIST_ALL);                                       // All channels
        addParam(sb, ClicBlueApp.fromContext(ctx).getSessionData().getUserId());
        addParam(sb, devId);// UUID
        addParam(sb, getNetConnectionType(ctx));
        addParam(sb, Toolbox.getUserLanguage(ctx));
        // The device's current date goes after the language and before the expiry and signature.
        // It is the only layout difference from the other event URLs.
        addParam(sb, df.format(currentDate));

        addDateAndSignature(ctx, sb, devId, df);

        return sb.toString();
    }

    /**
     * This URL is used to get a list of Genres from the server.
     * @param ctx A context to get useful data.
     * @return A string with the URL to access the API.
     */
    public static String buildGetGenresUrl(Context ctx) {
        // Catalog URLs carry only "all" and the language. They include no user, device, expiry or
        // signature, so they work without session credentials as long as the server URL is set.
        StringBuilder sb = new StringBuilder(getServerBaseUrl(ctx));
        sb.append(SERVER_GET_GENRES_PATH);

        // Params
        addParam(sb, CATALOG_ALL);                                   // Get all the genres
        addParam(sb, Toolbox.getUserLanguage(ctx));

        return sb.toString();
    }

    /**
     * This URL is used to get a list of Service Categories from the server
     * @param ctx A context for UI operations.
     * @return A string with the URL to access the API.
     */
    public static String buildGetCategoriesUrl(Context ctx) {
        // Uses SERVICE_CATEGORY_ALL, which holds the same "all" text as CATALOG_ALL, followed by
        // the language.
        StringBuilder sb = new StringBuilder(getServerBaseUrl(ctx));
        sb.append(SERVER_GET_CATEGORIES_PATH);

        // Params
        addParam(sb, SERVICE_CATEGORY_ALL);                                   // Get all the service categories
        addParam(sb, Toolbox.getUserLanguage(ctx));

        return sb.toString();
    }

    /**
     * This URL is used to get a list of Coupon Sectors from the server
     * @param ctx A context for UI operations.
     * @return A string with the URL to access the API.
     */
    public static String buildGetCouponSectorsUrl(Context ctx) {
        // Coupon sectors follow the same two-segment catalog layout: "all" and the language.
        StringBuilder sb = new StringBuilder(getServerBaseUrl(ctx));
        sb.append(SERVER_GET_COUPON_SECTORS_PATH);

        // Params
        addParam(sb, CATALOG_ALL);                                   // Get all
        addParam(sb, Toolbox.getUserLanguage(ctx));

        return sb.toString();
    }

    /**
     * This URL is used to get the time slots list from the server.
     * @param ctx A context to get useful data.
     * @return A string with the URL to access the API.
     */
    public static String buildGetTimeSlotsUrl(Context ctx) {
        // Time slots use the same unsigned catalog layout as genres and sectors.
        StringBuilder sb = new StringBuilder(getServerBaseUrl(ctx));
        sb.append(SERVER_GET_SLOTS_PATH);

        // Params
        addParam(sb, CATALOG_ALL);                                          // Get all time slots
        addParam(sb, Toolbox.getUserLanguage(ctx));

        return sb.toString();
    }

    /**
     * This URL is used to authenticate in the server, over HTTPS.
     * @param ctx A context for Android operations.
     * @return A string with the URL to access the API login with SSL.
     */
    public static String buildSecureLoginUrl(Context ctx) {
        // Login URLs carry no path parameters and no signature. Credentials travel only in the
        // POST body from buildLoginPostBody.
        String baseUrl = getServerBaseUrl(ctx);
        StringBuilder sb = new StringBuilder(baseUrl.replace(URL_SCHEME_INSECURE, URL_SCHEME_SECURE));  // We need a secure connection
        sb.append(SERVER_LOGIN_PATH);
        return sb.toString();
    }

    /**
     * This URL is used to authenticate in the server, using no encryption.
     * @param ctx A context for Android operations.
     * @return A string with the URL to access the API login without SSL.
     */
    public static String buildInsecureLoginUrl(Context ctx) {
        String baseUrl = getServerBaseUrl(ctx);
        // The reverse rewrite, paired with the separate non-SSL login path. A base that is already
        // HTTP passes through unchanged.
        StringBuilder sb = new StringBuilder(baseUrl.replace(URL_SCHEME_SECURE, URL_SCHEME_INSECURE));  // Plain HTTP connection
        sb.append(SERVER_LOGIN_NOSSL_PATH);
        return sb.toString();
    }

    /**
     * This generates JSON-like text to perform the login operation. It uses POST method.
     * @param ctx A context for Android operations.
     * @param username The username to login.
     * @param password The password to login.
     * @return A string with properly format JSON-like text for the login operation.
     */
    public static String buildLoginPostBody(Context ctx, String username, String password) {

        // Remember: the JSON parameters must be encoded for login
        return String.format(Locale.US,
                "{\"login\": \"%s\", \"password\": \"%s\", \"device_id\": \"%s\", \"deviceTypeId\": \"%d\"}",
                Toolbox.urlEncode(username), Toolbox.urlEncode(password),
                Toolbox.urlEncode(Toolbox.getDeviceId(ctx)), getDeviceType(ctx));
    }

    /**
     * This builds the URL to properly log out after login into the server.
     * @param ctx A context for Android operations.
     * @return An URL with the service address.
     */
    public static String buildLogoutUrl(Context ctx) {
        // Logout appends no user or device segment. The URL is only path plus expiry and
        // signature, and the user and device IDs go in buildLogoutPostBody.
        StringBuilder sb = new StringBuilder(getServerBaseUrl(ctx));
        sb.append(SERVER_LOGOUT_PATH);

        // The convenience overload is used, so the signed device ID is read separately from the
        // one placed in the body.
        addDateAndSignature(ctx, sb);

        return sb.toString();
    }

    /**
     * This generates JSON-like text to perform the logout operation. It uses POST method.
     * @param ctx A context for Android operations.
     * @return A string with properly format JSON-like text for the logout operation.
     */
    public static String buildLogoutPostBody(Context ctx) {
        // Values are URL-encoded rather than JSON-escaped, as in the login body, so the server
        // must URL-decode each field after parsing the JSON.
        return String.format(Locale.US, "{\"userId\": \"%s\", \"device_id\": \"%s\"}",
                 Toolbox.urlEncode(ClicBlueApp.fromContext(ctx).getSessionData().getUserId()), Toolbox.urlEncode(Toolbox.getDeviceId(ctx)));
    }

    /**
     * This builds the URL to get a list of VoD contents from the server.
     * @param ctx A context to get useful data.
     * @return A string with the URL to access its API.
     */
    public static String buildGetVodsUrl(Context ctx) {
        // Segment order is user ID, device ID, "XXX", "XXX", language, then expiry and signature.
        // No network type is sent for VoDs.
        StringBuilder sb = new StringBuilder(getServerBaseUrl(ctx));
        sb.append(SERVER_GET_VODS_PATH);

        // Params
        addParam(sb, ClicBlueApp.fromContext(ctx).getSessionData().getUserId());
        addParam(sb, Toolbox.getDeviceId(ctx));
        // Both wildcard segments use the same "XXX" value to request any VoD catalog.
        addParam(sb, VOD_ANY);                  // Any
        addParam(sb, VOD_ANY);                  // Any
        addParam(sb, Toolbox.getUserLanguage(ctx));

        addDateAndSignature(ctx, sb);

        return sb.toString();
    }

    /**
     * This builds the URL to purchase a given VoD content.
     * @param ctx A context for Android operations.
     * @return A string with the request URL for the purchase.
     */
    public static String buildPurchaseVodUrl(Context ctx) {
        // The URL only identifies user and device. The content being bought is sent in
        // buildPurchasePostBody.
        StringBuilder sb = new StringBuilder(getServerBaseUrl(ctx));
        sb.append(SERVER_PURCHASE_VOD_PATH);

        // Params
        addParam(sb,  ClicBlueApp.fromContext(ctx).getSessionData().getUserId());
        addParam(sb, Toolbox.getDeviceId(ctx));

        addDateAndSignature(ctx, sb);

        return sb.toString();
    }

    /**
     * This generates JSON-like text to perform the VoD purchase operation. It uses POST method.
     * @param contentId the ID of the content to purchase.
     * @return A JSON-like text request in POST body.
     */
    public static String buildPurchasePostBody(long contentId) {
        // The ID is sent as a quoted JSON string rather than a number. For example, 15 gives
        // {"id_content": "15"}.
        return String.format(Locale.US, "{\"id_content\": \"%d\"}", contentId);
    }

    /**
     * Gets a new instance of URL to obtain the relevant upcoming interruption spots to be
     * broadcasted through the different TV channels.
     * @param ctx A context for Android operations.
     * @param iniDate The start date of the selected period.
     * @param finDate The end date of the selected period.
     * @param zipCode The current zip code as per device settings, or null if must be ignored.
     * @param lat The current latitude as per device settings, or null if must be ignored.
     * @param lon The current longitude as per device settings, or null if must be ignored.
     * @param rad The current radius from the received position to search, or null if must be ignored.
     * @return A properly formatted URL to make the request.
     */
    public static String buildGetScheduledSpotsBroadcastUrl(Context ctx,
                Date iniDate, Date finDate, String zipCode,
                Double lat, Double lon, Integer rad) {
        // Format
        SimpleDateFormat dateFormat = newApiDateFormat();

        // The device ID is needed more than once
        final String devId = Toolbox.getDeviceId(ctx);

        // Append params
        StringBuilder sb = new StringBuilder(getServerBaseUrl(ctx));
        // Order: user, device, network, language, start, end, "all", zip, lat, lon, radius,
        // expiry, signature. Zip comes before lat/lon here, while the coupon URL puts lat/lon
        // first.
        sb.append(SERVER_GET_SCHEDULED_SPOTS_BROADCAST_PATH);
        addParam(sb, ClicBlueApp.fromContext(ctx).getSessionData().getUserId());
        addParam(sb, devId);
        addParam(sb, getNetConnectionType(ctx));
        addParam(sb, Toolbox.getUserLanguage(ctx));
        // Both window dates use the same formatter that later signs the URL, so all three dates
        // share one format.
        addParam(sb, dateFormat.format(iniDate));
        addParam(sb, dateFormat.format(finDate));
        addParam(sb, CATALOG_ALL);                // All
        // Every geo argument is optional, but its segment is always emitted with a placeholder, so
        // positions stay fixed. With all four null the tail reads "/00000/undefined/undefined/-1".
        addParamIfPresent(sb, zipCode, ZIP_CODE_ALL);     // There can be a null zipcode
        addParamIfPresent(sb, lat, GEO_LAT_LON_UNKNOWN);
        addParamIfPresent(sb, lon, GEO_LAT_LON_UNKNOWN);
        addParamIfPresent(sb, rad, "-1");         // Let's use -1 if it is unknown

        // Passes the already-fetched device ID and formatter so the signature covers the same
        // device ID as the segment.
        addDateAndSignature(ctx, sb, devId, dateFormat);

        return sb.toString();
    }

    /**
     * Gets a new instance of URL to obtain a spot.
     * @param ctx A context for Android operations.
     * @param idSpot The ID of the spot to retrieve.
     * @return A properly formatted URL to make the request.
     */
    public static String buildGetSpotUrl(Context ctx, long idSpot) {
        // Append params
        StringBuilder sb = new StringBuilder(getServerBaseUrl(ctx));
        // Order is user, device, network, language, spot ID, then expiry and signature.
        sb.append(SERVER_GET_SPOT_PATH);
        addParam(sb, ClicBlueApp.fromContext(ctx).getSessionData().getUserId());
        addParam(sb, Toolbox.getDeviceId(ctx));
        addParam(sb, getNetConnectionType(ctx));
        addParam(sb, Toolbox.getUserLanguage(ctx));
        // The spot ID is a long segment, so an ID of 42 adds "/42".
        addParam(sb, idSpot);

        addDateAndSignature(ctx, sb);

        return sb.toString();
    }

    /**
     * Gets a new instance of URL to obtain the relevant coupons to be displayed by the app.
     * @param ctx A context for Android operations.
     * @param zipCode The current zip code as per device settings, or null if must be ignored.
     * @param lat The current latitude as per device settings, or null if must be ignored.
     * @param lon The current longitude as per device settings, or null if must be ignored.
     * @param rad The current radius from the received position to search, or null if must be ignored.
     * @param couponId (Optional) The Coupon ID of the desired coupon to show. Null if it is unspecified to see all coupons.
     * @return A properly formatted URL to make the request.
     */
    public static String buildGetCouponsGeoUrl(Context ctx,
               String zipCode, Double lat, Double lon, Integer rad, Long couponId) {
        // Append params
        StringBuilder sb = new StringBuilder(getServerBaseUrl(ctx));
        // Order is user, device, two "xxx" wildcards for date and category, language, lat, lon,
        // zip, radius, then an optional coupon ID, then expiry and signature.
        sb.append(SERVER_GET_COUPONS_PATH);
        addParam(sb, ClicBlueApp.fromContext(ctx).getSessionData().getUserId());
        addParam(sb, Toolbox.getDeviceId(ctx));
        addParam(sb, COUPON_DATE_ALL);
        addParam(sb, COUPON_CATEGORY_ALL);
        addParam(sb, Toolbox.getUserLanguage(ctx));
        // Lat/lon come before zip here, which is the reverse of the scheduled-spots URL. Each
        // builder must keep its own order.
        addParamIfPresent(sb, lat, GEO_LAT_LON_UNKNOWN);
        addParamIfPresent(sb, lon, GEO_LAT_LON_UNKNOWN);
        addParamIfPresent(sb, zipCode, ZIP_CODE_ALL);     // There can be a null zipcode
        addParamIfPresent(sb, rad, "-1");         // Let's use -1 if it is unknown
        // The coupon ID is the only optional segment in the document that is left out rather than
        // replaced by a placeholder. URLs with and without it therefore differ in segment count,
        // and the server tells them apart by that count.
        if (couponId != null) {
            addParam(sb, couponId.toString());
        }

        addDateAndSignature(ctx, sb);

        return sb.toString();
    }

    /**
     * Gets the URL to request the current points of the user.
     * @param ctx A context for Android operations.
     * @return The URL for the request.
     */
    public static String buildGetUserPointsUrl(Context ctx) {
        // Append params
        StringBuilder sb = new StringBuilder(getServerBaseUrl(ctx));
        // Order is user, device, language, expiry, signature. No network type is sent here, unlike
        // the config URL.
        sb.append(SERVER_GET_USER_POINTS_PATH);
        addParam(sb, ClicBlueApp.fromContext(ctx).getSessionData().getUserId());
        addParam(sb, Toolbox.getDeviceId(ctx));
        addParam(sb, Toolbox.getUserLanguage(ctx));

        addDateAndSignature(ctx, sb);

        return sb.toString();
    }

    /**
     * Gets the URL to request the configuration parameters related to interruptions on
     * media streaming.
     *
     * @param ctx A context for Android operations.
     * @return The URL for the request.
     */
    public static String buildGetConfigUrl(Context ctx) {
        // Append params
        StringBuilder sb = new StringBuilder(getServerBaseUrl(ctx));
        // Same four leading segments as the spot and VAST URLs: user, device, network, language.
        sb.append(SERVER_GET_CONFIG_PATH);
        addParam(sb, ClicBlueApp.fromContext(ctx).getSessionData().getUserId());
        addParam(sb, Toolbox.getDeviceId(ctx));
        addParam(sb, getNetConnectionType(ctx));
        addParam(sb, Toolbox.getUserLanguage(ctx));

        addDateAndSignature(ctx, sb);

        return sb.toString();
    }

    /**
     * This builds a URL to get the VAST descriptor of the ads to be broadcasted within a given
     * content.
     * @param ctx A context for Android operations.
     * @param contentId The ID of the content in which the ads will be inserted
     * @param position 0 for pre-roll, 1 for mid-roll, 2 for post-roll. It is currently not sent to the server.
     * @return The URL for the desired request.
     */
    public static String buildGetVastAdsUrl(Context ctx, long contentId, int position) {
        // Append params
        StringBuilder sb = new StringBuilder(getServerBaseUrl(ctx));
        // Order is user, device, network, language, content ID, then expiry and signature. Only
        // contentId comes from the caller.
        sb.append(SERVER_GET_VAST_PATH);
        addParam(sb, ClicBlueApp.fromContext(ctx).getSessionData().getUserId());
        addParam(sb, Toolbox.getDeviceId(ctx));
        addParam(sb, getNetConnectionType(ctx));
        addParam(sb, Toolbox.getUserLanguage(ctx));
        addParam(sb, contentId);

        addDateAndSignature(ctx, sb);

        return sb.toString();
    }

    /**
     * Gets the URL to set the user as interacted with a spot.
     * @param ctx A context for Android operations.
     * @return The URL to set the user as interacted with a spot.
     */
    public static String buildSetSpotInteractedUrl(Context ctx) {
        // URL
        StringBuilder sb = new StringBuilder(getServerBaseUrl(ctx));
        // The URL only identifies the user. The spot, channel and time travel in
        // buildSpotInteractedPostBody.
        sb.append(SERVER_SET_USER_SPOT_INTERACTION_PATH);
        addParam(sb, ClicBlueApp.fromContext(ctx).getSessionData().getUserId());
        addParam(sb, Toolbox.getDeviceId(ctx));

        addDateAndSignature(ctx, sb);

        return sb.toString();
    }

    /**
     * Gets the body of the POST request to set a given user as interacted with a spot.
     * @param spotId The ID of the spot. See {@link es.elralor.android.clicblue.database.dbjo.BannerSpotDbjo#getIdSpot()}.
     * @param channelId The ID of the channel in which the interruption happened. See {@link es.elralor.android.clicblue.database.dbjo.ChannelDbjo#getId()}.
     * @param interactedDate The date in which the spot was interacted by the user.
     * @return The properly formatted JSON-like text for the request.
     */
    public static String buildSpotInteractedPostBody(long spotId, long channelId, Date interactedDate) {
        // A fresh GMT formatter is used, so the interaction time in the body reads in GMT like the
        // URL dates.
        SimpleDateFormat df = newApiDateFormat();
        // The body is a one-element JSON array with IDs as quoted strings. For example, spot 7 on
        // channel 2 gives [{"id_spot": "7", "id_channel": "2", "fc_interaction": "<GMT date>"}].
        return String.format(Locale.US, "[{\"id_spot\": \"%d\", \"id_channel\": \"%d\", \"fc_interaction\": \"%s\"}]",
                spotId, channelId, df.format(interactedDate));
    }

    /**
     * Gets the URL of the user reminders manager REST API.
     * @param ctx A context for Android services.
     * @return The URL of the user reminders manager REST API.
     */
    public static String buildSetUserRemainderUrl(Context ctx) {
        // Same user, device, expiry and signature layout as the other signed POST targets.
        StringBuilder sb = new StringBuilder(getServerBaseUrl(ctx));
        sb.append(SERVER_USER_REMAINDERS_PATH);

        addParam(sb, ClicBlueApp.fromContext(ctx).getSessionData().getUserId());
        addParam(sb, Toolbox.getDeviceId(ctx));

        addDateAndSignature(ctx, sb);

        return sb.toString();
    }

    /**
     * Gets the JSON body of the POST request to set a given user remainder.
     * @param eventId The ID of the event to be remindered ({@link es.elralor.android.clicblue.database.dbjo.EventDbjo#getId()}).
     * @param startDate The start date of the event, for reminder purposes.
     * @return The properly formatted JSON-like text for the request.
     */
    public static String buildSetUserRemainderPostBody(long eventId, Date startDate) {
        // Both reminder type and repeat mode are fixed at 0 for every reminder this builder
        // creates.
        final int reminderType = 0;
        final int repeatMode = 0;

        SimpleDateFormat df = newApiDateFormat();
        // fc_schedule is the event start and fc_insert is the moment this body is built, both in
        // GMT. A reminder body built later therefore carries a later insert time.
        return String.format(Locale.US,
                "{\"id_event\": \"%d\", \"id_tp_reminder\": \"%d\", \"id_tp_scheduled_reminder\": \"%d\", \"fc_schedule\": \"%s\", \"fc_insert\": \"%s\"}",
                eventId, reminderType, repeatMode, df.format(startDate), df.format(new Date()));
    }

    /**
     * Gets the URL of the user reminders manager REST API.
     * The event ID is currently not part of the URL.
     * @param ctx A context for Android services.
     * @return The URL of the user reminders manager REST API.
     */
    public static String buildGetUserRemainderUrl(Context ctx, long eventID) {
        // The path and segments are identical to buildSetUserRemainderUrl, so both builders yield
        // the same URL for the same session.
        StringBuilder sb = new StringBuilder(getServerBaseUrl(ctx));
        sb.append(SERVER_USER_REMAINDERS_PATH);

        addParam(sb, ClicBlueApp.fromContext(ctx).getSessionData().getUserId());
        addParam(sb, Toolbox.getDeviceId(ctx));

        addDateAndSignature(ctx, sb);

        return sb.toString();
    }

    // ================================================================================================
    // TRACK VIEWED CHANNELS FOR AUDIENCE MEASUREMENT
    // ================================================================================================

    /**
     * Gets the URL to send the viewed channels.
     * @param ctx A context for Android services.
     * @return The URL for the request.
     */
    public static String buildSetChannelViewedUrl(Context ctx) {
        // The URL carries user, device and signature. The viewed channels go in a JSONArray filled
        // by buildAndAddChannelViewedJsonObj.
        StringBuilder sb = new StringBuilder(getServerBaseUrl(ctx));
        sb.append(SERVER_SET_USER_CHANNEL_VIEWED_PATH);

        addParam(sb, ClicBlueApp.fromContext(ctx).getSessionData().getUserId());
        addParam(sb, Toolbox.getDeviceId(ctx));
        addDateAndSignature(ctx, sb);

        return sb.toString();
    }

    /**
     * Builds a new element for a list of channels viewed in a given time window from the
     * corresponding start and end dates.
     * @param result The JSON array the element is added to.
     * @param channelId The ID of the viewed channel.
     * @param startDate The start date of the viewing.
     * @param endDate The end date of the viewing.
     * @param df The date format for the dates.
     */
    public static void buildAndAddChannelViewedJsonObj(JSONArray result, long channelId, Date startDate, Date endDate, SimpleDateFormat df) throws JSONException {
        // Unlike the String.format bodies, IDs go in as JSON numbers here. The caller supplies df,
        // so one formatter can serve a whole batch, and it should be from newApiDateFormat to get
        // GMT.
        result.put(new JSONObject().put("id_channel", channelId)
                                        .put("fc_start", df.format(startDate))
                                        .put("fc_end", df.format(endDate)));
    }

    /**
     * Gets the URL to send the viewed spots.
     * @param ctx A context for Android services.
     * @return The URL for the request.
     */
    public static String buildSetSpotViewedUrl(Context ctx) {
        // Target for the batch of viewed spots built with buildAndAddSpotViewedJsonObj.
        StringBuilder sb = new StringBuilder(getServerBaseUrl(ctx));
        sb.append(SERVER_SET_USER_SPOT_VIEWED_PATH);

        addParam(sb, ClicBlueApp.fromContext(ctx).getSessionData().getUserId());
        addParam(sb, Toolbox.getDeviceId(ctx));
        addDateAndSignature(ctx, sb);

        return sb.toString();
    }

    /**
     * Builds a new element for a list of viewed spots.
     * @param result The JSON array the element is added to.
     * @param spotId The ID of the viewed spot.
     * @param channelId The ID of the channel in which the spot was viewed.
     * @param date The date in which the spot was viewed.
     * @param df The date format for the date.
     */
    public static void buildAndAddSpotViewedJsonObj(JSONArray result, long spotId, long channelId, Date date, SimpleDateFormat df) throws JSONException {
        // Appends one {"id_spot", "id_channel", "fc_view"} object, with numeric IDs and the date
        // formatted by the caller's df.
        result.put(new JSONObject().put("id_spot", spotId).put("id_channel", channelId).put("fc_view", df.format(date)));
    }

    /**
     * Gets the URL to send a list of audience qualifiers.
     * @param ctx A context for Android services.
     * @return The URL for the request.
     */
    public static String buildSendStatQualifiersUrl(Context ctx) {
        // Target for the qualifier array built with the buildAndAdd*QualifierJsonObj helpers.
        StringBuilder sb = new StringBuilder(getServerBaseUrl(ctx));
        sb.append(SERVER_SEND_QUALIFIED_PATH);

        addParam(sb, ClicBlueApp.fromContext(ctx).getSessionData().getUserId());
        addParam(sb, Toolbox.getDeviceId(ctx));
        addDateAndSignature(ctx, sb);

        return sb.toString();
    }

    /**
     * Adds an element for a list of items that has a numeric value and an associated qualifier.
     * The user is taken from context.
     *
     * @param ctx A context for Android services.
     * @param result The JSON array the element is added to.
     * @param qualifier The qualifier ID (see constants). 1 for Channel watched/etc., 99 for events.
     * @param value The value for the qualifier.
     * @param aggregate Aggregate value
     */
    private static void buildAndAddQualifierJsonObj(Context ctx, JSONArray result, int qualifier, long value, int aggregate) throws JSONException {
        // The user ID is read from session data for every element, so each object in the array
        // carries it. value and aggregate are stored as JSON numbers.
        result.put(new JSONObject().put("id_user", ClicBlueApp.fromContext(ctx).getSessionData().getUserId())
                                        .put("cd_qualifier", qualifier)
                                        .put("value", value)
                                        .put("aggregate", aggregate));
   }

    /**
     * See {@link #buildAndAddQualifierJsonObj(Context, JSONArray, int, long, int)}
     */
    public static void buildAndAddChannelQualifierJsonObj(Context ctx, JSONArray result, long value, int aggregate) throws JSONException {
        // Qualifier 1, channel viewing time.
        buildAndAddQualifierJsonObj(ctx, result, QUALIFIER_CHANNEL_TIME, value, aggregate);
    }

    /**
     * See {@link #buildAndAddQualifierJsonObj(Context, JSONArray, int, long, int)}
     */
    public static void buildAndAddSubgenreQualifierJsonObj(Context ctx, JSONArray result, long value, int aggregate) throws JSONException {
        // Qualifier 3, subgenre viewing time.
        buildAndAddQualifierJsonObj(ctx, result, QUALIFIER_SUBGENRE_TIME, value, aggregate);
    }

    /**
     * See {@link #buildAndAddQualifierJsonObj(Context, JSONArray, int, long, int)}
     */
    public static void buildAndAddTimeslotQualifierJsonObj(Context ctx, JSONArray result, long value, int aggregate) throws JSONException {
        // Qualifier 5, time slot viewing time.
        buildAndAddQualifierJsonObj(ctx, result, QUALIFIER_TIMESLOT_TIME, value, aggregate);
    }

    /**
     * See {@link #buildAndAddQualifierJsonObj(Context, JSONArray, int, long, int)}
     */
    public static void buildAndAddTotalTimeQualifierJsonObj(Context ctx, JSONArray result, long value, int aggregate) throws JSONException {
        // Qualifier 4, total viewed time.
        buildAndAddQualifierJsonObj(ctx, result, QUALIFIER_TOTAL_TIME, value, aggregate);
    }

    /**
     * Audience measurement over events. See {@link #buildAndAddQualifierJsonObj(Context, JSONArray, int, long, int)}
     */
    public static void buildAndAddEventQualifierJsonObj(Context ctx, JSONArray result, long eventID) throws JSONException {
        // For events aggregate is ALWAYS 1 for "viewed" or **hits**
        buildAndAddQualifierJsonObj(ctx, result, QUALIFIER_EVENT, eventID, 1);
    }

    /**
     * Builds the request data for the *.mpd content from the live streaming server.
     * Used for AES DRM.
     *
     * @param currentStreamType The type of the content being played.
     * @param currentId The ID of the channel or content being played.
     * @param ctx A context for Android operations.
     * @return The query string for the *.mpd file request.
     */
     public static String buildAESDRMRequestData(PlayerActivity.ContentType currentStreamType, long currentId, Context ctx) {
         // Same 3 h expiry and device ID plus date signature as addDateAndSignature, but sent as
         // query parameters instead of path segments.
         Date expire = new Date(new Date().getTime() + EXPIRATION_DATE_OFFSET_SECS * 1000L);
         String key = ClicBlueApp.fromContext(ctx).getSessionData().getSessionKey();
         SimpleDateFormat df = newApiDateFormat();
         String value = Toolbox.getDeviceId(ctx) + df.format(expire);
         // Parameters are concatenated raw, without URL encoding. Order is device_id, user_id,
         // signature, expire, and the content ID is added after them.
         String reqString = "device_id=" + Toolbox.getDeviceId(ctx) + "&user_id=" +
                 ClicBlueApp.fromContext(ctx).getSessionData().getUserId() + "&signature=" +
                 SignatureUtils.calculateSignature(key, value) + "&expire=" +
                 df.format(expire);
         // Live channels and VoD start with "?". A catch-up event starts with "&", so its result
         // must be appended to a URL that already has a query string.
         if (currentStreamType == PlayerActivity.ContentType.LIVE_CHANNEL) {
             reqString = "?" + reqString +
                     "&id_channel=" + currentId;

         } else if (currentStreamType == PlayerActivity.ContentType.VOD_CONTENT) {
             // VoD is the only type that sends id_content instead of id_channel.
             reqString = "?" + reqString +
                     "&id_content=" + currentId;

         } else if (currentStreamType == PlayerActivity.ContentType.CATCHUP_EVENT) {
             reqString = "&" + reqString + "&id_channel=" + currentId;

         } else {
             // Any other content type, including null, is treated like a live channel.
             reqString = "?" + reqString + "&id_channel=" + currentId;

        }
         // Only spaces are escaped. The space in the expiry, which uses the pattern "yyyy-MM-dd
         // HH:mm:ss", becomes "%20", and all other characters stay as built.
         return reqString.replace(" ", "%20");
     }
    /**
     * Builds the body necessary to request the *.mpd content from the live streaming server.
     * Used for Playready DRM.
     *
     * @param ctx A context for Android operations.
     * @return The XML body for the *.mpd file request content.
     */
     public static String buildPlayReadyDRMRequestData(Context ctx) {
         // Uses the same expiry and signature calculation as the AES variant, sent as XML elements
         // instead.
         Date expire = new Date(new Date().getTime() + EXPIRATION_DATE_OFFSET_SECS * 1000L);
         String key = ClicBlueApp.fromContext(ctx).getSessionData().getSessionKey();
         SimpleDateFormat df = newApiDateFormat();
         String value = Toolbox.getDeviceId(ctx) + df.format(expire);
         // The signature goes in session_id and the expiry in expires. Values are inserted as
         // plain text with no XML escaping.
         String reqString = "<?xml version=\"1.0\"?>" +
                 "<device_id>" + Toolbox.getDeviceId(ctx) + "</device_id>" +
                 "<user_id>" + ClicBlueApp.fromContext(ctx).getSessionData().getUserId() + "</user_id>" +
                 "<session_id>" + SignatureUtils.calculateSignature(key, value) + "</session_id>" +
                 "<expires>" + df.format(expire) + "</expires>";

         reqString.replace(" ", "%20");
         return reqString;
    }

}
