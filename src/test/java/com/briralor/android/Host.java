/*
 * The host's part for the start example and the tests: registers the document picker's and the
 * media store's stand-ins, starts Launcher from the MAIN/LAUNCHER intent, delivers keys and taps,
 * answers the pending picker request and starts the activity that the app asked for.
 */
package com.briralor.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import host.LocalDocumentsProvider;
import host.LocalDownloadsProvider;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

final class Host {
    static Launcher launch() {
        // The documents provider is exported, grants URI permissions and requires
        // MANAGE_DOCUMENTS, so URIs built on its authority in answer resolve through it.
        ProviderInfo docs = new ProviderInfo();
        docs.authority = LocalDocumentsProvider.AUTHORITY;
        docs.exported = true;
        docs.grantUriPermissions = true;
        docs.readPermission = docs.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(LocalDocumentsProvider.class).create(docs);
        // Registered under the MediaStore authority; ImportTest reads exported files back through
        // LocalDownloadsProvider.folder.
        ProviderInfo media = new ProviderInfo();
        media.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(LocalDownloadsProvider.class).create(media);
        // An explicit class name with ACTION_MAIN and CATEGORY_LAUNCHER, the same intent a home
        // screen sends.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.briralor.android", Launcher.class.getName());
        // setup takes the activity through create, start and resume and makes it visible before
        // the 100 ms idle.
        Launcher launcher = Robolectric.buildActivity(Launcher.class, main).setup().get();
        idle(100);
        return launcher;
    }

    // Runs the main looper for ms of its clock, as much real time passing for the worker threads.
    static void idle(long ms) {
        // The loop runs for t from 0 to ms inclusive in 20 ms steps, so idle(100) makes six steps:
        // 120 ms of looper time and about 120 ms of sleep.
        for (long t = 0; t <= ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            try {
                // Sleeping keeps wall time in step with the looper clock for threads that don't
                // run on the looper; an interrupt is ignored and the loop carries on.
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
    }

    static void key(Activity activity, int code) {
        // A full press and release, followed by 200 ms for the UI to react.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(200);
    }

    static View find(View view, String text) {
        // A prefix match, so "Frame rate:" finds its row whatever value follows it on the same
        // label.
        return find(view, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(text));
    }

    // The first shown view, depth first, that matches.
    static View find(View view, Predicate<View> match) {
        // An invisible or gone view ends the search for its whole subtree, even when a child is
        // itself VISIBLE.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Collects every non-empty TextView text in depth-first order, skipping invisible subtrees the
     * same way find does.
     */
    static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    static void tap(Activity activity, String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        // Fails at once, naming the text that was searched for.
        if (v == null) throw new AssertionError("no view shows " + text);
        // A row below the fold is scrolled into view first, as a user would.
        v.requestRectangleOnScreen(new android.graphics.Rect(0, 0, v.getWidth(), v.getHeight()), true);
        idle(50);
        int[] at = new int[2];
        // Window coordinates of the view's top-left corner; the tap lands at its centre, so a
        // 200×60 view at (40, 300) is tapped at (140, 330).
        v.getLocationInWindow(at);
        touch(activity, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, true);
        touch(activity, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, false);
    }

    static void touch(Activity activity, float x, float y, boolean down) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event with down time and event time both set to now and meta state 0;
        // no ACTION_MOVE is ever sent, so press and release happen at one point.
        MotionEvent e = MotionEvent.obtain(now, now, down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, x, y, 0);
        e.setSource(android.view.InputDevice.SOURCE_TOUCHSCREEN);
        // Dispatching from the decor view sends the event down the view tree, followed by 50 ms of
        // idling.
        activity.getWindow().getDecorView().dispatchTouchEvent(e);
        idle(50);
    }

    // Answers the pending picker request with a file or folder of this machine.
    static void answer(Activity activity, File file) {
        // The request is consumed here, so the next call sees the following request, or null.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) throw new AssertionError("no picker request is pending");
        String action = request.intent.getAction();
        Uri uri;
        // A tree request gets a tree URI for the path; a document request answered with a folder
        // gets a file inside it named by EXTRA_TITLE, so a folder d and the title x.txt give
        // d/x.txt.
        if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(action)) {
            uri = DocumentsContract.buildTreeDocumentUri(LocalDocumentsProvider.AUTHORITY, file.getAbsolutePath());
        } else {
            File doc = file.isDirectory() ? new File(file, request.intent.getStringExtra(Intent.EXTRA_TITLE)) : file;
            uri = DocumentsContract.buildDocumentUri(LocalDocumentsProvider.AUTHORITY, doc.getAbsolutePath());
        }
        // Delivers RESULT_OK with the URI as data to the activity, then idles 300 ms for the work
        // that the result starts.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle(300);
    }

    // The game activity, started from the intent Launcher sent, or null when it sent none.
    static BriralorActivity startGame(Activity launcher) {
        // Consumes the next started intent; anything other than an explicit BriralorActivity
        // intent, such as the repository's VIEW intent, yields null.
        Intent run = shadowOf(launcher).getNextStartedActivity();
        if (run == null || run.getComponent() == null
                || !BriralorActivity.class.getName().equals(run.getComponent().getClassName())) return null;
        // The game is built from the same intent, so extras such as fps_cap reach it.
        BriralorActivity game = Robolectric.buildActivity(BriralorActivity.class, run).setup().get();
        idle(100);
        return game;
    }
}
