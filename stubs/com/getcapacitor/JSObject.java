// Stand-in for Capacitor's Android runtime (not served here): a JSON object whose put() and
// getString() do not throw.
package com.getcapacitor;

import java.util.Iterator;
import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

  public static JSObject fromJSONObject(JSONObject o) throws JSONException {
    JSObject r = new JSObject();
    for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
      String k = keys.next();
      r.put(k, o.get(k));
    }
    return r;
  }

  /** The string under key, or def when it is missing or not a string. */
  public String getString(String key, String def) {
    Object v = opt(key);
    return v instanceof String ? (String) v : def;
  }

  @Override
  public JSObject put(String key, boolean value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, int value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, long value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, Object value) {
    try {
      super.put(key, value);
    } catch (JSONException e) {
      // Only a non-finite number lands here; it is left out.
    }
    return this;
  }
}
