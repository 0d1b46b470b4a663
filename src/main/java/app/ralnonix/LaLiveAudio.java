/*
 * Plays short audio cues described by JSON chime objects. plan() posts each chime to the
 * main-thread handler, and when it fires play() routes it to an asset player, a synthesized PCM
 * note buffer, or text-to-speech. Every sound calls begin() as it starts and done() as it ends.
 * The shared counter sounding therefore requests audio focus on the first sound and abandons it
 * after the last. planned and plannedAt hold the pending runnables so they can be cancelled all at
 * once or beyond a time horizon. Speech engine callbacks are re-posted to the main handler before
 * they touch this state. release() ends use of the object and shuts the engine down.
 */
package app.ralnonix;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LA's sounds. A chime can carry:
 * <ul>
 *   <li>{@code file} - an asset under {@code public/}, played as media.</li>
 *   <li>{@code beep} - three rising pairs for rest, one high note, or one low note.</li>
 *   <li>{@code tone} - a plain sine note: frequency, length, gain.</li>
 *   <li>{@code say}  - a word, spoken by the text-to-speech engine; {@code lang} is a
 *       BCP-47 tag, kept only when the engine has it.</li>
 * </ul>
 * {@code say} can come alongside any of the others. Audio focus is held while something
 * sounds. Words arriving before the engine is ready are queued until it is.
 */
final class LaLiveAudio {

    private static final String TAG = "LaLiveAudio";
    /**
     * Sample rate in Hz for synthesized notes; render() turns note times into sample indices with
     * it, so a 0.15 s note spans 6615 samples.
     */
    private static final int RATE = 44100;

    private final Context app;
    private final AudioManager audio;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Runnables posted by plan() that have not fired yet; an entry leaves this list and plannedAt
     * together, either when it fires or when it is cancelled.
     */
    private final List<Runnable> planned = new ArrayList<>();
    /**
     * Wall-clock due time in ms for each planned runnable, read by cancelPlanAfter() to decide
     * which ones stay.
     */
    private final Map<Runnable, Long> plannedAt = new HashMap<>();
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Sounds started through begin() and not yet ended through done(); focus is held exactly while
     * this is above zero.
     */
    private int sounding = 0;
    private AudioFocusRequest focus;

    private TextToSpeech tts;
    private boolean ttsReady = false;
    /**
     * Words waiting for the engine, each stored as {text, lang, rate-as-string}; the init callback
     * parses the rate back.
     */
    private final List<String[]> ttsQueue = new ArrayList<>();
    /**
     * Counter behind the utterance IDs "la-1", "la-2", and so on, so each speak() call gets a
     * distinct ID.
     */
    private int utterance = 0;

    LaLiveAudio(Context c) {
        app = c.getApplicationContext();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Usage shared by beeps, speech and the focus request; speech() differs only in content type,
     * while media() is used for asset files.
     */
    private static AudioAttributes guidance() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
    }
    private static AudioAttributes speech() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
    }
    private static AudioAttributes media() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    /** First sound begins: take the floor, so music ducks rather than drowns a beep.
        Released when the last sound ends. Never holds focus while silent. */
    private void begin() {
        // The counter is raised even when audio is null or the request fails, so the matching
        // done() always has something to lower; only the step from 0 to 1 requests focus.
        if (++sounding > 1 || audio == null) return;
        try {
            // A transient, may-duck request: other playback is lowered rather than stopped for the
            // length of the cue.
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(guidance())
                    .setWillPauseWhenDucked(false).build();
            audio.requestAudioFocus(focus);
        } catch (RuntimeException e) { Log.w(TAG, "focus", e); }
    }

    private void done() {
        // Clamped at zero so an extra done() cannot push the count negative and leave focus held
        // after a later sound ends.
        sounding = Math.max(0, sounding - 1);
        // focus is null when no request was built, for example when audio is null or the builder
        // threw, so there is nothing to abandon.
        if (sounding <= 0 && audio != null && focus != null) {
            try { audio.abandonAudioFocusRequest(focus); } catch (RuntimeException e) {
                Log.w(TAG, "focus", e); }
            focus = null;
        }
    }

    /** Is something currently sounding? */
    boolean busy() { return sounding > 0; }

    /** Schedule each chime at its {@code at} time. Any chime already planned is dropped
        first; a chime more than 1.5 s overdue is skipped. */
    void plan(JSONArray chimes) {
        // A new plan always replaces the old one rather than merging with it.
        cancelPlan();
        if (chimes == null) return;
        long now = System.currentTimeMillis();
        for (int i = 0; i < chimes.length(); i++) {
            JSONObject c = chimes.optJSONObject(i);
            if (c == null) continue;
            // A chime without "at" is due immediately.
            long at = c.optLong("at", now);
            long delay = at - now;
            // Up to 1.5 s late still plays: at 1000 ms in the past the delay is -1000, which is
            // posted with zero delay; at 2000 ms past it is dropped.
            if (delay < -1500) continue;
            // The one-element array lets the lambda refer to itself, so on firing it removes its
            // own bookkeeping before playing.
            final Runnable[] cell = new Runnable[1];
            cell[0] = () -> {
                planned.remove(cell[0]); plannedAt.remove(cell[0]);
                play(c);
            };
            planned.add(cell[0]);
            // now + delay equals the chime's "at", or now when it had none.
            plannedAt.put(cell[0], now + delay);
            main.postDelayed(cell[0], Math.max(0, delay));
        }
    }

    /** Are chimes still waiting to sound? */
    boolean hasPlan() { return !planned.isEmpty(); }

    void cancelPlan() {
        for (Runnable r : planned) main.removeCallbacks(r);
        planned.clear();
        plannedAt.clear();
    }

    /** Cancel the chimes due later than {@code millis} from now; nearer ones stay. */
    void cancelPlanAfter(long millis) {
        // With millis 5000, a chime due in 3 s stays and one due in 8 s is cancelled.
        long horizon = System.currentTimeMillis() + millis;
        // Iterates over a copy because planned shrinks inside the loop; a runnable with no stored
        // time is cancelled too.
        for (Runnable r : new ArrayList<>(planned)) {
            Long due = plannedAt.get(r);
            if (due != null && due <= horizon) continue;
            main.removeCallbacks(r);
            planned.remove(r);
            plannedAt.remove(r);
        }
    }

    /** Silence entirely: planned chimes, playing files and speech. */
    void stopAll() {
        cancelPlan();
        // Each live player is stopped, released and balanced with done(); stop() can throw in some
        // player states, and that is ignored so release still runs.
        for (MediaPlayer p : new ArrayList<>(players)) {
            try { p.stop(); } catch (RuntimeException ignored) {}
            p.release(); done();
        }
        players.clear();
        // Utterances cut off here report through the listener's onStop, which posts the done() for
        // them.
        if (tts != null) tts.stop();
        ttsQueue.clear();
    }

    /** One chime: its file, beep or tone, and its word. */
    void play(JSONObject c) {
        // file, beep and tone are exclusive in that priority order; the defaults are volume 0.8
        // and a 660 Hz, 450 ms tone at gain 0.18.
        if (c.has("file")) file(c.optString("file"), (float) c.optDouble("volume", 0.8));
        else if (c.has("beep")) beep(c.optString("beep"));
        else if (c.has("tone")) tone(c.optDouble("tone", 660), c.optInt("ms", 450),
                c.optDouble("gain", 0.18));
        // Speech is independent of the sound above; an empty lang keeps the engine's current
        // language.
        if (c.has("say")) say(c.optString("say"), c.optString("lang", ""),
                c.optDouble("rate", 1.0));
    }

    // ---- file -------------------------------------------------------------

    /** An asset under public/, played from its descriptor, or from a copy in the cache
        when it cannot be opened that way. */
    void file(String rel, float volume) {
        // Any path containing ".." is refused; leading slashes are stripped, so "/a.ogg" becomes
        // "public/a.ogg".
        if (rel == null || rel.isEmpty() || rel.contains("..")) return;
        String p = "public/" + rel.replaceFirst("^/+", "");
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setAudioAttributes(media());
            // openFd fails on a compressed asset; such an asset is copied out instead.
            try (AssetFileDescriptor afd = app.getAssets().openFd(p)) {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } catch (IOException descriptor) {
                // Reached when openFd throws IOException; if the copy fails too, the outer catch
                // logs it and releases the player.
                mp.setDataSource(cached(p).getAbsolutePath());
            }
            // Volume is clamped to 0..1 and applied equally to both channels.
            float v = Math.max(0, Math.min(1, volume));
            mp.setVolume(v, v);
            // Completion and error both remove the player, release it and balance begin(); the
            // error listener returns true so completion is not reported as well.
            mp.setOnCompletionListener(m -> { players.remove(m); m.release(); done(); });
            mp.setOnErrorListener((m, what, extra) -> {
                players.remove(m); m.release(); done(); return true;
            });
            // prepare() is synchronous, and begin() runs only after it succeeds, so an unreadable
            // asset never takes focus.
            mp.prepare();
            begin(); players.add(mp);
            mp.start();
        } catch (RuntimeException | IOException e) {
            Log.w(TAG, "file " + rel, e); mp.release();
        }
    }

    /** The asset copied out once into the cache; a copy that is missing or empty is
        written again. */
    private File cached(String p) throws IOException {
        File dir = new File(app.getCacheDir(), "la-sounds");
        // The asset path is flattened into a single file name: "public/a/b.ogg" becomes
        // "public_a_b.ogg".
        File f = new File(dir, p.replace('/', '_'));
        // An empty file, such as one left by an interrupted copy, is treated as missing and
        // rewritten.
        if (!f.isFile() || f.length() <= 0) {
            f.getParentFile().mkdirs();
            try (InputStream in = app.getAssets().open(p);
                    OutputStream out = new FileOutputStream(f)) {
                byte[] buf = new byte[65536]; int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
        }
        return f;
    }

    // ---- tone -------------------------------------------------------------

    /** "rest": three rising pairs of notes; "high": one high note; anything else one
        low note. */
    void beep(String kind) {
        // Each note is {frequency Hz, length s, peak amplitude, start offset s}.
        List<double[]> notes = new ArrayList<>();  // hz, len(s), peak, at(s)
        if ("rest".equals(kind)) {
            double t = 0;
            // Each pair starts 0.5 s after the previous one, with its upper note 0.18 s after its
            // lower one; the last note ends at 1.0 + 0.18 + 0.15 = 1.33 s.
            for (double[] chord : new double[][] { {880, 1174}, {988, 1319}, {1109, 1480} }) {
                notes.add(new double[] { chord[0], 0.15, 0.275, t });
                notes.add(new double[] { chord[1], 0.15, 0.275, t + 0.18 });
                t += 0.5;
            }
        } else if ("high".equals(kind)) {
            notes.add(new double[] { 1320, 0.35, 0.25, 0 });
        } else {  // low
            notes.add(new double[] { 880, 0.14, 0.25, 0 });
        }
        render(notes);
    }

    /** A plain sine: frequency, length, gain. Length and gain are clamped rather than
        refused. */
    void tone(double hz, int ms, double gain) {
        List<double[]> notes = new ArrayList<>();
        // A length under 50 ms is raised to 0.05 s, and gain is held within 0.01..0.6.
        notes.add(new double[] { hz, Math.max(0.05, ms / 1000.0),
                Math.max(0.01, Math.min(0.6, gain)), 0 });
        render(notes);
    }

    /** Lay the notes down as 16-bit PCM and play the buffer once. Mono, at RATE.
        Every note rises over 20 ms and then decays exponentially. */
    private void render(List<double[]> notes) {
        double len = 0;
        // The buffer length is the latest note end, for example 1.33 s for "rest".
        for (double[] n : notes) len = Math.max(len, n[3] + n[1]);
        // Adds 50 ms of silence: for "rest", ceil(1.38 × 44100) = 60858 samples.
        int total = (int) Math.ceil((len + 0.05) * RATE);
        short[] buf = new short[total];
        for (double[] n : notes) {
            // At 44100 Hz the attack is 882 samples.
            int from = (int) (n[3] * RATE), count = (int) (n[1] * RATE);
            int attack = (int) (0.020 * RATE);
            double floor = 0.0001;
            for (int i = 0; i < count && from + i < total; i++) {
                // The envelope grows geometrically from 0.0001 to the peak over the attack, then
                // shrinks geometrically back to 0.0001 at the note's last sample; with peak 0.25
                // it is exactly 0.25 at sample 882.
                double env = i < attack
                        ? floor * Math.pow(n[2] / floor, (double) i / attack)
                        : n[2] * Math.pow(floor / n[2], (double) (i - attack)
                                / Math.max(1, count - attack));
                // The phase counts from the note's own start, so every note begins at zero.
                double s = env * Math.sin(2 * Math.PI * n[0] * i / RATE);
                int idx = from + i;
                // Overlapping notes are summed and clamped to the 16-bit range instead of wrapping
                // around.
                buf[idx] = (short) Math.max(-32768,
                        Math.min(32767, buf[idx] + (int) (s * 32767)));
            }
        }
        try {
            AudioTrack t = new AudioTrack.Builder()
                    .setAudioAttributes(guidance())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(buf.length * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC).build();
            t.write(buf, 0, buf.length);
            // begin() follows a successful build, write and play, so a failed track never takes
            // focus.
            t.play();
            begin();
            // Cleanup is timed from the rendered length plus 120 ms rather than from the playback
            // position; it releases the track and balances begin().
            main.postDelayed(() -> {
                try { t.stop(); } catch (RuntimeException ignored) {}
                t.release(); done();
            }, (long) (len * 1000) + 120);
        } catch (RuntimeException e) {
            Log.w(TAG, "tone", e);
        }
    }

    // ---- say --------------------------------------------------------------

    /** Speak a word. The engine is created on first use; words arriving before it is
        ready are queued and spoken once it is, or dropped if it fails to start. */
    void say(String text, String lang, double rate) {
        // Blank or whitespace-only text is ignored.
        if (text == null || text.trim().isEmpty()) return;
        if (tts == null) {
            // The init callback is re-posted to the main handler so that ttsReady and the queue
            // change on the same thread as say().
            tts = new TextToSpeech(app, status -> main.post(() -> {
                ttsReady = (status == TextToSpeech.SUCCESS);
                // When startup fails, queued words are dropped and the engine is let go, so the
                // next word tries a new one.
                if (!ttsReady) {
                    ttsQueue.clear();
                    if (tts != null) { tts.shutdown(); tts = null; }
                    return;
                }
                tts.setAudioAttributes(speech());
                // Done, error and stop each post one done(), balancing the begin() that speakNow
                // took for that utterance.
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String id) {}
                    @Override public void onDone(String id) { main.post(() -> done()); }
                    @Override public void onError(String id) { main.post(() -> done()); }
                    @Override public void onStop(String id, boolean interrupted) {
                        main.post(() -> done()); }
                });
                // Queued words are spoken in arrival order.
                for (String[] q : new ArrayList<>(ttsQueue))
                    speakNow(q[0], q[1], Double.parseDouble(q[2]));
                ttsQueue.clear();
            }));
        }
        if (!ttsReady) {
            // A null lang is stored as "" so that speakNow treats it as "keep the current
            // language".
            ttsQueue.add(new String[] { text, lang == null ? "" : lang, String.valueOf(rate) });
            return;
        }
        speakNow(text, lang, rate);
    }

    private void speakNow(String text, String lang, double rate) {
        try {
            if (lang != null && !lang.isEmpty()) {
                Locale l = Locale.forLanguageTag(lang);
                // Not installed: keep the engine's own.
                if (tts.isLanguageAvailable(l) >= 0) tts.setLanguage(l);
            }
            // Rate is held within 0.5..2.0.
            tts.setSpeechRate((float) Math.max(0.5, Math.min(2.0, rate)));
            begin();
            utterance++;
            // Refused by the engine: release what begin() took.
            if (tts.speak(text, TextToSpeech.QUEUE_ADD, null, "la-" + utterance)
                    != TextToSpeech.SUCCESS) done();
        } catch (RuntimeException e) { Log.w(TAG, "say", e); done(); }
    }

    /** False only while an engine exists and is not ready. */
    boolean canSpeak() { return tts == null || ttsReady; }

    /** Stop speaking and drop queued words; the engine stays up. */
    void hush() {
        // Stopping the engine triggers onStop for the current utterance, which balances its focus
        // count.
        ttsQueue.clear();
        if (tts != null) tts.stop();
    }

    void release() {
        stopAll();
        // With tts reset to null, a later say() would start a fresh engine.
        if (tts != null) { tts.shutdown(); tts = null; ttsReady = false; }
    }
}
