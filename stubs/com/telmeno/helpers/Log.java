/*
 * Local stand-in for the NAO SDK's Log helper (not the vendor's code): hands on to android.util.Log.
 */
package com.telmeno.helpers;

public class Log {

    /** A warning that is always written. */
    public static void alwaysWarn(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    /** A message for debugging only. */
    public static void restricted(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
