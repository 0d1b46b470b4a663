package app.ralnonix;

import android.content.Context;
import android.content.SharedPreferences;

/** What the app keeps about its home-screen widgets: how often each was tapped. */
final class LaWidgetStore {

  static final String PREFS = "la-widgets";

  private LaWidgetStore() {}

  /** Counts a tap on the widget; 0 means the launch did not come from a widget. */
  static void countTap(Context context, int widgetId) {
    if (widgetId == 0) return;
    SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String key = "taps:" + widgetId;
    p.edit().putInt(key, p.getInt(key, 0) + 1).apply();
  }
}
