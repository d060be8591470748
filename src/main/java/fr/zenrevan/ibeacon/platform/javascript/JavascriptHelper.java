package fr.zenrevan.ibeacon.platform.javascript;

import com.google.gson.JsonObject;

import fr.zenrevan.ibeacon.platform.interfaces.IRSiBeaconManagerDatasource;
import fr.zenrevan.ibeacon.platform.interfaces.IRSiBeaconSharedArea;
import fr.zenrevan.ibeacon.platform.javascript.methods.JSMethod_capping;
import fr.zenrevan.ibeacon.platform.javascript.methods.JSMethod_common;
import fr.zenrevan.ibeacon.platform.javascript.methods.JSMethod_sharedArea;
import fr.zenrevan.ibeacon.platform.utils.Logger;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * Collection of methods helper for R-iBeacon.<br>
 * You can check all JavaScript methods by looking at the {@link fr.zenrevan.ibeacon.platform.javascript.methods} methods
 *
 */
public class JavascriptHelper {

    private static final String TAG = "RSiBeaconJavascriptHelper";

    private static final Logger logger = Logger.getInstance();

    private IRSiBeaconManagerDatasource datasource = null;

    private IRSiBeaconSharedArea sharedArea = null;

    /**
     * Constructor.
     *
     * @param dts implementation of the {@link IRSiBeaconManagerDatasource} interface
     * @param sa  shared area used by the JS methods
     */
    public JavascriptHelper(IRSiBeaconManagerDatasource dts, IRSiBeaconSharedArea sa) {
        super();
        datasource = dts;
        sharedArea = sa;
    }

    // -- Default context initialization and execution

    /**
     * Add all default context to a JS context : {@link fr.zenrevan.ibeacon.platform.javascript.methods} classes are instanciate.
     *
     * @param ctx         Javascript engine runtime information
     * @param mainContext Javascript engine execution context
     * @throws Exception
     */
    public void initDefaultJSContext(Context ctx, Scriptable mainContext) throws Exception {
        // -- Create method storage
        new JSMethod_common().attach(ctx, mainContext);
        // Capping and shared-area methods get the same shared area, so the capping counters
        // written here can also be read by scripts through readSharedValueForKey.
        new JSMethod_capping(sharedArea).attach(ctx, mainContext);
        new JSMethod_sharedArea(sharedArea).attach(ctx, mainContext);
    }

    /**
     * Execute a script in a specific JS context and sharedArea
     *
     * @param javascript             the script to execute
     * @param errorSource            a string description to pass to JS error
     * @param defaultIfNoReturnValue return value if no Js bool returned
     * @param mainContext            a scope object
     * @param ctx                    JS context
     * @return value
     */
    public boolean executeJS(
      String javascript,
      String errorSource,
      boolean defaultIfNoReturnValue,
      Scriptable mainContext,
      Context ctx) {
        // A null or empty script is never evaluated and yields the caller's default.
        if (javascript != null && !javascript.equalsIgnoreCase("")) {
            try {
                // Line number 1 makes reported error positions count from the start of the script.
                Object result = ctx.evaluateString(mainContext, javascript, errorSource, 1, null);
                // A script whose last expression gives no value falls back to the caller's default
                // instead of failing.
                if (result == null || result == Context.getUndefinedValue()) {
                    return defaultIfNoReturnValue;
                }
                else if (result instanceof Boolean) {
                    boolean bResult = (Boolean)result;
                    return bResult;
                }
                // Any non-boolean result counts as false; it is logged and reported to the
                // datasource so a campaign script error does not pass silently.
                logger.e(TAG, "Error JS: return is not a boolean " + result.getClass().getName());
                logger.e(TAG, javascript);
                if (datasource != null) {
                    JsonObject err = new JsonObject();
                    err.addProperty("js_error", "return is not a boolean " + result.getClass().getName());
                    err.addProperty("js_code", javascript);
                    try {
                        datasource.RSiBeacon_info(err);
                    } catch (Exception e) {
                        logger.e(TAG, "Internal Error", e);
                    }
                }
                // Returning false here keeps a malformed script from triggering its campaign.
                return false;
            } catch (Exception e) {
                // -- error during JS parsing
                logger.e(TAG, "Error JS:", e);
                // Only the first 100 characters go to the log; the full script is still sent to
                // the datasource.
                logger.e(TAG, javascript.substring(0, Math.min(100, javascript.length())) + "...");
                if (datasource != null) {
                    JsonObject err = new JsonObject();
                    err.addProperty("js_error", e.getLocalizedMessage());
                    err.addProperty("js_code", javascript);
                    try {
                        datasource.RSiBeacon_info(err);
                    } catch (Exception e2) {
                        logger.e(TAG, "Internal Error", e);
                    }
                }
                return false;
            }
        }
        else {
            return defaultIfNoReturnValue;
        }
    }

}
