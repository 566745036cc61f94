/*
 * Posts the runnable to run later on Android's main thread and returns at once.
 */
package com.galvedex.print.status;

import android.os.Handler;
import android.os.Looper;

public class MainThreadHelper {

    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
