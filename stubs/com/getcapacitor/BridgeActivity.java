// Stand-in for Capacitor's Android runtime (not served here): the activity that hosts the page
// and its plugins, and hands the system's callbacks to the bridge.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {

  private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();
  protected Bridge bridge;

  /** Registers a plugin class; call before super.onCreate. */
  public void registerPlugin(Class<? extends Plugin> plugin) {
    initialPlugins.add(plugin);
  }

  /** The web view the page is shown in. */
  protected WebView createWebView() {
    return new WebView(this);
  }

  public Bridge getBridge() {
    return bridge;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = createWebView();
    setContentView(webView);
    bridge = new Bridge(this, webView, initialPlugins);
  }

  @Override
  protected void onResume() {
    super.onResume();
    bridge.getWebView().onResume();
    bridge.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    bridge.getWebView().onPause();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    bridge.onNewIntent(intent);
  }

  @Override
  protected void onDestroy() {
    bridge.onDestroy();
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    bridge.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    bridge.onRequestPermissionsResult(requestCode);
  }
}
