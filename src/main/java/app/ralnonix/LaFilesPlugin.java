/*
 * Stages bytes sent from the page as base64 chunks into a per-transfer directory under the app
 * cache, then hands them to a system picker. begin must come first and returns a random id; append
 * adds chunks to that id, and finish or abort ends it. Open transfers live in a concurrent map
 * shared by the plugin methods, the activity callbacks and the save thread. finish in save mode
 * opens a create-document picker whose callback copies the file to the chosen URI off the main
 * thread, while share mode opens a chooser for a FileProvider URI.
 */
package app.ralnonix;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plugin: LaFiles
 *
 * Moves bytes out of the app through native pickers:
 *
 * - begin/append/finish produce a cacheDir file from base64 chunks.
 * - finish with mode:"save" opens the system document picker; the bytes are
 *   streamed from the temp file into the URI the user picked.
 * - finish with mode:"share" hands the temp file to the system share sheet via a
 *   FileProvider URI.
 */
@CapacitorPlugin(name = "LaFiles")
public class LaFilesPlugin extends Plugin {

	private static final String DIR = "la-outbox";
	/**
	 * One day, 86,400,000 ms; sweep deletes only transfer directories older than this that no open
	 * transfer uses.
	 */
	private static final long KEEP_MS = 24L * 60 * 60 * 1000;

	/**
	 * Keyed by the id from begin; drop runs on the save thread as well, so the map must be
	 * concurrent.
	 */
	private final Map<String, Pending> open = new ConcurrentHashMap<>();

	private static final class Pending {
		final File file;
		final String name;
		final String mime;

		Pending(File file, String name, String mime) {
			this.file = file;
			this.name = name;
			this.mime = mime;
		}
	}

	private File outbox() {
		File dir = new File(getContext().getCacheDir(), DIR);

		dir.mkdirs();

		return dir;
	}

	/**
	 * A child counts as active when it is the parent directory of an open transfer's file; the age
	 * check uses the directory's own timestamp, and only one level of nested files is deleted
	 * before the directory itself.
	 */
	private void sweep(File dir) {
		File[] children = dir.listFiles();

		if (children == null) return;

		long now = System.currentTimeMillis();

		for (File child : children) {
			boolean active = false;

			for (Pending pending : open.values()) {
				if (child.equals(pending.file.getParentFile())) {
					active = true;
				}
			}

			if (!active && now - child.lastModified() > KEEP_MS) {
				File[] nested = child.listFiles();

				if (nested != null) {
					for (File file : nested) {
						file.delete();
					}
				}

				child.delete();
			}
		}
	}

	/** Replace characters that are unsafe in file names; keep at most the last 120 characters. */
	private static String safeName(String name) {
		// Each run of separators, reserved characters or control characters becomes one dash, so
		// "a/b:c.txt" becomes "a-b-c.txt".
		String clean = (name == null ? "" : name).replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]+", "-").trim();

		if (clean.isEmpty() || clean.equals(".") || clean.equals("..")) {
			clean = "life-archive-file";
		}

		// Keeps the tail so the extension survives; a 130-character name loses its first 10
		// characters.
		return clean.length() > 120 ? clean.substring(clean.length() - 120) : clean;
	}

	@PluginMethod
	public void begin(PluginCall call) {
		String name = safeName(call.getString("name"));
		String mime = call.getString("mime", "application/octet-stream");

		// The default covers a missing key; this line also covers an explicit null or empty
		// string.
		if (mime == null || mime.isEmpty()) mime = "application/octet-stream";

		File root = outbox();

		sweep(root);

		String id = UUID.randomUUID().toString();
		File dir = new File(root, id);

		if (!dir.mkdirs()) {
			call.reject("Could not prepare the file.");
			return;
		}

		File file = new File(dir, name);

		try {
			// Creates the empty file now, so append can open it in append mode and finish works
			// even with no chunks.
			new FileOutputStream(file).close();
		} catch (IOException e) {
			call.reject("Could not prepare the file.", e);
			return;
		}

		open.put(id, new Pending(file, name, mime));

		JSObject out = new JSObject();

		out.put("id", id);
		call.resolve(out);
	}

	@PluginMethod
	public void append(PluginCall call) {
		// A missing id becomes "", which matches no entry and rejects.
		Pending pending = open.get(call.getString("id", ""));

		if (pending == null) {
			call.reject("Unknown file.");
			return;
		}

		String data = call.getString("data", "");

		try (FileOutputStream out = new FileOutputStream(pending.file, true)) {
			// Each chunk is decoded on its own, so chunk boundaries must fall on whole base64
			// groups; malformed input throws IllegalArgumentException and is rejected.
			out.write(Base64.decode(data, Base64.DEFAULT));
			call.resolve();
		} catch (IOException | IllegalArgumentException e) {
			call.reject("Could not write the file.", e);
		}
	}

	@PluginMethod
	public void abort(PluginCall call) {
		// An unknown id is ignored and the call still resolves.
		drop(call.getString("id", ""));
		call.resolve();
	}

	@PluginMethod
	public void finish(PluginCall call) {
		Pending pending = open.get(call.getString("id", ""));

		if (pending == null) {
			call.reject("Unknown file.");
			return;
		}

		String mode = call.getString("mode", "save");

		// Any mode other than "share" falls through to saving.
		if ("share".equals(mode)) {
			Uri uri;

			try {
				// The authority must match the provider declared for this package, and a file
				// outside its configured paths throws.
				uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", pending.file);
			} catch (IllegalArgumentException e) {
				call.reject("Could not share the file.", e);
				return;
			}

			Intent send = new Intent(Intent.ACTION_SEND);

			send.setType(pending.mime);
			send.putExtra(Intent.EXTRA_STREAM, uri);
			send.setClipData(ClipData.newRawUri(pending.name, uri));
			send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			startActivityForResult(call,
				Intent.createChooser(send, call.getString("title", pending.name)), "shareDone");

			return;
		}

		Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);

		create.addCategory(Intent.CATEGORY_OPENABLE);
		create.setType(pending.mime);
		create.putExtra(Intent.EXTRA_TITLE, pending.name);

		startActivityForResult(call, create, "saveDone");
	}

	@ActivityCallback
	private void shareDone(PluginCall call, ActivityResult result) {
		// Resolves "shared" whatever the result code; only the map entry is removed, so the file
		// stays on disk until a later sweep finds it older than a day.
		open.remove(call.getString("id", ""));

		JSObject out = new JSObject();

		out.put("result", "shared");
		call.resolve(out);
	}

	@ActivityCallback
	private void saveDone(PluginCall call, ActivityResult result) {
		String id = call.getString("id", "");
		Pending pending = open.get(id);

		// An unknown id, a non-OK result or a missing URI all count as cancelled and drop the temp
		// file.
		if (pending == null || result.getResultCode() != Activity.RESULT_OK
			|| result.getData() == null || result.getData().getData() == null) {
			drop(id);

			JSObject out = new JSObject();

			out.put("result", "cancelled");
			call.resolve(out);

			return;
		}

		Uri uri = result.getData().getData();

		// Copy off the main thread; the file can be large.
		new Thread(() -> {
			try (InputStream in = new FileInputStream(pending.file);
				OutputStream out = getContext().getContentResolver().openOutputStream(uri, "wt")) {
				if (out == null) throw new IOException("no output stream");

				// 1 << 18 is 262,144 bytes per read.
				byte[] buffer = new byte[1 << 18];
				int read;

				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
				// Closed before the answer, so a provider that fails to flush or close is a reject.
				out.close();

				drop(id);

				JSObject saved = new JSObject();

				saved.put("result", "saved");
				call.resolve(saved);
			} catch (IOException | SecurityException e) {
				// The temp file is deleted on failure too, so the same id cannot be saved again.
				drop(id);
				call.reject("Could not save the file.", e);
			}
		}, "la-save").start();
	}

	/**
	 * Removes the entry, then the file, then its directory, which deletes only once empty; an
	 * unknown id does nothing.
	 */
	private void drop(String id) {
		Pending pending = open.remove(id);

		if (pending != null) {
			pending.file.delete();

			File dir = pending.file.getParentFile();

			if (dir != null) dir.delete();
		}
	}
}
