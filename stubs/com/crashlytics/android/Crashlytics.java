/*
 * Local stand-in for the Crashlytics kit (not the vendor's code; Crashlytics is not served by
 * Maven Central). A crash reporter is an outside service: this plain stand-in only lets
 * Fabric.with(context, new Crashlytics()) run; uncaught exceptions keep going to the default
 * handler and nothing is reported anywhere.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
