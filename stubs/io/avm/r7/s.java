/*
 * Stand-in for an outside part that Launcher.onCreate calls (s.g). Its code is not served; this
 * plain stand-in does nothing, so that the launcher runs.
 */
package io.avm.r7;

import android.content.Context;

public final class s {
    public static void g(Context context) {
    }
}
