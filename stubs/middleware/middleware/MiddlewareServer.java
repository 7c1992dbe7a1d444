// Stand-in for the operator's middleware server, which can't be had here: it serves the requests the
// app's ServerApi builds, from its own data set (stubs/middleware/data/middleware.xml), over HTTPS
// on a loopback port.
package middleware;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import es.elralor.android.clicblue.net.api.SignatureUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The middleware on a loopback port, over HTTPS with a self-signed certificate that the JVM which
 * started it trusts, started by {@link #start()} (tests) or {@link #main} (a shell,
 * from the project root). Answers are XML, one element per item with its values as attributes, as
 * the app's parsers read them; VAST 3 for the ads. Signed calls are checked against the user's open
 * session (HTTP 412 when it is unknown, ended or expired); events and the spot schedule are
 * generated around the current time from the programmes and spots of the data set.
 */
public class MiddlewareServer {

    private static final String DATA_FILE = "stubs/middleware/data/middleware.xml";
    private static final String API_PATH = "/api/index.php";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final long MINUTE_MS = 60000L;
    private static final long HOUR_MS = 60 * MINUTE_MS;
    private static final long DAY_MS = 24 * HOUR_MS;
    /** Lifetime of a session from its login */
    private static final long SESSION_MS = 12 * HOUR_MS;
    /** An event id is its channel id times this plus the event's number in its channel */
    private static final long EVENT_ID_FACTOR = 100000000L;
    private static final double EARTH_RADIUS_KM = 6371.0;
    /** Side of the solid-colour placeholder images, each coloured by its name */
    private static final int IMAGE_SIZE_PX = 16;
    private static final Pattern IMAGE_NAME = Pattern.compile("img/(\\w+\\.png)");
    /** System property holding the path of the keystore made for this JVM, so every start uses one certificate */
    private static final String KEYSTORE_PROPERTY = "middleware.keystore";
    private static final String KEYSTORE_PASSWORD = "middleware";

    private static MiddlewareServer sInstance = null;

    private final HttpsServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final String mHost;
    private final Item mData;
    private final File mImageDir;
    /** Open sessions by user id */
    private final Map<String, Session> mSessions = new ConcurrentHashMap<>();
    /** Event ids by user id */
    private final Map<String, Set<String>> mReminders = new ConcurrentHashMap<>();
    /** "userId/contentId" of the purchases marked paid */
    private final Set<String> mPaid = ConcurrentHashMap.newKeySet();
    /** "userId/contentId" of the VODs bought: the data set's purchases, then the purchases paid */
    private final Set<String> mPurchases = ConcurrentHashMap.newKeySet();
    /** Bodies of the stats posts by endpoint name, and "adId/event" of the ad pings under "ads" */
    private final Map<String, List<String>> mRecords = new ConcurrentHashMap<>();

    private static class Session {
        final String mKey;
        final String mDeviceId;
        volatile long mEnd = System.currentTimeMillis() + SESSION_MS;

        Session(String key, String deviceId) {
            mKey = key;
            mDeviceId = deviceId;
        }
    }

    /** An element of the data set or of an answer: its name, attributes and child elements */
    private static class Item {
        final String mTag;
        final Map<String, String> mAttrs = new LinkedHashMap<>();
        final List<Item> mChildren = new ArrayList<>();

        Item(String tag) {
            mTag = tag;
        }

        String get(String name) {
            return mAttrs.get(name);
        }

        long num(String name) {
            return Long.parseLong(mAttrs.get(name));
        }

        Item put(String name, Object value) {
            mAttrs.put(name, String.valueOf(value));
            return this;
        }

        /** The attributes only, under another element name */
        Item copy(String tag) {
            Item res = new Item(tag);
            res.mAttrs.putAll(mAttrs);
            return res;
        }
    }

    /** A refused request: its HTTP status and reason */
    private static class Refusal extends Exception {
        final int mStatus;

        Refusal(int status, String reason) {
            super(reason);
            mStatus = status;
        }
    }

    private MiddlewareServer() throws Exception {
        File dataFile = new File(DATA_FILE);
        mData = read(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile).getDocumentElement());
        for (Item purchase : items("purchase")) {
            mPurchases.add(purchase.get("user") + "/" + purchase.get("id_content"));
        }
        mImageDir = Files.createTempDirectory("middleware-img").toFile();
        mImageDir.deleteOnExit();
        Matcher m = IMAGE_NAME.matcher(Files.readString(dataFile.toPath()));
        while (m.find()) {
            File img = new File(mImageDir, m.group(1));
            int[] pixels = new int[IMAGE_SIZE_PX * IMAGE_SIZE_PX];
            Arrays.fill(pixels, m.group(1).hashCode() & 0xffffff);
            BufferedImage image = new BufferedImage(IMAGE_SIZE_PX, IMAGE_SIZE_PX, BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, IMAGE_SIZE_PX, IMAGE_SIZE_PX, pixels, 0, IMAGE_SIZE_PX);
            ImageIO.write(image, "png", img);
            img.deleteOnExit();
        }
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(trustedSslContext()));
        mHost = "https://127.0.0.1:" + mServer.getAddress().getPort();
        mServer.createContext(API_PATH, this::serveApi);
        mServer.createContext("/ads/", this::serveAdPing);
        mServer.createContext("/", this::serveImage);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    /**
     * Starts the stand-in unless it runs already.
     * @return Its base URL, https://127.0.0.1:port/api/index.php, for the clicblue.server.url property.
     */
    public static synchronized String start() throws Exception {
        if (sInstance == null) {
            sInstance = new MiddlewareServer();
        }
        return sInstance.mHost + API_PATH;
    }

    public static synchronized void stop() {
        if (sInstance != null) {
            sInstance.mServer.stop(0);
            sInstance.mExecutor.shutdown();
            sInstance = null;
        }
    }

    /** Marks a user's purchase of a VOD paid: purchaseVoD answers 200 for it from now on. */
    public static void markPaid(String login, long contentId) {
        sInstance.mPaid.add(sInstance.find("user", "login", login).get("id") + "/" + contentId);
    }

    /** Sets a value of the configuration that getConfigParams answers from now on. */
    public static void setConfig(String name, String value) {
        sInstance.items("config").get(0).put(name, value);
    }

    /** Makes the open session of a user expire now. */
    public static void expireSession(String login) {
        sInstance.mSessions.get(sInstance.find("user", "login", login).get("id")).mEnd = System.currentTimeMillis();
    }

    /**
     * What was recorded under a name: the bodies posted to a stats endpoint (setUserChannelViewed,
     * setUserSpotViewed, updateQualifiers, setUserSpotInteraction), or "adId/event" for each ad
     * impression and tracking ping under "ads", or the path of each image request under "img".
     */
    public static List<String> getRecords(String name) {
        return sInstance.mRecords.getOrDefault(name, Collections.<String>emptyList());
    }

    public static void main(String[] args) throws Exception {
        System.out.println("Middleware stand-in at " + start());
    }

    // *****************************************************************************************
    // HTTP
    // *****************************************************************************************

    /**
     * The TLS context of the stand-in, whose certificate (for 127.0.0.1 and localhost) the JDK's keytool
     * makes once per JVM in a temporary keystore; this JVM's HTTPS connections trust it from now on.
     */
    private static SSLContext trustedSslContext() throws Exception {
        String path = System.getProperty(KEYSTORE_PROPERTY);
        if (path == null) {
            File dir = Files.createTempDirectory("middleware-tls").toFile();
            File file = new File(dir, "middleware.p12");
            dir.deleteOnExit();
            file.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", KEYSTORE_PASSWORD,
                    "-alias", "middleware", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "30",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost").redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            path = file.getPath();
            System.setProperty(KEYSTORE_PROPERTY, path);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(path))) {
            store.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, KEYSTORE_PASSWORD.toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return context;
    }

    private void serveApi(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer;
        try {
            List<String> seg = new ArrayList<>();
            for (String s : ex.getRequestURI().getRawPath().substring(API_PATH.length() + 1).split("/")) {
                seg.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
            }
            answer = answer(ex.getRequestMethod(), seg, body);
        } catch (Refusal r) {
            status = r.mStatus;
            answer = error(r.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            answer = error("Bad request: " + e);
        }
        send(ex, status, "text/xml; charset=UTF-8", answer.replace("{host}", mHost).getBytes(StandardCharsets.UTF_8));
    }

    private void serveAdPing(HttpExchange ex) throws IOException {
        record("ads", ex.getRequestURI().getPath().substring("/ads/".length()));
        send(ex, 200, "text/plain", new byte[0]);
    }

    private void serveImage(HttpExchange ex) throws IOException {
        Matcher m = IMAGE_NAME.matcher(ex.getRequestURI().getPath());
        File img = m.find() ? new File(mImageDir, m.group(1)) : null;
        record("img", ex.getRequestURI().getPath());
        if (img != null && img.exists()) {
            send(ex, 200, "image/png", Files.readAllBytes(img.toPath()));
        } else {
            send(ex, 404, "text/xml; charset=UTF-8", error("No image at " + ex.getRequestURI()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // *****************************************************************************************
    // Requests
    // *****************************************************************************************

    /** The answer to a request to the API, given its decoded path segments after index.php */
    private String answer(String method, List<String> seg, String body) throws Refusal {
        String route = seg.get(0).equals("userReminders") ? seg.get(0) : seg.get(0) + "/" + seg.get(1);
        List<Item> res = new ArrayList<>();
        switch (route) {
            case "userInternal/authenticate":
            case "userInternal/authenticateNoSSL":
                return login(body);
            case "userInternal/logout":
                mSessions.remove(checkSession(seg, json(body, "userId")));
                return xml("result", res);
            case "catalogs/getGenres":
                return xml("genres", items("genre"));
            case "catalogs/getCategories":
                return xml("categories", items("category"));
            case "catalogs/getCouponSectors":
                return xml("sectors", items("sector"));
            case "catalogs/getSlots":
                return xml("slots", items("slot"));
            case "services/getServices":
                checkSession(seg, seg.get(3));
                for (Item ch : items("channel")) {
                    if (seg.get(2).equals("0") || seg.get(2).equals(ch.get("channelType"))) {
                        res.add(ch);
                    }
                }
                return xml("channels", res);
            case "events/getCurrentEvents": {
                checkSession(seg, seg.get(6));
                long start = date(seg.get(3));
                long end = date(seg.get(4));
                for (Item ev : events(seg, start, end + 1)) {
                    if (ev.num("_init") <= start && ev.num("_end") > end) {
                        res.add(ev);
                    }
                }
                return xml("events", res);
            }
            case "events/getFileNonCurrentEvents": {
                checkSession(seg, seg.get(6));
                long start = date(seg.get(3));
                long now = date(seg.get(10));
                for (Item ev : events(seg, start, date(seg.get(4)))) {
                    if (ev.num("_init") >= start && (ev.num("_init") > now || ev.num("_end") <= now)) {
                        res.add(ev);
                    }
                }
                return xml("events", res);
            }
            case "vods/getVods": {
                String userId = checkSession(seg, seg.get(2));
                for (Item vod : items("vod")) {
                    Item v = vod.copy("vod").put("purchased", mPurchases.contains(userId + "/" + vod.get("id_content")) ? 1 : 0);
                    v.mChildren.addAll(vod.mChildren);
                    res.add(v);
                }
                return xml("vods", res);
            }
            case "vods/purchaseVoD": {
                String userId = checkSession(seg, seg.get(2));
                String contentId = json(body, "id_content");
                if (find("vod", "id_content", contentId) == null) {
                    throw new Refusal(404, "No VOD " + contentId);
                }
                if (!mPaid.contains(userId + "/" + contentId)) {
                    throw new Refusal(402, "Purchase of VOD " + contentId + " not paid");
                }
                mPurchases.add(userId + "/" + contentId);
                return xml("result", res);
            }
            case "puntoAzulREST/getSchedulledSpotsBroadcasts": {
                checkSession(seg, seg.get(2));
                long from = date(seg.get(6));
                long to = date(seg.get(7));
                for (Item spot : items("spot")) {
                    long period = spot.num("_period") * MINUTE_MS;
                    for (long init = from / period * period; init < to; init += period) {
                        long end = init + spot.num("_length") * MINUTE_MS;
                        if (end > from) {
                            res.add(new Item("sched_spot").put("id_spot", spot.get("id_spot"))
                                    .put("id_channel", spot.get("id_channel")).put("spot_type", spot.get("spot_type"))
                                    .put("fc_init", format(init)).put("fc_end", format(end)));
                        }
                    }
                }
                return xml("sched_spots", res);
            }
            case "puntoAzulREST/getSpot": {
                checkSession(seg, seg.get(2));
                Item spot = find("spot", "id_spot", seg.get(6));
                if (spot == null) {
                    throw new Refusal(404, "No spot " + seg.get(6));
                }
                return xml("spots", Collections.singletonList(spot));
            }
            case "geo/getUserCoupons":
                checkSession(seg, seg.get(2));
                return xml("coupons", coupons(seg));
            case "puntoAzulREST/getUserPoints":
                res.add(new Item("points").put("points", find("user", "id", checkSession(seg, seg.get(2))).get("points")));
                return xml("user_points", res);
            case "puntoAzulREST/getConfigParams":
                checkSession(seg, seg.get(2));
                return xml("configs", items("config"));
            case "puntoAzulREST/getVast":
                checkSession(seg, seg.get(2));
                return vast(Long.parseLong(seg.get(6)));
            case "userReminders": {
                Set<String> eventIds = mReminders.computeIfAbsent(checkSession(seg, seg.get(1)),
                        k -> Collections.synchronizedSet(new LinkedHashSet<String>()));
                if (method.equals("POST")) {
                    eventIds.add(json(body, "id_event"));
                }
                synchronized (eventIds) {
                    for (String id : eventIds) {
                        res.add(new Item("reminder").put("id_event", id));
                    }
                }
                return xml("reminders", res);
            }
            case "puntoAzulREST/setUserChannelViewed":
            case "puntoAzulREST/setUserSpotViewed":
            case "puntoAzulREST/updateQualifiers":
            case "puntoAzulREST/setUserSpotInteraction":
                checkSession(seg, seg.get(2));
                record(seg.get(1), body);
                return xml("result", res);
            default:
                throw new Refusal(404, "Unknown request " + route);
        }
    }

    /** Opens a session for the login and password of the JSON body; a new login ends the old one. */
    private String login(String body) throws Refusal {
        Item user = find("user", "login", json(body, "login"));
        if (user == null || !user.get("password").equals(json(body, "password"))) {
            throw new Refusal(401, "Wrong login or password");
        }
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        Session session = new Session(HexFormat.of().formatHex(key), json(body, "device_id"));
        mSessions.put(user.get("id"), session);
        return xml("logins", Collections.singletonList(new Item("login").put("id", user.get("id")).put("sessionKey", session.mKey)));
    }

    /**
     * Checks the expiry and signature ending a signed request against the user's open session.
     * @return The user id.
     */
    private String checkSession(List<String> seg, String userId) throws Refusal {
        String expiry = seg.get(seg.size() - 2);
        Session session = mSessions.get(userId);
        long now = System.currentTimeMillis();
        if (session == null || session.mEnd <= now || date(expiry) <= now || !seg.get(seg.size() - 1).equals(
                SignatureUtils.calculateSignature(session.mKey, session.mDeviceId + expiry))) {
            throw new Refusal(412, "No open session of user " + userId + " signs this request");
        }
        return userId;
    }

    /**
     * The events overlapping [from, to) of the channels and type (0 all, 1 catch-up) the event
     * request names. A channel's programmes follow each other in a cycle counted from the epoch.
     */
    private List<Item> events(List<String> seg, long from, long to) {
        List<String> channelIds = Arrays.asList(seg.get(5).split(","));
        List<Item> res = new ArrayList<>();
        for (Item ch : items("channel")) {
            List<Item> progs = programmes(ch);
            if (progs.isEmpty() || !(seg.get(5).equals("all") || channelIds.contains(ch.get("id")))) {
                continue;
            }
            for (long n = from / cycleMs(progs) * progs.size(); ; n++) {
                Item ev = event(ch, n);
                if (ev.num("_init") >= to) {
                    break;
                }
                if (ev.num("_end") > from && (seg.get(2).equals("0") || ev.get("catchupURL") != null)) {
                    res.add(ev);
                }
            }
        }
        return res;
    }

    /** Event number n of a channel; its catchupURL is set while it is within the catch-up hours. */
    private Item event(Item ch, long n) {
        List<Item> progs = programmes(ch);
        int index = (int) (n % progs.size());
        long init = n / progs.size() * cycleMs(progs);
        for (int i = 0; i < index; i++) {
            init += progs.get(i).num("_minutes") * MINUTE_MS;
        }
        Item prog = progs.get(index);
        long end = init + prog.num("_minutes") * MINUTE_MS;
        long id = ch.num("id") * EVENT_ID_FACTOR + n;
        long now = System.currentTimeMillis();
        Item res = prog.copy("event").put("id", id).put("init", format(init)).put("end", format(end))
                .put("_init", init).put("_end", end);
        if (prog.get("_catchup").equals("1") && end <= now && end > now - ch.num("catchupHours") * HOUR_MS) {
            res.put("catchupURL", ch.get("url") + "?id_event=" + id);
        }
        return res;
    }

    private List<Item> programmes(Item ch) {
        List<Item> res = new ArrayList<>();
        for (Item prog : items("programme")) {
            if (prog.get("idChannel").equals(ch.get("id"))) {
                res.add(prog);
            }
        }
        return res;
    }

    private static long cycleMs(List<Item> progs) {
        long res = 0;
        for (Item prog : progs) {
            res += prog.num("_minutes") * MINUTE_MS;
        }
        return res;
    }

    /**
     * The coupons with their retailers within the radius of the position sent (all of them when
     * the position or radius is unknown), only the coupon id sent if there is one.
     */
    private List<Item> coupons(List<String> seg) {
        boolean located = !seg.get(7).equals("undefined") && !seg.get(10).equals("-1");
        String couponId = seg.size() > 13 ? seg.get(11) : null;
        long today = System.currentTimeMillis() / DAY_MS * DAY_MS;
        List<Item> res = new ArrayList<>();
        for (Item coupon : items("coupon")) {
            if (couponId != null && !couponId.equals(coupon.get("id_coupon"))) {
                continue;
            }
            Item c = coupon.copy("coupon").put("exp_date", format(today + coupon.num("_expDays") * DAY_MS));
            for (Item retailer : coupon.mChildren) {
                if (!located || distanceKm(Double.parseDouble(seg.get(7)), Double.parseDouble(seg.get(8)),
                        Double.parseDouble(retailer.get("lat")), Double.parseDouble(retailer.get("lon"))) <= Double.parseDouble(seg.get(10))) {
                    c.mChildren.add(retailer);
                }
            }
            if (!located || !c.mChildren.isEmpty()) {
                res.add(c);
            }
        }
        return res;
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(a));
    }

    /** VAST 3 with the pre-roll ads of a catch-up event; no ads for any other event. */
    private String vast(long eventId) {
        Item ch = find("channel", "id", Long.toString(eventId / EVENT_ID_FACTOR));
        boolean catchup = ch != null && !programmes(ch).isEmpty()
                && event(ch, eventId % EVENT_ID_FACTOR).get("catchupURL") != null;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"3.0\">\n");
        for (Item ad : catchup ? items("ad") : Collections.<Item>emptyList()) {
            String ping = "{host}/ads/" + ad.get("id") + "/";
            sb.append("<Ad id=\"").append(ad.get("id")).append("\"><InLine><AdSystem>middleware stand-in</AdSystem><AdTitle>")
                    .append(escape(ad.get("title"))).append("</AdTitle>\n<Impression><![CDATA[").append(ping)
                    .append("impression]]></Impression>\n<Creatives><Creative><Linear")
                    .append(ad.get("skipoffset") != null ? " skipoffset=\"" + ad.get("skipoffset") + "\"" : "")
                    .append(">\n<Duration>").append(ad.get("duration")).append("</Duration>\n<TrackingEvents>\n");
            for (String event : new String[] {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete"}) {
                sb.append("<Tracking event=\"").append(event).append("\"><![CDATA[").append(ping).append(event).append("]]></Tracking>\n");
            }
            sb.append("</TrackingEvents>\n<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\"><![CDATA[")
                    .append(ad.get("media")).append("]]></MediaFile></MediaFiles>\n</Linear></Creative></Creatives></InLine></Ad>\n");
        }
        return sb.append("</VAST>\n").toString();
    }

    // *****************************************************************************************
    // Data and formats
    // *****************************************************************************************

    private static Item read(Element e) {
        Item res = new Item(e.getTagName());
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            res.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                res.mChildren.add(read((Element) n));
            }
        }
        return res;
    }

    private List<Item> items(String tag) {
        List<Item> res = new ArrayList<>();
        for (Item item : mData.mChildren) {
            if (item.mTag.equals(tag)) {
                res.add(item);
            }
        }
        return res;
    }

    private Item find(String tag, String attr, String value) {
        for (Item item : items(tag)) {
            if (item.get(attr).equals(value)) {
                return item;
            }
        }
        return null;
    }

    private void record(String name, String value) {
        mRecords.computeIfAbsent(name, k -> new CopyOnWriteArrayList<String>()).add(value);
    }

    /** The value of a key of a flat JSON object, URL-decoded (the login values come encoded) */
    private static String json(String body, String key) throws Refusal {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"?([^\",}]*)").matcher(body);
        if (!m.find()) {
            throw new Refusal(400, "No " + key + " in " + body);
        }
        return URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
    }

    private static SimpleDateFormat apiDateFormat() {
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        return df;
    }

    private static String format(long ms) {
        return apiDateFormat().format(ms);
    }

    private static long date(String value) throws Refusal {
        try {
            return apiDateFormat().parse(value).getTime();
        } catch (ParseException e) {
            throw new Refusal(400, "Bad date " + value);
        }
    }

    /** An answer document: the root element, then the items with their children; "_" attributes left out */
    private static String xml(String root, List<Item> items) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<").append(root).append(">\n");
        for (Item item : items) {
            write(sb, item);
        }
        return sb.append("</").append(root).append(">\n").toString();
    }

    private static void write(StringBuilder sb, Item item) {
        sb.append('<').append(item.mTag);
        for (Map.Entry<String, String> attr : item.mAttrs.entrySet()) {
            if (!attr.getKey().startsWith("_")) {
                sb.append(' ').append(attr.getKey()).append("=\"").append(escape(attr.getValue())).append('"');
            }
        }
        if (item.mChildren.isEmpty()) {
            sb.append("/>\n");
        } else {
            sb.append(">\n");
            for (Item child : item.mChildren) {
                write(sb, child);
            }
            sb.append("</").append(item.mTag).append(">\n");
        }
    }

    private static String error(String reason) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<error message=\"" + escape(reason) + "\"/>\n";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
