/*
 * Runs one live moment at a time as a foreground service driven by JSON specs. Static entry points
 * either post to the main thread or read the single running instance through current. A spec
 * posted before the service exists waits in waiting until onStartCommand picks it up. take()
 * compares token and id to decide whether a spec updates the running moment or replaces it. It
 * then rebuilds the notification, schedules steps, starts or stops GPS, and keeps the wake lock
 * and one-second heartbeat going. finish() marks the moment as ending and lets sound linger for up
 * to 30 seconds; stopNow() then clears the spec and stops the service, while events go out through
 * listener tagged with the current token.
 */
package app.ralnonix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationCompat.ProgressStyle;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground service for a running Life Archive moment.
 * <p>
 * It owns the ongoing notification (card or media player), the scheduled
 * sounds and vibrations, the wake lock, the GPS session and the
 * MediaSession, and reports ticks, presses and GPS fixes to the
 * {@link Listener}. The service stops itself once the moment has ended.
 */
public class LaLiveService extends Service implements LaLiveGps.Sink {

  /**
   * Channel used for every live notification; ensureChannel creates it and deletes OLD_CHANNEL at
   * the same time.
   */
  static final String CHANNEL  = "la-live-2";
  /** Earlier channel id; deleted when the current channel is created. */
  private static final String OLD_CHANNEL = "la-live";
  /**
   * One id shared by startForeground and notify, so each update replaces the ongoing notification
   * instead of adding a second one.
   */
  static final int    NOTE_ID  = 4711;
  /**
   * Actions read in onStartCommand. BUTTON carries an "id" extra and DISMISSED marks the swipe.
   * Any other action, including none, picks up the waiting spec.
   */
  static final String ACTION_APPLY   = "app.ralnonix.live.APPLY";
  static final String ACTION_BUTTON  = "app.ralnonix.live.BUTTON";
  static final String ACTION_DISMISSED = "app.ralnonix.live.DISMISSED";
  /**
   * Extra on the MainActivity intent that carries the spec's "route", or an empty string.
   */
  static final String EXTRA_ROUTE = "la-route";
  private static final String TAG = "LaLiveService";
  /** Upper bound for the wake lock: 14 hours. */
  private static final long WAKE_MAX = 14L * 3600 * 1000;
  /**
   * Main-thread handler that runs apply, end, scheduled steps, the heartbeat, the linger loop and
   * MediaSession callbacks.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  /** Receives the events of the running moment. */
  interface Listener { void emit(String event, JSONObject data); }
  /**
   * Read by every emitter at the moment of sending. While it is null, events are dropped and only
   * a "stop" press is acted on.
   */
  static volatile Listener listener;

  /**
   * Set in onCreate and cleared in stopNow or onDestroy; null means no service instance can take a
   * spec, so apply starts a new one.
   */
  private static LaLiveService current;

  /**
   * Engine created by audioOf while no service runs. The next onCreate adopts it and clears this
   * field, so one owner holds it.
   */
  private static LaLiveAudio looseAudio;

  /**
   * Spec handed over by apply before the service exists. onStartCommand consumes it, and end drops
   * it on a token match.
   */
  private static JSONObject waiting;

  /**
   * Time and content signature of the last widget refresh, which widgets() uses to throttle
   * repeats.
   */
  private long widgetAt;
  private String widgetSig = "";
  /**
   * Copies the spec by reparsing its text, so callers cannot change the service's own object.
   * Returns null when nothing runs, while ending, or when the copy fails.
   */
  static JSONObject specNow() {
    LaLiveService s = current;
    if (s == null || s.spec == null || s.ending) return null;
    try { return new JSONObject(s.spec.toString()); }
    catch (JSONException | RuntimeException e) { return null; }
  }


  /** Hands a spec to the running service, or starts the service for it.
   *  Runs on the main thread; {@code waiting} holds the spec until
   *  onStartCommand picks it up. */
  static void apply(Context c, JSONObject spec) {
    // Application context is kept because the posted lambda runs later and may outlive c.
    Context ctx = c.getApplicationContext();
    MAIN.post(() -> {
      LaLiveService s = current;
      // A live service takes the spec directly; no new start intent is sent.
      if (s != null) { s.take(spec); return; }
      waiting = spec;
      // startForegroundService can throw when the system refuses a start. Clearing waiting stops a
      // later start from running a moment the caller was told was refused.
      try { ContextCompat.startForegroundService(ctx,
        new Intent(ctx, LaLiveService.class).setAction(ACTION_APPLY));
      } catch (RuntimeException e) {
        Log.w(TAG, "start refused", e);
        waiting = null;
        // Tell the listener that the moment could not start.
        emitStatic("ended", tokenOf(spec), "refused");
      }
    });
  }

  /** Drops a waiting spec with this token and finishes the running moment;
   *  a null or empty token matches any moment. */
  static void end(String token, boolean finished) {
    // Posted like apply, so an end issued after an apply runs after it and finds that spec either
    // in waiting or in the running service.
    MAIN.post(() -> {
      JSONObject w = waiting;
      // Unlike the running moment, a null token never drops a waiting spec. An empty token drops
      // it only if the waiting spec's token is also empty.
      if (w != null && token != null && token.equals(w.optString("token")))
        waiting = null;
      LaLiveService s = current;
      if (s != null && (token == null || token.isEmpty() || token.equals(s.token)))
        s.finish(finished);
    });
  }

  /** Snapshot of what the running moment is doing right now. */
  static JSONObject stateNow() {
    // Always returns an object; with no service only "active": false is set.
    JSONObject o = new JSONObject();
    try {
      LaLiveService s = current;
      // "active" turns false while ending, yet the other fields stay filled until stopNow clears
      // spec.
      o.put("active", s != null && s.spec != null && !s.ending);
      if (s != null && s.spec != null) {
        o.put("token", s.token);
        o.put("id", s.sessionId);
        o.put("kind", s.spec.optString("kind"));
        o.put("gps", s.gps != null && s.gps.running());
        // seq is the last fix sequence number. A caller can pass it to fixesAfter later to get
        // only newer fixes.
        o.put("seq", s.gps != null ? s.gps.lastSeq() : 0);
        o.put("sounding", s.audio != null && s.audio.busy());
      }
    } catch (JSONException ignored) {}
    return o;
  }

  /** GPS fixes after a sequence number for the given session. */
  static List<JSONObject> fixesAfter(Context c, long seq, String session) {
    LaLiveService s = current;
    // With a service running, the session argument is ignored and fixes come from the running GPS
    // session.
    if (s != null && s.gps != null) return s.gps.after(seq);
    // No running service: read through a throwaway reader for the session.
    LaLiveGps reader = new LaLiveGps(c, new LaLiveGps.Sink() {
      public void onFix(JSONObject f) {}
      public void onGpsState(String st) {}
    });
    // take() names running sessions token + ":" + moment id, so a caller passing that form reads
    // the same session.
    reader.session(session);
    return reader.after(seq);
  }

  /** The audio engine of the running service, or a shared one that the
   *  next service adopts. */
  static LaLiveAudio audioOf(Context c) {
    LaLiveService s = current;
    if (s != null) return s.audio;
    // Created once and returned to later calls until a service starts and adopts it in onCreate.
    if (looseAudio == null) looseAudio = new LaLiveAudio(c);
    return looseAudio;
  }

  /**
   * Same PendingIntent as buttonIntent, for callers outside the service. PendingIntents that
   * differ only in extras count as equal, so the per-id request code keeps FLAG_UPDATE_CURRENT
   * from rewriting another button's "id".
   */
  static PendingIntent buttonFor(Context c, String id) {
    Intent i = new Intent(c, LaLiveService.class).setAction(ACTION_BUTTON).putExtra("id", id);
    return PendingIntent.getService(c, ("btn:" + id).hashCode(), i,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private static String tokenOf(JSONObject spec) {
    // Empty string when there is no spec or it has no token.
    return spec == null ? "" : spec.optString("token", "");
  }

  private static void emitStatic(String event, String token, String why) {
    Listener l = listener;
    if (l == null) return;
    JSONObject o = new JSONObject();
    // "why" is added only when given; the event is dropped when no listener is set.
    try { o.put("token", token); if (why != null) o.put("why", why); }
    catch (JSONException ignored) {}
    l.emit(event, o);
  }

  private NotificationManager nm;
  private MediaSession media;
  private LaLiveAudio audio;
  private LaLiveGps gps;
  private PowerManager.WakeLock wake;
  /** Current spec and its bookkeeping. */
  private JSONObject spec;
  /**
   * Together these identify the moment. A spec with the same token and id is treated as an update,
   * not a new moment.
   */
  private String token = "", sessionId = "";
  /**
   * true from a successful startForeground until stopNow; while false, onStartCommand enters the
   * foreground with bare().
   */
  private boolean foreground = false;
  /**
   * Type set last asked for, -1 before any start. A change forces a new startForeground, because
   * notify cannot change the service types.
   */
  private int types = -1;
  /** True from the swipe until a spec for a different moment arrives. */
  private boolean dismissed = false;
  /**
   * Set by finish and cleared by take. While set, the heartbeat, scheduled steps, specNow and
   * stateNow treat the moment as over.
   */
  private boolean ending = false;
  /**
   * Runnables posted by planLater, kept so cancelLater can remove them from MAIN.
   */
  private final List<Runnable> later = new ArrayList<>();
  /**
   * Cached artwork and the colour it was drawn with.
   */
  private android.graphics.Bitmap art;
  private int artColor = 0;

  @Override public void onCreate() {
    super.onCreate();
    // Set first so static calls made during startup reach this instance.
    current = this;
    nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Adopting the loose engine keeps sounds planned before the start on the same engine.
    audio = looseAudio != null ? looseAudio : new LaLiveAudio(this);
    looseAudio = null;
    gps = new LaLiveGps(this, this);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent != null ? intent.getAction() : null;
    if (ACTION_BUTTON.equals(action)) {
      button(intent.getStringExtra("id"));
    } else if (ACTION_DISMISSED.equals(action)) {
      dismissed = true;
    } else {
      // Pick up the spec handed over by apply().
      JSONObject w = waiting;
      if (w != null) { waiting = null; take(w); }
    }
    // take() usually enters the foreground itself. This covers button, dismiss or empty intents: a
    // service started with startForegroundService must call startForeground, or the system stops
    // it with an error.
    if (!foreground) {
      // A started foreground service must enter the foreground.
      startAsForeground(bare(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
      // Nothing to run: stop again.
      if (spec == null) stopNow();
    }
    // Not sticky: a spec lives only in memory, so there would be nothing to resume after the
    // process dies.
    return START_NOT_STICKY;
  }

  /** The task was swiped away: gym and cardio keep running, everything
   *  else finishes. */
  @Override public void onTaskRemoved(Intent rootIntent) {
    // Any kind other than gym or cardio, including no spec, finishes with sound stopped at once.
    String kind = spec != null ? spec.optString("kind") : "";
    if (!"gym".equals(kind) && !"cardio".equals(kind)) finish(false);
    super.onTaskRemoved(rootIntent);
  }

  @Override public void onDestroy() {
    LaWebView.hold(false);
    stopHeartbeat();
    cancelLater();
    if (gps != null) gps.stop();
    releaseMedia();
    releaseWake();
    if (audio != null) audio.release();
    // Cleared only if it still points here, so a newer instance is not cut off.
    if (current == this) current = null;
    super.onDestroy();
  }

  // ---- applying a spec -------------------------------------------------

  /** Replace the spec and apply it: channel, sounds, scheduled steps, GPS,
   *  notification, wake lock, heartbeat and widgets. */
  private void take(JSONObject next) {
    if (next == null) return;
    // A new spec revives a moment that was ending. The pending linger loop checks ending and stops
    // re-arming.
    ending = false;
    String newToken = next.optString("token", "");
    String newId    = next.optString("id", "");
    // Example: token "t1", id "a" followed by "t1", "a" is an update that keeps the media session,
    // steps and dismissed flag. "t1", "b" starts fresh.
    boolean changedMoment = spec == null || !newToken.equals(token) || !newId.equals(sessionId);
    if (changedMoment) {
      // A different moment: drop what belonged to the previous one.
      releaseMedia();
      cancelLater();
      if (audio != null) audio.cancelPlan();
      dismissed = false;
    }
    spec = next;
    token = newToken;
    sessionId = newId;

    ensureChannel();
    LaWebView.hold(true);
    // Only keys that are present replace their plan. An update without "later" keeps the steps
    // planned earlier.
    if (next.has("sounds")) audio.plan(next.optJSONArray("sounds"));
    if (next.has("later")) planLater(next.optJSONArray("later"));
    if (next.optBoolean("gps", false)) {
      // GPS session per token and moment id.
      gps.session(token + ":" + sessionId);
      gps.start();
    } else if (gps.running()) {
      gps.stop();
    }

    int t = typesFor(next);
    Notification n = build();
    // startForeground is needed on first entry and whenever the type set changes; otherwise notify
    // replaces the notification in place.
    if (!foreground || t != types) {
      startAsForeground(n, t);
    } else if (!dismissed || !next.optBoolean("routine", false)) {
      // A routine update does not bring back a swiped notification.
      notifyNow(n);
    }
    // The wake lock is held while the moment runs unpaused, or while GPS or planned sounds still
    // need the CPU during a pause.
    holdWake(!next.optBoolean("paused", false) || gps.running() || audio.hasPlan());
    // Restarting resets the phase, so the first tick comes one second after each spec.
    startHeartbeat();
    widgets(false);
  }

  /** Refreshes the live widgets; unforced refreshes of unchanged content
   *  happen at most every 15 seconds. */
  private void widgets(boolean now) {
    JSONObject s = spec;
    // The signature is empty while ending or without a spec, so the final refresh always differs
    // from the last running one.
    String sig = s == null || ending ? "" : ""
      + s.optString("title") + "|" + s.optString("sub") + "|"
      + s.optBoolean("paused") + "|"
      + s.optJSONObject("clock") + "|" + s.optJSONArray("actions");
    long t = System.currentTimeMillis();
    // Example: an unchanged signature 10 s after the last refresh returns here. After 16 s, or
    // with now true, it refreshes.
    if (!now && sig.equals(widgetSig) && t - widgetAt < 15000) return;
    widgetSig = sig; widgetAt = t;
    Context ctx = getApplicationContext();
    // Each refresh runs on a new thread, off the main thread.
    new Thread(() -> LaWidgets.updateKind(ctx, "live")).start();
  }

  /** Foreground service types: media playback for sound and media moments,
   *  otherwise health (API 34+) plus location when GPS is wanted and permitted. */
  private int typesFor(JSONObject s) {
    String kind = s.optString("kind");
    // Example: kind "breathing" gives media playback only, even with gps true. "cardio" with GPS
    // permitted on API 34 gives health plus location. On API 33 without GPS t is 0, so media
    // playback is used.
    boolean withMedia = "meditation".equals(kind) || "breathing".equals(kind)
      || "read".equals(kind) || s.has("media");
    if (withMedia) return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
    int t = Build.VERSION.SDK_INT >= 34 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH : 0;
    if (s.optBoolean("gps", false) && LaLiveGps.permitted(this))
      t |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
    return t == 0 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK : t;
  }

  /** startForeground with fallbacks: the wanted types, then the same without
   *  location, then media playback alone. Losing location is reported as a
   *  denied GPS state. */
  private void startAsForeground(Notification n, int wanted) {
    // Example: for health plus location, it tries both, then health alone, then media playback.
    // Zero entries are skipped, such as location alone on older APIs once location is removed.
    int[] ladder = { wanted, wanted & ~ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
      ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK };
    // If every attempt throws, foreground stays false and the next take() tries again.
    for (int t : ladder) {
      if (t == 0) continue;
      try {
        ServiceCompat.startForeground(this, NOTE_ID, n, t);
        foreground = true;
        // Records wanted rather than the type that succeeded, so take() does not climb the ladder
        // again on each update while the wanted set stays the same.
        types = wanted;
        // Reports denial only when location was wanted and the accepted type dropped it.
        if (t != wanted && (wanted & ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION) != 0
            && (t & ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION) == 0)
          onGpsState("denied");
        return;
      } catch (RuntimeException e) {
        Log.w(TAG, "startForeground type " + t, e);
      }
    }
  }

  private void notifyNow(Notification n) {
    // Failures are logged so a rejected update does not take the service down.
    try { nm.notify(NOTE_ID, n); }
    catch (RuntimeException e) { Log.w(TAG, "notify", e); }
  }

  private void finish(boolean keepAnnouncing) {
    // Set first so the widget signature, heartbeat and scheduled steps already see the moment as
    // over.
    ending = true;
    widgets(true);
    stopHeartbeat();
    cancelLater();
    if (gps != null) gps.forget();
    // A regular finish lets planned sounds run for a few more seconds;
    // otherwise all sound stops at once.
    if (keepAnnouncing) audio.cancelPlanAfter(5000);
    else audio.stopAll();
    // The stopped state lets session controls show the end before the notification is removed.
    if (media != null) try {
      media.setPlaybackState(new PlaybackState.Builder()
        .setState(PlaybackState.STATE_STOPPED, 0, 0f, SystemClock.elapsedRealtime()).build());
    } catch (RuntimeException ignored) {}
    // Wait for sound that is still playing, 30 seconds at most.
    lingerThenStop(System.currentTimeMillis() + 30000);
  }

  private void lingerThenStop(long stopAt) {
    // Polls every 400 ms. Example: finish at T stops at the first poll with idle audio and no
    // plan, or at T + 30 s at the latest.
    boolean speaking = audio.busy() || audio.hasPlan();
    if (!speaking || System.currentTimeMillis() >= stopAt) { stopNow(); return; }
    // Checking ending lets a take() during the wait cancel the stop.
    MAIN.postDelayed(() -> { if (ending) lingerThenStop(stopAt); }, 400);
  }

  private void stopNow() {
    LaWebView.hold(false);
    // Widgets refresh only if a moment was active, so stopping an empty start leaves them alone.
    boolean wasActive = spec != null;
    spec = null; token = ""; sessionId = "";
    releaseMedia();
    releaseWake();
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    foreground = false;
    if (wasActive) widgets(true);
    if (current == this) current = null;
    stopSelf();
  }

  // ---- a press in the notification -------------------------------------

  private void button(String id) {
    JSONObject s = spec;
    // Presses that arrive after stopNow cleared the spec are ignored.
    if (id == null || s == null) return;
    Listener l = listener;
    if (l == null) {
      // Without a listener only stop can be handled here.
      if ("stop".equals(id)) finish(false);
      return;
    }
    // Every press goes to the listener, which decides what happens.
    JSONObject o = new JSONObject();
    try { o.put("token", token); o.put("id", id); }
    catch (JSONException ignored) {}
    l.emit("action", o);
  }

  private PendingIntent buttonIntent(String id) {
    Intent i = new Intent(this, LaLiveService.class).setAction(ACTION_BUTTON).putExtra("id", id);
    return PendingIntent.getService(this, ("btn:" + id).hashCode(), i,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private PendingIntent openIntent() {
    // With SINGLE_TOP, an activity already on top receives the intent instead of a new copy
    // opening. The fixed request code with FLAG_UPDATE_CURRENT refreshes the route on each
    // rebuild.
    Intent i = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    JSONObject s = spec;
    i.putExtra(EXTRA_ROUTE, s != null ? s.optString("route", "") : "");
    return PendingIntent.getActivity(this, 1, i,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private PendingIntent dismissIntent() {
    // Fires when the notification is swiped away.
    return PendingIntent.getService(this, 2,
      new Intent(this, LaLiveService.class).setAction(ACTION_DISMISSED),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  // ---- channel ---------------------------------------------------------

  private void ensureChannel() {
    JSONObject lb = spec != null ? spec.optJSONObject("labels") : null;
    // labels.channel names the channel; without it, "Running now" is used.
    String name = lb != null ? lb.optString("channel", "") : "";
    android.app.NotificationChannel ch = nm.getNotificationChannel(CHANNEL);
    // A changed name falls through and recreates the channel under the same id, which renames the
    // existing one.
    if (ch != null && (name.isEmpty() || name.contentEquals(ch.getName()))) return;
    // Replace the earlier channel.
    if (nm.getNotificationChannel(OLD_CHANNEL) != null) nm.deleteNotificationChannel(OLD_CHANNEL);
    ch = new android.app.NotificationChannel(CHANNEL,
      name.isEmpty() ? "Running now" : name,
      NotificationManager.IMPORTANCE_DEFAULT);
    // The channel stays silent; sound comes from the audio engine and vibration from vibrate().
    ch.setSound(null, null);
    ch.enableVibration(false);
    ch.enableLights(false);
    if (lb != null && lb.has("channelText")) ch.setDescription(lb.optString("channelText"));
    ch.setShowBadge(false);
    ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    nm.createNotificationChannel(ch);
  }

  // ---- notification ----------------------------------------------------

  private int color() {
    JSONObject s = spec;
    String c = s != null ? s.optString("color", "") : "";
    // Example: "#FF8800" parses; an empty or unparsable value gives opaque white.
    try { return c.isEmpty() ? 0xFFFFFFFF : android.graphics.Color.parseColor(c); }
    catch (IllegalArgumentException e) { return 0xFFFFFFFF; }
  }

  /**
   * Like color(), but with a caller-chosen fallback, used for segment and point colours.
   */
  private static int parse(String c, int fallback) {
    try { return c != null && !c.isEmpty() ? android.graphics.Color.parseColor(c) : fallback; }
    catch (IllegalArgumentException e) { return fallback; }
  }

  /** Resolves the drawable la_n_&lt;name&gt;, falling back to la_n_gym. */
  private int icon(String name) {
    // getIdentifier returns 0 when no drawable matches, and an empty name skips the lookup.
    int id = name != null && !name.isEmpty()
      ? getResources().getIdentifier("la_n_" + name, "drawable", getPackageName()) : 0;
    if (id != 0) return id;
    return getResources().getIdentifier("la_n_gym", "drawable", getPackageName());
  }

  /** Minimal notification, used to enter the foreground without a spec or
   *  when building the real one fails. */
  private Notification bare() {
    // Takes its channel from ensureBareChannel, so it works even before any spec has created the
    // channel.
    return new NotificationCompat.Builder(this, ensureBareChannel())
      .setSmallIcon(icon("gym"))
      .setContentTitle(getString(R.string.app_name))
      .setSilent(true)
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      .build();
  }

  private String ensureBareChannel() {
    // Without a spec, the channel gets the default name.
    if (nm.getNotificationChannel(CHANNEL) == null) ensureChannel();
    return CHANNEL;
  }

  private Notification build() {
    try {
      // The "media" key chooses a player over a card. Any runtime failure yields bare() so the
      // caller still has a notification to post.
      return spec.has("media") ? player() : card();
    } catch (RuntimeException e) {
      Log.w(TAG, "build", e);
      return bare();
    }
  }

  private Notification card() {
    String kind = spec.optString("kind");
    boolean paused = spec.optBoolean("paused", false);
    NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(icon(spec.optString("icon")))
      .setContentTitle(spec.optString("title", getString(R.string.app_name)))
      .setContentText(spec.optString("text", ""))
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setSilent(true)
      .setColor(color())
      .setCategory("gym".equals(kind) || "cardio".equals(kind)
        ? NotificationCompat.CATEGORY_WORKOUT : NotificationCompat.CATEGORY_PROGRESS)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setContentIntent(openIntent())
      .setDeleteIntent(dismissIntent())
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      .setRequestPromotedOngoing(true);

    String sub = spec.optString("sub", "");
    if (!sub.isEmpty()) b.setSubText(sub);
    String chip = spec.optString("chip", "");
    if (!chip.isEmpty()) b.setShortCriticalText(chip);

    // A paused moment shows no running clock.
    JSONObject clk = spec.optJSONObject("clock");
    // {"until": ms} counts down; otherwise the clock counts up from "base", defaulting to now.
    // Example: a base 60000 ms in the past shows 1:00.
    if (clk == null || paused) {
      b.setShowWhen(false);
    } else if (clk.has("until")) {
      // Count down to "until".
      b.setWhen(clk.optLong("until")).setShowWhen(true).setUsesChronometer(true)
       .setChronometerCountDown(true);
    } else {
      b.setWhen(clk.optLong("base", System.currentTimeMillis()))
       .setShowWhen(true).setUsesChronometer(true);
    }

    // "look" defaults to "app"; only "system" keeps the promoted, system-drawn notification with
    // progress.
    if ("system".equals(spec.optString("look", "app"))) {
      JSONObject progress = spec.optJSONObject("progress");
      if (progress != null) applyProgress(b, progress);
    } else {
      // App look: colorized custom card views instead of a promoted notification.
      int tint = color();
      // Overrides the promotion, sub text, clock and colour set above; the spec colour goes to the
      // card views as tint instead.
      b.setRequestPromotedOngoing(false)
       .setSubText(null)
       .setColorized(true).setColor(LaLiveCard.GROUND)
       .setShowWhen(false).setUsesChronometer(false)
       .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
       .setCustomContentView(LaLiveCard.small(this, spec, tint))
       .setCustomBigContentView(LaLiveCard.big(this, spec, tint));
    }

    JSONArray actions = spec.optJSONArray("actions");
    // Only indexes 0–2 are read. Example: [null, a, b, c] shows a and b, because the null entry
    // still uses a slot.
    if (actions != null) for (int i = 0; i < Math.min(3, actions.length()); i++) {
      JSONObject a = actions.optJSONObject(i);
      if (a == null) continue;
      b.addAction(new NotificationCompat.Action.Builder(
        androidx.core.graphics.drawable.IconCompat.createWithResource(this, icon(a.optString("icon"))),
        a.optString("label", a.optString("id")),
        buttonIntent(a.optString("id"))).build());
    }
    return b.build();
  }

  /** ProgressStyle with segments, points and tracker icon on API 36+;
   *  below that an ordinary determinate bar. */
  private void applyProgress(NotificationCompat.Builder b, JSONObject progress) {
    // Each segment counts at least 1. Example: lengths 3, 0, 5 give total 9, so max defaults to 9
    // and value is clamped to 0–9. With no segments max is 100.
    JSONArray segments = progress.optJSONArray("segments");
    int total = 0;
    if (segments != null) for (int i = 0; i < segments.length(); i++)
      total += Math.max(1, segments.optJSONObject(i).optInt("len", 1));
    int max = progress.optInt("max", total > 0 ? total : 100);
    int value = Math.max(0, Math.min(max, progress.optInt("value", 0)));

    // Below API 36, segments, points and the tracker are ignored.
    if (Build.VERSION.SDK_INT < 36) { b.setProgress(max, value, false); return; }
    ProgressStyle p = new ProgressStyle().setStyledByProgress(true).setProgress(value);
    int defaultColor = color();
    if (segments != null && segments.length() > 0) {
      for (int i = 0; i < segments.length(); i++) {
        JSONObject s = segments.optJSONObject(i);
        p.addProgressSegment(new ProgressStyle.Segment(Math.max(1, s.optInt("len", 1)))
          .setColor(parse(s.optString("color", ""), defaultColor)));
      }
    } else {
      // Without segments, one segment spans the whole range in the spec colour.
      p.addProgressSegment(new ProgressStyle.Segment(max).setColor(defaultColor));
    }
    JSONArray points = progress.optJSONArray("points");
    if (points != null) for (int i = 0; i < points.length(); i++) {
      JSONObject pt = points.optJSONObject(i);
      int at = pt.optInt("at", 0);
      // Points at the ends are dropped. Example with max 9: at 3 is kept, at 0 or 9 is skipped.
      if (at <= 0 || at >= max) continue;
      p.addProgressPoint(new ProgressStyle.Point(at)
        .setColor(parse(pt.optString("color", ""), defaultColor)));
    }
    String tracker = progress.optString("tracker", "");
    if (!tracker.isEmpty())
      p.setProgressTrackerIcon(androidx.core.graphics.drawable.IconCompat.createWithResource(
        this, icon(tracker)));
    b.setStyle(p);
  }

  // ---- media notification ---------------------------------------------

  private Notification player() {
    JSONObject info = spec.optJSONObject("media");
    // Defaults to playing when "media" is absent or not an object.
    boolean playing = info == null || info.optBoolean("playing", true);
    // The session must exist before metadata, playback state and its token are set.
    ensureMedia();

    long len = info != null ? info.optLong("duration", 0) : 0;
    long pos = info != null ? info.optLong("position", 0) : 0;
    MediaMetadata.Builder mb = new MediaMetadata.Builder()
      .putString(MediaMetadata.METADATA_KEY_TITLE, spec.optString("title", ""))
      .putString(MediaMetadata.METADATA_KEY_ARTIST, spec.optString("text", ""))
      .putString(MediaMetadata.METADATA_KEY_ALBUM,
        info != null ? info.optString("album", getString(R.string.app_name)) : "")
      .putBitmap(MediaMetadata.METADATA_KEY_ART, artwork());
    // Duration only when it is known.
    if (len > 0) mb.putLong(MediaMetadata.METADATA_KEY_DURATION, len);
    media.setMetadata(mb.build());

    PlaybackState.Builder ps = new PlaybackState.Builder()
      .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
        | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP)
      .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
        Math.max(0, pos), playing ? 1f : 0f, SystemClock.elapsedRealtime());
    JSONArray actions = spec.optJSONArray("actions");
    List<JSONObject> custom = new ArrayList<>();
    if (actions != null) for (int i = 0; i < actions.length(); i++) {
      JSONObject a = actions.optJSONObject(i);
      if (a == null) continue;
      String id = a.optString("id");
      // play and pause are skipped because the first action already toggles them.
      if ("play".equals(id) || "pause".equals(id)) continue;
      custom.add(a);
      // The custom action id is the button id; onCustomAction hands it straight to button().
      ps.addCustomAction(new PlaybackState.CustomAction.Builder(id,
        a.optString("label", id), icon(a.optString("icon"))).build());
    }
    media.setPlaybackState(ps.build());

    Notification.Builder b = new Notification.Builder(this, CHANNEL)
      .setSmallIcon(icon(spec.optString("icon")))
      .setContentTitle(spec.optString("title", ""))
      .setContentText(spec.optString("text", ""))
      .setLargeIcon(artwork())
      .setOngoing(playing)
      .setOnlyAlertOnce(true)
      .setColor(color())
      .setCategory(Notification.CATEGORY_TRANSPORT)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setContentIntent(openIntent())
      .setDeleteIntent(dismissIntent());
    String sub = spec.optString("sub", "");
    if (!sub.isEmpty()) b.setSubText(sub);
    if (Build.VERSION.SDK_INT >= 31)
      b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);

    b.addAction(new Notification.Action.Builder(
      Icon.createWithResource(this, icon(playing ? "pause" : "play")),
      label(playing ? "pause" : "play"),
      buttonIntent(playing ? "pause" : "play")).build());
    // Counts the actions added: the toggle plus at most two custom ones. Example: four custom
    // actions show the toggle and the first two.
    int compact = 1;
    for (JSONObject a : custom) {
      if (compact >= 3) break;
      b.addAction(new Notification.Action.Builder(
        Icon.createWithResource(this, icon(a.optString("icon"))),
        a.optString("label", a.optString("id")),
        buttonIntent(a.optString("id"))).build());
      compact++;
    }
    // The compact view shows the toggle, plus the first custom action when there is one.
    int[] compactActions = compact >= 2 ? new int[] { 0, 1 } : new int[] { 0 };
    b.setStyle(new Notification.MediaStyle()
      .setMediaSession(media.getSessionToken())
      .setShowActionsInCompactView(compactActions));
    return b.build();
  }

  private String label(String id) {
    // Looks up the matching action's label first, then the labels map, then the id itself.
    // Example: no "pause" action and labels {"pause":"Hold"} give "Hold".
    JSONArray a = spec.optJSONArray("actions");
    if (a != null) for (int i = 0; i < a.length(); i++) {
      JSONObject o = a.optJSONObject(i);
      if (o != null && id.equals(o.optString("id")) && o.has("label")) return o.optString("label");
    }
    JSONObject lb = spec.optJSONObject("labels");
    return lb != null ? lb.optString(id, id) : id;
  }

  private void ensureMedia() {
    // One session per moment; take() releases it on a change of moment, and stopNow releases it on
    // stop.
    if (media != null) return;
    media = new MediaSession(this, "RalnoNixLive");
    media.setCallback(new MediaSession.Callback() {
      // Transport controls are handled as notification button presses.
      @Override public void onPlay()  { button("play"); }
      @Override public void onPause() { button("pause"); }
      @Override public void onStop()  { button("stop"); }
      @Override public void onCustomAction(String action, Bundle extras) { button(action); }
    }, MAIN);
    media.setActive(true);
  }

  private void releaseMedia() {
    if (media == null) return;
    try { media.setActive(false); media.release(); } catch (RuntimeException ignored) {}
    // Cleared even if release throws, so the next ensureMedia makes a fresh session.
    media = null;
  }

  /** Generated artwork: dark backdrop, a radial glow in the spec colour and
   *  the app icon in the middle; cached per colour. */
  private android.graphics.Bitmap artwork() {
    int color = color();
    // Redraws only when the colour changes; one build uses the bitmap for both the metadata and
    // the large icon.
    if (art != null && artColor == color) return art;
    int size = 512;
    android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(size, size,
      android.graphics.Bitmap.Config.ARGB_8888);
    android.graphics.Canvas c = new android.graphics.Canvas(bmp);
    c.drawColor(android.graphics.Color.rgb(15, 17, 20));
    android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
    // Glow centred low, at 82% of the height, with alpha 110 of 255 in the spec colour.
    p.setShader(new android.graphics.RadialGradient(size * 0.5f, size * 0.82f, size * 0.75f,
      android.graphics.Color.argb(110, android.graphics.Color.red(color),
        android.graphics.Color.green(color), android.graphics.Color.blue(color)),
      android.graphics.Color.TRANSPARENT, android.graphics.Shader.TileMode.CLAMP));
    c.drawRect(0, 0, size, size, p);
    try (java.io.InputStream in = getAssets().open("public/assets/icons/app/app_icon_white.png")) {
      android.graphics.Bitmap logo = android.graphics.BitmapFactory.decodeStream(in);
      if (logo != null) {
        // The logo covers 56% of the side, centred: 512 × 0.56 gives 286, placed at (512 − 286) /
        // 2 = 113.
        int side = (int) (size * 0.56);
        int at = (size - side) / 2;
        c.drawBitmap(logo, null, new android.graphics.Rect(at, at, at + side, at + side),
          new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG));
      }
    } catch (Exception e) { Log.w(TAG, "artwork", e); }
    art = bmp;
    artColor = color;
    return bmp;
  }

  // ---- scheduled steps -------------------------------------------------

  /** Schedules each step at its "at" time: a patch merged into the spec and
   *  an optional vibration. Steps more than a second overdue are skipped. */
  private void planLater(JSONArray when) {
    // A new plan replaces every earlier step; times are wall-clock milliseconds.
    cancelLater();
    if (when == null) return;
    long now = System.currentTimeMillis();
    for (int i = 0; i < when.length(); i++) {
      JSONObject step = when.optJSONObject(i);
      if (step == null) continue;
      // A missing "at" means now. Example: at = now − 500 runs at once; at = now − 1500 is
      // skipped.
      long due = step.optLong("at", now);
      long delay = due - now;
      if (delay < -1000) continue;
      // The array holder lets the lambda refer to itself, so it can remove itself from later when
      // it runs.
      Runnable[] self = new Runnable[] { null };
      self[0] = () -> {
        later.remove(self[0]);
        // spec is read at run time, so the patch lands in whatever spec is current, even one set
        // by a later update.
        JSONObject s = spec;
        if (s == null || ending) return;
        JSONObject patch = step.optJSONObject("patch");
        if (patch != null) {
          Iterator<String> keys = patch.keys();
          while (keys.hasNext()) {
            String k = keys.next();
            // Patch keys overwrite top-level keys; nested objects are replaced whole, not merged.
            try { s.put(k, patch.opt(k)); } catch (JSONException ignored) {}
          }
          // A patch does not bring back a swiped notification, but widgets always refresh.
          if (!dismissed) notifyNow(build());
          widgets(true);
        }
        JSONArray vib = step.optJSONArray("vibrate");
        if (vib != null) vibrate(vib);
      };
      later.add(self[0]);
      MAIN.postDelayed(self[0], Math.max(0, delay));
    }
  }

  private void cancelLater() {
    for (Runnable r : later) MAIN.removeCallbacks(r);
    later.clear();
  }

  /** Plays the pattern as a waveform that starts without delay. */
  private void vibrate(JSONArray pattern) {
    try {
      // A leading 0 makes the buzz start at once, and entries alternate on and off. Example:
      // [200,100,200] becomes [0,200,100,200]: buzz 200, pause 100, buzz 200. Non-numeric entries
      // become 100, and −1 means no repeat.
      long[] parts = new long[pattern.length() + 1];
      parts[0] = 0;
      for (int i = 0; i < pattern.length(); i++) parts[i + 1] = pattern.optLong(i, 100);
      android.os.Vibrator vibrator = null;
      if (Build.VERSION.SDK_INT >= 31) {
        android.os.VibratorManager vm = (android.os.VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
        if (vm != null) vibrator = vm.getDefaultVibrator();
      } else {
        vibrator = (android.os.Vibrator) getSystemService(VIBRATOR_SERVICE);
      }
      if (vibrator != null && vibrator.hasVibrator())
        vibrator.vibrate(VibrationEffect.createWaveform(parts, -1));
    } catch (RuntimeException e) { Log.w(TAG, "vibrate", e); }
  }

  // ---- heartbeat and wake ----------------------------------------------

  /** Emits a tick every second while a moment runs and is not paused. */
  private final Runnable heartbeat = new Runnable() {
    @Override public void run() {
      JSONObject s = spec;
      // The loop ends itself by not re-posting once the spec is cleared or ending.
      if (s == null || ending) return;
      Listener l = listener;
      // A paused moment sends no tick but keeps rescheduling, so ticks resume on unpause.
      if (l != null && !s.optBoolean("paused", false)) {
        JSONObject o = new JSONObject();
        try { o.put("token", token); o.put("now", System.currentTimeMillis()); }
        catch (JSONException ignored) {}
        l.emit("tick", o);
      }
      MAIN.postDelayed(this, 1000);
    }
  };

  private void startHeartbeat() {
    // Removing first ensures only one heartbeat is pending.
    MAIN.removeCallbacks(heartbeat);
    MAIN.postDelayed(heartbeat, 1000);
  }

  private void stopHeartbeat() { MAIN.removeCallbacks(heartbeat); }

  /** Partial wake lock, held for at most WAKE_MAX. */
  private void holdWake(boolean want) {
    if (want) {
      if (wake == null) {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm == null) return;
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RalnoNix:live");
        // Not reference counted: one release drops the lock however often it was acquired.
        wake.setReferenceCounted(false);
      }
      // Acquired only when not held, so a later take() does not extend the timeout from the first
      // acquire.
      if (!wake.isHeld()) wake.acquire(WAKE_MAX);
    } else {
      releaseWake();
    }
  }

  private void releaseWake() {
    // The lock object is kept and reused by the next holdWake(true).
    if (wake != null && wake.isHeld()) {
      try { wake.release(); } catch (RuntimeException ignored) {}
    }
  }

  // ---- GPS out ---------------------------------------------------------

  @Override public void onFix(JSONObject fix) {
    Listener l = listener;
    if (l == null) return;
    // The fix object itself gets the token added before it is passed on.
    try { fix.put("token", token); } catch (JSONException ignored) {}
    l.emit("fix", fix);
  }

  /**
   * Receives both the GPS states and the "denied" from startAsForeground.
   */
  @Override public void onGpsState(String state) {
    Listener l = listener;
    if (l == null) return;
    JSONObject o = new JSONObject();
    try { o.put("token", token); o.put("state", state); } catch (JSONException ignored) {}
    l.emit("gps", o);
  }

  /**
   * Not bindable; all contact goes through the static methods and start intents.
   */
  @Override public IBinder onBind(Intent intent) { return null; }
}
