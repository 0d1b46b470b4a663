/*
 * Downloads a newer build of this same app, verifies it and stages it in the cache, then lets the
 * web layer install it now or schedule a silent install. download() checks the entry, the version
 * and the network on the calling thread, then streams to a .part file on a worker thread while
 * hashing. It renames the file, checks the archive's package, version and signer, and records
 * code, name and file in private preferences. readyFile() reads that record back and gates info(),
 * arm() and install(). load() drops stale staging once the installed version has caught up, and
 * each resume cancels any scheduled job.
 */
package app.ralnonix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

/**
 * Selbst-Update: Die App holt das Paket, prueft es und uebergibt es dem
 * eingebauten Installer.
 *
 * Still ("silent") geht das nur ab Android 12 und mit der Erlaubnis, Apps
 * zu installieren. Dazu kommen Hilfen fuer Einstellungsseiten und
 * Standortrechte.
 */
@CapacitorPlugin(name = "LaUpdate")
public class LaUpdatePlugin extends Plugin {

    /**
     * Preferences file holding the keys code, name, file and error; the static helpers let other
     * classes in the package read the same staged state through prefs().
     */
    static final String PREFS = "la-update";
    /**
     * Cache subdirectory where downloads are written; clear() empties it.
     */
    static final String DIR = "la-update";
    /**
     * Used for both the connect and the read timeout in open(), so a read that stalls for 30 s
     * throws instead of blocking a worker thread.
     */
    private static final int TIMEOUT_MS = 30_000;
    /**
     * 400 × 1024 × 1024 = 419,430,400 bytes; download() aborts as soon as the running total passes
     * this.
     */
    private static final long MAX_BYTES = 400L * 1024 * 1024; // Sicherheitsgurt

    /**
     * Every read and write of the staged-update state goes through this MODE_PRIVATE store.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Version code of the running app, or 0 if the lookup fails, in which case any announced code
     * above 0 counts as newer.
     */
    static long installedCode(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException ignored) {
            return 0;
        }
    }

    /**
     * Requires both API 31 or later and the user's install-unknown-apps permission for this app;
     * arm() refuses when this is false.
     */
    static boolean silentPossible(Context context) {
        return Build.VERSION.SDK_INT >= 31 && context.getPackageManager().canRequestPackageInstalls();
    }

    /** Ein bereitgelegtes Paket, das hoeher liegt als die installierte Version. */
    static File readyFile(Context context) {
        SharedPreferences p = prefs(context);
        long code = p.getLong("code", 0);
        String path = p.getString("file", null);
        // Needs a stored code strictly above the installed one plus a path: stored 42 with
        // installed 42 yields null once the update has landed, and so does a path whose file is
        // gone.
        if (code > installedCode(context) && path != null) {
            File f = new File(path);
            if (f.isFile()) return f;
        }
        return null;
    }

    /**
     * Removes every preference key, including error, then deletes each entry listed directly in
     * the cache subdirectory; listFiles() returns null when the directory does not exist, hence
     * the guard.
     */
    static void clear(Context context) {
        prefs(context).edit().clear().apply();
        File dir = new File(context.getCacheDir(), DIR);
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) f.delete();
    }

    @Override
    public void load() {
        // Nach einem Update nicht hinterlassen, was veraltet ist.
        Context c = getContext();
        // Code 0 means nothing is staged; cleanup runs only when the staged code is at or below
        // the installed one, e.g. staged 42 after 42 was installed.
        long code = prefs(c).getLong("code", 0);
        if (code != 0 && code <= installedCode(c)) clear(c);
    }

    @Override
    protected void handleOnResume() {
        // Each return to the foreground cancels whatever arm() scheduled, so arm() must be called
        // again to re-schedule.
        LaUpdateJob.cancel(getContext());
    }

    /**
     * On API 30+ this asks getInstallSourceInfo, below that the older getInstallerPackageName; any
     * exception gives null, which info() passes on as the installer value.
     */
    private static String installer(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 30)
                return context.getPackageManager()
                        .getInstallSourceInfo(context.getPackageName())
                        .getInstallingPackageName();
            return context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (Exception e) {
            return null;
        }
    }

    /** Teurer Empfang — mobile Daten. WLAN zaehlt meist als nicht. */
    private static boolean metered(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // No ConnectivityManager counts as unmetered, unlike the exception path below.
            return cm != null && cm.isActiveNetworkMetered();
        } catch (RuntimeException e) {
            // Im Zweifel lieber nicht still saugen als teures Netz zu treffen.
            return true;
        }
    }

    @PluginMethod
    public void info(PluginCall call) {
        try {
            infoInner(call);
        } catch (RuntimeException e) {
            // Lieber ein klarer Fehler als ein stummer Absturz ohne Bericht.
            call.reject("Update info unavailable.", e);
        }
    }

    /**
     * versionName falls back to "" when the lookup fails; ready and readyName are added only when
     * readyFile() finds a valid staged package, so the web side can test for their presence.
     */
    private void infoInner(PluginCall call) {
        Context c = getContext();
        JSObject out = new JSObject();
        out.put("versionCode", installedCode(c));
        try {
            out.put("versionName", c.getPackageManager()
                    .getPackageInfo(c.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException ignored) {
            out.put("versionName", "");
        }
        out.put("sdk", Build.VERSION.SDK_INT);
        out.put("canInstall", c.getPackageManager().canRequestPackageInstalls());
        out.put("silent", silentPossible(c));
        out.put("metered", metered(c));
        out.put("installer", installer(c));
        SharedPreferences p = prefs(c);
        if (readyFile(c) != null) {
            out.put("ready", p.getLong("code", 0));
            out.put("readyName", p.getString("name", ""));
        }
        // Carries the message stored by the last failed download or install; a successful download
        // or clear() removes it.
        out.put("lastError", p.getString("error", null));
        call.resolve(out);
    }

    /**
     * Shared by fetch() and download(); HttpURLConnection does not follow a redirect that switches
     * protocol, so such a redirect reaches the caller as a non-200 status.
     */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(TIMEOUT_MS);
        c.setReadTimeout(TIMEOUT_MS);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("Cache-Control", "no-cache");
        return c;
    }

    /** Kleine Antworten (bis 256 KiB) ueber https als Text holen. */
    @PluginMethod
    public void fetch(PluginCall call) {
        // A missing url becomes "" and fails the https prefix test, so nothing starts a thread for
        // a bad address.
        final String url = call.getString("url", "");
        if (url == null || !url.startsWith("https://")) {
            call.reject("Only https addresses.");
            return;
        }
        // Network work cannot run on the main thread; the call is resolved or rejected from this
        // worker.
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                c = open(url);
                int code = c.getResponseCode();
                // Any other status, including a 304 or an unfollowed 3xx, rejects with "HTTP" and
                // the code.
                if (code != 200) {
                    call.reject("HTTP " + code);
                    return;
                }
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    byte[] b = new byte[16384];
                    int n;
                    while ((n = in.read(b)) > 0) {
                        buf.write(b, 0, n);
                        // The check runs after each write, so a body of exactly 262,144 bytes
                        // passes and one more byte throws; that IOException reaches the caller as
                        // "offline", like timeouts.
                        if (buf.size() > 256 * 1024) throw new IOException("too large");
                    }
                }
                JSObject out = new JSObject();
                out.put("text", buf.toString(StandardCharsets.UTF_8.name()));
                call.resolve(out);
            } catch (IOException e) {
                call.reject("offline", e);
            } finally {
                if (c != null) c.disconnect();
            }
        }, "la-update-fetch").start();
    }

    /**
     * Laedt das Paket und legt es bereit. Prueft Groesse, Hash und Signatur,
     * bevor es je ein Installer zu sehen bekommt.
     * options.manual — nur dann darf auch ueber ein getaktetes Netz geladen
     * werden; sonst wird dort mit "metered" abgelehnt.
     */
    @PluginMethod
    public void download(PluginCall call) {
        Context context = getContext();
        final String url = call.getString("url", "");
        final String sha256 = call.getString("sha256", "");
        // versionCode is read with optLong from the raw data and defaults to 0, which is never
        // above the installed code and is rejected below.
        final long code = call.getData().optLong("versionCode", 0);
        final String name = call.getString("name", "");
        boolean manual = Boolean.TRUE.equals(call.getBoolean("manual", false));

        // The hash must be exactly 64 lowercase hex digits, because hex() emits lowercase and the
        // later comparison is exact.
        if (url == null || !url.startsWith("https://") || sha256 == null
                || !sha256.matches("[0-9a-f]{64}")) {
            call.reject("Bad update entry.");
            return;
        }
        if (code <= installedCode(context)) {
            call.reject("Not newer than the installed version.");
            return;
        }
        // The same code already staged and still valid resolves at once without a new download; a
        // different code falls through and replaces it.
        if (readyFile(context) != null && prefs(context).getLong("code", 0) == code) {
            JSObject out = new JSObject();
            out.put("ready", code);
            call.resolve(out);
            return;
        }
        // Only a manual call may use a metered network; the bare reason "metered" lets the web
        // side tell this case apart.
        if (!manual && metered(context)) {
            call.reject("metered");
            return;
        }

        new Thread(() -> {
            File dir = new File(context.getCacheDir(), DIR);
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            // Runs before writing, so the previous package and its record, including any error,
            // are gone, and readyFile() returns null until this download succeeds.
            clear(context);
            // For code 42 the data goes to 42.apk.part and becomes 42.apk only after the checksum
            // matches.
            File part = new File(dir, code + ".apk.part");
            File file = new File(dir, code + ".apk");
            HttpURLConnection c = null;
            try {
                c = open(url);
                if (c.getResponseCode() != 200) {
                    throw new IOException("HTTP " + c.getResponseCode());
                }
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long total = 0;
                try (InputStream in = c.getInputStream();
                     OutputStream out = new FileOutputStream(part)) {
                    byte[] b = new byte[256 * 1024];
                    int n;
                    // The total is checked before hashing and writing, so the chunk that crosses
                    // the limit is neither written nor hashed.
                    while ((n = in.read(b)) > 0) {
                        total += n;
                        if (total > MAX_BYTES) throw new IOException("too large");
                        digest.update(b, 0, n);
                        out.write(b, 0, n);
                    }
                }
                // ! Vor der Signatur kommt der Hash.
                if (!hex(digest.digest()).equals(sha256))
                    throw new IOException("The download is damaged (checksum).");
                // renameTo() reports failure by returning false, not by throwing, hence the
                // explicit check.
                if (!part.renameTo(file)) throw new IOException("Could not keep the download.");

                // ! Das Paket gehoert uns und ist signiert wie wir.
                String why = check(context, file, code);
                // check() returns null on success or a reason, which becomes the exception message
                // and so the stored error.
                if (why != null) throw new IOException(why);

                // Written only after every check has passed; apply() updates the in-memory values
                // at once, so readyFile() sees the new package immediately.
                prefs(context).edit()
                        .putLong("code", code)
                        .putString("name", name)
                        .putString("file", file.getPath())
                        .remove("error")
                        .apply();
                JSObject out = new JSObject();
                out.put("ready", code);
                call.resolve(out);
            } catch (IOException | NoSuchAlgorithmException e) {
                //noinspection ResultOfMethodCallIgnored
                part.delete();
                //noinspection ResultOfMethodCallIgnored
                file.delete();
                // Both file names are deleted whatever step failed, and the message is kept under
                // error for info(); a missing SHA-256 algorithm lands here too.
                prefs(context).edit().putString("error", e.getMessage()).apply();
                call.reject(e.getMessage() == null ? "Download failed." : e.getMessage());
            } finally {
                if (c != null) c.disconnect();
            }
        }, "la-update-download").start();
    }

    /**
     * Echt als unsere App?
     * <p>
     * Gleicher Paketname, gleiche Version — und, wo beide Seiten
     * Signaturdaten liefern, gleicher Schluessel.
     * Gibt den Grund der Ablehnung zurueck, oder null.
     */
    static String check(Context context, File file, long code) {
        PackageManager pm = context.getPackageManager();
        // Parses the archive's manifest with signing certificates requested; null means the file
        // is not a readable package.
        PackageInfo info = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (info == null) return "The download is not an app.";
        if (!context.getPackageName().equals(info.packageName)) return "The download is another app.";
        // The archive's version code must equal the announced one exactly, so a higher announced
        // number cannot carry another build.
        if (info.getLongVersionCode() != code) return "The download is a different version than announced.";
        try {
            PackageInfo mine = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            // Compares the sets of certificate digests, so order and duplicates do not matter.
            if (info.signingInfo != null && mine.signingInfo != null) {
                if (!digests(info.signingInfo.getApkContentsSigners())
                        .equals(digests(mine.signingInfo.getApkContentsSigners())))
                    return "The download is signed by another key.";
            }
            // Ohne signingInfo bleibt der Schluessel hier ungeprueft.
            return null;
        } catch (PackageManager.NameNotFoundException e) {
            // Reached only if this app's own package lookup fails.
            return "This app is not installed.";
        }
    }

    /**
     * One SHA-256 hex digest per signer certificate; null signers give an empty set.
     */
    private static Set<String> digests(Signature[] signers) {
        Set<String> out = new HashSet<>();
        if (signers == null) return out;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (Signature s : signers) out.add(hex(md.digest(s.toByteArray())));
        } catch (NoSuchAlgorithmException ignored) { }
        return out;
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // %02x on a byte prints its unsigned value, so -85 becomes "ab", and a 32-byte digest
        // gives 64 characters.
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** Stilles Installieren einplanen — standardmaessig in 10 Minuten, mindestens 1. */
    @PluginMethod
    public void arm(PluginCall call) {
        Context context = getContext();
        if (readyFile(context) == null || !silentPossible(context)) {
            call.reject("Nothing to install silently.");
            return;
        }
        // The default is 10; 0 or a negative value is raised to 1, while 30 stays 30.
        int minutes = Math.max(1, call.getInt("minutes", 10));
        LaUpdateJob.schedule(context, minutes);
        call.resolve();
    }

    @PluginMethod
    public void disarm(PluginCall call) {
        // Always resolves, whether or not a job was scheduled.
        LaUpdateJob.cancel(getContext());
        call.resolve();
    }

    /** Installieren, was bereitliegt. */
    @PluginMethod
    public void install(PluginCall call) {
        Context context = getContext();
        // Checked on the calling thread before the worker starts; a failure in commit() is stored
        // under error, just like a failed download.
        if (readyFile(context) == null) {
            call.reject("No update is waiting.");
            return;
        }
        new Thread(() -> {
            try {
                LaUpdateInstall.commit(context, true);
                call.resolve();
            } catch (IOException e) {
                prefs(context).edit().putString("error", e.getMessage()).apply();
                call.reject(e.getMessage() == null ? "Install failed." : e.getMessage());
            }
        }, "la-update-install").start();
    }

    /**
     * Die Erlaubnis-Seite dieser einen App aufmachen.
     * <p>
     * Android verlangt sie fuer das Installieren von Paketen.
     * Geht die Seite nicht auf, wird der Aufruf abgelehnt.
     */
    @PluginMethod
    public void allow(PluginCall call) {
        Intent intent = new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getContext().getPackageName()));
        // Starting an activity with FLAG_ACTIVITY_NEW_TASK lets the page open as its own task; any
        // exception, including no activity to handle the intent, rejects the call.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("The settings page could not be opened.", e);
        }
    }

    /** Dürfen wir sehen, wo du bist? Grob oder genau genuegt. */
    @PluginMethod
    public void location(PluginCall call) {
        Context context = getContext();
        JSObject out = new JSObject();
        // Only reports the current grant, true if either fine or coarse location is held; it never
        // requests a permission.
        out.put("allowed",
                context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED);
        call.resolve(out);
    }

    /**
     * Die Berechtigungs-Seite dieser App aufmachen.
     * <p>
     * Wird eine Berechtigung einmal verweigert, bietet Android keinen Dialog
     * mehr an. Dann bleibt die Seite, wo der Haken sitzt.
     * Geht sie nicht auf, wird der Aufruf abgelehnt.
     */
    @PluginMethod
    public void settings(PluginCall call) {
        Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName()));
        // Opens this app's details page in its own task; any failure to start it rejects the call.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("The settings page could not be opened.", e);
        }
    }
}
