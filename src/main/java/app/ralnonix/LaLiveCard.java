/*
 * Builds the home-screen card's RemoteViews from one JSON object and an accent colour, in a big
 * and a small layout. Headings, text, the hexagon ring and the progress bar are painted into ARGB
 * bitmaps with LaWDraw under the "pond" theme and set on image views. The clock is a Chronometer,
 * with its base converted from wall-clock time to elapsed realtime. Both layouts share ring() and
 * clock(); only the big one shows the optional text line and bar. Every size is given in dp and
 * multiplied by the display density before allocating bitmaps.
 */
package app.ralnonix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The live card's RemoteViews, in a big and a small layout. Text, ring and bar are drawn
 * into bitmaps; the clock is a chronometer run by the launcher.
 */
final class LaLiveCard {

    /** Dark ground of the card. */
    static final int GROUND = 0xFF16191F;
    /** Width in dp of the text and bar bitmaps. */
    private static final float TEXT_W = 250f;

    /**
     * Not instantiable; only the static builders are used.
     */
    private LaLiveCard() {}

    /** The big layout: ring, heading, optional text line, clock and optional bar. */
    static RemoteViews big(Context ctx, JSONObject spec, int accent) {
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.la_live_card);
        float dp = ctx.getResources().getDisplayMetrics().density;
        // At 72dp the ring gets the glow, because ring() adds it from 56dp up.
        rv.setImageViewBitmap(R.id.la_lc_ring, ring(ctx, spec, accent, 72, dp));
        // "sub" becomes the muted label above the title; when it is empty the app name is used
        // instead.
        String sub = spec.optString("sub", "");
        rv.setImageViewBitmap(R.id.la_lc_head,
                head(ctx, sub.isEmpty() ? ctx.getString(R.string.app_name) : sub,
                        spec.optString("title", ""), accent, dp));
        String txt = spec.optString("text", "");
        // The text view is hidden when "text" is empty, and a bitmap is drawn only when it is
        // shown.
        rv.setViewVisibility(R.id.la_lc_line, txt.isEmpty() ? View.GONE : View.VISIBLE);
        if (!txt.isEmpty())
            rv.setImageViewBitmap(R.id.la_lc_line, line(ctx, txt, accent, dp));
        clock(rv, spec);
        // The same "progress" object also fills the ring; without it the bar is hidden.
        JSONObject prog = spec.optJSONObject("progress");
        if (prog != null) {
            rv.setViewVisibility(R.id.la_lc_bar, View.VISIBLE);
            rv.setImageViewBitmap(R.id.la_lc_bar, bar(ctx, prog, accent, dp));
        } else rv.setViewVisibility(R.id.la_lc_bar, View.GONE);
        return rv;
    }

    /** The small layout: a smaller ring, title and text beside it, and the clock. */
    static RemoteViews small(Context ctx, JSONObject spec, int accent) {
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.la_live_card_small);
        float dp = ctx.getResources().getDisplayMetrics().density;
        rv.setImageViewBitmap(R.id.la_lc_ring, ring(ctx, spec, accent, 36, dp));
        rv.setImageViewBitmap(R.id.la_lc_head,
                pair(ctx, spec.optString("title", ""), spec.optString("text", ""), accent, dp));
        clock(rv, spec);
        return rv;
    }

    /**
     * The live clock, driven by the launcher. With {@code until} it counts down to that
     * time; otherwise it counts up from {@code base}. Wall-clock times are turned into
     * elapsed-realtime bases. {@code paused} stops it.
     */
    private static void clock(RemoteViews rv, JSONObject spec) {
        JSONObject ck = spec.optJSONObject("clock");
        // Without a "clock" object the chronometer is hidden.
        if (ck == null) {
            rv.setViewVisibility(R.id.la_lc_clock, View.GONE);
            return;
        }
        boolean paused = spec.optBoolean("paused", false);
        long now = System.currentTimeMillis(), e = SystemClock.elapsedRealtime();
        boolean countdown = ck.has("until");
        // Countdown: with "until" 90 s ahead and elapsed 1,000,000 ms, base is 1,090,000, so it
        // shows 1:30 and falls. Count-up with "base" 60 s ago shows 1:00 and rises; a missing
        // "base" starts at zero.
        long base = countdown ? e + (ck.optLong("until") - now)
                : e - (now - ck.optLong("base", now));
        rv.setViewVisibility(R.id.la_lc_clock, View.VISIBLE);
        // When paused the chronometer is not started, so the launcher does not advance it.
        rv.setChronometer(R.id.la_lc_clock, base, null, !paused);
        rv.setChronometerCountDown(R.id.la_lc_clock, countdown);
    }

    /** A painter on the given canvas, with the bundled fonts loaded and the "pond" theme
        in the accent colour. */
    private static LaWDraw draw(Context ctx, Canvas cv, float dp, int w, int h, int accent) {
        LaWDraw.fonts(ctx);
        return new LaWDraw(ctx, cv, dp, w, h, LaWDraw.theme("pond", accent, accent), true);
    }

    private static Bitmap head(Context ctx, String label, String title, int accent, float dp) {
        // 250×40 dp: a muted label over a 16-size, weight-600 title.
        int w = Math.round(TEXT_W * dp), h = Math.round(40 * dp);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        LaWDraw d = draw(ctx, new Canvas(b), dp, w, h, accent);
        d.label(label, 0, 1 * dp, w, d.t.muted);
        d.line(title, 0, 33 * dp, w, "sans", 600, 16, d.t.text);
        return b;
    }

    private static Bitmap line(Context ctx, String txt, int accent, float dp) {
        int w = Math.round(TEXT_W * dp);
        // A painter on a 1×1 bitmap measures the wrapped height first, using the same font
        // arguments as block(), so the real bitmap fits the text plus 2 dp.
        Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        LaWDraw dm = draw(ctx, new Canvas(probe), dp, w, 1, accent);
        // Kept at least 1 pixel, because a bitmap cannot be created with zero height.
        int h = Math.max(1, Math.round(dm.blockHeight(txt, w, "sans", 400, 13, 2) + 2 * dp));
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        LaWDraw d = draw(ctx, new Canvas(b), dp, w, h, accent);
        d.block(txt, 0, 0, w, "sans", 400, 13, d.t.muted, 2);
        return b;
    }

    private static Bitmap pair(Context ctx, String title, String sub, int accent, float dp) {
        int w = Math.round(160 * dp), h = Math.round(36 * dp);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        LaWDraw d = draw(ctx, new Canvas(b), dp, w, h, accent);
        // Without a subtitle the title sits lower, at 23dp instead of 15dp.
        boolean two = !sub.isEmpty();
        d.line(title, 0, two ? 15 * dp : 23 * dp, w, "sans", 600, 14, d.t.text);
        if (two) d.line(sub, 0, 32 * dp, w, "sans", 400, 12, d.t.muted);
        return b;
    }

    /** The hexagon progress ring with the icon inside; from 56dp up it gets a soft glow
        behind it. */
    private static Bitmap ring(Context ctx, JSONObject spec, int accent, int widthDp, float dp) {
        int size = Math.round(widthDp * dp);
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas ca = new Canvas(b);
        LaWDraw d = draw(ctx, ca, dp, size, size, accent);
        boolean glow = widthDp >= 56;
        if (glow) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setShader(new RadialGradient(size / 2f, size / 2f, size / 2f,
                    LaWDraw.alpha(accent, 0.34f), Color.TRANSPARENT, Shader.TileMode.CLAMP));
            ca.drawRect(0, 0, size, size, p);
        }
        // The glow needs margin, so the ring edge is 80% of the bitmap instead of 96%; at 72dp and
        // density 2 that is 144 px and 115.2 px.
        float edge = size * (glow ? 0.8f : 0.96f);
        // Filled fraction: value over max, or over the segments' total length when max
        // is missing.
        float frac = 0f;
        JSONObject pr = spec.optJSONObject("progress");
        if (pr != null) {
            // Without a positive max, each segment counts its len, and zero or missing counts as
            // 1: lens 3, 0 and missing give 5, so a value of 2 fills 0.4.
            int mx = pr.optInt("max", 0);
            if (mx <= 0) {
                JSONArray segs = pr.optJSONArray("segments");
                if (segs != null) {
                    for (int i = 0; i < segs.length(); i++)
                        mx += Math.max(1, segs.optJSONObject(i).optInt("len", 1));
                }
                // With neither, 100, as the bar counts it.
                if (mx <= 0) mx = 100;
            }
            frac = Math.max(0f, Math.min(1f, (float) pr.optInt("value", 0) / mx));
        }
        // The stroke is 7% of the bitmap, but never thinner than 2.5dp.
        d.hexRing(LaWDraw.hexRect(size / 2f, size / 2f, edge), frac, accent, Math.max(2.5f * dp, size * 0.07f));
        // The icon occupies a centred square whose side is 40% of the ring edge.
        float face = edge * 0.40f / 2f;
        d.icon(spec.optString("icon"), new RectF(size / 2f - face, size / 2f - face,
                size / 2f + face, size / 2f + face), accent);
        return b;
    }

    /** A progress bar, plain or split into segments. */
    static Bitmap bar(Context ctx, JSONObject pr, int accent, float dp) {
        int w = Math.round(TEXT_W * dp), h = Math.round(6 * dp);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        LaWDraw d = draw(ctx, new Canvas(b), dp, w, h, accent);
        JSONArray segs = pr.optJSONArray("segments");
        int total = 0;
        if (segs != null) for (int i = 0; i < segs.length(); i++)
            total += Math.max(1, segs.optJSONObject(i).optInt("len", 1));
        // An explicit "max" wins; otherwise it is the segments' total, or 100 when there are none.
        int max = pr.optInt("max", total > 0 ? total : 100);
        // value is clamped to 0..max, so an out-of-range value fills all or nothing.
        int val = Math.max(0, Math.min(max, pr.optInt("value", 0)));
        if (segs == null || segs.length() == 0 || total <= 0) {
            d.bar(new RectF(0, 0, w, h), (float) val / Math.max(1, max), accent);
            return b;
        }
        // Each segment gets a slice in proportion to its len, in its own colour, filled
        // by what is left of the value.
        float gap = Math.min(3 * dp, (float) w / segs.length() / 4f);
        float unit = (w - gap * (segs.length() - 1)) / total;
        float x = 0;
        for (int i = 0; i < segs.length(); i++) {
            JSONObject s = segs.optJSONObject(i);
            int len = Math.max(1, s.optInt("len", 1));
            float sw = len * unit;
            int c = LaWDraw.color(s.optString("color", ""), accent);
            // The value is spent segment by segment: with lens 2 and 3 and value 4, the first
            // fills 2/2 and the second 2/3.
            float filled = Math.max(0, Math.min(len, val));
            d.bar(new RectF(x, 0, x + sw, h), filled / len, c);
            val -= len;
            x += sw + gap;
        }
        return b;
    }
}
