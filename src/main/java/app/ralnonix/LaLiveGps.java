package app.ralnonix;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The GPS for the live card. It reads location fixes itself, keeps them in memory and in a
 * JSONL file in app storage, and hands each one to the sink as it arrives. The file lets a
 * caller catch up on every fix after a given sequence number, even after the memory is gone.
 */
final class LaLiveGps implements LocationListener {

  /** Receives each fix and every change in GPS state. */
  interface Sink {
    void onFix(JSONObject fix);

    void onGpsState(String state);
  }

  private static final String TAG = "LaLiveGps";

  // One fix a second at most.
  private static final long PERIOD_MS = 1000;
  // Fixes kept in memory; older ones are dropped first.
  private static final int MAX_MEMORY = 30_000;

  private final Context app;
  private final Sink sink;
  private final List<JSONObject> fixes = new ArrayList<>();

  private LocationManager lm;
  private boolean on = false;
  private long seq = 0;
  private String session = "";
  private Writer out;

  LaLiveGps(Context context, Sink sink) {
    this.app = context.getApplicationContext();
    this.sink = sink;
  }

  static boolean permitted(Context context) {
    return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED ||
      context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED;
  }

  /** Starts location updates, reporting to the sink when that is not possible. */
  void start() {
    // Calling start() twice is a no-op while updates are running.
    if (on) return;
    if (!permitted(app)) {
      sink.onGpsState("denied");
      return;
    }
    lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    if (lm == null) {
      sink.onGpsState("none");
      return;
    }
    try {
      // The raw chip if there is one, the fused blend if the platform has it, the cell towers
      // as a last resort: a card with a position, however coarse, beats one without.
      String provider = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        ? LocationManager.GPS_PROVIDER
        : Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            lm.isProviderEnabled(LocationManager.FUSED_PROVIDER)
          ? LocationManager.FUSED_PROVIDER
          : LocationManager.NETWORK_PROVIDER;
      // The chosen provider may still be disabled (the network fallback is never checked); updates
      // are requested anyway and onProviderEnabled reports "searching" when it comes on.
      if (!lm.isProviderEnabled(provider)) sink.onGpsState("off");
      lm.requestLocationUpdates(provider, PERIOD_MS, 0, this, Looper.getMainLooper());
      // on is set only after the request succeeds, so a failed start can be retried and stop()
      // will not call removeUpdates needlessly.
      on = true;
    } catch (SecurityException se) {
      sink.onGpsState("denied");
    } catch (RuntimeException re) {
      // A provider vanishing under us is not a reason to kill the live chip.
      Log.w(TAG, "start", re);
      sink.onGpsState("none");
    }
  }

  void stop() {
    if (lm != null && on) {
      try {
        lm.removeUpdates(this);
      } catch (RuntimeException ignored) {}
    }
    on = false;
    closeOut();
  }

  /** Stops and wipes the stored track and its session. */
  void forget() {
    stop();
    fixes.clear();
    seq = 0;
    session = "";
    // Both files are removed so the next session() call sees no stored ride and starts fresh.
    file().delete();
    meta().delete();
  }

  boolean running() {
    return on;
  }

  long lastSeq() {
    return seq;
  }

  /** Every fix after the given sequence number, reloaded from the file if memory is empty. */
  List<JSONObject> after(long after) {
    // Memory is reloaded only when empty; a file reload replaces the list, so fixes added since
    // are not duplicated.
    if (fixes.isEmpty()) loadFile();
    List<JSONObject> out = new ArrayList<>();
    for (JSONObject f : fixes) {
      if (f.optLong("seq") > after) out.add(f);
    }
    return out;
  }

  // ---- the provider ----

  @Override
  public void onLocationChanged(Location loc) {
    JSONObject fix = new JSONObject();
    try {
      // Sequence numbers start at 1 after a reset, so after(0) returns every fix; seq only grows
      // until forget() or a new session.
      fix.put("seq", ++seq);
      fix.put("t", loc.getTime());
      fix.put("lat", loc.getLatitude());
      fix.put("lon", loc.getLongitude());
      // Unknown accuracy counts as 50 m.
      fix.put("acc", loc.hasAccuracy() ? loc.getAccuracy() : 50.0);
      if (loc.hasAltitude()) fix.put("alt", loc.getAltitude());
      if (loc.hasSpeed()) fix.put("spd", loc.getSpeed());
    } catch (JSONException e) {
      return;
    }
    fixes.add(fix);
    // Memory holds at most MAX_MEMORY fixes; at 30,001 the oldest is dropped, so after() from
    // memory can miss early fixes until memory is empty and the file is read again.
    if (fixes.size() > MAX_MEMORY) fixes.remove(0);
    append(fix);
    sink.onFix(fix);
  }

  @Override
  public void onProviderDisabled(String provider) {
    sink.onGpsState("off");
  }

  @Override
  public void onProviderEnabled(String provider) {
    sink.onGpsState("searching");
  }

  // ---- the file ----

  private File file() {
    return new File(app.getFilesDir(), "la-live/track.jsonl");
  }

  private File meta() {
    return new File(app.getFilesDir(), "la-live/track.session");
  }

  private void append(JSONObject fix) {
    try {
      // The writer is opened lazily in append mode and kept open; an I/O error closes it so the
      // next fix retries a fresh open.
      if (out == null) {
        File f = file();
        f.getParentFile().mkdirs();
        out = new FileWriter(f, true);
      }
      out.write(fix.toString());
      out.write('\n');
      // Flushing every line means a crash loses at most the line being written, which loadFile
      // skips.
      out.flush();
    } catch (IOException e) {
      Log.w(TAG, "append", e);
      closeOut();
    }
  }

  private void closeOut() {
    if (out == null) return;
    try {
      out.close();
    } catch (IOException ignored) {}
    out = null;
  }

  private void loadFile() {

    fixes.clear();
    File f = file();
    if (!f.isFile()) return;
    try (BufferedReader r = new BufferedReader(new FileReader(f))) {
      String line;
      while ((line = r.readLine()) != null) {
        if (line.isEmpty()) continue;
        try {
          JSONObject fix = new JSONObject(line);
          fixes.add(fix);
          // seq is raised to the highest stored number, so new fixes continue after the reloaded
          // ones instead of repeating numbers.
          seq = Math.max(seq, fix.optLong("seq"));
        } catch (JSONException ignored) {
          // A torn last line is what a crash looks like; the rest are still good.
        }
      }
    } catch (IOException e) {
      Log.w(TAG, "load", e);
    }
    while (fixes.size() > MAX_MEMORY) fixes.remove(0);
  }

  /** Switches to the given ride; a ride other than the one on disk starts the file over. */
  void session(String s) {
    // A null session is treated as the empty string, so null and "" name the same ride.
    s = s == null ? "" : s;
    if (s.equals(session)) return;
    // The session on disk decides whether the track file belongs to this ride; comparing with it,
    // not just the field, keeps a restarted process from wiping its own ride.
    String was = readText(meta());
    session = s;
    if (!s.equals(was)) {
      fixes.clear();
      seq = 0;
      // The writer of the old ride is closed first, so the new ride's fixes reach the new file.
      closeOut();
      file().delete();
      writeText(meta(), s);
    } else {
      // Same ride: reload it from the file.
      loadFile();
    }
  }

  private static String readText(File f) {
    if (!f.isFile()) return "";
    try (BufferedReader r = new BufferedReader(new FileReader(f))) {
      String l = r.readLine();
      return l == null ? "" : l.trim();
    } catch (IOException e) {
      return "";
    }
  }

  private static void writeText(File f, String s) {
    f.getParentFile().mkdirs();
    try (Writer w = new FileWriter(f, false)) {
      w.write(s);
    } catch (IOException e) {
      Log.w(TAG, "meta", e);
    }
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
    // Deprecated; nothing to do.
  }
}
