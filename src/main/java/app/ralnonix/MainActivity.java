package app.ralnonix;

import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

/** The start: the web app in the app's own web view, with the native plugins. */
public class MainActivity extends BridgeActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    registerPlugin(LaFilesPlugin.class);
    registerPlugin(LaLivePlugin.class);
    registerPlugin(LaUpdatePlugin.class);
    super.onCreate(savedInstanceState);
    // File inputs that name extensions get the any-file picker.
    getBridge().getWebView().setWebChromeClient(new LaChromeClient(getBridge()));
  }

  @Override
  protected WebView createWebView() {
    return new LaWebView(this);
  }
}
