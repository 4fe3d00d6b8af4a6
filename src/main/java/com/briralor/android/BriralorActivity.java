/*
 * Runs the game inside SDL's activity and prepares everything around it. Before the game starts it
 * picks the native library pair and DXVK backend, seeds the bundled AOT cache and passes the game
 * and user directories as arguments. In onCreate it exports graphics, language, driver and cache
 * settings to the native side as environment variables and sizes the SDL surface. It also layers a
 * touch pad view, a boot overlay, an optional HUD and a gamepad popup over SDL's layout.
 * Main-thread pollers and one background thread read native counters: boot stats drive the
 * overlay, the native motor amplitude drives phone vibration, and present counts trigger PixelCopy
 * samples that toggle the movie SKIP control, with lifecycle callbacks starting and stopping each
 * loop.
 */
package com.briralor.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.system.Os;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.PixelCopy;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

public class BriralorActivity extends SDLActivity {
    /**
     * Stays null when onCreate returns early or mLayout is null; every use below checks for null
     * first.
     */
    private PadView padView;
    // Top-right gamepad connect/disconnect popup; user preference, on by default.
    private boolean padPopup = true;
    /**
     * Null until onCreate builds it; showPadPopup and hidePadPopup both tolerate null.
     */
    private TextView padPopupView;
    /**
     * Device id to display name of the real gamepads seen. A removal popup takes the name from
     * here, so removing an id that was never stored shows no popup.
     */
    private final Map<Integer, String> knownPads = new HashMap<>();
    /**
     * Main-looper handler for the popup timers, the startup touch check and the input device
     * listener. The movie thread also posts padView updates through it, so views are only touched
     * on the UI thread.
     */
    private final Handler padHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted 4 s after each popup; showPadPopup reposts it, so the popup stays up for 4 s after
     * the latest message.
     */
    private final Runnable hidePadPopup = () -> {
        if (padPopupView != null) {
            padPopupView.setVisibility(android.view.View.GONE);
        }
    };
    private InputManager inputManager;
    // Logs to logcat only with the LOG flag; always forwarded to the native log.
    private void touchLog(String msg) {
        if (Launcher.LOG) {
            Log.i("BRIRALORRecomp", msg);
        }
        // The catch keeps a failing native call, such as one made before the library is linked,
        // from reaching the caller; the message is then simply dropped on the native side.
        try {
            nativeTouchLog(msg);
        } catch (Throwable ignored) {
        }
    }

    // Hides the touch controls while any attached device asks for it (an external gamepad).
    private void refreshTouchVisibility(String reason) {
        if (padView == null) {
            return;
        }
        // Touch is hidden if any candidate asks for it; externalPads counts those candidates, and
        // each candidate is logged whether or not it hides touch.
        boolean hidden = false;
        int externalPads = 0;
        for (InputDevice device : PadView.touchVisibilityCandidates()) {
            if (PadView.hidesTouch(device)) {
                externalPads++;
                hidden = true;
            }
            touchLog("[touch] touch-gamepad-hide-v1 device " + PadView.touchDeviceDiagnostic(device)
                    + " reason=" + reason);
        }
        // The reason string travels with the decision so the pad view's state and the log line
        // below can be matched up.
        padView.setHiddenForGamepad(hidden, reason);
        touchLog("[touch] touch-gamepad-hide-v1 decision reason=" + reason +
                " external-pads=" + externalPads + " touch=" + (hidden ? "hidden" : "visible") +
                " state=" + padView.stateName());
    }

    private void showPadPopup(String message) {
        // Messages are dropped when popups are turned off by preference or before onCreate has
        // built the view.
        if (!padPopup || padPopupView == null) return;
        padPopupView.setText(message);
        padPopupView.setVisibility(android.view.View.VISIBLE);
        // Moves the popup to the end of the layout's children so it draws above the pad view and
        // the other overlays.
        padPopupView.bringToFront();
        // Removing the pending hide before reposting restarts the 4 s timer: a popup at 0 s
        // followed by another at 3 s stays up until 7 s instead of vanishing at 4 s.
        padHandler.removeCallbacks(hidePadPopup);
        padHandler.postDelayed(hidePadPopup, 4000);
    }

    // Modern DXVK (3.2.1) and the native 1.9 backend are mutually exclusive. The value is fixed for
    // the activity's lifetime and gates library loading, the cache path and the backend diagnostics.
    private Boolean modernDxvk;

    private boolean useModernDxvk() {
        // Resolved once and cached, so the cache paths chosen in onCreate agree with the library
        // that getLibraries loaded.
        if (modernDxvk == null) {
            String mode = getIntent() != null ? getIntent().getStringExtra("vk_driver") : null;
            // A vk_driver launch extra decides on its own: only "custom" selects the modern
            // backend, and any other value such as "turnip" or "auto" selects 1.9. Without the
            // extra, a custom driver selected in preferences selects the modern backend.
            modernDxvk = mode != null
                    ? "custom".equals(mode)
                    : VulkanDriverManager.findSelected(
                            this, getSharedPreferences(Launcher.PREFS, MODE_PRIVATE)) != null;
            if (Launcher.LOG) {
                Log.i("BRIRALORRecomp", "[driver] dual-dxvk-v1 backend="
                        + (modernDxvk ? "dxvk-3.2.1" : "dxvk-native-1.9"));
            }
        }
        return modernDxvk;
    }

    // Sets the DXVK log level before the native libraries load, then picks the libmain build
    // that matches the DXVK backend.
    @Override
    protected String[] getLibraries() {
        try {
            // DXVK_LOG_LEVEL has to be set before the libraries load, since this runs from
            // getLibraries. The overwrite flag is true, and a failure is ignored so that loading
            // still goes ahead.
            Os.setenv("DXVK_LOG_LEVEL", Launcher.LOG ? "info" : "none", true);
        } catch (Throwable ignored) {
        }
        // SDL3 is always listed first; the game library is "main" for the modern backend and
        // "main19" for 1.9, and because the choice is cached only one of the two is loaded per
        // process.
        return new String[]{"SDL3", useModernDxvk() ? "main" : "main19"};
    }

    // True when the APK ships at least one aot/*.bin asset.
    static boolean hasBundledAot(android.content.Context ctx) {
        try {
            // A missing aot directory, an empty listing or any exception all give false.
            String[] a = ctx.getAssets().list("aot");
            if (a != null) {
                for (String s : a) {
                    if (s != null && s.endsWith(".bin")) return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    // Extracts every bundled aot/*.bin into the given cache directory.
    static void seedBundledAotCache(android.content.Context ctx, java.io.File cacheDir) {
        // A null context or directory makes this a no-op.
        if (ctx == null || cacheDir == null) return;
        try {
            String[] names = ctx.getAssets().list("aot");
            // The cache directory is created only when there is at least one asset name to
            // consider.
            if (names == null || names.length == 0) return;
            if (!cacheDir.exists()) cacheDir.mkdirs();
            // A single 256 KiB buffer is reused for every file copied in this call.
            byte[] buf = new byte[256 * 1024];
            for (String n : names) {
                if (n == null || !n.endsWith(".bin")) continue;
                // Re-extract when the on-disk copy is missing or shorter than the asset.
                java.io.File out = new java.io.File(cacheDir, n);
                // -1 means the length is unknown, because openFd fails on compressed assets. In
                // that case the skip check below can never pass, and the file is re-extracted on
                // every call.
                long assetLen = -1;
                try {
                    android.content.res.AssetFileDescriptor afd = ctx.getAssets().openFd("aot/" + n);
                    try { assetLen = afd.getLength(); } finally { afd.close(); }
                } catch (Throwable ignored) { }
                // Example: an asset of 10 MiB with a 10 MiB file on disk is skipped, while a 4 MiB
                // partial file is copied again.
                if (out.exists() && assetLen > 0 && out.length() >= assetLen) continue;
                // Copying into a .tmp file first means an interrupted copy leaves only the .tmp
                // behind, never a truncated .bin under the final name.
                java.io.File tmp = new java.io.File(cacheDir, n + ".tmp");
                try (java.io.InputStream in = ctx.getAssets().open("aot/" + n);
                     java.io.FileOutputStream os = new java.io.FileOutputStream(tmp)) {
                    int r;
                    while ((r = in.read(buf)) > 0) os.write(buf, 0, r);
                }
                // Deleting the old copy first clears the way for renameTo, whose behaviour with an
                // existing target depends on the platform.
                if (out.exists()) out.delete();
                tmp.renameTo(out);
            }
        } catch (Throwable t) {
            // Any exception here stops the loop, so the files after the failing one are not
            // extracted in this call.
            android.util.Log.w("BRIRALORRecomp", "seedBundledAotCache failed: " + t);
        }
    }

    @Override
    protected String[] getArguments() {
        // Both directories come from the launch extras when present, otherwise from the Launcher
        // defaults.
        String gameDir = getIntent() != null ? getIntent().getStringExtra("game_dir") : null;
        String userDir = getIntent() != null ? getIntent().getStringExtra("user_dir") : null;
        if (userDir == null) userDir = Launcher.userDir(this).getAbsolutePath();
        // Seed the bundled AOT cache before the game starts.
        seedBundledAotCache(this, new java.io.File(userDir, "aot_cache"));
        // The native entry point receives exactly two arguments: the game directory, then the user
        // directory that holds aot_cache.
        return new String[]{
            gameDir != null ? gameDir : Launcher.gameDir(this).getAbsolutePath(),
            userDir,
        };
    }

    // Steam-style game language name -> ISO 639-1 code, exported as W64_LANG.
    private static String isoLang(String steamLang) {
        // Switching on a null String throws NullPointerException. onCreate only passes a name it
        // has checked against Launcher.GAME_LANGS, falling back to "english". Both Chinese
        // variants map to "zh", and english or any unlisted name maps to "en".
        switch (steamLang) {
            case "french": return "fr";
            case "german": return "de";
            case "italian": return "it";
            case "spanish": return "es";
            case "brazilian": return "pt";
            case "polish": return "pl";
            case "russian": return "ru";
            case "japanese": return "ja";
            case "schinese":
            case "tchinese": return "zh";
            case "koreana": return "ko";
            case "dutch": return "nl";
            case "arabic": return "ar";
            default: return "en";
        }
    }

    // Phone-body rumble: polls the native motor amplitude and replays it as 200 ms one-shots,
    // reissued on a changed amplitude or after the renew interval, and cancelled when the
    // activity is paused or loses focus.
    private Vibrator vibrator;
    private boolean rumbleAmplitude;  // amplitude control: packed value is the VibrationEffect amplitude
    private int rumbleCurrent;        // amplitude armed on the hardware, 0 = off
    private long rumbleIssuedMs;      // when rumbleCurrent was last issued
    /**
     * True from onResume until onPause or onDestroy; the rumble poll stops reposting itself once
     * this is false.
     */
    private boolean rumbleResumed;
    /**
     * Set by the first native or vibrate failure, so that the failure is logged only once for this
     * activity instance.
     */
    private boolean rumbleErrorLogged;
    /**
     * Set by the first nonzero amplitude, so only that one sample is logged.
     */
    private boolean rumbleFirstLogged;
    // Centered boot overlay: a spinner plus a note of the pipeline compile progress, hidden once
    // the first frame has been presented.
    private LinearLayout bootOverlay;
    private TextView bootTitleView;
    private TextView bootSubView;
    /**
     * Taken when the activity object is constructed, so the stuck-hint timer counts from creation
     * and not from the first poll.
     */
    private final long bootStartMs = System.currentTimeMillis();
    private final Handler bootHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper 500 ms after onCreate, then every 400 ms. It stops reposting once a
     * frame has been presented, and also once the overlay field is null.
     */
    private final Runnable bootPoll = new Runnable() {
        @Override
        public void run() {
            if (bootOverlay == null) return;
            long[] s = null;
            try {
                // If the native call fails, s stays null and the overlay text is left as it is
                // until the next poll.
                s = BriralorActivity.nativeBootStats();
            } catch (Throwable ignored) {
            }
            if (s != null && s.length >= 3) {
                // s[2] counts presented frames: the first one ends the boot overlay.
                if (s[2] > 0) {
                    bootOverlay.setVisibility(android.view.View.GONE);
                    return;
                }
                // s[0] and s[1] are shown as counts in the text. A nonzero s[0] takes priority.
                // Example: 0 and 12 after 95 s shows the stuck hint, 0 and 12 after 40 s shows the
                // cached text, and 0 and 0 leaves the text unchanged.
                long comp = s[0], cache = s[1];
                // Whole seconds, rounded down by integer division.
                long elapsed = (System.currentTimeMillis() - bootStartMs) / 1000L;
                if (comp > 0) {
                    bootSubView.setText(getString(R.string.boot_jit_compiling, comp, cache));
                } else if (cache > 0 && elapsed > 90) {
                    // Still no frame after 90 s: show the stuck hint.
                    bootSubView.setText(getString(R.string.boot_stuck_hint, cache, elapsed));
                } else if (cache > 0) {
                    bootSubView.setText(getString(R.string.boot_jit_cached, cache));
                }
            }
            bootHandler.postDelayed(this, 400);
        }
    };

    // Optional top-right HUD, enabled by the hud_on preference.
    private HudView hudView;

    /**
     * The poll runs every 25 ms. Each one-shot lasts 200 ms, and even an unchanged amplitude is
     * renewed every 100 ms, so a steady level plays on without gaps. An amplitude within 7 of the
     * armed one counts as unchanged.
     */
    private static final long RUMBLE_POLL_MS = 25;
    private static final int RUMBLE_REISSUE_DELTA = 8;
    private static final long RUMBLE_RENEW_MS = 100;
    private static final long RUMBLE_ONESHOT_MS = 200;
    /**
     * Main-looper handler, so rumbleTick and the lifecycle callbacks share the rumble fields on
     * one thread.
     */
    private final Handler rumbleHandler = new Handler(Looper.getMainLooper());
    private final Runnable rumblePoll = new Runnable() {
        @Override public void run() {
            rumbleTick();
            // Stops reposting once paused; onResume's removeCallbacks then post starts exactly one
            // new chain.
            if (rumbleResumed) rumbleHandler.postDelayed(this, RUMBLE_POLL_MS);
        }
    };

    // Movie skip detection: on each newly presented frame (polled every 200 ms) a downscaled
    // PixelCopy of the surface is classified and fed to a latch that shows or hides SKIP.
    private static final long MOVIE_POLL_MS = 200;
    /**
     * These fields are read and written from movieThread, except where volatile; the main thread
     * only flips movieResumed and movieGeneration.
     */
    private Handler movieHandler;
    private HandlerThread movieThread;
    private Bitmap movieBitmap;
    /**
     * Always sized to hold the movieBitmap width times its height, and reallocated together with
     * the bitmap.
     */
    private int[] moviePixels;
    private final MovieBarDetector.Latch movieLatch = new MovieBarDetector.Latch();
    private MovieBarDetector.Frame movieLastFrame;
    /**
     * Starts at -1 so that the first positive present count always differs from it and gets
     * sampled.
     */
    private long movieLastPresents = -1;
    /**
     * Keeps a single PixelCopy outstanding at a time; it is cleared in the callback or when the
     * request throws.
     */
    private boolean movieCopyInFlight;
    private volatile boolean movieResumed;
    private volatile int movieGeneration;   // bumped when the Surface dies; stale callbacks bail
    private boolean movieErrorLogged;
    private boolean movieFirstLogged;
    private final Runnable moviePoll = new Runnable() {
        @Override public void run() {
            movieTick();
            if (movieResumed && movieHandler != null) {
                movieHandler.postDelayed(this, MOVIE_POLL_MS);
            }
        }
    };

    // Back from a source that is not a gamepad, joystick or keyboard is sent to the game as Esc
    // instead of closing the activity.
    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        // The event's own source is combined with its device's sources, then masked to the
        // gamepad and joystick bits; keyboards share the gamepad's button class bit.
        int keyCode = event.getKeyCode();
        int devSources =
                ((event.getSource() | (event.getDevice() != null ? event.getDevice().getSources() : 0))
                        & (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK));

        // Back with none of those bits is forwarded as native key 27. Down and up are sent
        // separately, other actions are only consumed, and returning true keeps the activity from
        // finishing.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK && devSources == 0) {
            if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                nativeKey(27, true);
            } else if (event.getAction() == android.view.KeyEvent.ACTION_UP) {
                nativeKey(27, false);
            }
            return true;
        }

        // Back from gamepads, joysticks and keyboards, and every other key, goes through SDL's
        // normal handling.
        return super.dispatchKeyEvent(event);
    }

    private void initRumble() {
        try {
            // From API 31 the default vibrator comes from VibratorManager; older releases use the
            // deprecated vibrator service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm =
                        (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
                vibrator = vm != null ? vm.getDefaultVibrator() : null;
            } else {
                @SuppressWarnings("deprecation")
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator = v;
            }
            // A device that reports no vibrator is handled exactly like a missing service: rumble
            // stays off.
            if (vibrator != null && !vibrator.hasVibrator()) {
                vibrator = null;
            }
            rumbleAmplitude = vibrator != null && vibrator.hasAmplitudeControl();
        } catch (Throwable t) {
            vibrator = null;
            Log.w("BRIRALORRecomp", "[rumble] rumble-v3 vibrator lookup failed: " + t);
        }
        if (Launcher.LOG) {
            Log.i("BRIRALORRecomp", "[rumble] rumble-v3 vibrator=" + (vibrator != null ? 1 : 0)
                    + " amplitude-control=" + (rumbleAmplitude ? 1 : 0)
                    + " heavy-only threshold=128");
        }
        try {
            // The native side is told whether a vibrator exists, whether it has amplitude control,
            // and the SDK level. A failure is only logged; the poll then fails in turn and
            // switches rumble off.
            nativeRumbleInit(vibrator != null ? 1 : 0, rumbleAmplitude ? 1 : 0, Build.VERSION.SDK_INT);
        } catch (Throwable t) {
            Log.w("BRIRALORRecomp", "[rumble] rumble-v3 native init failed: " + t);
        }
    }

    /**
     * rumbleCurrent is reset even without a vibrator, so that the next nonzero amplitude is always
     * issued as fresh.
     */
    private void stopRumble() {
        // Cancel the actuator directly so no issued effect keeps playing.
        rumbleCurrent = 0;
        if (vibrator == null) {
            return;
        }
        try {
            vibrator.cancel();
        } catch (Throwable ignored) {
        }
    }

    private void rumbleTick() {
        // A null vibrator means none exists or rumble was switched off after a failure; either way
        // this stays off for the rest of the activity instance.
        if (vibrator == null) return;
        // While paused or unfocused, the only work left is cancelling whatever is still armed.
        if (!rumbleResumed || !rumbleFocused) {
            if (rumbleCurrent != 0) {
                stopRumble();
            }
            return;
        }
        int raw;
        try {
            // The polled value is the amplitude the native motors currently want.
            raw = nativeRumbleAmplitude();
        } catch (Throwable t) {
            // One log per activity run, then the bridge goes inert (rumble just stops).
            if (!rumbleErrorLogged) {
                rumbleErrorLogged = true;
                Log.w("BRIRALORRecomp", "[rumble] rumble-v3 native poll failed, rumble off: " + t);
            }
            stopRumble();
            vibrator = null;
            return;
        }
        // Clamped to 0..255, the range VibrationEffect amplitudes use, with 0 meaning off.
        if (raw < 0) raw = 0;
        if (raw > 255) raw = 255;
        // Without amplitude control any nonzero packet plays at the default strength.
        int amplitude = (raw > 0 && !rumbleAmplitude) ? 255 : raw;
        if (raw > 0 && !rumbleFirstLogged) {
            rumbleFirstLogged = true;
            if (Launcher.LOG) {
                Log.i("BRIRALORRecomp", "[rumble] rumble-v3 first nonzero native-amplitude=" + raw
                        + " phone-amplitude=" + amplitude
                        + " amplitude-control=" + (rumbleAmplitude ? 1 : 0)
                        + " (raw motors in runtime.log first nonzero line)");
            }
        }
        // A zero amplitude cancels only if something is armed, so repeated silence does not call
        // cancel every 25 ms.
        if (amplitude == 0) {
            if (rumbleCurrent != 0) {
                stopRumble();
            }
            return;
        }
        // Re-issue only on a material amplitude change, after the renew interval, or from silence.
        long now = android.os.SystemClock.uptimeMillis();
        // The skip is taken only when the armed level is within 7 of the new one and fewer than
        // 100 ms have passed. Example: armed 100, new 105 after 60 ms is skipped; new 108 reissues
        // because 108-8 is not below 100; new 100 reissues at 100 ms. Nothing armed always issues.
        if (rumbleCurrent != 0
                && (amplitude + RUMBLE_REISSUE_DELTA) > rumbleCurrent
                && (amplitude - RUMBLE_REISSUE_DELTA) < rumbleCurrent
                && (now - rumbleIssuedMs) < RUMBLE_RENEW_MS) {
            return;
        }
        try {
            // Without amplitude control the effect plays at DEFAULT_AMPLITUDE, and rumbleCurrent
            // records 255.
            vibrator.vibrate(VibrationEffect.createOneShot(RUMBLE_ONESHOT_MS,
                    rumbleAmplitude ? amplitude : VibrationEffect.DEFAULT_AMPLITUDE));
            rumbleCurrent = amplitude;
            rumbleIssuedMs = now;
        } catch (Throwable t) {
            if (!rumbleErrorLogged) {
                rumbleErrorLogged = true;
                Log.w("BRIRALORRecomp", "[rumble] rumble-v3 vibrate failed, rumble off: " + t);
            }
            stopRumble();
            vibrator = null;
        }
    }

    private void initMovieDetector() {
        // The background thread runs the poll, the PixelCopy callbacks and the classification,
        // keeping them off the UI thread.
        movieThread = new HandlerThread("briralor-movie-detector");
        movieThread.start();
        movieHandler = new Handler(movieThread.getLooper());
        // Only surface destruction matters here. Creation is picked up through mIsSurfaceReady and
        // the Surface validity checks in movieTick.
        mSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {
            }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            }
            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                movieGeneration++;  // any PixelCopy in flight targets the dying Surface
                // The callback runs on the main thread, so the reset itself is handed off to the
                // movie thread.
                clearMovieState("surface-destroyed");
            }
        });
    }

    /**
     * Latch and frame state belong to the movie thread, so their reset is posted there and never
     * races a running callback. Resetting movieLastPresents to -1 makes the next present get
     * sampled. SKIP is hidden through the UI handler.
     */
    private void clearMovieState(String reason) {
        if (movieHandler != null) {
            movieHandler.post(() -> {
                movieLatch.reset();
                movieLastFrame = null;
                movieLastPresents = -1;
            });
        }
        padHandler.post(() -> {
            if (padView != null) padView.setMovieDetected(false);
        });
        touchLog("[skip] skip-v2 movie-only=1 hidden (" + reason + ")");
    }

    // Runs on movieThread: copies the Surface only when the native present count has moved.
    private void movieTick() {
        // Sampling needs the activity resumed, no copy outstanding, window focus and a ready SDL
        // surface.
        if (!movieResumed || movieCopyInFlight
                || !rumbleFocused
                || mSurface == null || !mSurface.mIsSurfaceReady) {
            return;
        }
        SurfaceHolder holder = mSurface.getHolder();
        if (holder == null || holder.getSurface() == null || !holder.getSurface().isValid()) {
            return;
        }
        long presents;
        try {
            // s[2] is the same present counter that bootPoll uses to end the boot overlay.
            long[] s = nativeBootStats();
            if (s == null || s.length < 3) {
                return;
            }
            presents = s[2];
        } catch (Throwable t) {
            return;
        }
        // Example: after sampling at 500 presents, further ticks at 500 do nothing until the count
        // moves.
        if (presents <= 0 || presents == movieLastPresents) {
            return;  // nothing new on screen
        }
        Rect frame = holder.getSurfaceFrame();
        int w = frame != null ? frame.width() : 0;
        int h = frame != null ? frame.height() : 0;
        // Example: 2400x1080 passes, while a portrait 1080x2400 fails the
        // width-greater-than-height test.
        if (w < 320 || h < 160 || w <= h) {
            return;  // only landscape surfaces of a usable size are sampled
        }
        // The copy is at most 960 wide, keeps the aspect ratio and is at least 64 tall. Example:
        // 2400x1080 gives 960 and round(1080*960/2400.0) = 432.
        int pw = Math.min(960, w);
        int ph = Math.max(64, Math.round((float) h * pw / w));
        // The bitmap and pixel array are reallocated only when the copy size changes. This cannot
        // happen during a copy, because the in-flight flag blocks new ticks.
        if (movieBitmap == null || movieBitmap.getWidth() != pw || movieBitmap.getHeight() != ph) {
            movieBitmap = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
            moviePixels = new int[pw * ph];
        }
        // Generation and bitmap are captured before the asynchronous request, so the callback can
        // tell whether the Surface died in the meantime.
        int gen = movieGeneration;
        Bitmap bmp = movieBitmap;
        // The present count is recorded before copying, so a failed copy is not retried for the
        // same frame.
        movieLastPresents = presents;
        movieCopyInFlight = true;
        try {
            // The listener runs on movieHandler's thread, the same thread as this tick, so
            // moviePixels and the latch have a single writer.
            PixelCopy.request(mSurface, bmp, result -> {
                movieCopyInFlight = false;  // cleared even for stale callbacks
                if (gen != movieGeneration || !movieResumed) {
                    return;  // Surface died / activity paused: abandon
                }
                // Non-success results are logged once and leave the latch untouched.
                if (result != PixelCopy.SUCCESS) {
                    if (!movieErrorLogged) {
                        movieErrorLogged = true;
                        touchLog("[skip] skip-v2 PixelCopy failed result=" + result
                                + " (sample skipped, SKIP stays hidden)");
                    }
                    return;
                }
                try {
                    // pw and ph are the values captured for this request, and they match the
                    // bitmap because no other copy can start before this one finishes.
                    bmp.getPixels(moviePixels, 0, pw, 0, 0, pw, ph);
                } catch (Throwable t) {
                    return;
                }
                MovieBarDetector.Result det = MovieBarDetector.classify(
                        MovieBarDetector.gridFromArgb(moviePixels, pw, ph));
                if (!movieFirstLogged) {
                    movieFirstLogged = true;
                    touchLog("[skip] skip-v2 movie-only=1 first sample surface=" + w + "x" + h
                            + " copy=" + pw + "x" + ph + " " + det);
                }
                // Frame changes are logged only when det.frame differs from the previous result,
                // which keeps the log quiet while the picture stays the same.
                if (det.frame != movieLastFrame) {
                    movieLastFrame = det.frame;
                    touchLog("[skip] skip-v2 frame " + det);
                }
                // SKIP visibility is posted only when feed returns true; the latch's current state
                // is captured into a final local for the UI lambda.
                if (movieLatch.feed(det.frame)) {
                    boolean shown = movieLatch.isOn();
                    touchLog("[skip] skip-v2 SKIP " + (shown ? "shown" : "hidden") + " " + det);
                    padHandler.post(() -> {
                        if (padView != null) padView.setMovieDetected(shown);
                    });
                }
            }, movieHandler);
        } catch (Throwable t) {
            // The request itself can throw; clearing the flag lets the next tick try again.
            movieCopyInFlight = false;
            if (!movieErrorLogged) {
                movieErrorLogged = true;
                touchLog("[skip] skip-v2 PixelCopy request failed: " + t);
            }
        }
    }

    // Cache bucket for the selected driver: null for the system driver. A custom driver whose
    // directory name is empty or a dot entry gets a stable hash instead of the shared root.
    private static String driverCacheKey(String mode, String dir) {
        // "turnip" gets a fixed bucket. Any mode other than "custom", including null and "auto",
        // gets null, meaning the shared root. For "custom", the last path element is used with
        // characters outside A-Z, a-z, 0-9, '.', '_' and '-' replaced by '_'. Example:
        // "/data/drivers/Mesa 24" gives "custom-Mesa_24".
        if ("turnip".equals(mode)) {
            return "bundled-turnip";
        }
        if (!"custom".equals(mode)) {
            return null;
        }
        String name = (dir != null ? new File(dir).getName() : "").replaceAll("[^A-Za-z0-9._-]", "_");
        // A null dir hashes the text "null" via String.valueOf; a dir like "/" has an empty last
        // element and so is hashed too.
        return "custom-" + (name.isEmpty() || ".".equals(name) || "..".equals(name)
                ? Integer.toHexString(String.valueOf(dir).hashCode()) : name);
    }

    /**
     * Static natives bound to the loaded game library. Calling one before the library is linked
     * throws UnsatisfiedLinkError, which is why several callers wrap them in try/catch.
     */
    static native void nativeTouchLog(String msg);
    static native void nativeTap(float x, float y);
    static native long[] nativeBootStats();
    static native long[] nativeHudStats();
    static native void nativeKey(int keyCode, boolean down);
    static native void nativeSetPad(int p0, int p1, int p2, int p3, int p4, int p5, int p6);
    static native void nativeRumbleInit(int hasVibrator, int hasAmplitudeControl, int sdkInt);
    static native int nativeRumbleAmplitude();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // SDL's onCreate loads the libraries named by getLibraries, and builds mSurface and
        // mLayout.
        super.onCreate(savedInstanceState);

        // Without a surface all setup is skipped. Later lifecycle code copes: padView and
        // movieHandler stay null and are checked, and rumbleTick returns at once because vibrator
        // was never looked up.
        if (mSurface == null) return;
        initRumble();
        initMovieDetector();

        // Launch extras override the stored preferences.
        Intent preferenceIntent = getIntent();
        SharedPreferences preferences = getSharedPreferences(Launcher.PREFS, MODE_PRIVATE);
        // Each setting below follows the same rule: a launch extra that is present wins over the
        // stored preference.
        padPopup = preferenceIntent != null && preferenceIntent.hasExtra("pad_popup")
                ? preferenceIntent.getBooleanExtra("pad_popup", true)
                : preferences.getBoolean("pad_popup", true);

        // Every overlay view, the gamepad listener and the touch checks exist only when SDL's
        // layout does.
        if (mLayout != null) {
            padView = new PadView(this, 1.0f);
            if (Launcher.LOG) {
                Log.i("BRIRALORRecomp",
                        "[touch] native-touch-v2 touch-gamepad-hide-v1 ice-hud=1 ice-popup=1");
            }
            mLayout.addView(padView, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            // Boot overlay + HUD + connect popup.

            bootOverlay = new LinearLayout(this);
            bootOverlay.setOrientation(LinearLayout.HORIZONTAL);
            bootOverlay.setGravity(Gravity.CENTER_VERTICAL);
            bootOverlay.setClickable(false);
            bootOverlay.setFocusable(false);
            // Sizes are given in dp and converted with the display density; for example, at
            // density 3 the padding is 54 px across and 36 px down.
            int boPadH = Math.round(getResources().getDisplayMetrics().density * 18);
            int boPadV = Math.round(getResources().getDisplayMetrics().density * 12);
            bootOverlay.setPadding(boPadH, boPadV, boPadH, boPadV);
            android.graphics.drawable.GradientDrawable boBg = new android.graphics.drawable.GradientDrawable();
            boBg.setColor(Color.argb(205, 14, 16, 22));
            boBg.setCornerRadius(getResources().getDisplayMetrics().density * 14);
            // The stroke width is 2 raw pixels, not density-scaled.
            boBg.setStroke(2, Color.argb(120, 218, 56, 58));
            bootOverlay.setBackground(boBg);
            ProgressBar spinner = new ProgressBar(this);
            int spinSize = Math.round(getResources().getDisplayMetrics().density * 28);
            LinearLayout.LayoutParams spinLp = new LinearLayout.LayoutParams(spinSize, spinSize);
            spinLp.rightMargin = Math.round(getResources().getDisplayMetrics().density * 14);
            bootOverlay.addView(spinner, spinLp);
            LinearLayout textCol = new LinearLayout(this);
            textCol.setOrientation(LinearLayout.VERTICAL);
            bootTitleView = new TextView(this);
            bootTitleView.setText(R.string.boot_jit_title);
            bootTitleView.setTextColor(Color.WHITE);
            bootTitleView.setTextSize(14);
            bootSubView = new TextView(this);
            bootSubView.setText(R.string.boot_jit_init);
            bootSubView.setTextColor(Color.argb(210, 200, 205, 215));
            bootSubView.setTextSize(12);
            textCol.addView(bootTitleView);
            textCol.addView(bootSubView);
            bootOverlay.addView(textCol);
            RelativeLayout.LayoutParams boLp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            boLp.addRule(RelativeLayout.CENTER_IN_PARENT);
            mLayout.addView(bootOverlay, boLp);
            // The first boot poll comes 500 ms after onCreate; bootPoll reposts itself from then
            // on.
            bootHandler.postDelayed(bootPoll, 500);

            // The HUD defaults to on; onDestroy stops it once started.
            boolean hudOn = preferenceIntent != null && preferenceIntent.hasExtra("hud_on")
                    ? preferenceIntent.getBooleanExtra("hud_on", true)
                    : preferences.getBoolean("hud_on", true);
            if (hudOn) {
                hudView = new HudView(this);
                RelativeLayout.LayoutParams hudLp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                hudLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                hudLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                hudLp.topMargin = Math.round(getResources().getDisplayMetrics().density * 6);
                hudLp.rightMargin = Math.round(getResources().getDisplayMetrics().density * 12);
                mLayout.addView(hudView, hudLp);
                hudView.start();
            }

            float d = getResources().getDisplayMetrics().density;
            padPopupView = new TextView(this);
            padPopupView.setTextColor(Color.rgb(238, 245, 250));
            padPopupView.setTextSize(13);
            try {
                // A missing or unreadable font asset leaves the default typeface in place.
                Typeface t = Typeface.createFromAsset(getAssets(), "fonts/NotoSans-SemiBold.ttf");
                if (t != null) padPopupView.setTypeface(t);
            } catch (Throwable ignored) {
            }
            padPopupView.setPadding(Math.round(12 * d), Math.round(5 * d), Math.round(14 * d), Math.round(5 * d));
            padPopupView.setGravity(Gravity.CENTER_VERTICAL);
            // The controller icon is scaled to 18 dp high with its aspect ratio kept. Example: a
            // 64x48 icon at density 2 becomes 48x36. A missing icon leaves the popup as text only.
            try (InputStream popupIcon = getAssets().open("ice/ic_pad2.png")) {
                Bitmap controller = BitmapFactory.decodeStream(popupIcon);
                if (controller != null) {
                    int px = Math.round(18 * d);
                    int w = Math.max(1, Math.round((float) controller.getWidth() * px / controller.getHeight()));
                    BitmapDrawable padIcon = new BitmapDrawable(
                            getResources(), Bitmap.createScaledBitmap(controller, w, px, true));
                    padPopupView.setCompoundDrawablesWithIntrinsicBounds(padIcon, null, null, null);
                    padPopupView.setCompoundDrawablePadding(Math.round(8 * d));
                }
            } catch (Throwable ignored) {
            }
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable(
                    android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{Color.argb(218, 20, 48, 72), Color.argb(228, 7, 20, 38)});
            bg.setCornerRadius(16 * d);
            // The border is at least 1 px, even on densities below 1.
            bg.setStroke(Math.max(1, Math.round(d)), Color.argb(205, 120, 215, 250));
            padPopupView.setBackground(bg);
            padPopupView.setElevation(4 * d);
            // The popup starts hidden; only showPadPopup makes it visible.
            padPopupView.setVisibility(android.view.View.GONE);
            padPopupView.setClickable(false);
            padPopupView.setFocusable(false);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // 32 dp down from the top-right corner, lower than the HUD's 6 dp top margin.
            lp.topMargin = Math.round(32 * d);
            lp.rightMargin = Math.round(12 * d);
            mLayout.addView(padPopupView, lp);

            inputManager = (InputManager) getSystemService(Context.INPUT_SERVICE);
            if (inputManager != null) {
                // Device callbacks are delivered on padHandler, that is on the main thread.
                inputManager.registerInputDeviceListener(gamepadListener, padHandler);
            }
            // Remember the pads that are already connected.
            for (InputDevice pad : PadView.realGamepads()) {
                String gpName = PadView.gamepadName(pad);
                if (gpName == null) gpName = getString(R.string.gamepad_generic);
                knownPads.put(pad.getId(), gpName);
            }
            // Announce one already-connected pad shortly after start.
            if (!knownPads.isEmpty()) {
                // Only one pad is announced, taken from HashMap iteration order, which is
                // unspecified; with several pads connected, which name appears is not fixed.
                String start = knownPads.values().iterator().next();
                padHandler.postDelayed(() -> showPadPopup(
                        getString(R.string.gamepad_connected, start)), 900);
            }

            refreshTouchVisibility("game-start");
            // The check runs once now and again 1.5 s later, against whatever devices are attached
            // by then.
            padHandler.postDelayed(touchStartupConfirm, 1500);
        }

        // Move saves into private storage before the game starts and point the runtime at them.
        Launcher.migrateSavesToPrivate(this);
        nativeSetenv("W64_SAVEDIR", Launcher.saveDir(this).getAbsolutePath());

        // The defaults are the "balanced" preset and a 60 fps cap.
        String preset = preferenceIntent != null && preferenceIntent.hasExtra("gfx_preset")
                ? preferenceIntent.getStringExtra("gfx_preset") : preferences.getString("gfx_preset", "balanced");
        int cap = preferenceIntent != null && preferenceIntent.hasExtra("fps_cap")
                ? preferenceIntent.getIntExtra("fps_cap", 60) : preferences.getInt("fps_cap", 60);
        nativeSetenv("W64_GFX_PRESET", preset);
        nativeSetenv("W64_FPS_CAP", String.valueOf(cap));
        // Win-FG x2 frame generation.
        boolean winFrameGen = preferenceIntent != null && preferenceIntent.hasExtra("winfg_x2")
                ? preferenceIntent.getBooleanExtra("winfg_x2", false)
                : preferences.getBoolean("winfg_x2", false);
        // Frame generation is exported as "2" when on and "0" when off.
        nativeSetenv("BRIRALOR_WINFG", winFrameGen ? "2" : "0");
        // Anti-aliasing: off, fxaa, or smaa for anything else.
        String aaMode = preferenceIntent != null && preferenceIntent.hasExtra("aa_mode")
                ? preferenceIntent.getStringExtra("aa_mode") : Launcher.aaMode(preferences);
        // Example: "taa" or a null extra becomes "smaa"; only "off" and "fxaa" pass through
        // unchanged.
        if (!"off".equals(aaMode) && !"fxaa".equals(aaMode)) aaMode = "smaa";
        boolean motionBlur = preferenceIntent != null && preferenceIntent.hasExtra("motion_blur")
                ? preferenceIntent.getBooleanExtra("motion_blur", false) : preferences.getBoolean("motion_blur", false);
        boolean depthOfField = preferenceIntent != null && preferenceIntent.hasExtra("depth_of_field")
                ? preferenceIntent.getBooleanExtra("depth_of_field", false) : preferences.getBoolean("depth_of_field", false);
        nativeSetenv("W64_AA_MODE", aaMode);
        nativeSetenv("W64_MOTION_BLUR", motionBlur ? "1" : "0");
        nativeSetenv("W64_DOF", depthOfField ? "1" : "0");

        // Upscaling: off, sgsr1 or fsr1; sharpening: low, high or default.
        String upscaleMode = preferenceIntent != null && preferenceIntent.hasExtra("upscale_mode")
                ? preferenceIntent.getStringExtra("upscale_mode") : Launcher.upscaleMode(preferences);
        // Anything other than "sgsr1" or "fsr1", including null, becomes "off"; the sharpening
        // below falls back to "default" the same way.
        if (!"sgsr1".equals(upscaleMode) && !"fsr1".equals(upscaleMode)) upscaleMode = "off";
        String upscaleSharp = preferenceIntent != null && preferenceIntent.hasExtra("upscale_sharpen")
                ? preferenceIntent.getStringExtra("upscale_sharpen") : Launcher.sharpenMode(preferences);
        if (!"low".equals(upscaleSharp) && !"high".equals(upscaleSharp)) upscaleSharp = "default";
        nativeSetenv("BRIRALOR_UPSCALE", upscaleMode);
        nativeSetenv("BRIRALOR_UPSCALE_SHARP", upscaleSharp);

        // Game language: Steam-style name, plus its ISO 639-1 code; unknown values fall back to english.
        String gameLang = preferenceIntent != null && preferenceIntent.hasExtra("game_lang")
                ? preferenceIntent.getStringExtra("game_lang") : Launcher.gameLang(preferences);
        // Membership test against Launcher.GAME_LANGS. A null or unlisted value becomes "english",
        // which guarantees isoLang a non-null known input.
        boolean supportedLang = false;
        for (String langId : Launcher.GAME_LANGS) {
            supportedLang |= langId.equals(gameLang);
        }
        if (!supportedLang) gameLang = "english";
        nativeSetenv("BRIRALOR_STEAM_LANG", gameLang);
        nativeSetenv("W64_LANG", isoLang(gameLang));

        if (Launcher.LOG) Log.i("BRIRALOR", "winfg-v1 Win-FG x2=" + (winFrameGen ? "on" : "off") + " cap=" + cap);
        // With frame generation ask for twice the cap (at most 120 Hz); caps of 30 or less ask for 60 Hz.
        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        // Examples: frame generation with cap 60 asks for 120 Hz, cap 45 asks for 90 and cap 90 is
        // limited to 120. Without it, cap 30 asks for 60 and cap 45 asks for 45.
        wlp.preferredRefreshRate = winFrameGen ? Math.min(120, cap * 2)
                : (cap <= 30 ? 60 : cap);
        getWindow().setAttributes(wlp);
        // A private temp directory under the app cache is exported for the Vulkan driver loader.
        File vkPrivate = new File(getCacheDir(), "adrenotools");
        vkPrivate.mkdirs();
        nativeSetenv("BRIRALOR_VK_TEMP_DIR", vkPrivate.getAbsolutePath());
        // A vk_driver extra wins here as well; for "custom", the directory, library and display
        // name are read from further extras.
        String driverName = preferenceIntent != null && preferenceIntent.hasExtra("vk_driver")
                ? preferenceIntent.getStringExtra("vk_driver") : null;
        String driverDir = null;
        if ("custom".equals(driverName)) {
            driverDir = preferenceIntent.getStringExtra("vk_dir");
            nativeSetenv("BRIRALOR_VK_DRIVER", driverName);
            nativeSetenv("BRIRALOR_VK_DRIVER_DIR", driverDir);
            nativeSetenv("BRIRALOR_VK_DRIVER_LIB", preferenceIntent.getStringExtra("vk_lib"));
            nativeSetenv("BRIRALOR_VK_DRIVER_NAME", preferenceIntent.getStringExtra("vk_name"));
        } else if (driverName != null) {
            nativeSetenv("BRIRALOR_VK_DRIVER", driverName);
        } else {
            // With no extra, a custom driver selected in preferences is used; otherwise the stored
            // vk_driver value, default "auto".
            VulkanDriverManager.CustomDriver selected =
                    VulkanDriverManager.findSelected(this, preferences);
            if (selected != null) {
                driverName = "custom";
                driverDir = selected.dirPath;
                nativeSetenv("BRIRALOR_VK_DRIVER", driverName);
                nativeSetenv("BRIRALOR_VK_DRIVER_DIR", driverDir);
                nativeSetenv("BRIRALOR_VK_DRIVER_LIB", selected.libName);
                nativeSetenv("BRIRALOR_VK_DRIVER_NAME", selected.name);
            } else {
                driverName = preferences.getString(VulkanDriverManager.PREF_DRIVER_MODE, "auto");
                nativeSetenv("BRIRALOR_VK_DRIVER", driverName);
            }
        }
        // The key is derived from the resolved driver; a null key puts the Mesa cache directly in
        // mesa_cache.
        String driverCacheRoot = driverCacheKey(driverName, driverDir);
        File mesaCache = driverCacheRoot == null ? new File(getCacheDir(), "mesa_cache")
                : new File(new File(getCacheDir(), "mesa_cache"), driverCacheRoot);
        mesaCache.mkdirs();
        nativeSetenv("BRIRALOR_MESA_CACHE_DIR", mesaCache.getAbsolutePath());

        // DXVK cache directory, one bucket per selected driver; the modern backend gets its own subdirectory.
        String resolvedUserDir = getIntent() != null ? getIntent().getStringExtra("user_dir") : null;
        File dxvkCacheRoot = resolvedUserDir != null ? new File(resolvedUserDir) : Launcher.userDir(this);
        // Modern: user/dxvk_cache/<key or auto-system>/dxvk321. 1.9 with no key: the user
        // directory itself. 1.9 with a key: user/dxvk_cache/<key>. Example: modern with
        // "custom-Mesa_24" gives user/dxvk_cache/custom-Mesa_24/dxvk321.
        File dxvkCache = useModernDxvk()
                ? new File(new File(new File(dxvkCacheRoot, "dxvk_cache"),
                        driverCacheRoot != null ? driverCacheRoot : "auto-system"), "dxvk321")
                : (driverCacheRoot == null ? dxvkCacheRoot
                        : new File(new File(dxvkCacheRoot, "dxvk_cache"), driverCacheRoot));
        dxvkCache.mkdirs();
        // The modern backend reads a shader cache path and 1.9 reads a state cache path; each is
        // exported only under its own variable.
        nativeSetenv(useModernDxvk() ? "DXVK_SHADER_CACHE_PATH" : "DXVK_STATE_CACHE_PATH",
                dxvkCache.getAbsolutePath());
        if (Launcher.LOG) {
            Log.i("BRIRALORRecomp", "[driver] driver-cache-v1 dxvk-modern-v1 cache=dxvk321 mode=" + driverName
                    + " modern=" + useModernDxvk()
                    + " key=" + (driverCacheRoot == null ? "auto-system" : driverCacheRoot)
                    + " dxvk=" + dxvkCache.getAbsolutePath()
                    + " mesa=" + mesaCache.getAbsolutePath());
        }

        // Render size from res_mode and the panel size.
        String resMode = preferenceIntent != null && preferenceIntent.hasExtra("res_mode")
                ? preferenceIntent.getStringExtra("res_mode") : preferences.getString("res_mode", "720");
        int[] panel = Launcher.panelSize(this);
        int[] render = RenderRes.renderSize(resMode, panel[0], panel[1]);
        boolean upscale = !"off".equals(upscaleMode);
        // With upscaling, the surface buffer is fixed at panel size. W64_RENDER_SIZE is exported
        // only when the render size differs from the panel.
        if (upscale) {
            // The upscaler renders to a panel-sized surface.
            mSurface.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            mSurface.getHolder().setFixedSize(panel[0], panel[1]);
            nativeSetenv("BRIRALOR_SURFACE_SIZE", panel[0] + "x" + panel[1]);
            if (render[0] != panel[0] || render[1] != panel[1]) {
                nativeSetenv("W64_RENDER_SIZE", render[0] + "x" + render[1]);
            }
        } else {
            // An empty BRIRALOR_SURFACE_SIZE marks the case without upscaling. The surface keeps its
            // default size when the render size equals the panel.
            nativeSetenv("BRIRALOR_SURFACE_SIZE", "");
            if (render[0] != panel[0] || render[1] != panel[1]) {
                // Without upscaling the surface itself takes the render size and is stretched
                // to fill the parent.
                mSurface.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                mSurface.getHolder().setFixedSize(render[0], render[1]);
                nativeSetenv("W64_RENDER_SIZE", render[0] + "x" + render[1]);
            }
        }
        // SDL's surface is told the render size in every branch.
        SDLSurface.setRenderSize(render[0], render[1]);
        if (Launcher.LOG) {
            Log.i("BRIRALOR", "gfx-clarity-v1 res=" + RenderRes.normalizeResMode(resMode)
                    + " render=" + render[0] + "x" + render[1]
                    + " panel=" + panel[0] + "x" + panel[1]
                    + " aa=" + aaMode + " motionblur=" + (motionBlur ? 1 : 0)
                    + " dof=" + (depthOfField ? 1 : 0) + " upscale-v1=" + upscaleMode + " sharpen=" + upscaleSharp
                    + " surface=" + (upscale ? (panel[0] + "x" + panel[1]) : "render")
                    + " re2-wiring-v1 lang=" + gameLang);
        }
    }

    @Override
    protected void onResume() {
        // removeCallbacks before post keeps exactly one rumble chain and one movie chain running,
        // however many times the activity resumes.
        super.onResume();
        rumbleResumed = true;
        rumbleHandler.removeCallbacks(rumblePoll);
        rumbleHandler.post(rumblePoll);
        movieResumed = true;
        if (movieHandler != null) {
            movieHandler.removeCallbacks(moviePoll);
            movieHandler.post(moviePoll);
        }
        // Devices may have changed while paused, so touch visibility is checked again on resume.
        refreshTouchVisibility("resume");
    }

    @Override
    protected void onPause() {
        // Input is cleared before the pollers stop, so that no touch stays held while paused.
        if (padView != null) padView.clearInput("activity pause");
        rumbleResumed = false;
        rumbleHandler.removeCallbacks(rumblePoll);
        stopRumble();
        movieResumed = false;
        if (movieHandler != null) {
            movieHandler.removeCallbacks(moviePoll);
        }
        // SKIP is hidden and the latch reset, so detection starts fresh on resume.
        clearMovieState("pause");
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Losing focus clears touch input and stops rumble; rumbleFocused also gates movieTick.
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus && padView != null) padView.clearInput("window focus loss");
        if (hasFocus) refreshTouchVisibility("focus-gained");
        rumbleFocused = hasFocus;  // rumble only while the window has input focus
        if (!hasFocus) {
            stopRumble();
        }
    }

    @Override
    protected void onDestroy() {
        // Every poller, timer and listener is removed before super.onDestroy.
        bootHandler.removeCallbacks(bootPoll);
        rumbleResumed = false;
        rumbleHandler.removeCallbacks(rumblePoll);
        stopRumble();
        movieResumed = false;
        if (movieHandler != null) {
            movieHandler.removeCallbacks(moviePoll);
        }
        if (movieThread != null) {
            // quitSafely still delivers messages already due, such as a clearMovieState reset, and
            // drops delayed polls.
            movieThread.quitSafely();
        }
        padHandler.removeCallbacks(hidePadPopup);
        padHandler.removeCallbacks(touchStartupConfirm);
        if (inputManager != null) {
            inputManager.unregisterInputDeviceListener(gamepadListener);
        }
        if (hudView != null) {
            hudView.stop();
        }
        super.onDestroy();
        // Ends the whole process once the activity is gone.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // Gamepad connect/disconnect popups for real gamepads; every device change refreshes the
    // touch control visibility.
    private final InputManager.InputDeviceListener gamepadListener = new InputManager.InputDeviceListener() {
        @Override
        public void onInputDeviceAdded(int deviceId) {
            InputDevice dev = InputDevice.getDevice(deviceId);
            // Only devices that PadView counts as real gamepads are recorded and announced; touch
            // visibility is rechecked for every device.
            if (PadView.isRealGamepad(dev)) {
                String name = PadView.gamepadName(dev);
                if (name == null) name = getString(R.string.gamepad_generic);
                knownPads.put(deviceId, name);
                showPadPopup(getString(R.string.gamepad_connected, name));
            }
            refreshTouchVisibility("device-added-" + deviceId);
        }
        @Override
        public void onInputDeviceRemoved(int deviceId) {
            // The name comes from knownPads; a device that was never recorded gives null and no
            // popup.
            String name = knownPads.remove(deviceId);
            if (name != null) {
                showPadPopup(getString(R.string.gamepad_disconnected, name));
            }
            refreshTouchVisibility("device-removed-" + deviceId);
        }
        @Override
        public void onInputDeviceChanged(int deviceId) {
            // A changed device can start or stop asking for touch to be hidden, so visibility is
            // rechecked.
            refreshTouchVisibility("device-changed-" + deviceId);
        }
    };

    /**
     * Posted 1.5 s after onCreate and removed in onDestroy.
     */
    private final Runnable touchStartupConfirm = () -> refreshTouchVisibility("startup-confirm");

    /**
     * Starts true so rumble and movie sampling work before the first focus callback; after that,
     * onWindowFocusChanged keeps it current.
     */
    private boolean rumbleFocused = true;
}
