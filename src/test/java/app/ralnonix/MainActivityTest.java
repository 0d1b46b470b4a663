/*
 * Checks that a set-up MainActivity has a LaWebView with LaChromeClient, the LaFiles, LaLive and
 * LaUpdate plugins, and the bundled index page loaded. It also checks that a posted call reaches
 * its plugin and the answer comes back.
 */
package app.ralnonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsWithThePluginsTheChromeClientAndThePage() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertTrue(a.getBridge().getWebView() instanceof LaWebView);
    assertNotNull(a.getBridge().getPlugin("LaFiles"));
    assertNotNull(a.getBridge().getPlugin("LaLive"));
    assertNotNull(a.getBridge().getPlugin("LaUpdate"));
    assertTrue(shadowOf(a.getBridge().getWebView()).getWebChromeClient() instanceof LaChromeClient);
    assertEquals("file:///android_asset/public/index.html",
      shadowOf(a.getBridge().getWebView()).getLastLoadedUrl());
  }

  @Test
  public void aPagesCallReachesItsPluginAndTheAnswerComesBack() throws Exception {
    Page page = new Page();
    JSONObject r = page.call("LaLive", "takeRoute", "{}");
    assertTrue(r.getBoolean("success"));
    // With no launch route, takeRoute answers an empty string.
    assertEquals("", r.getJSONObject("data").getString("route"));
    // An unknown method or an unknown plugin answers success false.
    assertFalse(page.call("LaLive", "fly", "{}").getBoolean("success"));
    assertFalse(page.call("LaNothing", "info", "{}").getBoolean("success"));
  }
}
