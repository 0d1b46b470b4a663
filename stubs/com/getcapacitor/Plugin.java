// Stand-in for Capacitor's Android runtime (not served here): the base of a native plugin, with
// the bridge's services it calls.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

public class Plugin {

  Bridge bridge;

  public void load() {}

  protected void handleOnResume() {}

  protected void handleOnNewIntent(Intent intent) {}

  protected void handleOnDestroy() {}

  public Bridge getBridge() {
    return bridge;
  }

  public Activity getActivity() {
    return bridge.getActivity();
  }

  public Context getContext() {
    return bridge.getContext();
  }

  /** Sends an event to the page's listeners of this plugin. */
  protected void notifyListeners(String eventName, JSObject data) {
    // Every event goes to the page here, whether or not it has listeners, while Capacitor keeps
    // the listeners natively and drops an event that no listener wants.
    JSObject m = new JSObject();
    m.put("pluginId", name(getClass()));
    m.put("eventName", eventName);
    m.put("data", data);
    bridge.toPage(m);
  }

  /** Starts the intent; its result reaches the @ActivityCallback method of that name. */
  protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
    bridge.startForResult(intent, (code, data) -> bridge.callBack(this, ActivityCallback.class, callbackName, call,
      new androidx.activity.result.ActivityResult(code, data)));
  }

  /** Asks for the alias's permissions; the answer calls the @PermissionCallback method. */
  protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
    String[] strings = strings(alias);
    asked().edit().putBoolean(alias, true).apply();
    bridge.requestPermissions(strings, () -> bridge.callBack(this, PermissionCallback.class, callbackName, call));
  }

  public PermissionState getPermissionState(String alias) {
    String[] strings = strings(alias);
    boolean granted = true;
    boolean rationale = false;
    for (String s : strings) {
      if (getContext().checkSelfPermission(s) != PackageManager.PERMISSION_GRANTED) {
        granted = false;
        rationale |= getActivity().shouldShowRequestPermissionRationale(s);
      }
    }
    if (granted) return PermissionState.GRANTED;
    if (rationale) return PermissionState.PROMPT_WITH_RATIONALE;
    return asked().getBoolean(alias, false) ? PermissionState.DENIED : PermissionState.PROMPT;
  }

  private SharedPreferences asked() {
    return getContext().getSharedPreferences("capacitor-permissions-asked", Context.MODE_PRIVATE);
  }

  private String[] strings(String alias) {
    for (Permission p : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
      if (p.alias().equals(alias)) return p.strings();
    }
    return new String[0];
  }

  static String name(Class<?> c) {
    return c.getAnnotation(CapacitorPlugin.class).name();
  }
}
