package app.ralnonix;

import android.content.Context;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

/**
 * The page's web view. The page drives a running moment (it answers tick, action and fix
 * events), so while {@link LaLiveService} holds it the page keeps running when the activity
 * goes to the background. Released, it pauses with the activity again.
 */
public class LaWebView extends WebView {

  private static boolean held = false;
  /** The view shown now; hold(false) pauses it if its activity already went to the background. */
  private static WeakReference<LaWebView> shown = new WeakReference<>(null);

  /** A pause that was skipped while held. */
  private boolean pauseOwed = false;

  public LaWebView(Context context) {
    super(context);
    shown = new WeakReference<>(this);
  }

  /** Called on the main thread by the service: true when it takes a moment, false when it stops. */
  static void hold(boolean on) {
    held = on;
    LaWebView v = shown.get();
    if (!on && v != null && v.pauseOwed) v.onPause();
  }

  @Override
  public void onPause() {
    pauseOwed = held;
    if (!held) super.onPause();
  }

  @Override
  public void onResume() {
    pauseOwed = false;
    super.onResume();
  }
}
