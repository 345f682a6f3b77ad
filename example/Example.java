/*
 * Runs one device-ID request end to end under Robolectric, pointing the bundled collector and the
 * DNA upload at the same server. It can start simulated sensor readings, fills a MivevelContext
 * and asks MivevelScript for the device ID twice with the same context. Answers and status maps
 * arrive through callbacks, so they are handed over through blocking queues, each polled with a
 * 30-second limit. The second request is printed as the answer taken from the cache that the first
 * upload filled.
 */
import android.app.Application;

import com.mivevel.recon.MivevelContext;
import com.mivevel.recon.MivevelScript;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import device.Sensors;

import lib.android.paypal.com.magnessdk.a_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does, under Robolectric (Android's host here), against the stand-in server:
 * -Dendpoint names the DNA endpoint, -Doptions the collect options. Run as the README says; the
 * normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String endpoint = System.getProperty("endpoint", "http://127.0.0.1:8765/b");
        String options = System.getProperty("options", "pag");
        // The bundled collector uploads to the same server.
        System.setProperty(a_2.URL_PROPERTY, endpoint.substring(0, endpoint.lastIndexOf('/')));
        // Readings are needed only when the options ask for a sensor worker; the default "pag"
        // contains both letters, so they are fed.
        if (options.contains("a") || options.contains("g")) {
            playTheDevicesSensors(app);
        }

        MivevelContext context = new MivevelContext();
        context.setApplicationContext(app);
        context.setCustomerId("customer-7");
        context.setSessionId(MivevelScript.getSessionId());
        context.setRequestEndpoint(endpoint);
        context.setCollectOptions(options);
        context.setUserId("user-1");
        context.addEntity("account", "account13", null);
        BlockingQueue<Map<String, Object>> statuses = new LinkedBlockingQueue<>();
        // Status maps go to their own queue so they can be polled apart from the answers.
        context.setStatusCallbackHandler(statuses::add);

        BlockingQueue<Map<String, Object>> answers = new LinkedBlockingQueue<>();
        MivevelScript.getInstance().getDeviceId(context, answers::add);
        // poll gives null after 30 seconds with nothing queued, so a missing answer prints "null"
        // instead of failing the test.
        System.out.println("answer: " + answers.poll(30, TimeUnit.SECONDS));
        System.out.println("status: " + statuses.poll(30, TimeUnit.SECONDS));
        MivevelScript.getInstance().getDeviceId(context, answers::add);
        System.out.println("answer from the cache: " + answers.poll(30, TimeUnit.SECONDS));
    }

    /**
     * The device's part: an accelerometer and a gyroscope that give a reading every 100 ms for 5 s.
     */
    private static void playTheDevicesSensors(Application app) {
        Sensors sensors = new Sensors(app);
        // A daemon thread feeds readings while the request runs and cannot keep the JVM alive
        // after the test ends.
        Thread device = new Thread(() -> {
            try {
                sensors.feed(50, 100, 0.1f, 9.8f, -0.2f);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the thread's interrupted state is not lost.
                Thread.currentThread().interrupt();
            }
        });
        device.setDaemon(true);
        device.start();
    }
}
