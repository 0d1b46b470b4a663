/*
 * Checks the LaLive moment's rules beyond the basic flow. It covers which scheduled steps survive
 * an update and how the service's foreground type falls back when the system refuses one. It also
 * covers how late steps and chimes are cut off, how LaLiveCard draws progress on the ring and bar,
 * and how LaLiveGps keeps a session's points on storage across instances. Service tests start a
 * moment from the page, then have the system start the service with the recorded intent.
 */
package app.ralnonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class LaLiveRulesTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final Page page = new Page();
  /**
   * Destroyed after each test so a running service does not carry over into the next one.
   */
  private ServiceController<LaLiveService> service;

  @After
  public void tearDown() {
    if (service != null) service.destroy();
  }

  private LaLiveService start(String spec) throws Exception {
    page.call("LaLive", "start", spec);
    service = page.startService();
    page.run(0);
    return service.get();
  }

  private String title() {
    // Title of the card as currently posted under the service's note id.
    Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(LaLiveService.NOTE_ID);
    return n.extras.getString(Notification.EXTRA_TITLE);
  }

  @Test
  public void anUpdateOfTheSameMomentKeepsItsStepsAndANewMomentDropsThem() throws Exception {
    long at = System.currentTimeMillis() + 2000;
    // The step is due two seconds after start. The update of the same id 'a' carries no later
    // list, yet the step still fires by 2100 ms.
    start("{token:'t1',id:'a',look:'system',title:'One',later:[{at:" + at + ",patch:{title:'Step'}}]}");
    page.call("LaLive", "update", "{token:'t1',id:'a',look:'system',title:'Two'}");
    page.run(2100);
    assertEquals("Step", title());

    page.call("LaLive", "update", "{token:'t1',id:'a',look:'system',title:'Three',later:[{at:"
      + (System.currentTimeMillis() + 2000) + ",patch:{title:'Step 2'}}]}");
    // The new id 'b' drops the step queued for 'a', so after 2100 ms the title stays Other.
    page.call("LaLive", "update", "{token:'t1',id:'b',look:'system',title:'Other'}");
    page.run(2100);
    assertEquals("Other", title());
  }

  /** A system that refuses the service types in MASK, as Android does without their rights. */
  @Implements(Service.class)
  public static class RefusingService extends ShadowService {
    /**
     * Static and shared by every test that uses this shadow, so each such test sets it first.
     */
    static int mask;

    @Implementation
    @Override
    protected void startForeground(int id, Notification n, int type) throws Exception {
      // Throws the SecurityException Android raises for a foreground type the app may not use.
      if ((type & mask) != 0) throw new SecurityException("type " + type);
      super.startForeground(id, n, type);
    }
  }

  @Test
  @Config(shadows = RefusingService.class)
  public void aRefusedLocationTypeFallsBackToHealthAndTellsThePageDenied() throws Exception {
    RefusingService.mask = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
    shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    // Location is refused despite the granted permission, so the service keeps running as health
    // and reports the gps state denied to the page.
    LaLiveService s = start("{token:'t1',id:'r',kind:'cardio',gps:true}");
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH, s.getForegroundServiceType());
    assertEquals("denied", page.events("gps").get(0).getString("state"));
  }

  @Test
  @Config(shadows = RefusingService.class)
  public void aRefusedHealthTypeFallsBackToMediaPlayback() throws Exception {
    RefusingService.mask = ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH;
    // Without gps the fallback goes from health to media playback, and no gps state is sent.
    LaLiveService s = start("{token:'t1',id:'a',kind:'gym'}");
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, s.getForegroundServiceType());
    assertTrue(page.events("gps").isEmpty());
  }

  @Test
  public void overdueStepsAndChimesAreSkippedPastTheirCutOffs() throws Exception {
    long now = System.currentTimeMillis();
    start("{token:'t1',id:'a',look:'system',title:'On time'}");
    // A step 1300 ms overdue is skipped while one 700 ms overdue still applies, so the step
    // cut-off lies between the two.
    page.call("LaLive", "update", "{token:'t1',id:'a',look:'system',title:'On time',later:[{at:"
      + (now - 1300) + ",patch:{title:'Too late'}}]}");
    page.run(10);
    assertEquals("On time", title());
    page.call("LaLive", "update", "{token:'t1',id:'a',look:'system',later:[{at:"
      + (System.currentTimeMillis() - 700) + ",patch:{title:'Late'}}]}");
    page.run(10);
    assertEquals("Late", title());

    int plays = PlayingTrack.plays;
    // Likewise a chime 1800 ms late is dropped and one 1200 ms late plays once. PlayingTrack.plays
    // counts across tests, so it is compared as a difference.
    page.call("LaLive", "update", "{token:'t1',id:'a',sounds:[{at:" + (System.currentTimeMillis() - 1800)
      + ",beep:'low'}]}");
    page.run(10);
    assertEquals(plays, PlayingTrack.plays);
    page.call("LaLive", "update", "{token:'t1',id:'a',sounds:[{at:" + (System.currentTimeMillis() - 1200)
      + ",beep:'low'}]}");
    page.run(10);
    assertEquals(plays + 1, PlayingTrack.plays);
  }

  private Bitmap ring(String spec) throws Exception {
    FrameLayout parent = new FrameLayout(app);
    // Inflates the big card with a fixed accent into a throwaway parent and takes the bitmap drawn
    // into the ring view, so two specs can be compared pixel by pixel.
    ImageView v = LaLiveCard.big(app, new JSONObject(spec), 0xFFFF8800).apply(app, parent)
      .findViewById(R.id.la_lc_ring);
    return ((BitmapDrawable) v.getDrawable()).getBitmap();
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void theRingCountsEachSegmentAtLeastOneOr100WhenMaxIsMissing() throws Exception {
    // lens 3, 0 and missing make 5, so a value of 2 fills as much as 2 of 5.
    Bitmap bySegments = ring("{icon:'gym',progress:{value:2,segments:[{len:3},{len:0},{}]}}");
    // sameAs compares pixels, so the mismatch with max:4 shows that the segment total of 5 is what
    // the ring divides by.
    assertTrue(bySegments.sameAs(ring("{icon:'gym',progress:{value:2,max:5}}")));
    assertFalse(bySegments.sameAs(ring("{icon:'gym',progress:{value:2,max:4}}")));
    // With neither max nor segments the ring counts to 100, as the bar does.
    assertTrue(ring("{icon:'gym',progress:{value:40}}").sameAs(ring("{icon:'gym',progress:{value:40,max:100}}")));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void theBarSpendsTheValueSegmentBySegment() throws Exception {
    int accent = 0xFFFF8800;
    // A density of 1 keeps the bar's widths in raw pixels.
    Bitmap b = LaLiveCard.bar(app, new JSONObject("{value:4,segments:[{len:2},{len:3,color:'#0000FF'}]}"),
      accent, 1f);
    int w = b.getWidth(), y = b.getHeight() / 2;
    // Two fifths of the width, less the gap, for the first; the second fills 2 of its 3.
    assertEquals(accent, b.getPixel(w / 5, y));
    // Lens 2 and 3 make 5, so the blue second segment spans from 2/5 of the width to the end. A
    // value of 4 fills it to 4/5, and the test probes just inside that point and just before the
    // right edge.
    assertEquals(0xFF0000FF, b.getPixel(w * 3 / 5, y));
    assertEquals(0xFF0000FF, b.getPixel(w * 4 / 5 - 4, y));
    assertTrue(b.getPixel(w - 2, y) != 0xFF0000FF);
  }

  @Test
  public void aGpsSessionReloadsItsOwnTrackAndAnotherStartsOver() {
    List<JSONObject> got = new ArrayList<>();
    // Collects each point the tracker reports; state changes are ignored here.
    LaLiveGps.Sink sink = new LaLiveGps.Sink() {
      public void onFix(JSONObject f) { got.add(f); }
      public void onGpsState(String s) {}
    };
    LaLiveGps g = new LaLiveGps(app, sink);
    // The session key is token:id; the first instance writes two points for it.
    g.session("t1:a");
    g.onLocationChanged(new Location("gps"));
    g.onLocationChanged(new Location("gps"));
    g.stop();

    LaLiveGps again = new LaLiveGps(app, sink);
    again.session("t1:a");
    // A new instance with the same key reloads both points from storage.
    assertEquals(2, again.after(0).size());
    again.onLocationChanged(new Location("gps"));
    // The next point gets seq 3, so numbering continues after the reloaded points. after(2) then
    // returns only that one, the points with seq above 2.
    assertEquals(3, got.get(2).optLong("seq"));
    assertEquals(1, again.after(2).size());

    again.session("t1:b");
    // Switching to another key starts empty, as does an instance with no session.
    assertTrue(again.after(0).isEmpty());
    assertTrue(new LaLiveGps(app, sink).after(0).isEmpty());
    // The new ride's fixes reach the file while the writer of the old one was open.
    again.onLocationChanged(new Location("gps"));
    LaLiveGps reload = new LaLiveGps(app, sink);
    reload.session("t1:b");
    assertEquals(1, reload.after(0).size());
  }
}
