/*
 * Stand-in for an outside part that Launcher.onCreate starts first (Main.Start). Its code is not
 * served; this plain stand-in does nothing, so that the launcher runs.
 */
package com.android.support;

import android.content.Context;

public final class Main {
    public static void Start(Context context) {
    }
}
