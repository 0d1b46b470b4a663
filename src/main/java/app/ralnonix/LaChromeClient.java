package app.ralnonix;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

/**
 * Lets the webview's file pickers accept arbitrary file types on Android.
 * When the page asks for capture it still gets the default handling;
 * otherwise a MIME-typed pick is passed through unchanged, but anything
 * expressed as a file extension (".pdf", ".json") falls back to any file.
 */
public class LaChromeClient extends BridgeWebChromeClient {
	public LaChromeClient(Bridge bridge) {
		super(bridge);
	}

	@Override
	public boolean onShowFileChooser(
		WebView webView,
		ValueCallback<Uri[]> filePathCallback,
		WebChromeClient.FileChooserParams fileChooserParams
	) {
		// Capture requests keep the original params so camera or recorder handling is untouched;
		// only extension-style accepts lose their filter.
		WebChromeClient.FileChooserParams delegate =
			!fileChooserParams.isCaptureEnabled() && byExtension(fileChooserParams.getAcceptTypes())
				? new AnyFile(fileChooserParams)
				: fileChooserParams;

		return super.onShowFileChooser(webView, filePathCallback, delegate);
	}

	/**
	 * Returns true if any single entry starts with a dot, so a mixed list like "image/png,.pdf"
	 * also opens the any-file picker.
	 */
	private static boolean byExtension(String[] accepts) {
		// A null accept list counts as no extension hint and leaves the params unchanged.
		if (accepts == null) return false;

		for (String type : accepts) {
			// MIME types always carry a slash, so anything dot-prefixed is an
			// extension hint (".pdf").
			if (type != null && type.trim().startsWith(".")) {
				return true;
			}
		}

		return false;
	}

	/** Same picker/title, but allows any file. */
	private static final class AnyFile extends WebChromeClient.FileChooserParams {
		private final WebChromeClient.FileChooserParams base;

		AnyFile(WebChromeClient.FileChooserParams base) {
			this.base = base;
		}

		@Override
		public int getMode() {
			return base.getMode();
		}

		@Override
		public String[] getAcceptTypes() {
			// Reported to the superclass as a wildcard so nothing it derives from the accept list
			// narrows the pick again.
			return new String[] { "*/*" };
		}

		@Override
		public CharSequence getTitle() {
			return base.getTitle();
		}

		@Override
		public String getFilenameHint() {
			return base.getFilenameHint();
		}

		@Override
		public Intent createIntent() {
			// A plain GET_CONTENT picker for any openable file.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			return intent;
		}

		@Override
		public boolean isCaptureEnabled() {
			// Forced off so a wrapped request can never be treated as a capture.
			return false;
		}
	}
}
