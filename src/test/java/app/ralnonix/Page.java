package app.ralnonix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedLooper;

/** Plays the web page: posts calls to the bridge as a page does and reads what came back. */
final class Page {

  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView web;
  /** Every message the bridge sent to the page, in order. */
  final List<JSONObject> seen = new ArrayList<>();
  private int nextId = 1;

  Page() {
    this(null);
  }

  /** The app started by this intent (null: from the launcher). */
  Page(Intent launch) {
    freshProcess();
    RecordingWebView.SCRIPTS.clear();
    controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
    activity = controller.get();
    web = activity.getBridge().getWebView();
  }

  /** Robolectric keeps the app's statics from test to test; a new process starts without them. */
  static void freshProcess() {
    try {
      for (String name : new String[] { "listener", "current", "looseAudio", "waiting" }) {
        Field f = LaLiveService.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
      }
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Posts a call and waits for its answer ({success, data} or {success, error}). */
  JSONObject call(String plugin, String method, String options) throws Exception {
    String id = post(plugin, method, options);
    return answer(id);
  }

  String post(String plugin, String method, String options) throws Exception {
    String id = "c" + nextId++;
    JSONObject m = new JSONObject().put("pluginId", plugin).put("methodName", method)
      .put("options", new JSONObject(options)).put("callbackId", id);
    ((Bridge) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(m.toString());
    return id;
  }

  /** The answer to a call, waiting up to ten seconds for worker threads. */
  JSONObject answer(String id) throws Exception {
    for (int i = 0; i < 1000; i++) {
      run(0);
      for (JSONObject o : seen) if (id.equals(o.optString("callbackId"))) return o;
      Thread.sleep(10);
    }
    throw new AssertionError("no answer to " + id);
  }

  /** Moves the clock on by ms, running each task when due and recording what reached the page. */
  void run(long ms) throws Exception {
    ShadowPausedLooper l = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
    long end = SystemClock.uptimeMillis() + ms;
    while (true) {
      Duration next = l.getNextScheduledTaskTime();
      if (l.isIdle() && (next.isZero() || next.toMillis() > end)) break;
      l.runOneTask();
    }
    if (end > SystemClock.uptimeMillis()) l.idleFor(Duration.ofMillis(end - SystemClock.uptimeMillis()));
    for (String js : RecordingWebView.SCRIPTS.subList(seen.size(), RecordingWebView.SCRIPTS.size()))
      seen.add(new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))));
  }

  /** Plays the system: starts the service with the intent the page's start asked for. */
  ServiceController<LaLiveService> startService() {
    return Robolectric.buildService(LaLiveService.class,
      shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
  }

  /** The data of the events of that name, in order. */
  List<JSONObject> events(String name) {
    List<JSONObject> r = new ArrayList<>();
    for (JSONObject o : seen) if (name.equals(o.optString("eventName"))) r.add(o.optJSONObject("data"));
    return r;
  }
}
