package app.ralnonix;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's side of the live card: it hands card data to {@link LaLiveService}, relays the
 * service's events to the page and answers questions about permissions and settings.
 */
@CapacitorPlugin(
  name = "LaLive",
  permissions = {
    @Permission(
      alias = "notifications",
      strings = { Manifest.permission.POST_NOTIFICATIONS }
    )
  }
)
public class LaLivePlugin extends Plugin implements LaLiveService.Listener {

  private static final android.os.Handler MAIN =
    new android.os.Handler(android.os.Looper.getMainLooper());

  /** A tap can arrive before the page has anywhere to send it (the app was not open). */
  private String pendingRoute = "";

  @Override
  public void load() {
    // The service keeps one static listener; the newest plugin instance replaces any older one.
    LaLiveService.listener = this;
    // A card may have opened this activity directly, before the bridge existed to hear about it.
    Intent i = getActivity() != null ? getActivity().getIntent() : null;
    if (i != null) {
      String route = i.getStringExtra(LaLiveService.EXTRA_ROUTE);
      // The route is held until the page calls takeRoute(), since no listener exists yet to
      // receive an "open" event.
      if (route != null && !route.isEmpty()) pendingRoute = route;
      // Counts the launch if it came from a launcher widget.
      LaWidgetStore.countTap(getContext(), i.getIntExtra("la-widget", 0));
    }
  }

  @Override
  protected void handleOnDestroy() {
    // Unregister, unless another instance has already taken over.
    if (LaLiveService.listener == this) LaLiveService.listener = null;
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    String route = intent != null ? intent.getStringExtra(LaLiveService.EXTRA_ROUTE) : null;
    // Only a card tap names a route; other launches are left alone here.
    if (route == null || route.isEmpty()) return;
    LaWidgetStore.countTap(getContext(), intent.getIntExtra("la-widget", 0));
    JSObject n = new JSObject();
    n.put("route", route);
    notifyListeners("open", n);
  }

  // ---- events from the service ----

  @Override
  public void emit(String event, JSONObject data) {
    try {
      notifyListeners(event, JSObject.fromJSONObject(data));
    } catch (JSONException e) {
      // An event that cannot be converted is dropped.
    }
  }

  // ---- methods ----

  @PluginMethod
  public void start(PluginCall call) {
    apply(call);
  }

  @PluginMethod
  public void update(PluginCall call) {
    apply(call);
  }

  private void apply(PluginCall call) {
    JSObject data = call.getData();
    // Both start and update require a non-empty token; without one nothing reaches the service.
    if (data.getString("token", "").isEmpty()) {
      call.reject("A card needs a token.");
      return;
    }
    LaLiveService.apply(getContext(), data);
    // Tells the page whether the card can actually be shown, and how.
    JSObject r = new JSObject();
    r.put("ok", true);
    r.put("notifications", notificationsAllowed());
    r.put("promoted", promotedAllowed());
    call.resolve(r);
  }

  @PluginMethod
  public void end(PluginCall call) {
    // keepSound defaults to false when absent.
    LaLiveService.end(call.getString("token", ""), Boolean.TRUE.equals(call.getBoolean("keepSound", false)));
    call.resolve();
  }

  @PluginMethod
  public void state(PluginCall call) {
    // The service's state is read on the main thread.
    MAIN.post(
      () -> {
        try {
          call.resolve(JSObject.fromJSONObject(LaLiveService.stateNow()));
        } catch (JSONException e) {
          call.resolve(new JSObject());
        }
      }
    );
  }

  @PluginMethod
  public void fixes(PluginCall call) {
    // An absent "after" is 0, which returns every stored fix.
    long after = call.getData().optLong("after", 0);
    String session = call.getString("session", "");
    MAIN.post(
      () -> {
        // fixesAfter also receives the session, so a request naming a different ride can change
        // which track is read.
        List<JSONObject> rows = LaLiveService.fixesAfter(getContext(), after, session);
        JSArray a = new JSArray();
        for (JSONObject o : rows) a.put(o);
        JSObject r = new JSObject();
        r.put("fixes", a);
        call.resolve(r);
      }
    );
  }

  @PluginMethod
  public void say(PluginCall call) {
    String text = call.getString("text", "");
    String lang = call.getString("lang", "");
    double rate = call.getData().optDouble("rate", 1.0);
    MAIN.post(() -> LaLiveService.audioOf(getContext()).say(text, lang, rate));
    call.resolve();
  }

  @PluginMethod
  public void hush(PluginCall call) {
    MAIN.post(() -> LaLiveService.audioOf(getContext()).hush());
    call.resolve();
  }

  @PluginMethod
  public void beep(PluginCall call) {
    String kind = call.getString("kind", "low");
    MAIN.post(() -> LaLiveService.audioOf(getContext()).beep(kind));
    call.resolve();
  }

  // ---- what the user agreed to ----

  private boolean notificationsAllowed() {
    NotificationManager nm =
      (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    return nm != null && nm.areNotificationsEnabled();
  }

  /** Whether promoted notifications may be posted; only API 36 and up can say yes. */
  private boolean promotedAllowed() {
    // canPostPromotedNotifications exists only from API 36, so older devices always report false
    // without calling it.
    if (Build.VERSION.SDK_INT < 36)
      return false;
    NotificationManager nm =
      (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null)
      return false;
    try {
      return androidx.core.app.NotificationManagerCompat.from(getContext()).canPostPromotedNotifications();
    } catch (RuntimeException e) {
      return false;
    }
  }

  private boolean batteryFree() {
    android.os.PowerManager pm =
      (android.os.PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
    return pm != null && pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
  }

  /** Notification, promotion and battery state, plus the device, for the info screen. */
  private JSObject permissionsNow() {
    JSObject r = new JSObject();
    // "default" means the permission can still be asked for (API 33 and up, not granted, prompt
    // pending); everything else not granted is "denied".
    r.put("notifications", notificationsAllowed() ? "granted"
      : Build.VERSION.SDK_INT >= 33 && getPermissionState("notifications") == com.getcapacitor.PermissionState.PROMPT ||
        (Build.VERSION.SDK_INT >= 33 && getPermissionState("notifications") == com.getcapacitor.PermissionState.PROMPT_WITH_RATIONALE) ? "default" : "denied");
    r.put("promoted", promotedAllowed());
    r.put("battery", batteryFree());
    r.put("sdk", Build.VERSION.SDK_INT);
    r.put("manufacturer", Build.MANUFACTURER);
    return r;
  }

  @PluginMethod
  public void notifications(PluginCall call) {
    call.resolve(permissionsNow());
  }

  /**
   * Asks for the notification permission where there is one to ask for (API 33 and up) and
   * it is not granted yet; otherwise just reports the current state.
   */
  @PluginMethod
  public void askNotifications(PluginCall call) {
    // Below API 33 there is no runtime permission to request, so the current state is returned as
    // is.
    if (Build.VERSION.SDK_INT < 33 || notificationsAllowed()) {
      call.resolve(permissionsNow());
      return;
    }
    requestPermissionForAlias("notifications", call, "afterAsk");
  }

  @com.getcapacitor.annotation.PermissionCallback
  private void afterAsk(PluginCall call) {
    call.resolve(permissionsNow());
  }

  /** Opens the settings page named by {@code which}, the app's notification settings by default. */
  @PluginMethod
  public void openSettings(PluginCall call) {
    String which = call.getString("which", "notifications");
    Context c = getContext();
    Intent it;
    if ("promoted".equals(which) && Build.VERSION.SDK_INT >= 36) {
      it =
        new Intent("android.settings.APP_NOTIFICATION_PROMOTION_SETTINGS")
          .putExtra("android.provider.extra.APP_PACKAGE", c.getPackageName());
      // If no activity handles the promotion settings page, the app's notification settings are
      // opened instead.
      if (it.resolveActivity(c.getPackageManager()) == null) {
        // No promotion page: fall back to the app's notification settings.
        it =
          new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
            .putExtra("android.provider.extra.APP_PACKAGE", c.getPackageName());
      }
    } else if ("battery".equals(which)) {
      it = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
    } else if ("app".equals(which)) {
      it =
        new Intent(
          "android.settings.APPLICATION_DETAILS_SETTINGS",
          android.net.Uri.parse("package:" + c.getPackageName())
        );
    } else {
      it =
        new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
          .putExtra("android.provider.extra.APP_PACKAGE", c.getPackageName());
    }
    // Needed because the context may not be an activity; starting an activity from another context
    // needs a new task.
    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      c.startActivity(it);
      call.resolve();
    } catch (RuntimeException e) {
      call.reject("No such settings page.", e);
    }
  }

  /** The route this process was asked to open, once — so a cold start is not a lost tap. */
  @PluginMethod
  public void takeRoute(PluginCall call) {
    JSObject r = new JSObject();
    r.put("route", pendingRoute);
    // Cleared on read, so a route is delivered to the page at most once.
    pendingRoute = "";
    call.resolve(r);
  }
}
