// Stand-in for Capacitor's Android runtime (not served here): one call from the page, answered
// once through the bridge with resolve or reject.
package com.getcapacitor;

public class PluginCall {

  private final Bridge bridge;
  private final String callbackId;
  private final JSObject data;

  PluginCall(Bridge bridge, String callbackId, JSObject data) {
    this.bridge = bridge;
    this.callbackId = callbackId;
    this.data = data;
  }

  public JSObject getData() {
    return data;
  }

  public String getString(String key) {
    return getString(key, null);
  }

  public String getString(String key, String def) {
    return data.getString(key, def);
  }

  public Boolean getBoolean(String key, Boolean def) {
    Object v = data.opt(key);
    return v instanceof Boolean ? (Boolean) v : def;
  }

  public Integer getInt(String key, Integer def) {
    Object v = data.opt(key);
    return v instanceof Number ? ((Number) v).intValue() : def;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject result) {
    JSObject m = new JSObject();
    m.put("callbackId", callbackId);
    m.put("success", true);
    m.put("data", result);
    bridge.toPage(m);
  }

  public void reject(String message) {
    reject(message, null);
  }

  /**
   * The exception is dropped here and only the message goes back, while Capacitor's reject also
   * logs it.
   */
  public void reject(String message, Exception e) {
    JSObject error = new JSObject();
    error.put("message", message);
    JSObject m = new JSObject();
    m.put("callbackId", callbackId);
    m.put("success", false);
    m.put("error", error);
    bridge.toPage(m);
  }
}
