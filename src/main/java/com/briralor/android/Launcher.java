/*
 * A fullscreen launcher activity that builds its whole menu in code, keeps graphics, control and
 * driver choices in one SharedPreferences file, imports game data from a folder or a pack,
 * migrates saves and clears caches, and then starts BriralorActivity with every setting passed as an
 * Intent extra. onCreate builds a main menu and three category pages of self-drawn IceRow buttons,
 * and updateSettingButtons rereads the preferences and rewrites every row's value after each
 * change. Navigation uses its own focus model instead of Android view focus. The fields
 * focusedButton, focusInPanel and openCat and the per-page button lists are shared by touch, key
 * and stick input, and ensureValidFocus must run after anything that hides or disables a row.
 * Imports, unpacking, driver import, log export and save migration run on worker threads and
 * report back through the main-thread Handler ui; a non-null importer marks an import in progress.
 */
package com.briralor.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.input.InputManager;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.support.Main;

import io.avm.r7.s;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntConsumer;

public class Launcher extends Activity {
    /**
     * Verbose logging is on only when the process environment variable W64_LOG is exactly "1". Any
     * other value, or no variable at all, leaves it false.
     */
    static final boolean LOG = "1".equals(System.getenv("W64_LOG"));
    /**
     * play, graphicsBtn, controlsBtn, optionsBtn and exitBtn are the main-menu rows kept in
     * menuButtons. importBtn and packBtn sit on the Options page, and setBusy disables them while
     * an import runs.
     */
    private IceRow play, importBtn, packBtn, graphicsBtn, controlsBtn, optionsBtn, exitBtn;
    /**
     * A plain Button in the progress panel, visible only while busy. activeRows puts it ahead of
     * every other row whenever it is usable, so pad navigation can reach it from any page.
     */
    private Button cancelBtn;
    /**
     * Setting rows whose text updateSettingButtons rewrites from the preferences. Most of them
     * also have an entry in cyclers, so left and right on the pad change their value.
     */
    private IceRow presetBtn, resBtn, aaBtn, motionBlurBtn, dofBtn, fpsBtn, winfgBtn, upscaleBtn, sharpenBtn, langBtn, drvBtn, hudBtn, touchBtn, padPopupBtn;
    private IceRow gamepadBtn, padCustomizeBtn, resetPadBtn;
    private IceRow clearJitBtn, copyLogBtn, exportLogBtn, importDrvBtn, removeDrvBtn;
    /**
     * menuPanel and contentPanel share one container and are shown one at a time. padEditorRoot is
     * non-null only while the pad editor overlay is open, and the key and stick handlers check it
     * first.
     */
    private View menuPanel, footerHints, padEditorRoot;
    private TextView menuHint, panelTitle, status, locationView, helpView;
    private FrameLayout headerHost;
    private ImageView headerImg, headerStrip;
    private LinearLayout contentPanel, progressPanel;
    private View[] catPages;
    private ProgressBar bar;
    /**
     * Factor from design pixels to screen pixels used by px(). onCreate computes it from the real
     * panel size, so any px() call made before that still uses 1.0.
     */
    private float uiScale = 1.0f;
    private Typeface fontMedium, fontSemi;
    // Teko at weight 600, built from the bundled variable font; null when it fails to load.
    private Typeface fontLauncher;
    // The ICE label sprites are English art, so they are only used on English locales.
    private boolean enSprites = true;
    /**
     * Decoded sprites by name. A missing or undecodable asset is stored as a null value, so the
     * asset lookup and its warning happen only once per name.
     */
    private final Map<String, Bitmap> iceCache = new HashMap<>();

    /**
     * Static picture of the touch layout shown under the Controls rows, stretched to whatever size
     * its layout params give it.
     */
    private View touchPreview() {
        ImageView iv = new ImageView(this);
        iv.setImageBitmap(ice("touch_preview"));
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        iv.setContentDescription(getString(R.string.preview_caption));
        return iv;
    }

    /**
     * Returns the bundled semi-bold or medium typeface, or the system sans-serif when onCreate
     * could not load that file.
     */
    private Typeface font(boolean semi) { return semi ? (fontSemi != null ? fontSemi : Typeface.SANS_SERIF)
        : (fontMedium != null ? fontMedium : Typeface.SANS_SERIF); }
    /**
     * Pale text colour and its dimmed variant, shared by rows, hints and labels.
     */
    private static final int ICE = Color.rgb(238, 245, 250), ICE_DIM = Color.rgb(178, 194, 208);
    private static final int CYAN = Color.rgb(94, 225, 255);
    /**
     * The category values 0 to 2 also index catPages, pageButtons and rememberedPageFocus.
     * PICK_DRIVER and EXPORT_LOG are activity request codes, and their values 3 and 4 stay
     * distinct from PICK_FOLDER and PICK_PACK (1 and 2), which onActivityResult tells apart.
     */
    private static final int CAT_GRAPHICS = 0, CAT_CONTROLS = 1, CAT_OPTIONS = 2, PICK_DRIVER = 3, EXPORT_LOG = 4;
    /**
     * Selects the value renderer in IceRow.onDraw: nothing, chevrons around a value, a right
     * arrow, a toggle sprite, or right-aligned text.
     */
    private static final int MODE_NONE = 0, MODE_CHEV = 1, MODE_ARROW = 2, MODE_TOGGLE = 3, MODE_RIGHT = 4;

    /**
     * Name of the one preferences file that holds every launcher setting. The PREF_ keys below
     * also serve as the Intent extra names in startGame, so the game reads them under the same
     * names.
     */
    static final String PREFS = "rottrrecomp";
    static final String PREF_RES = "res_mode";
    static final String PREF_AA = "aa_mode";
    static final String PREF_DOF = "depth_of_field";
    static final String PREF_FPS = "fps_cap";
    static final String PREF_HUD = "hud_on";
    static final String PREF_PAD_POPUP = "pad_popup";
    static final String PREF_LANG = "game_lang";
    static final String PREF_PRESET = "gfx_preset";
    static final String PREF_MOTION_BLUR = "motion_blur";
    static final String PREF_UPSCALE = "upscale_mode";
    static final String PREF_SHARPEN = "upscale_sharpen";
    static final String PREF_WINFG = "winfg_x2";
    /**
     * Key of a setting no longer read. onCreate and the pad reset both remove any value stored
     * under it.
     */
    static final String PREF_TOUCH = "touch_mode";

    // Game language ids and their display names, index-aligned; "english" is the default.
    static final String[] GAME_LANGS = {
        "english", "french", "italian", "german", "spanish", "dutch", "polish",
        "brazilian", "russian", "japanese", "schinese", "tchinese", "koreana", "arabic"
    };
    /**
     * updateSettingButtons indexes this array with a position found in GAME_LANGS. gameLang always
     * returns a listed id, so that index is never -1.
     */
    static final String[] GAME_LANG_NAMES = {
        "English", "French", "Italian", "German", "Spanish", "Dutch", "Polish",
        "Portuguese (Brazil)", "Russian", "Japanese", "Chinese (Simplified)",
        "Chinese (Traditional)", "Korean", "Arabic"
    };
    /**
     * Only "sgsr1" and "fsr1" pass through unchanged. Anything else reads as "off", including a
     * missing or stale value, so startGame never forwards an unknown mode.
     */
    static String upscaleMode(SharedPreferences prefs) {
        String mode = prefs.getString(PREF_UPSCALE, "off");
        return "sgsr1".equals(mode) || "fsr1".equals(mode) ? mode : "off";
    }

    /**
     * Only "low" and "high" are kept. Every other stored value, or no value, reads as "default".
     */
    static String sharpenMode(SharedPreferences prefs) {
        String mode = prefs.getString(PREF_SHARPEN, "default");
        return "low".equals(mode) || "high".equals(mode) ? mode : "default";
    }

    /**
     * Returns the stored id only when GAME_LANGS contains it, so an unknown id falls back to
     * "english" and the name lookup stays in bounds.
     */
    static String gameLang(SharedPreferences prefs) {
        String lang = prefs.getString(PREF_LANG, "english");
        for (String l : GAME_LANGS) if (l.equals(lang)) return lang;
        return "english";
    }

    // Mounted external app dirs, each with a "game" subfolder; falls back to the primary one.
    static List<File> allImportDirs(Activity activity) {
        // Only mounted volumes are kept, so an unmounted SD card is left out. getExternalFilesDirs
        // can hold null entries for volumes that are not available, and those are skipped.
        List<File> dirs = new ArrayList<>();
        File[] roots = activity.getExternalFilesDirs(null);
        if (roots != null) for (File root : roots)
            if (root != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(root)))
                dirs.add(new File(root, "game"));
        // When no volume passed the mounted check, the primary dir is used without checking its
        // state. The list is still empty if that call also returns null.
        if (dirs.isEmpty()) {
            File root = activity.getExternalFilesDir(null);
            if (root != null) dirs.add(new File(root, "game"));
        }
        return dirs;
    }

    /**
     * One entry per mounted OBB dir. Unlike allImportDirs there is no fallback, so the list may be
     * empty and callers must handle that.
     */
    static List<File> allObbDirs(Activity activity) {
        List<File> dirs = new ArrayList<>();
        File[] roots = activity.getObbDirs();
        if (roots != null) for (File root : roots)
            if (root != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(root)))
                dirs.add(root);
        return dirs;
    }

    // The import dir with the most free space.
    static File bestImportDir(Activity activity) {
        List<File> dirs = allImportDirs(activity);
        // The search starts from the first dir, so the list must not be empty. A later dir
        // replaces it only when it has strictly more free bytes, so on a tie the primary volume
        // stays. For example, 20 GB and 50 GB free picks the second dir.
        File best = dirs.get(0);
        long bestFree = GameImporter.freeBytes(best);
        for (int i = 1; i < dirs.size(); i++) {
            File dir = dirs.get(i);
            long free = GameImporter.freeBytes(dir);
            if (free > bestFree) { best = dir; bestFree = free; }
        }
        return best;
    }

    // Anything below a secondary external files dir counts as SD card.
    static boolean isSdCard(Activity activity, File dir) {
        // Index 0 of getExternalFilesDirs is the primary volume, so the check starts at 1; with
        // only one root every dir counts as internal. The test is a plain string prefix on
        // absolute paths.
        File[] roots = activity.getExternalFilesDirs(null);
        if (roots != null && roots.length > 1) {
            String path = dir.getAbsolutePath();
            for (int i = 1; i < roots.length; i++)
                if (roots[i] != null && path.startsWith(roots[i].getAbsolutePath())) return true;
        }
        return false;
    }

    /**
     * Looks for installed data first in each import dir and then in each OBB dir, in list order.
     * When nothing is installed anywhere it returns the import dir with the most free space, the
     * same target that unpack and the folder import use.
     */
    static File gameDir(Activity activity) {
        for (File dir : allImportDirs(activity)) if (GameImporter.installed(dir)) return dir;
        for (File dir : allObbDirs(activity)) if (GameImporter.installed(dir)) return dir;
        return bestImportDir(activity);
    }

    /**
     * App-private saves folder under getFilesDir. It is created on every call, so callers can
     * write into it at once.
     */
    static File saveDir(Activity activity) {
        File dir = new File(activity.getFilesDir(), "saves");
        dir.mkdirs();
        return dir;
    }

    /**
     * Source folders for the save migration: a saves folder in each external media dir, then two
     * folders under userDir. When two sources hold the same file name, the copy with the later
     * modification time ends up in the destination, because each source is compared against what
     * the earlier ones left there.
     */
    private static List<File> legacySaveDirs(Activity activity) {
        List<File> dirs = new ArrayList<>();
        File[] media = activity.getExternalMediaDirs();
        if (media != null) for (File m : media) if (m != null) dirs.add(new File(m, "saves"));
        dirs.add(new File(userDir(activity), "steam_saves"));
        dirs.add(new File(userDir(activity), "C/Users/Player/Documents/Rise of the Tomb Raider"));
        return dirs;
    }

    /**
     * Runtime data folder on external app storage. Caches, logs, diagnostics and the runtime log
     * files read by this class live under it.
     */
    static File userDir(Activity activity) {
        return new File(activity.getExternalFilesDir(null), "user");
    }

    static File jitCacheDir(Activity activity) {
        return new File(userDir(activity), "jit_cache");
    }

    static File aotCacheDir(Activity activity) {
        return new File(userDir(activity), "aot_cache");
    }

    /**
     * Converts density-independent pixels using the display density. Unlike px() it ignores
     * uiScale, so widgets sized with dp keep their size however the design scale changes.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Recursive byte total. A missing path counts as 0, and a directory whose listFiles returns
     * null adds 0 instead of throwing.
     */
    private static long dirSize(File f) {
        long total = 0;
        if (f == null || !f.exists()) return total;
        if (f.isFile()) return f.length();
        File[] children = f.listFiles();
        if (children == null) return 0;
        for (File child : children) total += dirSize(child);
        return total;
    }

    /**
     * Children are deleted first because File.delete cannot remove a non-empty directory. Delete
     * failures are not reported; whatever could not be removed stays in place.
     */
    private static void deleteRecursive(File f) {
        if (f == null || !f.exists()) return;
        File[] children = f.listFiles();
        if (children != null) for (File child : children) deleteRecursive(child);
        f.delete();
    }

    /**
     * Label for the "vk_driver" pref: the two fixed modes first, then a selected custom driver
     * shown by name. Anything else shows as auto, including "auto" itself or a custom id whose
     * driver can no longer be found.
     */
    private String driverLabel(SharedPreferences prefs) {
        String mode = prefs.getString(VulkanDriverManager.PREF_DRIVER_MODE, "auto");
        if ("turnip".equals(mode)) return getString(R.string.drv_turnip);
        if ("system".equals(mode)) return getString(R.string.drv_system);
        VulkanDriverManager.CustomDriver custom = VulkanDriverManager.findSelected(this, prefs);
        if (custom != null) return getString(R.string.drv_custom, custom.name);
        return getString(R.string.drv_auto);
    }

    // Devices with at most 9 GiB of RAM default to the lower resolution.
    private boolean isLowRamDevice() {
        // Without the activity service the device is not treated as low on RAM, so the higher
        // default applies.
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (am == null) return false;
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // A totalMem of 0 means the size is unknown and also keeps the higher default. For
        // example, an 8 GiB device (8589934592 bytes) is at or under 9663676416 and defaults to
        // "540".
        return info.totalMem > 0 && info.totalMem <= 9L * 1024 * 1024 * 1024;
    }

    /**
     * Defaults used whenever a pref is absent. updateSettingButtons, the cyclers, the diagnostic
     * header and startGame all read them, so changing one keeps all of them consistent.
     */
    private String defaultPreset() { return "balanced"; }

    /**
     * The resolution default depends on installed RAM, so two devices with no stored choice start
     * in different modes.
     */
    private String defaultRes() { return isLowRamDevice() ? "540" : "720"; }

    private int defaultFps() { return 30; }

    // Landscape panel size: {long side, short side}.
    static int[] panelSize(Activity activity) {
        // getRealMetrics includes the area under the system bars, and max/min make the result the
        // same in either orientation. For example, a 1080x2400 portrait display still gives {2400,
        // 1080}.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        return new int[]{Math.max(dm.widthPixels, dm.heightPixels), Math.min(dm.widthPixels, dm.heightPixels)};
    }

    /**
     * The stored mode goes through RenderRes.effectiveMode for this panel. The value shown,
     * cycled, logged and sent to the game is therefore the effective mode, not the raw pref.
     */
    private String currentResMode(SharedPreferences p) {
        int[] panel = panelSize(this);
        return RenderRes.effectiveMode(p.getString(PREF_RES, defaultRes()), panel[0], panel[1]);
    }

    /**
     * Descriptor of a pack picked in the document picker. onActivityResult sets it before calling
     * unpack, the unpack thread reads it once at start, and the completion on the main thread
     * closes it and sets it back to null.
     */
    private ParcelFileDescriptor packFd;
    /**
     * Non-null while a folder import or pack extraction runs. It blocks the status auto-hide and
     * the refresh in onResume, and is cleared on the main thread when the job reports back.
     */
    private GameImporter importer;
    /**
     * The OBB pack whose extraction last ended. The refresh that follows it does not start it
     * again, so a failed or cancelled pack is left; onResume clears it.
     */
    private File triedPack;
    private InputManager inputManager;
    /**
     * Any device added, removed or changed rewrites the gamepad row. onCreate registers it with
     * the ui handler, so the callbacks run on the main thread.
     */
    private final InputManager.InputDeviceListener gamepadListener = new InputManager.InputDeviceListener() {
        @Override public void onInputDeviceAdded(int deviceId) { updateGamepadButton(); }
        @Override public void onInputDeviceRemoved(int deviceId) { updateGamepadButton(); }
        @Override public void onInputDeviceChanged(int deviceId) { updateGamepadButton(); }
    };
    /**
     * Main-thread handler, used both for delayed tasks and to hand worker-thread results back to
     * the views.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Hides the status panel only while no import runs, so a timer posted earlier cannot hide the
     * progress of a job that started later.
     */
    private final Runnable hideStatus = () -> { if (importer == null && progressPanel != null) progressPanel.setVisibility(View.GONE); };
    private static final int PICK_FOLDER = 1, PICK_PACK = 2;
    /**
     * Index of the category page on screen, or -1 for the main menu.
     */
    private int openCat = -1;
    /**
     * Main-menu rows in top-to-bottom order. activeRows walks this list for up and down whenever
     * focus is not on a page.
     */
    private final List<Button> menuButtons = new ArrayList<>();
    /**
     * One list per category, in the same order as catPages, filled at the end of onCreate. Up and
     * down on a page follow these lists, not the view hierarchy.
     */
    private final List<List<Button>> pageButtons = new ArrayList<>();
    /**
     * The row drawn as focused and activated by confirm. It is kept apart from Android view focus,
     * since every row is made non-focusable.
     */
    private Button focusedButton;
    /**
     * True when focus is on a category page and false on the main menu. It decides which list
     * activeRows and ensureValidFocus search.
     */
    private boolean focusInPanel;

    // Left/right value changers for the category rows, keyed by row.
    private final Map<Button, IntConsumer> cyclers = new IdentityHashMap<>();
    // Last focused row of each category, restored when the category reopens.
    private final Button[] rememberedPageFocus = new Button[3];

    // Repeated moves in the same direction within 110 ms are dropped.
    private int lastNavDir;
    private long lastNavTime;
    /**
     * Direction held on the stick or hat (1 to 4), or 0 when centred. stickRepeat keeps navigating
     * only while this is non-zero.
     */
    private int stickDir;
    /**
     * After the first delay of 420 ms it re-posts itself every 165 ms while the stick stays
     * pushed. Both delays are longer than the 110 ms debounce in navigate, so no repeat is
     * dropped.
     */
    private final Runnable stickRepeat = new Runnable() {
        @Override public void run() {
            if (stickDir == 0) return;
            navigate(stickDir);
            ui.postDelayed(this, 165);
        }
    };

    /**
     * Only "off" and "fxaa" are kept as stored. Any other value, or no value, reads as "smaa".
     */
    static String aaMode(SharedPreferences p) {
        String mode = p.getString(PREF_AA, "smaa");
        return "off".equals(mode) || "fxaa".equals(mode) ? mode : "smaa";
    }

    /**
     * Turns the preferences into row values. Each row gets setText for the button's own text,
     * valueText for the drawn value and, where fixed English art exists, a valueSprite name. Every
     * cycler and toggle calls this afterwards, which keeps the rows in step with the preferences.
     */
    private void updateSettingButtons() {
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        String preset = p.getString(PREF_PRESET, defaultPreset());
        // Any stored preset other than "balanced" or "high" shows as low.
        int presetRes = "balanced".equals(preset) ? R.string.preset_balanced
            : "high".equals(preset) ? R.string.preset_high : R.string.preset_low;
        presetBtn.setText(getString(R.string.setting_preset, getString(presetRes)));
        presetBtn.valueText = getString(presetRes);
        presetBtn.valueSprite = null;
        // liveValue makes onDraw draw the value as text and never look up a sprite for it.
        presetBtn.liveValue = true;
        int[] panel = panelSize(this);
        String res = currentResMode(p);
        int[] size = RenderRes.renderSize(res, panel[0], panel[1]);
        // The value is the render width and height joined by a multiplication sign; a render size
        // of {1280, 576}, for example, shows as "1280×576". Only the native mode puts its
        // localized name in front.
        String resText = ("native".equals(res) ? getString(R.string.res_native) + " " : "")
            + size[0] + "\u00d7" + size[1];
        resBtn.setText(getString(R.string.setting_res, resText));
        resBtn.valueText = resText;
        resBtn.valueSprite = null;
        resBtn.liveValue = true;
        if (aaBtn != null) {
            String aa = aaMode(p);
            String aaText = getString("off".equals(aa) ? R.string.hud_off
                : "fxaa".equals(aa) ? R.string.aa_fxaa : R.string.aa_smaa);
            aaBtn.setText(getString(R.string.setting_aa, aaText));
            aaBtn.valueText = aaText;
            aaBtn.valueSprite = null;
            aaBtn.liveValue = true;
        }
        if (motionBlurBtn != null) {
            boolean on = p.getBoolean(PREF_MOTION_BLUR, false);
            String onText = getString(on ? R.string.hud_on : R.string.hud_off);
            motionBlurBtn.setText(getString(R.string.setting_motion_blur, onText));
            motionBlurBtn.valueText = onText;
            motionBlurBtn.valueSprite = on ? "val_on" : "val_off";
        }
        if (dofBtn != null) {
            boolean on = p.getBoolean(PREF_DOF, false);
            String onText = getString(on ? R.string.hud_on : R.string.hud_off);
            dofBtn.setText(getString(R.string.setting_dof, onText));
            dofBtn.valueText = onText;
            dofBtn.valueSprite = on ? "val_on" : "val_off";
        }
        // Any stored cap other than 30, 90 or 120 shows as 60, and the sprite name follows the
        // same rule, so 45 uses "val_fps_60".
        int fps = p.getInt(PREF_FPS, defaultFps());
        String fpsText = getString(fps == 30 ? R.string.fps_30
            : fps == 90 ? R.string.fps_90 : fps == 120 ? R.string.fps_120 : R.string.fps_60);
        fpsBtn.setText(getString(R.string.setting_fps, fpsText));
        fpsBtn.valueText = fpsText;
        fpsBtn.valueSprite = "val_fps_" + (fps != 30 && fps != 90 && fps != 120 ? 60 : fps);
        if (winfgBtn != null) {
            boolean on = p.getBoolean(PREF_WINFG, false);
            String onText = getString(on ? R.string.hud_on : R.string.hud_off);
            winfgBtn.setText(getString(R.string.setting_winfg, onText));
            winfgBtn.valueText = onText;
            winfgBtn.valueSprite = on ? "val_on" : "val_off";
        }
        if (upscaleBtn != null) {
            String up = upscaleMode(p);
            String upText = getString("sgsr1".equals(up) ? R.string.upscale_sgsr1
                : "fsr1".equals(up) ? R.string.upscale_fsr1 : R.string.hud_off);
            upscaleBtn.setText(getString(R.string.setting_upscale, upText));
            upscaleBtn.valueText = upText;
            upscaleBtn.valueSprite = null;
            upscaleBtn.liveValue = true;
        }
        if (sharpenBtn != null) {
            String sharpen = sharpenMode(p);
            String sharpenText = getString("low".equals(sharpen) ? R.string.sharpen_low
                : "high".equals(sharpen) ? R.string.sharpen_high : R.string.sharpen_default);
            sharpenBtn.setText(getString(R.string.setting_sharpen, sharpenText));
            sharpenBtn.valueText = sharpenText;
            sharpenBtn.valueSprite = null;
            sharpenBtn.liveValue = true;
        }
        if (langBtn != null) {
            String langName = GAME_LANG_NAMES[Arrays.asList(GAME_LANGS).indexOf(gameLang(p))];
            langBtn.setText(getString(R.string.setting_language, langName));
            langBtn.valueText = langName;
            langBtn.valueSprite = null;
            langBtn.liveValue = true;
        }
        if (hudBtn != null) {
            boolean on = p.getBoolean(PREF_HUD, true);
            String onText = getString(on ? R.string.hud_on : R.string.hud_off);
            hudBtn.setText(getString(R.string.setting_hud, onText));
            hudBtn.valueText = onText;
            hudBtn.valueSprite = on ? "val_on" : "val_off";
        }
        // The touch row always shows the on text and the always-on sprite, whatever is stored.
        touchBtn.setText(getString(R.string.setting_touch, getString(R.string.touch_on)));
        touchBtn.valueText = getString(R.string.touch_on);
        touchBtn.valueSprite = "val_always_on";
        if (padPopupBtn != null) {
            boolean on = p.getBoolean(PREF_PAD_POPUP, true);
            String onText = getString(on ? R.string.hud_on : R.string.hud_off);
            padPopupBtn.setText(getString(R.string.setting_pad_popup, onText));
            padPopupBtn.valueText = onText;
            // The popup row uses MODE_TOGGLE, so it takes the toggle sprites instead of the on/off
            // value sprites the chevron rows use.
            padPopupBtn.valueSprite = on ? "toggle_on" : "toggle_off";
        }
        // Refreshing the settings also rewrites the gamepad row, so it picks up controllers
        // connected in the meantime.
        updateGamepadButton();
        drvBtn.setText(getString(R.string.setting_driver, driverLabel(p)));
        drvBtn.valueText = driverLabel(p);
        // A selected custom driver has no sprite, so its name is drawn as text. The fixed modes
        // map to their own sprite names, and anything unknown uses the auto sprite.
        VulkanDriverManager.CustomDriver custom = VulkanDriverManager.findSelected(this, p);
        String driver = p.getString(VulkanDriverManager.PREF_DRIVER_MODE, "auto");
        drvBtn.valueSprite = custom != null ? null
            : "turnip".equals(driver) ? "val_drv_turnip" : "system".equals(driver) ? "val_drv_system" : "val_auto";
        // The row fields are plain fields that the view system does not track, so each row is
        // invalidated to redraw with its new values.
        for (IceRow row : new IceRow[]{presetBtn, resBtn, aaBtn, motionBlurBtn, dofBtn, fpsBtn, winfgBtn,
            upscaleBtn, sharpenBtn, langBtn, hudBtn, touchBtn, padPopupBtn, drvBtn})
            if (row != null) row.invalidate();
        // The remove-driver row is visible only while a custom driver is selected. Hiding it can
        // leave focus on a hidden row, which the ensureValidFocus call next moves elsewhere.
        removeDrvBtn.setVisibility(custom == null ? View.GONE : View.VISIBLE);
        ensureValidFocus();
    }

    private void updateGamepadButton() {
        // The first real gamepad gives the name, and more pads add a count of the others, so three
        // pads show the first name plus 2 more. Without a name the generic label is used.
        List<InputDevice> pads = PadView.realGamepads();
        if (gamepadBtn == null) return;
        if (pads.isEmpty()) {
            gamepadBtn.setText(getString(R.string.setting_gamepad, getString(R.string.gamepad_none)));
            gamepadBtn.valueText = getString(R.string.gamepad_none);
        } else {
            String name = PadView.gamepadName(pads.get(0));
            if (name == null) name = getString(R.string.gamepad_generic);
            if (pads.size() > 1) name = getString(R.string.gamepad_plus_more, name, pads.size() - 1);
            gamepadBtn.setText(getString(R.string.setting_gamepad, name));
            gamepadBtn.valueText = name;
        }
        gamepadBtn.invalidate();
    }

    // Steps a string pref through values; an unknown stored value resets to the first one.
    private void cycleStringPref(String key, String def, String[] values, int step) {
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Example: values {"off", "fxaa", "smaa"}, stored "off" and step -1 give floorMod(-1, 3) =
        // 2, which wraps to "smaa". A stored value not in the list gives index -1 and resets to
        // values[0], whatever the step.
        int index = Arrays.asList(values).indexOf(p.getString(key, def));
        String next = values[index >= 0 ? Math.floorMod(index + step, values.length) : 0];
        p.edit().putString(key, next).apply();
        updateSettingButtons();
    }

    private void cyclePreset(int step) {
        cycleStringPref(PREF_PRESET, defaultPreset(), new String[]{"low", "balanced", "high"}, step);
    }

    /**
     * The modes come from RenderRes for the current panel, and the position is found from the
     * effective mode, so stepping starts from what the row shows. If even that mode is not listed,
     * the first mode is chosen.
     */
    private void cycleRes(int step) {
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        int[] panel = panelSize(this);
        String[] modes = RenderRes.resModes(panel[0], panel[1]);
        int index = Arrays.asList(modes).indexOf(currentResMode(p));
        p.edit().putString(PREF_RES, modes[index >= 0 ? Math.floorMod(index + step, modes.length) : 0]).apply();
        updateSettingButtons();
    }

    private void cycleAa(int step) {
        cycleStringPref(PREF_AA, "smaa", new String[]{"off", "fxaa", "smaa"}, step);
    }

    private void cycleUpscale(int step) {
        cycleStringPref(PREF_UPSCALE, "off", new String[]{"off", "sgsr1", "fsr1"}, step);
    }

    private void cycleSharpen(int step) {
        cycleStringPref(PREF_SHARPEN, "default", new String[]{"low", "default", "high"}, step);
    }

    private void cycleLang(int step) {
        cycleStringPref(PREF_LANG, "english", GAME_LANGS, step);
    }

    /**
     * Same wrap-around as cycleStringPref, over an int list. For example, 120 with step 1 gives
     * floorMod(4, 4) = 0, which is 30, and an unlisted cap such as 45 resets to 30.
     */
    private void cycleFps(int step) {
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        int[] caps = {30, 60, 90, 120};
        int current = p.getInt(PREF_FPS, defaultFps());
        int index = -1;
        for (int i = 0; i < caps.length; i++) if (caps[i] == current) index = i;
        p.edit().putInt(PREF_FPS, caps[index >= 0 ? Math.floorMod(index + step, caps.length) : 0]).apply();
        updateSettingButtons();
    }

    /**
     * Flips the stored boolean, reading the given default when the key is absent. Callers pass the
     * same default that updateSettingButtons and startGame use, so the first toggle starts from
     * the value shown.
     */
    private void togglePref(String key, boolean def) {
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        p.edit().putBoolean(key, !p.getBoolean(key, def)).apply();
        updateSettingButtons();
    }

    /**
     * The cycle is the three fixed modes followed by one "custom:<id>" entry per installed driver,
     * so its length changes as drivers are imported or removed. With two custom drivers, for
     * example, stepping right from "system" selects the first custom one.
     */
    private void cycleDriver(int step) {
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        List<String> ids = new ArrayList<>();
        ids.add("auto");
        ids.add("turnip");
        ids.add("system");
        for (VulkanDriverManager.CustomDriver d : VulkanDriverManager.list(this)) ids.add("custom:" + d.id);
        int index = ids.indexOf(p.getString(VulkanDriverManager.PREF_DRIVER_MODE, "auto"));
        String next = ids.get(index >= 0 ? Math.floorMod(index + step, ids.size()) : 0);
        p.edit().putString(VulkanDriverManager.PREF_DRIVER_MODE, next).apply();
        updateSettingButtons();
    }

    // Shows the combined size of all shader/pipeline caches; disabled when empty.
    private void updateJitCacheButton() {
        if (clearJitBtn == null) return;
        File u = userDir(this);
        long size = dirSize(aotCacheDir(this)) + dirSize(jitCacheDir(this)) + dirSize(new File(u, "dxvk_cache"))
            + dirSize(new File(u, "mesa_cache")) + dirSize(new File(getCacheDir(), "mesa_cache"))
            + dirSize(new File(u, "app_process64.dxvk-cache")) + dirSize(new File(u, "vk_pipeline.cache"));
        // Sizes use binary megabytes, so 5242880 bytes shows as "5.0 MB". Locale.ROOT keeps the
        // decimal point a dot in every language.
        String text = size <= 0 ? getString(R.string.status_jit_cache_empty)
            : String.format(Locale.ROOT, "%.1f MB", size / 1048576.0);
        clearJitBtn.setText(getString(R.string.btn_clear_jit_cache, text));
        clearJitBtn.valueText = text;
        clearJitBtn.invalidate();
        // Empty caches disable the row, and the ensureValidFocus call next moves focus off it if
        // it was focused.
        clearJitBtn.setEnabled(size > 0);
        ensureValidFocus();
    }

    // First 4 KB of a file as trimmed text, "" when missing or unreadable.
    private String readSmallFile(File f) {
        if (!f.isFile()) return "";
        try (FileInputStream in = new FileInputStream(f)) {
            // The buffer holds at most 4096 bytes. A single read may fill less, and then only the
            // bytes actually read are decoded.
            byte[] buf = new byte[(int) Math.min(f.length(), 4096)];
            int n = in.read(buf);
            return n > 0 ? new String(buf, 0, n, StandardCharsets.UTF_8).trim() : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Builds the text block that opens both the clipboard copy and the exported log. It lists
     * build and device, the effective launcher settings, any selected custom driver, the last
     * runtime diagnosis or the GPU model, the font state, the touch editor state, and the data and
     * save locations with the migration report.
     */
    private void appendDiagnosticHeader(StringBuilder out) {
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        out.append("=== Rise of the Tomb Raider Android Diagnostic Header ===\n");
        boolean bundledAot = BriralorActivity.hasBundledAot(this);
        out.append("App: v").append("0.2.0").append(" (code ").append(1052)
            .append(bundledAot ? ", ARM64 AOT-only rottrjit-v6" : ", AOT-only rottrjit-v6").append(")\n");
        out.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append(" (Android ")
            .append(Build.VERSION.RELEASE).append(" / API ").append(Build.VERSION.SDK_INT);
        // SOC_MODEL exists only from API 31, so the version check guards the field access on older
        // systems.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && Build.SOC_MODEL != null && !Build.SOC_MODEL.isEmpty())
            out.append(" / SoC ").append(Build.SOC_MODEL);
        out.append(")\n");
        int[] panel = panelSize(this);
        String res = currentResMode(p);
        int[] render = RenderRes.renderSize(res, panel[0], panel[1]);
        out.append("Launcher Settings: res=").append(res).append(" render=").append(render[0]).append('x')
            .append(render[1]).append(" panel=").append(panel[0]).append('x').append(panel[1])
            .append(" gfx-clarity-v1 aa=").append(aaMode(p))
            .append(" motionblur=").append(p.getBoolean(PREF_MOTION_BLUR, false) ? 1 : 0)
            .append(" dof=").append(p.getBoolean(PREF_DOF, false) ? 1 : 0)
            .append(" preset=").append(p.getString(PREF_PRESET, defaultPreset()))
            .append(" fps=").append(p.getInt(PREF_FPS, defaultFps()))
            .append(" winfg-v1=").append(p.getBoolean(PREF_WINFG, false) ? "x2" : "off")
            .append(" upscale-v1=").append(upscaleMode(p)).append(" sharpen=").append(sharpenMode(p))
            .append(" re2-wiring-v1 lang=").append(gameLang(p))
            .append(" driver=").append(p.getString(VulkanDriverManager.PREF_DRIVER_MODE, "auto")).append(" touch=always-on")
            .append(" pad_popup=").append(p.getBoolean(PREF_PAD_POPUP, true))
            .append(" core=core-only-v1 load=load-v1 hang=hang-v2\n");
        VulkanDriverManager.CustomDriver custom = VulkanDriverManager.findSelected(this, p);
        if (custom != null) {
            out.append("Custom Vulkan Driver: ").append(custom.name).append(" (").append(custom.dirPath).append('/')
                .append(custom.libName).append(")\n");
        }
        // The runtime diagnosis file, when present and readable, replaces the GPU line. The kgsl
        // node is read only as a fallback and gives an empty string on devices without it.
        String diag = readSmallFile(new File(userDir(this), "last_diag.txt"));
        if (!diag.isEmpty()) {
            out.append(diag).append('\n');
        } else {
            String gpu = readSmallFile(new File("/sys/class/kgsl/kgsl-3d0/gpu_model"));
            if (!gpu.isEmpty()) out.append("GPU: ").append(gpu).append('\n');
        }
        out.append("Menu: ice-launcher-v2 pad-nav=1 aot-cache-clear=1 launcher-font=teko-600 loaded=")
            .append(fontLauncher != null ? "1" : "0-fallback-sprites").append('\n');
        out.append("Touch: native-touch-v2 always-on=1 ice-hud=1 ice-popup=1 ice-tap=1 states=nav,game,weapon,aim prompt-badges=1 touch-gamepad-hide-v1 external-pad-hides-touch=1 uinput-xiaomi-kept=1 skip-v2 movie-only=1 corner-hold-back=1 stretch=off-deliberate\n");
        out.append("TouchEditor: ").append(PadView.touchEditorDiagnostic(p)).append('\n');
        // gameDir and saveDir are called here, so building the header can also create the saves
        // folder.
        out.append("GameDir: ").append(gameDir(this).getAbsolutePath()).append('\n');
        out.append("Saves: saves=private-v1 ").append(saveDir(this).getAbsolutePath()).append('\n');
        String report = readSmallFile(new File(getFilesDir(), ".saves_private_v1_report"));
        // Shows the report of the last migration run. The report is written even when copies fail,
        // so it can exist before the marker does.
        out.append("SaveMigration: ").append(report.isEmpty() ? "(not run yet)" : report).append('\n');
        out.append("=================================================\n");
    }

    /**
     * Design pixels to screen pixels, rounded. With uiScale 0.84375, for example, px(146) =
     * 123.1875, which rounds to 123.
     */
    private int px(float dp) { return Math.round(dp * uiScale); }

    /** ICE asset by name from assets/ice/<name>.png, decoded once (null if
     *  missing - callers fall back to plain text). */
    private Bitmap ice(String name) {
        if (name == null) return null;
        Bitmap b = iceCache.get(name);
        // containsKey tells "not tried yet" apart from "tried and missing", because a failed open
        // or decode stores null for that name.
        if (b == null && !iceCache.containsKey(name)) {
            try (java.io.InputStream in = getAssets().open("ice/" + name + ".png")) {
                b = BitmapFactory.decodeStream(in);
            } catch (Exception e) { android.util.Log.w("BRIRALOR", "ice asset missing: " + name); }
            iceCache.put(name, b);
        }
        return b;
    }

    /** Nine-patch draw: corners keep their size, edges and centre stretch.
     *  Insets are source pixels, scaled by px() on the destination side. */
    private void drawNine(Canvas c, Bitmap b, int x, int y, int w, int h,
                          int insetX, int insetY, Paint paint) {
        // Example at uiScale 1: a 200 px wide source with insetX 42 and w = 600 maps source
        // columns 0-42, 42-158 and 158-200 to 0-42, 42-558 and 558-600. Insets are clamped to half
        // of both the source and the destination size, so opposite corners never overlap.
        if (b == null || w <= 0 || h <= 0) return;
        int sx0 = 0, sx1 = Math.min(insetX, b.getWidth() / 2),
            sx2 = b.getWidth() - sx1, sx3 = b.getWidth();
        int sy0 = 0, sy1 = Math.min(insetY, b.getHeight() / 2),
            sy2 = b.getHeight() - sy1, sy3 = b.getHeight();
        int dx0 = x, dx1 = x + Math.min(px(insetX), w / 2),
            dx2 = x + w - Math.min(px(insetX), w / 2), dx3 = x + w;
        int dy0 = y, dy1 = y + Math.min(px(insetY), h / 2),
            dy2 = y + h - Math.min(px(insetY), h / 2), dy3 = y + h;
        int[] sxs = {sx0, sx1, sx2, sx3}, dxs = {dx0, dx1, dx2, dx3};
        int[] sys = {sy0, sy1, sy2, sy3}, dys = {dy0, dy1, dy2, dy3};
        for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) {
            // Skips empty cells, which occur when the destination is so small that the clamped
            // corners meet.
            if (dxs[i + 1] <= dxs[i] || dys[j + 1] <= dys[j]) continue;
            c.drawBitmap(b, new Rect(sxs[i], sys[j], sxs[i + 1], sys[j + 1]),
                new Rect(dxs[i], dys[j], dxs[i + 1], dys[j + 1]), paint);
        }
    }

    private GradientDrawable rounded(int bg, int stroke, int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(bg);
        d.setCornerRadius(dp(radiusDp));
        if (stroke != 0) d.setStroke(Math.max(1, dp(1)), stroke);
        return d;
    }
    /**
     * Shared frame for the menu, category and progress panels. Each call returns a new drawable,
     * but they all draw the one cached "panel" bitmap.
     */
    private IceDrawable panelDrawable() {
        return new IceDrawable("panel", 56, 56);
    }
    /** Nine-patch Drawable wrapper around drawNine. */
    private class IceDrawable extends android.graphics.drawable.Drawable {
        private final String name;
        private final int insetX, insetY;
        IceDrawable(String name, int insetX, int insetY) {
            this.name = name; this.insetX = insetX; this.insetY = insetY;
        }
        @Override public void draw(Canvas c) {
            Rect b = getBounds();
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            drawNine(c, ice(name), b.left, b.top, b.width(), b.height(), insetX, insetY, p);
        }
        /**
         * Alpha and colour filters are not applied; the drawable always paints the sprite as it is
         * and reports itself translucent.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(android.graphics.ColorFilter cf) {}
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }

    /** Draws a sprite vertically centred on cy; returns the drawn width in px
     *  (0 when the sprite is missing). */
    private int drawSprite(Canvas c, Bitmap b, int x, float cy, Paint paint) {
        if (b == null) return 0;
        // Sprite pixels are design pixels, so the size goes through px(). The width returned lets
        // callers move an x cursor past the sprite.
        int w = px(b.getWidth()), h = px(b.getHeight());
        c.drawBitmap(b, null, new Rect(x, Math.round(cy - h / 2f),
            x + w, Math.round(cy + h / 2f)), paint);
        return w;
    }

    // Text vertically centred on cy using the font's ascent/descent.
    private void drawCentredText(Canvas c, String text, float x, float cy, Paint p) {
        // ascent is negative and descent positive, so subtracting their average from cy puts the
        // middle of the glyph box on cy.
        Paint.FontMetrics fm = p.getFontMetrics();
        c.drawText(text, x, cy - (fm.ascent + fm.descent) / 2f, p);
    }

    /** Paint for launcher-font (Teko) text at the given size and colour. */
    private Paint launcherPaint(float sizeDp, int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(fontLauncher);
        p.setTextSize(px(sizeDp));
        p.setLetterSpacing(0.015f);
        p.setColor(color);
        return p;
    }
    /** Draws launcher-font text vertically centred on cyTxt, using a fixed
     *  baseline offset of 0.31 x text size. */
    private void drawLauncherText(Canvas c, String text, float x, float cyTxt,
                                  Paint p) {
        c.drawText(text, x, cyTxt + p.getTextSize() * 0.31f, p);
    }
    // The import-driver row shows a fixed English label on English locales.
    private String displayLabel(IceRow row) {
        return "lbl_importdrv".equals(row.labelSprite) && enSprites
            ? "Import Vulkan Driver" : row.labelText;
    }

    /** Rows draw their own focus state, so restyling is a redraw. */
    private void styleRow(Button b) {
        if (b == null) return;
        b.invalidate();
    }

    /** Self-drawn menu row: icon, label, and a value renderer chosen by mode
     *  (chevrons, arrow, toggle sprite or right-aligned text). */
    private class IceRow extends Button {
        int mode;             // MODE_*
        String icon;          // left glyph sprite (null = none)
        String labelSprite;   // pre-rendered label sprite (ice())
        String labelText = "";
        String valueSprite;   // value sprite for MODE_CHEV / MODE_TOGGLE
        String valueText = "";
        IceRow() { super(Launcher.this); }
        // Every click plays the shared tap sound.
        @Override public boolean performClick() {
            // A disabled row neither sounds nor runs its listener. The pad confirm path also goes
            // through performClick, so touch and pad clicks behave the same.
            if (!isEnabled()) return false;
            playIceTap();
            return super.performClick();
        }

        @Override protected void onDraw(Canvas c) {
            // Focus comes from the launcher's focusedButton, not the view's own state, which is
            // why applyFocus invalidates rows whenever the focus changes.
            boolean focused = (this == focusedButton);
            final int w = getWidth(), h = getHeight();
            final float cy = h / 2f;
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // Disabled rows draw background and sprites at alpha 140 of 255.
            if (!isEnabled()) p.setAlpha(140);
            drawNine(c, ice(focused ? "row_focused" : "row_normal"),
                0, 0, w, h, 42, 26, p);
            Bitmap ic = ice(icon);
            if (ic != null) {
                // Icon scaled to fit its box, centred horizontally in it.
                float boxW = px(92f), boxH = px(menuRow ? 76f : 66f);
                // The icon scales uniformly to fit its box. At uiScale 1, for example, a 184x132
                // icon in a 92x66 box gets s = min(0.5, 0.5) = 0.5 and is drawn at 92x66.
                float s = Math.min(boxW / ic.getWidth(), boxH / ic.getHeight());
                int iw = Math.round(ic.getWidth() * s), ih = Math.round(ic.getHeight() * s);
                int icX = px(38f) + Math.round((boxW - iw) / 2f);
                c.drawBitmap(ic, null, new Rect(icX, Math.round(cy - ih / 2f),
                    icX + iw, Math.round(cy + ih / 2f)), p);
            }
            // textX is a running x cursor. The label's width is added to it so the value renderers
            // below know how much room remains.
            int textX = px(142f);
            // Label sprites are used only when the launcher font failed to load and the locale is
            // English. In every other case the label is drawn as text.
            Bitmap lbl = (fontLauncher != null ? null
                : (enSprites ? ice(labelSprite) : null));
            // The label source is chosen in this order: launcher-font text, then the English label
            // sprite, then text in the bundled semi-bold font.
            if (fontLauncher != null && !displayLabel(this).isEmpty()) {
                String lbt = displayLabel(this);
                Paint lp = launcherPaint(menuRow ? 80f : 70f,
                    focused ? Color.WHITE : ICE);
                if (!isEnabled()) lp.setAlpha(140);
                lp.setShadowLayer(px(6f), 0f, 0f,
                    Color.argb(focused ? 160 : 70, 70, 200, 255));
                drawLauncherText(c, lbt, textX, cy, lp);
                textX += (int) lp.measureText(lbt);
            } else if (lbl != null) {
                textX += drawSprite(c, lbl, textX, cy, p);
            } else if (!labelText.isEmpty()) {
                Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
                tp.setTypeface(font(true));
                tp.setTextSize(px(menuRow ? 52f : 46f));
                tp.setColor(focused ? Color.WHITE : ICE);
                if (!isEnabled()) tp.setAlpha(140);
                tp.setShadowLayer(px(6f), 0f, 0f,
                    Color.argb(focused ? 160 : 70, 70, 200, 255));
                drawCentredText(c, labelText, textX, cy, tp);
                textX += (int) tp.measureText(labelText);
            }
            // The arrow sits a fixed 70 design px from the right edge, whatever the label width.
            if (mode == MODE_ARROW) {
                Bitmap ar = ice("arrow_r");
                if (ar != null) drawSprite(c, ar, w - px(70f), cy, p);
            } else if (mode == MODE_TOGGLE) {
                Bitmap pv = ice(valueSprite);
                if (pv != null) drawSprite(c, pv, w - px(38f) - px(pv.getWidth()), cy, p);
            } else if (mode == MODE_RIGHT && !valueText.isEmpty()) {
                Paint vp = new Paint(Paint.ANTI_ALIAS_FLAG);
                vp.setTypeface(font(false));
                vp.setTextSize(px(38f));
                vp.setColor(0xFFA5CDE6);
                if (!isEnabled()) vp.setAlpha(140);
                // The value gets the row width minus the right padding, the label end and a gap,
                // but never less than 60 design px. A very long label therefore leads to an
                // ellipsized value rather than none.
                float avail = w - px(42f) - textX - px(30f);
                CharSequence vt = android.text.TextUtils.ellipsize(valueText,
                    new android.text.TextPaint(vp), Math.max(avail, px(60f)),
                    android.text.TextUtils.TruncateAt.END);
                drawCentredText(c, vt.toString(), w - px(42f) - vp.measureText(vt.toString()), cy, vp);
            } else if (mode == MODE_CHEV) {
                // Value between two chevrons: a sprite for fixed English values,
                // otherwise text shrunk until it fits.
                boolean liveText = fontLauncher != null
                    && (valueSprite != null || liveValue) && !valueText.isEmpty();
                Bitmap v = liveText || liveValue || !enSprites ? null : ice(valueSprite);
                Paint vp = liveText ? launcherPaint(62f, 0xFFCDE8F5) : new Paint(Paint.ANTI_ALIAS_FLAG);
                if (!liveText) { vp.setTypeface(font(true)); vp.setTextSize(px(41f));
                    vp.setColor(0xFFCDE8F5); }
                if (!isEnabled()) vp.setAlpha(140);
                int vw;
                if (v != null) {
                    vw = px(v.getWidth());
                } else {
                    float avail = w - textX - px(190f); // chevrons + gap
                    // Shrinks the text 2 design px at a time until the value fits or the size
                    // reaches 24 design px; below that floor the value can still overrun its
                    // space.
                    while (vp.getTextSize() > px(24f) && vp.measureText(valueText) > avail)
                        vp.setTextSize(vp.getTextSize() - px(2f));
                    vw = (int) vp.measureText(valueText);
                }
                Bitmap lc = ice("chev_l"), rc = ice("chev_r");
                // The group is chevron, gap, value, gap, chevron. At uiScale 1 with a 100 px value
                // that is 30 + 18 + 100 + 18 + 30 = 196 px, right-aligned 38 px from the edge.
                int cw = px(30f), groupW = cw + px(18f) + vw + px(18f) + cw;
                int gx = w - px(38f) - groupW;
                Paint cpnt = new Paint(p);
                // Unfocused enabled rows dim their chevrons to alpha 175, while disabled rows keep
                // the 140 from the base paint.
                if (!focused && isEnabled()) cpnt.setAlpha(175);
                drawChevron(c, lc, gx, cy, cpnt);
                if (v != null) drawSprite(c, v, gx + cw + px(18f), cy, p);
                else if (liveText)
                    drawLauncherText(c, valueText, gx + cw + px(18f), cy, vp);
                else drawCentredText(c, valueText, gx + cw + px(18f), cy, vp);
                drawChevron(c, rc, gx + cw + px(18f) + vw + px(18f), cy, cpnt);
            }
        }

        boolean menuRow; // main-menu row (larger icon and label)
        boolean liveValue; // value text changes at runtime (never a sprite)
        private void drawChevron(Canvas c, Bitmap bmp, int x, float cy, Paint p) {
            if (bmp == null) return;
            // Fixed height; width follows the bitmap's aspect ratio.
            int h = px(42f);
            int w = Math.round(bmp.getWidth() * (float) h / bmp.getHeight());
            c.drawBitmap(bmp, null, new Rect(x, Math.round(cy - h / 2f), x + w,
                Math.round(cy + h / 2f)), p);
        }
    }

    // Footer row of button prompts: sprites on English locales, text otherwise.
    private class IceHints extends View {
        /**
         * Selects the page variant, which adds the LB/RB section hint and uses the page back
         * prompt instead of the main-menu one.
         */
        private final boolean inPanel;
        IceHints(boolean inPanel) { super(Launcher.this); this.inPanel = inPanel; }
        @Override protected void onDraw(Canvas c) {
            final int w = getWidth(), h = getHeight();
            final float cy = h / 2f;
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            drawNine(c, ice("row_normal"), 0, 0, w, h, 42, 24, p);
            // Non-English locales get one centred line of localized text built from the same
            // prompts the sprites show.
            if (!enSprites) {
                Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
                tp.setTypeface(font(false));
                tp.setTextSize(px(30f));
                tp.setColor(ICE_DIM);
                String txt = "A  " + getString(inPanel ? R.string.hint_select
                        : R.string.hint_confirm)
                    + (inPanel ? "      LB / RB  " + getString(R.string.hint_section) : "")
                    + "      B  " + getString(R.string.hint_back);
                drawCentredText(c, txt, (w - tp.measureText(txt)) / 2f, cy, tp);
                return;
            }
            // Confirm prompt on the left, section prompt centred, back prompt right-aligned 30
            // design px from the edge.
            drawSprite(c, ice(inPanel ? "hint_select" : "hint_confirm"), px(30f), cy, p);
            if (inPanel) {
                Bitmap sec = ice("hint_section");
                if (sec != null) drawSprite(c, sec,
                    (w - px(sec.getWidth())) / 2, cy, p);
            }
            Bitmap back = ice(inPanel ? "hint_back" : "hint_back_home");
            if (back != null) drawSprite(c, back, w - px(30f) - px(back.getWidth()), cy, p);
        }
    }

    // Tap sound for menu input; only played once the sample has finished loading.
    private SoundPool tapPool;
    private int iceTapId;
    /**
     * Set from the SoundPool load callback, which requires status 0 and the id of the tap sample.
     */
    private boolean iceTapLoaded;
    private long lastIceTapMs;
    private void initIceTap() {
        try {
            AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            // Two streams let a new tap start while the previous one is still playing.
            tapPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(aa).build();
            tapPool.setOnLoadCompleteListener((sp, id, st) -> iceTapLoaded = (st == 0 && id == iceTapId));
            try (android.content.res.AssetFileDescriptor fd = getAssets().openFd("audio/ice_tap.wav")) {
                iceTapId = tapPool.load(fd, 1);
            }
        } catch (Throwable t) {
            android.util.Log.w("BRIRALOR", "ice-tap unavailable: " + t);
            tapPool = null; iceTapLoaded = false;
        }
    }
    /**
     * Uses uptime, so a change of wall-clock time cannot block or flood taps. For example, taps at
     * 0, 40 and 70 ms play the first and the third.
     */
    private void playIceTap() {
        long now = android.os.SystemClock.uptimeMillis();
        // At most one tap every 60 ms.
        if (tapPool == null || !iceTapLoaded || now - lastIceTapMs < 60) return;
        lastIceTapMs = now;
        try { tapPool.play(iceTapId, 0.65f, 0.65f, 1, 0, 1f); }
        catch (Throwable t) { /* a failed tap sound is ignored */ }
    }

    // Non-focusable, self-drawn row with no background or padding.
    private IceRow featureButton(int textRes, View.OnClickListener onClick) {
        // textRes 0 leaves the label empty for setupRow or updateSettingButtons to fill. The
        // minimum heights are cleared so the layout params alone set each row's height.
        IceRow b = new IceRow();
        if (textRes != 0) { b.setText(textRes); b.labelText = getString(textRes); }
        b.setAllCaps(false);
        b.setFocusable(false);
        b.setBackgroundColor(Color.TRANSPARENT);
        b.setStateListAnimator(null);
        b.setPadding(0, 0, 0, 0);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        if (onClick != null) b.setOnClickListener(onClick);
        return b;
    }
    /** icon sprite + label sprite/text + value mode */
    private void setupRow(IceRow b, String icon, String labelSprite, int labelRes, int mode) {
        // labelRes 0 keeps the labelText that featureButton set. The label sprite name is only a
        // fallback, used when the launcher font is missing on an English locale.
        b.icon = icon;
        b.labelSprite = labelSprite;
        if (labelRes != 0) b.labelText = getString(labelRes);
        b.mode = mode;
    }
    private LinearLayout categoryPage() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        return page;
    }
    /**
     * Height and bottom gap are design pixels. For example, 96 and 10 at uiScale 0.84375 give 81
     * and 8 px.
     */
    private void addFeature(LinearLayout parent, Button button, int heightDp, int marginBottomDp) {
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, px(heightDp));
        gap.bottomMargin = px(marginBottomDp);
        parent.addView(button, gap);
    }

    // Rows that can take focus: the cancel button while busy, then the current page or the main menu.
    private boolean usable(Button b) { return b != null && b.isEnabled() && b.getVisibility() == View.VISIBLE; }
    /**
     * A row counts as usable only when it exists, is enabled and is VISIBLE, so both GONE and
     * INVISIBLE rows are skipped. Cancel comes first, so moving up from the top row of a page
     * while busy reaches it.
     */
    private List<Button> activeRows() {
        List<Button> out = new ArrayList<>();
        if (usable(cancelBtn)) out.add(cancelBtn);
        // The page list is used only when focus is on a page and openCat is a valid index;
        // otherwise the main menu is searched.
        for (Button b : focusInPanel && openCat >= 0 && openCat < pageButtons.size()
            ? pageButtons.get(openCat) : menuButtons) if (usable(b)) out.add(b);
        return out;
    }
    /**
     * Every row is restyled, not just the old and new focus, since styling a row is only an
     * invalidate. The cancel button is the one plain Button, so its focused and unfocused look is
     * set here through background and text colour.
     */
    private void applyFocus() {
        for (Button b : menuButtons) styleRow(b);
        for (List<Button> page : pageButtons) for (Button b : page) styleRow(b);
        if (cancelBtn != null && cancelBtn != focusedButton) {
            cancelBtn.setBackground(rounded(Color.argb(200, 120, 32, 28), Color.argb(200, 220, 90, 80), 10));
            cancelBtn.setTextColor(Color.rgb(255, 210, 200));
        } else if (cancelBtn != null) {
            cancelBtn.setBackground(rounded(Color.argb(235, 150, 42, 36), CYAN, 10));
            cancelBtn.setTextColor(Color.WHITE);
        }
        Button focus = focusedButton;
        // Posted so it runs after layout. requestRectangleOnScreen makes the enclosing ScrollView
        // bring the focused page row into view.
        if (focus != null && focusInPanel) focus.post(() ->
            focus.requestRectangleOnScreen(new Rect(0, 0, focus.getWidth(), focus.getHeight()), false));
    }
    /**
     * A null button is ignored. The panel flag is stored with the button, so callers pass true for
     * page rows and false for menu rows.
     */
    private void setFocused(Button b, boolean panel) {
        if (b == null) return;
        focusInPanel = panel; focusedButton = b;
        // The cancel button is never remembered as a page's focus.
        if (panel && openCat >= 0 && b != cancelBtn) rememberedPageFocus[openCat] = b;
        applyFocus();
    }
    /**
     * Repairs focus after rows are hidden, disabled or shown. It keeps a focus that is still
     * usable, otherwise takes Cancel if visible, otherwise searches the current list downward from
     * the old position and then upward, and as a last resort returns to Start.
     */
    private void ensureValidFocus() {
        // Before onCreate fills the menu there is nothing to focus.
        if (menuButtons.isEmpty()) return;
        if (focusedButton != null && activeRows().contains(focusedButton)) { applyFocus(); return; }
        if (usable(cancelBtn)) { focusedButton = cancelBtn; applyFocus(); return; }
        List<Button> cycle = focusInPanel && openCat >= 0 && openCat < pageButtons.size()
            ? pageButtons.get(openCat) : menuButtons;
        // A focus not in the list (index -1) starts the search at 0. For example, if focus is on
        // removeDrvBtn (index 4 of Options) and that row is hidden, the downward search takes
        // clearJitBtn at index 5 when it is enabled, otherwise the next usable row after it.
        int old = Math.max(0, cycle.indexOf(focusedButton));
        Button next = null;
        for (int i = old; i < cycle.size() && next == null; i++) if (usable(cycle.get(i))) next = cycle.get(i);
        for (int i = Math.min(old, cycle.size() - 1); i >= 0 && next == null; i--) if (usable(cycle.get(i))) next = cycle.get(i);
        // With no usable row left, focusInPanel is cleared and focus falls back to Start.
        if (next == null) { focusInPanel = false; next = play; }
        focusedButton = next; applyFocus();
    }

    /**
     * Any index other than 0 or 1 maps to the Options row.
     */
    private Button menuButtonForCat(int cat) {
        return cat == CAT_GRAPHICS ? graphicsBtn : cat == CAT_CONTROLS ? controlsBtn : optionsBtn;
    }
    /**
     * Shows the page for cat, rebuilds the header for it and moves focus onto the page: the row
     * last focused there if still usable, otherwise the first usable row, otherwise whatever
     * ensureValidFocus picks.
     */
    private void openCategory(int cat) {
        openCat = cat;
        if (contentPanel != null) contentPanel.setVisibility(View.VISIBLE);
        if (menuPanel != null) menuPanel.setVisibility(View.GONE);
        if (catPages != null) for (int i = 0; i < catPages.length; i++)
            if (catPages[i] != null) catPages[i].setVisibility(i == cat ? View.VISIBLE : View.GONE);
        // Per-category header: title sprite (English, no launcher font), or
        // launcher-font title with an icon; Options gets a taller centred header.
        if (headerHost != null) {
            boolean options = (cat == CAT_OPTIONS);
            // Options on an English locale gets a taller header, which leaves room for the title
            // sprite and the strip below it.
            headerHost.getLayoutParams().height = px(options && enSprites ? 176f : 118f);
            headerHost.requestLayout();
            // The title sprite and the icon never both apply: the sprite needs the launcher font
            // missing, the icon needs it loaded, and Options never gets an icon.
            Bitmap tSprite = (fontLauncher == null && enSprites)
                ? ice(cat == CAT_GRAPHICS ? "hdr_graphics"
                    : cat == CAT_CONTROLS ? "hdr_controls" : "hdr_options") : null;
            Bitmap tIcon = (fontLauncher != null && !options)
                ? ice(cat == CAT_GRAPHICS ? "ic_gear" : "ic_pad") : null;
            headerImg.setImageBitmap(tSprite != null ? tSprite : tIcon);
            headerImg.setVisibility((tSprite != null || tIcon != null) ? View.VISIBLE : View.GONE);
            if (tSprite != null) {
                FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(
                    px(tSprite.getWidth()), px(tSprite.getHeight()));
                ip.topMargin = px(26f);
                if (options) ip.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                else ip.leftMargin = px(8f);
                headerImg.setLayoutParams(ip);
            } else if (tIcon != null) {
                FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(px(68f), px(68f));
                ip.topMargin = px(28f);
                ip.leftMargin = px(8f);
                headerImg.setLayoutParams(ip);
            }
            headerStrip.setVisibility(options && enSprites ? View.VISIBLE : View.GONE);
            panelTitle.setText(cat == CAT_GRAPHICS ? R.string.menu_graphics : cat == CAT_CONTROLS ? R.string.menu_controls : R.string.menu_options);
            if (fontLauncher != null) {
                FrameLayout.LayoutParams tl = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, px(96f));
                tl.topMargin = px(options ? 8f : 14f);
                if (options) tl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                else tl.leftMargin = px(94f);
                panelTitle.setLayoutParams(tl);
            }
            // The text title is hidden only when the title sprite is shown.
            panelTitle.setVisibility(tSprite != null ? View.GONE : View.VISIBLE);
        }
        // focusInPanel is set before focus is chosen, so ensureValidFocus, if it runs, searches
        // this page.
        focusInPanel = true;
        Button focus = usable(rememberedPageFocus[cat]) ? rememberedPageFocus[cat] : null;
        if (focus == null) for (Button b : pageButtons.get(cat)) if (usable(b)) { focus = b; break; }
        if (focus != null) setFocused(focus, true); else ensureValidFocus();
    }
    private void closeCategory() {
        // openCat is reset first, so activeRows and ensureValidFocus then work on the main menu.
        int restore = openCat; openCat = -1;
        if (contentPanel != null) contentPanel.setVisibility(View.GONE);
        if (menuPanel != null) menuPanel.setVisibility(View.VISIBLE);
        // Focus returns to the menu row of the category that was open.
        Button focus = restore >= 0 ? menuButtonForCat(restore) : play;
        setFocused(usable(focus) ? focus : play, false);
    }
    /**
     * Choosing the menu row of the category already open, while focus is on the menu, closes that
     * category; any other case opens cat.
     */
    private void selectCategory(int cat) {
        if (openCat == cat && contentPanel != null && contentPanel.getVisibility() == View.VISIBLE
            && !focusInPanel) { closeCategory(); return; }
        openCategory(cat);
    }
    /**
     * From the main menu, RB opens Graphics and LB opens Options. On a page the category wraps, so
     * openCat 0 with step -1 gives (0 - 1 + 3) % 3 = 2, which is Options.
     */
    private void switchSection(int step) {
        int cat = openCat < 0 ? (step > 0 ? CAT_GRAPHICS : CAT_OPTIONS) : (openCat + step + 3) % 3;
        openCategory(cat);
    }
    /**
     * Clamps at both ends instead of wrapping. A focus not found in the list jumps to the first
     * row.
     */
    private void moveFocus(int step) {
        List<Button> rows = activeRows();
        if (rows.isEmpty()) return;
        int current = rows.indexOf(focusedButton);
        if (current < 0) { setFocused(rows.get(0), focusInPanel); return; }
        setFocused(rows.get(Math.max(0, Math.min(rows.size() - 1, current + step))), focusInPanel);
    }
    // dir: 1 up, 2 down, 3 left, 4 right.
    private void navigate(int dir) {
        // Nothing moves while the pad editor is open.
        if (dir == 0 || padEditorRoot != null) return;
        long now = SystemClock.uptimeMillis();
        // Only a repeat of the same direction within 110 ms is dropped; a change of direction
        // passes at once.
        if (dir == lastNavDir && now - lastNavTime < 110L) return;
        // ensureValidFocus runs first, so left and right act on a focus that is still usable.
        lastNavDir = dir; lastNavTime = now; ensureValidFocus();
        if (dir == 1) moveFocus(-1); else if (dir == 2) moveFocus(1);
        else if (focusInPanel) {
            // On a row with a cycler, right steps +1 and left -1; toggle rows ignore the step and
            // just flip. On a row without one, left leaves the page, except on Cancel, where it
            // does nothing.
            IntConsumer change = cyclers.get(focusedButton);
            if (change != null) { change.accept(dir == 4 ? 1 : -1); playIceTap(); applyFocus(); }
            else if (dir == 3 && focusedButton != cancelBtn) closeCategory();
        } else if (dir == 4) {
            if (focusedButton == graphicsBtn) openCategory(CAT_GRAPHICS);
            else if (focusedButton == controlsBtn) openCategory(CAT_CONTROLS);
            else if (focusedButton == optionsBtn) openCategory(CAT_OPTIONS);
            else if (openCat >= 0) openCategory(openCat);
        }
    }

    private int confirmKeyDown; // confirm fires on key-up of the key that went down here

    /**
     * Confirm goes through performClick, so disabled rows and the tap sound are handled as they
     * are for touch.
     */
    private void confirmFocused() {
        ensureValidFocus();
        if (usable(focusedButton)) focusedButton.performClick();
    }
    /**
     * B only closes an open category. Unlike Back and Escape, it never finishes the activity from
     * the main menu.
     */
    private void backFromPad() { if (openCat >= 0) closeCategory(); }
    /**
     * Removing the overlay and clearing padEditorRoot gives key and stick input back to the
     * launcher.
     */
    private void closePadEditor() {
        if (padEditorRoot == null) return;
        ViewGroup content = findViewById(android.R.id.content);
        if (content != null) content.removeView(padEditorRoot);
        padEditorRoot = null;
        ensureValidFocus();
    }

    /**
     * Launcher-wide key handling: pad, Enter and Space keys drive the custom focus, confirm fires
     * on key-up, and other keys get default dispatch.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        final int key = event.getKeyCode();
        final boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        final boolean up = event.getAction() == KeyEvent.ACTION_UP;
        // While the editor is open, B, Back and Escape close it on key-down. Pad keys, Back and
        // Escape are consumed so the launcher underneath never reacts, and other keys reach the
        // editor's own views.
        if (padEditorRoot != null) {
            if ((key == KeyEvent.KEYCODE_BUTTON_B || key == KeyEvent.KEYCODE_BACK
                || key == KeyEvent.KEYCODE_ESCAPE) && down) closePadEditor();
            return isPadKey(key) || key == KeyEvent.KEYCODE_BACK
                || key == KeyEvent.KEYCODE_ESCAPE || super.dispatchKeyEvent(event);
        }
        // Back/Escape close the open category, or leave the launcher from the main menu.
        if (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_ESCAPE) {
            // Only the first key-down acts, so holding Back does not close a page and then exit.
            if (down && event.getRepeatCount() == 0) {
                if (openCat >= 0) closeCategory(); else finish();
            }
            return true;
        }
        // Keys that are not pad keys, Enter or Space get default handling, so volume and similar
        // keys keep working.
        if (!isPadKey(key) && key != KeyEvent.KEYCODE_ENTER
            && key != KeyEvent.KEYCODE_NUMPAD_ENTER && key != KeyEvent.KEYCODE_SPACE)
            return super.dispatchKeyEvent(event);
        if (down) switch (key) {
            case KeyEvent.KEYCODE_BUTTON_A: case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_SPACE:
                // Confirm keys only record the key on key-down; the click happens on the matching
                // key-up. Holding A therefore clicks once, and an up without a recorded down does
                // nothing.
                if (event.getRepeatCount() == 0) confirmKeyDown = key; return true;
            case KeyEvent.KEYCODE_BUTTON_B: if (event.getRepeatCount() == 0) backFromPad(); return true;
            case KeyEvent.KEYCODE_BUTTON_L1: if (event.getRepeatCount() == 0) switchSection(-1); return true;
            case KeyEvent.KEYCODE_BUTTON_R1: if (event.getRepeatCount() == 0) switchSection(1); return true;
            // D-pad key-downs are not filtered by repeat count; the 110 ms same-direction debounce
            // in navigate limits held-key repeats.
            case KeyEvent.KEYCODE_DPAD_UP: navigate(1); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN: navigate(2); return true;
            case KeyEvent.KEYCODE_DPAD_LEFT: navigate(3); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT: navigate(4); return true;
            // Other pad buttons are consumed, so they cannot trigger default actions.
            default: return true;
        }
        // The recorded key is cleared before the click, so one press clicks once.
        if (up && key == confirmKeyDown) { confirmKeyDown = 0; confirmFocused(); }
        return true;
    }

    /**
     * Covers the four d-pad directions and centre, the gamepad button codes from A to MODE, and
     * the two stick clicks.
     */
    private static boolean isPadKey(int key) {
        return key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN
            || key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT
            || key == KeyEvent.KEYCODE_DPAD_CENTER
            || (key >= KeyEvent.KEYCODE_BUTTON_A && key <= KeyEvent.KEYCODE_BUTTON_MODE)
            || key == KeyEvent.KEYCODE_BUTTON_THUMBL || key == KeyEvent.KEYCODE_BUTTON_THUMBR;
    }

    /**
     * Clears the held direction and cancels a pending repeat. It runs on pause, before the game
     * starts and when the editor opens, so no stray navigation fires later.
     */
    private void stopStickRepeat() {
        stickDir = 0;
        ui.removeCallbacks(stickRepeat);
    }

    // Hat or left stick as d-pad, with hysteresis and auto-repeat.
    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
        int source = event.getSource();
        // Motion from a source that is neither joystick nor gamepad falls through to default
        // handling.
        if ((source & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
            && (source & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD)
            return super.dispatchGenericMotionEvent(event);
        // Only moves carry axis values; other actions are consumed.
        if (event.getAction() != MotionEvent.ACTION_MOVE) return true;
        if (padEditorRoot != null) { stopStickRepeat(); return true; }
        // The hat wins when pushed past half its travel, otherwise the left stick is read.
        // Android's Y axes are negative upward, so y < 0 means up.
        float x = Math.abs(event.getAxisValue(MotionEvent.AXIS_HAT_X)) > .5f
            ? event.getAxisValue(MotionEvent.AXIS_HAT_X) : event.getAxisValue(MotionEvent.AXIS_X);
        float y = Math.abs(event.getAxisValue(MotionEvent.AXIS_HAT_Y)) > .5f
            ? event.getAxisValue(MotionEvent.AXIS_HAT_Y) : event.getAxisValue(MotionEvent.AXIS_Y);
        // Hysteresis: a new push needs more than 0.55, while a held direction lasts until the
        // stick drops to 0.35. A stick resting near the edge therefore does not chatter.
        float threshold = stickDir == 0 ? .55f : .35f;
        int dir = 0;
        // The dominant axis picks the direction. For example, x = 0.4 and y = -0.7 exceeds 0.55,
        // |y| wins, and the result is up (1). A tie goes to the vertical axis.
        if (Math.max(Math.abs(x), Math.abs(y)) > threshold)
            dir = Math.abs(y) >= Math.abs(x) ? (y < 0 ? 1 : 2) : (x < 0 ? 3 : 4);
        // Only a change acts: a new direction navigates once at once and schedules the first
        // repeat after 420 ms, while a return to centre (0) just cancels the repeat.
        if (dir != stickDir) { ui.removeCallbacks(stickRepeat); stickDir = dir;
            if (dir != 0) { navigate(dir); ui.postDelayed(stickRepeat, 420L); } }
        return true;
    }

    private void migrateLegacySaves() {
        // Runs the save migration in the background once per process until the marker exists.
        if (saveMigrationKicked || new File(getFilesDir(), ".saves_private_v1").exists())
            return;
        // The flag is set before the thread starts, so another refresh in the same process cannot
        // start a second run. Because it is static, recreating the activity does not reset it.
        saveMigrationKicked = true;
        new Thread(() -> migrateSavesToPrivate(this), "save-migration").start();
    }
    /**
     * Shared by every Launcher instance in the process and written and read on the main thread.
     */
    private static volatile boolean saveMigrationKicked;

    /** Copies saves from the legacy locations into app-private storage.
     *  Originals are never deleted. A report is always written; the marker
     *  only when no copy failed, so failures are retried next time. */
    static synchronized void migrateSavesToPrivate(Activity activity) {
        File marker = new File(activity.getFilesDir(), ".saves_private_v1");
        // The method is synchronized on the class, so the background run and a call from startGame
        // never migrate at the same time. Whichever comes second returns here once the first has
        // written the marker.
        if (marker.exists()) return;
        long started = System.currentTimeMillis();
        // Counters are a shared array so the recursive migrateTree can add to them.
        int[] count = new int[3]; // copied, kept, failed
        File dst = saveDir(activity);
        for (File src : legacySaveDirs(activity)) {
            // A legacy dir that resolves to the destination is skipped, so a folder is never
            // copied onto itself.
            if (src.getAbsolutePath().equals(dst.getAbsolutePath())) continue;
            migrateTree(src, dst, 0, count);
        }
        String report = "saves=private-v1 copied=" + count[0] + " kept-newer="
            + count[1] + " failed=" + count[2] + " took="
            + (System.currentTimeMillis() - started)
            + "ms dst=" + dst.getAbsolutePath() + " (originals untouched)";
        if (LOG) android.util.Log.i("BRIRALORRecomp", "[saves] " + report);
        try {
            java.nio.file.Files.write(new File(activity.getFilesDir(),
                ".saves_private_v1_report").toPath(),
                report.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // The report is rewritten on every run, but the marker that stops later runs is
            // written only when no copy failed.
            if (count[2] == 0)
                java.nio.file.Files.write(marker.toPath(),
                    report.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception e) {
            android.util.Log.w("BRIRALORRecomp", "[saves] migration marker write failed: " + e);
        }
    }

    /** Copies one tree (up to depth 4); a non-empty destination file that is
     *  at least as new as the source is kept untouched. */
    private static void migrateTree(File src, File dst, int depth, int[] count) {
        // Depth starts at 0 for each legacy root, so folders up to four levels below it are
        // followed and deeper ones ignored.
        if (src == null || depth > 4) return;
        File[] entries = src.listFiles();
        if (entries == null) return;
        for (File f : entries) {
            if (f.isDirectory()) {
                // Subfolders keep their names under dst. dst itself is created only when a file is
                // about to be copied into it, so empty source trees leave nothing behind.
                migrateTree(f, new File(dst, f.getName()), depth + 1, count);
                continue;
            }
            // Empty files and .nomedia markers are never migrated.
            if (!f.isFile() || f.length() <= 0 || ".nomedia".equals(f.getName())) continue;
            // An existing file whose name differs only in case counts as the same save.
            File probe = new File(dst, f.getName());
            // The case-insensitive search runs only when the exact name is missing. A match then
            // serves both as the file compared and as the move target, so the existing name's case
            // is kept.
            if (!probe.exists()) {
                File[] existing = dst.listFiles();
                if (existing != null)
                    for (File e : existing)
                        if (e.getName().equalsIgnoreCase(f.getName())) { probe = e; break; }
            }
            // A destination modified at the same time as the source or later is kept and counted;
            // an older one is replaced.
            if (probe.isFile() && probe.length() > 0
                    && probe.lastModified() >= f.lastModified()) {
                count[1]++; continue;
            }
            try {
                dst.mkdirs();
                // Copy to a temporary file first, then move it into place.
                File tmp = new File(dst, f.getName() + ".migrating");
                java.nio.file.Files.copy(f.toPath(), tmp.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                // A size mismatch after copying counts as a failure and deletes the temporary
                // file, so a partial copy never replaces a save.
                if (tmp.length() != f.length()) {
                    tmp.delete(); count[2]++; continue;
                }
                // The source timestamp is copied so later comparisons, in this run or the next,
                // see the save as up to date.
                tmp.setLastModified(f.lastModified());
                java.nio.file.Files.move(tmp.toPath(), probe.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                probe.setLastModified(f.lastModified());
                count[0]++;
            } catch (Exception e) {
                count[2]++;
                android.util.Log.w("BRIRALORRecomp", "[saves] migrate failed " + f + " -> " + probe + ": " + e);
            }
        }
    }

    // Immersive fullscreen: system bars hidden, revealed by swipe.
    private void applyImmersive() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        View decor = getWindow().getDecorView();
        // API 30 and later use WindowInsetsController; older systems use the deprecated system UI
        // flags with sticky immersion.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            WindowInsetsController wic = decor.getWindowInsetsController();
            if (wic != null) {
                wic.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                wic.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            @SuppressWarnings("deprecation")
            int flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decor.setSystemUiVisibility(flags);
        }
    }
    /**
     * Reapplied whenever the window regains focus, since a picker, another activity or a swipe can
     * bring the bars back.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) applyImmersive();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Main.Start(this); s.g(this);
        super.onCreate(savedInstanceState);
        // When the activity is opened from the launcher icon into a task that already has other
        // activities below it, this new instance finishes at once and the existing task stays as
        // it was.
        if (!isTaskRoot() && Intent.ACTION_MAIN.equals(getIntent().getAction())
            && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
            finish();
            return;
        }
        applyImmersive();
        // Bundled Noto Sans fonts; font() falls back to the system sans-serif.
        try {
            fontMedium = Typeface.createFromAsset(getAssets(), "fonts/NotoSans-Medium.ttf");
            fontSemi = Typeface.createFromAsset(getAssets(), "fonts/NotoSans-SemiBold.ttf");
        } catch (Exception e) { android.util.Log.w("BRIRALOR", "ice-launcher-v2 bundled font failed: " + e); }
        // Teko at weight 600; without it the rows fall back to the ICE sprites.
        try {
            fontLauncher = new Typeface.Builder(getAssets(), "fonts/Teko-wght.ttf")
                .setFontVariationSettings("'wght' 600").build();
            // A null result from the builder is treated as a failure, so every failure path leaves
            // fontLauncher null.
            if (fontLauncher == null) throw new IllegalStateException("Builder returned null");
            if (LOG) android.util.Log.i("BRIRALOR", "launcher-font=teko-600 loaded=1");
        } catch (Throwable t) {
            fontLauncher = null;
            android.util.Log.e("BRIRALOR", "launcher-font=teko-600 FAILED, concept sprites fallback: " + t);
        }
        // Sprite art is used only when the default locale's language is exactly "en"; every other
        // language draws localized text.
        enSprites = "en".equals(java.util.Locale.getDefault().getLanguage());
        // The touch mode pref is no longer used; drop any stored value.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove(PREF_TOUCH).apply();
        initIceTap();

        inputManager = (InputManager) getSystemService(INPUT_SERVICE);
        if (inputManager != null) inputManager.registerInputDeviceListener(gamepadListener, ui);

        // Import dirs and userDir are created up front, so free-space queries and the help text
        // refer to folders that exist.
        for (File dir : allImportDirs(this)) dir.mkdirs();
        userDir(this).mkdirs();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        int W = Math.max(dm.widthPixels, dm.heightPixels), H = Math.min(dm.widthPixels, dm.heightPixels);
        // Design sizes assume a 2200x1280 panel. On a 2400x1080 panel, for example, 1080 / 1280 =
        // 0.84375 is smaller than 2400 / 2200, so uiScale is 0.84375 and the layout fits the short
        // side.
        uiScale = Math.min(H / 1280f, W / 2200f);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(8, 14, 20));
        ImageView art = new ImageView(this);
        art.setImageResource(R.drawable.launcher_bg);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(art, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView title = new ImageView(this);
        title.setImageResource(R.drawable.launcher_title);
        title.setScaleType(ImageView.ScaleType.FIT_XY);
        title.setContentDescription(getString(R.string.title_tomb_raider));
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(px(920), px(326));
        titleParams.leftMargin = px(46);
        titleParams.topMargin = px(-8);
        root.addView(title, titleParams);

        FrameLayout content = new FrameLayout(this);
        // The menu container is 1090x936 design px at (56, 316) and holds the main menu and the
        // category panel on top of each other.
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(px(1090), px(936));
        contentParams.leftMargin = px(56);
        contentParams.topMargin = px(316);
        root.addView(content, contentParams);

        menuHint = new TextView(this);
        menuHint.setText(R.string.not_ready);
        menuHint.setTextColor(Color.rgb(180, 225, 248));
        menuHint.setTypeface(font(false));
        menuHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(34));
        menuHint.setBackground(new IceDrawable("row_normal", 42, 26));
        menuHint.setPadding(px(36), px(22), px(36), px(22));
        // refresh shows this hint only while no game data is installed.
        menuHint.setVisibility(View.GONE);
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(px(760), ViewGroup.LayoutParams.WRAP_CONTENT);
        hp.leftMargin = px(1190);
        hp.topMargin = px(36);
        root.addView(menuHint, hp);

        // Main menu panel.
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(panelDrawable());
        panel.setPadding(px(46), px(34), px(46), px(24));
        menuPanel = panel;
        content.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Creates a main-menu row, adds it to the panel and appends it to menuButtons, so the
        // order of the calls below is also the up/down order.
        Function<Integer, IceRow> menuRow = labelRes -> {
            IceRow b = featureButton(labelRes, null);
            b.menuRow = true;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, px(146));
            lp.bottomMargin = px(13);
            panel.addView(b, lp);
            menuButtons.add(b);
            return b;
        };
        play = menuRow.apply(R.string.menu_start);
        setupRow(play, "ic_play", "lbl_start", 0, MODE_NONE);
        // Starts the game when data is installed; otherwise it opens Options with focus on the
        // folder import row and explains why in the status panel.
        play.setOnClickListener(v -> {
            if (GameImporter.installed(gameDir(this))) {
                startGame();
            } else {
                // Game data is imported from Options, so Start points the focus there.
                openCategory(CAT_OPTIONS);
                setFocused(importBtn, true);
                showStatus(R.string.status_no_data);
            }
        });
        graphicsBtn = menuRow.apply(R.string.menu_graphics);
        setupRow(graphicsBtn, "ic_gear", "lbl_graphics", 0, MODE_NONE);
        graphicsBtn.setOnClickListener(v -> selectCategory(CAT_GRAPHICS));
        controlsBtn = menuRow.apply(R.string.menu_controls);
        setupRow(controlsBtn, "ic_pad", "lbl_controls", 0, MODE_NONE);
        controlsBtn.setOnClickListener(v -> selectCategory(CAT_CONTROLS));
        optionsBtn = menuRow.apply(R.string.menu_options);
        setupRow(optionsBtn, "ic_sliders", "lbl_options", 0, MODE_NONE);
        optionsBtn.setOnClickListener(v -> selectCategory(CAT_OPTIONS));
        exitBtn = menuRow.apply(R.string.menu_exit);
        setupRow(exitBtn, "ic_gear", "lbl_exit", 0, MODE_NONE);
        exitBtn.setOnClickListener(v -> finish());
        footerHints = new IceHints(false);
        panel.addView(footerHints, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, px(68)));

        // Category rows.
        importBtn = featureButton(R.string.btn_import_folder, v -> pickFolder());
        packBtn = featureButton(R.string.btn_import_pack, v -> pickPack());

        // Rows made with label 0 get their label from setupRow and their value from
        // updateSettingButtons. A click always steps forward (+1), while pad left/right goes
        // through cyclers.
        presetBtn = featureButton(0, v -> cyclePreset(1));
        resBtn = featureButton(0, v -> cycleRes(1));
        aaBtn = featureButton(0, v -> cycleAa(1));
        motionBlurBtn = featureButton(0, v -> togglePref(PREF_MOTION_BLUR, false));
        dofBtn = featureButton(0, v -> togglePref(PREF_DOF, false));
        fpsBtn = featureButton(0, v -> cycleFps(1));
        winfgBtn = featureButton(0, v -> togglePref(PREF_WINFG, false));
        upscaleBtn = featureButton(0, v -> cycleUpscale(1));
        sharpenBtn = featureButton(0, v -> cycleSharpen(1));
        langBtn = featureButton(0, v -> cycleLang(1));
        hudBtn = featureButton(0, v -> togglePref(PREF_HUD, true));
        drvBtn = featureButton(0, v -> cycleDriver(1));
        importDrvBtn = featureButton(R.string.btn_import_driver, v -> pickDriver());
        // Removes the selected custom driver through VulkanDriverManager and sets the mode back to
        // "auto". With no custom driver selected the click does nothing.
        removeDrvBtn = featureButton(R.string.btn_remove_driver, v -> {
            SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
            final VulkanDriverManager.CustomDriver current = VulkanDriverManager.findSelected(this, prefs);
            if (current != null) {
                VulkanDriverManager.remove(this, current.id);
                prefs.edit().putString(VulkanDriverManager.PREF_DRIVER_MODE, "auto").apply();
                updateSettingButtons();
                showStatus(R.string.drv_removed);
            }
        });
        // The Touch row only reports the fixed touch mode.
        touchBtn = featureButton(0, v -> showStatus(getString(
            R.string.setting_touch, getString(R.string.touch_on))));
        // Refreshes the row, then lists every connected pad's name in the status panel, using the
        // generic name for a pad that has none.
        gamepadBtn = featureButton(0, v -> {
            updateGamepadButton();
            List<InputDevice> pads=PadView.realGamepads();
            if(pads.isEmpty()) showStatus(R.string.gamepad_none_hint);
            else {
                StringBuilder names=new StringBuilder();
                for(InputDevice pad:pads){
                    if(names.length()>0) names.append(", ");
                    String name=PadView.gamepadName(pad); if(name==null) name=getString(R.string.gamepad_generic);
                    names.append(name);
                }
                showStatus(getString(R.string.gamepad_connected, names.toString()));
            }
        });
        padCustomizeBtn = featureButton(R.string.btn_customize_pad, v -> openPadEditor());
        padPopupBtn = featureButton(0, v -> togglePref(PREF_PAD_POPUP, true));
        // Clears saved pad positions, the custom layout, scale and opacity keys and the unused
        // touch mode key, and turns the popup back on, all in one apply.
        resetPadBtn = featureButton(R.string.btn_reset_pad, v -> {
            SharedPreferences.Editor editor = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
            PadView.clearSavedPositions(editor);
            editor.remove(PREF_TOUCH).remove("pad_custom").remove("native_touch_v1_scale")
                .remove("pad_opacity").putBoolean(PREF_PAD_POPUP, true).apply();
            updateSettingButtons();
            showStatus(R.string.pad_reset_done);
        });
        // Removes the same seven cache locations that updateJitCacheButton measures, then measures
        // again so the row shows empty and becomes disabled.
        clearJitBtn = featureButton(0, v -> {
            File u = userDir(this);
            deleteRecursive(aotCacheDir(this)); deleteRecursive(jitCacheDir(this));
            deleteRecursive(new File(u, "dxvk_cache")); deleteRecursive(new File(u, "mesa_cache"));
            deleteRecursive(new File(getCacheDir(), "mesa_cache"));
            new File(u, "app_process64.dxvk-cache").delete();
            new File(u, "vk_pipeline.cache").delete();
            updateJitCacheButton();
            showStatus(R.string.status_jit_cache_cleared);
        });
        copyLogBtn = featureButton(R.string.btn_copy_log, v -> copyRuntimeLog());
        exportLogBtn = featureButton(R.string.btn_export_log, v -> exportRuntimeLog());

        // Rows given a null label sprite have no English art and always draw text. touchBtn is a
        // chevron row without a cycler, so left on it leaves the page.
        setupRow(presetBtn, "ic_gear", "lbl_preset", R.string.label_preset, MODE_CHEV);
        setupRow(resBtn, "ic_monitor", "lbl_resolution", R.string.label_resolution, MODE_CHEV);
        setupRow(aaBtn, "ic_monitor", null, R.string.label_aa, MODE_CHEV);
        setupRow(motionBlurBtn, "ic_sliders", null, R.string.label_motion_blur, MODE_CHEV);
        setupRow(dofBtn, "ic_sliders", null, R.string.label_dof, MODE_CHEV);
        setupRow(fpsBtn, "ic_gauge", "lbl_framerate", R.string.label_framerate, MODE_CHEV);
        setupRow(winfgBtn, "ic_gauge", null, R.string.label_winfg, MODE_CHEV);
        setupRow(upscaleBtn, "ic_monitor", null, R.string.label_upscale, MODE_CHEV);
        setupRow(sharpenBtn, "ic_sliders", null, R.string.label_sharpen, MODE_CHEV);
        setupRow(langBtn, "ic_info", null, R.string.label_language, MODE_CHEV);
        setupRow(drvBtn, "ic_chip", "lbl_vulkan", R.string.label_vulkan, MODE_CHEV);
        setupRow(hudBtn, "ic_hud", "lbl_hud", R.string.label_hud, MODE_CHEV);
        setupRow(touchBtn, "ic_touch", "lbl_touch", R.string.label_touch, MODE_CHEV);
        setupRow(gamepadBtn, "ic_pad2", "lbl_gamepad", R.string.label_gamepad, MODE_RIGHT);
        setupRow(padCustomizeBtn, "ic_wrench", "lbl_customize", 0, MODE_ARROW);
        setupRow(padPopupBtn, "ic_popup", "lbl_popup", R.string.label_popup, MODE_TOGGLE);
        setupRow(resetPadBtn, "ic_reset", "lbl_reset", 0, MODE_ARROW);
        setupRow(importBtn, "ic_folder", "lbl_folder", 0, MODE_NONE);
        setupRow(packBtn, "ic_archive", "lbl_pack", 0, MODE_NONE);
        setupRow(importDrvBtn, "ic_chip", "lbl_importdrv", 0, MODE_NONE);
        setupRow(removeDrvBtn, "ic_trash", "lbl_removedrv", 0, MODE_NONE);
        setupRow(clearJitBtn, "ic_trash", "lbl_clearcache", R.string.label_clear_cache, MODE_RIGHT);
        setupRow(copyLogBtn, "ic_archive", "lbl_copylog", 0, MODE_NONE);
        setupRow(exportLogBtn, "ic_download", "lbl_exportlog", 0, MODE_NONE);
        locationView = new TextView(this); locationView.setTextColor(ICE); locationView.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(34));
        locationView.setTypeface(font(true)); locationView.setPadding(px(8), px(14), px(8), px(8));
        helpView = new TextView(this); helpView.setTextColor(ICE_DIM); helpView.setTypeface(font(false));
        helpView.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(32)); helpView.setPadding(px(8), px(12), px(8), px(8));
        // Rows are added in the same order as the matching pageButtons list built further down,
        // since the view order sets the layout and the list sets the navigation order.
        LinearLayout gfxPage = categoryPage();
        addFeature(gfxPage, presetBtn, 96, 10); addFeature(gfxPage, resBtn, 96, 10);
        addFeature(gfxPage, aaBtn, 96, 10);
        addFeature(gfxPage, motionBlurBtn, 96, 10);
        addFeature(gfxPage, dofBtn, 96, 10);
        addFeature(gfxPage, fpsBtn, 96, 10); addFeature(gfxPage, winfgBtn, 96, 10);
        addFeature(gfxPage, upscaleBtn, 96, 10); addFeature(gfxPage, sharpenBtn, 96, 10);
        addFeature(gfxPage, drvBtn, 96, 10); addFeature(gfxPage, hudBtn, 96, 10);
        LinearLayout ctlPage = categoryPage();
        addFeature(ctlPage, touchBtn, 96, 10); addFeature(ctlPage, gamepadBtn, 96, 10);
        addFeature(ctlPage, padCustomizeBtn, 96, 10);
        addFeature(ctlPage, padPopupBtn, 96, 10);
        addFeature(ctlPage, resetPadBtn, 96, 10);
        // static touch layout preview
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(px(800), px(192));
        pp.gravity = Gravity.CENTER_HORIZONTAL; pp.topMargin = px(2);
        ctlPage.addView(touchPreview(), pp);
        LinearLayout optionsPage = categoryPage();
        addFeature(optionsPage, langBtn, 100, 10);
        addFeature(optionsPage, importBtn, 100, 10);
        addFeature(optionsPage, packBtn, 100, 10);
        addFeature(optionsPage, importDrvBtn, 100, 10);
        addFeature(optionsPage, removeDrvBtn, 100, 10);
        if (clearJitBtn != null) addFeature(optionsPage, clearJitBtn, 100, 10);
        addFeature(optionsPage, exportLogBtn, 100, 10);
        addFeature(optionsPage, copyLogBtn, 100, 10);
        // "About" section header: sprite on English without the launcher font, text otherwise
        if (fontLauncher != null || !enSprites || ice("lbl_about") == null) {
            TextView about = new TextView(this); about.setText(R.string.sec_about);
            about.setTextColor(ICE);
            about.setTypeface(fontLauncher != null ? fontLauncher : font(true));
            about.setIncludeFontPadding(false);
            about.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(fontLauncher != null ? 72f : 46f));
            about.setPadding(px(8), px(26), 0, px(6));
            optionsPage.addView(about);
        } else {
            ImageView about = new ImageView(this); about.setImageBitmap(ice("lbl_about"));
            about.setScaleType(ImageView.ScaleType.FIT_XY); about.setContentDescription(getString(R.string.sec_about));
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(px(ice("lbl_about").getWidth()), px(ice("lbl_about").getHeight()));
            ap.topMargin = px(26); ap.leftMargin = px(8); ap.bottomMargin = px(6); optionsPage.addView(about, ap);
        }
        optionsPage.addView(locationView); optionsPage.addView(helpView);
        TextView about = new TextView(this);
        about.setText(getString(R.string.about_text, "0.2.0"));
        about.setTextColor(ICE_DIM); about.setTypeface(font(false));
        about.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(32)); about.setPadding(px(8), px(8), px(8), px(18));
        optionsPage.addView(about);
        // Repo button: opens the source repository in the browser.
        repoBtn = featureButton(R.string.btn_repo, v -> {
            // Starting the view intent throws when no app can handle it; the exception is caught,
            // so the click then does nothing.
            try { startActivity(new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("https://git.example/maintainer/briralor-android"))); }
            catch (Exception ignored) { }
        });
        setupRow(repoBtn, "ic_info", "lbl_repo", R.string.label_repo, MODE_RIGHT);
        repoBtn.valueText = "git.example/maintainer";
        addFeature(optionsPage, repoBtn, 100, 10);
        // Toggle rows ignore the step, so both left and right flip them. Rows missing from this
        // map make left leave the page.
        cyclers.put(presetBtn, this::cyclePreset);
        cyclers.put(resBtn, this::cycleRes);
        cyclers.put(aaBtn, this::cycleAa);
        cyclers.put(motionBlurBtn, d -> togglePref(PREF_MOTION_BLUR, false));
        cyclers.put(dofBtn, d -> togglePref(PREF_DOF, false));
        cyclers.put(fpsBtn, this::cycleFps);
        cyclers.put(winfgBtn, d -> togglePref(PREF_WINFG, false));
        cyclers.put(upscaleBtn, this::cycleUpscale);
        cyclers.put(sharpenBtn, this::cycleSharpen);
        cyclers.put(langBtn, this::cycleLang);
        cyclers.put(hudBtn, d -> togglePref(PREF_HUD, true));
        cyclers.put(drvBtn, this::cycleDriver);
        cyclers.put(padPopupBtn, d -> togglePref(PREF_PAD_POPUP, true));
        // The list order must match CAT_GRAPHICS, CAT_CONTROLS and CAT_OPTIONS, because
        // openCategory and activeRows index pageButtons with those values.
        pageButtons.add(new ArrayList<>(Arrays.asList(presetBtn, resBtn, aaBtn, motionBlurBtn, dofBtn, fpsBtn, winfgBtn, upscaleBtn, sharpenBtn, drvBtn, hudBtn)));
        pageButtons.add(new ArrayList<>(Arrays.asList(touchBtn, gamepadBtn, padCustomizeBtn, padPopupBtn, resetPadBtn)));
        List<Button> optionsButtons = new ArrayList<>(Arrays.asList(langBtn, importBtn, packBtn, importDrvBtn, removeDrvBtn));
        if (clearJitBtn != null) optionsButtons.add(clearJitBtn);
        optionsButtons.add(exportLogBtn); optionsButtons.add(copyLogBtn);
        optionsButtons.add(repoBtn);
        pageButtons.add(optionsButtons);

        // Category panel: replaces the main menu in the same container.
        contentPanel = new LinearLayout(this);
        contentPanel.setOrientation(LinearLayout.VERTICAL);
        contentPanel.setVisibility(View.GONE);
        contentPanel.setBackground(panelDrawable());
        contentPanel.setPadding(px(46), 0, px(46), px(24));
        // Header: title image or text, the Options strip, and a close button.
        headerHost = new FrameLayout(this);
        headerImg = new ImageView(this); headerImg.setScaleType(ImageView.ScaleType.FIT_XY);
        headerHost.addView(headerImg);
        headerStrip = new ImageView(this);
        headerStrip.setImageBitmap(ice("opt_strip"));
        headerStrip.setScaleType(ImageView.ScaleType.FIT_XY);
        headerStrip.setVisibility(View.GONE);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(px(958), px(40));
        sp.leftMargin = px(20); sp.topMargin = px(102);
        headerHost.addView(headerStrip, sp);
        panelTitle = new TextView(this);
        panelTitle.setTextColor(Color.rgb(140, 235, 255));
        panelTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(fontLauncher != null ? 86f : 52f));
        panelTitle.setTypeface(fontLauncher != null ? fontLauncher : font(true));
        panelTitle.setIncludeFontPadding(false);
        panelTitle.setGravity(Gravity.CENTER_VERTICAL);
        if (fontLauncher != null) panelTitle.setLetterSpacing(.03f);
        panelTitle.setAllCaps(true);
        panelTitle.setShadowLayer(px(10), 0f, 0f, Color.argb(170, 50, 190, 255));
        panelTitle.setVisibility(View.GONE);
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        tp.leftMargin = px(8); tp.topMargin = px(30);
        headerHost.addView(panelTitle, tp);
        // A non-focusable touch target only; pad users close a page with B, Back or left instead.
        Button circleClose = new Button(this);
        circleClose.setText("×"); circleClose.setTypeface(font(false));
        circleClose.setFocusable(false);
        circleClose.setTextColor(Color.argb(170, 178, 205, 225));
        circleClose.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(48));
        circleClose.setMinWidth(0); circleClose.setMinimumWidth(0);
        circleClose.setMinHeight(0); circleClose.setMinimumHeight(0);
        circleClose.setPadding(0, 0, 0, 0);
        circleClose.setStateListAnimator(null);
        circleClose.setBackgroundColor(Color.TRANSPARENT);
        circleClose.setContentDescription(getString(R.string.btn_close));
        circleClose.setOnClickListener(v -> { playIceTap(); closeCategory(); });
        FrameLayout.LayoutParams cb = new FrameLayout.LayoutParams(px(76), px(76));
        cb.gravity = Gravity.END | Gravity.TOP;
        cb.topMargin = px(14);
        headerHost.addView(circleClose, cb);
        contentPanel.addView(headerHost, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, px(118)));
        catPages = new View[]{ gfxPage, ctlPage, optionsPage };
        FrameLayout categoryScrollHost = new FrameLayout(this);
        for (View pageView : catPages) {
            ScrollView categoryScroll = new ScrollView(this);
            // fillViewport stretches a short page to the full scroll height.
            categoryScroll.setFillViewport(true);
            categoryScroll.setFocusable(false);
            categoryScroll.setVerticalScrollBarEnabled(true);
            categoryScroll.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            categoryScroll.addView(pageView);
            categoryScrollHost.addView(categoryScroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // From here on each page is its ScrollView wrapper.
        catPages = new View[catPages.length];
        for (int i = 0; i < catPages.length; i++) catPages[i] = categoryScrollHost.getChildAt(i);
        // Height 0 with weight 1 gives the pages whatever remains between the header and the hint
        // footer.
        contentPanel.addView(categoryScrollHost, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        contentPanel.addView(new IceHints(true), new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, px(68)));
        content.addView(contentPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressPanel = new LinearLayout(this);
        progressPanel.setVisibility(View.GONE);
        progressPanel.setOrientation(LinearLayout.VERTICAL);
        progressPanel.setPadding(px(46), px(30), px(40), px(32));
        progressPanel.setBackground(panelDrawable());

        LinearLayout statusRow = new LinearLayout(this);
        statusRow.setOrientation(LinearLayout.HORIZONTAL);
        statusRow.setGravity(Gravity.CENTER_VERTICAL);
        status = new TextView(this);
        status.setTextColor(ICE);
        status.setTypeface(font(false));
        status.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(36));
        status.setMaxLines(3);
        status.setEllipsize(android.text.TextUtils.TruncateAt.END);
        statusRow.addView(status, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        cancelBtn = new Button(this);
        cancelBtn.setText(R.string.btn_cancel);
        cancelBtn.setAllCaps(true);
        cancelBtn.setTypeface(font(true));
        cancelBtn.setFocusable(false);
        cancelBtn.setStateListAnimator(null);
        cancelBtn.setPadding(dp(12), 0, dp(12), 0);
        cancelBtn.setVisibility(View.GONE);
        // Only asks the running importer to stop. The busy state ends when its worker thread posts
        // the result.
        cancelBtn.setOnClickListener(v -> {
            playIceTap();
            if (importer != null) importer.cancel();
        });
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, px(84));
        cancelLp.leftMargin = dp(12);
        statusRow.addView(cancelBtn, cancelLp);
        progressPanel.addView(statusRow);

        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Progress is counted in thousandths of the total. For example, 3 GB done of 12 GB gives
        // 1000 × 3 / 12 = 250.
        bar.setMax(1000);
        bar.setProgressTintList(ColorStateList.valueOf(CYAN));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.argb(70, 220, 235, 246)));
        bar.setVisibility(View.GONE);
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(6));
        barLp.topMargin = dp(10);
        progressPanel.addView(bar, barLp);
        FrameLayout.LayoutParams progress = new FrameLayout.LayoutParams(
            Math.min(px(1250), W - px(160)), ViewGroup.LayoutParams.WRAP_CONTENT);
        progress.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        progress.bottomMargin = px(36);
        root.addView(progressPanel, progress);

        // A touch-down moves the launcher focus to the touched row before its click runs.
        // Returning false lets the normal click still happen.
        for (Button button : menuButtons) button.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN && usable(button)) setFocused(button, false);
            return false;
        });
        for (List<Button> page : pageButtons) for (Button button : page) button.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN && usable(button)) setFocused(button, true);
            return false;
        });
        // Start is the first focus. The updates that follow call ensureValidFocus, which keeps it
        // while it stays usable.
        focusedButton = play;
        // These come last in onCreate because they need every row, the help views and play to
        // exist.
        updateSettingButtons();
        updateJitCacheButton();
        setContentView(root);
        refresh();

        // An "autostart" extra skips the menu, but only when game data is already installed.
        if (getIntent().getBooleanExtra("autostart", false) && GameImporter.installed(gameDir(this))) {
            startGame();
        }
    }

    /**
     * Settings and cache size are reread because the game or the editor may have changed files or
     * preferences. refresh is skipped while an import runs, so it cannot start a second unpack.
     */
    @Override protected void onResume() {
        super.onResume();
        updateJitCacheButton();
        updateSettingButtons();
        triedPack = null;
        if (play != null && importer == null) refresh();
    }

    /**
     * Stops stick repeats and forgets a pending confirm, so a key-up arriving after the return
     * cannot click a row.
     */
    @Override protected void onPause() {
        stopStickRepeat();
        confirmKeyDown = 0;
        super.onPause();
    }

    /**
     * Unregisters the device listener and releases the sound pool so neither outlives the
     * activity.
     */
    @Override protected void onDestroy() {
        if (inputManager != null) inputManager.unregisterInputDeviceListener(gamepadListener);
        if (tapPool != null) { tapPool.release(); tapPool = null; }
        super.onDestroy();
    }

    /**
     * Shows the message in the progress panel and restarts the 4 second auto-hide. While an import
     * runs no hide is scheduled, so the progress stays visible.
     */
    private void showStatus(CharSequence text) {
        if (status == null) return;
        status.setText(text);
        if (progressPanel != null) {
            progressPanel.setVisibility(View.VISIBLE);
            progressPanel.bringToFront();
        }
        ui.removeCallbacks(hideStatus);
        if (importer == null) ui.postDelayed(hideStatus, 4000L);
    }

    private void showStatus(int resId) {
        showStatus(getString(resId));
    }

    /**
     * Rescans storage: starts the save migration, fills the help text, auto-extracts a pack found
     * in the OBB locations when nothing is installed, and otherwise updates the Start row, hint
     * and location text.
     */
    private void refresh() {
        migrateLegacySaves();
        File preferred = bestImportDir(this);
        String source = getString(isSdCard(this, preferred) ? R.string.status_source_sdcard : R.string.status_source_internal);
        File hub = getObbDir();
        // Free space is shown in decimal gigabytes, so 64000000000 bytes is 64.0.
        helpView.setText(getString(R.string.help_text,
                source,
                GameImporter.freeBytes(preferred) / 1_000_000_000.0,
                preferred.getAbsolutePath(),
                hub != null ? hub.getAbsolutePath() : "Android/obb/com.briralor.android",
                saveDir(this).getAbsolutePath(),
                userDir(this).getAbsolutePath()));
        File data = gameDir(this);
        boolean installed = GameImporter.installed(data);
        // Without installed data, a pack found in the OBB dirs is unpacked and then deleted.
        List<File> hubLocations = new ArrayList<>(allObbDirs(this));
        // The fallback location from GameImporter is searched after every mounted OBB dir.
        hubLocations.add(GameImporter.HUB_FALLBACK);
        File pending = installed ? null : GameImporter.findPack(hubLocations);
        if (pending != null && importer == null && !pending.equals(triedPack)) {
            // pending::delete is handed to the extractor as its completion action. refresh returns
            // here because unpack takes over the busy UI and calls refresh again when it finishes.
            unpack(pending, pending::delete);
            return;
        }
        // Start stays enabled even without data, because its click then leads to the import rows.
        play.setEnabled(true);
        play.setAlpha(1.0f);
        play.setText(R.string.menu_start);
        if (menuHint != null) menuHint.setVisibility(installed ? View.GONE : View.VISIBLE);
        ensureValidFocus();
        if (installed) {
            String location;
            // An SD card location takes priority; data under the primary OBB dir is reported as
            // the hub, and anything else as internal.
            if (isSdCard(this, data)) {
                location = getString(R.string.status_source_sdcard);
            } else if (hub != null && data.getAbsolutePath().startsWith(hub.getAbsolutePath())) {
                location = getString(R.string.status_source_hub);
            } else {
                location = getString(R.string.status_source_internal);
            }
            locationView.setText(getString(R.string.status_data_found, location, data.getAbsolutePath()));
        } else {
            locationView.setText(R.string.status_no_data);
        }
        // Hides a leftover status panel only when no import is running.
        if (importer == null && progressPanel != null) progressPanel.setVisibility(View.GONE);
    }

    /**
     * Disables Start and both import rows and shows Cancel and the bar. If the focused row was
     * just disabled, ensureValidFocus moves focus to Cancel.
     */
    private void setBusy(boolean busy) {
        play.setEnabled(!busy);
        play.setAlpha(busy ? 0.45f : 1.0f);
        importBtn.setEnabled(!busy);
        packBtn.setEnabled(!busy);
        if (progressPanel != null) {
            progressPanel.setVisibility(busy ? View.VISIBLE : View.GONE);
            if (busy) progressPanel.bringToFront();
        }
        cancelBtn.setVisibility(busy ? View.VISIBLE : View.GONE);
        bar.setVisibility(busy ? View.VISIBLE : View.GONE);
        ensureValidFocus();
    }

    // Extracts a pack from the picked document (packFd) or from archive.
    private void unpack(File archive, Runnable onDone) {
        // archive is used only when packFd is null. Progress arrives on the worker thread and is
        // posted to ui; the final result clears importer, closes packFd and calls refresh.
        setBusy(true);
        File target = bestImportDir(this);
        // job is a local reference, so the thread does not depend on the importer field, which the
        // main thread clears.
        GameImporter job = importer = new GameImporter(this, target,
            (label, done, total, bps) -> ui.post(() -> {
                // done is multiplied as a long before dividing, so byte counts of several GB do
                // not overflow; 3e9 done of 12e9 gives 250.
                bar.setProgress(total > 0 ? (int) (1000L * done / total) : 0);
                String rate = bps > 0 ? String.format(Locale.ROOT, " (%.0f MB/s)", bps / 1e6) : "";
                showStatus(getString(R.string.progress_extracting, label, done / 1e9, total / 1e9, rate));
            }));
        // Captured on the main thread before the worker starts; the completion closes packFd
        // itself, also on the main thread.
        ParcelFileDescriptor fd = packFd;
        new Thread(() -> {
            GameImporter.Result result;
            if (fd != null) {
                try (FileInputStream input = new FileInputStream(fd.getFileDescriptor())) {
                    result = job.extractPack(input.getChannel(), onDone);
                } catch (Exception e) {
                    // A failure opening the descriptor's stream becomes a failed result, so the
                    // completion still runs and the UI leaves its busy state.
                    result = new GameImporter.Result(false,
                        getString(R.string.imp_extract_failed, String.valueOf(e.getMessage())));
                }
            } else {
                result = job.extractPack(archive, onDone);
            }
            GameImporter.Result finalResult = result;
            ui.post(() -> {
                importer = null;
                if (packFd != null) {
                    try { packFd.close(); } catch (Exception ignored) { }
                    packFd = null;
                }
                setBusy(false);
                if (archive != null) triedPack = archive;
                refresh();
                boolean installed = GameImporter.installed(gameDir(this));
                // Start is enabled again even after a failed extraction, since its click handles
                // missing data.
                play.setEnabled(true);
                showStatus(installed
                    ? getString(R.string.status_ready_to_play, finalResult.message)
                    : finalResult.message);
            });
        }, "unpack").start();
    }

    private void startGame() {
        // Also migrate here; once the marker exists this returns immediately.
        migrateSavesToPrivate(this);
        // Clears pending pad state, so nothing fires in the launcher while the game is in front.
        stopStickRepeat();
        confirmKeyDown = 0;
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        Intent run = new Intent(this, BriralorActivity.class);
        run.putExtra("game_dir", gameDir(this).getAbsolutePath());
        run.putExtra("user_dir", userDir(this).getAbsolutePath());
        run.putExtra("save_dir", saveDir(this).getAbsolutePath());
        // Every value is read through the same helpers and defaults the rows use, so the game
        // receives exactly what the launcher shows.
        run.putExtra(PREF_RES, currentResMode(p));
        run.putExtra(PREF_AA, aaMode(p));
        run.putExtra(PREF_MOTION_BLUR, p.getBoolean(PREF_MOTION_BLUR, false));
        run.putExtra(PREF_DOF, p.getBoolean(PREF_DOF, false));
        run.putExtra(PREF_PRESET, p.getString(PREF_PRESET, defaultPreset()));
        run.putExtra(PREF_FPS, p.getInt(PREF_FPS, defaultFps()));
        run.putExtra(PREF_WINFG, p.getBoolean(PREF_WINFG, false));
        run.putExtra(PREF_UPSCALE, upscaleMode(p));
        run.putExtra(PREF_SHARPEN, sharpenMode(p));
        run.putExtra(PREF_LANG, gameLang(p));
        run.putExtra(PREF_PAD_POPUP, p.getBoolean(PREF_PAD_POPUP, true));
        run.putExtra(PREF_HUD, p.getBoolean(PREF_HUD, true));
        VulkanDriverManager.CustomDriver custom = VulkanDriverManager.findSelected(this, p);
        // A custom driver is sent as the "custom" mode plus its directory, library and name,
        // instead of the stored "custom:<id>" value.
        if (custom != null) {
            run.putExtra("vk_driver", "custom");
            run.putExtra("vk_dir", custom.dirPath);
            run.putExtra("vk_lib", custom.libName);
            run.putExtra("vk_name", custom.name);
        } else {
            run.putExtra("vk_driver", p.getString(VulkanDriverManager.PREF_DRIVER_MODE, "auto"));
        }
        startActivity(run);
    }

    /**
     * Accepts any type, but suggests zip and generic binary types to the picker.
     */
    private void pickPack() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES,
            new String[] {"application/zip", "application/x-zip-compressed", "application/octet-stream"});
        startActivityForResult(i, PICK_PACK);
    }

    /**
     * Any openable file can be picked; VulkanDriverManager.importUri judges the content later.
     */
    private void pickDriver() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        startActivityForResult(i, PICK_DRIVER);
    }

    private IceRow repoBtn;

    // Full-screen touch pad editor overlaid on the launcher.
    private void openPadEditor() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.argb(255, 6, 13, 22));
        // The pad view starts in edit mode on tab 0, which matches the GAME tab drawn highlighted
        // below.
        PadView pad = new PadView(this, 1f);
        pad.setEditMode(true);
        root.addView(pad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.setPadding(dp(8), dp(2), dp(8), dp(2));
        controls.setBackground(panelDrawable());
        // Tabs for the four pad layouts; the selected one is highlighted.
        Button[] tabBtns = new Button[4];
        String[] tabNames = {"GAME", "AIM", "WEAPON", "NAV"};
        for (int ti = 0; ti < 4; ti++) {
            Button tb = new Button(this);
            tb.setText(tabNames[ti]); tb.setMinWidth(0); tb.setMinimumWidth(0);
            tb.setPadding(dp(7), 0, dp(7), 0); tb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            tb.setTypeface(font(true)); tb.setTextColor(ti == 0 ? CYAN : ICE_DIM);
            tb.setBackground(new IceDrawable("row_normal", 42, 26));
            tb.setStateListAnimator(null);
            final int idx = ti;
            tb.setOnClickListener(v -> {
                pad.setEditTab(idx);
                for (int j = 0; j < tabBtns.length; j++)
                    tabBtns[j].setTextColor(j == idx ? CYAN : ICE_DIM);
            });
            tabBtns[ti] = tb;
            controls.addView(tb);
        }
        // The seek bar covers opacities 0.20 to 1.00: progress p maps to (p + 20) / 100, so 50
        // gives 0.70. The starting position uses the reverse mapping.
        SeekBar opacity = new SeekBar(this); opacity.setMax(80); opacity.setProgress(Math.round(pad.getOpacity() * 100f) - 20);
        opacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) { pad.setOpacity((p + 20) / 100f); }
            @Override public void onStartTrackingTouch(SeekBar s) { }
            @Override public void onStopTrackingTouch(SeekBar s) { }
        });
        controls.addView(opacity, new LinearLayout.LayoutParams(dp(90), ViewGroup.LayoutParams.WRAP_CONTENT));
        // Each press scales the pad by 10% down or up.
        Button minus = new Button(this); minus.setText("−"); minus.setMinWidth(0); minus.setMinimumWidth(0); minus.setPadding(dp(10), 0, dp(10), 0); minus.setOnClickListener(v -> pad.adjustScale(.9f)); controls.addView(minus);
        Button plus = new Button(this); plus.setText("+"); plus.setMinWidth(0); plus.setMinimumWidth(0); plus.setPadding(dp(10), 0, dp(10), 0); plus.setOnClickListener(v -> pad.adjustScale(1.1f)); controls.addView(plus);
        // Reset restores the default layout and sets progress 80, which is opacity 1.00.
        Button reset = new Button(this); reset.setText(R.string.btn_pad_editor_reset); reset.setMinWidth(0); reset.setMinimumWidth(0); reset.setPadding(dp(8), 0, dp(8), 0); reset.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f); reset.setOnClickListener(v -> { pad.resetCustom(); opacity.setProgress(80); }); controls.addView(reset);
        Button cancel = new Button(this); cancel.setText(R.string.btn_pad_editor_cancel); cancel.setMinWidth(0); cancel.setMinimumWidth(0); cancel.setPadding(dp(8), 0, dp(8), 0); cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f); controls.addView(cancel);
        Button done = new Button(this); done.setText(R.string.btn_pad_editor_done); done.setMinWidth(0); done.setMinimumWidth(0); done.setPadding(dp(8), 0, dp(8), 0); done.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f); controls.addView(done);
        for (Button b : new Button[]{minus, plus, reset, cancel, done}) { b.setTypeface(font(true)); b.setTextColor(ICE); b.setBackground(new IceDrawable("row_normal", 42, 26)); b.setStateListAnimator(null); }
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL); cp.topMargin = dp(4); root.addView(controls, cp);
        ViewGroup content = findViewById(android.R.id.content);
        // Setting padEditorRoot routes key and stick input to the editor from now on.
        content.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); padEditorRoot = root;
        stopStickRepeat();
        // Cancel closes without saving, while Done saves first and then closes.
        cancel.setOnClickListener(v -> closePadEditor());
        done.setOnClickListener(v -> { pad.saveCustom(); closePadEditor(); showStatus(R.string.pad_editor_saved); });
    }

    private void pickFolder() {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER);
    }

    /**
     * Dispatches on the request code. A cancelled picker or a result without a Uri does nothing.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EXPORT_LOG) {
            // Write the export log to the document the user created.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                final android.net.Uri uri = data.getData();
                new Thread(() -> {
                    try {
                        // The log is built on the worker thread because it reads files and runs
                        // logcat.
                        byte[] bytes = buildExportLog().getBytes(java.nio.charset.StandardCharsets.UTF_8);
                        // Mode "wt" truncates an existing document, so a shorter log leaves no old
                        // bytes behind.
                        try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                            if (out == null) throw new IOException("openOutputStream returned null");
                            out.write(bytes); out.flush();
                        }
                        // Rounded up to whole KB with a minimum of 1, so 1500 bytes shows as 2 KB.
                        int kb = Math.max(1, (bytes.length + 1023) / 1024);
                        ui.post(() -> showStatus(getString(R.string.status_log_exported, kb)));
                    } catch (Exception e) {
                        ui.post(() -> showStatus(getString(R.string.status_log_export_failed, String.valueOf(e.getMessage()))));
                    }
                }, "log-export").start();
            }
            return;
        }
        if (requestCode == PICK_DRIVER) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                final android.net.Uri uri = data.getData();
                new Thread(() -> {
                    try {
                        // On success the new driver becomes the selected one, and the row is
                        // rewritten on the main thread.
                        VulkanDriverManager.CustomDriver installed = VulkanDriverManager.importUri(this, uri);
                        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(VulkanDriverManager.PREF_DRIVER_MODE, "custom:" + installed.id).apply();
                        ui.post(() -> { updateSettingButtons(); showStatus(getString(R.string.drv_imported, installed.name)); });
                    } catch (Exception e) {
                        ui.post(() -> showStatus(getString(R.string.drv_import_failed, String.valueOf(e.getMessage()))));
                    }
                }, "drv-import").start();
            }
            return;
        }
        if (requestCode == PICK_PACK) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                final android.net.Uri uri = data.getData();
                try {
                    // The descriptor stays open through the extraction; unpack's completion closes
                    // it.
                    packFd = getContentResolver().openFileDescriptor(uri, "r");
                    if (packFd == null) {
                        showStatus(R.string.status_pack_unreadable);
                    } else {
                        // The picked document is deleted after a successful extraction.
                        unpack(null, () -> {
                            try { DocumentsContract.deleteDocument(getContentResolver(), uri); }
                            catch (Exception ignored) { }
                        });
                    }
                } catch (Exception e) {
                    showStatus(getString(R.string.status_pack_unreadable_err,
                        String.valueOf(e.getMessage())));
                }
            }
            return;
        }
        if (requestCode == PICK_FOLDER && resultCode == RESULT_OK && data != null && data.getData() != null) {
            android.net.Uri tree = data.getData();
            // Same busy and progress flow as unpack, but copying a document tree with
            // bestImportDir passed as the target.
            setBusy(true);
            File fallbackTarget = bestImportDir(this);
            importer = new GameImporter(this, fallbackTarget,
                (label, done, total, bps) -> ui.post(() -> {
                    bar.setProgress(total > 0 ? (int) (1000L * done / total) : 0);
                    String rate = bps > 0 ? String.format(Locale.ROOT, " (%.0f MB/s)", bps / 1e6) : "";
                    showStatus(getString(R.string.progress_copying, label, done / 1e9, total / 1e9, rate));
                }));
            new Thread(() -> {
                // The worker reads the importer field. It is cleared only in the posted
                // completion, after this call has returned.
                GameImporter.Result result = importer.importTree(tree);
                ui.post(() -> {
                    importer = null;
                    setBusy(false);
                    refresh();
                    if (result.ok && GameImporter.installed(gameDir(this))) {
                        showStatus(getString(R.string.status_ready_to_play, result.message));
                    } else {
                        showStatus(result.message);
                    }
                });
            }, "import").start();
        }
    }

    /**
     * Copies the header, up to 256 KB of runtime.log and 64 KB of stderr.log to the clipboard. If
     * runtime.log is missing or empty, only the header and stderr go in and the status reports an
     * empty log.
     */
    private void copyRuntimeLog() {
        StringBuilder report = new StringBuilder();
        appendDiagnosticHeader(report);
        File runtime = new File(userDir(this), "runtime.log");
        boolean hasRuntime = runtime.isFile() && runtime.length() > 0;
        if (hasRuntime) appendTailFiltered(report, runtime, 256 * 1024, "copy-log");
        File stderr = new File(userDir(this), "stderr.log");
        if (stderr.isFile() && stderr.length() > 0) {
            report.append("\n--- stderr (tail) ---\n");
            appendTailFiltered(report, stderr, 64 * 1024, "copy-log");
        }
        String text = report.toString();
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("briralor-runtime.log", text));
            // text.length() counts characters and is divided by 1024 as a size figure, with a
            // minimum of 1.
            if (hasRuntime) showStatus(getString(R.string.status_log_copied, Math.max(1, text.length() / 1024)));
            else showStatus(R.string.status_log_empty);
        }
    }

    /** Diagnostic bundle: header, runtime.log and stderr.log tails, the four
     *  newest crash/stop dumps and the last logcat lines of this process. */
    private String buildExportLog() {
        // Starts with a 64 KB capacity since the bundle usually holds several file tails.
        StringBuilder report = new StringBuilder(64 * 1024);
        appendDiagnosticHeader(report);
        File user = userDir(this);
        report.append("\n=== runtime.log ===\n");
        // runtime.log always gets a section, so a missing file shows "(not present)".
        appendTailFiltered(report, new File(user, "runtime.log"), 2 * 1024 * 1024, "export-log");
        File stderr = new File(user, "stderr.log");
        if (stderr.isFile() && stderr.length() > 0) {
            report.append("\n=== stderr.log ===\n");
            appendTailFiltered(report, stderr, 512 * 1024, "export-log");
        }
        // Crash, stop and trap dumps are matched by name prefix or suffix, ignoring case.
        File[] dumps = user.listFiles((dir, name) -> {
            String lower = name.toLowerCase(java.util.Locale.US);
            return lower.startsWith("crash") || lower.startsWith("stopdump")
                || lower.startsWith("port-last-trap") || lower.endsWith("_d3d11.log")
                || lower.endsWith(".dmp.txt");
        });
        if (dumps != null && dumps.length > 0) {
            // Newest first by modification time. At most four files are attached, and an empty one
            // is skipped without the next one taking its place.
            Arrays.sort(dumps, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            int attached = Math.min(dumps.length, 4);
            for (int i = 0; i < attached; i++) {
                if (!dumps[i].isFile() || dumps[i].length() <= 0) continue;
                report.append("\n=== ").append(dumps[i].getName()).append(" ===\n");
                appendTailFiltered(report, dumps[i], 256 * 1024, "export-log");
            }
        }
        report.append("\n=== logcat (recent process lines) ===\n");
        try {
            // -d dumps the buffer and exits, -t 200 keeps the last 200 lines, and --pid limits
            // output to this process.
            Process logcat = new ProcessBuilder("logcat", "-d", "-t", "200",
                "--pid=" + android.os.Process.myPid())
                .redirectErrorStream(true).start();
            int chars = 0;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                logcat.getInputStream(), java.nio.charset.StandardCharsets.UTF_8))) {
                String line;
                // Stops after about 64 K characters; the line that crosses the limit is still
                // added.
                while ((line = reader.readLine()) != null && chars < 64 * 1024) {
                    report.append(line).append('\n'); chars += line.length() + 1;
                }
            }
            logcat.destroy();
        } catch (Exception e) {
            report.append("(logcat unavailable: ").append(e.getMessage()).append(")\n");
        }
        return report.toString();
    }

    /** Saves the export log to Downloads through MediaStore; on any failure
     *  the pending entry is removed and the document picker is offered. */
    private void exportRuntimeLog() {
        // The name carries the local time to the second, so repeated exports do not collide.
        final String name = "briralor-log-"
            + new java.text.SimpleDateFormat("yyyyMMdd-HHmmss", java.util.Locale.US).format(new java.util.Date())
            + ".txt";
        new Thread(() -> {
            byte[] bytes = buildExportLog().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            android.net.Uri uri = null;
            try {
                android.content.ContentValues meta = new android.content.ContentValues();
                meta.put(android.provider.MediaStore.Downloads.DISPLAY_NAME, name);
                meta.put(android.provider.MediaStore.Downloads.MIME_TYPE, "text/plain");
                meta.put(android.provider.MediaStore.Downloads.RELATIVE_PATH,
                    android.os.Environment.DIRECTORY_DOWNLOADS);
                // IS_PENDING 1 keeps the entry hidden until the write finishes and it is set back
                // to 0.
                meta.put(android.provider.MediaStore.Downloads.IS_PENDING, 1);
                uri = getContentResolver().insert(
                    android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, meta);
                if (uri == null) throw new IOException("MediaStore insert returned null");
                try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                    if (out == null) throw new IOException("openOutputStream returned null");
                    out.write(bytes); out.flush();
                }
                meta.clear();
                meta.put(android.provider.MediaStore.Downloads.IS_PENDING, 0);
                getContentResolver().update(uri, meta, null, null);
                int kb = Math.max(1, (bytes.length + 1023) / 1024);
                ui.post(() -> showStatus(getString(R.string.status_log_downloaded, name, kb)));
            } catch (Exception e) {
                // uri is null when the insert itself failed. Otherwise the half-written entry is
                // deleted before falling back.
                if (uri != null) {
                    try { getContentResolver().delete(uri, null, null); } catch (Exception ignored) { }
                }
                // Posted to ui because it starts an activity and may show status.
                ui.post(() -> exportRuntimeLogViaPicker(name));
            }
        }, "log-export").start();
    }

    /**
     * Lets the user pick where to save. The result returns under EXPORT_LOG, which builds the log
     * again and writes it there.
     */
    private void exportRuntimeLogViaPicker(String name) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TITLE, name);
        try {
            startActivityForResult(intent, EXPORT_LOG);
        } catch (Exception e) {
            showStatus(getString(R.string.status_log_export_failed, String.valueOf(e.getMessage())));
        }
    }

    // Appends at most maxBytes from the end of a log, dropping the partial
    // first line of a truncated read and known noisy lines.
    private void appendTailFiltered(StringBuilder out, File file, long maxBytes, String tag) {
        if (!file.isFile()) { out.append("(not present)\n"); return; }
        long length = file.length();
        if (length <= 0) { out.append("(empty)\n"); return; }
        try (java.io.RandomAccessFile reader = new java.io.RandomAccessFile(file, "r")) {
            // want fits in an int, since every caller passes a maximum of 2 MB or less.
            int want = (int) Math.min(length, maxBytes);
            if (length > want) {
                // For example, a 3 MB file with a 2 MB maximum seeks to 1 MB and reports
                // "truncated first 1024 KB".
                long seek = length - want;
                reader.seek(seek);
                out.append("[").append(tag).append("] truncated first ")
                    .append(seek / 1024).append(" KB of ").append(file.getName())
                    .append('\n');
            }
            byte[] buf = new byte[want];
            reader.readFully(buf);
            // Decoding from an arbitrary offset can split a multi-byte character at the start, but
            // that first line is dropped anyway when the read is truncated.
            String[] lines = new String(buf, java.nio.charset.StandardCharsets.UTF_8).split("\n");
            int filtered = 0;
            int start = (length > want && lines.length > 1) ? 1 : 0; // skip the partial first line
            for (int i = start; i < lines.length; i++) {
                String line = lines[i];
                // Lines with these markers are counted and left out, and the count is appended
                // after the tail.
                if (line.contains("Unknown interface query")
                    || line.contains("DeleteCriticalSection")
                    || line.contains("VirtualFree")
                    || line.startsWith("warn:  hp: fence sync")) {
                    filtered++; continue;
                }
                out.append(line).append('\n');
            }
            if (filtered > 0)
                out.append("[").append(tag).append("] filtered ").append(filtered)
                    .append(" noisy lines\n");
        } catch (Exception e) {
            out.append("[").append(tag).append("] read error (")
                .append(file.getName()).append("): ").append(e.getMessage())
                .append('\n');
        }
    }

}
