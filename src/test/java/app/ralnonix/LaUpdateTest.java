/*
 * Robolectric tests that drive the LaUpdate plugin through Page, which posts each call as the web
 * page would and returns its {success, data} or {success, error} answer. One https test server is
 * shared by the whole class. serve() puts package bytes on that server and registers, in the
 * shadow package manager, what the kept download parses to, so each download check can be steered.
 * setUp starts every test on wifi with installs not allowed. The install and job tests feed the
 * system's commit results back through the PendingIntent the app registered.
 */
package app.ralnonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.io.File;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Conscrypt, which Robolectric installs, breaks the JVM's TLS that the https test server uses. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LaUpdateTest {

  /**
   * Shared by all tests; it is opened once in serve() and closed in stop(), so tests that put
   * files on it must not rely on another test's files.
   */
  private static Https https;
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * A new Page in each setUp gives every test a fresh activity, and the LaLiveService statics are
   * cleared first.
   */
  private Page page;

  @BeforeClass
  public static void serve() throws Exception {
    https = new Https();
  }

  @AfterClass
  public static void stop() {
    https.close();
  }

  @Before
  public void setUp() {
    // Every test begins unable to request package installs, so canInstall is false and arm is
    // refused until a test allows installs.
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    // Wifi counts as unmetered; onAMeteredNetwork... switches to TYPE_MOBILE with network(), which
    // replaces the active network info.
    network(ConnectivityManager.TYPE_WIFI);
    page = new Page();
  }

  private void network(int type) {
    shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
      ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
  }

  /**
   * The options are JSON text and may use unquoted keys and single quotes, which org.json accepts.
   */
  private JSONObject call(String method, String options) throws Exception {
    return page.call("LaUpdate", method, options);
  }

  /**
   * Throws a JSONException if the info call failed, because a failed answer has no data object.
   */
  private JSONObject info() throws Exception {
    return call("info", "{}").getJSONObject("data");
  }

  /**
   * The SigningInfo holds one signature built from the hex text; it is compared with the installed
   * package's signingInfo in the signer checks.
   */
  private static SigningInfo signedBy(String hex) {
    SigningInfo s = Shadow.newInstanceOf(SigningInfo.class);
    shadowOf(s).setSignatures(new Signature[] { new Signature(hex) });
    return s;
  }

  /**
   * Serves a package under /app.apk. Robolectric cannot read a package's signing data, so the
   * test stands in for the system's package parser for the file the download keeps.
   */
  private String serve(String pkg, long code, SigningInfo signer) throws Exception {
    // These bytes only need a known hash; what the plugin learns about the package comes from the
    // archive info registered below.
    byte[] bytes = ("package " + pkg + " " + code).getBytes();
    https.files.put("/app.apk", bytes);
    PackageInfo info = new PackageInfo();
    info.packageName = pkg;
    info.setLongVersionCode(code);
    info.signingInfo = signer;
    // The download is kept as la-update/<announced versionCode>.apk, and download() always
    // announces 2, so this path is the file that gets parsed. Serving code 3 still registers at
    // 2.apk, which gives the version mismatch.
    shadowOf(app.getPackageManager()).setPackageArchiveInfo(
      new File(app.getCacheDir(), "la-update/2.apk").getPath(), info);
    // The plugin's own hex helper formats the digest, so the text is in the same form download
    // compares.
    return LaUpdatePlugin.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
  }

  /**
   * The more text is pasted inside the braces, so it must start with a comma, e.g. ",manual:true".
   */
  private JSONObject download(String sha256, String more) throws Exception {
    return call("download", "{url:'" + https.url("/app.apk") + "',sha256:'" + sha256
      + "',versionCode:2,name:'v2'" + more + "}");
  }

  /**
   * Serves version 2 under the app's own package name with null signingInfo and requires the
   * download to succeed, which leaves version 2 ready.
   */
  private void ready() throws Exception {
    assertTrue(download(serve("app.ralnonix", 2, null), "").getBoolean("success"));
  }

  @Test
  public void infoTellsTheVersionAndWhatWaits() throws Exception {
    // Before any download there is neither ready nor lastError (checked at the end).
    JSONObject i = info();
    assertEquals(1, i.getInt("versionCode"));
    assertEquals("1.0", i.getString("versionName"));
    assertEquals(35, i.getInt("sdk"));
    assertFalse(i.getBoolean("canInstall"));
    assertFalse(i.getBoolean("silent"));
    assertFalse(i.getBoolean("metered"));
    assertFalse(i.has("ready") || i.has("lastError"));

    // Once installs may be requested and an installer package ("com.store") is recorded, info
    // reports silent true and names that installer.
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    shadowOf(app.getPackageManager()).setInstallSourceInfo("app.ralnonix", null, "com.store");
    ready();
    i = info();
    assertTrue(i.getBoolean("silent"));
    assertEquals("com.store", i.getString("installer"));
    assertEquals(2, i.getInt("ready"));
    assertEquals("v2", i.getString("readyName"));
  }

  @Test
  public void fetchReadsSmallHttpsAnswersOnly() throws Exception {
    https.files.put("/news.json", "{\"v\":2}".getBytes());
    // 300 KiB of zeros, larger than fetch accepts; only the failure is asserted.
    https.files.put("/big", new byte[300 * 1024]);
    assertEquals("{\"v\":2}", call("fetch", "{url:'" + https.url("/news.json") + "'}")
      .getJSONObject("data").getString("text"));
    // Plain http is refused with its own message; nothing is served at this address.
    JSONObject plain = call("fetch", "{url:'http://127.0.0.1/news.json'}");
    assertEquals("Only https addresses.", plain.getJSONObject("error").getString("message"));
    // An unserved path gets a 404 from the test server, and it reaches the page as "HTTP 404".
    assertEquals("HTTP 404", call("fetch", "{url:'" + https.url("/none") + "'}")
      .getJSONObject("error").getString("message"));
    assertFalse(call("fetch", "{url:'" + https.url("/big") + "'}").getBoolean("success"));
  }

  @Test
  public void downloadKeepsACheckedPackageReadyAndAnswersTheSameVersionAtOnce() throws Exception {
    ready();
    assertTrue(new File(app.getCacheDir(), "la-update/2.apk").isFile());
    // With the server emptied and an all-zero checksum, the second download still answers ready 2,
    // so a ready package of the announced version is answered without fetching or checking.
    https.files.clear();
    JSONObject again = download("0".repeat(64), "");
    assertEquals(2, again.getJSONObject("data").getInt("ready"));
  }

  @Test
  public void downloadRefusesWhatFailsItsChecks() throws Exception {
    // Each row holds {checksum or null, served package name, expected message}; null means "use
    // the served bytes' real hash", so only the package name is wrong in the second row.
    String[][] cases = {
      { "0".repeat(64), "app.ralnonix", "The download is damaged (checksum)." },
      { null, "com.other", "The download is another app." },
    };
    for (String[] c : cases) {
      String sha = serve(c[1], 2, null);
      JSONObject r = download(c[0] != null ? c[0] : sha, "");
      assertEquals(c[2], r.getJSONObject("error").getString("message"));
      // Each refusal must also become lastError and leave nothing ready.
      assertEquals(c[2], info().getString("lastError"));
      assertFalse(info().has("ready"));
    }
    // The package is version 3 but the announced version is 2.
    JSONObject otherVersion = download(serve("app.ralnonix", 3, null), "");
    assertEquals("The download is a different version than announced.",
      otherVersion.getJSONObject("error").getString("message"));

    // The installed app is signed by 0a0b; a download signed by 0c0d is refused, and one signed by
    // 0a0b passes.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("app.ralnonix").signingInfo = signedBy("0a0b");
    JSONObject otherKey = download(serve("app.ralnonix", 2, signedBy("0c0d")), "");
    assertEquals("The download is signed by another key.", otherKey.getJSONObject("error").getString("message"));
    assertTrue(download(serve("app.ralnonix", 2, signedBy("0a0b")), "").getBoolean("success"));

    // The announced versionCode 1 equals the installed version 1, so it is refused as not newer.
    JSONObject old = call("download", "{url:'" + https.url("/app.apk") + "',sha256:'" + "0".repeat(64)
      + "',versionCode:1}");
    assertEquals("Not newer than the installed version.", old.getJSONObject("error").getString("message"));
  }

  @Test
  public void onAMeteredNetworkOnlyAManualDownloadGoesAhead() throws Exception {
    // A mobile connection counts as metered: the automatic download answers "metered", and only
    // manual:true fetches.
    network(ConnectivityManager.TYPE_MOBILE);
    String sha = serve("app.ralnonix", 2, null);
    assertEquals("metered", download(sha, "").getJSONObject("error").getString("message"));
    assertTrue(download(sha, ",manual:true").getBoolean("success"));
  }

  private PackageInstaller installer() {
    return app.getPackageManager().getPackageInstaller();
  }

  /** The system's answer to the commit, through the PendingIntent the app handed it. */
  private void answer(int session, Intent status) throws Exception {
    // FLAG_NO_CREATE returns the PendingIntent only if one with this request code (the session
    // id), component and action already exists. If it does not, getBroadcast returns null and send
    // throws. page.run(0) then delivers the broadcast on the main looper.
    PendingIntent.getBroadcast(app, session, new Intent(app, LaUpdateInstall.Status.class)
      .setAction(LaUpdateInstall.ACTION), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)
      .send(app, 0, status);
    page.run(0);
  }

  @Test
  public void installCommitsTheReadyPackageAndNotesTheSystemsAnswer() throws Exception {
    // install with nothing ready is refused.
    assertEquals("No update is waiting.", call("install", "{}").getJSONObject("error").getString("message"));
    ready();
    assertTrue(call("install", "{}").getBoolean("success"));
    // The commit above created the only session.
    int id = installer().getAllSessions().get(0).getSessionId();

    // Robolectric's installer answers each commit at once, without a status; the real answers:
    answer(id, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
      .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "No room"));
    // A failure's status message becomes lastError.
    assertEquals("No room", info().getString("lastError"));
    answer(id, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
    // Success does not clear the earlier lastError.
    assertEquals("No room", info().getString("lastError"));
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    answer(id, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
      .putExtra(Intent.EXTRA_INTENT, confirm));
    // When the app is in the foreground, the system's confirm intent is started as an activity.
    assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
  }

  @Test
  public void armSchedulesTheBackgroundInstallWhichNeedsATapWhenTheSystemAsks() throws Exception {
    JobScheduler js = app.getSystemService(JobScheduler.class);
    // arm is refused with nothing ready, and again while installs can't be requested.
    assertFalse(call("arm", "{}").getBoolean("success"));
    ready();
    assertFalse(call("arm", "{}").getBoolean("success"));
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    // minutes:0 ends up as a one-minute delay (60 000 ms); plain arm gives ten minutes (600 000
    // ms).
    assertTrue(call("arm", "{minutes:0}").getBoolean("success"));
    JobInfo job = js.getPendingJob(LaUpdateJob.ID);
    assertEquals(60_000, job.getMinLatencyMillis());
    assertTrue(call("disarm", "{}").getBoolean("success"));
    assertNull(js.getPendingJob(LaUpdateJob.ID));
    call("arm", "{}");
    assertEquals(600_000, js.getPendingJob(LaUpdateJob.ID).getMinLatencyMillis());
    // Pausing and resuming the activity cancels the pending job.
    page.controller.pause().resume();
    assertNull(js.getPendingJob(LaUpdateJob.ID));

    // onStartJob returning true means the work goes on elsewhere; the loop waits up to about 5 s
    // (500 × 10 ms) for jobFinished.
    LaUpdateJob run = Robolectric.buildService(LaUpdateJob.class).create().get();
    assertTrue(run.onStartJob(null));
    for (int i = 0; i < 500 && !shadowOf(run).getIsJobFinished(); i++) Thread.sleep(10);
    int id = installer().getAllSessions().get(0).getSessionId();
    answer(id, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
      .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")));
    // In the background job, a request for user action is recorded as "needs-tap" and starts no
    // activity.
    assertEquals("needs-tap", info().getString("lastError"));
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void allowSettingsAndLocation() throws Exception {
    assertTrue(call("allow", "{}").getBoolean("success"));
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());
    assertTrue(call("settings", "{}").getBoolean("success"));
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    // With checkActivities(true), Robolectric refuses intents that no activity resolves, so allow
    // and settings must report failure.
    shadowOf(app).checkActivities(true);
    assertFalse(call("allow", "{}").getBoolean("success"));
    assertFalse(call("settings", "{}").getBoolean("success"));

    // location is allowed only after ACCESS_COARSE_LOCATION is granted.
    assertFalse(call("location", "{}").getJSONObject("data").getBoolean("allowed"));
    shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
    assertTrue(call("location", "{}").getJSONObject("data").getBoolean("allowed"));
  }
}
