/*
 * Stand-in for the game's native library (libmain / libmain19), which is not served for this host;
 * the game, its engine and its renderer are not rebuilt. Under Robolectric it is the shadow that
 * binds the natives BriralorActivity declares (registered in robolectric.properties), and it runs
 * a small game in their place: main, started by SDL's stand-in, runs a frame loop at the
 * W64_FPS_CAP rate that draws on SDL's surface (an intro movie between pillarbox bars first, then
 * a plain scene) and counts presents; keys, taps and the pad state are its input (Esc or START
 * ends the movie), a held trigger asks for rumble, and nativeTouchLog lines go to runtime.log in
 * the user folder.
 */
package com.briralor.android;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(BriralorActivity.class)
public class GameLibrary extends ShadowActivity {
    /** How long the intro movie plays unless it is skipped. */
    static final long MOVIE_MS = 20_000;
    private static volatile boolean running, movie, frameGeneration;
    private static volatile long presents, lastPresentMs, generatedIn, generatedOut, cached;
    private static volatile int gpuPercent, generation;
    private static final int[] pad = new int[7];
    private static int rumbleAllowed;
    private static File log;
    private static final List<String> pendingLog = new ArrayList<>();

    /** The game's main: args are the game folder and the user folder. */
    public static void main(String library, String[] args, SDLSurface surface) {
        synchronized (pendingLog) {
            log = new File(args.length > 1 ? args[1] : ".", "runtime.log");
        }
        touchLog("main library=" + library + " game=" + (args.length > 0 ? args[0] : "")
                + " render=" + SDLSurface.renderWidth + "x" + SDLSurface.renderHeight);
        File[] aot = new File(log.getParentFile(), "aot_cache").listFiles((d, n) -> n.endsWith(".bin"));
        cached = aot != null ? aot.length : 0;
        int cap = 60;
        try {
            cap = Math.max(1, Integer.parseInt(SDLActivity.ENV.getOrDefault("W64_FPS_CAP", "60")));
        } catch (NumberFormatException ignored) {
        }
        frameGeneration = "2".equals(SDLActivity.ENV.get("BRIRALOR_WINFG"));
        presents = generatedIn = generatedOut = 0;
        synchronized (pad) {
            java.util.Arrays.fill(pad, 0);
        }
        movie = true;
        running = true;
        // A main started later (a new activity) ends this one.
        int run = ++generation;
        long start = SystemClock.uptimeMillis(), period = 1000 / cap;
        Paint paint = new Paint();
        while (running && run == generation) {
            long frameStart = SystemClock.uptimeMillis();
            if (movie && frameStart - start > MOVIE_MS) endMovie("movie finished");
            SurfaceHolder holder = surface.getHolder();
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                draw(canvas, paint, frameStart - start);
                holder.unlockCanvasAndPost(canvas);
                presents++;
                lastPresentMs = SystemClock.uptimeMillis();
                if (frameGeneration) {
                    generatedIn++;
                    generatedOut += 2;
                }
            }
            long busy = SystemClock.uptimeMillis() - frameStart;
            gpuPercent = (int) Math.min(100, busy * 100 / period);
            try {
                Thread.sleep(Math.max(1, period - busy));
            } catch (InterruptedException e) {
                break;
            }
        }
        touchLog("main ended presents=" + presents);
    }

    // Lines logged after this wait for the next main's user folder.
    public static void quit() {
        running = false;
        synchronized (pendingLog) {
            log = null;
        }
    }

    // The movie fills the middle with moving colour between black bars a tenth of the width wide;
    // the scene fills the whole frame.
    private static void draw(Canvas canvas, Paint paint, long ms) {
        int w = canvas.getWidth(), h = canvas.getHeight(), shade = (int) (ms / 20 % 100);
        if (movie) {
            canvas.drawColor(Color.BLACK);
            paint.setColor(Color.rgb(90 + shade, 70, 140 - shade));
            canvas.drawRect(w / 10f, 0, w - w / 10f, h, paint);
        } else {
            canvas.drawColor(Color.rgb(40, 90, 60));
            paint.setColor(pad[0] != 0 ? Color.rgb(230, 200, 60) : Color.rgb(70, 140, 90));
            canvas.drawRect(0, h * .7f, w, h, paint);
        }
    }

    private static void endMovie(String why) {
        if (!movie) return;
        movie = false;
        touchLog("movie ended (" + why + ")");
    }

    @Implementation
    protected static void nativeTouchLog(String msg) {
        touchLog(msg);
    }

    private static void touchLog(String msg) {
        synchronized (pendingLog) {
            pendingLog.add(msg);
            if (log == null) return;
            try (FileWriter out = new FileWriter(log, true)) {
                for (String line : pendingLog) out.write(line + "\n");
                pendingLog.clear();
            } catch (IOException ignored) {
            }
        }
    }

    @Implementation
    protected static void nativeTap(float x, float y) {
        touchLog("tap " + x + "," + y);
    }

    /** {pipelines compiling, pipelines cached, frames presented}. */
    @Implementation
    protected static long[] nativeBootStats() {
        return new long[]{0, cached, presents};
    }

    /** {presents, 0, ms since the last present, GPU %, frames in, frames out, frame-generation mode}. */
    @Implementation
    protected static long[] nativeHudStats() {
        long age = presents > 0 ? SystemClock.uptimeMillis() - lastPresentMs : -1;
        return new long[]{presents, 0, age, gpuPercent, generatedIn, generatedOut, frameGeneration ? 2 : 0};
    }

    @Implementation
    protected static void nativeKey(int keyCode, boolean down) {
        touchLog("key " + keyCode + (down ? " down" : " up"));
        if (keyCode == 27 && down) endMovie("esc");
    }

    @Implementation
    protected static void nativeSetPad(int p0, int p1, int p2, int p3, int p4, int p5, int p6) {
        synchronized (pad) {
            int[] next = {p0, p1, p2, p3, p4, p5, p6};
            System.arraycopy(next, 0, pad, 0, 7);
        }
        touchLog("pad buttons=" + p0 + " lt=" + p1 + " rt=" + p2);
        if ((p0 & 0x0010) != 0) endMovie("start");
    }

    @Implementation
    protected static void nativeRumbleInit(int hasVibrator, int hasAmplitudeControl, int sdkInt) {
        rumbleAllowed = hasVibrator;
        touchLog("rumble init vibrator=" + hasVibrator + " amplitude=" + hasAmplitudeControl + " sdk=" + sdkInt);
    }

    /** The stronger trigger's pull, while the game runs and a vibrator was reported. */
    @Implementation
    protected static int nativeRumbleAmplitude() {
        synchronized (pad) {
            return rumbleAllowed != 0 && running ? Math.max(pad[1], pad[2]) : 0;
        }
    }
}
