/*
 * Singleton implementation of the AltBeacon Logger that forwards to android.util.Log. One static
 * flag gates every logging method, and enable also switches AltBeacon's verbose logging, so it
 * affects all users of the shared instance. Messages are formatted only while logging is on.
 */
package fr.zenrevan.chorus.iBeaconV2;

import android.util.Log;

import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.logging.Logger;

public class RSiBeaconV2Logger implements Logger
{
	//TODO: add a context for enable or disble
	private static boolean mEnabled = true;

	private static final RSiBeaconV2Logger mInstance = new RSiBeaconV2Logger();

	public static RSiBeaconV2Logger getInstance()
	{
		return mInstance;
	}

	// Splits long messages into 3000-character chunks
	private static void logLargeString_v(String tag, String str)
	{
		if (str.length() > 3000) {
			Log.v(tag, str.substring(0, 3000));
			logLargeString_v(tag, str.substring(3000));
		} else {
			Log.v(tag, str);
		}
	}

	public void v(String tag, String message, Object... args)
	{
		if (mEnabled) {
			message = formatString(message, args);
			logLargeString_v(tag, message);
		}
	}

	public void v(Throwable t, String tag, String message, Object... args)
	{
		if (mEnabled) {
			message = formatString(message, args);
			Log.v(tag, message, t);
		}
	}

	public void d(String tag, String message, Object... args)
	{
		if (mEnabled) {
			message = formatString(message, args);
			Log.d(tag, message);
		}
	}

	public void d(Throwable t, String tag, String message, Object... args)
	{
		if (mEnabled) {
			message = formatString(message, args);
			Log.d(tag, message, t);
		}
	}

	public void i(String tag, String message, Object... args)
	{
		if (mEnabled) {
			message = formatString(message, args);
			Log.i(tag, message);
		}
	}

	public void i(Throwable t, String tag, String message, Object... args)
	{
		if (mEnabled) {
			message = formatString(message, args);
			Log.i(tag, message, t);
		}
	}

	public void w(String tag, String message, Object... args)
	{
		if (mEnabled) {
			message = formatString(message, args);
			Log.w(tag, message);
		}
	}

	public void w(Throwable t, String tag, String message, Object... args)
	{
		if (mEnabled) {
			message = formatString(message, args);
			Log.w(tag, message, t);
		}
	}

	public void e(String tag, String message, Object... args)
	{
		if (mEnabled) {
			message = formatString(message, args);
			Log.e(tag, message);
		}
	}

	public void e(Throwable t, String tag, String message, Object... args)
	{
		if (mEnabled) {
			message = formatString(message, args);
			Log.e(tag, message, t);
		}
	}


	/**
	 * String.format runs only when arguments are given, so a message containing a percent sign and
	 * no arguments is logged unchanged.
	 */
	protected String formatString(String str, Object... args) {
		String str1 = str;
		if (args.length != 0) {
			str1 = String.format(str, args);
		}
		return str1;
	}

	public void enable(boolean bool)
	{
		mEnabled = bool;
		LogManager.setVerboseLoggingEnabled(bool);
	}
}
