package app.ralnonix;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Draws the home-screen widgets. Each face is painted with {@link LaWDraw} into a bitmap of
 * the widget's size; a tap opens the app at the face's route. The "live" kind shows the
 * running moment with up to three of its actions.
 */
final class LaWidgets {

  /** Neutral accent of the plain faces. */
  private static final int PLAIN = 0xFF98E2F5;
  private static final int[] BUTTONS = { R.id.la_w_btn0, R.id.la_w_btn1, R.id.la_w_btn2 };

  private LaWidgets() {}

  /** Redraws every placed widget of the kind (provider class LaW_&lt;kind&gt;). */
  static void updateKind(Context ctx, String kind) {
    AppWidgetManager awm = AppWidgetManager.getInstance(ctx);
    int[] ids = awm.getAppWidgetIds(new ComponentName(ctx, "app.ralnonix.LaW_" + kind));
    JSONObject spec = "live".equals(kind) ? LaLiveService.specNow() : null;
    for (int id : ids) awm.updateAppWidget(id, face(ctx, awm.getAppWidgetOptions(id), id, kind, spec));
  }

  private static RemoteViews face(Context ctx, Bundle options, int id, String kind, JSONObject spec) {
    float dp = ctx.getResources().getDisplayMetrics().density;
    // Size in dp from the launcher's options; a plain default when it gave none.
    int wDp = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) : 0;
    int hDp = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0) : 0;
    int w = Math.round((wDp > 0 ? wDp : 180) * dp), h = Math.round((hDp > 0 ? hDp : 110) * dp);
    Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    int accent = spec != null ? LaWDraw.color(spec.optString("color", ""), PLAIN) : PLAIN;
    LaWDraw d = new LaWDraw(ctx, new Canvas(b), dp, w, h, LaWDraw.theme("pond", accent, accent), true);
    d.background();
    RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.la_widget);
    String route;
    if (spec != null) {
      String sub = spec.optString("sub", "");
      float x = 14 * dp;
      d.label(sub.isEmpty() ? ctx.getString(R.string.app_name) : sub, x, 12 * dp, w - 2 * x, d.t.muted);
      d.line(spec.optString("title", ""), x, 44 * dp, w - 2 * x, "sans", 600, 16, d.t.text);
      d.block(spec.optString("text", ""), x, 52 * dp, w - 2 * x, "sans", 400, 13, d.t.muted, 2);
      JSONObject progress = spec.optJSONObject("progress");
      if (progress != null) d.bitmap(LaLiveCard.bar(ctx, progress, accent, dp), new RectF(0, h - 6 * dp, w, h));
      // A moment without a route opens the widget's kind, as the plain face does.
      route = spec.optString("route", "");
      if (route.isEmpty()) route = kind;
    } else {
      if (LaWDraw.hasIcon(ctx, kind)) d.sign(w / 2f, h / 2f - 8 * dp, 24 * dp, kind);
      d.label(kind, 14 * dp, h - 24 * dp, w - 28 * dp, d.t.muted);
      route = kind;
    }
    d.finish();
    // Launchers reapply a new face onto the old views, so buttons from an earlier face are hidden.
    JSONArray actions = spec != null ? spec.optJSONArray("actions") : null;
    for (int i = 0; i < BUTTONS.length; i++) {
      JSONObject a = actions != null ? actions.optJSONObject(i) : null;
      rv.setViewVisibility(BUTTONS[i], a != null ? View.VISIBLE : View.GONE);
      if (a == null) continue;
      rv.setTextViewText(BUTTONS[i], a.optString("label", a.optString("id")));
      rv.setOnClickPendingIntent(BUTTONS[i], LaLiveService.buttonFor(ctx, a.optString("id")));
    }
    rv.setImageViewBitmap(R.id.la_w_face, b);
    Intent open = new Intent(ctx, MainActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .putExtra(LaLiveService.EXTRA_ROUTE, route)
      .putExtra("la-widget", id);
    // Widget ids are positive: a negative request code keeps each tap apart from the others and
    // from the card's (1), since extras do not tell PendingIntents apart.
    rv.setOnClickPendingIntent(R.id.la_w_face, PendingIntent.getActivity(ctx, -id, open,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    return rv;
  }
}
