/*
 * Local stand-in for Fabric's Kit type (not the vendor's code; Fabric is not served by Maven
 * Central). A kit is a module handed to Fabric.with.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
