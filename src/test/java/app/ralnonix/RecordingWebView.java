/*
 * Shadows WebView so every script given to evaluateJavascript is kept, in order, for tests to
 * read.
 */
package app.ralnonix;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's web view, keeping every script evaluated, not just the last. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

  /**
   * Static and never cleared here, so scripts from every web view and earlier test build up until
   * a test clears it.
   */
  static final List<String> SCRIPTS = new ArrayList<>();

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    SCRIPTS.add(script);
    // Passing the call on keeps Robolectric's own record of the last script.
    super.evaluateJavascript(script, callback);
  }
}
