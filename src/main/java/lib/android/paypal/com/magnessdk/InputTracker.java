/*
 * Tracks how text reaches registered EditText fields and uploads a summary for a field when it
 * loses focus. watch registers a field under a name and attaches a TextWatcher whose callbacks
 * sort each change into typed, pasted, autofilled, pending or a timed keystroke. Labels and
 * millisecond gaps go into one events list, and flags go on the single EditFlags instance, so
 * neither is kept per field. When focus leaves a field, finish packs the events and flags into an
 * InputPayload, sends it through TextUploader, unregisters the name and clears the shared state.
 * init must run before watch, which reads the session and environment.
 */
package lib.android.paypal.com.magnessdk;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lib.android.paypal.com.magnessdk.network.Constants;
import lib.android.paypal.com.magnessdk.network.RequestContext;
import lib.android.paypal.com.magnessdk.network.SettingsConfig;
import lib.android.paypal.com.magnessdk.network.TextUploader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Managing all the data collection and events for monitoring all EditText fields. Including modules
 * of getting device clipboard, tracking events of user inputs like typed/paste/autofill or
 * deletions by listening to the TextWatcher and sending the tracking data.
 */
class InputTracker extends BaseCollector {
  private static InputTracker instance = null;
  private SdkContext environment;
  private Context context = null;
  private Handler handler;
  /**
   * Labels and signed millisecond gaps in arrival order, shared by every watched field and cleared
   * by resetFlags after each send.
   */
  private List<String> events = new ArrayList<String>();
  private RequestContext session;
  /**
   * Time of the last timed change; UNSET_TIME means the next keystroke only starts the clock
   * instead of adding a gap.
   */
  private long lastEventTime = Constants.UNSET_TIME;
  /**
   * Set by a deletion so that the next gap written by recordTime is negative.
   */
  private boolean reverseNextDelta = false;
  /**
   * Set when several characters are removed at once; it keeps later single-character edits out of
   * the timing list until the field becomes empty.
   */
  private boolean pasteDetected = false;
  /**
   * True between focus gain and loss; it decides between autofilled and pending for
   * multi-character input.
   */
  private boolean focused = false;
  private final int noChangeIndex = -1000000;
  private final String emptyText = "";
  private EditFlags flags = EditFlags.getInstance();
  /**
   * Registered names; a name missing here makes its watcher and focus listener ignore events,
   * which is how finish switches a field off.
   */
  private HashMap<String, EditText> editTexts = new HashMap<String, EditText>();
  private HashMap<String, TextWatcher> watchers = new HashMap<String, TextWatcher>();

  static synchronized InputTracker getInstance() {
    if (instance == null) {
      instance = new InputTracker();
    }
    return instance;
  }

  /**
   * Must run before watch; the handler is later passed to each TextUploader.
   */
  void init(RequestContext session, SdkContext environment, Handler handler) {
    this.session = session;
    this.environment = environment;
    this.handler = handler;
  }

  /**
   * Registers an {@link EditText} field under a unique name and attaches a {@link TextWatcher}
   * that collects input events on it. Unless manual focus control is requested, a
   * {@link View.OnFocusChangeListener} is attached as well, which reports focus changes.
   *
   * @param editText           the registering target with ui
   * @param name               unique name as the key for collection
   * @param field              identifier sent along with the collected data
   * @param context            current context
   * @param manualFocusControl if set true, no focus listener is attached and focus changes have to
   *                           be reported through
   *                           {@link InputTracker#onFocusChanged(EditText, String, String,
   * boolean)}
   */

  void watch(final EditText editText, final String name,
      final String field, Context context, boolean manualFocusControl) {
    // Kept for readClipboard, so the clipboard is read through the context of the latest watch
    // call.
    this.context = context;
    // Nothing is attached when collection of the "ts" kind is disabled.
    if (this.isCollectionEnabled(session, environment.getConfiguration(), collectionConfig, "ts",
        environment.getContext())) {
      // The first EditText registered under a name is kept. A later watch with the same name
      // replaces the name's watcher on this field but does not replace the entry.
      register(name, editText);

      TextWatcher watcher = new TextWatcher() {
        // Text before the pending change, saved in beforeTextChanged so onTextChanged can isolate
        // what was added.
        String prev = emptyText;

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
            int count, int after) {
          if (!isRegistered(name) || s == null) {
            return;
          }

          prev = s.toString();
          // more than one character is about to be removed at once
          if (count - after > 1) {
            // For example, replacing a selected "abc" with "x" gives count 3 and after 1, so the
            // change is logged as typed.
            events.add(Constants.TYPED);
            lastEventTime = System.currentTimeMillis();
            flags.typed = true;
            pasteDetected = true;
          }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
            int count) {
          if (!isRegistered(name) || s == null) {
            return;
          }
          // Only text after the common prefix counts as new: prev "ab" and current "abcd" give
          // "cd", while a deletion from "abc" to "ab" gives "".
          String newInput = newSuffix(prev, s.toString());
          if (s.length() != 0) {
            String clipBoard = readClipboard();

            // A multi-character insertion equal to the clipboard's first text item counts as a
            // paste.
            if (count > 1 && newInput.equals(clipBoard)) {
              events.add(Constants.PASTED);
              lastEventTime = System.currentTimeMillis();
              flags.pasted = true;
            } else if (newInput.length() > 1) {
              if (focused) {
                events.add(Constants.AUTOFILLED);
                lastEventTime = System.currentTimeMillis();
                flags.autofilled = true;
              } else if (s != emptyText) {
                events.add(Constants.PENDING);
                flags.pending = true;
              }
            } else if (!pasteDetected) {
              if (before > count) {
                flags.deleted = true;
                reverseNextDelta = true;
              }
              recordTime();
            }
          } else {
            // Emptying the field ends a bulk-removal run; otherwise it only restarts the clock
            // without writing a gap.
            if (pasteDetected) {
              pasteDetected = false;
            } else {
              lastEventTime = System
                  .currentTimeMillis();
            }
          }
        }
      };
      // put returns the watcher stored before under this name, or null, so that watcher is
      // detached before the new one is added.
      editText.removeTextChangedListener(watchers.put(name, watcher));
      editText.addTextChangedListener(watcher);

      // With manual focus control the caller must report focus through onFocusChanged, or finish
      // never runs and nothing is sent.
      if (!manualFocusControl) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
          @Override
          public void onFocusChange(View view, boolean hasFocus) {
            if (!isRegistered(name)) {
              return;
            }
            onFocus(name, field, hasFocus);
          }
        });
      }
    }
  }

  /**
   * editText is not used; the name alone selects the field.
   */
  void onFocusChanged(EditText editText, String name, String field, boolean hasFocus) {
    if (!isRegistered(name)) {
      return;
    }

    onFocus(name, field, hasFocus);
  }

  /**
   * Losing focus finishes the field, which sends its data and unregisters it; gaining focus only
   * sets focused.
   */
  private void onFocus(String name, String field, boolean hasFocus) {
    if (!hasFocus) {
      focused = false;
      finish(name, field);
    } else {
      focused = true;
    }
  }

  private void register(String name, EditText editText) {
    if (editTexts.get(name) == null) {
      editTexts.put(name, editText);
    }
  }

  private void unregister(String name) {
    if (editTexts.get(name) != null) {
      editTexts.remove(name);
    }
  }

  private Boolean isRegistered(String name) {
    return editTexts.get(name) != null;
  }

  /**
   * The first timed edit after a reset only stores the time; later ones append the gap, e.g. last
   * 1000 and now 1180 append "180", or "-180" right after a deletion. A zero gap is dropped.
   */
  private void recordTime() {
    flags.started = true;

    if (lastEventTime == Constants.UNSET_TIME) {
      lastEventTime = System.currentTimeMillis();
    } else {
      // update time log of events
      long curTime = System.currentTimeMillis();
      long delta = curTime - lastEventTime;
      lastEventTime = curTime;
      if (reverseNextDelta) {
        delta *= -1;
        reverseNextDelta = false;
      }
      if (delta != 0) {
        events.add(String.valueOf(delta));
      }
    }
  }

  private void finish(String name, String field) {
    // send the events
    boolean flagUsed = flags.started || flags.pasted || flags.autofilled ||
        flags.typed || flags.deleted;
    // Nothing is sent only when there are no events and none of the five flags is set; unregister
    // and reset run either way.
    if (!(0 == events.size() && !flagUsed)) {
      JSONObject details = new JSONObject();
      try {
        details.put(Constants.STARTED, flags.started)
            .put(Constants.PASTED, flags.pasted)
            .put(Constants.AUTOFILLED, flags.autofilled)
            .put(Constants.TYPED, flags.typed)
            .put(Constants.DELETED, flags.deleted);
      } catch (Exception ex) {
      }
      // InputPayload copies the events into an array, so clearing the list in resetFlags does not
      // empty what is sent.
      sendEvent(new InputPayload(name, events, details, field));
    }
    unregister(name);
    resetFlags();
  }

  /**
   * Returns the first clip item's text, or "" when there is no clip or no text.
   */
  private String readClipboard() {
    String res = emptyText;
    ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(
        Context.CLIPBOARD_SERVICE);
    ClipData clip = clipboardManager.getPrimaryClip();
    if (clip != null) {
      ClipData.Item item = clip.getItemAt(0);
      if (item != null && item.getText() != null) {
        res = item.getText().toString();
      }
    }
    return res;
  }

  private String newSuffix(String prev, String curr) {
    if (prev == null) {
      return curr;
    }
    if (curr == null) {
      return prev;
    }

    int suffixStart = commonPrefixLength(prev, curr);
    if (suffixStart == noChangeIndex) {
      return emptyText;
    }
    return curr.substring(suffixStart);
  }

  /**
   * For example, "abc" and "abd" give 2, and "ab" and "abc" give 2. The same reference or equal
   * content gives noChangeIndex, and a null argument gives 0.
   */
  private int commonPrefixLength(CharSequence a, CharSequence b) {
    if (a == b) {
      return noChangeIndex;
    } else if (a == null || b == null) {
      return 0;
    } else {
      int i = 0;
      while ((i < a.length()) && (i < b.length()) && (a.charAt(i) == b.charAt(i))) {
        i++;
      }
      if ((i >= b.length()) && (i >= a.length())) {
        return noChangeIndex;
      } else {
        return i;
      }
    }
  }

  /**
   * A null payload skips the upload, and any exception only prints the error message.
   */
  private void sendEvent(InputPayload data) {
    try {
      JSONArray entries = data.toJson();
      JSONObject payloadData;
      if (isSecondaryFormat("ts")) {
        payloadData = buildSecondaryPayload(data.fieldName, entries, "ts");
      } else {
        payloadData = buildPrimaryPayload(data.fieldName, entries, "ts");
      }

      if (payloadData != null) {
        new TextUploader(payloadData, environment, handler).start();
      }
    } catch (Exception ex) {
      System.out.println(Constants.ERROR_MESSAGE);
    }
  }

  private void resetFlags() {
    flags.started = false;
    flags.pasted = false;
    flags.autofilled = false;
    flags.typed = false;
    flags.deleted = false;
    events.clear();
    lastEventTime = Constants.UNSET_TIME;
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

  @Override
  void onEvent(int signal, SdkContext environment) {
  }

  /**
   * One flag set for the whole process, shared by all watched fields and cleared by resetFlags.
   */
  static class EditFlags {
    boolean started = false;
    boolean pasted = false;
    boolean typed = false;
    boolean autofilled = false;
    boolean pending = false;
    boolean deleted = false;
    private static EditFlags instance = null;

    private EditFlags() {
    }

    static synchronized EditFlags getInstance() {
      if (instance == null) {
        instance = new EditFlags();
      }
      return instance;
    }
  }

  class InputPayload {
    String[] values;
    JSONObject details;
    String name;
    String fieldName;

    private InputPayload() {
    }

    InputPayload(String name, List<String> timeList, JSONObject details, String field) {
      values = toArray(timeList);
      this.name = name;
      this.details = details;
      fieldName = field;
    }

    private String[] toArray(List<String> timeList) {
      String[] timeArray = new String[timeList.size()];
      for (int i = 0; i < timeList.size(); i++) {
        timeArray[i] = timeList.get(i);
      }
      return timeArray;
    }

    /**
     * Builds a one-element array holding an object with values, details and name; JSONArray from a
     * Java array exists from KitKat on, so older versions put the array directly.
     */
    JSONArray toJson() throws JSONException {
      JSONArray jArray = null;
      JSONObject obj = new JSONObject();

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        obj.put(Constants.KEY_VALUES, new JSONArray(values));
      } else {
        obj.put(Constants.KEY_VALUES, values);
      }
      obj.put(Constants.KEY_DETAILS, details);
      obj.put(Constants.KEY_NAME, name);
      jArray = new JSONArray();
      jArray.put(obj);
      return jArray;
    }
  }
}
