/*
 * Paints a themed, density-scaled interface onto an Android Canvas: backgrounds, a chamfered
 * window frame, text, hexagons and progress rings, lifted buttons and checkboxes, meters, tinted
 * icons, bitmaps and JSON-described vectors. The constructor fixes the pixel unit, text scale,
 * canvas size and Theme, and derives a Pal from the theme's two accents; that palette supplies
 * most fill, outline, shadow and text colours. All drawing shares one Paint and one TextPaint, so
 * the style, colour and font are set for each call rather than kept between calls. A caller
 * typically paints surface or background first, then content, then finish, which erases everything
 * outside the frame. Tap regions recorded by hit and hitExact pile up in hits for the caller to
 * read after drawing.
 */
package app.ralnonix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.PathParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Canvas painter. Sizes passed in are density-independent and scaled by u
// (layout) or sp (text).
final class LaWDraw {

  /**
   * A tap region in canvas pixels, paired with the action JSON to run and a label; only hit and
   * hitExact create these.
   */
  static final class Hit {
    final RectF r;
    final JSONObject action;
    final String label;
    Hit(RectF r, JSONObject a, String l) { this.r = r; action = a; label = l; }
  }

  /**
   * Variant codes for button and square; any value other than PRIMARY is drawn in the quiet style.
   */
  static final int QUIET = 0;
  static final int PRIMARY = 1;
  /**
   * Tap regions in the order they were drawn; nothing here ever clears the list.
   */
  final List<Hit> hits = new ArrayList<>();

  final Context ctx;
  final Canvas c;
  /**
   * Shared by all shape drawing; stroke width, cap and join are not reset, so they carry over to
   * later calls that do not set them.
   */
  final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Reconfigured by face before each text draw or measurement.
   */
  final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Pixels per dp; every layout size is multiplied by this.
   */
  final float u;
  /**
   * Pixels per text unit. The text scale is clamped to 0.85–1.3 first, so unit 2.75 with scale 1.5
   * gives 2.75 × 1.3 = 3.575.
   */
  final float sp;
  /**
   * Canvas size in pixels; dpW and dpH convert it back to dp.
   */
  final float W;
  final float H;
  final Theme t;
  /**
   * The active palette, built by the constructor from the theme's accents.
   */
  Pal pal;
  final boolean rounded;
  /**
   * Chamfer length of the frame corners in pixels, 14 dp by default; finish reads it.
   */
  float cut;

  // Optional screen windows cut out by finish(); null means one window
  // covering the whole canvas.
  RectF[] split;
  boolean noNative;

  /**
   * The text scale is clamped, fonts are loaded before any text can be drawn, and the palette is
   * built from the theme's stored accents.
   */
  LaWDraw(Context ctx, Canvas canvas, float unit, float textScale,
      float w, float h, Theme theme, boolean rounded) {
    this.ctx = ctx;
    this.c = canvas;
    this.u = unit;
    // For example, unit 3 with textScale 0.5 clamps to 0.85, so sp = 2.55.
    this.sp = unit * Math.max(0.85f, Math.min(1.3f, textScale));
    this.W = w;
    this.H = h;
    this.t = theme;
    this.rounded = rounded;
    cut = unit * 14;
    fonts(ctx);
    pal = palette(theme, theme.accentA, theme.accentS);
  }
  /**
   * Same as the main constructor with a text scale of 1, so sp equals unit.
   */
  LaWDraw(Context ctx, Canvas canvas, float unit, float w, float h,
      Theme theme, boolean rounded) {
    this(ctx, canvas, unit, 1f, w, h, theme, rounded);
  }

  /**
   * Cached across all instances; only the first construction loads them.
   */
  private static Typeface sans, mono, serif;
  /**
   * If any font lookup throws, all three fall back to the platform families; a lookup that returns
   * null falls back on its own.
   */
  static void fonts(Context ctx) {
    if (sans == null) {
      try {
        sans = ResourcesCompat.getFont(ctx, R.font.la_spline_sans);
        mono = ResourcesCompat.getFont(ctx, R.font.la_martian_mono);
        serif = ResourcesCompat.getFont(ctx, R.font.la_newsreader);
      } catch (RuntimeException e) {
        sans = Typeface.SANS_SERIF;
        mono = Typeface.MONOSPACE;
        serif = Typeface.SERIF;
      }
      if (sans == null) sans = Typeface.SANS_SERIF;
      if (mono == null) mono = Typeface.MONOSPACE;
      if (serif == null) serif = Typeface.SERIF;
    }
  }

  // draw units are dp

  float dpW() { return W / u; }
  /**
   * Canvas size in dp; for example W = 1100 px at u = 2.75 gives 400.
   */
  float dpH() { return H / u; }

  // color

  static int color(String s, int fallback) {
    // A null, empty or unparseable string returns the fallback rather than throwing.
    try {
      return (s == null || s.isEmpty()) ? fallback : Color.parseColor(s);
    } catch (IllegalArgumentException e) {
      return fallback;
    }
  }

  /**
   * Scales the colour's existing alpha by a clamped to 0–1; alpha 255 at a = 0.3 gives round(76.5)
   * = 77.
   */
  static int alpha(int c, float a) {
    a = Math.max(0, Math.min(1, a));
    return Color.argb(Math.round(Color.alpha(c) * a), Color.red(c), Color.green(c), Color.blue(c));
  }

  /**
   * Linear interpolation of all four channels. t is not clamped: 0 gives a and 1 gives b. Black
   * and white at 0.5 give 128 per channel.
   */
  static int mix(int a, int b, float t) {
    return Color.argb(Math.round(Color.alpha(a) + (Color.alpha(b) - Color.alpha(a)) * t),
        Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t),
        Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t),
        Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
  }

  /**
   * Mixes only RGB and keeps a's alpha, so a translucent base stays translucent.
   */
  static int mixRgb(int a, int b, float t) {
    int c = mix(a, b, t);
    return Color.argb(Color.alpha(a), Color.red(c), Color.green(c), Color.blue(c));
  }

  // Contrast maths: readable nudges a colour toward black (light surfaces)
  // or white (dark) until it passes the threshold, in at most 24 steps.

  static double luminance(int c) {
    // WCAG relative luminance: each sRGB channel is linearised, then the channels are weighted
    // toward green. Alpha is ignored.
    double[] v = {Color.red(c) / 255.0, Color.green(c) / 255.0, Color.blue(c) / 255.0};
    for (int i = 0; i < 3; i++) v[i] = v[i] <= 0.03928 ? v[i] / 12.92 : Math.pow((v[i] + 0.055) / 1.055, 2.4);
    return 0.2126 * v[0] + 0.7152 * v[1] + 0.0722 * v[2];
  }

  /**
   * WCAG contrast ratio, from 1 to 21; black against white gives (1 + 0.05) / (0 + 0.05) = 21.
   */
  static double contrast(int a, int b) {
    double la = luminance(a), lb = luminance(b);
    return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
  }

  /**
   * Picks near-black ink or white, whichever contrasts more with the fill; a tie goes to the ink.
   */
  static int onColor(int fill) {
    int ink = 0xFF0B0D10;
    return contrast(fill, ink) >= contrast(fill, 0xFFFFFFFF) ? ink : 0xFFFFFFFF;
  }

  /**
   * The direction is fixed once from the background: luminance above 0.4 pushes toward black,
   * otherwise toward white. Each step moves 8% of the way there. After 24 steps the colour is
   * returned even if it is still below target.
   */
  static int readable(int fg, int bg, double target) {
    int toward = luminance(bg) > 0.4 ? 0xFF000000 : 0xFFFFFFFF;
    // The background is made opaque first so a translucent glass surface is judged as it would
    // look over the dark backdrop.
    for (int i = 0; i < 24 && contrast(fg, opaque(bg)) < target; i++) fg = mix(fg, toward, 0.08f);
    return fg;
  }

  /**
   * Composites a translucent colour over a fixed near-black by its alpha; alpha 0x80 gives roughly
   * half the colour and half the backdrop.
   */
  static int opaque(int c) {
    if (Color.alpha(c) == 255) return c;
    return mix(0xFF0F1114, Color.rgb(Color.red(c), Color.green(c), Color.blue(c)),
        Color.alpha(c) / 255f);
  }

  /**
   * Null or unrecognised phases get the last colour.
   */
  static int phaseColor(String p) {
    switch (p == null ? "" : p) {
    case "evening": return 0xFFC7B3FF;
    case "day": return 0xFF98E2F5;
    case "morning": return 0xFFF6D68A;
    default: return 0xFF4B3FA0;
    }
  }

  // theme

  static final class Theme {
    /**
     * base and base2 are the surface colours. The floats are mix or alpha strengths read by
     * palette and surface: tint, glowA, phaseA, liftDark, quietTint, and wmA for the watermark.
     */
    String look = "pond";
    int base, base2;
    int text, strong, muted, faint, track, line, inRim, ink;
    float tint, glowA, phaseA, liftDark, quietTint, wmA;
    boolean light, eink, glass;
    int accentA, accentS;
    // derived from the palette in theme()
    int bg0, bg1, glow, inner, accent, onAccent;
  }

  /**
   * a and as keep the raw accents; the other fields are derived from them in palette().
   */
  static final class Pal {
    int surf, acc, fill, onFill, lift, quiet, qlift, glow;
    int a, as;
  }

  /**
   * A null or unknown look ends up as "pond". The palette built here fills the theme's derived
   * colours, and bg1 is simply base.
   */
  static Theme theme(String look, int A, int S) {
    Theme t = new Theme();
    t.look = look == null ? "pond" : look;
    switch (t.look) {
    case "glass":
      t.glass = true;
      t.base = 0x8A12141A; t.base2 = 0x1EFFFFFF;
      t.text = 0xFFEEF0F3; t.strong = 0xFFFFFFFF; t.muted = 0xFFC3C8D1; t.faint = 0xFFAEB4BF;
      t.track = 0x29FFFFFF; t.line = 0x24FFFFFF; t.inRim = 0x29FFFFFF;
      t.ink = 0xFF0B0D10;
      t.tint = 0.09f; t.glowA = 0.3f; t.phaseA = 0.16f; t.liftDark = 0.38f;
      t.quietTint = 0.14f; t.wmA = 0.09f;
      break;
    case "eink":
      t.eink = true; t.light = true;
      t.base = t.base2 = 0xFFFFFFFF;
      t.text = t.strong = t.muted = 0xFF000000;
      t.faint = 0xFF222222; t.track = 0xFFD2D2D2; t.line = 0xFF000000; t.inRim = 0x00000000;
      t.ink = 0xFF000000;
      t.tint = 0; t.glowA = 0; t.phaseA = 0; t.liftDark = 1; t.quietTint = 0; t.wmA = 0;
      break;
    case "paper":
      t.light = true;
      t.base = 0xFFF2F3F5; t.base2 = 0xFFFFFFFF;
      t.text = 0xFF15171C; t.strong = 0xFF0B0D10; t.muted = 0xFF4B505B; t.faint = 0xFF5B616D;
      t.track = 0x1D15171C; t.line = 0x17000000; t.inRim = 0x12000000;
      t.ink = 0xFF0B0D10;
      t.tint = 0.11f; t.glowA = 0.3f; t.phaseA = 0; t.liftDark = 0.5f;
      t.quietTint = 0.22f; t.wmA = 0.10f;
      break;
    default:
      t.look = "pond";
      t.base = 0xFF181B21; t.base2 = 0xFF1B1E25;
      t.text = 0xFFE8E9EC; t.strong = 0xFFFFFFFF; t.muted = 0xFFA6ADBB; t.faint = 0xFF949CAD;
      t.track = 0x17FFFFFF; t.line = 0x14FFFFFF; t.inRim = 0x0DFFFFFF;
      t.ink = 0xFF0B0D10;
      t.tint = 0.13f; t.glowA = 0.26f; t.phaseA = 0.14f; t.liftDark = 0.38f;
      t.quietTint = 0.17f; t.wmA = 0.075f;
      break;
    }
    t.accentA = A;
    t.accentS = S;
    Pal p = palette(t, A, S);
    t.bg0 = p.surf;
    t.bg1 = t.base;
    t.glow = p.glow;
    t.accent = p.acc;
    t.onAccent = p.onFill;
    // On e-ink this is white. Light looks keep the base RGB, because a mix factor of 0 changes
    // nothing. Dark looks move 15% toward black.
    t.inner = t.eink ? 0xFFFFFFFF : mixRgb(t.base, 0xFF000000, t.light ? 0.0f : 0.15f);
    return t;
  }

  // The glow always comes from the primary accent (A); the secondary (S)
  // supplies the lift colour.

  static Pal palette(Theme t, int A, int S) {
    // Builds the colour set for one accent pair. A drives the surface tint, glow, dark-mode accent
    // and quiet fill; S drives the light-mode accent and the lift shadow.
    Pal p = new Pal();
    p.a = A;
    p.as = S;
    // The surface is the base nudged toward the primary accent, for example 13% on pond.
    p.surf = t.eink ? 0xFFFFFFFF : mixRgb(t.base, A, t.tint);
    p.glow = alpha(A, t.glowA);
    // E-ink uses fixed black and white and skips every contrast step.
    if (t.eink) {
      p.acc = 0xFF000000; p.fill = 0xFFFFFFFF; p.onFill = 0xFF000000;
      p.lift = 0xFF000000; p.quiet = 0xFFFFFFFF; p.qlift = 0xFF000000;
      return p;
    }
    // Light surfaces darken S by 30% and then correct it to 4.5:1 against the surface. Dark
    // surfaces correct A directly. The fill keeps the uncorrected accent.
    if (t.light) {
      p.acc = readable(mix(S, 0xFF000000, 0.3f), p.surf, 4.5);
      p.fill = S;
    } else {
      p.acc = readable(A, p.surf, 4.5);
      p.fill = A;
    }
    p.onFill = onColor(p.fill);
    // The lift shadow is S moved liftDark of the way to black, 38% on pond and glass.
    p.lift = mix(S, 0xFF000000, t.liftDark);
    p.quiet = mixRgb(t.base2, A, t.quietTint);
    // glass keeps the quiet fill translucent
    if (t.glass) p.quiet = Color.argb(0x33, Color.red(p.quiet), Color.green(p.quiet), Color.blue(p.quiet));
    // The quiet shadow is the readable accent at 55% of its alpha.
    p.qlift = alpha(p.acc, 0.55f);
    return p;
  }

  /**
   * A palette for a different accent pair under the same theme, suitable for the Pal arguments of
   * button, square and sign.
   */
  Pal palOf(int A, int S) { return palette(t, A, S); }

  // Text colour for a seed colour, contrast-corrected against the surface.
  int readableOn(int seed) {
    // Aims for 3:1 rather than the 4.5:1 that palette uses for the accent.
    return t.eink ? 0xFF000000 : readable(seed, pal.surf, 3.0);
  }

  // geometry

  static Path cutPath(RectF r, float c) {
    // Chamfers only the top-left and bottom-right corners by c; the other two stay square. The
    // outline runs clockwise from just past the top-left chamfer.
    Path p = new Path();
    p.moveTo(r.left + c, r.top);
    p.lineTo(r.right, r.top);
    p.lineTo(r.right, r.bottom - c);
    p.lineTo(r.right - c, r.bottom);
    p.lineTo(r.left, r.bottom);
    p.lineTo(r.left, r.top + c);
    p.close();
    return p;
  }

  // surface

  void background() { surface(null, false, null); }

  /**
   * Layers a flat surface fill and a glow rising from below the bottom centre. An optional phase
   * tint from the top-right and an optional accent glow from the top-left follow. Each gradient
   * fades to fully transparent. E-ink skips all gradients but can still draw the watermark.
   */
  void surface(String phase, boolean ambient, String mark) {
    RectF full = new RectF(0, 0, W, H);
    // Clears whatever earlier calls left on the shared paint so the first fill is flat and opaque.
    p.setShader(null);
    p.setXfermode(null);
    p.setStyle(Paint.Style.FILL);
    p.setColor(pal.surf);
    c.drawRect(full, p);
    if (!t.eink) {
      float r = Math.max(W, H);
      // The centre sits below the canvas, so only the upper part of the gradient shows. W = 1000
      // and H = 600 give centre (500, 768) and radius 900.
      p.setShader(new RadialGradient(W * 0.5f, H * 1.28f, r * 0.9f, pal.glow, 0, Shader.TileMode.CLAMP));
      c.drawRect(full, p);
      if (phase != null && t.phaseA > 0) {
        p.setShader(new RadialGradient(W * 1.05f, -H * 0.1f, r * 0.8f,
            alpha(phaseColor(phase), t.phaseA), 0, Shader.TileMode.CLAMP));
        c.drawRect(full, p);
      }
      if (ambient) {
        // ambient glow from the top-left corner in the primary accent
        p.setShader(new RadialGradient(0, 0, r * 0.6f,
            alpha(pal.a, t.light ? 0.28f : 0.22f), 0, Shader.TileMode.CLAMP));
        c.drawRect(full, p);
      }
      // Removes the gradient so later fills on p are flat.
      p.setShader(null);
    }
    // The watermark box runs past the right and bottom edges. With W = 1000 and H = 600, size =
    // min(640, 540) = 540 and the box spans 514..1054 by 135.6..675.6.
    if (mark != null && t.wmA > 0) {
      float size = Math.min(W * 0.64f, H * 0.90f);
      icon(mark, new RectF(W - size * 0.9f, H - size * 0.86f, W + size * 0.1f, H + size * 0.14f),
          alpha(t.strong, t.wmA));
    }
  }

  // frame

  void finish() {
    // Must run after all content, because the erase step below removes anything already drawn
    // outside the windows.
    RectF full = new RectF(0, 0, W, H);
    // Each window gets its own chamfered cut and rim; everything outside
    // all windows is erased.
    RectF[] wins = split != null ? split : new RectF[]{full};
    Path view = new Path();
    // The union lets several chamfered windows form one visible area.
    for (RectF win : wins) view.op(cutPath(win, cut), Path.Op.UNION);
    p.setShader(null);
    p.setStyle(Paint.Style.STROKE);
    for (RectF win : wins) {
      // E-ink draws a 2 dp black rim inset by one unit, with the chamfer shortened so it follows
      // the inset edge. Other looks draw a thin rim only when inRim is not zero.
      if (t.eink) {
        p.setStrokeWidth(u * 2f);
        p.setColor(0xFF000000);
        RectF rr = new RectF(win.left + u, win.top + u, win.right - u, win.bottom - u);
        c.drawPath(cutPath(rr, cut - u * 0.6f), p);
      } else if (t.inRim != 0) {
        p.setStrokeWidth(Math.max(1, u * 0.75f));
        p.setColor(t.inRim);
        RectF rr = new RectF(win.left + 0.5f, win.top + 0.5f, win.right - 0.5f, win.bottom - 0.5f);
        c.drawPath(cutPath(rr, cut - u * 0.2f), p);
      }
    }
    // DST_OUT with an opaque paint clears the destination alpha, so on a bitmap with an alpha
    // channel everything outside the windows becomes transparent.
    p.setStyle(Paint.Style.FILL);
    p.setColor(0xFF000000);
    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    Path outside = new Path();
    outside.addRect(full, Path.Direction.CW);
    outside.op(view, Path.Op.DIFFERENCE);
    c.drawPath(outside, p);
    // Without this reset every later fill on p would erase instead of paint.
    p.setXfermode(null);
  }

  // type

  private void face(TextPaint tp, String font, int weight, float size) {
    // Only "mono" and "serif" are recognised; anything else, null included, is sans. Weight goes
    // through the 'wght' variation axis. Mono at size 18 or more is tracked tighter. The skew is
    // reset so an earlier italic does not leak in.
    tp.setTypeface("mono".equals(font) ? mono : "serif".equals(font) ? serif : sans);
    tp.setTextSize(sp * size);
    tp.setFontVariationSettings("'wght' " + weight);
    tp.setLetterSpacing("mono".equals(font) && size >= 18 ? -0.03f : 0);
    tp.setTextSkewX(0);
  }

  /**
   * A synthetic slant through skew; block resets it after drawing.
   */
  private void italic(TextPaint tp) { tp.setTextSkewX(-0.18f); }

  /**
   * Uses the same face settings as drawing, so the result matches line for the same arguments;
   * null measures as empty.
   */
  float width(String t, String font, int weight, float size) {
    face(tp, font, weight, size);
    return tp.measureText(t == null ? "" : t);
  }

  // draw one line: ellipsized to maxw, start alignment, color color.

  float line(String t, float x, float y, float maxw, String font, int weight, float size, int color) {
    // y is the baseline. A negative maxw is treated as 0. The return value is the width actually
    // drawn after ellipsizing, and 0 when nothing is drawn.
    if (t == null || t.isEmpty()) return 0;
    face(tp, font, weight, size);
    tp.setColor(color);
    CharSequence s = TextUtils.ellipsize(t, tp, Math.max(0, maxw), TextUtils.TruncateAt.END);
    c.drawText(s, 0, s.length(), x, y, tp);
    return tp.measureText(s, 0, s.length());
  }

  // End-aligned single line: draw ENDING at xRight. Returns the drawn width.
  float lineEnd(String t, float xRight, float y, float maxw, String font, int weight, float size, int color) {
    // Measures the ellipsized text before drawing so it can end exactly at xRight; a 120 px result
    // with xRight 300 starts at 180.
    if (t == null || t.isEmpty()) return 0;
    face(tp, font, weight, size);
    CharSequence s = TextUtils.ellipsize(t, tp, Math.max(0, maxw), TextUtils.TruncateAt.END);
    float wline = tp.measureText(s, 0, s.length());
    tp.setColor(color);
    c.drawText(s, 0, s.length(), xRight - wline, y, tp);
    return wline;
  }

  // Middle-aligned single line: draw CENTERED on cx.
  float lineMid(String t, float cx, float y, float maxw, String font, int weight, float size, int color) {
    // Starts at cx minus half the measured width, after ellipsizing.
    if (t == null || t.isEmpty()) return 0;
    face(tp, font, weight, size);
    CharSequence s = TextUtils.ellipsize(t, tp, Math.max(0, maxw), TextUtils.TruncateAt.END);
    float wline = tp.measureText(s, 0, s.length());
    tp.setColor(color);
    c.drawText(s, 0, s.length(), cx - wline / 2, y, tp);
    return wline;
  }

  // Same as eyebrow.
  float label(String text, float x, float y, float maxw, int color) {
    // Returns eyebrow's line height, not a width.
    return eyebrow(text, x, y, maxw, color);
  }

  // mono 500 9.5px 0.12em letterspacing uppercase

  float eyebrow(String t, float x, float y, float maxw, int color) {
    // Unlike line, y is the top of the line: the baseline sits 0.82 of the text size below it. The
    // return is the line height, 1.05 × size; with sp = 3 that is 29.925 px.
    if (t == null || t.isEmpty()) return 0;
    face(tp, "mono", 500, 9.5f);
    tp.setLetterSpacing(0.12f);
    tp.setColor(color);
    CharSequence s = TextUtils.ellipsize(t.toUpperCase(), tp, Math.max(0, maxw), TextUtils.TruncateAt.END);
    c.drawText(s, 0, s.length(), x, y + sp * 9.5f * 0.82f, tp);
    tp.setLetterSpacing(0);
    return sp * 9.5f * 1.05f;
  }

  /**
   * Measures the uppercase text with the eyebrow's spacing and no ellipsis, for sizing space
   * before an eyebrow is drawn.
   */
  float labelWidth(String t) {
    face(tp, "mono", 500, 9.5f);
    tp.setLetterSpacing(0.12f);
    float wline = tp.measureText(t == null ? "" : t.toUpperCase());
    tp.setLetterSpacing(0);
    return wline;
  }

  /**
   * The same height that eyebrow returns.
   */
  float eyebrowH() { return sp * 9.5f * 1.05f; }

  // wrapped text block, start-aligned, ellipsized after maxLines.

  float block(String t, float x, float y, float maxw, String font, int weight, float size,
      int color, int maxLines) { return block(t, x, y, maxw, font, weight, size, color, maxLines, false); }

  /**
   * y is the top of the block. Wrap width is truncated to whole pixels. Line spacing is 1.18× for
   * serif and 1.12× otherwise. Text past maxLines ends with an ellipsis. Returns the laid-out
   * height in pixels, or 0 when nothing is drawn.
   */
  float block(String t, float x, float y, float maxw, String font, int weight, float size,
      int color, int maxLines, boolean italic) {
    if (t == null || t.isEmpty() || maxw <= 0 || maxLines < 1) return 0;
    face(tp, font, weight, size);
    if (italic) italic(tp);
    tp.setColor(color);
    float lh = "serif".equals(font) ? 1.18f : 1.12f;
    StaticLayout layout = StaticLayout.Builder.obtain(t, 0, t.length(), tp, (int) maxw)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
        .setLineSpacing(0, lh)
        .setIncludePad(false)
        .setMaxLines(Math.max(1, maxLines))
        .setEllipsize(TextUtils.TruncateAt.END)
        .build();
    c.save();
    c.translate(x, y);
    layout.draw(c);
    c.restore();
    tp.setTextSkewX(0);
    return layout.getHeight();
  }

  /**
   * Lays out like block without drawing, for reserving space. A maxLines below 1 is treated as 1
   * here, whereas block returns 0 for it.
   */
  float blockHeight(String t, float maxw, String font, int weight, float size, int maxLines) {
    if (t == null || t.isEmpty() || maxw <= 0) return 0;
    face(tp, font, weight, size);
    float lh = "serif".equals(font) ? 1.18f : 1.12f;
    StaticLayout layout = StaticLayout.Builder.obtain(t, 0, t.length(), tp, (int) maxw)
        .setLineSpacing(0, lh)
        .setIncludePad(false)
        .setMaxLines(Math.max(1, maxLines))
        .setEllipsize(TextUtils.TruncateAt.END)
        .build();
    return layout.getHeight();
  }

  /**
   * No line limit and default line spacing, so this counts every wrapped line the full text needs.
   */
  int lineCount(String t, float maxw, String font, int weight, float size) {
    if (t == null || t.isEmpty() || maxw <= 0) return 0;
    face(tp, font, weight, size);
    return StaticLayout.Builder.obtain(t, 0, t.length(), tp, (int) maxw)
        .setIncludePad(false).build().getLineCount();
  }

  // big value: mono 500 value + 11 muted unit, unit after a 4-unit gap.

  float big(String value, String unitText, float x, float y, float size, int color) {
    // The value may run the full canvas width. The unit follows a 4 dp gap in 11-size muted mono,
    // clipped to the room left before the right edge. The return is the combined width. An empty
    // value still leaves the gap before the unit.
    float vw = line(value, x, y, W, "mono", 500, size, color);
    if (unitText != null && !unitText.isEmpty()) {
      vw += u * 4;
      vw += line(unitText, x + vw, y, Math.max(0, W - x - vw), "mono", 400, 11, t.muted);
    }
    return vw;
  }

  /**
   * Mirrors big's layout without ellipsizing, so it can exceed what big would draw in a narrow
   * space.
   */
  float bigWidth(String value, String unitText, float size) {
    float out = width(value, "mono", 500, size);
    if (unitText != null && !unitText.isEmpty()) out += u * 4 + width(unitText, "mono", 400, 11);
    return out;
  }

  // Flat-top hexagon filling the given bounds.

  static Path hexPath(RectF bounds) {
    // Top and bottom edges span the middle half of the width; the side points sit at mid-height.
    // It is regular only when height is 0.866 × width.
    Path p = new Path();
    float w = bounds.width(), h = bounds.height();
    p.moveTo(bounds.left + w * 0.25f, bounds.top);
    p.lineTo(bounds.left + w * 0.75f, bounds.top);
    p.lineTo(bounds.right, bounds.top + h * 0.5f);
    p.lineTo(bounds.left + w * 0.75f, bounds.bottom);
    p.lineTo(bounds.left + w * 0.25f, bounds.bottom);
    p.lineTo(bounds.left, bounds.top + h * 0.5f);
    p.close();
    return p;
  }

  // Bounds of a flat-top hexagon of the given width centred on (cx, cy).
  static RectF hexRect(float cx, float cy, float side) {
    // Height is width × 0.866, the regular flat-top ratio; width 40 gives a 40 × 34.64 box.
    final float apothem = side * 0.866f / 2f;
    return new RectF(cx - side / 2f, cy - apothem, cx + side / 2f, cy + apothem);
  }
  /**
   * Clears any shader so the hexagon is a flat fill.
   */
  void hex(RectF r, int color) {
    p.setShader(null);
    p.setStyle(Paint.Style.FILL);
    p.setColor(color);
    c.drawPath(hexPath(r), p);
  }
  /**
   * Insets by half the stroke so the outline stays inside r. Miter joins keep the corners sharp.
   * The paint is left in FILL style.
   */
  void hexOutline(RectF r, int color, float width) {
    p.setStyle(Paint.Style.STROKE);
    p.setStrokeWidth(width);
    p.setStrokeJoin(Paint.Join.MITER);
    p.setColor(color);
    RectF box = new RectF(r);
    box.inset(width / 2f, width / 2f);
    c.drawPath(hexPath(box), p);
    p.setStyle(Paint.Style.FILL);
  }

  // The same hexagon as hexPath, but starting at the middle of the top edge
  // so progress begins there.
  static Path ringPath(RectF r) {
    // Seven points instead of six, so that distance along the path is measured from the top
    // middle.
    Path p = new Path();
    float w = r.width(), h = r.height();
    p.moveTo(r.left + w * 0.5f, r.top);
    p.lineTo(r.left + w * 0.75f, r.top);
    p.lineTo(r.right, r.top + h * 0.5f);
    p.lineTo(r.left + w * 0.75f, r.bottom);
    p.lineTo(r.left + w * 0.25f, r.bottom);
    p.lineTo(r.left, r.top + h * 0.5f);
    p.lineTo(r.left + w * 0.25f, r.top);
    p.close();
    return p;
  }

  // Progress ring: the track first, then the fraction of the path length
  // in color.

  void ring(RectF r, float fraction, int color, float width) {
    // Works on a copy so the caller's rect is untouched, and insets by half the stroke so the ring
    // fits inside r. PathMeasure is forced closed, so the length includes the last edge back to
    // the top. The shape is symmetric, so a fraction of 0.5 ends at the middle of the bottom edge.
    r = new RectF(r);
    r.inset(width / 2, width / 2);
    Path outline = ringPath(r);
    p.setShader(null);
    p.setStyle(Paint.Style.STROKE);
    p.setStrokeWidth(width);
    p.setStrokeJoin(Paint.Join.MITER);
    p.setStrokeCap(Paint.Cap.BUTT);
    p.setColor(t.eink ? 0xFFD2D2D2 : t.track);
    c.drawPath(outline, p);
    float f = Math.max(0, Math.min(1, fraction));
    if (f > 0) {
      PathMeasure meter = new PathMeasure(outline, true);
      Path arc = new Path();
      meter.getSegment(0f, meter.getLength() * f, arc, true);
      p.setColor(color);
      c.drawPath(arc, p);
    }
    p.setStyle(Paint.Style.FILL);
  }

  /**
   * The stroke is 1.6 times the requested width.
   */
  void hexRing(RectF r, float fraction, int color, float width) {
    ring(r, fraction, color, width * 1.6f);
  }

  // Hexagonal sign: secondary-accent fill with the icon on top.
  RectF sign(float cx, float cy, float r, String name, Pal pal) {
    // r is the hexagon's width. The icon box is half that width and centred. The fill is the raw
    // secondary accent, not a contrast-corrected one. Returns the hexagon bounds for use with hit.
    RectF hexagon = hexRect(cx, cy, r);
    hex(hexagon, t.eink ? 0xFF000000 : pal.as);
    float s = r * 0.5f / 2f;
    icon(name, new RectF(cx - s, cy - s, cx + s, cy + s), t.eink ? 0xFFFFFFFF : 0xFF0B0D10);
    return hexagon;
  }
  /**
   * Uses the instance palette.
   */
  RectF sign(float cx, float cy, float r, String name) {
    return sign(cx, cy, r, name, pal);
  }
  /**
   * A filled flat-top hexagon of the given width centred on the point.
   */
  void hexDot(float cx, float cy, float size, int color) {
    hex(hexRect(cx, cy, size), color);
  }

  // controls

  float depth() { return u * 3f; }

  /**
   * The result is at least 28 dp. Otherwise it is (textBlock + 22) × sp × 0.92; textBlock 14 with
   * sp = 3 gives 99.36 px.
   */
  float buttonH(float textBlock) {
    return Math.max(u * 28, (textBlock + 22) * sp * 0.92f);
  }

  /**
   * Adds 26 dp padding, the label width at weight 600 and a 15-unit icon, plus a 6 dp gap when
   * both a label and an icon are present.
   */
  float buttonW(String label, String icon, float textSize) {
    float w = u * 26f;
    if (label != null && !label.isEmpty()) w += width(label, "sans", 600, textSize);
    if (icon != null) w += sp * 15f + (label == null || label.isEmpty() ? 0 : u * 6f);
    return w;
  }

  /**
   * A width of 0 or less means auto width. Unpressed buttons draw a shadow offset by depth.
   * Pressed buttons move the face onto the shadow's place and draw no shadow. The returned rect is
   * the face as drawn, so it includes that shift.
   */
  RectF button(float x, float y, float wOrAuto, float h, String label, String iconName,
      int variant, boolean pressed, float textSize, Pal pal) {
    if (pal == null) pal = this.pal;
    float w = wOrAuto <= 0 ? buttonW(label, iconName, textSize) : wOrAuto;
    float depth = depth();
    RectF r = new RectF(x, y, x + w, y + h);
    if (pressed) r.offset(depth, depth);
    p.setShader(null);
    p.setStyle(Paint.Style.FILL);
    if (!pressed) {
      p.setColor(variant == PRIMARY ? pal.lift : pal.qlift);
      c.drawRect(r.left + depth, r.top + depth, r.right + depth, r.bottom + depth, p);
    }
    int content;
    // Primary is a solid accent fill with on-fill content. Quiet is the quiet fill with
    // accent-coloured content.
    if (variant == PRIMARY) {
      p.setColor(t.eink ? 0xFFFFFFFF : pal.fill);
      c.drawRect(r, p);
      content = t.eink ? 0xFF000000 : pal.onFill;
    } else {
      p.setColor(pal.quiet);
      c.drawRect(r, p);
      // quiet keeps an accent outline; eink gets the hard rule below instead
      if (!t.eink) {
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(u * 1.5f);
        p.setColor(alpha(pal.acc, 0.7f));
        RectF outline = new RectF(r);
        outline.inset(u * 0.75f, u * 0.75f);
        c.drawRect(outline, p);
        p.setStyle(Paint.Style.FILL);
      }
      content = t.eink ? 0xFF000000 : pal.acc;
    }
    // E-ink gives both variants a 2 dp black border.
    if (t.eink) {
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeWidth(u * 2f);
      p.setColor(0xFF000000);
      RectF outline = new RectF(r);
      outline.inset(u, u);
      c.drawRect(outline, p);
      p.setStyle(Paint.Style.FILL);
    }
    // The icon is capped at half the button height, so it can be smaller than buttonW assumed.
    float iconW = iconName != null ? Math.min(sp * 15f, h * 0.5f) : 0;
    float labelW = (label != null && !label.isEmpty()) ? width(label, "sans", 600, textSize) : 0;
    float gap = iconW > 0 && labelW > 0 ? u * 6f : 0;
    // shrink the label in steps while it is wider than the room left
    float availableW = r.width() - u * 20f - iconW - gap;
    // The factor multiplies the already-reduced size on each pass, so the shrinkage compounds:
    // 0.92, then 0.92 × 0.86 ≈ 0.79 of the original. Whatever is still too wide gets ellipsized
    // below.
    for (float factor = 0.92f; labelW > availableW && factor > 0.8f; factor -= 0.06f) {
      float smaller = textSize * factor;
      float smallerW = width(label, "sans", 600, smaller);
      if (smallerW < labelW) { textSize = smaller; labelW = smallerW; }
    }
    float drawW = Math.min(labelW, Math.max(0, availableW));
    // Centres the combined icon, gap and label as one group.
    float left = r.centerX() - (iconW + gap + drawW) / 2f;
    if (iconW > 0) {
      float half = iconW / 2f;
      icon(iconName, new RectF(left, r.centerY() - half, left + iconW, r.centerY() + half), content);
    }
    if (drawW > 0) {
      face(tp, "sans", 600, textSize);
      tp.setColor(content);
      // One pixel of slack lets a label measured at exactly drawW pass without an ellipsis.
      CharSequence s = TextUtils.ellipsize(label, tp, drawW + 1, TextUtils.TruncateAt.END);
      Paint.FontMetrics fm = tp.getFontMetrics();
      // Offsetting by half of ascent plus descent centres the glyphs vertically on the face.
      c.drawText(s, 0, s.length(), left + iconW + gap, r.centerY() - (fm.ascent + fm.descent) / 2f, tp);
    }
    return r;
  }

  /**
   * Uses the instance palette.
   */
  RectF button(float x, float y, float wOrAuto, float h, String label, String iconName,
      int variant, boolean pressed, float textSize) {
    return button(x, y, wOrAuto, h, label, iconName, variant, pressed, textSize, null);
  }

  // square icon button: surface with lift shadow + icon or mono glyph.

  RectF square(float x, float y, float size, String icon, String glyph, int variant, boolean pressed,
      Pal pal) {
    // Reuses button with no label or icon to get the face and shadow. Content is then drawn on the
    // returned rect, so it follows the pressed offset. The glyph size is capped at 11 and
    // otherwise about 38% of the button height in text units.
    if (pal == null) pal = this.pal;
    RectF r = button(x, y, size, size, null, null, variant, pressed, 12, pal);
    int content = t.eink ? 0xFF000000 : (variant == PRIMARY ? pal.onFill : pal.acc);
    if (icon != null) {
      float s = size * 0.46f;
      icon(icon, new RectF(r.centerX() - s / 2, r.centerY() - s / 2, r.centerX() + s / 2, r.centerY() + s / 2), content);
    } else if (glyph != null) {
      float glyphSize = Math.min(11, size / sp * 0.38f);
      face(tp, "mono", 500, glyphSize);
      tp.setColor(content);
      float w = tp.measureText(glyph);
      Paint.FontMetrics fm = tp.getFontMetrics();
      c.drawText(glyph, r.centerX() - w / 2, r.centerY() - (fm.ascent + fm.descent) / 2, tp);
    }
    return r;
  }

  // checkbox with lift shadow; checked draws a tick on the accent fill.

  RectF checkbox(float x, float y, float size, boolean checked) {
    // A checked box is drawn pressed, shifted 2 dp with no shadow, with a tick on the accent fill.
    // An unchecked box has a shadow, the quiet fill and an outline. Only the instance palette is
    // used. The returned rect includes the shift.
    float depth = u * 2f;
    RectF r = new RectF(x, y, x + size, y + size);
    p.setStyle(Paint.Style.FILL);
    if (checked) {
      r.offset(depth, depth);
      p.setColor(t.eink ? 0xFF000000 : pal.fill);
      c.drawRect(r, p);
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeWidth(u * 2f);
      p.setStrokeCap(Paint.Cap.ROUND);
      p.setStrokeJoin(Paint.Join.ROUND);
      p.setColor(t.eink ? 0xFFFFFFFF : pal.onFill);
      Path tick = new Path();
      // Tick points are fractions of the box size, so the mark scales with it.
      tick.moveTo(r.left + size * 0.24f, r.centerY());
      tick.lineTo(r.left + size * 0.43f, r.bottom - size * 0.27f);
      tick.lineTo(r.right - size * 0.22f, r.top + size * 0.27f);
      c.drawPath(tick, p);
      p.setStyle(Paint.Style.FILL);
    } else {
      p.setColor(pal.qlift);
      c.drawRect(r.left + depth, r.top + depth, r.right + depth, r.bottom + depth, p);
      p.setColor(pal.quiet);
      c.drawRect(r, p);
      // unchecked gets an outline so it reads as a control, not background
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeWidth((t.eink ? 2f : 1.5f) * u);
      p.setColor(t.eink ? 0xFF000000 : alpha(pal.acc, 0.7f));
      RectF outline = new RectF(r);
      outline.inset(u * 0.75f, u * 0.75f);
      c.drawRect(outline, p);
      p.setStyle(Paint.Style.FILL);
    }
    return r;
  }

  // ===== status devices ====================================================
  //
  // bar: a flat meter on the track colour, filled from the left by fraction.
  void bar(RectF r, float fraction, int color) {
    // The track fills r, then the fill covers fraction × width from the left. Fractions are
    // clamped to 0–1, so 0.25 of a 200 px bar fills 50 px.
    p.setShader(null);
    p.setStyle(Paint.Style.FILL);
    p.setColor(t.eink ? 0xFFD2D2D2 : t.track);
    c.drawRect(r, p);
    fraction = Math.max(0, Math.min(1, fraction));
    if (fraction > 0) {
      p.setColor(color);
      c.drawRect(new RectF(r.left, r.top, r.left + r.width() * fraction, r.bottom), p);
    }
  }

  // a 4-unit meter along the bottom edge of the canvas.
  void edge(float fraction, int color) {
    // A 4 dp strip across the full canvas width at the very bottom.
    bar(new RectF(0, H - 4 * u, W, H), fraction, color);
  }

  // a hairline separator from x0 to x1 at y in the theme's line colour.
  void rule(float x0, float x1, float y) {
    p.setShader(null);
    p.setStyle(Paint.Style.FILL);
    p.setColor(t.line);
    // At least one pixel thick even on low-density screens.
    c.drawRect(x0, y, x1, y + Math.max(1, u * 0.75f), p);
  }

  // inner shape

  void inner(RectF region) {
    // A chamfered panel with 9 dp corners: light grey on e-ink, otherwise the strong colour at 5%
    // alpha.
    p.setShader(null);
    p.setStyle(Paint.Style.FILL);
    p.setColor(t.eink ? 0xFFEEEEEE : alpha(t.strong, 0.05f));
    c.drawPath(cutPath(region, u * 9), p);
  }

  // icons

  void icon(String name, RectF box, int color) {
    // Icons are drawable resources found by name with a fixed prefix; an unknown or null name
    // draws nothing. mutate keeps the tint from affecting other users of the same drawable state.
    // SRC_IN keeps the shape and replaces its colour. Bounds are rounded to whole pixels.
    int id = name == null ? 0 : ctx.getResources().getIdentifier("la_n_" + name, "drawable", ctx.getPackageName());
    if (id == 0) return;
    Drawable d = ContextCompat.getDrawable(ctx, id);
    if (d == null) return;
    d = d.mutate();
    d.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    d.setBounds(new Rect(Math.round(box.left), Math.round(box.top), Math.round(box.right), Math.round(box.bottom)));
    d.draw(c);
  }

  /**
   * The same name lookup as icon, without drawing.
   */
  static boolean hasIcon(Context ctx, String name) {
    return name != null && ctx.getResources().getIdentifier("la_n_" + name, "drawable", ctx.getPackageName()) != 0;
  }

  /**
   * A white hexagon on e-ink gets a black outline. The icon is 42% of the width, centred. Returns
   * the hexagon bounds.
   */
  RectF hexButton(float cx, float cy, float size, String icon, int fill, int content) {
    RectF r = hexRect(cx, cy, size);
    hex(r, fill);
    // on e-ink a white hexagon gets a black outline so it stays visible
    if (t.eink && fill == 0xFFFFFFFF) hexOutline(r, 0xFF000000, u * 2f);
    float s = size * 0.42f;
    icon(icon, new RectF(cx - s / 2, cy - s / 2, cx + s / 2, cy + s / 2), content);
    return r;
  }
  // images

  static Bitmap picture(String value) {
    // Accepts a data URI, using everything after its first comma, or bare base64. Bad base64
    // throws an IllegalArgumentException, caught here as null. Bytes that are not an image make
    // decodeByteArray return null.
    if (value == null || value.isEmpty()) return null;
    try {
      String raw = value.startsWith("data:") ? value.substring(value.indexOf(',') + 1) : value;
      byte[] bytes = Base64.decode(raw, Base64.DEFAULT);
      return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    } catch (RuntimeException e) {
      return null;
    }
  }

  RectF fitted(Bitmap bitmap, RectF bounds) {
    return fitted(bitmap, bounds, true, 1f);
  }

  RectF fitted(Bitmap bitmap, RectF bounds, boolean centered, float alpha) {
    if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) return null;
    // Scales uniformly to fit inside bounds and always centres vertically; centered only controls
    // horizontal placement. A 200 × 100 bitmap in a 100 × 100 box scales by 0.5 and draws 100 ×
    // 50. alpha runs 0–1. E-ink draws the image in greyscale.
    float scale = Math.min(bounds.width() / bitmap.getWidth(), bounds.height() / bitmap.getHeight());
    float drawW = bitmap.getWidth() * scale;
    float drawH = bitmap.getHeight() * scale;
    float left = centered ? bounds.centerX() - drawW / 2f : bounds.left;
    RectF drawn = new RectF(left, bounds.centerY() - drawH / 2f, left + drawW, bounds.centerY() + drawH / 2f);
    Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    imagePaint.setAlpha(Math.round(alpha * 255f));
    if (t.eink) {
      ColorMatrix grey = new ColorMatrix();
      grey.setSaturation(0f);
      imagePaint.setColorFilter(new ColorMatrixColorFilter(grey));
    }
    c.drawBitmap(bitmap, null, drawn, imagePaint);
    return drawn;
  }

  /**
   * Stretches to bounds without keeping the aspect ratio; a null bitmap draws nothing.
   */
  void bitmap(Bitmap bitmap, RectF bounds) {
    if (bitmap == null) return;
    c.drawBitmap(bitmap, null, bounds, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
  }

  // declarative vectors

  void vector(JSONObject vector, RectF bounds) {
    // A "bitmap" key takes priority and is drawn through fitted. Otherwise "box" gives the view
    // size, defaulting to 100 × 100, and "paths" lists entries with "d", "fill", "stroke",
    // "width", "clipper" and "clip".
    if (vector == null) return;
    if (vector.has("bitmap")) {
      fitted(picture(vector.optString("bitmap")), bounds);
      return;
    }
    JSONArray viewBox = vector.optJSONArray("box");
    float vw = viewBox != null ? (float) viewBox.optDouble(0, 100) : 100;
    float vh = viewBox != null ? (float) viewBox.optDouble(1, 100) : 100;
    float scale = Math.min(bounds.width() / vw, bounds.height() / vh);
    c.save();
    // After the translate and scale, path coordinates and stroke widths are in view-box units,
    // centred in bounds.
    c.translate(bounds.centerX() - vw * scale / 2, bounds.centerY() - vh * scale / 2);
    c.scale(scale, scale);
    JSONArray paths = vector.optJSONArray("paths");
    Path clipper = null;
    for (int i = 0; paths != null && i < paths.length(); i++) {
      JSONObject entry = paths.optJSONObject(i);
      if (entry == null) continue;
      Path path;
      try {
        path = PathParser.createPathFromPathData(entry.optString("d"));
      } catch (RuntimeException e) {
        path = null;
      }
      if (path == null) continue;
      // The latest "clipper" path clips every later entry flagged "clip"; an entry that is both
      // clips to itself. Entries flagged "clip" before any clipper draw unclipped.
      if (entry.optBoolean("clipper")) clipper = path;
      boolean clip = entry.optBoolean("clip") && clipper != null;
      if (clip) {
        c.save();
        c.clipPath(clipper);
      }
      String fill = entry.optString("fill", "");
      if (!fill.isEmpty() && !"none".equals(fill)) {
        p.setStyle(Paint.Style.FILL);
        // An unparseable colour becomes 0, which is fully transparent.
        p.setColor(color(fill, 0));
        c.drawPath(path, p);
      }
      String stroke = entry.optString("stroke", "");
      if (!stroke.isEmpty() && !"none".equals(stroke)) {
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth((float) entry.optDouble("width", 1));
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setColor(color(stroke, 0));
        c.drawPath(path, p);
      }
      if (clip) c.restore();
    }
    p.setStyle(Paint.Style.FILL);
    // Matches the save before the translate; each clipped entry balances its own save.
    c.restore();
  }

  // touch

  void hit(RectF r, JSONObject action, String label) {
    // Extends the region right and down by the lift depth to cover the shadow. It then grows each
    // axis, centred, to at least 44 dp and is clipped to the canvas. At u = 3, a 60 × 30 px button
    // becomes 69 × 39 and then 132 × 132.
    if (r == null || action == null) return;
    RectF exact = new RectF(r);
    exact.right += depth();
    exact.bottom += depth();
    float min = u * 44;
    if (exact.width() < min) exact.inset(-(min - exact.width()) / 2, 0);
    if (exact.height() < min) exact.inset(0, -(min - exact.height()) / 2);
    exact.intersect(0, 0, W, H);
    hits.add(new Hit(exact, action, label));
  }

  /**
   * Records r exactly as given, only clipped to the canvas, with no depth or size padding.
   */
  void hitExact(RectF r, JSONObject action, String label) {
    if (r == null || action == null) return;
    RectF exact = new RectF(r);
    exact.intersect(0, 0, W, H);
    hits.add(new Hit(exact, action, label));
  }

  /**
   * Builds the action {"tap": target} that hit and hitExact store.
   */
  static JSONObject tap(String target) {
    JSONObject action = new JSONObject();
    try { action.put("tap", target); } catch (Exception ignored) { }
    return action;
  }
}
