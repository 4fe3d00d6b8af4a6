/*
 * Stand-in for SDL's Java side (SDLActivity), which is not served for this host. It keeps only
 * what BriralorActivity uses: onCreate asks for the libraries, builds the surface and the layout
 * holding it and shows it; once the surface is ready it runs the game's main on its own thread
 * with getArguments() and the environment set through nativeSetenv. The libraries themselves are
 * not loaded here: the game library's stand-in is com.briralor.android.GameLibrary.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.briralor.android.GameLibrary;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SDLActivity extends Activity {
    protected SDLSurface mSurface;
    protected RelativeLayout mLayout;
    /** The environment the game's main reads, as set through nativeSetenv. */
    public static final Map<String, String> ENV = new ConcurrentHashMap<>();
    private String[] libraries;
    private Thread mainThread;

    protected String[] getLibraries() {
        return new String[]{"SDL3", "main"};
    }

    protected String[] getArguments() {
        return new String[0];
    }

    public static void nativeSetenv(String name, String value) {
        ENV.put(name, value != null ? value : "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        libraries = getLibraries();
        mSurface = new SDLSurface(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        setContentView(mLayout);
    }

    // Called by the surface once it has a size; the game's main is the last library's.
    void onSurfaceReady() {
        if (mainThread != null) return;
        String[] arguments = getArguments();
        String library = libraries[libraries.length - 1];
        mainThread = new Thread(() -> GameLibrary.main(library, arguments, mSurface), "SDLThread");
        mainThread.start();
    }

    @Override
    protected void onDestroy() {
        if (mainThread != null) {
            GameLibrary.quit();
            try {
                mainThread.join(2000);
            } catch (InterruptedException ignored) {
            }
        }
        super.onDestroy();
    }
}
