/*
 * Logs messages as errors under a fixed tag; a null message prints as "null".
 */
package com.briletro.print.log;

import android.util.Log;

public class Logger {

    private static final String TAG = "BriletroPrint";

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
