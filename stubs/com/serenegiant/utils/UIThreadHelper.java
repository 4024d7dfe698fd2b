// Stand-in for UIThreadHelper of the serenegiant utils library, which no registry serves.
package com.serenegiant.utils;

import android.os.Handler;
import android.os.Looper;

public class UIThreadHelper {
    /** Runs the task now when called on the main thread, otherwise posts it there. */
    public static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
