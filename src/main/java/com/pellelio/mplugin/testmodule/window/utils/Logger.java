/*
 * Forwards a debug message to Android's log, turning a null message into text.
 */
package com.pellelio.mplugin.testmodule.window.utils;

import android.util.Log;

public class Logger {
    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
