/*
 * Tests for the networking layer, run against AnswerServer, which replies with a chosen status and
 * XML. download runs an HttpItemDownloadTask to completion and collects what its listener
 * received, so parser results can be checked item by item. Other tests run a POST subclass and
 * check its status and session-timeout reporting. They also feed EventParser a stream directly and
 * check HTTPS URL building and cancellation before running. The last tests cover a command posted
 * while ImageDownloadManager starts and the HMAC-SHA256 signature format.
 */
package es.elralor.android.clicblue.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.database.dbjo.ConfigDbjo;
import es.elralor.android.clicblue.database.dbjo.CouponRetailerDbjo;
import es.elralor.android.clicblue.database.dbjo.EventDbjo;
import es.elralor.android.clicblue.database.dbjo.LoginDbjo;
import es.elralor.android.clicblue.database.dbjo.RemainderDbjo;
import es.elralor.android.clicblue.database.dbjo.UserPointsDbjo;
import es.elralor.android.clicblue.database.dbjo.VodDbjo;
import es.elralor.android.clicblue.gui.data.ImageManager;
import es.elralor.android.clicblue.net.api.ServerApi;
import es.elralor.android.clicblue.net.api.SignatureUtils;
import es.elralor.android.clicblue.net.api.parser.ConfigParser;
import es.elralor.android.clicblue.net.api.parser.CouponRetailerParser;
import es.elralor.android.clicblue.net.api.parser.EventParser;
import es.elralor.android.clicblue.net.api.parser.LoginParser;
import es.elralor.android.clicblue.net.api.parser.Parser;
import es.elralor.android.clicblue.net.api.parser.RemainderParser;
import es.elralor.android.clicblue.net.api.parser.UserPointsParser;
import es.elralor.android.clicblue.net.api.parser.VodParser;
import es.elralor.android.clicblue.util.ManagerThreadTest;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Server answers parsed by the download and POST tasks, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class NetTest {
    /**
     * mApp and mServer are replaced before each test, so no answer carries over.
     */
    private Application mApp;
    private AnswerServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = new AnswerServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Downloads the answer and returns the items the task handed to its listener. */
    private <T> List<T> download(String xml, Parser<T> parser) throws Exception {
        final List<T> items = new ArrayList<>();
        HttpItemDownloadTask<T> task = new HttpItemDownloadTask<>(mServer.answer(200, xml), parser);
        task.setListener(new HttpItemDownloadTask.IItemRxListener<T>() {
            @Override
            public void onItemReceived(T item) {
                items.add(item);
            }

            @Override
            public void onFinishReceivingItems(boolean success, int itemCount, android.os.AsyncTask<?, ?, ?> t) {
            }
        });
        // get blocks until the background work ends and must return true; idling afterwards runs
        // the callbacks posted to the main looper.
        assertTrue(task.execute().get());
        shadowOf(Looper.getMainLooper()).idle();
        return items;
    }

    @Test
    public void downloadsConfigPointsRemindersAndRetailers() throws Exception {
        ConfigDbjo config = download("<config urlVOD='' inPromo='1'/>", new ConfigParser()).get(0);
        assertEquals("", config.getUrlVOD());
        // inPromo="1" is read as true.
        assertTrue(config.getInPromo());

        UserPointsDbjo points = download("<points points='120'/>", new UserPointsParser()).get(0);
        assertEquals(Integer.valueOf(120), points.getPoints());

        List<RemainderDbjo> reminders = download("<reminders><reminder id_event='10'/><reminder id_event='11'/></reminders>",
                new RemainderParser());
        assertEquals(Long.valueOf(11), reminders.get(1).getIdEvent());

        List<CouponRetailerDbjo> retailers = download("<coupons><coupon id_coupon='1'>"
                + "<retailer ds_nombre='Shop' lat='40.5' lon='-3.5'/></coupon></coupons>", new CouponRetailerParser());
        assertEquals(1, retailers.size());
        assertEquals(40.5, retailers.get(0).getLat(), 0);
    }

    /** A POST like LoginAsyncTask's, keeping the parsed answer. */
    private static class LoginPostTask extends HttpPostAsyncTask<LoginDbjo> {
        LoginDbjo mLogin;

        LoginPostTask(Context ctx, String url) {
            super(ctx, url, new LoginParser());
        }

        @Override
        protected String getPostBody(Context context) {
            return "{\"login\": \"user\"}";
        }

        @Override
        public void onElementParsed(LoginDbjo item) {
            mLogin = item;
        }
    }

    @Test
    public void postParsesLoginAndReportsSessionTimeout() throws Exception {
        LoginPostTask login = new LoginPostTask(mApp, mServer.answer(200, "<login id='7' sessionKey='key'/>"));
        login.execute();
        // get returns the HTTP status the server set.
        assertEquals(Integer.valueOf(200), login.get());
        assertEquals(Long.valueOf(7), login.mLogin.getId());
        assertEquals("key", login.mLogin.getSessionKey());

        final boolean[] timedOut = { false };
        LoginPostTask expired = new LoginPostTask(mApp, mServer.answer(412, "expired"));
        // A 412 answer must reach the session-timeout manager, and get still returns 412.
        expired.setSessionTimeoutManager(() -> timedOut[0] = true);
        expired.execute();
        assertEquals(Integer.valueOf(412), expired.get());
        assertTrue(timedOut[0]);
    }

    @Test
    public void theLoginAndTheServerAddressGoOverHttps() {
        ((ClicBlueApp) mApp).getSessionData().setServerUrl("http://127.0.0.1:1/api/index.php");
        // An http server URL comes out as https with the same host and port and the authenticate
        // path appended.
        assertEquals("https://127.0.0.1:1/api/index.php/userInternal/authenticate", new LoginAsyncTask(mApp, "ana", "ana-1234", null).mUrl);
        assertEquals("https://uris.example/uris/index.php/uri/getUri/1001", ServerApi.buildGetServerAddressUrl(mApp, "1001"));
    }

    @Test
    public void parserConvertsFieldTypesAndSkipsBadItems() throws Exception {
        final List<EventDbjo> events = new ArrayList<>();
        EventParser parser = new EventParser();
        parser.setListener(events::add);
        // Event 1 has a non-numeric idGenre and event 3 an unparseable init, so both are dropped;
        // event 4 has no dates and is kept.
        parser.parse(new ByteArrayInputStream(("<events>"
                + "<event id='1' idGenre='x' title='bad number'/>"
                + "<event id='2' idGenre='3' init='2024-01-02 03:04:05' title='ok'/>"
                + "<event id='3' init='yesterday' title='bad date'/>"
                + "<event id='4' title='no dates'/>"
                + "</events>").getBytes(StandardCharsets.UTF_8)));

        assertEquals(2, events.size());
        EventDbjo ok = events.get(0);
        assertEquals(Long.valueOf(2), ok.getId());
        assertEquals(Integer.valueOf(3), ok.getIdGenre());
        // The expected milliseconds are the init string read as a UTC time.
        assertEquals(1704164645000L, ok.getInit().getTime());
        assertEquals(Long.valueOf(4), events.get(1).getId());
        // A missing attribute leaves its key out of the content values instead of storing null.
        assertFalse(events.get(1).getContentValues().containsKey("init"));
    }

    @Test
    public void aVodSkippedForABadNestedElementLeavesNoneOfItsEntriesToTheNext() throws Exception {
        // VOD 1 is dropped for its non-numeric price, and VOD 2 must then hold only its own
        // casting, not Ana's.
        List<VodDbjo> vods = download("<vods>"
                + "<vod id_content='1' title='Bad'><tb_content_casting name='Ana'/><tb_content_fare id_fare='1' price='free'/></vod>"
                + "<vod id_content='2' title='Good'><tb_content_casting name='Luis'/></vod>"
                + "</vods>", new VodParser());
        assertEquals(1, vods.size());
        assertEquals(Long.valueOf(2), vods.get(0).getIdContent());
        assertEquals(1, vods.get(0).getCastings().size());
        assertEquals("Luis", vods.get(0).getCastings().get(0).getName());
    }

    @Test
    public void aDownloadCancelledBeforeItRanFailsToItsListener() {
        // A null slot tells "listener not called" apart from a call with false.
        final Boolean[] success = { null };
        HttpItemDownloadTask<ConfigDbjo> task = new HttpItemDownloadTask<>(mServer.answer(200, "<config/>"), new ConfigParser());
        task.setListener(new HttpItemDownloadTask.IItemRxListener<ConfigDbjo>() {
            @Override
            public void onItemReceived(ConfigDbjo item) {
            }

            @Override
            public void onFinishReceivingItems(boolean ok, int itemCount, android.os.AsyncTask<?, ?, ?> t) {
                success[0] = ok;
            }
        });
        // Cancelled before execute; idling must still deliver onFinishReceivingItems with false.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.FALSE, success[0]);
    }

    @Test
    public void anImageCommandPostedAsTheManagerStartsIsPosted() throws Exception {
        final ImageDownloadManager manager = new ImageDownloadManager(mApp);
        // Passes when returnsWhenCalledAsItStarts reports true for a CLEAR command posted to a
        // newly built manager.
        assertTrue(ManagerThreadTest.returnsWhenCalledAsItStarts(manager, () -> manager.postCommand(new ImageDownloadManager.ImageDownloadCommand(
                ImageDownloadManager.ImageDownloadCommand.Command.CLEAR, ImageManager.ImageType.BANNER, 0, null))));
    }

    @Test
    public void signatureIsHmacSha256InLowerCaseHex() {
        // Expected value is the HMAC-SHA256 digest of these inputs in lower-case hex.
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                SignatureUtils.calculateSignature("Jefe", "what do ya want for nothing?"));
    }
}
