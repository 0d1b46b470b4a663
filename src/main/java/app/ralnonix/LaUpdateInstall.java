package app.ralnonix;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs the staged update through the system package installer, without asking the user
 * where the system allows that. The result arrives at {@link Status}.
 */
public final class LaUpdateInstall {

  private LaUpdateInstall() {}

  static final String ACTION = "app.ralnonix.UPDATE_STATUS";

  /** Commits the one staged APK; a failed session is abandoned. */
  static void commit(Context ctx, boolean fromForeground) throws IOException {
    File apk = LaUpdatePlugin.readyFile(ctx);
    if (apk == null) throw new IOException("No update is waiting.");
    PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
      PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    params.setAppPackageName(ctx.getPackageName());
    // The declared size must match the bytes written to base.apk.
    params.setSize(apk.length());
    params.setInstallReason(PackageManager.INSTALL_REASON_USER);
    if (Build.VERSION.SDK_INT >= 31) {
      // Install without a confirmation where the system allows it.
      params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
    int id = pi.createSession(params);
    try (PackageInstaller.Session session = pi.openSession(id)) {
      try (OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
        try (InputStream in = new FileInputStream(apk)) {
          // The APK is copied in 256 KiB chunks; fsync makes sure the bytes are on disk before
          // commit.
          byte[] buf = new byte[262144];
          for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
          }
          session.fsync(out);
        }
      }
      int flags = PendingIntent.FLAG_UPDATE_CURRENT;
      // From API 31 the PendingIntent must be mutable so the installer can add its status extras
      // to it.
      if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
      session.commit(PendingIntent
        .getBroadcast(
          ctx,
          id,
          new Intent(ctx, Status.class).setAction(ACTION).putExtra("foreground", fromForeground),
          flags
        )
        .getIntentSender());
    } catch (IOException | RuntimeException e) {
      // Don't leave the failed session behind.
      pi.abandonSession(id);
      // Runtime failures are wrapped so callers only need to handle IOException.
      throw e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e);
    }
  }

  /** The system's answer: either it ran, or it wants a tap we can still give it. */
  public static class Status extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
      SharedPreferences p = LaUpdatePlugin.prefs(ctx);
      int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
      if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
        Intent confirm = Build.VERSION.SDK_INT >= 33
          ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
          : intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // The confirmation screen is shown only when the install started from the foreground; a
        // background job records "needs-tap" instead.
        if (confirm != null && intent.getBooleanExtra("foreground", false)) {
          // Somebody is here: show the system's confirmation.
          confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          ctx.startActivity(confirm);
        } else {
          // Nobody to ask now: note that the update needs a tap.
          p.edit().putString("error", "needs-tap").apply();
        }
      } else if (status != PackageInstaller.STATUS_SUCCESS) {
        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        // Without a system message, the error reads "status" followed by the numeric status code.
        p.edit().putString("error", msg != null ? msg : "status " + status).apply();
      }
      // Success needs no note.
    }
  }
}
