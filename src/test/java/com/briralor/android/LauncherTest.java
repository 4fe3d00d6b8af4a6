/*
 * Drives Launcher's menu and Options page through Host. It covers opening pages by D-pad and by
 * tap, the fallback to Options when Start finds no data, storing the frame-rate choice and passing
 * it in the game intent, clearing two shader caches, copying the log, the repository link, and
 * moving old saves into private storage. Checks read visible texts, the "rottrrecomp" preferences,
 * the clipboard, the intents Launcher sent and files on disk.
 */
package com.briralor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private static List<String> texts(Launcher launcher) {
        // Collects the visible non-empty texts of the whole window in depth-first order.
        List<String> out = new ArrayList<>();
        Host.texts(launcher.getWindow().getDecorView(), out);
        return out;
    }

    private static boolean shows(Launcher launcher, String prefix) {
        // Matches by prefix, so a label such as "Preset:" is found whatever value follows it.
        return Host.find(launcher.getWindow().getDecorView(), prefix) != null;
    }

    @Test
    public void menuOpensPagesByKeysAndBackReturns() throws Exception {
        Launcher launcher = Host.launch();
        assertTrue(texts(launcher).containsAll(List.of("Start", "Graphics", "Controls", "Options", "Exit")));
        // The focused Start row draws the row_focused art from the app's assets behind its label.
        View start = Host.find(launcher.getWindow().getDecorView(), "Start");
        Bitmap row = Bitmap.createBitmap(start.getWidth(), start.getHeight(), Bitmap.Config.ARGB_8888);
        start.draw(new Canvas(row));
        Bitmap art = BitmapFactory.decodeStream(launcher.getAssets().open("ice/row_focused.png"));
        // Compares the centre pixel of the asset with the row's pixel at 90% of its width and half
        // its height, so a 400×80 row is sampled at (360, 40).
        assertEquals(art.getPixel(art.getWidth() / 2, art.getHeight() / 2),
                row.getPixel(start.getWidth() * 9 / 10, start.getHeight() / 2));
        // Down moves focus from Start to Graphics, and Center opens its page, which shows
        // "Preset:"; BACK closes it and returns to the menu.
        Host.key(launcher, KeyEvent.KEYCODE_DPAD_DOWN);
        Host.key(launcher, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(shows(launcher, "Preset:"));
        Host.key(launcher, KeyEvent.KEYCODE_BACK);
        assertFalse(shows(launcher, "Preset:"));
        assertTrue(shows(launcher, "Start"));
    }

    @Test
    public void startWithoutDataOpensOptionsWithNoDataStatus() {
        Launcher launcher = Host.launch();
        Host.tap(launcher, "Start");
        assertTrue(shows(launcher, launcher.getString(R.string.btn_import_folder)));
        assertTrue(shows(launcher, launcher.getString(R.string.status_no_data)));
        // Starting without data leaves Launcher open.
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void graphicsValueIsStoredAndHandedToTheGame() throws Exception {
        Launcher launcher = Host.launch();
        Host.tap(launcher, "Graphics");
        Host.tap(launcher, "Frame rate:");
        int cap = launcher.getSharedPreferences("rottrrecomp", Context.MODE_PRIVATE).getInt("fps_cap", -1);
        // -1 means the key was never written; tapping the row must store a positive cap other than
        // 30.
        assertTrue(cap > 0 && cap != 30);
        // game.exe is written only after the cap is chosen, so the later Start launches the game
        // instead of opening Options.
        Files.write(new File(Launcher.gameDir(launcher), "game.exe").toPath(), new byte[]{1});
        Host.key(launcher, KeyEvent.KEYCODE_BACK);
        Host.tap(launcher, "Start");
        Intent run = shadowOf(launcher).getNextStartedActivity();
        assertEquals(BriralorActivity.class.getName(), run.getComponent().getClassName());
        // The intent carries the stored cap as the fps_cap extra.
        assertEquals(cap, run.getIntExtra("fps_cap", -1));
    }

    @Test
    public void clearingShaderCachesEmptiesThem() throws Exception {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // One cache lies under the external files dir at user/aot_cache and the other in the cache
        // dir; each gets a 4 KB file.
        File aot = new File(app.getExternalFilesDir(null), "user/aot_cache");
        File mesa = new File(app.getCacheDir(), "mesa_cache");
        aot.mkdirs();
        mesa.mkdirs();
        Files.write(new File(aot, "a.bin").toPath(), new byte[4096]);
        Files.write(new File(mesa, "m.cache").toPath(), new byte[4096]);
        Launcher launcher = Host.launch();
        Host.tap(launcher, "Options");
        Host.tap(launcher, "Clear shader caches");
        Host.idle(500);
        assertFalse(new File(aot, "a.bin").exists());
        assertFalse(new File(mesa, "m.cache").exists());
    }

    @Test
    public void copyLogPutsTheHeaderOnTheClipboard() {
        Launcher launcher = Host.launch();
        Host.tap(launcher, "Options");
        Host.tap(launcher, launcher.getString(R.string.btn_copy_log));
        ClipboardManager clipboard = (ClipboardManager) launcher.getSystemService(Context.CLIPBOARD_SERVICE);
        assertNotNull(clipboard.getPrimaryClip());
        // The first clipboard item must contain the same "TouchEditor:" header that the exported
        // log contains.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("TouchEditor:"));
    }

    @Test
    public void repositoryRowSendsAViewIntent() {
        Launcher launcher = Host.launch();
        Host.tap(launcher, "Options");
        Host.tap(launcher, launcher.getString(R.string.btn_repo));
        // The repository row starts an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(launcher).getNextStartedActivity().getAction());
    }

    @Test
    public void savesMoveIntoPrivateStorage() throws Exception {
        Launcher launcher = Host.launch();
        File legacy = new File(Launcher.userDir(launcher), "steam_saves");
        legacy.mkdirs();
        Files.write(new File(legacy, "slot1.sav").toPath(), new byte[]{7, 7});
        // .saves_private_v1 is removed before migrateSavesToPrivate is called directly, and the
        // two-byte save must then appear under saveDir.
        new File(launcher.getFilesDir(), ".saves_private_v1").delete();
        Launcher.migrateSavesToPrivate(launcher);
        assertEquals(2, new File(Launcher.saveDir(launcher), "slot1.sav").length());
    }
}
