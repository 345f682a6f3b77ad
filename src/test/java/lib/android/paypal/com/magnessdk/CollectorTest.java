/*
 * Exercises the magnessdk collector under Robolectric against a local StandIn server. The tests
 * cover device data with sensor readings, touch gestures sent per page up to a gesture cap, and
 * text fields with typing, pasting, autofill and deletion. Each test starts a session through e,
 * drives views or events, then waits for matching request lines on the server. setUp sets
 * a_2.URL_PROPERTY to the new server's URL and passes a freshly built f with source MIVEVEL and
 * LIVE before any session starts.
 */
package lib.android.paypal.com.magnessdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.Sensors;
import server.StandIn;

@RunWith(RobolectricTestRunner.class)
public class CollectorTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private StandIn standIn;

  @Before
  public void setUp() throws Exception {
    standIn = new StandIn(null);
    System.setProperty(a_2.URL_PROPERTY, standIn.url());
    e.a().a(new f.a(app).a(g.MIVEVEL).a(a_2.LIVE).a());
  }

  @After
  public void tearDown() {
    standIn.stop();
  }

  /**
   * The tests expect an "rda_tenant" entry given here to come back as the payload's "tenant"
   * value.
   */
  private static HashMap<String, String> tenant(String name) {
    HashMap<String, String> additionalData = new HashMap<>();
    additionalData.put("rda_tenant", name);
    return additionalData;
  }

  @Test
  public void deviceDataAndOneSensorPayloadReachTheServer() throws Exception {
    Sensors sensors = new Sensors(app);

    // No extra data is passed, so the sensor payload checked below must not mention a tenant.
    d result = e.a().b(app, null, null);

    // The test requires b() to match the cmid in a()'s payload and the source to be g's constant
    // name.
    assertEquals(result.b(), result.a().getString("cmid"));
    assertEquals("MIVEVEL", result.a().getString("source"));
    sensors.feed(5, 60, 1f, 2f, 3f);
    // The first /data upload for this cmid is expected to be the device data with app_id, and the
    // second the sensor payload.
    List<String> uploads = standIn.await("POST /data?s=" + result.b(), 2);
    assertTrue(uploads.get(0).contains("\"app_id\":\"" + app.getPackageName()));
    String sensorPayload = uploads.get(1);
    // Both sensors must appear, with their "ac"/"gy" types, their names and the fed floats written
    // as "1.0"-style strings.
    for (String part : new String[]{"\"k\":\"s\"", "\"t\":\"ac\"", "\"t\":\"gy\"", "\"n\":\"sensor-1\"",
        "\"n\":\"sensor-4\"", "[\"1.0\",\"2.0\",\"3.0\","}) {
      assertTrue(part, sensorPayload.contains(part));
    }
    assertFalse(sensorPayload.contains("tenant"));
    assertTrue(standIn.lines("/oneclick").isEmpty());
  }

  private void touch(int action, float x, float y, String page) {
    long now = SystemClock.uptimeMillis();
    // Down and event times are both now; the last argument, metaState, is 0.
    e.a().onTouch(MotionEvent.obtain(now, now, action, x, y, 0), page, app);
  }

  /**
   * Down, move and up make one gesture; the move point (15, 25) is the one that the checks below
   * look for.
   */
  private void gesture(String page) {
    touch(MotionEvent.ACTION_DOWN, 10, 20, page);
    touch(MotionEvent.ACTION_MOVE, 15, 25, page);
    touch(MotionEvent.ACTION_UP, 20, 30, page);
  }

  @Test
  public void touchesAreSentPerPageUntilTheGestureCapStopsCollection() throws Exception {
    String cmid = e.a().b(app, null, tenant("tenant-1")).b();
    String page = "login-" + cmid;

    // Login gesture, a 2 s pause, then a home gesture; the login payload is only awaited after the
    // home gesture has begun.
    gesture(page);
    Thread.sleep(2000);
    gesture("home-" + cmid);
    String login = standIn.await("POST /touch?s=" + cmid, 1).get(0);
    for (String part : new String[]{"\"n\":\"" + page, "\"k\":\"td\"", "\"tenant\":\"tenant-1\"",
        "{\"f\":\"1.0\",\"r\":\"1.0\",\"x\":\"15\",\"y\":\"25\"}", "\"st\":", "\"et\":"}) {
      assertTrue(part, login.contains(part));
    }

    // The login page's idle timer, due 5 s after its first touch, no longer stops the home page.
    Thread.sleep(3500);
    // At most five gestures: the sixth closes collection and sends the five.
    String capped = "cart-" + cmid;
    for (int i = 0; i < 7; i++) {
      gesture(capped);
    }
    String cart = standIn.await("\"n\":\"" + capped, 1).get(0);
    // Splitting on "te" gives one more piece than there are matches, so 6 pieces means 5 gestures.
    assertEquals(5, cart.split("\"te\"").length - 1);

    // Collection has stopped: later touches, even on another page, are ignored.
    gesture("after-" + cmid);
    Thread.sleep(300);
    // Three touch posts in all, for login, home and cart; none for the "after" page.
    assertEquals(3, standIn.lines("POST /touch").size());
  }

  private EditText watched(String name, String field, boolean manualFocusControl) {
    EditText editText = new EditText(app);
    // The helper takes manualFocusControl as given; with true, the test expects no focus listener
    // on the field.
    e.a().watch(editText, name, field, app, manualFocusControl);
    return editText;
  }

  /**
   * Starts a session, then puts text on the clipboard; the tests append that same text and expect
   * it to be flagged as pasted.
   */
  private void startSessionWithClipboard(String text) {
    e.a().b(app, null, null);
    ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
        .setPrimaryClip(ClipData.newPlainText("clip", text));
  }

  private static void type(EditText editText, String text) throws InterruptedException {
    // The pause makes each edit's timing later than the last one's, so the numbers in the values
    // list the tests match are positive, not zero.
    Thread.sleep(30);
    editText.append(text);
  }

  @Test
  public void typedAndPastedTextIsSentOnFocusLoss() throws Exception {
    startSessionWithClipboard("world");

    EditText email = watched("email-field", "email", false);
    type(email, "h");
    type(email, "i");
    type(email, "world");
    // The listener is called directly, not through real focus, to simulate focus loss and trigger
    // the send.
    email.getOnFocusChangeListener().onFocusChange(email, false);
    String sent = standIn.await("POST /text", 1).get(0);
    // Values must be one positive number followed by "pa" for the pasted "world".
    assertTrue(sent, sent.matches(".*\"v\":\\[\"[1-9]\\d*\",\"pa\"\\].*"));
    for (String part : new String[]{"\"k\":\"ts\"", "\"n\":\"email\"", "\"n\":\"email-field\"",
        "\"st\":true", "\"pa\":true", "\"af\":false"}) {
      assertTrue(part, sent.contains(part));
    }

    // With manual focus control, only the focus change passed through e sends.
    EditText phone = watched("phone-field", "phone", true);
    assertNull(phone.getOnFocusChangeListener());
    type(phone, "1");
    type(phone, "world");
    Thread.sleep(300);
    // Without a listener, the phone edits must not have sent anything yet; only the email payload
    // is there.
    assertEquals(1, standIn.lines("POST /text").size());
    e.a().onFocusChanged(phone, "phone-field", "phone", false);
    assertTrue(standIn.await("POST /text", 2).get(1).contains("\"v\":[\"pa\"]"));

    // Watched again under the same name after focus loss, the field logs each edit once.
    e.a().watch(phone, "phone-field", "phone", app, true);
    type(phone, "world");
    e.a().onFocusChanged(phone, "phone-field", "phone", false);
    // The third payload must hold a single "pa", showing that the re-watched field did not log the
    // paste twice.
    assertTrue(standIn.await("POST /text", 3).get(2).contains("\"v\":[\"pa\"]"));
  }

  @Test
  public void autofillDiffersFromPasteAndDeletionGivesANegativeDelta() throws Exception {
    startSessionWithClipboard("copied");
    EditText name = watched("name-field", "name", false);

    type(name, "ab");
    // Focus is gained after "ab" was typed, before "jane"; the expected values begin with "pe" and
    // "af".
    name.getOnFocusChangeListener().onFocusChange(name, true);
    type(name, "jane");
    Thread.sleep(30);
    // Removing the last character should give the negative delta matched below.
    name.getText().delete(name.length() - 1, name.length());
    name.getOnFocusChangeListener().onFocusChange(name, false);

    String sent = standIn.await("POST /text", 1).get(0);
    assertTrue(sent, sent.matches(".*\"v\":\\[\"pe\",\"af\",\"-[1-9]\\d*\"\\].*"));
    for (String part : new String[]{"\"af\":true", "\"pa\":false", "\"de\":true"}) {
      assertTrue(part, sent.contains(part));
    }
  }
}
