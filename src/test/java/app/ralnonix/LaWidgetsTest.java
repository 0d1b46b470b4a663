/*
 * Robolectric tests of the home-screen widgets and of launches from them. Widgets are placed
 * through ShadowAppWidgetManager. Taps are read back from LaWidgetStore's preferences under
 * "taps:<widget id>". The live-widget tests start a moment through Page and then start
 * LaLiveService with the intent that start asked for; the service redraws widgets on a worker
 * thread, so await() polls for the redraw. tearDown destroys that service.
 */
package app.ralnonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class LaWidgetsTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
  /**
   * Set only by tests that start LaLiveService.
   */
  private ServiceController<LaLiveService> service;

  @After
  public void tearDown() {
    if (service != null) service.destroy();
  }

  /**
   * 0 when the widget was never counted.
   */
  private int taps(int id) {
    return app.getSharedPreferences(LaWidgetStore.PREFS, Context.MODE_PRIVATE).getInt("taps:" + id, 0);
  }

  /** Waits for the worker thread that redraws the live widgets. */
  private View await(int id, int button, int visibility) throws Exception {
    // Polls about 5 s (500 × 10 ms) for the button to reach the wanted visibility.
    for (int i = 0; i < 500; i++) {
      View v = widgets.getViewFor(id);
      if (v.findViewById(button).getVisibility() == visibility) return v;
      Thread.sleep(10);
    }
    throw new AssertionError("widget not redrawn");
  }

  @Test
  public void aPlacedWidgetDrawsItsFaceAndATapOpensItsRouteAndCounts() throws Exception {
    // A water widget's face opens MainActivity with the route and the widget id as extras.
    int id = widgets.createWidgets(LaW_water.class, R.layout.la_widget, 1)[0];
    ImageView face = widgets.getViewFor(id).findViewById(R.id.la_w_face);
    assertNotNull(face.getDrawable());
    assertTrue(face.performClick());
    Intent open = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("water", open.getStringExtra("la-route"));
    assertEquals(id, open.getIntExtra("la-widget", 0));

    // Launching with that intent makes takeRoute answer "water" and counts one tap for the widget.
    Page page = new Page(open);
    assertEquals("water", page.call("LaLive", "takeRoute", "{}").getJSONObject("data").getString("route"));
    assertEquals(1, taps(id));
  }

  @Test
  public void theLiveWidgetShowsTheMomentPressesItsActionsAndGoesPlainAtTheEnd() throws Exception {
    int id = widgets.createWidgets(LaW_live.class, R.layout.la_widget, 1)[0];
    Page page = new Page();
    // Two actions fill btn0 and btn1 and hide btn2; waiting for btn1 to be VISIBLE proves the
    // redraw happened.
    page.call("LaLive", "start", "{token:'t1',id:'a',kind:'gym',title:'Squat',route:'gym/1',"
      + "progress:{value:1,max:3},actions:[{id:'done',label:'Done'},{id:'skip',label:'Skip'}]}");
    service = page.startService();

    View v = await(id, R.id.la_w_btn1, View.VISIBLE);
    Button done = v.findViewById(R.id.la_w_btn0);
    assertEquals("Done", done.getText().toString());
    assertEquals(View.GONE, v.findViewById(R.id.la_w_btn2).getVisibility());
    assertTrue(done.performClick());
    // The Done press starts the service; delivering that intent as start id 2 and running the
    // looper surfaces an "action" event with id "done".
    service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    page.run(0);
    assertEquals("done", page.events("action").get(0).getString("id"));
    assertTrue(v.findViewById(R.id.la_w_face).performClick());
    assertEquals("gym/1", shadowOf(app).getNextStartedActivity().getStringExtra("la-route"));

    // After end, the buttons go GONE and the face falls back to the "live" route.
    page.call("LaLive", "end", "{token:'t1'}");
    v = await(id, R.id.la_w_btn0, View.GONE);
    assertTrue(v.findViewById(R.id.la_w_face).performClick());
    assertEquals("live", shadowOf(app).getNextStartedActivity().getStringExtra("la-route"));
  }

  @Test
  public void widgetIdOneAndTheCardEachKeepTheirRoute() throws Exception {
    // The first widget placed in a test gets id 1. Tapping it must still open water while the live
    // notification opens gym/session/7, so neither overwrites the other's route.
    assertEquals(1, widgets.createWidgets(LaW_water.class, R.layout.la_widget, 1)[0]);
    Page page = new Page();
    page.call("LaLive", "start", "{token:'t1',id:'a',kind:'gym',route:'gym/session/7'}");
    service = page.startService();
    page.run(0);
    android.app.Notification n = shadowOf(service.get()).getLastForegroundNotification();
    // Redraws the water widgets after the notification has been read.
    LaWidgets.updateKind(app, "water");
    assertTrue(widgets.getViewFor(1).findViewById(R.id.la_w_face).performClick());
    assertEquals("water", shadowOf(app).getNextStartedActivity().getStringExtra("la-route"));
    n.contentIntent.send();
    assertEquals("gym/session/7", shadowOf(app).getNextStartedActivity().getStringExtra("la-route"));
  }

  @Test
  public void aLiveFaceWithoutARouteTapsAsLive() throws Exception {
    int id = widgets.createWidgets(LaW_live.class, R.layout.la_widget, 1)[0];
    Page page = new Page();
    page.call("LaLive", "start", "{token:'t1',id:'a',kind:'gym',actions:[{id:'done'}]}");
    service = page.startService();
    assertTrue(await(id, R.id.la_w_btn0, View.VISIBLE).findViewById(R.id.la_w_face).performClick());
    assertEquals("live", shadowOf(app).getNextStartedActivity().getStringExtra("la-route"));
  }

  @Test
  public void theDeclaredConfigChangesKeepTheActivitySoALaunchCountsOnce() throws Exception {
    Page page = new Page(new Intent(app, MainActivity.class).putExtra("la-route", "water").putExtra("la-widget", 5));
    android.content.res.Configuration turned = new android.content.res.Configuration(app.getResources().getConfiguration());
    turned.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    // MainActivity handles this change itself, so the same instance stays and the launch is
    // counted only once.
    page.controller.configurationChange(turned);
    assertTrue(page.activity == page.controller.get());
    assertEquals(1, taps(5));
    assertEquals("water", page.call("LaLive", "takeRoute", "{}").getJSONObject("data").getString("route"));
  }

  @Test
  public void onlyALaunchFromAWidgetCountsATap() throws Exception {
    // A widget id of 0 counts nothing (the preferences stay empty); id 5 counts one tap.
    new Page(new Intent(app, MainActivity.class).putExtra("la-route", "water").putExtra("la-widget", 0));
    assertTrue(app.getSharedPreferences(LaWidgetStore.PREFS, Context.MODE_PRIVATE).getAll().isEmpty());
    new Page(new Intent(app, MainActivity.class).putExtra("la-route", "water").putExtra("la-widget", 5));
    assertEquals(1, taps(5));
  }
}
