/*
 * Every 500 ms while started, polls frame counters from the native stats array, CPU ticks from
 * /proc/self/stat, a GPU busy percentage and the sticky battery broadcast. It turns counter deltas
 * against the previous poll into rates, then invalidates so onDraw paints the pill from the stored
 * fields. Polling runs only between start() and stop(); detaching from the window or a long press
 * also stops it. onMeasure sizes the view from fgActive and compact, so both the tap handler and
 * update() request a new layout when either changes.
 */
package com.briralor.android;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Locale;

/** Small pill-shaped overlay showing FPS (or frame-generation in/out FPS),
 *  CPU, GPU and battery temperature, refreshed every 500 ms. */
public class HudView extends View {

    /**
     * Bound to the main looper, so update(), its requestLayout() and invalidate() calls run on the
     * UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF pill = new RectF();
    private Typeface noto;
    private boolean compact = false;

    private boolean running = false;
    private double fps = 0.0;
    /**
     * Starts true, so the HUD shows the red-tinted hung colour until a poll sees presented frames.
     */
    private boolean hung = true;

    // Frame-generation in/out rates.
    private boolean fgActive = false;
    private double fgInFps = 0.0;
    private double fgOutFps = 0.0;

    /**
     * onDraw renders any negative percentage as "--%".
     */
    private int cpuPct = -1;       // -1 = unknown
    private int gpuPct = -1;
    /**
     * onDraw only prints a number when this is above zero.
     */
    private float battTemp = -1f;

    // Rolling state for deltas.
    private long lastPresents = -1;
    /**
     * Zero until the first update(); updateCpu needs it above zero before computing a percentage,
     * so the first poll only seeds the CPU tick baseline.
     */
    private long lastPollMs = 0;
    private long lastCpuTicks = -1;

    // GPU busy% sysfs node, probed once: first the known Adreno kgsl nodes,
    // then any /sys/class/devfreq/*gpu*|*kgsl*|*3d*/load. The first node that
    // parses to a 0..100 value is kept; otherwise the value stays unknown.
    private String gpuPath = null;
    private boolean gpuProbed = false;
    /**
     * Each entry is {poll time ms, input-frame counter s[4], output-frame counter s[5]}, oldest
     * first.
     */
    private final ArrayDeque<long[]> fgSamples = new ArrayDeque<>();

    /**
     * Re-posts itself only after update() finishes, so polls are 500 ms apart plus the update
     * time; the running check ends the chain once stop() has cleared the flag.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!running) return;
            update();
            handler.postDelayed(this, 500);
        }
    };

    public HudView(Context ctx) {
        super(ctx);
        // Bundled Noto Sans font; falls back to bold sans-serif if it can't be loaded.
        try { noto = Typeface.createFromAsset(ctx.getAssets(), "fonts/NotoSans-SemiBold.ttf"); } catch (Throwable ignored) {}
        // tap toggles compact/expanded; long press hides the HUD
        setClickable(true); setFocusable(false);
        // requestLayout is needed because the measured width depends on compact.
        setOnClickListener(v -> { compact = !compact; requestLayout(); invalidate(); });
        // Nothing in this class makes the view visible again; start() must be called to resume
        // polling.
        setOnLongClickListener(v -> { setVisibility(GONE); stop(); return true; });
    }

    /**
     * The guard prevents a second self-rescheduling chain, which would double the poll rate.
     */
    public void start() { if (running) return; running = true; handler.post(poll); }
    public void stop()  { running = false; handler.removeCallbacks(poll); }
    @Override protected void onDetachedFromWindow() { stop(); super.onDetachedFromWindow(); }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        float h = dp(22);
        // At density 2.0 the pill is 44 px high and 480, 176, 432 or 128 px wide for FG expanded,
        // FG compact, plain expanded and plain compact.
        float w = dp(fgActive ? (compact ? 88 : 240) : (compact ? 64 : 216));
        setMeasuredDimension((int) w, (int) h);
    }

    private void update() {
        long now = SystemClock.elapsedRealtime();
        long[] s = null;
        // The array is read by index: 0 is the present counter, 2 the age of the last present in
        // ms, 3 a GPU percentage, 4 and 5 the FG input/output counters, 6 the FG mode. A Throwable
        // leaves s null, so presents is 0 and the HUD shows hung.
        try { s = BriralorActivity.nativeHudStats(); } catch (Throwable ignored) {}
        long presents = (s != null && s.length >= 3) ? s[0] : 0L;
        long ageMs    = (s != null && s.length >= 3) ? s[2] : -1L;
        int gpuSrv = (s != null && s.length >= 4) ? (int) s[3] : -1;

        fps = 0;
        // Needs a baseline and a rising counter; a counter that resets or stalls gives 0. Example:
        // 1000 to 1030 presents over 500 ms gives 30 * 1000 / 500 = 60 FPS.
        if (lastPresents >= 0 && now > lastPollMs && presents > lastPresents) {
            fps = (presents - lastPresents) * 1000.0 / (now - lastPollMs);
        }
        // Hung when nothing has been presented or the last present is older than 1s.
        hung = presents == 0 || ageMs > 1000;
        if (hung) fps = 0;

        boolean fgWas = fgActive;
        fgActive = s != null && s.length >= 7 && s[6] == 2L;
        if (fgActive) {
            // Keep roughly a one-second window of samples for the in/out rates.
            fgSamples.addLast(new long[]{now, s[4], s[5]});
            // Drops the oldest sample only while the second-oldest is at least 1 s old, keeping at
            // least two. With samples at 0, 500, 1000, 1500 and now = 1500, only 0 is dropped,
            // leaving a 1 s window starting at 500.
            while (fgSamples.size() > 2) {
                Iterator<long[]> it = fgSamples.iterator();
                it.next();
                if (it.next()[0] > now - 1000L) break;
                fgSamples.removeFirst();
            }
            long[] old = fgSamples.peekFirst();
            double dt = old != null ? (now - old[0]) / 1000.0 : 0;
            // On the first poll after activation the oldest sample is the one just added, so dt is
            // 0 and the rates stay at 0; a falling counter also keeps the previous rates. Example:
            // +30 in and +60 out over 1.0 s gives 30 and 60.
            if (dt >= 0.4 && s[4] >= old[1] && s[5] >= old[2]) {
                fgInFps = (s[4] - old[1]) / dt;
                fgOutFps = (s[5] - old[2]) / dt;
            }
            if (hung) { fgInFps = 0; fgOutFps = 0; }
        } else {
            fgSamples.clear();
            fgInFps = 0;
            fgOutFps = 0;
        }
        // The measured width depends on fgActive, so a mode change needs a new layout.
        if (fgActive != fgWas) requestLayout();
        updateCpu(now);
        // GPU busy%: prefer the value from the native HUD statistics, then fall
        // back to the sysfs node.
        gpuPct = gpuSrv >= 0 ? gpuSrv : readGpuSysfs();    // -1 = exposed by no source
        battTemp = readBattTemp();     // -1 = exposed by no source

        // Saved last because updateCpu still reads the previous lastPollMs; moving these above
        // updateCpu would make its elapsed time zero.
        lastPresents = presents;
        lastPollMs = now;
        invalidate();
    }

    @Override protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        float r = h / 2f;
        // Inset by half a pixel so the 1 px stroke is not clipped at the view edges.
        pill.set(0.5f, 0.5f, w - 0.5f, h - 0.5f);

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(0, 0, 0, h,
                Color.argb(218, 20, 48, 72), Color.argb(228, 7, 20, 38),
                Shader.TileMode.CLAMP));
        c.drawRoundRect(pill, r, r, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, dp(1.0f)));
        paint.setColor(Color.argb(205, 120, 215, 250));
        c.drawRoundRect(pill, r, r, paint);
        // The second, fainter stroke is drawn 1.5 dp inside the outer one as an inner highlight.
        pill.inset(dp(1.5f), dp(1.5f));
        paint.setColor(Color.argb(70, 220, 245, 255));
        c.drawRoundRect(pill, r, r, paint);
        paint.setStyle(Paint.Style.FILL);

        float pad = dp(11);
        float x = pad;
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(noto != null ? noto : Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

        // Values are drawn white (red-tinted when hung); the trailing labels are blue.
        paint.setTextSize(dp(11.0f));
        paint.setColor(hung ? Color.rgb(255, 170, 150) : Color.rgb(238, 245, 250));
        if (fgActive) {
            // Capped at 999 so the number stays within three digits in the fixed-width pill.
            String inText = String.format(Locale.US, "%.0f", Math.min(999, fgInFps));
            c.drawText(inText, x, r + dp(4.0f), paint);
            x += paint.measureText(inText) + dp(3.0f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1.2f));
            paint.setColor(Color.rgb(94, 225, 255));
            // Draws a 9 dp arrow between the input and output rates: a shaft plus two barbs angled
            // back 3.5 dp.
            float ax = dp(9.0f);
            c.drawLine(x, r, x + ax, r, paint);
            c.drawLine(x + ax - dp(3.5f), r - dp(3.0f), x + ax, r, paint);
            c.drawLine(x + ax - dp(3.5f), r + dp(3.0f), x + ax, r, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(hung ? Color.rgb(255, 170, 150) : Color.rgb(238, 245, 250));
            x += ax + dp(3.0f);
            String outText = String.format(Locale.US, "%.0f", Math.min(999, fgOutFps));
            c.drawText(outText, x, r + dp(4.0f), paint);
            x += paint.measureText(outText) + dp(3.0f);
        } else {
            String fpsText = String.format(Locale.US, "%.0f", Math.min(999, fps));
            c.drawText(fpsText, x, r + dp(4.0f), paint);
            x += paint.measureText(fpsText) + dp(3.0f);
        }
        paint.setTextSize(dp(7.0f));
        paint.setColor(Color.rgb(94, 225, 255));
        c.drawText("FPS", x, r + dp(3.2f), paint);
        x += paint.measureText("FPS") + dp(7.0f);
        // Compact mode stops after the FPS label, matching the narrower width from onMeasure.
        if (compact) return;

        x = metric(c, x, r, "CPU", cpuPct >= 0 ? cpuPct + "%" : "--%");
        x = metric(c, x, r, "GPU", gpuPct >= 0 ? gpuPct + "%" : "--%");
        String battText = battTemp > 0
                ? String.format(Locale.US, "%.0f°", battTemp) : "--°";
        metric(c, x, r, "BAT", battText);
    }

    /**
     * Returns the x for the next metric; each value slot is at least as wide as "100%", so labels
     * don't shift as values change width.
     */
    private float metric(Canvas c, float x, float r, String label, String value) {
        paint.setTextSize(dp(7.5f));
        paint.setColor(Color.rgb(94, 225, 255));
        c.drawText(label, x, r + dp(3.6f), paint);
        x += paint.measureText(label) + dp(4.0f);
        paint.setTextSize(dp(10.0f));
        paint.setColor(Color.rgb(238, 245, 250));
        c.drawText(value, x, r + dp(4.0f), paint);
        x += Math.max(paint.measureText(value), paint.measureText("100%")) + dp(6.0f);
        return x;
    }

    private void updateCpu(long now) {
        long ticks = -1;
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/self/stat"))) {
            String line = br.readLine();
            if (line != null) {
                int p = line.lastIndexOf(')');
                if (p >= 0) {
                    // fields after the command: state ppid ..., utime=field14 stime=field15 (1-based)
                    String[] f = line.substring(p + 2).split(" ");
                    if (f.length > 12) ticks = Long.parseLong(f[11]) + Long.parseLong(f[12]); // utime+stime
                }
            }
        } catch (Throwable ignored) {}
        if (ticks >= 0 && lastCpuTicks >= 0 && lastPollMs > 0 && now > lastPollMs) {
            // Requires a previous tick sample and poll time; the result is clamped to 0..100.
            // Example: 40 ticks over 500 ms on 8 cores gives 40 * 1000 / (500 * 8) = 10%.
            int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
            // ticks at CLK_TCK ~ 100/s: 10 ms per tick, scaled to percent
            cpuPct = (int) Math.max(0, Math.min(100,
                    Math.round((ticks - lastCpuTicks) * 1000.0 / ((now - lastPollMs) * cores))));
        }
        if (ticks >= 0) lastCpuTicks = ticks;
    }

    private float readBattTemp() {
        try {
            // A null receiver returns the last sticky battery broadcast without registering
            // anything.
            Intent it = getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (it != null) {
                int t = it.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1); // tenths of a degree C
                // Example: 315 becomes 31.5, which onDraw formats as "32°".
                if (t > 0) return t / 10f;
            }
        } catch (Throwable ignored) {}
        return -1f;
    }

    private int readGpuSysfs() {
        // One-time probe of the likely GPU busy-percent nodes; if none parses,
        // the value stays unknown.
        if (!gpuProbed) {
            // Set before probing, so a failed probe isn't repeated every poll; gpuPath then stays
            // null and this returns -1.
            gpuProbed = true;
            String[] candidates = {
                "/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage",
                "/sys/class/kgsl/kgsl-3d0/devfreq/gpu_load",
                "/sys/class/kgsl/kgsl-3d0/gpu_load",
            };
            for (String c : candidates) if (parsePct(readSmall(c)) >= 0) { gpuPath = c; break; }
            if (gpuPath == null) {
                try {
                    File[] dirs = new File("/sys/class/devfreq").listFiles();
                    if (dirs != null) {
                        for (File d : dirs) {
                            String n = d.getName().toLowerCase(Locale.US);
                            if (n.contains("gpu") || n.contains("kgsl") || n.contains("3d")) {
                                String path = new File(d, "load").getAbsolutePath();
                                if (parsePct(readSmall(path)) >= 0) {
                                    gpuPath = path; break;
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {}
            }
        }
        // The chosen node is re-read on each call; a read or parse failure gives -1 for that poll
        // only.
        return gpuPath != null ? parsePct(readSmall(gpuPath)) : -1;
    }

    /** Parses the leading number (before any whitespace, '@' or '%') as a
     *  percentage; returns -1 if missing or outside 0..100. */
    private static int parsePct(String s) {
        if (s == null) return -1;
        try {
            // Example: "45 @ 600MHz" or "45%" both parse to 45.
            int v = Integer.parseInt(s.trim().split("[\\s@%]")[0]);
            return (v >= 0 && v <= 100) ? v : -1;
        } catch (Throwable ignored) { return -1; }
    }

    private static String readSmall(String path) {
        try (BufferedReader br = new BufferedReader(new FileReader(path))) {
            // Only the first line is read; the callers here parse a single value from it.
            return br.readLine();
        } catch (Throwable ignored) { return null; }
    }
}
