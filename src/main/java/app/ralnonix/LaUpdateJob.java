package app.ralnonix;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.io.IOException;

/**
 * Installs a staged update in the background, when a silent install is possible and an
 * update is waiting; otherwise the job does nothing.
 */
public class LaUpdateJob extends JobService {

  static final int ID = 19_521;

  static void schedule(Context ctx, int minutes) {
    JobScheduler js = ctx.getSystemService(JobScheduler.class);
    if (js == null) return;
    // Minutes are converted with a long multiplier to avoid int overflow; e.g. 90 minutes gives
    // 5,400,000 ms.
    long away = minutes * 60_000L;
    js.schedule(
      new JobInfo.Builder(ID, new ComponentName(ctx, LaUpdateJob.class))
        .setMinimumLatency(away)
        // Thirty minutes of grace lets the system fit it in with its own work.
        .setOverrideDeadline(away + 30 * 60_000L)
        .setPersisted(false)
        .build()
    );
  }

  static void cancel(Context ctx) {
    JobScheduler js = ctx.getSystemService(JobScheduler.class);
    if (js != null) js.cancel(ID);
  }

  @Override
  public boolean onStartJob(JobParameters params) {
    Context ctx = getApplicationContext();
    // Returning false says no work is running, so the job ends at once.
    if (!LaUpdatePlugin.silentPossible(ctx) || LaUpdatePlugin.readyFile(ctx) == null) return false;
    new Thread(
      () -> {
        try {
          LaUpdateInstall.commit(ctx, false);
        } catch (IOException e) {
          // Keep the reason for later.
          LaUpdatePlugin.prefs(ctx).edit().putString("error", e.getMessage()).apply();
        }
        // Called on the worker thread once commit has returned or failed; false means no
        // reschedule.
        jobFinished(params, false);
      },
      "la-update-job"
    ).start();
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    return false; // no retry
  }
}
