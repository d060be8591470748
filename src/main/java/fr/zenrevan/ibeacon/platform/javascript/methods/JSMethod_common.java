package fr.zenrevan.ibeacon.platform.javascript.methods;

import fr.zenrevan.ibeacon.platform.service.RSiBeaconManager;
import fr.zenrevan.ibeacon.platform.utils.Logger;

/**
 * This class implements common methods for Javascript in the campaign.
 *
 */
public class JSMethod_common extends JSMethod_xxx {

    private static final Logger logger = Logger.getInstance();

    // -- Specific method

    /**
     * Send a message to the log
     *
     * @param log object to use to display
     * @throws Exception
     */
    private void _console(Object log) throws Exception {
        // A null converted value logs nothing.
        Object msg = convertFromJSObject(log);
        if (msg != null) {
            logger.i("JS", msg.toString());
        }
    }

    /**
     * Return full application status :<br>
     * - background<br>
     * - active
     * 
     * @return status
     * @throws Exception
     */
    public String appStatus() throws Exception {
        // Scripts can compare against exactly "background" or "active".
        if (RSiBeaconManager.isInBackground()) {
            return "background";
        }
        return "active";
    }

    // -- Attached

    @Override
    public String[] getMethodName() {
        // Each pair lines up with one entry of getParamaters; appStatus takes no arguments.
        return new String[] {"_console", "console", "appStatus", "appStatus"};
    }

    @Override
    public Class<?>[][] getParamaters() {
        return new Class<?>[][] {new Class<?>[] {Object.class}, new Class<?>[0]};
    }

}
