/*
 * Static helpers: an emulator check from Build fields, and two Rhino script runners that share one
 * error path. Each runner evaluates source in the given context and scope and logs failures with
 * the first 100 characters of the script. When a callback is given, it also reports the error and
 * the full code through RSiBeacon_info, and a failure inside that report is only logged.
 */
package fr.zenrevan.chorus.iBeaconV2;

import android.os.Build;

import com.google.gson.JsonObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class RSiBeaconV2Helper {
	public static boolean isRunningOnEmulator() {
		// True if any one of several emulator signatures in the fingerprint, model, manufacturer,
		// brand with device, or product matches.
		return ((Build.FINGERPRINT.startsWith("generic")) || (Build.FINGERPRINT.startsWith("unknown")) || (Build.MODEL.contains("google_sdk")) || (Build.MODEL.contains("Emulator")) || (Build.MODEL.contains("Android SDK built for x86")) || (Build.MANUFACTURER.contains("Genymotion")) || ((Build.BRAND.startsWith("generic")) && (Build.DEVICE.startsWith("generic"))) || ("google_sdk".equals(Build.PRODUCT)));

	}


	//*****************************************************************************
	public static boolean executeJSsimple(Context jsContext, Scriptable jsScope, String js_src, String src_cb, RSiBeaconV2DatasourceProtocol obj_callback, RSiBeaconV2Logger logger, String TAG) {
		// Null or empty source counts as failure without any evaluation.
		if (js_src == null) {
			return false;
		}
		if (js_src.equalsIgnoreCase("")) {
			return false;
		}
		try {
			// Line number 1 and a null security domain are passed to Rhino; src_cb only names the
			// source in Rhino's error messages.
			jsContext.evaluateString(jsScope, js_src, src_cb, 1, null);
			return true;
		} catch (Exception localException) {
			logger.e(localException, TAG, "Error JS");
			logger.e(TAG, js_src.substring(0, Math.min(100, js_src.length())) + "...");
			if (obj_callback != null) {
				JsonObject info_duplex = new JsonObject();
				info_duplex.addProperty("js_error", localException.getLocalizedMessage());
				info_duplex.addProperty("js_code", js_src);
				try {
					obj_callback.RSiBeacon_info(info_duplex);
				} catch (Exception e) {
					logger.e(e, TAG, "Internal Error");
				}
			}
			return false;
		}
	}

	//*****************************************************************************
	public static boolean executeJSWithReturnBoolean(Context jsContext, Scriptable jsScope, String js_src, String src_cb, boolean default_boolean, RSiBeaconV2DatasourceProtocol obj_callback, RSiBeaconV2Logger logger, String TAG) {
		// Null or empty source returns the default without evaluating.
		if (js_src != null) {
			if (js_src.equalsIgnoreCase("")) {
				return default_boolean;
			}
			String err_msg = null;
			try {
				Object r = jsContext.evaluateString(jsScope, js_src, src_cb, 1, null);
				// Treating a null or undefined result as the default lets a script omit any return
				// value.
				if (r == null || r == Context.getUndefinedValue()) {
					return default_boolean;
				}
				if ((r instanceof Boolean)) {
					return ((Boolean) r).booleanValue();
				}
				// Any other result type, such as a number or string, is reported with its Java
				// class name and gives false.
				err_msg = "return is not a boolean " + r.getClass().getName();
			} catch (Exception localException) {
				logger.e(localException, TAG, "Error JS");

				logger.e(TAG, js_src.substring(0, Math.min(100, js_src.length())) + "...");
				if (obj_callback != null) {
					JsonObject info_duplex = new JsonObject();
					info_duplex.addProperty("js_error", localException.getLocalizedMessage());
					info_duplex.addProperty("js_code", js_src);
					try {
						obj_callback.RSiBeacon_info(info_duplex);
					} catch (Exception e) {
						logger.e(e, TAG, "Internal Error");
					}
				}
				// Exceptions and non-boolean results return false whatever default_boolean is.
				return false;
			}
			if (err_msg != null) {
				logger.e(TAG, "Error JS: " + err_msg);
				logger.e(TAG, js_src);
				if (obj_callback != null) {
					JsonObject info_duplex = new JsonObject();
					info_duplex.addProperty("js_error", err_msg);
					info_duplex.addProperty("js_code", js_src);
					try {
						obj_callback.RSiBeacon_info(info_duplex);
					} catch (Exception e) {
						logger.e(e, TAG, "Internal Error");
					}
				}
			}
			return false;
		}
		return default_boolean;
	}
}
