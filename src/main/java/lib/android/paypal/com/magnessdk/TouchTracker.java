/*
 * Collects touch points per screen, groups them into gestures and uploads them once per screen.
 * onTouch turns down, up and move events into TouchPoint records. recordPoint stores them, and an
 * up event or the 400th point closes the current gesture into the gestures array, which holds at
 * most five. Collection stops and the gestures are sent when a cap is hit or 5 seconds after the
 * first touch. A new view name sends what is left for the old page and restarts collection.
 * onTouch and the timer task both hold the tracker's lock.
 */
package lib.android.paypal.com.magnessdk;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;

import java.util.Timer;
import java.util.TimerTask;

import lib.android.paypal.com.magnessdk.log.Logger;
import lib.android.paypal.com.magnessdk.network.RequestContext;
import lib.android.paypal.com.magnessdk.network.SettingsConfig;
import lib.android.paypal.com.magnessdk.network.TouchUploader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages final touch data assembly and sending. Including touch events collecting and assembling
 * for all pages (activities). Based on a predetermined cap and timer, TouchTracker stops collecting
 * and sends the payload.
 */
class TouchTracker extends BaseCollector {

  private static TouchTracker instance = null;
  /**
   * Start and end times of the gesture in progress, plus its points once bundled.
   */
  private JSONObject gestureSummary = new JSONObject();
  private JSONArray touchEvents = new JSONArray();
  private JSONArray gestures = new JSONArray();
  /**
   * -1000 marks an unset time for both the start and the end of a point.
   */
  private long downTime = -1000;
  /**
   * Set by sendGestures so a page is uploaded at most once; reset clears it.
   */
  private boolean flushing = false;
  private SdkContext environment;
  private RequestContext session;
  /**
   * Counts down events since the last reset; only the first one schedules the idle flush.
   */
  private int pointerDown = 0;
  private boolean collecting = true;
  private Handler handler;
  private Timer timer = new Timer();
  private int eventCount = 0;
  private String pageName = "";
  private Context context;


  static synchronized TouchTracker getInstance() {
    if (instance == null) {
      instance = new TouchTracker();
    }
    return instance;
  }

  void init(RequestContext session, SdkContext environment, Handler handler) {
    this.session = session;
    this.environment = environment;
    this.handler = handler;
  }

  synchronized void onTouch(MotionEvent event, String view, Context context) {
    this.context = context;
    // A null session means init has not run; a null or empty view name is also ignored.
    if (!collecting || view == null || view.isEmpty() || event == null || session == null) {
      return;
    }

    if (isCollectionEnabled(session, environment.getConfiguration(), collectionConfig, "td",
        environment.getContext())) {

      // Switching to another view name sends the old page's gestures and starts a new page.
      if (!pageName.equals(view)) {
        setPage(view);
      }

      long endTime = -1000;
      // Only down points carry a start time and only up points an end time; other actions are
      // ignored.
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          downTime = System.currentTimeMillis();
          pointerDown++;
          if (pointerDown == 1) {
            // start the timer at the first touch
            scheduleIdleFlush();
          }
          break;

        case MotionEvent.ACTION_UP:
          downTime = -1000;
          endTime = System.currentTimeMillis();
          break;

        case MotionEvent.ACTION_MOVE:
          downTime = -1000;
          break;

        default:
          return;
      }
      recordPoint(new TouchPoint(event, downTime, endTime));
    }
  }

  private void recordPoint(TouchPoint point) {
    /*
    Adds the point to touchEvents; from the 400th event on an end time is set, and collecting
    stops once 400 events are reached
    */
    try {
      if (point.startTime != -1000) {
        gestureSummary.put("st", String.valueOf(point.startTime));
      }
      if (point.endTime != -1000) {
        gestureSummary.put("et", String.valueOf(point.endTime));
      } else if (eventCount >= 399) {
        point.endTime = System.currentTimeMillis();
        gestureSummary.put("et", String.valueOf(point.endTime));
      }

      touchEvents.put(toJson(point));
      eventCount++;

      if (point.endTime != -1000) {
        bundleTouches();
      }
      if (eventCount >= 400) {
        stopCollecting();
      }
    } catch (JSONException ex) {
      Logger.log(this.getClass(), Log.DEBUG, ex);
    }
  }

  private void bundleTouches() throws JSONException {

    // at most five gestures are bundled
    if (gestures.length() < 5) {
      // With room left, the current points and summary become one gesture and both start anew;
      // with five gestures already held, collecting stops and the open points are not bundled.
      if (touchEvents != null && touchEvents.length() > 0) {
        gestureSummary.put("te", copyArray(touchEvents));
        gestures.put(gestureSummary);
      }
      touchEvents = new JSONArray();
      gestureSummary = new JSONObject();
    } else {
      stopCollecting();
    }
  }

  private void scheduleIdleFlush() {
    TimerTask task = new TimerTask() {
      @Override
      public void run() {
        synchronized (TouchTracker.this) {
          finishGesture();
          stopCollecting();
        }
      }
    };

    // Runs once on the timer's thread 5000 ms after the first down; it closes any open gesture and
    // uploads.
    timer.schedule(task, 5000L);
  }

  private JSONObject toJson(TouchPoint p) {
    // convert TouchPoint to JSONObject
    if (p == null) {
      return null;
    }

    try {
      JSONObject obj = new JSONObject();

      // Zero pressure or size is omitted; formatFloat keeps seven decimals, e.g. 0.12345678
      // becomes 0.1234568. x and y are raw screen coordinates rounded to whole pixels.
      if (p.pressure != 0f) {
        obj.put("f", formatFloat(p.pressure));
      }
      if (p.size != 0f) {
        obj.put("r", formatFloat(p.size));
      }
      obj.put("x", String.valueOf(Math.round(p.x)));
      obj.put("y", String.valueOf(Math.round(p.y)));

      if (p.pointerCount > 1) {
        obj.put("tc", String.valueOf(p.pointerCount));
      }
      return obj;
    } catch (JSONException ex) {
      Logger.log(this.getClass(), Log.DEBUG, ex);
    }
    return null;
  }

  private void sendGestures() {
    flushing = true;

    // flushing is set before this check, so even an empty flush blocks later sends for this page
    // until reset.
    if (gestures.length() == 0) { // nothing to send
      return;
    }

    JSONObject payload;
    JSONArray batch;

    try {
      if (gestures != null && gestures.length() > 0) {

        // The gestures are copied and the field replaced before the payload is built, labeled with
        // the current pageName.
        batch = copyArray(gestures);
        gestures = new JSONArray();

        // Format is chosen per session for the "td" kind; a null payload is not uploaded.
        if (isSecondaryFormatForSession(session, "td")) {
          payload = buildSecondaryPayload(pageName, batch, "td");
        } else {
          payload = buildPrimaryPayload(pageName, batch, "td");
        }

        if (payload != null) {
          new TouchUploader(payload, session, environment, handler).start();
        }
      }
    } catch (Exception ex) {
      Logger.log(this.getClass(), Log.DEBUG, ex);
    }
  }

  private void stopCollecting() {
    // disable the collector
    collecting = false;
    if (!flushing) {
      sendGestures();
    }
  }

  private void finishGesture() {
    try {
      // optString gives "" when "et" is absent, so a missing end time is filled with the current
      // time before bundling.
      String endTime = gestureSummary.optString("et");
      if (endTime == null || endTime.isEmpty()) {
        gestureSummary.put("et", String.valueOf(System.currentTimeMillis()));
      }
      bundleTouches();
    } catch (JSONException ex) {
      Logger.log(this.getClass(), Log.DEBUG, ex);
    }
  }

  private void reset() {
    // The old page's idle timer is cancelled, so it does not stop collection on the new page.
    timer.cancel();
    timer = new Timer();
    collecting = true;
    eventCount = 0;
    pointerDown = 0;

    // Runs before setPage changes pageName, so leftovers are sent under the old page's name.
    if (!flushing) {
      sendGestures();
    }

    touchEvents = new JSONArray();
    gestures = new JSONArray();
    flushing = false;
  }

  private void setPage(String activity) {
    reset();
    pageName = activity;
  }

  private String formatFloat(float n) {
    return String.valueOf(Math.round(n * 1E07) / 1E07);
  }

  /**
   * Copies element references into a new array; each element must be a JSONObject or getJSONObject
   * throws.
   */
  private JSONArray copyArray(JSONArray source) throws JSONException {
    JSONArray dest = new JSONArray();
    for (int i = 0; i < source.length(); i++) {
      dest.put(source.getJSONObject(i));
    }
    return dest;
  }

  @Override
  void onEvent(int signal, SdkContext environment) {
  }

  @Override
  JSONObject buildPayload() {
    return null;
  }

  @Override
  JSONObject buildPayloadFor(SdkContext environment, RequestContext externalContext,
      SettingsConfig settings) {
    return null;
  }

  /**
   * One motion event sample with raw screen coordinates and the action's start and end times.
   */
  class TouchPoint {
    float pressure;
    float size;
    float x;
    float y;
    int pointerCount;
    long startTime;
    long endTime;

    TouchPoint(MotionEvent event, long startTime, long endTime) {
      pressure = event.getPressure();
      size = event.getSize();
      x = event.getRawX();
      y = event.getRawY();
      pointerCount = event.getPointerCount();
      this.startTime = startTime;
      this.endTime = endTime;
    }
  }
}
