/*
 * Robolectric tests that drive the launcher's pad editor by tapping visible labels, then check
 * what it leaves in the app's shared preferences. editLook opens the editor and drags one control;
 * each test then ends the edit with done or cancel. The first test also builds a new PadView and
 * renders it with drawsAt, so a stored layout is judged by whether pixels appear at the dragged-to
 * point and not near the starting one. The second test checks that cancel writes no key and that
 * the reset row undoes what done stored.
 */
package com.briralor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PadTest {
    /**
     * Positions are fractions of the pad's current size, so the pad must already be laid out. The
     * gesture is a down at the start, one move to the end and an up there, all stamped with the
     * same time.
     */
    private static void drag(View pad, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[][] at = {{fromX, fromY}, {toX, toY}, {toX, toY}};
        for (int i = 0; i < 3; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i],
                    at[i][0] * pad.getWidth(), at[i][1] * pad.getHeight(), 0));
        }
    }

    // Opens the editor on the AIM tab and moves LOOK from its default place.
    private static PadView editLook(Launcher launcher) {
        Host.tap(launcher, "Controls");
        Host.tap(launcher, launcher.getString(R.string.btn_customize_pad));
        Host.tap(launcher, "AIM");
        PadView pad = (PadView) Host.find(launcher.getWindow().getDecorView(), v -> v instanceof PadView);
        // On the 800 by 400 pad that drawsAt renders, the end point (0.60, 0.40) is pixel (480,
        // 160), which is the point the first test expects to be covered.
        drag(pad, .80f, .55f, .60f, .40f);
        return pad;
    }

    private static SharedPreferences prefs(Context context) {
        // Every stored value the tests check is read from this one file; with another name every
        // getter would return its default.
        return context.getSharedPreferences("rottrrecomp", Context.MODE_PRIVATE);
    }

    // Whether a pad drawn in the editor on the AIM tab covers the point.
    private static boolean drawsAt(PadView pad, float x, float y) {
        pad.setEditMode(true);
        pad.setEditTab(1);
        // The fresh view is never attached to a window, so it gets the bitmap's 800 by 400 size
        // here; without this layout it would draw at zero size.
        pad.layout(0, 0, 800, 400);
        Bitmap bitmap = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        pad.draw(new Canvas(bitmap));
        // Only a fully transparent black pixel reads as 0. For example, (0.85, 0.60) reads pixel
        // (680, 240).
        return bitmap.getPixel(Math.round(x * 800), Math.round(y * 400)) != 0;
    }

    @Test
    public void editorDoneStoresTheLayoutThatANewPadShows() {
        Launcher launcher = Host.launch();
        editLook(launcher);
        // The stored opacity and scale checks below expect exactly this + tap and the first
        // SeekBar found set to 30.
        Host.tap(launcher, "+");
        ((SeekBar) Host.find(launcher.getWindow().getDecorView(), v -> v instanceof SeekBar)).setProgress(30);
        Host.tap(launcher, launcher.getString(R.string.btn_pad_editor_done));
        SharedPreferences p = prefs(launcher);
        assertTrue(p.getBoolean("pad_custom", false));
        assertEquals(0.5f, p.getFloat("pad_opacity", 1f), 0.001f);
        assertEquals(1.1f, p.getFloat("native_touch_v1_scale", 1f), 0.001f);
        // The view is built after done and shares nothing with the editor's view, so these checks
        // see only what a new view picks up.
        PadView fresh = new PadView(launcher, 1f);
        assertEquals(0.5f, fresh.getOpacity(), 0.001f);
        assertTrue(drawsAt(fresh, .60f, .40f));
        // This point lies near the drag's start (0.80, 0.55); the old place must be empty once the
        // layout is stored.
        assertFalse(drawsAt(fresh, .85f, .60f));
        assertTrue(PadView.touchEditorDiagnostic(p).contains("moved=1"));
    }

    @Test
    public void cancelStoresNothingAndTheResetRowClearsTheLayout() {
        Launcher launcher = Host.launch();
        editLook(launcher);
        Host.tap(launcher, launcher.getString(R.string.btn_pad_editor_cancel));
        // Uses contains instead of getBoolean, so even a stored false would fail this check.
        assertFalse(prefs(launcher).contains("pad_custom"));
        // A second edit, this time kept with done, gives the reset something to clear.
        editLook(launcher);
        Host.tap(launcher, launcher.getString(R.string.btn_pad_editor_done));
        assertTrue(PadView.touchEditorDiagnostic(prefs(launcher)).contains("moved=1"));
        Host.tap(launcher, launcher.getString(R.string.btn_reset_pad));
        SharedPreferences p = prefs(launcher);
        assertFalse(p.getBoolean("pad_custom", false));
        // Reads moved=0 where the check before the reset read moved=1.
        assertTrue(PadView.touchEditorDiagnostic(p).contains("moved=0"));
    }
}
