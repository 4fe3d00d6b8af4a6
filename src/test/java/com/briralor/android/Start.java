/*
 * The start example: starts Launcher as the app's host would, delivers the steps given in
 * -Dsteps, and after each step writes a PNG of the window under target/ and prints the texts on
 * screen. See the README for the steps.
 */
package com.briralor.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        // Steps are separated by commas. With no property set, the only part is empty and is
        // skipped, so just the start picture is made.
        String steps = System.getProperty("steps", "");
        Activity screen = Host.launch();
        show(screen, 0, "start");
        int n = 0;
        for (String step : steps.split(",")) {
            step = step.trim();
            // Blank entries and entries that start with $ get no picture and no number.
            if (step.isEmpty() || step.startsWith("$")) continue;
            String[] p = step.split(":");
            if (p[0].equals("tap")) {
                // substring(4) drops "tap:" but keeps any later colons in the label, which the
                // split would have cut.
                Host.tap(screen, step.substring(4));
            } else if (p[0].equals("touch")) {
                View root = screen.getWindow().getDecorView();
                // Coordinates are fractions of the window; for example, touch:0.5:0.25 on an 800
                // by 400 window presses at (400, 100).
                float x = Float.parseFloat(p[1]) * root.getWidth(), y = Float.parseFloat(p[2]) * root.getHeight();
                Host.touch(screen, x, y, true);
                // The press is held for 100 ms between down and up.
                Host.idle(100);
                Host.touch(screen, x, y, false);
            } else if (p[0].equals("wait")) {
                Host.idle(Long.parseLong(p[1]));
            } else if (p[0].equals("answer")) {
                Host.answer(screen, new File(System.getProperty("answer")));
                Host.idle(2000);
            } else {
                // Any other word is a key name, so "ENTER" becomes KEYCODE_ENTER; an unknown name
                // gives KEYCODE_UNKNOWN.
                Host.key(screen, KeyEvent.keyCodeFromString("KEYCODE_" + p[0]));
            }
            // A non-null result replaces the screen, so later steps and pictures go to the game.
            // Once the screen is no longer a Launcher, this check stops.
            BriralorActivity game = screen instanceof Launcher ? Host.startGame(screen) : null;
            if (game != null) screen = game;
            show(screen, ++n, step);
        }
    }

    private static void show(Activity screen, int n, String step) throws Exception {
        View root = screen.getWindow().getDecorView();
        // Math.max(1, …) is needed because createBitmap throws on a zero size, which a window not
        // yet laid out has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // %02d names the pictures start-00, start-01 and so on, sorted in step order. The target
        // folder must already exist, or FileOutputStream throws.
        File png = new File("target", String.format("start-%02d.png", n));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        Host.texts(root, texts);
        System.out.println("[" + n + "] " + step + " -> " + png + " " + screen.getClass().getSimpleName()
                + ": " + String.join(" | ", texts));
    }
}
