/*
 * Drives the game activity end to end under Robolectric. Each test goes through start, which
 * writes the launcher preferences, places a game.exe in the game folder, taps Start and builds the
 * activity from the intent that Launcher sent. Assertions then read the launch arguments, the
 * SDLActivity.ENV map, private fields reached by reflection and the runtime.log that the running
 * game writes in its user folder. Pad touches are given as fractions of padView's width and
 * height, so they follow the layout's proportions rather than fixed pixels. GameLibrary.quit runs
 * after every test.
 */
package com.briralor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * Set by the last start call; log and pad both read it, so they need start to have run first.
     */
    private BriralorActivity game;

    @After
    public void quit() {
        // JUnit runs this after each test, whether the test passed or failed.
        GameLibrary.quit();
    }

    // Starts the game from Launcher with data installed and the given launcher settings.
    private BriralorActivity start(int fpsCap, boolean frameGeneration) throws Exception {
        Launcher launcher = Host.launch();
        // commit writes the values before Start is tapped, so the launch reads them; game_lang is
        // always german, which the first test expects to reach the game as W64_LANG "de".
        launcher.getSharedPreferences("rottrrecomp", Context.MODE_PRIVATE).edit()
                .putInt("fps_cap", fpsCap).putBoolean("winfg_x2", frameGeneration)
                .putString("game_lang", "german").commit();
        // With a game.exe present, Start runs the game; without one it opens Options instead, as
        // LauncherTest's no-data test shows.
        Files.write(new File(Launcher.gameDir(launcher), "game.exe").toPath(), new byte[]{1});
        Host.tap(launcher, "Start");
        // startGame returns null when Launcher sent no intent for BriralorActivity, and
        // assertNotNull turns that into a failure.
        game = Host.startGame(launcher);
        assertNotNull(game);
        // Gives the game's worker threads 300 ms of looper time and wall time before the test
        // looks at anything.
        Host.idle(300);
        return game;
    }

    private String log() throws Exception {
        Host.idle(100);
        // The log lies in the folder passed as the second argument; a missing file reads as empty,
        // so a contains check fails instead of throwing.
        File f = new File(game.getArguments()[1], "runtime.log");
        return f.isFile() ? new String(Files.readAllBytes(f.toPath())) : "";
    }

    private View pad() {
        // padView is private in the activity and is read by reflection.
        return ReflectionHelpers.getField(game, "padView");
    }

    @Test
    public void launcherStartsTheGameWithArgumentsAndEnvironment() throws Exception {
        start(45, false);
        String[] args = game.getArguments();
        assertTrue(GameImporter.installed(new File(args[0])));
        assertTrue(args[1].endsWith("/user"));
        // The cap of 45 chosen above must arrive as the string "45".
        assertEquals("45", SDLActivity.ENV.get("W64_FPS_CAP"));
        assertEquals("de", SDLActivity.ENV.get("W64_LANG"));
        // start sets neither the driver nor the preset, so these two values come from the launch
        // path itself.
        assertEquals("auto", SDLActivity.ENV.get("BRIRALOR_VK_DRIVER"));
        assertEquals("balanced", SDLActivity.ENV.get("W64_GFX_PRESET"));
        // The log line pairs the main library name with the game folder passed as args[0].
        assertTrue(log().contains("main library=main19 game=" + args[0]));
    }

    @Test
    public void bootOverlayHidesAndHudShowsFrameRateAndFrameGeneration() throws Exception {
        start(60, true);
        Host.idle(1500);
        // Host.find skips views that aren't VISIBLE, so a boot overlay that is only hidden counts
        // as gone.
        assertNull(Host.find(game.getWindow().getDecorView(), game.getString(R.string.boot_jit_title)));
        HudView hud = ReflectionHelpers.getField(game, "hudView");
        // fps is read as a double, and any value above zero passes.
        assertTrue((double) ReflectionHelpers.getField(hud, "fps") > 0);
        // fgActive follows the winfg_x2 preference, which start set to true here.
        assertTrue((boolean) ReflectionHelpers.getField(hud, "fgActive"));
    }

    @Test
    public void heldTriggerRumblesUntilPause() throws Exception {
        start(60, false);
        View pad = pad();
        // STATE (top middle) moves from the nav layout to the game layout, whose AIM is a trigger.
        Host.touch(game, pad.getWidth() * .50f, pad.getHeight() * .10f, true);
        Host.touch(game, pad.getWidth() * .50f, pad.getHeight() * .10f, false);
        // Presses AIM at 70% across and 82% down and keeps it held; the idle lets the rumble
        // request arrive.
        Host.touch(game, pad.getWidth() * .70f, pad.getHeight() * .82f, true);
        Host.idle(100);
        // The game asks for the full trigger pull, and the vibrator is armed with it.
        assertEquals(255, (int) ReflectionHelpers.getField(game, "rumbleCurrent"));
        // Releases AIM, checks that the vibrator was set up, then presses it again so the trigger
        // is still held when onPause runs.
        Host.touch(game, pad.getWidth() * .70f, pad.getHeight() * .82f, false);
        assertTrue(log().contains("rumble init vibrator=1"));
        Host.touch(game, pad.getWidth() * .70f, pad.getHeight() * .82f, true);
        Host.idle(100);
        // Even with the trigger held, pausing must bring rumbleCurrent down to 0.
        game.onPause();
        assertEquals(0, (int) ReflectionHelpers.getField(game, "rumbleCurrent"));
    }

    @Test
    public void padControlsSendTheirStateAndTapsOutsideReachTheGame() throws Exception {
        start(30, false);
        View pad = pad();
        // OK (A) in the nav layout the game starts in.
        Host.touch(game, pad.getWidth() * .86f, pad.getHeight() * .76f, true);
        // 4096 is the button value logged while OK is down; neither trigger moves.
        assertTrue(log().contains("pad buttons=4096 lt=0 rt=0"));
        Host.touch(game, pad.getWidth() * .86f, pad.getHeight() * .76f, false);
        String log = log();
        // The release line must come after the first press line, so a zero state logged before the
        // press doesn't satisfy the check.
        assertTrue(log.lastIndexOf("pad buttons=0 lt=0 rt=0") > log.indexOf("pad buttons=4096"));
        // The centre of the pad hits no control, so the touch reaches the game as a tap at
        // normalised 0.5,0.5.
        Host.touch(game, pad.getWidth() * .5f, pad.getHeight() * .5f, true);
        Host.touch(game, pad.getWidth() * .5f, pad.getHeight() * .5f, false);
        assertTrue(log().contains("tap 0.5,0.5"));
    }

    @Test
    public void movieBarsShowSkipAndBackFromTouchEndsTheMovie() throws Exception {
        start(30, false);
        // Two seconds let the movie start and its skip bar appear.
        Host.idle(2000);
        assertTrue(log().contains("SKIP visible"));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.idle(3000);
        // BACK must not finish the activity; it reaches the game as key 27, which the log reports
        // as ending the movie by esc, and the skip bar then hides.
        assertFalse(game.isFinishing());
        String log = log();
        assertTrue(log.contains("key 27 down"));
        assertTrue(log.contains("movie ended (esc)"));
        assertTrue(log.contains("SKIP gone"));
    }

    @Test
    public void connectedGamepadShowsThePopupAndHidesTouch() throws Exception {
        start(30, false);
        ShadowInputManager input = shadowOf(game.getSystemService(InputManager.class));
        // The listener is read by reflection so the test can report each added device to it
        // directly.
        InputManager.InputDeviceListener listener = ReflectionHelpers.getField(game, "gamepadListener");
        input.addInputDevice(new InputDevice.Builder().setId(-7).setName("Virtual").setExternal(true)
                .setSources(InputDevice.SOURCE_GAMEPAD).build());
        // A device named Virtual with id -7 is reported first, and the touch pad must stay shown,
        // so its state name must not start with "hidden-".
        listener.onInputDeviceAdded(-7);
        assertFalse(((PadView) pad()).stateName().startsWith("hidden-"));
        input.addInputDevice(new InputDevice.Builder().setId(42).setName("Test Pad").setExternal(true)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        // The system tells the registered listener about the new device.
        listener.onInputDeviceAdded(42);
        Host.idle(200);
        // The popup's text is gamepad_connected formatted with the device name.
        assertNotNull(Host.find(game.getWindow().getDecorView(),
                game.getString(R.string.gamepad_connected, "Test Pad")));
        assertTrue(((PadView) pad()).stateName().startsWith("hidden-"));
    }
}
