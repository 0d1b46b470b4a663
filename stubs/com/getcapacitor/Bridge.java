// Stand-in for Capacitor's Android runtime (not served here): joins the page in the web view to
// the native plugins. A page posts {pluginId, methodName, options, callbackId} to the
// "androidBridge" JavaScript interface; answers and events go back through evaluateJavascript.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class Bridge {

  interface Result {
    void onResult(int resultCode, Intent data);
  }

  private final Activity activity;
  private final WebView webView;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Map<String, Plugin> plugins = new HashMap<>();
  private final Map<Integer, Result> forResult = new HashMap<>();
  private final Map<Integer, Runnable> forPermission = new HashMap<>();
  private int nextRequest = 1000;

  Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> classes) {
    this.activity = activity;
    this.webView = webView;
    webView.getSettings().setJavaScriptEnabled(true);
    webView.addJavascriptInterface(this, "androidBridge");
    for (Class<? extends Plugin> c : classes) {
      try {
        Plugin p = c.getDeclaredConstructor().newInstance();
        p.bridge = this;
        plugins.put(Plugin.name(c), p);
        p.load();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create plugin " + c.getName(), e);
      }
    }
    // The page is loaded as a file URL from the assets here, while Capacitor serves it through its
    // local server on a localhost origin.
    webView.loadUrl("file:///android_asset/public/index.html");
  }

  public Activity getActivity() {
    return activity;
  }

  public Context getContext() {
    return activity;
  }

  public WebView getWebView() {
    return webView;
  }

  /** The plugin registered under that name, or null. */
  public Plugin getPlugin(String name) {
    return plugins.get(name);
  }

  /** A page's call: runs the matching @PluginMethod on the main thread. */
  @JavascriptInterface
  public void postMessage(String message) {
    // Here the plugin method runs on the main thread, while Capacitor runs plugin methods on its
    // own background handler thread.
    main.post(() -> {
      String callbackId = "";
      try {
        JSONObject m = new JSONObject(message);
        callbackId = m.optString("callbackId");
        JSONObject options = m.optJSONObject("options");
        PluginCall call = new PluginCall(this, callbackId,
          JSObject.fromJSONObject(options != null ? options : new JSONObject()));
        Plugin p = plugins.get(m.optString("pluginId"));
        Method method = p == null ? null : find(p, m.optString("methodName"), PluginMethod.class);
        if (method == null) {
          call.reject("Not implemented: " + m.optString("pluginId") + "." + m.optString("methodName"));
          return;
        }
        invoke(method, p, call);
      } catch (JSONException e) {
        new PluginCall(this, callbackId, new JSObject()).reject("Bad message.", e);
      }
    });
  }

  /** Hands a message to the page, on the main thread as the web view wants. */
  void toPage(JSObject message) {
    String js = "window.Capacitor.fromNative(" + message + ")";
    main.post(() -> webView.evaluateJavascript(js, null));
  }

  void startForResult(Intent intent, Result result) {
    int code = nextRequest++;
    forResult.put(code, result);
    activity.startActivityForResult(intent, code);
  }

  void requestPermissions(String[] permissions, Runnable answer) {
    int code = nextRequest++;
    forPermission.put(code, answer);
    activity.requestPermissions(permissions, code);
  }

  void callBack(Plugin p, Class<? extends Annotation> marker, String name, Object... args) {
    Method m = find(p, name, marker);
    if (m != null) invoke(m, p, args);
  }

  void onActivityResult(int requestCode, int resultCode, Intent data) {
    Result r = forResult.remove(requestCode);
    if (r != null) r.onResult(resultCode, data);
  }

  void onRequestPermissionsResult(int requestCode) {
    Runnable r = forPermission.remove(requestCode);
    if (r != null) r.run();
  }

  void onResume() {
    for (Plugin p : new ArrayList<>(plugins.values())) p.handleOnResume();
  }

  void onNewIntent(Intent intent) {
    for (Plugin p : new ArrayList<>(plugins.values())) p.handleOnNewIntent(intent);
  }

  void onDestroy() {
    for (Plugin p : new ArrayList<>(plugins.values())) p.handleOnDestroy();
  }

  private static Method find(Plugin p, String name, Class<? extends Annotation> marker) {
    for (Class<?> c = p.getClass(); c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(name) && m.isAnnotationPresent(marker)) return m;
      }
    }
    return null;
  }

  private static void invoke(Method m, Plugin p, Object... args) {
    try {
      m.setAccessible(true);
      m.invoke(p, args);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      if (cause instanceof RuntimeException) throw (RuntimeException) cause;
      throw new IllegalStateException(cause);
    }
  }
}
