// Stand-in for Capacitor's Android runtime (not served here): the web view's chrome client; a
// page's file input opens the system picker and its pick goes back to the page.
package com.getcapacitor;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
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
      (code, data) -> filePathCallback.onReceiveValue(parseResult(code, data)));
    return true;
  }

  /** What FileChooserParams.parseResult gives, which needs the system's WebView to answer. */
  private static Uri[] parseResult(int resultCode, Intent data) {
    if (resultCode != Activity.RESULT_OK || data == null) return null;
    ClipData clip = data.getClipData();
    if (clip == null) return data.getData() != null ? new Uri[] { data.getData() } : null;
    Uri[] uris = new Uri[clip.getItemCount()];
    for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
    return uris;
  }
}
