/*
 * Drives the LaLive plugin and LaLiveService end to end through the page. It covers start, update
 * and end calls, the card's layouts and actions, and presses that the system delivers as
 * PendingIntents. It also covers timed steps, chimes and speech, gps points kept after the service
 * is gone, per-second ticks, a swiped card, task removal, notification rights and settings, launch
 * routes, and whether the web view pauses with the activity. A typical test starts a moment, runs
 * the page for some milliseconds, then reads the posted notification, the page's events or the
 * state call. PlayingTrack.plays counts sounds across tests, so tests compare it as a difference.
 */
package app.ralnonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LaLiveTest {

  private Application app;
  private Page page;
  private NotificationManager nm;
  private ServiceController<LaLiveService> service;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    nm = app.getSystemService(NotificationManager.class);
    // A fresh page per test, so the events and answers of one test do not reach another.
    page = new Page();
  }

  @After
  public void tearDown() {
    // Destroying the service ends its scheduled work before the next test.
    if (service != null) service.destroy();
  }

  /** The page starts a moment; the system then starts the service with the recorded intent. */
  private LaLiveService start(String spec) throws Exception {
    JSONObject r = page.call("LaLive", "start", spec);
    // The response text serves as the failure message, so a refused spec shows why it was refused.
    assertTrue(r.toString(), r.getBoolean("success"));
    service = page.startService();
    page.run(0);
    return service.get();
  }

  private Notification shown() {
    return shadowOf(nm).getNotification(LaLiveService.NOTE_ID);
  }

  /** The system delivers a PendingIntent of the notification to the service. */
  private void press(android.app.PendingIntent pi) throws Exception {
    // startId 2 follows the first start; run(0) lets the resulting event reach the page.
    service.withIntent(shadowOf(pi).getSavedIntent()).startCommand(0, 2);
    page.run(0);
  }

  private JSONObject state() throws Exception {
    return page.call("LaLive", "state", "{}").getJSONObject("data");
  }

  @Test
  public void startShowsTheCardAndUpdateChangesItInPlace() throws Exception {
    // A spec without a token is refused before anything is shown.
    JSONObject noToken = page.call("LaLive", "start", "{id:'a'}");
    assertFalse(noToken.getBoolean("success"));

    LaLiveService s = start("{token:'t1',id:'a',kind:'gym',title:'Squat',sub:'Legs',text:'Set 2',"
      + "color:'#FF8800',clock:{base:0},progress:{value:1,max:3},"
      + "actions:[{id:'done',label:'Done'},{id:'skip'},{id:'stop'},{id:'more'}]}");
    // The last message the page saw is the start's answer, which reports whether notifications are
    // allowed and whether the card can be promoted.
    JSONObject answer = page.seen.get(page.seen.size() - 1).getJSONObject("data");
    assertTrue(answer.getBoolean("ok"));
    assertTrue(answer.has("notifications") && answer.has("promoted"));
    Notification n = shadowOf(s).getLastForegroundNotification();
    // Without look:'system' the card uses the app's own big and small layouts.
    assertEquals("la-live-2", n.getChannelId());
    assertEquals(R.layout.la_live_card, n.bigContentView.getLayoutId());
    assertEquals(R.layout.la_live_card_small, n.contentView.getLayoutId());
    // Four actions were sent but only three buttons are shown, the first with its label.
    assertEquals(3, n.actions.length);
    assertEquals("Done", n.actions[0].title.toString());

    JSONObject st = state();
    assertTrue(st.getBoolean("active"));
    assertEquals("t1", st.getString("token"));
    assertEquals("a", st.getString("id"));
    assertEquals("gym", st.getString("kind"));
    assertFalse(st.getBoolean("gps"));
    // A new moment starts without gps, with seq 0 and nothing sounding.
    assertEquals(0, st.getInt("seq"));
    assertFalse(st.getBoolean("sounding"));

    // look:'system' switches to the standard template, which puts its progress into the usual
    // extras.
    page.call("LaLive", "update", "{token:'t1',id:'a',title:'Bench',look:'system',progress:{value:2,max:3}}");
    Notification m = shown();
    assertEquals("Bench", m.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(3, m.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    assertEquals(2, m.extras.getInt(Notification.EXTRA_PROGRESS));
  }

  @Test
  public void mediaShowsThePlayerWithItsSessionToggleAndTwoCustomActions() throws Exception {
    LaLiveService s = start("{token:'t1',id:'m',kind:'read',title:'Ch 1',text:'Book',"
      + "media:{playing:true,duration:60000,position:1000,album:'A'},"
      + "actions:[{id:'play'},{id:'back',label:'Back'},{id:'fwd',label:'Fwd'},{id:'more'}]}");
    Notification n = shadowOf(s).getLastForegroundNotification();
    // A media spec attaches a media session to the notification.
    assertNotNull(n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
    assertEquals(3, n.actions.length);
    // The play action shows as pause while playing, and the fourth action is dropped as on the
    // card.
    assertEquals("pause", n.actions[0].title.toString());
    assertEquals("Back", n.actions[1].title.toString());
    assertNotNull(n.getLargeIcon());
    assertEquals(android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
      s.getForegroundServiceType());

    // Pressing it sends an action event carrying the shown id, pause, and the moment's token.
    press(n.actions[0].actionIntent);
    JSONObject ev = page.events("action").get(0);
    assertEquals("t1", ev.getString("token"));
    assertEquals("pause", ev.getString("id"));

    // labels renames an action; with playing false the toggle is play, shown as Go.
    page.call("LaLive", "update", "{token:'t1',id:'m',media:{playing:false},actions:[{id:'play'}],labels:{play:'Go'}}");
    assertEquals("Go", shown().actions[0].title.toString());
  }

  @Test
  public void aPressReachesThePageAndWithoutAPageOnlyStopActs() throws Exception {
    LaLiveService s = start("{token:'t1',id:'a',kind:'gym',title:'Squat',actions:[{id:'done'},{id:'stop'}]}");
    press(shadowOf(s).getLastForegroundNotification().actions[0].actionIntent);
    assertEquals("done", page.events("action").get(0).getString("id"));

    // With no listener there is no page to receive presses: done does nothing, while stop still
    // ends the moment and the service.
    LaLiveService.listener = null;
    press(shown().actions[0].actionIntent);
    assertTrue(state().getBoolean("active"));
    press(shown().actions[1].actionIntent);
    assertFalse(state().getBoolean("active"));
    assertTrue(shadowOf(s).isStoppedBySelf());
  }

  @Test
  public void endFinishesOnlyItsOwnMoment() throws Exception {
    LaLiveService s = start("{token:'t1',id:'a',kind:'gym',title:'Squat'}");
    // An end naming another token leaves the moment running.
    page.call("LaLive", "end", "{token:'t2'}");
    assertTrue(state().getBoolean("active"));

    // With keepSound false the moment ends at once: the card is removed, and the service leaves
    // the foreground and stops itself.
    page.call("LaLive", "end", "{token:'t1',keepSound:false}");
    assertFalse(state().getBoolean("active"));
    assertNull(shown());
    assertTrue(shadowOf(s).isForegroundStopped());
    assertTrue(shadowOf(s).isStoppedBySelf());
  }

  @Test
  public void aStartRightAfterAnEndRunsItsMoment() throws Exception {
    start("{token:'t1',id:'a',kind:'gym',title:'One'}");
    ServiceController<LaLiveService> old = service;
    // End and start are both queued before anything runs, so the old service has already stopped
    // itself when the new one starts. The new instance must still run the second moment, as its
    // title, tick and token show.
    page.post("LaLive", "end", "{token:'t1',keepSound:false}");
    page.answer(page.post("LaLive", "start", "{token:'t2',id:'a',kind:'gym',title:'Two'}"));
    assertTrue(shadowOf(old.get()).isStoppedBySelf());
    old.destroy();
    service = page.startService();
    page.run(1000);
    assertEquals("Two", shown().extras.getString(Notification.EXTRA_TITLE));
    assertEquals("t2", page.events("tick").get(0).getString("token"));
    assertEquals("t2", state().getString("token"));
  }

  @Test
  public void endWithKeepSoundPlaysOnlyTheChimesDueWithinFiveSeconds() throws Exception {
    long now = System.currentTimeMillis();
    start("{token:'t1',id:'a',kind:'gym',sounds:[{at:" + (now + 3000) + ",beep:'low'},{at:"
      + (now + 8000) + ",beep:'high'}]}");
    int plays = PlayingTrack.plays;
    // keepSound keeps the service alive only for chimes due within five seconds. The chime due at
    // 3 s plays, the one due at 8 s never does, and the service then stops itself.
    page.call("LaLive", "end", "{token:'t1',keepSound:true}");
    assertFalse(shadowOf(service.get()).isStoppedBySelf());
    page.run(3100);
    assertEquals(plays + 1, PlayingTrack.plays);
    page.run(6000);
    assertEquals(plays + 1, PlayingTrack.plays);
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }

  @Test
  public void endWithoutKeepSoundSilencesAtOnce() throws Exception {
    start("{token:'t1',id:'a',kind:'gym',sounds:[{at:" + (System.currentTimeMillis() + 3000) + ",beep:'low'}]}");
    int plays = PlayingTrack.plays;
    // Without keepSound the service stops at once and the pending chime never plays.
    page.call("LaLive", "end", "{token:'t1',keepSound:false}");
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    page.run(4000);
    assertEquals(plays, PlayingTrack.plays);
  }

  @Test
  public void stepsPatchTheCardAtTheirTimeAndVibrate() throws Exception {
    long now = System.currentTimeMillis();
    start("{token:'t1',id:'a',kind:'gym',title:'Work',look:'system',later:[{at:" + (now + 2000)
      + ",patch:{title:'Rest'},vibrate:[200,100,200]}]}");
    page.run(1000);
    assertEquals("Work", shown().extras.getString(Notification.EXTRA_TITLE));
    page.run(1100);
    assertEquals("Rest", shown().extras.getString(Notification.EXTRA_TITLE));
    assertTrue(shadowOf(app.getSystemService(android.os.Vibrator.class)).isVibrating());
  }

  @Test
  public void soundsPlayAtTheirTimesHoldingFocusOnlyWhileSounding() throws Exception {
    start("{token:'t1',id:'a',kind:'gym',sounds:[{at:" + (System.currentTimeMillis() + 500)
      + ",tone:440,ms:200}]}");
    int plays = PlayingTrack.plays;
    ShadowAudio audio = new ShadowAudio(app);
    page.run(400);
    // No audio focus is requested before the sound is due.
    assertNull(audio.lastRequest());
    page.run(200);
    assertEquals(plays + 1, PlayingTrack.plays);
    // Focus is requested when the tone plays and is held while state reports sounding.
    assertNotNull(audio.lastRequest());
    assertTrue(state().getBoolean("sounding"));
    assertNull(audio.lastAbandoned());
    page.run(400);
    // By 1000 ms focus has been given up and sounding is false again.
    assertNotNull(audio.lastAbandoned());
    assertFalse(state().getBoolean("sounding"));
  }

  @Test
  public void sayIsQueuedUntilTheEngineIsReadyAndHushStopsIt() throws Exception {
    // A say call made before the engine is initialised is queued; it is spoken only after onInit
    // reports SUCCESS and the page runs.
    page.call("LaLive", "say", "{text:'Go',lang:'en',rate:1.2}");
    android.speech.tts.TextToSpeech tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
    assertNull(shadowOf(tts).getLastSpokenText());
    shadowOf(tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
    page.run(0);
    assertEquals("Go", shadowOf(tts).getLastSpokenText());
    page.call("LaLive", "hush", "{}");
    // hush stops the engine; a beep plays at once, with no run needed.
    assertTrue(shadowOf(tts).isStopped());

    int plays = PlayingTrack.plays;
    page.call("LaLive", "beep", "{kind:'high'}");
    assertEquals(plays + 1, PlayingTrack.plays);
  }

  @Test
  public void gpsSendsFixesThatFixesReturnsAlsoWithoutTheService() throws Exception {
    shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    LaLiveService s = start("{token:'t1',id:'r',kind:'cardio',gps:true}");
    // With the location permission granted, the foreground type includes location.
    assertTrue((s.getForegroundServiceType()
      & android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION) != 0);
    android.location.Location loc = new android.location.Location("gps");
    loc.setLatitude(48.1);
    loc.setLongitude(11.5);
    loc.setTime(System.currentTimeMillis());
    android.location.LocationManager lm = app.getSystemService(android.location.LocationManager.class);
    // A simulated point comes back as a fix event with seq 1 and the moment's token, and state
    // shows the same seq.
    shadowOf(lm).simulateLocation(loc);
    page.run(0);
    JSONObject fix = page.events("fix").get(0);
    assertEquals(1, fix.getInt("seq"));
    assertEquals("t1", fix.getString("token"));
    assertEquals(1, state().getInt("seq"));

    // Turning the gps provider off and then on reports off, then searching, as the last two gps
    // states.
    shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
    page.run(0);
    shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
    page.run(0);
    List<JSONObject> gps = page.events("gps");
    assertEquals("off", gps.get(gps.size() - 2).getString("state"));
    assertEquals("searching", gps.get(gps.size() - 1).getString("state"));

    service.destroy();
    service = null;
    // With the service gone, fixes still returns the stored point for session t1:r, the token and
    // id joined by a colon.
    JSONObject r = page.call("LaLive", "fixes", "{after:0,session:'t1:r'}").getJSONObject("data");
    assertEquals(1, r.getJSONArray("fixes").length());
    assertEquals(48.1, r.getJSONArray("fixes").getJSONObject(0).getDouble("lat"), 1e-9);
  }

  @Test
  public void gpsWithoutPermissionTellsThePageDenied() throws Exception {
    start("{token:'t1',id:'r',kind:'cardio',gps:true}");
    // Without the permission the first gps state is denied.
    assertEquals("denied", page.events("gps").get(0).getString("state"));
  }

  @Test
  public void ticksComeEverySecondUnlessPaused() throws Exception {
    start("{token:'t1',id:'a',kind:'gym'}");
    // One tick per second carries the token; paused:true stops them, so three more seconds add
    // none.
    page.run(1000);
    assertEquals(1, page.events("tick").size());
    assertEquals("t1", page.events("tick").get(0).getString("token"));
    page.call("LaLive", "update", "{token:'t1',id:'a',kind:'gym',paused:true}");
    page.run(3000);
    assertEquals(1, page.events("tick").size());
  }

  @Test
  public void aSwipedCardStaysAwayOnRoutineUpdatesAndANewMomentBringsItBack() throws Exception {
    LaLiveService s = start("{token:'t1',id:'a',kind:'gym',title:'One'}");
    // Cancelling the note and then delivering its delete intent acts as a user swipe.
    nm.cancel(LaLiveService.NOTE_ID);
    press(shadowOf(s).getLastForegroundNotification().deleteIntent);
    // A routine update of the same moment keeps the card away; a routine update with a new id b
    // brings it back.
    page.call("LaLive", "update", "{token:'t1',id:'a',kind:'gym',title:'Two',routine:true}");
    assertNull(shown());
    page.call("LaLive", "update", "{token:'t1',id:'b',kind:'gym',title:'Three',routine:true}");
    assertEquals("Three", shown().extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void removingTheTaskFinishesAllButGymAndCardio() throws Exception {
    LaLiveService s = start("{token:'t1',id:'a',kind:'gym'}");
    // A gym moment survives removal of the task; after switching to a meditation moment, removing
    // the task ends it.
    s.onTaskRemoved(new Intent());
    page.run(0);
    assertTrue(state().getBoolean("active"));
    page.call("LaLive", "update", "{token:'t1',id:'b',kind:'meditation'}");
    s.onTaskRemoved(new Intent());
    page.run(0);
    assertFalse(state().getBoolean("active"));
  }

  @Test
  public void notificationStateAskAndSettings() throws Exception {
    // With notifications enabled the state is granted and not promoted, and the answer also
    // carries the sdk, battery and manufacturer fields.
    JSONObject st = page.call("LaLive", "notifications", "{}").getJSONObject("data");
    assertEquals("granted", st.getString("notifications"));
    assertFalse(st.getBoolean("promoted"));
    assertEquals(35, st.getInt("sdk"));
    assertTrue(st.has("battery") && st.has("manufacturer"));

    // Disabled notifications read as default rather than denied; only a refused request answers
    // denied.
    shadowOf(nm).setNotificationsEnabled(false);
    assertEquals("default",
      page.call("LaLive", "notifications", "{}").getJSONObject("data").getString("notifications"));
    // askNotifications waits for the permission result, so it is posted and answered only after
    // the request is refused.
    String id = page.post("LaLive", "askNotifications", "{}");
    page.run(0);
    org.robolectric.shadows.ShadowActivity.PermissionsRequest ask =
      shadowOf(page.activity).getLastRequestedPermission();
    assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, ask.requestedPermissions[0]);
    page.activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
      new int[] { android.content.pm.PackageManager.PERMISSION_DENIED });
    assertEquals("denied", page.answer(id).getJSONObject("data").getString("notifications"));

    assertTrue(page.call("LaLive", "openSettings", "{which:'app'}").getBoolean("success"));
    assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS",
      shadowOf(app).getNextStartedActivity().getAction());
    // checkActivities(true) makes a start that no activity resolves throw, so the battery settings
    // call, with no handler here, reports failure.
    shadowOf(app).checkActivities(true);
    assertFalse(page.call("LaLive", "openSettings", "{which:'battery'}").getBoolean("success"));
  }

  @Test
  public void aColdStartRouteIsTakenOnceAndARunningTapIsAnOpenEvent() throws Exception {
    // A cold start carrying route gym/1 and widget id 7.
    page = new Page(new Intent(app, MainActivity.class).putExtra("la-route", "gym/1").putExtra("la-widget", 7));
    assertEquals("gym/1", page.call("LaLive", "takeRoute", "{}").getJSONObject("data").getString("route"));
    // takeRoute hands out the route once, then an empty string.
    assertEquals("", page.call("LaLive", "takeRoute", "{}").getJSONObject("data").getString("route"));
    // A new intent while the app runs reaches the page as an open event instead, and each of the
    // two launches counted one tap for widget 7.
    page.controller.newIntent(new Intent(app, MainActivity.class).putExtra("la-route", "read").putExtra("la-widget", 7));
    page.run(0);
    assertEquals("read", page.events("open").get(0).getString("route"));
    assertEquals(2, app.getSharedPreferences(LaWidgetStore.PREFS, Context.MODE_PRIVATE).getInt("taps:7", 0));
  }

  @Test
  public void aRunningMomentKeepsThePageRunningInTheBackground() throws Exception {
    start("{token:'t1',id:'a',kind:'gym'}");
    // While a moment holds the web view, the activity's pause skips the view's onPause; ending the
    // moment releases the hold and applies the owed pause.
    page.controller.pause();
    assertFalse(shadowOf(page.web).wasOnPauseCalled());
    page.call("LaLive", "end", "{token:'t1'}");
    assertTrue(shadowOf(page.web).wasOnPauseCalled());
  }

  @Test
  public void withoutAMomentThePagePausesWithTheActivity() {
    // With no moment running, the web view pauses along with the activity.
    page.controller.pause();
    assertTrue(shadowOf(page.web).wasOnPauseCalled());
  }

  /** The audio focus requests the app made, as the system saw them. */
  private static final class ShadowAudio {
    private final AudioManager am;

    ShadowAudio(Context c) {
      am = c.getSystemService(AudioManager.class);
    }

    Object lastRequest() {
      return shadowOf(am).getLastAudioFocusRequest();
    }

    Object lastAbandoned() {
      return shadowOf(am).getLastAbandonedAudioFocusRequest();
    }
  }
}
