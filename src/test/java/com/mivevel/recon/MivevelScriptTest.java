/*
 * Drives MivevelScript end to end under Robolectric, against a local StandIn server. Each test
 * builds a MivevelContext aimed at that server, calls getDeviceId or execute, and reads the two
 * queues filled by the answer and status callbacks. It then checks the request lines the server
 * logged. Setup sets a_2.URL_PROPERTY to the new server's URL; teardown clears the remote collect
 * options so that one test's stored config does not steer the next.
 */
package com.mivevel.recon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lib.android.paypal.com.magnessdk.a_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.Sensors;
import server.StandIn;

@RunWith(RobolectricTestRunner.class)
public class MivevelScriptTest {
    /**
     * Filled by the answer callbacks and read in order by next and poll, so a test must drain each
     * answer it expects before checking the one after it.
     */
    private final BlockingQueue<Map<String, Object>> answers = new LinkedBlockingQueue<>();
    /**
     * Shared sink for the status callback of every context built by context(), so statuses from
     * different calls arrive in this one queue.
     */
    private final BlockingQueue<Map<String, Object>> statuses = new LinkedBlockingQueue<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced mid-test by remoteCollectOptionsAreStoredAndWinInLaterRuns with a server that
     * serves a config; stopStandIn stops whichever one is current.
     */
    private StandIn standIn;

    @Before
    public void startStandIn() throws Exception {
        // No config file, so GET /grc gets a 404 and no remote options apply.
        standIn = new StandIn(null);
        // Set before each test because every StandIn takes a new free port.
        System.setProperty(a_2.URL_PROPERTY, standIn.url());
    }

    @After
    public void stopStandIn() {
        standIn.stop();
        // Without this reset, the remote 'g' stored by one test could decide which workers run in
        // later tests.
        RemoteConfig.INSTANCE.putValue("collect_options", "");
    }

    /**
     * Builds a valid context that statuses the shared queue and sends to the server's /b/ path;
     * tests change one field at a time to make the invalid cases.
     */
    private MivevelContext context(String sessionId) {
        MivevelContext context = new MivevelContext();
        context.setApplicationContext(app);
        context.setCustomerId("customer-7");
        context.setSessionId(sessionId);
        context.setRequestEndpoint(standIn.url() + "/b/");
        context.setStatusCallbackHandler(statuses::add);
        return context;
    }

    /**
     * Waits up to 20 s and fails on timeout instead of returning null; where the answer must
     * already be there, tests call poll() directly, which does not wait.
     */
    private Map<String, Object> next(BlockingQueue<Map<String, Object>> queue) throws InterruptedException {
        Map<String, Object> result = queue.poll(20, TimeUnit.SECONDS);
        assertNotNull("no answer", result);
        return result;
    }

    @Test
    public void getDeviceIdUploadsEachWorkerAndAnswersFromTheCacheAfterwards() throws Exception {
        MivevelContext context = context("session-1");
        context.setUserId("alice");
        // With hashing on, the uploads below must carry user_id as 64 hex digits and never the raw
        // "alice".
        context.setHashConfidentialData(true);
        context.setEventTypes("login");
        context.setTransactionSubCustomerId("sub-9");
        context.addEntity("account", "account13", null);
        context.setMetadata(Map.of("plan", "gold"));

        MivevelScript.getInstance().getDeviceId(context, answers::add);

        String deviceId = (String) next(answers).get("device_id");
        assertTrue(deviceId, deviceId.matches("[0-9a-f]{32}"));
        assertEquals("DONE", next(statuses).get("status"));
        // Joins the first two logged uploads, one for worker 1 and one for worker 2, so the checks
        // below can search both at once.
        String all = String.join("\n", standIn.await("POST /b ", 2));
        assertTrue(all, all.matches("(?s).*\"user_id\":\"[0-9a-f]{64}\".*"));
        assertFalse(all.contains("alice"));
        for (String value : new String[]{"customer-7", "session-1", "login", "sub-9", "account13", "gold",
                "\"worker_id\":1", "\"worker_id\":2", "_sim_uuid="}) {
            assertTrue(value, all.contains(value));
        }
        // Exactly one answer per call: a second one within 1 s fails the test.
        assertNull("answered twice", answers.poll(1, TimeUnit.SECONDS));

        // Same session: answered at once from the cache, with no new upload.
        MivevelScript.getInstance().getDeviceId(context("session-1"), answers::add);
        // poll() without a wait: the cached id must be given during the getDeviceId call itself,
        // before any network work.
        assertEquals(deviceId, answers.poll().get("device_id"));

        // Another session: answered at once from the cache, then refreshed in the background.
        MivevelScript.getInstance().getDeviceId(context("session-2"), answers::add);
        assertEquals(deviceId, answers.poll().get("device_id"));
        // The refresh adds to the two earlier uploads; the fourth matching line must be the one
        // for session-2.
        assertTrue(standIn.await("POST /b ", 4).get(3).contains("session-2"));
        // The background refresh must not call the callback a second time.
        assertNull(answers.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void eachInvalidContextIsAnsweredWithItsErrorAndNothingIsUploaded() throws Exception {
        MivevelContext noCustomer = context("session-1");
        noCustomer.setCustomerId("");
        MivevelContext noApp = context("session-1");
        noApp.setApplicationContext(null);
        // Each row pairs a context, or null, with its expected error; an empty session id gives
        // the same INVALID_PARAM as a null context.
        Object[][] cases = {{null, MivevelScript.Error.INVALID_PARAM},
                {noCustomer, MivevelScript.Error.INVALID_CUSTOMER_ID},
                {context(""), MivevelScript.Error.INVALID_PARAM},
                {noApp, MivevelScript.Error.INVALID_CONTEXT}};
        for (Object[] mistake : cases) {
            MivevelScript.getInstance().getDeviceId((MivevelContext) mistake[0], answers::add);
            assertEquals(mistake[1].toString(), answers.poll().get("error"));
            // execute is only tried with a non-null context; the null case checks getDeviceId
            // alone.
            if (mistake[0] != null) {
                MivevelScript.getInstance().execute((MivevelContext) mistake[0], answers::add);
                Map<String, Object> answer = answers.poll();
                assertEquals(mistake[1].toString(), answer.get("error"));
                assertNotNull(answer.get("error_description"));
                // Even a rejected context makes execute report DONE, so a caller waiting on the
                // status is always released.
                assertEquals("DONE", statuses.poll().get("status"));
            }
        }
        // Gives any stray background upload time to arrive before the test asserts that none
        // reached /b.
        Thread.sleep(500);
        assertTrue(standIn.lines("POST /b ").isEmpty());
    }

    @Test
    public void serverDownAnswersWithAnErrorAndStillReportsDone() throws Exception {
        // Stopped first, so every request is refused; execute must still answer, with
        // SERVICE_UNAVAILABLE, and then report DONE.
        standIn.stop();
        MivevelScript.getInstance().execute(context("session-1"), answers::add);

        assertEquals(MivevelScript.Error.SERVICE_UNAVAILABLE.toString(), next(answers).get("error"));
        assertEquals("DONE", next(statuses).get("status"));
    }

    @Test
    public void remoteCollectOptionsAreStoredAndWinInLaterRuns() throws Exception {
        // Remote config whose collect_options is "g"; the new server sends this file's contents on
        // GET /grc.
        Path config = Files.createTempFile("grc", ".json");
        Files.writeString(config, "{\"configs\":{\"collect_options\":\"g\"}}");
        standIn.stop();
        standIn = new StandIn(config);

        MivevelScript.getInstance().execute(context("session-1"), answers::add);
        next(answers);
        next(statuses);
        // Waits for the config fetch that carries this customer's id.
        standIn.await("GET /grc?c=customer-7&cl=1", 1);
        GenericUtil storage = new GenericUtil(app, null);
        // Polls the stored "sim_rc" value for up to 10 s, since it may be written after the answer
        // and status have arrived.
        for (int i = 0; i < 100 && storage.getStringFromSharedPref("sim_rc") == null; i++) {
            Thread.sleep(100);
        }
        assertTrue(storage.getStringFromSharedPref("sim_rc").contains("collect_options"));

        MivevelContext later = context("session-1");
        // The app asks for "p" here, but the stored remote "g" should decide this run instead.
        later.setCollectOptions("p");
        MivevelScript.getInstance().execute(later, answers::add);
        next(answers);
        next(statuses);
        // Option 'g' from the remote config runs the accelerometer worker; the app's 'p' is not used.
        assertFalse(standIn.lines("\"worker_id\":3").isEmpty());
        assertTrue(standIn.lines("POST /data").isEmpty());
    }

    @Test
    public void liteRunWithSensorOptionsSendsTheirReadingsAndTheCollectorsDeviceData() throws Exception {
        Sensors sensors = new Sensors(app);
        MivevelContext context = context("session-1");
        // Lite run with options P, A and G; the checks below expect worker uploads 3 and 4 and a
        // magnessdk /data upload, but no worker 2.
        context.setMivevelLite(true);
        context.setCollectOptions("PAG");

        MivevelScript.getInstance().execute(context, answers::add);
        // 20 rounds 100 ms apart give about 2 s of identical readings to the listeners that are
        // registered by then.
        sensors.feed(20, 100, 0.5f, 1.5f, 9.8f);
        assertNotNull(next(answers).get("device_id"));
        assertEquals("DONE", next(statuses).get("status"));

        assertTrue(standIn.lines("\"worker_id\":2").isEmpty());
        for (int workerId : new int[]{3, 4}) {
            String upload = standIn.lines("\"worker_id\":" + workerId).get(0);
            // Each of workers 3 and 4 must carry a g4 string and g8 rows whose first values are
            // the fed readings as strings.
            assertTrue(upload, upload.contains("\"g4\":\"") && upload.contains("\"g8\":[[\"0.5\",\"1.5\",\"9.8\","));
        }
        // The cmid comes from worker 1's upload; the magnessdk /data upload for that cmid must
        // name mivevel_tenant.
        Matcher cmid = Pattern.compile("\"cmid\":\"(\\w+)\"").matcher(standIn.lines("\"worker_id\":1").get(0));
        assertTrue(cmid.find());
        assertTrue(standIn.await("POST /data?s=" + cmid.group(1), 1).get(0).contains("mivevel_tenant"));
    }
}
