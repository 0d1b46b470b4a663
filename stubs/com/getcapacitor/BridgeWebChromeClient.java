// Stand-in for Capacitor's Android runtime (not served here): the web view's chrome client; a
// page's file input opens the system picker and its pick goes back to the page.
package com.getcapacitor;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class BridgeWebChromeClient extends WebChromeClient {

  private final Bridge bridge;

  public BridgeWebChromeClient(Bridge bridge) {
    this.bridge = bridge;
  }

  @Override
  public boolean onShowFileChooser(
    WebView webView,
    ValueCallback<Uri[]> filePathCallback,
    WebChromeClient.FileChooserParams fileChooserParams
  ) {
    bridge.startForResult(fileChooserParams.createIntent(),
      (code, data) -> filePathCallback.onReceiveValue(FileChooserParams.parseResult(code, data)));
    return true;
  }
}
